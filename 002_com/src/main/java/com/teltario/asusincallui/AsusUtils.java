/*
 * Static device and build checks, plus small file and bitmap helpers. Device-model and API-level
 * flags are computed once, at class load, from Build and system properties. The SKU and the ZenUI
 * ROG feature are cached lazily in static strings whose empty value means not yet resolved. Other
 * checks query Settings.Global, the package manager or system properties on each call, and the
 * bitmap helpers hand blurring to BlurDegreeUtils.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.teltario.asusincallui.util.TelephonyUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AsusUtils {
    private static final String logTag = AsusUtils.class.getSimpleName();
    /**
     * Matched ignoring case.
     */
    private static final boolean isUserdebugBuild = Build.TYPE.equalsIgnoreCase("userdebug");

    /**
     * True only for an exact match of Build.DEVICE against these names.
     */
    private static final boolean isDsdaDevice = Arrays.asList(
            "Z008", "Z008_1", "Z00A", "Z00A_1", "Z00A_3", "ASUS_X008")
            .contains(Build.DEVICE);

    public static final boolean isI01WdDevice = "ASUS_I01WD".equals(Build.DEVICE);
    public static final boolean isYodaDevice = "ASUS_I001_1".equals(Build.DEVICE);
    /**
     * The null check keeps startsWith from throwing; the prefix test also matches longer device
     * names that begin with it.
     */
    public static final boolean isI005Device = Build.DEVICE != null && Build.DEVICE.startsWith("ASUS_I005");

    public static final boolean isAndroid11OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    private static final boolean isAndroid13OrLater = Build.VERSION.SDK_INT >= 33;
    /**
     * The default is -1 when the property is missing, so such devices count as not first shipped
     * on S.
     */
    public static final boolean isFirstApiLevelS = SystemProperties.getInt(
            "ro.product.first_api_level", -1) >= Build.VERSION_CODES.S;

    /**
     * Empty until isZenUiRog resolves it to "true" or "false"; after that it is reused.
     */
    private static String zenUiRogFeature = "";
    private static String sku = "";
    private static boolean chinaSku = false;

    static {
        Log.verboseTagged(AsusUtils.class.getSimpleName(),
                "device == " + Build.DEVICE + ", sIsAsusDsdaDevice=" + isDsdaDevice
                        + ", sIsYoda=" + isYodaDevice);
    }

    /**
     * China SKU means the SKU begins with "cn" in any case; for example, "CN_X" lowercases to
     * "cn_x" and matches.
     */
    private static void updateChinaSku() {
        sku = getSku();
        chinaSku = sku.toLowerCase().startsWith("cn");
    }

    /**
     * Reads the vendor property first, then the build property, and falls back to "".
     */
    private static String getSku() {
        String vendorSku = getSystemProperty("ro.vendor.build.asus.sku", "");
        if (!TextUtils.isEmpty(vendorSku)) {
            return vendorSku;
        }

        String buildSku = getSystemProperty("ro.build.asus.sku", "");
        if (!TextUtils.isEmpty(buildSku)) {
            return buildSku;
        }

        return "";
    }

    private static String getSystemProperty(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    /**
     * Queries the package manager only while the cached string is empty; otherwise it returns the
     * cache unchanged.
     */
    private static String resolveZenUiFeature(Context context, String variable, String featureName) {
        if (variable.equals("")) {
            return String.valueOf(context.getPackageManager()
                    .hasSystemFeature(featureName));
        } else {
            return variable;
        }
    }

    public static boolean isDsdaDevice() {
        return isDsdaDevice;
    }

    public static boolean isChinaSku() {
        // An SKU that stays empty after reading is read again on every call, and chinaSku stays
        // false.
        if (TextUtils.isEmpty(sku)) {
            updateChinaSku();
        }
        return chinaSku;
    }

    public static boolean isVideoFeatureEnabled(Context context) {
        if (context == null) {
            return false;
        }
        // Only the value 1 counts; a missing setting reads as 0.
        return Settings.Global.getInt(
                context.getContentResolver(), "is_video_feature_enabled", 0) == 1;
    }

    public static boolean isEndAllCallSupported(Context context) {
        // Supported when at least one service handles the end-all-call action.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
                new Intent("com.android.server.telecom.ASUS_END_ALL_CALL"), 0);
        Log.debugTagged(logTag, "isEndAllCallSupported = " + (services.size() > 0));
        return services.size() > 0;
    }

    private static boolean isGcfModeEnabled() {
        // Devices first shipped at level 30 or later read the radio property; earlier ones read
        // the vendor property. Only 1 enables GCF mode.
        if (SystemProperties.getInt("ro.product.first_api_level", -1) >= 30) {
            return SystemProperties.getInt("persist.radio.asus.gcf.mode", 0) == 1;
        } else {
            return SystemProperties.getInt("persist.vendor.asus.gcf.mode", 0) == 1;
        }
    }

    public static boolean isZenUiRog(Context context) {
        zenUiRogFeature = resolveZenUiFeature(context, zenUiRogFeature, "asus.software.zenui.rog");
        return Boolean.parseBoolean(zenUiRogFeature);
    }

    public static boolean shouldUseZenUiLayout(Context context) {
        // Requires the ROG feature and either a device first shipped on S or a system running API
        // 33 or later.
        return isZenUiRog(context)
                && (isFirstApiLevelS || isAndroid13OrLater);
    }

    public static boolean isJapaneseTelephony(Context context) {
        String language = Locale.getDefault().getLanguage();
        // Needs both a default language of Japanese and a Japan SIM operator.
        return Locale.JAPANESE.getLanguage().equals(language)
                && TelephonyUtil.isJapanSimOperator(context);
    }

    public static boolean isUserdebug() {
        return isUserdebugBuild;
    }

    public static boolean isGcfTestMode() {
        // GCF mode counts only on userdebug builds.
        return isUserdebug() && isGcfModeEnabled();
    }

    /**
     * The app-private file of that name, as written by Context.openFileOutput.
     */
    public static File getFile(Context context, String fileName) {
        return context.getFileStreamPath(fileName);
    }

    /**
     * Decodes the app-private file of that name. A missing file throws; a file that is no image
     * gives null.
     */
    public static Bitmap loadBackgroundBitmap(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Decodes the file and blurs it by the degree. A missing file throws; a file that is no image
     * gives null.
     */
    public static Bitmap loadBlurredBitmap(File file, int degree) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return blurBitmap(BitmapFactory.decodeStream(in), degree);
        }
    }

    /**
     * Returns a blurred copy of the bitmap, as BlurDegreeUtils.gaussianBlur does.
     */
    public static Bitmap blurBitmap(Bitmap bitmap, int degree) {
        return BlurDegreeUtils.gaussianBlur(bitmap, degree);
    }
}
