/*
 * Builds, without sending, an explicit Intent that asks the telecom package to add a call to its
 * do-it-later list, carrying the contact URI, name, number, time and whether a notification
 * started it.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.content.Intent;

public class AsusDoItLaterUtils {

    /**
     * Tag passed to every debug log line here, so this helper's output can be filtered.
     */
    private static final String LOG_PREFIX = "AsusDoItLaterUtils";

    /**
     * Action and package must match what the telecom receiver expects, or the request reaches no
     * component.
     */
    private static final String INTENT_ACTION_ADD_TO_DO_IT_LATER = "com.android.server.telecom.action.ADD_TO_DO_IT_LATER";
    private static final String INTENT_PACKAGE_TELECOM = "com.android.server.telecom";

    private static final String INTENT_EXTRA_STRING_CONTACT_URI = "contact_uri";
    private static final String INTENT_EXTRA_STRING_CONTACT_NAME = "contact_name";
    private static final String INTENT_EXTRA_STRING_PHONE_NUMBER = "phone_number";
    private static final String INTENT_EXTRA_LONG_TIME = "time";
    private static final String INTENT_EXTRA_BOOLEAN_IS_STARTED_BY_NOTIFICATION = "is_called_by_notification";

    /**
     * Returns the Intent for the caller to send or start, with each argument copied into an extra
     * unchecked, so null strings travel as null.
     */
    static  Intent createDoItLaterIntent(Context context, String contactUriString, String contactName, String phoneNumber, long time, boolean isStartedByNotification) {
        Log.debugTagged(LOG_PREFIX, "createDoItLaterIntent()");
        Log.debugTagged(LOG_PREFIX, "createDoItLaterIntent(), contactUriString == " + contactUriString + ", contactName == " + contactName + ", phoneNumber == " + phoneNumber);
        Log.debugTagged(LOG_PREFIX, "createDoItLaterIntent(), time == " + time + ", isCreatedByNotification == " + isStartedByNotification);

        Intent doItLaterIntent = new Intent(INTENT_ACTION_ADD_TO_DO_IT_LATER);
        // Setting the package makes the Intent explicit, limiting delivery to components in that
        // package.
        doItLaterIntent.setPackage(INTENT_PACKAGE_TELECOM);
        doItLaterIntent.putExtra(INTENT_EXTRA_STRING_CONTACT_URI, contactUriString);
        doItLaterIntent.putExtra(INTENT_EXTRA_STRING_CONTACT_NAME, contactName);
        doItLaterIntent.putExtra(INTENT_EXTRA_STRING_PHONE_NUMBER, phoneNumber);
        // Stored as a long extra, so the receiver must read it with a long getter.
        doItLaterIntent.putExtra(INTENT_EXTRA_LONG_TIME, time);
        doItLaterIntent.putExtra(INTENT_EXTRA_BOOLEAN_IS_STARTED_BY_NOTIFICATION, isStartedByNotification);

        return doItLaterIntent;
    }

}
