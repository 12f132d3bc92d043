/*
 * Carries caller lookup data for one phone number (number, name, tag type and name, photo URL,
 * attribute, two counters, two flags and raw photo bytes) between processes as a Parcelable.
 * writeToParcel and readFromParcel must use the same field order, because Parcel reads are
 * positional. CREATOR rebuilds an instance through the Parcel constructor, which hands off to
 * readFromParcel. toString reports every field except the photo bytes.
 */
package com.android.services.telephony.common;

import android.os.Parcel;
import android.os.Parcelable;

public class AsusTouchPalInfo implements Parcelable {

    private static String   LOG_TAG = "AsusTouchPalInfo";
    public String _number;
    public String _name;
    public String tagType;
    public String tagName;
    public String photoUrl;
    public String attribute;
    public int tagTimes;
    public int tagStatus;
    public boolean isVip;
    public boolean isVerified;
    public byte[] _photo;

    public AsusTouchPalInfo() {
        _number = null;
        _name = null;
        tagType = null;
        tagName = null;
        photoUrl = null;
        attribute = null;
        tagTimes = 0;
        // The status starts at 5 rather than 0 like the counter. A parcelled instance never keeps
        // these defaults, because readFromParcel overwrites every field.
        tagStatus = 5;
        isVip = false;
        isVerified = false;
        _photo = null;
    }

    /**
     * Used by CREATOR. All fields come from readFromParcel, so none of the defaults in the
     * no-argument constructor apply here.
     */
    public AsusTouchPalInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTouchPalName() {
        return _name;
    }

    public String getTouchPalNumber() {
        return _number;
    }

    public String getTouchPalTagtype() {
        return tagType;
    }

    public String getTouchPalTagName() {
        return tagName;
    }

    public String getTouchPalPhotoURL() {
        return photoUrl;
    }

    public String getTouchPalattribute() {
        return attribute;
    }

    public boolean isVIP() {
        return isVip;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public int getTouchPaltagTimes() {
        return tagTimes;
    }

    public int getTouchPaltagStatus() {
        return tagStatus;
    }


    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // This sequence is the wire format: readFromParcel reads the same eleven values in the
        // same order. Adding or moving a field means changing both methods together. Null strings
        // are written as null and read back as null.
        dest.writeString(_number);
        dest.writeString(_name);
        dest.writeString(tagType);
        dest.writeString(tagName);
        dest.writeString(photoUrl);
        dest.writeString(attribute);
        dest.writeInt(tagTimes);
        dest.writeInt(tagStatus);
        // Each flag takes one byte, 1 or 0. The read side treats any non-zero byte as true.
        dest.writeByte((byte) (isVip ? 1 : 0));
        dest.writeByte((byte) (isVerified ? 1 : 0));
        // A null photo round-trips as null, because createByteArray returns null for an array
        // written as null.
        dest.writeByteArray(_photo);
    }

    public void readFromParcel(Parcel in) {
        _number = in.readString();
        _name = in.readString();
        tagType = in.readString();
        tagName = in.readString();
        photoUrl = in.readString();
        attribute = in.readString();
        tagTimes = in.readInt();
        tagStatus = in.readInt();
        isVip = (in.readByte() != 0);
        isVerified = (in.readByte() != 0);
        _photo = in.createByteArray();
    }

    public static final Creator<AsusTouchPalInfo> CREATOR = new Creator<AsusTouchPalInfo>() {

        @Override
        public AsusTouchPalInfo createFromParcel(Parcel in) {
            return new AsusTouchPalInfo(in);
        }

        @Override
        public AsusTouchPalInfo[] newArray(int size) {
            return new AsusTouchPalInfo[size];
        }
    };

    @Override
    public String toString() {
        // The photo bytes are left out, and there is no separator between a label and its value.
        // For example, a number of 123 prints as " _number123".
        return  " _number"+_number + " _name"+_name + " tagType"+tagType + " tagName"+ tagName +
                " photoUrl"+photoUrl + " attribute"+attribute + " tagTimes"+tagTimes +
                " tagStatus"+tagStatus + " isVip"+isVip + " isVerified"+isVerified;
    }
}
