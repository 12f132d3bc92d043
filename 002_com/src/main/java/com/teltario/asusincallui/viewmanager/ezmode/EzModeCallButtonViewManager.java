/*
 * Builds and runs a reduced call button panel. The only controls it wires up are an end-call
 * button, an audio route button, a dialpad toggle, and an extra row holding either a
 * manage-conference or a generic-merge button. onClick routes each tap by view id to the owning
 * CallButtonFragment, which keeps all call and audio state; this class only queries that state to
 * redraw. Route changes arrive through setAudio or setSupportedAudio, which redraw the audio
 * button and rebuild the route popup if it is open. Hold, mute, swap, add-call, note, ECT and
 * recording-visibility requests are logged and otherwise ignored, and the recording flag is only
 * stored.
 */
package com.teltario.asusincallui.viewmanager.ezmode;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.asusincallui.CallButtonFragment;
import com.teltario.asusincallui.CallUtils;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;
import com.teltario.asusincallui.SmallerHitTargetTouchListener;
import com.teltario.asusincallui.viewmanager.CallButtonViewManagerInterface;
import com.teltario.asusincallui.widget.AsusPopupMenu;
import com.teltario.asusincallui.widget.CheckableLinearLayout;

import java.security.InvalidParameterException;

/**
 * Acts as its own click listener for every control it wires, so each id registered in the
 * constructor needs a case in onClick.
 */
public class EzModeCallButtonViewManager implements View.OnClickListener, CallButtonViewManagerInterface {
	private static final String TAG = "EzModeCallButtonViewManager";

	/**
	 * Required owner: every action and every audio query goes through it, which is why the
	 * constructor rejects null.
	 */
	private final CallButtonFragment mCallButtonFragment;
	private final View mEzModeCallButtonView;

	// Extra row
	private ViewGroup mExtraRowButton;
	// Manage conference
	private View mManageConferenceButton;
	// Generic merge
	private View mGenericMergeButton;
	// Bottom row
	private View mEndCallButton;
	private CheckableLinearLayout mAudioButton;
	private ImageView mAudioButtonImage;
	private TextView mAudioButtonText;
	private CheckableLinearLayout mShowDialpadButton;
	/**
	 * Stored only: written by setRecordingState and updateCallRecordingState, read by
	 * getRecordingState, and never shown in any view here.
	 */
	private boolean mRecordingState = false;


	/**
	 * Replaced by a new instance on every showAudioModePopup call and never reset to null, so
	 * refreshAudioModePopup must also check mAudioModePopupVisible.
	 */
	private AsusPopupMenu mAudioModePopup;
	/**
	 * Set true right after show and cleared by the popup's dismiss listener.
	 */
	private boolean mAudioModePopupVisible;

	public EzModeCallButtonViewManager(CallButtonFragment callButtonFragment,
			LayoutInflater layoutInflater, ViewGroup container) {
		// The layout is inflated without attaching it to container, so the caller must add
		// getView() to a parent itself.
		Log.d(TAG, "EzModeCallButtonViewManager()");

		// Checked before inflating, because every click and every audio redraw dereferences the
		// fragment.
		if (null == callButtonFragment) {
			throw new InvalidParameterException("callButtonFragment CANNOT be null");
		}

		// Common
		mCallButtonFragment = callButtonFragment;

		// Setup view

		mEzModeCallButtonView = layoutInflater.inflate(
				R.layout.call_button_fragment_ezmode, container, false);
		// Extra row
		mExtraRowButton = (ViewGroup) mEzModeCallButtonView.findViewById(R.id.extra_row_button);
		// Both extra-row buttons keep their layout visibility until showGenericMergeButton or
		// showManageConferenceCallButton makes exactly one of them visible.
		mManageConferenceButton = mEzModeCallButtonView.findViewById(R.id.manageConferenceButton);
		mManageConferenceButton.setOnClickListener(this);
		mGenericMergeButton = mEzModeCallButtonView.findViewById(R.id.genericMergeButton);
		mGenericMergeButton.setOnClickListener(this);

		// Bottom row
		mEndCallButton = mEzModeCallButtonView.findViewById(R.id.endCallButton);
		mEndCallButton.setOnClickListener(this);
		// Only the end-call button gets SmallerHitTargetTouchListener; the other controls use
		// plain click handling.
		mEndCallButton.setOnTouchListener(new SmallerHitTargetTouchListener());

		mAudioButton = (CheckableLinearLayout) mEzModeCallButtonView.findViewById(R.id.audioButton);
		mAudioButton.setOnClickListener(this);
		mAudioButtonImage = (ImageView) mEzModeCallButtonView.findViewById(R.id.audioButtonImage);
		mAudioButtonText = (TextView) mEzModeCallButtonView.findViewById(R.id.audioButtonText);

		mShowDialpadButton = (CheckableLinearLayout) mEzModeCallButtonView
				.findViewById(R.id.showDialpadButton);
		mShowDialpadButton.setOnClickListener(this);

	}

