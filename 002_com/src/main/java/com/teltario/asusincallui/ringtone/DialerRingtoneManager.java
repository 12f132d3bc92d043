/*
 * Decides whether an incoming call should ring or vibrate, and starts or stops the in-call tone
 * player. Every decision is gated by isRingtoneEnabled. Call states first pass through
 * resolveState, which asks the call list for an active call, so state 4 is treated as 5 while one
 * exists. For example, with an active call, shouldPlayRingtone(4, uri) is false, and
 * shouldVibrate(4) is true only if the player is not already playing a tone.
 */
package com.teltario.asusincallui.ringtone;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

import com.android.contacts.common.compat.CompatUtils;
import com.teltario.asusincallui.CallList;
import com.google.common.base.Preconditions;

/**
 * Controls the in-call tone player and the ringing checks.
 */
public class DialerRingtoneManager {
  private final InCallTonePlayer player;
  private final CallList callList;
  private Boolean enabled;

  public DialerRingtoneManager(InCallTonePlayer player, CallList callList) {
    this.player = Preconditions.checkNotNull(player);
    this.callList = Preconditions.checkNotNull(callList);
  }

  public void startTone(){
    if (isRingtoneEnabled()) {
      player.play(4);
    }
  }

  public boolean shouldVibrate(int callState) {
    return isRingtoneEnabled()
        && resolveState(callState) == 5
        && !player.isPlayingTone();
  }

  public boolean shouldPlayRingtone(int callState, Uri ringtone) {
    return isRingtoneEnabled()
        && resolveState(callState) == 4
        && ringtone != null;
  }

  public boolean isVibrateWhenRinging(ContentResolver contentResolver) {
      // Reads the system setting as an int that defaults to 0, so an absent setting means no
      // vibration.
      return Settings.System.getInt(contentResolver, "vibrate_when_ringing", 0) != 0;
  }

  public void stopTone() {
    if (isRingtoneEnabled()) {
      player.stop();
    }
  }

  // State 4 is reported as 5 while another call is active.
  private int resolveState(int state) {
    if (state == 4) {
      return callList.getActiveCall() != null
          ? 5
          : 4;
    }
    return state;
  }

  private boolean isRingtoneEnabled() {
    if (enabled != null) {
      return enabled;
    }
    if (CompatUtils.isRingtoneCompatible()) {
    }
    return false;
  }
}
