package com.teltario.asusincallui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picking, cropping and blurring of the user-defined in-call background of CallBackgroundSettings.
 * The picker and the crop write their result, sized to the screen, to the file that
 * pathForCroppedPhoto names.
 */
public class BlurDegreeUtils {

    private BlurDegreeUtils() {
    }

    /**
     * A new file name for each pick or crop, from the current time.
     */
    public static String generateTempPhotoFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("'InCallBackground'-yyyyMMdd-HHmmss-SSS",
                Locale.US);
        return dateFormat.format(new Date()) + ".jpg";
    }

    /**
     * The file of that name in the app's external cache folder, or in its cache folder when there
     * is no external storage.
     */
    public static String pathForCroppedPhoto(Context context, String fileName) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * Asks a picker for an image, cropped to the screen's aspect and written to the path for
     * fileName.
     */
    public static Intent getPhotoPickIntent(Context context, String fileName) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        addCropExtras(context, intent, pathForCroppedPhoto(context, fileName));
        return intent;
    }

    /**
     * Asks a crop activity to crop the image at uri to the screen's aspect and to write it to
     * path.
     */
    public static Intent getCropImageIntent(Context context, Uri uri, String path) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        addCropExtras(context, intent, path);
        return intent;
    }

    private static void addCropExtras(Context context, Intent intent, String path) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", metrics.widthPixels);
        intent.putExtra("aspectY", metrics.heightPixels);
        intent.putExtra("outputX", metrics.widthPixels);
        intent.putExtra("outputY", metrics.heightPixels);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
    }

    /**
     * Returns a Gaussian-blurred copy of the bitmap. Degree 0 gives an unblurred copy; each step
     * adds 1/200 of the shorter side to the blur's standard deviation. Pixels beyond the edge
     * repeat the edge pixel. A null bitmap gives null.
     */
    public static Bitmap gaussianBlur(Bitmap bitmap, int degree) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth();
        int height = result.getHeight();
        float sigma = Math.max(0, degree) * Math.min(width, height) / 200f;
        int radius = (int) Math.ceil(sigma * 3);
        if (radius < 1) {
            return result;
        }
        float[] kernel = new float[radius * 2 + 1];
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            kernel[i + radius] = (float) Math.exp(-i * i / (2 * sigma * sigma));
            sum += kernel[i + radius];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] pixels = new int[width * height];
        result.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        convolve(pixels, buffer, width, height, kernel, true);
        convolve(buffer, pixels, width, height, kernel, false);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Convolves the rows (horizontal) or columns of an ARGB pixel array with the kernel.
     */
    private static void convolve(int[] in, int[] out, int width, int height, float[] kernel,
            boolean horizontal) {
        int radius = kernel.length / 2;
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            for (int i = 0; i < length; i++) {
                float a = 0, r = 0, g = 0, b = 0;
                for (int k = -radius; k <= radius; k++) {
                    int c = in[start + Math.min(Math.max(i + k, 0), length - 1) * step];
                    float w = kernel[k + radius];
                    a += (c >>> 24) * w;
                    r += ((c >> 16) & 0xFF) * w;
                    g += ((c >> 8) & 0xFF) * w;
                    b += (c & 0xFF) * w;
                }
                out[start + i * step] = (Math.round(a) << 24) | (Math.round(r) << 16)
                        | (Math.round(g) << 8) | Math.round(b);
            }
        }
    }
}
