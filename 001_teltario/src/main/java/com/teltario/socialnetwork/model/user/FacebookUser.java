package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Facebook user with a cover url and a recent photo url. The parcel holds the SocialNetworkUser
 * fields, then the cover url and the recent photo url.
 */
public class FacebookUser extends SocialNetworkUser{
	protected String mCoverUrl;
	protected String mRecentPhotoUrl;

	public FacebookUser(String subclassName) {
		super(subclassName);
		
		// Source 1 is set only by this constructor. The cursor and parcel constructors leave
		// mSource as the superclass sets it.
		mSource = 1;
	}
	
	/**
	 * Reads the SocialNetworkUser columns only. The cover and recent photo urls stay null until set.
	 */
	public FacebookUser(Cursor cursor) {
		super(cursor);
	}
	
	public FacebookUser(Parcel in) {
		super(in);
		mCoverUrl = in.readString();
		mRecentPhotoUrl = in.readString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Superclass data first, then the two urls in the order the Parcel constructor reads them.
		super.writeToParcel(dest, flags);
		dest.writeString(mCoverUrl);
		dest.writeString(mRecentPhotoUrl);
	}
	
	public static final Parcelable.Creator<FacebookUser> CREATOR = new Parcelable.Creator<FacebookUser>() {
		public FacebookUser[] newArray(int size) {
			return new FacebookUser[size];
		}

		public FacebookUser createFromParcel(Parcel in) {
			return new FacebookUser(in);
		}
	};
	
	public String getCoverUrl() {
		return mCoverUrl;
	}
	
	public String getRecentPhotoUrl() {
		return mRecentPhotoUrl;
	}
}