	// Control Callback
	@Override
	public void onClick(View view) {
		Log.d(TAG, "onClick()");

		int id = view.getId();
		// Ids with no case fall to default and do nothing.
		switch (id) {
		//Extra row
		case R.id.manageConferenceButton:
			mCallButtonFragment.manageConferenceCall();
			break;

		case R.id.genericMergeButton:
			mCallButtonFragment.mergeCall();
			break;

			//Bottom row
		case R.id.endCallButton:
			mCallButtonFragment.endCall();
			break;

		case R.id.audioButton:
			onAudioButtonClicked();
			break;

		case R.id.showDialpadButton:
			// Toggles before reading, so the fragment receives the new state; an unchecked button
			// becomes checked and showDialpad(true) is called.
			mShowDialpadButton.toggle();
			mCallButtonFragment.showDialpad(mShowDialpadButton.isChecked());
			break;

		default:
			break;
		}
	}

	private void onAudioButtonClicked() {
		Log.d(TAG, "onAudioButtonClicked()");

		// With Bluetooth supported, the user picks a route from a popup; without it, a tap can
		// only toggle the speakerphone.
		if (mCallButtonFragment.isBluetoothAudioSupported()) {
			showAudioModePopup();
		} else {
			mCallButtonFragment.toggleSpeakerPhone();
		}
	}

