/*
 * Extends the Facebook user with optional avatar crop settings and with helpers that compare two
 * users' cover or recent photo URLs. The Cursor and Parcel constructors pass straight to the
 * superclass. AvatorSettings carries its own fixed-order parcel format of two ints followed by
 * four doubles.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailFacebookUser extends FacebookUser{
	protected AvatorSettings mAvatorSettings;
	
	public DetailFacebookUser() {
		// Passes this class's simple name up the constructor chain as the subclass name.
		this(DetailFacebookUser.class.getSimpleName());
	}

	public DetailFacebookUser(String subclassName) {
		super(subclassName);
	}
	
	public DetailFacebookUser(Cursor cursor) {
		super(cursor);
	}
	
	public DetailFacebookUser(Parcel in) {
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
	
	/**
	 * The only constructor takes a Parcel, so instances can only be built from one. readFromParcel
	 * and writeToParcel must keep the same order (width, height, left, top, right, bottom), or
	 * values land in the wrong fields.
	 */
	public static class AvatorSettings implements Parcelable{
		public int width;
		public int height;
		public double left;
		public double top;
		public double right;
		public double bottom;

		public AvatorSettings(Parcel in) {
			readFromParcel(in);
		}
		
		public void readFromParcel(Parcel in) {

			width = in.readInt();
			height = in.readInt();
			left = in.readDouble();
			top = in.readDouble();
			right = in.readDouble();
			bottom = in.readDouble();
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(width);
			dest.writeInt(height);
			dest.writeDouble(left);
			dest.writeDouble(top);
			dest.writeDouble(right);
			dest.writeDouble(bottom);
		}
		
		public static final Parcelable.Creator<AvatorSettings> CREATOR = new Parcelable.Creator<AvatorSettings>() {
			public AvatorSettings createFromParcel(Parcel in) {
				return new AvatorSettings(in);
			}

			public AvatorSettings[] newArray(int size) {
				return new AvatorSettings[size];
			}
		};
	}
	
	public static final Parcelable.Creator<DetailFacebookUser> CREATOR = new Parcelable.Creator<DetailFacebookUser>() {
		public DetailFacebookUser[] newArray(int size) {
			return new DetailFacebookUser[size];
		}

		public DetailFacebookUser createFromParcel(Parcel in) {
			return new DetailFacebookUser(in);
		}
	};
	
	public void setId(String id) {
		mId = id;
	}

	public void setAvatorSettings(AvatorSettings settings) {
		mAvatorSettings = settings;
	}

	public AvatorSettings getAvatorSettings() {
		return mAvatorSettings;
	}
	
	public void setCoverUrl(String coverUrl) {
		mCoverUrl = coverUrl;
	}
	
	public void setRecentPhotoUrl(String recentPhotoUrl) {
		mRecentPhotoUrl = recentPhotoUrl;
	}
	
	/**
	 * True only when the cover URL and the id are non-null here and equal to the other user's. A
	 * null argument, a null cover URL or a different id gives false. hasSameRecentPhotoUrl applies
	 * the same rule to the recent photo URL.
	 */
	public boolean hasSameCoverUrl(DetailFacebookUser user) {
		if(user != null
				&& mCoverUrl != null
				&& mCoverUrl.equals(user.getCoverUrl())
				&& mId != null
				&& mId.equals(user.getId())) {
			return true;
		}
		
		return false;
	}
	
	public boolean hasSameRecentPhotoUrl(DetailFacebookUser user) {
		if(user != null
				&& mRecentPhotoUrl != null
				&& mRecentPhotoUrl.equals(user.getRecentPhotoUrl())
				&& mId != null
				&& mId.equals(user.getId())) {
			return true;
		}
		
		return false;
	}
}
