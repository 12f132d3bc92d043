/*
 * Loads an image from a content URI, scaled down so neither side exceeds 2048 pixels, and cuts a
 * bitmap into a circle of a requested size. getBitmapFromUri opens the URI twice. A bounds-only
 * pass supplies the width and height to getSampleSize, and a second pass decodes the pixels with
 * the power-of-two factor it returns. getCircularBitmap first paints an opaque oval, then draws a
 * centered crop of the source through SRC_IN so that only pixels inside the oval remain.
 */
package com.teltario.asusincallui.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.teltario.asusincallui.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    private static final String TAG = BitmapUtil.class.getSimpleName();

    /**
     * Returns null when either argument is null or opening the stream throws IOException, and also
     * when BitmapFactory cannot decode the data; nothing is thrown to the caller.
     */
    public static Bitmap getBitmapFromUri(ContentResolver contentResolver, Uri uri) {
        if (contentResolver == null || uri == null) {
            return null;
        }
        Bitmap bitmap = null;
        InputStream bounds_is = null;
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // The first decode only fills outWidth and outHeight without allocating pixels; it
            // consumes the stream, so a fresh stream is opened for the real decode.
            options.inJustDecodeBounds = true;
            bounds_is = contentResolver.openInputStream(uri);
            BitmapFactory.decodeStream(bounds_is, null, options);
            int sampleSize = getSampleSize(options.outWidth, options.outHeight);
            // Must be reset before the second decode, otherwise that decode would also return no
            // bitmap.
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            is = contentResolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            Log.errorTagged(TAG, "getBitmapFromUri, IOException e: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try so a failure closing one still lets the other
            // be closed.
            if (bounds_is != null) {
                try {
                    bounds_is.close();
                } catch (IOException e) {
                    Log.errorTaggedWithException(TAG, "Unable to close bounds input stream.", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.errorTaggedWithException(TAG, "Unable to close input stream.", e);
                }
            }
        }
        return bitmap;
    }

    /**
     * Halves both sides together until each fits within 2048, doubling the factor each time, so
     * the result is always a power of two; e.g. 5000x3000 becomes 2500x1500 (2), then 1250x750
     * (4), giving 4. Sizes already within 2048, including -1 from a failed bounds decode, give 1.
     */
    public static int getSampleSize(int width, int height) {
        int logicalSize = 2048;
        int inSampleSize = 1;
        int sampledWidth = width;
        int sampledHeight = height;
        while (sampledHeight > logicalSize || sampledWidth > logicalSize) {
            sampledHeight = sampledHeight / 2;
            sampledWidth = sampledWidth / 2;
            inSampleSize = inSampleSize * 2;
        }
        Log.verboseTagged(TAG, "getBitmapSampleSize: inSampleSize == "+inSampleSize
            + ", Height: "+height+ " -> "+sampledHeight
            + ", Width: "+width+ " -> "+sampledWidth);
        return inSampleSize;
    }

    /**
     * The output is always width x height regardless of the source size; a null source returns
     * null, and a source with no known config is drawn into ARGB_8888.
     */
    public static Bitmap getCircularBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }

        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        Bitmap output = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        // Clearing to fully transparent keeps everything outside the oval see-through in the
        // result.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setAntiAlias(true);
        RectF rectF = new RectF(0f, 0f, width, height);
        canvas.drawOval(rectF, paint);

        // With SRC_IN the bitmap drawn next is kept only where the oval already made the
        // destination opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        
        int sourceWidth = bitmap.getWidth();
        int sourceHeight = bitmap.getHeight();

        // Crop the source image around its center to maintain the target aspect ratio.
        float ratio = Math.min((float) sourceWidth / width, (float) sourceHeight / height);
        // The smaller scale factor makes the crop as large as possible while still fitting inside
        // the source; e.g. a 400x200 source for a 100x100 target gives ratio 2, half sizes 100 and
        // 100, center (200,100), so the rectangle is (100,0)-(300,200), the middle 200x200 square.
        int halfCropWidth = (int) (width * ratio / 2.0F);
        int halfCropHeight = (int) (ratio * height / 2.0F);
        int centerX = sourceWidth / 2;
        int centerY = sourceHeight / 2;

        Rect docRect = new Rect(centerX - halfCropWidth, centerY - halfCropHeight,
                centerX + halfCropWidth, centerY + halfCropHeight);
        canvas.drawBitmap(bitmap, docRect, rectF, paint);

        return output;
    }

}
