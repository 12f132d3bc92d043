/*
 * Marks the current call's log state when speakerphone or call recording is seen in use. After
 * register, it listens to the in-call presenter, the audio mode provider and the recording
 * manager, and each relevant event re-checks the tracked LogState. Flags are only ever set to true
 * here, so a call that used the speaker at any point stays marked.
 */
package com.teltario.asusincallui;

import com.teltario.asusincallui.callrecording.AsusCallRecordingManager;

public class LogStateManager
  implements AudioModeProvider.AudioModeListener, InCallPresenter.InCallStateListener, AsusCallRecordingManager.Listener
{
  private AudioModeProvider audioModeProvider;
  private AsusCallRecordingManager callRecordingManager;
  private InCallPresenter inCallPresenter;
  /**
   * Holds the LogState of the call that matches the latest in-call state. It is null when no call
   * matches, and then both update methods do nothing.
   */
  private Call.LogState logState;

  public LogStateManager(InCallPresenter inCallPresenter, AudioModeProvider audioModeProvider, AsusCallRecordingManager callRecordingManager)
  {
    this.inCallPresenter = inCallPresenter;
    this.audioModeProvider = audioModeProvider;
    this.callRecordingManager = callRecordingManager;
  }

  private void updateRecordingFlag()
  {
    if ((this.logState != null) && (this.callRecordingManager.isRecording()))
      this.logState.callRecorded = true;
  }

  private void updateSpeakerFlag()
  {
    if ((this.logState != null) && (this.audioModeProvider.isSpeakerphoneOn()))
      this.logState.speakerphoneUsed = true;
  }

  @Override
  public void onAudioModeChanged(int mode)
  {
  }

  @Override
  public void onRecordingStateChanged(AsusCallRecordingManager.CallRecordingState state)
  {
    updateRecordingFlag();
  }

  @Override
  public void onSpeakerphoneChanged(boolean enabled)
  {
    updateSpeakerFlag();
  }

  @Override
  public void onStateChange(InCallPresenter.InCallState oldState, InCallPresenter.InCallState newState, CallList callList)
  {
    Call call = callList.getCallForState(newState);
    Call.LogState newLogState = null;
    if (call != null)
      newLogState = call.getLogState();
    // When the tracked call changes, the current speaker and recording status is applied to the
    // new log state at once, since no change event may follow.
    if (newLogState != this.logState)
    {
      this.logState = newLogState;
      updateSpeakerFlag();
      updateRecordingFlag();
    }
  }

  @Override
  public void onSupportedAudioModesChanged(int modes)
  {
  }

  public void register()
  {
    this.inCallPresenter.addListener(this);
    this.audioModeProvider.addListener(this);
    this.callRecordingManager.addListener(this);
  }

  public void unregister()
  {
    this.inCallPresenter.removeListener(this);
    this.audioModeProvider.removeListener(this);
    this.callRecordingManager.removeListener(this);
  }
}
