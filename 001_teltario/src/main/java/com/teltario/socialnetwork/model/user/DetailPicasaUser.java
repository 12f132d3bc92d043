/*
 * Picasa user model with source 128 whose id can be filled in after construction; it adds no
 * parcel fields, and its own CREATOR makes unparceling give this subclass back.
 */
package com.teltario.socialnetwork.model.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Picasa author of a PicasaPhoto or PicasaVideo. The parcel holds only the superclass content.
 */
public class DetailPicasaUser extends SocialNetworkUser{
	
	public DetailPicasaUser() {
		super(DetailPicasaUser.class.getSimpleName());
		// Only the no-argument constructor sets the source; the Parcel constructor leaves it to
		// the superclass.
		mSource = 128;
	}
	
	public DetailPicasaUser(Parcel in) {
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
	
	public static final Parcelable.Creator<DetailPicasaUser> CREATOR = new Parcelable.Creator<DetailPicasaUser>() {
		public DetailPicasaUser[] newArray(int size) {
			return new DetailPicasaUser[size];
		}

		public DetailPicasaUser createFromParcel(Parcel in) {
			return new DetailPicasaUser(in);
		}
	};
	
	public void setId(String id) {
		mId = id;
	}
}
