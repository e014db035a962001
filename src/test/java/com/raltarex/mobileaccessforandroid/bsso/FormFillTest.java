/*
 * Checks form-fill for cards. Tapping a form-fill card makes MainActivity start WebViewActivity
 * with extras: the form description and the user's values as JSON, plus the endpoint and login
 * URLs. Replaying page start and page finish on that page's WebViewClient makes it evaluate
 * mBSSO.js followed by a loginWithFormData call. setUp registers an account and waits until
 * form-fill metadata for two entries has arrived. A connector without a desktop form gives a toast
 * and starts nothing.
 */
package com.raltarex.mobileaccessforandroid.bsso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.TestSupport;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.utils.Utils;
import com.raltarex.mobileaccessforandroid.webclient.MAWebViewClient;
import com.raltarex.mobileaccessforandroid.webclient.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A form-fill card opens its page with the form and the user's values, and mBSSO.js fills it. */
@RunWith(RobolectricTestRunner.class)
public class FormFillTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.acceptEula();
        main = TestSupport.launchMain(TestSupport.registerAccount());
        TestSupport.waitFor("form-fill metadata", () -> Data.getData().getFormfillData().size() == 2);
    }

    @Test
    public void cardOpensPageAndScriptFillsForm() {
        TestSupport.tap(main, "Webmail");
        TestSupport.waitFor("web view", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        String base = TestSupport.serverUrl();
        // The expected form JSON keeps its slashes escaped as \/, and the comparison is on the
        // exact string.
        assertEquals("{\"name\":\"loginForm\",\"id\":\"login\",\"action\":\"\\/apps\\/webmail\\/session\"}",
                intent.getStringExtra(WebViewActivity.BSSO_FORM));
        assertEquals("{\"username\":\"alice\",\"password\":\"stand-in-secret\"}", intent.getStringExtra(WebViewActivity.BSSO_DATA));
        assertEquals(base + "/apps/webmail/inbox", intent.getStringExtra(WebViewActivity.BSSO_ENDPOINT_URL));
        assertEquals(base + "/apps/webmail/m/login", intent.getStringExtra(WebViewActivity.BSSO_LOGIN_URL));
        assertTrue(intent.getBooleanExtra(WebViewActivity.BSSO_ON, false));

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = page.findViewById(R.id.webView1);
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The shadow WebView runs no page, so the client's onPageStarted and onPageFinished are
        // called by hand to trigger the script.
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);

        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // The evaluated script is the asset file's text followed by the call, with both JSON
        // strings placed inside single quotes.
        assertTrue(script.startsWith(Utils.readTextFile("mBSSO.js", page)));
        assertTrue(script, script.endsWith("loginWithFormData('" + intent.getStringExtra(WebViewActivity.BSSO_FORM) + "','"
                + intent.getStringExtra(WebViewActivity.BSSO_DATA) + "');"));

        // the script answers the number -1 (no form matched); WebView hands it on as its text
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("-1");
        // That result must make the page show the javascript-failed toast.
        assertEquals(page.getString(R.string.err_bsso_javascript_failed), ShadowToast.getTextOfLatestToast());

        // once signed on, a link that no app on the device takes is not followed, and the page stays
        ((MAWebViewClient) client).setBSSOExecuted(true);
        // checkActivities(true) makes the shadow resolve started intents against installed
        // activities, so the geo: link finds no app to take it.
        shadowOf(page.getApplication()).checkActivities(true);
        // Returning true means the client handled the URL itself, so the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=office"));
        assertFalse(page.isFinishing());
    }

    @Test
    public void connectorWithoutDesktopFormShowsMessage() {
        TestSupport.tap(main, "Timesheet");
        // The toast appears after the tap's work has run, so its text is polled.
        TestSupport.waitFor("message", () -> main.getString(R.string.err_no_form_for_bsso).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
