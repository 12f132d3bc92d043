/*
 * Checks that MultiAccountManager lists device accounts only for Picasa, keeping only the
 * "com.google" account type, and that a combined source mask or a null context gives the
 * single-account type or an empty list.
 */
package com.teltario.socialnetwork;

import static com.teltario.socialnetwork.constants.SocialNetworkSource.FACEBOOK;
import static com.teltario.socialnetwork.constants.SocialNetworkSource.PICASA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MultiAccountManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void picasaListsItsGoogleAccountsOthersListNone() {
        ShadowAccountManager accounts = shadowOf(AccountManager.get(context));
        accounts.addAccount(new Account("ann@example.com", "com.google"));
        // One Google account and one of another type, so the filter by type shows in the result.
        accounts.addAccount(new Account("bob", "com.example.other"));

        assertTrue(MultiAccountManager.getSingleSourceMultiSupport(PICASA));
        assertEquals(Collections.singletonList("ann@example.com"), MultiAccountManager.getMultiAccountName(context, PICASA));
        assertFalse(MultiAccountManager.getSingleSourceMultiSupport(FACEBOOK));
        // Facebook gets an empty list, not null, even though accounts exist on the device.
        assertTrue(MultiAccountManager.getMultiAccountName(context, FACEBOOK).isEmpty());
    }

    @Test
    public void combinedSourceOrNoContextFallsBackToSingle() {
        // PICASA | FACEBOOK has two bits set, so it counts as no single source and falls back to
        // ACCOUNT_SINGLE.
        assertEquals(MultiAccountManager.ACCOUNT_SINGLE, MultiAccountManager.getAccountType(PICASA | FACEBOOK));
        assertFalse(MultiAccountManager.getSingleSourceMultiSupport(PICASA | FACEBOOK));
        // A null context yields an empty list instead of an exception.
        assertTrue(MultiAccountManager.getMultiAccountName(null, PICASA).isEmpty());
    }
}
