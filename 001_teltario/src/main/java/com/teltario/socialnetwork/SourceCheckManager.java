/*
 * Validates a bitmask of social network sources against a per-action table before an action runs.
 * Each action name maps in API_MAP to an API_DETAIL that holds the accepted source bits and says
 * whether one source or a combination is required. checkSource looks up that entry, rejects values
 * outside 1..511, and rejects masks that cover a disabled SKU mask from SocialNetworkSource. It
 * then applies the single-bit and acceptance checks. The outcome comes back as a CheckResult that
 * carries a legal flag, a numeric code from ERROR and the matching text from getErrorMessage, and
 * the static initializer fills the table before any check can run.
 */
package com.teltario.socialnetwork;

import com.teltario.socialnetwork.constants.SocialNetworkSource;

import java.util.HashMap;

public class SourceCheckManager {

	/**
	 * Aliases passed as the legal flag of CheckResult, so the return statements in checkSource
	 * read as a verdict.
	 */
	public static final boolean LEGAL = true;
    public static final boolean ILLEGAL = false;

    /**
     * Numeric codes returned by checkSource; each must stay a distinct compile-time constant
     * because getErrorMessage uses them as case labels.
     */
    public class ERROR {
        public static final int NO_ERROR = 0;
        public static final int NOT_DEF = 0xe000;
        public static final int MUST_SINGLE = 0xE0001;
        public static final int SKU_NOT_SUPPORT = 0xE0002;
        public static final int SOURCE_NOT_SUPPORT = 0xE0003;
        public static final int SOURCE_ILLEGAL = 0xE0004;
    }

    /**
     * Texts that getErrorMessage pairs with the codes in ERROR.
     */
    public class ERROR_MSG {
        public static final String NO_ERROR = "No error found!";
        public static final String NOT_DEF = "error code not define.";
        public static final String MUST_SINGLE = "only allow one source at one time";
        public static final String SKU_NOT_SUPPORT = "some source is not support in this sku";
        public static final String SOURCE_NOT_SUPPORT = "some source is not support in this method";
        public static final String SOURCE_ILLEGAL = "source is not right";
    }

    /**
     * Action names; each one is a key of API_MAP, and checkSource expects its methodName argument
     * to be one of them.
     */
    public static final String LOGIN = "LOGIN";
    public static final String LOGOUT = "LOGOUT";
    public static final String ISLOGIN = "ISLOGIN";
    public static final String CURRENTLOGIN = "CURRENTLOGIN";

    public static final String UPDATE_MYPROFILE = "UPDATE_MYPROFILE";
    public static final String UPDATE_MYWALL = "UPDATE_MYWALL";
    public static final String UPDATE_NEWSFEED = "UPDATE_NEWSFEED";
    public static final String UPDATE_MYLIKESTREAM = "UPDATE_MYLIKESTREAM";
    public static final String UPDATE_FRIENDWALL = "UPDATE_FRIENDWALL";
    public static final String POST_PICTURE = "POST_PICTURE";
    public static final String POST_LINK = "POST_LINK";
    public static final String POST_MESSAGE = "POST_MESSAGE";
    public static final String UPDATE_NOTIFICATIONS = "UPDATE_NOTIFICATIONS";
    public static final String UPDATE_FRIENDLIST = "UPDATE_FRIENDLIST";
    public static final String UPDATE_FRIENDSTREAM = "UPDATE_FRIENDSTREAM";
    public static final String POST_LIKESTREAM = "POST_LIKESTREAM";
    public static final String UPDATE_LIKEPOSTLIST = "UPDATE_LIKEPOSTLIST";
    public static final String UPDATE_LIKE_PHOTO_LIST = "UPDATE_LIKE_PHOTO_LIST";
    public static final String UPDATE_GROUP_AND_PAGE_LIST= "UPDATE_GROUP_AND_PAGE_LIST";
    public static final String UPDATE_FOLLOWING_AND_FOLLOWER_LIST = "UPDATE_FOLLOWING_AND_FOLLOWER_LIST";
    public static final String UPDATE_USERALBUMS = "UPDATE_USERALBUMS";
    public static final String UPDATE_ALBUM = "UPDATE_ALBUM";
    public static final String UPDATE_PHOTOS = "UPDATE_PHOTOS";
    public static final String NEARPLACES = "NEARPLACES";
    public static final String CHECKIN = "CHECKIN";

