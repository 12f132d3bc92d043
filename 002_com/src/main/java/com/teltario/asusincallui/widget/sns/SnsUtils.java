/*
 * Lists the account types whose contacts are searched for social-network status. Offers an
 * exact-match check and a quoted, comma-separated list of the types for use in SQL.
 */
package com.teltario.asusincallui.widget.sns;

import com.teltario.asusincallui.Log;

public class SnsUtils {
    private static final String TAG = "SnsUtils";

    private static final String FACEBOOK = "com.facebook.auth.login";
    private static final String PLURK = "com.teltario.socialnetwork.account.plurk";
    private static final String TWITTER = "com.teltario.socialnetwork.account.twitter";
    private static final String SINAWEIBO = "com.teltario.socialnetwork.account.sinaweibo";
    private static final String GOOGLE = "com.google";
    private static final String TENCENTWEIBO = "com.teltario.socialnetwork.account.tencentweibo";
    private static final String LINKEDIN = "com.teltario.socialnetwork.account.linkedin";
    private static final String FLICKER = "com.teltario.socialnetwork.account.flickr";

    public static final String[] SnsAccountTypes = {
        FACEBOOK, PLURK, TWITTER, SINAWEIBO, GOOGLE, TENCENTWEIBO, LINKEDIN, FLICKER
    };

    /**
     * Exact, case-sensitive match against the list; a null type returns false.
     */
    public static boolean isSnsSupportAccount(String accountType) {
        Log.d(TAG, "isSnsSupportAccount(): " + accountType);

        for (String ac : SnsAccountTypes) {
            if (ac.equals(accountType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Wraps each type in single quotes and joins them with commas, dropping the final comma: types
     * a and b give 'a','b'. The result fills the IN (...) clause of the raw-contact query, and
     * since the list is never empty the substring cannot fail.
     */
    public static String getSupportAccount() {
        String result = "";

        for (String ac : SnsAccountTypes) {
            result += "'" + ac + "',";
        }

        result = result.substring(0, result.length() - 1);

        Log.d(TAG, "getSupportAccount(): " + result);

        return result;
    }
}
