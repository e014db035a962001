/*
 * Background loader that builds a JSON string describing how to fill a login form for one auth
 * card. getFormValueInstance matches the card's connector id, or its "guid" name value, against
 * the cached form-fill metadata in Data. It takes the form template and endpoint from
 * desktop-browser domains and a login URL from android domains. It then fetches the user's saved
 * form values with a bearer token and serialises form, URLs and values into one Gson string.
 * loadInBackground returns that string, or null when no desktop domain matched, the fetch or
 * parsing failed, or closing the streams threw.
 */
package com.raltarex.mobileaccessforandroid.bsso;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.raltarex.mobileaccessforandroid.auth.MAAuthenticator;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.AuthCard;
import com.raltarex.mobileaccessforandroid.model.BSSOFormFillData;
import com.raltarex.mobileaccessforandroid.model.BSSOFormNameInstance;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicSSOUserDataLoader extends AsyncTaskLoader<String> {

    private static final String CLASS = "BasicSSOUserDataLoader";

    /**
     * Matched as substrings of a domain's platform value, so one domain can match both tags.
     */
    public static final String DESKTOP_TAG = "desktop_browser";
    public static final String ANDROID_TAG = "android";
    private Context context;
    private AuthCard card;

    public BasicSSOUserDataLoader(Context context, AuthCard card) {
        super(context);
        this.context = context;
        this.card = card;
    }

    @Override
    public void onCanceled(String data) {
        super.onCanceled(data);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    public String getFormValueInstance() throws IOException {
        InputStream myInputStream = null;
        BufferedReader reader = null;
        String formFillInstance = null;
        String endPointUrl = null;
        String loginUrl = null;
        try {
            Account account = (Data.getData().getCurrentAccount());
            ArrayList<BSSOFormFillData> bssoFormFillDataList = Data.getData().getFormfillData();

            String id = card.getId();
            // A "guid" name value overrides the card id as the connector id to match.
            if (card.getNameValues().containsKey("guid")) {
                id = card.getNameValues().get("guid");
            }

            BSSOFormNameInstance formNameInstance = null;

            // Data must already hold the form-fill metadata list; this method does not load it.
            for (BSSOFormFillData formFillData : bssoFormFillDataList) {
                int i = -1;
                List<BSSOFormFillData.Domain> domainList = formFillData.domain;

                // Collect the desktop browser form and the android login URL for the card's connector
                for (BSSOFormFillData.Domain domain : domainList) {
                    i++;
                    // When several desktop domains of the connector have a login path, each one
                    // overwrites the endpoint and instance, so the last one wins.
                    if (id.equals(formFillData.getConnectorId()) && domain.getPlatform().contains(DESKTOP_TAG)) {

                        if (i < domainList.size() && domain.getPaths().get("login") == null) {
                            // no login path for this domain, skip it
                            continue;
                        } else {
                            endPointUrl = domain.getScheme() + "://" + domain.getDomain() + "/" + domain.getPaths().get("login");
                            if (formNameInstance == null)
                                formNameInstance = new BSSOFormNameInstance();

                            // The instance key is the connector id and site joined by a slash,
                            // then Base64-encoded with the URL-safe alphabet.
                            String preflightUrl = id + "/" + domain.getSite();
                            formFillInstance = Base64.encodeToString(preflightUrl.getBytes(), Base64.URL_SAFE);
                            // Base64.encodeToString inserts line breaks unless told otherwise, so
                            // they are stripped to keep the value usable in a URL.
                            formFillInstance = formFillInstance.replace("\n", "").replace("\r", "");

                            JSONObject jsonforms = new JSONObject();
                            {
                                try {
                                    jsonforms.put("name", formFillData.formTemplate.getName());
                                    jsonforms.put("id", formFillData.formTemplate.getId());
                                    jsonforms.put("action", formFillData.formTemplate.getAction());
                                    formNameInstance.getInstance().setJsonForm(jsonforms.toString());
                                    // The stored endpoint is the card's own URL; the endPointUrl
                                    // built above serves only as the fallback login URL.
                                    formNameInstance.setEndPointUrl(card.getEndpointUrl());
                                } catch (JSONException e) {
                                    Log.e(CLASS, ": Failed to retrieve metadata", e);
                                    // Clearing the key skips the fetch and makes the method return
                                    // null, unless a later desktop domain sets it again.
                                    formFillInstance = null;
                                }
                            }
                        }
                    }

                    // Android domains need a login path; the last matching one sets the login URL.
                    if (id.equals(formFillData.getConnectorId()) && domain.getPlatform().contains(ANDROID_TAG)
                            && domain.getPaths().get("login") != null) {
                        if (formNameInstance == null)
                            formNameInstance = new BSSOFormNameInstance();
                        loginUrl = domain.getScheme() + "://" + domain.getDomain() + "/" + domain.getPaths().get("login");
                        formNameInstance.setLoginUrl(loginUrl);
                    }
                }
            }

            // Only a desktop match leads to a fetch, so an android-only match still returns null.
            if (formFillInstance != null) {
                String userInstance = null;
                int max_stale = 86400 * 3; // 3 days
                try {
                    if (formNameInstance.getLoginUrl() == null || formNameInstance.getLoginUrl().isEmpty()) formNameInstance.setLoginUrl(endPointUrl);

                    // A blocking token request, which is why this runs on the loader's background
                    // thread.
                    String authToken = MAAuthenticator.getAccessTokenBlocking(getContext(), account.getAccount().name);
                    String userDataRequestUrl = account.getBSSOUserDataMetadataUrl(formFillInstance);
                    String[] headers = new String[]{"Authorization: bearer " + authToken, "Cache-Control: max-stale=" + max_stale, "User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth"};
                    myInputStream = Utils.getUrlInputStream(context, userDataRequestUrl, headers, false);

                    reader = new BufferedReader(new InputStreamReader(myInputStream, "UTF-8"));
                    StringBuilder jsonBuilder = new StringBuilder();
                    String line;
                    // readLine drops line breaks, which does not affect parsing the joined JSON
                    // text.
                    while ((line = reader.readLine()) != null) {
                        jsonBuilder.append(line);
                    }
                    // A body that is not a JSON object throws here and the method returns null.
                    JSONObject jsonObject = new JSONObject(jsonBuilder.toString());
                    formNameInstance.getNamedValues().setJsonValues(jsonObject.toString());
                    userInstance = new Gson().toJson(formNameInstance).toString();
                } catch (Exception e) {
                    Log.e(CLASS, ": Error retrieving form instance", e);
                    userInstance = null;
                }
                return userInstance;
            }
        } finally {
            // Runs on every path, including the returns above; a close failure reaches
            // loadInBackground as IOException and turns the result into null.
            if (myInputStream != null)
                myInputStream.close();
            if (reader != null)
                reader.close();
        }
        return null;
    }

    @Override
    public String loadInBackground() {
        try {
            return getFormValueInstance();
        } catch (IOException e) {
            Log.e(CLASS, ": Error retrieving form instance", e);
            return null;
        }
    }


}
