/*
 * Turns an android.telecom Call into immutable CallInfo snapshots for one CallAdapter.Listener.
 * Setting a listener registers this object as the call's callback and creates a handler on a
 * background HandlerThread that all adapters share. Most telecom callbacks call start(), which
 * queues MSG_UPDATE. handleMessage then runs updateCallInfo on that worker thread, which rebuilds
 * the snapshot and posts it to the listener on the main thread. Costly lookups are reused from the
 * previous snapshot when their inputs have not changed. remoteHeld is set by connection events and
 * is copied into the next snapshot.
 */
package com.teltario.asusincallui.call

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.telecom.Call
import android.telecom.GatewayInfo
import android.telecom.InCallService
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import android.text.TextUtils

import com.teltario.asusincallui.Log
import com.teltario.asusincallui.R
import com.teltario.asusincallui.util.TelecomUtil
import com.teltario.asusincallui.util.TelephonyUtil

class TelecomCallAdapter(
    private val context: Context,
    private val callId: String,
    private val telecomCall: Call
) : Call.Callback(), CallAdapter, Handler.Callback {

    /**
     * Computed once, at first access, and never refreshed after that. Only outgoing calls get a
     * value. An empty result becomes null, so updateCallInfo falls back to reading the gateway or
     * handle from the current details on every update. For example, a handle of tel:5551234 with
     * no gateway gives "5551234".
     */
    private val overrideNumber by lazy {
        if (telecomCall.details?.callDirection == Call.Details.DIRECTION_OUTGOING) {
            val number = getGatewayAddress(
                telecomCall.details?.gatewayInfo,
                telecomCall.details?.handle
            )
            if (!number.isNullOrEmpty()) {
                number
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * If gateway info is present, its original address wins over the handle. Otherwise the
     * handle's scheme-specific part is used. A null handle with no gateway gives null.
     */
    private fun getGatewayAddress(info: GatewayInfo?, handle: Uri?): String? {
        return if (info != null) {
            info.originalAddress.schemeSpecificPart
        } else {
            handle?.schemeSpecificPart
        }
    }

    /**
     * Only transitions between null and non-null change the registration. Swapping one listener
     * for another keeps the existing callback and handler. The handler is created before
     * registerCallback so that callbacks arriving at once can already queue updates. Clearing the
     * listener drops the handler, which turns later start() calls into no-ops.
     */
    private var currentListener: CallAdapter.Listener? = null
        set(value) {
            if (value != field) {
                if (field == null) {
                    // Reading workerThread.value creates and starts the shared thread the first
                    // time any adapter gets a listener.
                    handler = Handler(workerThread.value.looper, this)
                    telecomCall.registerCallback(this)
                    Log.verboseTagged(TAG, "($callId) registerCallback")
                }
                field = value
                if (value == null) {
                    Log.verboseTagged(TAG, "($callId) unregisterCallback")
                    telecomCall.unregisterCallback(this)
                    handler = null
                }
            }
        }

    override fun getListener(): CallAdapter.Listener? = currentListener

    override fun setListener(listener: CallAdapter.Listener?) {
        currentListener = listener
    }

    // Reading any key unparcels the bundle; a corrupted bundle throws here.
    private fun isExtrasCorrupted(extras: Bundle): Boolean {
        // Returns true only when the lookup throws IllegalArgumentException. Whether the key is
        // actually present is irrelevant, so a readable bundle gives false either way.
        return try {
            extras.containsKey("android.telecom.extra.CHILD_ADDRESS")
            false
        } catch (ignored: IllegalArgumentException) {
            Log.errorTaggedWithException(TAG, "CallExtras is corrupted, ignoring exception", ignored)
            true
        }
    }

    /**
     * Non-null only while a listener is set. It carries MSG_UPDATE to the worker thread.
     */
    private var handler: Handler? = null

    /**
     * The previous snapshot. updateCallInfo compares the new inputs against it to skip recomputing
     * emergency, voicemail and account info. It is replaced only by updateCallInfo.
     */
    private var callInfo: CallInfo = CallInfo()

    /**
     * Set by connection events on the callback path and read during the next updateCallInfo.
     */
    private var remoteHeld: Boolean = false

    /**
     * Used so that onCallInfoChanged always reaches the listener on the main thread, even though
     * snapshots are built on the worker thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Reads details.extras, not intentExtras. A missing or unreadable bundle becomes Bundle.EMPTY,
     * so callers' getters return their defaults instead of throwing.
     */
    private fun getCallExtras(): Bundle {
        val extras = telecomCall.details?.extras
        return if (extras == null || isExtrasCorrupted(extras)) {
            Bundle.EMPTY
        } else {
            extras
        }
    }

    /**
     * The first matching branch wins. On a single-SIM device either slot gets the generic SIM
     * icon, and only with multiple SIMs are SIM1 and SIM2 told apart. UNDEFINED_TYPE maps to 0,
     * and 0 yields a null drawable.
     */
    private fun getPhoneAccountIcon(type: PhoneAccountType): Drawable? {
        val drawableId = when {
            type.isSim() && !TelephonyUtil.hasMultipleSims(context) ->
                R.drawable.asus_phone_account_sim

            type == PhoneAccountType.SIM1 ->
                R.drawable.asus_phone_account_sim1

            type == PhoneAccountType.SIM2 ->
                R.drawable.asus_phone_account_sim2

            type == PhoneAccountType.SIP ->
                R.drawable.asus_phone_account_ip

            else ->
                0
        }

        return drawableId.takeIf { it != 0 }?.let {
            context.getDrawable(it)
        }
    }

    /**
     * The text is chosen in priority order: a custom SIM name, then the network operator name for
     * SIM accounts, then the account label. The custom SIM name is checked before the null-account
     * test, so it can still be returned when account is null.
     */
    private fun getPhoneAccountText(
        type: PhoneAccountType,
        account: PhoneAccount?
    ): String? {
        var resText: String?

        if (type.isSim()) {
            resText = TelephonyUtil.getSimNameForType(context, type)
            if (TelephonyUtil.isCustomSimName(resText, type)) {
                Log.verboseTagged(TAG, "getPhoneAccountText simName=$resText")
                return resText
            }
        }

        if (account == null) {
            Log.warning(TAG, "getPhoneAccountText account is null")
            return null
        }

        if (type.isSim()) {
            // Scoping the TelephonyManager to the account's handle makes networkOperatorName refer
            // to the SIM that carries this call, not the default subscription.
            val telephonyManager =
                context.getSystemService(TelephonyManager::class.java)
                    ?.createForPhoneAccountHandle(
                        account.accountHandle
                    )
            val networkOperator = telephonyManager?.networkOperatorName

            if (!TextUtils.isEmpty(networkOperator)) {
                Log.verboseTagged(
                    TAG, "getPhoneAccountText networkOperatorName=$networkOperator"
                )
                return networkOperator
            }
        }

        resText = account.label?.toString()

        return resText
    }

    /**
     * SIM types get fixed strings, chosen by the same single- or multiple-SIM rule as the icon.
     * SIP and undefined types fall back to the account's label, or null.
     */
    private fun getPhoneAccountLabel(
        type: PhoneAccountType,
        account: PhoneAccount?
    ): String? {
        return when {
            type.isSim() && !TelephonyUtil.hasMultipleSims(context) ->
                "SIM"
            type == PhoneAccountType.SIM1 ->
                "SIM 1"
            type == PhoneAccountType.SIM2 ->
                "SIM 2"
            else ->
                account?.label?.toString()
        }
    }

    /**
     * isEsim holds whether the call has PROPERTY_EMERGENCY_CALLBACK_MODE. For emergency calls or
     * in that mode, the number comes from the account's subscription address. Otherwise it comes
     * from the status hints' EXTRA_CALL_BACK_NUMBER.
     */
    private fun queryCallbackNumber(
        emergency: Boolean,
        account: PhoneAccount?,
        details: Call.Details
    ): String? {

        val isEsim =
            details.hasProperty(
                Call.Details.PROPERTY_EMERGENCY_CALLBACK_MODE
            )

        val callbackNumber = if (emergency || isEsim) {
            account?.subscriptionAddress?.schemeSpecificPart
        } else {
            details.statusHints?.extras
                ?.getString(TelecomManager.EXTRA_CALL_BACK_NUMBER)
        }

        // PhoneNumberUtils.compare ignores formatting differences. If the callback number matches
        // the account's own line number, null is returned so the user's own number is not shown.
        // This suppression is skipped when isEsim is true.
        if (
            !isEsim &&
            callbackNumber != null &&
            account != null &&
            PhoneNumberUtils.compare(
                callbackNumber,
                TelecomUtil.getLine1Number2(
                    context,
                    account.accountHandle
                )
            )
        ) {
            Log.debugTagged(
                TAG,
                "queryCallbackNumber: callbackNumber = simNumber"
            )
            return null
        }

        return callbackNumber
    }

    /**
     * A voicemail: handle counts as voicemail without any lookup. Otherwise the number is checked
     * against the account's voicemail number, and a null number or account handle gives false.
     */
    private fun isVoicemailOrSameNumber(
        handle: Uri?,
        accountHandle: PhoneAccountHandle?,
        number: String?
    ): Boolean {

        return if (
            handle != null &&
            PhoneAccount.SCHEME_VOICEMAIL == handle.scheme
        ) {
            true
        } else {
            number != null &&
                    accountHandle != null &&
                    TelecomUtil.isVoiceMailNumber2(
                        context,
                        accountHandle,
                        number
                    )
        }
    }

    /**
     * The caller passes emergencyNumber as simplify. Emergency calls, and devices with a single
     * call account, get only the handle, account and type, with a null icon, text and label. A
     * null handle gives a default PhoneAccountInfo.
     */
    private fun buildPhoneAccountInfo(
        accountHandle: PhoneAccountHandle?,
        simplify: Boolean
    ): PhoneAccountInfo {

        if (accountHandle == null) {
            return PhoneAccountInfo()
        }

        val account =
            TelecomUtil.getPhoneAccount2(
                context,
                accountHandle
            )

        val type =
            getPhoneAccountType(accountHandle)

        val icon: Drawable?
        val text: String?
        val label: String?

        if (
            !simplify &&
            TelecomUtil.hasMultipleCallAccounts(context)
        ) {
            icon =
                getPhoneAccountIcon(type)

            text =
                getPhoneAccountText(type, account)

            label =
                getPhoneAccountLabel(type, account)

        } else {
            icon = null
            text = null
            label = null
        }

        return PhoneAccountInfo(
            accountHandle,
            account,
            type,
            icon,
            text,
            label
        )
    }

    /**
     * A subscription in slot 0 or 1 maps to SIM1 or SIM2. A missing subscription becomes slot -1
     * and falls through to the SIP check. For example, slot 1 gives SIM2, and a non-SIP handle
     * with no subscription gives UNDEFINED_TYPE.
     */
    private fun getPhoneAccountType(
        phoneAccount: PhoneAccountHandle
    ): PhoneAccountType {

        val telephonyInfo =
            TelephonyUtil.getSubscriptionInfo(
                context,
                phoneAccount
            )

        val slotIndex =
            telephonyInfo?.simSlotIndex ?: -1

        return when {
            slotIndex == 0 -> PhoneAccountType.SIM1
            slotIndex == 1 -> PhoneAccountType.SIM2
            TelecomUtil.isSipPhoneAccountHandle(phoneAccount) -> PhoneAccountType.SIP
            else -> PhoneAccountType.UNDEFINED_TYPE
        }
    }

    /**
     * STATE_NEW and STATE_CONNECTING both map to CONNECTING. Any state code not listed becomes
     * INVALID.
     */
    private fun translateState(callState: Int): State {
        val state = when (callState) {
            Call.STATE_ACTIVE ->
                State.ACTIVE
            Call.STATE_NEW,
            Call.STATE_CONNECTING ->
                State.CONNECTING
            Call.STATE_DIALING ->
                State.DIALING
            Call.STATE_DISCONNECTED ->
                State.DISCONNECTED
            Call.STATE_DISCONNECTING ->
                State.DISCONNECTING
            Call.STATE_HOLDING ->
                State.ONHOLD
            Call.STATE_RINGING ->
                State.INCOMING
            Call.STATE_PULLING_CALL ->
                State.PULLING
            Call.STATE_SELECT_PHONE_ACCOUNT ->
                State.SELECT_PHONE_ACCOUNT
            else ->
                State.INVALID
        }

        Log.verboseTagged(
            TAG,
            "($callId) translateState: $callState -> $state"
        )

        return state
    }

    /**
     * Runs on the worker thread through handleMessage.
     */
    private fun updateCallInfo() {
        Log.debugTagged(
            TAG,
            "($callId) update: $telecomCall"
        )

        // Drops updates queued before this run, because this pass already reads the latest
        // details. Updates sent after this line still run.
        handler?.removeMessages(MSG_UPDATE)

        // With no details yet, the previous snapshot is kept and the listener is not notified.
        val details =
            telecomCall.details ?: return

        val accountHandle =
            details.accountHandle

        val state =
            translateState(telecomCall.state)

        val handle =
            details.handle

        // For outgoing calls the number fixed at first access wins. For all other calls it is
        // re-read from the current details.
        val number =
            overrideNumber ?: getGatewayAddress(details.gatewayInfo, details.handle)

        val nameVia =
            details.handlePresentation

        val name =
            details.callerDisplayName

        // callWaiting is true whenever the call has a parent call.
        val callWaiting =
            telecomCall.parent != null

        // Intent extras are read directly, while the connection extras go through getCallExtras
        // and its corruption check.
        val callExtras =
            details.intentExtras ?: Bundle.EMPTY

        val realCallExtras = getCallExtras()

        // Falls back to the call's own account handle when the intent extras name no account.
        val emergencyPhoneAccountHandle =
            callExtras.getParcelable<PhoneAccountHandle>(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE
            ) ?: accountHandle

        val pendingAccounts =
            callExtras.getParcelableArrayList<PhoneAccountHandle>(
                Call.AVAILABLE_PHONE_ACCOUNTS
            ) ?: emptyList()

        val asusDialContactId =
            callExtras.getString("com.android.server.telecom.CallReceiver.AsusDialContactIdString")

        // A missing or non-numeric value becomes 0. For example, "42" gives 42, and "abc" gives 0.
        val contactId =
            asusDialContactId?.toLongOrNull() ?: 0L

        val callSubject =
            realCallExtras.getString(TelecomManager.EXTRA_CALL_SUBJECT)

        // Defaults to true when the key is absent.
        val autoRedialAvailable =
            realCallExtras.getBoolean(
                "com.android.server.telecom.asus.autoRedialAvailable",
                true
            )

        val autoRedialCount =
            realCallExtras.getInt(
                "com.android.server.telecom.asus.autoRedialCount",
                0
            )

        val numberChanged =
            number != callInfo.number

        val handleChanged =
            handle != callInfo.handle

        val accountChanged =
            accountHandle != callInfo.phoneAccount?.handle

        // The emergency lookup is reused only when both the emergency account handle and the
        // number match the previous snapshot.
        val emergencyNumber =
            if (
                emergencyPhoneAccountHandle ==
                callInfo.emergencyPhoneAccountHandle &&
                !numberChanged
            ) {
                callInfo.isEmergency
            } else {
                TelephonyUtil.isEmergencyNumber(
                    context,
                    emergencyPhoneAccountHandle,
                    number
                )
            }

        // Recomputed only if the account, handle or number changed. Otherwise the cached flag is
        // kept.
        val voicemail =
            if (
                accountChanged ||
                handleChanged ||
                numberChanged
            ) {
                isVoicemailOrSameNumber(
                    handle,
                    accountHandle,
                    number
                )
            } else {
                callInfo.isVoiceMail
            }

        // Rebuilt when the account changes or the emergency status flips, because emergency status
        // decides whether the info is simplified.
        val phoneAccountInfo =
            if (
                accountChanged ||
                emergencyNumber != callInfo.isEmergency
            ) {
                buildPhoneAccountInfo(
                    accountHandle,
                    emergencyNumber
                )
            } else {
                callInfo.phoneAccount
            }

        // Not cached, because it depends on the status hints, which can change without any
        // compared input changing.
        val callbackNumber =
            queryCallbackNumber(
                emergencyNumber,
                phoneAccountInfo.account,
                details
            )

        val disconnectCause =
            details.disconnectCause

        // A non-zero result of this mask test means the call is a conference.
        val voLteConferenceType =
            details.callProperties and
                    Call.Details.PROPERTY_CONFERENCE

        val conferenceCall =
            voLteConferenceType != 0

        val updated =
            CallInfo(
                phoneAccountInfo,
                emergencyPhoneAccountHandle,
                pendingAccounts,
                state,
                handle,
                number,
                nameVia,
                name,
                contactId,
                voicemail,
                emergencyNumber,
                conferenceCall,
                callbackNumber,
                disconnectCause,
                callSubject,
                autoRedialAvailable,
                autoRedialCount,
                callWaiting,
                accountHandle,
                remoteHeld
            )

        // Stored before posting, so the next update compares against this snapshot.
        callInfo = updated

        // The listener is read when the post runs on the main thread. If it was cleared in
        // between, the snapshot is dropped.
        mainHandler.post {
            currentListener?.onCallInfoChanged(updated)
        }
    }

    /**
     * Does nothing when no listener is set, because handler is then null.
     */
    override fun start() {
        handler?.sendEmptyMessage(MSG_UPDATE)
    }

    /**
     * Returning false for any other message lets the Handler run its own handling.
     */
    override fun handleMessage(msg: Message): Boolean {
        return when (msg.what) {
            MSG_UPDATE -> {
                updateCallInfo()
                true
            }
            else -> false
        }
    }

    override fun onCallDestroyed(call: Call) {
        Log.debugTagged(TAG, "($callId) onCallDestroyed")
    }
    override fun onCannedTextResponsesLoaded(
        call: Call,
        cannedTextResponses: MutableList<String>?
    ) {
        Log.debugTagged(
            TAG,
            "($callId) onCannedTextResponsesLoaded: $cannedTextResponses"
        )

        // Notifies the listener directly, without rebuilding the snapshot.
        currentListener?.onUpdate()
    }
    override fun onChildrenChanged(
        call: Call,
        children: MutableList<Call>?
    ) {
        Log.debugTagged(
            TAG,
            "($callId) onChildrenChanged: size=${children?.size ?: 0}"
        )

        start()
    }

    override fun onConferenceableCallsChanged(
        call: Call,
        conferenceableCalls: MutableList<Call>?
    ) {
        Log.debugTagged(
            TAG,
            "($callId) onConferenceableCallsChanged: size=${conferenceableCalls?.size ?: 0}"
        )

        start()
    }
    override fun onConnectionEvent(
        call: Call,
        event: String?,
        extras: Bundle?
    ) {
        Log.debugTagged(
            TAG,
            "($callId) onConnectionEvent: $event, extras=$extras"
        )

        // Only these two events change remoteHeld. Every event still triggers a refresh, so the
        // flag reaches the next snapshot.
        when (event) {
            "android.telecom.event.CALL_REMOTELY_HELD" -> {
                remoteHeld = true
            }

            "android.telecom.event.CALL_REMOTELY_UNHELD" -> {
                remoteHeld = false
            }
        }

        start()
    }
    override fun onDetailsChanged(
        call: Call,
        details: Call.Details?
    ) {
        Log.debugTagged(TAG, "($callId) onDetailsChanged")

        // The rebuilt snapshot arrives later through the main handler. The listener gets the raw
        // details straight away.
        start()

        currentListener?.onDetailsChanged(details)
    }

    override fun onHandoverComplete(call: Call) {
        Log.debugTagged(TAG, "($callId) onHandoverComplete")
    }

    override fun onHandoverFailed(call: Call, error: Int) {
        Log.debugTagged(TAG, "($callId) onHandoverFailed: $error")
    }

    override fun onParentChanged(
        call: Call,
        parent: Call?
    ) {
        Log.debugTagged(TAG, "($callId) onParentChanged: $parent")

        start()
    }

    override fun onPostDialWait(
        call: Call,
        remainingPostDialSequence: String?
    ) {
        Log.debugTagged(
            TAG,
            "($callId) onPostDialWait: $remainingPostDialSequence"
        )

        // The remaining post-dial sequence goes straight to the listener, without a snapshot
        // rebuild.
        currentListener?.onNumberChanged(remainingPostDialSequence)
    }

    override fun onRttInitiationFailure(call: Call, reason: Int) {
        Log.debugTagged(
            TAG,
            "($callId) onRttInitiationFailure: $reason"
        )
    }

    override fun onRttModeChanged(call: Call, mode: Int) {
        Log.debugTagged(TAG, "($callId) onRttModeChanged: $mode")
    }

    override fun onRttRequest(call: Call, id: Int) {
        Log.debugTagged(TAG, "($callId) onRttRequest: $id")
    }

    override fun onRttStatusChanged(
        call: Call,
        enabled: Boolean,
        rttCall: Call.RttCall?
    ) {
        Log.debugTagged(
            TAG,
            "($callId) onRttStatusChanged: $enabled"
        )
    }

    override fun onStateChanged(call: Call, state: Int) {
        Log.debugTagged(TAG, "($callId) onStateChanged: $state")

        start()
    }

    override fun onVideoCallChanged(
        call: Call,
        videoCall: InCallService.VideoCall?
    ) {
        Log.debugTagged(
            TAG,
            "($callId) onVideoCallChanged: $videoCall"
        )

        start()
    }

    companion object {
        private const val TAG = "TelecomCallAdapter"

        /**
         * The only message the handler acts on.
         */
        private const val MSG_UPDATE = 1000

        /**
         * Shared by every adapter instance and started on first use, so all snapshot rebuilds run
         * on one background thread.
         */
        private val workerThread = lazy {
            HandlerThread(TAG).apply { start() }
        }
    }

}
