package com.teltario.asusincallui;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric, the way README's start command runs it: an incoming call
 * from -Dnumber (with -Dname held by the contacts stand-in) that is answered and then hung up by
 * the far end, in easy mode with -Deasymode=true; or, with -Dactivity, the named activity. Each
 * screen shown is written to target/start as a PNG, and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStart {

    private final File out = new File("target/start");
    private int shot;

    @Test
    public void start() throws Exception {
        InCallHost host = new InCallHost();
        host.setEasyMode(Boolean.getBoolean("easymode"));
        String activity = System.getProperty("activity", "");
        if (!activity.isEmpty()) {
            show(host.open(Class.forName(activity).asSubclass(Activity.class)), "activity");
            host.close();
            return;
        }
        String number = System.getProperty("number", "+15550100");
        String name = System.getProperty("name", "");
        if (!name.isEmpty()) {
            host.contacts.addContact(name, number);
        }
        String callId = host.telecom.placeIncomingCall(number, null, host.sim);
        show(host.idle(), "incoming");
        host.answerRingingCall();
        // The call card's timer counts the wall clock.
        Thread.sleep(2000);
        show(host.advance(2000), "active");
        host.telecom.remoteDisconnect(callId, new android.telecom.DisconnectCause(
                android.telecom.DisconnectCause.REMOTE));
        show(host.advance(5000), "ended");
        host.close();
    }

    private void show(Activity activity, String name) throws Exception {
        String file = String.format("%02d-%s.png", ++shot, name);
        if (activity == null) {
            System.out.println("[" + name + "] no screen is shown");
            return;
        }
        InCallHost.screenshot(activity, new File(out, file));
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + " -> target/start/"
                + file + "\n  texts: " + InCallHost.texts(activity));
    }
}
