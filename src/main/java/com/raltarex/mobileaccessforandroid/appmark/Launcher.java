/*
 * Opens the target of an auth card, or of a URL or URI that names one, by starting the right
 * activity for it. The URI overloads resolve an account and a card, building a card from the URI
 * if none is named, and then call launch(Activity, Account, AuthCard). When the card needs auth,
 * that method gets an access token asynchronously before calling dispatchCard. dispatchCard
 * chooses a start method from the card's first user agent type. Each start method builds the URI
 * through getUri and replaceVars, then starts an intent, falling back to store installs when the
 * target app is missing. Accounts and the current account come from the shared Data.getData()
 * singleton.
 */
package com.raltarex.mobileaccessforandroid.appmark;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.raltarex.mobileaccessforandroid.AsyncCallback;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.auth.ComRaltaRexAuth;
import com.raltarex.mobileaccessforandroid.auth.MAAccountActivity;
import com.raltarex.mobileaccessforandroid.auth.OAuthRefreshToAccessToken;
import com.raltarex.mobileaccessforandroid.bsso.BasicSSOUserDataLoader;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.AuthCard;
import com.raltarex.mobileaccessforandroid.model.AuthCardIcon;
import com.raltarex.mobileaccessforandroid.model.BSSOFormNameInstance;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.ErrorCondition;
import com.raltarex.mobileaccessforandroid.utils.Utils;
import com.raltarex.mobileaccessforandroid.webclient.WebViewActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Launcher {
	/**
	 * Loader id passed to restartLoader in startInternal and checked again in
	 * BasicSSOLoaderCallback.onCreateLoader, so both sides must use this same value.
	 */
	public static final int BASICSSO_LOADER = 20;
	private static final String TAG = Launcher.class.getSimpleName();

	/**
	 * AccountManager callback for getAuthToken that keeps the context and card needed once the
	 * token arrives, then hands the finished future to processResult.
	 */
	private static class OnTokenAcquired implements AccountManagerCallback<Bundle> {
	    Context context;
	    AuthCard card;
	    public OnTokenAcquired(Context context, AuthCard card){
	    	this.context = context;
	    	this.card = card;    	
	    }
	
	    @Override
	    public void run(AccountManagerFuture<Bundle> result) {  // called to process result
	    	processResult(context, card, result);
	    }
	}

	/**
	 * Null account, null card or no connectivity each end the launch with a log or error only. For
	 * auth cards this returns before anything starts, because the token and the dispatch come
	 * later on the async callback.
	 */
	public static void launch (final Activity activity, Account account, final AuthCard card) {
	    if (account == null) {
	        Log.e(TAG, "Launch failed, no current account");
	        return;
	    }

	    if (card == null) {
	        Log.e(TAG, "Launch failed, no card specified");
	        return;
	    }

	    Log.d(TAG, "load: " + card.getEndpointUrl());

	    if (!Utils.hasConnectivity (activity)) {
	    	Utils.setError(activity, TAG, "No connectivity detected, launch aborted", ErrorCondition.REMEDY.REFRESH);
	        return;
	    }

	    if (card.isAuthRequired()) {
	    	AccountManager am = AccountManager.get(activity);
	    	final String baseUrl = account.getBaseUrl();
	        // peekAuthToken reads only the cached refresh token without prompting the user, so it
	        // can be null if none is stored.
	        final String refreshToken = am.peekAuthToken(account.getAccount(), "ma_oauth2_refresh_token");

	    	// The exchange runs asynchronously via execute(). onSuccess gets an Intent whose
	    	// extras carry either an errorMessage or the access token under KEY_AUTHTOKEN.
	    	new OAuthRefreshToAccessToken(activity.getBaseContext(), new Handler(), baseUrl, refreshToken, false, false, new AsyncCallback<Intent>() {

	    		@Override
	    		public void onError(int errorCode, Throwable ex) {

	    		}

	    		@Override
	    		public void onSuccess(Intent result) {
		    	  	if(result != null) {
		    	  		String errorMessage = result.getStringExtra("errorMessage");

		    	  		// A non-empty error sends the user to the account activity with the
		    	  		// message and account name. CLEAR_TOP brings back an existing instance of
		    	  		// that activity in the task instead of stacking another.
		    	  		if(!TextUtils.isEmpty(errorMessage)) {
		    	  			String authAccount = result.getStringExtra("authAccount");
			    	        Intent intent = new Intent(activity.getBaseContext(), MAAccountActivity.class);
			    	        intent.putExtra("errorMessage", errorMessage);
			    	        intent.putExtra("provider_url", authAccount);
			    	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	        activity.startActivity(intent);
		    	  		}
		    	  		else {
		    	  			String token = result.getStringExtra(AccountManager.KEY_AUTHTOKEN);
		    	  			if (token != null) {
		    	  		    	AccountManager am = AccountManager.get(activity);
				    	        // The card is dispatched with the token first, and the token is
				    	        // invalidated afterwards. This keeps the AccountManager cache from
				    	        // handing the same access token to the next launch.
				    	        dispatchCard(activity, card, token);
				    	        Log.d("onTokenAcquired","(invalidated after use) token: " + Utils.cleanToken(token));
				    	        am.invalidateAuthToken("com.raltarex.mobileaccess.oauth", token);
		    	  			}
		    	  			else {
	    			            // With neither an error nor a token, the access token is requested
	    			            // from AccountManager. Passing the activity lets the authenticator
	    			            // show its own prompt, and OnTokenAcquired finishes the dispatch
	    			            // when the future completes. The isDone check only logs.
	    			            AccountManager am = AccountManager.get(activity);
	    			            OnTokenAcquired callback = new OnTokenAcquired(activity, card);
	    			            AccountManagerFuture<Bundle> future = am.getAuthToken(account.getAccount(), "ma_oauth2_access_token", null, activity, callback, null);            	
	    			            if (future != null) {
	    			                if (future.isDone()) {
	    			                    Log.d(TAG, "got result directly");
	    			                }
	    			            }            	
		    	  			}
		    	  		}
		    	  	}
				}
	        }).execute();
	    }
	    else {
	    	// Cards without auth are dispatched at once with a null token, so getUri adds no token
	    	// parameters.
	    	dispatchCard(activity, card, null);
	    }
	}

	public static void launch (Activity activity, final String url, Uri uri) {
	    launch(activity, url, uri, null);
	}

	/**
	 * Resolves the account, then the card, then delegates. A null urlString means the current
	 * account is used.
	 */
	public static void launch (Activity activity, final String urlString, Uri uri, String parentIntent) {
		Account account = null;
		String extras = null;
	    if (urlString != null) {
	        account = null;
	        // Account names are compared ignoring case, and the loop does not break, so the last
	        // matching account wins. No match ends the launch.
	        for (Account acc : Data.getData().getAccounts().getAccounts()) {
	            if (acc.getAccount().name.equalsIgnoreCase(urlString)) {
	                account = acc;
	            }
	        }
	        if (account == null) {
	            Log.e(TAG, "Desired account " + urlString + " not found");
	            return;
	        }
	    }

	    if (account == null) {
	        account = Data.getData().getCurrentAccount();
	    }

	    AuthCard card = null;

	    // For this scheme the URI carries query parameters: cards (a card id), apps (a first-icon
	    // display name), target (the URI to open) and account. For example, cards=abc selects the
	    // card whose id is abc. When both cards and apps are given, the first card that matches
	    // either one is taken.
	    if (uri.getScheme().equalsIgnoreCase("comnetiqauth")) {
	        String desiredCard = ComRaltaRexAuth.getParam(uri, "cards");
	        String desiredName = ComRaltaRexAuth.getParam(uri, "apps");
	        if (desiredName != null || desiredCard != null) {
	            card = null;
	            if (account.getCards() != null && account.getCards().getCards() != null) {
	                for (AuthCard ca : account.getCards().getCards()) {
	                    // Reads the first icon of each card scanned, so every card reached here
	                    // needs at least one icon or get(0) throws.
	                    if ((desiredName != null && desiredName.equals(ca.getIcons().get(0).getDisplayName())) || (desiredCard != null && desiredCard.equals(ca.getId()))) {
	                        card = ca;
	                        if (card != null)
	                            break;
	                    }
	                }
	            }
	            if (card == null) {
	                Log.e(TAG, "Specified Card \"" + desiredName + "\" does not exist");
	                return;
	            }
	        }

	        String desiredTarget = ComRaltaRexAuth.getParam(uri, "target");
	        Uri targetUri = null;
	        if (desiredTarget != null) {
	            targetUri = Uri.parse(desiredTarget);
	        }

	        String desiredAccount = ComRaltaRexAuth.getParam(uri, "account");
	        // The account parameter must equal the resolved account name exactly. This check is
	        // case-sensitive, unlike the lookup above.
	        if (desiredAccount != null && !desiredAccount.equals(account.getAccount().name)) {
	            Log.e(TAG, "requested account " + desiredAccount + " not equal to selected account " + account.getAccount().name);
	            return;
	        }

	        // At least one of a matched card or a target must be present to have something to
	        // open.
	        if (desiredTarget == null && card == null) {
	            Log.e(TAG, "comnetiqauth missing paramenters, target must be specified in cards or apps");
	            return;
	        }
	        extras = ComRaltaRexAuth.getExtras(uri);
	        // From here uri is the target, which is null when only a card was named. That case
	        // skips the branch below because card is already set.
	        uri = targetUri;
	    }

	    // With no card, one is built from the URI. Its user agent comes from the userAgent query
	    // parameter, or "android~internal" if that is absent, and it is parsed later in
	    // dispatchCard. Auth is always required, and the endpoint and login URL are both the full
	    // URI.
	    if (card == null) {
	        card = new AuthCard();
	        String agentType = uri.getQueryParameter("userAgent");
	        if (agentType == null)
	            agentType = "android~internal";
	        card.setUserAgentTypes(new String[] {agentType});
	        card.setAuthRequired(true);
	        card.setEndpointUrl(uri.toString());
	        card.setLoginUrl(uri.toString());
	        card.setExtras(extras);
	        if (parentIntent != null)
	            card.setParentIntent(parentIntent);
	    }

	    Launcher.launch(activity, account, card);
	}

	/**
	 * Called from OnTokenAcquired once the future is done, so getResult returns without waiting.
	 * The three checked exceptions, and a bundle with no token, are only logged, and the launch
	 * ends there.
	 */
	private static void processResult(final Context context, AuthCard card, AccountManagerFuture<Bundle> result) {
	    Bundle bundle;
	    try {
	    	bundle = result.getResult();
	    	String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	    	if (token != null){
	    	    Log.d("onTokenAcquired","(invalidated after use) token: " + Utils.cleanToken(token));
	    		AccountManager am = AccountManager.get(context);
	    		am.invalidateAuthToken("com.raltarex.mobileaccess.oauth", token);
	    		dispatchCard(context, card, token);
	    	}
	    	else {
	            Log.e("onTokenAcquired","no token returned");
	            Log.e("onTokenAcquired","isCanceled: " + result.isCancelled());
	            Log.e("onTokenAcquired","isDone: " + result.isDone());
	            Log.e("onTokenAcquired","bundle" + bundle.describeContents());
	    	}
	    } catch (OperationCanceledException e) {
	        Log.e("onTokenAcquired","operationcanceled", e);
	    } catch (AuthenticatorException e) {
	        Log.e("onTokenAcquired","authenticatorexception", e);
	    } catch (IOException e) {
	        Log.e("onTokenAcquired","IOException", e);
	    } 
	}

	/**
	 * Only the first user agent type counts, and an empty array does nothing. Any Throwable from
	 * parsing the type or starting an activity is caught here and logged with the card id, which
	 * includes ActivityNotFoundException from installPackage.
	 */
	public static void dispatchCard(Context context, AuthCard card, String token) {
	    String[] uaTypes = card.getUserAgentTypes();
	    if (uaTypes.length > 0) {
	        String userAgent = uaTypes[0];

	        try {
	            AuthCardsMetadataLoader.USER_AGENT ua = AuthCardsMetadataLoader.USER_AGENT.parse(userAgent);
	            // The two iOS types and android_googlechrome open the fixed browser component. The
	            // internal types open the in-app WebView. userchoice sends a generic VIEW intent,
	            // and native starts an app or URI taken from the endpoint.
	            switch (ua) {
	                case iOS_safari:
	                case iOS_googlechrome:
	                case android_googlechrome:
	                    startChrome(context, card, token);
	                    break;
	                case iOS_internal:
	                case android_internal:
	                    startInternal(context, card, token);
	                    break;
	                case android_userchoice:
	                    startBrowser(context, card, token);
	                    break;
	                case android_native:
	                    startNative(context, card, token);
	                    break;
	                default:
	                    Log.e(TAG, "dispatchCard unknown userAgent");
	            }
	        } catch (Throwable ex) {
	            Log.e(TAG, "dispatchCard failed: " + card.getId(), ex);
	        }
	    }
	}

	// the uri as the log shows it, its access token masked
	private static String logUri(Uri uri, String token) {
	    // An empty token is skipped deliberately, since replacing an empty string would insert the
	    // masked text between every character.
	    return TextUtils.isEmpty(token) ? uri.toString() : uri.toString().replace(token, Utils.cleanToken(token));
	}

	private static Uri getUri(AuthCard card, String token) {
	    Uri baseUri;
	    if (card.isAuthRequired()) {
	        if (card.getUse() == null)
	            baseUri = Uri.parse(card.getEndpointUrl());
	        else {
	            baseUri = Uri.parse(card.getLoginUrl());
	        }
	        // A null or empty token adds no access_token parameter, which is the case for cards
	        // dispatched without auth.
	        if (token != null && ! token.isEmpty()) {
	            baseUri = baseUri.buildUpon().appendQueryParameter("access_token", token).build();
	        }
	        Account account = Data.getData().getCurrentAccount();
	        if (account != null && account.getApplication() != null) {
	            baseUri = baseUri.buildUpon().appendQueryParameter("acAuthCardId", account.getBearerTokenContractID()).build();
	        }
	        // forceAuth=true is appended to every auth card URI, whether or not a token was added.
	        baseUri = baseUri.buildUpon().appendQueryParameter("forceAuth", "true").build();
	    }
	    else
	        baseUri = Uri.parse(card.getEndpointUrl());
	    return baseUri;
	}

	/**
	 * The implicit VIEW intent lets the system or the user pick a browser. The bearer header extra
	 * is attached only for auth cards.
	 */
	private static void startBrowser(Context context, AuthCard card, String token) {
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.addCategory(Intent.CATEGORY_BROWSABLE);
	    Uri uri = getUri(card, token);
	    uri = ComRaltaRexAuth.replaceVars(context, uri, card.getExtras());
	    // getScheme() is null for a URI without a scheme, so such a URI throws here and the error
	    // is caught in dispatchCard.
	    boolean ftpUrl = uri.getScheme().equals("ftp");
	    intent.setData(uri);
	    Bundle headers = new Bundle();
	    headers.putString("Authorization", "bearer " + token);
	    if (card.isAuthRequired())
	        intent.putExtra("com.android.browser.headers", headers);
	    Log.i(TAG, "Launching with Browser auth=" + card.isAuthRequired() + " : " + logUri(uri, token));
	    try {
	        context.startActivity(intent);
	    } catch (ActivityNotFoundException ex) {
	        if (ftpUrl)
	            startChrome(context, card, token);
	    }
	}

	private static void startChrome(Context context, AuthCard card, String token) {
	    // installIfNeeded returns false after opening the store page, and the launch stops so the
	    // user can install first.
	    if (!installIfNeeded(context, "com.android.chrome/com.android.chrome.Main"))
	        return; // the store is open
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	            Intent.FLAG_ACTIVITY_CLEAR_TOP |
	            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    // The explicit component is tried first. On ActivityNotFoundException the alternate class
	    // name is tried, and if that also fails the store page for the package is opened.
	    intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
	    Uri uri = getUri(card, token);
	    uri = ComRaltaRexAuth.replaceVars(context, uri, card.getExtras());
	    intent.setData(uri);
	    Bundle headers = new Bundle();
	    headers.putString("Authorization", "bearer " + token);
	    if (card.isAuthRequired())
	        intent.putExtra("com.android.browser.headers", headers);
	    Log.i(TAG, "Launching with Chrome auth=" + card.isAuthRequired() + " : " + logUri(uri, token));
	    try {
	        context.startActivity(intent);
	    } catch (ActivityNotFoundException ex) {
	        // try different path for Chrome
	        intent.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.google.android.apps.chrome.Main"));
	        try {
	            context.startActivity(intent);
	        } catch (ActivityNotFoundException ex2) {
	            installPackage(context, null, "com.android.chrome/com.google.android.apps.chrome.Main");
	        }
	    }
	}

	/**
	 * Opens the card in WebViewActivity. Cards that need basic SSO instead go through the loader,
	 * which finishes the launch in BasicSSOLoaderCallback.onLoadFinished.
	 */
	private static void startInternal (Context context, AuthCard card, String token) {
	    Intent intent = new Intent(context, WebViewActivity.class);
	    Uri uri = getUri(card, token);
	    Bundle headers = new Bundle();
	    headers.putString("Authorization", "bearer " + token);
	    Log.i(TAG, "startInternal");
	    if (card.isAuthRequired())
	        intent.putExtra("com.raltarex.mobilaccessforandroid.WEB_HEADERS", headers);

	    boolean requires_bsso = false;
	    // The copy constructor needs getNameValues() to be non-null. Any key containing "requires"
	    // whose value contains "BASICSSO" turns on the loader path.
	    HashMap<String, String> nameValues = new HashMap<String, String>(card.getNameValues());
	    for (Map.Entry<String, String> entry : nameValues.entrySet()) {
	        if (entry.getKey().contains("requires") && entry.getValue().contains("BASICSSO")) {
	            requires_bsso = true;
	        }
	    }
	    if (requires_bsso) {
	        // The context must be an Activity on this path, or the cast throws. restartLoader
	        // replaces any earlier loader with this id, so each launch loads fresh data instead of
	        // reusing a finished result.
	        Activity activity = (Activity)context;
	        LoaderManager loaderManager = activity.getLoaderManager();
	        BasicSSOLoaderCallback cb = new BasicSSOLoaderCallback(context, card, token);
	        loaderManager.restartLoader(BASICSSO_LOADER, null, cb);
	    } else {
	        Log.i(TAG, "startInternal - replaceVars");
	        uri = ComRaltaRexAuth.replaceVars(context, uri, card.getExtras());
	        intent.putExtra("com.raltarex.mobilaccessforandroid.WEB_URL", uri.toString());
	        // Whether this is a debug build is passed as the WebView's ignore-SSL flag.
	        intent.putExtra("com.raltarex.mobilaccessforandroid.WEB_IGNORE_SSL", Utils.isDebugBuild());
	        intent.putExtra("com.raltarex.mobileaccessforandroid.ACTION_TITLE", card.getIcons().get(0).getDisplayName());
	        if (card.getParentIntent() != null)
	            intent.putExtra("com.raltarex.mobileaccessforandroit.PARENT_INTENT", card.getParentIntent());
	        Log.i(TAG, "Launching with Internal auth=" + card.isAuthRequired() + " : " + logUri(uri, token));
	        context.startActivity(intent);
	    }
	}

	/**
	 * The endpoint takes two forms, and packageName stays null unless the component form is used.
	 */
	private static void startNative(Context context, AuthCard card, String token) {
	    String packageName = null;
	    String endpointUrl = card.getEndpointUrl();
	    Intent intent;

	    if (endpointUrl != null && endpointUrl.matches(".+://.*")) {
	        intent = new Intent(Intent.ACTION_VIEW);
	        Uri uri = getUri(card, token);
	        uri = ComRaltaRexAuth.replaceVars(context, uri, card.getExtras());
	        intent.setData(uri);
	        Bundle headers = new Bundle();
	        headers.putString("Authorization", "bearer " + token);
	        if (card.isAuthRequired())
	            intent.putExtra("com.android.browser.headers", headers);
	        Log.i(TAG, "Launching with Native URI auth=" + card.isAuthRequired() + " : " + logUri(uri, token));
	    } else {
	        // The limit of 2 splits only at the first colon. For example,
	        // "com.example/.Main:myapp:open" gives the component "com.example/.Main" and the data
	        // "myapp:open", and an endpoint with no colon gives just the component.
	        String[] split = endpointUrl.split(":", 2);
	        if (split == null) {
	            Log.e(TAG, "Launching with Native failed card format incorrect");
	            return;
	        }
	        packageName = split[0];

	        // When the package is missing, the store page opens, and the start below is still
	        // attempted.
	        installIfNeeded(context, packageName);

	        intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        intent.setComponent(ComponentName.unflattenFromString(packageName));
	        Uri uri = null;
	        if (split.length > 1 && split[1] != null) {
	            uri = Uri.parse(split[1]);
	            uri = ComRaltaRexAuth.replaceVars(context, uri, card.getExtras());
	            intent.setData(uri);
	        }
	        intent.putExtra("account_type", "com.raltarex.mobileaccess.oauth");
	        // Needs a current account, because its name is passed to the started app along with
	        // the account type.
	        intent.putExtra("account_name", Data.getData().getCurrentAccount().getAccount().name);
		    Log.i(TAG, "Launching with Native component auth=" + card.isAuthRequired() + " : " + packageName + " : " + (uri == null ? "" : uri.toString()));
	    }

	    try {
	        context.startActivity(intent);
	    } catch (ActivityNotFoundException ex) {
	    	// An InstallUrl name value takes precedence over the store lookup. In the URI branch
	    	// packageName is null, so only InstallUrl can open anything there.
	    	String installUrl = null;
	    	if(card.getNameValues() != null)
	    		installUrl = card.getNameValues().get("InstallUrl");
	        installPackage(context, installUrl, packageName);
	    }
	}

	private static void installPackage(Context context, String installUrl, String packageName) {
	    Intent intent = null;
	    Uri uri = null;
	    if (installUrl != null) {
	        uri = Uri.parse(installUrl);
	        Log.i(TAG, packageName + " not installed, launching: " + installUrl);
	    } else {
	        if (packageName != null && ! packageName.isEmpty()) {
	            String thePackage = packageName.split("/")[0];
	            Log.i(TAG, thePackage + " not installed, launching market");
	            uri = Uri.parse("market://details?id=" + thePackage);
	        }
	    }
	    if (uri != null) {
	        intent = new Intent(Intent.ACTION_VIEW, uri);
	        // This start is not guarded, so an ActivityNotFoundException here goes back to the
	        // caller.
	        context.startActivity(intent);
	    }
	}

	private static boolean installIfNeeded(Context context, String fullPackageName) {
	    String packageName = fullPackageName.split("/")[0];
	    boolean success = appInstalled(context, packageName);
	    if (!success)
	        installPackage(context, null, packageName);
	    return success;
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a missing package. Any exception at all
	 * counts as not installed.
	 */
	public static boolean appInstalled(Context context, String packageName) {
	    boolean success = true;
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getLaunchIntentForPackage(packageName);
	        pm.getApplicationInfo(packageName, 0);
	        Log.i (TAG, packageName + " install check succeeded");
	    } catch (Exception ex) {
	        Log.i (TAG, packageName + " install check failed", ex);
	        success = false;
	    }
	    return success;
	}

	private static void showMessage(Context context, String message, int duration) {
	    Toast.makeText(context, message, duration).show();
	}

	/**
	 * Loader callbacks for the basic SSO path. They load form data for the card, then open the
	 * WebView with that form, its values and the URLs.
	 */
	public static class BasicSSOLoaderCallback implements LoaderManager.LoaderCallbacks<String> {
	    Context context;
	    AuthCard card;
	    String token;
	    /**
	     * Set in onCreateLoader and cleared after a launch. A result is acted on only once per
	     * created loader, and a later delivery of the same result opens no second WebView.
	     */
	    boolean created = false;

	    public BasicSSOLoaderCallback(Context context, AuthCard card, String token) {
	        this.context = context;
	        this.card = card;
	        this.token = token;
	    }

	    @Override
	    public Loader<String> onCreateLoader(int id, Bundle args) {
	        Log.i(TAG, "onCreateLoader called");
	        // Other ids return null, so this callback creates only the basic SSO loader.
	        if (id != Launcher.BASICSSO_LOADER)
	            return null;

	        created = true;
	        return new BasicSSOUserDataLoader(context, card);
	    }

	    @Override
	    public void onLoadFinished (Loader<String> loader, String jsonString) {
	        if (!created)
	            return;

	        // A null result means no form exists for the card, so a toast is shown and nothing
	        // starts.
	        if (jsonString == null) {
	            showMessage(context, context.getResources().getString(R.string.err_no_form_for_bsso), Toast.LENGTH_LONG);
	            return;
	        }

	        Intent intent = new Intent(context, WebViewActivity.class);

	        if (jsonString != null) {
	            Gson gson = new Gson();
	            // The JSON supplies the form, its values, the endpoint URL and the login URL, and
	            // each goes into its own intent extra.
	            BSSOFormNameInstance bsso = gson.fromJson(jsonString, BSSOFormNameInstance.class);
	            intent.putExtra("com.raltarex.mobileaccessforandroid.BSSO_FORM", bsso.getInstance().getJsonForm());
	            intent.putExtra("com.raltarex.mobileaccessforandroid.BSSO_DATA", bsso.getNamedValues().getJsonValues());
	            intent.putExtra("com.raltarex.mobileaccessforandroid.BSSO_URL", bsso.getEndPointUrl());
	            intent.putExtra("com.raltarex.mobileaccessforandroid.BSSO_LOGIN", bsso.getLoginUrl());
	            intent.putExtra("com.raltarex.mobileaccessforandroid.BSSO_ON", true);
	            // Changes the shared card, so getUri below uses this login URL whenever the card's
	            // use is set.
	            card.setLoginUrl(bsso.getLoginUrl());
	        }

	        Uri uri = getUri(card, token);
	        Bundle headers = new Bundle();
	        headers.putString("Authorization", "bearer " + token);

	        Log.i(TAG, "onLoadFinished with token: " + (token != null));
	        if (card.isAuthRequired())
	            intent.putExtra("com.raltarex.mobilaccessforandroid.WEB_HEADERS", headers);

	        Log.i(TAG, "onLoadFinished - replaceVars");
	        uri = ComRaltaRexAuth.replaceVars(context, uri, card.getExtras());
	        intent.putExtra("com.raltarex.mobilaccessforandroid.WEB_URL", uri.toString());
	        intent.putExtra("com.raltarex.mobilaccessforandroid.WEB_IGNORE_SSL", Utils.isDebugBuild());
	        Log.i(TAG, "Launching with Internal auth=" + card.isAuthRequired() + " : " + logUri(uri, token));
	        context.startActivity(intent);
	        // Cleared after starting so that only a newly created loader can trigger the next
	        // launch.
	        created = false;
	    }

	    @Override
	    public void onLoaderReset (Loader<String> loader) {
	    }
	}
}
