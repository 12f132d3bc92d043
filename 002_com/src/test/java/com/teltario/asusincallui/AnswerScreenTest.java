/*
 * Drives ringing calls through InCallHost under Robolectric to check three answer-screen paths: a
 * recognised fingerprint answering on a locked phone, an upward pull on the ignore icon that
 * closes the screen while the call keeps ringing, and an audio route change while ringing that
 * changes the answer tip. Each test gets a fresh host with one contact from setUp, which tearDown
 * closes. A test places a call through host.telecom, lets pending work run with host.idle or
 * host.advance, and reads the result from the call's state or the texts on screen.
 */
package com.teltario.asusincallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The answer screen's ways to answer or leave a ringing call, beside the drag bar. */
@RunWith(RobolectricTestRunner.class)
public class AnswerScreenTest {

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

    @Test
    public void recognisedFingerAnswersOnLockedPhone() {
        // The fingerprint-answer setting, the fingerprint system feature, detected hardware and
        // one enrolled fingerprint are all set before the call is placed, because the test expects
        // the scan tip as soon as the answer screen shows.
        Settings.Global.putInt(host.application.getContentResolver(), "asus_fingerprint_id_answer_call", 1);
        shadowOf(host.application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprint = Shadow.extract(host.application.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        // The phone locks as its screen goes off.
        shadowOf(host.application.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        host.application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The returned call id is how the test reads the call's state back from host.telecom at
        // the end.
        String id = host.telecom.placeIncomingCall("5550100", null, host.sim);
        host.idle();
        // The scan starts a moment after the answer screen shows.
        String texts = String.join("|", InCallHost.texts(host.advance(1000)));
        assertTrue(texts, texts.contains(host.application.getString(R.string.fingerprint_unlock_tip_init)));
        // A successful scan reported by the fingerprint shadow is the only answer action in this
        // test, so an ACTIVE call afterwards shows that the fingerprint path answered it.
        fingerprint.authenticationSucceeds();
        host.idle();
        assertEquals(android.telecom.Call.STATE_ACTIVE, host.telecom.getCall(id).state);
    }

    @Test
    public void pullingIgnoreIconLeavesCallRingingWithoutScreen() {
        String id = host.telecom.placeIncomingCall("5550100", null, host.sim);
        Activity activity = host.idle();
        View icon = activity.findViewById(R.id.ignoreIncomingIcon);
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        // The icon's centre in window coordinates is its location in the window plus half its
        // size, the point where a finger would land.
        float x = at[0] + icon.getWidth() / 2f;
        float y = at[1] + icon.getHeight() / 2f;
        // The pull is 150 dp upward, converted to pixels by the display density; at density 2 the
        // finger ends 300 pixels above the centre.
        float pulled = y - 150 * activity.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        // Down, move and up share one downTime and are spaced 50 ms apart, so the activity sees
        // them as a single gesture.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x, pulled, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, pulled, 0));
        // A null from advance means no activity is shown a second later, while the call itself
        // must still be RINGING.
        assertNull(host.advance(1000));
        assertEquals(android.telecom.Call.STATE_RINGING, host.telecom.getCall(id).state);
    }

    @Test
    public void routeChangeWhileRingingChangesAnswerTarget() {
        host.telecom.placeIncomingCall("5550100", null, host.sim);
        host.idle();
        // The route changes only after the answer screen is up, so the hands-free tip has to come
        // from reacting to the change.
        host.telecom.setAudioRoute(CallAudioState.ROUTE_SPEAKER, null);
        String texts = String.join("|", InCallHost.texts(host.idle()));
        assertTrue(texts, texts.contains(host.application.getString(R.string.answer_call_tip_hands_free)));
    }
}
