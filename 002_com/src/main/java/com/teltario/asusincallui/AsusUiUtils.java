/*
 * Reads bar heights in pixels from platform resources. The status bar height comes from a
 * framework dimen looked up by name and applies only to the default display. The action bar height
 * comes from the theme's actionBarSize attribute. The two methods share no state.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class AsusUiUtils {
    private static final String TAG = "AsusUiUtils";

    /** Returns the status bar height in pixels, or 0 when not on the default display. */
    public static int getStatusBarHeight(Context context) {
        Log.debugTagged(TAG, "getStatusBarHeight()");
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int h = 0;
        // A null default display is treated like the default display, so the height is still
        // looked up.
        if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            Resources res = context.getResources();
            int resId = res.getIdentifier("status_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the name is not found, which leaves h at 0.
            if (resId > 0) {
                h = res.getDimensionPixelSize(resId);
            }
            Log.debugTagged(TAG, "getStatusBarHeight(), h = " + h);
        } else {
            // not the default display, return 0.
            Log.debugTagged(TAG, "getStatusBarHeight(), defaultDisplay.getDisplayId() != Display.DEFAULT_DISPLAY");
        }
        return h;
    }

    /**
     * Resolves android.R.attr.actionBarSize against the base context's theme, then reads the
     * resource it points to through the wrapper's resources as a whole pixel size.
     */
    public static int getActionBarHeight(ContextWrapper contextWrapper) {
        Log.debugTagged(TAG, "getActionBarHeight()");
        int h = 0;
        TypedValue tv = new TypedValue();
        contextWrapper.getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        h = contextWrapper.getResources().getDimensionPixelSize(tv.resourceId);
        Log.debugTagged(TAG, "getActionBarHeight(), h = " + h);
        return h;
    }
}
