package com.raltarex.mobileaccessforandroid.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;

import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.TestSupport;
import com.raltarex.mobileaccessforandroid.utils.MAConstants;
import com.raltarex.mobileaccessforandroid.webclient.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The About page from the drawer and the log page from the settings. */
@RunWith(RobolectricTestRunner.class)
public class AboutLogTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    static WebView webViewOf(Intent intent) {
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get().findViewById(R.id.webView1);
    }

    @Test
    public void pageResumesWithItsScreen() {
        Intent about = new Intent(TestSupport.context(), WebViewActivity.class).putExtra(WebViewActivity.WEB_URL, "file:///android_asset/about.htm");
        ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class, about).setup();
        WebView web = screen.get().findViewById(R.id.webView1);
        screen.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        screen.resume();
        assertTrue("the page plays on when the user is back", shadowOf(web).wasOnResumeCalled());
    }

    @Test
    public void drawerAboutShowsAboutPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_about));

        WebView web = webViewOf(shadowOf(main).getNextStartedActivity());
        assertEquals("file:///android_asset/about.htm", shadowOf(web).getLastLoadedUrl());
        main.getAssets().open("about.htm").close();
    }

    @Test
    public void settingsLogShowsDebugPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), fragment.findPreference(MAConstants.LOG_KEY));

        Intent log = shadowOf(settings).getNextStartedActivity();
        assertEquals(DebugViewActivity.class.getName(), log.getComponent().getClassName());
        DebugViewActivity debug = Robolectric.buildActivity(DebugViewActivity.class, log).setup().get();
        WebView web = webViewOf(shadowOf(debug).getNextStartedActivity());
        String page = shadowOf(web).getLastLoadData().data;
        assertTrue(page, page.startsWith("<!DOCTYPE html><html>"));
        assertTrue(page, page.contains("Invoking Intent") && page.endsWith("</body></html>"));
    }
}
