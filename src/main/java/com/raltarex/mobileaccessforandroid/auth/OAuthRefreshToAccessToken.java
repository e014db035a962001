/*
 * Refreshes an OAuth access token and keeps the account's tokens in AccountManager. This works
 * either as an AsyncTask that reports to a callback on the main thread, or through the static
 * refresh, which MAAuthenticator calls on its own thread. refresh resolves the end point from the
 * app's model account, posts the refresh token with the client credentials and passes the response
 * to storeTokens, which OAuthCodeToToken also uses after the first sign-in. TRANSPORT is one HTTP
 * transport shared by both token requests. Failures never escape: they are logged and turned into
 * an errorMessage extra by errorText.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.raltarex.mobileaccessforandroid.AsyncCallback;
import com.raltarex.mobileaccessforandroid.appmark.AccountMetadataLoader;
import com.raltarex.mobileaccessforandroid.https.GenericHostnameVerifier;
import com.raltarex.mobileaccessforandroid.https.GenericSSLSocketFactory;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.ErrorCondition;
import com.raltarex.mobileaccessforandroid.utils.Utils;

/**
 * Trades a refresh token for a new access token at the server's refresh end point and stores
 * the tokens on the account. The result intent carries authtoken and response_ok, or
 * errorMessage; both carry authAccount.
 */
public class OAuthRefreshToAccessToken extends AsyncTask<Void, Void, Intent> {

    private static final String TAG = OAuthRefreshToAccessToken.class.getSimpleName();

    /**
     * Built once per process and used by both token requests; its TLS sockets and host name checks
     * go through the app's Generic classes, which hand them to the platform defaults.
     */
    static final HttpTransport TRANSPORT = new NetHttpTransport.Builder()
            .setSslSocketFactory(new GenericSSLSocketFactory())
            .setHostnameVerifier(new GenericHostnameVerifier())
            .build();

    private Context context;
    private String providerUrl;
    private String refreshToken;
    private AsyncCallback<Intent> callback;

    public OAuthRefreshToAccessToken(Context context, Handler handler, String providerUrl, String refreshToken,
                                     boolean adding, boolean overwrite, AsyncCallback<Intent> callback) {
        this.context = context;
        this.providerUrl = providerUrl;
        this.refreshToken = refreshToken;
        this.callback = callback;
    }

    @Override
    protected Intent doInBackground(Void... params) {
        // Runs on the AsyncTask's background thread, where the network call blocks.
        return refresh(context, providerUrl, refreshToken);
    }

    @Override
    protected void onPostExecute(Intent result) {
        // Delivered on the main thread whether or not the refresh worked; the callback tells the
        // cases apart by response_ok or errorMessage.
        callback.onSuccess(result);
    }

    /**
     * The refresh itself, shared with MAAuthenticator; runs on the caller's thread.
     */
    static Intent refresh(Context context, String providerUrl, String refreshToken) {
        String accountName = Utils.urlToName(providerUrl);
        Intent result = new Intent();
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        try {
            // A missing refresh token goes through the same catch as a network failure, so the
            // caller gets an errorMessage rather than an exception.
            if (refreshToken == null) {
                throw new IllegalStateException("no refresh token for " + accountName);
            }
            // The end point comes from the model account, which modelAccount may first read from
            // the server when it is not loaded, so this step can make two network calls.
            TokenResponse response = new RefreshTokenRequest(TRANSPORT, GsonFactory.getDefaultInstance(),
                    new GenericUrl(modelAccount(context, accountName).getAccountRefreshEndPoint()), refreshToken)
                    .setClientAuthentication(new ClientParametersAuthentication(MAAccountActivity.ClientID, MAAccountActivity.ClientSecret))
                    .execute();
            // Tokens are stored before the result is filled in; if storing throws, the catch
            // reports an error even though the server answered.
            storeTokens(context, new Account(accountName, MAAccountActivity.accountType), response);
            result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, MAAccountActivity.accountType);
            result.putExtra(AccountManager.KEY_AUTHTOKEN, response.getAccessToken());
            result.putExtra(MAAccountActivity.ARG_RESPONSE_OK, true);
        } catch (Exception e) {
            Log.e(TAG, "refresh failed for " + accountName, e);
            result.putExtra("errorMessage", errorText(context, e));
        }
        return result;
    }

    /**
     * The app's model of the account: the loaded one, else one read from the server.
     */
    static com.raltarex.mobileaccessforandroid.model.Account modelAccount(Context context, String accountName) {
        com.raltarex.mobileaccessforandroid.model.Account account = Data.getData().getAccount(accountName);
        // Data's already loaded account is preferred; AccountMetadataLoader.createAccount is only
        // called when Data has none with this name.
        return account != null ? account : AccountMetadataLoader.createAccount(accountName, context);
    }

    /**
     * Stores the access token with its expiry, and the refresh token when the server sends a new one.
     */
    static void storeTokens(Context context, Account account, TokenResponse response) {
        AccountManager am = AccountManager.get(context);
        am.setAuthToken(account, MAAccountActivity.KEY_ACCESS_TOKEN, response.getAccessToken());
        // A response without expires_in counts as zero seconds, so the token is stored as already
        // expired and the next getAccessTokenBlocking refreshes again. For example, expires_in
        // 3600 at a current time of 1,000,000 ms stores 4,600,000.
        long expiresIn = response.getExpiresInSeconds() == null ? 0 : response.getExpiresInSeconds();
        am.setUserData(account, MAAccountActivity.KEY_ACCESS_TOKEN_VALID_TILL,
                String.valueOf(System.currentTimeMillis() + expiresIn * 1000));
        // A refresh response may omit the refresh token; in that case the one already stored is
        // kept.
        if (response.getRefreshToken() != null) {
            am.setAuthToken(account, MAAccountActivity.KEY_REFRESH_TOKEN, response.getRefreshToken());
        }
    }

    // never null: the callers tell a failure by its errorMessage
    static String errorText(Context context, Exception e) {
        // When ErrorHandler has no display text, the exception's toString is used instead.
        String text = new ErrorHandler(new ErrorCondition(e)).getDisplayText(context);
        return text != null ? text : e.toString();
    }
}
