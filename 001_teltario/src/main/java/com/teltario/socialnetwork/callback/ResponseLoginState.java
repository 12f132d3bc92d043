/*
 * Pairs a source id with a login state code and writes them to a Parcel as two ints, source first;
 * readFromParcel reads them back in that same order.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

public class ResponseLoginState implements Parcelable {
    /**
     * Public fields that CurrentLoginResponse reads directly when it matches a source and returns
     * its state.
     */
    public int mSource;
    public int mLoginState;
    
    public ResponseLoginState(int source, int loginState){
        mSource = source;
        mLoginState = loginState;
    }
    
    //=========================================================================
    //PARCELABLE
    //=========================================================================
    public ResponseLoginState(Parcel in) {
        readFromParcel(in);
    }
    public void readFromParcel(Parcel in){
        // The read order must match writeToParcel, or the source and the state would be swapped.
        mSource         = in.readInt();
        mLoginState     = in.readInt();
    }
    
    public int describeContents(){
        return 0;
    }
    
    public void writeToParcel(Parcel dest, int flags){
        dest.writeInt(mSource);
        dest.writeInt(mLoginState);
    }
    
    public static final Parcelable.Creator<ResponseLoginState> CREATOR = new Parcelable.Creator<ResponseLoginState>() {
        public ResponseLoginState createFromParcel(Parcel in) {
            return new ResponseLoginState(in); 
        }
        
        public ResponseLoginState[] newArray(int size) {
            return new ResponseLoginState[size];
        }
    };
}
