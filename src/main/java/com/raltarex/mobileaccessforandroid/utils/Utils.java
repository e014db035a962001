/*
 * Static helpers shared across the app: an on-disk HTTP response cache switched by a preference,
 * URL fetching that tries the cache before the network, device identity, error and connectivity
 * reporting, screen launching, and conversion between appliance names and https URLs. Every cache
 * helper reads the same CACHE_ENABLED preference, which defaults to true, so caching stays on
 * until disableCache stores false. Fetches made before startCache installs a cache fall back to
 * the network. Shared state lives in the default SharedPreferences, the process-wide installed
 * HttpResponseCache and the Data singleton.
 */
package com.raltarex.mobileaccessforandroid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.http.GenericUrl;
import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.accounts.AccountsActivity;
import com.raltarex.mobileaccessforandroid.devices.DevicesActivity;
import com.raltarex.mobileaccessforandroid.https.GenericHostnameVerifier;
import com.raltarex.mobileaccessforandroid.https.GenericSSLSocketFactory;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.ErrorCondition;
import com.raltarex.mobileaccessforandroid.pincode.PinCodeManager;
import com.raltarex.mobileaccessforandroid.pincode.PincodeManageActivity;
import com.raltarex.mobileaccessforandroid.pincode.PincodeUnlockActivity;
import com.raltarex.mobileaccessforandroid.settings.DebugViewActivity;
import com.raltarex.mobileaccessforandroid.settings.SettingsActivity;
import com.raltarex.mobileaccessforandroid.webclient.WebViewActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CacheResponse;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class Utils {

	/**
	 * Preference key read by every cache helper; when the key is absent, caching counts as
	 * enabled.
	 */
	public static final String CACHE_ENABLED = "pref_CacheEnabled";

	/**
	 * Preference key under which getDeviceID stores the derived ID, so the ID is computed only
	 * once.
	 */
	private static final String DEVICE_UUID = "uid";
	/**
	 * One socket factory and one hostname verifier are shared by every https connection opened in
	 * _getUrlInputStream.
	 */
	private static final GenericSSLSocketFactory sslSocketFactory = new GenericSSLSocketFactory();
	private static final GenericHostnameVerifier hostnameVerifier = new GenericHostnameVerifier();
	
	/**
	 * Returns the token unchanged only in debug builds. Otherwise it returns "<hidden-", then each
	 * MD5 digest byte in hex, then ">", so logs can match tokens without showing them. If the
	 * digest fails, the result is "<hidden->".
	 */
	public static String cleanToken(String token) {
		if(isDebugBuild()) {
			return token;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("<hidden-");
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(token.getBytes());
			 byte[] bb = digest.digest();

			 for (int i = 0; i < bb.length; i++) {
			 	  sb.append(Integer.toHexString(0xff & bb[i]));
			 }
		} catch(Exception e) {}
		
		sb.append(">");
		return sb.toString();
	}

	public static void addCertToTrustStore(String crt) {
		Log.i("TRUST", "attempt to add cert from "+crt+" to truststore");
		// TODO: add code here...
	}
	
	/**
	 * Unless caching is disabled or a cache is already installed, installs a 52,428,800-byte (50 ×
	 * 1024 × 1024) cache in a "cache" folder under the app cache directory. It then probes with a
	 * lookup on a fixed URI. If that lookup throws, the cache is deleted so later fetches use the
	 * network.
	 */
	public static void startCache(Context ctx) {
		if( !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(CACHE_ENABLED, true)) {
			Log.i("CACHING", "caching is disabled, not started");
			return;
		}
		if(HttpResponseCache.getInstalled() == null) {
			File httpCacheDir = new File(ctx.getCacheDir(), "cache");
			long httpCacheSize = 50 * 1024 * 1024; // 50 MB
			try {
				HttpResponseCache.install(httpCacheDir, httpCacheSize);
			} catch (Exception e) {
				Log.e("CACHING","HTTP response cache installation failed:" + e);
			} 
			HttpResponseCache cache = HttpResponseCache.getInstalled();
			if (cache != null) {
				try {
					cache.get(new URI("https://test.html"),"GET",null);
					Log.i("CACHING", "caching is enabled and started");
				} catch(Exception e) {
					Log.e("CACHING", "HTTP response cache invalid, closing", e);
					try { cache.delete(); }  catch(IOException x) {}
				}
			} else {
				Log.i("CACHING", "caching is enabled but not started");
			}
		} else {
			Log.i("CACHING","caching is already started");
		}
	}

	/**
	 * Writes pending cache data to disk but leaves the cache installed; does nothing when caching
	 * is disabled.
	 */
	public static void stopCache(Context ctx) {
		if( !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(CACHE_ENABLED, true)) {
			return;
		}
		Log.i("CACHING", "Stopping Cache");
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			cache.flush();
		}
	}

	/**
	 * HttpResponseCache.delete uninstalls the cache and erases its contents, so startCache is
	 * called afterwards to install a fresh empty one.
	 */
	public static void flushCache(Context ctx) {
		if( !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(CACHE_ENABLED, true)) {
			return;
		}
		Log.i("CACHING", "Flushing Cache");
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		if (cache != null) {
			try {
				cache.delete();
			} catch (IOException e) {
			}
			startCache(ctx);
		}
	}

	/**
	 * The flag is stored before starting because startCache reads the same preference and would
	 * return early while it was false.
	 */
	public static void enableCache(Context cnt) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(cnt).edit();
		editor.putBoolean(CACHE_ENABLED, true);
		editor.commit();
		Log.i("CACHING", "Enabling Caching");
		startCache(cnt);
	}

	/**
	 * Stores false, then deletes the installed cache. Any exception from deleting is ignored,
	 * including the one thrown when getInstalled returns null.
	 */
	public static void disableCache(Context ctx) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(ctx).edit();
		editor.putBoolean(CACHE_ENABLED, false);
		editor.commit();
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		try {
			cache.delete();
		} catch (Exception ex ) {}
		Log.i("CACHING", "Disabled Caching");
	}

	/**
	 * The \\A delimiter matches only at the start of input, so one next() returns the whole
	 * stream; empty input returns an empty string.
	 */
	static String convertStreamToString(java.io.InputStream is) {
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/**
	 * Turns "Name:value" strings into the map form that HttpResponseCache.get takes, splitting
	 * only at the first colon. For "Accept: text/html" the key is "Accept" and the value "
	 * text/html", with its leading space kept. Entries without a colon are dropped, and a repeated
	 * name keeps only its last value.
	 */
	static Map<String, List<String>> convertHeadersFormat(String[] headers) {
		Map<String, List<String>> mapHeaders = new HashMap<String, List<String>>();

		if (headers != null) {
			for (String header : headers) {
				String[] pieces = header.split(":", 2);
				if (pieces != null && pieces.length == 2) {
					ArrayList<String> values = new ArrayList<String>();
					values.add(pieces[1]);
					mapHeaders.put(pieces[0], values);
				}
			}
		}
		return mapHeaders;
	}

	/**
	 * Returns a stream for the URL. When caching is requested it tries the installed response
	 * cache first, and opens a connection only if no usable cached copy was found. The caller owns
	 * the returned stream and must close it.
	 */
	private static InputStream _getUrlInputStream(String strUrl,
			String requestMethod, String[] requestHeaders, boolean caching)
			throws IOException {

		URL url = new URL(strUrl);
		InputStream inputStream = null;
		if (caching) {
			try {
				HttpResponseCache cache = HttpResponseCache.getInstalled();
				CacheResponse cacheResponse = cache.get(url.toURI(),
						requestMethod, convertHeadersFormat(requestHeaders));
				if (cacheResponse != null) {
					inputStream = cacheResponse.getBody();
					Map<String, List<String>> headers = cacheResponse
							.getHeaders();
					// When the first Content-Encoding value is gzip, the cached body is wrapped so
					// the caller reads decoded bytes.
					List<String> contentEncoding = headers.get("Content-Encoding");
					if (contentEncoding != null && !contentEncoding.isEmpty()
							&& "gzip".equalsIgnoreCase(contentEncoding.get(0))) {
						inputStream = new GZIPInputStream(inputStream);
					}
					Log.i("CACHING",
							"found cached copy for url: " + strUrl
									+ " type=" + headers.get("Content-Type")
									+ " encoding=" + headers.get("Content-Encoding"));
				}
			} catch (Exception ex) {
				// Any failure on the cache path, including having no installed cache, leaves
				// inputStream null, so the network path below runs.
				inputStream = null;
				Log.d("CACHING", "exception: " + ex.toString());
				Log.i("CACHING", "exception accessing cached copy for url: "
						+ strUrl);
			}
		}
		if (inputStream == null) {
			// An https URL gets the shared socket factory and verifier, a 20,000 ms connect
			// timeout, the requested method and the headers. Other schemes open a default
			// connection wrapped in a buffer, without applying the method or headers.
			if (strUrl.startsWith("https:")) {
				HttpsURLConnection connection = (HttpsURLConnection) url
						.openConnection();
				connection.setConnectTimeout(20000);
				connection.setSSLSocketFactory(sslSocketFactory);
				connection.setHostnameVerifier(hostnameVerifier);
				connection.setRequestMethod(requestMethod);

				if (requestHeaders != null) {
					// Each header must contain a colon; it is split at the first one into name and
					// value.
					for (String header : requestHeaders) {
						String pieces[] = header.split(":", 2);
						connection.setRequestProperty(pieces[0], pieces[1]);
					}
				}

				inputStream = connection.getInputStream();
				// A missing or unparsable Expires header yields 0, which is logged as already
				// expired.
				long expiration = connection.getHeaderFieldDate("expires", 0);
				String expirationStr;
				if (expiration < System.currentTimeMillis()) {
					expirationStr = "already expired";
				} else {
					Date d = new Date(expiration);
					expirationStr = d.toGMTString() + " in "
							+ (expiration - System.currentTimeMillis()) + "ms";
				}
				Log.i("CACHING", "no cached copy found for url: " + strUrl
						+ " expires=" + expirationStr + " caching="
						+ connection.getUseCaches() + " cache-control="
						+ connection.getHeaderField("cache-control")
						+ " pragma=" + connection.getHeaderField("pragma"));
			} else {
				inputStream = new BufferedInputStream(url.openConnection()
						.getInputStream());
			}
		}
		return inputStream;
	}

	/**
	 * The three overloads form a chain: this one allows the cache, the next one adds GET, and the
	 * last calls _getUrlInputStream. The Context is not used anywhere along the way.
	 */
	public static InputStream getUrlInputStream(Context context, String strUrl,
			String[] requestHeaders) throws IOException {
		return getUrlInputStream(context, strUrl, requestHeaders, true);
	}

	public static InputStream getUrlInputStream(Context context, String strUrl,
			String[] requestHeaders, boolean allowCache) throws IOException {
		return getUrlInputStream(context, strUrl, "GET", requestHeaders,
				allowCache);
	}

	public static InputStream getUrlInputStream(Context context, String strUrl,
			String requestMethod, String[] requestHeaders, boolean allowCache)
			throws IOException {
		return _getUrlInputStream(strUrl, requestMethod, requestHeaders,
				allowCache);
	}

	/**
	 * Returns the ID saved under "uid". On first use it derives the ID as a name-based UUID from
	 * the ANDROID_ID bytes and stores it, so later calls return the same value. When ANDROID_ID
	 * equals the one fixed value checked below, a random UUID string is hashed instead; that
	 * result stays stable only because it is stored.
	 */
	public static String getDeviceID(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String uuid = prefs.getString(DEVICE_UUID, null);
		if (uuid == null || uuid.isEmpty()) {
			String imeistring = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (imeistring.equals("9774d56d682e549c")) {
			    Log.d("UTILS","device id is bogus");
			    imeistring = UUID.randomUUID().toString();
			}
			try {
				uuid = UUID.nameUUIDFromBytes(imeistring.getBytes("utf8")).toString();
			} catch (UnsupportedEncodingException e) {
				Log.d("UTILS", "unable to convert UUID");
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(DEVICE_UUID, uuid);
			editor.commit();
		}
		return uuid;
	}

	/**
	 * Joins manufacturer, model and serial with dashes; for example "Maker", "M1" and "42" give
	 * "Maker-M1-42". The result is "Unknown" only when all three are null.
	 */
	public static String getDeviceName(Context cnt) {
		StringBuilder sb = new StringBuilder();
		if (Build.MANUFACTURER != null) {
			sb.append(Build.MANUFACTURER);
			sb.append("-");
		}
		if (Build.MODEL != null) {
			sb.append(Build.MODEL);
			sb.append("-");
		}
		if (Build.SERIAL != null) {
			sb.append(Build.SERIAL);
		}

		if (sb.length() == 0) {
			sb.append("Unknown");
		}
		return sb.toString();
	}
	
	/**
	 * Always logs the message. Only when Data has a current account does it record the
	 * ErrorCondition there and start MainActivity with ACTION_APP_ERROR.
	 */
	public static void setError(Context context, String tag, String msg, ErrorCondition.REMEDY rem) {
		
		Log.e(tag, msg);
		if(Data.getData().getCurrentAccount()!=null) {
		    Data.getData().getCurrentAccount().setError( new ErrorCondition(msg,rem));
		    Intent startIntent = new Intent(context, MainActivity.class);
		    startIntent.setAction(Intent.ACTION_APP_ERROR);
		    context.startActivity(startIntent);
		}
	}
	
	/**
	 * Returns true when connected; otherwise it logs msg, shows it as a long toast and returns
	 * false.
	 */
	public static boolean checkConnectivityWithError(Context context, String tag, String msg) {
		
		if (!hasConnectivity(context)) {
			Log.d(tag, msg);
			Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}
	/**
	 * Connected means an active network exists and reports isConnected; a network that is still
	 * connecting counts as no connection.
	 */
	public static boolean hasConnectivity(Context context) {

		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetweInfo = conManager.getActiveNetworkInfo();

		if (activeNetweInfo == null || !activeNetweInfo.isConnected())
			return false;
		
		return true;
	}
	
	/**
	 * Fixed to false, so cleanToken always hides tokens.
	 */
	public static boolean isDebugBuild() {	
		return false;
	}

	/**
	 * Reads a bundled asset fully into a string using the default charset. Any failure, such as a
	 * missing asset, returns null instead of throwing.
	 */
	public static String readTextFile(String fileName, Context context) {

		try {
				AssetManager assets = context.getAssets();
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				BufferedOutputStream bout = new BufferedOutputStream(out);
				BufferedInputStream in = new BufferedInputStream(
						assets.open(fileName));
			

				int ch = in.read();

				while (ch != -1) {
					bout.write(ch);
					ch = in.read();
				}

				in.close();
				bout.flush();
				bout.close(); 
				
				return out.toString();
		} catch (Exception e ) {
			return null;
		}
	}

	/*
	 * These will check to see if the accounts XACCESS URL is available. If it is
	 * not it will assume that it is NAM.
	 */
	public static Account setAccountIsNAM(Account account, Context context) {

		try {
			account.setNam(true); // we assume it is NAM
			// The cache is allowed here, so a cached copy of the test URL also counts as success
			// and clears NAM.
			getUrlInputStream(context, account.getTestXAccessUrl(), null, true).close();
			account.setNam(false); // if it has no exception we know its not
		} catch (IOException e) {
			account.setNam(true);
			Log.i("AccountMetadataLoader", "Error reading xaccess url, must be NAM");
		}
	
		return account;
	}
	
	/**
	 * Starts the passcode screen in ENABLE_PASSLOCK mode with request code ACTION_DO_SET_PASSLOCK,
	 * so the reply arrives in this activity's onActivityResult. Null or finishing activities are
	 * skipped.
	 */
	public static void launchPasscodeActivity(Activity activity){
		
		if(null != activity && !activity.isFinishing()){
			Intent intent = new Intent(activity.getApplicationContext(),
					PincodeManageActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtra("type", MAConstants.ENABLE_PASSLOCK);
	        activity.startActivityForResult(intent, MAConstants.ACTION_DO_SET_PASSLOCK);         
		}
	}
	public static void CheckforUnLockActivity(Activity activity){
		
		if(null != activity && !activity.isFinishing()){
			// The unlock screen is launched only when the current app lock says it must be shown,
			// and it is started with FLAG_ACTIVITY_NEW_TASK added.
			if(PinCodeManager.getInstance().getCurrentAppLock().mustShowUnlockSceen()){
				Intent intent = new Intent(activity.getApplicationContext(),
						PincodeUnlockActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
							
			}
		}
	}
	

	public static void openAccounts(Context context){
		
		Intent accounts = new Intent(context, AccountsActivity.class);
		context.startActivity(accounts);
		
	}
	
	public static void openDevices(Context context){
	
		// Empties the shared device list before launching, so the devices screen starts from an
		// empty list.
		Data.getData().getDevices().getDevices().clear();
		Intent devices = new Intent(context, DevicesActivity.class);
		context.startActivity(devices);
	}
	
	public static void showAbout(Context context){
	
	    	// Opens the bundled about page in the web view screen, with wide viewport off, the
	    	// action_showabout string as title and SETTINGS as the parent screen.
	    	Intent showabout = new Intent(context, WebViewActivity.class);
	    	showabout.putExtra("com.raltarex.mobilaccessforandroid.WEB_URL", "file:///android_asset/about.htm");
	    	showabout.putExtra("com.raltarex.mobileaccessforandroid.USE_WIDE_VIEW_PORT", false);
	    	showabout.putExtra("com.raltarex.mobileaccessforandroid.ACTION_TITLE", context.getResources().getString(R.string.action_showabout));
	    	showabout.putExtra("com.raltarex.mobileaccessforandroit.PARENT_INTENT", MAConstants.SETTINGS);
	    	context.startActivity(showabout);
	}
	
	public static void viewLog(Context context){
		
		Intent showLog  = new Intent(context, DebugViewActivity.class);
		context.startActivity(showLog);
		
	}
	
	public static void openSettings(Context context){
		 Intent settings = new Intent(context, SettingsActivity.class);
		 context.startActivity(settings);
	}
		
		
	
	/**
	 * Returns false for null or empty input. Otherwise it returns true only if getAndtestInputURL
	 * accepts the input; any exception there gives false.
	 */
	public static boolean isDataValid(String str) {

		if (str == null || str.isEmpty()) {
			return false;
		}
		str.trim();
		
		try {
			getAndtestInputURL(str);
			return true;

		} catch (Exception e) {
			return false;
		}

	}
	
	private static String getAndtestInputURL(String s)
			throws MalformedURLException {
		if (s == null || s.isEmpty()) {
			throw new MalformedURLException("empty url");
		}
		// The input is normalized first, so a bare host name is tested as its https URL. The
		// parsed objects are discarded, because only the exceptions matter.
		String url = nameToUrl(s);
		Uri uri = Uri.parse(url);
		// this will throw an exception if s not valid URI:
		GenericUrl gu = new GenericUrl(url);
		// this will throw an exception if s not valid URL:
		URL u = new URL(url);
		return url;
	}
	
	public static String nameToUrl(String appliance) {
		String s = null;
		if (appliance != null) {
			s = appliance.trim();
			s = s.replace("http://", "https://");
			if (!s.startsWith("https://")) {
				s = "https://" + s;
			}
			if (s.endsWith("/")) {
				s = s.substring(0, s.length() - 1);
			}
		}
		return s;
	}

	public static String urlToName(String url) {
		String appliance = null;
		if (url != null) {
			appliance = url.trim();
			if (appliance.startsWith("https://")) {
				appliance = appliance.substring(8);
			}
			if (appliance.startsWith("http://")) {
				appliance = appliance.substring(7);
			}
			if (appliance.contains("/")) {
				appliance = appliance.substring(0,appliance.indexOf("/"));
			}
		}
		return appliance;
	}
	
}
