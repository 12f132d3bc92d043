package com.teltario.socialnetwork;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.util.Log;

import com.teltario.socialnetwork.utils.security.ByteArrayEncryptor;

import java.util.HashMap;
import java.util.List;

/**
 * Checks whether the calling app is allowed to use the service.
 *
 */
public class SecurityCheckManager {
    private static final String TAG = "SocialNetworkService - SecurityCheckManager";
    private static final boolean DEBUG = true;
    
    /**
     * Allowed app sha1 array
     * We define the APP's PACKAGENAME and KEY-SHA1  we want to allow.
     * You can use KeyTool.exe to get the fingerprint of the keystore.
     * The SNService will get caller's fingerprint and check if it is matched.
     * ex. fp1 = KS--A5:68:14:6F:83:CB:7C:6A:BA:40:1D:83:5E:06:73:33:E4:B5:C7:3F, the size is 20
     *     sha1 = 563F7A37E8C70C48A2D65E08F4BC8FAA1707DB21, the size is 40.
     */ 
    private static final String SOCIALTEST_PACKAGE = "com.example.socialtest";
    /**
     * This is compared with String.equals against encryptToSHA1 output, so it must match that
     * format and case exactly. The header shows the colon-separated form reduced to 40 hex
     * characters.
     */
    private static final String SOCIALTEST_KEY_SHA1 = "563F7A37E8C70C48A2D65E08F4BC8FAA1707DB21";     

    /*
     * The HashMap is used to store
     * KEY: PACKAGE_NAME
     * VALUE: KEY_SHA1
     */
    private static final HashMap<String, String> SHA_MAP = new HashMap<String, String>();
    static {
        SHA_MAP.put(SOCIALTEST_PACKAGE, SOCIALTEST_KEY_SHA1);
    }

    /**
     * Check if the permission is granted to do the following command
     */
    public static boolean checkPermission(Context context) {
        if (context == null) {
            return false;
        }

        // Binder.getCallingPid gives the IPC caller's pid only while a binder call is being
        // handled. Outside one, it returns this process's own pid.
        PackageInfo callerPackageInfo = getPackageInfoByPid(context, Binder.getCallingPid());

        if (callerPackageInfo != null) {
            String callerPackage = callerPackageInfo.packageName;
            Signature[] signatures = callerPackageInfo.signatures;
            if (signatures != null && signatures.length > 0) {
                if (signatures[0] != null) {
                    // The first signature's hash is the fingerprint. The loop below requires every
                    // signature to hash the same, so a package signed with differing certificates
                    // is denied.
                    String callerFingerPrint = ByteArrayEncryptor.encryptToSHA1(signatures[0].toByteArray());
                    if (callerFingerPrint == null) {
                        return false;
                    }
                    for (Signature signature : signatures) {
                        if (signature == null
                                || !callerFingerPrint.equals(ByteArrayEncryptor.encryptToSHA1(signature.toByteArray()))) {
                            return false;
                        }
                    }
                    if (DEBUG) Log.d(TAG, callerPackage + ", caller sha = " + callerFingerPrint);
                    
                    /*
                     * Check SDK apps are signed by PlatformKey.
                     * If they are, its permission should be granted.
                     */
                    if (checkAppIsSignedPlatform(context, callerFingerPrint)) {
                        // A caller signed with the platform key is accepted whatever its package
                        // name is.
                        return true;
                    }
                    /*
                     *  Check caller's fingerprint is matched to the acceptable fingerprint map
                     */
                    else if ((SHA_MAP.get(callerPackage) != null) &&
                        callerFingerPrint.equals(SHA_MAP.get(callerPackage))) {
                        // This path needs both the package name and its fingerprint to match. A
                        // package absent from SHA_MAP gets null and is denied.
                        if (DEBUG) Log.d(TAG, callerPackage + ", accept sha = " + SHA_MAP.get(callerPackage));
                        return true;
                    }
                }                                     
            }
        }
        // Deny unless one of the checks above matched.
        return false;
    }

    /**
     * Get caller app's package info. by pid
     */
    private static PackageInfo getPackageInfoByPid(Context context, int pid) {        
        if (context == null) {
            return null;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
        PackageManager pm = context.getPackageManager();
        
        // Only the first running process with the matching pid is used.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
            if(appProcess != null && appProcess.pid == pid) {
                // Several packages can share one uid. The first whose PackageInfo resolves is
                // checked, so the order in this array decides which package name is tested.
                String[] packageNames = pm.getPackagesForUid(appProcess.uid);
                if (packageNames == null) {
                    continue;
                }
                for (String packageName : packageNames) {
                    if (packageName == null) {
                        continue;
                    }
                    try {
                        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                        if (packageInfo != null) {
                            return packageInfo;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Null when no running process has this pid, which makes checkPermission deny.
        return null;
    }
    
    /**
     * Check is it signed by platform key
     */
    private static boolean checkAppIsSignedPlatform(Context context, String callerFingerPrint){
        if (context == null) {
            return false;
        }
        
        if (callerFingerPrint == null) {
            return false;
        }
        
        String platformFingerPrint =  getPlatformKeyFingerPrint(context);
        if (platformFingerPrint != null) {
            if (DEBUG) Log.d(TAG, "android, platform sha = " + platformFingerPrint);
            if (platformFingerPrint.equals(callerFingerPrint)) {
                return true;
            }
        }
        return false;    
    }
    
    /**
     * Get platform package's fingerprint 
     */
    private static String getPlatformKeyFingerPrint(Context context) {
        if (context == null) {
            return null;
        }
        // The "android" framework package is signed with the platform key. Its first signature
        // serves as the platform fingerprint.
        String systemPackage = "android";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(systemPackage, PackageManager.GET_SIGNATURES);
            if (packageInfo != null && packageInfo.signatures != null) {
                if (packageInfo.signatures.length > 0 && packageInfo.signatures[0] != null) {
                    return ByteArrayEncryptor.encryptToSHA1(packageInfo.signatures[0].toByteArray());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
