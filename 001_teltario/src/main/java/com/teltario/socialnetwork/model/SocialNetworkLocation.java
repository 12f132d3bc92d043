package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named place, such as a user's current location. The parcel holds the SocialNetworkObject
 * fields and then the name.
 */
public class SocialNetworkLocation extends SocialNetworkObject {
    protected String mName;

    /**
     * Reads only what SocialNetworkObject reads. Subclasses read the name from their own column.
     */
    public SocialNetworkLocation(Cursor cursor) {
        super(cursor);
    }

    public SocialNetworkLocation(Parcel in) {
        super(in);
        mName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data first, because the Parcel constructor calls super(in) before reading
        // the name.
        super.writeToParcel(dest, flags);
        dest.writeString(mName);
    }

    public static final Parcelable.Creator<SocialNetworkLocation> CREATOR = new Parcelable.Creator<SocialNetworkLocation>() {
        public SocialNetworkLocation[] newArray(int size) {
            return new SocialNetworkLocation[size];
        }

        public SocialNetworkLocation createFromParcel(Parcel in) {
            return new SocialNetworkLocation(in);
        }
    };

    public String getName() {
        return mName;
    }
}
