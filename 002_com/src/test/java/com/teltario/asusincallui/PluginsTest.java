/*
 * Drives InCallHost through whole call flows and checks what each plug-in started by
 * InCallPresenter.setUp does, and how the system-broadcast receivers react. The plug-ins covered
 * are the blurred background, the calling-time alert, automatic call recording, the gameGenie and
 * system UI notices, heads-up ringing with the keyguard, the mini notification, theme packs and
 * the locale-change broadcast. Each test gets a fresh host from setUp with one contact, Ann Smith
 * at 5550100, and tearDown closes it. A test whose settings are read at setUp closes the host,
 * writes them and calls setUp again. Calls are placed through host.telecom, and the looper is run
 * with idle or advance before anything is read back.
 */
package com.teltario.asusincallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.teltario.asusincallui.callrecording.AsusCallRecordingManager;
import com.teltario.standin.TelecomStandIn;

import java.io.OutputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The plug-ins that InCallPresenter.setUp starts, and the receivers of the system's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * Built anew for every test and closed in tearDown; it holds the application, Telecom,
     * contacts and the receivers the plug-ins report to.
     */
    private InCallHost host;

    @Before
    public void setUp() throws Exception {
        host = new InCallHost();
        // The number every test calls from, so a plug-in that looks up the caller gets the name
        // Ann Smith.
        host.contacts.addContact("Ann Smith", "5550100");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Rings a call from Ann Smith on the host's SIM, answers it and returns CallList's active
     * call. Idling after each step makes the ringing call exist before it is answered, and
     * delivers the answered state before it is read.
     */
    private Call answeredCall() {
        host.telecom.placeIncomingCall("5550100", null, host.sim);
        host.idle();
        host.answerRingingCall();
        host.idle();
        return CallList.getInstance().getActiveCall();
    }

    @Test
    public void pickedBackgroundShowsBlurredBehindCallScreen() throws Exception {
        // Red on the left, blue on the right: the blur mixes them where they meet.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // 20 columns by 40 rows of blue, written at x 20 with a stride of 20, cover the right half
        // of the 40 by 40 picture.
        int[] blue = new int[20 * 40];
        Arrays.fill(blue, Color.BLUE);
        picture.setPixels(blue, 0, 20, 20, 0, 20, 40);
        try (OutputStream out = host.application.openFileOutput("AsusInCallBackground", 0)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // With source "1" and the file saved under AsusInCallBackground, the call screen is
        // expected to show a blurred form of this picture.
        PreferenceManager.getDefaultSharedPreferences(host.application).edit()
                .putString("asus_in_call_background_source", "1").commit();
        host.telecom.placeIncomingCall("5550100", null, host.sim);
        ImageView background = host.idle().findViewById(R.id.incall_screen_background);
        assertTrue(background.getDrawable() instanceof BitmapDrawable);
        // Pixel (20, 20) is the first blue column, next to the red. Having both red and blue parts
        // shows that the colours were mixed, not copied.
        int edge = ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(20, 20);
        assertTrue(Integer.toHexString(edge), Color.red(edge) > 0 && Color.blue(edge) > 0);
    }

    @Test
    public void callingTimeAlertSchedulesAlarmAndBeepsAfterConfiguredMinutes() throws Exception {
        // The setting is read at setUp: the service is bound again with the alert on, 2 minutes.
        host.close();
        // Written to Settings.Global before the second setUp, because the alert reads them only
        // when the service is bound.
        Settings.Global.putInt(host.application.getContentResolver(), "CallingTimeAlertCheckBox", 1);
        Settings.Global.putInt(host.application.getContentResolver(), "CallingTimeAlertValue", 2);
        setUp();
        TelephonyManager telephony = host.application.getSystemService(TelephonyManager.class);
        // The SIM's TelephonyManager is mapped to this one, which reports LTE as the voice
        // network, so the alert code sees a network type for the call's SIM.
        shadowOf(telephony).setTelephonyManagerForHandle(host.sim, telephony);
        shadowOf(telephony).setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        Call call = answeredCall();
        ShadowAlarmManager alarms = shadowOf(host.application.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Expected trigger: the connect time plus 2 × 60 × 1000 = 120000 ms, the two minutes set
        // above.
        assertEquals(call.getConnectTimeMillis2() + 2 * 60 * 1000, alarm.getTriggerAtMs());
        // Sending the alarm's PendingIntent at once fires it without waiting two minutes; the beep
        // is then seen as a 200 ms vibration.
        alarm.operation.send();
        host.idle();
        assertEquals(200, shadowOf(host.application.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void autoCallRecordingRecordsNumberOfTheRecordersList() {
        // Both keys are set to 1: the first turns automatic recording on, and the second limits it
        // to the listed numbers.
        Settings.Global.putInt(host.application.getContentResolver(), "button_auto_call_recording_settings_key", 1);
        // Only the numbers of the sound recorder's list are recorded.
        Settings.Global.putInt(host.application.getContentResolver(), "button_auto_record_settings_key", 1);
        // Stored with a dash, yet it must match the call from 5550100.
        host.recordingNumbers.addNumber("555-0100");
        Call call = answeredCall();
        // The recorder gets the contact's name with the request, the manager reports that it is
        // recording, and the call's log state marks it as auto-recorded.
        assertEquals("Ann Smith", host.recorder.recordings.get(0).getString("name"));
        assertTrue(AsusCallRecordingManager.getInstance().isRecording());
        assertTrue(call.getLogState().autoRecorded);
    }

    @Test
    public void autoCallRecordingLeavesHiddenNumberOutOfTheList() {
        Settings.Global.putInt(host.application.getContentResolver(), "button_auto_call_recording_settings_key", 1);
        Settings.Global.putInt(host.application.getContentResolver(), "button_auto_record_settings_key", 1);
        host.recordingNumbers.addNumber("555-0100");
        // An empty number with PRESENTATION_RESTRICTED leaves nothing to match against the list,
        // so nothing is recorded even though 555-0100 is listed.
        host.telecom.placeIncomingCall("", null, host.sim, VideoProfile.STATE_AUDIO_ONLY, TelecomManager.PRESENTATION_RESTRICTED);
        host.idle();
        host.answerRingingCall();
        host.idle();
        assertTrue(host.recorder.recordings.isEmpty());
        assertFalse(AsusCallRecordingManager.getInstance().isRecording());
    }

    @Test
    public void gameGenieShowsRingingCallAndItsRejectDeclinesIt() throws Exception {
        String id = host.telecom.placeIncomingCall("5550100", null, host.sim);
        host.idle();
        // Kept before the reject, because getCall returns null once the call is gone, while this
        // record still holds its disconnect cause.
        TelecomStandIn.CallRecord record = host.telecom.getCall(id);
        // The gameGenie receiver gets the ringing call, with the contact's name as its
        // DisplayText.
        assertEquals("Ann Smith", host.gameGenie.calls.get(0).getString("DisplayText"));
        // Rejecting the first call shown must end the Telecom call with cause REJECTED.
        host.gameGenie.reject(0);
        host.idle();
        assertNull(host.telecom.getCall(id));
        assertEquals(DisconnectCause.REJECTED, record.disconnectCause.getCode());
    }

    @Test
    public void systemUiHearsOfTheCallAndWhetherTheScreenShowsIt() {
        String id = host.telecom.placeIncomingCall("5550100", null, host.sim);
        host.idle();
        host.answerRingingCall();
        host.idle();
        // The last notice sent to system UI; after answering, it says that a notification shows
        // and that the call screen is visible. It also carries the active call's connect time.
        Bundle notice = host.systemUiNotices.notice;
        assertTrue(notice.getBoolean("showNotification"));
        assertTrue(notice.getBoolean("isAsusInCallUIVisible"));
        assertEquals(CallList.getInstance().getActiveCall().getConnectTimeMillis2(), notice.getLong("connectTimeMillis"));
        // After the remote hang-up, advancing 10000 ms runs the delayed work before the last
        // notice is read; that notice must no longer ask for a notification.
        host.telecom.remoteDisconnect(id, new DisconnectCause(DisconnectCause.REMOTE));
        host.advance(10000);
        assertFalse(host.systemUiNotices.notice.getBoolean("showNotification"));
    }

    /** A call rings with heads-up notifications allowed, so no screen shows for it by itself. */
    private void ringWithHeadsUp() {
        // With POST_NOTIFICATIONS granted, the ringing call goes to a heads-up notification, so
        // idle returns no activity.
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        host.telecom.placeIncomingCall("5550100", null, host.sim);
        assertNull(host.idle());
    }

    @Test
    public void keyguardShowingBringsUpTheRingingCall() throws Exception {
        ringWithHeadsUp();
        // Once the keyguard shows, the ringing call is expected to raise the full call screen.
        host.keyguard.setShowing(true);
        assertTrue(host.idle() instanceof InCallActivity);
    }

    @Test
    public void doNotDisturbKeepsTheRingingCallDownWhenTheKeyguardShows() throws Exception {
        // A priority-only interruption filter (Do Not Disturb) must keep the screen down even when
        // the keyguard appears.
        host.application.getSystemService(NotificationManager.class)
                .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        ringWithHeadsUp();
        host.keyguard.setShowing(true);
        assertNull(host.idle());
    }

    @Test
    public void miniNotificationOverNavigationAnswersTurnsSpeakerOnAndHangsUp() throws Exception {
        // With a navigation app in focus, the ringing call shows in the mini notification,
        // offering dismiss and two ways to answer.
        host.focusApps.setFocusApp("com.google.android.apps.maps");
        ringWithHeadsUp();
        assertEquals("Ann Smith", host.miniNotification.getContent());
        assertEquals(Arrays.asList("Dismiss", "Answer_with_speaker", "Answer_with_earpiece"),
                host.miniNotification.getActions());
        // Answering with the earpiece keeps the call screen closed while Telecom's record becomes
        // ACTIVE.
        host.miniNotification.tap("Answer_with_earpiece");
        assertNull(host.idle());
        TelecomStandIn.CallRecord call = host.telecom.getCalls().get(0);
        assertEquals(android.telecom.Call.STATE_ACTIVE, call.state);
        // After answering, the actions are Hang up and a speaker toggle. Speaker_on routes audio
        // to the speaker, and the toggle turns into Speaker_off.
        host.miniNotification.tap("Speaker_on");
        host.idle();
        assertEquals(CallAudioState.ROUTE_SPEAKER, AudioModeProvider.getInstance().getAudioRoute());
        assertEquals(Arrays.asList("Hang up", "Speaker_off"), host.miniNotification.getActions());
        host.miniNotification.tap("Hang up");
        host.idle();
        assertNull(host.telecom.getCall(call.id));
    }

    @Test
    public void appliedThemePackGivesTheCallScreenItsBackground() {
        // Applied and idled before the call, so the call screen reads the pack's background when
        // it first shows.
        host.themePack.apply(host.application);
        host.idle();
        host.telecom.placeIncomingCall("5550100", null, host.sim);
        ImageView background = host.idle().findViewById(R.id.incall_screen_background);
        // The pack's background is a solid image of its own colour.
        assertEquals(0xFF1B4D5C, ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void localeChangeRenamesNotificationChannels() {
        NotificationManager notifications = host.application.getSystemService(NotificationManager.class);
        // A channel named "stale" under the incoming-call id; the locale broadcast must rename it
        // to the current string.
        notifications.createNotificationChannel(new NotificationChannel("incomingCall", "stale",
                NotificationManager.IMPORTANCE_HIGH));
        host.application.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        host.idle();
        assertEquals(host.application.getString(R.string.notification_channel_incoming_call),
                notifications.getNotificationChannel("incomingCall").getName().toString());
    }
}
