package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Social network media is the root media entity.
 * It governed photo and video.
 */
public class SocialNetworkMedia extends SocialNetworkObject {
    public enum MediaType {PHOTO, VIDEO, UNKNOWN}
    
    protected String mId;
    protected long mCreatedTime;
    protected boolean mIsModifiedTimeOverrided;
    private boolean mIsCreatedTimeOverrided;

    protected int mAlbumIndex;

    protected int mWidth;
    protected int mHeight;

    protected int mCommentCount;

    protected String mMediaUrl;
    
    protected String mAlbumId;
    
    protected String mName;
    
    protected MediaType mType;
    
    protected SocialNetworkUser mAuthor;
    
    /**
     * Not parceled and not read from the cursor. Only setThumbnailByteData fills it.
     */
    @Deprecated
    protected byte[] mThumbnailByteData;
    protected String mThumbnailUrl;

    protected String mMediaPath;
    protected String mThumbnailPath;

    /**
     * Only this constructor sets a default type. The String and Parcel constructors leave mType
     * null, and so does the cursor constructor when media_type is absent.
     */
    public SocialNetworkMedia() {
        this.mType = MediaType.UNKNOWN;
    }

    /**
     * Construct social network media from content cursor.
     * @param cursor Cursor query from data base.
     */
    public SocialNetworkMedia(Cursor cursor) {
        // Every column is optional. getColumnIndex returns -1 when a column is absent, and the
        // field then keeps its default (null or 0).
        super(cursor);
        int indexTmp = -1;
        indexTmp = cursor.getColumnIndex("created_time_stamp");
        if (indexTmp > -1) {
            mCreatedTime = cursor.getLong(indexTmp);
        }
        indexTmp = cursor.getColumnIndex("media_id");
        if (indexTmp > -1) {
            mId = cursor.getString(indexTmp);
        }
        indexTmp = cursor.getColumnIndex("thumbnail_url");
        if (indexTmp > -1) {
            mThumbnailUrl = cursor.getString(indexTmp);
        }
        indexTmp = cursor.getColumnIndex("media_url");
        if (indexTmp > -1) {
            mMediaUrl = cursor.getString(indexTmp);
        }
        indexTmp = cursor.getColumnIndex("modified_time_stamp");
        if (indexTmp > -1) {
            mModifiedTime = cursor.getLong(indexTmp);
        }
        indexTmp = cursor.getColumnIndex("raw_album_id");
        if (indexTmp > -1) {
            mAlbumId = cursor.getString(indexTmp);
        }
        indexTmp = cursor.getColumnIndex("album_index");
        if (indexTmp > -1) {
            mAlbumIndex = cursor.getInt(indexTmp);
        }
        // valueOf needs the stored text to equal a constant name exactly, such as "PHOTO". Any
        // other text throws IllegalArgumentException and null throws NullPointerException, which
        // aborts construction.
        indexTmp = cursor.getColumnIndex("media_type");
        if (indexTmp > -1) {
            mType = MediaType.valueOf(cursor.getString(indexTmp));
        }
        indexTmp = cursor.getColumnIndex("comments_count");
        if (indexTmp > -1) {
            mCommentCount = cursor.getInt(indexTmp);
        }
        indexTmp = cursor.getColumnIndex("height");
        if (indexTmp > -1) {
            mHeight = cursor.getInt(indexTmp);
        }
        indexTmp = cursor.getColumnIndex("width");
        if (indexTmp > -1) {
            mWidth = cursor.getInt(indexTmp);
        }
    }

    /**
     * @param id The Id of this media.
     */
    public SocialNetworkMedia(String id) {
        this.mId = id;
    }
    
    /**
     * Reads must match writeToParcel in order. Id, album id, album index, width, height, type and
     * modified time are not in this layout; the Detail subclasses append id and album id after it.
     */
    public SocialNetworkMedia(Parcel in) {
        super(in);
        mCreatedTime = in.readLong();
        mAuthor = in.readParcelable(getClass()
                .getClassLoader());
        mCommentCount = in.readInt();
        mMediaUrl = in.readString();
        mMediaPath = in.readString();
        mThumbnailUrl = in.readString();
        mThumbnailPath = in.readString();
        mName = in.readString();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data first, because the Parcel constructor calls super(in) before reading
        // these.
        super.writeToParcel(dest, flags);
        dest.writeLong(mCreatedTime);
        dest.writeParcelable(mAuthor, 0);
        dest.writeInt(mCommentCount);
        dest.writeString(mMediaUrl);
        dest.writeString(mMediaPath);
        dest.writeString(mThumbnailUrl);
        dest.writeString(mThumbnailPath);
        dest.writeString(mName);
    }
    
