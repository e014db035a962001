/*
 * Expands the toolbar's search item, types queries into its SearchView and waits until the first
 * page's adapter lists only the matching display names. It then collapses the item and waits for
 * the unfiltered count of seven. Before searching, the test empties the icon list of the "News"
 * card to check how a card without icons is handled.
 */
package com.raltarex.mobileaccessforandroid;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.raltarex.mobileaccessforandroid.appmark.AppmarkAdapter;
import com.raltarex.mobileaccessforandroid.model.AuthCard;
import com.raltarex.mobileaccessforandroid.model.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The search item filters the grid by display name; collapsing it clears the filter. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    @Test
    public void searchFiltersAndCollapseClears() throws Exception {
        MainActivity activity = TestSupport.launchMain(TestSupport.registerAccount());
        // The same adapter instance is polled throughout, because filtering changes its count in
        // place.
        final AppmarkAdapter all = TestSupport.page(activity, 0).getAdapter();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_menu);

        // a card that came without icons is never found
        for (AuthCard card : Data.getData().getCurrentAccount().getCards().getCards()) {
            // Reading get(0) requires every card to have at least one icon at this point. Only the
            // News card loses all of its icons.
            if ("News".equals(card.getIcons().get(0).getDisplayName())) {
                card.getIcons().clear();
            }
        }

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ma", false);
        TestSupport.waitFor("filtered grid", () -> all.getCount() == 2);
        // "ma" keeps both Mail and Webmail, which shows that matching ignores case: "Mail"
        // contains "Ma", and "Webmail" contains "ma".
        assertEquals(List.of("Mail", "Webmail"), TestSupport.names(all));

        ((SearchView) search.getActionView()).setQuery("Wi", false);
        TestSupport.waitFor("filtered grid", () -> all.getCount() == 1);
        assertEquals(List.of("Wiki"), TestSupport.names(all));

        search.collapseActionView();
        // Collapsing the search view clears the filter, so the count returns to the full grid of
        // seven.
        TestSupport.waitFor("whole grid", () -> all.getCount() == 7);
    }
}
