/*
 * Supplies the auth-cards metadata loader under ID 1. When it finishes, it only fires the account
 * change notification; the loaded AuthCards value is not stored here.
 */
package com.raltarex.mobileaccessforandroid.controller;

import android.content.Context;
import android.content.Loader;

import com.raltarex.mobileaccessforandroid.appmark.AuthCardsMetadataLoader;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.AuthCards;

public class AuthCardsLoaderCallbacks extends MAALoaderCallbacks<AuthCards> {
    public static final int AUTHCARDS_LOADER_ID = 1;
    private Context context;


    public AuthCardsLoaderCallbacks(Context ctx) {
        context = ctx;
    }

    @Override
    public Loader<AuthCards> getLoader() {
        return new AuthCardsMetadataLoader(context);
    }

    @Override
    public void finished(Loader<AuthCards> loader, AuthCards entity) {
            // Runs on every finish whatever the entity is, including null.
            Account.notifyChange();
    }

    @Override
    public int getLoaderID() {
        return AUTHCARDS_LOADER_ID;
    }
}
