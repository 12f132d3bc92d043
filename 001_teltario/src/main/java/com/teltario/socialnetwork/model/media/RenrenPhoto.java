/*
 * Photo whose source is 8 and which holds no fields beyond SocialNetworkPhoto. The id and
 * no-argument constructors set that source after the superclass sets mType to PHOTO; every other
 * member only delegates or returns a constant.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Renren photo. It adds no fields to SocialNetworkPhoto.
 */
public class RenrenPhoto extends SocialNetworkPhoto {
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public RenrenPhoto(Cursor cursor) {
        // The source is not set to 8 here; mSource stays as the superclass cursor constructor sets
        // it, and mType comes from media_type.
        super(cursor);
    }
    
    public RenrenPhoto(String id) {
        super(id);
        mSource = 8;
    }

    public RenrenPhoto() {
        super();
        mSource = 8;
    }
    
    public RenrenPhoto(Parcel in) {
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
    
    public static final Parcelable.Creator<RenrenPhoto> CREATOR =
            new Parcelable.Creator<RenrenPhoto>() {
    
                @Override
                public RenrenPhoto[] newArray(int size) {
                    return new RenrenPhoto[size];
                }
    
                @Override
                public RenrenPhoto createFromParcel(Parcel in) {
                    // Rebuilds a RenrenPhoto, keeping the subclass across a parcel.
                    return new RenrenPhoto(in);
                }
            };
}
