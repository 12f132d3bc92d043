/*
 * Collects per-call data for a call guard log and writes it to a content provider as one row per
 * call. Calls are keyed by id in a static HashMap that every instance shares. Each save or get
 * method looks up the id's CallInfo, creating and storing one if it is absent, and then updates or
 * reads it. The calling, talk start, talk end and recording start times are write-once, while the
 * numbers, operator name, SIM slot, direction and conference start time are overwritten on each
 * save. Values are meant to be saved while the call runs; uploadCollectedData then inserts the row
 * and drops the id's entry whether or not the insert worked.
 */
package com.teltario.asusincallui.widget.callguard;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.widget.soundrecorder.SoundRecorderManager;

import java.util.HashMap;

public final class AsusCallGuardDataCollectionManager {
    private static final String TAG = "[INCALL][AsusCallGuardDataCollectionManager]";
    /**
     * Static, so entries outlive any single manager and are seen by all instances; an entry stays
     * until uploadCollectedData removes it for its id.
     */
    private static HashMap<String, CallInfo> mCallGuardDataCollectionHashMap;
    private static final String DATA_COLLECTION_AUTHORITY_URI = "com.teltario.callguard.provider";
    private static final String DATA_COLLECTION_TABLE_PATH = "phone_call_log";
    /**
     * All bits set, so this equals -1L, the value the CallInfo time checks treat as unset; it
     * belongs to each instance, unlike the map, and until updateLastRecordingStartTime runs, calls
     * marked by onPrimaryCallChanged get -1 as their recording start.
     */
    private long mLastRecordingStartTime = 0xffffffffffffffffL;
    /**
     * Column names for the provider table; uploadCollectedData writes the same names as literal
     * keys, so a rename has to be made in both places.
     */
    public static final String COLUME_CALLING_TIME = "calling_time";
    public static final String COLUME_TALK_START_TIME = "talk_start_time";
    public static final String COLUME_TALK_END_TIME = "talk_end_time";
    public static final String COLUME_IS_MUTED = "is_muted";
    public static final String COLUME_IS_REJECTED = "is_rejected";
    public static final String COLUME_IS_EXPIRED = "is_expired";
    public static final String COLUME_IS_RECORDED = "is_recorded";
    public static final String COLUME_NUMBER = "number";
    public static final String COLUME_TARGET_PHONE_NUMBER = "target_phone_number";
    public static final String COLUME_USER_OP_NAME = "user_op_name";
    public static final String COLUME_SIM_SLOT = "sim_slot";
    public static final String COLUME_CONFERENCE_START_TIME = "conference_start_time";
    public static final String COLUME_RECORDING_START_TIME = "recording_start_time";
    /**
     * Used only to reach the ContentResolver in uploadCollectedData; onPrimaryCallChanged takes
     * its context from InCallPresenter instead.
     */
    private Context mContext;
    
    static {
        mCallGuardDataCollectionHashMap = new HashMap<String, CallInfo>();
    }
    
    public AsusCallGuardDataCollectionManager(final Context context) {
        super();
        this.mContext = context;
    }
    
    /**
     * Never returns null: a missing id gets a new CallInfo that is stored before it is returned,
     * so even the get methods leave an entry behind for an unknown id until uploadCollectedData
     * removes it.
     */
    private CallInfo getCallInfoInMap(final String callId) {
        CallInfo callInfo;
        if (AsusCallGuardDataCollectionManager.mCallGuardDataCollectionHashMap.containsKey(callId)) {
            callInfo = AsusCallGuardDataCollectionManager.mCallGuardDataCollectionHashMap.get(callId);
        }
        else {
            callInfo = new CallInfo(callId);
            this.addCallInfoToMap(callId, callInfo);
        }
        return callInfo;
    }
    
