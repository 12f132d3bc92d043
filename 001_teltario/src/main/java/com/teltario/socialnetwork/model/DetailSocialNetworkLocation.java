package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A location read from a user row, whose "current_loc" column holds the location name. The parcel
 * layout is exactly the superclass's.
 */
public class DetailSocialNetworkLocation extends SocialNetworkLocation {

    /**
     * A missing column leaves the name null.
     */
    public DetailSocialNetworkLocation(Cursor cursor) {
        super(cursor);
        int index = -1;
        index = cursor.getColumnIndex("current_loc");
        if (index > -1) {
            mName = cursor.getString(index);
        }
    }

    public DetailSocialNetworkLocation(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * This class has its own CREATOR so unparceling yields this subclass, not a
     * SocialNetworkLocation.
     */
    public static final Parcelable.Creator<DetailSocialNetworkLocation> CREATOR = new Parcelable.Creator<DetailSocialNetworkLocation>() {
        public DetailSocialNetworkLocation[] newArray(int size) {
            return new DetailSocialNetworkLocation[size];
        }

        public DetailSocialNetworkLocation createFromParcel(Parcel in) {
            return new DetailSocialNetworkLocation(in);
        }
    };
}
