/*
 * Exercises the account authenticator through Android's AccountManager under Robolectric.
 * addAccount must answer with an intent that opens MAAccountActivity carrying the caller's
 * options. getAccessTokenBlocking must return a stored token while its expiry lies ahead, refresh
 * it from the test server once the expiry has passed, and give null once the server has revoked
 * the refresh token. The refresh tests first register a real account against the test server, so
 * the stored tokens are ones that server accepts.
 */
package com.raltarex.mobileaccessforandroid.auth;

import static com.raltarex.mobileaccessforandroid.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import com.raltarex.mobileaccessforandroid.TestSupport;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/** The authenticator service's answers and the blocking access token. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    /**
     * Shared state is reset before each test, because the tests below add accounts, tokens and
     * user data to the process-wide AccountManager.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void addAccountAnswersIntentForRegistration() {
        // The response is rebuilt from a Parcel holding a fresh Binder. setDataPosition(0) rewinds
        // the parcel after the write; without it, createFromParcel would read from past the
        // binder.
        Parcel parcel = Parcel.obtain();
        parcel.writeStrongBinder(new Binder());
        parcel.setDataPosition(0);
        AccountAuthenticatorResponse response = AccountAuthenticatorResponse.CREATOR.createFromParcel(parcel);
        // The options use the plain keys provider_url and overwrite_user, and the assertions below
        // check that addAccount copies them into the extras ARG_PROVIDER_URL and
        // ARG_OVERWRITE_EXISTING.
        Bundle options = new Bundle();
        options.putString("provider_url", "localhost:8443");
        options.putBoolean("overwrite_user", true);

        Bundle answer = new MAAuthenticator(context()).addAccount(response, MAAccountActivity.accountType,
                MAAccountActivity.KEY_ACCESS_TOKEN, null, options);

        // addAccount answers with KEY_INTENT rather than an account, so the caller starts the
        // registration screen. The response object must travel in that intent so the screen can
        // report back.
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(MAAccountActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        assertTrue(intent.getBooleanExtra(MAAccountActivity.ARG_IS_ADDING_NEW_ACCOUNT, false));
        assertEquals("localhost:8443", intent.getStringExtra(MAAccountActivity.ARG_PROVIDER_URL));
        assertTrue(intent.getBooleanExtra(MAAccountActivity.ARG_OVERWRITE_EXISTING, false));
    }

    @Test
    public void validStoredTokenIsReturnedWithoutRequest() {
        AccountManager am = AccountManager.get(context());
        Account account = new Account("localhost:1", MAAccountActivity.accountType);
        am.addAccountExplicitly(account, null, null);
        am.setAuthToken(account, MAAccountActivity.KEY_ACCESS_TOKEN, "stored-token");
        // The expiry is user data holding epoch milliseconds as a decimal string. Here it is set
        // one minute ahead, so the stored token still counts as valid.
        am.setUserData(account, MAAccountActivity.KEY_ACCESS_TOKEN_VALID_TILL, String.valueOf(System.currentTimeMillis() + 60000));

        // nothing listens on port 1, so any request would fail
        assertEquals("stored-token", MAAuthenticator.getAccessTokenBlocking(context(), "localhost:1"));
    }

    @Test
    public void expiredTokenIsRefreshed() throws Exception {
        // registerAccount returns an intent whose account_name extra names the server the account
        // was registered against.
        String server = TestSupport.registerAccount().getStringExtra("account_name");
        AccountManager am = AccountManager.get(context());
        Account account = new Account(server, MAAccountActivity.accountType);
        String old = am.peekAuthToken(account, MAAccountActivity.KEY_ACCESS_TOKEN);
        // An expiry one millisecond in the past forces getAccessTokenBlocking onto its refresh
        // path.
        am.setUserData(account, MAAccountActivity.KEY_ACCESS_TOKEN_VALID_TILL, String.valueOf(System.currentTimeMillis() - 1));

        String fresh = MAAuthenticator.getAccessTokenBlocking(context(), server);

        assertNotNull(fresh);
        assertNotEquals(old, fresh);
        // The refreshed token and a future expiry must be written back to AccountManager, not only
        // returned to the caller.
        assertEquals(fresh, am.peekAuthToken(account, MAAccountActivity.KEY_ACCESS_TOKEN));
        assertTrue(Long.parseLong(am.getUserData(account, MAAccountActivity.KEY_ACCESS_TOKEN_VALID_TILL)) > System.currentTimeMillis());
        // Confirms that the refresh reached the server as a POST and was answered with 200.
        TestSupport.waitForRequest("POST /osp/a/t1/auth/oauth2/refresh -> 200");
        // With a null response, getAuthToken must find the freshly stored token and answer it
        // directly under KEY_AUTHTOKEN.
        Bundle answer = new MAAuthenticator(context()).getAuthToken(null, account, MAAccountActivity.KEY_ACCESS_TOKEN, null);
        assertEquals(fresh, answer.getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void revokedRefreshTokenGivesNullAndSignInIntent() throws Exception {
        String server = TestSupport.registerAccount().getStringExtra("account_name");
        AccountManager am = AccountManager.get(context());
        Account account = new Account(server, MAAccountActivity.accountType);
        // Deleting this device's revocation target on the server, authorised by the current access
        // token, revokes the refresh token, so the refresh attempt that follows fails.
        HttpURLConnection delete = (HttpURLConnection) new URL(TestSupport.serverUrl()
                + "/osp/a/t1/auth/oauth2/deletemyrevocationtargets?authSourceId=IDVAuthSource&revocationTargetId="
                + Utils.getDeviceID(context())).openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", "bearer " + am.peekAuthToken(account, MAAccountActivity.KEY_ACCESS_TOKEN));
        assertEquals(200, delete.getResponseCode());
        // An expiry of "0" lies far in the past, so the next call must try a refresh, which the
        // server now refuses.
        am.setUserData(account, MAAccountActivity.KEY_ACCESS_TOKEN_VALID_TILL, "0");

        assertNull(MAAuthenticator.getAccessTokenBlocking(context(), server));

        // When no token can be had, getAuthToken answers with a sign-in intent instead of a token.
        // The intent carries the account name and the stored refresh token.
        Bundle answer = new MAAuthenticator(context()).getAuthToken(null, account, MAAccountActivity.KEY_ACCESS_TOKEN, null);
        Intent signIn = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(MAAccountActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(server, signIn.getStringExtra(MAAccountActivity.ARG_ACCOUNT_NAME));
        assertEquals(am.peekAuthToken(account, MAAccountActivity.KEY_REFRESH_TOKEN), signIn.getStringExtra(MAAccountActivity.ARG_TOKEN));
    }
}
