/*
 * Binds the translation layout to an AsusTranslationPresenter in both directions. Taps on the
 * buttons and on a phrase call presenter methods, and the presenter calls back through the ChatUi
 * methods here to fill the messages, the phrase list, the name, the call time and the four flag
 * buttons. The views and adapters are set only in onCreateView, so the ChatUi methods rely on it
 * having run first. onResume marks the call state active and then asks for a refresh, and onPause
 * clears the active state.
 */
package com.teltario.asusincallui.translation;

import android.os.Bundle;
import android.telecom.CallAudioState;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.asusincallui.BaseFragment;
import com.teltario.asusincallui.R;

import java.util.List;
import java.util.Locale;

/**
 * The live translation screen that InCallActivity shows over the call while translation runs: the
 * caller and the call time, the messages of both sides, the phrases that can be sent, and the
 * controls. The presenter's flags 0 to 3 show the speaker, switch languages, read aloud and
 * phrases buttons; flags 0 and 2 also mark the speaker and read aloud as on.
 */
public class AsusTranslationFragment
        extends BaseFragment<AsusTranslationPresenter, AsusTranslationPresenter.ChatUi>
        implements AsusTranslationPresenter.ChatUi, MessageAdapter.MessageListener {

    /**
     * Indexed by the presenter's flag number and filled in onCreateView. setFlagVisible and
     * setFlagEnabled index it directly, so a flag outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    private final View[] flagButtons = new View[4];
    private TextView nameView;
    private TextView elapsedTimeView;
    private RecyclerView messagesView;
    private ListView candidatesView;
    private MessageAdapter messageAdapter;
    private CandidateMessageAdapter candidateAdapter;

    @Override
    public AsusTranslationPresenter createPresenter() {
        return new AsusTranslationPresenter(requireActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.asus_translation_fragment, container, false);
        nameView = view.findViewById(R.id.translation_name);
        elapsedTimeView = view.findViewById(R.id.translation_elapsed_time);
        messagesView = view.findViewById(R.id.translation_messages);
        messagesView.setLayoutManager(new LinearLayoutManager(getContext()));
        messageAdapter = new MessageAdapter(getContext(), this);
        messagesView.setAdapter(messageAdapter);
        candidatesView = view.findViewById(R.id.translation_candidates);
        candidateAdapter = new CandidateMessageAdapter(getContext());
        candidatesView.setAdapter(candidateAdapter);
        // A tapped phrase is sent as text; the adapter's item at that position is cast to String.
        candidatesView.setOnItemClickListener((parent, item, position, id) ->
                getPresenter().sendTranslationText((String) candidateAdapter.getItem(position)));

        flagButtons[0] = view.findViewById(R.id.translation_speaker_button);
        flagButtons[1] = view.findViewById(R.id.translation_language_button);
        flagButtons[2] = view.findViewById(R.id.translation_play_button);
        flagButtons[3] = view.findViewById(R.id.translation_phrases_button);
        // A selected button means the speaker is on. A tap while selected asks for wired or
        // earpiece, otherwise for the speaker. This listener never changes the selection itself;
        // it changes only when the presenter calls setFlagEnabled(0, ...).
        flagButtons[0].setOnClickListener(button -> getPresenter().setAudioMode(button.isSelected()
                ? CallAudioState.ROUTE_WIRED_OR_EARPIECE : CallAudioState.ROUTE_SPEAKER));
        flagButtons[1].setOnClickListener(button -> getPresenter().startTranslation());
        // Asks for the opposite of what the read aloud button now shows; its shown state changes
        // only through setFlagEnabled(2, ...).
        flagButtons[2].setOnClickListener(button -> getPresenter().setTranslationEnabled(!button.isSelected()));
        // Unlike the other buttons, the phrases button toggles locally without the presenter, and
        // its own selected state decides whether the phrase list shows.
        flagButtons[3].setOnClickListener(button -> {
            button.setSelected(!button.isSelected());
            candidatesView.setVisibility(button.isSelected() ? View.VISIBLE : View.GONE);
        });
        view.findViewById(R.id.translation_stop_button).setOnClickListener(
                button -> getPresenter().stopTranslation());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPresenter().setActiveCallState(true);
        getPresenter().refreshStateOnShow();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause(), the reverse of the order in onResume.
        getPresenter().setActiveCallState(false);
        super.onPause();
    }

    @Override
    public void onMessageInserted(int position) {
        // Negative positions are ignored, so the list scrolls only to a real row.
        if (position >= 0) {
            messagesView.scrollToPosition(position);
        }
    }

    @Override
    public void addMessage(TranslationMessage message) {
        messageAdapter.addMessage(message);
    }

    @Override
    public void setMessages(List<TranslationMessage> messages) {
        messageAdapter.replaceMessages(messages);
    }

    @Override
    public void setSpeakIndex(int speakingIndex) {
        // Redraws only the row at speakingIndex rather than the whole list.
        messageAdapter.notifyItemChanged(speakingIndex);
    }

    @Override
    public void setCandidateLocale(Locale locale) {
        candidateAdapter.updateCandidates(locale);
    }

    @Override
    public void setDisplayName(String displayName) {
        nameView.setText(displayName);
    }

    @Override
    public void setElapsedTime(String callId, long duration) {
        // duration is in milliseconds and formatElapsedTime takes seconds. For example, 125000
        // becomes 125 seconds, shown as two minutes and five seconds. A negative duration clears
        // the text.
        elapsedTimeView.setText(duration < 0 ? null : DateUtils.formatElapsedTime(duration / 1000));
    }

    @Override
    public void setFlagVisible(int flag, boolean isEnabled) {
        // GONE rather than INVISIBLE, so a hidden button takes no room in the layout.
        flagButtons[flag].setVisibility(isEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setFlagEnabled(int flag, boolean isEnabled) {
        flagButtons[flag].setSelected(isEnabled);
    }
}
