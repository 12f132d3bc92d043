/*
 * Checks SocialNetworkSource's source names and its single-bit test, the SKU values read at class
 * load, and SocialNetworkStateCode's code-to-message lookup.
 */
package com.teltario.socialnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.constants.SocialNetworkStateCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SourceAndStateCodeTest {

    @Test
    public void sourceStringNeedsExactlyOneKnownBit() {
        // A mask with one known bit maps to that source's name.
        assertEquals("Twitter", SocialNetworkSource.getSourceString(SocialNetworkSource.TWITTER));
        assertEquals(SocialNetworkSource.UNKNOWN_STRING,
                SocialNetworkSource.getSourceString(SocialNetworkSource.FACEBOOK | SocialNetworkSource.FLICKR));
        // 1 << 9 is 512, one bit but above every source the name lookup knows.
        assertEquals(SocialNetworkSource.UNKNOWN_STRING, SocialNetworkSource.getSourceString(1 << 9));
        // 1 << 31 is Integer.MIN_VALUE, a single bit yet negative, and the check rejects it.
        assertFalse(SocialNetworkSource.checkInputMaskIsSingle(1 << 31));
    }

    @Test
    public void skuIsReadFromTheSystemProperty() {
        // The property is unset here: the lookup gives "", not the null of a failed lookup.
        assertEquals("", SocialNetworkSource.DEVICE_SKU);
        // With an empty SKU no source is disabled, so the array is empty rather than null.
        assertEquals(0, SocialNetworkSource.SKU_DISABLE_SOURCES.length);
    }

    @Test
    public void stateCodeMessages() {
        // A code that has its own message maps to the matching MSG constant.
        assertEquals(SocialNetworkStateCode.ERROR.MSG.PERMISSION_DENY,
                SocialNetworkStateCode.getCodeMsg(SocialNetworkStateCode.ERROR.PERMISSION_DENY));
        assertEquals(SocialNetworkStateCode.EXCEPTION.MSG.DATA_NULL,
                SocialNetworkStateCode.getCodeMsg(SocialNetworkStateCode.EXCEPTION.DATA_NULL));
        // A code without its own message, even one with a MSG constant, gives CODE_NOT_DEF_MSG.
        assertEquals(SocialNetworkStateCode.CODE_NOT_DEF_MSG,
                SocialNetworkStateCode.getCodeMsg(SocialNetworkStateCode.ERROR.LOGIN_CANCEL));
    }
}
