/*
 * Connects the account metadata loader to the shared Data model. It supplies the loader under this
 * class's ID. When loading finishes, it mirrors the loaded accounts into the shared account list
 * and fires change notifications so listeners redraw.
 */
package com.raltarex.mobileaccessforandroid.controller;

import android.content.Context;
import android.content.Loader;

import com.raltarex.mobileaccessforandroid.appmark.AccountMetadataLoader;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Accounts;
import com.raltarex.mobileaccessforandroid.model.Data;

public class AccountLoaderCallbacks extends MAALoaderCallbacks<Accounts> {

    /**
     * Controller passes this same field to restartLoader, and onCreateLoader compares against it,
     * so both read one value.
     */
    public static int ACCOUNT_LOADER_ID = 0;
    private Context context;

    public AccountLoaderCallbacks(Context ctx) {
        context = ctx;
    }

    @Override
    public int getLoaderID() {
        return ACCOUNT_LOADER_ID;
    }

    @Override
    public Loader<Accounts> getLoader() {
        return new AccountMetadataLoader(context);
    }

    @Override
    public void finished(Loader<Accounts> loader, Accounts accounts) {
        // An empty result clears the shared list and notifies at once. The equality check below
        // then compares against the now-empty list.
        if (accounts.getAccounts().size() == 0) {
            Data.getData().getAccounts().getAccounts().clear();
            Accounts.notifyChange();
        }

        // Copies accounts one by one into the existing list instead of replacing the list object,
        // so anything holding that list sees the new contents. An unchanged result only fires the
        // per-account notification.
        if (!accounts.equals(Data.getData().getAccounts())) {
            Data.getData().getAccounts().getAccounts().clear();
            for (Account account : accounts.getAccounts()) {
                Data.getData().getAccounts().getAccounts().add(account);
            }
            Accounts.notifyChange();
        } else {
            Account.notifyChange();
        }
        if (Data.getData().isSelectShortcut()) {
            Accounts.notifyChange();
        }
    }

}
