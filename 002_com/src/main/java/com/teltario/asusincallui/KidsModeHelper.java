/*
 * Lazily created singleton that must get setUp with a Context before any other use. cleanUp drops
 * the singleton, so the next getInstance builds a fresh, uninitialized object. The three settings
 * getters read global settings on every call, and return false or an empty string before setup or
 * when a value is unset. isLocked and unlock share a per-phone slot list, indexed by the phone id
 * that CallList derives from a call's sub id; each slot holds at most one call id with its locked
 * flag.
 */
package com.teltario.asusincallui;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

/**
* Reads the kids mode settings from the global settings and keeps the
* locked state of the incoming call on each phone, which can be changed
* to unlocked.
*/
public class KidsModeHelper {

    private static final String TAG = "[KidsModeHelper]";

    /**
     * Keys read through Settings.Global. Boolean values are stored as text and compared with the
     * literal string true.
     */
    private static final String GLOBAL_SETTINGS_NAME_ANSWERING_PASSWORD =
            "com.android.phone.asus.KidsModeHelper.ANSWERING_PASSWORD";

    private static final String GLOBAL_SETTINGS_NAME_ANSWERING_PASSWORD_REQUIRED =
            "com.android.phone.asus.KidsModeHelper.ANSWERING_PASSWORD_REQUIRED";

    private static final String GLOBAL_SETTINGS_NAME_KIDS_MODE_ENABLED =
            "com.android.phone.asus.KidsModeHelper.KIDS_MODE_ENABLED";


    private static KidsModeHelper sInstance = null;

    // Member variables for settings
    private ContentResolver mContentResolver;
    /**
     * Makes repeated setUp calls no-ops and makes the getters return defaults until setUp runs.
     */
    private boolean isInitialized = false;

    // Array to record incoming call locked state
    // Set (call id, true) to set, set null for reset
    private ArrayList<Pair<String, Boolean>> mIncomingCallLockedStateList;

    private KidsModeHelper() {
    }

    public static KidsModeHelper getInstance() {
        if (sInstance == null) {
            sInstance = new KidsModeHelper();
        }
        return sInstance;
    }

    public void setUp(Context context) {
        Log.debugTagged(TAG, "setUp()");
        // A second setUp is ignored, so the first Context's resolver and the existing slots are
        // kept.
        if (isInitialized) {
            Log.debugTagged(TAG, "setUp(), unexpected state, isInitialized == true");
            return;
        }

        // Setup member variables for settings
        mContentResolver = context.getContentResolver();

        // One null slot per phone, PHONE_COUNT in all, so isLocked and unlock can set a slot by
        // phone id without growing the list. Phone ids must lie between 0 and PHONE_COUNT-1.
        mIncomingCallLockedStateList = new ArrayList<Pair<String, Boolean>>();
        for (int i = 0; i < CallList.PHONE_COUNT; ++i) {
            mIncomingCallLockedStateList.add(null);
        }

        isInitialized = true;
    }

    public void cleanUp() {
        Log.debugTagged(TAG, "cleanUp()");
        if (isInitialized) {
            // Callers still holding this object keep an uninitialized instance, while getInstance
            // returns a new one that needs setUp again.
            sInstance = null;
            mContentResolver = null;
            mIncomingCallLockedStateList = null;
            isInitialized = false;
        } else {
            Log.debugTagged(TAG, "cleanUp(), isInitialized == false, do nothing");
        }
    }

    public boolean isKidsModeEnabled() {
        Log.debugTagged(TAG, "isKidsModeEnabled()");
        boolean retVal = false;
        if (isInitialized) {
            String kidsModeEnabled = Settings.Global.getString(mContentResolver,
                    GLOBAL_SETTINGS_NAME_KIDS_MODE_ENABLED);
            Log.debugTagged(TAG, "isKidsModeEnabled(), kidsModeEnabled == " + kidsModeEnabled);
            if (!TextUtils.isEmpty(kidsModeEnabled)) {
                // Only the exact text true enables the mode. Any other non-empty value, such as 1,
                // reads as false.
                boolean isKidsModeEnabled = kidsModeEnabled.contentEquals("true");
                retVal = isKidsModeEnabled;
            }

        } else {
            Log.debugTagged(TAG, "isKidsModeEnabled(), isInitialized == false, return default value");
            retVal = false;
        }
        return retVal;
    }

