/*
 * Sends in-call settings and events to the dialer app through a content provider's call()
 * interface. Every public method first checks that the provider authority resolves on this device.
 * Each method then builds a Bundle of extras under fixed keys, calls one of the sub-URIs of
 * baseUri with a method name, and reads a boolean back from the returned Bundle. When the provider
 * is absent or returns no Bundle, the Boolean methods return false and notifyDialer does nothing.
 * The only state shared between the methods is these constant URIs.
 */
package com.teltario.asusincallui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import java.util.ArrayList

class CommunicateWithDialerHelper {
    companion object {
        /**
         * Used only for the installed check; baseUri repeats the same authority as a literal, so
         * the two must be changed together.
         */
        private const val AUTHORITY_DIALER = "com.teltario.dialer.asusdialersetting.provider"

        private val baseUri: Uri = Uri.parse("content://com.teltario.dialer.asusdialersetting.provider")
        private val allowAnalyticConfirmUri = Uri.withAppendedPath(baseUri, "user_allow_analytic_confirm")
        private val firstCallDisconnectedUri = Uri.withAppendedPath(baseUri, "incall_first_call_disconnected")
        private val sendAllPrefsUri = Uri.withAppendedPath(baseUri, "send_all_prefs")
        private val sendSingleDataUri = Uri.withAppendedPath(baseUri, "send_single_data")
        private val cancelPostNotificationsUri = Uri.withAppendedPath(baseUri,
                "cancel_incall_post_notifications_permission_notification")

        /**
         * resolveContentProvider returns null when no provider matches the authority, which gives
         * false; any exception is logged and also gives false.
         */
        private fun isProviderInstalled(context: Context, providerInterface: String): Boolean {
            var result = false
            try {
                val providerInfo = context
                        .packageManager.resolveContentProvider(providerInterface, 0)
                result = providerInfo != null
            } catch (e: Exception) {
                Log.d(CommunicateWithDialerHelper::class.java.simpleName, "Fail to get app version, Exception: " + e)
            }
            Log.d(CommunicateWithDialerHelper::class.java.simpleName,
                    "isInterfaceExist = " + result + ", authority:" + providerInterface)
            return result
        }

        fun isUserAllowAnalytic(context: Context, method: String): Boolean {
            if (!isProviderInstalled(context, AUTHORITY_DIALER)) {
                Log.e(CommunicateWithDialerHelper::class.java.simpleName,
                        "[call] Authority cannot find, do nothing")
                return false
            }

            var result = false
            val returnFromDialer = context.contentResolver.
                    call(allowAnalyticConfirmUri, method, null, null)
            result = returnFromDialer?.getBoolean("is_user_allow_analytic", false) ?: result

            return result
        }

        @JvmStatic
        fun notifyDialer(context: Context, method: String) {
            if (!isProviderInstalled(context, AUTHORITY_DIALER)) {
                Log.e(CommunicateWithDialerHelper::class.java.simpleName,
                        "[call] Authority cannot find, do nothing")
                return
            }

            // Only these two method strings lead to a provider call, each on its own URI; any
            // other value is silently ignored.
            if ("incall_first_call_disconnected" == method) {
                context.contentResolver.call(firstCallDisconnectedUri,
                        method, null, null)
            } else if ("cancel_incall_post_notifications_permission_notification" == method) {
                context.contentResolver.call(cancelPostNotificationsUri,
                        method, null, null)
            }
        }

        @JvmStatic
        fun sendAllPrefs(context: Context, asusEnableIncomingCallAnimation: Boolean,
                         asusEnableProximitySensor: Boolean, asusAutoDisplayDialpad: Boolean,
                         asusCallRecordingNeedConfirm: Boolean): Boolean {
            if (!isProviderInstalled(context, AUTHORITY_DIALER)) {
                Log.e(CommunicateWithDialerHelper::class.java.simpleName, "[call] Authority cannot find, do nothing")
                return false
            }

            var result = false
            // Three of these four keys are the same keys InCallPreferences reads from
            // SharedPreferences, so the dialer receives the in-call values under matching names.
            val extras = Bundle()
            extras.putBoolean("asus_enable_incoming_call_animation", asusEnableIncomingCallAnimation)
            extras.putBoolean("asus_enable_proximity_sensor", asusEnableProximitySensor)
            extras.putBoolean("asus_auto_display_dialpad", asusAutoDisplayDialpad)
            extras.putBoolean("asus_call_recording_need_confirm_before_start",
                    asusCallRecordingNeedConfirm)

            val returnFromDialer = context.contentResolver.
                    call(sendAllPrefsUri, "send_all_prefs", null, extras)
            // The result is true only when the dialer returns a Bundle with
            // "dialer_copy_data_result" set to true.
            if (returnFromDialer != null) {
                result = returnFromDialer.getBoolean("dialer_copy_data_result", false)
            }
            return result
        }

        @JvmStatic
        fun sendIvrNumberList(context: Context, numbers: ArrayList<String>,
                              contactIdOrZero: ArrayList<String>): Boolean {
            if (!isProviderInstalled(context, AUTHORITY_DIALER)) {
                Log.e(CommunicateWithDialerHelper::class.java.simpleName,
                        "[call] Authority cannot find, do nothing")
                return false
            }

            var result = false
            val extras = Bundle()
            // "shared_prefs_key" names the dialer preference to update. The numbers and contact
            // ids are sent as two separate lists under their own keys.
            extras.putString("shared_prefs_key", "ivr_number_list")
            extras.putStringArrayList("ivr_number_list_number", numbers)
            extras.putStringArrayList("ivr_number_list_contact_id_or_zero",
                    contactIdOrZero)

            val returnFromDialer = context.contentResolver.
                    call(sendSingleDataUri, "send_single_data", null, extras)
            if (returnFromDialer != null) {
                result = returnFromDialer.getBoolean("dialer_copy_data_result", false)
            }
            return result
        }

        @JvmStatic
        fun sendSinglePref(context: Context, key: String, value: Boolean): Boolean {
            if (!isProviderInstalled(context, AUTHORITY_DIALER)) {
                Log.e(CommunicateWithDialerHelper::class.java.simpleName, "[call] Authority cannot find, do nothing")
                return false
            }

            var result = false
            val extras = Bundle()
            // This method, sendIvrNumberList and sendIvrNumber all use the same URI and method
            // name, so the dialer can tell them apart only by the extras and their types.
            extras.putString("shared_prefs_key", key)
            extras.putBoolean("shared_prefs_value", value)

            val returnFromDialer = context.contentResolver.
                    call(sendSingleDataUri, "send_single_data", null, extras)
            if (returnFromDialer != null) {
                result = returnFromDialer.getBoolean("dialer_copy_data_result", false)
            }
            return result
        }

        @JvmStatic
        fun sendIvrNumber(context: Context, number: String, contactIdOrZero: Long,
                          isAddNewOne: Boolean): Boolean {
            if (!isProviderInstalled(context, AUTHORITY_DIALER)) {
                Log.e(CommunicateWithDialerHelper::class.java.simpleName, "[call] Authority cannot find, do nothing")
                return false
            }

            var result = false
            val extras = Bundle()
            // It uses the same preference key and extra names as sendIvrNumberList, but with a
            // single String and Long instead of lists. It also adds two flags, one of them always
            // true, that the list version never sets.
            extras.putString("shared_prefs_key", "ivr_number_list")
            extras.putString("ivr_number_list_number", number)
            extras.putLong("ivr_number_list_contact_id_or_zero", contactIdOrZero)
            extras.putBoolean("ivr_number_list_is_add_new_one", isAddNewOne)
            extras.putBoolean("ivr_number_list_is_update_one_number", true)

            val returnFromDialer = context.contentResolver.
                    call(sendSingleDataUri, "send_single_data", null, extras)
            if (returnFromDialer != null) {
                result = returnFromDialer.getBoolean("dialer_copy_data_result", false)
            }
            return result
        }
    }
}
