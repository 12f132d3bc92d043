package com.teltario.asusincallui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for a ListView containing a list of canned text responses. This can be shown when a user
 * chooses to reject a call by sending a text message instead.
 */
public class SlidingDrawerContentMessagesAdapter extends BaseAdapter {
    private final Context context;
    private List<String> messages;
    private final boolean lightTheme;

    /**
     * @param context The context used to resolve colors.
     * @param messages Initial set of responses to provide in the adapter.
     * @param lightTheme Whether the items are drawn for a light theme.
     */
    public SlidingDrawerContentMessagesAdapter(Context context, List<String> messages,
            boolean lightTheme) {
        this.context = context;
        this.messages = messages;
        this.lightTheme = lightTheme;
    }

    /**
     * Only swaps the list; the caller must call notifyDataSetChanged for the ListView to redraw.
     * The list must be non-null.
     */
    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are; the text, background and text color are rebound on
        // every call.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(
                    R.layout.asus_sliding_drawer_content_messages_list_item, parent, false);
        }
        TextView textView = (TextView) view.findViewById(
                R.id.asus_sliding_drawer_content_messages_list_item_text);
        textView.setText(messages.get(position));
        if (lightTheme) {
            view.setBackgroundResource(R.drawable.asus_reject_msg_btn_background_light);
            textView.setTextColor(context.getColor(R.color.asus_reject_msg_list_text_color_dark));
        } else {
            view.setBackgroundResource(R.drawable.asus_reject_msg_btn_background_dark);
            textView.setTextColor(context.getColor(R.color.asus_reject_msg_list_text_color_light));
        }

        return view;
    }
}
