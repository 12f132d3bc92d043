package com.teltario.commonresx;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Theme ids of the library and the set-up of windows, system bars and lists for them.
 */
public class AsusResxUtils {

    private AsusResxUtils() {
    }

    /**
     * The theme for the system's current light or dark mode.
     */
    public static int getThemeResId(Context context) {
        return getThemeResId(context, AsusResxTheme.isLightMode(context));
    }

    public static int getThemeResId(Context context, boolean isLightMode) {
        return isLightMode ? R.style.Theme_AsusResx_Light : R.style.Theme_AsusResx;
    }

    /**
     * Status and navigation bar icons dark on a light theme and light on a dark one.
     */
    public static void applySystemBarStyle(Activity activity, boolean isLightMode) {
        View decorView = activity.getWindow().getDecorView();
        int lightBarFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        int visibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(isLightMode
                ? visibility | lightBarFlags : visibility & ~lightBarFlags);
    }

    /**
     * The navigation bar in the given color, with dark icons when the color is light.
     */
    public static void applyNavigationBarColor(Activity activity, int color) {
        applyNavigationBarColor(activity, ColorUtils.calculateLuminance(color) > 0.5, color);
    }

    public static void applyNavigationBarColor(Activity activity, boolean isLightMode, int color) {
        Window window = activity.getWindow();
        window.setNavigationBarColor(color);
        View decorView = window.getDecorView();
        int visibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(isLightMode
                ? visibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                : visibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    /**
     * The navigation bar in the color the library's theme gives it.
     */
    public static void applyDefaultNavigationBarColor(Activity activity, boolean isLightMode) {
        int color = AsusResxTheme.getThemeColor(activity, getThemeResId(activity, isLightMode),
                android.R.attr.navigationBarColor);
        applyNavigationBarColor(activity, isLightMode, color);
    }

    /**
     * Lets a list scroll the collapsing app bar above it.
     */
    public static void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setNestedScrollingEnabled(true);
    }

    /**
     * Sets up the list of a preference fragment shown below the collapsing app bar.
     */
    public static void setupFragmentView(Fragment fragment, View view) {
        if (fragment instanceof PreferenceFragmentCompat) {
            setupRecyclerView(((PreferenceFragmentCompat) fragment).getListView());
        }
    }
}
