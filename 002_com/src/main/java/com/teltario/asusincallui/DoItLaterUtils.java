/*
 * Builds an intent asking the com.android.phone package to add a contact and number to its
 * do-it-later list, carrying the time and whether a notification triggered the request.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.content.Intent;

public class DoItLaterUtils {

    static Intent createDoItLaterIntent(
            Context context, String contactUri, String name, String phoneNumber, long time,
            boolean isCalledByNotification) {
        Intent dialIntent = new Intent("com.android.phone.action.ADD_TO_DO_IT_LATER");
        // Setting the package limits delivery to that one app, so no other app receives the
        // action.
        dialIntent.setPackage("com.android.phone");
        dialIntent.putExtra("contact_uri", contactUri);
        dialIntent.putExtra("contact_name", name);
        dialIntent.putExtra("phone_number", phoneNumber);
        // The time is stored as a long extra.
        dialIntent.putExtra("time", time);
        dialIntent.putExtra("is_called_by_notification", isCalledByNotification);
        return dialIntent;
    }
}