    /**
     * Refusing null values keeps the containsKey and get pair in getCallInfoInMap from ever
     * handing back a null CallInfo.
     */
    private void addCallInfoToMap(final String key, final CallInfo callInfo) {
        if (callInfo != null) {
            AsusCallGuardDataCollectionManager.mCallGuardDataCollectionHashMap.put(key, callInfo);
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "addCallInfoToMap(): Failed to add CallInfo since callInfo is null!");
        }
    }
    
    public void saveCallingTime(final String callId, final long callingTime) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            // Only the first calling time sticks, because the value is written only while the
            // stored one is -1; for example, saves of 100 and then 200 for one id leave 100.
            if (callInfo.getCallingTime() == -1L) {
                callInfo.setCallingTime(callingTime);
            }
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveCallingTime(): Failed to save calling time since callInfo is null!");
        }
    }
    
    public void saveTalkStartTime(final String callId, final long talkStartTime) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            // Same write-once rule as the calling time, so a second save for the same id leaves
            // the first talk start in place.
            if (callInfo.getTalkStartTime() == -1L) {
                callInfo.setTalkStartTime(talkStartTime);
            }
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveTalkStartTime(): Failed to save talk start time since callInfo is null!");
        }
    }
    
    /**
     * Reads through getCallInfoInMap, so asking about an unknown id creates an entry for it; the
     * result is whatever that CallInfo holds.
     */
    public long getTalkStartTime(final String callId) {
        long talkStartTime = -1L;
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            talkStartTime = callInfo.getTalkStartTime();
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveTalkStartTime(): Failed to save talk start time since callInfo is null!");
        }
        return talkStartTime;
    }
    
    public void saveTalkEndTime(final String callId, final long talkEndTime) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            // Write-once like the other times: the first end time saved for the id is the one that
            // gets uploaded.
            if (callInfo.getTalkEndTime() == -1L) {
                callInfo.setTalkEndTime(talkEndTime);
            }
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveTalkEndTime(): Failed to save talk end time since callInfo is null!");
        }
    }
    
    /**
     * Flags are stored as the int 1, and nothing here resets them to 0, so a call marked rejected
     * stays marked until its entry is uploaded and removed.
     */
    public void saveIsRejected(final String callId) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            callInfo.setIsRejected(1);
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveIsRejected(): Failed to save isRejected flag since callInfo is null!");
        }
    }
    
    /**
     * The default of 0 matches the not-set flag value; like the other getters, this creates an
     * entry for an unknown id.
     */
    public int getIsRejected(final String callId) {
        int isRejected = 0;
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            isRejected = callInfo.getIsRejected();
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "getIsRejected(): Failed to get isRejected flag since callInfo is null!");
        }
        return isRejected;
    }
    
    public void saveIsExpired(final String callId) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            callInfo.setIsExpired(1);
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveIsExpired(): Failed to save isExpired flag since callInfo is null!");
        }
    }
    
    /**
     * onPrimaryCallChanged calls this for each call marked while recording; setting it again has
     * no further effect, since the value is always 1.
     */
    public void saveIsRecorded(final String callId) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            callInfo.setIsRecorded(1);
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveIsRecorded(): Failed to save isRecorded flag since callInfo is null!");
        }
    }
    
    /**
     * Unlike the time fields, the number, target number, operator name, SIM slot, conference start
     * and direction are overwritten on every save, so the last value before upload wins.
     */
    public void saveNumber(final String callId, final String number) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            callInfo.setNumber(number);
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveNumber(): Failed to save phone number since callInfo is null!");
        }
    }
    
    public void saveTargetNumber(final String callId, final String number) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            callInfo.setTargetNumber(number);
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveTargetNumber(): Failed to save target phone number since callInfo is null!");
        }
    }
    
    public void saveUserOperatorName(final String callId, final String opName) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            callInfo.setUserOperatorName(opName);
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveUserOperatorName(): Failed to save operator name since callInfo is null!");
        }
    }
    
    public void saveSimSlot(final String callId, final CallInfo.SimSlot simSlot) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            callInfo.setSimSlot(simSlot);
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveSimSlot(): Failed to save SIM slot id since callInfo is null!");
        }
    }
    
    /**
     * Overwrites each time, unlike saveRecordingStartTime; a conference start saved twice keeps
     * the later value.
     */
    public void saveConferenceStartTime(final String callId, final long conferenceStartTime) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            callInfo.setConferenceStartTime(conferenceStartTime);
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveConferenceStartTime(): Failed to save conference call start time since callInfo is null!");
        }
    }
    
    public long getConferenceStartTime(final String callId) {
        long conferenceStartTime = -1L;
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            conferenceStartTime = callInfo.getConferenceStartTime();
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "getConferenceStartTime(): Failed to get conference call start time since callInfo is null!");
        }
        return conferenceStartTime;
    }
    
    public void saveRecordingStartTime(final String callId, final long recordingStartTime) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            // Write-once, which keeps onPrimaryCallChanged from moving a call's recording start
            // each time the primary call changes during one recording; for example, with 500
            // already stored and a later primary change carrying 900, the call keeps 500.
            if (callInfo.getRecordingStartTime() == -1L) {
                callInfo.setRecordingStartTime(recordingStartTime);
            }
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveRecordingStartTime(): Failed to save recording start time since callInfo is null!");
        }
    }
    
    public void saveCallDirection(final String callId, final CallInfo.CallDirection callDirection) {
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            callInfo.setCallDirection(callDirection);
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "saveCallDirection(): Failed to save call direction since callInfo is null!");
        }
    }
    
    /**
     * Reads the stored direction for the id, creating an entry first if the id is new.
     */
    public CallInfo.CallDirection getCallDirection(final String callId) {
        CallInfo.CallDirection callDirection = CallInfo.CallDirection.UNKNOWN;
        final CallInfo callInfo = this.getCallInfoInMap(callId);
        if (callInfo != null) {
            callDirection = callInfo.getCallDirection();
        }
        else {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "getCallDirection(): Failed to get call direction since callInfo is null!");
        }
        return callDirection;
    }
    
    /**
     * Sets the start that onPrimaryCallChanged copies into calls, so it has to run before the
     * primary call change that should carry this start.
     */
    public void updateLastRecordingStartTime(final long recordingStartTime) {
        this.mLastRecordingStartTime = recordingStartTime;
    }
    
    public long getLastRecordingStartTime() {
        return this.mLastRecordingStartTime;
    }
    
    /**
     * When the shared sound recorder reports START, the new primary call, or each child of a
     * conference, is marked recorded with mLastRecordingStartTime as its start; any other recorder
     * state, a null call or a null presenter context leaves the data untouched.
     */
    public void onPrimaryCallChanged(final Call currentPrimaryCall) {
        final Context context = InCallPresenter.getInstance().getContext();
        if (currentPrimaryCall == null || context == null) {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "onPrimaryCallChanged(): currentPrimaryCall or context is null");
        }
        else {
            final SoundRecorderManager soundRecorderManager = SoundRecorderManager.getInstance(context);
            if (SoundRecorderManager.SoundRecorderState.START.equals(soundRecorderManager.getSoundRecorderState())) {
                if (!currentPrimaryCall.isConferenceCall()) {
                    this.saveIsRecorded(currentPrimaryCall.getId());
                    this.saveRecordingStartTime(currentPrimaryCall.getId(), this.mLastRecordingStartTime);
                }
                else {
                    // The conference call's own id is not marked, only its child ids; toArray
                    // takes a snapshot of the child ids before the loop runs.
                    for (final String callId : currentPrimaryCall.getChildCallIds().toArray(new String[0])) {
                        this.saveIsRecorded(callId);
                        this.saveRecordingStartTime(callId, this.mLastRecordingStartTime);
                    }
                }
            }
        }
    }
    
    /**
     * Returns true only when the provider insert returns a row Uri; an empty id, a calling time
     * still at -1, a null Uri or any exception all give false.
     */
    public boolean uploadCollectedData(final String callId) {
        boolean dbUpdateResult = false;
        // An empty or null id returns early and, unlike the other paths, removes nothing from the
        // map.
        if (TextUtils.isEmpty(callId)) {
            Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                    "uploadCollectedData(): Failed to upload collected data since callId is null!");
        }
        else {
            final CallInfo callInfo = this.getCallInfoInMap(callId);
            // A calling time still at -1 means no row is written for this id, but the entry is
            // still removed below.
            if (callInfo.getCallingTime() != -1L) {
                try {
                    // Each column goes in under the same name as its COLUME constant; the muted
                    // flag and SIM slot are stored as the numbers from their getValue() calls.
                    final ContentValues c = new ContentValues();
                    c.put("calling_time", callInfo.getCallingTime());
                    c.put("talk_start_time", callInfo.getTalkStartTime());
                    c.put("talk_end_time", callInfo.getTalkEndTime());
                    c.put("is_muted", callInfo.getIsMuted().getValue());
                    c.put("is_rejected", callInfo.getIsRejected());
                    c.put("is_expired", callInfo.getIsExpired());
                    c.put("is_recorded", callInfo.getIsRecorded());
                    c.put("number", callInfo.getNumber());
                    c.put("target_phone_number", callInfo.getTargetNumber());
                    c.put("user_op_name", callInfo.getUserOperatorName());
                    c.put("sim_slot", callInfo.getSimSlot().getValue());
                    c.put("conference_start_time", callInfo.getConferenceStartTime());
                    c.put("recording_start_time", callInfo.getRecordingStartTime());
                    final Uri TARGET_CONTENT_URI = Uri.parse("content://com.teltario.callguard.provider/phone_call_log");
                    // insert returns the new row's Uri, or null when the provider gives none, and
                    // the log line reports which happened.
                    final Uri row = this.mContext.getContentResolver().insert(TARGET_CONTENT_URI, c);
                    dbUpdateResult = (row != null);
                    Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                            "uploadCollectedData(): " + (dbUpdateResult ? "Successfully save" : "Failed to save")
                                    + " collected data to db for callId: " + callId
                                    + ", uri: " + row);
                }
                catch (Exception e) {
                    // Any exception from building the values or from the insert is logged and
                    // leaves the result false.
                    Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                            "uploadCollectedData(): Failed to upload collected data since " + e.toString());
                }
            }
            else {
                Log.debugTagged(AsusCallGuardDataCollectionManager.TAG,
                        "uploadCollectedData(): Failed to upload collected data since there is no CallInfo in map associated with callId: "
                                + callId);
            }
            // Because the entry is removed after every attempt, a failed insert is not retried,
            // and a later upload or save for the same id works on a fresh CallInfo.
            AsusCallGuardDataCollectionManager.mCallGuardDataCollectionHashMap.remove(callId);
        }
        return dbUpdateResult;
    }
}
