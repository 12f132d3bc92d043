package com.teltario.asusincallui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image inside the largest circle that fits its bounds. The
 * background is drawn as it is, so a ring drawable set as background stays around the photo.
 */
public class CircleImageView extends ImageView {

    private final Path circlePath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        circlePath.reset();
        circlePath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int saveCount = canvas.save();
        canvas.clipPath(circlePath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
