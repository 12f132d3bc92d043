package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Social network video is the media entity of type VIDEO. Each source's video class extends it.
 */
public class SocialNetworkVideo extends SocialNetworkMedia {

    public SocialNetworkVideo() {
        super();
        // mType is set to VIDEO in every constructor but the cursor one. The cursor constructor takes it
        // from media_type, and the Parcel form does not carry it.
        mType = MediaType.VIDEO;
    }

    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public SocialNetworkVideo(Cursor cursor) {
        super(cursor);
    }

    /**
     * @param id The Id of this video.
     */
    public SocialNetworkVideo(String id) {
        super(id);
        mType = MediaType.VIDEO;
    }

    /**
     * Adds no fields, so the Parcel layout is exactly the superclass's.
     */
    public SocialNetworkVideo(Parcel in) {
        super(in);
        mType = MediaType.VIDEO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<SocialNetworkVideo> CREATOR =
            new Parcelable.Creator<SocialNetworkVideo>() {
    
                @Override
                public SocialNetworkVideo[] newArray(int size) {
                    return new SocialNetworkVideo[size];
                }
    
                @Override
                public SocialNetworkVideo createFromParcel(Parcel in) {
                    return new SocialNetworkVideo(in);
                }
            };
}
