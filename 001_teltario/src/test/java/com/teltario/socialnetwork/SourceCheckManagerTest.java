/*
 * Checks SourceCheckManager.checkSource, which takes a source bit mask and a method constant and
 * returns a CheckResult with a legal flag, an error code and an error message. Methods differ in
 * what they allow: some take one source only, some take several, and UPDATE_MYPROFILE takes every
 * known one. The failing cases show which rule is reported when more than one could apply.
 */
package com.teltario.socialnetwork;

import static com.teltario.socialnetwork.SourceCheckManager.checkSource;
import static com.teltario.socialnetwork.constants.SocialNetworkSource.FACEBOOK;
import static com.teltario.socialnetwork.constants.SocialNetworkSource.FLICKR;
import static com.teltario.socialnetwork.constants.SocialNetworkSource.PICASA;
import static com.teltario.socialnetwork.constants.SocialNetworkSource.TWITTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltario.socialnetwork.SourceCheckManager.CheckResult;
import com.teltario.socialnetwork.SourceCheckManager.ERROR;
import com.teltario.socialnetwork.SourceCheckManager.ERROR_MSG;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceCheckManagerTest {

    /**
     * Asserts all three parts of a result together, so a right flag with a wrong code or message
     * still fails.
     */
    private static void assertResult(boolean legal, int code, String message, CheckResult result) {
        assertEquals(legal, result.getIsLegal());
        assertEquals(code, result.getErrorCode());
        assertEquals(message, result.getErrorMessage());
    }

    @Test
    public void acceptsWhatEachRuleAllows() {
        // single-source method, multi-source method, and the one method that allows all
        assertTrue(checkSource(TWITTER, SourceCheckManager.RETWEET).getIsLegal());
        // Two sources pass here because UPDATE_MYWALL takes several, unlike RETWEET.
        assertTrue(checkSource(FACEBOOK | TWITTER, SourceCheckManager.UPDATE_MYWALL).getIsLegal());
        // 511 is 0x1FF, the nine low bits all set, and UPDATE_MYPROFILE accepts the whole mask
        // with the NO_ERROR code and message.
        assertResult(true, ERROR.NO_ERROR, ERROR_MSG.NO_ERROR, checkSource(511, SourceCheckManager.UPDATE_MYPROFILE));
    }

    @Test
    public void reportsTheBrokenRule() {
        // 512 is bit 9, just past the 511 mask, so even the method that allows all reports
        // SOURCE_NOT_SUPPORT.
        assertResult(false, ERROR.SOURCE_NOT_SUPPORT, ERROR_MSG.SOURCE_NOT_SUPPORT,
                checkSource(512, SourceCheckManager.UPDATE_MYPROFILE));
        // A combined source on a single-source method fails the bit count before acceptance.
        assertResult(false, ERROR.MUST_SINGLE, ERROR_MSG.MUST_SINGLE,
                checkSource(FACEBOOK | FLICKR, SourceCheckManager.RETWEET));
        // A single source still fails when RETWEET does not list it, here with SOURCE_NOT_SUPPORT
        // rather than MUST_SINGLE.
        assertResult(false, ERROR.SOURCE_NOT_SUPPORT, ERROR_MSG.SOURCE_NOT_SUPPORT,
                checkSource(FLICKR, SourceCheckManager.RETWEET));
        // UPDATE_MYWALL takes several sources, but not Picasa.
        assertResult(false, ERROR.SOURCE_NOT_SUPPORT, ERROR_MSG.SOURCE_NOT_SUPPORT,
                checkSource(FACEBOOK | PICASA, SourceCheckManager.UPDATE_MYWALL));
    }
}