    public static final String UPDATE_STREAM_COMMENTS = "UPDATE_STREAM_COMMENTS";
    public static final String UPDATE_PHOTO_COMMENTS = "UPDATE_PHOTO_COMMENTS";
    public static final String ADD_STREAM_COMMENT = "ADD_STREAM_COMMENT";
    public static final String ADD_COMMENT_REPLY = "ADD_COMMENT_REPLY";
    public static final String ADD_PHOTO_COMMENT = "ADD_PHOTO_COMMENT";
    public static final String LIKE_COMMENT = "LIKE_COMMENT";
    public static final String LIKE_PHOTO = "LIKE_PHOTO";
    public static final String UPDATE_EVENT = "UPDATE_EVENT";

    public static final String UPDATE_FUNFACT = "UPDATE_FUNFACT";
    public static final String RETWEET = "RETWEET";
    public static final String MUTEPLURK = "MUTEPLURK";
    public static final String REPOST_POST = "REPOST_POST";
    public static final String MARK_NOTIFICATION = "MARK_NOTIFICATION";
    public static final String REPLURK = "REPLURK";
    public static final String POST_VIDEO = "POST_VIDEO";

    public static final String CREATE_ALBUM = "CREATE_ALBUM";
    public static final String UPDATE_GROUP_OF_MYFRIENDS = "UPDATE_GROUP_OF_MYFRIENDS";
    public static final String UPDATE_USER_NEWEST_PHOTOS = "UPDATE_USER_NEWEST_PHOTOS";
    public static final String UPDATE_RECENT_PHOTOS = "UPDATE_RECENT_PHOTOS";


    public static final String RESHARE = "RESHARE";
    public static final String UPDATE_JOBS = "UPDATE_JOBS";
    public static final String UPDATE_JOB_BOOKMARKS = "UPDATE_JOB_BOOKMARKS";
    public static final String BOOKMARK_JOB = "BOOKMARK_JOB";
    public static final String FOLLOW_POST_OF_GROUP = "FOLLOW_POST_OF_GROUP";
    public static final String FLAG_POST_OF_GROUP = "FLAG_POST_OF_GROUP";

    public static final String OPEN_POST_ACTIVITY = "OPEN_POST_ACTIVITY";
    public static final String OPEN_EVENT_ACTIVITY = "OPEN_EVENT_ACTIVITY";
    public static final String OPEN_ALBUM_ACTIVITY = "OPEN_ALBUM_ACTIVITY";
    public static final String OPEN_PROFILE_ACTIVITY = "OPEN_PROFILE_ACTIVITY";

    public static final String UPDATE_PHOTO_TAGS = "UPDATE_PHOTO_TAGS";
    public static final String ADD_ALBUM_COMMENT = "ADD_ALBUM_COMMENT";

    public static final String SHAREPOST = "SHAREPOST";


    public static final String DOWNLOAD_USER_OBJECT = "DOWNLOAD_USER_OBJECT";
    public static final String DOWNLOAD_ALBUM_OBJECT = "DOWNLOAD_ALBUM_OBJECT";
    public static final String DOWNLOAD_PHOTO_OBJECT = "DOWNLOAD_PHOTO_OBJECT";
    public static final String DOWNLOAD_STREAMITEM_OBJECT = "DOWNLOAD_STREAMITEM_OBJECT";



    public static final String UPDATE_MY_PRIVATE_TIMELINE = "UPDATE_MY_PRIVATE_TIMELINE";
    public static final String UPDATE_FRIENDS_PRIVATE_TIMELINE = "UPDATE_FRIENDS_PRIVATE_TIMELINE";
    public static final String UPDATE_ALL_FRIENDS_CHECKIN_INFO="UPDATE_ALL_FRIENDS_CHECKIN_INFO";

    /**
     * Per-action rule. mSources is the mask of accepted source bits. mAllowALL sends checkSource
     * down the branch that skips the single-source test, even when mOnlyOne is also set. Otherwise
     * mOnlyOne requires exactly one bit in the caller's source.
     */
    public static class API_DETAIL {


        public int mSources = 0;
        public boolean mAllowALL = false;
        public boolean mOnlyOne = false;

        public API_DETAIL(int sources, boolean allowALL, boolean onlyOne) {
            this.mSources = sources;
            this.mAllowALL = allowALL;
            this.mOnlyOne = onlyOne;
        }
    }

    /**
     * Result of checkSource; the fields are set only by the constructor and there are no setters,
     * so a result does not change after it is returned.
     */
    public static class CheckResult {
        private boolean mIsLegal;
        private int mErrorCode;
        private String mErrorMsg;


        public CheckResult(boolean mIsLegal, int mErrorCode, String mErrorMsg) {
            this.mIsLegal = mIsLegal;
            this.mErrorCode = mErrorCode;
            this.mErrorMsg = mErrorMsg;
        }

