/*
 * Receives broadcasts and, for the "phone_answer" action, reports an analytics event for a call
 * answered with the flip cover. Any other action is ignored.
 */
package com.teltario.asusincallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FlipCoverReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "[InCallUI]FlipCoverReceiver";

    /**
     * The event is built once for each receiver instance and reused on every upload.
     */
    private GoogleAnalyticsString mGAAnswerCallByFlipCover =
            new GoogleAnalyticsString("UX", "Answer call",
                    "by Flip Cover", null);

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("phone_answer")) {
            Log.debugTagged(LOG_TAG, "onReceive() ACTION_PHONE_ANSWER");
            GoogleAnalyticsTracker.getInstance(context).uploadGoogleEventToInCallUIReport(mGAAnswerCallByFlipCover);
        }
    }
}
