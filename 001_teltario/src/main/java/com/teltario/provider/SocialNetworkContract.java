package com.teltario.provider;

import android.net.Uri;

/**
 * Content Uris of the social network provider. Column names are the ones the library's models
 * read, e.g. "user_id" of a user, "usd_data1" (local path) and "usd_data2" (url) of user data, and
 * "author_id", "message" and "timestamp" of a stream item.
 */
public final class SocialNetworkContract {
    private static final String AUTHORITY = "com.teltario.socialnetwork.provider";
    private static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    private SocialNetworkContract() {
    }

    /**
     * One row per social network user.
     */
    public static final class Users {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "users");
    }

    /**
     * One row per stream item, whose author_id is the user_id of its author.
     */
    public static final class StreamItems {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "stream_items");
    }

    /**
     * Images kept for a user. Each Uri takes the user's row _id as its last path segment.
     */
    public static final class UserData {
        private static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "user_data");

        public static final class RecentPhoto {
            public static final Uri CONTENT_RECENTPHOTO_URI = Uri.withAppendedPath(CONTENT_URI, "recent_photo");
        }

        public static final class Cover {
            public static final Uri CONTENT_COVER_URI = Uri.withAppendedPath(CONTENT_URI, "cover");
        }
    }
}
