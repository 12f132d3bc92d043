/*
 * Holds per-source login states in a list and answers, for one source id, either its state code or
 * that code's name, and moves the list across a Parcel. Each ResponseLoginState entry pairs a
 * source with a state; both lookups scan the list in order and return the first entry whose source
 * matches. When nothing matches, or the list is null, they fall back to STATE_ERROR or its string.
 * The list is filled by setAllToList, by the list constructor or by readFromParcel, and
 * writeToParcel sends it as a typed list that CREATOR reads back through
 * ResponseLoginState.CREATOR.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CurrentLoginResponse implements Parcelable {
    /**
     * State codes returned by getCurrentLoginState; 255 is also the fallback when no entry matches
     * the requested source.
     */
    public static final int STATE_LOGIN         = 1;
    public static final int STATE_LOGOUT        = 2;
    public static final int STATE_NOT_SUPPORT   = 3;
    public static final int STATE_ERROR         = 255;
    /**
     * Names returned by getCurrentLoginStateString, one for each state code above.
     */
    public static final String STATE_LOGIN_STRING        = "STATE_LOGIN";
    public static final String STATE_LOGOUT_STRING       = "STATE_LOGOUT";
    public static final String STATE_NOT_SUPPORT_STRING  = "STATE_NOT_SUPPORT";
    public static final String STATE_ERROR_STRING        = "STATE_ERROR";
    
    //=========================================================================
    //FIELDS
    //=========================================================================
    private ArrayList<ResponseLoginState> mResponseLoginStateList;
    
    //=========================================================================
    //METHODS
    //=========================================================================
    public CurrentLoginResponse(){
        // Starts empty, so lookups on a fresh instance find no entry and return STATE_ERROR.
        mResponseLoginStateList = new ArrayList<ResponseLoginState>();
    }
    
    public CurrentLoginResponse(ArrayList<ResponseLoginState> responseLoginStateList){
        // A null list is skipped, which leaves mResponseLoginStateList null until setAllToList or
        // readFromParcel runs; lookups then return STATE_ERROR.
        if(null != responseLoginStateList){
            setAllToList(responseLoginStateList);            
        }
    }
    
    public void setAllToList(ArrayList<ResponseLoginState> responseLoginStateList){
        // The list is created lazily because the list constructor calls this method before the
        // field has been given a value.
        if(null == mResponseLoginStateList){
            mResponseLoginStateList = new ArrayList<ResponseLoginState>();
        }
        // Appends rather than replaces: duplicates of a source are kept and the earlier one wins
        // in lookups, and null entries are stored but skipped by the lookups. A null argument
        // throws NullPointerException from the loop, which is why the list constructor checks
        // first.
        for(ResponseLoginState oneResponseLoginState : responseLoginStateList){
            mResponseLoginStateList.add(oneResponseLoginState);
        }
    }
    
    public int getCurrentLoginState(int targetSource){
        if(null != mResponseLoginStateList){
            // First match wins: with entries (source 1, state 1) and (source 16, state 2),
            // targetSource 16 returns 2 and targetSource 4 returns 255.
            for(ResponseLoginState responseLoginState : mResponseLoginStateList){
                if(null != responseLoginState && targetSource == responseLoginState.mSource){
                    return responseLoginState.mLoginState;
                }
            }    
        }
        
        return STATE_ERROR;
    }
    
    public String getCurrentLoginStateString(int targetSource){
        if(null != mResponseLoginStateList){
            for(ResponseLoginState responseLoginState : mResponseLoginStateList){
                if(null != responseLoginState && targetSource == responseLoginState.mSource){
                    // With the same entries, targetSource 16 returns "STATE_LOGOUT".
                    return getStateString(responseLoginState.mLoginState);
                }
            }    
        }
        
        return STATE_ERROR_STRING;
    }
    
    /**
     * Maps codes 1, 2, 3 and 255 to their names; any other stored code, such as 7, also gives
     * STATE_ERROR_STRING.
     */
    private String getStateString(int iLoginState){
        switch(iLoginState){
            case STATE_LOGIN:
                return STATE_LOGIN_STRING;
                
            case STATE_LOGOUT:
                return STATE_LOGOUT_STRING;
                
            case STATE_NOT_SUPPORT:
                return STATE_NOT_SUPPORT_STRING;
                
            case STATE_ERROR:
                return STATE_ERROR_STRING;
                
            default:
                return STATE_ERROR_STRING;
            
        }
    }
    
    //=========================================================================
    //PARCELABLE
    //=========================================================================
    public CurrentLoginResponse(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in){
        // A new list is made on every read, so reading replaces earlier entries instead of adding
        // to them.
        mResponseLoginStateList = new ArrayList<ResponseLoginState>();
        in.readTypedList(mResponseLoginStateList, ResponseLoginState.CREATOR);
    }
    
    public int describeContents(){
        return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags){
        // The parcel holds only this typed list; readFromParcel must read it back with
        // ResponseLoginState.CREATOR.
        dest.writeTypedList(mResponseLoginStateList);
    }
    
    public static final Parcelable.Creator<CurrentLoginResponse> CREATOR = new Parcelable.Creator<CurrentLoginResponse>() {
        public CurrentLoginResponse createFromParcel(Parcel in) {
            return new CurrentLoginResponse(in); 
        }
        
        public CurrentLoginResponse[] newArray(int size) {
            return new CurrentLoginResponse[size];
        }
    };
}
