/*
 * Serves as the entry point screens use to start data loads and to persist per-user settings. Each
 * get method restarts one loader through the hosting activity's LoaderManager, using a callbacks
 * object built once in the constructor; results arrive later in those callbacks. The other methods
 * move values between the default SharedPreferences and the shared Data model. They commit each
 * write right away and fire change notifications where views must redraw.
 */
package com.raltarex.mobileaccessforandroid.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Accounts;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.Pages;

public class Controller {

    SharedPreferences settings;
    /**
     * One editor is reused for every write, and each save or clear method commits it immediately.
     */
    SharedPreferences.Editor settingsEditor;
    private Context context;
    private BasicSSOMetadataLoaderCallbacks basicSSOMetadataLoaderCallbacks;
    private AuthCardsLoaderCallbacks authCardsLoaderCallbacks;
    private AccountLoaderCallbacks accountLoaderCallbacks;
    private DevicesLoaderCallbacks devicesLoaderCallbacks;

    /**
     * The context must be a FragmentActivity, because the get methods cast it to reach its
     * LoaderManager; any other context makes those calls throw ClassCastException.
     */
    public Controller(Context ctx) {
        context = ctx;
        accountLoaderCallbacks = new AccountLoaderCallbacks(context);
        authCardsLoaderCallbacks = new AuthCardsLoaderCallbacks(context);
        basicSSOMetadataLoaderCallbacks = new BasicSSOMetadataLoaderCallbacks(context);
        devicesLoaderCallbacks = new DevicesLoaderCallbacks(context);
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        settingsEditor = settings.edit();
    }

    /**
     * restartLoader discards any running load for this ID, so each call starts a fresh fetch even
     * if a load already finished.
     */
    public void getAccounts() {
        ((FragmentActivity) context).getLoaderManager().restartLoader(AccountLoaderCallbacks.ACCOUNT_LOADER_ID, null, accountLoaderCallbacks);
    }

    public void getAuthCards() {
        ((FragmentActivity) context).getLoaderManager().restartLoader(AuthCardsLoaderCallbacks.AUTHCARDS_LOADER_ID, null, authCardsLoaderCallbacks);
    }


    public void getBasicSSO() {
        ((FragmentActivity) context).getLoaderManager().restartLoader(BasicSSOMetadataLoaderCallbacks.BASICSSO_LOADER_ID, null, basicSSOMetadataLoaderCallbacks);
    }

    public void getDevices() {
        ((FragmentActivity) context).getLoaderManager().restartLoader(DevicesLoaderCallbacks.DEVICES_LOADER_ID, null, devicesLoaderCallbacks);
    }

    /**
     * Pages are stored per account under the name followed by "_pages", so account bob reads key
     * bob_pages. With nothing stored, parse receives null.
     */
    public void loadPages(Account account) {
        String accountName = "";
        if (account != null) {
            accountName = account.getAccount().name;
        }
        Data.getData().getPages().parse(settings.getString(accountName+"_pages", null));
        Pages.notifyChange();
    }

    public void savePages(Account account) {
        String accountName = "";
        if (account != null) {
            accountName = account.getAccount().name;
        }
        // Writes the same key that loadPages reads, so both must build it the same way.
        settingsEditor.putString(accountName + "_pages", Data.getData().getPages().toString());
        settingsEditor.commit();
    }

    public void clearPages(Account account) {
        String accountName = "";
        if (account != null) {
            accountName = account.getAccount().name;
        }
        clearPages(accountName);
    }

    /**
     * Removes only the stored value and notifies account-level listeners; the pages held in Data
     * are left as they are.
     */
    public void clearPages(String accountName) {
        settingsEditor.remove(accountName + "_pages");
        settingsEditor.commit();
        Accounts.notifyChange();
        Account.notifyChange();
    }

    public void loadLastAccount() {
        String lastAccount = settings.getString("account", null);
        Data.getData().setLastAccount(lastAccount);

    }

    public void saveLastAccount() {
        settingsEditor.putString("account", Data.getData().getLastAccount());
        settingsEditor.commit();

    }

    public void loadAccountAdded() {
        boolean bool = settings.getBoolean("accountAdded", false);
        Data.getData().setAccountAdded(bool);
    }

    public void saveAccountAdded() {
        settingsEditor.putBoolean("accountAdded", Data.getData().isAccountAdded());
        settingsEditor.commit();
    }
}
