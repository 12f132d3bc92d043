/*
 * Drives whole call scenarios through InCallHost and checks the screens they produce. Each test
 * places, answers, ends or merges calls on host.telecom, then lets the host run pending work with
 * idle() or advance(ms). It then checks the returned activity, its fragments and the joined text
 * of its views. setUp gives every test a new host with one known contact, and tearDown closes it.
 * The tests take a null activity from idle() or advance() to mean the call UI has finished.
 */
package com.teltario.asusincallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;


/** The core call jobs, from Telecom's bind through the screens the app shows. */
@RunWith(RobolectricTestRunner.class)
public class InCallFlowTest {

    /**
     * Created anew in setUp for every test; all helpers and tests read calls, contacts and the
     * current activity through it.
     */
    private InCallHost host;

    @Before
    public void setUp() throws Exception {
        host = new InCallHost();
        // Most tests call this number and expect the name "Ann Smith" on screen; answeredCall()
        // dials it when no number is given.
        host.contacts.addContact("Ann Smith", "5550100");
    }

    @After
    public void tearDown() {
        // As an @After method this runs even when a test fails.
        host.close();
    }

    /**
     * Casts to FragmentActivity, so the activity must be one. It scans only the fragments added to
     * the support fragment manager, and isInstance lets a subclass of the asked class match too.
     */
    private static boolean hasFragment(Activity activity, Class<?> fragmentClass) {
        for (Object fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The "|" separator keeps the texts of separate views apart, so a match cannot come from the
     * end of one view running into the start of the next.
     */
    private static String joined(Activity activity) {
        return String.join("|", InCallHost.texts(activity));
    }

    private String answeredCall() {
        return answeredCall("5550100");
    }

    /**
     * The first idle lets the answer screen come up before answerRingingCall runs, and the second
     * lets the answer take effect. The id is returned so tests can look the call up in
     * host.telecom.
     */
    private String answeredCall(String number) {
        String id = host.telecom.placeIncomingCall(number, null, host.sim);
        host.idle();
        host.answerRingingCall();
        host.idle();
        return id;
    }

    @Test
    public void incomingCallShowsAnswerScreenWithContactNameAndNumber() {
        host.telecom.placeIncomingCall("5550100", null, host.sim);
        Activity activity = host.idle();
        assertTrue(activity instanceof InCallActivity);
        assertTrue(hasFragment(activity, AsusAnswerFragment.class));
        String texts = joined(activity);
        assertTrue(texts, texts.contains("Ann Smith"));
        // Stripping all but digits and "|" ignores how the number is formatted: for example
        // "555-0100" becomes "5550100", while "|" still keeps digits of neighbouring views from
        // joining.
        assertTrue(texts, texts.replaceAll("[^0-9|]", "").contains("5550100"));
    }

    @Test
    public void answeredCallShowsCallCardWithRunningTimerAndButtons() {
        String id = answeredCall();
        assertEquals(android.telecom.Call.STATE_ACTIVE, host.telecom.getCall(id).state);
        Activity activity = host.idle();
        assertTrue(hasFragment(activity, AsusCallCardFragment.class));
        assertTrue(hasFragment(activity, AsusCallButtonFragment.class));
        assertTrue(activity.findViewById(R.id.endButton).isShown());
        int before = elapsedSeconds(joined(activity));
        // The timer counts the wall clock from the connect time.
        try {
            // 1100 ms is more than one second, so the shown seconds must have moved by at least
            // one; advance(1000) then lets the screen refresh before it is read.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        String after = joined(host.advance(1000));
        assertTrue(after, elapsedSeconds(after) > before);
    }

    /** The seconds that the call card's "mm:ss" timer shows. */
    private static int elapsedSeconds(String texts) {
        // Takes the first two-digit "mm:ss" group bounded by word boundaries; "Ann Smith|01:05"
        // gives 1 * 60 + 5 = 65. If no timer is shown, find() fails the test with the texts as the
        // message.
        java.util.regex.Matcher timer = java.util.regex.Pattern.compile("\\b(\\d\\d):(\\d\\d)\\b").matcher(texts);
        assertTrue(texts, timer.find());
        return Integer.parseInt(timer.group(1)) * 60 + Integer.parseInt(timer.group(2));
    }

    @Test
    public void callCardShowsTheContactsPhoto() {
        // An 8 by 8 bitmap of one colour, saved as lossless PNG, so the centre pixel read back
        // from the ImageView can be compared exactly.
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        host.contacts.addContact("Cy Young", "5550142", png.toByteArray());
        host.telecom.placeIncomingCall("5550142", null, host.sim);
        ImageView shown = host.idle().findViewById(R.id.photo);
        assertTrue(shown.isShown());
        assertEquals(0xFF336699, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(4, 4));
    }

    @Test
    public void endButtonEndsCallAndUiFinishes() {
        String id = answeredCall();
        Activity activity = host.advance(1000);
        activity.findViewById(R.id.endButton).performClick();
        // Checked straight after the click with no idle, so the end has to reach Telecom within
        // the click itself.
        assertNull(host.telecom.getCall(id));
        // Ten seconds leaves room for any delayed finish of the activity.
        assertNull(host.advance(10000));
    }

    @Test
    public void farEndHangUpEndsUi() {
        String id = answeredCall();
        host.telecom.remoteDisconnect(id, new DisconnectCause(DisconnectCause.REMOTE));
        assertNull(host.advance(10000));
    }

    @Test
    public void outgoingCallShowsDialingThenActive() {
        String id = host.telecom.placeOutgoingCall("5550100", host.sim);
        Activity activity = host.idle();
        assertNotNull(activity);
        assertTrue(hasFragment(activity, AsusCallCardFragment.class));
        // While the call dials the card reads "Calling"; after remoteAnswer that label must go.
        assertTrue(joined(activity), joined(activity).contains("Calling"));
        host.telecom.remoteAnswer(id);
        String texts = joined(host.idle());
        assertTrue(texts, !texts.contains("Calling"));
        // The result is unused: the call is kept for its assertion that a timer is shown.
        elapsedSeconds(texts);
    }

    @Test
    public void secondCallHoldsFirstAndBothShowOnCallCard() {
        String first = answeredCall();
        host.contacts.addContact("Bob Jones", "5550199");
        String second = host.telecom.placeIncomingCall("5550199", null, host.sim);
        host.idle();
        host.answerRingingCall();
        Activity activity = host.advance(1000);
        // Answering the second call puts the first on hold, and the card lists both callers.
        assertEquals(android.telecom.Call.STATE_HOLDING, host.telecom.getCall(first).state);
        assertEquals(android.telecom.Call.STATE_ACTIVE, host.telecom.getCall(second).state);
        String texts = joined(activity);
        assertTrue(texts, texts.contains("Ann Smith") && texts.contains("Bob Jones"));
    }
    @Test
    public void declineSwipeRejectsCall() {
        String id = host.telecom.placeIncomingCall("5550100", null, host.sim);
        Activity activity = host.idle();
        // onDecline is called directly instead of performing the swipe gesture.
        for (Object fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AsusAnswerFragment) {
                ((AsusAnswerFragment) fragment).onDecline();
            }
        }
        assertNull(host.telecom.getCall(id));
        assertNull(host.advance(10000));
    }

    @Test
    public void dismissingErrorDialogFinishesUi() {
        String id = answeredCall();
        host.telecom.remoteDisconnect(id, new DisconnectCause(DisconnectCause.ERROR, "Call failed",
                "Network is not available", "test"));
        // An ERROR cause keeps the activity open behind its dialog; only the dialog's positive
        // button finishes it.
        assertNotNull(host.advance(10000));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(host.idle());
    }

    @Test
    public void callerTextsShowContactsLocationUnknownCallerAndConferenceTitle() {
        // A number in international form: the screen is expected to show both the contact's name
        // and the location derived from the number.
        host.contacts.addContact("Cal Lee", "+12025550123");
        host.telecom.placeIncomingCall("+12025550123", null, host.sim);
        String texts = joined(host.idle());
        assertTrue(texts, texts.contains("Cal Lee") && texts.contains("Washington D.C."));
        host.answerRingingCall();
        host.idle();
        // A waiting call that shows no number.
        host.telecom.placeIncomingCall(null, null, host.sim);
        texts = joined(host.idle());
        assertTrue(texts, texts.contains(host.application.getString(R.string.unknown)));
        host.answerRingingCall();
        host.idle();
        // Merges the active call with the held one, after which the card title must read as a
        // conference call.
        CallList.getInstance().getActiveCall().merge();
        texts = joined(host.advance(1000));
        assertTrue(texts, texts.contains(host.application.getString(R.string.card_title_conf_call)));
    }

    @Test
    public void hiddenCallerIsNamedPrivateNumberOnAnswerScreenAndCallCard() {
        // A restricted presentation with no number must show the hidden-caller string both while
        // ringing and after answering.
        host.telecom.placeIncomingCall(null, null, host.sim, VideoProfile.STATE_AUDIO_ONLY,
                TelecomManager.PRESENTATION_RESTRICTED);
        String hidden = host.application.getString(R.string.asus_incallui_hidden_caller_number);
        assertTrue(joined(host.idle()), joined(host.idle()).contains(hidden));
        host.answerRingingCall();
        assertTrue(joined(host.idle()), joined(host.idle()).contains(hidden));
    }

    @Test
    public void callGuardTagOfUnknownCallerShowsOnAnswerScreenAndCallCard() {
        // The number is not among the contacts, so any "Telemarketer" tag on screen can only come
        // from callGuard.
        host.callGuard.addNumber("5550123", "Telemarketer", 1, 12);
        host.telecom.placeIncomingCall("5550123", null, host.sim);
        assertTrue(joined(host.idle()), joined(host.idle()).contains("Telemarketer"));
        host.answerRingingCall();
        assertTrue(joined(host.idle()), joined(host.idle()).contains("Telemarketer"));
    }

    @Test
    public void callWithoutAccountAsksForOneThenDials() {
        // With no account given, the UI must first ask for one; choosing host.sim then moves the
        // call to dialing on that account.
        String id = host.telecom.placeOutgoingCall("5550100", null);
        Activity activity = host.idle();
        assertTrue(hasFragment(activity, AsusSelectPhoneAccountDialogFragment.class));
        InCallPresenter.getInstance().onPhoneAccountSelected(host.sim, false);
        host.idle();
        assertEquals(android.telecom.Call.STATE_DIALING, host.telecom.getCall(id).state);
        assertEquals(host.sim, host.telecom.getCall(id).account);
    }

    @Test
    public void callAfterTheFirstEndedShowsItsScreen() {
        String first = answeredCall();
        host.telecom.remoteDisconnect(first, new DisconnectCause(DisconnectCause.REMOTE));
        assertNull(host.advance(10000));
        // After the last call ends the host reports Telecom as unbound, so the next call must
        // start from a fresh bind.
        assertTrue(!host.telecom.isBound());
        host.telecom.placeIncomingCall("5550100", null, host.sim);
        Activity activity = host.idle();
        assertTrue(hasFragment(activity, AsusAnswerFragment.class));
        assertTrue(joined(activity), joined(activity).contains("Ann Smith"));
    }

    @Test
    public void easyModeShowsItsScreensAndItsEndButtonHangsUp() {
        host.setEasyMode(true);
        // A number given DTMF stays an IVR number for the app's life: this one is the test's own.
        String id = answeredCall("5550142");
        Activity activity = host.advance(1000);
        assertTrue(hasFragment(activity, EzModeCallCardFragment.class));
        assertTrue(hasFragment(activity, EzModeCallButtonFragment.class));
        // Its dialpad sends the hardware digit keys to the call.
        activity.findViewById(R.id.ez_mode_call_button_dialpad).performClick();
        host.idle().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_5));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP,
                android.view.KeyEvent.KEYCODE_5));
        // One key down and key up must record exactly one digit on the call.
        assertEquals("5", host.telecom.getCall(id).dtmf.toString());
        activity.findViewById(R.id.ez_mode_call_button_end_call).performClick();
        assertNull(host.telecom.getCall(id));
        assertNull(host.advance(10000));
    }

    @Test
    public void easyModeCallCardShowsAgainWhenACallRingsOverItsDialpad() {
        host.setEasyMode(true);
        answeredCall();
        host.advance(1000).findViewById(R.id.ez_mode_call_button_dialpad).performClick();
        // The dialpad hides the primary info; a new incoming call has to bring it back.
        assertEquals(View.GONE, host.idle().findViewById(R.id.ez_mode_call_card_primary_info).getVisibility());
        host.telecom.placeIncomingCall("5550123", null, host.sim);
        assertEquals(View.VISIBLE, host.idle().findViewById(R.id.ez_mode_call_card_primary_info).getVisibility());
    }
}
