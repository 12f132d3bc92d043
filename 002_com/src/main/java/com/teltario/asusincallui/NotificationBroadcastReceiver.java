/*
 * Turns notification action broadcasts into calls on the InCallPresenter singleton. When the
 * presenter is initialized, each known action string answers, declines, hangs up, handles a video
 * upgrade, pulls an external call, or mutes or unmutes, and then returns. An unknown action, or
 * any broadcast while the presenter is uninitialized, falls through to a single error log. In the
 * uninitialized case it first cancels all call notifications and sends SystemUINotifier a call
 * with false and zero arguments.
 */
package com.teltario.asusincallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.VideoProfile;

import com.teltario.asusincallui.additional.SystemUINotifier;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        Log.info(this, "Broadcast from Notification: " + action);

        final String message;
        // Every branch below reaches the presenter, so nothing is dispatched before it is
        // initialized.
        if (InCallPresenter.getInstance().isInitialized()) {
            if ("com.android.incallui.ACTION_ANSWER_VIDEO_INCOMING_CALL".equals(action)) {
                // Video answer always asks for a bidirectional video profile, with the
                // notification given as the action source.
                InCallPresenter.getInstance().getIncomingCallController().answerIncomingCall(
                        VideoProfile.STATE_BIDIRECTIONAL,
                        IncomingCallController.ActionSource.NOTIFICATION, false);
                return;
            } else if ("com.android.incallui.ACTION_ANSWER_VOICE_INCOMING_CALL".equals(action)) {
                // Voice answer takes its video state from the controller rather than a fixed
                // profile.
                IncomingCallController controller = InCallPresenter.getInstance().getIncomingCallController();
                controller.answerIncomingCall(
                        controller.getVoiceVideoState(),
                        IncomingCallController.ActionSource.NOTIFICATION, false);
                return;
            } else if ("com.android.incallui.ACTION_DECLINE_INCOMING_CALL".equals(action)) {
                InCallPresenter.getInstance().getIncomingCallController().declineCall(
                        IncomingCallController.ActionSource.NOTIFICATION);
                return;
            } else if ("com.android.incallui.ACTION_HANG_UP_ONGOING_CALL".equals(action)) {
                InCallPresenter.getInstance().hangUpOngoingCall(
                        IncomingCallController.ActionSource.NOTIFICATION);
                return;
            } else if ("com.android.incallui.ACTION_ACCEPT_VIDEO_UPGRADE_REQUEST".equals(action)) {
                InCallPresenter.getInstance().acceptActiveVideoUpgrade();
                return;
            } else if ("com.android.incallui.ACTION_DECLINE_VIDEO_UPGRADE_REQUEST".equals(action)) {
                InCallPresenter.getInstance().rejectActiveVideoUpgrade();
                return;
            } else if ("com.android.incallui.ACTION_PULL_EXTERNAL_CALL".equals(action)) {
                // The call id extra is passed on as read; if the extra is absent it is null.
                String callId = intent.getStringExtra("com.teltario.extra.EXTRA_CALL_ID");
                InCallPresenter.getInstance().pullExternalCall(callId);
                return;
            } else if ("com.teltario.asusincallui.ACTION_MUTE_ACTIVE_CALL".equals(action)) {
                InCallPresenter.getInstance().mute();
                return;
            } else if ("com.teltario.asusincallui.ACTION_UNMUTE_ACTIVE_CALL".equals(action)) {
                InCallPresenter.getInstance().unmute();
                return;
            } else {
                message = "Unknown Action:" + action;
            }
        } else {
            // With no presenter to act on the tap, leftover call notifications are removed.
            StatusBarNotifier.cancelAllNotifications(context);
            SystemUINotifier.notifySystemUi(context, false, false, 0, false);
            message = " InCallPresenter is not initialized";
        }
        // Reached only by the two fall-through paths, since each handled action returns first.
        Log.e(this, message);
    }
}
