/*
 * Drives adding or re-authenticating an account of accountType against an appliance, choosing in
 * handleIntent among the extras it is given. It may show an address form, ask before replacing an
 * existing account, exchange a stored token, call registerTask to fetch a grant endpoint, or load
 * the OAuth authorization page in the web view. Results come back as a new intent for this same
 * activity. registerTask's callbacks feed that intent straight back into handleIntent; error paths
 * start it with FLAG_ACTIVITY_CLEAR_TOP. MAWebViewRegisterClient reads the authorization code from
 * finished page titles and exchanges it through OAuthCodeToToken, then sets the authenticator
 * result and finishes. Shared state is the accountName field, which the web view client reuses to
 * rebuild the appliance URL, and the task field, which allows one exchange at a time.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.raltarex.mobileaccessforandroid.AlertDialogListener;
import com.raltarex.mobileaccessforandroid.AsyncCallback;
import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.utils.MAConstants;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Activity for adding a new account: registers a Mobile Access Appliance
 * and authenticates against it.
 */
public class MAAccountActivity extends MAAccountAuthenicatorActivity implements AlertDialogListener
{
	/**
	 * Define LOGTAG based upon the class name
	 */
	private static final String TAG = MAAccountActivity.class.getSimpleName();

	public static final String KEY_REFRESH_TOKEN = "ma_oauth2_refresh_token";
	public static final String KEY_ACCESS_TOKEN = "ma_oauth2_access_token";
	public static final String KEY_ACCESS_TOKEN_VALID_TILL = "ma_oauth2_access_token_valid_until";

	/**
	 * AccountManager account type that getAccountByName filters on; it is also put into the retry
	 * intent after a failed code exchange.
	 */
	public static final String accountType = "com.raltarex.mobileaccess.oauth";

	/**
	 * Intent extra keys that handleIntent reads and that every intent this class builds for itself
	 * writes, so senders must use these exact strings.
	 */
	public static final String ARG_ACCOUNT_TYPE = "account_type";
	public static final String ARG_IS_ADDING_NEW_ACCOUNT = "adding";
	public static final String ARG_IS_REMOVING_ACCOUNT = "removing";
	public static final String ARG_ACCOUNT_NAME = "account_name";
	public static final String ARG_PROVIDER_URL = "provider_url";
	public static final String ARG_ADD_CERT = "add_cert";
	public static final String ARG_GRANT_ENDPOINT = "grant_endpoint";
	public static final String ARG_RESPONSE_OK = "response_ok";
	public static final String ARG_OVERWRITE_EXISTING = "overwrite_user";

	// This is the constant that distinguishes the token we are looking for.
	public static final String ARG_TOKEN_TYPE = "token_type";
	/**
	 * With ARG_TOKEN_TYPE also present, a non-null value here sends handleIntent down the
	 * token-refresh path instead of registration.
	 */
	public static final String ARG_TOKEN = "token";

	/**
	 * Sent as the client id when the authorization URL is built in handleIntent.
	 */
	static final String ClientID = "YOUR_CLIENT_ID";
	static final String ClientSecret = "YOUR_CLIENT_SECRET";
	/**
	 * Redirect URI set on the authorization request; the resulting code is picked up from the page
	 * title in onPageFinished rather than from a redirect.
	 */
	static final String redirFragment = "urn:ietf:wg:oauth:2.0:oob";

	/**
	 * Appliance name in urlToName form, set from the intent, the form or saved state; the web view
	 * client turns it back into a URL with nameToUrl.
	 */
	private String accountName;
	
	
	/**
	 * Menu defined here so can clear menu options
	 */
	private Menu menu;
	
	private TextView errorTextView;
	WebView  webView; 
	WebViewClient webViewClient ;
	private View registrationView;
    /**
     * Shown when the register button accepts input and dismissed in both registerTask callbacks.
     */
    private SpinnerDialogFragment waitSpinner =  new SpinnerDialogFragment();
	/**
	 * Non-null while a code-to-token exchange runs, so repeated onPageFinished calls for a code
	 * page start only one exchange.
	 */
	private OAuthCodeToToken task;
	
