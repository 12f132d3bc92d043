/*
 * Photo whose source is 2 and which adds no fields. The id and no-argument constructors set
 * mSource after the superclass has set mType to PHOTO. The cursor, parcel and CREATOR paths only
 * delegate to SocialNetworkPhoto.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flickr photo. It adds no fields to SocialNetworkPhoto.
 */
public class FlickrPhoto extends SocialNetworkPhoto {
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public FlickrPhoto(Cursor cursor) {
        // The source is not set to 2 here; it stays as the superclass cursor constructor sets it.
        super(cursor);
    }
    
    public FlickrPhoto(String id) {
        super(id);
        mSource = 2;
    }

    public FlickrPhoto() {
        super();
        mSource = 2;
    }
    
    public FlickrPhoto(Parcel in) {
        super(in);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing extra, so the Parcel constructor reads exactly what the superclass wrote.
        super.writeToParcel(dest, flags);
    }
    
    public static final Parcelable.Creator<FlickrPhoto> CREATOR =
            new Parcelable.Creator<FlickrPhoto>() {
    
                @Override
                public FlickrPhoto[] newArray(int size) {
                    return new FlickrPhoto[size];
                }
    
                @Override
                public FlickrPhoto createFromParcel(Parcel in) {
                    return new FlickrPhoto(in);
                }
            };
}
