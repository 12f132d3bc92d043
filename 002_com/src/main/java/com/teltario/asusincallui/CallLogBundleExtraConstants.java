/*
 * Bundle keys for the fields of one call-log entry; CallLogListAdapter reads every key here when
 * it binds an entry row, so a key changed here must also change wherever the bundles are filled.
 */
package com.teltario.asusincallui;

public class CallLogBundleExtraConstants {

  // keys for byte arrays
  public static final String BYTE_ARRAY_ROUNDED_THUMBNAIL =
      "BYTE_ARRAY_ROUNDED_THUMBNAIL";

  // keys for strings
  public static final String STRING_NAME = "STRING_NAME";
  public static final String STRING_FORMATTED_NUMBER = "STRING_FORMATTED_NUMBER";
  public static final String STRING_NUMBER = "STRING_NUMBER";
  public static final String STRING_LAST_NINE_DIGIT_IMSI = "STRING_LAST_NINE_DIGIT_IMSI";
  public static final String STRING_FORMATTED_DATE = "STRING_FORMATTED_DATE";
  public static final String STRING_FORMATTED_TIME = "STRING_FORMATTED_TIME";

  // keys for integers
  public static final String INT_TYPE = "INT_TYPE";
  /**
   * Values above 1 are added to the row label in parentheses, so 3 shows as "label (3)"; a missing
   * value reads as 0 and adds nothing.
   */
  public static final String INT_DUPLICATE_COUNT = "INT_DUPLICATE_COUNT";

}
