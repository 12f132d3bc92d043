package com.teltario.commonresx.widget;

import android.content.Context;

import com.teltario.commonresx.R;

import java.lang.ref.WeakReference;

public class Utils {
    // Compares the screen height in dp with the dimension resource converted to dp.
    protected static boolean isScreenHeightLarge(WeakReference<Context> context) {
        // getDimension returns pixels, so dividing by density gives dp: 1200 px at density 2.0 is
        // 600 dp. An equal height counts as not large.
        return context.get().getResources().getConfiguration().screenHeightDp > context.get().getResources().getDimension(R.dimen.screen_height_limit) / context.get().getResources().getDisplayMetrics().density;
    }
}
