/*
 * Robolectric test that a favourite chosen in the grid's edit mode reaches the favourites page and
 * comes back after a reset and a new launch. The favourites are saved in the default shared
 * preferences under the account name plus _pages. Page 0 of MainActivity holds every card and page
 * 1 holds the favourites. As the assertions read it, the saved string joins pages with ~!~ and a
 * page's fields with ~:~.
 */
package com.raltarex.mobileaccessforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.raltarex.mobileaccessforandroid.appmark.AppmarkAdapter;
import com.raltarex.mobileaccessforandroid.appmark.AppmarkGridView;
import com.raltarex.mobileaccessforandroid.model.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Favourites toggled in edit mode, saved for the account and restored on the next start. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    @Test
    public void editModeTapTogglesFavouriteAndItIsRestored() throws Exception {
        Intent intent = TestSupport.registerAccount();
        String account = intent.getStringExtra("account_name");
        MainActivity activity = TestSupport.launchMain(intent);
        AppmarkGridView grid = TestSupport.page(activity, 0).getGridView();
        AppmarkAdapter all = TestSupport.page(activity, 0).getAdapter();
        // Positions are looked up by label, so the test does not depend on the order of the cards.
        int wiki = TestSupport.names(all).indexOf("Wiki");

        // A long press on a cell starts edit mode; the plain tap that follows toggles the
        // favourite.
        grid.onItemLongClick(grid, all.getView(wiki, null, grid), wiki, all.getItemId(wiki));
        assertTrue("a long press starts edit mode", grid.isEdit());
        View cell = all.getView(wiki, null, grid);
        grid.performItemClick(cell, wiki, all.getItemId(wiki));

        assertEquals(View.VISIBLE, cell.findViewById(R.id.favImageView).getVisibility());
        assertEquals(List.of("Wiki"), TestSupport.names(TestSupport.page(activity, 1).getAdapter()));
        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString(account + "_pages", "");
        // A saved page reads as page number, page name, then card ids, here the lower-case id
        // wiki.
        assertTrue(saved, saved.contains("1~:~Favorites~:~wiki"));

        activity.finish();
        // The second launch follows a reset, so the favourites it shows must come back from what
        // was saved.
        TestSupport.reset();
        MainActivity again = TestSupport.launchMain(intent);
        assertEquals(List.of("Wiki"), TestSupport.names(TestSupport.page(again, 1).getAdapter()));
        // With a favourite present, page 1 becomes the default page after the restore.
        assertEquals(1, Data.getData().getPages().getDefaultPage());

        // tapping it again in edit mode takes it off the favourites
        AppmarkGridView grid2 = TestSupport.page(again, 0).getGridView();
        AppmarkAdapter all2 = TestSupport.page(again, 0).getAdapter();
        grid2.startEdit();
        int wiki2 = TestSupport.names(all2).indexOf("Wiki");
        grid2.performItemClick(all2.getView(wiki2, null, grid2), wiki2, all2.getItemId(wiki2));
        assertEquals(0, TestSupport.page(again, 1).getAdapter().getCount());
        String cleared = PreferenceManager.getDefaultSharedPreferences(again).getString(account + "_pages", "");
        assertTrue(cleared, cleared.contains("1~:~Favorites~:~") && !cleared.contains("wiki"));
        // Splitting on ~!~ and counting the entries that begin with 0~:~ checks that a save after
        // a restore writes page 0 once.
        assertEquals("one page 0 after a save and a restore", 1,
                Arrays.stream(cleared.split("~!~")).filter(page -> page.startsWith("0~:~")).count());
    }
}
