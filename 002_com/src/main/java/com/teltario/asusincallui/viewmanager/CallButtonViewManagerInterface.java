/*
 * Declares what a call button view manager must offer to its callers: set audio route, mute, hold
 * and recording state, and show, hide, enable or disable each call control. It also hands back the
 * panel view and its extra button row. Callers push state in through these methods rather than
 * reading it back, apart from the recording flag.
 */
package com.teltario.asusincallui.viewmanager;

import android.view.View;
import android.view.ViewGroup;

public interface CallButtonViewManagerInterface {
	// Functionality interfaces
	void setAudio(int mode);
	void setSupportedAudio(int mask);
	void setMute(boolean value);
	void setHold(boolean value);
	void setRecordingState(boolean state);

	void updateAudioButtons();
	void updateCallRecordingState(boolean isRecording);

	void displayDialpad(boolean value);

	ViewGroup getExtraRowButtonView();
	View getView();

	/**
	 * In the implementation shown, this returns the flag last written by setRecordingState or
	 * updateCallRecordingState.
	 */
	boolean getRecordingState();

	// Status interface
	// Show
	void showHold(boolean show);
	void showSwap(boolean show);
	void showAddCall(boolean show);
	void showMerge(boolean show);
	void showAddNote(boolean show);
	void showEct(boolean show);

	void showCallRecording(boolean show);
	void showGenericMergeButton();
	void showManageConferenceCallButton();
	void hideExtraRow();

	// Enabled
	void setEnabled(boolean isEnabled);
	void setSwapEnabled(boolean enabled);
	void setMergeEnabled(boolean enabled);
	void setAddCallEnable(boolean enabled);
	void setMuteEnabled(boolean enabled);
	void setHoldEnable(boolean enabled);
	void setAddNoteEnabled(boolean enabled);
	void setSpeakerEnabled(boolean isEnabled);
	void setEctEnable(boolean enabled);
	void setContactsEnabled(boolean enabled);
	void setCallRecordingEnabled(boolean enabled);
}
