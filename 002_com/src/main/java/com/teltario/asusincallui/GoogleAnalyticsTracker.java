package com.teltario.asusincallui;

import android.content.Context;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends GoogleAnalyticsString events through the app's analytics service, which AnalyticsTracker
 * starts only when analytics is allowed. Until then nothing is sent.
 */
public class GoogleAnalyticsTracker {
    private static GoogleAnalyticsTracker instance;

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public void uploadGoogleEventToInCallUIReport(GoogleAnalyticsString event) {
        upload("InCallUI", event);
    }

    public void uploadGoogleEventToServiceReport(GoogleAnalyticsString event) {
        upload("Service", event);
    }

    /**
     * The event goes out named after its category, with the report, action, label and value.
     */
    private void upload(String report, GoogleAnalyticsString event) {
        if (!AppCenter.isConfigured()) {
            return;
        }
        Map<String, String> properties = new HashMap<>();
        properties.put("report", report);
        properties.put("action", event.Action);
        properties.put("label", event.Label);
        if (event.Value != null) {
            properties.put("value", String.valueOf(event.Value));
        }
        Log.verboseTagged("GoogleAnalyticsTracker", "upload: " + event.Category + " " + properties);
        Analytics.trackEvent(event.Category, properties);
    }
}
