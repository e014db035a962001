/*
 * Hosts a WebView set up from intent extras: a URL or inline HTML, headers, SSL handling, wide
 * viewport, title, login form values and login-state flags. onCreate creates MAWebChromeClient and
 * MAWebViewClient. Those clients call back into this activity through getters for the layout
 * frames, menu items and form values. Content loads only in onAttachedToWindow, after the clients
 * are set. The stop and refresh items are captured in onPrepareOptionsMenu, so until then the view
 * client sees them as null and skips them.
 */
package com.raltarex.mobileaccessforandroid.webclient;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.raltarex.mobileaccessforandroid.BaseActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class WebViewActivity extends BaseActivity {

	private static final String TAG = WebViewActivity.class.getSimpleName();

	/**
	 * Extra keys are looked up by exact string, so senders must use these constants rather than
	 * retyping the values.
	 */
	public static final String PARENT_INTENT = "com.raltarex.mobileaccessforandroit.PARENT_INTENT";

	public static final String WEB_URL = "com.raltarex.mobilaccessforandroid.WEB_URL";

	public static final String WEB_DATA = "com.raltarex.mobilaccessforandroid.WEB_DATA";

	public static final String WEB_IGNORE_SSL = "com.raltarex.mobilaccessforandroid.WEB_IGNORE_SSL";

	public static final String BSSO_ENDPOINT_URL = "com.raltarex.mobileaccessforandroid.BSSO_URL";

	public static final String BSSO_LOGIN_URL = "com.raltarex.mobileaccessforandroid.BSSO_LOGIN";

	public static final String BSSO_RAN = "com.raltarex.mobileaccessforandroid.BSSO_RAN";

	public static final String BSSO_TARGET_LOADED = "com.raltarex.mobileaccessforandroid.BSSO_TARGET_LOADED";

	public static final String BSSO_ON = "com.raltarex.mobileaccessforandroid.BSSO_ON";

	public static final String BSSO_FORM = "com.raltarex.mobileaccessforandroid.BSSO_FORM";

	public static final String BSSO_DATA = "com.raltarex.mobileaccessforandroid.BSSO_DATA";

	public static final String USE_WIDE_VIEW_PORT = "com.raltarex.mobileaccessforandroid.USE_WIDE_VIEW_PORT";

	public static final String ACTION_BAR_TITLE = "com.raltarex.mobileaccessforandroid.ACTION_TITLE";

	/**
	 * A Bundle of string values that setUrl copies into the request header map.
	 */
	public static final String EXTRA_HEADERS = "com.raltarex.mobilaccessforandroid.WEB_HEADERS";

	WebView webView;

	FrameLayout mainContent;
	FrameLayout customContent;

	MAWebViewClient webViewClient;

	MAWebChromeClient webChromeClient;

	private String url;
	private String data;
	private Bundle headers;
	private String title;
	private MenuItem refresh;
	private MenuItem stop;
	private String formName;
	private String formInstance;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		Log.d(TAG, "+++ onCreate called +++");
		this.mainContent = (FrameLayout) findViewById(R.id.mainWebViewLayout);
		this.customContent = (FrameLayout) findViewById(R.id.fullscreen_custom_content);
		this.webView = (WebView) findViewById(R.id.webView1);

		WebSettings settings = this.webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Keeps the WebView's default user agent and adds a suffix, so requests carry both.
		settings.setUserAgentString(webView.getSettings().getUserAgentString() + " NMA_Auth");
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of web contents is turned on only when Utils reports a debug build.
			WebView.setWebContentsDebuggingEnabled(Utils.isDebugBuild());
		}
		// delete cookie from previous session
		CookieManager.getInstance().removeExpiredCookie();
		// Removes cookies with no expiry, so a session cookie from an earlier visit is not sent
		// with the first load.
		CookieManager.getInstance().removeSessionCookie();

		Intent intent = getIntent();
		this.url = intent.getStringExtra(WebViewActivity.WEB_URL);
		this.data = intent.getStringExtra(WebViewActivity.WEB_DATA);
		this.headers = intent.getBundleExtra(WebViewActivity.EXTRA_HEADERS);
		this.formName = intent.getStringExtra(WebViewActivity.BSSO_FORM);
		this.formInstance = intent.getStringExtra(WebViewActivity.BSSO_DATA);
		this.title = intent.getStringExtra(WebViewActivity.ACTION_BAR_TITLE);
		// The chrome client is made first because the view client holds it to request history
		// clearing.
		this.webChromeClient = new MAWebChromeClient(this);
		this.webViewClient = new MAWebViewClient(this, webChromeClient);
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(webChromeClient);
		settings.setUseWideViewPort(intent.getBooleanExtra(USE_WIDE_VIEW_PORT, true));
		webViewClient.setIgnoreSslError(intent.getBooleanExtra(WEB_IGNORE_SSL, false));
		// The login flags come from extras, so a caller can start this activity with the script
		// already run or the redirect already done.
		webViewClient.setBSSOExecuted(intent.getBooleanExtra(BSSO_RAN, false));
		webViewClient.setTargetLoaded(intent.getBooleanExtra(BSSO_TARGET_LOADED, false));
		// The WebView saves no downloads itself; the URL is handed to whatever app handles a VIEW
		// intent for it.
		webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Log.i(TAG, "onDownloadStart " + url + " mimetype=" + mimetype + " length=" + contentLength);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		Log.d(TAG, "+++ onCreate called title is: " + title);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(title);
	}

	@Override
	public Intent getParentActivityIntent() {
		// The parent class name comes from an extra. A missing name (forName throws on null) or an
		// unknown class falls back to the default parent intent.
		String intentName = getIntent().getStringExtra(PARENT_INTENT);
		try {
			Class<?> myclass;
			myclass = Class.forName(intentName);
			return new Intent(this, myclass);
		} catch (Throwable ex) {
			return super.getParentActivityIntent();
		}
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public FrameLayout getMainContent() {
		return mainContent;
	}

	public void setMainContent(FrameLayout mainContent) {
		this.mainContent = mainContent;
	}

	public FrameLayout getCustomContent() {
		return customContent;
	}

	public void setCustomContent(FrameLayout customContent) {
		this.customContent = customContent;
	}

	@Override
	public void onBackPressed() {
		Log.i(TAG, "onBackPressed");
		// The WebView is destroyed before the activity finishes and must not be used after this
		// line.
		webView.destroy();
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");

		// Disable html playing (sound and video) after safe minimize
		try {
			// WebView.onPause is called through reflection and any failure is ignored, so pausing
			// never stops the activity's own pause.
			Class.forName("android.webkit.WebView").getMethod("onPause").invoke(this.webView, (Object[]) null);
		} catch (Throwable ex) {
			// Nothing to do
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resume what onPause paused
		try {
			Class.forName("android.webkit.WebView").getMethod("onResume").invoke(this.webView, (Object[]) null);
		} catch (Throwable ex) {
			// Nothing to do
		}
	}

	public void setUrl(String url, Bundle httpHeaders) {
		Map<String, String> headers = new HashMap<String, String>();
		if (httpHeaders != null) {
			// Each key is read with getString, so a value that is not a string goes into the map
			// as null.
			for (String header : httpHeaders.keySet()) {
				headers.put(header, httpHeaders.getString(header));
			}
		}
		// A null or empty URL loads nothing, even when headers are given.
		if (url != null && url.length() > 0) {
			this.webView.loadUrl(url, headers);
		}
	}

	public void setData(String data) {
		if (data != null && data.length() > 0) {
			// The encoding argument is null and the charset is given in the MIME type; empty or
			// null data leaves the view as it is.
			this.webView.loadData(data, "text/html; charset=UTF-8", null);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A non-empty URL takes precedence over inline data. This runs on every attach to a
		// window, which reloads the content each time.
		if (url != null && url.length() > 0) {
			setUrl(url, headers);
		} else {
			setData(data);
		}
	}

	public MenuItem getStopMenu() {
		return this.stop;
	}

	public MenuItem getRefreshMenu() {
		return this.refresh;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Refreshed each time the menu is prepared; either may be null if the menu has no such
		// item.
		this.stop = menu.findItem(R.id.action_stop);
		this.refresh = menu.findItem(R.id.action_refresh);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.web_view, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getIcon() != null) {
				// A null filter removes any colour tint from the icon.
				menu.getItem(i).getIcon().setColorFilter(null);
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key moves through page history first and falls to the default handling only
		// when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		if ((keyCode == KeyEvent.KEYCODE_FORWARD) && webView.canGoForward()) {
			webView.goForward();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_refresh:
				this.webView.reload();
				return true;

			case R.id.action_back:
				if (this.webView.canGoBack()) {
					// Clearing the target means pages loaded by going back do not ask for a
					// history clear unless they carry a new "osp" target themselves.
					this.webViewClient.clearTarget();
					this.webView.goBack();
				}
				return true;

			case R.id.action_forward:
				if (this.webView.canGoForward()) {
					this.webView.goForward();
				}
				return true;

			case android.R.id.home:
				// This is called when the Home (Up) button is pressed in the action bar.
				// Use NavUtils in the Support Package to ensure proper handling of Up.
				NavUtils.navigateUpFromSameTask(this);
				// Consumes the Up press after NavUtils has moved to the parent, which
				// getParentActivityIntent may pick from the PARENT_INTENT extra.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "Configuration Changed");
		super.onConfigurationChanged(newConfig);
	}

	public String getFormName() {
		return formName;
	}

	public String getFormInstance() {
		return formInstance;
	}
}
