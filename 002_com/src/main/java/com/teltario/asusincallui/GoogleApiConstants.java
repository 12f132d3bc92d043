/*
 * Paths and data-map keys for the Google API Client messages that carry the call log. Each list
 * has a get path for requests and a set path for replies, with separate variants for loading more
 * and for the VIP list, plus one path to make a call. The contact keys name the same entry fields
 * as CallLogBundleExtraConstants, except that the thumbnail key names an asset rather than a byte
 * array.
 */
package com.teltario.asusincallui;

public class GoogleApiConstants {

    // Google API Client data path
    public static final String DATA_PATH_GET_CALL_LOG = "/get_call_log";
    public static final String DATA_PATH_GET_MORE_CALL_LOG = "/get_more_call_log";
    public static final String DATA_PATH_GET_MORE_VIP_CALL_LOG = "/get_more_vip_call_log";
    public static final String DATA_PATH_SET_CALL_LOG = "/set_call_log";
    public static final String DATA_PATH_SET_MORE_CALL_LOG = "/set_more_call_log";
    public static final String DATA_PATH_SET_MORE_VIP_CALL_LOG = "/set_more_vip_call_log";
    public static final String DATA_PATH_MAKE_CALL = "/make_call";

    // Google API Client data map keys
    public static final String DATA_MAP_KEY_REQUEST_TIME_MILLIS = "request_time_millis";
    public static final String DATA_MAP_KEY_SHOW_VIP_CALLS = "show_vip_calls";
    public static final String DATA_MAP_KEY_REQUEST_CALL_LOG_COUNT = "request_call_log_count";
    public static final String DATA_MAP_KEY_REQUEST_VIP_CALL_LOG_COUNT = "request_vip_call_log_count";
    /**
     * The normal and VIP entry lists each travel under their own key, and each is paired with its
     * own can-load-more flag key below.
     */
    public static final String DATA_MAP_KEY_CALL_LOG_ARRAY_LIST = "call_log_array_list";
    public static final String DATA_MAP_KEY_VIP_CALL_LOG_ARRAY_LIST = "vip_call_log_array_list";
    public static final String DATA_MAP_KEY_CAN_LOAD_MORE_CALL_LOG = "can_load_more_call_log";
    public static final String DATA_MAP_KEY_CAN_LOAD_MORE_VIP_CALL_LOG = "can_load_more_vip_call_log";

    // Google API Client data map keys of contact
    public static final String DATA_MAP_KEY_TYPE = "type";
    public static final String DATA_MAP_KEY_NAME = "name";
    public static final String DATA_MAP_KEY_FORMATTED_NUMBER = "formatted_number";
    public static final String DATA_MAP_KEY_NUMBER = "number";
    public static final String DATA_MAP_KEY_LAST_NINE_DIGIT_IMSI = "last_nine_digit_imsi";
    public static final String DATA_MAP_KEY_ROUNDED_THUMBNAIL_ASSET = "rounded_thumbnail_asset";
    public static final String DATA_MAP_KEY_FORMATTED_DATE = "formatted_date";
    public static final String DATA_MAP_KEY_FORMATTED_TIME = "formatted_time";
    public static final String DATA_MAP_KEY_DUPLICATE_COUNT = "duplicate_count";

}
