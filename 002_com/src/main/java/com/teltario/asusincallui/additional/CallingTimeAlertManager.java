/*
 * Schedules a one-shot alert for connected 4G or 5G calls: onSetUp reads two global settings and
 * starts listening for in-call state changes, and each change to INCALL with the checkbox setting
 * at 1 either schedules an exact wakeup alarm or cancels it. When the alarm's broadcast arrives,
 * the private receiver plays a short tone on the voice-call stream and vibrates. onTearDown
 * cancels the alarm, stops listening and unregisters the receiver. Scheduling and cancelling both
 * build the same PendingIntent, which is what lets a cancel find the alarm that was set.
 */
package com.teltario.asusincallui.additional;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.teltario.asusincallui.Call;
import com.teltario.asusincallui.CallList;
import com.teltario.asusincallui.InCallPlugin;
import com.teltario.asusincallui.InCallPresenter;
import com.teltario.asusincallui.Log;

public class CallingTimeAlertManager implements InCallPlugin, InCallPresenter.InCallStateListener {

    private Context appContext;
    private InCallPresenter inCallPresenter;

    private int callingTimeAlertValue = 0;
    private int callingTimeAlertCheckBox = 0;
    private CallingTimeAlertReceiver alertReceiver = null;

    public CallingTimeAlertManager(Context context, InCallPresenter inCallPresenter) {
        this.inCallPresenter = inCallPresenter;
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the alarm is cancelled here; the receiver stays registered so a later INCALL update can
     * reschedule without registering again.
     */
    private void clearCallingTimeAlert() {
        Log.d(this, "clearCallingTimeAlert()");

        PendingIntent pendingIntent = createAlertPendingIntent();
        AlarmManager alarmManager = appContext.getSystemService(AlarmManager.class);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * AlarmManager matches alarms by action, package and request code 1, so every caller gets an
     * equivalent PendingIntent and cancel hits the scheduled alarm; FLAG_CANCEL_CURRENT replaces
     * any earlier PendingIntent with this one.
     */
    private PendingIntent createAlertPendingIntent() {
        Intent intent = new Intent("com.teltario.asusincallui.CallingTimeAlert");
        intent.setPackage(appContext.getPackageName());
        return PendingIntent.getBroadcast(appContext, 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onTearDown() {
        clearCallingTimeAlert();
        inCallPresenter.removeInCallStateListener(this);

        // The null check keeps onTearDown from unregistering a receiver that was never registered,
        // which would throw.
        if (alertReceiver != null) {
            appContext.unregisterReceiver(alertReceiver);
            alertReceiver = null;
        }
    }

    @Override
    public void onSetUp() {
        ContentResolver contentResolver = appContext.getContentResolver();
        // Settings are read only here, so changes take effect at the next onSetUp; the alert stays
        // off unless the checkbox value is 1.
        callingTimeAlertValue = Settings.Global.getInt(
                contentResolver, "CallingTimeAlertValue", 3);
        callingTimeAlertCheckBox = Settings.Global.getInt(
                contentResolver, "CallingTimeAlertCheckBox", 0);
        inCallPresenter.addInCallStateListener(this);

        Log.d(this, "setUp() : mGetCallingTimeAlertValue = " + callingTimeAlertValue
                + ", mCallingTimeAlertCheckBox = " + callingTimeAlertCheckBox);
    }

    @Override
    public void onCallStateChanged(InCallPresenter.InCallState oldState,
                                     InCallPresenter.InCallState newState, CallList callList) {
        // States other than INCALL leave a scheduled alarm in place, so only a later INCALL
        // without a qualifying call, or onTearDown, cancels it.
        if (callingTimeAlertCheckBox == 1) {
            if (newState == InCallPresenter.InCallState.INCALL) {
                Call call = callList.getPrimaryCallForState(newState);
                if (call != null && !call.isTimeAlertExcluded()) {
                    boolean is4G = call.is4GCall();
                    boolean is5G = call.is5GCall();
                    if (is4G || is5G) {
                        setCallingTimeAlert(call);
                        return;
                    }
                }

                // Reached when there is no primary call, the call is excluded from the alert, or
                // it is neither 4G nor 5G.
                clearCallingTimeAlert();
            }
        }
    }

    private void setCallingTimeAlert(Call call) {
        Log.d(this, "setCallingTimeAlert()");
        // Registered once and kept until onTearDown, so repeated INCALL updates only reschedule the
        // alarm.
        if (alertReceiver == null) {
            alertReceiver = new CallingTimeAlertReceiver();
            appContext.registerReceiver(alertReceiver,
                    new IntentFilter("com.teltario.asusincallui.CallingTimeAlert"),
                    2);
        }

        PendingIntent pendingIntent = createAlertPendingIntent();

        AlarmManager alarmManager = appContext.getSystemService(AlarmManager.class);
        // Alert fires the configured number of minutes after the call connected
        long targetTime = call.getConnectTimeMillis2() + (callingTimeAlertValue * 1000 * 60);
        long delayed = targetTime - System.currentTimeMillis();
        // Because the PendingIntent is equivalent each time, a new setExact replaces the earlier
        // alarm rather than adding a second one.
        if (alarmManager != null && delayed > 0) {
            Log.d(this, "setCallingTimeAlert() : delayed=" + delayed);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, targetTime, pendingIntent);
        }
    }

    private class CallingTimeAlertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(CallingTimeAlertManager.this, "onReceive()");

            int durationMs = 800;
            int type = 18;
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
            toneGenerator.startTone(type, durationMs);
            // Release is posted for after the tone's 800 ms so the tone plays out before the
            // generator is freed.
            new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, durationMs);

            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(200);
            }
        }
    }
}
