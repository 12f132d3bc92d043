package com.teltario.socialnetwork.model.album;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

/**
 * This class is the entity of album. Include cover, photo list, timestamp, etc.
 */
public class SocialNetworkAlbum extends SocialNetworkObject {
    protected String mId;
    protected String mName;
    protected String mDescription;
    protected long mCreatedTime;

    public SocialNetworkAlbum() {}
    
    /**
     * Construct social network album from content cursor.
     * @param cursor Cursor query from data base.
     */
    public SocialNetworkAlbum(Cursor cursor) {
        // getColumnIndex returns -1 when the column is absent, so a cursor without "sid_data3"
        // leaves mId null. No other column is read here, and the superclass cursor constructor is
        // not called.
        int indexTmp = -1;
        indexTmp = cursor.getColumnIndex("sid_data3");
        if (indexTmp > -1) {
            mId = cursor.getString(indexTmp);
        }
    }
    
    /**
     * Reads must mirror writeToParcel exactly: superclass data, photo count, created time, cover,
     * author, description, location, name, link, id. Reordering either side shifts every later read
     * onto the wrong field.
     */
    public SocialNetworkAlbum(Parcel in) {
        super(in);
        mPhotoCount = in.readInt();
        mCreatedTime = in.readLong();
        // The loader of the runtime class is passed so the nested cover photo and author can be
        // resolved to their own classes and CREATORs.
        ClassLoader loader = getClass().getClassLoader();
        mCover = in.readParcelable(loader);
        mAuthor = in.readParcelable(loader);
        mDescription = in.readString();
        mLocation = in.readString();
        mName = in.readString();
        mLink = in.readString();
        mId = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass fields go first because the Parcel constructor calls super(in) before reading
        // its own. Photo list, modified time and both override flags are not written, so they
        // come back at their defaults.
        super.writeToParcel(dest, flags);
        dest.writeInt(mPhotoCount);
        dest.writeLong(mCreatedTime);
        // A null cover or author is written as a null marker and read back as null.
        dest.writeParcelable(mCover, 0);
        dest.writeParcelable(mAuthor, 0);
        dest.writeString(mDescription);
        dest.writeString(mLocation);
        dest.writeString(mName);
        dest.writeString(mLink);
        dest.writeString(mId);
    }
    
    /**
     * Subclasses that add fields need their own CREATOR, otherwise they unparcel as this class.
     */
    public static final Parcelable.Creator<SocialNetworkAlbum> CREATOR =
            new Parcelable.Creator<SocialNetworkAlbum>() {
    
                @Override
                public SocialNetworkAlbum[] newArray(int size) {
                    return new SocialNetworkAlbum[size];
                }
    
                @Override
                public SocialNetworkAlbum createFromParcel(Parcel in) {
                    return new SocialNetworkAlbum(in);
                }
            };
    
    protected int mPhotoCount;
    protected long mModifiedTime;
    protected SocialNetworkUser mAuthor;
    protected List<SocialNetworkPhoto> mPhotos;
    protected String mLocation;
    protected SocialNetworkPhoto mCover;
    protected String mLink;
    
    /**
     * Set number of photo inside album.
     * @param count Number of photo in album.
     */
    public void setPhotoCount(int count) {
        this.mPhotoCount = count;
    }
    
    /**
     * Get number of photo in album.
     * @return Number of photo in album.
     */
    public int getPhotoCount() {
        return mPhotoCount;
    }
    
    /**
     * Set only by setCreatedTime, so it stays false for values loaded from a cursor or a Parcel.
     * It separates an explicitly set time from a loaded one.
     */
    protected boolean mIsCreatedTimeOverrided = false;

    /**
     * Set create time stamp.
     * @param time The timestamp for album.
     */
    public void setCreatedTime(long time) {
        this.mIsCreatedTimeOverrided = true;
        this.mCreatedTime = time;
    }

    /**
     * Get album create timestamp.
     * @return album create timestamp.
     */
    public long getCreatedTime() {
        return mCreatedTime;
    }

    /**
     * Check if create time is overrided.
     * @return True if overrided.
     */
    public boolean isCreatedTimeOverrided() {
        return mIsCreatedTimeOverrided;
    }

    /**
     * Set only by setModifiedTime. It is not parceled, so it is false again after unparceling.
     */
    protected boolean mIsModifiedTimeOverrided = false;

    /**
     * Set modify time stamp.
     * @param time The timestamp for album.
     */
    public void setModifiedTime(long time) {
        this.mIsModifiedTimeOverrided = true;
        this.mModifiedTime = time;
    }

    /**
     * Get album modify timestamp.
     * @return album modify timestamp.
     */
    public long getModifiedTime() {
        return mModifiedTime;
    }

    /**
     * Check if modify time is overrided.
     * @return True if overrided.
     */
    public boolean isModifiedTimeOverrided() {
        return mIsModifiedTimeOverrided;
    }

    /**
     * Set all photos inside album.
     * @param photos All photos inside album.
     */
    public void setPhotos(List<SocialNetworkPhoto> photos) {
        // The list is stored as passed, not copied, so later changes by the caller show through
        // getPhotos. mPhotoCount is not updated here and may differ from the list size.
        this.mPhotos = photos;
    }
    
    /**
     * Get all photos inside album.
     * @return All photos inside album.
     */
    public List<SocialNetworkPhoto> getPhotos() {
        return mPhotos;
    }

    /**
     * Set cover of this album.
     * @param cover Cover photo.
     */
    public void setCover(SocialNetworkPhoto cover) {
        this.mCover = cover;
    }

    /**
     * Get cover photo of this album.
     * @return Cover photo.
     */
    public SocialNetworkPhoto getCover() {
        return mCover;
    }
    
    /**
     * Set author of this album.
     * @param author Author of this album.
     */
    public void setAuthor(SocialNetworkUser author) {
        this.mAuthor = author;
    }
    
    /**
     * Get author of this album.
     * @return Author of this album.
     */
    public SocialNetworkUser getAuthor() {
        return mAuthor;
    }

    /**
     * Set description of album.
     * @param description Description text in it.
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }
    
    /**
     * Get description text of album.
     * @return Description text in it.
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Get id of album;
     * @return Id of album.
     */
    public String getId() {
        return mId;
    }
    
    /**
     * set Location of this Album.
     * @param location Location of this Album.
     */
    public void setLocation(String location) {
        mLocation = location;
    }
    
    /**
     * get Location of this Album.
     * @return Location of this Album.
     */
    public String getLocation() {
        return mLocation;
    }
    
    /**
     * set Name of this Album.
     * @param name Name of this Album.
     */
    public void setName(String name) {
        mName = name;
    }
    
    /**
     * get Name of this Album.
     * @return Name of this Album.
     */
    public String getName() {
        return mName;
    }
    
    /**
     * set link of this Album.
     * @param link link of this Album.
     */
    public void setLink(String link) {
        mLink = link;
    }
    
    /**
     * get link of this Album.
     * @return link of this Album.
     */
    public String getLink() {
        return mLink;
    }
}
