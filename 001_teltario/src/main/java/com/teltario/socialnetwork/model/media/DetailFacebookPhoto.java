package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook photo that also carries an object id, read from cursor column "ph_data7" and carried
 * through the Parcel.
 */
public class DetailFacebookPhoto extends FacebookPhoto {
    
    protected String mObjectId;

    public DetailFacebookPhoto() {
        super();
    }
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public DetailFacebookPhoto(Cursor cursor) {
        super(cursor);
        int indexTmp = -1;
        // The parent cursor constructor has already run. A missing column leaves mObjectId null.
        indexTmp = cursor.getColumnIndex("ph_data7");
        if (indexTmp > -1) {
            mObjectId = cursor.getString(indexTmp);
        }
    }
    
    public DetailFacebookPhoto(String id) {
        super(id);
    }
    
    /**
     * After the FacebookPhoto fields, reads object id, id and album id in that order, matching
     * writeToParcel.
     */
    public DetailFacebookPhoto(Parcel in) {
        super(in);
        mObjectId = in.readString();
        mId = in.readString();
        mAlbumId = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields first, then the three strings in the order the Parcel constructor reads
        // them.
        super.writeToParcel(dest, flags);
        dest.writeString(mObjectId);
        dest.writeString(mId);
        dest.writeString(mAlbumId);
    }
    
    /**
     * This class has its own CREATOR so unparceling yields this subclass with its extra fields,
     * not a FacebookPhoto.
     */
    public static final Parcelable.Creator<DetailFacebookPhoto> CREATOR =
            new Parcelable.Creator<DetailFacebookPhoto>() {
    
                @Override
                public DetailFacebookPhoto[] newArray(int size) {
                    return new DetailFacebookPhoto[size];
                }
    
                @Override
                public DetailFacebookPhoto createFromParcel(Parcel in) {
                    return new DetailFacebookPhoto(in);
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
    
    /**
     * The object Id for the photo.
     * @param id Object Id of photo;
     */
    public void setObjectId(String id) {
        mObjectId = id;
    }
    
    /**
     * The object Id for the photo.
     * @return The object id of this photo.
     */
    public String getObjectId() {
        return mObjectId;
    }
}
