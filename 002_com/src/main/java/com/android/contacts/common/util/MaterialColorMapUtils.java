package com.android.contacts.common.util;

import android.content.res.Resources;
import android.graphics.Color;

/**
 * Maps a color to the pair of colors a screen is themed with: the primary color and a darker
 * secondary one.
 */
public class MaterialColorMapUtils {
    /** The secondary color keeps this share of the primary color's brightness. */
    private static final float SECONDARY_BRIGHTNESS = 0.8f;

    public MaterialColorMapUtils(Resources resources) {
    }

    public static class MaterialPalette {
        public final int mPrimaryColor;
        public final int mSecondaryColor;

        public MaterialPalette(int primaryColor, int secondaryColor) {
            mPrimaryColor = primaryColor;
            mSecondaryColor = secondaryColor;
        }
    }

    /**
     * The color itself as the primary color, and the same hue darker as the secondary one.
     */
    public MaterialPalette getPalette(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= SECONDARY_BRIGHTNESS;
        return new MaterialPalette(color, Color.HSVToColor(Color.alpha(color), hsv));
    }
}
