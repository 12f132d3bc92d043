/*
 * Checks the notifications posted for calls and the actions on them, reading them through
 * Robolectric's NotificationManager shadow. The helpers find an action button in a notification's
 * big view by its label, then fire it by passing its saved intent straight to
 * NotificationBroadcastReceiver. Heads-up tests grant POST_NOTIFICATIONS and switch the heads-up
 * preference on first. With heads-up on, an incoming call gets a notification and no activity;
 * with it off, it gets the full-screen activity. The last tests cover rejecting with a canned
 * message and pulling an external call onto this phone.
 */
package com.teltario.asusincallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.telecom.DisconnectCause;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The call notifications and their actions, and the answer screen's reject with a message. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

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

    /**
     * Both are needed: the permission to post at all, and the preference that picks heads-up over
     * the full-screen screen.
     */
    private void enableHeadsUp() {
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new InCallPreferences(host.application).setHeadsUpNotificationEnabled(true);
    }

    private Notification posted() {
        NotificationManager manager = host.application.getSystemService(NotificationManager.class);
        // Always looks up one id, so both the incoming and the ongoing notification are read
        // through it; the result is null once none is posted.
        return shadowOf(manager).getNotification(R.id.notification_ongoing_call);
    }

    /** The action buttons of the notification's big view, by their label. */
    private View action(Notification notification, String label) {
        // The big view is inflated into a throwaway parent only so its views can be searched. Each
        // pair holds a button id and the id of its label; the left side is checked before the
        // right, and null means neither label matched.
        FrameLayout parent = new FrameLayout(host.application);
        View view = notification.bigContentView.apply(host.application, parent);
        for (int[] ids : new int[][] {
                {R.id.asus_notification_action_left, R.id.asus_notification_action_icon_left_text},
                {R.id.asus_notification_action_right, R.id.asus_notification_action_icon_right_text}}) {
            TextView text = view.findViewById(ids[1]);
            if (text != null && label.contentEquals(text.getText())) {
                return view.findViewById(ids[0]);
            }
        }
        return null;
    }

    /** Delivers the action's PendingIntent to the receiver, as Android does when it is tapped. */
    private void fire(View action) {
        // The framework keeps a button's PendingIntent as a view tag under an internal id, found
        // here by name.
        int tag = Resources.getSystem().getIdentifier("pending_intent_tag", "id", "android");
        PendingIntent pendingIntent = (PendingIntent) action.getTag(tag);
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        // Checks that the intent targets the receiver before handing it over directly.
        assertEquals(NotificationBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
        new NotificationBroadcastReceiver().onReceive(host.application, intent);
        // Lets the receiver's effects reach the call and the UI before the test reads them.
        host.idle();
    }

    private String label(int id) {
        return host.application.getString(id);
    }

    @Test
    public void headsUpOffersAnswerAndDeclineWithoutFullScreen() {
        enableHeadsUp();
        String id = host.telecom.placeIncomingCall("5550100", null, host.sim);
        // With heads-up on, the call must not open an activity.
        assertNull(host.idle());
        Notification notification = posted();
        assertNotNull(notification);
        assertEquals("incomingCall", notification.getChannelId());
        assertNotNull(action(notification, label(R.string.notification_action_answer)));
        fire(action(notification, label(R.string.notification_action_dismiss)));
        assertNull(host.telecom.getCall(id));
        host.advance(10000);
        // After the call ends the notification must be gone.
        assertNull(posted());
    }

    @Test
    public void headsUpOffShowsFullScreenAndQuietNotification() {
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new InCallPreferences(host.application).setHeadsUpNotificationEnabled(false);
        host.telecom.placeIncomingCall("5550100", null, host.sim);
        assertTrue(host.idle() instanceof InCallActivity);
        // With heads-up off, the full-screen call still posts a notification, on the ongoing
        // channel.
        assertEquals("ongoingCall", posted().getChannelId());
    }

    @Test
    public void notificationAnswerThenOngoingHangUpEndsCall() {
        enableHeadsUp();
        String id = host.telecom.placeIncomingCall("5550100", null, host.sim);
        host.idle();
        fire(action(posted(), label(R.string.notification_action_answer)));
        assertEquals(android.telecom.Call.STATE_ACTIVE, host.telecom.getCall(id).state);

        Notification ongoing = posted();
        assertEquals("ongoingCall", ongoing.getChannelId());
        assertNotNull(action(ongoing, label(R.string.onscreenMuteText)));
        // The mute action must mute, and the same notification then offers the end call that hangs
        // up.
        fire(action(ongoing, label(R.string.onscreenMuteText)));
        assertTrue(host.telecom.isMuted());
        fire(action(posted(), label(R.string.notification_action_end_call)));
        assertNull(host.telecom.getCall(id));
        host.advance(10000);
        assertNull(posted());
    }

    @Test
    public void rejectWithCannedMessageFromDrawer() {
        // A single canned response, so the drawer's list must hold exactly that one item.
        host.telecom.cannedResponses.add("Can't talk now. What's up?");
        String id = host.telecom.placeIncomingCall("5550100", null, host.sim);
        Activity activity = host.idle();
        assertNotNull(activity);
        AsusAnswerFragment answer = null;
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AsusAnswerFragment) {
                answer = (AsusAnswerFragment) fragment;
            }
        }
        assertNotNull(answer);
        activity.findViewById(R.id.rejectMessageIcon).performClick();
        // Gives the drawer time to open before its state and list are read.
        host.advance(1000);
        assertTrue(answer.isRejectMessageOpen());
        ListView list = activity.findViewById(R.id.asus_sliding_drawer_content_messages);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Can't talk now. What's up?", list.getAdapter().getItem(0));
        // Kept before the reject, because getCall returns null afterwards while the record still
        // holds the cause and the message.
        com.teltario.standin.TelecomStandIn.CallRecord record = host.telecom.getCall(id);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertNull(host.telecom.getCall(id));
        assertEquals(DisconnectCause.REJECTED, record.disconnectCause.getCode());
        assertEquals("Can't talk now. What's up?", record.rejectMessage);
    }

    @Test
    public void externalCallIsNotifiedAndItsPullBringsItHere() throws Exception {
        shadowOf(host.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String id = host.telecom.placeExternalCall("5550100", host.sim);
        host.idle();
        Notification.Action pull = null;
        NotificationManager manager = host.application.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // A notification with no actions gives null, which is read as an empty array.
            for (Notification.Action action : notification.actions == null
                    ? new Notification.Action[0] : notification.actions) {
                if (label(R.string.notification_transfer_call).contentEquals(action.title)) {
                    pull = action;
                }
            }
        }
        assertNotNull(pull);
        // Sending the pull action must turn the external call into an active call on this phone.
        pull.actionIntent.send();
        host.idle();
        assertFalse(host.telecom.getCall(id).external);
        assertEquals(android.telecom.Call.STATE_ACTIVE, host.telecom.getCall(id).state);
        // The call, now on this phone, has the ongoing call's notification.
        assertEquals("Ann Smith", posted().extras.getString(Notification.EXTRA_TITLE));
    }
}