    public static final Parcelable.Creator<SocialNetworkMedia> CREATOR =
            new Parcelable.Creator<SocialNetworkMedia>() {
    
                @Override
                public SocialNetworkMedia[] newArray(int size) {
                    return new SocialNetworkMedia[size];
                }
    
                @Override
                public SocialNetworkMedia createFromParcel(Parcel in) {
                    return new SocialNetworkMedia(in);
                }
            };
    
    @Override
    public boolean hasBasicData() {
        // TextUtils.isEmpty treats null and "" alike, so basic data means a non-empty id plus any
        // non-null author. No other field is checked.
        if (TextUtils.isEmpty(mId) || mAuthor == null) {
            return false;
        } else {
            return true;
        }
    }
    
    public void setThumbnailByteData(byte[] data) {
        mThumbnailByteData = data;
    }
    
    public byte[] getThumbnailByteData() {
        return mThumbnailByteData;
    }
    
    /**
     * Set album index for photo inside album. For sorting.
     * @param index Index for album.
     */
    public void setAlbumIndex(int index) {
        this.mAlbumIndex = index;
    }
    
    /**
     * Get album index for photo.
     * @return Album index for photo.
     */
    public int getAlbumIndex() {
        return mAlbumIndex;
    }
    
    /**
     * Set number of comment for this photo.
     * @param count Number of comment in it.
     */
    public void setCommentCount(int count) {
        this.mCommentCount = count;
    }
    
    /**
     * Get number of comment for this photo.
     * @return Number of comment in it.
     */
    public int getCommentCount() {
        return mCommentCount;
    }
    
    /**
     * Set thumbnail path.
     * @param path The path of thumbnail.
     */
    public void setThumbnailPath(String path) {
        this.mThumbnailPath = path;
    }

    /**
     * Get thumbnail path.
     * @return the path of thumbnail.
     */
    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    /**
     * Set create time stamp.
     * @param time The timestamp for photo.
     */
    public void setCreatedTime(long time) {
        // Only this setter raises the flag. Cursor and Parcel loading leave it false.
        this.mIsCreatedTimeOverrided = true;
        this.mCreatedTime = time;
    }

    /**
     * Get photo create timestamp.
     * @return photo create timestamp.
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

    protected long mModifiedTime;

    /**
     * Set modify time stamp.
     * @param time The timestamp for photo.
     */
    public void setModifiedTime(long time) {
        // Only this setter raises the flag. Cursor and Parcel loading leave it false.
        mIsModifiedTimeOverrided = true;
        this.mModifiedTime = time;
    }
    
    /**
     * Get photo modify timestamp.
     * @return photo modify timestamp.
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
     * Query for media type.
     * @return The media type.
     */
    public MediaType getType() {
        return mType;
    }

    /**
     * Set media author.
     * @param author The author of media.
     */
    public void setAuthor(SocialNetworkUser author) {
        this.mAuthor = author;
    }

    /**
     * Get photo author.
     * @return The author of photo.
     */
    public SocialNetworkUser getAuthor() {
        return mAuthor;
    }
    
    /**
     * This is the name of photo.
     * @param name Photo name.
     */
    public void setName(String name) {
        this.mName = name;
    }

    /**
     * The name of this photo.
     * @return the name of this photo.
     */
    public String getName() {
        return mName;
    }
    
    /**
     * The Thumbnail Url of media. 
     * @param url media Thumbnail url.
     */
    public void setThumbnailUrl(String url) {
        this.mThumbnailUrl = url;
    }
    
    /**
     * The Id of media. 
     * @return Id of media.
     */
    public String getId() {
        return mId;
    }

    /**
     * The thumbnail url of media. 
     * @return thumbnail url of media.
     */
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }
    
    /**
     * Set image width.
     * @param width Image width.
     */
    public void setWidth(int width) {
        mWidth = width;
    }
    
    /**
     * Get image width.
     * @return Image width.
     */
    public int getWidth() {
        return mWidth;
    }
    
    /**
     * Set image height.
     * @param height Image height.
     */
    public void setHeight(int height) {
        mHeight = height;
    }
    
    /**
     * Get image height.
     * @return Image height.
     */
    public int getHeight() {
        return mHeight;
    }
    
    public boolean hasSameThumbnailUrl(SocialNetworkMedia media) {
        // True only when this id and thumbnail url are non-null and equal the other media's. For
        // example, ids "a" and "a" with both urls null give false, because a null url on this side
        // never matches.
        if (media!=null && mThumbnailUrl != null && mThumbnailUrl.equals(media.getThumbnailUrl())
                && mId != null && mId.equals(media.getId())) {
            return true;
        } else {
            return false;
        }
    }
}