        public boolean getIsLegal() {
            return mIsLegal;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public String getErrorMessage() {
            return mErrorMsg;
        }
    }

    /**
     * Lookup from action name to its rule, read by checkSource with get; a name with no entry
     * makes get return null, and the field access on it throws NullPointerException.
     */
    public static final HashMap<String, API_DETAIL> API_MAP = new HashMap<String, API_DETAIL>();

    static {

        // Masks are bit sets over the low nine bits; 511 is 0x1FF, all nine bits, so after the
        // 1..511 range check the acceptance test cannot refuse any source for these entries.
        API_MAP.put(LOGIN, new API_DETAIL(511, false, true));
        API_MAP.put(LOGOUT, new API_DETAIL(511, false, true));
        API_MAP.put(ISLOGIN, new API_DETAIL(511, false, true));
        API_MAP.put(CURRENTLOGIN, new API_DETAIL(511, false, true));
        // The only entry with allowALL set, so this is the one action that takes any combination
        // of sources; with a mask of 511, only the SKU test can reject it.
        API_MAP.put(UPDATE_MYPROFILE, new API_DETAIL(511, true, false));
        // 381 is 256+64+32+16+8+4+1, which leaves out the bits worth 2 and 128; onlyOne is false,
        // so a source of 5 (bits worth 1 and 4) can pass as a combination.
        API_MAP.put(UPDATE_MYWALL, new API_DETAIL(381, false, false));
        API_MAP.put(UPDATE_NEWSFEED, new API_DETAIL(381, false, false));
        API_MAP.put(UPDATE_MYLIKESTREAM, new API_DETAIL(61, false, false));
        API_MAP.put(UPDATE_FRIENDWALL, new API_DETAIL(381, false, false));
        API_MAP.put(POST_PICTURE, new API_DETAIL(381, false, false));
        API_MAP.put(POST_LINK, new API_DETAIL(381, false, false));
        API_MAP.put(POST_MESSAGE, new API_DETAIL(381, false, false));
        API_MAP.put(UPDATE_NOTIFICATIONS, new API_DETAIL(61, false, false));
        API_MAP.put(UPDATE_FRIENDLIST, new API_DETAIL(383, false, false));
        API_MAP.put(UPDATE_FRIENDSTREAM, new API_DETAIL(381, false, false));
        // From here on, most entries set onlyOne, so a source with more than one bit, such as 3,
        // gets MUST_SINGLE even when every bit is in the mask.
        API_MAP.put(POST_LIKESTREAM, new API_DETAIL(285, false, true));
        API_MAP.put(UPDATE_LIKEPOSTLIST, new API_DETAIL(277, false, true));
        API_MAP.put(UPDATE_LIKE_PHOTO_LIST, new API_DETAIL(1, false, true));
        API_MAP.put(UPDATE_GROUP_AND_PAGE_LIST, new API_DETAIL(265, false, false));
        API_MAP.put(UPDATE_FOLLOWING_AND_FOLLOWER_LIST, new API_DETAIL(308, false, false));
        // 139 is 128+8+2+1; a source of 8 can pass, while 4 fails the acceptance test if 4 is
        // listed in SocialNetworkSource.SOURCE_ARRAY, since only listed flags are tested.
        API_MAP.put(UPDATE_USERALBUMS, new API_DETAIL(139, false, true));
        API_MAP.put(UPDATE_ALBUM, new API_DETAIL(139, false, true));
        API_MAP.put(UPDATE_PHOTOS, new API_DETAIL(139, false, true));
        API_MAP.put(NEARPLACES, new API_DETAIL(33, false, true));
        API_MAP.put(CHECKIN, new API_DETAIL(33, false, true));
        API_MAP.put(UPDATE_STREAM_COMMENTS, new API_DETAIL(365, false, true));
        API_MAP.put(UPDATE_PHOTO_COMMENTS, new API_DETAIL(139, false, true));
        API_MAP.put(ADD_STREAM_COMMENT, new API_DETAIL(381, false, true));
        API_MAP.put(ADD_COMMENT_REPLY, new API_DETAIL(104, false, true));
        API_MAP.put(ADD_PHOTO_COMMENT, new API_DETAIL(139, false, true));
        API_MAP.put(LIKE_COMMENT, new API_DETAIL(1, false, true));
        API_MAP.put(LIKE_PHOTO, new API_DETAIL(9, false, true));
        API_MAP.put(UPDATE_EVENT, new API_DETAIL(1, false, true));
        API_MAP.put(UPDATE_FUNFACT, new API_DETAIL(1, false, false));
        API_MAP.put(RETWEET, new API_DETAIL(16, false, true));
        API_MAP.put(MUTEPLURK, new API_DETAIL(4, false, true));
        API_MAP.put(REPOST_POST, new API_DETAIL(96, false, true));
        API_MAP.put(MARK_NOTIFICATION, new API_DETAIL(13, false, true));
        API_MAP.put(REPLURK, new API_DETAIL(4, false, true));
        API_MAP.put(POST_VIDEO, new API_DETAIL(1, false, true));
        API_MAP.put(CREATE_ALBUM, new API_DETAIL(1, false, true));
        API_MAP.put(UPDATE_GROUP_OF_MYFRIENDS, new API_DETAIL(1, false, true));
        API_MAP.put(UPDATE_USER_NEWEST_PHOTOS, new API_DETAIL(1, false, true));
        API_MAP.put(UPDATE_RECENT_PHOTOS, new API_DETAIL(1, false, true));

        API_MAP.put(RESHARE, new API_DETAIL(256, false, true));
        API_MAP.put(UPDATE_JOBS, new API_DETAIL(256, false, true));
        API_MAP.put(UPDATE_JOB_BOOKMARKS, new API_DETAIL(256, false, true));
        API_MAP.put(BOOKMARK_JOB, new API_DETAIL(256, false, true));
        API_MAP.put(FOLLOW_POST_OF_GROUP, new API_DETAIL(256, false, true));
        API_MAP.put(FLAG_POST_OF_GROUP, new API_DETAIL(256, false, true));

        API_MAP.put(OPEN_POST_ACTIVITY, new API_DETAIL(1, false, true));
        API_MAP.put(OPEN_EVENT_ACTIVITY, new API_DETAIL(1, false, true));
        API_MAP.put(OPEN_ALBUM_ACTIVITY, new API_DETAIL(1, false, true));
        API_MAP.put(OPEN_PROFILE_ACTIVITY, new API_DETAIL(1, false, true));
        API_MAP.put(UPDATE_PHOTO_TAGS, new API_DETAIL(45, false, true));
        API_MAP.put(ADD_ALBUM_COMMENT, new API_DETAIL(2, false, true));
        API_MAP.put(SHAREPOST, new API_DETAIL(8, false, true));


        API_MAP.put(DOWNLOAD_USER_OBJECT, new API_DETAIL(511, false, true));
        API_MAP.put(DOWNLOAD_ALBUM_OBJECT, new API_DETAIL(139, false, true));
        API_MAP.put(DOWNLOAD_PHOTO_OBJECT, new API_DETAIL(139, false, true));
        API_MAP.put(DOWNLOAD_STREAMITEM_OBJECT, new API_DETAIL(317, false, true));


        API_MAP.put(UPDATE_MY_PRIVATE_TIMELINE, new API_DETAIL(64, false, true));
        API_MAP.put(UPDATE_FRIENDS_PRIVATE_TIMELINE, new API_DETAIL(64, false, true));
        API_MAP.put(UPDATE_ALL_FRIENDS_CHECKIN_INFO, new API_DETAIL(1, false, true));
    }