    public boolean isAnsweringPasswordRequired() {
        Log.debugTagged(TAG, "isAnsweringPasswordRequired()");
        boolean retVal = false;
        if (isInitialized) {
            String answeringPasswordRequired = Settings.Global.getString(mContentResolver,
                    GLOBAL_SETTINGS_NAME_ANSWERING_PASSWORD_REQUIRED);
            Log.debugTagged(TAG, "isAnsweringPasswordRequired(), answeringPasswordRequired == " + answeringPasswordRequired);
            if (!TextUtils.isEmpty(answeringPasswordRequired)) {
                boolean isAnsweringPasswordRequired = answeringPasswordRequired.contentEquals("true");
                retVal = isAnsweringPasswordRequired;
            }

        } else {
            Log.debugTagged(TAG, "isAnsweringPasswordRequired(), isInitialized == false, return default value");
            retVal = false;
        }
        return retVal;
    }

    public String getAnsweringPassword() {
        Log.debugTagged(TAG, "getAnsweringPassword()");
        // Returns an empty string, never null, both before setup and when the setting is unset.
        String retVal = "";
        Log.debugTagged(TAG, "getAnsweringPassword(), isInitialized == " + isInitialized);
        if (isInitialized) {
            String answeringPassword = Settings.Global.getString(mContentResolver,
                    GLOBAL_SETTINGS_NAME_ANSWERING_PASSWORD);
            Log.debugTagged(TAG, "getAnsweringPassword(), answeringPassword is empty == "
                    + TextUtils.isEmpty(answeringPassword));
            if (!TextUtils.isEmpty(answeringPassword)) {
                retVal = answeringPassword;
            }
        }
        return retVal;
    }

    /**
     * Requires setUp first, since the slot list exists only after it. A call is locked the first
     * time it is looked up on its phone, and stays so until unlock or a state change clears its
     * slot.
     */
    public boolean isLocked(Call call) {
        Log.debugTagged(TAG, "isLocked()");
        boolean retVal = false;

        CallList callList = CallList.getInstance();

        long subId = call.getSubId();
        int phoneId = callList.getPhoneId(subId);
        String callId = call.getId();

        Pair<String, Boolean> mIncomingCallLockedState = mIncomingCallLockedStateList.get(phoneId);
        // A slot naming a different call id counts as stale and is overwritten. A new call on the
        // same phone therefore starts locked again, even if the previous call was unlocked.
        if (mIncomingCallLockedState != null && mIncomingCallLockedState.first.contentEquals(callId)) {
                retVal = mIncomingCallLockedState.second.booleanValue();
        } else {
            // Default is lock state
            retVal = true;
            mIncomingCallLockedState = new Pair<String, Boolean>(callId, retVal);
            mIncomingCallLockedStateList.set(phoneId, mIncomingCallLockedState);

            // Add call update listener, so that we can clean mIncomingCallLockedState
            // when current incoming call has been answered or declined.
            callList.addCallUpdateListener(callId, new CallList.CallUpdateListener(){
                @Override
                public void onCallChanged(Call changedCall) {
                    int state = changedCall.getState();
                    // Any state other than 3 clears the phone's slot and removes this listener, so
                    // the next isLocked on that phone starts from locked.
                    if (state != 3) {
                        CallList callList = CallList.getInstance();
                        long subId = changedCall.getSubId();
                        int phoneId = callList.getPhoneId(subId);
                        mIncomingCallLockedStateList.set(phoneId, null);
                        callList.removeCallUpdateListener(changedCall.getId(), this);
                    }
                }
            });
        }
        return retVal;
    }

    /**
     * Overwrites the phone's slot with this call marked unlocked and adds no listener. The
     * state-change cleanup therefore exists only if isLocked ran first for this call.
     */
    public void unlock(Call call) {
        Log.debugTagged(TAG, "unlock()");
        long subId = call.getSubId();
        int phoneId = CallList.getInstance().getPhoneId(subId);
        String callId = call.getId();
        Pair<String, Boolean> mIncomingCallLockedState = new Pair<String, Boolean>(callId, false);
        mIncomingCallLockedStateList.set(phoneId, mIncomingCallLockedState);
    }
}
