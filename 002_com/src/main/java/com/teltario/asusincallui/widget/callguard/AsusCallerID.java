/*
 * Static helpers that an in-call screen uses to look up who is calling, tag or untag numbers,
 * decide whether an incoming call is blocked, and open related settings screens. Caller lookups go
 * through a caller-ID content provider. Before each URI is built, the method picks that provider's
 * authority from getCallerIDVersion and isSupportsdk and stores it in the shared static AUTHORITY.
 * Blocking decisions read Settings.Global flags, a block-list provider, the contacts provider and
 * the call log. getBlockLabel is the central path: smart block mode first, then the time-block
 * schedule with its repeated-call counter, then block-list matches by contact id, SIP address, tag
 * or number. Logo lookups keep a timestamp and URL per number in default shared preferences and
 * hand the decoded bitmap to a background task that writes a PNG cache file.
 */
package com.teltario.asusincallui.widget.callguard;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Directory;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import com.android.services.telephony.common.AsusTouchPalInfo;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.teltario.asusincallui.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every member is static, and the mutable fields are plain statics with no locking, so callers on
 * any thread share the same authority choice and result lists.
 */
public class AsusCallerID {
    static final String TAG = "[INCALL][AsusCallerID]";

    /**
     * Selected when getCallerIDVersion is below 3 or isSupportsdk is false. The user_tag URIs in
     * isUserTagNumber, insertIntoUserTagList and removeFromUserTagList spell out this same string
     * whatever the version.
     */
    public static final String AUTHORITY_phase1 = "com.teltario.asuscallerid";
    /**
     * Selected when getCallerIDVersion returns 3 or more and isSupportsdk is true. Only under this
     * choice do the readers below take the extra address, website and track-id columns.
     */
    public static final String AUTHORITY_phase2 = "com.teltario.asuscontactscallerid";

    /**
     * Overwritten by nearly every query method just before it builds its URI. A method must set it
     * itself rather than trust an earlier call, because any other method may have switched it in
     * between.
     */
    public static String AUTHORITY;

    public static String mATTCallerPicUri;
    public static Bitmap mATTCallerPicBitmap;

    /**
     * Values of the Settings.Global key "TIME_BLOCK_ALLOW_TYPE". getBlockLabel reads that key with
     * default 3, so an unset value means every caller falls under time block.
     */
    public static final int ASUS_TIME_BLOCK_MODE_CONTACTS_AND_WHITE = 0;
    public static final int ASUS_TIME_BLOCK_MODE_GROUP = 1;
    public static final int ASUS_TIME_BLOCK_MODE_WHITE_ONLY = 2;
    public static final int ASUS_TIME_BLOCK_MODE_ALL_CALLS = 3;

    /**
     * Labels returned by getBlockLabel. They share one number space with 0 for allowed, 1 for
     * smart-mode or block-list rejection, and 2 to 6 from covertTagToLabel.
     */
    public static final int ASUS_STRANGER_BLOCK_LABEL = 16;
    public static final int ASUS_TIME_BLOCK_LABEL = 15;

    // smart block mode
    public static final int ASUS_BLOCK_MODE_NORMAL = 0;
    /**
     * Values of the Settings.Global key "ASUS_BLOCK_MODE". Mode 0 adds no check of its own, and
     * isBolckedByTag consults tags only while the mode is 0.
     */
    public static final int ASUS_BLOCK_MODE_CONTACTS_AND_WHITE = 1;
    public static final int ASUS_BLOCK_MODE_WHITE_ONLY = 2;
    public static final int ASUS_BLOCK_MODE_NOT_STRANGER = 3;

    /**
     * Holds a Settings.Global key name, not a group id. isInGroupList reads the frequent-group id
     * stored under this key, with default -1.
     */
    public static String ASUS_TIME_BLOCK_MODE_FREQUENT_GROUP_ID = "ASUS_TIME_BLOCK_MODE_FREQUENT_GROUP_ID";

    public static final boolean isSpamEnable = false;

    /**
     * While this is false, getExtraInfo, getGradeInfo and getExtraInfoBatch return an empty list
     * without querying whenever isQueryLocal reports local mode.
     */
    private static boolean is_develop_mode = false;

    private static final boolean sIsPhone = true;

    private static final int CALL_GUARD_API_LEVEL1_checker = 140708;
    private static final int CALL_GUARD_API_LEVEL2_checker1 = 19001300;
    private static final int CALL_GUARD_API_LEVEL2_checker2 = 190013320;
    private static final int CALL_GUARD_API_LEVEL3_checker = 22;

    public static final String ASUS_ACTION_LAUNCH_COUPON = "android.intent.action.ASUS_LAUNCH_COUPON";

    public static final String ASUS_LAUNCH_COUPON_CONTENT_EXTRA = "launch_coupon_content_extra";
    public static final String ASUS_LAUNCH_COUPON_TRACKID_EXTRA = "launch_coupon_trackid_extra";
    public static final String ASUS_LAUNCH_COUPON_ISINCALLUI_EXTRA = "launch_coupon_isincallui_extra";

    /**
     * ContentValues key under which markNumber sends the tag name to the provider.
     */
    private static final String ASUS_CALLER_Type = "caller_type";

    /**
     * Results of getCallerInfoStatus, stored in AsusCallerInfo.tagStatus.
     */
    public static final int ASUS_CALLER_STATUS_WARNING = 0;
    public static final int ASUS_CALLER_STATUS_CAUTION = 1;
    public static final int ASUS_CALLER_STATUS_CONTACTS = 3;
    public static final int ASUS_CALLER_STATUS_BUSINESS = 4;
    public static final int ASUS_CALLER_STATUS_NOINFO = 5;

    /**
     * Tag types are compared with String.equals against the provider's tag-type column, so the
     * exact spelling and case of each value matters.
     */
    public static final String ASUS_CALLER_CRANK = "crank";
    public static final String ASUS_CALLER_FRAUD = "fraud";
    public static final String ASUS_CALLER_EXPRESS = "express";
    public static final String ASUS_CALLER_PROMOTE_SALES = "promote sales";
    public static final String ASUS_CALLER_HOUSE_AGENT = "house agent";
    public static final String ASUS_CALLER_BOOK_HOTEL_AIRLINE = "book hotel/aiirline";
    public static final String ASUS_CALLER_FINANCIAL_PROUDCTS = "financial products";
    public static final String ASUS_CALLER_HEADHUNTING = "headhunting";
    public static final String ASUS_CALLER_INSURANCE = "insurance";
    public static final String ASUS_CALLER_PUBLIC_SERVICES = "public services";
    public static final String ASUS_CALLER_REPAIR = "repair";

    /**
     * getBlockLabel treats this exactly like ASUS_BLOCK_MODE_NOT_STRANGER: any caller without a
     * positive contact id gets the stranger label 16.
     */
    public static final int ASUS_BLOCK_MODE_NOT_STARNGER_INCLUDE_MESSAGE = 4;

    /**
     * A relative path with no leading slash, so java.io.File resolves it against the process
     * working directory. getLogoCacheFile and downloadLogoTask both build on it.
     */
    private static final String FILE_NAME_HEADER = "sdcard/ASUS/Callguard/";

    public static final String VALUE_ONLINE_QUERY_STRATEGY_ALL_NET = "allNet";
    public static final String VALUE_ONLINE_QUERY_STRATEGY_WIFI_ONLY = "wifi";

    /**
     * isTimeBlockScheduleOn picks one of these from the AM/PM suffixes of the start and end times.
     * The three wrap modes split a window that runs past noon or midnight into pieces that each
     * lie within one day.
     */
    private static final int TIME_DURATION_MODE_NORMAL = 0;
    private static final int TIME_DURATION_MODE_AM_TO_AM = 1;
    private static final int TIME_DURATION_MODE_PM_TO_AM = 2;
    private static final int TIME_DURATION_MODE_PM_TO_PM = 3;

    /**
     * Filled by getCallerInfo from fixed cursor column positions 0 to 12. The address and website
     * fields stay null unless the phase-2 authority was used, and getCallerInfo never sets
     * _ExtraInfo or email.
     */
    public static class AsusCallerInfo {
        public String _name;
        public String _number;
        public String tagType;
        public String tagName;
        public int tagTimes;
        public int tagStatus;
        public byte[] _photo;
        public List<ExtraInfo> _ExtraInfo;
        public String email;
        public String address;
        public String websiteTitle;
        public String websiteLink;
        public boolean isVerified;
        public boolean isVip;
        public String photoUrl;
        public String attribute;
    }

    /**
     * A shared result list. getExtraInfo and getExtraInfoBatch clear and refill this one object
     * and return it, so a caller that keeps the list sees its contents replaced on the next call.
     */
    public static List<ExtraInfo> mExtraInfo = new ArrayList<ExtraInfo>();
    /**
     * One provider row: type from column 0, title from 1, content from 2. trackId comes from
     * column 3 only under the phase-2 authority.
     */
    public static class ExtraInfo {
        public String type;
        public String title;
        public String content;
        public String trackId;
    }

    /**
     * Follows the same sharing rule as mExtraInfo; getGradeInfo clears and refills it.
     */
    public static List<GradeInfo> mGradeInfo = new ArrayList<GradeInfo>();
    public static class GradeInfo {
        public float rating;
        public String comments;
    }

