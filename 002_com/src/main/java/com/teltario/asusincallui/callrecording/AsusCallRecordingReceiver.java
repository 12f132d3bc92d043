/*
 * Turns the recorder service's start, stop and fail broadcasts into state changes on the shared
 * recording manager. The manager registers it during init and unregisters it on release.
 */
package com.teltario.asusincallui.callrecording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.teltario.asusincallui.AsusInCallUIUtils;
import com.teltario.asusincallui.Log;

import java.util.Objects;

public class AsusCallRecordingReceiver extends BroadcastReceiver {
  /**
   * Exported so broadcasts from other apps can arrive, but only from senders that hold
   * PARTNER_BROADCAST_PERMISSION.
   */
  void register(Context context) {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("ASUS.SOUNDRECORDER.CALLRECORDING.START");
    intentFilter.addAction("ASUS.SOUNDRECORDER.CALLRECORDING.STOP");
    intentFilter.addAction("ASUS.SOUNDRECORDER.CALLRECORDING.FAIL");
    context.registerReceiver(this, intentFilter, AsusInCallUIUtils.PARTNER_BROADCAST_PERMISSION, null,
        Context.RECEIVER_EXPORTED);
  }

  void unregister(Context context) {
    context.unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    AsusCallRecordingManager asusCallRecordingManager =
        AsusCallRecordingManager.getInstance();
    String action = intent.getAction();
    // The start time is stored before the state changes, so a listener that reads getElapsedTime
    // during the START callback sees about 0.
    if ("ASUS.SOUNDRECORDER.CALLRECORDING.START".equals(action)) {
      Log.verbose(this, "onReceive: ACTION_ASUS_CALL_RECORDING_START");
      asusCallRecordingManager.setCallRecordingEnabled(true);
      asusCallRecordingManager
          .setElapsedTime(SystemClock.elapsedRealtime());
      asusCallRecordingManager
          .setCallRecordingState(AsusCallRecordingManager.CallRecordingState.START);
    } else if ("ASUS.SOUNDRECORDER.CALLRECORDING.STOP".equals(action)) {
      Log.verbose(this, "onReceive: ACTION_ASUS_CALL_RECORDING_STOP");
      asusCallRecordingManager.setCallRecordingEnabled(false);
      asusCallRecordingManager.setCallRecordingState(AsusCallRecordingManager.CallRecordingState.STOP);
    } else if ("ASUS.SOUNDRECORDER.CALLRECORDING.FAIL".equals(action)) {
      asusCallRecordingManager.setCallRecordingEnabled(false);
      Log.verbose(this, "onReceive: ACTION_ASUS_CALL_RECORDING_FAIL");
      String failReason = intent.getStringExtra("com.teltario.soundrecorder.FAIL_REASON");
      Log.verbose(this, "failReason: " + failReason);
      asusCallRecordingManager.setCallRecordingStateInternal(
          AsusCallRecordingManager.CallRecordingState.FAIL, Objects.equals(failReason, "permission"));
    }
  }
}
