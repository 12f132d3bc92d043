/*
 * Static helpers for the in-call screen. They detect device and feature conditions from system
 * properties, settings, resources and the package manager, and read call data from CallList,
 * ContactInfoCache and InCallPresenter. A single static CountDownTimer carries the in-call screen
 * timeout: startInCallTimeout or startOrUpdateInCallTimeout replaces it and cancelInCallTimeout
 * clears it. Birthday strings go through getMinBirthday, parseDateAsus and parseDate, which share
 * static, synchronized date formats. Other helpers crop or blur background bitmaps, build the
 * call-recording confirm dialog and release drawables from a view tree. checkDeviceTotalRAM must
 * run before isLowMemoryDevice gives a real answer.
 */
package com.teltario.asusincallui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SerialManager;
import android.hardware.SerialPort;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.teltario.asusincallui.widget.CircleImageView;
import com.teltario.asusincallui.callrecording.AsusCallRecordingManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every field and method is static, so the only state shared between callers is the timeout timer,
 * the RAM cache and the date formats.
 */
public class AsusInCallUIUtils {

    private static final String TAG = "[INCALL][AsusInCallUIUtils]";

    /**
     * Name of the private SharedPreferences file that createBlurredBitmap reads for the blur
     * degree and that createConfirmDialog writes with the ask_again flag.
     */
    public static final String INCALLUI_SHARED_PREFERENCE_KEY = "incallui"; // [ASUS][InCallUI] Add for Asus Setting
    /**
     * The only type whose dialog buttons act in createConfirmDialog; with any other type both
     * buttons just close the dialog.
     */
    public static final int ALERTDIALOG_TYPE_CALLRECORDING = 0; // [ASUS][InCallUI] Add for Call Recording ALERTDIALOG_TYPE
    // Sent and received broadcasts with the call guard and sound recorder apps need it.
    public static final String PARTNER_BROADCAST_PERMISSION = "com.teltario.asusincallui.permission.PARTNER_BROADCAST";
    public static final String CALL_RECORDING_BUTTON_PACKAGE = "com.teltario.soundrecorder"; // [ASUS][InCallUI] Add for CallRecording Button
    /**
     * Explicit activity that isAsusRecordingsAvailable resolves to decide whether the recording
     * app can be launched.
     */
    public static final String CALL_RECORDING_BUTTON_CLASS = "com.teltario.soundrecorder.AsusRecordingsManager";
    public static final String CALL_RECORDING_BUTTON_CLASS_2 = "com.teltario.soundrecorder.AsusRecorder";
    /**
     * Package and activity pair that isContactsAvailable resolves as an explicit ACTION_MAIN
     * component.
     */
    public static final String CONTACTS_BUTTON_PACKAGE = "com.teltario.contacts";
    public static final String CONTACTS_BUTTON_CLASS = "com.android.contacts.activities.PeopleActivity";
    /**
     * Implicit actions resolved by isSuperNoteAvailable and isQuickNoteAvailable; any activity
     * that handles the action makes the check true.
     */
    public static final String PHONE_MEMO_ACTION = "com.teltario.supernote.PHONE_MEMO_ACTION";
    public static final String PHONE_QUICK_NOTE_ACTION = "com.teltario.quickmemo.PHONE_MEMO_ACTION";
    public static final String QUICK_MEMO_PACKAGE = "com.teltario.quickmemo";
    public static final String PHONE_TIME = "phone_time";
    public static final String PHONE_WHO = "phone_who";
    /**
     * Same package as CONTACTS_BUTTON_PACKAGE; hasPrivateFeature compares its versionCode against
     * ASUS_CONTACT_BASE_VERSION, inclusive.
     */
    public static final String ASUS_CONTACT_PACKAGE_NAME = "com.teltario.contacts";
    private static final int ASUS_CONTACT_BASE_VERSION = 21150116;
    public static final String ADD_CALL_MODE_KEY = "add_call_mode";

    public static final int SUPER_SAVER_LEVEL_LOW_WARNING = 5;
    public static final int SUPER_SAVER_LEVEL_LOW = 15;
    /**
     * Shares the value 5 with IN_CALL_TIMEOUT_DEFAULT, so the stored default and the sleep-setting
     * choice are one case in getInCallTimeOut, and both map to -1.
     */
    public static final int IN_CALL_TIMEOUT_USE_SLEEP_SETTING = 5; // Invoke sleep feature

    // Values of the global setting "in_call_timeout": { 3 sec, 5 sec, 10 sec, 15 sec, 20 sec, off };
    // the default value 5 uses the sleep setting instead.
    public static final int IN_CALL_TIMEOUT_3_SECONDS = 0;
    /**
     * Setting indexes, not durations: getInCallTimeOut turns 0 to 4 into 3000, 5000, 10000, 15000
     * and 20000 milliseconds.
     */
    public static final int IN_CALL_TIMEOUT_5_SECONDS = 1;
    public static final int IN_CALL_TIMEOUT_10_SECONDS = 2;
    public static final int IN_CALL_TIMEOUT_15_SECONDS = 3;
    public static final int IN_CALL_TIMEOUT_20_SECONDS = 4;
    public static final int IN_CALL_TIMEOUT_DEFAULT = 5;

    /**
     * At most one timer is pending: startOrUpdateInCallTimeout cancels the old one before creating
     * a new one, and cancelInCallTimeout resets the field to null.
     */
    private static CountDownTimer mInCallTimeoutCountDown = null;

    /**
     * Bytes written to the modem port by hangupAllCallsGcf; isGcfQCMode picks which one is sent.
     */
    private static final String CALL_HOLD_COMMAND = "AT+CHLD=8\r\n";
    private static final String CALL_HOLD_QC_COMMAND = "AT+CHUP\r\n";
    /**
     * Global settings key read by isIncomingHeadsupNotificationEnable, where a missing value
     * counts as enabled.
     */
    private static final String GLOBAL_SETTINGS_NAME_INCOMING_HEADSUP_NOTIFICATION_ENABLED = "com.teltario.asusincallui.GLOBAL_SETTINGS_NAME_INCOMING_HEADSUP_NOTIFICATION_ENABLED";
    /**
     * Filled once by checkDeviceTotalRAM; the value 0 means not yet measured, so a later call
     * measures again.
     */
    private static long sDeviceTotalRAM = 0;
    /**
     * Stays false until checkDeviceTotalRAM runs, so isLowMemoryDevice reports true before that.
     */
    private static boolean sHighendDevice = false;

