/*
 * Fetches the current account's device list over HTTP in the background and parses the XML reply
 * into a Devices object. loadInBackground gets a blocking access token for the account.
 * parseDevices then opens the account's revocation URL with bearer and cache headers and reads the
 * parsed XML into a fresh Devices. The method returns null when there is no current account, and
 * an empty Devices when anything in the fetch throws.
 */
package com.raltarex.mobileaccessforandroid.devices;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.auth.MAAuthenticator;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.Devices;
import com.raltarex.mobileaccessforandroid.utils.Utils;
import com.raltarex.mobileaccessforandroid.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class DevicesLoader extends AsyncTaskLoader<Devices> {

    public DevicesLoader(Context context) {
        super(context);
    }


    @Override
    public Devices loadInBackground() {
        Devices devices  = null;
        Log.d("DevicesLoader", "loadInBackground called");
        Account account = Data.getData().getCurrentAccount();

        if (account == null) {
            return null;
        }
        // Set before the try block so that any failure inside it still returns an empty Devices
        // rather than null.
        devices =  new Devices();


        try {
            String revocationUrl = account.getRevocationUrl();

            // A token is fetched even with a cached response, which may be too stale to use, so
            // that a request to the server is never sent with "bearer null".
            String token =  MAAuthenticator.getAccessTokenBlocking(getContext(), account.getAccount().name);
            Log.i("DevicesLoader",  "token:" + Utils.cleanToken(token));

            devices = parseDevices(revocationUrl, token);

        } catch (Exception e) {
            Log.e("AuthCardsMetadataLoader", "Error parsing metadata", e);
        }
        return devices;
    }

    @Override
    public void onCanceled(Devices data) {
        super.onCanceled(data);
    }

    @Override
    protected void onStartLoading() {
        // This loader keeps no previous result, so every start triggers a new fetch.
        forceLoad();
    }

    private Devices parseDevices(String url, String token) throws IOException, XmlPullParserException {

        Devices devices = new Devices();

        InputStream inputStream = null;
        try {

            Log.d("DevicesLoader",  "URL: " + url);

            inputStream = Utils.getUrlInputStream(getContext(), url,
                    new String[]{"Authorization:bearer " + token,
                            "Cache-Control: max-stale=" + 259200,
                            "User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth"
                    }, false);

            devices.read(XmlUtils.getParser(inputStream));
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return devices;

    }

}
