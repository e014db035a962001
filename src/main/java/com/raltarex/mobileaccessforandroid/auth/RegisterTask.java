/*
 * Runs account setup off the main thread and reports the resulting account model through an
 * AsyncCallback. In doInBackground, an existing Android account with overwrite set is first
 * recreated through MainActivity.createNewAccount. The account is then looked up by name in the
 * shared Data store, and AccountMetadataLoader creates it when it is absent. On the main thread,
 * onPostExecute calls onSuccess with a non-null result and onError(-1, null) otherwise.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.AsyncCallback;
import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.appmark.AccountMetadataLoader;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Data;

public class RegisterTask extends AsyncTask<Void, Void, Account> {
	// Server name.
	String accountName;

	private Context context;

	// Flag whether to add new account or edit existing one.
	boolean adding;

	// Flag whether to overwrite existing account or not.
	boolean overwrite;

	// Flag whether to add server certificate or not.
	boolean addCert;

	// Existing or new account.
	android.accounts.Account account;

	// for DEBUG
	private String TAG = RegisterTask.class.getSimpleName();

	private AsyncCallback<Account> callBack;

	/**
	 * callBack must be non-null, since onPostExecute calls it without a check.
	 */
	public RegisterTask(Context context, String accountname, boolean adding, boolean overwrite, boolean addCert, android.accounts.Account account, AsyncCallback<Account> callBack) {
		Log.d(TAG, "RegisterTask is called");

		this.context = context;
		this.accountName = accountname;
		this.adding = adding;
		this.overwrite = overwrite;
		this.addCert = addCert;
		this.account = account;
		this.callBack = callBack;
	}

	@Override
	protected Account doInBackground(Void... params) {
		// Needs both a non-null account and overwrite; a null account skips this step even when
		// overwrite is set.
		if (account != null && overwrite) {
			MainActivity.createNewAccount(context, true, accountName);
		}
		// An account already known to Data is returned without reloading its metadata.
		Account currentAccount = Data.getData().getAccount(accountName);
		if (currentAccount == null) {
			currentAccount = AccountMetadataLoader.createAccount(accountName, context);
			return currentAccount;
		} else {
			return currentAccount;
		}
	}

	@Override
	protected void onPostExecute(Account result) {
		if (null != result) {
			callBack.onSuccess(result);
		} else {
			callBack.onError(-1, null);
		}
	}
}
