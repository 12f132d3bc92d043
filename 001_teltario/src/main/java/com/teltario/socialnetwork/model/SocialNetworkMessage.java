package com.teltario.socialnetwork.model;

/**
 * One post of a timeline, as listed to SocialNetworkListener.OnTimeLineUpdateListener.
 */
public class SocialNetworkMessage extends SocialNetworkObject {
}
