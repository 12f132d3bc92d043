/*
 * Groups the callback interfaces that receive asynchronous results, one interface per operation.
 * Most pair a success method with a failure method, and every method except onServiceBound takes
 * the source as its first int argument. OnUpdateListener and OnPostListener add a finish callback
 * that carries an UpdateResponse or a PostResponse. OnMarkNotificationListener declares no
 * methods.
 */
package com.teltario.socialnetwork.model;

import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.UpdateResponse;

import java.util.List;

public class SocialNetworkListener {
    //=========================================================================
    //ASYC CALLBACK
    //=========================================================================
    public interface OnServiceBoundListener {
        /**
         * Takes no arguments and only signals that binding has finished.
         */
        public void onServiceBound();
    }
    
    public interface OnLoginListener {
        public void onLoginSuccess(int source, String message);
        /**
         * Failure passes both a message and an int reason code.
         */
        public void onLoginFailure(int source, String message, int failReason);
    }
    
    public interface OnUpdateListener {
        public void onUpdateSuccess(int source, int status);
        public void onUpdateFailure(int source, int resultCode, int errorCode);
        /**
         * A third callback that hands over the whole UpdateResponse, besides the status or code
         * values the other two pass.
         */
        public void onFinishUpdate(int source, UpdateResponse response);
    }
    
    public interface OnCheckinListener {
        public void onCheckinSuccess(int source, String checkinId);
        public void onCheckinFailure(int source, int errorCode);
    }
    
    public interface OnTimeLineUpdateListener {
        public void onTimeLineUpdateSuccess(int source, List<SocialNetworkMessage> timelinePosts);
        public void onTimeLineUpdateFailure(int source, int errorCode);
    }
    
    public interface OnNearPlaceUpdateListener {
        /**
         * Both outcomes take the latitude and longitude, so a receiver can match the result to the
         * query it made.
         */
        public void onNearPlaceGetSuccess(int source, double latitude, double longitude, List<SocialNetworkLocation> locations);
        public void onNearPlaceGetFailure(int source, double latitude, double longitude, int errorCode);
    }
    
    public interface OnPostListener {
        public void onPostSuccess(int source, int responseCode, String postId);
        /**
         * The failure argument order is the error code first and the response code second, the
         * reverse of where onPostSuccess puts its response code.
         */
        public void onPostFailure(int source, int errorcode, int responseCode);
        public void onFinishPost(int source, PostResponse response);
    }
    
    public interface OnJobsUpdateListener {
        public void onJobsGetSuccess(int source, List<SocialNetworkJob> socialNetworkJobs);
        public void onJobsGetFailure(int source, int errorCode);
    }
    
    public interface OnLikeListener {
        /**
         * Both outcomes carry the object type, so one listener can handle likes on different kinds
         * of objects.
         */
        public void onLikeSuccess(int source, int socialNetworkObjectType, String postId, int turn, boolean isTo);
        public void onLikeFailure(int source, int socialNetworkObjectType, int errorCode);
    }
    
    public interface OnCommentAddListener {
        public void onCommentAddSuccess(int source, int responseCode);
        public void onCommentAddFalure(int source, int errorCode, int responseCode);
    }
    
    public interface OnCommentReplyAddListener {
        public void onCommentReplyAddSuccess(int source, int responseCode);
        public void onCommentReplyAddFalure(int source, int errorCode , int responseCode);
    }
    
    public interface OnRePlurkListener {
        public void onRePlurkSuccess(int source, int socialNetworkObjectType, String repostId, boolean isTo);
        public void onRePlurkFailure(int source, int errorCode);
    }
    
    public interface OnMuteListener {
        public void onMuteSuccess(int source, int socialNetworkObjectType, String postId, boolean isTo);
        public void onMuteFailure(int source, int errorCode);
    }
    
    public interface OnFollowGroupPostListener {
        public void onFollowGroupPostSuccess(int source, int socialNetworkObjectType, String postId, boolean isTo);
        public void onFollowGroupPostFailure(int source, int errorCode);
    }
    
    public interface OnBookmarkJobListener {
        public void onBookmarkSuccess(int source, int socialNetworkObjectType, String jobId, boolean isTo);
        public void onBookmarkFailure(int source, int errorCode);
    }

    public interface OnCommentUpdateListener {
        public void onCommentUpdateSuccess(int source, int socialNetworkObjectType, int commentId, String commentText);
        public void onCommentUpdateFalure(int source, int errorCode);
    }
    
    /**
     * Has no methods, so it can only serve as a marker type.
     */
    public interface OnMarkNotificationListener {
        
    }
    
     public interface OnLogoutListener {
        public void onLogoutSuccess(int source, String message);
        /**
         * Failure passes a String named method in place of the message that onLogoutSuccess
         * receives.
         */
        public void onLogoutFailure(int source, String method, int errorCode);
     }
    
}
