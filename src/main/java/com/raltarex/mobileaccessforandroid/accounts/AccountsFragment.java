/*
 * Shows the same account list inside a Fragment, without selection or click handling. onCreateView
 * creates a static Controller and AccountsAdapter, registers a change handler with Accounts, and
 * asks the controller to load the accounts. onDestroyView removes the handler again.
 */
package com.raltarex.mobileaccessforandroid.accounts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.controller.Controller;
import com.raltarex.mobileaccessforandroid.model.Accounts;
import com.raltarex.mobileaccessforandroid.model.ChangeHandler;

public class AccountsFragment extends Fragment {

    public static final String TAG = "AccountsActivity";
    /**
     * Static and shared across instances; the change handler refreshes whichever adapter the
     * latest onCreateView assigned.
     */
    public static AccountsAdapter accountsAdapter;
    public static Controller controller;
    private final ChangeHandler accountsChangeHandler = new AccountsChangeHandler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        controller = new Controller(getActivity());
        View rootView = inflater.inflate(R.layout.accounts_fragment, container, false);

        super.onCreate(savedInstanceState);

        accountsAdapter = new AccountsAdapter(getActivity());
        // Registered on every view creation and removed in onDestroyView.
        Accounts.addChangeHandler(accountsChangeHandler);
      
        
        ListView listView = (ListView) rootView.findViewById(R.id.container);
        listView.setAdapter(accountsAdapter);
           
            
        controller.getAccounts();
       
        return rootView;
    }

    @Override
    public void onDestroyView() {
        Accounts.removeChangeHandler(accountsChangeHandler);
        super.onDestroyView();
    }

    private class AccountsChangeHandler implements ChangeHandler {
        @Override
        public void onChange() {
            // Invalidating and then calling the adapter's notifyDataSetChanged re-reads the
            // accounts from AccountManager before the list redraws.
            accountsAdapter.notifyDataSetInvalidated();
            accountsAdapter.notifyDataSetChanged();
        }
    }
}
