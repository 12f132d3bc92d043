/*
 * Abstract activity base that sets up window style and theme from a lazily created theme state
 * before subclasses build their layout. onCreate drops an intent whose extras throw when read,
 * records the orientation and applies the fullscreen rule. It then stacks the base theme, dynamic
 * colors and style overlays, and colors the system bars and decor background for light or dark
 * mode. The activity registers as a theme listener in onCreate and unregisters in onDestroy; a
 * theme change recreates it so onCreate runs again. Fullscreen is recomputed on configuration and
 * multi-window changes.
 */
package com.teltario.asusincallui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.teltario.asusincallui.externalstate.ContactsThemeState;
import com.teltario.asusincallui.externalstate.ThemeState;
import com.teltario.commonresx.AsusResxUtils;
import com.google.android.material.color.DynamicColors;

public abstract class BaseActivity extends AppCompatActivity implements ThemeState.Listener{

    /**
     * Assigned only in onCreate, so a configuration change delivered to onConfigurationChanged
     * reuses the orientation captured at creation.
     */
    private boolean isLandscape = false;

    private ThemeState themeState = null;

    private int getActionBarTheme(boolean isLightMode) {
        return isLightMode ? R.style.ThemePart_InCallSetting_ActionBar_Light
                : R.style.ThemePart_InCallSetting_ActionBar;
    }

    private boolean isValidIntent() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                // Touch the extras so that a malformed intent throws here
                intent.hasExtra("Check Attacking");
            }
            return true;
        } catch(Exception e) {
            Log.warning(this, "isValidIntent=false, " + e.getMessage());
            return false;
        }
    }

    private void updateFullscreenFlag() {
        // Fullscreen only when landscape and not in multi-window; for example, landscape
        // split-screen clears the flag and portrait never sets it.
        final boolean isFullscreen = isLandscape && !isInMultiWindowMode();
        final Window window = getWindow();

        if (isFullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }

    /**
     * Gets theme resource ID.
     * @return ID of resource style.
     */
    protected int getThemeResId2() {
        return AsusResxUtils.getThemeResId(this, getThemeState().isLightMode());
    }

    /**
     * Creates the state on first use, so every read in onCreate and onDestroy shares one instance
     * and one listener registration.
     */
    protected ThemeState getThemeState() {
        if (themeState == null) {
            themeState = createThemeState();
        }
        return themeState;
    }

    /**
     * Create new instance of {@link ThemeState}.
     * @return new instance of {@link ThemeState}
     */
    protected ThemeState createThemeState() {
        // Called once, from getThemeState; subclasses may override it to supply a different state.
        return new ContactsThemeState(this);
    }

    @Override
    public void onThemeChanged() {
        recreate();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateFullscreenFlag();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is installed, hence before
        // super.onCreate.
        supportRequestWindowFeature(1);
        super.onCreate(savedInstanceState);

        if (!isValidIntent()) {
            // An intent whose extras failed to read is replaced, so later getIntent calls return
            // null instead of throwing again.
            setIntent(null);
        }

        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        Log.verbose(this, "Landscape=" + isLandscape + ", Theme=" + getThemeState());
        updateFullscreenFlag();

        // The base theme comes first; the applyStyle calls below overlay it with force set, so
        // their attributes win.
        setTheme(getThemeResId2());
        // Apply dynamic colors to activity before setting up theme
        DynamicColors.applyToActivityIfAvailable(this);
        getTheme().applyStyle(R.style.ThemePart_DisablePreview, true);
        getTheme().applyStyle(getActionBarTheme(getThemeState().isLightMode()), true);
        AsusResxUtils.applySystemBarStyle(this, getThemeState().isLightMode());
        // In dark mode the decor background and navigation bar take the theme state's background
        // color; otherwise the default navigation bar color for the light flag is used.
        if (getThemeState().isDarkMode()) {
            getWindow().getDecorView().setBackgroundTintList(getThemeState().getBackgroundColorList());
            AsusResxUtils.applyNavigationBarColor(this, getThemeState().getBackgroundColor());
        } else {
            AsusResxUtils.applyDefaultNavigationBarColor(this, getThemeState().isLightMode());
        }

        // Paired with removeListener in onDestroy; onThemeChanged then recreates the activity.
        getThemeState().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getThemeState().removeListener(this);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        updateFullscreenFlag();
    }
}
