/*
 * Sends an HTTP DELETE for one device URL in the background, then refreshes the UI. doInBackground
 * takes the URL as its first parameter and fetches an access token for the account only when the
 * response cache has no entry. It then opens the request and closes the stream, returning 0 on
 * success and 1 on any exception. onPostExecute always notifies device listeners; on success it
 * also clears the current account's cards and notifies account listeners.
 */
package com.raltarex.mobileaccessforandroid.devices;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.auth.MAAuthenticator;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.Devices;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.CacheResponse;
import java.net.URI;

public class DeviceDeleteTask extends AsyncTask<String, Integer, Integer> {
    private Context context;
    private Account account;

    public DeviceDeleteTask(Context context, Account account) {
        this.context = context;
        this.account = account;
    }

    @Override
    protected Integer doInBackground(String ... params) {
        InputStream is = null;
        try {

            HttpResponseCache cache = HttpResponseCache.getInstalled();
            URI uri = new URI(params[0]);
            CacheResponse cachedResponse = cache.get(uri, "DELETE", null);
            String token = null;
            if (cachedResponse == null) {
                token =  MAAuthenticator.getAccessTokenBlocking(context, account.getAccount().name);
                Log.i("DevicesLoader", "token:" + Utils.cleanToken(token));
            }

            Log.d("DevicesLoader",  "URL: " + params[0]);

            is = Utils.getUrlInputStream(context, params[0], "DELETE", new String[]{"Authorization:bearer "+token,
                    "Cache-Control: max-stale="+259200,
                   "content-Type:application/xml",
                    "User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth" },false);


        } catch (Exception e) {
            // Failures, including token lookup, are logged and give 1.
            Log.e("DeviceDeleteTask", "Error calling url", e);
            return 1;
        } finally {
            // Only whether the stream opened matters; its body is never read.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // Ignore;
                }
            }
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread whatever the result, so the device list is redrawn even after a
        // failed delete.
        Devices.notifyChange();
        if (result != 0)
            return;
        // Cards of the current account are dropped after a successful delete.
        Data.getData().getCurrentAccount().getCards().getCards().clear();
        Account.notifyChange();
    }
}
