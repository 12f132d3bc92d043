/*
 * Models a social network user with name, avatar, birthday, gender, relation, current location and
 * id, filled from a cursor row, from a parcel, or through setters. Parcel writing and reading
 * follow one fixed field order after the superclass state. The string "NONE" stands for a null
 * string, and gender and relation travel as enum names. getBirthdayDate turns the stored birthday
 * text into epoch milliseconds, and hasSameAvatorUrl compares users by avatar URL and id together.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.teltario.socialnetwork.model.DetailSocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SocialNetworkUser extends SocialNetworkObject{
	protected String mAvatorUrl;
	protected String mAvatorPath;
	protected String mBirthday;
	protected String mName;
	protected Gender mGender;
	protected Relation mRelation;
	protected SocialNetworkLocation mCurrentLocation;
	protected String mId;
	
	
	public SocialNetworkUser() {
		this(SocialNetworkUser.class.getSimpleName());
	}
	
	/**
	 * Only this constructor defaults mGender to NONE. The Cursor constructor leaves it null when
	 * the row has no "gender" column.
	 */
	public SocialNetworkUser(String subclassName) {
		super(subclassName);
		mGender = Gender.NONE;
	}
	
	/**
	 * Columns missing from the row are skipped. "relation" and "gender" go through Enum.valueOf,
	 * so their text must match a constant name exactly or the constructor throws.
	 */
	public SocialNetworkUser(Cursor cursor) {
		super(cursor);

		int index = -1;
		
		index = cursor.getColumnIndex("usd_data2");
		if(index > -1) {
			mAvatorUrl = cursor.getString(index);
		}
		
		index = cursor.getColumnIndex("usd_data1");
		if(index > -1) {
			mAvatorPath = cursor.getString(index);
		}
		
		index = cursor.getColumnIndex("birthday");
		if(index > -1) {
			mBirthday = cursor.getString(index);
		}
		
		index = cursor.getColumnIndex("relation");
		if(index > -1) {
			mRelation = Relation.valueOf(cursor.getString(index));
		}
		
		index = cursor.getColumnIndex("user_id");
		if(index > -1) {
			mId = cursor.getString(index);
		}
		
		index = cursor.getColumnIndex("user_name");
		if(index > -1) {
			mName = cursor.getString(index);
		}
		
		index = cursor.getColumnIndex("current_loc");
		if(index > -1) {
			String currentLoc = cursor.getString(index);
			// The location is parsed from this same row only when current_loc is non-empty;
			// otherwise mCurrentLocation stays null.
			if(!TextUtils.isEmpty(currentLoc)) {
				mCurrentLocation = new DetailSocialNetworkLocation(cursor);
			}
		}
		
		index = cursor.getColumnIndex("gender");
		if(index > -1) {
			mGender = Gender.valueOf(cursor.getString(index));
		}
	}
	
	public SocialNetworkUser(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public void readFromParcel(Parcel in) {
		super.readFromParcel(in);
		
		// read mGender
		String gender = in.readString();
		// A gender written as NONE, the default from the String constructor, reads back as
		// UNKNOWN.
		if("NONE".equals(gender)) {
			gender = Gender.UNKNOWN.name();
		}
		mGender = Gender.valueOf(gender);
				
		// read mRelation
		String relation = in.readString();
		if(relation == "NONE") {
			relation = Relation.UNKNOWN.name();
		}
		mRelation = Relation.valueOf(relation);
		
		// read mAvatorUrl
		mAvatorUrl = in.readString();
		if("NONE".equals(mAvatorUrl)) {
			mAvatorUrl = null;
		}
		
		// read mAvatorPath
		mAvatorPath = in.readString();
		if("NONE".equals(mAvatorPath)) {
			mAvatorPath = null;
		}
		
		// read mBirthday
		mBirthday = in.readString();
		if("NONE".equals(mBirthday)) {
			mBirthday = null;
		}
		
		// read mName
		mName = in.readString();
		if("NONE".equals(mName)) {
			mName = null;
		}
		
		// read mCurrentLocation
		mCurrentLocation = in.readParcelable(getClass().getClassLoader());
		
		// read mId
		readIdFromParcel(in);
	}
	
	private void readIdFromParcel(Parcel in) {
		return;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		
		// write mGender
		if(mGender == null) {
			mGender = Gender.UNKNOWN;
		}
		dest.writeString(mGender.name());
		
		// write mRelation
		if(mRelation == null) {
			mRelation = Relation.UNKNOWN;
		}
		dest.writeString(mRelation.name());
		
		// write mAvatorUrl
		if(mAvatorUrl == null) {
			mAvatorUrl = "NONE";
		}
		dest.writeString(mAvatorUrl);
		
		// write mAvatorPath
		if(mAvatorPath == null) {
			mAvatorPath = "NONE";
		}
		dest.writeString(mAvatorPath);
		
		// write mBirthday
		if(mBirthday == null) {
			mBirthday = "NONE";
		}
		dest.writeString(mBirthday);
		
		// write mName
		if(mName == null) {
			mName = "NONE";
		}
		dest.writeString(mName);
		
		// write mCurrentLocation
		dest.writeParcelable(mCurrentLocation, 0);
	}
	
	public static final Parcelable.Creator<SocialNetworkUser> CREATOR = new Parcelable.Creator<SocialNetworkUser>() {
		public SocialNetworkUser[] newArray(int size) {
			return new SocialNetworkUser[size];
		}

		public SocialNetworkUser createFromParcel(Parcel in) {
			return new SocialNetworkUser(in);
		}
	};
	
	public static enum Relation {
		ME, STRANGER, FRIEND, UNKNOWN, GROUP, PAGE, FOLLOW, FANS
	};
	
	public static enum Gender {
		FEMALE, MALE, NONE, UNKNOWN
	};
	
	public void setAvatorPath(String avatorPath) {
		mAvatorPath = avatorPath;
	}
	
	public String getAvatorPath() {
		return mAvatorPath;
	}
	
	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}
	
	public String getBirthday() {
		return mBirthday;
	}
	
	/**
	 * A value containing "--" is treated as having no year and is parsed with "--MM-dd", so the
	 * formatter's default year of 1970 is used. Any other value must match "yyyy-MM-dd". The
	 * result is midnight in tz, as epoch milliseconds. An empty or null birthday, or text that
	 * fails to parse, returns 0. A birthday at the epoch itself also gives 0.
	 */
	public long getBirthdayDate(TimeZone tz) {
		if(!TextUtils.isEmpty(mBirthday)) {
			try {
				SimpleDateFormat formatter = null;
				if(mBirthday.contains("--")) {
					formatter = new SimpleDateFormat("--MM-dd");
				} else {
					formatter = new SimpleDateFormat("yyyy-MM-dd");
				}
				
				formatter.setTimeZone(tz);
				return formatter.parse(mBirthday).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return 0;
	}
	
	public void setRelation(Relation relation) {
		mRelation = relation;
	}
	
	public Relation getRelation() {
		return mRelation;
	}
	
	public void setGender(Gender gender) {
		mGender = gender;
	}

	public Gender getGender() {
		return mGender;
	}

	public void setAvatorUrl(String avatorUrl) {
		mAvatorUrl = avatorUrl;
	}

	public String getAvatorUrl() {
		return mAvatorUrl;
	}
	
	public String getId() {
		return mId;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setCurrentLocation(SocialNetworkLocation currentLocation) {
		mCurrentLocation = currentLocation;
	}
	
	public SocialNetworkLocation getCurrentLocation() {
		return mCurrentLocation;
	}
	
	/**
	 * True only when the avatar URL and the id are non-null here and equal to the other user's.
	 * Two users with null avatar URLs never match.
	 */
	public boolean hasSameAvatorUrl(SocialNetworkUser user) {
		if(user != null
				&& mAvatorUrl != null
				&& mAvatorUrl.equals(user.getAvatorUrl())
				&& mId != null
				&& mId.equals(user.getId())) {
			return true;
		}
		
		return false;
	}
}
