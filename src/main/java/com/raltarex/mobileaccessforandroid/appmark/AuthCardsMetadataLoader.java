/*
 * Supplies the current account's auth cards and downloads them only when the account holds none
 * yet. It builds a comma-separated list of client types, gets an access token synchronously and
 * requests JSON card metadata with a bearer header. The response is parsed into AuthCards, sorted
 * and stored on the account. Failures are logged, and the loader returns whatever the account then
 * holds.
 */
package com.raltarex.mobileaccessforandroid.appmark;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.auth.MAAuthenticator;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Application;
import com.raltarex.mobileaccessforandroid.model.AuthCard;
import com.raltarex.mobileaccessforandroid.model.AuthCards;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.utils.JsonUtils;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class AuthCardsMetadataLoader extends AsyncTaskLoader<AuthCards> {

    public static final String TAG = "AuthCardMetaData";

    /**
     * Each entry pairs the type string sent to the server with whether it may be requested at all.
     */
    public enum USER_AGENT {
        android_googlechrome("android~googlechrome", true),
        android_internal("android~internal", true),
        android_native("android~native-app", true),
        android_userchoice("android~user-choice", true),

        iOS_safari("iOS~safari", true),
        iOS_googlechrome("iOS~googlechrome", true),
        iOS_internal("iOS~internal", true),
        iOS_native("iOS~native-app", false),

        desktop_browser("desktop~browser", false);

        private String userAgent;
        private boolean query;

        USER_AGENT(String s, boolean query) {
            userAgent = s;
            this.query = query;
        }

        @Override
        public String toString() {
            return userAgent;
        }

        public boolean shouldQuery() {
            return query;
        }

        /**
         * Needs an exact match; an unknown value, or null, throws IllegalArgumentException.
         */
        public static USER_AGENT parse(String s) {
            for (USER_AGENT o : values()) {
                if (o.userAgent.equals(s)) {
                    return o;
                }
            }
            throw new IllegalArgumentException();
        }

    }

    public AuthCardsMetadataLoader(Context context) {
        super(context);
    }

    @Override
    public AuthCards loadInBackground() {
        Log.d("AuthCardsMetadataLoader", "loadInBackground called");
        Account acct = Data.getData().getCurrentAccount();
        if (acct == null) {
            // No current account yields a null result.
            return null;
        }
        // If we already have loaded them
        if (acct.getCards().getCards().size() > 0) {
            return acct.getCards();
        }

        // Android types are requested when the application's name values contain
        // UseAndroidAppmarks or the account reports isNam; no application means iOS types.
        boolean queryAndroid;
        Application app = acct.getApplication();
        if (app == null) {
            queryAndroid = false;
        } else if (
                acct.getApplication().getNameValues().containsKey("UseAndroidAppmarks") ||
                        acct.isNam()) {
            queryAndroid = true;
        } else {
            queryAndroid = false;
        }

        try {
            StringBuilder types = new StringBuilder();
            for (USER_AGENT val : USER_AGENT.values()) {
                if (val.shouldQuery()) {
                    // && binds tighter than ||. With queryAndroid the list is the four android
                    // entries; otherwise it is iOS~safari,iOS~googlechrome,iOS~internal, since
                    // iOS~native-app has its query flag off.
                    if (queryAndroid &&
                            val.toString().startsWith("android") ||
                            !queryAndroid &&
                                    val.toString().startsWith("iOS")) {
                        if (types.length() > 0) {
                            types.append(',');
                        }
                        types.append(val);
                    }
                }
            }

            Log.d("AuthCardsMetadataLoader", types.toString());

            String authcardsUrl = acct.getAuthCardsMetadataUrl(types.toString());
            // The account holds no cards here, so they are requested even when a cached
            // response exists; the request carries a token either way.
            String token = MAAuthenticator.getAccessTokenBlocking(getContext(),
                    acct.getAccount().name);
            Log.i("AuthCardsMetadataLoader", "token:" + Utils.cleanToken(token));
            // Without a token no request is made, and the account's empty list is returned.
            if (token != null) {
                acct.setCards(parseCardsMetadata(authcardsUrl, token, acct));
            }
        } catch (Exception e) {
            Log.e("AuthCardsMetadataLoader", "Error parsing metadata", e);
        }
        return acct.getCards();
    }


    @Override
    protected void onStartLoading() {
        // A load is forced on every start, but loadInBackground returns at once when cards are
        // already present.
        forceLoad();
    }

    /**
     * Parse the Cards metadata
     *
     * @throws java.io.IOException
     * @throws org.xmlpull.v1.XmlPullParserException
     */
    private AuthCards parseCardsMetadata(String authCardUrl,
                                         String token,
                                         Account acct)
            throws IOException, XmlPullParserException {
        // Throwable is caught, so a failed fetch or parse still returns this object, sorted, with
        // whatever was read.
        AuthCards cards = new AuthCards();
        InputStream is = null;

        try {
            Log.d("AuthCardsMetadataLoader", "URL: " + authCardUrl);
            is = Utils.getUrlInputStream(
                    getContext(),
                    authCardUrl,
                    new String[]{"Accept: application/json", "Authorization:bearer " + token,
                            "Cache-Control: max-stale=" + 259200,
                            "User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth"},
                    false);
            JSONObject jCards = JsonUtils.getJsonObject(is);
            cards.read(getContext(), jCards, acct);
        } catch (Throwable e) {
            Log.e("AuthCardsMetadataLoader", e.getLocalizedMessage(), e);
        } finally {
            if (is != null) {
                // An IOException from closing propagates to loadInBackground's catch, and the
                // account's cards are left unchanged.
                is.close();
            }
        }

        cards.sort();
        for (AuthCard card : cards.getCards()) {
            Log.d("AuthCardsMetadataLoader", "card: " + card.getId());
        }
        return cards;
    }


}
