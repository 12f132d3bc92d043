package com.teltario.commonresx.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

/**
 * The app bar of the big-title screens. The big title starts expanded only on a screen that is
 * tall enough; on a shorter one it starts collapsed.
 */
public class AsusResxAppBarLayout extends AppBarLayout {

    public AsusResxAppBarLayout(Context context) {
        this(context, null);
    }

    public AsusResxAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setExpanded(Utils.isScreenHeightLarge(new WeakReference<>(context)), false);
    }
}
