/*
 * Drives call recording through a separate recorder app that is reached only by broadcasts. A
 * single shared instance sends start or stop commands, keeps its own copy of the recorder state
 * and the call-record button state, and relays state and elapsed-time updates to registered
 * listeners. A receiver registered when the instance is built listens for the recorder's status
 * actions. The instance is torn down by cleanUp, which runs when the last listener is removed; the
 * next getInstance then builds a new instance and registers a fresh receiver. It also decides
 * whether a call should be recorded automatically, using global settings and a user-list content
 * provider.
 */
package com.teltario.asusincallui.widget.soundrecorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.teltario.asusincallui.AsusInCallUIUtils;
import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallCardPresenter;
import com.teltario.asusincallui.CallGuardManager;
import com.teltario.asusincallui.ContactInfoCache;
import com.teltario.asusincallui.InCallActivity;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;
import com.teltario.asusincallui.widget.callguard.AsusCallGuardDataCollectionManager;
import com.google.android.collect.Sets;

import java.util.Set;

public class SoundRecorderManager {
    private static final String TAG = "[INCALL][SoundRecorderManager]";

    /**
     * Global setting key holding the auto-record mode, compared against CALL_RECORD_ALL_NUMBER
     * (record every call) or CALL_RECORD_CUSTOM_LIST (record only some numbers); an unset value
     * reads as CALL_RECORD_ALL_NUMBER.
     */
    public static final String KEY_AUTO_RECORD_SETTINGS = "button_auto_record_settings_key";
    public static final String AUTO_CALL_RECORDING_USER_LIST = "AutoCallRecordingUserList";
    public static final int CALL_RECORD_ALL_NUMBER = 0;
    public static final int CALL_RECORD_CUSTOM_LIST = 1;

    public static final long CALL_RECORDING_TIME_UPDATE_INTERVAL = 1000;

    /**
     * Action for commands sent to the recorder; the "cmd" extra carries the start or stop value,
     * and a start command also carries the name, number and contact id extras.
     */
    private static final String ACTION_TO_ASUS_SOUNDRECORDER_CALLRECORDING = "ASUS.SOUNDRECORDER.CALLRECORDING";
    private static final String EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_COMMAND = "cmd";
    private static final String EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_COMMAND_START = "voicecallstart";
    private static final String EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_COMMAND_STOP = "voicecallstop";
    private static final String EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_COMMAND_NOTIFICATION = "notification";
    private static final String EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_NAME = "name";
    private static final String EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_NUMBER = "number";
    private static final String EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_CONTACT_ID = "contactid";
    private static final String EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_MOTIFICATION_FOLDER = "folder";
    private static final String EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_MOTIFICATION_FOLDER_VALUE = "callrecordings";

    private Context mContext;
    private SoundRecorderReceiver mSoundRecorderReceiver;

    private static SoundRecorderManager sInstance;

    /**
     * Array-backed set, so adding the same listener twice keeps one entry; both update methods
     * notify every member.
     */
    private final Set<Listener> mListeners = Sets.newArraySet();

    /**
     * Local copy of the recorder state; sendBroadcastToSoundRecorder writes the WAIT_TO_START and
     * WAIT_TO_STOP values while a command is pending, and updateSoundRecorderState overwrites
     * them.
     */
    private SoundRecorderState mSoundRecorderState = SoundRecorderState.STOP;
    private CallRecordingButtonState mCallRecordingButtonState = CallRecordingButtonState.NON_PRESSED;
    private long mTime;
    private String mContactId;
    private String mName;
    private String mNumber;

    private boolean mWantStartRecording = false;

    private long mTotalRecordTime = 0;

