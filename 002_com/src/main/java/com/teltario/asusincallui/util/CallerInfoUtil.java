/*
 * Chooses which row of a contacts lookup cursor, and which of several caller info objects, to use
 * for a call. getBestMatchPosition scans every row and ranks each one, in this order: a row whose
 * contact id equals the requested one, a device entry (isSim 0), a row on the SIM slot of the
 * call's account, and then the first row. It relies on getColumnIndexForPersonId to find the
 * contact id column from the lookup URI prefix, and on getReasonString to log the winning reason.
 * pickCallerInfo uses isNoMatch to return null early, and otherwise takes the first source that is
 * both present and allowed by its flags.
 */
package com.teltario.asusincallui.util;

import android.database.Cursor;
import android.net.Uri;

import com.teltario.asusincallui.CallerInfo;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.call.PhoneAccountType;

public class CallerInfoUtil {
    private static final String TAG = CallerInfoUtil.class.getSimpleName();

    /* Find the best match position from the cursor. */
    public static int getBestMatchPosition(Uri lookupUri, Cursor queryCursor, PhoneAccountType phoneType, long contactId) {
        // Starting at 0 means an empty cursor, or one with no ranked row, returns position 0. The
        // scan leaves the cursor wherever it stopped, so callers must move to the returned
        // position themselves.
        int bestMatchPos = 0;
        // Step 1: Find the best match from cursor.

        int bestMatchReason = 0;
        // A higher reason value ranks higher; a row replaces the current pick only when it earns a
        // strictly higher reason, so among rows of equal rank the earliest one wins.
        final int REASON_INIT = 0;
        final int REASON_FIRST = 1;
        final int REASON_PREFER_SIM = 2;
        final int REASON_DEVICE = 3;
        final int REASON_PREFER_CONTACT = 4;
        // Maps the account to the isSim value a row must carry: SIM1 to 1, SIM2 to 2, SIP to 0.
        // Any other type keeps -1, which turns slot matching off. Because 0 is also the device
        // value, SIP rows are always caught first by the device branch.
        int preferred_sim_slot = -1;
        if(phoneType == PhoneAccountType.SIM1) {
            preferred_sim_slot = 1;
        }
        else if (phoneType == PhoneAccountType.SIM2) {
            preferred_sim_slot = 2;
        }
        else if (phoneType == PhoneAccountType.SIP) {
            preferred_sim_slot = 0;
        }

        // getColumnIndex gives -1 when the query has no isSim column; then no row can count as a
        // device entry or as a slot match.
        int isSimColumnIndex = queryCursor.getColumnIndex("isSim"); // Query with the pattern of PhoneLookup with isSim column support
        int contactIdColumnIndex = getColumnIndexForPersonId(lookupUri, queryCursor);
        Log.verboseTagged(TAG,"getCallerInfo: isSimColumnIndex == " + isSimColumnIndex);

        // Rewinds to before the first row so that every row is visited even if the cursor had
        // already been moved.
        queryCursor.moveToPosition(-1);
        while (queryCursor.moveToNext()) {
            // Example: the call is on SIM2 and contactId is 42, and the rows are a SIM2 entry, a
            // device entry and a row with contact id 42. Row 0 gets PREFER_SIM, row 1 gets DEVICE
            // and the scan goes on because a contact is wanted, and row 2 gets PREFER_CONTACT and
            // stops the scan, so 2 is returned.
            int nowPosition = queryCursor.getPosition();

            // Check isSim and isDevice
            boolean isDevice = false;
            boolean isMatchPreferredSlot = false;
            int isSim = -1;
            if (isSimColumnIndex != -1) {
                isSim = queryCursor.getInt(isSimColumnIndex);

                isDevice = (isSim == 0);
                if (preferred_sim_slot != -1) {
                    isMatchPreferredSlot = (isSim == preferred_sim_slot);
                }
            }

            // Check for contact id
            boolean isSameContactId = false;
            long contactIdNow = 0;
            // A contactId of 0 means no contact was requested, and an index of -1 means the URI
            // prefix or the column was not recognized; in either case no row can win on contact
            // id.
            if (contactIdColumnIndex != -1 && contactId != 0) {
                contactIdNow = queryCursor.getLong(contactIdColumnIndex);

                isSameContactId = (contactIdNow == contactId);
            }

            Log.verboseTagged(TAG,"getCallerInfo: position == " + nowPosition
                          + ", isSimValue == " + isSim
                          + ", contactId == " + contactIdNow);

            // Step 2: Pick the best position from cursor.
            if (isSameContactId) {
                bestMatchPos = nowPosition;
                bestMatchReason = REASON_PREFER_CONTACT;
                // The requested contact is the best possible match.
                break;
            } else if (isDevice && bestMatchReason < REASON_DEVICE) {
                bestMatchPos = nowPosition;
                bestMatchReason = REASON_DEVICE;
                if (contactId == 0) {
                    // No contact to look for, so a device entry is the best possible match.
                    break;
                }
            } else if (isMatchPreferredSlot && bestMatchReason < REASON_PREFER_SIM) {
                bestMatchPos = nowPosition;
                bestMatchReason = REASON_PREFER_SIM;
            } else if (bestMatchReason < REASON_FIRST) {
                // Only the first row that earns nothing better reaches this branch, because
                // REASON_FIRST is the lowest rank above the initial one.
                bestMatchPos = nowPosition;
                bestMatchReason = REASON_FIRST;
            }
        }
        Log.verboseTagged(TAG,"getCallerInfo: bestChoicePosition == " + bestMatchPos
                      + ", bestChoiceReason == " + getReasonString(bestMatchReason));

        return bestMatchPos;
    }

