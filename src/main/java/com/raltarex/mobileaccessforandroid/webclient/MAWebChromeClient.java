/*
 * Shows a page's fullscreen custom view (for example a video) in the activity's custom-content
 * frame, and puts the main layout back when that view ends. It also clears the WebView's back
 * history once a flagged page load reaches 100 percent. MAWebViewClient sets that flag when a page
 * starts, and onProgressChanged uses it up. customView and customViewCallback are set together in
 * onShowCustomView and cleared in onHideCustomView. A media player completion goes through the
 * same hide path.
 */
package com.raltarex.mobileaccessforandroid.webclient;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class MAWebChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {
	private View customView;
	private boolean clearHistory = false;
    private CustomViewCallback customViewCallback;
    private WebViewActivity webViewActivity;
    /**
     * Wrap-content size centred in the frame; every custom view this class adds uses this same
     * instance.
     */
    FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
        Gravity.CENTER);
	
	public MAWebChromeClient(WebViewActivity webViewActivity) {
		this.webViewActivity = webViewActivity;
	}
	
	public void setClearHistory(boolean clearHistory) {
		this.clearHistory = clearHistory;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		String TAG = "MAWebChromeClient";
		Log.i(TAG, "url progress:" + newProgress);
		super.onProgressChanged(view, newProgress);
		// Loads below 100 percent are ignored, and the flag is reset after one clear, so history
		// is wiped at most once per time the flag is set.
		if (newProgress == 100 && clearHistory) {
			Log.i(TAG, "clear history");
			view.clearHistory();
			this.clearHistory = false;
		}
	}
	
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            // Tells the caller its new view is already hidden, so only the first custom view is
            // kept while it is showing.
            callback.onCustomViewHidden();
            return;
        }
        
        webViewActivity.getSupportActionBar().hide();
        webViewActivity.getCustomContent().addView(view, COVER_SCREEN_GRAVITY_CENTER);
        customView = view;
        customViewCallback = callback;
        // Hiding the main frame and raising the custom frame lets the custom view cover the
        // WebView and action bar area.
        webViewActivity.getMainContent().setVisibility(View.GONE);
        webViewActivity.getCustomContent().setVisibility(View.VISIBLE);
        webViewActivity.getCustomContent().bringToFront();
    }

    @Override
    public void onHideCustomView() {
        // Repeated hides, or a completion after a hide, do nothing; customViewCallback is non-null
        // whenever customView is, because both are set in the same show call.
        if (customView == null)
            return;        

        webViewActivity.getSupportActionBar().show();
        customView.setVisibility(View.GONE);
        webViewActivity.getCustomContent().removeView(customView);
        customView = null;
        webViewActivity.getCustomContent().setVisibility(View.GONE);
        customViewCallback.onCustomViewHidden();
        webViewActivity.getMainContent().setVisibility(View.VISIBLE);
    }

	@Override
	public void onCompletion(MediaPlayer player) {
		// Completion reuses the hide path, which is a no-op when no custom view is showing.
		onHideCustomView();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		// Returning false reports the error as unhandled, so a MediaPlayer with this listener
		// registered then calls onCompletion, which hides the custom view.
		return false;
	}
}