    /**
     * Private so instances come only from getInstance; the receiver is registered here, once per
     * instance.
     */
    private SoundRecorderManager(Context context) {
        mContext = context;
        registerReceiver();
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the context argument is used
     * only on that first call, and later calls return the existing instance whatever context they
     * pass.
     */
    public static synchronized SoundRecorderManager getInstance(Context context) {
        if (sInstance == null) {
            Log.debugTagged(TAG, "SoundRecorderManager!!");
            sInstance = new SoundRecorderManager(context);
        }
        return sInstance;
    }

    /**
     * Toggles recording from the local state. Example: in PAUSE it sends "voicecallstop" and moves
     * to WAIT_TO_STOP; in STOP it sends "voicecallstart" with number, name and contact id and
     * moves to WAIT_TO_START. In WAIT_TO_START neither branch runs, so the intent leaves with no
     * action or extras and the state is unchanged.
     */
    public void sendBroadcastToSoundRecorder(String name, String number, String contactId){
        Log.debugTagged(TAG, "sendBroadcastToSoundRecorder name = " + name + " , number = " + number);
        Intent intent = new Intent();
        if (SoundRecorderState.START.equals(mSoundRecorderState)
                || SoundRecorderState.RESUME.equals(mSoundRecorderState)
                || SoundRecorderState.PAUSE.equals(mSoundRecorderState)) {
            if(!SoundRecorderState.WAIT_TO_STOP.equals(mSoundRecorderState)) {
                Log.debugTagged(TAG, "sendBroadcastToSoundRecorder STOP");
                intent.setAction(ACTION_TO_ASUS_SOUNDRECORDER_CALLRECORDING);
                intent.putExtra(EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_COMMAND,
                        EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_COMMAND_STOP);
                mSoundRecorderState = SoundRecorderState.WAIT_TO_STOP;

                // When stopping, the primary call is marked as recorded through the call-guard
                // data collection. This happens only if the activity, its call card fragment, the
                // presenter and the primary call all exist; otherwise the marking is skipped
                // without a log.
                InCallActivity mInCallActivity = InCallPresenter.getInstance().getInCallActivity();
                if (mInCallActivity != null && mInCallActivity.getCallCardFragment() != null &&
                        mInCallActivity.getCallCardFragment().getPresenter() != null &&
                        ((CallCardPresenter) mInCallActivity.getCallCardFragment().getPresenter()).getPrimaryCall() != null) {
                    CallGuardManager callguardManager = InCallPresenter.getInstance()
                            .getCallGuardManager();
                    if (callguardManager != null) {
                        AsusCallGuardDataCollectionManager dataCollectionManager =
                                callguardManager.getAsusCallGuardDataCollectionManager();
                        dataCollectionManager.saveIsRecorded(((CallCardPresenter) mInCallActivity
                                .getCallCardFragment()
                                .getPresenter()).getPrimaryCall().getId());
                    }
                }
            }
        } else if(!SoundRecorderState.WAIT_TO_START.equals(mSoundRecorderState)){
            Log.debugTagged(TAG, "sendBroadcastToSoundRecorder START");
            mSoundRecorderState = SoundRecorderState.START;
            intent.setAction(ACTION_TO_ASUS_SOUNDRECORDER_CALLRECORDING);
            intent.putExtra(EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_COMMAND,
                    EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_COMMAND_START);
            intent.putExtra(EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_NUMBER, number);
            intent.putExtra(EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_NAME, name);
            intent.putExtra(EXTRA_TO_ASUS_SOUNDRECORDER_CALLRECORDING_CONTACT_ID, contactId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This assignment replaces the START set above, so the state stays WAIT_TO_START until
            // updateSoundRecorderState is called; the button state also shows WAIT_TO_START.
            mSoundRecorderState = SoundRecorderState.WAIT_TO_START;
            mCallRecordingButtonState = CallRecordingButtonState.WAIT_TO_START;
        }
        // The broadcast is restricted to receivers holding the partner permission.
        mContext.sendBroadcast(intent, AsusInCallUIUtils.PARTNER_BROADCAST_PERMISSION);
    }

    /**
     * Stores the elapsed recording time and pushes it to every listener on the calling thread.
     */
    public void updateTime(long time) {
        Log.debugTagged(TAG, "updateTime " + time);
        mTime = time;
        for (Listener listener : mListeners) {
            listener.onSoundRecorderTimeChange(mTime);
        }
    }

    /**
     * Stores the new state and notifies each listener on the calling thread; this also clears any
     * pending WAIT_TO_START or WAIT_TO_STOP.
     */
    public void updateSoundRecorderState(SoundRecorderState state) {
        Log.debugTagged(TAG, "updateSoundRecorderState " + state);
        mSoundRecorderState = state;
        for (Listener listener : mListeners) {
            listener.onSoundRecorderStateChange(mSoundRecorderState);
        }
    }

    public SoundRecorderState getSoundRecorderState() {
        return mSoundRecorderState;
    }

    /**
     * Only stores the value; unlike the recorder state, listeners are not told.
     */
    public void updateCallRecordingButtonState(CallRecordingButtonState state){
        mCallRecordingButtonState = state;
    }

    public CallRecordingButtonState getCallRecordingButtonState(){
        return mCallRecordingButtonState;
    }

    /**
     * Shows a one-button dialog built on the held context; both OK and cancel only dismiss it.
     */
    public void displayCallRecordingStartError(){
        CharSequence msg = mContext.getResources().getText(R.string.call_recording_existed_error);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(mContext)
            .setMessage(msg)
            .setPositiveButton(R.string.ok, clickListener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    /**
     * Registering with the partner permission means only senders holding it can deliver these six
     * recorder actions. The null check keeps a second call from registering again.
     */
    private void registerReceiver() {
        if (mSoundRecorderReceiver == null) {
            // Register for Intent broadcasts for ASUS Sound Recorder
            mSoundRecorderReceiver = new SoundRecorderReceiver();
            Log.debugTagged(TAG, "registerReceiver(): new mSoundRecorderReceiver " + mSoundRecorderReceiver);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ASUS.SOUNDRECORDER.CALLRECORDING.START");
            intentFilter.addAction("ASUS.SOUNDRECORDER.CALLRECORDING.STOP");
            intentFilter.addAction("ASUS.SOUNDRECORDER.CALLRECORDING.PAUSE");
            intentFilter.addAction("ASUS.SOUNDRECORDER.CALLRECORDING.RESUME");
            intentFilter.addAction("ASUS.SOUNDRECORDER.CALLRECORDING.FAIL");
            intentFilter.addAction("ASUS.SOUNDRECORDER.CALLRECORDING.ENTER");
            try {
                mContext.registerReceiver(mSoundRecorderReceiver, intentFilter,
                        AsusInCallUIUtils.PARTNER_BROADCAST_PERMISSION, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.debugTagged(TAG, "registerReceiver(): already registered, mSoundRecorderReceiver " + mSoundRecorderReceiver);
        }
    }

    /**
     * The field is cleared even if unregistering throws, so a repeated call only logs.
     */
    private void unregisterReceiver() {
        if (mSoundRecorderReceiver != null) {
            Log.debugTagged(TAG, "unregisterReceiver(): mSoundRecorderReceiver " + mSoundRecorderReceiver);
            try {
                mContext.unregisterReceiver(mSoundRecorderReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSoundRecorderReceiver = null;
        } else {
            Log.debugTagged(TAG, "unregisterReceiver(): mSoundRecorderReceiver null => already unregistered");
        }
    }

    /**
     * Clearing sInstance makes the next getInstance build a new manager. A caller still holding
     * this instance now sees a null context, so both auto-record checks return false.
     */
    public void cleanUp() {
        unregisterReceiver();
        mContext = null;
        sInstance = null;
    }

    public void addListener(Listener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    /**
     * Removing the last listener, or removing any listener while the set is already empty, calls
     * cleanUp.
     */
    public void removeListener(Listener listener) {
        if (listener != null) {
            mListeners.remove(listener);
            if (mListeners != null) {
                Log.debugTagged(TAG, "removeListener mListeners.size() = " + mListeners.size());
                if (mListeners.size() == 0) {
                    cleanUp();
                }
            }
        }
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    /**
     * Decides auto-recording in this order. The master switch off gives false. Mode
     * CALL_RECORD_ALL_NUMBER gives true, even for a conference. Otherwise a conference gives
     * false, and a missing contact cache entry gives false. A number found in the user list gives
     * true. A saved contact (contactId > 0) that is not listed gives false. Any other number
     * follows the unknown-numbers setting.
     */
    public boolean isCallNeedAutoCallRecording(Call call) {
        if(mContext == null) {
            Log.wtf(TAG, "isCallNeedAutoCallRecording() context is null");
            return false;
        }

        if(call == null) {
            Log.wtf(TAG, "isCallNeedAutoCallRecording() call is null");
            return false;
        }

        boolean autoCallRecording;
        // Only a stored value of 1 turns the master switch on; an unset key reads as 0.
        int ret = Settings.Global.getInt(mContext.getContentResolver(),
                com.teltario.asusincallui.widget.soundrecorder.SoundRecorderManager.KEY_AUTO_CALL_RECORDING, 0);
        if(ret == 1) {
            autoCallRecording = true;
        } else {
            autoCallRecording = false;
        }
        int callRecordSettings = Settings.Global.getInt(mContext.getContentResolver(), KEY_AUTO_RECORD_SETTINGS, CALL_RECORD_ALL_NUMBER);
        boolean callRecordingUuknownNumbers;
        ret = Settings.Global.getInt(mContext.getContentResolver(),
                com.teltario.asusincallui.widget.soundrecorder.SoundRecorderManager.KEY_CALL_RECORDING_UNKNOWN_NUMBERS, 0);
        if(ret == 1) {
            callRecordingUuknownNumbers = true;
        } else {
            callRecordingUuknownNumbers = false;
        }

        Log.debugTagged(TAG, "isCallNeedAutoCallRecording() autoCallRecording: " + autoCallRecording);
        Log.debugTagged(TAG, "isCallNeedAutoCallRecording() callRecordSettings: " + callRecordSettings);
        Log.debugTagged(TAG, "isCallNeedAutoCallRecording() callRecordingUuknownNumbers: " + callRecordingUuknownNumbers);

        if(!autoCallRecording) {
            return false;
        }

        if(callRecordSettings == CALL_RECORD_ALL_NUMBER) {
            return true;
        }

        if(AsusInCallUIUtils.isConference(call)) {
            Log.debugTagged(TAG, "isCallNeedAutoCallRecording() conference call don't need auto call recording");
            return false;
        }

        final ContactInfoCache.ContactCacheEntry contactCacheEntry =
                ContactInfoCache.getInstance(mContext).getInfo(call.getId());
        if(contactCacheEntry == null) {
            Log.wtf(TAG, "isCallNeedAutoCallRecording() contactCacheEntry is null");
            return false;
        }

        String number = contactCacheEntry.number;

        // For voicemail entries the device's voicemail number is matched instead of the cached
        // number, provided the telephony service is available.
        if(contactCacheEntry.isVoiceMailNumber) {
            TelephonyManager tm =
                    (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                number = tm.getVoiceMailNumber();
            }
        }

        if(number != null) {
            // Separators are removed before matching; for example "(555) 123-4567" becomes
            // "5551234567".
            number = PhoneNumberUtils.stripSeparators(number);

            Log.debugTagged(TAG, "isCallNeedAutoCallRecording() call number:" + call.getNumber());
            Log.debugTagged(TAG, "isCallNeedAutoCallRecording() phone number:" + number);

            Uri uri = Uri.parse("content://autocallrecordinguserlist/autocallrecordingusernumber");
            // PHONE_NUMBERS_EQUAL compares numbers loosely rather than as exact strings, so
            // formatting differences still match; any matching row means record.
            Cursor cursor = mContext.getContentResolver().query(uri, null,
                    "PHONE_NUMBERS_EQUAL( phonenumber, ?, 0 )", new String[]{number}, null);
            if(cursor != null) {
                try {
                    int count = cursor.getCount();
                    if(count > 0) {
                        return true;
                    }
                } finally {
                    if(cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        // A saved contact whose number is not on the list is never recorded in list mode, whatever
        // the unknown-numbers setting says.
        if(contactCacheEntry.contactId > 0) {
            return false;
        }

        return callRecordingUuknownNumbers;
    }

    /**
     * Reads only the master switch, ignoring the mode and the list; a value of 1 gives true.
     */
    public boolean hasAutoCallRecording() {
        if(mContext == null) {
            Log.wtf(TAG, "hasAutoCallRecording() context is null");
            return false;
        }

        boolean autoCallRecording;
        int ret = Settings.Global.getInt(mContext.getContentResolver(),
                com.teltario.asusincallui.widget.soundrecorder.SoundRecorderManager.KEY_AUTO_CALL_RECORDING, 0);
        if(ret == 1) {
            autoCallRecording = true;
        } else {
            autoCallRecording = false;
        }

        Log.debugTagged(TAG, "hasAutoCallRecording(): " + autoCallRecording);

        return autoCallRecording;
    }

    /**
     * Only stores the flag; nothing in this class reads it.
     */
    public void setWantStartRecording(boolean started) {
        mWantStartRecording = started;
    }

    public boolean getWantStartRecording() {
        return mWantStartRecording;
    }

    /**
     * Only stores the value; nothing in this class reads it.
     */
    public void setTotalRecordingTime(long time) {
        mTotalRecordTime = time;
    }

    public long getTotalRecordingTime() {
        return mTotalRecordTime;
    }

    public static final String PREF_RECORDING_ASK_AGAIN_CONFIRM_DIALOG = "ask_again";
    /**
     * Global setting key; a value of 1 lets list mode record callers who are neither listed nor
     * saved contacts.
     */
    public static final String KEY_CALL_RECORDING_UNKNOWN_NUMBERS = "button_call_recording_unknown_numbers_key";
    /**
     * Global setting key for the master auto-record switch, read by both auto-record checks.
     */
    private static final String KEY_AUTO_CALL_RECORDING = "button_auto_call_recording_settings_key";

    /**
     * Callback for state and time changes; the set of listeners also controls the manager's
     * lifetime through removeListener.
     */
    public interface Listener {
        void onSoundRecorderStateChange(SoundRecorderState state);

        void onSoundRecorderTimeChange(long time);
    }

    /**
     * WAIT_TO_START and WAIT_TO_STOP mark a command sent but not yet confirmed; the other values
     * come in through updateSoundRecorderState.
     */
    public enum SoundRecorderState {
        START, STOP, PAUSE, RESUME, FAIL, WAIT_TO_START, WAIT_TO_STOP
    }

    /**
     * sendBroadcastToSoundRecorder sets WAIT_TO_START; the other values come only through
     * updateCallRecordingButtonState, and NON_PRESSED is the initial value.
     */
    public enum CallRecordingButtonState {
        WAIT_TO_START, PRESSED, NON_PRESSED
    }
}
