package com.teltario.commonresx;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;

/**
 * Reads the light or dark mode of the system and colors of the library's themes.
 */
public class AsusResxTheme {

    private AsusResxTheme() {
    }

    /**
     * True unless the system is in night (dark) mode.
     */
    public static boolean isLightMode(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode != Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The color that the given theme gives the attribute; 0 when the theme gives none.
     */
    public static int getThemeColor(Context context, int themeResId, int attrResId) {
        TypedArray typedArray = context.obtainStyledAttributes(themeResId, new int[]{attrResId});
        try {
            return typedArray.getColor(0, 0);
        } finally {
            typedArray.recycle();
        }
    }
}
