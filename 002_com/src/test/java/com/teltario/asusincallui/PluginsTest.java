package com.teltario.asusincallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.teltario.asusincallui.messagedata.GameGenieMessageData;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The plug-ins that InCallPresenter.setUp starts, and the receivers of the system's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private InCallHost host;

    @Before
    public void setUp() throws Exception {
        host = new InCallHost();
        host.contacts.addContact("Ann Smith", "5550100");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Call answeredCall() {
        host.telecom.placeIncomingCall("5550100", null, host.sim);
        host.idle();
        IncomingCallController controller = InCallPresenter.getInstance().getIncomingCallController();
        controller.answerIncomingCall(controller.getVoiceVideoState(), IncomingCallController.ActionSource.SWIPE, false);
        host.idle();
        return CallList.getInstance().getActiveCall();
    }

    @Test
    public void pickedBackgroundShowsBlurredBehindCallScreen() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (OutputStream out = host.application.openFileOutput("AsusInCallBackground", 0)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreferenceManager.getDefaultSharedPreferences(host.application).edit()
                .putString("asus_in_call_background_source", "1").commit();
        host.telecom.placeIncomingCall("5550100", null, host.sim);
        ImageView background = host.idle().findViewById(R.id.incall_screen_background);
        assertTrue(background.getDrawable() instanceof BitmapDrawable);
        assertEquals(Color.RED, ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(20, 20));
    }

    @Test
    public void callingTimeAlertSchedulesAlarmAndBeepsAfterConfiguredMinutes() throws Exception {
        // The setting is read at setUp: the service is bound again with the alert on, 2 minutes.
        host.close();
        Settings.Global.putInt(host.application.getContentResolver(), "CallingTimeAlertCheckBox", 1);
        Settings.Global.putInt(host.application.getContentResolver(), "CallingTimeAlertValue", 2);
        setUp();
        TelephonyManager telephony = host.application.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForHandle(host.sim, telephony);
        shadowOf(telephony).setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        Call call = answeredCall();
        ShadowAlarmManager alarms = shadowOf(host.application.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(call.getConnectTimeMillis2() + 2 * 60 * 1000, alarm.getTriggerAtMs());
        alarm.operation.send();
        host.idle();
        assertEquals(200, shadowOf(host.application.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void autoCallRecordingStartsRecorderWhenSettingOn() throws Exception {
        host.close();
        Settings.Global.putInt(host.application.getContentResolver(), "button_auto_call_recording_settings_key", 1);
        ComponentName recorder = new ComponentName("com.teltario.soundrecorder",
                "com.teltario.soundrecorder.RecordingRequestService");
        shadowOf(host.application.getPackageManager()).addServiceIfNotPresent(recorder);
        List<Integer> requests = new ArrayList<>();
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                requests.add(msg.what);
                try {
                    if (msg.what == 4) {
                        msg.replyTo.send(Message.obtain(null, 1, 1, 0));
                    }
                } catch (RemoteException e) {
                    throw new AssertionError(e);
                }
            }
        });
        shadowOf(host.application).setComponentNameAndServiceForBindService(recorder, messenger.getBinder());
        setUp();
        Call call = answeredCall();
        assertTrue(requests.toString(), requests.contains(0));
        assertTrue(call.getLogState().autoRecorded);
    }

    @Test
    public void gameGenieRejectIntentDeclinesRingingCall() throws Exception {
        String id = host.telecom.placeIncomingCall("5550100", null, host.sim);
        host.idle();
        com.teltario.standin.TelecomStandIn.CallRecord record = host.telecom.getCall(id);
        Call call = CallList.getInstance().getIncomingCall();
        Bundle sent = new GameGenieMessageData(host.application, call,
                ContactInfoCache.getInstance(host.application).getInfo(call.getCallId()))
                .toMessage().getData().<Bundle>getParcelableArrayList("Calls").get(0);
        ((PendingIntent) sent.getParcelable("RejectCallIntent")).send();
        host.idle();
        assertNull(host.telecom.getCall(id));
        assertEquals(android.telecom.DisconnectCause.REJECTED,
                record.disconnectCause.getCode());
    }

    @Test
    public void localeChangeRenamesNotificationChannels() {
        NotificationManager notifications = host.application.getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("incomingCall", "stale",
                NotificationManager.IMPORTANCE_HIGH));
        host.application.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        host.idle();
        assertEquals(host.application.getString(R.string.notification_channel_incoming_call),
                notifications.getNotificationChannel("incomingCall").getName().toString());
    }
}
