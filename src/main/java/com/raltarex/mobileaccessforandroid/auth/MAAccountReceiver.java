/*
 * Reads the "referrer" string extra from a broadcast, URL-decodes it as UTF-8 and saves it under
 * "referrer" in the default shared preferences, replacing any earlier value. If the extra is
 * missing, the referral is only logged. A malformed percent escape throws
 * IllegalArgumentException, which is caught and logged, so nothing is stored.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MAAccountReceiver extends BroadcastReceiver {
    public static final String REFERRER  = "referrer";
    static final String TAG = "MAAccountReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        String ref = intent.getStringExtra(REFERRER);
        Log.d(TAG, "Got referral: " + ref);
        if (ref != null) {
            try {
                // URLDecoder also turns '+' into a space, so "a+b%21" is stored as "a b!".
                String referrer = URLDecoder.decode(ref, "UTF-8");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                        context).edit();
                editor.putString(REFERRER, referrer);
                editor.commit();
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                Log.e(TAG, "failed to decode", e);

            }
        }
    }

}
