/*
 * Empty placeholder class holding only a log tag and a default constructor.
 */
package com.teltario.asusincallui.widget.sns;

public class SnsAsyncHelper {

    private static final String TAG = "SnsAsyncHelper";

    public SnsAsyncHelper() {
    }
}
