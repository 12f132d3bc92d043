/*
 * Video whose source is 2. It keeps no fields of its own: the id and no-argument constructors set
 * mSource, and parcelling goes through SocialNetworkVideo alone, whose Parcel constructor sets
 * mType to VIDEO.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flickr video. It adds no fields to SocialNetworkVideo.
 */
public class FlickrVideo extends SocialNetworkVideo {
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public FlickrVideo(Cursor cursor) {
        // Leaves mSource as the superclass cursor constructor sets it; mType comes from
        // media_type.
        super(cursor);
    }
    
    public FlickrVideo(String id) {
        super(id);
        mSource = 2;
    }

    public FlickrVideo() {
        super();
        mSource = 2;
    }
    
    public FlickrVideo(Parcel in) {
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
     * Its own CREATOR, so a parcelled FlickrVideo comes back as a FlickrVideo.
     */
    public static final Parcelable.Creator<FlickrVideo> CREATOR =
            new Parcelable.Creator<FlickrVideo>() {
    
                @Override
                public FlickrVideo[] newArray(int size) {
                    return new FlickrVideo[size];
                }
    
                @Override
                public FlickrVideo createFromParcel(Parcel in) {
                    return new FlickrVideo(in);
                }
            };
}
