/*
 * Builds Picasa-flavoured photos on top of SocialNetworkPhoto. A cursor row with an author_id
 * column gets an author object carrying that id. Objects built from an id or with no arguments get
 * source 128. Parcelling adds no fields, so the superclass layout is the whole parcel format.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.DetailPicasaUser;

public class PicasaPhoto extends SocialNetworkPhoto {
    
    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public PicasaPhoto(Cursor cursor) {
        super(cursor);
        int indexTmp = -1;
        indexTmp = cursor.getColumnIndex("author_id");
        if (indexTmp > -1) {
            // The field is typed as the general user, so it is cast back to the freshly created
            // DetailPicasaUser to store the column's id; with no author_id column this constructor
            // leaves the author untouched.
            mAuthor = new DetailPicasaUser();
            ((DetailPicasaUser)mAuthor).setId(cursor.getString(indexTmp));
        }
    }
    
    public PicasaPhoto(String id) {
        super(id);
        mSource = 128;
    }

    public PicasaPhoto() {
        super();
        mSource = 128;
    }
    
    public PicasaPhoto(Parcel in) {
        super(in);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing beyond the superclass, matching the Parcel constructor, which reads
        // nothing extra; any added field must go on both sides.
        super.writeToParcel(dest, flags);
    }
    
    public static final Parcelable.Creator<PicasaPhoto> CREATOR =
            new Parcelable.Creator<PicasaPhoto>() {
    
                @Override
                public PicasaPhoto[] newArray(int size) {
                    return new PicasaPhoto[size];
                }
    
                @Override
                public PicasaPhoto createFromParcel(Parcel in) {
                    return new PicasaPhoto(in);
                }
            };
}
