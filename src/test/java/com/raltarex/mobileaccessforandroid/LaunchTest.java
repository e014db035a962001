/*
 * Drives MainActivity through Robolectric against the local test server started by TestSupport and
 * checks what tapping a grid card starts. "Portal" opens WebViewActivity with a URL that carries a
 * freshly fetched access token and the card's title. "Wiki" starts a browsable VIEW intent,
 * "Notes" an intent naming an explicit component, and "News" an intent aimed at a package that the
 * test installs first. Each test clears the intents that launching queued before it taps a card by
 * its display name.
 */
package com.raltarex.mobileaccessforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.raltarex.mobileaccessforandroid.auth.MAAccountActivity;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.webclient.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Tapping a card in the grid starts what its user-agent type asks for. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Runs before each test. reset waits for the previous test's background tasks and clears the
     * Data singleton and the models' change handlers, because Robolectric keeps static state
     * between tests. acceptEula sets the licence preference so that MainActivity goes straight to
     * the grid.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    /**
     * Empties the shadow's queue of started intents and returns them oldest first. Tests also call
     * it and ignore the result, so that only intents started after that point are checked.
     */
    static List<Intent> startedActivities(MainActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        List<Intent> started = new ArrayList<>();
        // getNextStartedActivity removes the intent it returns and gives null once the queue is
        // empty, which ends the loop.
        for (Intent intent = shadow.getNextStartedActivity(); intent != null; intent = shadow.getNextStartedActivity()) {
            started.add(intent);
        }
        return started;
    }

    @Test
    public void authRequiredCardOpensWebViewWithFreshToken() throws Exception {
        final MainActivity activity = TestSupport.launchMain(TestSupport.registerAccount());
        // Builds the platform account from the current model account's name and the app's account
        // type, so that the cached token can be read before the tap.
        Account account = new Account(Data.getData().getCurrentAccount().getAccount().name, MAAccountActivity.accountType);
        // peekAuthToken only reads the token cached in AccountManager. It may return null, and the
        // later assertNotEquals still holds in that case because the new token is checked to be
        // non-null.
        String before = AccountManager.get(activity).peekAuthToken(account, MAAccountActivity.KEY_ACCESS_TOKEN);
        // Drops the intents queued during launch, so the next queued intent is the one the tap
        // starts.
        startedActivities(activity);

        TestSupport.tap(activity, "Portal");
        // The token is fetched in the background, so waitFor keeps running the main looper until
        // an intent is queued. peek leaves the intent in the queue for the next line to read.
        TestSupport.waitFor("web view", () -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        Uri url = Uri.parse(web.getStringExtra(WebViewActivity.WEB_URL));
        assertEquals(TestSupport.serverUrl() + "/apps/portal", url.buildUpon().clearQuery().build().toString());
        String token = url.getQueryParameter("access_token");
        assertNotNull(token);
        assertNotEquals(before, token);
        // The model Account is written out in full because android.accounts.Account is imported
        // under the same simple name.
        assertEquals("the server publishes no contract id", com.raltarex.mobileaccessforandroid.model.Account.XACCESS_BEARER_TOKEN_CONTRACT_ID,
                url.getQueryParameter("acAuthCardId"));
        // Checks every line logged under the "Launcher" tag for the raw token text.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("Launcher")) {
            assertFalse("the log masks the token: " + line.msg, line.msg.contains(token));
        }
        // Sends the token from the URL as a bearer header. A 200 response shows that the server
        // accepts this exact token.
        HttpURLConnection bind = (HttpURLConnection) new URL(TestSupport.serverUrl() + "/tokenbind").openConnection();
        bind.setRequestProperty("Authorization", "bearer " + token);
        assertEquals("the server takes the token", 200, bind.getResponseCode());
        assertEquals("Portal", web.getStringExtra(WebViewActivity.ACTION_BAR_TITLE));
    }

    @Test
    public void browserAndNativeCardsStartTheirIntents() throws Exception {
        MainActivity activity = TestSupport.launchMain(TestSupport.registerAccount());
        startedActivities(activity);

        // There is no waitFor here, so the browser intent must already be queued when tap returns.
        TestSupport.tap(activity, "Wiki");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(TestSupport.serverUrl() + "/apps/wiki", browser.getDataString());

        TestSupport.tap(activity, "Notes");
        // The tap may queue more than one intent, so the test scans all of them and passes if any
        // names the component.
        boolean component = false;
        for (Intent intent : startedActivities(activity)) {
            component |= intent.getComponent() != null
                    && intent.getComponent().flattenToString().equals("com.example.notes/com.example.notes.MainActivity");
        }
        assertTrue("the native card names its component", component);

        // Registers the package with the shadow package manager before the tap, so it exists when
        // the News card's intent is built.
        PackageInfo chromeApp = new PackageInfo();
        chromeApp.packageName = "com.android.chrome";
        chromeApp.applicationInfo = new ApplicationInfo();
        chromeApp.applicationInfo.packageName = "com.android.chrome";
        shadowOf(activity.getPackageManager()).installPackage(chromeApp);
        TestSupport.tap(activity, "News");
        boolean chrome = false;
        for (Intent intent : startedActivities(activity)) {
            chrome |= intent.getComponent() != null && intent.getComponent().getPackageName().equals("com.android.chrome")
                    && (TestSupport.serverUrl() + "/apps/news").equals(intent.getDataString());
        }
        assertTrue("the chrome card opens chrome", chrome);
    }
}
