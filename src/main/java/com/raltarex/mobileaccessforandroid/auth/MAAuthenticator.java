/*
 * Serves AccountManager requests for the app's OAuth accounts. addAccount always answers with an
 * intent for MAAccountActivity, and getAuthToken does too when it cannot produce a token; either
 * intent carries the caller's response object so that activity can answer the request itself.
 * Otherwise getAuthToken returns the stored access token, or a refreshed one, through
 * getAccessTokenBlocking. The access token, its expiry time and the refresh token live on the
 * account in AccountManager and are written by OAuthRefreshToAccessToken.storeTokens. Editing
 * properties and updating credentials throw, and no feature is ever reported as present.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raltarex.mobileaccessforandroid.utils.Utils;

/**
 * The authenticator of the com.raltarex.mobileaccess.oauth accounts: adding one starts
 * MAAccountActivity; an auth token is the stored access token, refreshed when it has expired.
 */
public class MAAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public MAAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // Returning KEY_INTENT rather than a result makes AccountManager start this activity; the
        // response extra lets the activity, through MAAccountAuthenicatorActivity, answer the
        // original caller when it finishes.
        Intent intent = new Intent(context, MAAccountActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(MAAccountActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
        // With null options neither extra is put; with options present, a missing overwrite key is
        // put as false, because getBoolean defaults to false.
        if (options != null) {
            intent.putExtra(MAAccountActivity.ARG_PROVIDER_URL, options.getString(MAAccountActivity.ARG_PROVIDER_URL));
            intent.putExtra(MAAccountActivity.ARG_OVERWRITE_EXISTING, options.getBoolean(MAAccountActivity.ARG_OVERWRITE_EXISTING));
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        Bundle bundle = new Bundle();
        // Runs the network refresh on this thread when the stored token has expired; null means
        // there was neither a valid stored token nor a successful refresh.
        String token = getAccessTokenBlocking(context, account.name);
        if (token != null) {
            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
            return bundle;
        }
        // no token to be had: sign in again
        Intent intent = new Intent(context, MAAccountActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(MAAccountActivity.ARG_ACCOUNT_NAME, account.name);
        intent.putExtra(MAAccountActivity.ARG_TOKEN_TYPE, authTokenType);
        // The current refresh token goes along to the sign-in activity; peekAuthToken gives null
        // when none is stored, so this extra may be null.
        intent.putExtra(MAAccountActivity.ARG_TOKEN,
                AccountManager.get(context).peekAuthToken(account, MAAccountActivity.KEY_REFRESH_TOKEN));
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    /**
     * The stored access token while it is valid, else a refreshed one; null when the refresh
     * fails. Blocks on the network, so it must not run on the main thread.
     */
    public static String getAccessTokenBlocking(Context context, String accountName) {
        AccountManager am = AccountManager.get(context);
        Account account = new Account(accountName, MAAccountActivity.accountType);
        String token = am.peekAuthToken(account, MAAccountActivity.KEY_ACCESS_TOKEN);
        String validUntil = am.getUserData(account, MAAccountActivity.KEY_ACCESS_TOKEN_VALID_TILL);
        // The expiry is milliseconds since the epoch kept as a string by storeTokens, and the
        // token is only returned while that time is strictly ahead of now. For example, a stored
        // 1000 with now at 999 returns the token, while now at 1000 refreshes. A missing token or
        // expiry also falls through to a refresh.
        if (token != null && validUntil != null && Long.parseLong(validUntil) > System.currentTimeMillis()) {
            return token;
        }
        // The provider URL is rebuilt from the account name. refresh catches its own failures and
        // reports them as errorMessage, so a failed refresh reaches this method as a null
        // authtoken extra, not as an exception.
        Intent result = OAuthRefreshToAccessToken.refresh(context, Utils.nameToUrl(accountName),
                am.peekAuthToken(account, MAAccountActivity.KEY_REFRESH_TOKEN));
        return result.getStringExtra(AccountManager.KEY_AUTHTOKEN);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type doubles as its label.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Answers false for every features list, so any requested feature counts as missing.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
