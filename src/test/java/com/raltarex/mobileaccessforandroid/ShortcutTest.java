/*
 * Registers an account and finishes a normal launch, then starts MainActivity with a bare
 * ACTION_CREATE_SHORTCUT intent and taps the Wiki card. The picker must finish with RESULT_OK and
 * a result holding the card's name, an icon, and a VIEW intent whose callback URL names the card
 * and the account.
 */
package com.raltarex.mobileaccessforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.raltarex.mobileaccessforandroid.appmark.AppmarkAdapter;
import com.raltarex.mobileaccessforandroid.appmark.AppmarkGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Picking a card for a home-screen shortcut. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    @Test
    public void tappedCardBecomesShortcutResult() throws Exception {
        Intent registered = TestSupport.registerAccount();
        String account = registered.getStringExtra("account_name");
        // This first launch sets up the account and is then finished. The picker intent carries no
        // account extra, so the picker works from the account stored by this launch.
        TestSupport.launchMain(registered).finish();

        MainActivity picker = TestSupport.launchMain(new Intent(Intent.ACTION_CREATE_SHORTCUT));
        AppmarkGridView grid = TestSupport.page(picker, 0).getGridView();
        AppmarkAdapter all = TestSupport.page(picker, 0).getAdapter();
        // Finds the card's position by display name. getView builds a fresh row to pass as the
        // clicked view.
        int wiki = TestSupport.names(all).indexOf("Wiki");
        grid.performItemClick(all.getView(wiki, null, grid), wiki, all.getItemId(wiki));

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Wiki", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_VIEW, shortcut.getAction());
        // The account name's colon is percent-encoded in the query, so "localhost:4433" appears as
        // account=localhost%3A4433. The card is named by its lowercase id "wiki".
        assertEquals("comnetiqauth://x-callback-url/launch?cards=wiki&account=" + account.replace(":", "%3A"),
                shortcut.getDataString());
    }
}
