/*
 * Answers two-way video calls through InCallHost and taps the video call screen as a user would.
 * It then reads back what the call asked of Telecom: video state, camera id, preview and display
 * surfaces, mute, and the reply to an upgrade request. answerVideo grants the camera before
 * answering, while answerVideoWithoutCamera does not. fragment looks for a fragment of a given
 * class on the activity idle returns, view looks up a view in the video call fragment, and tap
 * checks that a view is visible and usable before clicking it and idling.
 */
package com.teltario.asusincallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telecom.VideoProfile;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The video call screen, tapped as a user taps it; what it asks of Telecom is read back. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    /**
     * Built anew with one contact for every test and closed in tearDown.
     */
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

    private String answerVideo(String number) {
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA);
        return answerVideoWithoutCamera(number);
    }

    /**
     * Places a bidirectional call and answers it with video as a swipe. Advancing 1000 ms lets the
     * answer and the switch to the video screen take effect; returns the Telecom call id.
     */
    private String answerVideoWithoutCamera(String number) {
        String id = host.telecom.placeIncomingCall(number, null, host.sim, VideoProfile.STATE_BIDIRECTIONAL);
        host.idle();
        InCallPresenter.getInstance().getIncomingCallController().answerIncomingCall(
                VideoProfile.STATE_BIDIRECTIONAL, IncomingCallController.ActionSource.SWIPE, false);
        host.advance(1000);
        return id;
    }

    /**
     * Returns the first fragment of the class among the activity's fragments, or null. It casts
     * what idle returns, so it only works while a FragmentActivity is shown.
     */
    private <T extends Fragment> T fragment(Class<T> fragmentClass) {
        FragmentActivity activity = (FragmentActivity) host.idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragmentClass.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Fails at once if the id is missing from the video call fragment's views.
     */
    private View view(int id) {
        View view = fragment(AsusVideoCallFragment.class).getView().findViewById(id);
        assertNotNull(view);
        return view;
    }

    /**
     * A hidden or disabled button fails here instead of passing through its click listener alone.
     * performClick must report that a listener ran.
     */
    private void tap(View view) {
        assertTrue("not shown: " + view, view.isShown());
        assertTrue("not enabled: " + view, view.isEnabled());
        assertTrue(view.performClick());
        host.idle();
    }

    @Test
    public void bidirectionalCallShowsVideoScreen() {
        String id = answerVideo("5550100");
        // Answering with video leaves the Telecom call bidirectional.
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, host.telecom.getCall(id).videoState);
        AsusVideoCallFragment video = fragment(AsusVideoCallFragment.class);
        assertNotNull(video);
        assertTrue(video.getView().isShown());
        assertTrue(view(R.id.videocall_video_remote).isShown());
        assertTrue(view(R.id.videocall_video_preview).isShown());
        // The far end's picture goes to the shown surface.
        assertNotNull(host.telecom.getCall(id).videoProvider.displaySurface);
    }

    @Test
    public void swapButtonHiddenWithOneCall() {
        answerVideo("5550100");
        // With a single call there is nothing to swap to, so the swap button stays hidden.
        assertFalse(view(R.id.video_swap_call_btn_container).isShown());
    }

    @Test
    public void switchCameraButtonTogglesFacing() {
        String id = answerVideo("5550100");
        // The screen checks the camera permission 2 s after it shows, then films with the front
        // camera ("1" of the host's phone; its back camera is "0") into the preview.
        host.advance(2000);
        assertEquals("1", host.telecom.getCall(id).videoProvider.cameraId);
        assertNotNull(host.telecom.getCall(id).videoProvider.previewSurface);
        // Each tap swaps the camera, from "1" to "0" and back.
        tap(view(R.id.video_switch_camera_btn_container));
        assertEquals("0", host.telecom.getCall(id).videoProvider.cameraId);
        tap(view(R.id.video_switch_camera_btn_container));
        assertEquals("1", host.telecom.getCall(id).videoProvider.cameraId);
    }

    @Test
    public void cameraOffButtonStopsAndRestartsOurVideo() {
        String id = answerVideo("5550100");
        host.advance(2000);
        // After 3000 ms the camera id is cleared and the TX bit of the video state is 0, so only
        // receiving remains. Turning off our own camera must not show the far end's video-off
        // text.
        tap(view(R.id.video_camera_off_btn_container));
        host.advance(3000);
        assertNull(host.telecom.getCall(id).videoProvider.cameraId);
        assertEquals(0, host.telecom.getCall(id).videoState & VideoProfile.STATE_TX_ENABLED);
        assertFalse(InCallHost.texts(host.idle()).contains(
                host.application.getString(R.string.videocall_remote_video_off)));
        // A second tap restores a camera and the full bidirectional state.
        tap(view(R.id.video_camera_off_btn_container));
        host.advance(3000);
        assertNotNull(host.telecom.getCall(id).videoProvider.cameraId);
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, host.telecom.getCall(id).videoState);
    }

    @Test
    public void muteButtonMutesAndUnmutes() {
        answerVideo("5550100");
        // The button's selected state follows Telecom's mute, on the first tap and off the second.
        tap(view(R.id.video_mute_btn_container));
        assertTrue(host.telecom.isMuted());
        assertTrue(view(R.id.video_mute_btn_container).isSelected());
        tap(view(R.id.video_mute_btn_container));
        assertFalse(host.telecom.isMuted());
        assertFalse(view(R.id.video_mute_btn_container).isSelected());
    }

    @Test
    public void surfaceTapTogglesFullScreen() {
        answerVideo("5550100");
        // Tapping the far end's picture enters full screen; tapping again leaves it and shows the
        // controls again.
        tap(view(R.id.videocall_video_remote));
        assertTrue(InCallPresenter.getInstance().isFullScreen());
        tap(view(R.id.videocall_video_remote));
        assertFalse(InCallPresenter.getInstance().isFullScreen());
        assertTrue(view(R.id.video_mute_btn_container).isShown());
    }

    @Test
    public void cameraButtonWithoutPermissionAsksForIt() {
        answerVideoWithoutCamera("5550100");
        FragmentActivity activity = (FragmentActivity) host.idle();
        // Without the camera permission, nothing is requested until the camera button is tapped;
        // then CAMERA comes first in the request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        tap(view(R.id.video_camera_off_btn_container));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
    }
    @Test
    public void farEndsVideoRequestIsAskedAndAccepted() throws Exception {
        // Answered as audio; the far end then asks to go bidirectional, and the screen shows the
        // upgrade request.
        String id = host.telecom.placeIncomingCall("5550100", null, host.sim);
        host.idle();
        host.answerRingingCall();
        host.idle();
        host.telecom.getCall(id).videoProvider.requestVideo(VideoProfile.STATE_BIDIRECTIONAL);
        assertNotNull(fragment(AsusVideoCallUpgradeRequestFragment.class));
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL,
                host.telecom.getCall(id).videoProvider.response.getVideoState());
        assertNotNull(fragment(AsusVideoCallFragment.class));
    }
}
