/*
 * Base model for social network items that holds a source, a unique id, a class name and an
 * account name. It can be built empty, from explicit values, from a database Cursor row or from a
 * Parcel. Unset string fields default to NONE, and mClassType defaults to the runtime class's
 * simple name, so a subclass records its own name. The Parcel format is those four fields in a
 * fixed order, read back by readFromParcel in the same order, and CREATOR always builds this base
 * class.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.constants.SocialNetworkSource;

public class SocialNetworkObject implements Parcelable{
    //=========================================================================
    //Field
    //=========================================================================
    protected static final String  NONE   = "NONE";
    /**
     * Holds one source int such as a SocialNetworkSource constant; the no-argument constructor
     * sets it to UNKNOWN (0).
     */
    protected int               mSource;
    
    protected String            mUniqueId     = NONE;
    
    /**
     * The field initializer runs before any constructor body, so the constructors that take
     * classType overwrite this value.
     */
    protected String            mClassType    = getClass().getSimpleName();
    
    protected String            mAccountName  = NONE;
    
    //=========================================================================
    //Method
    //=========================================================================
    public SocialNetworkObject(){
        mSource     = SocialNetworkSource.UNKNOWN;
        mUniqueId   = NONE;
    }
    
    public SocialNetworkObject(Cursor cursor){
        // Reads only the "source" column. If the column is absent, mSource stays 0, which equals
        // UNKNOWN, and the other fields keep their initializer defaults.
        int index = -1;
        
        index = cursor.getColumnIndex("source");
        if(index > -1){
            mSource = cursor.getInt(index);    
        }
    }
    
    public SocialNetworkObject(String classType) {
        mClassType = classType;
    }
    
    /**
     * The values are stored exactly as given, with no checks.
     */
    public SocialNetworkObject(String classType, int sourceType, String accountName) {
        mClassType = classType;
        mSource = sourceType;
        mAccountName = accountName;
    }
    
    /***********************************************************************************
     * Method to check if the object has its basic data.
     ************************************************************************************/
    public boolean hasBasicData(){
        // The base class always reports true; a subclass with required fields can override this.
        return true;
    }

    //SET / GET
    //==============================================================
    public int getSource(){
        return mSource;
    }
    
    public void setUniqueId(String uniqueId){
        mUniqueId = uniqueId;
    }
    
    public String getUniqueId(){
        return mUniqueId;
    }
    
    public void setAccountName(String accountName){
        mAccountName = accountName;
    }
    
    public String getAccountName(){
        return mAccountName;
    }
    //==============================================================
    //PARCELABLE
    public SocialNetworkObject(Parcel in) {
    	readFromParcel(in);
    }
    
    public void readFromParcel(Parcel in){
    	
    	// The order must match writeToParcel; a subclass that adds fields would have to append
    	// them after these four in both methods.
    	mSource			= in.readInt();
    	mUniqueId		= in.readString();
    	mClassType		= in.readString();
    	mAccountName	= in.readString();
    }
    
    public int describeContents(){
    	return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags){
    	dest.writeInt(mSource);
    	dest.writeString(mUniqueId);
    	dest.writeString(mClassType);
    	dest.writeString(mAccountName);
    }
    
    public static final Parcelable.Creator<SocialNetworkObject> CREATOR = new Parcelable.Creator<SocialNetworkObject>(){
    	public SocialNetworkObject[] newArray(int size) {
    		return new SocialNetworkObject[size];
    	}

    	@Override
    	public SocialNetworkObject createFromParcel(Parcel in) {
    		// Builds the base class even when a subclass wrote the parcel; mClassType still holds
    		// the name of the class that wrote it.
    		return new SocialNetworkObject(in);
    	}
    };
    //==============================================================
    
    
}
