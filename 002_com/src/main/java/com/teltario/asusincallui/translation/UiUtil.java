package com.teltario.asusincallui.translation;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * View helpers shared by the call screens.
 */
public class UiUtil {

    private UiUtil() {
    }

    /**
     * Enables or disables the view and everything inside it, so the children's state colors
     * follow.
     */
    public static void setViewEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setViewEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * A one-line label whose text too long for it scrolls as a marquee.
     */
    public static void setupTextView(TextView textView) {
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(-1);
        textView.setSelected(true);
    }
}
