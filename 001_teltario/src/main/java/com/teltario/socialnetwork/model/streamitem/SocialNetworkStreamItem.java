/*
 * Holds one social stream entry (category, creation time, author, message, and link or video
 * details) and fills it either from a database cursor row or through setters. The cursor
 * constructor reads each column only when it is present, builds the author from the same row, and
 * reads the four generic sid_data columns only for LINK and VIDEO items. Parceling goes entirely
 * through the superclass. hasSameContentImageUrl compares two items by image URL and id together.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkStreamItem extends SocialNetworkObject{
	protected StreamItemCategory mContentCategory;
	protected long mCreatedTime;
	protected SocialNetworkUser mAuthor;
	@Deprecated
	protected byte[] mContentImageByteData;
	protected String mContentImagePath;
	protected String mContentImageUrl;
	protected String mContentMessage;
	protected String mContentName;
	protected String mContentUrl;
	protected String mId;
	/**
	 * Only setCreatedTime sets this to true. Loading mCreatedTime from the "timestamp" column
	 * leaves it false, so callers can tell a time set in code from one read from storage.
	 */
	protected boolean mIsCreatedTimeOverrided;
	
	
	public SocialNetworkStreamItem() {
	}
	
	/**
	 * getColumnIndex returns -1 for a missing column, hence every index > -1 check. A missing
	 * column leaves its field at null, 0 or false rather than failing.
	 */
	public SocialNetworkStreamItem(Cursor cursor) {
		super(cursor);

		int index = -1;
		
		index = cursor.getColumnIndex("timestamp");
		if(index > -1) {
			mCreatedTime = cursor.getLong(index);
		}
		
		index = cursor.getColumnIndex("streamitem_category");
		if(index > -1) {
			// Enum.valueOf throws IllegalArgumentException for a name that is not in
			// StreamItemCategory and NullPointerException for a null cell. The stored text must
			// therefore be exactly one of the constant names, such as "LINK".
			mContentCategory = StreamItemCategory.valueOf(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("streamitem_id");
		if(index > -1) {
			mId = cursor.getString(index);
		}
		
		index = cursor.getColumnIndex("message");
		if(index > -1) {
			mContentMessage = cursor.getString(index);
		}
		
		index = cursor.getColumnIndex("author_id");
		if(index > -1) {
			String author_id = cursor.getString(index);
			// DetailFacebookUser parses the author from this same row, so the row must also carry
			// the user columns. An empty or null author_id leaves mAuthor null.
			if(!TextUtils.isEmpty(author_id)) {
				mAuthor = new DetailFacebookUser(cursor);
			}
		}
		
		// LINK and VIDEO both map sid_data1 to sid_data4 onto image path, image URL, name and URL,
		// in that order. Any other category leaves those four fields null, as does a null category
		// when the column is absent.
		if(mContentCategory == StreamItemCategory.LINK) {
			index = cursor.getColumnIndex("sid_data1");
			if(index > -1) {
				mContentImagePath = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("sid_data2");
			if(index > -1) {
				mContentImageUrl = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("sid_data3");
			if(index > -1) {
				mContentName = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("sid_data4");
			if(index > -1) {
				mContentUrl = cursor.getString(index);
			}
		}
		else if(mContentCategory == StreamItemCategory.VIDEO) {
			index = cursor.getColumnIndex("sid_data1");
			if(index > -1) {
				mContentImagePath = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("sid_data2");
			if(index > -1) {
				mContentImageUrl = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("sid_data3");
			if(index > -1) {
				mContentName = cursor.getString(index);
			}
			
			index = cursor.getColumnIndex("sid_data4");
			if(index > -1) {
				mContentUrl = cursor.getString(index);
			}
		}
	}
	
	public SocialNetworkStreamItem(Parcel in) {
		super(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes only what the superclass writes and adds none of the fields declared here. The Parcel
	 * constructor likewise reads only the superclass part.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
	
	public static final Parcelable.Creator<SocialNetworkStreamItem> CREATOR = new Parcelable.Creator<SocialNetworkStreamItem>() {
		public SocialNetworkStreamItem[] newArray(int size) {
			return new SocialNetworkStreamItem[size];
		}

		public SocialNetworkStreamItem createFromParcel(Parcel in) {
			return new SocialNetworkStreamItem(in);
		}
	};
	
	public static enum StreamItemCategory {
		CHECKIN, PHOTO, LINK, STATUS, VIDEO, UNKNOWN
	};

	public void setContentImageByteData(byte[] contentImageByteData) {
		mContentImageByteData = contentImageByteData;
	}
	
	public byte[] getContentImageByteData() {
		return mContentImageByteData;
	}
	
	public void setContentImagePath(String contentImagePath) {
		mContentImagePath = contentImagePath;
	}
	
	public String getContentImagePath() {
		return mContentImagePath;
	}
	
	/**
	 * Also marks the time as overridden, and nothing here resets that flag.
	 */
	public void setCreatedTime(long createdTime) {
		mIsCreatedTimeOverrided = true;
		mCreatedTime = createdTime;
	}
	
	public long getCreatedTime() {
		return mCreatedTime;
	}
	
	public boolean isCreatedTimeOverrided() {
		return mIsCreatedTimeOverrided;
	}
	
	public void setContentCategory(StreamItemCategory contentCategory) {
		mContentCategory = contentCategory;
	}
	
	public StreamItemCategory getContentCategory() {
		return mContentCategory;
	}
	
	public void setAuthor(SocialNetworkUser author) {
		mAuthor = author;
	}
	
	public SocialNetworkUser getAuthor() {
		return mAuthor;
	}
	
	public void setContentImageUrl(String contentImageUrl) {
		mContentImageUrl = contentImageUrl;
	}
	
	public String getContentImageUrl() {
		return mContentImageUrl;
	}
	
	public void setContentMessage(String contentMessage) {
		mContentMessage = contentMessage;
	}
	
	public String getContentMessage() {
		return mContentMessage;
	}
	
	public void setContentName(String contentName) {
		mContentName = contentName;
	}
	
	public String getContentName() {
		return mContentName;
	}
	
	public void setContentUrl(String contentUrl) {
		mContentUrl = contentUrl;
	}
	
	public String getContentUrl() {
		return mContentUrl;
	}
	
	public String getId() {
		return mId;
	}
	
	/**
	 * True only when the image URL and the id are non-null on this item and equal to the other
	 * item's. Two items whose URLs are both null return false, and so does a matching URL with a
	 * different id.
	 */
	public boolean hasSameContentImageUrl(SocialNetworkStreamItem item) {
		if(item != null
				&& mContentImageUrl != null
				&& mContentImageUrl.equals(item.getContentImageUrl())
				&& mId != null
				&& mId.equals(item.getId())) {
			return true;
		}
		
		return false;
	}
}
