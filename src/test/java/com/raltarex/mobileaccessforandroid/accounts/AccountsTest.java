/*
 * Registers two accounts under two names for the same local test server, opens the accounts screen
 * from the navigation drawer and checks the tick marks. It then switches the current account by
 * tapping a row, deletes the other account through the multi-choice action mode, and checks that
 * the add item starts account registration. Finally it destroys the screen and compares the
 * models' change-handler count with the count taken before the screen opened, so that handlers the
 * screen leaves registered make the test fail.
 */
package com.raltarex.mobileaccessforandroid.accounts;

import static com.raltarex.mobileaccessforandroid.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.TestSupport;
import com.raltarex.mobileaccessforandroid.auth.MAAccountActivity;
import com.raltarex.mobileaccessforandroid.model.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The accounts screen switches, removes and adds accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    @Test
    public void switchRemoveAndAdd() throws Exception {
        String first = TestSupport.serverName();
        MainActivity main = TestSupport.launchMain(TestSupport.registerAccount(first));
        String second = "127.0.0.1:" + first.substring(first.indexOf(':') + 1);
        // Only the first account is launched, so it stays the current one.
        TestSupport.registerAccount(second);

        // Calls the drawer handler directly. It starts AccountsActivity, whose intent is taken
        // from the queue below.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_accounts));
        // Counted before the screen is built, so the final comparison covers only what the screen
        // registers.
        int handlers = TestSupport.changeHandlers();
        ActivityController<AccountsActivity> screen = Robolectric.buildActivity(AccountsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AccountsActivity accounts = screen.get();
        // Accounts load asynchronously, so the test waits until the model holds both.
        TestSupport.waitFor("both accounts", () -> Data.getData().getAccounts().getAccounts().size() == 2);
        ListView list = accounts.findViewById(R.id.accountListView);
        assertEquals(2, list.getAdapter().getCount());
        // The tick image is visible only on the current account's row, which here is the launched
        // first account.
        assertEquals(true, TestSupport.ticked(list, TestSupport.rowOf(list, first)));
        assertEquals(false, TestSupport.ticked(list, TestSupport.rowOf(list, second)));

        int secondRow = TestSupport.rowOf(list, second);
        // Tapping a row makes that account current and saves its name under the "account"
        // preference.
        list.performItemClick(TestSupport.row(list, secondRow), secondRow, list.getAdapter().getItemId(secondRow));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(accounts);
        assertEquals(second, prefs.getString("account", null));
        assertEquals(second, Data.getData().getCurrentAccount().getAccount().name);
        assertEquals(true, TestSupport.ticked(list, TestSupport.rowOf(list, second)));
        assertEquals(false, TestSupport.ticked(list, TestSupport.rowOf(list, first)));

        // Stores a pages preference keyed by the first account's name, so the test can check that
        // deleting the account removes it.
        prefs.edit().putString(first + "_pages", "1~:~Favorites~:~wiki").commit();
        // Checks the first account's row and runs the delete item of the action mode that checking
        // starts.
        TestSupport.multiSelectAction(list, TestSupport.rowOf(list, first), R.id.actionmode_delete);
        AccountManager am = AccountManager.get(context());
        assertEquals(1, am.getAccountsByType(MAAccountActivity.accountType).length);
        assertEquals(new Account(second, MAAccountActivity.accountType), am.getAccountsByType(MAAccountActivity.accountType)[0]);
        assertNull(prefs.getString(first + "_pages", null));
        assertEquals(1, list.getAdapter().getCount());

        accounts.onOptionsItemSelected(new RoboMenuItem(R.id.add_account));
        // The add item goes through AccountManager, and the shadow records the options of that
        // add-account request.
        assertNotNull("add starts the registration", shadowOf(am).getNextAddAccountOptions());

        // Takes the screen through the rest of its lifecycle, so it unregisters its handlers
        // before the count is compared.
        screen.pause().stop().destroy();
        assertEquals("the closed screen leaves no handler behind", handlers, TestSupport.changeHandlers());
    }
}
