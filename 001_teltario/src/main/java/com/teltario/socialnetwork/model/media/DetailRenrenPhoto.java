package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * RenrenPhoto that also holds the id of the stream item it was posted in, kept in mPostId.
 */
public class DetailRenrenPhoto extends RenrenPhoto {
    
    protected String mPostId;

    public DetailRenrenPhoto() {
        super();
    }
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public DetailRenrenPhoto(Cursor cursor) {
        // mPostId is not read from the cursor. Only setStreamItemId or the Parcel fills it.
        super(cursor);
    }
    
    public DetailRenrenPhoto(String id) {
        super(id);
    }
    
    /**
     * After the parent's data, reads post id, id and album id, in the same order as writeToParcel.
     */
    public DetailRenrenPhoto(Parcel in) {
        super(in);
        mPostId = in.readString();
        mId = in.readString();
        mAlbumId = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields first, then post id, id and album id, matching the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(mPostId);
        dest.writeString(mId);
        dest.writeString(mAlbumId);
    }
    
    public static final Parcelable.Creator<DetailRenrenPhoto> CREATOR =
            new Parcelable.Creator<DetailRenrenPhoto>() {
    
                @Override
                public DetailRenrenPhoto[] newArray(int size) {
                    return new DetailRenrenPhoto[size];
                }
    
                @Override
                public DetailRenrenPhoto createFromParcel(Parcel in) {
                    return new DetailRenrenPhoto(in);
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
     * The Id of the stream item this photo belongs to.
     * @param id Stream item Id of photo;
     */
    protected void setStreamItemId(String id) {
        // The stream item id is stored in mPostId. The accessors are protected, so only subclasses
        // and this package can use them.
        mPostId = id;
    }
    
    /**
     * The Id of the stream item this photo belongs to.
     * @return The stream item id of this photo.
     */
    protected String getStreamItemId() {
        return mPostId;
    }
}
