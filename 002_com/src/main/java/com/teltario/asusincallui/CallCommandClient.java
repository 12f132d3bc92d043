/*
 * Passes in-call UI actions and queries to a remote call command service through one shared
 * handle. Every method follows the same path: it logs, gives up if no service has been set, asks
 * the service through isApiValid whether it supports the command, and only then makes the remote
 * call of the same name. A RemoteException is caught and logged and never reaches the caller, so
 * every void command gives no sign of success or failure. The query methods return a fixed default
 * whenever the service is missing, refuses the command or throws, except isVoiceMailNumber, which
 * falls back to a local PhoneNumberUtils check. setService must be called before any command has
 * an effect; until then every call is a logged no-op.
 */
package com.teltario.asusincallui;

import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;

import com.android.services.telephony.common.AudioMode;
import com.android.services.telephony.common.Call;
import com.android.services.telephony.common.ICallCommandService;

/**
 * Makes call command requests to the CallCommandService.
 */
public class CallCommandClient {

    /**
     * Lazily created single instance; it is created and read only inside the synchronized
     * getInstance, so it is guarded by the class lock.
     */
    private static CallCommandClient sInstance;

    /**
     * Remote service handle shared by every caller of the singleton. It stays null until
     * setService is called. Each method checks it before doing anything else and returns early,
     * after logging an error, when it is null.
     */
    private ICallCommandService mCommandService;

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance.
     * Every later call returns the same object, which keeps the service handle set once visible to
     * all users.
     */
    public static synchronized CallCommandClient getInstance() {
        if (sInstance == null) {
            sInstance = new CallCommandClient();
        }
        return sInstance;
    }

    // Private constructor.  Instance should only be acquired through getInstance().
    private CallCommandClient() {
    }

    /**
     * Replaces the shared handle without any validation or API check. Passing null makes every
     * later command a logged no-op again, and makes every query return its default.
     */
    public void setService(ICallCommandService service) {
        mCommandService = service;
    }