    /**
     * Starts an external add-contact activity with the number and name as extras. When context is
     * null or no activity handles the action, it only logs, so the caller gets no failure signal.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity.
     */
    public static void addToContacts(Context context, String _number, String _name) {

        Intent mIntent = new Intent();
        mIntent.setAction("com.teltario.app.CallGuardAddToContacts");
        mIntent.putExtra("add_to_contacts_number", _number);
        mIntent.putExtra("add_to_contacts_name", _name);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context != null) {
            if (context.getPackageManager().resolveActivity(mIntent, 0) != null) {
                context.startActivity(mIntent);
            } else {
                Log.debugTagged(TAG, "addToContacts(): context.getPackageManager().resolveActivity(intent, 0) == null");
            }
        } else {
            Log.debugTagged(TAG, "addToContacts Fail: context is null");
        }
    }

    /**
     * Works like the two-argument overload and adds the email as an extra extra.
     */
    public static void addToContacts(Context context, String _number, String _name, String _email) {

        Intent mIntent = new Intent();
        mIntent.setAction("com.teltario.app.CallGuardAddToContacts");
        mIntent.putExtra("add_to_contacts_number", _number);
        mIntent.putExtra("add_to_contacts_name", _name);
        mIntent.putExtra("add_to_contacts_email", _email);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (context != null) {
            if (context.getPackageManager().resolveActivity(mIntent, 0) != null) {
                context.startActivity(mIntent);
            } else {
                Log.debugTagged(TAG, "addToContacts(): context.getPackageManager().resolveActivity(intent, 0) == null");
            }
        } else {
            Log.d(TAG, "addToContacts Fail: context is null");
        }
    }

    /**
     * Returns null only for a null or empty number. In every other case it returns an object,
     * which may have no fields set when the number strips to empty, the query throws or the cursor
     * has no rows. Emergency numbers skip the provider and get only _number.
     */
    public static AsusCallerInfo getCallerInfo(Context context, String phoneNumber) {
        AsusCallerInfo mCallerInfo = null;

        if (phoneNumber == null || phoneNumber.equals("")) {
            Log.debugTagged(TAG, "getCallerInfo returns null");
            return mCallerInfo;
        }

        mCallerInfo = new AsusCallerInfo();

        Cursor crJoint = null;

        boolean queryLocal = isQueryLocal(context);

        String projection = null;

        int mVersion = getCallerIDVersion(context);
        // getCallerIDVersion falls back to 2, so this flag is normally sent. It travels in the
        // selection slot and asks the provider to leave out photo data; getCompanyLogo sends
        // "need_photo_info" instead.
        if(mVersion > 0) projection = "not_need_photo_info";

        // The separator-free form is used only for the emergency check. The provider query below
        // uses stripPhoneNumber, which removes whitespace but keeps dashes and parentheses.
        String simplePhoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber.toString());

        boolean isEmergency = PhoneNumberUtils.isEmergencyNumber(simplePhoneNumber);
        if (isEmergency) {
            mCallerInfo._number = phoneNumber;
        } else {
            String numberStr = stripPhoneNumber(phoneNumber);

            // stripPhoneNumber returns empty for any number containing # or *, so a service code
            // such as "*21#" never reaches the provider.
            if (!numberStr.isEmpty()) {
                try {

                    // isSupportsdk and getCallerIDVersion are read again on each call, so a change
                    // in either setting takes effect on the next lookup.
                    if (mVersion >= 3 && isSupportsdk(context))
                        AUTHORITY = AUTHORITY_phase2;
                    else
                        AUTHORITY = AUTHORITY_phase1;

                    // The number goes into the path as-is after whitespace removal; for example,
                    // "+1 650 555 0100" becomes the path segment "+16505550100".
                    Uri URI = Uri.parse("content://" + AUTHORITY + "/asuscallerid/" + numberStr);
                    // The sort-order argument carries the local/online choice from isQueryLocal as
                    // the string "true" or "false".
                    crJoint = context.getContentResolver().query(URI, null, projection, null,
                            String.valueOf(queryLocal));
                    if (crJoint != null) {
                        // The result of moveToFirst is not tested. On an empty cursor the first
                        // getString throws, the catch logs it, and the caller gets an object with
                        // no provider fields.
                        crJoint.moveToFirst();
                        mCallerInfo._number = crJoint.getString(0);
                        mCallerInfo._name = crJoint.getString(1);
                        mCallerInfo.tagType = crJoint.getString(2);
                        mCallerInfo.tagName = crJoint.getString(3);
                        mCallerInfo.tagTimes = crJoint.getInt(4);
                        // The status is derived from the type and name just read; for example,
                        // tagType "fraud" gives 0, and no tag with a name present gives 4.
                        mCallerInfo.tagStatus = getCallerInfoStatus(mCallerInfo.tagType,
                                mCallerInfo._name);
                        // Columns 5 and 6 hold "1" for true. A null in either throws inside the
                        // try, which leaves the photo and every later field unset.
                        mCallerInfo.isVerified = crJoint.getString(5).equals("1");
                        mCallerInfo.isVip = crJoint.getString(6).equals("1");
                        mCallerInfo._photo = crJoint.getBlob(7);
                        mCallerInfo.photoUrl = crJoint.getString(8);
                        mCallerInfo.attribute = crJoint.getString(9);
                        // Columns 10 to 12 are read only under the same condition that chose the
                        // phase-2 authority above.
                        if (mVersion >= 3 && isSupportsdk(context)) {
                            mCallerInfo.address = crJoint.getString(10);
                            mCallerInfo.websiteTitle = crJoint.getString(11);
                            mCallerInfo.websiteLink = crJoint.getString(12);
                        }
                    }
                } catch (Exception e) {
                    Log.debugTagged(TAG, "Fail to getCallerInfo Exception = " + e.toString());

                } finally {
                    if (crJoint != null) {
                        crJoint.close();
                    }
                }
            }

            Log.debugTagged(TAG, "callerInfo number = "
                    + mCallerInfo._number
                    + " name = "
                    + mCallerInfo._name
                    + " tag name = "
                    + mCallerInfo.tagName
                    + " tag type: "
                    + mCallerInfo.tagType
                    + " tag status: "
                    + mCallerInfo.tagStatus
                    + " , tag times = "
                    + mCallerInfo.tagTimes
                    + " isVerified = "
                    + mCallerInfo.isVerified
                    + " isVip = "
                    + mCallerInfo.isVip
                    + " photoUrl = "
                    + mCallerInfo.photoUrl
                    + " attribute = "
                    + mCallerInfo.attribute);

        }
        return mCallerInfo;
    }

    /**
     * Returns the shared mExtraInfo list after emptying it. In local mode with developer mode off
     * it returns that empty list without any query, so business-card rows come only from online
     * lookups.
     */
    public static List<ExtraInfo> getExtraInfo(Context context, String phoneNumber) {
        boolean queryLocal = isQueryLocal(context);
        isQueryWifiOnly(context);

        mExtraInfo.clear();
        if (queryLocal && !is_develop_mode)
            return mExtraInfo;

        String numberStr = stripPhoneNumber(phoneNumber);

        if (!numberStr.isEmpty()) {
            Cursor crJoint = null;
            try {
                int mVersion = getCallerIDVersion(context);
                if (mVersion >= 3 && isSupportsdk(context))
                    AUTHORITY = AUTHORITY_phase2;
                else
                    AUTHORITY = AUTHORITY_phase1;
                // Each row in cursor order becomes one ExtraInfo. moveToFirst guards the do-while,
                // so an empty cursor adds nothing.
                Uri URI = Uri.parse("content://" + AUTHORITY + "/businesscard/" + numberStr);
                crJoint = context.getContentResolver().query(URI, null, null, null, null);
                if (crJoint != null && crJoint.moveToFirst()) {
                    do {
                        ExtraInfo mInfo = new ExtraInfo();
                        mInfo.type = crJoint.getString(0);
                        mInfo.title = crJoint.getString(1);
                        mInfo.content = crJoint.getString(2);
                        if (mVersion >= 3 && isSupportsdk(context))
                            mInfo.trackId = crJoint.getString(3);
                        mExtraInfo.add(mInfo);
                    } while (crJoint.moveToNext());
                }
            } catch (Exception e) {
                Log.debugTagged(TAG, "Fail to getCallerInfo Exception = " + e.toString());
            } finally {
                if (crJoint != null)
                    crJoint.close();
            }
        }
        return mExtraInfo;

    }

    /**
     * Follows the same flow as getExtraInfo against the gradeinfo path, adding one GradeInfo per
     * row with the rating read as a float from column 0 and the comments from column 1.
     */
    public static List<GradeInfo> getGradeInfo(Context context, String phoneNumber) {
        boolean queryLocal = isQueryLocal(context);
        isQueryWifiOnly(context);

        mGradeInfo.clear();
        if (queryLocal && !is_develop_mode)
            return mGradeInfo;

        String numberStr = stripPhoneNumber(phoneNumber);

        if (!numberStr.isEmpty()) {
            Cursor crJoint = null;
            try {
                int mVersion = getCallerIDVersion(context);
                if (mVersion >= 3 && isSupportsdk(context))
                    AUTHORITY = AUTHORITY_phase2;
                else
                    AUTHORITY = AUTHORITY_phase1;
                Uri URI = Uri.parse("content://" + AUTHORITY + "/gradeinfo/" + numberStr);
                crJoint = context.getContentResolver().query(URI, null, null, null, null);
                if (crJoint != null && crJoint.moveToFirst()) {
                    do {
                        GradeInfo mInfo = new GradeInfo();
                        mInfo.rating = crJoint.getFloat(0);
                        mInfo.comments = crJoint.getString(1);
                        Log.debugTagged(TAG, "mInfo : rating = " + mInfo.rating + " comments = " + mInfo.comments);
                        mGradeInfo.add(mInfo);
                    } while (crJoint.moveToNext());
                }
            } catch (Exception e) {
                Log.debugTagged(TAG, "Fail to gardeInfo Exception = " + e.toString());
            } finally {
                if (crJoint != null)
                    crJoint.close();
            }
        }
        return mGradeInfo;

    }

    /**
     * Rewrites the caller's array in place: each entry becomes its stripped form, and the
     * placeholder keeps every position filled so the array length never changes. For example,
     * {"0912 345 678", "*21#"} becomes {"0912345678", " "}.
     */
    public static List<ExtraInfo> getExtraInfoBatch(Context context, String[] number) {
        boolean queryLocal = isQueryLocal(context);

        mExtraInfo.clear();
        if (queryLocal && !is_develop_mode)
            return mExtraInfo;

        for (int i = 0; i < number.length; i++) {
            number[i] = stripPhoneNumber(number[i]);
            if (number[i].isEmpty())
                number[i] = " "; // placeholder for numbers that strip to empty
        }

        Cursor crJoint = null;
        try {
            int mVersion = getCallerIDVersion(context);
            if (mVersion >= 3 && isSupportsdk(context))
                AUTHORITY = AUTHORITY_phase2;
            else
                AUTHORITY = AUTHORITY_phase1;

            // No number goes in the path. The whole array is sent as selection arguments to the
            // collection URI, and each result row is read as an ExtraInfo exactly as in
            // getExtraInfo.
            Uri URI = Uri.parse("content://" + AUTHORITY + "/asuscallerid/");
            crJoint = context.getContentResolver().query(URI, null, null, number, null);
            if (crJoint != null && crJoint.moveToFirst()) {
                do {
                    ExtraInfo mInfo = new ExtraInfo();
                    mInfo.type = crJoint.getString(0);
                    mInfo.title = crJoint.getString(1);
                    mInfo.content = crJoint.getString(2);
                    if (mVersion >= 3 && isSupportsdk(context))
                        mInfo.trackId = crJoint.getString(3);
                    mExtraInfo.add(mInfo);
                } while (crJoint.moveToNext());
            }
        } catch (Exception e) {
            Log.d(TAG, "Fail to getCallerInfo Exception = " + e.toString());
        } finally {
            if (crJoint != null)
                crJoint.close();
        }

        return mExtraInfo;

    }

    /**
     * Returns true only when the provider's insert returns a URI whose last path segment is
     * "true". A null URI throws inside the try and counts as failure. Only on success is the
     * number recorded locally through insertIntoUserTagList, which isUserTagNumber reads later.
     */
    public static boolean markNumber(Context context, String phoneNumber, String tagName) {
        boolean markNumberSuccess = false;

        ContentValues mContentValues = new ContentValues();
        mContentValues.clear();
        mContentValues.put(ASUS_CALLER_Type, tagName);

        String numberStr = stripPhoneNumber(phoneNumber);

        // A null number, or one containing # or *, returns false without contacting the provider.
        if (numberStr.isEmpty())
            return markNumberSuccess;

        int mVersion = getCallerIDVersion(context);
        if (mVersion >= 3 && isSupportsdk(context))
            AUTHORITY = AUTHORITY_phase2;
        else
            AUTHORITY = AUTHORITY_phase1;
        Uri URI = Uri.parse("content://" + AUTHORITY + "/tag/" + numberStr);

        try {
            Uri mTestUri = context.getContentResolver().insert(URI, mContentValues);
            if (mTestUri.getLastPathSegment().equals("true"))
                markNumberSuccess = true;
            else
                markNumberSuccess = false;
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        }

        if (markNumberSuccess)
            insertIntoUserTagList(context, numberStr);

        return markNumberSuccess;

    }

    /**
     * Success means the provider reports exactly one deleted row. Zero or several rows both count
     * as failure and leave the local user-tag record in place.
     */
    public static boolean unMarkNumber(Context context, String phoneNumber) {
        boolean unMarkNumberSuccess = false;

        String numberStr = stripPhoneNumber(phoneNumber);
        if (numberStr.isEmpty())
            return unMarkNumberSuccess;

        int mVersion = getCallerIDVersion(context);
        if (mVersion >= 3 && isSupportsdk(context))
            AUTHORITY = AUTHORITY_phase2;
        else
            AUTHORITY = AUTHORITY_phase1;
        Uri URI = Uri.parse("content://" + AUTHORITY + "/tag/" + numberStr);

        try {

            if((context.getContentResolver().delete(URI, null, null)) == 1)
                unMarkNumberSuccess = true;
            else
                unMarkNumberSuccess = false;

        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        }

        if (unMarkNumberSuccess)
            removeFromUserTagList(context, numberStr);

        return unMarkNumberSuccess;

    }

    /**
     * Returns 0 to let the call through and a nonzero label otherwise. A contactId above 0 marks a
     * saved contact. The three numbered steps run in order, and a later step can overwrite a
     * time-block label. Only smart mode and a blocked tag return early.
     */
    public static int getBlockLabel(Context context, String number, long contactId, String tagType){

        int blockLabel = 0;

        Log.debugTagged(TAG, "getBlockLabel()...");
        Log.debugTagged(TAG, "getBlockLabel()...  phoneNumber = " + number + ", contactsId = " + contactId + " , tagType = " + tagType);

        //1. check smart block mode
        int blockMode = Settings.Global.getInt(context.getContentResolver(), "ASUS_BLOCK_MODE", 0);
        // With these defaults, time block is off unless "TIME_BLOCK_ENABLE" is 1 or the schedule
        // is active; once it is active, an unset type blocks all callers.
        int timeBlockMode = Settings.Global.getInt(context.getContentResolver(), "TIME_BLOCK_ALLOW_TYPE", 3);
        int TimeBlockON = Settings.Global.getInt(context.getContentResolver(), "TIME_BLOCK_ENABLE", 0);

        Log.debugTagged(TAG, "smart block mode = " + blockMode);

        // Smart mode returns immediately, so a caller rejected here never reaches the
        // repeated-call counter or the block-list queries. For example, mode 2 with a number
        // missing from the allow list returns 1 even for a saved contact.
        switch(blockMode) {
            case ASUS_BLOCK_MODE_NORMAL:
                break;
            case ASUS_BLOCK_MODE_CONTACTS_AND_WHITE:
                if(contactId <= 0 && !isInWhiteList(context, number, (int) contactId))
                    return 1;
                break;
            case ASUS_BLOCK_MODE_WHITE_ONLY:
                if(!isInWhiteList(context, number, (int) contactId))
                    return 1;
                break;
            case ASUS_BLOCK_MODE_NOT_STRANGER:
                if(contactId <= 0)
                    return ASUS_STRANGER_BLOCK_LABEL;
                break;
            case ASUS_BLOCK_MODE_NOT_STARNGER_INCLUDE_MESSAGE:
                if(contactId <= 0)
                    return ASUS_STRANGER_BLOCK_LABEL;
                break;
        }

        //2. check time block mode
        if (TimeBlockON == 1 || isTimeBlockScheduleOn(context)) {
            Log.debugTagged(TAG, "isTimeBlockOn = " + TimeBlockON);
            Log.debugTagged(TAG, "time block Mode = " + timeBlockMode);

            // The repeated-call check runs, and updates its per-number counters, only while time
            // block is active. A caller who rings again within a minute of a first call escapes
            // the time-block rule.
            final boolean isRepeated = checkRepeatedCalls(context, number);

            Log.debugTagged(TAG, "isRepeatedCalls = " + isRepeated);
            if (!isRepeated) {
                // Example: in mode 1, a contact outside the allowed groups gets 15, and so does
                // any caller with contactId 0, because isInGroupList needs a positive id.
                switch (timeBlockMode) {
                    case ASUS_TIME_BLOCK_MODE_CONTACTS_AND_WHITE:
                        if (contactId <= 0 && !isInWhiteList(context, number, (int) contactId))
                            blockLabel = ASUS_TIME_BLOCK_LABEL;
                        break;
                    case ASUS_TIME_BLOCK_MODE_GROUP:
                        if (!isInGroupList(context, (int) contactId))
                            blockLabel = ASUS_TIME_BLOCK_LABEL;
                        break;
                    case ASUS_TIME_BLOCK_MODE_WHITE_ONLY:
                        if (!isInWhiteList(context, number, (int) contactId))
                            blockLabel = ASUS_TIME_BLOCK_LABEL;
                        break;
                    case ASUS_TIME_BLOCK_MODE_ALL_CALLS:
                        blockLabel = ASUS_TIME_BLOCK_LABEL;
                        break;
                }
            }
        }

        //3. check blocklist
        if (contactId > 0) {
            // A contact is checked by id first and then by number inside isBlockedById. A hit
            // replaces any time-block label with 1.
            if (isBlockedById(context, String.valueOf(contactId), number)) {
                blockLabel = 1;
            }
        } else if (PhoneNumberUtils.isUriNumber(number)) {
            boolean result = isSIPBlockedByNumber(context, number);
            if (result)
                blockLabel = 1;
        } else {
            // A blocked tag returns its own label at once; for example, tagType "crank" returns 2
            // without the number ever being checked against the block list.
            if (tagType != null) {
                boolean result = isBolckedByTag(context, tagType);
                if (result) {
                    blockLabel = covertTagToLabel(tagType);
                    return blockLabel;
                }
            }
            boolean result = isBlockedByNumber(context, number);
            if (result)
                blockLabel = 1;
        }

        // When no block-list rule matched, the label from step 2 survives, for example 15 during a
        // time-block window.
        return blockLabel;
    }

    /**
     * Acts only on the phase-1 provider and returns without a query under phase 2. The offlinedata
     * query is issued only for its effect on the provider; the cursor is closed unread.
     */
    public static void launchOfflineData(Context context) {
        if ((getCallerIDVersion(context) >= 3) && isSupportsdk(context)) {
            return;
        }
        AUTHORITY = AUTHORITY_phase1;
        Uri uri = Uri.parse("content://" + AUTHORITY + "/offlinedata/");
        Cursor c = null;

        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    public static void addBlockListByTag(Context context, String tagName) {
        // The tag name goes into the path unencoded. The delete before the insert keeps a single
        // row for the tag, and because both share one try, a failed delete also skips the insert.
        Uri uri = Uri.parse("content://blocklist/tagname/" + tagName);
        try{
            context.getContentResolver().delete(uri, null, null);

            ContentValues mValue = new ContentValues();
            mValue.put("tag_name", tagName);
            context.getContentResolver().insert(uri, mValue);
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        }
    }

    /**
     * After the tag row is removed, call-log rows whose contact_id equals the tag's label are
     * reset to 0. For example, "fraud" maps to 3, so rows with contact_id 3 become 0.
     */
    public static void removeFromBlockListByTag(Context context, String tagName) {
        Uri uri = Uri.parse("content://blocklist/tagname/" + tagName);
        try{
            context.getContentResolver().delete(uri, null, null);
            int tagNumber = covertTagToLabel(tagName);

            ContentValues mUnBlockValue = new ContentValues();
            mUnBlockValue.put("contact_id", 0);

            context.getContentResolver().update(CallLog.Calls.CONTENT_URI, mUnBlockValue,
                    "contact_id" + "= " + String.valueOf(tagNumber), null);
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        }
    }

    /**
     * moveToPrevious moves the cursor before the first row, so the moveToNext loop visits every
     * row from the start, adding each row's first column as a tag name. A failed query gives an
     * empty list.
     */
    public static List<String> queryAllTagInBlockList(Context context) {
        Cursor cursor = null;
        Uri uri = Uri.parse("content://blocklist/blocktag");
        List<String> tagName = new ArrayList<String>();
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToPrevious();
                while (cursor.moveToNext()) {
                    tagName.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return tagName;
    }

    /**
     * Runs the same query as queryAllTagInBlockList and returns only the number of rows; a failed
     * query gives 0.
     */
    public static int queryAllTagInBlockListnumber(Context context) {
        Cursor cursor = null;
        Uri uri = Uri.parse("content://blocklist/blocktag");
        List<String> tagName = new ArrayList<String>();
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                cursor.moveToPrevious();
                while (cursor.moveToNext()) {
                    tagName.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return tagName.size();
    }

    /**
     * Counts call-log rows, voicemail included, whose number matches under PHONE_NUMBERS_EQUAL
     * with a third argument of 0, the non-strict comparison. Returns 0 for a null cursor or an
     * error.
     */
    public static int getCallCounts(Context context, String phoneNumber) {
        Cursor c = null;
        int callCounts = 0;
        try {
            c = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI_WITH_VOICEMAIL,
                    null,
                    "PHONE_NUMBERS_EQUAL( calls.number, ?, 0 )",
                    new String[] { phoneNumber },
                    null);
            if (c != null) {
                callCounts = c.getCount();
            }
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return callCounts;
    }

    /**
     * Like launchOfflineData, acts only in phase 1. It sends the strategy value, such as "wifi" or
     * "allNet" from the constants above, as the last path segment of a query whose cursor is
     * discarded.
     */
    public static void setOnlineQueryStrategy(Context context, String strategyValue) {
        if ((getCallerIDVersion(context) >= 3) && isSupportsdk(context)) {
            return;
        }
        AUTHORITY = AUTHORITY_phase1;
        Uri uri = Uri.parse("content://" + AUTHORITY + "/onlinestratery/" + strategyValue);
        Cursor c = null;

        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * Checks the local record that markNumber and unMarkNumber maintain: any row for the stripped
     * number gives true, while an empty number, a null cursor or an error gives false.
     */
    public static boolean isUserTagNumber(Context context, String phoneNumber) {
        boolean result = false;
        String simplePhoneNumber = stripPhoneNumber(phoneNumber);
        if (simplePhoneNumber != null && !simplePhoneNumber.isEmpty() ) {
            Uri mUri = Uri.parse("content://com.teltario.asuscallerid/user_tag/"+ simplePhoneNumber);
            Cursor c = null;
            try {
                c = context.getContentResolver().query(mUri, null, null, null, null);
                if (c != null) {
                    if (c.getCount() == 0) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            } catch (Exception e) {
                Log.debugTagged(TAG, e.toString());
            } finally {
                if (c != null)
                    c.close();
            }
        }
        return result;
    }

    /**
     * Prefers the embedded photo bytes and fetches photoUrl over HTTP only when there are none.
     * The download runs on the calling thread and blocks until it completes or fails. Returns null
     * when neither source yields a bitmap, including a failed decode.
     */
    public static Bitmap getCompanyLogo(AsusTouchPalInfo mCallerInfo) {
        Bitmap logo = null;
        if (mCallerInfo != null && mCallerInfo._photo != null) {
            try {
                logo = BitmapFactory.decodeByteArray(mCallerInfo._photo, 0, mCallerInfo._photo.length);
            } catch (Exception e) {
                Log.debugTagged(TAG, "Fail to getCompanyLogo by decodeByteArray e:" + e.toString());
            }
        } else if (mCallerInfo != null && mCallerInfo.photoUrl != null
                && !mCallerInfo.photoUrl.equals("")) {

            Log.debugTagged(TAG, "Url = " + mCallerInfo.photoUrl);
            InputStream in = null;
            try {
                URL url = new URL(mCallerInfo.photoUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                in = connection.getInputStream();
                logo = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Log.d(TAG, "Fail to getCompanyLogo by photo url e: " + e.toString());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return logo;
    }

    /**
     * Serves a logo from the file cache while the per-number timestamp in preferences is nonzero
     * and younger than the limit. Otherwise it clears stale entries, asks the provider again for
     * photo data, builds the logo with the one-argument overload and passes it to downloadLogoTask
     * to be saved.
     */
    public static Bitmap getCompanyLogo(Context context, AsusTouchPalInfo mInfo) {

        Bitmap logo = null;
        AsusTouchPalInfo mCallerInfo = null;
        String photoUrl;
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: a timestamp saved 2 days ago takes the cache path, while one saved 4 days ago
        // takes the online path after both preference entries are zeroed.
        long timeStap = mPrefs.getLong("call guard number " + mInfo._number, 0);
        long timediff = System.currentTimeMillis() - timeStap;
        photoUrl = mPrefs.getString("call guard url " + mInfo._number, null);
        mCallerInfo = new AsusTouchPalInfo();
        boolean local = isQueryLocal(context);

        if (timeStap != 0 && timediff < 259200000) { // 259200000 = 3 day
            Log.d(TAG, "[getCompanyLogo] query photo cache");
            // On the cache path the caller's object receives the saved URL even when the cache
            // file is absent and logo stays null.
            mInfo.photoUrl = photoUrl;
            try {
                File cacheFile = getLogoCacheFile(mInfo._number);
                if (cacheFile != null) {
                    logo = BitmapFactory.decodeFile(cacheFile.getPath());
                }
            } catch (Exception e) {
                Log.debugTagged(TAG, "Fail to decode bitmap form cache, Exception = " + e.toString());
            }
        } else {
            // A difference exactly equal to the limit skips this reset but still falls through to
            // the online query.
            if (timeStap != 0 && timediff > 259200000) { // 259200000 = 3 day
                mPrefs.edit().putLong("call guard number " + mInfo._number, 0).apply();
                mPrefs.edit().putString("call guard url " + mInfo._number, null).apply();
            }
            Log.debugTagged(TAG, "query photo onLine");
            if (mInfo != null) {
                String mNumberStr = stripPhoneNumber(mInfo._number);
                if (!mNumberStr.isEmpty()) {
                    Cursor crJoint = null;
                    int mVersion = getCallerIDVersion(context);
                    if (mVersion >= 3 && isSupportsdk(context))
                        AUTHORITY = AUTHORITY_phase2;
                    else
                        AUTHORITY = AUTHORITY_phase1;

                    try {
                        Uri URI = Uri.parse("content://" + AUTHORITY + "/asuscallerid/" + mNumberStr);
                        // Uses the same column layout as getCallerInfo, but keeps only the number
                        // (0), photo blob (7) and URL (8); the "need_photo_info" flag asks for the
                        // photo data.
                        crJoint = context.getContentResolver().query(URI, null, "need_photo_info", null,
                                String.valueOf(local));
                        if (crJoint != null) {
                            crJoint.moveToFirst();
                            mCallerInfo._number = crJoint.getString(0);
                            mCallerInfo._photo = crJoint.getBlob(7);
                            mCallerInfo.photoUrl = crJoint.getString(8);
                        }
                    } catch (Exception e) {
                        Log.debugTagged(TAG, "Fail to getCallerInfo Exception = " + e.toString());

                    } finally {
                        if (crJoint != null) {
                            crJoint.close();
                        }
                    }

                    // Coupon availability is probed with the batch-style query on the collection
                    // URI, with the single number as its selection argument. Any row counts as a
                    // coupon.
                    if (mVersion >= 3 && isSupportsdk(context) && isSupportCoupon(context)) {
                        Cursor cursor = null;
                        boolean hasCoupon = false;
                        try {
                            Uri URI = Uri.parse("content://" + AUTHORITY + "/asuscallerid/");
                            cursor = context.getContentResolver().query(URI, null, null, new String[]{mNumberStr}, null);
                            if (cursor != null && cursor.getCount() > 0) {
                                hasCoupon = true;
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "[getCompanyLogo] Fail to getCallerInfo Exception = " + e.toString());
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        // The coupon flag is stored per number only in online mode.
                        if (!isQueryLocal(context)) {
                            mPrefs.edit().putBoolean("call guard has coupon " + mInfo._number, hasCoupon).apply();
                        }
                    }

                }

                // Runs even when the query failed; with no bytes and no URL, the overload returns
                // null.
                logo = getCompanyLogo(mCallerInfo);

                // The timestamp and URL are stored only in online mode, so local lookups never
                // create a cache entry, and every later call takes the online branch again.
                if (!isQueryLocal(context)) {
                    mPrefs.edit()
                            .putLong("call guard number " + mInfo._number, System.currentTimeMillis())
                            .apply();
                    mPrefs.edit().putString("call guard url " + mInfo._number, mCallerInfo.photoUrl)
                            .apply();
                }
                // The task runs on the thread pool and writes nothing when logo is null. It names
                // the file after the number column the provider returned, while the cache read
                // above uses mInfo._number.
                new downloadLogoTask(logo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCallerInfo._number);
            }
        }

        return logo;
    }

    /**
     * Returns null unless the canonical path of "<number>.png" stays inside the canonical cache
     * directory, so a number containing parts such as "../" cannot name a file elsewhere. An
     * IOException while resolving also gives null.
     */
    private static File getLogoCacheFile(String number) {
        File base = new File(FILE_NAME_HEADER);
        File file = new File(base, number + ".png");
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            Log.debugTagged(TAG, "Fail to resolve logo cache path, Exception : " + e.toString());
        }
        return null;
    }

    /**
     * Saves the bitmap given at construction as the PNG cache file for the number passed to
     * execute. It produces no result, and onPostExecute does nothing.
     */
    private static class downloadLogoTask extends AsyncTask<String, Void, AsusTouchPalInfo> {

        private Bitmap mBitmap = null;

        downloadLogoTask(Bitmap bp) {
            mBitmap = bp;
        }

        @Override
        protected AsusTouchPalInfo doInBackground(String... params) {
            String mNumber = params[0];

            if (mBitmap != null) {
                try {
                    File direct = new File(FILE_NAME_HEADER);
                    // mkdirs creates the whole directory chain. If it cannot, opening the stream
                    // below throws and the catch logs it.
                    if (!direct.exists()) {
                        direct.mkdirs();
                    }
                    // Save bitmap to cache.
                    File cacheFile = getLogoCacheFile(mNumber);
                    if (cacheFile != null) {
                        FileOutputStream fOut = new FileOutputStream(cacheFile);
                        // The inner finally closes the stream even when compress or flush throws;
                        // the outer catch then logs the error.
                        try {
                            mBitmap.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }
                    } else {
                        Log.debugTagged(TAG, "Fail to save bitmap, invalid cache path");
                    }

                } catch (Exception e) {
                    Log.debugTagged(TAG, "Fail to save bitmap,Exception : " + e.toString());

                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(AsusTouchPalInfo result) {

        }
    }

    /**
     * Only the value 1 counts as on; the default is 0.
     */
    public static boolean isSpamMessageOn(Context context) {

        int SpamMessageON = Settings.Global.getInt(context.getContentResolver(),
                "SMS_BLOCK_SPAM_ON", 0);
        Log.debugTagged(TAG, "isSpamMessageOn = " + SpamMessageON);
        return SpamMessageON == 1;
    }

    /**
     * Detects the provider interface by probing a fixed number. A query that returns without
     * throwing, even with a null cursor, gives true, and any exception gives false.
     */
    public static boolean hasSpamMessageInterface(Context context) {

        Cursor c = null;
        boolean hasSpamMessageInterface = false;
        String projection = "test";
        try {
            int mVersion = getCallerIDVersion(context);
            if (mVersion >= 3 && isSupportsdk(context))
                AUTHORITY = AUTHORITY_phase2;
            else
                AUTHORITY = AUTHORITY_phase1;

            Uri uri = Uri.parse("content://" + AUTHORITY + "/isspammessage/" + "0123456789");
            c = context.getContentResolver().query(uri, null, projection, null, null);
            hasSpamMessageInterface = true;

        } catch (Exception e) {
            hasSpamMessageInterface = false;
        } finally {
            if (c != null)
                c.close();
        }
        Log.debugTagged(TAG, "hasSpamMessageInterface = " + hasSpamMessageInterface);
        return hasSpamMessageInterface;
    }

    /**
     * Returns true only when the spam setting is on, both arguments are non-null, the number
     * strips to non-empty, and the first column of the first row is "1". The message text travels
     * in the selection slot.
     */
    public static boolean isSpamMessage(Context context, String phoneNumber, String content) {
        Cursor c = null;
        String numberStr = null;
        boolean isSpam = false;
        if (phoneNumber != null && content != null && isSpamMessageOn(context)) {
            numberStr = stripPhoneNumber(phoneNumber);

            if (!numberStr.isEmpty()) {
                try {
                    int mVersion = getCallerIDVersion(context);
                    if (mVersion >= 3 && isSupportsdk(context))
                        AUTHORITY = AUTHORITY_phase2;
                    else
                        AUTHORITY = AUTHORITY_phase1;

                    Uri uri = Uri.parse("content://" + AUTHORITY + "/isspammessage/" + numberStr);
                    c = context.getContentResolver().query(uri, null, content, null, null);

                    if (c != null) {
                        c.moveToFirst();
                        // On an empty cursor this read throws, which the catch logs, so the result
                        // stays false.
                        if (c.getString(0).equals("1")) {
                            isSpam = true;
                        } else {
                            isSpam = false;
                        }
                    }
                } catch (Exception e) {
                    Log.debugTagged(TAG, "Fail to get isSpamMessage, Exception: " + e.toString());
                } finally {
                    if (c != null)
                        c.close();
                }
            }
            Log.debugTagged(TAG, "isSpamMessage = " + isSpam);
        } else {
            Log.debugTagged(TAG, "isSpamMessage = " + isSpam);
        }

        return isSpam;
    }

    /**
     * Deletes the local user-tag row; unMarkNumber calls it only after the provider confirms one
     * deleted row.
     */
    private static void removeFromUserTagList(Context context, String phoneNumber) {
        String simplePhoneNumber = stripPhoneNumber(phoneNumber);
        if (!simplePhoneNumber.isEmpty()) {
            try {
                Uri uri = Uri.parse("content://com.teltario.asuscallerid/user_tag/"+ simplePhoneNumber);
                context.getContentResolver().delete(uri, null, null);
            } catch (Exception e) {
                Log.debugTagged(TAG, e.toString());
            }
        }
    }

    /**
     * Any existing row is deleted before the insert, so a number marked twice keeps one record.
     * markNumber already passes a stripped value, which a second stripping leaves unchanged.
     */
    private static void insertIntoUserTagList(Context context, String phoneNumber) {
        String simplePhoneNumber = stripPhoneNumber(phoneNumber);
        if (!simplePhoneNumber.isEmpty()) {
            Uri uri = Uri.parse("content://com.teltario.asuscallerid/user_tag/"+ simplePhoneNumber);
            try {
                context.getContentResolver().delete(uri, null, null);
                ContentValues mValue = new ContentValues();
                mValue.put("number", simplePhoneNumber);
                context.getContentResolver().insert(uri, mValue);
            } catch (Exception e) {
                Log.debugTagged(TAG, e.toString());
            }
        }
    }

    /**
     * Sends an init query to whichever authority the version selects; the cursor is only closed.
     */
    public static void initTouchPal(Context context) {
        if ((getCallerIDVersion(context) >= 3) && isSupportsdk(context))
            AUTHORITY = AUTHORITY_phase2;
        else
            AUTHORITY = AUTHORITY_phase1;
        Uri uri = Uri.parse("content://" + AUTHORITY + "/init/");
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * True only when isTouchPalInstalled reports installed and "TOUCH_PAL_ENABLE" is 1; a null
     * context gives false.
     */
    public static boolean isTouchPalOn(Context context) {
        boolean touchPalON = false;
        if (context != null) {
            int isTouchPalOn = Settings.Global.getInt(context.getContentResolver(),
                    "TOUCH_PAL_ENABLE", 0);
            boolean isInstalled = isTouchPalInstalled(context);

            touchPalON = (isInstalled && isTouchPalOn == 1) ? true : false;
            Log.d(TAG, "touchPalOn = " + touchPalON);
        }
        return touchPalON;
    }

    /**
     * The final branch makes the result true when either the package lookup succeeded or
     * isSupportsdk is true, and false only when both fail. The flag 1 passed to getPackageInfo
     * equals PackageManager.GET_ACTIVITIES.
     */
    public static boolean isTouchPalInstalled(Context context) {
        boolean isInstalled = false;
        if (context != null) {
            PackageManager mPM = context.getPackageManager();
            try {
                 mPM.getPackageInfo("com.cootek.smartdialer_oem_module", 1);
                 isInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
                 isInstalled = false;
            }

            if (!isInstalled && !isSupportsdk(context))
                isInstalled = false;
            else
                isInstalled = true;
        }
        return isInstalled;
    }

    /**
     * Reads "isSupportSdk" on every call. Together with getCallerIDVersion, it chooses between the
     * two authorities throughout the class.
     */
    public static boolean isSupportsdk(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                "isSupportSdk", 0) == 1;
    }

    /**
     * Coupon support reports the same flag as SDK support.
     */
    public static boolean isSupportCoupon(Context context) {
        return isSupportsdk(context);
    }

    /**
     * Returns false, meaning online, in only two cases. In phase 1, "TOUCH_PAL_IS_ONLINE" must be
     * nonzero. In phase 2, that flag must be nonzero and the active network connected and
     * available, with either a connection type other than 1 or a network named "wifi". Example:
     * phase 2, flag 1, type 1, on mobile data gives true.
     */
    private static boolean isQueryLocal(Context context) {
        boolean queryLocal = true;

        // check state: off -> local, on -> check network connection
        int touchPalOn = Settings.Global.getInt(context.getContentResolver(), "TOUCH_PAL_IS_ONLINE", 0);
        int mVersion = getCallerIDVersion(context);

        //for phase2
        if (mVersion >= 3 && isSupportsdk(context)) {
            if (touchPalOn == 0) {
                queryLocal = true; // use local
                Log.d(TAG, "TOUCH_PAL_IS_ONLINE = false");
            } else {
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // With no connectivity service there is no way to see the network, so the lookup
                // stays local.
                if (cm == null) {
                    Log.d(TAG, "TOUCH_PAL_IS_ONLINE = true, ConnectivityManager is Null ");
                    queryLocal = true; // use local
                } else {
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    if (ni == null || !ni.isConnected()) {
                        Log.d(TAG, "TOUCH_PAL_IS_ONLINE = true, Netwok not connected");
                        queryLocal = true; // no network, use local
                    } else {
                        if (!ni.isAvailable()) {
                            Log.d(TAG, "TOUCH_PAL_IS_ONLINE = true, Netwok not available");
                            queryLocal = true; // network not available, use local
                        } else {
                            //get connectionType
                            int connectionType = Settings.Global.getInt(context.getContentResolver(), "callguard_connection_type",
                                    1);

                            // Connection type 1 is the default and limits online lookups to a
                            // network whose getTypeName equals "wifi", ignoring case.
                            if (connectionType == 1) {
                                if (ni.getTypeName().equalsIgnoreCase("wifi")) {
                                    queryLocal = false; // online
                                    Log.d(TAG, "TOUCH_PAL_IS_ONLINE = true");
                                } else {
                                    // wifi only, but not on wifi: use local
                                    queryLocal = true;
                                    Log.d(TAG, "TOUCH_PAL_IS_ONLINE = true, Network type is wifi only");
                                }
                            } else {
                                queryLocal = false; // online
                                Log.d(TAG, "TOUCH_PAL_IS_ONLINE = true");
                            }
                        }
                    }
                }
            }
        } else {
            if (touchPalOn == 0) {
                // off
                queryLocal = true; // use local
            } else {
                queryLocal = false; // online
            }
        }

        return queryLocal;
    }

    /**
     * Returns true for the default connection type 1 and logs the raw value.
     */
    private static boolean isQueryWifiOnly(Context context) {
        int connectionType = Settings.Global.getInt(context.getContentResolver(), "callguard_connection_type",
                1);
        Log.debugTagged(TAG, "queryWifiOnly = " + connectionType);
        return connectionType == 1;
    }

    /**
     * This and the SMS variant are on only when their Settings.Global value is exactly 1; both
     * default to 0.
     */
    public static boolean isCallBlockNotificationOn(Context context) {
        int isCallBlockNotificationOn = Settings.Global.getInt(context.getContentResolver(),
                "BLOCK_CALL_NOTIFICATION_ENABLE", 0);
        Log.debugTagged(TAG, "isCallBlockNotificationOn = " + isCallBlockNotificationOn);
        return isCallBlockNotificationOn == 1;
    }

    public static boolean isSMSBlockNotificationOn(Context context) {
        int isSMSBlockNotificationOn = Settings.Global.getInt(context.getContentResolver(),
                "BLOCK_SMS_NOTIFICATION_ENABLE", 0);
        Log.debugTagged(TAG, "isSMSBlockNotificationOn = " + isSMSBlockNotificationOn);
        return isSMSBlockNotificationOn == 1;
    }

    /**
     * Launches the block-list screen as a new task. When context is null or no activity resolves
     * the action, it only logs and returns.
     */
    public static void startBlockList(Context context) {
        Intent intent = new Intent();

        intent = new Intent("com.teltario.app.blocklist.LAUNCH");

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context != null) {
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                context.startActivity(intent);
            } else {
                Log.debugTagged(TAG, "startBlockList(): context.getPackageManager().resolveActivity(intent, 0) == null");
            }
        } else {
            Log.debugTagged(TAG, "startBlockList Fail: context is null");
        }
    }

    /**
     * Uses the same resolve-then-start pattern for the blocked call and message history screen.
     */
    public static void startBlockCallAndSMSPage(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.ASUS_ENTER_BLOCKED_HISTORY");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context != null) {
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                context.startActivity(intent);
            } else {
                Log.debugTagged(TAG, "startBlockCallAndSMSPage(): context.getPackageManager().resolveActivity(intent, 0) == null");
            }
        } else {
            Log.debugTagged(TAG, "startBlockCallAndSMSPage Fail: context is null");
        }
    }

    /**
     * Uses the same resolve-then-start pattern for the time-block settings screen.
     */
    public static void startTimeBlockSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.ASUS_ENTER_TIMEBLOCK_SETTING");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context != null) {
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                context.startActivity(intent);
            } else {
                Log.debugTagged(TAG, "startTimeBlockSettings(): context.getPackageManager().resolveActivity(intent, 0) == null");
            }
        } else {
            Log.debugTagged(TAG, "startTimeBlockSetting Fail: context is null");
        }
    }

    /**
     * Uses the same resolve-then-start pattern for the caller-guard settings screen.
     */
    public static void startCallGuardSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.ASUS_ENTER_CALLGUARD_SETTING");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context != null) {
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                context.startActivity(intent);
            } else {
                Log.debugTagged(TAG, "startCallGuardSettings(): context.getPackageManager().resolveActivity(intent, 0) == null");
            }
        } else {
            Log.debugTagged(TAG, "startCallGuardSetting Fail: context is null");
        }
    }

    /**
     * Uses the same resolve-then-start pattern for the blocking-function settings screen.
     */
    public static void startBlockingSettings(Context context) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.ASUS_ENTER_BLOCK_FUNCTION_SETTING");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context != null) {
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                context.startActivity(intent);
            } else {
                Log.debugTagged(TAG, "startBlockingSettings(): context.getPackageManager().resolveActivity(intent, 0) == null");
            }
        } else {
            Log.debugTagged(TAG, "startBlockingSettings Fail: context is null");
        }
    }

    /**
     * As a side effect, it writes 3 into Settings.Global "callerIDVersion" when the telecom
     * package qualifies. Nothing here writes a lower value, so once stored the 3 stays. A failed
     * package lookup or a refused write is logged, and the stored value is still read and
     * returned.
     */
    public static int getCallerIDVersion(Context context) {

        PackageInfo mTeleComPackageInfo = null;
        int mTeleComVersionCode = 0;
        try {
            mTeleComPackageInfo = context.getPackageManager().getPackageInfo("com.android.server.telecom", 0);
            mTeleComVersionCode = mTeleComPackageInfo.versionCode;
            Log.d(TAG, "Telecom versionCode = " + mTeleComVersionCode);

            // Telecom version code 22 or newer means caller ID version 3
            if(mTeleComVersionCode >= 22)
                Settings.Global.putInt(context.getContentResolver(), "callerIDVersion", 3);

        } catch (Exception e) {
            Log.d(TAG, "Fail to get app version, Exception: " + e.toString());
        }

        // Defaults to 2 when the key was never written, which keeps the phase-1 authority.
        int mVer = Settings.Global.getInt(context.getContentResolver(), "callerIDVersion", 2);

        Log.d(TAG, "CallerIDVersion= " + mVer);

        return mVer;
    }

    /**
     * Examples: ("express", null) gives CAUTION, (null, "Acme") gives BUSINESS, and ("other",
     * null) gives NOINFO. Only a null reference counts as no name, so an empty name still gives
     * BUSINESS.
     */
    private static int getCallerInfoStatus(String callerType, String Name) {

        int state;

        if(callerType !=null) {
            if (callerType.equals(ASUS_CALLER_CRANK) || callerType.equals(ASUS_CALLER_FRAUD)) {
                state = ASUS_CALLER_STATUS_WARNING;
            } else if (callerType.equals(ASUS_CALLER_PROMOTE_SALES)
                    || callerType.equals(ASUS_CALLER_HOUSE_AGENT)
                    || callerType.equals(ASUS_CALLER_EXPRESS)
                    || callerType.equals(ASUS_CALLER_BOOK_HOTEL_AIRLINE)
                    || callerType.equals(ASUS_CALLER_FINANCIAL_PROUDCTS)
                    || callerType.equals(ASUS_CALLER_HEADHUNTING)
                    || callerType.equals(ASUS_CALLER_INSURANCE)
                    || callerType.equals(ASUS_CALLER_PUBLIC_SERVICES)
                    || callerType.equals(ASUS_CALLER_REPAIR)) {
                state = ASUS_CALLER_STATUS_CAUTION;
            } else {
                if (Name != null)
                    state = ASUS_CALLER_STATUS_BUSINESS;
                else
                    state = ASUS_CALLER_STATUS_NOINFO;
            }
        } else {
            if (Name != null)
                state = ASUS_CALLER_STATUS_BUSINESS;
            else
                state = ASUS_CALLER_STATUS_NOINFO;
        }

        return state;
    }

    /**
     * Maps five tag types to the block labels 2 to 6 and every other tag to 0. A null tagType
     * throws, which is why getBlockLabel tests for null before calling.
     */
    private static int covertTagToLabel(String tagType) {

        return tagType.equals(ASUS_CALLER_CRANK) ? 2 :
        tagType.equals(ASUS_CALLER_FRAUD) ? 3 :
        tagType.equals(ASUS_CALLER_EXPRESS) ? 4 :
        tagType.equals(ASUS_CALLER_HOUSE_AGENT) ? 5 :
        tagType.equals(ASUS_CALLER_PROMOTE_SALES) ? 6 : 0;

    }

    /**
     * Returns false at once for a non-positive contact id or an unset "TIME_BLOCK_GROUP_LIST".
     * Otherwise it checks the contact's group memberships against the setting, then the
     * frequent-contacts list when the setting names the frequent group id.
     */
    private static boolean isInGroupList(Context context, int contactsId) {

        boolean isInGroupList = false;
        String allow_group = Settings.Global.getString(context.getContentResolver(), "TIME_BLOCK_GROUP_LIST");
        //check normal group
        if (contactsId > 0 && allow_group != null) {
            // The setting is pasted directly after IN, so it must already be a parenthesized SQL
            // list such as "(3,5)". The contact id is concatenated as an int.
            String selection = "(mimetype = 'vnd.android.cursor.item/group_membership') AND ( data2 IN " + allow_group + ")"
                    + " AND  ( contact_id = " + contactsId + " ) ";

            Cursor jointCr = null;

            try {
                jointCr = context.getContentResolver().query(Data.CONTENT_URI, null, selection, null, null);
                if (jointCr != null && jointCr.getCount() > 0) {
                    isInGroupList = true;
                }
            } catch (Exception e) {
                Log.debugTagged(TAG, e.toString());
            } finally {
                if (null != jointCr) {
                    jointCr.close();
                }
            }
            //check frequent group
            int CheckFrequentGroup = Settings.Global.getInt((context.getContentResolver()), ASUS_TIME_BLOCK_MODE_FREQUENT_GROUP_ID, -1);

            // contains is a substring test on the raw setting text: with "(3,5)" and a frequent id
            // of 5 it matches, and the default -1 matches only if "-1" appears in the text.
            if (!isInGroupList && allow_group.contains(String.valueOf(CheckFrequentGroup))) {
                Log.debugTagged(TAG, "check Frequent group");
                String[] projection = new String[] {Contacts._ID};
                // Setting DIRECTORY_PARAM_KEY to Directory.DEFAULT limits the frequent-contacts
                // query to the local contacts directory.
                Uri uri = Contacts.CONTENT_FREQUENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY, String.valueOf(Directory.DEFAULT)).build();

                jointCr = null;
                try {
                    jointCr = context.getContentResolver().query(uri, projection, Contacts._ID + " = " + contactsId, null, null);
                    if (jointCr != null && jointCr.getCount() > 0) {
                        isInGroupList = true;
                    }
                } catch (Exception e) {
                    Log.debugTagged(TAG, e.toString());
                } finally {
                    if (null != jointCr) {
                        jointCr.close();
                    }
                }
            }

            Log.debugTagged(TAG, "isInGroupList = " + isInGroupList);
        }
        return isInGroupList;
    }

    /**
     * Allow-list entries are the block-list rows with numbertype 2. A SIP caller without a contact
     * id is first resolved to one through getContactsIDForSipCall. Any matching row gives true,
     * and an error gives false.
     */
    private static boolean isInWhiteList(Context context, String phoneNumber, int contactsId) {
        boolean isInWhiteList = false;
        Uri AUTHORITY_AllowList = Uri.parse("content://blocklist/blocklist");
        String selection = null;
        if ((contactsId <= 0) && PhoneNumberUtils.isUriNumber(phoneNumber)) {
            contactsId = (int) getContactsIDForSipCall(context, phoneNumber);
        }
        if (contactsId > 0) {
            // With a positive id, a row may match either by number or by contact id. The number is
            // bound through ?, while the int id is concatenated into the SQL.
            selection = "(" + "PHONE_NUMBERS_EQUAL(blocklist.displayname, ?, 0) OR contactid = " + contactsId + ") AND numbertype = 2";
        } else {
            selection = "PHONE_NUMBERS_EQUAL(blocklist.displayname, ?, 0) AND numbertype = 2";
        }

        Cursor c = null;

        try {
            c = context.getContentResolver().query(AUTHORITY_AllowList, null,
                    selection, new String[] {phoneNumber}, null);
            if (c != null) {
                isInWhiteList = (c.getCount() == 0) ? false : true;
            }
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != c) {
                c.close();
            }
        }
        Log.debugTagged(TAG, "isInWhiteList = " + isInWhiteList);
        return isInWhiteList;
    }

    /**
     * Returns true only when the schedule flag is 1, both times are set, and the current moment
     * falls inside the window on an allowed repeat day. The substring calls read times shaped
     * "hh:mm AM" or "hh:mm PM": a two-digit hour at positions 0–1 and minutes at 3–4.
     */
    public static boolean isTimeBlockScheduleOn(Context context) {

        boolean isTimeBlockScheduleOn = false;

        int ScheduleON = Settings.Global.getInt(context.getContentResolver(),
                "TIME_BLOCK_SCHEDULE_ENABLE", 0);

        if (ScheduleON == 0) {
            Log.debugTagged(TAG, "isTimeBlockScheduleOn = " + isTimeBlockScheduleOn);
            return isTimeBlockScheduleOn;
        }

        String start_time = null;
        String end_time = null;

        start_time = Settings.Global.getString(context.getContentResolver(), "TIME_BLOCK_START");
        end_time = Settings.Global.getString(context.getContentResolver(), "TIME_BLOCK_END");

        if (start_time == null || end_time == null) {
            Log.debugTagged(TAG, "isTimeBlockScheduleOn = " + isTimeBlockScheduleOn);
            return isTimeBlockScheduleOn;
        }

        Calendar cal = Calendar.getInstance();
        int current_day = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers the days 1 (Sunday) to 7 (Saturday), so the day before Sunday is 7.
        int previous_day = (current_day == Calendar.SUNDAY) ? Calendar.SATURDAY : current_day - 1;

        int TimeDuration_mode = TIME_DURATION_MODE_NORMAL;

        // Examples: "10:00 PM" to "06:00 AM" is PM_TO_AM; "09:00 AM" to "08:30 AM" compares hours
        // 9 > 8 and is AM_TO_AM; "08:00 AM" to "09:00 AM" stays NORMAL.
        if ((start_time.endsWith("AM") && end_time.endsWith("PM"))) {
            TimeDuration_mode = TIME_DURATION_MODE_NORMAL;
        }
        else if ((start_time.endsWith("AM") && end_time.endsWith("AM"))) {
            if (Integer.parseInt(start_time.substring(0, 2)) > Integer.parseInt(end_time.substring(0, 2))
                    || (Integer.parseInt(start_time.substring(0, 2)) == (Integer.parseInt(end_time.substring(0, 2))) && Integer.parseInt(start_time.substring(3, 5)) > Integer.parseInt(end_time.substring(3, 5)))) {
                TimeDuration_mode = TIME_DURATION_MODE_AM_TO_AM;
            }
        }
        else if ((start_time.endsWith("PM") && end_time.endsWith("AM"))) {
            TimeDuration_mode = TIME_DURATION_MODE_PM_TO_AM;
        }
        else if ((start_time.endsWith("PM") && end_time.endsWith("PM"))) {
            if (Integer.parseInt(start_time.substring(0, 2)) > Integer.parseInt(end_time.substring(0, 2)) || (Integer.parseInt(start_time.substring(0, 2)) == (Integer.parseInt(end_time.substring(0, 2))) && Integer.parseInt(start_time.substring(3, 5)) > Integer.parseInt(end_time.substring(3, 5))))
            {
                TimeDuration_mode = TIME_DURATION_MODE_PM_TO_PM;
            }
        }

        Log.debugTagged(TAG, "time duration mode = " + TimeDuration_mode);
        boolean HadBlokc = false;
        // Boundary strings for the split pieces. checkTimeBlockOnRec pads each with ":00" seconds
        // before parsing.
        String afternoon_start_time = "11:59 PM";
        String morning_start_time = "00:00 AM";
        String noon_start_time = "11:59 AM";
        String night_start_time = "00:00 PM";
        String night_end_time = "11:59 PM";

        // In each wrap mode the part before midnight is matched against today's repeat day. The
        // part after midnight is matched against previous_day, because it belongs to a window
        // that began the day before. Example for PM_TO_AM, "10:00 PM" to "06:00 AM" on Tuesday:
        // 10:00 PM to 11:59 PM needs Tuesday listed, and 00:00 AM to 06:00 AM needs Monday listed.
        switch (TimeDuration_mode) {
            case TIME_DURATION_MODE_NORMAL:
                HadBlokc = checkTimeBlockOnRec(context, start_time, end_time, String.valueOf(current_day));
                break;
            case TIME_DURATION_MODE_AM_TO_AM:
                // AM_TO_AM example, "09:00 AM" to "08:30 AM" on Friday: 09:00 to 11:59 AM and
                // 00:00 to 11:59 PM need Friday listed, and 00:00 to 08:30 AM needs Thursday.
                HadBlokc = checkTimeBlockOnRec(context, start_time, noon_start_time, String.valueOf(current_day)) || checkTimeBlockOnRec(context, night_start_time, night_end_time, String.valueOf(current_day)) || checkTimeBlockOnRec(context, morning_start_time, end_time, String.valueOf(previous_day));
                break;
            case TIME_DURATION_MODE_PM_TO_AM:
                HadBlokc = checkTimeBlockOnRec(context, start_time, afternoon_start_time, String.valueOf(current_day)) || checkTimeBlockOnRec(context, morning_start_time, end_time, String.valueOf(previous_day));
                break;
            case TIME_DURATION_MODE_PM_TO_PM:
                // PM_TO_PM example, "11:00 PM" to "01:00 PM" on Wednesday: 11:00 to 11:59 PM needs
                // Wednesday, and both the morning piece and 00:00 to 01:00 PM need Tuesday.
                HadBlokc = checkTimeBlockOnRec(context, start_time, afternoon_start_time, String.valueOf(current_day)) || checkTimeBlockOnRec(context, morning_start_time, noon_start_time, String.valueOf(previous_day)) || checkTimeBlockOnRec(context, night_start_time, end_time, String.valueOf(previous_day));
                break;
        }

        if (HadBlokc) {
            isTimeBlockScheduleOn = true;
        } else {
            isTimeBlockScheduleOn = false;
        }

        Log.debugTagged(TAG, "isTimeBlockScheduleOn = " + isTimeBlockScheduleOn);
        return isTimeBlockScheduleOn;
    }

    /**
     * Compares only times of day. The current time and both bounds are parsed with the same
     * "hh:mm:ss a" pattern and no date, so all three fall on the same base day. Both bounds are
     * inclusive; for example, 10:15:30 PM with "10:00 PM" to "11:59 PM" gives true. A parse
     * failure is logged and gives false.
     */
    private static boolean checkTimeBlockOnRec(Context context, String start_time,
                                       String end_time, String current_day) {
        boolean check_result = false;
        boolean block_day_result = false;
        boolean block_time_result = false;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm:ss a", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());

        Calendar mCal = Calendar.getInstance();
        int hour = mCal.get(Calendar.HOUR);
        int minute = mCal.get(Calendar.MINUTE);
        int second = mCal.get(Calendar.SECOND);
        int am_pm = mCal.get(Calendar.AM_PM);
        Date date;
        // "TIME_BLOCK_REPEAT" is tested with contains, so it is treated as a string of day digits
        // such as "23456". An unset or empty value is replaced with the day being checked and
        // therefore always passes.
        String repeat = Settings.Global.getString(context.getContentResolver(), "TIME_BLOCK_REPEAT");

        if (repeat == null || "".equals(repeat)) {
            repeat = String.valueOf(current_day);
        }

        if (!repeat.contains(String.valueOf(current_day))) {
            block_day_result = false;
            return check_result;
        } else {
            block_day_result = true;
        }

        try {
            // Calendar.AM_PM is 0 for AM, and Calendar.HOUR gives the 12-hour value 0 to 11.
            if (am_pm == 0) {
                date = simpleDateFormat.parse(hour + ":" + minute + ":"
                        + second + " AM");
            } else {
                date = simpleDateFormat.parse(hour + ":" + minute + ":"
                        + second + " PM");
            }
            // Example: "10:00 PM" becomes "10:00:00 PM" so it fits the pattern's seconds field.
            start_time = start_time.replace(" AM", ":00 AM").replace(
                    " PM", ":00 PM");
            end_time = end_time.replace(" AM", ":00 AM").replace(" PM",
                    ":00 PM");

            Date startDate = simpleDateFormat.parse(start_time);
            Date endDate = simpleDateFormat.parse(end_time);

            // The before/equals pairs make both ends inclusive, so a call at exactly the start or
            // end second still counts as inside.
            if ((startDate.before(date) || startDate.equals(date))
                    && (endDate.after(date) || endDate.equals(date))) {
                block_time_result = true;
            }

        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        }

        if (block_day_result && block_time_result) {
            check_result = true;
        }
        return check_result;
    }

    /**
     * Acts only when "TIME_BLOCK_ALLOW_REPEATED_CALLS" is 1; otherwise it returns false and stores
     * nothing. State lives in default shared preferences under keys suffixed with the raw number,
     * so differently formatted forms of one number are counted separately.
     */
    private static boolean checkRepeatedCalls(Context context, String phoneNumber) {
        boolean isAllowRepeatedCalls = Settings.Global.getInt(context.getContentResolver(), "TIME_BLOCK_ALLOW_REPEATED_CALLS",
                0) == 1;
        boolean isRepeated = false;
        if (isAllowRepeatedCalls) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            long startTime = mPrefs.getLong("ASUS_BLOCK_REPEATED_TIME" + phoneNumber, 0);
            int callCount = 0;
            // The 60000 ms window runs from the first call and is not extended by repeats.
            // Example: calls at 0 s and 30 s give false then true, a call at 50 s is still true,
            // and one at 70 s restarts the count and gives false.
            if (System.currentTimeMillis() - startTime > 60000) {
                ++callCount;
                mPrefs.edit().putLong("ASUS_BLOCK_REPEATED_TIME" + phoneNumber, System.currentTimeMillis()).apply();
                mPrefs.edit().putInt("ASUS_BLOCK_REPEATED_COUNT" + phoneNumber, callCount).apply();
                isRepeated = false;
            } else {
                // A count of 0 inside the window, meaning a start time without a stored count, is
                // raised to 1 and not treated as repeated.
                callCount = mPrefs.getInt("ASUS_BLOCK_REPEATED_COUNT" + phoneNumber, 0);
                if (callCount >= 1) {
                    ++callCount;
                    mPrefs.edit().putInt("ASUS_BLOCK_REPEATED_COUNT" + phoneNumber, callCount).apply();
                    isRepeated = true;
                } else {
                    ++callCount;
                    mPrefs.edit().putInt("ASUS_BLOCK_REPEATED_COUNT" + phoneNumber, callCount).apply();
                    isRepeated = false;
                }
            }
        }
        return isRepeated;
    }

    /**
     * Tag blocking applies only while isTouchPalOn is true and smart block mode is 0. Then any row
     * under blocktag/<tag> means blocked; a null cursor or an error gives false.
     */
    private static boolean isBolckedByTag(Context context, String tagType) {
        int mBlockMode = Settings.Global.getInt(context.getContentResolver(), "ASUS_BLOCK_MODE", ASUS_BLOCK_MODE_NORMAL);
        boolean touchPalON = isTouchPalOn(context);
        if (touchPalON && mBlockMode == ASUS_BLOCK_MODE_NORMAL) {
            Cursor c = null;
            try {
                Uri AUTHORITY_AllowList = Uri.parse("content://blocklist/blocktag/" + tagType);
                c = context.getContentResolver().query(AUTHORITY_AllowList, null,
                        null, null, null);
                if (c != null) {
                    // Returning inside the try still runs the finally, which closes the cursor.
                    return c.getCount() == 0 ? false : true;
                }
            } catch (Exception e) {
                Log.debugTagged(TAG, e.toString());
            } finally {
                if (null != c) {
                    c.close();
                }
            }
        }
        return false;
    }

    /**
     * An empty number returns false without any query, even for a known contact. Rows with
     * numbertype 2 or 4 are excluded. A match by contact id gives true; otherwise the number is
     * checked by the SIP or plain path, chosen by isUriNumber.
     */
    private static boolean isBlockedById(Context context, String contactid, String num) {
        boolean isBlocked = false;
        if (TextUtils.isEmpty(num)) {
            return isBlocked;
        } else {
            Uri AUTHORITY_BlockList = Uri.parse("content://blocklist/blocklist");
            String selectString = "( contactid=" + contactid + ") AND numbertype != 2 AND numbertype != 4";
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(AUTHORITY_BlockList,
                        null, selectString, null, null);
                Log.debugTagged("BlockList", "isBlockedById:select Str=" + selectString + ", cursor=" + cursor);

                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    isBlocked = true;
                    return isBlocked;
                }
            } catch (Exception e) {
                Log.debugTagged(TAG, e.toString());
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }

            // check phone number
            if (!isBlocked) {
                if (PhoneNumberUtils.isUriNumber(num)) {
                    isBlocked = isSIPBlockedByNumber(context, num);
                } else {
                    isBlocked = isBlockedByNumber(context, num);
                }
            }
        }

        return isBlocked;
    }

    /**
     * Three stages, each returning at its first hit. The count query ends the check when the block
     * list is empty, sparing the later queries. Next comes a row whose displayname matches the
     * separator-free number under PHONE_NUMBERS_EQUAL. Finally, every contact that PhoneLookup
     * finds for the number is checked by contact id.
     */
    private static boolean isBlockedByNumber(Context context, String num) {
        boolean isBlocked = false;
        String simplePhoneNumber = PhoneNumberUtils.stripSeparators(num);

        if (TextUtils.isEmpty(simplePhoneNumber)) {
            return isBlocked;
        }

        Uri AUTHORITY_BlockList = Uri.parse("content://blocklist/blocklist");
        Cursor cursorBlocklist = null;
        int BlockListItemCount = 0;
        try {
            cursorBlocklist = context.getContentResolver().query(AUTHORITY_BlockList,
                    null, null, null, null);
            if (cursorBlocklist != null) {
                BlockListItemCount = cursorBlocklist.getCount();
            }
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != cursorBlocklist) {
                cursorBlocklist.close();
            }
        }

        if (!(BlockListItemCount > 0)) {
            return isBlocked;
        }

        PhoneNumberUtils.toCallerIDMinMatch(simplePhoneNumber);
        String selectString = "PHONE_NUMBERS_EQUAL( displayname, ?, 0) and numbertype !=2 AND numbertype != 4";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AUTHORITY_BlockList,
                    null, selectString, new String[] {simplePhoneNumber}, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor != null) {
                    cursor.close();
                }
                isBlocked = true;
                return isBlocked;
            }
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // Get contacts id
        Cursor mContactsCr = null;
        Cursor jointCr = null;
        try {
            // PhoneLookup matches the number against saved contacts, so a contact blocked by id is
            // caught even when its stored form differs from the incoming number.
            mContactsCr = context.getContentResolver().query(
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(simplePhoneNumber)),
                    new String[] {
                        PhoneLookup._ID
                    }, null, null, null);

            if (mContactsCr != null && mContactsCr.moveToFirst()) {
                // The loop walks the cursor by index with moveToNext and closes the previous
                // per-contact cursor before reusing jointCr; the finally closes whichever cursors
                // are still open.
                for (int i = 0; i < mContactsCr.getCount(); i++) {
                    long contacts_id = mContactsCr.getLong(0);

                    selectString = "( contactid=" + contacts_id + ") AND numbertype != 2 AND numbertype != 4";
                    if (null != jointCr) {
                        jointCr.close();
                    }
                    jointCr = context.getContentResolver().query(AUTHORITY_BlockList,
                            new String[] {
                                    "contactid"
                            }, selectString, null, null);
                    if (jointCr != null && jointCr.getCount() > 0) {
                        isBlocked = true;
                        return isBlocked;
                    }
                    mContactsCr.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != mContactsCr) {
                mContactsCr.close();
            }

            if (null != jointCr) {
                jointCr.close();
            }
        }

        return isBlocked;
    }

    /**
     * Mirrors isBlockedByNumber for SIP addresses. An empty block list ends the check. Next,
     * contacts whose SIP address equals num exactly are checked by contact id with incontacts=1.
     * Last, a block-list row whose displayname equals num exactly.
     */
    private static boolean isSIPBlockedByNumber(Context context, String num) {
        boolean isBlocked = false;

        if (TextUtils.isEmpty(num)) {
            return isBlocked;
        }

        Uri AUTHORITY_BlockList = Uri.parse("content://blocklist/blocklist");
        Cursor cursorBlocklist = null;
        int BlockListItemCount = 0;
        try {
            cursorBlocklist = context.getContentResolver().query(AUTHORITY_BlockList,
                    null, null, null, null);
            if (cursorBlocklist != null) {
                BlockListItemCount = cursorBlocklist.getCount();
            }
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != cursorBlocklist) {
                cursorBlocklist.close();
            }
        }

        if (!(BlockListItemCount > 0)) {
            return isBlocked;
        }

        Uri contact_uri = Data.CONTENT_URI;
        String[] projection = new String[] {
                Data._ID,
                Data.DISPLAY_NAME,
                Data.CONTACT_ID,
                Data.DATA1,
                Data.DATA2
        };
        String selection = Data.MIMETYPE + "=" + "'" + SipAddress.CONTENT_ITEM_TYPE
                + "'" + " and " + SipAddress.SIP_ADDRESS + "=?";
        String[] selectionArgs = new String[] {num};
        String sortOrder = Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

        Cursor datacursor = null;
        Cursor blockcursor = null;
        try {
            datacursor = context.getContentResolver().query(contact_uri, projection,
                    selection, selectionArgs, sortOrder);
            // Testing for null in the loop condition lets a null cursor end the loop without
            // entering it.
            while (datacursor != null && datacursor.moveToNext()) {
                int contactId = datacursor.getInt(datacursor.getColumnIndex(Data.CONTACT_ID));

                String selectString = "( incontacts=1 and contactid=" + contactId + ") AND numbertype != 2 AND numbertype != 4";
                if (null != blockcursor) {
                    blockcursor.close();
                }
                blockcursor = context.getContentResolver()
                        .query(AUTHORITY_BlockList, null, selectString, null, null);
                Log.debugTagged("BlockList", "isSIPBlockedByNumber: blockcursor=" + blockcursor);
                if (null != blockcursor && blockcursor.getCount() > 0) {
                    isBlocked = true;
                    return isBlocked;
                }
            }
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != datacursor) {
                datacursor.close();
            }
            if (null != blockcursor) {
                blockcursor.close();
            }
        }

        if (isBlocked) {
            return isBlocked;
        }

        // This last stage uses plain string equality, because a SIP address is compared as text
        // rather than as digits.
        String selectString = "displayname=? and numbertype !=2 AND numbertype != 4";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AUTHORITY_BlockList,
                    null, selectString, new String[] {num}, null);
            if (cursor != null && cursor.getCount() > 0) {
                isBlocked = true;
            }
        } catch (Exception e) {
            Log.debugTagged(TAG, e.toString());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return isBlocked;
    }

    /**
     * Returns an empty string, never null, for null input or any number containing # or *.
     * Otherwise only whitespace is removed: " 02 2345 6789 " becomes "0223456789", while "*21#"
     * becomes "". Dashes and parentheses are kept.
     */
    public static String stripPhoneNumber(String originalNumber) {
        if (originalNumber != null && !originalNumber.contains("#") && !originalNumber.contains("*")) {
            return originalNumber.replaceAll("\\s", "");
        } else {
            return new String("");
        }
    }

    /**
     * Returns -1 for a null or empty address or when no contact matches. The sip=1 query parameter
     * makes PhoneLookup match SIP addresses. The first row's _ID is appended to a custom
     * contacts-provider path, and that row's _ID column becomes the contact id.
     */
    private static long getContactsIDForSipCall(Context context, String sip_number) {
        Log.debugTagged(TAG, "Get contacts id for sip call");
        long contact_id = -1;

        if (sip_number == null || sip_number.equals("")) {
            Log.debugTagged(TAG, "[getContactsIDForSipCall] sipNumber is null or empty");
            return contact_id;
        }

        // Get dataid
        Uri.Builder uriBuilder = PhoneLookup.CONTENT_FILTER_URI.buildUpon();
        uriBuilder.appendPath(sip_number);
        uriBuilder.appendQueryParameter("sip", "1");
        Cursor c1 = context.getContentResolver().query(
                uriBuilder.build(),
                new String[] {
                        PhoneLookup._ID,
                        PhoneLookup.DISPLAY_NAME,
                        PhoneLookup.LOOKUP_KEY
                },
                null, null, null);

        // Get contact_id and lookupkey with dataid
        if (c1 != null) {
            try {
                if (c1.moveToFirst()) {
                    long dataid1 = c1.getLong(0);
                    int dataid2 = c1.getInt(0);
                    c1.getString(1);
                    String lookupKey = c1.getString(2);

                    Contacts.getLookupUri(dataid1, lookupKey);
                    Uri AUTHORITY_URI = Uri.parse("content://com.android.contacts");
                    // The id from the lookup row is read as an int and appended to the path, so
                    // the second query returns the matching contact's row.
                    Uri contactUri2 = Uri.withAppendedPath(AUTHORITY_URI, "contactid_asus/" + dataid2);
                    Cursor c2 = context.getContentResolver().query(contactUri2, null,
                            null, null, null);
                    if (c2 != null) {
                        try {
                            if (c2.moveToFirst()) {
                                contact_id = c2.getInt(c2
                                        .getColumnIndex(ContactsContract.Contacts._ID));
                            }
                        } finally {
                            c2.close();
                        }
                    }
                }
            } finally {
                c1.close();
            }
        }

        return contact_id;
    }
}
