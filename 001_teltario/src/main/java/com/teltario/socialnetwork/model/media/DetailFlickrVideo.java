package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * FlickrVideo whose Parcel form also carries the media id and album id.
 */
public class DetailFlickrVideo extends FlickrVideo {

    public DetailFlickrVideo() {
        super();
    }
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public DetailFlickrVideo(Cursor cursor) {
        super(cursor);
    }
    
    public DetailFlickrVideo(String id) {
        super(id);
    }
    
    /**
     * After the parent's fields, reads id and then album id. This order must stay in step with
     * writeToParcel or both strings swap.
     */
    public DetailFlickrVideo(Parcel in) {
        super(in);
        mId = in.readString();
        mAlbumId = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent data first, then id and album id in the order the Parcel constructor expects.
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeString(mAlbumId);
    }
    
    /**
     * This class has its own CREATOR so the result keeps this type and reads the appended id and
     * album id.
     */
    public static final Parcelable.Creator<DetailFlickrVideo> CREATOR =
            new Parcelable.Creator<DetailFlickrVideo>() {
    
                @Override
                public DetailFlickrVideo[] newArray(int size) {
                    return new DetailFlickrVideo[size];
                }
    
                @Override
                public DetailFlickrVideo createFromParcel(Parcel in) {
                    return new DetailFlickrVideo(in);
                }
            };
    
    /**
     * The Id for the video.
     * @param id Id of video;
     */
    public void setId(String id) {
        mId = id;
    }
    
    /**
     * The album Id for the video, the video is belong to which album.
     * @param id Albumid of album;
     */
    public void setAlbumId(String id) {
        mAlbumId = id;
    }
    
    /**
     * The album Id for the video.
     * @return The album id of this video.
     */
    public String getAlbumId() {
        return mAlbumId;
    }
}
