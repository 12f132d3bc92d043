/*
 * Static factory whose single method takes a Context and returns null for the phone number
 * service.
 */
package com.teltario.asusincalluibind;

import android.content.Context;

import com.teltario.asusincallui.service.PhoneNumberService;

public class ServiceFactory {
    public static PhoneNumberService newPhoneNumberService(Context context) {
        return null;
    }
}
