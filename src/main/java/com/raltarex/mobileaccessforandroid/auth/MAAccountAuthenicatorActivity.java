package com.raltarex.mobileaccessforandroid.auth;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.raltarex.mobileaccessforandroid.BaseActivity;

/**
 * Base for activities that the authenticator starts: keeps the AccountManager response from the
 * starting intent and answers it when the activity finishes.
 */
public class MAAccountAuthenicatorActivity extends BaseActivity {

    private AccountAuthenticatorResponse accountAuthenticatorResponse;
    private Bundle resultBundle;

    /**
     * The result handed to AccountManager on finish; null answers the request as canceled.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the activity was started other than through AccountManager; finish then
        // answers nobody.
        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (accountAuthenticatorResponse != null) {
            // Tells AccountManager that the request goes on in this activity, so it waits for the
            // onResult or onError call in finish.
            accountAuthenticatorResponse.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so that a second call to finish does not answer the same request again.
            accountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
