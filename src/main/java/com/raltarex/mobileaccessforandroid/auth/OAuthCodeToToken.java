/*
 * Runs the second step of the authorization-code sign-in on a background thread. doInBackground
 * posts the code with the client credentials and this device's id and name, creates the Android
 * account and stores the returned tokens on it through OAuthRefreshToAccessToken. The result
 * intent always carries the account name, provider URL and token type. On success it adds the
 * AccountManager keys, the access token and response_ok; on failure it adds an errorMessage.
 * onPostExecute hands the intent to the callback on the main thread either way, so callers tell
 * the outcome by its extras.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.raltarex.mobileaccessforandroid.AsyncCallback;
import com.raltarex.mobileaccessforandroid.utils.Utils;

/**
 * Exchanges the authorization code from the grant page for tokens, naming this device so the
 * server can list it, and adds or updates the Android account that holds them.
 */
public class OAuthCodeToToken extends AsyncTask<Void, Void, Intent> {

    private static final String TAG = OAuthCodeToToken.class.getSimpleName();

    private Context context;
    private String providerUrl;
    private String authCode;
    private boolean adding;
    private AsyncCallback<Intent> callback;

    public OAuthCodeToToken(Context context, String providerUrl, String authCode, boolean adding, boolean overwrite,
                            AsyncCallback<Intent> callback) {
        this.context = context;
        this.providerUrl = providerUrl;
        this.authCode = authCode;
        this.adding = adding;
        this.callback = callback;
    }

    @Override
    protected Intent doInBackground(Void... params) {
        // The name derived from the provider URL keys both the model account that supplies the end
        // point and the Android account the tokens go on.
        String accountName = Utils.urlToName(providerUrl);
        Intent result = new Intent();
        result.putExtra(MAAccountActivity.ARG_ACCOUNT_NAME, accountName);
        result.putExtra(MAAccountActivity.ARG_PROVIDER_URL, providerUrl);
        result.putExtra(MAAccountActivity.ARG_TOKEN_TYPE, MAAccountActivity.KEY_ACCESS_TOKEN);
        try {
            // OAuth requires the redirect URI to match the one used to obtain the code. deviceId
            // and deviceName are set on the request, so they are sent along with the grant
            // parameters.
            TokenResponse response = new AuthorizationCodeTokenRequest(OAuthRefreshToAccessToken.TRANSPORT,
                    GsonFactory.getDefaultInstance(),
                    new GenericUrl(OAuthRefreshToAccessToken.modelAccount(context, accountName).getAccountAuthCodeResolveEndPoint()),
                    authCode)
                    .setRedirectUri(MAAccountActivity.redirFragment)
                    .setClientAuthentication(new ClientParametersAuthentication(MAAccountActivity.ClientID, MAAccountActivity.ClientSecret))
                    .set("deviceId", Utils.getDeviceID(context))
                    .set("deviceName", Utils.getDeviceName(context))
                    .execute();
            Account account = new Account(accountName, MAAccountActivity.accountType);
            // addAccountExplicitly returns false and adds nothing when an account with this name
            // and type already exists; the return value is ignored, so a repeat sign-in just
            // overwrites the stored tokens.
            AccountManager.get(context).addAccountExplicitly(account, null, null);
            OAuthRefreshToAccessToken.storeTokens(context, account, response);
            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
            result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, MAAccountActivity.accountType);
            result.putExtra(AccountManager.KEY_AUTHTOKEN, response.getAccessToken());
            // Echoes the constructor's adding flag back to whoever receives the result.
            result.putExtra(MAAccountActivity.ARG_IS_ADDING_NEW_ACCOUNT, adding);
            result.putExtra(MAAccountActivity.ARG_RESPONSE_OK, true);
        } catch (Exception e) {
            Log.e(TAG, "code exchange failed for " + accountName, e);
            // errorText gives a non-null message, so this extra marks the failure, and response_ok
            // stays absent.
            result.putExtra("errorMessage", OAuthRefreshToAccessToken.errorText(context, e));
        }
        return result;
    }

    @Override
    protected void onPostExecute(Intent result) {
        // Also called after a failure: onSuccess here only means the task ran to its end.
        callback.onSuccess(result);
    }
}
