/*
 * Photo whose source is 1; it keeps no state of its own. The id and no-argument constructors set
 * mSource, while the cursor and parcel paths defer wholly to SocialNetworkPhoto, so the parcel
 * layout is exactly the superclass's.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook photo. It adds no fields to SocialNetworkPhoto.
 */
public class FacebookPhoto extends SocialNetworkPhoto {
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public FacebookPhoto(Cursor cursor) {
        // mSource stays as the superclass cursor constructor leaves it, and mType comes from the
        // media_type column.
        super(cursor);
    }
    
    public FacebookPhoto(String id) {
        super(id);
        mSource = 1;
    }

    public FacebookPhoto() {
        super();
        mSource = 1;
    }
    
    public FacebookPhoto(Parcel in) {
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
    
    public static final Parcelable.Creator<FacebookPhoto> CREATOR =
            new Parcelable.Creator<FacebookPhoto>() {
    
                @Override
                public FacebookPhoto[] newArray(int size) {
                    return new FacebookPhoto[size];
                }
    
                @Override
                public FacebookPhoto createFromParcel(Parcel in) {
                    // Its own CREATOR, so unparceling yields a FacebookPhoto, not a
                    // SocialNetworkPhoto.
                    return new FacebookPhoto(in);
                }
            };
}
