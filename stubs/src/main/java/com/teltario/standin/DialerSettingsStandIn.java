package com.teltario.standin;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the dialer's settings provider (authority
 * com.teltario.dialer.asusdialersetting.provider, in the dialer app com.teltario.dialer). It keeps
 * what the in-call app copies to it through call: the settings it sends all at once or one by one,
 * and its IVR numbers, whole or one added or removed; it answers whether the user allowed
 * analytics with allowAnalytics.
 */
public class DialerSettingsStandIn extends ReadOnlyProvider {

    /** The settings copied from the in-call app, by key. */
    public final Map<String, Object> settings = new ConcurrentHashMap<>();
    /** The IVR numbers copied from the in-call app. */
    public final List<String> ivrNumbers = new ArrayList<>();
    /** The user's answer to the dialer's analytics question. */
    public volatile boolean allowAnalytics;

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("is_user_allow_analytic".equals(method)) {
            result.putBoolean("is_user_allow_analytic", allowAnalytics);
        } else if ("send_all_prefs".equals(method)) {
            for (String key : extras.keySet()) {
                settings.put(key, extras.get(key));
            }
        } else if (!"send_single_data".equals(method)) {
            return null;
        } else if (!"ivr_number_list".equals(extras.getString("shared_prefs_key"))) {
            settings.put(extras.getString("shared_prefs_key"), extras.get("shared_prefs_value"));
        } else if (!extras.getBoolean("ivr_number_list_is_update_one_number")) {
            ivrNumbers.clear();
            ivrNumbers.addAll(extras.getStringArrayList("ivr_number_list_number"));
        } else if (extras.getBoolean("ivr_number_list_is_add_new_one")) {
            ivrNumbers.add(extras.getString("ivr_number_list_number"));
        } else {
            ivrNumbers.remove(extras.getString("ivr_number_list_number"));
        }
        result.putBoolean("dialer_copy_data_result", true);
        return result;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }
}
