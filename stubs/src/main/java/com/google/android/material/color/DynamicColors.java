// Stand-in: material 1.2.1, the material version whose resources aapt1 can compile, has no
// DynamicColors. The newer material versions that have it ship the dynamic colour overlay with
// resources aapt1 cannot compile, so this class stands in for the one member the app calls and
// applies no overlay, as the real class does where dynamic colour is not available.
package com.google.android.material.color;

import android.app.Activity;

public class DynamicColors {

    private DynamicColors() {}

    /** Applies no dynamic colour overlay: the activity keeps the theme it set. */
    public static void applyToActivityIfAvailable(Activity activity) {
    }
}
