/*
 * Loads every device account of one fixed account type on a background thread and wraps each in
 * the app's own Account model, together with application metadata fetched from a URL and parsed as
 * JSON. loadInBackground asks AccountManager for the accounts and passes each one to
 * createAccount. createAccount calls parseApplicationMetadata and records any failure as an
 * ErrorCondition on that account, so one bad account does not drop the others. onStartLoading
 * forces a new load every time the loader starts.
 */
package com.raltarex.mobileaccessforandroid.appmark;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.model.Accounts;
import com.raltarex.mobileaccessforandroid.model.Application;
import com.raltarex.mobileaccessforandroid.model.ErrorCondition;
import com.raltarex.mobileaccessforandroid.utils.JsonUtils;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class AccountMetadataLoader extends AsyncTaskLoader<Accounts> {

	@Override
	public Accounts loadInBackground() {
		Log.d("AccountMetadataLoader", "loadInBackground called");
		Accounts allAccounts = new Accounts();
		try {
			AccountManager accountManager = AccountManager.get(getContext());
			Account[] accounts = accountManager.getAccountsByType("com.raltarex.mobileaccess.oauth");

			for (Account acc : accounts) {
				com.raltarex.mobileaccessforandroid.model.Account appmarkAcc = createAccount(acc, getContext());
				allAccounts.getAccounts().add(appmarkAcc);
			}
			
			if (accounts.length == 0) {
				Log.e("AccountMetadataLoader", "No accounts found, metadata not loaded");
			}
		} catch (Exception e) {
			Log.e("AccountMetadataLoader", "Error parsing metadata", e);
		}

		return allAccounts;
	}

	public AccountMetadataLoader(Context context) {
		super(context);
	}

	@Override
	public void onCanceled(Accounts data) {
		super.onCanceled(data);
	}

    @Override
    protected void onStartLoading() {
        forceLoad();
    }


	/**
	 * Uses the same account type string as loadInBackground, so an account built from a name
	 * matches the ones the loader finds.
	 */
	public static com.raltarex.mobileaccessforandroid.model.Account createAccount(String accountName, Context context) {
		Account acc = new Account(accountName, "com.raltarex.mobileaccess.oauth");
		return createAccount(acc, context);
	}
	
	public static com.raltarex.mobileaccessforandroid.model.Account createAccount(Account acc, Context context) {
		com.raltarex.mobileaccessforandroid.model.Account appmarkAcc = new com.raltarex.mobileaccessforandroid.model.Account();
		appmarkAcc.setAccount(acc);
		appmarkAcc.setError(null);
		Utils.setAccountIsNAM(appmarkAcc, context);
		try {
			Application app = parseApplicationMetadata(appmarkAcc.getAccountMetadataUrl(), context);
			appmarkAcc.setApplication(app);
		} catch (Exception e) {
			Log.e("AccountMetadataLoader", "Error parsing metadata for: " + acc.name, e);
			appmarkAcc.setError(new ErrorCondition("Error parsing metadata ", e, ErrorCondition.REMEDY.REFRESH));
		}
		return appmarkAcc;
	}
	public static Application parseApplicationMetadata(String metaUrl, Context context) throws IOException,
			XmlPullParserException {
		Application application = new Application();
		InputStream is = null;
		try {
			Log.d("AccountMetadataLoader", "URL: " + metaUrl);
			// three days, in seconds
			final int maxStale = 60 * 60 * 24 * 3;
			is = Utils.getUrlInputStream(context, metaUrl, new String[] {"Cache-Control: max-stale=" + maxStale, "User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth"}, true);

			// A JSONException from reading the body is rethrown as an IOException, so callers only
			// see the declared exception types.
			application.read(context, JsonUtils.getJsonObject(is));

		} catch (JSONException tr) {
			Log.e("AccountMetadataLoader", "Error parsing account json data", tr);
			// createAccount records it on the account
			throw new IOException("Error parsing account json data", tr);
		} finally {
			// The stream is closed on both success and failure; close can itself throw an
			// IOException, which propagates.
			if (is != null) {
				is.close();
			}
		}

		return application;
	}

}
