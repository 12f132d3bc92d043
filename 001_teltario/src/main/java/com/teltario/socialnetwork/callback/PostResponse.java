package com.teltario.socialnetwork.callback;

/**
 * Handed to SocialNetworkListener.OnPostListener.onFinishPost once a post request has finished.
 */
public class PostResponse {
}
