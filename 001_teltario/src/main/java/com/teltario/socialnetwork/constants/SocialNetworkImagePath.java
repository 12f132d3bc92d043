/*
 * Builds relative directory path strings by appending fixed segments to HOME, so changing HOME
 * moves every path; for example, USER_COVER becomes HOME followed by "/user/cover".
 */
package com.teltario.socialnetwork.constants;

public class SocialNetworkImagePath {
    public static final String HOME = "/.asus/sns";
    
    public static final String USER = HOME + "/user";
    public static final String USER_AVATOR = USER + "/avator";
    public static final String USER_COVER = USER + "/cover"; 
    public static final String USER_RECENT_PHOTO = USER + "/recentphoto";
    
    public static final String ALBUM = HOME + "/album";
    
    public static final String PHOTO = HOME + "/media/photo";
    public static final String VIDEO = HOME + "/media/video";
    
    public static final String STREAMITEM = HOME + "/streamitem";
}
