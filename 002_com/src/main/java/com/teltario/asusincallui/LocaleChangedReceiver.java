/*
 * On a locale-change broadcast, refreshes every notification channel through NotificationUtil;
 * null intents are ignored and any other action is only logged.
 */
package com.teltario.asusincallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltario.asusincallui.util.NotificationUtil;

import kotlin.text.StringsKt;

public final class LocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Log.debug(this, "onReceive: " + intent.getAction());
        // Kotlin's equals tolerates a null action, which compares unequal, and false means the
        // match is case-sensitive.
        if (StringsKt.equals(intent.getAction(), Intent.ACTION_LOCALE_CHANGED, false)) {
            if (context != null) {
                NotificationUtil.updateAllChannels(context);
            } else {
                Log.debug(this, "context == null");
            }
        }
    }
}
