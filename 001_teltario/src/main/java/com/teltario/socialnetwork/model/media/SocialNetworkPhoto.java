package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Social network photo is the media entity of type PHOTO. Each source's photo class extends it.
 */
public class SocialNetworkPhoto extends SocialNetworkMedia {

    public SocialNetworkPhoto() {
        super();
        // mType is set to PHOTO in every constructor but the cursor one. The cursor constructor takes it
        // from media_type, and the Parcel form does not carry it.
        mType = MediaType.PHOTO;
    }

    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public SocialNetworkPhoto(Cursor cursor) {
        super(cursor);
    }

    /**
     * @param id The Id of this photo.
     */
    public SocialNetworkPhoto(String id) {
        super(id);
        mType = MediaType.PHOTO;
    }

    /**
     * Adds no fields, so the Parcel layout is exactly the superclass's.
     */
    public SocialNetworkPhoto(Parcel in) {
        super(in);
        mType = MediaType.PHOTO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<SocialNetworkPhoto> CREATOR =
            new Parcelable.Creator<SocialNetworkPhoto>() {
    
                @Override
                public SocialNetworkPhoto[] newArray(int size) {
                    return new SocialNetworkPhoto[size];
                }
    
                @Override
                public SocialNetworkPhoto createFromParcel(Parcel in) {
                    return new SocialNetworkPhoto(in);
                }
            };
}
