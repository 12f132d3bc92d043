package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * PicasaVideo whose Parcel form also carries the media id and album id.
 */
public class DetailPicasaVideo extends PicasaVideo {
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public DetailPicasaVideo(Cursor cursor) {
        super(cursor);
    }
    
    public DetailPicasaVideo(String id) {
        super(id);
    }

    public DetailPicasaVideo() {
        super();
    }
    
    /**
     * After the parent's fields, reads id and then album id. This order must stay in step with
     * writeToParcel or both strings swap.
     */
    public DetailPicasaVideo(Parcel in) {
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
    public static final Parcelable.Creator<DetailPicasaVideo> CREATOR =
            new Parcelable.Creator<DetailPicasaVideo>() {
    
                @Override
                public DetailPicasaVideo[] newArray(int size) {
                    return new DetailPicasaVideo[size];
                }
    
                @Override
                public DetailPicasaVideo createFromParcel(Parcel in) {
                    return new DetailPicasaVideo(in);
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
