/*
 * Runs the watch's call log activity and the phone side served through InCallHost in one
 * Robolectric process. It checks the log shown, paging, the countdown before a call, and which SIM
 * the call goes out on. Entries go into the host's call log before the watch opens. openWatch
 * builds MainActivity and waits until its data view shows, because the Data Layer delivers on
 * another thread. Outgoing calls are the ACTION_CALL intents the application started, gathered
 * across polls into started. tearDown assumes openWatch ran, since it takes the watch down before
 * closing the host.
 */
package com.teltario.asusincallui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.support.wearable.view.WearableListView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The watch's call log app and the phone's Data Layer service that serves it. */
@RunWith(RobolectricTestRunner.class)
public class WearTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private InCallHost host;
    /**
     * Set by openWatch and used by tearDown to pause, stop and destroy the watch activity.
     */
    private ActivityController<MainActivity> watch;
    /**
     * Every started activity seen so far; getNextStartedActivity hands out each intent once, so
     * intents are kept here between polls.
     */
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new InCallHost();
    }

    @After
    public void tearDown() {
        watch.pause().stop().destroy();
        host.close();
    }

    /**
     * Each entry is a US number on phone account id "2", the id that the SIM test expects the call
     * to go out on.
     */
    private void addCall(String name, String number, long date) {
        ContentValues values = new ContentValues();
        values.put(Calls.CACHED_NAME, name);
        values.put(Calls.NUMBER, number);
        values.put(Calls.COUNTRY_ISO, "US");
        values.put(Calls.DATE, date);
        values.put(Calls.PHONE_ACCOUNT_ID, "2");
        host.callLog.addCall(values);
    }

    /** Polls the main looper until the Data Layer's thread has delivered. */
    private void await(BooleanSupplier done) {
        // Up to 300 rounds of 20 ms of looper time plus a 5 ms real pause, about 1.5 s in all,
        // give the other thread time to deliver. The final assert fails the test if it never did.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            LockSupport.parkNanos(5_000_000);
        }
        assertTrue(done.getAsBoolean());
    }

    private WearableListView openWatch() {
        watch = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> watch.get().findViewById(R.id.activity_main_showing_data).isShown());
        // 100 ms more of looper time runs what was posted after the data view appeared.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return watch.get().findViewById(R.id.fragment_call_log_wearable_list_view);
    }

    private String texts() {
        return String.join("|", InCallHost.texts(watch.get()));
    }

    /**
     * Drains newly started intents into started and returns only the ACTION_CALL ones, in the
     * order they started.
     */
    private List<Intent> calls() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        List<Intent> calls = new ArrayList<>(started);
        calls.removeIf(intent -> !Intent.ACTION_CALL.equals(intent.getAction()));
        return calls;
    }

    private void tap(View view) {
        // A frame passes first, so the view is laid out where it shows.
        ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates: its left plus half its width, and its top plus
        // half its height.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP at the same point and time, dispatched from the decor view, make one
        // tap that reaches the view the way a touch would.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            watch.get().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void watchShowsPhonesCallLogWithRepeatedCallsMerged() {
        // The two calls from Ann Smith merge into one row, Ann Smith (2), and the unnamed number
        // is the second row, so 2 rows. Formatting is stripped from the texts before the number is
        // searched.
        addCall("Ann Smith", "5550100", 3000);
        addCall("Ann Smith", "5550100", 2000);
        addCall(null, "5550123", 1000);
        WearableListView list = openWatch();
        assertFalse(watch.get().findViewById(R.id.activity_main_loading).isShown());
        String texts = texts();
        assertTrue(texts, texts.contains("Ann Smith (2)"));
        assertTrue(texts, texts.replaceAll("[^0-9|]", "").contains("5550123"));
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void scrollingToTheEndLoadsMore() {
        // 35 distinct callers, numbers 5550110 to 5550144, with dates falling from 100000 to
        // 99966.
        for (int i = 0; i < 35; i++) {
            addCall("Caller " + i, "55501" + (10 + i), 100000 - i);
        }
        WearableListView list = openWatch();
        // 31 items at first. Scrolling to position 30, the last item, must load the rest, up to
        // 35.
        assertEquals(31, list.getAdapter().getItemCount());
        list.scrollToPosition(30);
        await(() -> list.getAdapter().getItemCount() == 35);
        list.scrollToPosition(34);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(texts(), texts().contains("Caller 34"));
    }

    @Test
    public void choosingAnEntryPlacesTheCallOnThePhoneAfterTheCountdown() {
        addCall("Ann Smith", "5550100", 2000);
        WearableListView list = openWatch();
        // Choosing an entry shows the confirmation with the caller's name; 3000 ms of looper time
        // lets the countdown run out.
        tap(list.getChildAt(0));
        assertTrue(watch.get().findViewById(R.id.activity_main_confirmation).isShown());
        assertTrue(texts(), texts().contains("Ann Smith"));
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        await(() -> calls().size() == 1);
        // The phone starts one call to tel:5550100, and the watch goes back to its list.
        assertEquals(Uri.parse("tel:5550100"), calls().get(0).getData());
        assertTrue(watch.get().findViewById(R.id.activity_main_showing_data).isShown());
    }

    @Test
    public void tappingTheCountdownCancelsTheCall() {
        addCall("Ann Smith", "5550100", 2000);
        WearableListView list = openWatch();
        tap(list.getChildAt(0));
        // Tapping the countdown cancels it, and the list shows again even after 5000 ms.
        tap(watch.get().findViewById(R.id.activity_main_confirmation_timer));
        ShadowLooper.idleMainLooper(5000, TimeUnit.MILLISECONDS);
        assertTrue(watch.get().findViewById(R.id.activity_main_showing_data).isShown());
        // Chosen again and let run: the Data Layer keeps order, so a cancelled call would come first.
        tap(list.getChildAt(0));
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        await(() -> !calls().isEmpty());
        // Only the second choice reaches the phone.
        assertEquals(1, calls().size());
    }

    @Test
    public void callGoesOutOnTheEntrysSimWhenSetToReplyFromIt() {
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        PhoneAccountHandle sim2 = null;
        // Registers and enables SIM accounts "1" and "2"; the loop leaves sim2 holding account
        // "2", the id addCall gives each entry.
        for (String id : new String[] {"1", "2"}) {
            sim2 = new PhoneAccountHandle(new ComponentName("com.android.phone", "Sim"), id);
            telecom.registerPhoneAccount(PhoneAccount.builder(sim2, "SIM " + id)
                    .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            shadowOf(telecom).enablePhoneAccount(sim2, true);
        }
        // Setting 1 makes the call go out on the entry's own account, which arrives as
        // EXTRA_PHONE_ACCOUNT_HANDLE.
        Settings.Global.putInt(app.getContentResolver(), "REPLY_FROM_CALL_LOG_TYPE", 1);
        addCall("Ann Smith", "5550100", 2000);
        tap(openWatch().getChildAt(0));
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        await(() -> !calls().isEmpty());
        assertEquals(sim2, calls().get(0).getParcelableExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }
}