	private void showAudioModePopup() {
		Log.d(TAG, "showAudioModePopup()");

		Context context = mEzModeCallButtonView.getContext();

		// A fresh popup anchored to the audio button is built each time, so its items always
		// reflect the fragment's current support flags.
		mAudioModePopup = new AsusPopupMenu(context, mAudioButton);

		Menu menu = mAudioModePopup.getMenu();
		mAudioModePopup.getMenuInflater().inflate(R.menu.audiomode, menu);
		mAudioModePopup.setOnMenuItemClickListener(new AsusPopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.d(TAG, "showAudioModePopup(), mAudioModePopup, onMenuItemClick()");

				// Any item other than speaker or Bluetooth, such as earpiece or wired headset,
				// goes to setWiredOrEarpieceAudioMode.
				switch (item.getItemId()) {
				case R.id.audio_mode_speaker:
					mCallButtonFragment.setSpeakerAudioMode();
					break;
				case R.id.audio_mode_bluetooth:
					mCallButtonFragment.setBluetoothAudioMode();
					break;
				default:
					mCallButtonFragment.setWiredOrEarpieceAudioMode();
					break;
				}
				// Returning true marks the item click as handled.
				return true;
			}
		});

		mAudioModePopup.setOnDismissListener(new AsusPopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(AsusPopupMenu menu) {
				Log.d(TAG, "showAudioModePopup(), mAudioModePopup, onDismiss()");
				mAudioModePopupVisible = false;
			}
		});

		MenuItem speakerItem = menu.findItem(R.id.audio_mode_speaker);
		speakerItem.setEnabled(mCallButtonFragment.isSpeakerAudioSupported());

		MenuItem earpieceItem = menu.findItem(R.id.audio_mode_earpiece);
		boolean hasEarpiece = CallUtils.hasReceiver(context);
		boolean isHeadsetPlugged = mCallButtonFragment.isWiredHeadsetAudioSupported();
		// Earpiece and wired headset never both show. With a receiver and no headset plugged,
		// earpiece shows and headset hides; with a headset plugged, it is the reverse. Without a
		// receiver, earpiece stays hidden either way.
		if (!hasEarpiece) {
			earpieceItem.setVisible(false);
			earpieceItem.setEnabled(false);
		} else {
			earpieceItem.setVisible(!isHeadsetPlugged);
			earpieceItem.setEnabled(!isHeadsetPlugged);
		}

		MenuItem wiredHeadsetItem = menu.findItem(R.id.audio_mode_wired_headset);
		wiredHeadsetItem.setVisible(isHeadsetPlugged);
		wiredHeadsetItem.setEnabled(isHeadsetPlugged);

		MenuItem bluetoothItem = menu.findItem(R.id.audio_mode_bluetooth);
		bluetoothItem.setEnabled(mCallButtonFragment.isBluetoothAudioSupported());
		mAudioModePopup.show();
		// Set only after show so refreshAudioModePopup rebuilds a popup that is really on screen.
		mAudioModePopupVisible = true;
	}

	// ****************************************************//
	@Override
	public View getView() {
		Log.d(TAG, "getView()");

		return mEzModeCallButtonView;
	}

	@Override
	public ViewGroup getExtraRowButtonView() {
		Log.d(TAG, "getExtraRowButtonView()");

		return mExtraRowButton;
	}

	@Override
	public boolean getRecordingState() {
		Log.d(TAG, "getRecordingState()");

		return mRecordingState;
	}

	/**
	 * This and the following show* calls for hold, swap, add call, merge, note and ECT only log,
	 * because the class holds no views for those controls.
	 */
	@Override
	public void showHold(boolean show) {
		Log.d(TAG, "showHold()");

		return;
	}

	@Override
	public void showSwap(boolean show) {
		Log.d(TAG, "showSwap()");

		return;
	}

	@Override
	public void showAddCall(boolean show) {
		Log.d(TAG, "showAddCall()");

		return;
	}

	@Override
	public void showMerge(boolean show) {
		Log.d(TAG, "showMerge()");

		return;
	}

	@Override
	public void showAddNote(boolean show) {
		Log.d(TAG, "showAddNote()");

		return;
	}

	@Override
	public void showEct(boolean show) {
		Log.d(TAG, "showEct()");

		return;
	}

	@Override
	public void showCallRecording(boolean show) {
		Log.d(TAG, "showCallRecording()");
	}

	@Override
	public void showGenericMergeButton() {
		Log.d(TAG, "showGenericMergeButton()");
		// The row becomes visible with only the merge button; manage conference is set GONE, so
		// the two never appear together.
		mExtraRowButton.setVisibility(View.VISIBLE);
		mManageConferenceButton.setVisibility(View.GONE);
		mGenericMergeButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void showManageConferenceCallButton() {
		Log.d(TAG, "showManageConferenceCallButton()");
		mExtraRowButton.setVisibility(View.VISIBLE);
		mManageConferenceButton.setVisibility(View.VISIBLE);
		mGenericMergeButton.setVisibility(View.GONE);
	}


	@Override
	public void hideExtraRow() {
		Log.d(TAG, "hideExtraRow()");
		// Hides the whole row but leaves its children's visibility as last set, so showing the row
		// again restores whichever button was chosen.
		mExtraRowButton.setVisibility(View.GONE);
	}

	@Override
	public void setEnabled(boolean isEnabled) {
		Log.d(TAG, "setEnabled()");
		// The panel is made visible even when disabling, so setEnabled(false) shows a visible but
		// inert panel.
		int currentVisibility = mEzModeCallButtonView.getVisibility();
		if (currentVisibility != View.VISIBLE) {
			mEzModeCallButtonView.setVisibility(View.VISIBLE);
		}

		mEndCallButton.setEnabled(isEnabled);
		mAudioButton.setEnabled(isEnabled);
		mShowDialpadButton.setEnabled(isEnabled);
	}

	@Override
	public void setSpeakerEnabled(boolean isEnabled) {
		Log.d(TAG, "setSpeakerEnabled()");
		// The audio button doubles as the speaker control; the next updateAudioButtons call
		// re-sets its enabled state from the supported routes, overriding this.
		mAudioButton.setEnabled(isEnabled);
	}


	/**
	 * This and the following enable calls for hold, add call, note, ECT, recording, swap, merge
	 * and contacts only log; no matching view exists here.
	 */
	@Override
	public void setMuteEnabled(boolean enabled) {
		Log.d(TAG, "setMuteEnabled()");
		return;
	}

	@Override
	public void setHoldEnable(boolean enabled) {
		Log.d(TAG, "setHoldEnable()");

		return;
	}

	@Override
	public void setAddCallEnable(boolean enabled) {
		Log.d(TAG, "setAddCallEnable()");

		return;
	}

	@Override
	public void setAddNoteEnabled(boolean enabled) {
		Log.d(TAG, "setAddNoteEnabled()");
		return;
	}

	@Override
	public void setEctEnable(boolean enable) {
		Log.d(TAG, "setEctEnable()");

		return;
	}

	@Override
	public void setCallRecordingEnabled(boolean enabled) {
		Log.d(TAG, "setCallRecordingEnabled()");
		return;
	}

	@Override
	public void setSwapEnabled(boolean enabled) {
		Log.d(TAG, "setSwapEnabled()");
		return;
	}

	@Override
	public void setMergeEnabled(boolean enabled) {
		Log.d(TAG, "setMergeEnabled()");
		return;
	}

	@Override
	public void setContactsEnabled(boolean enabled) {
		// No contacts button
		Log.d(TAG, "setContactsEnabled()");

		return;
	}

	@Override
	public void setSupportedAudio(int mask) {
		Log.d(TAG, "setSupportedAudio()");

		// Both setSupportedAudio and setAudio ignore their argument and redraw from the fragment's
		// current queries, then rebuild the popup if it is open.
		updateAudioButtons();
		refreshAudioModePopup();
	}

	@Override
	public void setAudio(int mode) {
		Log.d(TAG, "setAudio()");
		updateAudioButtons();
		refreshAudioModePopup();
	}

	@Override
	public void setHold(boolean value) {
		Log.d(TAG, "setHold()");

		return;
	}

	@Override
	public void setMute(boolean value) {
		Log.d(TAG, "setMute()");

		return;
	}

	@Override
	public void setRecordingState(boolean state) {
		Log.d(TAG, "setRecordingState()");
		mRecordingState = state;
	}

	@Override
	public void updateAudioButtons() {
		Log.d(TAG, "updateAudioButtons()");

		// Determine audio state & modes available
		Context context = mEzModeCallButtonView.getContext();

		boolean isSupportBluetooth = mCallButtonFragment.isBluetoothAudioSupported();
		boolean isSupportSpeakerMode = mCallButtonFragment.isSpeakerAudioSupported();
		boolean canSupportAudioButton = false;
		boolean isSpeakerOn = false;
		boolean isShowMoreIndicator = false;

		boolean isBluetoothIconVisible = false;
		boolean isHandsetIconVisible = false;
		boolean isSpeakerIconVisible = false;
		boolean isWiredHeadsetIconVisible = false;

		// Reset to clickable on every redraw; only the speaker-only branch, with no receiver and
		// no wired headset supported, turns it off.
		mAudioButton.setClickable(true);

		// Turn anti noise off when not in earpiece mode
		if ((CallUtils.isA500() || CallUtils.isA600())
				&& !mCallButtonFragment.isEarpieceAudioMode()
				&& mCallButtonFragment.isAntiNoiseOn()) {

			// On the two models checked, leaving earpiece mode with anti-noise on forces
			// AntiNoise=Off and shows a short toast. This happens on every redraw that meets the
			// condition.
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.setParameters("AntiNoise=Off");
			Toast.makeText(context, R.string.device_mic_off, Toast.LENGTH_SHORT).show();
		}

		// With Bluetooth, exactly one icon is picked, in priority order: Bluetooth, speaker, wired
		// headset, and handset as the fallback.
		if (isSupportBluetooth) {
			// The audio mode popup handles the choice, so the button is never checked
			canSupportAudioButton = true;
			isSpeakerOn = false;
			isShowMoreIndicator = true;

			if (mCallButtonFragment.isBluetoothAudioMode()) {
				isBluetoothIconVisible = true;
			} else if (mCallButtonFragment.isSpeakerAudioMode()) {
				isSpeakerIconVisible = true;
			} else if (mCallButtonFragment.isWiredHeadsetAudioMode()) {
				isWiredHeadsetIconVisible = true;
			} else {
				isHandsetIconVisible = true;
			}
		} else if (isSupportSpeakerMode) {
			canSupportAudioButton = true;

			// Example: no receiver and no wired headset mode active gives isSpeakerOn true even if
			// speaker mode is not reported, so the button shows checked.
			isSpeakerOn = mCallButtonFragment.isSpeakerAudioMode() ||
					(!CallUtils.hasReceiver(context) && !mCallButtonFragment.isWiredHeadsetAudioMode());
			isShowMoreIndicator = false;

			isSpeakerIconVisible = true;

			// NOTE: Without a receiver or wired headset there is no other
			//       route to switch to, so the button is not clickable.
			if (!CallUtils.hasReceiver(context)) {
				if (!mCallButtonFragment.isWiredHeadsetAudioSupported()) {
					mAudioButton.setClickable(false);
				}
			}
		} else {
			// With neither Bluetooth nor speaker support, the button is disabled and unchecked,
			// yet the speaker icon layers and label are still chosen.
			canSupportAudioButton = false;
			isSpeakerOn = false;
			isSpeakerIconVisible = true;
		}

		mAudioButton.setEnabled(canSupportAudioButton);
		mAudioButton.setChecked(isSpeakerOn);

		// Update icon layers
		Drawable audioDrawable = mAudioButtonImage.getDrawable();
		// Only a LayerDrawable is adjusted, and each layer id must exist in it. Speaker has no
		// layer of its own and shows through the more-indicator layers. For example, Bluetooth
		// supported and speaker mode gives ad_more_indicator 255 and all other layers 0, while
		// speaker-only support gives ad_more_indicator_transparent 255.
		if (audioDrawable instanceof LayerDrawable) {
			LayerDrawable layerDrawable = (LayerDrawable) audioDrawable;
			Drawable drawable;
			drawable = layerDrawable.findDrawableByLayerId(R.id.ad_bluetooth);
			drawable.setAlpha(isBluetoothIconVisible ? 255 : 0);
			drawable = layerDrawable.findDrawableByLayerId(R.id.ad_handset);
			drawable.setAlpha(isHandsetIconVisible ? 255 : 0);
			drawable = layerDrawable.findDrawableByLayerId(R.id.ad_wired_headset);
			drawable.setAlpha(isWiredHeadsetIconVisible ? 255 : 0);
			drawable = layerDrawable.findDrawableByLayerId(R.id.ad_more_indicator);
			drawable.setAlpha((isSpeakerIconVisible && isShowMoreIndicator) ? 255 : 0);
			drawable = layerDrawable.findDrawableByLayerId(R.id.ad_more_indicator_transparent);
			drawable.setAlpha((isSpeakerIconVisible && !isShowMoreIndicator) ? 255 : 0);
		}

		// The label follows the same priority as the icons, with speaker as the fallback for both
		// speaker mode and the no-support case.
		if (isBluetoothIconVisible) {
			mAudioButtonText.setText(R.string.asus_of_all_button_bluetooth_label);
		} else if (isHandsetIconVisible) {
			mAudioButtonText.setText(R.string.asus_of_all_button_handset_label);
		} else if (isWiredHeadsetIconVisible) {
			mAudioButtonText.setText(R.string.asus_of_all_button_headset_label);
		} else {
			mAudioButtonText.setText(R.string.asus_of_all_button_speaker_label);
		}
	}


	private void refreshAudioModePopup() {
		Log.d(TAG, "refreshAudioModePopup()");

		// Rebuilds only a popup that has been shown and not dismissed; showAudioModePopup then
		// builds a new one with the current route flags and sets the flag true again.
		if (mAudioModePopup != null && mAudioModePopupVisible) {
			// Dismiss current popup and restart a new one.
			mAudioModePopup.dismiss();
			showAudioModePopup();
		}
	}

	@Override
	public void updateCallRecordingState(boolean isRecording) {
		Log.d(TAG, "updateCallRecordingState()");
		// Behaves the same as setRecordingState: the value is stored and nothing on screen
		// changes.
		mRecordingState = isRecording;
	}

	@Override
	public void displayDialpad(boolean value) {
		Log.d(TAG, "displayDialpad()");
		// Sets the checked state directly, without toggling, and forwards to the activity through
		// the fragment, unlike a tap, which calls showDialpad.
		mShowDialpadButton.setChecked(value);
		mCallButtonFragment.invokeActivityDisplayDialpad(value);
	}
}
