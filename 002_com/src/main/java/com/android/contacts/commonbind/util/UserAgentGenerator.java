/*
 * Returns null for any context; no user agent string is produced.
 */
package com.android.contacts.commonbind.util;

import android.content.Context;

public class UserAgentGenerator {
  public static String generateUserAgent(Context context) {
    return null;
  }
}
