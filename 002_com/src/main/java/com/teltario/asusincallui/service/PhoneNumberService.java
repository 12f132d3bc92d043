package com.teltario.asusincallui.service;

import android.graphics.Bitmap;

/**
 * A service which can lookup the number associated with an incoming call.
 */
public interface PhoneNumberService {

    /**
     * Receives the text result of one getPhoneNumberInfo call; the photo comes back separately
     * through ImageLookupListener.
     */
    public interface NumberLookupListener {
        /**
         * Callback for getPhoneNumberInfo.
         * @param info The PhoneNumberInfo for the given phone number.
         */
        void onPhoneNumberInfoComplete(PhoneNumberInfo info);
    }

    /**
     * Kept apart from NumberLookupListener because getPhoneNumberInfo takes one of each, so a
     * photo can be delivered on its own.
     */
    public interface ImageLookupListener {
        /**
         * Callback for getPhoneNumberInfo.
         * @param bmp A Bitmap representing the remote caller's photo.
         */
        void onImageFetchComplete(Bitmap bmp);
    }

    /**
     * Initiates a lookup of an incoming phone number.
     *
     * @param number The incoming phone number.
     * @param callback The callback used to indicate the result of the number lookup.
     * @param imageListener The callback used to deliver the caller's photo.
     * @param isIncoming Whether the call is incoming.
     */
    void getPhoneNumberInfo(String number, NumberLookupListener callback,
            ImageLookupListener imageListener, boolean isIncoming);

    /**
     * Result of a lookup: getNumber gives the number, getNormalizedNumber a normalized form of it,
     * and getImageUrl the remote image.
     */
    interface PhoneNumberInfo {
        /**
         * @return The phone number.
         */
        String getNumber();

        /**
         * @return String representation of the caller's relationship to the user, for example
         * "Mobile", "Work", etc.
         */
        String getPhoneLabel();

        /**
         * @return The display name of the caller.
         */
        String getDisplayName();

        /**
         * @return {@code true} if the caller is a business.
         */
        boolean isBusiness();

        /**
         * @return The phone type of the number.
         */
        int getPhoneType();
        /**
         * @return The normalized phone number
         */
        String getNormalizedNumber();
        /**
         * @return The image url for remote image
         */
        String getImageUrl();
    }
}
