/*
 * Extends the generic user with a description, a website URL and follower and following counts,
 * read from the generic us_data1 to us_data4 columns. Parceling adds nothing beyond the
 * superclass, so these four fields are not carried in a parcel.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class TwitterUser extends SocialNetworkUser{
	protected String mDescription;
	protected String mWebsiteUrl;
	protected int mFollowerCount;
	protected int mFollowingCount;
	
	public TwitterUser() {
		this(TwitterUser.class.getSimpleName());
	}

	public TwitterUser(String subclassName) {
		super(subclassName);
		
		// Sets the inherited mSource to 16. The Cursor and Parcel constructors do not set it here
		// and leave it to the superclass.
		mSource = 16;
	}
	
	/**
	 * us_data3 and us_data4 are read with getInt into the follower and following counts. Any of
	 * the four columns missing from the row leaves its field at null or 0.
	 */
	public TwitterUser(Cursor cursor) {
		super(cursor);

		int index = -1;
		
		index = cursor.getColumnIndex("us_data1");
		if(index > -1) {
			mDescription = cursor.getString(index);
		}
		
		index = cursor.getColumnIndex("us_data2");
		if(index > -1) {
			mWebsiteUrl = cursor.getString(index);
		}
		
		index = cursor.getColumnIndex("us_data3");
		if(index > -1) {
			mFollowerCount = cursor.getInt(index);
		}
		
		index = cursor.getColumnIndex("us_data4");
		if(index > -1) {
			mFollowingCount = cursor.getInt(index);
		}
	}
	
	public TwitterUser(Parcel in) {
		super(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}
	
	public static final Parcelable.Creator<TwitterUser> CREATOR = new Parcelable.Creator<TwitterUser>() {
		public TwitterUser[] newArray(int size) {
			return new TwitterUser[size];
		}

		public TwitterUser createFromParcel(Parcel in) {
			return new TwitterUser(in);
		}
	};
	
	public void setDescription(String description) {
		mDescription = description;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public void setWebsiteUrl(String websiteUrl) {
		mWebsiteUrl = websiteUrl;
	}
	
	public String getWebsiteUrl() {
		return mWebsiteUrl;
	}
	
	public void setFollowerCount(int followerCount) {
		mFollowerCount = followerCount;
	}
	
	public int getFollowerCount() {
		return mFollowerCount;
	}
	
	public void setFollowingCount(int followingCount) {
		mFollowingCount = followingCount;
	}
	
	public int getFollowingCount() {
		return mFollowingCount;
	}
}
