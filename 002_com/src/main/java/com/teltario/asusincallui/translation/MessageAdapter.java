/*
 * Feeds a RecyclerView with translation messages of two view types: advisories as type 0 and
 * spoken messages as type 1, picked from each message's isAdvisory flag. Messages can be appended,
 * removed by position, or replaced as a whole. Appends and replacements report the last position
 * to an optional MessageListener. Binding also looks at the type of the row above to choose
 * spacing.
 */
package com.teltario.asusincallui.translation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltario.asusincallui.R;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Not final because replaceMessages swaps in a copy; later changes to the caller's list do not
     * reach the adapter.
     */
    private List<TranslationMessage> messages = new ArrayList<>();
    private final MessageListener listener;

    MessageAdapter(Context context, MessageListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void addMessage(TranslationMessage message) {
        messages.add(message);
        // The new message sits at size minus one; for example, a fourth message lands at position
        // 3.
        int position = getItemCount() - 1;
        notifyItemInserted(position);
        if (listener != null) {
            listener.onMessageInserted(position);
        }
    }

    /**
     * position must be valid, or List.remove throws IndexOutOfBoundsException. The listener is not
     * told about removals.
     */
    public void removeMessageAt(int position) {
        messages.remove(position);
        notifyItemRemoved(position);
    }

    public void replaceMessages(List<TranslationMessage> newMessages) {
        messages = new ArrayList<>(newMessages);
        notifyDataSetChanged();
        // With an empty list, the listener receives -1.
        int position = getItemCount() - 1;
        if (listener != null) {
            listener.onMessageInserted(position);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // -1 comes from onBindViewHolder asking about the row above row 0. It matches neither
        // type, so the first row gets no extra spacing.
        if (position < 0) {
            return -1;
        }
        TranslationMessage message = messages.get(position);
        return message.isAdvisory ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TranslationMessage message = messages.get(position);
        int viewType = getItemViewType(position);
        int previousViewType = getItemViewType(position - 1);
        switch (viewType) {
            case 0:
                AdvisoryViewHolder advisoryHolder = (AdvisoryViewHolder) holder;
                // A countdown advisory starts counting only on its first bind. isCountDownStart is
                // stored on the message itself, so later rebinds, such as after scrolling, show it
                // through bind instead.
                if (message.isCountDown && !message.isCountDownStart) {
                    advisoryHolder.startCountdown();
                    message.isCountDownStart = true;
                } else {
                    advisoryHolder.bind(message);
                }
                // An advisory that follows a message row gets extra spacing.
                advisoryHolder.setExtraSpacing(previousViewType == 1);
                break;
            case 1:
                MessageViewHolder messageHolder = (MessageViewHolder) holder;
                messageHolder.bindMessage(message);
                // A message row that follows an advisory gets the larger top padding.
                messageHolder.setItemPadding(previousViewType == 0);
                break;
            default:
                throw new RuntimeException("Unknown row type.");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        switch (viewType) {
            case 0:
                View advisoryView = inflater.inflate(R.layout.asus_translation_advisory_list_item, parent, false);
                return new AdvisoryViewHolder(context, advisoryView);
            case 1:
                View messageView = inflater.inflate(R.layout.asus_translation_message_list_item, parent, false);
                return new MessageViewHolder(context, messageView);
            default:
                // No ViewHolder type of the given viewType.
                throw new RuntimeException("Unknown row type.");
        }
    }

    interface MessageListener {
        default void onMessageInserted(int position) {}
    }
}