    /**
     * The template every command here copies. The null check sits outside the try because it needs
     * no remote call. isApiValid is itself a remote call and can throw, so it shares the try with
     * the real command, and a failure in either is logged the same way. The caller cannot tell
     * whether the call was answered.
     */
    public void answerCall(int callId) {
        Log.i(this, "[UI][COMMAND] answerCall(): " + callId);
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] answerCall(): Cannot answer call; CallCommandService == null");
            return;
        }

        try {
            // Asks the remote side whether it supports this command before invoking it. Each
            // method in this class passes a different integer, so a new command should not reuse
            // one already taken here. A false result only logs and returns.
            if (!mCommandService.isApiValid(1)) {
                Log.e(this, "[UI][COMMAND] answerCall(): Cannot answer call; Invalid API");
                return;
            }

            mCommandService.answerCall(callId);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] answerCall(): Error answering call.", e);
        }
    }

    /**
     * call.getCallId() is evaluated for the log before the service check, so a null call throws
     * NullPointerException even when no service is set. Here the whole Call object is forwarded,
     * unlike disconnectCall or answerCall, which take only an id. message is forwarded unchanged
     * whatever rejectWithMessage says.
     */
    public void rejectCall(Call call, boolean rejectWithMessage, String message) {
        Log.i(this, "[UI][COMMAND] rejectCall(): " + call.getCallId()
                + ", with rejectMessage? " + rejectWithMessage);
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] rejectCall(): Cannot reject call; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(5)) {
                Log.e(this, "[UI][COMMAND] rejectCall(): Cannot reject call; Invalid API");
                return;
            }

            mCommandService.rejectCall(call, rejectWithMessage, message);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] rejectCall(): Error rejecting call.", e);
        }
    }

    /**
     * Forwards only the numeric id. Whether the id matches a live call is left to the service;
     * nothing is validated on this side.
     */
    public void disconnectCall(int callId) {
        Log.i(this, "[UI][COMMAND] disconnectCall(): " + callId);
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] disconnectCall(): Cannot disconnect call; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(6)) {
                Log.e(this, "[UI][COMMAND] disconnectCall(): Cannot disconnect call; Invalid API");
                return;
            }

            mCommandService.disconnectCall(callId);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] disconnectCall(): Error disconnecting call.", e);
        }
    }

    /**
     * Takes no arguments and has its own API check, separate from disconnectCall's, so the service
     * may accept one and refuse the other.
     */
    public void disconnectCallNotification() {
        Log.i(this, "[UI][COMMAND] disconnectCallNotification()");
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] disconnectCallNotification(): Cannot disconnectCallNotification; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(7)) {
                Log.e(this, "[UI][COMMAND] disconnectCallNotification(): Cannot disconnectCallNotification call; Invalid API");
                return;
            }

            mCommandService.disconnectCallNotification();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] disconnectCallNotification(): Error disconnectCallNotification.", e);
        }
    }

    /**
     * A single remote call. No loop over calls happens here, so which calls are ended is decided
     * entirely by the service.
     */
    public void disconnectAllCalls() {
        Log.i(this, "[UI][COMMAND] disconnectAllCalls()");
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] disconnectAllCalls(): Cannot disconnectAllCalls; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(8)) {
                Log.e(this, "[UI][COMMAND] disconnectAllCalls(): Cannot disconnectAllCalls call; Invalid API");
                return;
            }

            mCommandService.disconnectAllCalls();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] disconnectAllCalls(): Error disconnectAllCalls.", e);
        }
    }

    /**
     * Does not consult canSeparate itself. A caller that wants that check must call canSeparate
     * first, and should note that canSeparate reports true when it cannot reach the service.
     */
    public void separateCall(int callId) {
        Log.i(this, "[UI][COMMAND] separateCall(): " + callId);
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] separateCall(): Cannot separate call; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(9)) {
                Log.e(this, "[UI][COMMAND] separateCall(): Cannot separate call; Invalid API");
                return;
            }

            mCommandService.separateCall(callId);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] separateCall(): Error separating call.", e);
        }
    }

    /**
     * The flag is forwarded unchanged, so one entry point serves both values. Its API integer is
     * checked independently of the other audio-related commands.
     */
    public void mute(boolean onOff) {
        Log.i(this, "[UI][COMMAND] mute(): " + onOff);
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] mute(): Cannot mute call; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(14)) {
                Log.e(this, "[UI][COMMAND] mute(): Cannot mute call; Invalid API");
                return;
            }

            mCommandService.mute(onOff);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] mute(): Error muting phone.", e);
        }
    }

    /**
     * Both the id and the flag go to the service as given. Like mute, one method covers both flag
     * values behind a single API check.
     */
    public void hold(int callId, boolean onOff) {
        Log.i(this, "[UI][COMMAND] hold(): callId " + callId + ", onOff " + onOff);
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] hold(): Cannot hold call; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(10)) {
                Log.e(this, "[UI][COMMAND] hold(): Cannot hold call; Invalid API");
                return;
            }

            mCommandService.hold(callId, onOff);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] hold(): Error holding call.", e);
        }
    }

    /**
     * Takes no call ids, so the service alone chooses which calls are merged.
     */
    public void merge() {
        Log.i(this, "[UI][COMMAND] merge()");
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] merge(): Cannot merge call; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(11)) {
                Log.e(this, "[UI][COMMAND] merge(): Cannot merge call; Invalid API");
                return;
            }

            mCommandService.merge();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] merge(): Error merging calls.", e);
        }
    }

    /**
     * No arguments. The service decides which calls are exchanged, and this method only guards and
     * forwards.
     */
    public void swap() {
        Log.i(this, "[UI][COMMAND] swap(): active/hold calls");
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] swap(): Cannot swap call; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(12)) {
                Log.e(this, "[UI][COMMAND] swap(): Cannot swap call; Invalid API");
                return;
            }

            mCommandService.swap();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] swap(): Error merging calls.", e);
        }
    }

    /**
     * No arguments are forwarded. Whatever the service does to start a new call happens on the
     * remote side.
     */
    public void addCall() {
        Log.i(this, "[UI][COMMAND] addCall()");
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] addCall(): Cannot add call; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(13)) {
                Log.e(this, "[UI][COMMAND] addCall(): Cannot add call; Invalid API");
                return;
            }

            mCommandService.addCall();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] addCall(): Error merging calls.", e);
        }
    }

    /**
     * AudioMode.toString(mode) is used only to make the log readable. The raw int is forwarded
     * unchanged, so a value AudioMode does not know still reaches the service.
     */
    public void setAudioMode(int mode) {
        Log.i(this, "[UI][COMMAND] setAudioMode(): " + AudioMode.toString(mode));
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] setAudioMode(): Cannot set audio mode; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(18)) {
                Log.e(this, "[UI][COMMAND] setAudioMode(): Cannot set audio mode; Invalid API");
                return;
            }

            mCommandService.setAudioMode(mode);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] setAudioMode(): Error setting speaker.", e);
        }
    }
    /**
     * Paired with stopDtmfTone, but each has its own API integer. The service could therefore
     * accept a start and refuse the stop, leaving the stop as a logged no-op. Both the digit and
     * timedShortTone are forwarded as given.
     */
    public void playDtmfTone(char digit, boolean timedShortTone) {
        Log.i(this, "[UI][COMMAND] playDtmfTone(): digit " + digit + ", timedShortTone "+ timedShortTone);
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] playDtmfTone(): Cannot start dtmf tone; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(16)) {
                Log.e(this, "[UI][COMMAND] playDtmfTone(): Cannot start dtmf tone; Invalid API");
                return;
            }

            // This second log is written only after the API check passes. It separates tones that
            // actually reached the service from ones dropped earlier.
            Log.i(this, "[[UI][COMMAND] playDtmfTone(): Sending dtmf tone " + digit);
            mCommandService.playDtmfTone(digit, timedShortTone);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] playDtmfTone(): Error setting speaker.", e);
        }
    }

    /**
     * Takes no digit, so it stops whatever tone the service is playing. It should follow
     * playDtmfTone, though nothing here enforces that order.
     */
    public void stopDtmfTone() {
        Log.i(this, "[UI][COMMAND] stopDtmfTone()");

        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] stopDtmfTone(): Cannot stop dtmf tone; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(17)) {
                Log.e(this, "[UI][COMMAND] stopDtmfTone(): Cannot stop dtmf tone; Invalid API");
                return;
            }

            // Logged only once the API check has passed, matching the second log in playDtmfTone.
            Log.i(this, "[UI][COMMAND] stopDtmfTone(): Stop dtmf tone ");
            mCommandService.stopDtmfTone();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] stopDtmfTone(): Error setting speaker.", e);
        }
    }

    /**
     * Forwards the call id so the service can resume the call's pending post-dial sequence. Its
     * API integer differs from postDialCancel's, so the two are checked independently.
     */
    public void postDialWaitContinue(int callId) {
        Log.i(this, "[UI][COMMAND] postDialWaitContinue(): callId " + callId);
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] postDialWaitContinue(): Cannot postDialWaitContinue(); " +
                  "CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(20)) {
                Log.e(this, "[UI][COMMAND] postDialWaitContinue(): Cannot postDialWaitContinue; Invalid API");
                return;
            }
            Log.i(this, "[UI][COMMAND] postDialWaitContinue()");
            mCommandService.postDialWaitContinue(callId);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] postDialWaitContinue(): Error on postDialWaitContinue().", e);
        }
    }

    /**
     * The counterpart of postDialWaitContinue for the same call id. Like every command here, it
     * returns before reaching the service if the handle is null or the API is refused.
     */
    public void postDialCancel(int callId) {
        Log.i(this, "[UI][COMMAND] postDialCancel(): callId " + callId);
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] postDialCancel(): Cannot postDialCancel(); " +
                  "CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(19)) {
                Log.e(this, "[UI][COMMAND] postDialCancel(): Cannot postDialCancel; Invalid API");
                return;
            }
            Log.i(this, "[UI][COMMAND] postDialCancel()");
            mCommandService.postDialCancel(callId);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] postDialCancel(): Error on postDialCancel().", e);
        }
    }

    /**
     * All five arguments are forwarded unchanged. userUri and errorInfo go into the info log
     * before any check, so they appear in the logs even when the command is dropped.
     */
    public void hangupWithReason(int callId, String userUri, boolean mpty, int failCause, String errorInfo) {
        Log.i(this, "[UI][COMMAND] hangupWithReason(): callId " + callId
                            + ", userUri " + userUri + ", mpty " + mpty
                            + ", failCause " + failCause + ", errorInfo " + errorInfo);
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] hangupWithReason(): Cannot hangupWithReason(); " +
                  "CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(22)) {
                Log.e(this, "[UI][COMMAND] hangupWithReason(): Cannot hangupWithReason; Invalid API");
                return;
            }
            // Verbose-level marker that the request passed the API check and is about to cross to
            // the service.
            Log.v(this, "[UI][COMMAND] hangupWithReason() ");
            mCommandService.hangupWithReason(callId, userUri, mpty, failCause, errorInfo);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] hangupWithReason(): Error on hangupWithReason().", e);
        }
    }

    /**
     * A separate entry point from answerCall with its own API integer, so the service may support
     * plain answering but not this variant. callType is forwarded without any range check.
     */
    public void answerCallWithCallType(int callId, int callType) {
        Log.i(this, "[UI][COMMAND] answerCallWithCallType(): callId " + callId + ", callType " + callType);
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] answerCallWithCallType(): Cannot answerCallWithCallType(); " +
                  "CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(2)) {
                Log.e(this, "[UI][COMMAND] answerCallWithCallType(): Cannot answerCallWithCallType; Invalid API");
                return;
            }
            Log.v(this, "[UI][COMMAND] answerCallWithCallType()");
            mCommandService.answerCallWithCallType(callId, callType);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] answerCallWithCallType(): Error on answerCallWithCallType().", e);
        }
    }

    /**
     * Both parameters are ints, so swapping callId and callType still compiles. Callers must keep
     * the order (callId, callType), which is the order the remote method receives them in. In the
     * catch block, the exception object is not handed to the log.
     */
    public void modifyCallInitiate(int callId, int callType) {
        Log.i(this, "[UI][COMMAND] modifyCallInitiate(): callId " + callId + ", callType " + callType);
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] modifyCallInitiate(): Cannot modifyCallInitiate(); " +
                  "CallCommandService == null");
            return;
        }

        try {
           if (!mCommandService.isApiValid(3)) {
               Log.e(this, "[UI][COMMAND] modifyCallInitiate(): Cannot modifyCallInitiate; Invalid API");
               return;
           }
           Log.v(this, "[UI][COMMAND] modifyCallInitiate(): callId="+callId+" callType="+callType);
           mCommandService.modifyCallInitiate(callId, callType);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] modifyCallInitiate(): Error on modifyCallInitiate().");
        }
    }

    /**
     * The argument order is the reverse of modifyCallInitiate: the boolean comes first, then the
     * id. The same order is kept when forwarding. The null-service log appends responseType to the
     * message.
     */
    public void modifyCallConfirm(boolean responseType, int callId) {
        Log.i(this, "[UI][COMMAND] modifyCallConfirm(): responseType " + responseType + ", callId " + callId);
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] modifyCallConfirm(): Cannot modifyCallConfirm(); " +
                  "CallCommandService == null" + responseType);
            return;
        }

        try {

            if (!mCommandService.isApiValid(4)) {
                Log.e(this, "[UI][COMMAND] modifyCallConfirm(): Cannot modifyCallConfirm; Invalid API");
                return;
           }
            Log.v(this, "[UI][COMMAND] modifyCallConfirm()");
            mCommandService.modifyCallConfirm(responseType, callId);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] modifyCallConfirm(): Error on modifyCallConfirm().");
        }
    }

    /**
     * Forwards the flag once the API check passes. A RemoteException here is logged at debug level
     * without the exception, unlike the error-level logging elsewhere.
     */
    public void setSystemBarNavigationEnabled(boolean enable) {
        Log.i(this, "[UI][COMMAND] setSystemBarNavigationEnabled(): enable " + enable);
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] setSystemBarNavigationEnabled(): Cannot setSystemBarNavigationEnabled(); " +
                  "CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(21)) {
                Log.e(this, "[UI][COMMAND] setSystemBarNavigationEnabled(): Cannot setSystemBarNavigationEnabled; Invalid API");
                return;
           }
            Log.i(this, "[UI][COMMAND] setSystemBarNavigationEnabled(): enabled = "+enable);
            mCommandService.setSystemBarNavigationEnabled(enable);
        } catch (RemoteException e) {
            Log.d(this,
                  "[UI][COMMAND] setSystemBarNavigationEnabled(): Error on setSystemBarNavigationEnabled().");
        }
    }

    /**
     * -1 is the sentinel for "unknown" and is returned in three cases: no service, API refused, or
     * remote failure. In the third case the exception is thrown before the assignment, so
     * subscriptionId keeps -1. Callers must treat -1 as no result.
     */
    public int getActiveSubscription() {
        int subscriptionId = -1;
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] getActiveSubscription(): Cannot get active sub; " +
                  "CallCommandService == null");
            return subscriptionId;
        }

        try {
            if (!mCommandService.isApiValid(23)) {
              Log.e(this, "[UI][COMMAND] getActiveSubscription(): Cannot get active Sub; Invalid API");
                return subscriptionId;
            }
            subscriptionId = mCommandService.getActiveSubscription();
            Log.i(this, "[UI][COMMAND] getActiveSubscription(): subscriptionId " + subscriptionId);
        } catch (RemoteException e) {
            Log.e(this, "Error getActiveSub.", e);
        }

        // Runs on both the success and exception paths. On success the value is therefore logged
        // twice; after an exception it logs -1.
        Log.i(this, "[UI][COMMAND] getActiveSubscription(): subscriptionId " + subscriptionId);

        return subscriptionId;
    }

    /**
     * Unlike most commands, nothing is logged before the null and API checks. The name and number
     * are logged only when CallUtils.PRIVATE_DATA_DBG is true; otherwise only the method name is
     * logged. Both values are forwarded unchanged either way.
     */
    public void addNote(String name, String number) {
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] addNote(): Cannot add note; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(25)) {
              Log.e(this, "[UI][COMMAND] addNote(): Cannot add note; Invalid API");
                return;
            }
            if(CallUtils.PRIVATE_DATA_DBG) {
                Log.i(this, "[UI][COMMAND] addNote(): name " + name + ", number "
                                                            + number);
            } else {
                Log.i(this, "[UI][COMMAND] addNote()");
            }
            mCommandService.addNote(name, number);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] addNote(): Error on addNote().", e);
        }
    }

    /**
     * The checked flag is forwarded as given. It is logged only after the API check passes, so a
     * dropped request leaves only the error line.
     */
    public void callRecording(boolean checked) {
        if (mCommandService == null) {
            Log.e(this,
                    "[UI][COMMAND] callRecording(): Cannot call recording; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(26)) {
              Log.e(this, "[UI][COMMAND] callRecording(): Cannot call recording; Invalid API");
                return;
            }
            Log.i(this, "[UI][COMMAND] callRecording(): checked " + checked);
            mCommandService.callRecording(checked);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] callRecording(): Error on callRecording().", e);
        }
    }

    /**
     * No arguments. The remote side handles whatever opening contacts involves, and this method
     * only guards and forwards.
     */
    public void openContacts() {
        if (mCommandService == null) {
            Log.e(this,
                    "[UI][COMMAND] openContacts(): Cannot open contacts; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(27)) {
              Log.e(this, "[UI][COMMAND] openContacts(): Cannot open contacts; Invalid API");
                return;
            }
            Log.i(this, "[UI][COMMAND] openContacts()");
            mCommandService.openContacts();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] openContacts(): Error on openContacts().", e);
        }
    }

    /**
     * Its API integer differs from restartRinger's, so silencing can be accepted while restarting
     * is refused, or the reverse.
     */
    public void silenceRinger() {
        if (mCommandService == null) {
            Log.e(this,
                    "[UI][COMMAND] silenceRinger(): Cannot silence ringer; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(28)) {
              Log.e(this, "[UI][COMMAND] silenceRinger(): Cannot silence ringer; Invalid API");
                return;
            }
            Log.i(this, "[UI][COMMAND] silenceRinger()");
            mCommandService.silenceRinger();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] silenceRinger(): Error on silenceRinger().", e);
        }
    }

    /**
     * Counterpart of silenceRinger. It forwards no arguments, so the service decides what ringing
     * resumes.
     */
    public void restartRinger() {
        if (mCommandService == null) {
            Log.e(this,
                    "[UI][COMMAND] restartRinger(): Cannot restart ringer; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(29)) {
              Log.e(this, "[UI][COMMAND] restartRinger(): Cannot restart ringer; Invalid API");
                return;
            }
            Log.i(this, "[UI][COMMAND] restartRinger()");
            mCommandService.restartRinger();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] restartRinger(): Error on restartRinger().", e);
        }
    }

    /**
     * Uses the same -1 sentinel as getActiveSubscription for all three failure paths. When the
     * remote call throws, platform is never reassigned and -1 is returned.
     */
    public int getPlatform() {
        int platform = -1;
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] getPlatform(): Cannot get platform; CallCommandService == null");
            return platform;
        }

        try {
            if (!mCommandService.isApiValid(30)) {
              Log.e(this, "[UI][COMMAND] getPlatform(): Cannot get platform; Invalid API");
                return platform;
            }

            platform = mCommandService.getPlatform();
            Log.i(this, "[UI][COMMAND] getPlatform(): platform " + platform);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] getPlatform(): Error on getPlatform().", e);
        }
        return platform;
    }

    /*
     *   This function is used to retrieve the State of Voice Privacy
     */

    public boolean getVoicePrivacyState() {
        // false is returned when the service is missing, refuses the command, or throws. A false
        // result therefore cannot tell "off" apart from "unknown".
        boolean voicePrivacyState = false;

        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] getvoicePrivacyState(): Cannot getVoicePrivacyState(); " +
                  "CallCommandService == null");
            return voicePrivacyState;
        }

        try {
            if (!mCommandService.isApiValid(33)) {
                Log.e(this, "[UI][COMMAND] getvoicePrivacyState(): Cannot getVoicePrivacyState; Invalid API");
                return voicePrivacyState;
            }
            voicePrivacyState = mCommandService.getVoicePrivacyState();
            Log.i(this, "[UI][COMMAND] getvoicePrivacyState(): voicePrivacyState " + voicePrivacyState);
        } catch (RemoteException e) {
            Log.e(this,
                  "[UI][COMMAND] getvoicePrivacyState(): Error on getvoicePrivacyState().", e);
        }

        return voicePrivacyState;
    }

    /**
     * The only query with a real fallback instead of a fixed default. In each of the three failure
     * paths, the answer comes from the local PhoneNumberUtils.isVoiceMailNumber check. The remote
     * answer is used only when the service is present, accepts the API and replies.
     */
    public boolean isVoiceMailNumber(String number) {
        boolean ret = false;
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] isVoiceMailNumber(): Cannot isVoiceMailNumber(); " +
                  "CallCommandService == null");
            // Local fallback when no service is set. For example, with a null handle the method
            // returns PhoneNumberUtils.isVoiceMailNumber(number) and logs which source was used.
            ret = PhoneNumberUtils.isVoiceMailNumber(number);
            Log.i(this, "[UI][COMMAND] isVoiceMailNumber(): use PhoneNumberUtils, "
                                                + "ret " + ret);
            return ret;
        }

        try {
            if (!mCommandService.isApiValid(31)) {
                Log.e(this, "[UI][COMMAND] isVoiceMailNumber(): Cannot isVoiceMailNumber; Invalid API");
                // Same fallback when the service refuses this command.
                ret = PhoneNumberUtils.isVoiceMailNumber(number);
                Log.i(this, "[UI][COMMAND] isVoiceMailNumber(): use PhoneNumberUtils, "
                                                                    + "ret " + ret);
                return ret;
            }

            ret = mCommandService.isVoiceMailNumber(number);
            Log.i(this, "[UI][COMMAND] isVoiceMailNumber(): ret " + ret);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] isVoiceMailNumber(): Error on isVoiceMailNumber().", e);
            // The remote call threw before ret was assigned, so ret is recomputed locally rather
            // than left at its initial false.
            ret = PhoneNumberUtils.isVoiceMailNumber(number);
        }

        return ret;
    }

    /**
     * The flag is forwarded after the checks. Nothing is logged before them, so a dropped call
     * shows only the error line.
     */
    public void touchEnabled(boolean enabled) {
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] touchEnabled(): Cannot touchEnabled(); " +
                  "CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(36)) {
                Log.e(this, "[UI][COMMAND] touchEnabled(): Cannot touchEnabled; Invalid API");
                return;
            }
            Log.i(this, "[UI][COMMAND] touchEnabled(): enabled " + enabled);
            mCommandService.touchEnabled(enabled);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] touchEnabled(): Error on touchEnabled().", e);
        }
    }

    public boolean canSeparate(int callId) {
        // The default is true, not false. When the service is missing, refuses the API or throws,
        // the caller is told separation is possible, and a following separateCall then runs into
        // its own checks.
        boolean result = true;
        if (mCommandService == null) {
            Log.e(this,
                  "[UI][COMMAND] canSeparate(): Cannot canSeparate(); " +
                  "CallCommandService == null");
            return result;
        }

        try {
            if (!mCommandService.isApiValid(38)) {
                Log.e(this, "[UI][COMMAND] touchEnabled(): Cannot touchEnabled; Invalid API");
                return result;
            }

           // This is reached only after isApiValid accepts. A RemoteException thrown here leaves
           // result at true.
           result = mCommandService.canSeparate(callId);
           Log.i(this, "[UI][COMMAND] canSeparate(): "+result);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] isApiValid(): Error on canSeparate().", e);
        }
        return result;
    }

   /*
    * Restart the in-call screen timer.
    */
    public void startOrUpdateInCallTimeout() {

        // Forwards a request to restart or refresh the in-call screen timer, guarded like every
        // other command; it takes no arguments.
        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] startOrUpdateInCallTimeout(): Cannot start; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(39)) {
                Log.e(this, "[UI][COMMAND] startOrUpdateInCallTimeout(): Cannot start; Invalid API");
                return;
            }
            Log.i(this, "[UI][COMMAND] startOrUpdateInCallTimeout()");
            mCommandService.startOrUpdateInCallTimeout();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] startOrUpdateInCallTimeout(): Error on startOrUpdateInCallTimeout().", e);
        }
    }

    /**
     * No arguments. Only the method name is logged, and only after the API check passes.
     */
    public void pokeUserActivity() {

        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] pokeUserActivity(): Cannot start; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(40)) {
                Log.e(this, "[UI][COMMAND] pokeUserActivity(): Cannot start; Invalid API");
                return;
            }
            Log.i(this, "[UI][COMMAND] pokeUserActivity()");
            mCommandService.pokeUserActivity();
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] pokeUserActivity(): Error on pokeUserActivity().", e);
        }
    }

    /**
     * The enable value is forwarded but not included in the log, so the logs do not show which
     * value was requested.
     */
    public void setQuickSettingEnabled(boolean enable) {

        if (mCommandService == null) {
            Log.e(this, "[UI][COMMAND] setQuickSettingEnabled(): Cannot start; CallCommandService == null");
            return;
        }

        try {
            if (!mCommandService.isApiValid(41)) {
                Log.e(this, "[UI][COMMAND] setQuickSettingEnabled(): Cannot start; Invalid API");
                return;
            }
            Log.i(this, "[UI][COMMAND] setQuickSettingEnabled()");
            mCommandService.setQuickSettingEnabled(enable);
        } catch (RemoteException e) {
            Log.e(this, "[UI][COMMAND] setQuickSettingEnabled(): Error on setQuickSettingEnabled().", e);
        }
    }
}
