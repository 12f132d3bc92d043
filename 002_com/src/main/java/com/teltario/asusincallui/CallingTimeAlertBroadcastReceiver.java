/*
 * On any broadcast it receives, plays an 800 ms tone from a new ToneGenerator at volume 100 and
 * vibrates the device for 200 ms.
 */
package com.teltario.asusincallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Vibrator;

public class CallingTimeAlertBroadcastReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    new ToneGenerator(0, 100).startTone(18, 800);
    ((Vibrator)context.getSystemService("vibrator")).vibrate(200L);
  }
}
