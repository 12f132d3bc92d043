/*
 * Connects the in-call screen to a separate instant-translation service over a bound AIDL
 * interface, collects the service's recognized and translated text into an ordered message list,
 * and reports changes to UI listeners. onSetUp() must run first: it builds the listener list and a
 * background handler thread, then binds to the service. start3() begins translation for the
 * primary call and, on a call's first start, schedules a spoken announcement and a delayed
 * listener registration on the handler. Service callbacks turn a "before" text and its later
 * "after" text, matched by sequence number, into one TranslationMessage. stop2() saves the
 * per-call transcript onto the Call and clears the live state, and start3() restores it; language
 * and playback choices live in Settings.Global and are read back from there.
 */
package com.teltario.asusincallui.translation;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.text.TextUtils;
import android.widget.Toast;

import com.teltario.asusincallui.AudioModeProvider;
import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallPlugin;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;
import com.teltario.asusincallui.R;
import com.teltario.instanttranslationservice.IInstantTranslationListener;
import com.teltario.instanttranslationservice.IInstantTranslationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsusTranslationManager
    implements ServiceConnection, InCallPlugin,
    CallList.Listener, InCallPresenter.InCallStateListener {
    private static final String TAG = "AsusTranslationManager";
    /**
     * Explicit package intent, used both to check that the service is installed and to bind to it.
     */
    private static final Intent SERVICE_INTENT = new Intent(
        "com.teltario.instanttranslationservice.InstantTranslationService").setPackage(
        "com.teltario.instanttranslationservice");
    /**
     * Welcome and advisory messages are created on a call's first start and added to mMessages by
     * flushPendingMessages() when setUpUserState2() runs.
     */
    private TranslationMessage mWelcomeMessage;
    private TranslationMessage mAdvisoryMessage;
    /**
     * Held until MSG_REGISTER_CALLBACK fires or the call is re-entered, then appended to
     * mMessages.
     */
    private TranslationMessage mPendingMessage;
    private TranslationHandler mHandler;
    private HandlerThread mHandlerThread;
    /**
     * Set by requestEnterSpeech2() and cleared when onNotifyFromContent() sees the announcement
     * come back, so that echo is shown once at most and never as a message.
     */
    public boolean mSpeechRequested = false;
    /**
     * Static and so shared by every instance; true when the service cannot be resolved or
     * bindService threw, and read through isServiceAvailable().
     */
    private static boolean sUnsupported;
    /**
     * Null until onSetUp(); copy-on-write so listeners may be added or removed while callbacks
     * iterate over it.
     */
    private volatile CopyOnWriteArrayList<Listener> mListeners;
    private Context mContext;
    private ContentResolver mResolver;
    private boolean mBound = false;
    private Call mPrimary;
    private boolean mIsAutoMuteActive;
    /**
     * Call ids that start3() has already run first-time setup for; a call found here skips the
     * announcement, muting and welcome messages on later starts.
     */
    private ArrayList<String> mEnterCalls = new ArrayList<String>();
    private boolean mIsCallInList;
    /**
     * Counters start at -1 so the first pre-increment yields id 0. mToSeqId numbers remote
     * messages and mSpeakSeqId counts speech starts, so the n-th speech start matches the n-th
     * remote message: the first remote message gets id 0 and the first onNotifyToSpeak with state
     * true raises mSpeakSeqId to 0.
     */
    private int mSpeakSeqId = -1;
    private int mToSeqId = -1;
    private int mFromSeqId = -1;
    private int mToLang;
    private int mFromLang;
    private boolean mToPlay = true;
    /**
     * Index in mMessages of the remote message being spoken, or -1 when none matched.
     */
    private int mSpeakIndex = -1;
    /**
     * Half-built messages keyed by the service's sequence number, waiting for their translated
     * text; capacity 8, load factor 0.9, concurrency level 1.
     */
    private ConcurrentHashMap<Integer, TranslationMessage>
        mFromContentMessages = new ConcurrentHashMap<>(8, 0.9f, 1);
    private ConcurrentHashMap<Integer, TranslationMessage>
        mToContentMessages = new ConcurrentHashMap<>(8, 0.9f, 1);
    /**
     * Completed messages in display order; restoreTranscript() replaces this object, and
     * setUpUserState2() hands the current one to listeners.
     */
    public List<TranslationMessage>
        mMessages = new CopyOnWriteArrayList<>();
    private IInstantTranslationService mService = null;
    /**
     * These flags are static, so they are shared across instances; they guard register/unregister,
     * init/release and whether translation is running.
     */
    public static boolean sListenerRegistered;
    public static boolean sInitialized;
    public static boolean sTranslationStarted;
    /**
     * Callback object passed to the service; its methods are entered from the service process on
     * this process's binder threads, not the main thread.
     */
    private final IInstantTranslationListener.Stub mListener =
        new IInstantTranslationListener.Stub() {
            @Override
            public void onNotifyInitResult(boolean initResult) {
                Log.debugTagged(TAG, "onNotifyInitResult(): reult = " + initResult);
                // A failed init clears the flag so a later initTranslate2() tries again, and stops
                // translation for the current call.
                if (!initResult) {
                    sInitialized = false;
                    stop2();
                } else {
                    for (Listener l : mListeners) {
                        l.onTranslationStateChanged(initResult);
                    }
                }
            }

            @Override
            public void onNotifyFromContent(int sequence, int language, String textBefore, String textAfter) {
                // Skip the echo of the announcement sent by requestEnterSpeech2().
                if (mSpeechRequested) {
                    // Same announcement chosen by the same getToLang() test as MSG_ENTER_SPEECH,
                    // so the echo of that announcement matches here and is dropped.
                    String str = getToLang() == 0 ? "The other party has " +
                        "turned on the call translation function. " +
                        "You will hear the corresponding translation spoken to you" :
                        "對方已開啟通話翻譯功能，您將會聽到對應的譯文播報";
                    if ((!TextUtils.isEmpty(textBefore) && textBefore.contains(str)) ||
                        (!TextUtils.isEmpty(textAfter) && textAfter.contains(str))) {
                        mSpeechRequested = false;
                        Log.debugTagged(TAG, "onNotifyFromContent(): enter speech is back, return");
                        return;
                    }
                }
                // Negative sequences are only logged.
                if (sequence > -1) {
                    // Two-phase assembly: a call with before text creates the message; a later
                    // call with the same sequence and only after text completes it. When both
                    // texts are set in one call, only the before text is used. Example: (5, before
                    // "a") stores id 0 under key 5; then (5, after "b") finds key 5, fills in "b",
                    // appends it and removes the key.
                    if (!TextUtils.isEmpty(textBefore)) {
                        TranslationMessage m = new TranslationMessage();
                        m.messageId = ++mFromSeqId;
                        m.isRemote = false;
                        m.beforeText = textBefore;
                        mFromContentMessages.put(sequence, m);
                    } else if (!TextUtils.isEmpty(textAfter)) {
                        // With no pending entry for this sequence, for instance after a save
                        // cleared the maps, the translated text is dropped.
                        TranslationMessage m = mFromContentMessages.get(sequence);
                        if (m != null) {
                            m.afterText = textAfter;
                            mMessages.add(m);
                            mFromContentMessages.remove(sequence);
                            for (Listener l : mListeners) {
                                l.onMessageAdded2(m);
                            }
                        }
                    }
                }
                Log.debugTagged(TAG, "onNotifyFromContent():"
                    + " sequence = " + sequence +
                    ", language = " + language +
                    ", mFormSequenceId = " + mFromSeqId +
                    ", textBefore = " + textBefore +
                    ", textAfter = " + textAfter);
            }

            @Override
            public void onNotifyToContent(int sequence, int language, String textBefore, String textAfter) {
                if (sequence > -1) {
                    if (!TextUtils.isEmpty(textBefore)) {
                        TranslationMessage m = new TranslationMessage();
                        // Same pairing as onNotifyFromContent(), but marked remote and numbered by
                        // its own counter.
                        m.messageId = ++mToSeqId;
                        m.isRemote = true;
                        m.beforeText = textBefore;
                        mToContentMessages.put(sequence, m);
                    } else if (!TextUtils.isEmpty(textAfter)) {
                        TranslationMessage m = mToContentMessages.get(sequence);
                        if (m != null) {
                            m.afterText = textAfter;
                            mMessages.add(m);
                            mToContentMessages.remove(sequence);
                            for (Listener l : mListeners) {
                                l.onMessageAdded2(m);
                            }
                        }
                    }
                }
                Log.debugTagged(TAG, "onNotifyToContent():"
                    + " sequence = " + sequence +
                    ", language = " + language +
                    ", mToSequenceId = " + mToSeqId +
                    ", textBefore = " + textBefore +
                    ", textAfter = " + textAfter);
            }

            @Override
            public void onNotifyToSpeak(int sequence, int language, boolean state) {
                // Reset on every callback; listeners hear of a speak index only when a match is
                // found below.
                mSpeakIndex = -1;
                if (sequence > -1) {
                    if (state) {
                        // Only a speech start advances the counter, so the start and end callbacks
                        // of one utterance refer to the same id.
                        mSpeakSeqId++;
                    }
                    // The counter still advances while playback is off, keeping it aligned with
                    // remote message ids, but no animation is set.
                    if (!mToPlay) {
                        return;
                    }
                    // Walks remote messages in order, clearing the animation on each until the one
                    // whose id matches. Example: remote ids 0, 1, 2 with mSpeakSeqId 1 clear id 0,
                    // set id 1 to state and record its index; id 2 is left alone.
                    for (int i = 0; i < mMessages.size(); i++) {
                        TranslationMessage m = mMessages.get(i);
                        if (m.isRemote) {
                            if (mSpeakSeqId == m.messageId) {
                                m.isShowAnim = state;
                                mSpeakIndex = i;
                                break;
                            } else {
                                m.isShowAnim = false;
                            }
                        }
                    }
                }
                if (mSpeakIndex != -1) {
                    for (Listener l : mListeners) {
                        l.onSpeakIndexChanged(mSpeakIndex);
                    }
                }
                Log.debugTagged(TAG, "onNotifyToSpeak(): "
                    + "sequence = " + sequence +
                    ", language = " + language +
                    ", state = " + state +
                    ", mSpeakSequenceId = " + mSpeakSeqId);
            }
        };

    public AsusTranslationManager(Context context) {
        // Keeps the application context, which outlives any single activity using this manager.
        mContext = context.getApplicationContext();
        mResolver = mContext.getContentResolver();
    }

    @Override
    public void onSetUp() {
        // addListener(), start3() and stop2() need the list and handler built here, so onSetUp()
        // must run first.
        mListeners = new CopyOnWriteArrayList<>();
        mHandlerThread = new HandlerThread("TranslationThread");
        mHandlerThread.start();
        // Delayed MSG_* work runs on this dedicated thread rather than the main thread.
        mHandler = new TranslationHandler(mHandlerThread.getLooper());
        CallList.getInstance().addListener(this);
        InCallPresenter.getInstance().addInCallStateListener(this);
        bind2();
    }

    @Override
    public void onTearDown() {
        // Unregistering the listener and releasing the session must precede unbind2(), which nulls
        // mService; after that both would return early without calling the service.
        CallList.getInstance().removeListener(this);
        InCallPresenter.getInstance().removeInCallStateListener(this);
        unregisterTranslationListener2(mListener);
        releaseTranslate2();
        mHandlerThread.quitSafely();
        // After onTearDown, stop2() and the request methods have no handler until onSetUp() runs
        // again.
        mHandler = null;
        // Cleared so the next onSetUp() checks support afresh.
        sUnsupported = false;
        unbind2();
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
                                   InCallPresenter.InCallState newState, CallList callList) {
        // On a primary change, a running translation is stopped while mPrimary still points at the
        // old call, so stop2() saves the transcript onto that call.
        Call call = callList.getPrimaryCallForState(newState);
        if (mPrimary != call) {
            Log.verbose(this, "onStateChange(): Primary call: " +
                (mPrimary != null ? mPrimary.getCallId() : null) + " -> " +
                (call != null ? call.getCallId() : null));
            if (sTranslationStarted) {
                stop2();
            }
            mPrimary = call;
        }
    }

    @Override
    public void onCallDisconnected(Call call) {
        if (mIsCallInList) {
            Log.debugTagged(TAG, "onCallDisconnected(): mEnterCalls remove " + call.getCallId());
            mEnterCalls.remove(call.getCallId());
        }
    }

    private void bind2() {
        // No bind is tried when no installed service answers the intent.
        sUnsupported = !isServiceSupported();
        if (sUnsupported) {
            return;
        }
        if (!mBound) {
            try {
                // mBound records bindService's result; when it is false, unbind2() does nothing.
                mBound = mContext.bindService(SERVICE_INTENT, this,
                    Context.BIND_AUTO_CREATE);
                Log.debugTagged(TAG, "bind()");
            } catch (Exception e) {
                Log.errorTagged(TAG, "bind(): fail due to " + e);
                sUnsupported = true;
            }
        }
    }

    private void unbind2() {
        if (mBound) {
            Log.debugTagged(TAG, "unbind()");
            mContext.unbindService(this);
            mService = null;
            mBound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName comp, IBinder binder) {
        // Until this runs, every method that needs mService returns early.
        mService = IInstantTranslationService.Stub.asInterface(binder);
        try {
            Log.debugTagged(TAG, "onServiceConnected(): getVersion = " + mService.getVersion());
        } catch (RemoteException e) {
            Log.errorTagged(TAG, "onServiceConnected(): fail due to: " + e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.debugTagged(TAG, "onServiceDisconnected()");
        // After a disconnect the binding is dropped; only a later bind2(), from onSetUp(),
        // connects again.
        mService = null;
        unbind2();
    }

    /**
     * true restores the primary call's saved transcript into the live state; false saves the live
     * state onto the call and clears it. Needs a primary call.
     */
    public void handleCallTranscript2(boolean restore) {
        if (mPrimary == null) {
            Log.errorTagged(TAG, "handleCallTranscript(): call == null, return");
            return;
        }
        Log.debugTagged(TAG, "handleCallTranscript(): " +
            "show = " + restore + ", mPrimary = " + mPrimary.getCallId());
        if (restore) {
            restoreTranscript(mPrimary);
        } else {
            saveTranscript(mPrimary);
        }
    }

    /**
     * Setting keys shared with getFromLang(), getToLang() and isToPlayEnabled(); playback flags
     * are stored as 1 or 0.
     */
    private void setFromLang(int value) {
        Settings.Global.putInt(mResolver, "instant_translation_from_lang", value);
    }

    private void setToLang(int value) {
        Settings.Global.putInt(mResolver, "instant_translation_to_lang", value);
    }

    private void setToPlay(int value) {
        Settings.Global.putInt(mResolver, "instant_translation_to_play", value);
    }

    private void setFromPlay(int value) {
        Settings.Global.putInt(mResolver, "instant_translation_from_play", value);
    }

    /**
     * An unset value counts as enabled.
     */
    private boolean isToPlayEnabled() {
        return Settings.Global.getInt(mResolver, "instant_translation_to_play", 1) == 1;
    }

    private boolean isServiceSupported() {
        boolean result = mContext.getPackageManager().
            resolveService(SERVICE_INTENT, 0) != null;
        Log.verboseTagged(TAG, "isServiceSupport():" + result);
        return result;
    }

    /**
     * Also true before any bind attempt, since sUnsupported starts false.
     */
    public static boolean isServiceAvailable() {
        return !sUnsupported;
    }

    /**
     * Exact match on the locale string; "zh_TW_#Hant" is how a Taiwan locale with the Hant script
     * prints. Other Chinese locales such as zh_HK return false.
     */
    public static boolean isChineseLocale() {
        String localeStr = Locale.getDefault().toString();
        return localeStr.equals("zh_TW") ||
            localeStr.equals("zh_TW_#Hant") || localeStr.equals("zh_CN");
    }

    /**
     * Language codes: the code treats 0 as English and 1 as Chinese; when unset, from defaults to
     * 1 and to to 0.
     */
    public int getFromLang() {
        return Settings.Global.getInt(mResolver, "instant_translation_from_lang", 1);
    }

    public int getToLang() {
        return Settings.Global.getInt(mContext.getContentResolver(),
            "instant_translation_to_lang", 0);
    }

    /**
     * From-language 1 picks traditional Chinese on a Taiwan locale and simplified Chinese
     * otherwise; any other value gives English. Example: from 1 on zh_CN yields
     * SIMPLIFIED_CHINESE.
     */
    private Locale getLanguageLocale() {
        Locale locale;
        if (getFromLang() == 1) {
            String str = Locale.getDefault().toString();
            if (str.equals("zh_TW") || str.equals("zh_TW_#Hant")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else {
                locale = Locale.SIMPLIFIED_CHINESE;
            }
        } else {
            locale = Locale.ENGLISH;
        }
        return locale;
    }

    public void removeListener(Listener l) {
        mListeners.remove(l);
    }

    /**
     * Ignores null and listeners already present.
     */
    public synchronized void addListener(Listener l) {
        if (l != null && !mListeners.contains(l)) {
            mListeners.add(l);
        }
    }

    /**
     * Pushes the translation state to listeners, and does nothing unless translation is running. A
     * call's first start takes the first branch; a re-entered call takes the second.
     */
    public void setUpUserState2() {
        if (!sTranslationStarted) {
            return;
        }
        Log.debugTagged(TAG, "setUpUserState(): mIsCallInList = " + mIsCallInList);
        if (!mIsCallInList) {
            for (Listener l : mListeners) {
                l.onTranslationStateChanged(false);
            }
            flushPendingMessages();
            if (isChineseLocale()) {
                // Resets to the locale's default pair (Chinese locale: to 0, from 1);
                // switchLanguage2() returns early when the settings already hold that pair.
                switchLanguage2(0, 1, false);
            } else {
                switchLanguage2(1, 0, false);
            }
        } else {
            // On re-entry the delayed steps are cancelled and their work done at once: pending
            // message, unmute, listener registration and the saved language and playback choices.
            mHandler.removeMessages(TranslationHandler.MSG_ENTER_SPEECH);
            mHandler.removeMessages(TranslationHandler.MSG_REGISTER_CALLBACK);
            if (mPendingMessage != null) {
                mMessages.add(mPendingMessage);
                mPendingMessage = null;
            }
            setAutoMute2(false);
            registerTranslationListener2(mListener);
            switchLanguage2(mToLang, mFromLang, false);
            enableToPlay2(mToPlay);
            for (Listener l : mListeners) {
                l.onTranslationStateChanged(true);
            }
        }
        // start3() has already added the primary to mEnterCalls, so after a first start this
        // becomes true and the next call here takes the re-entry branch.
        mIsCallInList = mEnterCalls.contains(mPrimary.getCallId());
        // Each listener then gets the whole list, the current speak index and the locale.
        for (Listener l : mListeners) {
            l.onMessagesUpdated(mMessages, mSpeakIndex);
            l.onLocaleChanged(getLanguageLocale());
        }
    }

    /**
     * Copies the list into the call's transcript, then resets counters to -1 so the next call
     * numbers from 0, and discards half-built messages.
     */
    private void saveTranscript(Call call) {
        TranslationTranscript transcript = new TranslationTranscript();
        transcript.mCallId = call.getCallId();
        transcript.mMessages = new ArrayList<>(mMessages);
        transcript.mFromSeqId = mFromSeqId;
        transcript.mToSeqId = mToSeqId;
        transcript.mSpeakSeqId = mSpeakSeqId;
        transcript.mSpeakIndex = mSpeakIndex;
        transcript.mToLang = mToLang;
        transcript.mFromLang = mFromLang;
        transcript.mToPlay = mToPlay;
        call.setTranslationTranscript(transcript);
        mFromSeqId = -1;
        mToSeqId = -1;
        mSpeakSeqId = -1;
        mSpeakIndex = -1;
        mFromContentMessages.clear();
        mToContentMessages.clear();
        mMessages.clear();
    }

    private void restoreTranscript(Call call) {
        TranslationTranscript transcript = call.getTranslationTranscript();
        if (transcript != null) {
            // A copy-on-write copy of the transcript's list becomes the live list. With no
            // transcript, the current state, already cleared by a save, stays as is.
            mMessages = new CopyOnWriteArrayList<>(transcript.mMessages);
            mFromSeqId = transcript.mFromSeqId;
            mToSeqId = transcript.mToSeqId;
            mSpeakSeqId = transcript.mSpeakSeqId;
            mSpeakIndex = transcript.mSpeakIndex;
            mToLang = transcript.mToLang;
            mFromLang = transcript.mFromLang;
            mToPlay = transcript.mToPlay;
        }
    }

    /**
     * Mutes on true; on false it unmutes only if this class did the muting, leaving a mute set
     * elsewhere untouched.
     */
    private void setAutoMute2(boolean autoMute) {
        Log.debugTagged(TAG, "setAutoMute(): needMute = " + autoMute);
        if (autoMute) {
            mIsAutoMuteActive = true;
            AudioModeProvider.getInstance().setMute(mIsAutoMuteActive);
        } else {
            if (mIsAutoMuteActive) {
                mIsAutoMuteActive = false;
                AudioModeProvider.getInstance().setMute(mIsAutoMuteActive);
            }
        }
    }

    /**
     * Welcome goes before advisory in the list.
     */
    private void flushPendingMessages() {
        if (mWelcomeMessage != null) {
            mMessages.add(mWelcomeMessage);
            mWelcomeMessage = null;
        }
        if (mAdvisoryMessage != null) {
            mMessages.add(mAdvisoryMessage);
            mAdvisoryMessage = null;
        }
    }

    public void start3() {
        if (mPrimary == null) {
            Log.errorTagged(TAG, "start(): call == null, return");
            return;
        }
        Log.debugTagged(TAG, "start(): mPrimary = " + mPrimary.getCallId());
        // On a first start to-side playback is turned off; MSG_REGISTER_CALLBACK turns it on 11
        // seconds later.
        setFromPlay(1);
        mIsCallInList = mEnterCalls.contains(mPrimary.getCallId());
        if (!mIsCallInList) {
            mEnterCalls.add(mPrimary.getCallId());
            setToPlay(0);
        }
        // No effect when already initialized or not yet connected.
        initTranslate2();
        sTranslationStarted = true;
        if (!mIsCallInList) {
            mWelcomeMessage = TranslationMessage.
                createCountDownFinishMessage(mContext);
            mAdvisoryMessage = TranslationMessage.
                createAdvisoryMessage(mContext);
            mPendingMessage = TranslationMessage.
                createLanguageMessage(mContext);
            // Audio on the earpiece is moved to the speaker, with a toast.
            if (AudioModeProvider.getInstance().
                isRouteActive(CallAudioState.ROUTE_EARPIECE)) {
                InCallPresenter.getInstance().turnOnSpeaker();
                Toast.makeText(mContext,
                    R.string.translation_turn_on_speaker_toast_text,
                    Toast.LENGTH_SHORT).show();
            }
            // Muted until MSG_REGISTER_CALLBACK; the announcement goes out after 4 s and the
            // listener is registered after 11 s.
            setAutoMute2(true);
            requestRegisterCallback2();
            requestEnterSpeech2();
        }
        // Restores any transcript saved on this call by an earlier stop2().
        handleCallTranscript2(true);
        // Skipped when no listener is attached yet.
        if (!mListeners.isEmpty()) {
            setUpUserState2();
        }
        InCallPresenter.getInstance().updateUi();
    }

    /**
     * Ends translation for the current primary call. The init state and the binding are kept;
     * onTearDown() releases them.
     */
    public void stop2() {
        Log.debugTagged(TAG, "stop(): mPrimary = " + (mPrimary != null ? mPrimary.getCallId() : null));
        // Cancels the delayed steps so they cannot announce or register after translation stops.
        mHandler.removeMessages(TranslationHandler.MSG_ENTER_SPEECH);
        mHandler.removeMessages(TranslationHandler.MSG_REGISTER_CALLBACK);
        setAutoMute2(false);
        // Saves while mPrimary is still the call being stopped.
        handleCallTranscript2(false);
        unregisterTranslationListener2(mListener);
        sTranslationStarted = false;
        setToPlay(0);
        setFromPlay(0);
        InCallPresenter.getInstance().updateUi();
    }

    /**
     * Compares the requested pair with the stored settings and returns with no notification when
     * they match. Otherwise listeners are told translation is not running, the service is given
     * the new languages, and the values are read back from the settings rather than taken from the
     * arguments.
     */
    public void switchLanguage2(int toLang, int fromLang, boolean showHint) {
        if (mService == null) {
            return;
        }
        try {
            mToLang = getToLang();
            mFromLang = getFromLang();
            if (mToLang == toLang && mFromLang == fromLang) {
                Log.debugTagged(TAG, "switchLanguage(): " +
                    "already equal, to = " + mToLang + ", from = " + mFromLang);
                return;
            }
            for (Listener l : mListeners) {
                l.onTranslationStateChanged(false);
            }
            mService.setFromLanguage(fromLang);
            mService.setToLanguage(toLang);
            int to = getToLang();
            int from = getFromLang();
            Log.debugTagged(TAG, "switchLanguage(): " +
                "to = ( " + mToLang + " -> " + to + " ), " +
                "from = ( " + mFromLang + " -> " + from + " )");
            mToLang = to;
            mFromLang = from;
            // The hint names the to-language (0 English, else Chinese) and the from-language (1
            // Chinese, else English) and is appended as an advisory message.
            if (showHint) {
                String toStr;
                String fromStr;
                if (mToLang == 0) {
                    toStr = mContext.getString(R.string.translation_language_english_text);
                } else {
                    toStr = mContext.getString(R.string.translation_language_chinese_text);
                }
                if (mFromLang == 1) {
                    fromStr = mContext.getString(R.string.translation_language_chinese_text);
                } else {
                    fromStr = mContext.getString(R.string.translation_language_english_text);
                }
                TranslationMessage msg = new TranslationMessage();
                msg.isAdvisory = true;
                msg.advisory =  mContext.
                    getString(R.string.translation_advisory_switch_language_text,
                    toStr, fromStr);
                mMessages.add(msg);
                for (Listener l : mListeners) {
                    l.onMessageAdded2(msg);
                }
            }
            for (Listener l : mListeners) {
                l.onLocaleChanged(getLanguageLocale());
            }
        } catch (RemoteException e) {
            Log.errorTagged(TAG, "switchLanguage(): fail due to " + e);
        }
    }

    private void initTranslate2() {
        // Static guard, so the service's init runs once across instances until releaseTranslate2()
        // or an init failure clears it.
        if (sInitialized) {
            return;
        }
        if (mService == null) {
            return;
        }
        try {
            mService.initTranslate();
            sInitialized = true;
            Log.debugTagged(TAG,"initTranslate(): to = " +
                getToLang() + ", from = " + getFromLang() +
                ", enableToPlay = " + isToPlayEnabled());
        } catch (RemoteException e) {
            Log.errorTagged(TAG,"initTranslate(): fail due to " + e);
        }
    }

    private void releaseTranslate2() {
        if (!sInitialized) {
            return;
        }
        if (mService == null) {
            return;
        }
        // Stores the locale's default language pair and disables to-side playback before
        // releasing, matching the pair setUpUserState2() resets to.
        if (isChineseLocale()) {
            setFromLang(1);
            setToLang(0);
        } else {
            setFromLang(0);
            setToLang(1);
        }
        setToPlay(0);
        try {
            Log.debugTagged(TAG, "releaseTranslate(): ");
            mService.releaseTranslate();
            sInitialized = false;
        }  catch (RemoteException e) {
            Log.errorTagged(TAG, "releaseTranslate(): fail due to " + e);
        }
    }

    /**
     * Sends text to the service as if spoken; used for the announcement.
     */
    public void inputTextDirectly2(String text) {
        if (mService == null) {
            return;
        }
        try {
            Log.debugTagged(TAG, "inputTextDirectly(): text = " + text);
            mService.inputTextDirectly(text);
        } catch (RemoteException e) {
            Log.errorTagged(TAG, "inputTextDirectly(): fail due to " + e);
        }
    }

    public void enableToPlay2(boolean playBack) {
        if (mService == null) {
            return;
        }
        // The service is called only when the stored setting differs; mToPlay is then read back
        // from the setting and listeners are told even when nothing changed.
        boolean previousState = isToPlayEnabled();
        if (isToPlayEnabled() == playBack) {
            Log.debugTagged(TAG, "enableToPlay(): already equal, state = " + previousState);
        } else {
            try {
                mService.enableToPlay(playBack);
                Log.debugTagged(TAG, "enableToPlay(): state = " + previousState + " -> " + playBack);
            } catch (RemoteException e) {
                Log.errorTagged(TAG, "enableToPlay(): fail due to " + e);
            }
        }
        mToPlay = isToPlayEnabled();
        for (Listener l : mListeners) {
            l.onToPlayChanged(mToPlay);
        }
    }

    private void registerTranslationListener2(IInstantTranslationListener listener) {
        // Static guard, so one registration is made across instances until unregister succeeds.
        if (sListenerRegistered) {
            return;
        }
        if (mService == null) {
            return;
        }
        try {
            Log.debugTagged(TAG, "registerTranslationListener(): ");
            mService.registerListener(listener);
            sListenerRegistered = true;
        } catch (RemoteException e) {
            Log.errorTagged(TAG, "registerTranslationListener(): fail due to " + e);
        }
    }

    private void unregisterTranslationListener2(IInstantTranslationListener listener) {
        if (!sListenerRegistered) {
            return;
        }
        if (mService == null) {
            return;
        }
        try {
            Log.debugTagged(TAG, "unregisterTranslationListener(): ");
            mService.unregisterListener(listener);
            sListenerRegistered = false;
        } catch (RemoteException e) {
            Log.errorTagged(TAG, "unregisterTranslationListener(): fail due to " + e);
        }
    }

    /**
     * Replaces any queued announcement and marks it requested so onNotifyFromContent() can filter
     * its echo.
     */
    private void requestEnterSpeech2() {
        Log.debugTagged(TAG, "requestEnterSpeech(): ");
        mHandler.removeMessages(TranslationHandler.MSG_ENTER_SPEECH);
        mSpeechRequested = true;
        Message msg = mHandler.obtainMessage(TranslationHandler.MSG_ENTER_SPEECH);
        mHandler.sendMessageDelayed(msg, 4000);
    }

    private void requestRegisterCallback2() {
        Log.debugTagged(TAG, "requestRegisterCallback(): ");
        mHandler.removeMessages(TranslationHandler.MSG_REGISTER_CALLBACK);
        Message msg = mHandler.obtainMessage(TranslationHandler.MSG_REGISTER_CALLBACK);
        // 11000 ms, after the 4000 ms announcement.
        mHandler.sendMessageDelayed(msg, 11000);
    }

    /**
     * Every method has an empty default, so an implementer overrides only what it needs.
     */
    public interface Listener {

        default void onToPlayChanged(boolean toPlay) {}

        default void onSpeakIndexChanged(int speakIndex) {}

        default void onMessageAdded2(TranslationMessage message) {}

        default void onMessagesUpdated(List<TranslationMessage> messages, int speakIndex) {}

        default void onLocaleChanged(Locale locale) {}

        default void onTranslationStateChanged(boolean run) {}
    }

    /**
     * Runs on TranslationThread, the looper passed from onSetUp().
     */
    private class TranslationHandler extends Handler {
        public static final int MSG_ENTER_SPEECH = 0;
        public static final int MSG_REGISTER_CALLBACK = 1;

        private TranslationHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.debugTagged(TAG, "handleMessage(): msg = " + msg.what);
            switch (msg.what) {
                case MSG_ENTER_SPEECH:
                    String str = getToLang() == 0 ? "The other party has " +
                        "turned on the call translation function. " +
                        "You will hear the corresponding translation spoken to you" :
                        "對方已開啟通話翻譯功能，您將會聽到對應的譯文播報";
                    inputTextDirectly2(str);
                    break;
                case MSG_REGISTER_CALLBACK:
                    // Ends the first-start waiting period: registers for callbacks, enables
                    // playback, reports running, unmutes and shows the pending language message.
                    registerTranslationListener2(mListener);
                    enableToPlay2(true);
                    for (Listener l : mListeners) {
                        l.onTranslationStateChanged(true);
                    }
                    setAutoMute2(false);
                    if (mPendingMessage != null) {
                        mMessages.add(mPendingMessage);
                        for (Listener l : mListeners) {
                            l.onMessageAdded2(mPendingMessage);
                        }
                        mPendingMessage = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
