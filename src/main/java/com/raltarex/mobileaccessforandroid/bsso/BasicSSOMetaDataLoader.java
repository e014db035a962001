/*
 * Background loader that fetches the current account's basic SSO connector metadata over HTTP. It
 * turns that metadata into a list of BSSOFormFillData, each with a connector id, its domains with
 * their paths, and one form template. onStartLoading forces a load, and loadInBackground calls
 * getPublicMetadata, which downloads from the account's metadata URL and passes the stream to
 * parseJson. parseXML builds the same structure from an XML document with a pull-parser state
 * machine; the load path uses parseJson. Failures leave an empty or partial list instead of an
 * exception, so callers must treat an empty list as no metadata.
 */
package com.raltarex.mobileaccessforandroid.bsso;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.BSSOFormFillData;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.utils.JsonUtils;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BasicSSOMetaDataLoader extends AsyncTaskLoader<ArrayList<BSSOFormFillData>> {

    private static final String CLASS = "BasicSSOMetaDataLoader";
    private Context context;
    /**
     * Default platform for domains that declare none, so every domain these parsers produce has a
     * non-null platform for later contains() checks.
     */
    public static final String EMPTY_STRING = "";

    public BasicSSOMetaDataLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCanceled(ArrayList<BSSOFormFillData> data) {
        super.onCanceled(data);
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so each start repeats the network fetch.
        forceLoad();
    }

    /**
     * Returns an empty list when there is no current account and when fetching or parsing throws;
     * only closing the stream can raise IOException.
     */
    public ArrayList<BSSOFormFillData> getPublicMetadata() throws IOException {
        InputStream myInputStream = null;
        ArrayList<BSSOFormFillData> metadata = new ArrayList<BSSOFormFillData>();

        Account account = (Data.getData().getCurrentAccount());
        if (account == null) {
            return metadata;
        }

        String bssoPublicMetadataUrl = account.getBSSOMetadataUrl();
        try {
            String[] headers = new String[]{"User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth"};
            myInputStream = Utils.getUrlInputStream(context, bssoPublicMetadataUrl, headers);
            metadata = parseJson(myInputStream);
        } catch (Throwable e) {
            // any failure yields an empty list
        } finally {
            // Runs after failures too; an IOException from close escapes to loadInBackground.
            if (myInputStream != null)
                myInputStream.close();
        }

        return metadata;
    }

    /**
     * Parse JSON from the passed in inputStream.
     */
    public ArrayList<BSSOFormFillData> parseJson(InputStream inputStream) {
        ArrayList<BSSOFormFillData> metadataList = new ArrayList<BSSOFormFillData>();
        BSSOFormFillData data;
        try {
            // Expects a top-level object with a "Connectors" array; if it is missing or the stream
            // is not JSON, the outer catch logs and an empty list is returned.
            JSONArray connectors = JsonUtils.getJsonObject(inputStream).getJSONArray("Connectors");
            for (int i = 0; i < connectors.length(); i++) {
                // Each connector is parsed in its own try, so a malformed entry is logged and
                // skipped while the rest still load.
                try {
                    JSONObject entry = connectors.getJSONObject(i);
                    // Each array element wraps its data in a "Connector" object, e.g.
                    // {"Connector":{"id":...,"Domains":[...],"FormTemplates":[...]}}.
                    JSONObject connector = entry.getJSONObject("Connector");

                    data = new BSSOFormFillData();

                    // parse connector id
                    data.setConnectorId(connector.getString("id"));
                    // parse domain elements
                    JSONArray domains = connector.getJSONArray("Domains");

                    for (int d = 0; d < domains.length(); d++) {
                        JSONObject currentDomain = domains.getJSONObject(d);
                        BSSOFormFillData.Domain domain = new BSSOFormFillData.Domain();
                        // domain and site are required, and getString throws when either is
                        // missing, dropping the whole connector; platform, scheme and Paths are
                        // optional.
                        domain.setDomain(currentDomain.getString("domain"));
                        domain.setSite(currentDomain.getString("site"));
                        if (currentDomain.has("platform"))
                            domain.setPlatform(currentDomain.getString("platform"));
                        else domain.setPlatform(EMPTY_STRING);
                        if (currentDomain.has("scheme"))
                            domain.setScheme(currentDomain.getString("scheme"));
                        if (currentDomain.has("Paths")) {
                            JSONArray pathArray = currentDomain.getJSONArray("Paths");
                            JSONObject path;
                            for (int i2 = 0; i2 < pathArray.length(); i2++) {
                                path = pathArray.getJSONObject(i2);
                                String id = path.getString("id");
                                String value = path.getString("path");
                                // Paths are keyed by their id, so a repeated id keeps the last
                                // path; BasicSSOUserDataLoader later looks up the "login" key.
                                domain.getPaths().put(id, value);
                            }
                        }
                        data.domain.add(domain);
                    }
                    // Only the first form template is used; a connector without one, or without a
                    // template "site" or "field", is logged and left out even though its domains
                    // parsed.
                    try {
                        JSONObject ctemplate = connector.getJSONArray("FormTemplates").getJSONObject(0);
                        data.formTemplate.setSite(ctemplate.getString("site"));
                        data.formTemplate.setName(ctemplate.optString("name"));
                        data.formTemplate.setId(ctemplate.optString("id"));
                        data.formTemplate.setAction(ctemplate.optString("action"));
                        data.formTemplate.setSuccess(ctemplate.optString("success"));
                        data.formTemplate.setFailure(ctemplate.optString("failure"));
                        data.formTemplate.setExpiredpw(ctemplate.optString("expired"));
                        data.formTemplate.getInputfield().add(ctemplate.getString("field"));
                        // Added last, so only connectors that parsed completely reach the list.
                        metadataList.add(data);
                    } catch (Throwable t) {
                        Log.e("formTemplate parse: ", t.getMessage());
                    }
                } catch (Throwable t) {
                    Log.e(CLASS, t.getMessage());
                }
            }
        } catch (Throwable e) {
            Log.e(CLASS, e.getMessage());
        }
        return metadataList;
    }

    public ArrayList<BSSOFormFillData> parseXML(InputStream inputStream) {
        // With namespace processing off, element names keep their "oidpcfg:" prefix and attributes
        // are looked up by their names as written.
        final String NAMESPACE = null;
        ArrayList<BSSOFormFillData> metadataList = new ArrayList<BSSOFormFillData>();
        XmlPullParser parser = Xml.newPullParser();
        BSSOFormFillData.Domain domain = null;
        BSSOFormFillData data = null;
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();
            // state machine to process the contents of the XML
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (XmlPullParser.START_DOCUMENT == eventType) {
                    // start building the object
                    metadataList = new ArrayList<BSSOFormFillData>();
                }

                // A pending entry opens on the first start tag after the previous Connector
                // closed, so the root element's start tag already opens the first entry.
                if (XmlPullParser.START_TAG == eventType) {
                    if (data == null) {
                        data = new BSSOFormFillData();
                    }
                }

                // just ignore the begin document tag
                if (eventType != XmlPullParser.START_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            if (name.equals("oidpcfg:Connector"))
                                data.setConnectorId(parser.getAttributeValue(NAMESPACE, "id"));
                            // Attributes come from the Domain element itself; a missing platform
                            // becomes EMPTY_STRING but a missing scheme stays null.
                            if (name.equals("oidpcfg:Domain")) {
                                domain = new BSSOFormFillData.Domain();
                                domain.setDomain(parser.getAttributeValue(NAMESPACE, "domain"));
                                domain.setSite(parser.getAttributeValue(NAMESPACE, "site"));
                                if (parser.getAttributeValue(NAMESPACE, "platform") != null)
                                    domain.setPlatform(parser.getAttributeValue(NAMESPACE, "platform"));
                                else domain.setPlatform(EMPTY_STRING);
                                domain.setScheme(parser.getAttributeValue(NAMESPACE, "scheme"));
                            }
                            // nextText leaves the parser on the element's end tag, which the
                            // next() at the bottom steps past; only Domain and Connector end tags
                            // are acted on, so nothing is lost.
                            if (name.equals("oidpcfg:Name"))
                                data.formTemplate.setName(parser.nextText());
                            if (name.equals("oidpcfg:Id")) data.formTemplate.setId(parser.nextText());
                            if (name.equals("oidpcfg:Action"))
                                data.formTemplate.setAction(parser.nextText());
                            if (name.equals("oidpcfg:Success"))
                                data.formTemplate.setSuccess(parser.nextText());
                            if (name.equals("oidpcfg:Failure"))
                                data.formTemplate.setFailure(parser.nextText());
                            if (name.equals("oidpcfg:ExpiredPW"))
                                data.formTemplate.setExpiredpw(parser.nextText());
                            if (name.equals("oidpcfg:InputField"))
                                data.formTemplate.getInputfield().add(parser.nextText());
                            // A Path with no open Domain throws, and the outer catch then returns
                            // the entries completed so far.
                            if (name.equals("oidpcfg:Path")) {
                                String id = parser.getAttributeValue(NAMESPACE, "id");
                                String path = parser.nextText();
                                domain.getPaths().put(id, path);
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            name = parser.getName();
                            // A Domain is added to its connector only at its end tag, then cleared
                            // for the next one.
                            if (name.equals("oidpcfg:Domain") && domain != null) {
                                data.domain.add(domain);
                                domain = null;
                            }
                            // Matched case-insensitively, unlike the other names; it commits the
                            // entry and clears data so the next start tag opens a fresh one.
                            if (name.equalsIgnoreCase("oidpcfg:Connector") && data != null) {
                                metadataList.add(data);
                                data = null;
                            }

                            break;
                        default:
                            break; // ignore the text
                    }
                }

                eventType = parser.next();

            }
        } catch (XmlPullParserException e) {
            // Malformed XML is logged, and the entries completed before the error are still
            // returned.
            Log.e(CLASS, ": Error parsing metadata", e);
        } catch (Throwable t) {
            // other errors are ignored; the entries parsed so far are returned
        }
        return metadataList;
    }

    @Override
    public ArrayList<BSSOFormFillData> loadInBackground() {
        // The IOException can only come from closing the stream in getPublicMetadata; it becomes
        // an empty list, so the loader never delivers null.
        try {
            return getPublicMetadata();
        } catch (IOException e) {
            Log.e(CLASS, ": Error executing background process: public metadata", e);
            return new ArrayList<BSSOFormFillData>();
        }
    }
}
