/*
 * Formats a duration in milliseconds as localized hour, minute and second phrases taken from
 * plural resources and joined by spaces.
 */
package com.teltario.asusincallui.util;

import android.content.Context;
import android.content.res.Resources;

import com.teltario.asusincallui.R;

public class TimeUtil {
    public static String formatDuration(Context context, long millis) {
        Resources resource;
        int hours;
        int minutes;
        int seconds;
        // Milliseconds are truncated to whole seconds, then hours and minutes are split off in
        // turn. For example, 3,725,000 ms gives 3725 s, then 1 hour with 125 s left, then 2
        // minutes with 5 s left.
        seconds = (int) (millis / 1000L);
        minutes = 0;
        hours = 0;
        if (seconds >= 3600) {
            hours = seconds / 3600;
            seconds -= 3600 * hours;
        }
        if (seconds >= 60) {
            minutes = seconds / 60;
            seconds -= 60 * minutes;
        }
        resource = context.getResources();
        StringBuilder sb = new StringBuilder();
        try {
            // Zero parts are omitted, and a space is added only after an earlier part. Under one
            // second, or a negative value, yields an empty string, and 120,000 ms yields only the
            // minutes phrase.
            if (hours > 0) {
                sb.append(resource.getQuantityString(R.plurals.duration_hours, hours, new Object[] {
                    Integer.valueOf(hours)
                }));
            }
            if (minutes > 0) {
                if (hours > 0) {
                    sb.append(' ');
                }
                sb.append(resource.getQuantityString(R.plurals.duration_minutes, minutes, new Object[] {
                    Integer.valueOf(minutes)
                }));
            }
            if (seconds > 0) {
                if (hours > 0 || minutes > 0) {
                    sb.append(' ');
                }
                sb.append(resource.getQuantityString(R.plurals.duration_seconds, seconds, new Object[] {
                    Integer.valueOf(seconds)
                }));
            }
            return sb.toString();
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
