package com.teltario.socialnetwork.model;

/**
 * The page a checkin is made at, held by SocialNetworkCheckin.
 */
public class SocialNetworkPage extends SocialNetworkObject {
}
