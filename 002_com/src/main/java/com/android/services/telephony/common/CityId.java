/*
 * Holds a phone number plus the two parts of its city name and moves them through a Parcel. The
 * public constructor sets only the number, and there are no setters, so the name parts are
 * non-empty only on an instance rebuilt from a parcel. toString prints nothing unless a debug
 * system property equals 1, which keeps the number out of logs.
 */
package com.android.services.telephony.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemProperties;

import com.google.common.base.MoreObjects;

/**
 * Parcelable holder for a phone number and the two parts of its city name.
 */
public final class CityId implements Parcelable {

    // Utility logging flag for PII, set by "persist.asus.calldata.dbg" setprop
    private static final boolean PRIVATE_DATA_DBG = SystemProperties.getInt("persist.asus.calldata.dbg", 0) == 1;

    /**
     * The name parts start as empty strings, so an instance built from a number alone writes ""
     * rather than null for them.
     */
    private String mNumber = "";
    private String mFirstPartName = "";
    private String mSecondPartName = "";

    /**
     * Private, so only CREATOR reaches it. It reads the three strings in the order writeToParcel
     * writes them.
     */
    private CityId(Parcel in) {
        mNumber = in.readString();
        mFirstPartName = in.readString();
        mSecondPartName = in.readString();
    }

    /**
     * The number is stored as given, null included. The two name parts stay "".
     */
    public CityId(String number) {
        mNumber = number;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getFirstPartName() {
        return mFirstPartName;
    }

    public String getSecondPartName() {
        return mSecondPartName;
    }

    public static final Creator<CityId> CREATOR = new Creator<CityId>() {
        @Override
        public CityId createFromParcel(Parcel in) {
            return new CityId(in);
        }

        @Override
        public CityId[] newArray(int size) {
            return new CityId[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the private Parcel constructor.
        dest.writeString(mNumber);
        dest.writeString(mFirstPartName);
        dest.writeString(mSecondPartName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // The flag is read once at class load, so changing the property takes effect only in a new
        // process. While it is off, the result is "" and neither the number nor the city names
        // reach logs.
        return (PRIVATE_DATA_DBG) ? MoreObjects.toStringHelper(this)
            .add("mNumber", mNumber)
            .add("mFirstPartName", mFirstPartName)
            .add("mSecondPartName", mSecondPartName)
            .toString() : "";
    }
}
