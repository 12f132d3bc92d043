/*
 * Keeps a cached copy of the global "pref_auto_redial_type" setting, where 1 means on and any
 * other or missing value means off, and tells registered listeners when it changes. setUp must run
 * first: it stores the application context, reads the current value and registers a
 * ContentObserver, and tearDown reverses this and drops all listeners. toggle writes the opposite
 * value and shows a toast, after which the observer refreshes the cached flag and notifies
 * listeners. isSupported needs a write-secure-settings permission plus at least one receiver of a
 * phone auto-redial broadcast, probed once per process.
 */
package com.teltario.asusincallui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.teltario.asusincallui.util.PermissionsUtil;

import java.util.LinkedList;

/**
 * Responsible for managing Auto-Redial related settings and events
 */
public class AsusAutoRedialManager {

    public interface Listener {
        void onAutoRedialStateChanged(boolean enabled);
    }

    private static AsusAutoRedialManager instance = null;
    /**
     * -1 means not yet probed, 0 means no receiver and 1 means supported; being static, the result
     * outlives tearDown and setUp.
     */
    private static int telecomSupportState = -1;

    private ContentResolver contentResolver;
    private Context context;
    private boolean enabled;
    private LinkedList<Listener> listeners = new LinkedList<>();

    /**
     * new Handler() binds to the looper of the thread that first calls getInstance, so observer
     * callbacks run on that thread.
     */
    private ContentObserver settingsObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // After tearDown the resolver is null, so a late callback is ignored.
            if (contentResolver == null) {
                Log.warning(AsusAutoRedialManager.this, "onChange ContentResolver is null, return.");
                return;
            }
            // The value is re-read instead of being flipped, so the cached flag always matches the
            // stored setting.
            enabled = Settings.Global.getInt(contentResolver, "pref_auto_redial_type", 0) == 1;
            Log.verbose(AsusAutoRedialManager.this, "onChange mIsEnabled = "+enabled);
            for (Listener l : listeners) {
                l.onAutoRedialStateChanged(isEnabled());
            }
        }
    };

    public static synchronized AsusAutoRedialManager getInstance() {
        if (instance == null) {
            instance = new AsusAutoRedialManager();
        }
        return instance;
    }

    private boolean hasTelecomSupport() {
        if (telecomSupportState == -1) {
            // check whether any receiver handles the auto-redial broadcast
            Intent intent = new Intent("com.android.phone.AsusAutoRedialtoTelecom");
            // An empty receiver list marks auto-redial as unsupported for the rest of the process.
            boolean supported = !this.context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
            Log.debug(this, "hasTelecomSupport: " + supported);
            if (supported) {
                telecomSupportState = 1;
            } else {
                telecomSupportState = 0;
            }
        }
        return telecomSupportState == 1;
    }

    private void turnOff() {
        Log.verbose(this, "turnOff");
        // The cached flag is not changed here; it changes only when the observer reads the new
        // value back.
        Settings.Global.putInt(contentResolver, "pref_auto_redial_type", 0);
        InCallPresenter.getInstance().showToast(
                this.context.getString(R.string.auto_redial_toast_disabled));
    }

    private void turnOn() {
        Log.verbose(this, "turnOn");
        Settings.Global.putInt(contentResolver, "pref_auto_redial_type", 1);
        InCallPresenter.getInstance().showToast(
                this.context.getString(R.string.auto_redial_toast_enabled));

    }

    public void addListener(Listener listener) {
        // Null and duplicate listeners are ignored, and a new listener is told the current state
        // at once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            listener.onAutoRedialStateChanged(isEnabled());
        }
    }

    public void tearDown() {
        listeners.clear();
        if (contentResolver != null) {
            contentResolver.unregisterContentObserver(settingsObserver);
            contentResolver = null;
        }
        context = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSupported() {
        // Before setUp or after tearDown there is no context, so auto-redial reports as
        // unsupported.
        if (context == null) {
            Log.e(this, "isSupported: mContext = null");
            return false;
        }

        return PermissionsUtil.hasWriteSecureSettingsPermission(this.context) && hasTelecomSupport();
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setUp(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an Activity.
        this.context = context.getApplicationContext();
        contentResolver = this.context.getContentResolver();
        contentResolver.registerContentObserver(
                Settings.Global.getUriFor("pref_auto_redial_type"),
                false, settingsObserver);
        // The initial value is read here because the observer fires only on later changes.
        enabled = Settings.Global.getInt(contentResolver, "pref_auto_redial_type", 0) == 1;
        Log.verbose(this, "setUp mIsEnabled = "+enabled);
    }

    public void toggle() {
        // The decision uses the cached flag; for example, with the flag true this writes 0 and
        // shows the disabled toast, and the flag turns false once onChange runs.
        if (isEnabled()) {
            turnOff();
        } else {
            turnOn();
        }
    }

    private AsusAutoRedialManager() {
    }
}
