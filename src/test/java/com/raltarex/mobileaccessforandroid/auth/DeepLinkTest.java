/*
 * Drives comnetiqauth links and voice-search intents through ComRaltaRexAuth into a running
 * MainActivity, then checks which screen MainActivity starts and with which URL. handOn plays the
 * system's part: it builds ComRaltaRexAuth with the link and takes the intent it forwards. When
 * that intent targets MainActivity, handOn delivers it through onNewIntent and drains the main
 * looper, so queued work runs before the assertions. The tests cover launching cards, set and
 * clear links that fill card URL parameters, and finding a card in an account that is not the
 * selected one. They also check token binding, whose request must go out only for a link from a
 * chatter app, and off the main thread.
 */
package com.raltarex.mobileaccessforandroid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.raltarex.mobileaccessforandroid.BaseActivity;
import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.TestSupport;
import com.raltarex.mobileaccessforandroid.appmark.Launcher;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.webclient.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** comnetiqauth links and voice search reach the cards; late token binding. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * The MainActivity launched for the registered account. handOn delivers forwarded intents to
     * it, and the tests read the activities it starts.
     */
    private MainActivity main;
    /**
     * Name of the registered account, used as the account parameter of launch links.
     */
    private String account;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.acceptEula();
        Intent registered = TestSupport.registerAccount();
        account = registered.getStringExtra("account_name");
        main = TestSupport.launchMain(registered);
    }

    /** What the system does with a link: ComRaltaRexAuth gets it, and passes its intent to MainActivity. */
    private Intent handOn(Intent link) {
        // setup() takes the activity through create, start and resume, so ComRaltaRexAuth handles
        // the link and records any activity it starts.
        ComRaltaRexAuth auth = Robolectric.buildActivity(ComRaltaRexAuth.class, link).setup().get();
        Intent forwarded = shadowOf(auth).getNextStartedActivity();
        // Only intents aimed at MainActivity are delivered. The null check covers links after
        // which ComRaltaRexAuth starts nothing.
        if (forwarded != null && MainActivity.class.getName().equals(forwarded.getComponent().getClassName())) {
            main.onNewIntent(forwarded);
            // Work that onNewIntent posts to the main looper runs here, before the caller reads
            // the started activity.
            ShadowLooper.idleMainLooper();
        }
        return forwarded;
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void launchLinkAndVoiceQueryStartTheCard() {
        String wiki = TestSupport.serverUrl() + "/apps/wiki";
        // A launch link names the card by its cards parameter together with the account that holds
        // it. The card's server URL arrives as the data of the started intent.
        handOn(view("comnetiqauth://x-callback-url/launch?cards=wiki&account=" + account));
        assertEquals(wiki, shadowOf(main).getNextStartedActivity().getDataString());

        // A voice query names the card by its title and must reach the same URL.
        handOn(new Intent(ComRaltaRexAuth.ACTION_VOICE_SEARCH).putExtra("query", "Wiki"));
        assertEquals(wiki, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void userValuesFillCardUrls() {
        // set/user stores a value that later launches append to card URLs as a query parameter.
        // set/app sets app flags such as the static overRidePin.
        handOn(view("comnetiqauth://x-callback-url/set/user?user=alice"));
        handOn(view("comnetiqauth://x-callback-url/set/app?overRidePin=true"));
        assertTrue(BaseActivity.overRidePin);

        handOn(view("comnetiqauth://x-callback-url/launch?cards=mail&account=" + account));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The mail card opens in WebViewActivity, with the stored user value appended to its URL
        // as user=.
        assertEquals(TestSupport.serverUrl() + "/apps/mail?user=alice", web.getStringExtra(WebViewActivity.WEB_URL));

        // clear/user removes the stored value, so the next mail launch must give the bare card
        // URL.
        handOn(view("comnetiqauth://x-callback-url/clear/user"));
        handOn(view("comnetiqauth://x-callback-url/launch?cards=mail&account=" + account));
        assertEquals("an unset value drops the parameter", TestSupport.serverUrl() + "/apps/mail",
                shadowOf(main).getNextStartedActivity().getStringExtra(WebViewActivity.WEB_URL));
    }

    @Test
    public void linksFindTheCardInTheAccountThatHoldsIt() {
        // another account, now the current one, holds no cards
        Account other = new Account();
        // The new account is added straight into the shared Data model and then selected. A lookup
        // that used only the selected account would therefore find no card.
        other.setAccount(new android.accounts.Account("other.example", MAAccountActivity.accountType));
        Data.getData().getAccounts().getAccounts().add(other);
        Data.getData().setSelectedAccount("other.example");

        // queryForCards must name the registered account, which holds the Wiki card, rather than
        // the selected one.
        Uri link = ComRaltaRexAuth.queryForCards("Wiki");
        assertEquals(account, link.getQueryParameter(ComRaltaRexAuth.ACCOUNT));
        // Launcher.launch follows that account parameter to open the card's URL.
        Launcher.launch(main, account, link);
        assertEquals(TestSupport.serverUrl() + "/apps/wiki", shadowOf(main).getNextStartedActivity().getDataString());
    }

    private static Intent bindLink(String from) {
        // The bind URL is encoded into the provider URL's tokenBindUrl parameter, and the whole
        // provider URL is encoded again as the link's providerUrl. The from parameter tags each
        // request, so the server log shows which link caused it.
        String provider = TestSupport.serverUrl() + "/?tokenBindUrl=" + Uri.encode(TestSupport.serverUrl() + "/tokenbind?from=" + from);
        return view("comnetiqauth://x-callback-url/mwebsso?providerUrl=" + Uri.encode(provider));
    }

    @Test
    public void lateBindingSendsTheTokenToTheBindUrlForChatterOnly() {
        // Sent before any recent tasks are set, this link has no known chatter sender and must
        // cause no bind request.
        handOn(bindLink("unknown"));
        // an app that names itself chatter in the extra, and sends the link to MainActivity itself
        main.onNewIntent(bindLink("self-named").setClass(main, MainActivity.class)
                .putExtra(ComRaltaRexAuth.INTENT_REFERRER, "com.example.chatter"));
        ShadowLooper.idleMainLooper();

        // the link sent by a chatter app: ComRaltaRexAuth finds it in the recent tasks
        ActivityManager.RecentTaskInfo self = new ActivityManager.RecentTaskInfo();
        // setRecentTasks replaces what ActivityManager reports: the app's own ComRaltaRexAuth task
        // comes first and the chatter app's task after it.
        self.origActivity = new ComponentName(main, ComRaltaRexAuth.class);
        ActivityManager.RecentTaskInfo chatter = new ActivityManager.RecentTaskInfo();
        chatter.origActivity = new ComponentName("com.example.chatter", "com.example.chatter.Main");
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(List.of(self, chatter));
        // A one-element array lets the anonymous CookieHandler set a flag that the test reads
        // after the request.
        final boolean[] onMainThread = {false};
        // HttpURLConnection consults the default CookieHandler for each request, so get() sees the
        // bind request and notes whether it ran on the main looper.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                onMainThread[0] |= uri.getPath().equals("/tokenbind") && Looper.myLooper() == Looper.getMainLooper();
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        // The default CookieHandler is process-wide, so finally resets it even when the wait
        // fails, keeping it away from later tests.
        try {
            handOn(bindLink("chatter"));
            TestSupport.waitForRequest("GET /tokenbind?from=chatter -> 200");
        } finally {
            CookieHandler.setDefault(null);
        }
        // The server log is passed as the failure message, so a failure shows which requests
        // arrived. The first two links must have left no trace in it.
        assertFalse(TestSupport.serverLog().toString(), TestSupport.serverLog().toString().contains("from=unknown"));
        assertFalse(TestSupport.serverLog().toString(), TestSupport.serverLog().toString().contains("from=self-named"));
        assertFalse("the request is not sent from the main thread", onMainThread[0]);
    }
}
