/*
 * Models a check-in with an id, an author id, a created time and a SocialNetworkPage, and its
 * constructor fixes the source to FACEBOOK. Calling setCreatedTime turns a flag true, so callers
 * can tell a time that was set from the default 0.
 */
package com.teltario.socialnetwork.model;

import com.teltario.socialnetwork.constants.SocialNetworkSource;

public class SocialNetworkCheckin extends SocialNetworkObject {
    private boolean mIsCreatedTimeOverrided;
    
    private long       mCreatedTime;
    private String     mAuthorId;
    
    private String 			mId;
    private SocialNetworkPage    mPage;
    
    public SocialNetworkCheckin(){
        // The superclass constructor first sets the source to UNKNOWN, and the next line then
        // overwrites it.
        super();
        mSource             = SocialNetworkSource.FACEBOOK;
    }
    
    public void setCreatedTime(long createdTimeInMillis){
        // Never reset afterwards; even an explicit setCreatedTime(0) counts as overridden.
        mIsCreatedTimeOverrided = true;
        mCreatedTime = createdTimeInMillis;
    }
    
    public long getCreatedTime(){
        return mCreatedTime;
    }
    
    public boolean isCreatedTimeOverrided(){
        return mIsCreatedTimeOverrided;
    }
    
    public void setAuthorId(String authorId){
        mAuthorId = authorId;
    }
    
    public String getAuthorId(){
        return mAuthorId;
    }
    
    
    public void setId(String id){
        mId = id;
    }
    
    public String getId(){
        return mId;
    }
    
    public void setPage(SocialNetworkPage page){
        mPage = page;
    }
    
    public SocialNetworkPage getPage(){
        return mPage;
    }
}
