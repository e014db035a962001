/*
 * Checks the install-referrer path. A broadcast's referrer extra is URL-decoded and kept in
 * default shared preferences under referrer. MainActivity's first start passes that value to
 * AccountManager as the provider URL of a new account and removes it. The authenticator's
 * addAccount then carries the value into the registration intent. A value whose percent escape
 * cannot be decoded is dropped, and the app carries on.
 */
package com.raltarex.mobileaccessforandroid.auth;

import static com.raltarex.mobileaccessforandroid.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The install referrer names the server of the next account. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    @Test
    public void referrerIsStoredThenUsedOnce() {
        // a malformed escape is not stored, and the app goes on
        context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context().getPackageName()).putExtra("referrer", "localhost%3"));
        ShadowLooper.idleMainLooper();
        assertNull(PreferenceManager.getDefaultSharedPreferences(context()).getString("referrer", null));

        context().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(context().getPackageName()).putExtra("referrer", "localhost%3A8443"));
        ShadowLooper.idleMainLooper();
        assertEquals("localhost:8443", PreferenceManager.getDefaultSharedPreferences(context()).getString("referrer", null));

        // Starting MainActivity makes it ask AccountManager to add an account, and the shadow
        // keeps that request's options.
        Robolectric.buildActivity(MainActivity.class).setup();
        Bundle options = shadowOf(AccountManager.get(context())).getNextAddAccountOptions();
        assertEquals("localhost:8443", options.getString(MAAccountActivity.ARG_PROVIDER_URL));
        // The stored referrer is used up by this one request, so a later start would not reuse it.
        assertNull(PreferenceManager.getDefaultSharedPreferences(context()).getString("referrer", null));

        // A null response and a null auth-token type are passed here; only the options feed the
        // extra checked below.
        Intent register = new MAAuthenticator(context()).addAccount(null, MAAccountActivity.accountType, null, null, options)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals("localhost:8443", register.getStringExtra(MAAccountActivity.ARG_PROVIDER_URL));
    }
}
