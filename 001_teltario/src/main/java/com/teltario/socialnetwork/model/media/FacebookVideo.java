/*
 * Video whose source is 1, with no fields beyond SocialNetworkVideo. Only the id and no-argument
 * constructors set mSource. The parcel form is written and read entirely by the superclass, whose
 * Parcel constructor also sets mType to VIDEO.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook video. It adds no fields to SocialNetworkVideo.
 */
public class FacebookVideo extends SocialNetworkVideo {
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public FacebookVideo(Cursor cursor) {
        // Unlike the id and no-argument constructors, this one does not set mSource, and mType is
        // read from media_type.
        super(cursor);
    }
    
    public FacebookVideo(String id) {
        super(id);
        mSource = 1;
    }

    public FacebookVideo() {
        super();
        mSource = 1;
    }
    
    public FacebookVideo(Parcel in) {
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
    
    public static final Parcelable.Creator<FacebookVideo> CREATOR =
            new Parcelable.Creator<FacebookVideo>() {
    
                @Override
                public FacebookVideo[] newArray(int size) {
                    return new FacebookVideo[size];
                }
    
                @Override
                public FacebookVideo createFromParcel(Parcel in) {
                    // Returns this subclass, which the SocialNetworkVideo CREATOR would not.
                    return new FacebookVideo(in);
                }
            };
}
