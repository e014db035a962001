package com.raltarex.mobileaccessforandroid.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.raltarex.mobileaccessforandroid.BaseActivity;
import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.TestSupport;
import com.raltarex.mobileaccessforandroid.webclient.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J12 and J13: comnetiqauth links and voice search reach the cards; late token binding. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private MainActivity main;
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
        ComRaltaRexAuth auth = Robolectric.buildActivity(ComRaltaRexAuth.class, link).setup().get();
        Intent forwarded = shadowOf(auth).getNextStartedActivity();
        if (forwarded != null && MainActivity.class.getName().equals(forwarded.getComponent().getClassName())) {
            main.onNewIntent(forwarded);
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
        handOn(view("comnetiqauth://x-callback-url/launch?cards=wiki&account=" + account));
        assertEquals(wiki, shadowOf(main).getNextStartedActivity().getDataString());

        handOn(new Intent(ComRaltaRexAuth.ACTION_VOICE_SEARCH).putExtra("query", "Wiki"));
        assertEquals(wiki, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void userValuesFillCardUrls() {
        handOn(view("comnetiqauth://x-callback-url/set/user?user=alice"));
        handOn(view("comnetiqauth://x-callback-url/set/app?overRidePin=true"));
        assertTrue(BaseActivity.overRidePin);

        handOn(view("comnetiqauth://x-callback-url/launch?cards=mail&account=" + account));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(TestSupport.serverUrl() + "/apps/mail?user=alice", web.getStringExtra(WebViewActivity.WEB_URL));

        handOn(view("comnetiqauth://x-callback-url/clear/user"));
        handOn(view("comnetiqauth://x-callback-url/launch?cards=mail&account=" + account));
        assertEquals("an unset value drops the parameter", TestSupport.serverUrl() + "/apps/mail",
                shadowOf(main).getNextStartedActivity().getStringExtra(WebViewActivity.WEB_URL));
    }

    @Test
    public void lateBindingSendsTheTokenToTheBindUrlForChatterOnly() {
        String provider = TestSupport.serverUrl() + "/?tokenBindUrl=" + Uri.encode(TestSupport.serverUrl() + "/tokenbind");
        Intent forwarded = handOn(view("comnetiqauth://x-callback-url/mwebsso?providerUrl=" + Uri.encode(provider)));
        assertFalse("no referrer, no token", TestSupport.serverLog().toString().contains("/tokenbind"));

        // the same link sent by a chatter app: ComRaltaRexAuth names it as the referrer
        main.onNewIntent(forwarded.putExtra(ComRaltaRexAuth.INTENT_REFERRER, "com.example.chatter"));
        TestSupport.waitForRequest("GET /tokenbind -> 200");
    }
}
