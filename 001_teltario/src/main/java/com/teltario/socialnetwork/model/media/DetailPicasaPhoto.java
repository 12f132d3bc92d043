package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * PicasaPhoto whose Parcel form also carries the media id and album id.
 */
public class DetailPicasaPhoto extends PicasaPhoto {
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public DetailPicasaPhoto(Cursor cursor) {
        super(cursor);
    }
    
    public DetailPicasaPhoto(String id) {
        super(id);
    }

    public DetailPicasaPhoto() {
        super();
    }
    
    /**
     * After the parent's fields, reads id and then album id. This order must stay in step with
     * writeToParcel or both strings swap.
     */
    public DetailPicasaPhoto(Parcel in) {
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
    public static final Parcelable.Creator<DetailPicasaPhoto> CREATOR =
            new Parcelable.Creator<DetailPicasaPhoto>() {
    
                @Override
                public DetailPicasaPhoto[] newArray(int size) {
                    return new DetailPicasaPhoto[size];
                }
    
                @Override
                public DetailPicasaPhoto createFromParcel(Parcel in) {
                    return new DetailPicasaPhoto(in);
                }
            };
    
    /**
     * The Id for the photo.
     * @param id Id of photo;
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * The album Id for the photo, the photo is belong to which album.
     * @param id Albumid of album;
     */
    public void setAlbumId(String id) {
        mAlbumId = id;
    }
    
    /**
     * The album Id for the photo.
     * @return The album id of this photo.
     */
    public String getAlbumId() {
        return mAlbumId;
    }
}
