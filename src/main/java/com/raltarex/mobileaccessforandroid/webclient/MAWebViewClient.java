/*
 * Manages navigation for the activity's WebView. Around each load it switches the stop and refresh
 * menu items. It records a "target" query parameter from URLs whose path contains "osp", and tells
 * the chrome client to clear history when that target page itself loads. It sends mailto, tel, geo
 * and latitude links to other apps, and runs a login script from the assets. The script flow
 * depends on bssoExecuted: while it is false and the BSSO_ON extra is true, each finished page
 * gets the script plus a loginWithFormData call. Once it is true, finished pages redirect once to
 * the BSSO_ENDPOINT_URL extra, guarded by targetLoaded.
 */
package com.raltarex.mobileaccessforandroid.webclient;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.raltarex.mobileaccessforandroid.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MAWebViewClient extends WebViewClient {
	private static final String TAG = MAWebViewClient.class.getSimpleName();
	/**
	 * Values the login script can return: "-1" shows a failure toast, "-2" marks the script as run
	 * without a toast.
	 */
	private static final String JS_FAILURE = "-1";
	private static final String JS_FAILURE_CONFIG = "-2";
	private static final String JS_SCRIPT = "mBSSO.js";

	private WebViewActivity webViewActivity;
	private boolean ignoreSslError = false;
	private String target = null;
	/**
	 * Package-private; it is also written from the JavaScript result callback and by the older
	 * injection path.
	 */
	boolean bssoExecuted = false;
	private MAWebChromeClient webChromeClient;
	private boolean targetLoaded = false;
	private boolean isBSSO = false;

	public MAWebViewClient(WebViewActivity webViewActivity, MAWebChromeClient webChromeClient) {
		this.webViewActivity = webViewActivity;
		this.webChromeClient = webChromeClient;
	}

	public void setIgnoreSslError(boolean ignoreSslError) {
		this.ignoreSslError = ignoreSslError;
	}

	public void setBSSOExecuted(boolean bssoExecuted) {
		this.bssoExecuted = bssoExecuted;
	}

	public void setTargetLoaded(boolean targetLoaded) {
		this.targetLoaded = targetLoaded;
	}

	public void clearTarget() {
		this.target = null;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Log.i(TAG, "onPageStarted: " + url);
		if (webViewActivity.getStopMenu() != null) {
			webViewActivity.getStopMenu().setVisible(true);
		}
		if (webViewActivity.getRefreshMenu() != null) {
			webViewActivity.getRefreshMenu().setVisible(false);
		}
		super.onPageStarted(view, url, favicon);
		// Read again from the intent on every page start, so it follows the extra as it currently
		// stands.
		isBSSO = webViewActivity.getIntent().getBooleanExtra(WebViewActivity.BSSO_ON, false);
		// Parse failures and a null path (which throws on contains) are caught. In those cases, or
		// when the URL does not match, target keeps its earlier value.
		try {
			Uri uri = Uri.parse(url);
			Log.i(TAG, "path:" + uri.getPath() + " query:" + uri.getQueryParameter("target"));
			if (uri.getPath().contains("osp") && uri.getQueryParameter("target") != null) {
				target = uri.getQueryParameter("target");
			}
		} catch (Throwable ex) {

		}
		if (target != null) {
			boolean clearHistory = false;
			if (url.equals(target) || url.equals(target + "/")) {
				clearHistory = true;
			}
			Log.i(TAG, "target:" + target);
			Log.i(TAG, "clearHistory:" + clearHistory);
			if (webChromeClient != null)
				webChromeClient.setClearHistory(clearHistory);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Until the login script has run, every URL, mailto and tel included, is loaded by the
		// WebView itself.
		if (!bssoExecuted)
			return false;
		String[] intentWorthyProtocols = {"mailto:", "tel:", "geo:", "latitude:"};
		Log.i(TAG, "shouldOverrideUrlLoading: " + url);
		for (String protocol : intentWorthyProtocols) {
			// Case-sensitive prefix match. It returns true even when no app handles the link, so
			// the WebView does not try to load it.
			if (url.startsWith(protocol)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					webViewActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.e(TAG, "no app handles " + protocol, e);
				}
				Log.i(TAG, "shouldOverrideUrlLoading requires override for scheme: " + protocol);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.i(TAG, "onPageFinished: " + url);
		webViewActivity.setTitle(view.getTitle());
		if (view.getFavicon() != null) {
			BitmapDrawable icon = new BitmapDrawable(view.getResources(), view.getFavicon());
			webViewActivity.getSupportActionBar().setIcon(icon);
		}

		if (webViewActivity.getStopMenu() != null) {
			webViewActivity.getStopMenu().setVisible(false);
		}
		if (webViewActivity.getRefreshMenu() != null) {
			webViewActivity.getRefreshMenu().setVisible(true);
		}

		String targetUrl = webViewActivity.getIntent().getStringExtra(WebViewActivity.BSSO_ENDPOINT_URL);
		// targetLoaded is set whether or not a redirect happened, so this branch runs at most once
		// until the flag is reset.
		if (targetUrl != null && !targetUrl.isEmpty() && !targetLoaded && bssoExecuted) {
			// Substring test, so a URL that has the endpoint plus extra query text counts as
			// already there.
			if (!url.contains(targetUrl)) {
				Log.i(TAG, "onPageFinished Redirecting to: " + targetUrl);
				view.loadUrl(targetUrl);
			} else {
				Log.i(TAG, "Not redirecting to targetUrl because we're already there.");
			}
			this.setTargetLoaded(true);
		}

		// While both conditions hold, the script is injected again on every finished page until a
		// run sets bssoExecuted.
		if (!bssoExecuted && isBSSO) {
			// evaluateJavascript with a result callback exists only from KitKat; older versions
			// use javascript: URLs and get no result.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				injectJavascript(view, JS_SCRIPT);
			}
			else {
				injectJavascriptOld(view, JS_SCRIPT);
			}
		}
	}

	@SuppressLint("NewApi")
	private void injectJavascript(WebView web, String script) {
		try {
			InputStream in = webViewActivity.getAssets().open(script);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
			    // readLine strips line endings, so a newline is added back to keep line comments
			    // in the script from swallowing the next line.
			    builder.append(line);
			    builder.append("\n");
			}
			// The login call is appended to the same source, so it runs in the same evaluation
			// right after the script text.
			builder.append("loginWithFormData('").append(webViewActivity.getFormName()).append("','")
					.append(webViewActivity.getFormInstance()).append("');");
			in.close();

			web.evaluateJavascript(builder.toString(), new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String response) {
					// A null response falls through to the last branch and still marks the script
					// as run.
					if (response != null && response.equals(JS_FAILURE)) {
						Toast.makeText(webViewActivity,
								webViewActivity.getResources().getString(R.string.err_bsso_javascript_failed),
								Toast.LENGTH_LONG).show();
					} else if (response != null && response.equals(JS_FAILURE_CONFIG)) {
						bssoExecuted = true;
					} else {
						Log.i(TAG, "Finished evaluating JS with return value: " + response);
						bssoExecuted = true;
					}
				}
			});
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Toast.makeText(webViewActivity, webViewActivity.getResources().getString(R.string.err_bsso_failed),
					Toast.LENGTH_LONG).show();
		}
	}

    private void injectJavascriptOld(WebView webView, String script) {
		try {
			InputStream inputStream = webViewActivity.getAssets().open(script);
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			inputStream.read(buffer);
			inputStream.close();

			// The script bytes are Base64-encoded with NO_WRAP, so the string literal has no line
			// breaks. The page decodes it with atob and appends it to head as a script element.
			webView.loadUrl("javascript:(function() {" +
					"var parent = document.getElementsByTagName('head').item(0);" +
					"var script = document.createElement('script');" +
					"script.type = 'text/javascript';" +
					// Tell the browser to BASE64-decode the string into your script
					"script.innerHTML = window.atob('" + Base64.encodeToString(buffer, Base64.NO_WRAP) + "');" +
					"parent.appendChild(script)" +
					"})()");

			// A second javascript: load calls the login function after the script element has been
			// added.
			webView.loadUrl("javascript:(function() { loginWithFormData('" + webViewActivity.getFormName() + "','"
					+ webViewActivity.getFormInstance() + "');})()");

			// The flag is set right after the loads are issued, without waiting for any result
			// from the page.
			bssoExecuted = true;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			Toast.makeText(webViewActivity, webViewActivity.getResources().getString(R.string.err_bsso_failed),
					Toast.LENGTH_LONG).show();
		}

    }

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		Log.i(TAG, "onReceivedSslError: " + ignoreSslError + ": " + error.toString());
		// The choice comes from the WEB_IGNORE_SSL extra, set in the activity's onCreate; by
		// default the load is cancelled.
		if (ignoreSslError)
			handler.proceed();
		else
			handler.cancel();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Load errors are only logged; the page and the menu state are left as WebView sets them.
		Log.e(TAG, errorCode + ": " + description + ": " + failingUrl);
	}
}
