/*
 * Lists the device's accounts of the app's OAuth type in a ListView, and lets the user pick the
 * active account, delete several at once through a contextual action mode, and add a new one
 * through AccountManager. onCreate builds the static Controller and AccountsAdapter, registers a
 * change handler with Accounts, wires the list listeners, and then asks the controller to load the
 * accounts. Picking or deleting an account updates the shared Data singleton and saves the last
 * account through MainActivity's static controller. onDestroy undoes both registrations made in
 * onCreate.
 */
package com.raltarex.mobileaccessforandroid.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.raltarex.mobileaccessforandroid.BaseActivity;
import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.controller.Controller;
import com.raltarex.mobileaccessforandroid.model.Accounts;
import com.raltarex.mobileaccessforandroid.model.ChangeHandler;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.pincode.PinCodeManager;

import java.util.ArrayList;
import java.util.List;

public class AccountsActivity extends BaseActivity {

    public static final String TAG = "AccountsActivity";
    /**
     * Static, so the listeners and the change handler below use whichever adapter the most
     * recently created instance assigned.
     */
    public static AccountsAdapter accountsAdapter;
    public static Controller controller;
    private ListView listView;
    private final ChangeHandler accountsChangeHandler = new AccountsChangeHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        // Created before super.onCreate runs, so the static controller is already set while the
        // base class initializes.
        controller = new Controller(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        
        accountsAdapter = new AccountsAdapter(this);
        // Registered on every onCreate and removed in onDestroy.
        Accounts.addChangeHandler(accountsChangeHandler);
      
        
        listView = (ListView) findViewById(R.id.accountListView);
        listView.setAdapter(accountsAdapter);

        // A long press enters a contextual action mode, in which taps toggle a row's checked state
        // instead of reaching the item click listener.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.action_mode_accounts, menu);

                // The icon is mutated before tinting so the white filter applies to this menu's
                // copy and not to other users of the same drawable resource.
                Drawable drawable = menu.findItem(R.id.actionmode_delete).getIcon();
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // The count comes from the ListView, which has already applied this change;
                // checking a third row, for example, titles the mode "3 selected". The adapter's
                // map only drives the row highlight.
                int selectCount = listView.getCheckedItemCount();
                if (checked) {
                    accountsAdapter.setNewSelection(position, checked);
                } else {
                    accountsAdapter.removeSelection(position);
                }

                mode.setTitle(selectCount + " selected");
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.actionmode_delete)
                    return false;
                // Only the adapter's highlight map is cleared here. The ListView's checked
                // positions are still intact and are read by removeSelectedAccounts before
                // mode.finish() ends the mode.
                accountsAdapter.clearSelection();
                removeSelectedAccounts();
                mode.finish();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                accountsAdapter.clearSelection();

            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                Log.d(TAG, "onItemClick .... position: " + position );
                // A tap makes the account both the last and the selected account and saves it. It
                // then redraws the list so the check mark moves, notifies Accounts and refreshes
                // the action bar branding.
                Account act = (Account)listView.getItemAtPosition(position); 
                if( null != act ) {
                	Data.getData().setCurrentPage(-1);
                    Data.getData().setLastAccount(act.name);
                    Data.getData().setSelectedAccount(act.name);
                    MainActivity.controller.saveLastAccount();
                    accountsAdapter.notifyDataSetChanged();
                    Accounts.notifyChange();
                    setActionBarBranding();
                }                
            }
        });
           
        controller.getAccounts();
    }

    /**
     * Resolves every checked position to an Account before removing any, so each position is
     * looked up in the adapter's array as it stood when the rows were checked. Entries whose value
     * is false belong to rows that were unchecked, and they are skipped.
     */
    private void removeSelectedAccounts() {
        List<Account> accountstoRemove = new ArrayList<Account>();

        SparseBooleanArray sparseBooleanArray = listView.getCheckedItemPositions();
        Account account = null;
        for (int count = 0; count < sparseBooleanArray.size(); count++) {
        	Log.d(TAG, "removeAccount count: " + count );
            if (sparseBooleanArray.valueAt(count)) {
            	Log.d(TAG, "remove account position is true: " + count );
                int index = sparseBooleanArray.keyAt(count);
                account = (Account) listView.getItemAtPosition(index);
                accountstoRemove.add(account);
            }
        }
        for(Account _acct:accountstoRemove) {
        	removeAccount(_acct);
        }
        // Re-reads the accounts from AccountManager. Removal there runs asynchronously, so the
        // adapter's account update listener refreshes the list again once it completes.
        accountsAdapter.notifyDataSetChanged();
    }

    private void removeAccount(Account actToRemove ) {
        // The count is taken before the removal so the PIN check at the end can tell whether this
        // was the last account. With 1 account, 1-1 = 0 < 1 and the PIN is reset; with 2 accounts,
        // nothing changes.
        int accountCount = Data.getData().getAccounts().getAccounts().size();
        Data.getData().getAccounts().getAccounts().remove(actToRemove);
        Data.getData().setCurrentPage(-1);
        if (Data.getData().getCurrentAccount() != null) {
        	// Select another account and store it as the last account
        	Account anotherAccount = null;
            // A replacement is chosen only when the removed account is the current one and more
            // than one entry remains in the model list. The first entry with a different name
            // becomes both the last and the selected account and is saved.
            if (Data.getData().getCurrentAccount().getAccount().name.equals(actToRemove.name) && Data.getData().getAccounts().getAccounts().size() > 1) {

                
                for( com.raltarex.mobileaccessforandroid.model.Account act: Data.getData().getAccounts().getAccounts() ) {
                	if( !act.getAccount().name.equals(actToRemove.name)) {
                		anotherAccount = act.getAccount();
                		break;
                	}
                }

                if( null != anotherAccount ) {
                	Data.getData().setLastAccount(anotherAccount.name);
                    Data.getData().setSelectedAccount(anotherAccount.name);
                    MainActivity.controller.saveLastAccount();
                }
            }
        }
        AccountManager manager = AccountManager.get(this);
        // With no callback and no handler, the outcome of the removal is not observed here.
        manager.removeAccount(actToRemove, null, null);
        
        // Drops the controller's stored pages for this account name.
        MainActivity.controller.clearPages(actToRemove.name);
        
        //if number of accounts goes down to 0 then no PIN should be needed to be set
        if(accountCount-1 < 1) {
            //reset the PIN since no account is present
            PinCodeManager.getInstance().getCurrentAppLock().setPinCode(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on each return, since accounts may have been added or removed while another
        // screen, such as the add-account flow, was in front.
        accountsAdapter.notifyDataSetChanged();
        setActionBarBranding();
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter from AccountManager updates and the handler from Accounts, matching
        // the registrations made in onCreate.
        accountsAdapter.onDestroy();
        Accounts.removeChangeHandler(accountsChangeHandler);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Log.i(TAG, "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.accounts, menu);
        // Removes any color filter from each action bar icon, so every icon shows its own colors.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getIcon() != null) {
                menu.getItem(i).getIcon().setColorFilter(null);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.i(TAG, "onOptionsItemSelected");

        if (item.getItemId() == R.id.add_account) {

            addAccount();
            return true;
        }
        
        // Any other item is handled by the base activity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A referrer URL stored in the default preferences is used only once: it is removed with a
     * synchronous commit and forwarded as the provider_url option. Because
     * AccountManager.addAccount is given this activity, the authenticator's sign-in screen is
     * launched from here. The new account then reaches the list through the adapter's account
     * update listener.
     */
    @SuppressLint("InlinedApi")
    private void addAccount() {
    	Data.getData().setCurrentPage(-1);
        Bundle options = new Bundle();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String url = sharedPrefs.getString("referrer", null);
        if (url != null) {
            // A stored referrer URL is passed on as the provider URL.
            // Clear the field in the preferences
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.remove("referrer");
            edit.commit();
            options.putString("provider_url", url);
            Log.i(TAG, "createNewAccount invoked for referrer: " + url);
        } else {
            Log.i(TAG, "createNewAccount invoked");
        }
        AccountManager mgr = AccountManager.get(this);
        mgr.addAccount("com.raltarex.mobileaccess.oauth", "ma_oauth2_access_token", null, options, this, /* callback= */null, /* handler= */null);
    }

    private class AccountsChangeHandler implements ChangeHandler {
        @Override
        public void onChange() {
            // Invalidates first, then calls the adapter's overridden notifyDataSetChanged, which
            // re-reads the accounts from AccountManager before the list redraws.
            accountsAdapter.notifyDataSetInvalidated();
            accountsAdapter.notifyDataSetChanged();
        }
    }
}
