/*
 * Pairs the Telecom handle and account that a call uses with an icon and long and short texts.
 */
package com.teltario.asusincallui.call

import android.graphics.drawable.Drawable
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle

/**
 * Defaults leave every field null except type, which is WAITING_FOR_ACCOUNT.
 */
data class PhoneAccountInfo(
        val handle: PhoneAccountHandle? = null,
        val account: PhoneAccount? = null,
        val type : PhoneAccountType = PhoneAccountType.WAITING_FOR_ACCOUNT,
        val icon: Drawable? = null,
        val text: String? = null,
        val textShort: String? = null
)