	/**
	 * Prompt shown from MAWebViewRegisterClient; dismissed when the activity pauses
	 */
	AlertDialog prompt;

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured.
	 */
	@SuppressLint("SetJavaScriptEnabled")
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG,"onCreate()");

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register_accounts);
		
		// Both panes start hidden and handleIntent reveals whichever one the intent calls for.
		registrationView = findViewById(R.id.registration_content);
		webView = (WebView)findViewById(R.id.webView1);
		errorTextView = (TextView)findViewById(R.id.errorMessageTextView);          
		registrationView.setVisibility(View.INVISIBLE);        
		webView.setVisibility(View.INVISIBLE);        

		setupActionBar();
		
		// get the accountName from the previous instance, if it exists.
		if (savedInstanceState!=null)
		{
			Log.d(TAG,"Restoring saved state");
			// Restored before handleIntent runs, so a provider URL in the intent replaces this
			// value.
			setAccountName(savedInstanceState.getString("accountName"));
		}
		setFinishOnTouchOutside(false); //don't allow user to click outside to exit
		
		handleIntent(getIntent());
	}
	
	@SuppressLint("SetJavaScriptEnabled")
    public void handleIntent(Intent intent)
	{
		Log.d(TAG, "handleIntent Called");
		// The provider URL falls back to the account name extra, so callers may pass either key.
		String providerURL = intent.getStringExtra(ARG_PROVIDER_URL);
		if (providerURL == null || providerURL.isEmpty())
		   {
				providerURL = intent.getStringExtra(ARG_ACCOUNT_NAME);
		   }
		
	    // If neither extra is set this stays null and the previously held accountName is kept.
	    providerURL = Utils.nameToUrl(providerURL);
	    if (providerURL!=null)
	    {
	    	setAccountName(Utils.urlToName(providerURL));
	    }
		
		final 	String tokenType = intent.getStringExtra(ARG_TOKEN_TYPE);
		final   Boolean adding = intent.getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false);
		final   Boolean overwrite = intent.getBooleanExtra(ARG_OVERWRITE_EXISTING, false);
		

		final String authCodeEndpointUrl = intent.getStringExtra(ARG_GRANT_ENDPOINT);
		final String authToken = intent.getStringExtra(ARG_TOKEN);

		Log.d(TAG, "handleIntent url: " + providerURL);

		// these are the conditions for possibly showing registration
			// 1) we are explicitly adding a new account
			// 2) we don't have a token type
			// 3) we have a tokenType but no value for the token
		if (adding
			|| tokenType == null
		    || (tokenType != null && authToken == null))
		{
			Log.d(TAG, "handleIntent adding: " + adding + " tokenType: " + tokenType + " token " + authToken);
			// the registration page is shown when there is no provider URL or there is an error
			if (providerURL == null || intent.getStringExtra("errorMessage") != null)
			{
				// let the user provide an appliance URL
				registrationView.setVisibility(View.VISIBLE);        

				setTitle(R.string.login_label);
				
				//get the Button click listener so we can register the account
				final EditText input = (EditText) findViewById(R.id.providerAddress);
				if (!TextUtils.isEmpty(getAccountName())) {
				    input.setText(getAccountName());
				}
                // Captured for the click listener: registerAccount inspects it to decide whether
                // the retry should add the certificate.
                final String errorMsg =  intent.getStringExtra("errorMessage");
				Button dialogButton = (Button) findViewById(R.id.registerNewAcctButton);
		        // if button is clicked, validate account string
				dialogButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String accountName = "";
						if (input.getText() != null) {
						    accountName = input.getText().toString();
						}
						// Only input that passes isDataValid starts registration; an empty field
						// yields "" here rather than null.
						if (Utils.isDataValid(accountName))
						{
						   waitSpinner.show(getSupportFragmentManager(), "registering");
						   errorTextView.setText("");                 
						   errorTextView.setVisibility(View.GONE);                  
						   // The typed value is reduced to name form before registering, whether
						   // the user typed a URL or a bare name.
						   registerAccount(Utils.urlToName(accountName), errorMsg, adding, overwrite);

						}
						else
						{
							String validMsg = getResources().getString(R.string.ma_register_message_invalid_dns);
							errorTextView.setVisibility(View.VISIBLE);                    
							errorTextView.setText(validMsg);                    

						}
					}
				});
				
				// display the error message if there is one
				if (errorMsg != null && !errorMsg.isEmpty() )
				   {
					   errorTextView.setVisibility(View.VISIBLE);                    
					   errorTextView.setText(errorMsg);                    
				   }
				else
				   {
					   errorTextView.setText("");                 
					   errorTextView.setVisibility(View.GONE);                  
				   }
				// Stops here so the form waits for the user instead of continuing with a possibly
				// missing URL.
				return;
			}
		}
		// if we are not overwriting, verify that we aren't creating an account that already exists
		if ( !overwrite && providerURL != null && !providerURL.isEmpty()
				  && ( tokenType == null || (tokenType != null && authToken == null) ) )
		  { 
    	    Log.d(TAG, "handleIntent overwrite: " + overwrite + " tokenType: " + tokenType + " token " + authToken);
		    Account acct = getAccountByName(providerURL) ;
		    if (acct!=null)
			{
			   Log.d(TAG, "handleIntent showOverwriteRegisterDialog: " + getAccountName());
			   // Passes overwrite as true into the dialog arguments, so a confirmed replacement
			   // carries on in overwrite mode.
			   showOverwriteRegisterDialog(intent, providerURL, adding,true); 
			   return;
			}
		  }

		if (providerURL != null && !providerURL.isEmpty())
		{
			// The certificate is added before any network call to the appliance is made below.
			if ( (intent.getBooleanExtra(ARG_ADD_CERT, false)))
			{
				Utils.addCertToTrustStore(Utils.nameToUrl(providerURL));
			}
			
			// if we have a token, try and refresh it....this goes straight to the MA Appliance
			if (tokenType != null && (tokenType == null || authToken != null)) 
			{
				Log.d(TAG,"handleIntent refreshing Auth Token: adding: " + adding + " overwrite: " + overwrite + " tokenType " + tokenType );
				new OAuthRefreshToAccessToken(getBaseContext(), new Handler(), providerURL,authToken, adding, overwrite, new AsyncCallback<Intent> () {
					@Override	
					public void onError(int errorCode, Throwable ex)
					{
						// Only logs, leaving the activity open with nothing visible.
						Log.d(TAG, "OAuthRefreshToAccessToken: errorCode: " + errorCode + " " + ex.getMessage());

					}

					@Override
					public void onSuccess(Intent intentResponse)
					{
						if (intentResponse!=null)
						{
							String sErrorMessage = intentResponse.getStringExtra("errorMessage");
							// On a refresh error the caller gets RESULT_CANCELED and the activity
							// restarts with the message, which shows the form with the error and
							// the account name as address.
							if (!TextUtils.isEmpty(sErrorMessage))
							{
								Log.d(TAG, "OAuthRefreshToAccessToken: error: " + sErrorMessage);
								setAccountAuthenticatorResult(null);
								setResult(Activity.RESULT_CANCELED,intentResponse);
								String sAccount = intentResponse.getStringExtra("authAccount");

								Intent registerIntent = new Intent(getBaseContext(), MAAccountActivity.class);
								registerIntent.putExtra("errorMessage", sErrorMessage);
								registerIntent.putExtra(ARG_PROVIDER_URL, sAccount);
								registerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(registerIntent);
							}
							else if (intentResponse.getBooleanExtra(ARG_RESPONSE_OK, false))
							{
								// The extras become the authenticator result; finish below then
								// delivers it to whoever requested the account.
								setAccountAuthenticatorResult(intentResponse.getExtras());
								setResult(Activity.RESULT_OK,intentResponse);
							}
						}
						// Runs for every onSuccess outcome, including a null response.
						finish();
					}

				}).execute();
				return;
			}

			// no grant endpoint yet, register with the appliance to get one
			if (authCodeEndpointUrl == null) 
			{
				final String fAccountName = Utils.urlToName(providerURL);
				// The error callback in registerTask puts an empty endpoint, not null, so that
				// re-entry goes on to the web view instead of registering again.
				registerTask (fAccountName, adding,overwrite, intent.getBooleanExtra(ARG_ADD_CERT, false), null);
				return;
			}
			Log.d(TAG,"handleIntent showing webview: adding: " + adding + " overwrite: " + overwrite + " tokenType " + tokenType );
			
			// show the authorization page in the webview
			registrationView.setVisibility(View.GONE);        
			webView.setVisibility(View.VISIBLE);        
			// Turns on the web navigation menu group now that a page will be shown.
			showOverflowMenu(true);
			
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// Keeps the browser from storing what the user types into the login form.
			webSettings.setSaveFormData(false);
			webSettings.setSupportZoom(true);
			webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

			// Appends to the default user agent rather than replacing it.
			webSettings.setUserAgentString(webView.getSettings().getUserAgentString() + " NMA_Auth");

			webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			// Clear expired and session cookies that will freeze the webview.
			Log.d(TAG, "Removing expired and session cookies");
			CookieManager.getInstance().removeExpiredCookie();
			CookieManager.getInstance().removeSessionCookie();

			// Set callback clients.
			webViewClient = new MAWebViewRegisterClient(this, adding, overwrite);
			webView.setWebViewClient(webViewClient);

	    	AuthorizationCodeRequestUrl authorizationUrl;
	        try {
				// A malformed endpoint restarts the activity with the invalid-address message,
				// which routes back to the form.
				authorizationUrl =  new AuthorizationCodeRequestUrl(authCodeEndpointUrl, ClientID);
			} catch (IllegalArgumentException eie)
			{
				Log.v(TAG, "Url had illegal arguments");
				Intent eIntent = new Intent(this, MAAccountActivity.class);
				eIntent.putExtra(ARG_ACCOUNT_NAME, accountName);
				eIntent.putExtra(ARG_IS_ADDING_NEW_ACCOUNT, adding);
				eIntent.putExtra("errorMessage", getResources().getString(R.string.ma_register_message_invalid_dns));
				eIntent.putExtra(ARG_OVERWRITE_EXISTING, overwrite);
				eIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(eIntent);
				return;
			}
			// Asks for an authorization code; onPageFinished later looks for response_type=code in
			// the URL to spot a page that is not an appliance.
			List<String> responseTypes = new ArrayList<String>();
			responseTypes.add("code");
			authorizationUrl.setResponseTypes(responseTypes);
			authorizationUrl.setRedirectUri(redirFragment);
		    webView.loadUrl(authorizationUrl.build());
		}
	}
	
	/**
	 * Stores the account name and flags in the dialog's arguments so onPositiveClick can read them
	 * after the user answers. newInstance must supply an arguments Bundle, since the puts below
	 * would fail on null.
	 */
	private void showOverwriteRegisterDialog(Intent intent,  String accountNameExisting, boolean adding,boolean overwrite) {
		
		Log.d(TAG, "ShowOverwriteRegisterDialog accountName: " + getAccountName());
		String accountName = getAccountName();
		String message = getResources().getString(R.string.ma_register_existing);
		// REPLACE_ACCOUNT is the dialog id that onPositiveClick and onNegativeClick test for; other
		// ids are ignored by both.
		DialogFragment registerDialog = 
				RegisterDialogFragment.newInstance(-1, MAConstants.REPLACE_ACCOUNT, -1, 
						                R.string.ma_register_existing_title,
						                message, 
						                R.string.ok, 
						                R.string.cancel);
		Bundle args = registerDialog.getArguments();
		args.putString("accountName", accountName);
		args.putBoolean("adding", adding);
		args.putBoolean("overwrite", overwrite);
		
		registerDialog.show(getFragmentManager(), MAConstants.REPLACE_ACCOUNT_TAG);
	}
	
	
	/**
	 * Re-reads the stored name and looks the account up again; if it is no longer there, nothing
	 * happens and the activity stays open. The old account is handed to registerTask as the one
	 * being re-registered, with addCert false.
	 */
	@Override
	public void onPositiveClick(DialogFragment dialog, int dialogId) 
	{
		if (dialogId == MAConstants.REPLACE_ACCOUNT)
		{
			Log.d(TAG, "Show Replace Account Dialog Positive button clicked");
			Bundle b = dialog.getArguments();
			String accountName = b.getString("accountName");
			boolean adding = b.getBoolean("adding");
			boolean overwrite = b.getBoolean("overwrite");
			Account oldAcct = getAccountByName(accountName);
			if (oldAcct != null)
			{
				registerTask(Utils.urlToName(accountName), adding, overwrite, false, oldAcct);
			}
		}
	}

	/**
	 * Sets addCert for the retry when the error shown earlier begins with the invalid-SSL resource
	 * text; any other message, or none, gives false.
	 */
	private void registerAccount(final String accountName, String error, final boolean adding, final boolean overwrite) {
		final boolean isInvalidSsl;

		if (error!=null && error.startsWith(getResources().getString(R.string.ma_register_message_invalid_ssl))) {
			isInvalidSsl = true;
		} else {
			isInvalidSsl = false;
		}
		setAccountName(accountName);
		registerTask(accountName, adding, overwrite, isInvalidSsl, null);
	}

	@Override
	public void onNegativeClick(DialogFragment dialog, int dialogId) 
	{
		// Declining the replacement closes the activity rather than returning to the form.
		if (dialogId == MAConstants.REPLACE_ACCOUNT)
		{
			Log.d(TAG, "Replace Account Dialog, cancel clicked");
			dialog.dismiss();
			finish();
		}
	}
	

	/**
	 * Converts the argument to name form first, so either a URL or a name matches; returns the
	 * first account whose name is equal, or null when none match.
	 */
	private Account getAccountByName(String  accountName) 
	{
		AccountManager manager = AccountManager.get(this);	
		Account[] accounts = manager.getAccountsByType(accountType);
		if (accounts!=null)
		{
			String lookForName = Utils.urlToName(accountName);
			for (Account acct: accounts)
			{
					if (lookForName.equals(acct.name))
					{
						return acct;
					}
			}
		}		
		return null;
	}
	
	/**
	 * Get the AccountName
	 */
	private String getAccountName() 
	{
		return accountName;
	}

	/**
	 * Set the AccountName
	 */
	private void setAccountName(String accountName) 
	{
		this.accountName = accountName;
	}
	
    /**
     * Set up the action bar.
     */
    private void setupActionBar() 
    {
 	   // The up arrow appears only when at least one account already exists, so a first-time
 	   // registration has no up navigation.
 	   if (Data.getData().getAccounts().getAccounts().size()> 0)   	
    	   getSupportActionBar().setDisplayHomeAsUpEnabled(true);    		   
 	   else
 		   getSupportActionBar().setDisplayHomeAsUpEnabled(false);    		   
   }

	/**
	 * Does not call setIntent, so getIntent still returns the earlier intent; registerTask's
	 * callbacks call setIntent themselves.
	 */
	public void onNewIntent(Intent intent) {
		Log.i(TAG,"onNewIntent()");
		super.onNewIntent(intent);
		handleIntent(intent);
	}
	
	

	/**
	 * Save the instance data
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		Log.i(TAG,"Save Instance State");
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the name after the activity is recreated.
		outState.putString("accountName", getAccountName());
	}

	/**
	 * Called when the current Activity is paused
	 */
	@Override
	protected void onPause()
	{
		Log.i(TAG,"Paused");
		// Dismisses any prompt so no dialog outlives the visible activity; clearing the field lets
		// a later prompt start fresh.
		if (prompt != null)
		{
			prompt.dismiss();
		}
		prompt = null;
		super.onPause();
	}

	/**
	 * Called when the activity is no longer visible. The activity has moved to
	 * the background or has been terminated.
	 */
	@Override
	protected void onStop()
	{
		Log.i(TAG,"Stopped");
		super.onStop();
	}

	/**
	 * Called when activity start-up is complete (after onStart() and
	 * onRestoreInstanceState() have been called).
	 */
	@Override
	protected void onResume()
	{
		Log.i(TAG,"Resumed");
		super.onResume();
		setActionBarBranding();

	}

	/**
	 * Called when the activity is becoming visible to the user. Followed by
	 * onResume() if the activity invoked from the front
	 */
	@Override
	protected void onStart()
	{
		Log.i(TAG,"Started");
		super.onStart();
	}

	/**
	 * The final call you receive before your activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		Log.i(TAG,"Destroyed");
		super.onDestroy();
	}

	/**
	 * Inflate the menu; this adds items to the action bar if it is present.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Kept so showOverflowMenu can toggle the web group after inflation.
		this.menu = menu;
		
		getMenuInflater().inflate(R.menu.web_view, menu);
		for (int i = 0; i < menu.size(); i++) 
		{
			// Clear any color filter on the action bar icons
			if (menu.getItem(i).getIcon()!=null)
			{
			   menu.getItem(i).getIcon().setColorFilter(null);
			}
		}
		// The web navigation group starts hidden until a page is shown.
		showOverflowMenu(false) ;  
		return true;
	}

	/**
	 * Show or hide the web navigation menu group
	 */
	public void showOverflowMenu(boolean bShowMenu) 
	{
		// Null until onCreateOptionsMenu runs; calls before that are dropped.
		if (menu==null)
			return;
		menu.setGroupVisible(R.id.web_menu_group, bShowMenu);
	}
	
	/**
	 * Override the behavior of the key down to help with the web view
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
    	if (webView!=null )
    	{
	        // Back first walks the web view history and only closes the activity when there is
	        // none.
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	            webView.goBack();
	            return true;
	        }
	         
	        if ((keyCode == KeyEvent.KEYCODE_FORWARD) && webView.canGoForward())
	        {
	                webView.goForward();
	                return true;
	        }
    	}
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

	
	/**
	 * Handler for the menu options 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Home closes the activity just as back does.
			finish(); // treat as back button
			return true;
		
		case R.id.action_back:
			if (webView != null && webView.canGoBack() )
			{	
			   webView.goBack();
			}
			return true;

		case R.id.action_refresh:
			if (webView != null)
			{	
			   webView.reload();
			}

			return true;

		case R.id.action_forward:
			if (webView != null && webView.canGoForward() )
			{	
			   webView.goForward();
			}
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}


    /**
     * Register a user with the Mobile Access Appliance
     * 
     * @param accountName  the account we are registering
     */
    private void registerTask(final String accountName, 
    		                  final boolean adding, final boolean overwrite, final boolean addCert,
    		                  final Account reregistering) 
    {
    	// Both callbacks dismiss the spinner, build the next intent, store it with setIntent and
    	// call handleIntent directly on this instance instead of starting a new activity.
    	RegisterTask registerTask = new RegisterTask(this, accountName, adding, overwrite, addCert, reregistering, new AsyncCallback<com.raltarex.mobileaccessforandroid.model.Account>()
    			{

					@Override
					public void onError(int errorCode,  Throwable e) 
					{
					   if (waitSpinner!=null && waitSpinner.isShown())
                       {
                    	   waitSpinner.dismiss();
                       } 	
						Log.d(TAG, "RegisterTask onError called...");
						Intent intent = new Intent(getBaseContext(), MAAccountActivity.class);
						intent.putExtra(MAAccountActivity.ARG_PROVIDER_URL, accountName);
						intent.putExtra(MAAccountActivity.ARG_IS_ADDING_NEW_ACCOUNT, adding);
						intent.putExtra(MAAccountActivity.ARG_OVERWRITE_EXISTING, overwrite);
						// An empty endpoint keeps handleIntent from registering again after a
						// failure.
						intent.putExtra(MAAccountActivity.ARG_GRANT_ENDPOINT, "");
						Log.d(TAG, "RegisterTask onError called..." + accountName) ;
						if (addCert)
						   {
						      intent.putExtra(MAAccountActivity.ARG_ADD_CERT, true);
						   }
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						setIntent(intent);
						handleIntent(intent);
					}

					@Override
					public void onSuccess(com.raltarex.mobileaccessforandroid.model.Account result) 
					{
						if (waitSpinner!=null && waitSpinner.isShown())
                        {
                     	   waitSpinner.dismiss();
                        } 
						Log.d(TAG, "RegisterTask onSuccess called...");
						Intent intent = new Intent(getBaseContext(), MAAccountActivity.class);
						// The returned account name and grant endpoint send the next handleIntent
						// pass to the authorization web view.
						intent.putExtra(MAAccountActivity.ARG_PROVIDER_URL, result.getAccount().name);
						intent.putExtra(MAAccountActivity.ARG_IS_ADDING_NEW_ACCOUNT, adding);
						intent.putExtra(MAAccountActivity.ARG_OVERWRITE_EXISTING, overwrite);
						intent.putExtra(MAAccountActivity.ARG_GRANT_ENDPOINT, result.getAccountGrantEndPoint());
						if (addCert)
						   {
						      intent.putExtra(MAAccountActivity.ARG_ADD_CERT, true);
						   }
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						setIntent(intent);
						handleIntent(intent);
						   
					}
    			
    			});
    	       registerTask.execute();
    }

	/**
	 * This inner class extends WebViewClient to capture the login token
	 * and blank the web view when we get it.
	 *
	 */

	class MAWebViewRegisterClient extends WebViewClient
	{
		/**
		 * Activity the exchange result is reported to and new intents are started from.
		 */
		private MAAccountActivity webViewActivity;
		private boolean adding;
		private boolean overwrite;

		/**
		 * Marker searched for in the page title; the code is the text after it.
		 */
		private static final String codeStr = "code=";

		public MAWebViewRegisterClient(MAAccountActivity activity, boolean adding, boolean overwrite)
		{
		   super();
		   this.webViewActivity = activity;
		   this.adding = adding;
		   this.overwrite = overwrite;
		}

		/*
		 * Default url loading behaviour
		 */

		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return super.shouldOverrideUrlLoading(view, url);
		}

		/*
		 * Log page loads
		 */
	
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Log.d(TAG, "onPageStarted: " + url);
			super.onPageStarted(view, url, favicon);
		}
		
	

		/* 
		 * Log resource loads
		 * @param view
		 * @param url
		 */
		@Override
		public void onLoadResource(WebView view, String url)
		{
			Log.d(TAG, "onLoadResource: " + url);
			super.onLoadResource(view, url);
		}

		/*
		 * The page title carries the authorization code; exchange it for a token
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			Log.d(TAG, "onPageFinished: " + url);
			String title = view.getTitle();
			// Two title forms count as a code: one starting with Success that contains code=,
			// where the text after the marker is used (Success code=abc123 gives abc123), and one
			// starting with a slash, used whole.
			if (title != null && ((title.startsWith("Success") && title.indexOf(codeStr) != -1) || title.startsWith("/")))
			{
				String authCode = (title.startsWith("Success") && title.indexOf(codeStr) != -1)
						? title.substring(title.indexOf(codeStr) + codeStr.length()) : title;
				Log.d(TAG, "onPageFinished got authcode: " + Utils.cleanToken(authCode));
				// Later loads of a code page while an exchange is in progress are ignored here but
				// still blanked below.
				if (task == null)
				{
					// The appliance URL is rebuilt from the outer accountName, so that field must
					// still hold this appliance.
					task = new OAuthCodeToToken(webViewActivity.getBaseContext(), Utils.nameToUrl(accountName), authCode, adding, overwrite, new AsyncCallback<Intent>()
					{
						@Override
						public void onSuccess(Intent mIntent)
						{
			                Log.d("OAuthCodeToToken","onPostExecute: " + mIntent);

			        		if (mIntent!=null)
			        		{
				        		// A successful response becomes the authenticator result before
				        		// any follow-up activity starts.
				        		if (mIntent.getBooleanExtra(ARG_RESPONSE_OK, false))
			    				{
			    					setAccountAuthenticatorResult(mIntent.getExtras());
			    					setResult(RESULT_OK, mIntent);
			    				}

			        		    // An error message restarts this activity in adding mode with the
			        		    // error, which shows the form.
			        		    if (mIntent.getStringExtra("errorMessage") !=null )
			        		    { 
					        		Intent loginIntent = new Intent(webViewActivity, MAAccountActivity.class);
					        		loginIntent.putExtra(ARG_ACCOUNT_TYPE, accountType);
					    			loginIntent.putExtra(ARG_ACCOUNT_NAME, mIntent.getStringExtra(ARG_ACCOUNT_NAME));
					    			loginIntent.putExtra(ARG_PROVIDER_URL, mIntent.getStringExtra(ARG_PROVIDER_URL));
					    			loginIntent.putExtra(ARG_TOKEN_TYPE, mIntent.getStringExtra(ARG_TOKEN_TYPE));
					    			loginIntent.putExtra(ARG_IS_ADDING_NEW_ACCOUNT, true);
					    			loginIntent.putExtra("errorMessage", mIntent.getStringExtra("errorMessage"));
					    			webViewActivity.startActivity(loginIntent);
			        		    }
			    				else if (mIntent.getBooleanExtra(ARG_IS_ADDING_NEW_ACCOUNT, false) || overwrite)
				        		{
			            		    Log.d("OAuthCodeToToken","Add a new account ");
			    		            Data.getData().setCurrentPage(-1);
			            		    final String newAccountName = mIntent.getStringExtra(ARG_ACCOUNT_NAME);
			   						Intent mainIntent = new Intent(webViewActivity, MainActivity.class);
			   						mainIntent.setAction("android.intent.action.CONFIGURATION_CHANGED");
			   						mainIntent.putExtra(ARG_ACCOUNT_NAME, newAccountName);
			   						mainIntent.putExtra(ARG_IS_ADDING_NEW_ACCOUNT, true);
			   						mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);

			   						webViewActivity.startActivity(mainIntent);
				        		}
			        		}
			        		// Cleared so a later code page can start a new exchange, then the
			        		// activity closes whatever the outcome.
			        		task = null;
							finish();
						}

						@Override
						public void onError(int errorCode, Throwable e)
						{
						}
					});
					task.execute();
				}
				// Blanks the view once a code is found so the code page is not left on screen.
				webView.loadUrl("about:blank");
			}
			else if ((title == null || !title.contains("CloudAccess")) && url.contains("response_type=code"))
			{
				Log.d(TAG, "onPageFinished: " + url + " title: " + title);
				returnError(getResources().getString(R.string.ma_register_message_invalid_appliance));
			}
			super.onPageFinished(view, url);
		}

	
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.v(TAG, "onReceivedError " + errorCode + " : " + description + " : " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
			StringBuffer sb = new StringBuffer();
			sb.append(getResources().getString(R.string.ma_register_message_invalid)).append(", ");
			// Underscores become spaces and only the text after the first "::" is kept, so
			// net::ERR_NAME_NOT_RESOLVED becomes ERR NAME NOT RESOLVED.
			description = description.replace("_", " ");
			if (description.contains("::")) {
				description = description.substring(description.indexOf("::")+2);
			}
			sb.append(description);
			returnError(sb.toString());
		}

		/**
		 * On OK, deletes any account with the entered name and restarts the activity in overwrite
		 * mode for that address.
		 */
		private void showAllowUntrustedSSLPrompt()
		{
			PopUpPrompt p = new PopUpPrompt(MAAccountActivity.this, R.string.ma_register_existing_title, R.string.ma_register_existing, "overrideAccount")
			{
				@Override
				public boolean onOkClicked(String value)
				{
					//delete the account being overwritten
					Account delAcct = getAccountByName(value);
					if ( delAcct!=  null)
					   {
								AccountManager am = AccountManager.get(getContext());
								am.removeAccount(delAcct, null, null /* callback */);
					   }
					Intent registerIntent = new Intent(getContext(), MAAccountActivity.class);
					registerIntent.putExtra(ARG_PROVIDER_URL, Utils.nameToUrl(value)) ;
					registerIntent.putExtra(ARG_IS_ADDING_NEW_ACCOUNT, adding);
				   	registerIntent.putExtra(ARG_OVERWRITE_EXISTING, true);
				   	registerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					MAAccountActivity.this.startActivity(registerIntent);
					return true;
				}
				
			};

			// Stored in the outer prompt field so onPause can dismiss it.
			prompt = p.create();
			prompt.show();
		}


		/**
		 * Show the certificate error and cancel the load when the dialog is closed.
		 */
		
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// Each certificate error maps to a fixed message; both the Close button and cancelling
			// the dialog call cancel, so this dialog never lets the load proceed.
			Log.d(TAG, "onReceivedSslError " + handler + " : " + error);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MAAccountActivity.this);

			String message;
			switch (error.getPrimaryError()) {
				case SslError.SSL_DATE_INVALID:
					message = "The certificate date is invalid.";
					break;
				case SslError.SSL_EXPIRED:
					message = "The certificate has expired.";
					break;
				case SslError.SSL_IDMISMATCH:
					message = "The certificate Hostname mismatch.";
					break;
				case SslError.SSL_INVALID:
					message = "The certificate is invalid.";
					break;
				case SslError.SSL_NOTYETVALID:
					message = "The certificate is not yet valid.";
					break;
				case SslError.SSL_UNTRUSTED:
					message = "The certificate authority is not trusted.";
					break;
				default:
					message = "There is an error with the certificate";
					break;
			}
			builder.setTitle("SSL Certificate Error");
			builder.setMessage(message);
			builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					handler.cancel();
				}
			} );
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					handler.cancel();
				}
			} );

			builder.create().show();
		}
	

		/**
		 * This builds an error intent and starts it.
		 * @param message error string
		 */
		private void returnError(String message) 
		{
			// Restarts the activity with the current appliance URL and the message, which shows
			// the form with that error.
			Intent loginIntent = new Intent(webViewActivity.getBaseContext(), MAAccountActivity.class);
			loginIntent.putExtra(ARG_PROVIDER_URL, Utils.nameToUrl(accountName));
			loginIntent.putExtra("errorMessage", message);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginIntent);
		}	
	}  
	
}