    private static final DateFormat FORMAT_WITHOUT_YEAR_MONTH_FIRST = new SimpleDateFormat("MMMM dd");
    private static final DateFormat FORMAT_WITHOUT_YEAR_DATE_FIRST = new SimpleDateFormat("dd MMMM");
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    private static final SimpleDateFormat NO_YEAR_DATE_FORMAT = new SimpleDateFormat(
            "--MM-dd", Locale.US);
    private static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.US);
    private static final SimpleDateFormat DATE_AND_TIME_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    private static final SimpleDateFormat NO_YEAR_DATE_AND_TIME_FORMAT = new SimpleDateFormat(
            "--MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    /**
     * parseDate tries these in array order and returns the first result whose parse consumes the
     * whole string, so full-date patterns come before the time-bearing ones.
     */
    private static final SimpleDateFormat[] DATE_FORMATS = {
        FULL_DATE_FORMAT,
        DATE_AND_TIME_FORMAT,
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US),
        new SimpleDateFormat("yyyyMMdd", Locale.US),
        new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS'Z'", Locale.US),
        new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US),
        new SimpleDateFormat("yyyyMMdd'T'HHmm'Z'", Locale.US)
    };

    // The days to remind birthday
    private static final int DEFAULT_REMIND_DAYS = 5;

    static {
        // Lenient parsing lets out-of-range fields roll over instead of failing, and UTC keeps a
        // date-only string from shifting with the device time zone.
        for (SimpleDateFormat format : DATE_FORMATS) {
            format.setLenient(true);
            format.setTimeZone(UTC_TIMEZONE);
        }
        // The no-year formats get the same zone so they agree with the parsing formats when used
        // for output.
        NO_YEAR_DATE_FORMAT.setTimeZone(UTC_TIMEZONE);
        FORMAT_WITHOUT_YEAR_MONTH_FIRST.setTimeZone(UTC_TIMEZONE);
        FORMAT_WITHOUT_YEAR_DATE_FIRST.setTimeZone(UTC_TIMEZONE);
    }

    /***
     * [ASUS] [InCallUI]
     */
    public static boolean isPadDevice(Context context) {
        // A null context gives false; otherwise the result comes from the is_pad boolean resource,
        // so it follows the resource qualifiers of the current configuration.
        boolean isPadDevice = false;
        if (context == null) {
            Log.debugTagged(TAG, "isPadDevice(): context null => false");
        } else {
            if (context.getResources().getBoolean(R.bool.is_pad)) {
                isPadDevice = true;
            }
        }
        return isPadDevice;
    }

    /***
     * [ASUS] [InCallUI] - check landscape
     */
    public static boolean isLandscape(Context context) {
        boolean            isLandscape = false;
        // The context is dereferenced without a null test, so callers must pass a live context.
        int                iOrient     = context.getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_LANDSCAPE == iOrient) {
            isLandscape = true;
            Log.debugTagged(TAG, "isLandscape(): true");
        } else {
            Log.debugTagged(TAG, "isLandscape(): false");
        }
        return isLandscape;
    }

    /***
     * [ASUS] [InCallUI] - check has FgCall and has BgCall to check
     */
    public static boolean hasFgCallandBgCall(CallList calllist) {
        boolean ret = false;

        // True only when the list exists and holds both an active call and a held background call,
        // the state in which swapping or merging makes sense.
        if (calllist != null && calllist.getActiveCall() != null && calllist.getBackgroundCall() != null) {
            ret = true;
        }

        Log.debugTagged(TAG, "hasFgCallandBgCall(): ret = " + ret);
        return ret;
    }

    /***
     * [ASUS] [InCallUI] - Check this 'com.teltario.contacts' is installed
     */
    public static boolean isContactsAvailable(Context context) {
        boolean isContactsAvailable = false;

        if (context == null) {
            Log.e(TAG, "isContactsAvailable(): context is null");
        } else {
            // Resolves the explicit component rather than just the package, so a contacts package
            // without that activity still counts as unavailable.
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(CONTACTS_BUTTON_PACKAGE, CONTACTS_BUTTON_CLASS);

            if (packageManager.resolveActivity(intent, 0) != null) {
                isContactsAvailable = true;
            }
        }

        return isContactsAvailable;
    }

    /***
     * [ASUS] [InCallUI] - Check super note activity is installed
     * @param context
     * @return
     */
    public static boolean isSuperNoteAvailable(Context context) {
        boolean isSuperNoteAvailable = false;

        if (context == null) {
            Log.e(TAG, "isSuperNoteAvailable(): context is null");
        } else {
            Intent intentMemo = new Intent();
            intentMemo.setAction(PHONE_MEMO_ACTION);
            PackageManager packageManager = context.getPackageManager();

            // A null from resolveActivity means no installed activity handles the action; flag 0
            // applies no extra match filter.
            if (packageManager.resolveActivity(intentMemo, 0) != null) {
                isSuperNoteAvailable = true;
            }
            Log.debugTagged(TAG, "isSuperNoteAvailable(): " + isSuperNoteAvailable);
        }
        return isSuperNoteAvailable;
    }

    /***
     * [ASUS] [InCallUI] - Check quick note activity is installed
     * @param context
     * @return
     */
    public static boolean isQuickNoteAvailable(Context context) {
        boolean isQuickNoteAvailable = false;

        if (context == null) {
            Log.e(TAG, "isQuickNoteAvailable(): context is null");
        } else {
            Intent intentQuickNote = new Intent();
            intentQuickNote.setAction(PHONE_QUICK_NOTE_ACTION);
            PackageManager packageManager = context.getPackageManager();

            if (packageManager.resolveActivity(intentQuickNote, 0) != null) {
                isQuickNoteAvailable = true;
            }
            Log.debugTagged(TAG, "isQuickNoteAvailable(): " + isQuickNoteAvailable);
        }
        return isQuickNoteAvailable;
    }

    /***
     * [ASUS] [InCallUI] - Check this 'packageName' is installed
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean isAppInstalled = false;

        if (context == null) {
            Log.e(TAG, "isAppInstalled(): Context is null!");
        } else {
            PackageManager packageManager = context.getPackageManager();
            boolean app_installed = false;

            try {
                // getPackageInfo throws NameNotFoundException for a package that is absent, which
                // leaves app_installed false; the GET_ACTIVITIES flag only affects what is loaded.
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                app_installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore..
            }

            Log.debugTagged(TAG, "isAppInstalled(): packageName=" + packageName + ", app_installed=" + app_installed);
            isAppInstalled = app_installed;
        }

        return isAppInstalled;
    }

    /***
     * [ASUS] [InCallUI] - Check this 'packageName' is enabled
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        boolean isAppEnabled = false;

        if (context == null) {
            Log.e(TAG, "isAppEnabled(): Context is null!");
        } else {
            PackageManager packageManager = context.getPackageManager();
            boolean app_enabled = false;

            try {
                // The enabled flag is taken from ApplicationInfo; a missing package lands in the
                // catch and reports false, the same as a disabled one.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                app_enabled = appInfo.enabled;
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore..
            }

            Log.debugTagged(TAG, "isAppEnabled(): packageName=" + packageName + ", app_enabled=" + app_enabled);
            isAppEnabled = app_enabled;
        }

        return isAppEnabled;
    }

    /***
     * [ASUS] [InCallUI] - Check this 'com.teltario.soundrecorder' is installed
     */
    public static boolean isAsusRecordingsAvailable(Context context) {
        boolean isAsussRecordingsAvailable = false;

        if (context == null) {
            Log.e(TAG, "isAsusRecordingsAvailable(): context is null");
        } else {
            Intent intentARM = new Intent(Intent.ACTION_MAIN);
            // Explicit component check, so the recording app counts as present only when that
            // particular activity can be resolved.
            intentARM.setClassName(CALL_RECORDING_BUTTON_PACKAGE, CALL_RECORDING_BUTTON_CLASS);
            PackageManager packageManager = context.getPackageManager();

            if (packageManager.resolveActivity(intentARM, 0) != null) {
                isAsussRecordingsAvailable = true;
            }
        }
        return isAsussRecordingsAvailable;
    }

    /***
     * Get call name (by call)
     * @param call
     * @return
     */
    public static String getNameFromCall(Context context, Call call) {
        String name = "";

        if (context == null || call == null) {
            Log.e(TAG, "getNameFromCall(): context is null or call is null");
        } else {

            // A conference call gets the fixed conference title instead of a contact name, because
            // it has no single contact.
            if (isConference(call)) {

                Log.debugTagged(TAG, "getNameFromCall(): conference call");
                // the call is conference call
                name = context.getResources().getString(R.string.card_title_conf_call);

            } else {
                // The contact cache entry is looked up by call id; with no entry the name stays
                // the empty string.
                ContactInfoCache.ContactCacheEntry contactInfo = ContactInfoCache.getInstance(context).getInfo(call.getCallId());
                if (contactInfo == null) {
                } else {
                    name = contactInfo.name;
                }
            }

            Log.debugTagged(TAG, "getNameFromCall(): name = " + name);
        }

        return name;
    }

    /***
     * Get call number (by call)
     * @param call
     * @return
     */
    public static String getNumberFromCall(Context context, Call call) {
        String number = "";

        if ((call == null) || (call == null)) {
            Log.e(TAG, "getNumberFromCall(): call is null or call is null");
        } else {

            // For a conference, the child call numbers are joined with semicolons in child-id
            // order, for example children with numbers A and B give "A;B".
            if (isConference(call)) {

                Log.debugTagged(TAG, "getNumberFromCall(): conference call");
                // the call is conference call
                List<String> childIds = call.getChildCallIds();
                for (String id : childIds) {
                    if (number.isEmpty()) {
                        number = CallList.getInstance().getCallById(id).getNumber();
                    } else {
                        number = number + ";"
                                + CallList.getInstance().getCallById(id).getNumber();
                    }
                }

            } else {
                // Non-conference calls take the number stored in the contact cache entry, or the
                // empty string when no entry exists.
                ContactInfoCache.ContactCacheEntry contactInfo = ContactInfoCache.getInstance(context).getInfo(call.getCallId());
                if (contactInfo == null) {
                } else {
                    number = contactInfo.number;
                }
            }

            Log.debugTagged(TAG, "getNumberFromCall(): number = " + number);
        }
        return number;
    }

    /***
     * [ASUS] [InCallUI] - Check call is conference call
     */
    public static boolean isConference(Call call) {
        // Either two or more child calls or the call's own conference flag is enough; a null call
        // is never a conference.
        if (call != null && (call.getChildCallIds().size() >= 2 || call.isConference())) {
            return true;
        }
        return false;
    }

    /***
     * [ASUS] [InCallUI] - Get view x (on screen)
     */
    public static int getViewX(View v) {
        // getLocationOnScreen fills index 0 with x and index 1 with y in absolute screen pixels,
        // including any status bar offset.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location[0];
    }

    /***
     * [ASUS] [InCallUI] - Get view y (on screen)
     */
    public static int getViewY(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location[1];
    }

    /***
     * [ASUS] [InCallUI] - Convert px to dp
     */
    public static float convertPxToDp(Context context, float px_float) {
        float dp = -1;

        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // One dp equals one pixel at 160 dpi, so for example 96 px at 480 dpi gives 96 * 160 /
            // 480 = 32 dp; any exception leaves the sentinel -1.
            dp = (px_float * 160f) / metrics.densityDpi;

        } catch (Exception e) {
            Log.debugTagged(TAG, "convertPxToDp(): failed to convert " + e.toString());
        }

        return dp;
    }

    /***
     * [ASUS] [InCallUI] - Get sub id by slot id
     */
    public static long getSubIdBySlotId(int slotId) {
        // -1000 is the value returned when the slot has no subscription; only the first id of the
        // array is used when there are several.
        long sub_id = -1000; // invalid id
        int subId[] ;
        subId = SubscriptionManager.getSubId(slotId);

        if (subId != null && subId.length > 0) {
            Log.debugTagged(TAG, "getSubIdBySlotId slotId = " + slotId + ", subId[0] = " + subId[0]);
            sub_id = subId[0];
        } else {
            Log.debugTagged(TAG, "getSubIdBySlotId slotId = " + slotId + ", return -1000");
        }
        return sub_id;
    }

    /*
     * Support sim slot name
     */
    public static String getSlotNameSubscription(int slotId, Context c) {
        Log.debugTagged(TAG, "getSlotNameSubscription()++ subscription = " + slotId);
        String value = "";

        // Only slots 0 and 1 have a user-set name in global settings; any other slot ends with an
        // empty string, because the fallback below also covers only those two.
        if (slotId == 0)
            value = Settings.Global.getString(c.getContentResolver(), "multi_sim_one_slot_name");
        else if (slotId == 1)
            value = Settings.Global.getString(c.getContentResolver(), "multi_sim_two_slot_name");

        // An unset or empty setting falls back to the fixed labels, so slot 0 reads "SIM 1" unless
        // the user renamed it.
        if (TextUtils.isEmpty(value)) {
            Log.debugTagged(TAG, "getSlotNameSubscription() value is empty");
            value = "";
            if (slotId == 0)
                value = "SIM 1";
            else if (slotId == 1)
                value = "SIM 2";
        }
        Log.debugTagged(TAG, "getSlotNameSubscription()-- return = " + value);
        return value;
    }

    public static String getOperatorNameBySubId(Context context, long subId) {
        if (context == null) {
            return null;
        }
        String phoneOperatorName = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The long id is cast to int for the per-subscription TelephonyManager call; a null
            // context returns null while a missing service returns the empty string.
            phoneOperatorName = telephonyManager.getNetworkOperatorName((int) subId);
        }
        return phoneOperatorName;
    }

    public static String getOperatorNameBySlotId(Context context, int slotId) {
        // An empty slot passes the -1000 sentinel straight through as the subscription id.
        return getOperatorNameBySubId(context, getSubIdBySlotId(slotId));
    }

    /***
     * [ASUS] [InCallUI] - For AT&T feature
     */
    public static boolean isATT() {
        // Starts true and is cleared only when neither the SKU property nor the product name
        // begins with the prefix, compared in lower case, so either property alone is enough.
        boolean isATT = true;

        String sku = SystemProperties.get("ro.build.asus.sku", "");
        String name = "";

        Log.debugTagged(TAG, "isATT(): sku == " + sku);
        if (sku == null || !sku.toLowerCase().startsWith("att")) {
            name = SystemProperties.get("ro.product.name", "");
            Log.debugTagged(TAG, "isATT(): name == " + name);
            if (name == null || !name.toLowerCase().startsWith("att")) {
                isATT = false;
            }
        }

        return isATT;
    }

    /***
     * [ASUS] [InCallUI] - Start or update in-call timeout
     */
    public static void startOrUpdateInCallTimeout(Context context) {

        // [ASUS] [InCallUI] : Check can start in default mode => no receiver or having speakerphone/headset
        boolean isInCall            = (InCallPresenter.getInstance().getInCallState() == InCallPresenter.InCallState.INCALL);
        boolean isShowingCallScreen = InCallPresenter.getInstance().isInCallUiShowing();
        boolean hasReceiver         = hasReceiver(context);
        // Speaker is tested as the active route, but the Bluetooth and wired headset flags test
        // only whether those routes are supported, so a paired or plugged device blocks the
        // timeout even when it is not the active route.
        boolean isSpeakerOn         = AudioModeProvider.getInstance().isRouteActive(CallAudioState.ROUTE_SPEAKER);
        boolean isBluetoothScoOn    = AudioModeProvider.getInstance().isRouteSupported(CallAudioState.ROUTE_BLUETOOTH);
        boolean isHeadsetPlugged    = AudioModeProvider.getInstance().isRouteSupported(CallAudioState.ROUTE_WIRED_HEADSET);
        boolean useReceiver         = false;

        // The timeout applies only when sound would go to the earpiece receiver, meaning the
        // device has one and no alternative route was detected.
        if (hasReceiver && !isSpeakerOn && !isBluetoothScoOn && !isHeadsetPlugged) {
            useReceiver = true;
        }

        // -1 for the sleep-setting or unknown values, which fails the timeout > 0 test below and
        // cancels any running timer.
        long timeout = AsusInCallUIUtils.getInCallTimeOut(context);

        boolean canProcess = false;
        // All four must hold: an active in-call state, the call screen in front, earpiece audio,
        // and a positive timeout.
        if (isInCall && isShowingCallScreen && useReceiver && timeout > 0) {
            canProcess = true;
        }

        Log.debugTagged(TAG, "startOrUpdateInCallTimeout()...");
        Log.debugTagged(TAG, "state = " + InCallPresenter.getInstance().getInCallState());
        Log.debugTagged(TAG, "isShowingCallScreen = " + isShowingCallScreen);
        Log.debugTagged(TAG, "hasReceiver = " + hasReceiver);
        Log.debugTagged(TAG, "isSpeakerOn = " + isSpeakerOn);
        Log.debugTagged(TAG, "isBluetoothScoOn = " + isBluetoothScoOn);
        Log.debugTagged(TAG, "isHeadsetPlugged = " + isHeadsetPlugged);
        Log.debugTagged(TAG, "useReceiver = " + useReceiver);
        Log.debugTagged(TAG, "timeout = " + timeout);
        Log.debugTagged(TAG, "==> canProcess = " + canProcess);

        if (!canProcess) {
            Log.debugTagged(TAG, "startOrUpdateInCallTimeout(): cannot process => cancelInCallTimeout and return");
            cancelInCallTimeout();
            return;
        }

        // Cancelled even on the success path, so restarting replaces the previous countdown
        // instead of leaving two timers running.
        cancelInCallTimeout();

        // [ASUS] [InCallUI] : Use timeout's value as interval, don't care onTick()
        mInCallTimeoutCountDown = new CountDownTimer(timeout, timeout) {

               @Override
               public void onTick(long millisUntilFinished) { }

               @Override
               public void onFinish() {
                   // When the countdown ends, the work is handed to TelecomAdapter; this class
                   // does not restart the timer itself.
                   TelecomAdapter.getInstance().startOrUpdateInCallTimeout();
               }
        };

        mInCallTimeoutCountDown.start();
    }

    public static void cancelInCallTimeout() {
        Log.debugTagged(TAG, "cancelInCallTimeout(): mInCallTimeoutCountDown = " + mInCallTimeoutCountDown);
        // Safe to call repeatedly; after the first call the field is null and nothing more
        // happens.
        if (mInCallTimeoutCountDown != null) {
            mInCallTimeoutCountDown.cancel();
            mInCallTimeoutCountDown = null;
        }
    }

    public static long getInCallTimeOut(Context context) {
        long time = -1;

        // Get the in-call time out duration set by the user.
        int settings = Settings.Global.getInt(context.getContentResolver(), "in_call_timeout",
                IN_CALL_TIMEOUT_DEFAULT);

        switch (settings) {
        case IN_CALL_TIMEOUT_3_SECONDS:
            time = 3000;
            break;
        case IN_CALL_TIMEOUT_5_SECONDS:
            time = 5000;
            break;
        case IN_CALL_TIMEOUT_10_SECONDS:
            time = 10000;
            break;
        case IN_CALL_TIMEOUT_15_SECONDS:
            time = 15000;
            break;
        case IN_CALL_TIMEOUT_20_SECONDS:
            time = 20000;
            break;
        // The sleep-setting case and any unexpected stored value both yield -1, so only indexes 0
        // to 4 produce a timer.
        case IN_CALL_TIMEOUT_USE_SLEEP_SETTING:
            time = -1;
            break;
        default: // Use device default
            time = -1;
            break;
        }

        Log.debugTagged(TAG, "getInCallTimeOut(): time = " + time);
        return time;
    }

    public static void startInCallTimeout(Context context) {
        // Start or update in-call time out
        if (context != null) {
            // The timeout is started only when the presenter has a proximity sensor and that
            // sensor's mode is not enabled; without a sensor object nothing happens.
            if (InCallPresenter.getInstance().mProximitySensor != null
                    && !InCallPresenter.getInstance().mProximitySensor.proximitySensorModeEnabled()) {
                Log.debugTagged(TAG, "startInCallTimeout : startOrUpdateInCallTimeout()...");
                startOrUpdateInCallTimeout(context);
            }
        } else {
            Log.debugTagged(TAG, "startInCallTimeout : context null.");
        }
    }

    public static void pokeUserActivity() {
        // Update in-call time out
        if (InCallPresenter.getInstance().mProximitySensor != null
                && !InCallPresenter.getInstance().mProximitySensor.proximitySensorModeEnabled()) {
            Log.debugTagged(TAG, "pokeUserActivity : pokeUserActivity()...");
            // Same proximity-sensor guard as startInCallTimeout, so user activity is only reported
            // while a timeout could be running.
            TelecomAdapter.getInstance().pokeUserActivity();
        }
    }

    /***
     * [ASUS] [InCallUI]
     * Check has_receiver
     * @param context
     * @return
     */
    public static boolean hasReceiver(Context context) {
        boolean hasReceiver = false;
        if (context != null) {
            Resources res = context.getResources();

            // [ASUS] [InCallUI] : Exception is if tablet is the special !!
            Configuration config = res.getConfiguration();
            String product = SystemProperties.get("ro.product.model", "");
            WindowManager windowManager;
            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Keeps only the size bits of screenLayout, so LARGE is compared without the long or
            // layout-direction bits.
            final int SL_MASK = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            boolean isLargeScreen = SL_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE;
            Log.debugTagged(TAG, "hasReceiver: product " + product + ", largeScreen " + isLargeScreen);

            // Each of the three model checks requires the model substring or name, a densityDpi of
            // exactly 213 and a large screen layout; any match returns false without consulting
            // the resource.
            if (product != null && product.contains("T00C") && metrics.densityDpi == 213 && isLargeScreen) {
                // A11-PAD
                Log.debugTagged(TAG, "hasReceiver(): model=" + product + ", densityDpi="
                        + metrics.densityDpi + ", screenLayout=" + SL_MASK
                        + ", => A11-PAD, return false");
            } else if (product != null && metrics.densityDpi == 213
                    && (product.contains("T00S") || product.equals("ASUS PadFone X mini"))
                    && isLargeScreen) {
                // PF450CL-PAD
                Log.debugTagged(TAG, "hasReceiver(): model=" + product + ", densityDpi="
                        + metrics.densityDpi + ", screenLayout=" + SL_MASK
                        + ", => PF450CL-PAD, return false");
            } else if (product != null && metrics.densityDpi == 213
                    && (product.contains("T00T") || product.equals("ASUS PadFone E mini"))
                    && isLargeScreen) {
                // PF451CL-PAD
                Log.debugTagged(TAG, "hasReceiver(): model=" + product + ", densityDpi="
                        + metrics.densityDpi + ", screenLayout=" + SL_MASK
                        + ", => PF451CL-PAD, return false");
            } else {
                // [ASUS] [InCallUI] : Use resource
                hasReceiver = res.getBoolean(R.bool.has_receiver);
            }
        }

        return hasReceiver;
    }

    /***
     * [ASUS] [InCallUI] Check DSDA version
     * @return
     */
    public static boolean isMultiSimDSDA() {
        // get returns an empty string when the property is unset, so equals is never called on
        // null and the answer is then false.
        if (SystemProperties.get("persist.radio.multisim.config").equals("dsda"))
            return true;
        else
            return false;
    }

    /**
     * [InCallUI][HangupAll] Check running in Qualcomm GCF mode or not
     */
    public static boolean isGcfQCMode() {
        // Only the exact value 1 enables this mode; an unset property reads as 0.
        int gcfQCMode = SystemProperties.getInt("persist.asus.qc.gcf", 0);
        return gcfQCMode == 1;
    }

    /**
     * [InCallUI][HangupAll] Check running in Intel GCF mode or not
     */
    public static boolean isGcfIntelMode() {
        int gcfIntelMode = SystemProperties.getInt("persist.asus.intel.gcf", 0);
        return gcfIntelMode == 1;
    }

    /***
     * [ASUS] [InCallUI] InCallUIUtils.getPhoneIdBySubId
     * @return
     */
    public static int getPhoneIdBySubId(long subId) {
        // The long subscription id is cast to int because the SubscriptionManager call takes an
        // int.
        return SubscriptionManager.getPhoneId((int) subId);
    }

    /**
     * [InCallUI][Multisim] GCF test mode: hangs up all calls by writing
     * the AT command to the modem serial port (gsmtty for Intel, /dev/smd7 otherwise).
     */
    public static boolean hangupAllCallsGcf(Context context) {

        boolean startHangup = false;
        Log.debugTagged(TAG, "hangupAllCallsGcf()");

        SerialManager serialManager = (SerialManager) context.getSystemService(Context.SERIAL_SERVICE);
        SerialPort serialPort = null;

        if (serialManager == null) {
            Log.e(TAG, "hangupAllCallsGcf(): serialManager is null!");
        } else {
            // 128 bytes is enough room for either command string; it is cleared and refilled just
            // before writing.
            ByteBuffer inputBuffer = ByteBuffer.allocate(128);

            if (inputBuffer == null) {
                Log.e(TAG, "hangupAllCallsGcf(): inputBuffer is null!");
            } else {
                String ports[] = serialManager.getSerialPorts();
                Log.debugTagged(TAG, "hangupAllCallsGcf(): ports = " + ports);

                String port_identification = new String();

                // The Intel GCF property only chooses which port-name substring to look for; the
                // command itself is chosen later by isGcfQCMode, independently.
                if (isGcfIntelMode()) {
                    Log.debugTagged(TAG, "hangupAllCallsGcf(): use intel command");
                    port_identification = "gsmtty";
                } else {
                    Log.debugTagged(TAG, "hangupAllCallsGcf(): use qc command");
                    port_identification = "/dev/smd7";
                }

                if (ports != null) {
                    Log.debugTagged(TAG, "hangupAllCallsGcf(): ports length = " + ports.length);
                }
                if (ports != null && ports.length > 0) {
                    try {
                        // The try surrounds the whole loop, so an IOException on one port stops
                        // the scan and keeps whatever port was opened before it.
                        for (int i = 0; i < ports.length; i++) {
                            if (ports[i].contains(port_identification)) {
                                Log.debugTagged(TAG, "hangupAllCallsGcf(): port name=" + ports[i]);
                                // Opened at 115200 baud. A port opened by an earlier match is
                                // closed first, so only the last one stays open.
                                if (serialPort != null) {
                                    serialPort.close();
                                }
                                serialPort = serialManager.openSerialPort(ports[i], 115200);
                            }
                        }
                    } catch (IOException e) {
                        // Ignore failure to open port.
                        Log.e(TAG, "hangupAllCallsGcf(): Open Port Failed", e);
                    }
                }

                if (serialPort == null) {
                    Log.e(TAG, "hangupAllCallsGcf(): serialPort is null!");
                } else {
                    byte[] rawBytes = null;

                    if (isGcfQCMode()) {
                        Log.debugTagged(TAG, "hangupAllCallsGcf(): isGcfQCMode() = true");
                        rawBytes = CALL_HOLD_QC_COMMAND.getBytes();
                    } else {
                        Log.debugTagged(TAG, "hangupAllCallsGcf(): isGcfQCMode() = false");
                        rawBytes = CALL_HOLD_COMMAND.getBytes();
                    }

                    // clear resets position and limit so put starts at offset 0, and write then
                    // sends rawBytes.length bytes from the buffer.
                    inputBuffer.clear();
                    inputBuffer.put(rawBytes);

                    try {
                        Log.debugTagged(TAG, "hangupAllCallsGcf(): write CALL_HOLD_COMMAND/CALL_HOLD_QC_COMMAND to serial port");
                        serialPort.write(inputBuffer, rawBytes.length);
                    } catch (IOException e) {
                        Log.e(TAG, "hangupAllCallsGcf(): Write Failed", e);
                    }

                    // Set once a port was open and a write was attempted, even when the write
                    // itself threw.
                    startHangup = true;
                    Log.debugTagged(TAG, "hangupAllCallsGcf(): serialPort=" + serialPort);

                    if (serialPort != null) {
                        // close serial port
                        try {
                            Log.debugTagged(TAG, "hangupAllCallsGcf(): close serial port");
                            // The port is closed in every path that opened it, including after a
                            // failed write.
                            serialPort.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }
        }

        return startHangup;
    }

    /***
     * [ASUS] [InCallUI] Start ECT
     */
    public static void startECT(Context context) {
        if (context == null) {
            Log.wtf(TAG, "startECT() context is null");
            return;
        }
        String mmiCode = "4";
        // Starts an ACTION_CALL activity for a tel: URI whose number is the short code string, so
        // the call app handles it as a dialled code rather than this class sending anything
        // itself.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts(PhoneAccount.SCHEME_TEL, mmiCode, null));
        Log.debugTagged(TAG, "broadcastECTToPhone success");
        context.startActivity(intent);
    }

    /**
     * [ASUS] [InCallUI] Check current project is A400CG
     */
    public static boolean isA400CG() {
        boolean a400cg = false;

        String product = SystemProperties.get("ro.product.model", "");

        Log.debugTagged(TAG, " isA400CG (): product=" + product);

        if (product != null) {
            // An unset model property gives the empty string, which never contains the substring,
            // so the result is false.
            a400cg = product.contains("T00I");
        }
        return a400cg;
    }

    /***
     * [ASUS] [InCallUI] Whether Hi3G or not.
     */
    public static boolean isHi3G() {
        boolean isHi3G = false;

        String sku = SystemProperties.get("ro.build.asus.sku", "");
        String name = "";
        Log.debugTagged(TAG, "isHi3G(): sku=" + sku);
        // Both properties are checked and either prefix match sets true; unlike isATT the default
        // is false.
        if (sku != null && sku.toLowerCase().startsWith("h3g")) {
            isHi3G = true;
        }

        name = SystemProperties.get("ro.product.name", "");
        Log.debugTagged(TAG, "isHi3G(): name=" + name);
        if (name != null && name.toLowerCase().startsWith("h3g")) {
            isHi3G = true;
        }

        return isHi3G;
    }

    /***
     * [ASUS] [InCallUI] Get minimal days (reserve) from birthday-array
     */
    public static int getMinBirthday(ArrayList<String> birthdayArray) {
        Log.debugTagged(TAG, "getMinDays()...");

        // The logging loop treats a null list as size 0 so it runs before the null and empty
        // checks below.
        int size = birthdayArray != null ? birthdayArray.size() : 0;
        for (int i = 0; i < size; i++) {
            String temp = birthdayArray.get(i);
            Log.debugTagged(TAG, "getMinDays(): birthdayArray " + i + " = " + temp);
        }

        int minDays = -1;
        // Check birthdayArray is null [NullPointerException]
        if (birthdayArray == null) {
            Log.debugTagged(TAG, "getMinDays(): birthdayArray is null, return -1");

            // Check birthdayArray is empty
        } else if (birthdayArray.isEmpty()) {
            Log.debugTagged(TAG, "getMinDays(): birthdayArray is empty, return -1");

        } else {
            // Get date : Initial first time
            Calendar cl = Calendar.getInstance();
            // Today at local midnight, so both day numbers below are taken at the same hour and
            // differ only by whole days.
            cl.set(Calendar.HOUR_OF_DAY, 0);
            cl.set(Calendar.MINUTE, 0);
            cl.set(Calendar.SECOND, 0);
            cl.set(Calendar.MILLISECOND, 0);

            // Find the minimal date (day)
            for (int k = 0; k < birthdayArray.size(); k++) {
                String birthday = birthdayArray.get(k);

                // Birth years are ignored: only month and day of the parsed date are used, read in
                // UTC to match the parsing zone.
                Date date = AsusInCallUIUtils.parseDateAsus(birthday);

                if (date != null) {
                    Calendar c = Calendar.getInstance(UTC_TIMEZONE, Locale.US);
                    c.setTimeInMillis(date.getTime());

                    // Get birthday
                    Calendar cl2 = Calendar.getInstance();
                    cl2.set(Calendar.MONTH, c.get(Calendar.MONTH));
                    cl2.set(Calendar.DATE, c.get(Calendar.DATE));
                    cl2.set(Calendar.HOUR_OF_DAY, 0);
                    cl2.set(Calendar.MINUTE, 0);
                    cl2.set(Calendar.SECOND, 0);
                    cl2.set(Calendar.MILLISECOND, 0);

                    // Day numbers are epoch milliseconds divided down to whole days; for example a
                    // birthday three days after today gives iDay - nDay = 3.
                    int iDay = (int) (cl2.getTimeInMillis() / 1000 / 60 / 60 / 24); // birthday

                    int nDay = (int) (cl.getTimeInMillis() / 1000 / 60 / 60 / 24); // now

                    int days = (iDay - nDay);

                    // 今天之後 && 下次生日
                    if (-1 < days && days <= DEFAULT_REMIND_DAYS) {

                        // 第一次過來 || 下次的天數更小 => 更新minDays
                        if (minDays == -1) {
                            // Keeps the smallest qualifying gap; for example entries 4 and 2 days
                            // away leave minDays at 2, and with no entry in range it stays -1.
                            minDays = days;
                        } else if (minDays > days) {
                            minDays = days;
                        }
                    }
                }
            }

            Log.debugTagged(TAG, "getMinDays(): minDays = " + minDays);
        }

        return minDays;
    }

    public static Date parseDateAsus(String string) {
        Log.debugTagged(TAG, "parseDateAsus(): string = " + string);
        Date date = null;

        if (string == null) {
            date = null;
        } else {

            // A full date or date-time string parses directly; a failed parse falls through to the
            // year-less retry.
            date = parseDate(string);

            if (date == null) {
                Date nowDate = new Date();
                // The first hyphen is replaced with the current year, so a string of the form
                // --MM-dd becomes <year>-MM-dd and then matches the yyyy-MM-dd format.
                date = parseDate(string.replaceFirst("-", (nowDate.getYear() + 1900) + ""));
            }
        }

        return date;
    }

    /***
     * [ASUS] [InCallUI]
     * @param string
     * @return
     */
    public static Date parseDate(String string) {
        Log.debugTagged(TAG, "parseDate(): string = " + string);
        // One ParsePosition is reused for all formats; it is reset to 0 before each attempt
        // because a failed or partial parse leaves its index moved.
        ParsePosition parsePosition = new ParsePosition(0);

        Date date = null;
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            SimpleDateFormat format = DATE_FORMATS[i];

            // SimpleDateFormat keeps mutable state, so each shared static format is locked while
            // it parses.
            synchronized (format) {
                parsePosition.setIndex(0);
                date = format.parse(string, parsePosition);

                // Requiring the index to reach the end rejects prefix matches, for example
                // yyyy-MM-dd alone would accept the start of a date-time string.
                if (parsePosition.getIndex() == string.length()) {
                    return date;
                }
            }
        }

        return null;
    }

    public static Bitmap createBlurredBitmap(Context context, Bitmap bmp) {
        Log.debugTagged(TAG, "createBlurredBitmap()...");
        Bitmap bitmap = null;

        if (bmp == null) {
            Log.w(TAG, "createBlurredBitmap: null bitmap");
            return bitmap;
        }

        if (context == null) {
            Log.w(TAG, "createBlurredBitmap: null context");
            return bitmap;
        }

        Log.debugTagged(TAG, "- input bitmap: " + bmp.getWidth() + " x " + bmp.getHeight());

        // The blur degree comes from the private preferences file, with 4 when the user has never
        // chosen one.
        int degree = context.getSharedPreferences(INCALLUI_SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE).getInt("select_incall_background_blur_degree", 4);
        bitmap = BlurDegreeUtils.gaussianBlur(bmp, degree);

        return bitmap;
    }

    public static Bitmap ImageCrop(Context context, Bitmap bitmap) {
        // The bitmap is dereferenced at once, so a null bitmap throws; a null context only skips
        // the display size and leads to the uncropped return.
        int w = bitmap.getWidth(), h = bitmap.getHeight();

        int width = 0;
        int height = 0;

        if (context != null) {
            WindowManager mWM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = mWM.getDefaultDisplay();

            width = display.getWidth();
            height = display.getHeight();
        }

        // Check size
        int iTargetWidth = 0, iTargetHeight = 0;
        if (height > 0 && w > 0 && width > 0 && h > 0) {
            // Compares the screen's height-to-width ratio with the bitmap's and keeps the bitmap's
            // full height or full width, cutting the other side to the screen ratio.
            if ((float)height/(float)width > (float)h/(float)w) {
                // new width
                iTargetWidth = (int)(((float)width * (float)h) / (float)height);
                iTargetHeight = h;
            } else {
                // new height
                iTargetWidth =  w;
                iTargetHeight = (int)(((float)height * (float)w) / (float)width);
            }
        } else {
            Log.d(TAG, " ImageCrop (): abnormal size.");
        }

        // Centres the crop; in the example above retX = (1000 - 562) / 2 = 219 and retY = 0.
        int retX = (w - iTargetWidth) / 2;
        int retY = (h - iTargetHeight) / 2;

        // Check to image crop
        if (iTargetHeight > 0 && iTargetWidth > 0) {
            // Success to crop
            Log.d(TAG, " ImageCrop (): successs to image crop.");
            // Only the centred region is copied; with any zero size the original bitmap is
            // returned unchanged.
            bitmap = Bitmap.createBitmap(bitmap, retX, retY, iTargetWidth, iTargetHeight, null, false);
        } else {
            // Abnormal to crop
            Log.d(TAG, " ImageCrop (): abnormal to image crop - dump info.");
            Log.d(TAG, " ImageCrop (): retX = " + retX + ", retY = " + retY + ", iTargetWidth = " + iTargetWidth + ", iTargetHeight = " + iTargetHeight);
            Log.d(TAG, " ImageCrop (): w = " + w + " , h = " + h + " , width = " + width + " , height = " + height);
        }

        return bitmap;
    }

    /**
     * [ASUS] [InCallUI] Add for AsusRecordingManager (define in ALERTDIALOG_TYPE_CALLRECORDING)
     * @param context
     */
    public static AlertDialog createConfirmDialog(final Context context, String title, String msg, final int type, final Object[] object) {
        AlertDialog alertDialog;

        if (context == null) {
            Log.wtf(TAG, "context is null, return");
            alertDialog = null;
        } else {
            Log.debugTagged(TAG, "createConfirmDialog(): type = " + type);

            // The dialog, its layout and its widgets all use a light device-default theme wrapper,
            // matching the black text colour set below.
            int targetThemeRes = android.R.style.Theme_DeviceDefault_Light;

            Context themeContext = new ContextThemeWrapper(context, targetThemeRes);
            LinearLayout view = new LinearLayout(themeContext);
            view.setOrientation(LinearLayout.VERTICAL);

            // [ASUS] [SoundRecorder] Add for alertDialog
            int padding_in_dp_LR = 13;
            int padding_in_dp_UD = 15;
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncation rounds to the nearest pixel; at density 3.0, 13 dp
            // gives 39.5 which truncates to 39, and 15 dp gives 45.
            int padding_in_px_LR = (int) (padding_in_dp_LR * scale + 0.5f);
            int padding_in_px_UD = (int) (padding_in_dp_UD * scale + 0.5f);
            view.setPadding(padding_in_px_LR, padding_in_px_UD, padding_in_px_LR, padding_in_px_UD);

            // [ASUS] [SoundRecorder] Add for alertDialog
            final TextView message = new TextView(themeContext);
            message.setText(msg);
            message.setTextSize(18);
            message.setTextColor(0xFF000000);
            view.addView(message);

            final CheckBox checkBox = new CheckBox(themeContext);
            checkBox.setText(context.getResources().getString(R.string.sound_recorder_notification_ask_mag));
            checkBox.setTextSize(15);
            checkBox.setTextColor(0xFF000000);
            view.addView(checkBox);

            AlertDialog.Builder builder = new AlertDialog.Builder(themeContext);
            builder.setTitle(title);
            builder.setView(view);

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (type == ALERTDIALOG_TYPE_CALLRECORDING) {
                        Log.debugTagged(TAG, "createConfirmDialog(): click cancel => do nothing");

                        // Both buttons store ask_again = false when the box is checked, so the
                        // choice not to ask again is kept whichever answer is given.
                        if (checkBox.isChecked()) {
                            SharedPreferences prefs = context.getSharedPreferences(INCALLUI_SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("ask_again", false);
                            editor.commit();
                        }

                        // Cancelling unchecks button index 6 on the call button UI, but only when
                        // the activity and its button UI both exist.
                        if (InCallPresenter.getInstance().getInCallActivity() != null && InCallPresenter.getInstance().getInCallActivity().getCallButtonUi() != null) {
                            InCallPresenter.getInstance().getInCallActivity().getCallButtonUi().setButtonChecked(6, false);
                        }
                    }
                }
            });

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (type == ALERTDIALOG_TYPE_CALLRECORDING) {
                        Log.debugTagged(TAG, "createConfirmDialog(): click ok => start recording");

                        if (checkBox.isChecked()) {
                            SharedPreferences prefs = context.getSharedPreferences(INCALLUI_SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("ask_again", false);
                            editor.commit();
                        }

                        // [ASUS] [InCallUI][Call Recording] Added for AsusRecordingManager
                        AsusCallRecordingManager.getInstance().startRecordingManually(CallList.getInstance().getActiveCall());
                    }
                }
            });

            // Not cancelable, so back or an outside touch cannot dismiss it; one of the two
            // buttons has to be chosen.
            builder.setCancelable(false);
            alertDialog = builder.create();
        }

        return alertDialog;
    }

    /***
     * Get Sim enabled : if true, turn on the Sim slot,
     * exp : getSimEnabled(slotId)
     * @return getSimEnabled
     */
    public static boolean getSimEnabled(int slotId) {
        boolean ret = false;
        // Slot 1 reads the second SIM property and every other slot reads the first; both default
        // to true when unset.
        if (slotId == 1) {
            ret = SystemProperties.getBoolean("persist.asus.sim2.enabled" , true);
        } else {
            ret = SystemProperties.getBoolean("persist.asus.sim1.enabled" , true);
        }
        Log.d(TAG, "getSimEnabled() slotId = " + slotId + ", ret = " + ret);
        return ret;
    }

    /**
     * [ASUS] [InCallUI] Recheck Airplane mode
     * @param context
     * @return boolean true
     */
    public static boolean isAirplaneModeOn(Context context) {
        // Any nonzero airplane-mode value counts as on; the context must not be null.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * [ASUS] [InCallUI] ASUS_BSP : For Memory monitor
     * @param view
     */
    public static void unbindDrawables(View view) {

        if (view != null) {
            if (null != view.getBackground()) {
                // Detaching callbacks stops drawables from holding a reference back to the view
                // being released.
                view.getBackground().setCallback(null);
            }

            if (view instanceof ImageButton) {
                if (null != ((ImageButton) view).getDrawable()) {
                    ((ImageButton) view).getDrawable().setCallback(null);
                }
                ((ImageButton) view).setImageDrawable(null);
            }

            if (view instanceof CircleImageView) {
                if (null != ((CircleImageView) view).getDrawable()) {
                    ((CircleImageView) view).getDrawable().setCallback(null);
                }
                ((CircleImageView) view).setImageDrawable(null);
            }

            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                    // ListView children are skipped because ListView is an AdapterView, whose
                    // removeAllViews throws; its own drawables are therefore not released here.
                    if (!(((ViewGroup) view).getChildAt(i) instanceof ListView)) {
                        unbindDrawables(((ViewGroup) view).getChildAt(i));
                    }

                }
                ((ViewGroup) view).removeAllViews();
            }

            if (view instanceof ToggleButton && null != view.getBackground()) {
                Drawable backgroundDrawable = view.getBackground();
                if (backgroundDrawable instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) backgroundDrawable;
                    int layerDrawableCount = layerDrawable.getNumberOfLayers();
                    // Each layer of a layered background is detached separately, from the last
                    // layer to the first, before the layer drawable itself.
                    for (int k = layerDrawableCount - 1; k >= 0; k--) {
                        layerDrawable.getDrawable(k).setCallback(null);
                    }
                    layerDrawable.setCallback(null);
                }
            }

            // Wrapper views get their own recycle call after the generic steps above.
            if (view instanceof GlowPadWrapper) {
                ((GlowPadWrapper) view).recycle();
            }
        }
    }

    /**
     * [InCallUI] Check call is emergency call
     * @param call
     * @return
     */
    public static boolean isEmergencyCall(Call call) {
        // The call is dereferenced without a null test; a call without a caller URI is never
        // treated as emergency.
        final Uri handle = call.getCallerUri();
        if (handle == null) {
            Log.debugTagged(TAG, "isEmergencyCall(): call handle null => FALSE");
            return false;
        }

        final long subId;

        subId = call.getSubId();

        // A non-negative subscription id selects the per-subscription emergency list, otherwise
        // the number is checked without a subscription.
        if (subId >= 0) {
            return PhoneNumberUtils.isEmergencyNumber((int) subId, handle.getSchemeSpecificPart());
        } else {
            return PhoneNumberUtils.isEmergencyNumber(handle.getSchemeSpecificPart());
        }
    }

    /**
     * [InCallUI]Add for get sim operator
     * @return
     */
    public static String getSimOperator(Context context, long subId) {
        if (context == null) {
            return null;
        }
        String phoneOperatorName = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            try {
                // getSimOperator returns the SIM's MCC and MNC digits; any exception leaves the
                // empty string, while a null context returns null.
                phoneOperatorName = telephonyManager.getSimOperator((int) subId);
            } catch (Exception e) {
                Log.d(TAG, "getSimOperator(): Failed to get operator since " + e.toString());
            }
        }

        Log.debugTagged(TAG, "getSimOperator(): MCCMNC " + phoneOperatorName);

        return phoneOperatorName;
    }

    /**
     * [InCallUI]Add for CityID
     * @return ture
     */
    public static boolean isCityIdEnabled() {
        boolean isCidAvailable = false;
        // Choose for CID
        if (InCallPresenter.getInstance().getContext() != null) {
            // With a presenter context, availability depends on whether that content provider
            // authority resolves; without one it falls back to isATT.
            isCidAvailable = InCallPresenter.getInstance().getContext().getPackageManager().resolveContentProvider("com.cequint.ecid", 0) != null;
        } else {
            isCidAvailable = isATT();
        }
        Log.d(TAG, " isCityIdEnabled(): available=" + isCidAvailable);
        return isCidAvailable;
    }

    /**
     * [InCallUI]Add for get slot id
     * @return int slotid
     */
    public static int getSlotIdFromAccount(PhoneAccount account) {
        int slotId = -1;
        String mId = "";
        long subId = 0;
        try {
            mId = account.getAccountHandle().getId();
            // The account handle id is expected to be the numeric subscription id; a null account,
            // a null handle or a non-numeric id is caught and leaves -1.
            subId = Long.parseLong(mId);
            slotId = SubscriptionManager.getSlotIndex((int) subId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.debugTagged(TAG, "getSlotIdFromAccount, slotId = " + slotId + ", subId = "
                + subId + ", mId = " + mId);
        return slotId;
    }

    public static String getCurrentCountryIso(Context context, Locale locale) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryIso;
        // While a call is ringing, its subscription picks the network whose country is read;
        // otherwise the default one is used.
        if (CallList.getInstance().getIncomingCall() != null) {
            long subId = CallList.getInstance().getIncomingCall().getSubId();
            countryIso = telephonyManager.getNetworkCountryIso((int) subId).toUpperCase(Locale.ROOT);
        } else {
            countryIso = telephonyManager.getNetworkCountryIso().toUpperCase(Locale.ROOT);
        }
        // An empty network country, such as when no network is registered, falls back to the
        // country of the given locale.
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = locale.getCountry();
            Log.w(TAG, "No CountryDetector; falling back to countryIso based on locale: " + countryIso);
        }
        return countryIso;
    }

    /***
     * [ASUS] [InCallUI] - check Device TotalRAM
     */
    public static void checkDeviceTotalRAM(Context context) {

        // Measured only once; later calls return at once because the cached total is then above 0.
        if (context != null && sDeviceTotalRAM <= 0) {

            ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            sDeviceTotalRAM = memInfo.totalMem;
            android.util.Log.d(TAG, "checkDeviceTotalRAM(): sDeviceTotalRAM = " + sDeviceTotalRAM);

            // More than 1 GiB (1073741824 bytes) counts as high-end; exactly 1 GiB or less counts
            // as low-memory.
            if (sDeviceTotalRAM > (1024L * 1024L * 1024L)) {
                sHighendDevice = true;
            } else {
                sHighendDevice = false;
            }
        }

        return;
    }

    /***
     * [ASUS] [InCallUI] - get is Low Memory Device
     */
    public static boolean isLowMemoryDevice() {
        return !sHighendDevice;
    }

    /***
     * [ASUS] [InCallUI] - Check phone in use
     */
    public static boolean isPhoneInUse() {
        CallList callList = CallList.getInstance();
        // A null list is treated as no call in use.
        return callList != null? callList.hasLiveCall() : false;
    }

    /**
     * Get EZ mode status
     * @param context
     * @return whether EZ mode is running
     */
    public static boolean isEzMode(Context context) {

        Log.debugTagged(TAG, "isEzMode(), context == " + context);

        boolean isEzMode = false;

        if (context != null) {
            // The settings key is looked up by reflection, so on platforms without that field the
            // name is null and EZ mode is reported off.
            String asusEasyLauncherSettingName = getEzModeSettingName();

            if (!TextUtils.isEmpty(asusEasyLauncherSettingName)) {
                // Only the exact value 1 means EZ mode; an unset setting reads as 0.
                if (Settings.System.getInt(context.getContentResolver(),
                        asusEasyLauncherSettingName, 0) == 1) {
                    isEzMode = true;
                }
            }
        }

        Log.debugTagged(TAG, "isEzMode(), isEzMode == " + isEzMode);
        return isEzMode;
    }

    /***
     * Get EZ mode Setting Name
     * @return EZ mode Setting Name
     */
    public static String getEzModeSettingName() {

        Log.debugTagged(TAG, "getEzModeSettingName()");

        String asusEasyLauncherSettingName = null;

        try {
            // Reads a public static String field by name; a missing field, blocked access or wrong
            // type in get all end in a null return.
            asusEasyLauncherSettingName = (String) Settings.System.class.getField(
                "ASUS_EASY_LAUNCHER").get(null);
        } catch (NoSuchFieldException e) {
            Log.debugTagged(TAG, "getEzModeSettingName(), NoSuchFieldException");
        } catch (IllegalAccessException e) {
            Log.debugTagged(TAG, "getEzModeSettingName(), IllegalAccessException");
        } catch (IllegalArgumentException e) {
            Log.debugTagged(TAG, "getEzModeSettingName(), IllegalArgumentException");
        }

        Log.debugTagged(TAG, "getEzModeSettingName(), asusEasyLauncherSettingName == "
                + asusEasyLauncherSettingName);
        return asusEasyLauncherSettingName;
    }

    /**
     * [Asus Feature] Calculate the call is sip call.
     */
    public static boolean isSipCall(Call call) {

        boolean ret = false;

        if (call != null && call.getPhoneAccountHandle() != null) {
            String sAccountName = call.getPhoneAccountHandle().getId();

            // Substring test, case-sensitive, on the phone account handle id; any id containing
            // "sip" counts.
            if (sAccountName != null && sAccountName.indexOf("sip") >= 0) {
                ret = true;
            }
        }

        Log.debugTagged(TAG, "isSipCall() call = " + call + ", ret = " + ret);

        return ret;
    }

    public static boolean isSuperSaverMode(Context context) {

        boolean isSuperSaverOn = false;
        // Only the value 1 of the global low_power setting means super saver; the context must not
        // be null.
        int SuperSaverMode = Settings.Global.getInt(context
                .getContentResolver(), "low_power", 0);

        if (SuperSaverMode == 1) {
            isSuperSaverOn = true;
        }

        android.util.Log.d(TAG, "isSuperSaverMode : " + isSuperSaverOn + ", SuperSaverMode = " + SuperSaverMode);

        return isSuperSaverOn;
    }

    public static boolean isTtyHcoMode(Context context) {
        boolean bTtyHcoMode = false;
        if (context != null) {
            TelecomManager telecomManager = TelecomManager.from(context);
            if (telecomManager != null) {
                int ttyMode = telecomManager.getCurrentTtyMode();

                Log.debugTagged(TAG, "ttyMode: " + ttyMode);

                // Only the HCO TTY mode returns true; every other TTY mode and a null context give
                // false.
                if (ttyMode == TelecomManager.TTY_MODE_HCO) {
                    bTtyHcoMode = true;
                }
            }
        }

        return bTtyHcoMode;
    }

    public static long getSubIdFromPhoneAccountHandle(PhoneAccountHandle phoneAccountHandle) {

        long subId = -1;

        try {
            // A null handle keeps "-1", which parses to -1; the id "E" and non-numeric ids also
            // leave -1, while for example "2" gives 2.
            String id = "-1";
            if (phoneAccountHandle != null) {
                id = phoneAccountHandle.getId();
            }

            Log.debugTagged(TAG, "getSubIdFromPhoneAccountHandle id = " + id);
            if (id.equals("E")) {
                Log.debugTagged(TAG, "getSubIdFromPhoneAccountHandle id is E");
            } else {
                subId = Long.parseLong(id);
            }
        } catch (Exception e) {
            // do nothing, keep subId as -1;
        }

        Log.debugTagged(TAG, "getSubIdFromPhoneAccountHandle return subId = " + subId);

        return subId;
    }

    public static Cursor getDevicesContactFirst(Cursor c) {

        try {
            int isSimIndex = c.getColumnIndex("isSim");
            Log.d(TAG, "getDevicesContactFirst(): isSimIndex = " + isSimIndex);

            // Without an isSim column, or with at most one row, the cursor is just moved to the
            // first row; an empty cursor is returned without a valid row.
            if (0 > isSimIndex || c.getCount() <= 1) {
                Log.d(TAG, "getDevicesContactFirst(): return cursor.moveToFirst()");
                c.moveToFirst();
                return c;
            }

            Log.d(TAG,
                    "getDevicesContactFirst(): has isSIm field and exists multip contacts");

            c.moveToFirst();
            do {
                // isSim 0 marks a contact stored on the device; the first such row is returned
                // with the cursor left on it.
                int isSim = c.getInt(isSimIndex);
                Log.d(TAG, "isSim = " + isSim);
                if (isSim == 0) {
                    return c;
                }
            } while (c.moveToNext());

            Log.d(TAG, "getDevicesContactFirst(): All contacts is in sim card");
            try {
                // When every row is on a SIM, the row whose isSim equals the active slot index
                // plus one is chosen; for example the second slot (index 1) matches isSim 2.
                int currSlotId = SubscriptionManager.getSlotIndex(CallList
                        .getInstance().getActiveSubscription());

                c.moveToFirst();
                do {
                    int isSim = c.getInt(isSimIndex);
                    if (isSim == (currSlotId + 1)) {
                        return c;
                    }
                } while (c.moveToNext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.d(TAG, "getDevicesContactFirst(): return cursor.moveToFirst()");
            // No device row and no row for the active slot, or an error in the slot lookup,
            // returns the cursor on its first row.
            c.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return c;
    }

    /**
     * Checks whether the incoming headsup notification is enabled
     *
     * @return true if enabled, false if disabled or contentResolver is null
     */
    public static boolean isIncomingHeadsupNotificationEnable(ContentResolver contentResolver) {
        boolean result = false;

        if (contentResolver == null) {
            Log.debugTagged(TAG, "isIncomingHeadsupNotificationEnable(): contentResolver null => false");

        } else {
            // A missing setting reads as 1, so the heads-up notification is enabled unless the
            // setting holds some other value.
            int globalSettingsEnableIncomingHeadsup = Settings.Global.getInt(contentResolver,
            GLOBAL_SETTINGS_NAME_INCOMING_HEADSUP_NOTIFICATION_ENABLED, 1);
            // 0: disable / 1: enable (Default: enable)
            result = (globalSettingsEnableIncomingHeadsup == 1) ? true : false;
        }

        return result;
    }

    public static boolean hasPrivateFeature(Context context) {
        boolean hasPrivateFeature = false;
        try {
            // A missing contacts package throws NameNotFoundException and is caught, giving false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(ASUS_CONTACT_PACKAGE_NAME, 0);
            int contactsVersion = packageInfo.versionCode;
            Log.d(TAG, "hasPrivateFeature: contactsVersion = " + contactsVersion);

            // The private feature needs a contacts versionCode at or above
            // ASUS_CONTACT_BASE_VERSION.
            if (contactsVersion >= ASUS_CONTACT_BASE_VERSION) {
                hasPrivateFeature = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasPrivateFeature;
    }
}
