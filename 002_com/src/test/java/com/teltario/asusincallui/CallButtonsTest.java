/*
 * Answers, dials and merges calls through InCallHost, taps the in-call screen's grid buttons,
 * dialpad, overflow menu and dialogs as a user would, and checks call state, mute, audio route,
 * DTMF, recordings and launched intents read back from host.telecom, host.recorder and
 * host.otherAppsIntents. answer and connectedOutgoingCall bring a call to the connected screen.
 * gridButton finds a grid button by the id of the CallButtonEntry in its tag. tap and press act
 * only on shown views and then let pending work finish with host.idle. Each test gets a fresh host
 * with two contacts from setUp, which tearDown closes.
 */
package com.teltario.asusincallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.Settings;
import android.telecom.DisconnectCause;
import android.telecom.CallAudioState;
import android.telecom.VideoProfile;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teltario.asusincallui.component.SelectAudioBottomSheetDialogFragment;
import com.teltario.asusincallui.ivr.IvrDbHelper;
import com.teltario.asusincallui.translation.AsusTranslationFragment;
import com.teltario.asusincallui.widget.CallButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The call buttons and the dialpad, tapped as a user taps them on the in-call screen; what they
 * ask of Telecom is read back from its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallButtonsTest {

    /**
     * Each value must equal the getId of a CallButtonEntry the grid builds, or gridButton fails
     * its assertNotNull; CONTACTS is also used as a popup menu item id.
     */
    private static final int MUTE = 1, HOLD = 2, SWAP = 3, MERGE = 5, RECORD = 6, CONTACTS = 12, ADD_CALL = 4, AUTO_REDIAL = 9, VIDEO = 13, TRANSLATE = 14;

    private InCallHost host;

    @Before
    public void setUp() throws Exception {
        host = new InCallHost();
        host.contacts.addContact("Ann Smith", "5550100");
        host.contacts.addContact("Bob Jones", "5550199");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Places an incoming call, lets the answer screen appear, answers it through the host and
     * waits one second for the connected screen. Answering a second call this way leaves the first
     * one on hold, which swapButtonSwitchesActiveCall relies on.
     */
    private String answer(String number) {
        String id = host.telecom.placeIncomingCall(number, null, host.sim);
        host.idle();
        host.answerRingingCall();
        host.advance(1000);
        return id;
    }

    /**
     * Returns the first support fragment of the given class on the current activity, or null when
     * none is attached; tests use that null to assert a screen has gone. The cast requires
     * host.idle to return a FragmentActivity.
     */
    private <T extends Fragment> T fragment(Class<T> fragmentClass) {
        Activity activity = host.idle();
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragmentClass.cast(fragment);
            }
        }
        return null;
    }

    /** The button of the call-button grid for the given entry id. */
    private View gridButton(int entryId) {
        View found = findButton(fragment(AsusCallButtonFragment.class).getView(), entryId);
        assertNotNull("no call button " + entryId, found);
        return found;
    }

    /**
     * Depth-first search in child order: the first CallButton whose tag is a CallButtonEntry with
     * the given id wins, so with duplicate ids the earliest in layout order is returned. A branch
     * with no match yields null.
     */
    private static View findButton(View view, int entryId) {
        if (view instanceof CallButton && view.getTag() instanceof CallButtonEntry
                && ((CallButtonEntry) view.getTag()).getId() == entryId) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((ViewGroup) view).getChildAt(i), entryId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A tap reaches only a view that is shown and enabled. */
    private void tap(View view) {
        // Checking shown and enabled first keeps performClick from passing on a view a user could
        // not tap. performClick must also return true, which means a click listener ran.
        assertTrue("not shown: " + view, view.isShown());
        assertTrue("not enabled: " + view, view.isEnabled());
        assertTrue(view.performClick());
        host.idle();
    }

    /**
     * One "|"-joined string, so assertions can pass it as their failure message.
     */
    private String texts() {
        return String.join("|", InCallHost.texts(host.idle()));
    }

    @Test
    public void muteButtonMutesAndUnmutes() {
        answer("5550100");
        tap(gridButton(MUTE));
        assertTrue(host.telecom.isMuted());
        assertTrue(gridButton(MUTE).isSelected());
        tap(gridButton(MUTE));
        assertFalse(host.telecom.isMuted());
        assertFalse(gridButton(MUTE).isSelected());
    }

    @Test
    public void holdButtonHoldsAndResumes() {
        String id = answer("5550100");
        // The call goes from ACTIVE to HOLDING and back, and the button's selected state must
        // follow it both ways.
        tap(gridButton(HOLD));
        assertEquals(android.telecom.Call.STATE_HOLDING, host.telecom.getCall(id).state);
        assertTrue(gridButton(HOLD).isSelected());
        tap(gridButton(HOLD));
        assertEquals(android.telecom.Call.STATE_ACTIVE, host.telecom.getCall(id).state);
        assertFalse(gridButton(HOLD).isSelected());
    }

    @Test
    public void swapButtonSwitchesActiveCall() {
        String first = answer("5550100");
        String second = answer("5550199");
        // Answering the second call put the first on hold, so each SWAP tap exchanges which of the
        // two is active.
        assertEquals(android.telecom.Call.STATE_HOLDING, host.telecom.getCall(first).state);
        tap(gridButton(SWAP));
        assertEquals(android.telecom.Call.STATE_ACTIVE, host.telecom.getCall(first).state);
        assertEquals(android.telecom.Call.STATE_HOLDING, host.telecom.getCall(second).state);
        tap(gridButton(SWAP));
        assertEquals(android.telecom.Call.STATE_HOLDING, host.telecom.getCall(first).state);
        assertEquals(android.telecom.Call.STATE_ACTIVE, host.telecom.getCall(second).state);
    }

    @Test
    public void mergeButtonMakesConferenceWhoseChildrenShowOnCallCard() {
        String first = answer("5550100");
        String second = answer("5550199");
        tap(gridButton(MERGE));
        host.advance(1000);
        // The conference is one active row; its arrow shows the children, each with its separate button.
        String texts = texts();
        assertTrue(texts, texts.contains(host.application.getString(R.string.card_title_conf_call)));
        // Before expanding, neither Ann Smith's name nor the on-hold title may show, so both calls
        // appear only as the conference row.
        assertFalse(texts, texts.contains("Ann Smith") || texts.contains(host.application.getString(R.string.card_title_on_hold)));
        tap(host.idle().findViewById(R.id.conferenceExpandButton));
        texts = texts();
        assertTrue(texts, texts.contains("Ann Smith") && texts.contains("Bob Jones"));
        // findViewById returns the first separate button in the hierarchy, so which child is split
        // off depends on row order; the assertions below hold for either child.
        View separate = host.idle().findViewById(R.id.separate);
        tap(separate);
        // The separated call is active again, beside the other one, and the conference is gone.
        host.advance(3000);
        texts = texts();
        assertFalse(texts, texts.contains(host.application.getString(R.string.card_title_conf_call)));
        assertTrue(texts, texts.contains("Ann Smith") && texts.contains("Bob Jones"));
    }

    @Test
    public void thirdCallMergedJoinsTheConferenceWhichStaysActive() {
        answer("5550100");
        answer("5550199");
        tap(gridButton(MERGE));
        // The third call arrives beside the two-party conference; after the second MERGE there
        // must be no on-hold title and the HOLD button must be unselected.
        answer("5550142");
        tap(gridButton(MERGE));
        String texts = texts();
        assertTrue(texts, texts.contains(host.application.getString(R.string.card_title_conf_call)));
        assertFalse(texts, texts.contains(host.application.getString(R.string.card_title_on_hold)));
        assertFalse(gridButton(HOLD).isSelected());
    }

    @Test
    public void nextCallStartsUnmutedOnTheEarpiece() {
        String id = answer("5550100");
        // The first call is muted and on speaker when the far end hangs up, and ten seconds let it
        // leave the screen. The next call must still start unmuted, with AudioModeProvider
        // reporting the earpiece.
        tap(gridButton(MUTE));
        host.telecom.setAudioRoute(CallAudioState.ROUTE_SPEAKER, null);
        host.telecom.remoteDisconnect(id, new DisconnectCause(DisconnectCause.REMOTE));
        host.advance(10000);
        answer("5550199");
        assertFalse(gridButton(MUTE).isSelected());
        assertEquals(CallAudioState.ROUTE_EARPIECE, AudioModeProvider.getInstance().getAudioRoute());
    }

    @Test
    public void autoRedialRedialsBusyNumberUntilItsButtonTurnsItOff() {
        // Auto redial is turned on through its global setting before dialling, so the BUSY
        // disconnect below must show the redialing text.
        Settings.Global.putInt(host.application.getContentResolver(), "pref_auto_redial_type", 1);
        String id = host.telecom.placeOutgoingCall("5550100", host.sim);
        host.idle();
        host.telecom.remoteDisconnect(id, new DisconnectCause(DisconnectCause.BUSY));
        assertTrue(texts(), texts().contains(host.application.getString(R.string.auto_redial_redialing)));
        // The redial is taken to be the first call in Telecom's list. After AUTO_REDIAL is tapped,
        // a second BUSY must leave no calls at all and no screen ten seconds later.
        String redial = host.telecom.getCalls().get(0).id;
        tap(gridButton(AUTO_REDIAL));
        host.telecom.remoteDisconnect(redial, new DisconnectCause(DisconnectCause.BUSY));
        assertTrue(host.telecom.getCalls().isEmpty());
        assertNull(host.advance(10000));
    }

    @Test
    public void videoButtonAsksTheFarEndForVideoAndFollowsItsAnswer() {
        // Camera permission is granted so that only farEndAccepts decides the outcome: when it is
        // false the call stays audio-only with no video fragment, and when it is true the call
        // becomes bidirectional and the fragment appears.
        shadowOf(host.application).grantPermissions(android.Manifest.permission.CAMERA);
        String id = answer("5550100");
        host.telecom.getCall(id).videoProvider.farEndAccepts = false;
        tap(gridButton(VIDEO));
        host.advance(1000);
        assertEquals(VideoProfile.STATE_AUDIO_ONLY, host.telecom.getCall(id).videoState);
        assertNull(fragment(AsusVideoCallFragment.class));
        host.telecom.getCall(id).videoProvider.farEndAccepts = true;
        tap(gridButton(VIDEO));
        host.advance(1000);
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, host.telecom.getCall(id).videoState);
        assertNotNull(fragment(AsusVideoCallFragment.class));
    }

    @Test
    public void endingAConferenceChildLeavesTheOtherPartyOnScreen() {
        String first = answer("5550100");
        String second = answer("5550199");
        tap(gridButton(MERGE));
        // The conference is expanded and the first child disconnect button in the hierarchy is
        // tapped. Which child it ends is not fixed, so the expected survivor is worked out
        // afterwards.
        tap(host.advance(1000).findViewById(R.id.conferenceExpandButton));
        tap(host.idle().findViewById(R.id.disconnect));
        host.advance(10000);
        // The other party is the one call left, active, no longer a conference.
        String other = host.telecom.getCall(first) != null ? "Ann Smith" : "Bob Jones";
        String texts = texts();
        assertTrue(texts, texts.contains(other) && !texts.contains(other.equals("Ann Smith") ? "Bob Jones" : "Ann Smith"));
        assertFalse(texts, texts.contains(host.application.getString(R.string.card_title_conf_call))
                || texts.contains(host.application.getString(R.string.card_title_on_hold)));
    }

    @Test
    public void audioButtonOpensRouteSheetAndSpeakerIsChosen() {
        answer("5550100");
        // Bluetooth permission and a connected headset are set before the tap because, per the
        // comment below, the sheet opens only with a headset.
        shadowOf(host.application).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        host.telecom.setBluetoothConnected(true);
        // A video-capable phone has the audio button beside the grid; with a headset it opens the sheet.
        tap(host.idle().findViewById(R.id.audioButton));
        SelectAudioBottomSheetDialogFragment sheet = fragment(SelectAudioBottomSheetDialogFragment.class);
        assertNotNull(sheet);
        ListView list = sheet.getDialog().findViewById(R.id.select_audio_bottom_sheet_dialog_list);
        String speaker = host.application.getString(R.string.speaker);
        // Each row's text is compared with the speaker label. If none matches, position stays -1
        // and the next assertion fails; if several match, the last one wins.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            TextView text = item.findViewById(R.id.select_audio_bottom_sheet_dialog_list_item_text);
            if (speaker.equals(text.getText().toString())) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // The click passes the row's view with its position as both position and id, as a tap on
        // the list row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.idle();
        assertEquals(CallAudioState.ROUTE_SPEAKER, host.telecom.getAudioRoute());
    }

    @Test
    public void dialpadButtonShowsDialpadAndKeysSendDtmf() {
        String id = answer("5550100");
        tap(host.idle().findViewById(R.id.dialpadButton));
        AsusDialpadFragment dialpad = fragment(AsusDialpadFragment.class);
        assertNotNull(dialpad);
        assertTrue(dialpad.getView().isShown());
        // Keys are pressed with touch events rather than clicks. The three presses must leave
        // "12#" in the call's DTMF record and show the same string on screen.
        for (int key : new int[] {R.id.one, R.id.two, R.id.pound}) {
            press(dialpad.getView().findViewById(key));
        }
        assertEquals("12#", host.telecom.getCall(id).dtmf.toString());
        assertTrue(texts(), texts().contains("12#"));
    }

    @Test
    public void farEndHangUpWithDialpadOpenClosesTheScreen() {
        String id = answer("5550100");
        tap(host.idle().findViewById(R.id.dialpadButton));
        assertTrue(dialpadShown());
        // The far end hangs up while the dialpad is open. A null from advance means no activity
        // remains after ten seconds, and Telecom must no longer have the call.
        host.telecom.remoteDisconnect(id, new DisconnectCause(DisconnectCause.REMOTE));
        assertNull(host.advance(10000));
        assertNull(host.telecom.getCall(id));
    }

    @Test
    public void videoUpgradeEndsWhenFarEndGoesBackToVoice() {
        String id = answer("5550100");
        // farEndAccepts is not set here, yet the video fragment must show straight after the tap.
        // The far end going back to audio-only must remove it and bring back the call-button
        // fragment.
        tap(gridButton(VIDEO));
        assertNotNull(fragment(AsusVideoCallFragment.class));
        host.telecom.remoteSetVideoState(id, VideoProfile.STATE_AUDIO_ONLY);
        assertNull(fragment(AsusVideoCallFragment.class));
        assertNotNull(fragment(AsusCallButtonFragment.class));
    }

    @Test
    public void hardwareDigitKeysSendDtmfWhileDialpadShows() {
        String id = answer("5550100");
        tap(host.idle().findViewById(R.id.dialpadButton));
        Activity activity = host.idle();
        // A down and an up event for each key code go to the activity itself with no touch, and
        // together they must send "7#".
        for (int keyCode : new int[] {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_POUND}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
        host.idle();
        assertEquals("7#", host.telecom.getCall(id).dtmf.toString());
    }

    @Test
    public void translateButtonShowsBothSidesMessagesUntilStopped() throws Exception {
        answer("5550100");
        tap(gridButton(TRANSLATE));
        // The announcement goes out, then the service's messages are listened to.
        host.advance(11000);
        // The far end's line arrives after the wait; the phrases button opens the candidate list,
        // row 1 is chosen, and a second tap on the button closes the list. The screen must then
        // show both the far end's line and "Hello.".
        host.translation.farEndSays("Good morning");
        tap(host.idle().findViewById(R.id.translation_phrases_button));
        ListView phrases = host.idle().findViewById(R.id.translation_candidates);
        phrases.performItemClick(phrases.getAdapter().getView(1, null, phrases), 1, 1);
        tap(host.idle().findViewById(R.id.translation_phrases_button));
        String texts = texts();
        assertTrue(texts, texts.contains("Good morning") && texts.contains("Hello."));
        // Stopping must remove the translation fragment and show the TRANSLATE grid button again.
        tap(host.idle().findViewById(R.id.translation_stop_button));
        assertNull(fragment(AsusTranslationFragment.class));
        assertTrue(gridButton(TRANSLATE).isShown());
    }

    /**
     * Sends a down and an up at (1,1) in the key's own coordinates, 50 ms apart, directly to the
     * key rather than through performClick. Both events are recycled after dispatch because
     * MotionEvent.obtain takes them from a shared pool.
     */
    private void press(View key) {
        assertTrue(key.isShown());
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        key.dispatchTouchEvent(down);
        key.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        host.idle();
    }

    /**
     * False when the fragment is absent, has no view yet, or is attached but not shown.
     */
    private boolean dialpadShown() {
        AsusDialpadFragment dialpad = fragment(AsusDialpadFragment.class);
        return dialpad != null && dialpad.getView() != null && dialpad.getView().isShown();
    }

    /**
     * Asserts the dialpad is hidden while the call is still dialling, so a dialpad seen by later
     * checks must have opened when the far end answered. One second after the answer, the call is
     * connected.
     */
    private String connectedOutgoingCall(String number) {
        String id = host.telecom.placeOutgoingCall(number, host.sim);
        host.idle();
        assertFalse(dialpadShown());
        host.telecom.remoteAnswer(id);
        host.advance(1000);
        return id;
    }

    /** The numbers the user gave DTMF to, as the IVR list of the auto-display settings keeps them. */
    private int rememberedIvrNumbers(String number) {
        try (Cursor cursor = IvrDbHelper.getInstance(host.application).getReadableDatabase().query("numbers",
                new String[] {"number"}, "is_preload = 0 AND PHONE_NUMBERS_EQUAL(number, ?, 0)",
                new String[] {number}, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void numberGivenDtmfIsRememberedAsIvr() {
        connectedOutgoingCall("8005550177");
        // No row exists before any DTMF. After two key presses exactly one row must exist, so the
        // second digit does not add a duplicate.
        assertEquals(0, rememberedIvrNumbers("8005550177"));
        tap(host.idle().findViewById(R.id.dialpadButton));
        AsusDialpadFragment dialpad = fragment(AsusDialpadFragment.class);
        press(dialpad.getView().findViewById(R.id.one));
        press(dialpad.getView().findViewById(R.id.two));
        assertEquals(1, rememberedIvrNumbers("8005550177"));
    }

    @Test
    public void callToRememberedIvrNumberShowsDialpadByItself() {
        // The number is stored as plain digits but dialled with dashes, so the dialpad opening by
        // itself shows that the match ignores the formatting.
        IvrDbHelper.getInstance(host.application).asyncInsertNumberIfNotExist("8005550123", 0);
        connectedOutgoingCall("800-555-0123");
        assertTrue(dialpadShown());
    }

    @Test
    public void callToOtherNumberKeepsDialpadHidden() {
        IvrDbHelper.getInstance(host.application).asyncInsertNumberIfNotExist("8005550123", 0);
        connectedOutgoingCall("5550100");
        assertFalse(dialpadShown());
    }

    @Test
    public void emergencyCallShowsDialpadByItselfOnceConnected() {
        // No IVR row is stored for 911, so the dialpad must open only because the call is an
        // emergency call.
        connectedOutgoingCall("911");
        assertTrue(dialpadShown());
    }

    @Test
    public void recordButtonAsksConfirmationThenRecordsAndStops() throws Exception {
        answer("5550100");
        tap(gridButton(RECORD));
        // The latest dialog is the confirmation, and no recording may start until its positive
        // button is tapped. The recorded number is stripped of non-digits before comparison, so
        // its formatting does not matter.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(host.recorder.recordings.isEmpty());
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(confirm.isShowing());
        assertEquals("5550100", host.recorder.recordings.get(0).getString("number").replaceAll("[^0-9]", ""));
        // While recording, the button is selected and its label counts the recording's time.
        CallButton record = (CallButton) gridButton(RECORD);
        assertTrue(record.isSelected());
        // The label must be two digits, a colon and two digits, such as "00:03". Stopping must
        // clear the selection and restore the callRecordingOnscreenText label.
        assertTrue(record.getText().toString().matches("\\d\\d:\\d\\d"));
        tap(record);
        assertFalse(host.recorder.recording);
        assertFalse(record.isSelected());
        assertEquals(host.application.getString(R.string.callRecordingOnscreenText), record.getText());
    }

    @Test
    public void contactsButtonOpensDialersContacts() {
        answer("5550100");
        // Beside video calling and translation, Contacts is the overflow menu's.
        tap(host.idle().findViewById(R.id.buttonsMenu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        MenuItem item = menu.getMenu().findItem(CONTACTS);
        assertTrue(item.isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        host.idle();
        Intent intent = host.otherAppsIntents.get(host.otherAppsIntents.size() - 1);
        assertEquals(new ComponentName("com.teltario.dialer", "com.android.contacts.activities.MainDialtactsActivity"),
                intent.getComponent());
        assertTrue(intent.getBooleanExtra("from_in_call_screen", false));
    }

    @Test
    public void addCallButtonOpensDialerInAddCallMode() {
        answer("5550100");
        // The last launched intent must be ACTION_DIAL with add_call_mode set to true.
        tap(gridButton(ADD_CALL));
        host.idle();
        Intent intent = host.otherAppsIntents.get(host.otherAppsIntents.size() - 1);
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertTrue(intent.getBooleanExtra("add_call_mode", false));
    }

    @Test
    public void endAllFromOverflowMenuEndsEveryCall() {
        answer("5550100");
        answer("5550199");
        tap(host.idle().findViewById(R.id.buttonsMenu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        // The item with id 11 must exist and be enabled before its listener is called; afterwards
        // Telecom must hold no calls.
        MenuItem item = menu.getMenu().findItem(11);
        assertNotNull(item);
        assertTrue(item.isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        host.idle();
        assertTrue(host.telecom.getCalls().isEmpty());
    }
}
