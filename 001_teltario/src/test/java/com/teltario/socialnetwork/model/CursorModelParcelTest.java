/*
 * Builds model objects from one-row MatrixCursors laid out like provider rows, then writes each
 * through a Parcel and reads it back. The asserts check that cursor columns land in the right
 * fields and that those fields, and the concrete subclass of nested objects, survive the round
 * trip. Two further cases check the Twitter column mapping and that an unknown relation name makes
 * the user constructor throw.
 */
package com.teltario.socialnetwork.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.media.DetailFacebookPhoto;
import com.teltario.socialnetwork.model.media.PicasaVideo;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia.MediaType;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.DetailPicasaUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.model.user.TwitterUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorModelParcelTest {

    /**
     * Columns are comma-separated with no spaces, values follow in the same order, and the cursor
     * is moved to its one row so model constructors can read it without moving it.
     */
    private static Cursor row(String columns, Object... values) {
        MatrixCursor cursor = new MatrixCursor(columns.split(","));
        cursor.addRow(values);
        cursor.moveToFirst();
        return cursor;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T object) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(object, 0);
            // Rewinds to the start; without it the read would begin at the end of the written
            // data.
            parcel.setDataPosition(0);
            return (T) parcel.readParcelable(CursorModelParcelTest.class.getClassLoader());
        } finally {
            // Returns the Parcel to the pool even when reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void userRowKeepsItsFieldsAndLocation() {
        DetailFacebookUser user = new DetailFacebookUser(row(
                "source,user_id,user_name,usd_data1,usd_data2,birthday,relation,gender,current_loc",
                1, "u1", "Ann", "/a.png", "http://x/a.png", "--03-15", "FRIEND", "FEMALE", "Taipei"));
        // The cursor constructor leaves the cover url null, so it is set by hand to test that it
        // is parceled.
        user.setCoverUrl("http://x/c.png");

        DetailFacebookUser back = roundTrip(user);
        assertEquals(1, back.getSource());
        assertEquals("Ann", back.getName());
        assertEquals("/a.png", back.getAvatorPath());
        assertEquals("http://x/a.png", back.getAvatorUrl());
        // The birthday string, with no year, comes back unchanged.
        assertEquals("--03-15", back.getBirthday());
        assertEquals(SocialNetworkUser.Relation.FRIEND, back.getRelation());
        assertEquals(SocialNetworkUser.Gender.FEMALE, back.getGender());
        assertEquals("http://x/c.png", back.getCoverUrl());
        assertNull(back.getRecentPhotoUrl());
        // Shows the location was parceled with its own class, so DetailSocialNetworkLocation's
        // CREATOR rebuilt it.
        assertTrue(back.getCurrentLocation() instanceof DetailSocialNetworkLocation);
        assertEquals("Taipei", back.getCurrentLocation().getName());
    }

    @Test
    public void photoRowKeepsItsIdsThroughParcel() {
        DetailFacebookPhoto photo = new DetailFacebookPhoto(row(
                "source,media_id,raw_album_id,ph_data7,thumbnail_url,created_time_stamp,comments_count,media_type",
                1, "p1", "a1", "o1", "http://x/t.jpg", 1700000000000L, 3, "PHOTO"));
        // Before any parcel the type comes from the media_type column.
        assertEquals(MediaType.PHOTO, photo.getType());

        DetailFacebookPhoto back = roundTrip(photo);
        // After the round trip the type is PHOTO again even though the parcel does not carry it.
        assertEquals(MediaType.PHOTO, back.getType());
        assertEquals(1, back.getSource());
        assertEquals("p1", back.getId());
        assertEquals("a1", back.getAlbumId());
        assertEquals("o1", back.getObjectId());
        assertEquals("http://x/t.jpg", back.getThumbnailUrl());
        assertEquals(1700000000000L, back.getCreatedTime());
        assertEquals(3, back.getCommentCount());
    }

    @Test
    public void picasaRowGetsAPicasaAuthorThatSurvivesTheParcel() {
        // A row with only media_id and author_id is enough for hasBasicData, and author_id becomes
        // the author's id.
        PicasaVideo video = new PicasaVideo(row("media_id,author_id", "v1", "g1"));
        assertTrue(video.hasBasicData());
        assertEquals("g1", video.getAuthor().getId());

        PicasaVideo back = roundTrip(video);
        assertEquals(MediaType.VIDEO, back.getType());
        // The author comes back as DetailPicasaUser with source 128, not a plain
        // SocialNetworkUser.
        assertTrue(back.getAuthor() instanceof DetailPicasaUser);
        assertEquals(128, back.getAuthor().getSource());
    }

    @Test
    public void albumRowKeepsItsIdThroughParcel() {
        // The album id is read from the sid_data3 column.
        assertEquals("a1", roundTrip(new SocialNetworkAlbum(row("sid_data3", "a1"))).getId());
    }

    @Test
    public void twitterRowReadsEachFieldFromItsOwnColumn() {
        // Each us_data column feeds a different field; the ints 5 and 7 become the follower and
        // following counts.
        TwitterUser user = new TwitterUser(row("us_data1,us_data2,us_data3,us_data4", "Hi there", "http://x", 5, 7));
        assertEquals("Hi there", user.getDescription());
        assertEquals("http://x", user.getWebsiteUrl());
        assertEquals(5, user.getFollowerCount());
        assertEquals(7, user.getFollowingCount());
    }

    /**
     * A relation name with no matching constant rejects the whole row instead of leaving the
     * relation null.
     */
    @Test(expected = IllegalArgumentException.class)
    public void unknownRelationNameRejectsTheRow() {
        new SocialNetworkUser(row("user_id,relation", "u1", "COUSIN"));
    }
}
