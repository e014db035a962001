/*
 * Holds one card icon (its URL, decoded bitmap, locale, display name, MIME type and size) and
 * fills these from JSON or from an Icon XML element. Both read methods fetch and decode the image
 * synchronously while parsing. A read therefore blocks until the download finishes, and an
 * IOException from it reaches the caller. The copy constructor shares the same Bitmap object
 * rather than copying its pixels.
 */
package com.raltarex.mobileaccessforandroid.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.utils.Utils;
import com.raltarex.mobileaccessforandroid.utils.XmlUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AuthCardIcon {

	public static final String TAG = "Icon";
	public static final String JSON_TAG = "Icon";
	
	private String iconUrl;
    /**
     * Null when BitmapFactory.decodeStream cannot decode the fetched stream.
     */
    private Bitmap bitmap;
    private String locale;
    private String displayName;
    private String mimeType;
    private int height;
    private int width;
    
    public AuthCardIcon() {
    }
    
    public AuthCardIcon(AuthCardIcon icon) {
    	setIconUrl(icon.getIconUrl());
    	setBitmap(icon.getBitmap());
    	setLocale(icon.getLocale());
    	setDisplayName(icon.getDisplayName());
    	setMimeType(icon.getMimeType());
    	setHeight(icon.getHeight());
    	setWidth(icon.getWidth());
    }

	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getMimeType() {
		return mimeType;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	/**
	 * Reads iconUrl, locale, displayName, mimeType, height and width with throwing getters, so a
	 * missing key ends the read with JSONException. The image is fetched before the remaining keys
	 * are read.
	 */
	public void read (Context context, JSONObject jsonObject, Account account) throws JSONException, IOException {
		setIconUrl(jsonObject.getString("iconUrl"));
    	if (getIconUrl() != null) {
    		long start = System.currentTimeMillis();
    		String url = getIconUrl();
    		// A relative URL gets the account's base URL in front: with base B and iconUrl
    		// /img/a.png the request goes to B/img/a.png. A URL already starting with the base is
    		// left as it is.
    		if (!(url.startsWith("https:") || url.startsWith("http://")) && !url.startsWith(account.getBaseUrl())) {
    			url = account.getBaseUrl() + url;
    		}
    		// The max-stale value is 3*24*60*60 = 259200 seconds, which lets a cached response be
    		// used up to three days past expiry.
    		InputStream in = Utils.getUrlInputStream(context, url, new String[] {"Cache-Control: max-stale=" + (3*24*60*60),  "User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth"});
        	Bitmap b = BitmapFactory.decodeStream(in);
        	setBitmap(b);
        	in.close();
        	Log.d("AuthCardIcon", "load time: " + (System.currentTimeMillis() - start) + " for url: " + getIconUrl()); 
    	}
		setLocale(jsonObject.getString("locale"));
		setDisplayName(jsonObject.getString("displayName"));
		setMimeType(jsonObject.getString("mimeType"));
    	setHeight(jsonObject.getInt("height"));
    	setWidth(jsonObject.getInt("width"));
	}
    
	/**
	 * Expects the parser on an Icon start tag and uses iconUrl exactly as given, with no base URL
	 * added. The final next() steps past the start tag so the caller's loop continues from there.
	 */
	public void read (Context context, XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, TAG);
    	setIconUrl(parser.getAttributeValue(null, "iconUrl"));
    	if (getIconUrl() != null) {
    		long start = System.currentTimeMillis();
    		InputStream in = Utils.getUrlInputStream(context, getIconUrl(), new String[] {"Cache-Control: max-stale=" + (3*24*60*60),  "User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth"});
        	Bitmap b = BitmapFactory.decodeStream(in);
        	setBitmap(b);
        	in.close();
        	Log.d("AuthCardIcon", "load time: " + (System.currentTimeMillis() - start) + " for url: " + getIconUrl()); 
    	}
		setLocale(parser.getAttributeValue(null, "locale"));
		setDisplayName(parser.getAttributeValue(null, "displayName"));
		setMimeType(parser.getAttributeValue(null, "mimeType"));
    	setHeight(XmlUtils.parseIntegerAttribute(parser, "height"));
    	setWidth(XmlUtils.parseIntegerAttribute(parser, "width"));
    	parser.next();
	}

}
