/*
 * Checks SecurityCheckManager.checkPermission against a binder caller set up in Robolectric
 * shadows. The caller helper makes the calling pid lead to one running process, that process's uid
 * lead to one package, and that package carry the given signatures, with the platform package
 * "android" installed as the reference. The tests expect acceptance when every signature of the
 * caller matches the platform's, and refusal for another key, a mix of keys, a pid with no running
 * process, or a null context.
 */
package com.teltario.socialnetwork;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SecurityCheckManagerTest {
    /**
     * PID and UID must match between the process entry and the uid-to-package mapping for the
     * chain to resolve.
     */
    private static final int PID = 4242;
    private static final int UID = 10042;
    /**
     * Fixed byte arrays, so PLATFORM and OTHER compare unequal and each compares equal to itself.
     */
    private static final Signature PLATFORM = new Signature(new byte[] {1, 2, 3});
    private static final Signature OTHER = new Signature(new byte[] {4, 5, 6});
    private final Context context = RuntimeEnvironment.getApplication();

    /** Installs the platform package and a binder caller, running as PID/UID, with these signatures. */
    private void caller(String packageName, Signature... signatures) {
        // Installed on every call, so each case has a platform signature to compare against.
        install("android", PLATFORM);
        install(packageName, signatures);
        shadowOf(context.getPackageManager()).setPackagesForUid(UID, packageName);
        RunningAppProcessInfo process = new RunningAppProcessInfo(packageName, PID, null);
        // The constructor takes only name, pid and package list, so the uid is set on the field
        // afterwards.
        process.uid = UID;
        // Replaces the whole process list, so a later call to caller in the same test drops the
        // earlier process.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        ShadowBinder.setCallingPid(PID);
    }

    private void install(String packageName, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signatures;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void callerSignedWithPlatformKeyIsAcceptedWhateverItsPackage() {
        caller("com.example.any", PLATFORM);
        assertTrue(SecurityCheckManager.checkPermission(context));
    }

    @Test
    public void refusesOtherKeyMixedKeysAndUnknownPid() {
        // Listed package, but its key matches neither the platform nor the listed fingerprint.
        caller("com.example.socialtest", OTHER);
        assertFalse(SecurityCheckManager.checkPermission(context));
        // First signature is the platform's, the second differs.
        caller("com.example.any", PLATFORM, OTHER);
        assertFalse(SecurityCheckManager.checkPermission(context));
        // A platform-signed package, but no running process has the calling pid.
        caller("com.example.any", PLATFORM);
        // Set after caller so the package and process stay in place while the calling pid no
        // longer matches any process.
        ShadowBinder.setCallingPid(PID + 1);
        assertFalse(SecurityCheckManager.checkPermission(context));
        assertFalse(SecurityCheckManager.checkPermission(null));
    }
}
