/*
 * Holds one server application's settings as a flat string map, loaded from a JSON or an XML
 * configuration document. Each read walks the Application entries, copies name-value pairs into
 * the nameValues map and downloads the branding image when a URL for it is present. The JSON read
 * takes data only from the entry whose id equals a fixed literal, while the XML read collects
 * every entry and clears the map unless its id matches that literal. Typed getters then turn map
 * entries into colours, a PIN timeout, a flag and a display name, falling back to built-in
 * defaults when a key is missing or unparsable. Account reads the endpoint override keys declared
 * here.
 */
package com.raltarex.mobileaccessforandroid.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.utils.Utils;
import com.raltarex.mobileaccessforandroid.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Application {

    /**
     * Every setting is kept as a string, including numbers and booleans, and getters parse on
     * demand. Read methods add to it without clearing it first, so a second read on the same
     * object merges with what is already there, later keys overwriting earlier ones.
     */
    private HashMap<String, String> nameValues = new HashMap<String, String>();
    /**
     * Set only by a read that finds brandingProductImage, or by the setter; stays null when the
     * download or decode fails.
     */
    private Bitmap brandingProductImage;
      
    /**
     * JSON_TAG and TAG also serve as the log tags in the read methods.
     */
    public static final String JSON_TAG = "Application";
    public static final String JSON_TAG_ROOT = "IDP";
    public static final String JSON_TAG_NAMEDVALUESETS = "NamedValueSets";
    public static final String JSON_TAG_NAMEDVALUES = "NamedValues";
    public static final String JSON_TAG_NAMEDVALUE = "NamedValue";
    public static final String TAG_ROOT = "IDP";
    public static final String TAG = "Application";
    public static final String TAG_NAMEDVALUES = "NamedValues";
    public static final String TAG_NAMEDVALUE = "NamedValue";
    public static final String BRANDING_PRODUCT_IMAGE = "brandingProductImage";
    public static final String BRANDING_COLOR1 = "brandingColor1";
    public static final String BRANDING_COLOR2 = "brandingColor2";
    public static final String BRANDING_TEXT_COLOR = "brandingTextColor";
    public static final String BRANDING_TAB_COLOR1 = "brandingTabColor1";
    public static final String BRANDING_TAB_COLOR2 = "brandingTabColor2";
    public static final String BRANDING_TAB_TEXT_COLOR1 = "brandingTabTextColor1";
    public static final String BRANDING_TAB_TEXT_COLOR2 = "brandingTabTextColor2";
    public static final String BRANDING_APP_COLOR = "brandingAppColor";
    public static final String BRANDING_APP_TEXT_COLOR = "brandingAppTextColor";
    /**
     * Fallbacks for the branding getters in a form Color.parseColor accepts: #RRGGBB, or #AARRGGBB
     * where the first pair is alpha, as in BRANDING_COLOR2_DEFAULT.
     */
    public static final String BRANDING_COLOR1_DEFAULT = "#15B7E8"; // Blue
    public static final String BRANDING_COLOR2_DEFAULT = "#FF0088CE"; // Blue
    public static final String BRANDING_TEXT_COLOR_DEFAULT = "#FFFFFF"; // White
    public static final String BRANDING_TAB_COLOR1_DEFAULT = "#eef2f2";
    public static final String BRANDING_TAB_COLOR2_DEFAULT = "#eef2f2";
    public static final String BRANDING_TAB_TEXT_COLOR1_DEFAULT = "#808080"; // Gray
    public static final String BRANDING_TAB_TEXT_COLOR2_DEFAULT = "#434c50"; // Dark gray
    public static final String BRANDING_APP_COLOR_DEFAULT = "#eef2f2";
    public static final String BRANDING_APP_TEXT_COLOR_DEFAULT = "#000000"; // Black
    public static final String DISABLE_ROOTED_DEVICES = "disableJailBrokenDevices";
    /**
     * Keys whose values Account returns in place of its built endpoint URLs or contract ID.
     */
    public static final String REFRESH_END_POINT = "refreshEndPoint";
    public static final String GENERIC_GRANT_END_POINT = "genericGrantEndPoint";
    public static final String AUTH_CODE_RESOLVE_END_POINT = "authCodeResolveEndPoint";
    public static final String BEARER_TOKEN_CONTRACT_ID = "BearerTokenContractID";
    public static final String BSSO_METADATA = "basicSSOMetadataEndPoint";
    public static final String BSSO_USERDATA_METADATA = "basicSSOUserDataMetadataEndPoint";
    

    public Application() {
        super();
    }

    /**
     * Copies only the name-value pairs; the branding bitmap is not carried over, so the copy's
     * getBrandingProductImage() returns null. A null argument throws.
     */
    public Application(Application application) {
        super();
        for (String key : application.getNameValues().keySet()) {
            nameValues.put(key, application.getNameValues().get(key));
        }
    }

    public HashMap<String, String> getNameValues() {
        return nameValues;
    }

    /**
     * Falls back only when the key is absent; a key present with a null value returns null.
     */
    public String getDisplayName(String defaultDisplayName) {
        return getNameValues().containsKey("displayName") ? getNameValues().get("displayName") : defaultDisplayName;
    }

    /**
     * Result is in seconds, and -1 means no PIN lock. For example, RequirePin "true" alone gives 2
     * * 60 = 120. A non-empty AutoLockTime entry always overrides that.
     */
    public int getPinTimeout() {
        int pinTimeout = -1;
        // RequirePin counts only if it parses as true, ignoring case; any other text leaves -1.
        pinTimeout = (getNameValues().containsKey("RequirePin") && Boolean.parseBoolean(getNameValues().get("RequirePin"))) ? 2 * 60 : -1;
        // An AutoLockTime of 300 gives 300 whether or not RequirePin is set, an empty value keeps
        // the RequirePin result, and text that is not an integer throws NumberFormatException out
        // of this getter.
        pinTimeout = getNameValues().containsKey("AutoLockTime") && !getNameValues().get("AutoLockTime").isEmpty() ? Integer.parseInt(getNameValues().get("AutoLockTime"))
                : pinTimeout;
        return pinTimeout;
    }

    public int getBrandingColor1() {
        if (getNameValues().containsKey(BRANDING_COLOR1)) {
            try {
                // Catching Throwable also covers a key stored with a null value and a malformed
                // colour, both of which drop to the default below; the same pattern repeats in
                // each branding getter.
                return Color.parseColor(getNameValues().get(BRANDING_COLOR1));
            } catch (Throwable ignore) {
            }
        }
        return Color.parseColor(BRANDING_COLOR1_DEFAULT);
    }

    public int getBrandingColor2() {
        if (getNameValues().containsKey(BRANDING_COLOR2)) {
            try {
                return Color.parseColor(getNameValues().get(BRANDING_COLOR2));
            } catch (Throwable ignore) {
            }
        }
        return Color.parseColor(BRANDING_COLOR2_DEFAULT);
    }

    public int getBrandingTextColor() {
        if (getNameValues().containsKey(BRANDING_TEXT_COLOR)) {
            try {
                return Color.parseColor(getNameValues().get(BRANDING_TEXT_COLOR));
            } catch (Throwable ignore) {
            }
        }
        return Color.parseColor(BRANDING_TEXT_COLOR_DEFAULT);
    }

    public int getBrandingTabColor1() {
        if (getNameValues().containsKey(BRANDING_TAB_COLOR1)) {
            try {
                return Color.parseColor(getNameValues().get(BRANDING_TAB_COLOR1));
            } catch (Throwable ignore) {
            }
        }
        return Color.parseColor(BRANDING_TAB_COLOR1_DEFAULT);
    }

    public int getBrandingTabColor2() {
        if (getNameValues().containsKey(BRANDING_TAB_COLOR2)) {
            try {
                return Color.parseColor(getNameValues().get(BRANDING_TAB_COLOR2));
            } catch (Throwable ignore) {
            }
        }
        return Color.parseColor(BRANDING_TAB_COLOR2_DEFAULT);
    }

    public int getBrandingTabTextColor1() {
        if (getNameValues().containsKey(BRANDING_TAB_TEXT_COLOR1)) {
            try {
                return Color.parseColor(getNameValues().get(BRANDING_TAB_TEXT_COLOR1));
            } catch (Throwable ignore) {
            }
        }
        return Color.parseColor(BRANDING_TAB_TEXT_COLOR1_DEFAULT);
    }

    public int getBrandingTabTextColor2() {
        if (getNameValues().containsKey(BRANDING_TAB_TEXT_COLOR2)) {
            try {
                return Color.parseColor(getNameValues().get(BRANDING_TAB_TEXT_COLOR2));
            } catch (Throwable ignore) {
            }
        }
        return Color.parseColor(BRANDING_TAB_TEXT_COLOR2_DEFAULT);
    }

    public int getBrandingAppColor() {
        if (getNameValues().containsKey(BRANDING_APP_COLOR)) {
            try {
                return Color.parseColor(getNameValues().get(BRANDING_APP_COLOR));
            } catch (Throwable ignore) {
            }
        }
        return Color.parseColor(BRANDING_APP_COLOR_DEFAULT);
    }

    public int getBrandingAppTextColor() {
        if (getNameValues().containsKey(BRANDING_APP_TEXT_COLOR)) {
            try {
                return Color.parseColor(getNameValues().get(BRANDING_APP_TEXT_COLOR));
            } catch (Throwable ignore) {
            }
        }
        return Color.parseColor(BRANDING_APP_TEXT_COLOR_DEFAULT);
    }

    public Bitmap getBrandingProductImage() {
        return brandingProductImage;
    }

    /**
     * Boolean.valueOf yields true only for the text true in any case, so a missing key, null or
     * any other text gives false.
     */
    public boolean isRootedDeviceCheck() {
        boolean t = false;
        if (getNameValues().containsKey(DISABLE_ROOTED_DEVICES)) {
            try {
                t = Boolean.valueOf(getNameValues().get(DISABLE_ROOTED_DEVICES));
            } catch (Throwable ignore) {
            }
        }
        return t;
    }

    public void setBrandingProductImage(Bitmap brandingProductImage) {
        this.brandingProductImage = brandingProductImage;
    }

    /**
     * key-values. <pre>
     *  "Application": [
{
"NamedValues": [
{
"ChangeAllowed": "false",
"name": "PushAuthentication",
"value": "true"
}, ...
],
"id": "AdvancedAuth",
"tag": "Application"
},
{
"AutoLockFlag": "false",
"NamedValues": [
{
"ChangeAllowed": "false",
"name": "PushAuthentication",
"value": "true"
}, ...
],
"ServicePointDeepLink": "",
"SoftwareID": "RaltaRexMobileAccess",
"displayName": "Advanced Authentication",
"id": "RaltaRexAdvancedAuth",
"type": "AdvancedAuth",
"version": "5.3.0.0"
},
{
"AutoLock": "",
"AutoLockFlag": "",
"AutoLockTime": "",
"NamedValueSets": [
{
"NamedValues": [
{
"defaultValue": "",
...
"value": "ServicePassword"
}
]
}
],
"SoftwareID": "NetIQOAuth2App",
"helplinkurl": "",
"id": "NetIQOAuth2App",
"tag": "Application"
},
{
"AutoLock": "",
"AutoLockFlag": "",
"AutoLockTime": "",
"NamedValueSets": [
{
"NamedValues": [
{
"defaultValue": "",
"name": "basicSSOMetadataEndPoint",
"type": "url",
...
"value": "/nidp/basicsso/formfill/metadata"
},
{
"defaultValue": true,
"name": "allowBasicSSO",
"type": "BOOL",
...
"value": true
}
]
}
],
"SoftwareID": "RaltaRexSmartCardApp",
"allowBasicSSO": "true",
"allowSmartCard": "true",
"basicSSOMetadataEndPoint": "/nidp/basicsso/formfill/metadata",
"helplinkurl": "",
"id": "basicUser",
"type": "basicAppSSO",
"user": "user"
}
],
</pre>
     *
     * @param origJo
     *            JSON object with defined layout.
     * @throws JSONException
     * @throws IOException
     */
    public void read(Context aContext, JSONObject origJo) throws JSONException, IOException {
        // The first two lookups throw JSONException when IDP or its Application array is missing;
        // entries whose id differs are skipped without reading anything from them.
        JSONObject jo = origJo.getJSONObject("IDP");
        JSONArray application = jo.getJSONArray("Application");
        for (int i = 0; i < application.length(); i++) {
            JSONObject idProviderApp = application.getJSONObject(i);
            // get throws when an entry has no id field, aborting the whole read.
            if (idProviderApp.get("id").equals("NetIQOAuth2App")) {
                JSONArray names = idProviderApp.names();
                if (names != null) {
                    // Every top-level field is copied, with NamedValueSets expanded instead of
                    // stored; because both kinds land in one map, a named value and a field with
                    // the same name overwrite each other, the later one in names() order winning.
                    for (int j = 0; j < names.length(); j++) {
                        String name = names.getString(j);
                        if (name.equals(JSON_TAG_NAMEDVALUESETS)) {
                            JSONArray namedValueSets = idProviderApp.getJSONArray(JSON_TAG_NAMEDVALUESETS);
                            // Only the first set in NamedValueSets is read; an empty array throws
                            // JSONException.
                            JSONObject onejo = namedValueSets.getJSONObject(0);
                            JSONArray namedValue = onejo.getJSONArray(JSON_TAG_NAMEDVALUES);
                            for (int k = 0; k < namedValue.length(); k++) {
                                JSONObject name_value = namedValue.getJSONObject(k);
                                // Pairs lacking name or value are logged and skipped rather than
                                // failing the read; getString stores a value such as true as its
                                // text form.
                                if (name_value.has("name") && name_value.has("value")) {
                                    String key = name_value.getString("name");
                                    String value = name_value.getString("value");
                                    nameValues.put(key, value);
                                } else {
                                    Log.i(JSON_TAG, "name_value missing data: " + name_value.toString());
                                }
                            }
                        } else {
                            // Nested objects and arrays are stored as their JSON text, since
                            // getString turns any value into a string.
                            String key = name;
                            String value = idProviderApp.getString(name);
                            nameValues.put(key, value);
                        }
                    }
                }
                // The image is fetched synchronously inside read, so the read blocks for the whole
                // download.
                if (nameValues.containsKey(BRANDING_PRODUCT_IMAGE)) {
                    long startTime = System.currentTimeMillis();
                    try {
                        String url = nameValues.get(BRANDING_PRODUCT_IMAGE);
                        InputStream inputStream = null;
                        // The extra headers ask HTTP caches to accept a stale copy for up to the
                        // given number of seconds and set the user agent; any failure, including a
                        // null stream, is caught below and only logged, leaving the image unset.
                        inputStream = Utils.getUrlInputStream(aContext, url, new String[] { "Cache-Control: max-stale=" + 259200,
                            "User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth" });
                        Bitmap bm = BitmapFactory.decodeStream(inputStream);
                        setBrandingProductImage(bm);
                        inputStream.close();
                        long endTime = System.currentTimeMillis() - startTime;
                        Log.d(JSON_TAG, "load time: " + endTime + " for url: " + url);

                    } catch (Exception e) {
                        Log.e(JSON_TAG, "Error loading Branding: " + e.getMessage());
                    }
                }
                // The id field was copied above, so this normally returns after the first match;
                // the clear below runs only when a named value replaced id with something else,
                // after which later entries can still match.
                if (nameValues.containsKey("id") && nameValues.get("id").equals("NetIQOAuth2App")) {
                    return;
                }
                nameValues.clear();
            }
        }
    }

    /**
     * Expects the parser on an IDP start tag whose children are all Application elements; each
     * NamedValue element's name and value attributes become one map entry, and other elements are
     * skipped with their contents.
     */
    public void read(Context aContext, XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, TAG_ROOT);
        // The outer loop ends at the first event that is not a start tag, normally the IDP end tag
        // after the last Application.
        while (parser.next() == XmlPullParser.START_TAG) {
            // A child other than Application makes require throw XmlPullParserException.
            parser.require(XmlPullParser.START_TAG, null, TAG);
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // matches treats the constant as a regular expression, but its plain letters make
                // this an exact, case-sensitive name test.
                if (name.matches(TAG_NAMEDVALUES)) {
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        name = parser.getName();
                        if (name.matches(TAG_NAMEDVALUE)) {
                            // getAttributeValue returns null for a missing attribute, so an entry
                            // can be stored under a null key or with a null value.
                            name = parser.getAttributeValue(null, "name");
                            String value = parser.getAttributeValue(null, "value");
                            nameValues.put(name, value);
                            // Advances onto the NamedValue end tag so the inner loop's next()
                            // moves past it; this assumes the element has no child content.
                            parser.next();
                        } else {
                            XmlUtils.skip(parser);
                        }
                    }
                } else {
                    XmlUtils.skip(parser);
                }
            }
            // Unlike the JSON read, a null stream is checked here, so only a thrown exception
            // leads to the error log.
            if (nameValues.containsKey(BRANDING_PRODUCT_IMAGE)) {
                try {
                    long startTime = System.currentTimeMillis();
                    String url = nameValues.get(BRANDING_PRODUCT_IMAGE);
                    InputStream inputStream = null;
                    inputStream = Utils.getUrlInputStream(aContext, url, new String[] { "Cache-Control: max-stale=" + 259200,
                        "User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth" });
                    if (inputStream != null) {
                        Bitmap bm = BitmapFactory.decodeStream(inputStream);
                        setBrandingProductImage(bm);
                        inputStream.close();
                    }
                    long endTime = System.currentTimeMillis() - startTime;
                    Log.d(TAG, "load time: " + endTime + " for url: " + url);
                } catch (Exception e) {
                    Log.e(TAG, "Error loading Branding: " + e.getMessage());
                }
            }
            // Keeps the matching Application's values and stops reading; the IDP element is left
            // unfinished, with the parser just after that Application's end tag.
            if (nameValues.containsKey("id") && nameValues.get("id").equals("NetIQOAuth2App")) {
                return;
            }
            // Discards a non-matching entry so its values never mix with the next Application's;
            // if no entry matches, the map ends empty.
            nameValues.clear();
        }
    }

    /**
     * Equality and hashing use only nameValues, so the branding bitmap never makes two
     * Applications differ.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((nameValues == null) ? 0 : nameValues.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Application other = (Application)obj;
        if (nameValues == null) {
            if (other.nameValues != null)
                return false;
        } else if (!nameValues.equals(other.nameValues))
            return false;
        return true;
    }

}
