package com.teltario.socialnetwork.callback;

/**
 * Handed to SocialNetworkListener.OnUpdateListener.onFinishUpdate once an update request has
 * finished.
 */
public class UpdateResponse {
}
