package com.teltario.asusincallui.additional

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.database.ContentObserver
import android.os.AsyncTask
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.text.BidiFormatter
import android.text.TextDirectionHeuristics
import android.text.TextUtils
import com.teltario.asusincallui.AudioModeProvider
import com.teltario.asusincallui.Call
import com.teltario.asusincallui.CallList
import com.teltario.asusincallui.ContactInfoCache
import com.teltario.asusincallui.InCallPlugin
import com.teltario.asusincallui.InCallPreferences
import com.teltario.asusincallui.InCallPresenter
import com.teltario.asusincallui.Log
import com.teltario.asusincallui.R
import com.teltario.asusincallui.async.AsusAsyncQueryFocusAppTask
import com.teltario.asusincallui.async.AsyncQueryGameGenieTask
import com.teltario.asusincallui.call.State
import com.teltario.asusincallui.externalstate.DockState
import com.teltario.asusincallui.externalstate.KeyguardState
import com.teltario.asusincallui.messagedata.SystemNotification

class SystemNotificationManager(
    private val context: Context,
    private val inCallPresenter: InCallPresenter
) : InCallPlugin, ServiceConnection, InCallPresenter.InCallStateListener,
    InCallPresenter.InCallUiListener, DockState.Listener, AudioModeProvider.AudioModeListener,
    ContactInfoCache.ContactInfoCacheCallback, AsyncQueryGameGenieTask.Callback,
    AsusAsyncQueryFocusAppTask.Callback, InCallPresenter.IncomingCallEventListener,
    SystemNotificationReceiver.Callback, InCallPresenter.CallAddedListener, CallList.Listener {

    private val audioModeProvider: AudioModeProvider = AudioModeProvider.getInstance()
    private val contactInfoCache: ContactInfoCache = ContactInfoCache.getInstance(context)
    private val dockState: DockState = DockState(context)
    private var primaryCall: Call? = null
    private var primaryContactEntry: ContactInfoCache.ContactCacheEntry? = null
    private var gameGenieTask: AsyncQueryGameGenieTask? = null
    private var focusAppTask: AsusAsyncQueryFocusAppTask? = null
    private val gameGenieLock = Any()
    private val focusAppLock = Any()
    private var messenger: Messenger? = null
    private var receiver: SystemNotificationReceiver? = null
    private val swipedCalls = ArrayList<String>()

    private val emptyData: SystemNotificationData =
        SystemNotificationData(null, null, null, null, 0L, false, false, false, false, false, false, false, false, false)
    private var lastData: SystemNotificationData = emptyData

    private var bindTimeoutRunnable: Runnable? = null
    private var bound = false

    private fun bindNotificationService() {
        if (isBindFailed) return

        if (!bound) {
            try {
                val intent = Intent().apply {
                    component = ComponentName("com.android.systemui", "com.teltario.systemui.mininotification.MinimalistNotificationService")
                }
                bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE)
                scheduleBindTimeout()
            } catch (e: Exception) {
                Log.warning("SystemNotificationManager", "Bind service failed: $e")
                isBindFailed = true
            }
        }
    }

    private fun cancelBindTimeout() {
        bindTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        bindTimeoutRunnable = null
    }

    private fun getStateLabel(context: Context, callState: State, redialCount: Int): String? {
        val labelId = when {
            State.PULLING == callState -> R.string.incall_transferring
            callState.isOutgoing -> if (redialCount > 0) R.string.auto_redial_redialing else R.string.card_title_dialing
            State.ONHOLD == callState -> R.string.card_title_on_hold
            State.DISCONNECTING == callState -> R.string.card_title_hanging_up
            State.DISCONNECTED == callState -> R.string.card_title_call_ended
            else -> return null
        }
        return context.getString(labelId)
    }

    private fun selectPrimaryCall(callList: CallList): Call? {
        var call = callList.getIncomingCall()
        if (call == null) {
            call = callList.getOutgoingCall()
        }
        if (call == null) {
            call = callList.getActiveOrBackgroundCall()
        }
        return call
    }

    private fun getContentText(context: Context, call: Call?, contactInfo: ContactInfoCache.ContactCacheEntry?): String? {
        val stateLabel = call?.let { getStateLabel(context, it.state, it.autoRedialCount) }
        return if (stateLabel != null) {
            stateLabel
        } else {
            if (!TextUtils.isEmpty(contactInfo?.name)) {
                contactInfo?.name
            } else if (!TextUtils.isEmpty(contactInfo?.number)) {
                BidiFormatter.getInstance()?.unicodeWrap(contactInfo?.number, TextDirectionHeuristics.LTR)
            } else {
                null
            }
        }
    }

    // While a state label is shown as content, no location is shown.
    private fun getLocationText(context: Context, call: Call?, contactInfo: ContactInfoCache.ContactCacheEntry?): String? {
        val stateLabel = call?.let { getStateLabel(context, it.state, it.autoRedialCount) }
        return if (stateLabel != null) {
            null
        } else if (call?.isVideoCallBidirectional == true) {
            context.getString(R.string.notification_requesting_video_call)
        } else {
            contactInfo?.location
        }
    }

    private fun maybeNotify() {
        if (messenger != null) {
            registerNotificationReceiver()
            try {
                val isIncoming = primaryCall?.isIncoming ?: false
                val isMerged = primaryCall?.isMerged ?: false
                val isVideoBidir = primaryCall?.isVideoCallBidirectional ?: false
                val isSwiped = swipedCalls.contains(primaryCall?.callId)
                val hasViewShown = primaryCall?.logState?.inCallUiShown ?: false

                val shouldNotify = if (canNotify()) {
                    if (!isSwiped) {
                        if (!isIncoming || !isMerged) {
                            if (!isGameGenieActive && !isFocusAppActive) {
                                if (!isIncoming) isVideoBidir else !hasViewShown
                            } else {
                                !isIncoming || !hasViewShown
                            }
                        } else {
                            !(KeyguardState(context).isDeviceLocked() ||
                                (!InCallPreferences(context).isHeadsUpNotificationEnabled() && !isGameGenieActive && !isFocusAppActive))
                        }
                    } else {
                        Log.debug(this, "maybeNotify: ${primaryCall?.callId} has been swiped, return.")
                        false
                    }
                } else {
                    false
                }

                val notificationData = if (shouldNotify) {
                    val callId = primaryCall?.callId
                    val contentTitle = getContentText(context, primaryCall, primaryContactEntry)
                    val contentText = getLocationText(context, primaryCall, primaryContactEntry)
                    val state = primaryCall?.state
                    val timeVal = if (primaryCall?.isActive == true && !isVideoBidir) {
                        primaryCall?.connectTimeMillis2 ?: 0L
                    } else 0L

                        SystemNotificationData(
                            callId = callId,
                            content = contentTitle,
                            location = contentText,
                            state = state,
                            time = timeVal,
                            isWaitingCall = isMerged,
                            isAudioModeSpeaker = audioModeProvider.audioRoute == 8,
                            isSpeakerSupported = audioModeProvider.isRouteSupported(8),
                            allowAnswerWithSpeaker = audioModeProvider.isRouteSupported(8) && !audioModeProvider.isRouteSupported(6) && !dockState.isCarDock() && !dockState.isDeskDock() && (isGameGenieActive || isFocusAppActive),
                            isDefaultRouteSpeaker = InCallPresenter.getInstance().incomingCallController.getDefaultAudioRoute() == 8,
                            isDefaultRouteBluetooth = InCallPresenter.getInstance().incomingCallController.getDefaultAudioRoute() == 2,
                            allowShowInCall = isIncoming && !isGameGenieActive && !isFocusAppActive,
                            allowAnswerVideo = (primaryCall?.isVideoCall ?: false) && !isGameGenieActive && !isFocusAppActive,
                            isVideoUpgradeRequest = isVideoBidir
                        )
                } else emptyData

                sendData(notificationData)
            } catch (e: RemoteException) {
                Log.e(this, "maybeNotify: Can not send message. $e")
            }
        } else if (!bound && canNotify() && primaryCall != null) {
            bindNotificationService()
        }
    }

    private fun registerNotificationReceiver() {
        if (receiver == null) {
            val filter = IntentFilter().apply {
                addAction("systemui.ACTION_HANG_UP_ONGOING_CALL")
                addAction("systemui.ACTION_DECLINE_INCOMING_CALL")
                addAction("systemui.ACTION_ANSWER_VOICE_INCOMING_CALL")
                addAction("systemui.ACTION_ANSWER_VOICE_INCOMING_CALL_SPEAKER")
                addAction("systemui.ACTION_ANSWER_VOICE_INCOMING_CALL_EARPIECE")
                addAction("systemui.ACTION_SPEAKER_ACTIVE_CALL")
                addAction("systemui.ACTION_SPEAKER_INACTIVE_CALL")
                addAction("systemui.ACTION_SHOW_INCALL")
                addAction("systemui.ACTION_ACTION_ANSWER_VIDEO_CALL")
                addAction("systemui.ACTION_ACTION_ACCEPT_VIDEO_CALL")
                addAction("systemui.ACTION_DECLINE_VIDEO_CALL")
                addAction("systemui.ACTION_VIEW_SWIPED")
            }
            val systemNotificationReceiver = SystemNotificationReceiver(this)
            receiver = systemNotificationReceiver
            context.registerReceiver(systemNotificationReceiver, filter, Context.RECEIVER_EXPORTED)
        }
    }

    private fun sendData(data: SystemNotificationData) {
        if (data != lastData) {
            val notification = SystemNotification(context, data)
            Log.verbose(this, "sendData(): $notification")
            lastData = data
            val message = Message.obtain(null, 1).apply {
                setData(notification.toBundle())
            }
            messenger?.send(message)
        }
    }

    // Shows the in-call screen for an incoming call if the service does not connect in time.
    private fun scheduleBindTimeout() {
        bindTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        if (bindTimeoutRunnable == null) {
            bindTimeoutRunnable = Runnable {
                if (primaryCall?.isIncoming ?: false) {
                    Log.warning("SystemNotificationManager", "bindService Timeout, showInCall")
                    InCallPresenter.getInstance().startInCallActivity(false, false)
                    primaryCall?.logState?.incomingUiType = 1
                }
            }
        }
        bindTimeoutRunnable?.let { mainHandler.postDelayed(it, 3000L) }
    }

    private fun setPrimaryCall(newPrimaryCall: Call?) {
        if (primaryCall != newPrimaryCall) {
            val oldId = primaryCall?.callId
            val newId = newPrimaryCall?.callId
            Log.verbose(this, "setPrimaryCall $oldId -> $newId")
            primaryCall = newPrimaryCall
            if (newPrimaryCall != null) {
                primaryContactEntry = contactInfoCache.getInfo(newId)
                if (primaryContactEntry == null) {
                    contactInfoCache.requestContactInfo(newPrimaryCall)
                } else {
                    maybeNotify()
                }
            } else {
                primaryContactEntry = null
                unbindNotificationService()
            }
        } else if (newPrimaryCall != null) {
            maybeNotify()
        }
    }

    private fun unbindNotificationService() {
        if (bound) {
            maybeNotify()
            context.unbindService(this)
            cancelBindTimeout()
            messenger = null
            bound = false
            Log.verbose(this, "unbind: complete")
        }
    }

    private fun unregisterNotificationReceiver() {
        receiver?.let {
            context.unregisterReceiver(it)
            receiver = null
        }
    }

    private fun queryFocusAppStatus() {
        Log.verbose(this, "updateFocusAppStatus")
        focusAppTask?.cancelQuery()
        val task = AsusAsyncQueryFocusAppTask(context, this)
        focusAppTask = task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun queryGameGenieStatus() {
        Log.verbose(this, "updateGameGenieStatus")
        gameGenieTask?.cancelQuery()
        val task = AsyncQueryGameGenieTask(context, this)
        gameGenieTask = task
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onContactInfoComplete(callId: String, entry: ContactInfoCache.ContactCacheEntry) {
        if (primaryCall?.callId == callId) {
            primaryContactEntry = entry
            maybeNotify()
        }
    }

    override fun onImageLoadComplete(callId: String, entry: ContactInfoCache.ContactCacheEntry) {}

    override fun onCallDisconnected(call: Call) {
        if (swipedCalls.contains(call.callId)) {
            Log.debugTagged("SystemNotificationManager", "onCallDisconnected(): swipedCalls remove ${call.callId}")
            swipedCalls.remove(call.callId)
        }
    }

    override fun onActivityVisibilityChanged(isVisible: Boolean) {
        isInCallUiVisible = isVisible
        maybeNotify()

        if (isVisible) {
            val calls = CallList.getInstance().calls
            for (call in calls) {
                call?.logState?.inCallUiShown = true
                if (call != null && call.logState?.inFocusModeOnIncoming == true) {
                    call.logState.inCallUiShownInFocusMode = true
                }
            }
        }
    }

    override fun onQueryResult(isActive: Boolean) {
        Log.verbose(this, "onGameGenieQueryComplete: $isActive")
        gameGenieTask = null
        isGameGenieActive = isActive
        CallList.getInstance().removePendingLock(gameGenieLock)

        if (canNotify()) {
            maybeNotify()
        } else {
            unbindNotificationService()
        }
    }

    override fun onSpeakerInactiveCall() {
        InCallPresenter.getInstance().turnOffSpeaker()
        primaryCall?.logState?.speakerOffFromNotification = true
    }

    override fun onTearDown() {
        unbindNotificationService()
        unregisterNotificationReceiver()
        inCallPresenter.removeInCallStateListener(this)
        inCallPresenter.removeCallAddedListener(this)
        inCallPresenter.removeInCallUiListener(this)
        inCallPresenter.removeIncomingCallEventListener(this)
        dockState.removeListener(this)
        audioModeProvider.removeListener(this)
        contactInfoCache.removeContactInfoListener(this)
        CallList.getInstance().removePendingLock(gameGenieLock)
        CallList.getInstance().removePendingLock(focusAppLock)
        CallList.getInstance().removeListener(this)
        mainHandler.removeCallbacksAndMessages(null)
        context.contentResolver.unregisterContentObserver(gameObserver)
        context.contentResolver.unregisterContentObserver(focusAppObserver)
        bindTimeoutRunnable = null

        gameGenieTask?.cancelQuery()
        gameGenieTask = null
        focusAppTask?.cancelQuery()
        focusAppTask = null
        primaryCall = null
        primaryContactEntry = null
        isGameGenieActive = false
        isFocusAppActive = false
        isBindFailed = false
        isInCallUiVisible = false
        swipedCalls.clear()
    }

    override fun onCallStateChanged(oldState: InCallPresenter.InCallState, newState: InCallPresenter.InCallState, callList: CallList) {
        setPrimaryCall(selectPrimaryCall(CallList.getInstance()))
    }

    override fun onSpeakerActiveCall() {
        InCallPresenter.getInstance().turnOnSpeaker()
        primaryCall?.logState?.speakerOnFromNotification = true
    }

    override fun onViewSwiped2(callId: String) {
        if (callId == primaryCall?.callId && !swipedCalls.contains(callId)) {
            Log.debugTagged("SystemNotificationManager", "onViewSwiped(): swipedCalls add $callId")
            swipedCalls.add(callId)
            maybeNotify()
        }
    }

    override fun onIncomingCallAdded(call: Call) {
        call.logState.inFocusModeOnIncoming = isAnyAppActive()
        if (isAnyAppActive()) {
            bindNotificationService()
            if (bound) {
                call.logState.incomingUiType = 2
            } else {
                call.logState.incomingUiType = 1
            }
        } else {
            call.logState.incomingUiType = 1
        }
    }

    override fun onFocusAppResult(isActive: Boolean) {
        Log.verbose(this, "onFocusAppQueryComplete: $isActive")
        focusAppTask = null
        isFocusAppActive = isActive
        CallList.getInstance().removePendingLock(focusAppLock)

        if (canNotify()) {
            maybeNotify()
        } else {
            unbindNotificationService()
        }
    }

    override fun onAcceptVideoCall() {
        InCallPresenter.getInstance().acceptActiveVideoUpgrade()
    }

    override fun onIncomingCallEvent() {
        maybeNotify()
    }

    override fun onDeclineVideoCall() {
        InCallPresenter.getInstance().rejectActiveVideoUpgrade()
        maybeNotify()
    }

    override fun onSetUp() {
        isGameGenieActive = false
        isFocusAppActive = false
        inCallPresenter.addInCallStateListener(this)
        inCallPresenter.addCallAddedListener(this)
        inCallPresenter.addInCallUiListener(this)
        inCallPresenter.addIncomingCallEventListener(this)
        dockState.addListener(this)
        audioModeProvider.addListener(this)
        contactInfoCache.addContactInfoListener(this)
        CallList.getInstance().addPendingLock(gameGenieLock)
        CallList.getInstance().addPendingLock(focusAppLock)
        CallList.getInstance().addListener(this)
        mainHandler.postDelayed({ CallList.getInstance().removePendingLock(this) }, 3000L)
        queryGameGenieStatus()
        queryFocusAppStatus()
        try {
            context.contentResolver.registerContentObserver(AsyncQueryGameGenieTask.GameGenie.gameAppMapUri, false, gameObserver)
            context.contentResolver.registerContentObserver(AsusAsyncQueryFocusAppTask.focusAppUri, false, focusAppObserver)
        } catch (e: SecurityException) {
            Log.warning(this, "GAME_GENIE_STATUS_URI not found.")
        }
    }

    override fun onAudioRouteChanged(oldRoute: Int, newRoute: Int) {
        maybeNotify()
    }

    override fun onServiceConnected(className: ComponentName, service: IBinder) {
        Log.verbose(this, "onServiceConnected")
        cancelBindTimeout()
        messenger = Messenger(service)
        maybeNotify()
    }

    override fun onServiceDisconnected(className: ComponentName) {
        Log.verbose(this, "onServiceDisconnected")
        messenger = null
        unbindNotificationService()
    }

    override fun onShowInCall() {
        InCallPresenter.getInstance().startInCallActivity(false, false)
        primaryCall?.logState?.showInCallFromNotification = true
    }

    override fun onDockStateChanged(oldDockState: Int, newDockState: Int) {
        maybeNotify()
    }

    data class SystemNotificationData(
        val callId: String?,
        val content: String?,
        val location: String?,
        val state: State?,
        val time: Long,
        val isWaitingCall: Boolean,
        val isAudioModeSpeaker: Boolean,
        val isSpeakerSupported: Boolean,
        val allowAnswerWithSpeaker: Boolean,
        val isDefaultRouteSpeaker: Boolean,
        val isDefaultRouteBluetooth: Boolean,
        val allowShowInCall: Boolean,
        val allowAnswerVideo: Boolean,
        val isVideoUpgradeRequest: Boolean
    )

    companion object {
        private var isInCallUiVisible: Boolean = false

        private var isBindFailed: Boolean = false

        private var isFocusAppActive: Boolean = false

        private var isGameGenieActive: Boolean = false

        private val mainHandler = Handler()

        fun canNotify(): Boolean {
            return !isBindFailed && !isInCallUiVisible
        }

        fun isAnyAppActive(): Boolean {
            if (!canNotify()) return false
            return isGameGenieActive || isFocusAppActive
        }
    }

    private val gameObserver: ContentObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            queryGameGenieStatus()
        }
    }

    private val focusAppObserver: ContentObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            queryFocusAppStatus()
        }
    }
}
