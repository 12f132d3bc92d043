package com.teltario.asusincallui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Picking and cropping of the user-defined in-call background of CallBackgroundSettings. The
 * picker and the crop write their result, sized to the screen, to the file that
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
}
