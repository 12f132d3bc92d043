/*
 * Holds the state of one call, keyed by a call id fixed at construction: timestamps, mute and
 * SIM-slot state, integer flags for rejected, expired and recorded, the phone numbers, an operator
 * name and the call direction. Every other field starts at a "not set" value (-1, null, 0 or an
 * UNDEFINED/UNKNOWN constant), and plain setters overwrite it without checks; toString renders the
 * fields as one line for logging.
 */
package com.teltario.asusincallui.widget.callguard;

public class CallInfo {
    private static String LOG_TAG = "CallInfo";

    private String mCallId;
    /**
     * Calling, talk start and talk end times hold -1 until a setter stores a value; the setters
     * accept any long, so callers must treat -1 as "not set" themselves.
     */
    private long mCallingTime;
    private long mTalkStartTime;
    private long mTalkEndTime;
    /**
     * Three-state mute value that starts as UNKNOWN rather than FALSE, so "never reported" stays
     * distinct from "not muted".
     */
    private MutedFlag mIsMuted;
    /**
     * Rejected, expired and recorded are ints that start at 0; the setters store any int without
     * limiting it to 0 or 1.
     */
    private int mIsRejected;
    private int mIsExpired;
    private int mIsRecorded;
    private String mNumber;
    private String mTargetNumber;
    private String mUserOperatorName;
    /**
     * Starts as UNDEFINED until a slot is known.
     */
    private SimSlot mSimSlot;
    /**
     * Conference and recording start times use the same -1 "not set" value as the call timestamps.
     */
    private long mConferenceStartTime;
    private long mRecordingStartTime;
    private CallDirection mCallDirection;

    /**
     * SIM slot with a fixed number from getValue: UNDEFINED gives 0, SIM1 gives 1, SIM2 gives 2.
     */
    public enum SimSlot {
        UNDEFINED(0), SIM1(1), SIM2(2);
        private final int value;

        SimSlot(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The numbers run TRUE = 0, FALSE = 1, UNKNOWN = 2, so code that stores or compares getValue()
     * must not read 1 as "muted".
     */
    public enum MutedFlag {
        TRUE(0), FALSE(1), UNKNOWN(2);
        private final int value;

        MutedFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Direction without a numeric value; the constructor picks UNKNOWN until setCallDirection is
     * called.
     */
    public enum CallDirection {
        UNKNOWN, MT, MO
    }

    /**
     * Only the call id is given here and no setter changes it afterwards; a null id is stored as
     * passed.
     */
    public CallInfo(String callId) {
        mCallId = callId;
        mCallingTime = -1;
        mTalkStartTime = -1;
        mTalkEndTime = -1;
        mIsMuted = MutedFlag.UNKNOWN;
        mIsRejected = 0;
        mIsExpired = 0;
        mIsRecorded = 0;
        mNumber = null;
        mTargetNumber = null;
        mUserOperatorName = null;
        mSimSlot = SimSlot.UNDEFINED;
        mConferenceStartTime = -1;
        mRecordingStartTime = -1;
        mCallDirection = CallDirection.UNKNOWN;
    }

    public String getCallId() {
        return mCallId;
    }

    public void setCallingTime(long callingTime) {
        mCallingTime = callingTime;
    }

    public long getCallingTime() {
        return mCallingTime;
    }

    public void setTalkStartTime(long talkStartTime) {
        mTalkStartTime = talkStartTime;
    }

    public long getTalkStartTime() {
        return mTalkStartTime;
    }

    public void setTalkEndTime(long talkEndTime) {
        mTalkEndTime = talkEndTime;
    }

    public long getTalkEndTime() {
        return mTalkEndTime;
    }

    /**
     * Stores the argument as is, so passing null makes getIsMuted return null rather than UNKNOWN.
     */
    public void setIsMuted(MutedFlag isMuted) {
        mIsMuted = isMuted;
    }

    public MutedFlag getIsMuted() {
        return mIsMuted;
    }

    public void setIsRejected(int isRejected) {
        mIsRejected = isRejected;
    }

    public int getIsRejected() {
        return mIsRejected;
    }

    public void setIsExpired(int isExpired) {
        mIsExpired = isExpired;
    }

    public int getIsExpired() {
        return mIsExpired;
    }

    public void setIsRecorded(int isRecorded) {
        mIsRecorded = isRecorded;
    }

    public int getIsRecorded() {
        return mIsRecorded;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setTargetNumber(String targetNumber) {
        mTargetNumber = targetNumber;
    }

    public String getTargetNumber() {
        return mTargetNumber;
    }

    public void setUserOperatorName(String userOperatorName) {
        mUserOperatorName = userOperatorName;
    }

    public String getUserOperatorName() {
        return mUserOperatorName;
    }

    public void setSimSlot(SimSlot simSlot) {
        mSimSlot = simSlot;
    }

    public SimSlot getSimSlot() {
        return mSimSlot;
    }

    public void setConferenceStartTime(long conferenceStartTime) {
        mConferenceStartTime = conferenceStartTime;
    }

    public long getConferenceStartTime() {
        return mConferenceStartTime;
    }

    public void setRecordingStartTime(long recordingStartTime) {
        mRecordingStartTime = recordingStartTime;
    }

    public long getRecordingStartTime() {
        return mRecordingStartTime;
    }

    public void setCallDirection(CallDirection callDirection) {
        mCallDirection = callDirection;
    }

    public CallDirection getCallDirection() {
        return mCallDirection;
    }

    /**
     * Joins " name = value" pairs, each led by a space, into one string; unset times print as -1
     * and unset strings as "null".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(" mCallingTime = ").append(mCallingTime);
        sb.append(" mTalkStartTime = ").append(mTalkStartTime);
        sb.append(" mTalkEndTime = ").append(mTalkEndTime);
        sb.append(" mIsMuted = ").append(mIsMuted);
        sb.append(" mIsRejected = ").append(mIsRejected);
        sb.append(" mIsExpired = ").append(mIsExpired);
        sb.append(" mIsRecorded = ").append(mIsRecorded);
        sb.append(" mNumber = ").append(mNumber);
        sb.append(" mTargetNumber = ").append(mTargetNumber);
        sb.append(" mUserOperatorName = ").append(mUserOperatorName);
        sb.append(" mSimSlot = ").append(mSimSlot);
        sb.append(" mConferenceStartTime = ").append(mConferenceStartTime);
        sb.append(" mRecordingStartTime = ").append(mRecordingStartTime);
        return sb.toString();
    }
}