    // true when exactly one source bit is set
    private static boolean checkSourceIsSingle(int source) {
        // Counts set bits by testing the lowest bit and shifting right. Zero or a negative value
        // skips the loop and leaves count at 0, so the result is false. For example, 4 (100) gives
        // 1 and true, and 6 (110) gives 2 and false.
        int count = 0;
        while (source > 0) {
            if ((source & 0x1) == 1) {
                count++;
            }
            source = source >> 1;
        }
        if (count == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when the source contains every bit of some disabled SKU mask; a source that
     * overlaps only part of such a mask passes. Example: with a disabled mask of 4, a source of 5
     * gives 5&4 = 4 and is refused, while 3 gives 0 and passes.
     */
    private static boolean checkSourceSKU(int source) {

        for (int i = 0; i < SocialNetworkSource.SKU_DISABLE_SOURCES.length; i++) {
            if (((source & SocialNetworkSource.SKU_DISABLE_SOURCES[i])) == SocialNetworkSource.SKU_DISABLE_SOURCES[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the flags listed in SocialNetworkSource.SOURCE_ARRAY up to COUNT and fails when a flag
     * lies wholly outside acceptSource yet shares bits with source. Bits of source that match no
     * listed flag are never examined here.
     */
    private static boolean checkSourceAccept(int source, int acceptSource) {
        // not use sources
        int notAcceptSource = ~acceptSource;
        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
            int sign = SocialNetworkSource.SOURCE_ARRAY[i];
            // A listed flag counts as refused only if all of its bits fall outside the accepted
            // mask.
            if ((notAcceptSource & sign) == sign) {
                if ((sign & source) > 0) {
                    // some specific source that can not be used in this method.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The checks run in a fixed order (range, SKU, then the action's rule), so a source that fails
     * several checks reports the earliest one. Example for UPDATE_ALBUM (139, single): source 9
     * gets MUST_SINGLE unless it covers a disabled SKU mask. Source 8 is legal, because no flag
     * wholly outside 139 can contain its bit.
     */
    public static CheckResult checkSource(int source, String methodName) {
        // Three separate lookups of the same entry; methodName must already be a key of API_MAP.
        int acceptSource = API_MAP.get(methodName).mSources;
        boolean allowALL = API_MAP.get(methodName).mAllowALL;
        boolean onlyOne = API_MAP.get(methodName).mOnlyOne;


        // Anything outside 1..511, including 0 and negative values, stops here as
        // SOURCE_NOT_SUPPORT before the SKU and rule checks run.
        if (source <= 0 || source > 511) {
            return new CheckResult(ILLEGAL, ERROR.SOURCE_NOT_SUPPORT, getErrorMessage(ERROR.SOURCE_NOT_SUPPORT));
        }

        // An SKU rejection takes precedence over the action's own rule.
        if (true != checkSourceSKU(source)) {
            return new CheckResult(ILLEGAL, ERROR.SKU_NOT_SUPPORT, getErrorMessage(ERROR.SKU_NOT_SUPPORT));
        } else {
            // allowALL is tested before onlyOne, so a rule with both set accepts combinations.
            if (allowALL) {
                // check source id is in defined range.
                if (source <= 0 || source > 511) {
                    return new CheckResult(ILLEGAL, ERROR.SOURCE_NOT_SUPPORT, getErrorMessage(ERROR.SOURCE_NOT_SUPPORT));
                }
                if (checkSourceAccept(source, acceptSource)) {
                    return new CheckResult(LEGAL, ERROR.NO_ERROR, getErrorMessage(ERROR.NO_ERROR));
                } else {
                    return new CheckResult(ILLEGAL, ERROR.SOURCE_NOT_SUPPORT, getErrorMessage(ERROR.SOURCE_NOT_SUPPORT));
                }
            } else {
                if (onlyOne) {
                    // A multi-bit source is refused as MUST_SINGLE without checking whether its
                    // bits are accepted.
                    if (checkSourceIsSingle(source)) {
                        if (checkSourceAccept(source, acceptSource)) {
                            return new CheckResult(LEGAL, ERROR.NO_ERROR, getErrorMessage(ERROR.NO_ERROR));
                        } else {
                            return new CheckResult(ILLEGAL, ERROR.SOURCE_NOT_SUPPORT, getErrorMessage(ERROR.SOURCE_NOT_SUPPORT));
                        }
                    } else {
                        return new CheckResult(ILLEGAL, ERROR.MUST_SINGLE, getErrorMessage(ERROR.MUST_SINGLE));
                    }
                } else {
                    // Combination allowed: every listed flag that source touches must lie inside
                    // the accepted mask.
                    if (checkSourceAccept(source, acceptSource)) {
                        return new CheckResult(LEGAL, ERROR.NO_ERROR, getErrorMessage(ERROR.NO_ERROR));
                    } else {
                        return new CheckResult(ILLEGAL, ERROR.SOURCE_NOT_SUPPORT, getErrorMessage(ERROR.SOURCE_NOT_SUPPORT));
                    }
                }
            }
        }
    }

    /**
     * Maps a code from ERROR to its text from ERROR_MSG; a code with no matching case falls to the
     * default branch.
     */
    private static String getErrorMessage(int errorCode) {
        String error = "";
        switch (errorCode) {
            case ERROR.NO_ERROR:
                error = ERROR_MSG.NO_ERROR;
                break;
            case ERROR.NOT_DEF:
                error = ERROR_MSG.NOT_DEF;
                break;
            case ERROR.MUST_SINGLE:
                error = ERROR_MSG.MUST_SINGLE;
                break;
            case ERROR.SKU_NOT_SUPPORT:
                error = ERROR_MSG.SKU_NOT_SUPPORT;
                break;
            case ERROR.SOURCE_NOT_SUPPORT:
                error = ERROR_MSG.SOURCE_NOT_SUPPORT;
                break;
            default:
                error = ERROR_MSG.NO_ERROR;
        }
        return error;
    }
}