    /*
     * Returned the best match caller info by checking the priority between
     * lookupApiCallerInfo and extracted callerInfo
     */
    public static CallerInfo pickCallerInfo(boolean hasLookupApiInfo, boolean hasCallerInfo,
                    boolean foundFromDialerSource, CallerInfo callerInfo,
                    CallerInfo lookupApiCallerInfo, CallerInfo extractedCallerInfo) {
        // Precedence: callerInfo when present, then lookupApiCallerInfo only if hasLookupApiInfo
        // is set, then extractedCallerInfo only if both flags are set, else null.
        if (isNoMatch(hasLookupApiInfo, callerInfo != null)) {
            return null;
        }
        if (callerInfo != null) {
            return callerInfo;
        }
        if (lookupApiCallerInfo != null && hasLookupApiInfo) {
            return lookupApiCallerInfo;
        }
        if (extractedCallerInfo != null && hasLookupApiInfo && hasCallerInfo) {
            return extractedCallerInfo;
        }

        return null;
    }

    /**
     * All three recognized URI prefixes map to the same "contact_id" column, so the order of the
     * prefix checks only changes the log text. The method returns -1 for any other prefix, and
     * also when the cursor lacks that column. A null contactRef throws a NullPointerException at
     * toString.
     */
    private static int getColumnIndexForPersonId(Uri contactRef, Cursor cursor) {
        final String tag = CallerInfoUtil.TAG;

        int columnIndex;
        Log.verboseTagged(tag,"- getColumnIndexForPersonId: contactRef URI = '"
                       + Log.redact(contactRef) + "'...");
        String url = contactRef.toString();
        String columnName = null;

        if (url.startsWith("content://com.android.contacts/data/phones")) {
            // Direct lookup in the Phone table.
            columnName = "contact_id";
            Log.verboseTagged(tag,"'data/phones' URI; using RawContacts.CONTACT_ID");
        } else if (url.startsWith("content://com.android.contacts/data")) {
            // Direct lookup in the Data table.
            columnName = "contact_id";
            Log.verboseTagged(tag,"'data' URI; using Data.CONTACT_ID");
        } else if (url.startsWith("content://com.android.contacts/phone_lookup")) {
            columnName = "contact_id";
            Log.verboseTagged(tag,"'phone_lookup' URI; using PhoneLookup._ID");
        } else {
            // Unexpected prefix; no column is used for the contact id.
            Log.verboseTagged(tag,"Unexpected prefix for contactRef '" + url + "'");
        }

        if (columnName != null) {
            columnIndex = cursor.getColumnIndex(columnName);
        } else {
            columnIndex = -1;
        }
        Log.verboseTagged(tag,"==> Using column '" + columnName
                       + "' (columnIndex = " + columnIndex + ") for person_id lookup...");
        return columnIndex;
    }

    /**
     * Turns the reason constants 0 to 4 from getBestMatchPosition back into names for logging; it
     * must change whenever those values change.
     */
    private static String getReasonString(int reason) {
        switch (reason) {
            case 0:
                return "REASON_INIT";
            case 1:
                return "REASON_FIRST";
            case 2:
                return "REASON_PREFER_SIM";
            case 3:
                return "REASON_DEVICE";
            case 4:
                return "REASON_PREFER_CONTACT";
            default:
                return "UNKNOWN " + reason;
        }
    }

    /**
     * True only when both flags are false; e.g. (false, true) gives false, so pickCallerInfo goes
     * on to check its candidates.
     */
    public static boolean isNoMatch(boolean hasLookupApiInfo, boolean hasCallerInfo) {
        if (!hasCallerInfo && !hasLookupApiInfo) {
            return true;
        }
        return false;
    }
}
