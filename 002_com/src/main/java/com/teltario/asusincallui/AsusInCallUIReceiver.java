/*
 * Receives broadcasts and only logs that one arrived; the intent and its action are never read.
 */
package com.teltario.asusincallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AsusInCallUIReceiver extends BroadcastReceiver{
	private static final String TAG = "AsusInCallUIReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.debugTagged(TAG, "Got action!");
	}
}
