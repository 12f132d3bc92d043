/*
 * Collects shared constants: sentinels that the parameter classes use as field defaults to mark a
 * value as not given, the request key name, and groups of type codes nested by area. The nested
 * classes hold only compile-time constants, so callers read them as
 * ParameterConstants.Stream.TYPE_GROUP with no enclosing instance.
 */
package com.teltario.socialnetwork.parameters;

public class ParameterConstants {
	public static final String PARAMETER_KEY = "params";
	/**
	 * Because this is null, every string field initialised from it starts unset, and its getter
	 * returns null until a setter or constructor runs.
	 */
	public static final String PARAMETER_WITH_NO_USE_STRING = null;
	/**
	 * As the int sentinel, -1 cannot also serve as a real count, offset or type in a field that
	 * starts from it.
	 */
	public static final int PARAMETER_WITH_NO_USE_INT = -1;
	public static final boolean PARAMETER_WITH_NO_USE_BOOLEAN = false;
	public static final long PARAMETER_WITH_NO_USE_LONG = 0;
	
	/**
	 * Codes in Post, Stream, Id and UserListSource fall in separate ranges, so a value from one
	 * group never equals one from another.
	 */
	public class Post {
		public static final int TYPE_COMMON = 17;
		public static final int TYPE_PICTURE = 18;
		public static final int TYPE_LIKE = 19;
	}
	
	public class Stream {
		public static final int TYPE_NEWS_FEED = 33;
		public static final int TYPE_USER_WALL = 34;
		public static final int TYPE_GROUP = 35;
		public static final int TYPE_PAGE = 36;
		public static final int TYPE_FOLLOWING = 37;
		public static final int TYPE_FOLLOWER = 38;
		public static final int TYPE_LIKE = 39;
		public static final int TYPE_POST_ID = 40;
		public static final int TYPE_USER_PUBLISHED = 41;
		public static final int TYPE_FRIENDS_LATEST_PUBLISHED = 42;
	}
	
	public class Id {
		public static final String USER_ME = "ME";
		public static final int TYPE_ALBUM = 1;
		public static final int TYPE_COMMENT = 2;
		public static final int TYPE_GROUP = 3;
		public static final int TYPE_NOTIFICATION = 4;
		public static final int TYPE_PAGE = 5;
		public static final int TYPE_PHOTO = 6;
		public static final int TYPE_POST = 7;
		public static final int TYPE_USER = 8;   
		public static final int TYPE_TIMELINE = 9;   
		public static final int TYPE_EVENT = 10;
		public static final int TYPE_OBJECT = 11;
	}
	
	public class Time {
		public static final long DEFAULT_BEGIN = 1111;
		public static final long DEFAULT_END = 1111;
		public static final long DEFAULT_OFFSET = 1111;
		public static final long DEFAULT_QU = 1111;
	}
	
	public class UserListSource {
		public static final int SOURCE_POST = 49;
		public static final int SOURCE_COMMENT = 50;
		public static final int SOURCE_PHOTO = 51;
		public static final int SOURCE_GROUP_AND_PAGE = 52;
		public static final int SOURCE_FOLLOWING_AND_FOLLOWER = 53;
		public static final int SOURCE_FRIENDS = 54;
		public static final int SOURCE_ME = 55;
	}
}
