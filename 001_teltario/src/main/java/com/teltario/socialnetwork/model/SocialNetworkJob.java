package com.teltario.socialnetwork.model;

/**
 * One job posting, as listed to SocialNetworkListener.OnJobsUpdateListener.
 */
public class SocialNetworkJob extends SocialNetworkObject {
}
