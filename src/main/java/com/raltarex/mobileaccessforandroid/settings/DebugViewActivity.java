/*
 * Builds a diagnostic HTML page and hands it to WebViewActivity for display. The page starts with
 * the debug-head.htm asset. It then lists the invoking intent's action, type, data and extras, the
 * map from ComRaltaRexAuth.getUserEnv, and the device name in plain and URL-safe Base64 form. It
 * ends with closing body and html tags. Every listed value passes through htmlText, so any markup
 * inside it shows as text. onCreate starts the viewer without finishing this activity.
 */
package com.raltarex.mobileaccessforandroid.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.auth.ComRaltaRexAuth;
import com.raltarex.mobileaccessforandroid.utils.Utils;
import com.raltarex.mobileaccessforandroid.webclient.WebViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DebugViewActivity extends AppCompatActivity {
    static final String TAG = "DebugViewActivity";

    @Override
    protected void onCreate(Bundle b) {
        Log.i(TAG, "Created");
        super.onCreate(b);
        Intent invokingIntent = getIntent();
        BufferedReader in = null;
        StringBuffer sb = new StringBuffer();
        try {
            in = new BufferedReader(new InputStreamReader(getAssets().open("debug-head.htm")));
            String line = in.readLine();
            while (line != null) {
                sb.append(line);
                line = in.readLine();
            }
        } catch (IOException e) { // continue without the page header
        } finally {
            // Close failures are ignored; whatever text was read is kept.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        // Each item is opened with li and ended with br, without a closing li tag.
        if (invokingIntent != null) {
            sb.append("<div align=\"center\">");
            sb.append("Invoking Intent");
            sb.append("</div>");
            sb.append("<div align=\"left\">");
            sb.append("<ul>");
            sb.append("<li><b>Intent Action:</b> ");
            // A null action, type or data shows as the text "null", because htmlText goes through
            // String.valueOf.
            sb.append(htmlText(invokingIntent.getAction()));
            sb.append("<br>");
            sb.append("<li><b>Intent Type:</b> ");
            sb.append(htmlText(invokingIntent.getType()));
            sb.append("<br>");
            sb.append("<li><b>Intent URI:</b> ");
            sb.append(htmlText(invokingIntent.getData()));
            sb.append("<br>");
            Bundle extras = invokingIntent.getExtras();
            if (extras != null) {
                // A nested list holds one item per extra key, and each value is shown through its
                // string form.
                Set<String> keys = extras.keySet();
                if (keys != null) {
                    sb.append("<ul>");
                    for (String key : keys) {
                        sb.append("<li><b>");
                        sb.append(htmlText(key));
                        sb.append(":</b> ");
                        sb.append(htmlText(extras.get(key)));
                        sb.append("<br>");
                    }
                    sb.append("</ul>");
                }
            }
            sb.append("</ul>");
            sb.append("</div>");
        }
        HashMap<String, String> map = ComRaltaRexAuth.getUserEnv(this);
        // The section is left out when the map is null or empty.
        if (map != null && !map.isEmpty()) {
            sb.append("<hr/><div align=\"center\">");
            sb.append("Insecure User Data");
            sb.append("</div>");
            sb.append("<div align=\"left\">");
            sb.append("<ul>");
            for (Map.Entry<String, String> entry : map.entrySet()) {
                sb.append("<li><b>");
                sb.append(htmlText(entry.getKey()));
                sb.append(":</b> ");
                sb.append(htmlText(entry.getValue()));
                sb.append("<br>");
            }
            sb.append("</ul>");
            sb.append("</div>");
        }
        String currentDeviceDisplayName = Utils.getDeviceName(this);
        // The whole section, encoded form included, depends on the device name being non-null.
        if (currentDeviceDisplayName != null) {
            sb.append("<hr/><div align=\"center\">");
            sb.append("Random Information");
            sb.append("</div>");
            sb.append("<div align=\"left\">");
            sb.append("<ul>");
            sb.append("<li><b>");
            sb.append("DisplayName");
            sb.append(":</b> ");
            sb.append(htmlText(currentDeviceDisplayName));
            sb.append("<br>");
            sb.append("<li><b>");
            sb.append("DisplayName encoded");
            sb.append(":</b> ");
            // URL-safe Base64 uses - and _ in place of + and /, and the bytes come from the
            // platform default charset.
            sb.append(Base64.encodeToString(currentDeviceDisplayName.getBytes(), Base64.URL_SAFE));
            sb.append("<br>");
            sb.append("</ul>");
            sb.append("</div>");
        }
        sb.append("</body></html>");
        Intent i = new Intent(this, WebViewActivity.class);
        // The page travels whole as a string extra under this key.
        i.putExtra("com.raltarex.mobilaccessforandroid.WEB_DATA", sb.toString());
        // false asks the viewer not to use a wide view port.
        i.putExtra("com.raltarex.mobileaccessforandroid.USE_WIDE_VIEW_PORT", false);
        startActivity(i);
    }

    /**
     * String.valueOf turns null into "null" before htmlEncode escapes characters such as <, > and
     * &.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
