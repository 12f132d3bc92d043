/*
 * Keeps per-number caller-tag results from a partner caller-lookup service and pushes them into
 * the call's contact cache entry for the UI. queryCallGuard broadcasts a query for a call's
 * number. CallGuardReceiver takes the Status reply, which sets callGuardStatus and may start the
 * searching state with a timeout. It then takes the Result reply, which arrives here through
 * onCallGuardInfoUpdate. That method stores the result in the static callerInfoHolders list,
 * rewrites the ContactInfoCache entry's name, location and photo, and notifies the registered
 * listeners. cleanUp clears the shared list, unregisters the receiver, cancels the timeout and
 * drops the context, after which queries and cache updates do nothing.
 */
package com.teltario.asusincallui.callguard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltario.asusincallui.util.PhoneNumberHelper;
import com.teltario.asusincallui.AsusInCallUIUtils;
import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.CallerInfo;
import com.teltario.asusincallui.ContactInfoCache;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class CallGuardManager {
    public static final int NONE = -1; //沒有取得狀態
    /**
     * DO_NOT_NEED makes the receiver drop Result broadcasts; WAIT_CALL_GUARD turns on the
     * searching state and a timeout when it arrives as a Status reply.
     */
    public static final int DO_NOT_NEED = 0;
    public static final int WAIT_CALL_GUARD = 1;

    static final String TAG = CallGuardManager.class.getSimpleName();
    private static final long TIME_OUT_MILLIS = 10000;

    /**
     * Static, so cached results are shared by every instance and outlive a single manager until
     * some instance calls cleanUp. Numbers are stored already stripped of separators unless they
     * are SIP addresses, and lookups strip the same way before comparing.
     */
    private static ArrayList
        <CallGuardManager.CallGuardCallerInfoHolder> callerInfoHolders = new ArrayList
        <>();

    private Context mContext = null;
    private CallGuardReceiver callGuardReceiver = null;
    /**
     * Set from the Status broadcast's query status; updateContactinfoCache reads it to decide how
     * the call's displayed name is built.
     */
    private int callGuardStatus = NONE;
    /**
     * Only changes through setSearchingStatus, so listeners are told of every change.
     */
    private boolean searching = false;

    /**
     * Posts to the main looper, so the timeout callback runs on the UI thread whichever thread
     * started the countdown.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires after startSearchCountDown's delay and ends the searching state, so the UI does not
     * stay in searching mode when no Result broadcast comes back.
     */
    private final Runnable searchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.debug(TAG, "CallGuard caller info search exceed time limit");
            showSearchingStatus(false);
        }

    };

    /**
     * Listeners are called synchronously on the thread that delivered the update or status change.
     */
    public interface CallGuardInfoUpdateListener {
        /**
         * Called when there is a new/updated CallGuardInfo.
         */
        void onInfoUpdated();

        void onSearchingStatusChanged(boolean isSearching);
    }

    private ArrayList<CallGuardInfoUpdateListener> infoUpdateListeners = Lists.newArrayList();


    /**
     * Pairs a normalized phone number with the last lookup result received for it.
     */
    public static class CallGuardCallerInfoHolder {
        public CallGuardCallerInfo callerInfo = null;
        public String phoneNumber = "";

        public CallGuardCallerInfoHolder() {

        }

        public CallGuardCallerInfoHolder(String phoneNumber, CallGuardCallerInfo callerInfo) {
            this.phoneNumber = phoneNumber;
            this.callerInfo = callerInfo;
        }
    }

    /**
     * Registers a fresh CallGuardReceiver for the Result and Status actions, limited to senders
     * holding the partner broadcast permission and exported so another app can deliver them. With
     * a null context nothing is registered and later queries are ignored.
     */
    public CallGuardManager(Context context) {
        mContext = context;
        if (callGuardReceiver == null) {
            callGuardReceiver = new CallGuardReceiver();
            Log.debug(TAG, "registerReceiver(): new mCallGuardReceiver " + callGuardReceiver);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.teltario.asuscallguard.Result");
            filter.addAction("com.teltario.asuscallguard.Status");

            if (mContext != null) {
                mContext.registerReceiver(callGuardReceiver, filter,
                        AsusInCallUIUtils.PARTNER_BROADCAST_PERMISSION, null, Context.RECEIVER_EXPORTED);
            } else {
                Log.debug(TAG, "registerReceiver(): Failed to register mCallGuardReceiver " +
                        callGuardReceiver + " since mContext is null");
            }
        } else {
            Log.debug(TAG, "registerReceiver(): already registered, mCallGuardReceiver " +
                    callGuardReceiver);
        }
    }

    /**
     * Normalizes the number the same way it is stored, then scans the whole list without stopping
     * early, so it returns the index of the last match, or -1 when there is none or the number is
     * null.
     */
    private static int findCallerInfoIndex(String phoneNumber) {
        Log.debug(TAG, "findCallGuardCallerInfoIndex(): phoneNumber = " + Log.maskNumber(phoneNumber));
        int index = -1;
        if (phoneNumber == null) {
            Log.debug(TAG, "findCallGuardCallerInfoIndex(): Failed to find info since phoneNumber " +
                    "is null");
        } else {
            String tempPhoneNumber = phoneNumber;
            // SIP addresses are compared as given, because stripping separators would damage them.
            // A dialed number such as "02-1234 5678" becomes "0212345678".
            if (!PhoneNumberHelper.isSipNumber(tempPhoneNumber)) {
                tempPhoneNumber = PhoneNumberUtils.stripSeparators(tempPhoneNumber);
            }

            int size = callerInfoHolders.size();
            for (int i = 0; i < size; i++) {
                try {
                    if (tempPhoneNumber.equals(callerInfoHolders.get(i).phoneNumber)) {
                        index = i;
                    }
                } catch (Exception e) {
                    Log.debug(TAG, "findCallGuardCallerInfoIndex(): Failed to find info since " +
                            "exception " + e.toString());
                }
            }

            Log.debug(TAG, "findCallGuardCallerInfoIndex(): Return index = " + index);
        }

        return index;
    }

    /**
     * Static lookup by number, usable without an instance. It returns the first matching holder's
     * info, or null for a null or empty number or when nothing matches.
     */
    public static CallGuardCallerInfo getCachedCallGuardCallerInfo(String phoneNumber) {
        Log.debug(TAG, "getCachedCallGuardCallerInfo(): phoneNumber = " + Log.maskNumber(phoneNumber));
        CallGuardCallerInfo info = null;
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber)) {
            Log.debug(TAG, "getCachedCallGuardCallerInfo(): Failed to get info since phoneNumber is " +
                    "null");
        } else {
            String tempPhoneNumber = phoneNumber;
            if (!PhoneNumberHelper.isSipNumber(tempPhoneNumber)) {
                tempPhoneNumber = PhoneNumberUtils.stripSeparators(tempPhoneNumber);
            }

            Log.debug(TAG, "getCachedCallGuardCallerInfo(): Info list size is " + callerInfoHolders
                    .size());
            int size = callerInfoHolders.size();
            for (int i = 0; i < size; i++) {
                try {
                    if (tempPhoneNumber.equals(callerInfoHolders.get(i).phoneNumber)) {
                        info = callerInfoHolders.get(i).callerInfo;
                        Log.debug(TAG, "getCachedCallGuardCallerInfo(): Return info at index: " + i);
                        break;
                    }
                } catch (Exception e) {
                    Log.debug(TAG, "getCachedCallGuardCallerInfo(): Failed to get info since " +
                            "exception " +
                            e.toString());
                }
            }

            if (info == null) {
                Log.debug(TAG, "getCachedCallGuardCallerInfo(): Return null since no info found");
            }
        }

        return info;
    }

    /**
     * Public entry point used by the receiver and the timeout. It both stores the flag and
     * notifies listeners.
     */
    public void showSearchingStatus(boolean show) {
        Log.debug(TAG, "showSearchingStatus(): show = " + show);
        setSearchingStatus(show);
    }

    private void setSearchingStatus(boolean isSearching) {
        this.searching = isSearching;
        Log.debug(TAG, "setSearchingStatus(): " + isSearching);
        for (CallGuardInfoUpdateListener listener : infoUpdateListeners) {
            listener.onSearchingStatusChanged(isSearching);
        }
    }

    /**
     * Needs a non-empty call id, a live context and a call that CallList still knows; otherwise it
     * only logs. The query carries the raw, unstripped number plus the call id, so the Result
     * reply can be matched back to the call.
     */
    public void queryCallGuard(String callId) {
        if (TextUtils.isEmpty(callId) || mContext == null) {
            Log.debug(TAG, "queryAsusCallGuard(): Failed to query CallGuard caller info since callId " +
                    "or mContext is null");
        } else {
            Call targetCall = null;
            if (CallList.getInstance() != null) {
                targetCall = CallList.getInstance().getCallById(callId);
            }
            if (targetCall == null) {
                Log.debug(TAG, "queryAsusCallGuard(): Failed to query CallGuard caller info since " +
                        "targetCall is null");
            } else {
                String phoneNumber = targetCall.getNumber();
                Log.debug(TAG, "queryCallGuard(): phoneNumber = " + phoneNumber);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    Intent queryIntent = new Intent();
                    queryIntent.setAction("com.teltario.asuscallguard.Query");
                    queryIntent.putExtra("ASUS_CALLER_QUERY_NUMBER", phoneNumber);
                    queryIntent.putExtra("ASUS_CALLER_QUERY_CALL_ID", callId);
                    mContext.sendBroadcast(queryIntent, AsusInCallUIUtils.PARTNER_BROADCAST_PERMISSION);
                    Log.debug(TAG, "callGuardQueryIntent(): send call guard query intent. Call id=" + callId);
                } else {
                    Log.debug(TAG, "queryCallGuard(): Failed to query CallGuard since phoneNumber is" +
                            " null");
                }
            }
        }
    }

    /**
     * Order matters: the info is cached before the contact cache entry is rewritten, and listeners
     * are notified last so they read the updated entry.
     */
    public void onCallGuardInfoUpdate(CallGuardCallerInfo info) {
        Log.debug(TAG, "onCallGuardInfoUpdate(): info = " + Log.maskCallerInfo(info));

        //確認是否為緊急電話或答錄機
        try {
            ContactInfoCache cache = ContactInfoCache.getInstance(mContext);
            ContactInfoCache.ContactCacheEntry entry = cache.getInfo(info.getCallId());
            // Known contacts, emergency numbers and voicemail keep their own display data, so the
            // result is neither cached nor shown. If the entry lookup throws, for example because
            // no entry exists, the check is skipped and the update goes ahead.
            if (entry.isEmergencyNumber || entry.isVoicemailNumber || entry.contactId > 0) {
                Log.debug(TAG, "onCallGuardInfoUpdate(): Not need to update CallGuard caller info " +
                        "since it is emergency call or voicemail");
                return;
            }
        } catch (Exception e) {
            Log.debug(TAG, "onCallGuardInfoUpdate(): Failed to check whether the call is emergency " +
                    "call or voicemail since " + e.toString());
        }

        //將CallGuard調查完的caller info，根據電話號碼記錄下來
        String phoneNumber = info.getPhoneNumber();
        // Normalize before searching so the stored key matches what findCallerInfoIndex and
        // getCachedCallGuardCallerInfo compare against.
        if (!PhoneNumberHelper.isSipNumber(phoneNumber)) {
            phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
        }

        int index = findCallerInfoIndex(phoneNumber);

        Log.debug(TAG, "addCallGuardCallerInfo(): phoneNumber = " + Log.maskNumber(phoneNumber));
        // A repeat result for a number already cached replaces its info in place, so the list
        // holds one holder per normalized number added here.
        if (index == -1) {
            callerInfoHolders.add(new CallGuardCallerInfoHolder(phoneNumber, info));
            Log.debug(TAG, "addCallGuardCallerInfo(): size = " + callerInfoHolders.size());
        } else {
            callerInfoHolders.get(index).callerInfo = info;
            Log.debug(TAG, "addCallGuardCallerInfo(): Info already exists");
        }
        Log.debug(TAG, "onCallGuardInfoUpdate(): info list size: " + callerInfoHolders.size());

        //將CallGuard調查完的caller info更新至目前電話的聯絡人資訊中
        updateContactinfoCache(info);

        // Fires even when updateContactinfoCache found no entry, so listeners must cope with an
        // unchanged entry.
        for (CallGuardInfoUpdateListener listener : infoUpdateListeners) {
            listener.onInfoUpdated();
        }
    }

    public void addCallGuardInfoUpdateListener(CallGuardInfoUpdateListener listener) {
        Log.debug(TAG, "addCallGuardInfoUpdateListener(): " + listener);
        infoUpdateListeners.add(listener);
    }

    public void removeCallGuardInfoUpdateListener(CallGuardInfoUpdateListener listener) {
        Log.debug(TAG, "removeCallGuardInfoUpdateListener()");
        infoUpdateListeners.remove(listener);
    }

    public void setCallGuardStatus(int status) {
        Log.debug(TAG, "setCallGuardStatus(): status = " + status);
        callGuardStatus = status;
    }

    public int getCallGuardStatus() {
        return callGuardStatus;
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * Every call posts another copy of the same runnable. cleanUp removes all pending copies.
     */
    public void startSearchCountDown(long delayMillis) {
        Log.debug(TAG, "searchingCountDown(): delayMillis = " + delayMillis);
        mHandler.postDelayed(searchTimeoutRunnable, delayMillis);
    }

    /**
     * Does nothing without a call id or context, or when the call has no contact cache entry.
     * Otherwise it rewrites the entry's name, location and photo from the lookup result.
     */
    private void updateContactinfoCache(CallGuardCallerInfo info) {
        if (info == null) {
            Log.debug(TAG, "updateContactinfoCache(): Failed to update ContactinfoCache since " +
                    "CallGuard caller info is null");
        } else {
            if (TextUtils.isEmpty(info.getCallId()) || mContext == null) {
                //do nothing
            } else {
                int tagStatus = info.getTagStatus();

                ContactInfoCache cache = ContactInfoCache.getInstance(mContext);
                ContactInfoCache.ContactCacheEntry entry = cache.getInfo(info.getCallId());

                if (entry == null) {
                    Log.debug(TAG, "updateContactinfoCache(): Unable to update entry since entry not found");
                } else {
                    // tag status 5: NoInfo
                    if (callGuardStatus == CallGuardManager.WAIT_CALL_GUARD) {
                        // With status WAIT_CALL_GUARD the tag name replaces the contact name as
                        // is, unless the tag status is 5.
                        if (tagStatus != 5) {
                            entry.name = info.getTagName();
                        }
                    } else if (callGuardStatus == 2) {
                        if (tagStatus != 5) {
                            if (info.getTagTimes() != 0) {
                                entry.name = info.getTagName() + " (" + info.getTagTimes() + ")";
                            } else {
                                entry.name = info.getTagName();
                            }
                        }
                    }

                    // A location from the service wins. Otherwise one is derived from the number
                    // itself.
                    if (info.getLocation() != null) {
                        entry.location = info.getLocation();
                    } else {
                        Log.debug(TAG, "updateContactCacheEntry(): Using getGeoDescription to update" +
                                " location info");
                        String countryIso = entry.countryIso;
                        entry.location = PhoneNumberHelper.getGeoDescription2(mContext, info.getPhoneNumber());
                    }

                    // Tag status 0 shows the block icon, 1 the warning icon and 4 the local icon;
                    // every other status restores the cache's default contact photo.
                    if (tagStatus == 0) {
                        entry.photoDrawable = mContext.getResources().getDrawable(R.drawable.icon_block);
                    } else if (tagStatus == 1) {
                        entry.photoDrawable = mContext.getResources().getDrawable(R.drawable.icon_warning);
                    } else if (tagStatus == 4) {
                        entry.photoDrawable = mContext.getResources().getDrawable(R.drawable.icon_local);
                        // For status 4, a picture URI from the service replaces the local icon
                        // when it opens and decodes. Any failure leaves the local icon in place,
                        // and the stream is closed either way.
                        if (info.getPicPath() != null) {
                            InputStream stream = null;
                            try {
                                stream = mContext.getContentResolver().openInputStream(info
                                        .getPicPath());
                                Log.debug(TAG, "updateContactCacheEntry(): stream = " + stream);
                                if (stream != null) {
                                    entry.photoDrawable = Drawable.createFromStream(stream, null);
                                }
                            } catch (Exception e) {
                                Log.debug(TAG, "updateContactCacheEntry(): Failed to get drawable " +
                                        "from uri since " + e.toString());
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                        Log.debug(TAG, "updateContactCacheEntry(): Failed to close " +
                                                "stream since " + e.toString());
                                    }
                                }
                            }
                        }
                    } else {
                        entry.photoDrawable = cache.getDefaultContactPhotoDrawable();
                    }
                }
            }
        }
    }

    /**
     * Also used for teardown. Because the list is static, this clears cached results seen by every
     * instance, not just this one.
     */
    public void cleanUp() {
        Log.debug(TAG, "cleanUp()");
        Log.debug(TAG, "removeAllCallGuardCallerInfo(): Remove all info. Info list size is " +
                callerInfoHolders.size());
        callerInfoHolders.clear();
        if (callGuardReceiver != null) {
            Log.debug(TAG, "unregisterReceiver(): mCallGuardReceiver " + callGuardReceiver);
            if (mContext != null) {
                mContext.unregisterReceiver(callGuardReceiver);
            } else {
                Log.debug(TAG, "registerReceiver(): Failed to unregisterReceiver mCallGuardReceiver "
                        + callGuardReceiver + " since mContext is null");
            }
            // Cleared even if unregistering was skipped, so a second cleanUp call does not try to
            // unregister again.
            callGuardReceiver = null;
        } else {
            Log.debug(TAG, "unregisterReceiver(): mCallGuardReceiver null => already unregistered");
        }
        try {
            // Drops any pending timeout so it cannot fire listeners after teardown.
            mHandler.removeCallbacks(searchTimeoutRunnable);
            Log.debug(TAG, "cleanUp(): Successfully remove handler call back " + searchTimeoutRunnable);
        } catch (Exception e) {
            Log.debug(TAG, "cleanUp(): Failed to remove handler call back " + searchTimeoutRunnable +
                    " since " + e.toString());
        }
        // With the context gone, queryCallGuard and updateContactinfoCache fall into their no-op
        // branches.
        mContext = null;
    }
}
