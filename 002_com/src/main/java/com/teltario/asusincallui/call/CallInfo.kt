/*
 * Holds an immutable snapshot of one call's details, combining Telecom values such as the handle,
 * number presentation and disconnect cause with a nested PhoneAccountInfo; being a data class,
 * copy() yields changed instances while equality compares every field.
 */
package com.teltario.asusincallui.call

import android.net.Uri
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

/**
 * Every parameter has a default, so CallInfo() describes a NEW call with allowed presentation, an
 * account still waiting to be resolved, zero redial attempts and auto-redial available.
 */
data class CallInfo(
        val phoneAccount: PhoneAccountInfo= PhoneAccountInfo(),
        val emergencyPhoneAccountHandle :PhoneAccountHandle? = null,
        val availablePhoneAccounts :List<PhoneAccountHandle> = listOf(),
        val state: State = State.NEW,
        val handle: Uri? = null,
        val number: String ? = null,
        val numberPresentation: Int = TelecomManager.PRESENTATION_ALLOWED,
        val callerDisplayName: String? = null,
        val preferContactId: Long = 0L,
        val isVoiceMail: Boolean = false,
        val isEmergency: Boolean = false,
        val isConference: Boolean = false,
        val callbackNumber: String? = null,
        val disconnectCause: DisconnectCause? = null,
        val callSubject: String? = null,
        val autoRedialAvailable: Boolean = true,
        val autoRedialCount: Int = 0,
        val isChild: Boolean = false,
        val phoneAccountHandle: PhoneAccountHandle? = null,
        val isRemotelyHeld: Boolean = false,
) {
}
