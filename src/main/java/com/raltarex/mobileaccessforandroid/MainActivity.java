/*
 * Hosts the main screen. It shows a licence dialog until the user accepts it, then builds a
 * toolbar, a navigation drawer and a two-page ViewPager, and registers change handlers on the
 * Accounts, Account and Pages models. Incoming intents may carry a launch target, a voice-search
 * query or a late-binding token request. handleIntents parks these in the launch, intentReferrer
 * and voiceSearch fields. The fields are later used and cleared by launch(), doLateBindingToken or
 * AuthCardsChangeHandler once the account's cards have loaded. Refreshes always go through
 * doRefresh and doReload, and the model change handlers then update the views, the branding, the
 * error dialog and the PIN check.
 */
package com.raltarex.mobileaccessforandroid;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OnAccountsUpdateListener;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltarex.mobileaccessforandroid.appmark.AppmarkAdapter;
import com.raltarex.mobileaccessforandroid.appmark.Launcher;
import com.raltarex.mobileaccessforandroid.auth.ComRaltaRexAuth;
import com.raltarex.mobileaccessforandroid.auth.ErrorHandler;
import com.raltarex.mobileaccessforandroid.controller.Controller;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Accounts;
import com.raltarex.mobileaccessforandroid.model.Application;
import com.raltarex.mobileaccessforandroid.model.AuthCard;
import com.raltarex.mobileaccessforandroid.model.AuthCards;
import com.raltarex.mobileaccessforandroid.model.ChangeHandler;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.ErrorCondition;
import com.raltarex.mobileaccessforandroid.model.Pages;
import com.raltarex.mobileaccessforandroid.pincode.PinCodeManager;
import com.raltarex.mobileaccessforandroid.pincode.PinWatcher;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.io.IOException;

/**
 * Also receives system account updates, swipe-to-refresh gestures and drawer item clicks. Account
 * updates and swipes both end in doRefresh.
 */
public class MainActivity extends BaseActivity implements OnAccountsUpdateListener, SwipeRefreshLayout.OnRefreshListener,
        NavigationView.OnNavigationItemSelectedListener {
    public static final String TAG = "MainActivity";

    /**
     * Built in initUI. Fragments are looked up in it by page index for search filtering and for
     * data refreshes after the cards load.
     */
    protected PageViewAdapter pageViewAdapter;

    /**
     * Static and replaced by each onCreate that gets past the licence check. Until the licence is
     * accepted, onCreate returns before assigning it and onResume returns before using it.
     */
    public static Controller controller;

    /**
     * The pull-to-refresh spinner is switched on by doRefresh and setSelectedAccount, and switched
     * off when AuthCardsChangeHandler runs.
     */
    private MySwipeRefreshLayout mainContent;

    private CharSequence mTitle;

    private DrawerLayout mDrawerLayout;

    private ActionBarDrawerToggle mDrawerToggle;

    private ViewPager viewPager;

    private ActionBar mActionBar;

    private AppBarLayout mActionBarLayout;

    private TabLayout mTabLayout;

    private Toolbar mToolbar;

    /**
     * Kept from onCreateOptionsMenu so the inflated menu stays reachable after creation.
     */
    private Menu menu;

    /**
     * At most one error dialog is tracked. showError dismisses the previous one, each button click
     * nulls the field, and onPause dismisses and clears it.
     */
    private AlertDialog errorDialog;

    /**
     * Non-null only while the dialog from showProgress is up. It is dismissed and nulled on pause
     * or when cards arrive, so showProgress can create a new one later.
     */
    private ProgressDialog progress;

    /**
     * Pending target Uri from the last intent, or from a voice search that matched a card.
     * launch(), doLateBindingToken and AuthCardsChangeHandler read it and reset it to null.
     */
    private Uri launch;

    /**
     * Set only for handed-on launch or late-binding intents. isAuthorizedApp checks it before a
     * token is bound.
     */
    private String intentReferrer;

    /**
     * Voice query held until the cards load, so AuthCardsChangeHandler can search again against
     * the fresh cards.
     */
    private String voiceSearch;

    private NavigationView mNavigationView;

    private View mNavigationHeader;

    /**
     * The same handler instances are added in onCreate and removed in onDestroy, so removal
     * matches the registration.
     */
    private final ChangeHandler accountChangeHandler = new AccountChangeHandler();

    private final ChangeHandler authCardsChangeHandler = new AuthCardsChangeHandler();

    private final ChangeHandler pagesChangeHandler = new PagesChangeHandler();

    private ImageView mIconImageView;

    private TextView mTitleTextView;

    /**
     * Runs once the PIN check passes. Content is rebuilt first, then any pending launch target is
     * run; launch() clears the target afterwards.
     */
    PinWatcher setMainContentAfterCheckPin = new PinWatcher() {
        @Override
        public void onPinDone(String action) {
            setMainContent();
            launch();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "Created");

        // Without acceptance, only the dialog is shown and nothing else is set up. Accepting calls
        // recreate(), so onCreate runs again and gets past this check.
        if (!isEULAAccepted()) {
            showEULA();
            return;
        }

        // turn caching on
        Utils.startCache(this);

        // The cache is enabled and then flushed at once, so each fresh creation begins without
        // cached entries.
        Utils.flushCache(this);

        controller = new Controller(this);
        initUI();

        // The handlers are registered before any loading below, so notifications fired while
        // accounts, cards and pages load reach this activity.
        Accounts.addChangeHandler(accountChangeHandler);

        Account.addChangeHandler(authCardsChangeHandler);

        Pages.addChangeHandler(pagesChangeHandler);

        controller.loadLastAccount();
        // loadLastAccount fills the model first; this reads back the stored name, which may be
        // null.
        String selectedAccount = Data.getData().getLastAccount();
        Log.i(TAG, "settings last account: " + selectedAccount);

        final Intent intent = getIntent();
        // The shortcut-selection flag is true only for ACTION_CREATE_SHORTCUT. For that same
        // action the PIN lock is forced on below.
        Data.getData().setSelectShortcut(intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_CREATE_SHORTCUT));

        if ((intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_CREATE_SHORTCUT))) {
            PinCodeManager.getInstance().getCurrentAppLock().forcePinCodeLock();
        }

        // An account named by the intent takes priority over the stored last account.
        String accountSetFromIntent = handleIntents(intent);
        if (accountSetFromIntent != null) {
            selectedAccount = accountSetFromIntent;
        }

        if (selectedAccount != null) {
            saveLastAccount(selectedAccount);
        }

        // createNewAccount returns true when it started the add-account flow. The model is
        // reloaded here only when accounts already exist.
        if (!createNewAccount()) {
            Bundle args = new Bundle();
            if (selectedAccount != null) {
                args.putString("account", selectedAccount);
            }
            Log.i(TAG, "(AL) Setting account to: " + selectedAccount);

            doReload();
        }

        // For a launch intent that has a "target" parameter, the intent data is passed straight to
        // Launcher for the selected account. Other intents only get a connectivity check.
        if (ComRaltaRexAuth.doLaunch(intent)) {
            String targetUri = ComRaltaRexAuth.getParam(intent.getData(), "target");
            if (targetUri != null) {
                Log.d(TAG, "comnetiqauth: for " + selectedAccount + " launching: " + targetUri);
                Launcher.launch(this, selectedAccount, intent.getData());
            }
        } else {
            Utils.checkConnectivityWithError(this, TAG, "No connectivity detected");
        }

        // register for account changes, so that we can refresh when an account is removed
        AccountManager.get(this).addOnAccountsUpdatedListener(this, null, false);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Initialize UI components
     */
    private void initUI() {
        // The root view is inflated first so main_container can be found on it; the other views
        // are found through the activity.
        View rootView = getLayoutInflater().inflate(R.layout.activity_main, null);
        setContentView(rootView);

        // Set up the toolbar as action bar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mActionBarLayout = (AppBarLayout) findViewById(R.id.actionbar_layout);
        mActionBar = getSupportActionBar();
        // Up navigation is enabled together with the drawer toggle below, so the home button opens
        // the drawer.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeButtonEnabled(true);

        mainContent = (MySwipeRefreshLayout) rootView.findViewById(R.id.main_container);
        // A pull gesture calls onRefresh, which runs doRefresh.
        mainContent.setOnRefreshListener(this);

        mTitle = getTitle();

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Header view 0 holds the branding image and app-name views that setBranding updates.
        mNavigationHeader = mNavigationView.getHeaderView(0);
        mIconImageView = (ImageView) mNavigationHeader.findViewById(R.id.branding_image);
        mTitleTextView = (TextView) mNavigationHeader.findViewById(R.id.branding_app_name);

        viewPager = (ViewPager) mainContent.findViewById(R.id.main_layout);

        // Keeps the title and the drawer's checked item in step when the user swipes between
        // pages. Only pages 0 and 1 are recognised.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int newPage) {
                if (newPage == 0) {
                    selectItem(0);
                } else if (newPage == 1) {
                    selectItem(1);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is enabled only while the pager is idle, so a horizontal swipe
                // is not taken as a refresh pull.
                mainContent.setEnabled(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });

        // The adapter gets launch as it stands here. In onCreate that is still null, because
        // handleIntents runs after initUI.
        pageViewAdapter = new PageViewAdapter(getSupportFragmentManager(), launch);
        viewPager.setAdapter(pageViewAdapter);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        int id = menuItem.getItemId();

        // The first two items switch pages. The others open screens through Utils. The drawer is
        // closed after every choice, and returning true marks the item as selected.
        if (id == R.id.nav_all_apps) {
            selectItem(0);
        } else if (id == R.id.nav_favorites) {
            selectItem(1);
        } else if (id == R.id.nav_accounts) {
            Utils.openAccounts(this);
        } else if (id == R.id.nav_devices) {
            Utils.openDevices(this);
        } else if (id == R.id.nav_settings) {
            Utils.openSettings(this);
        } else if (id == R.id.nav_about) {
            Utils.showAbout(this);
        }

        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /** Selects a page in the main content view */
    private void selectItem(int position) {

        Log.d(TAG, "selectItem is being called: " + position);

        // Only positions 0 and 1 change the title, page and checked drawer item. Any other
        // position just reapplies the branding.
        if (position == 0) {
            mActionBar.setTitle(R.string.nav_available_apps);
            viewPager.setCurrentItem(position);
        }
        else if (position == 1) {
            mActionBar.setTitle(R.string.nav_favorites);
            viewPager.setCurrentItem(position);
        }

        if (position == 0) {
            mNavigationView.setCheckedItem(R.id.nav_all_apps);
        } else if(position == 1) {
            mNavigationView.setCheckedItem(R.id.nav_favorites);
        }

        setBranding();
    }

    /**
     * Compares the stored "account added" flag with the system's accounts of the app's OAuth type.
     * With the flag false and two system accounts, both are removed, the list is emptied, the
     * add-account flow starts and the method returns true. With the flag true and one account, it
     * returns false.
     */
    private boolean createNewAccount() {
        // find accounts
        controller.loadAccountAdded();
        boolean bAccountAdded = Data.getData().isAccountAdded();

        AccountManager am = AccountManager.get(this);
        android.accounts.Account[] accounts = am.getAccountsByType("com.raltarex.mobileaccess.oauth");

        if (!bAccountAdded && accounts.length > 0) {
            // app data has been reset. Account has not been added
            // in this case we want to make sure all accounts are removed.
            for (android.accounts.Account account : accounts) {
                Log.i(TAG, "app data reset: removeAccount: " + account);
                // removeAccount completes asynchronously, so the local array is cleared below
                // instead of querying the AccountManager again.
                am.removeAccount(account, null, null);
            }

            accounts = new android.accounts.Account[] {};
        }

        // create new account if none has been added
        if (accounts.length == 0) {
            createNewAccount(this, true, null);
            return true;
        }

        return false;
    }

    /**
     * Returns the account name an intent selects, or null. Along the way it may persist the
     * account, reload or refresh the model, and set or clear the pending launch fields.
     */
    private String handleIntents(Intent intent) {
        Log.d(TAG, "handleIntents....." + (intent == null ? "" : intent.getAction() + " flags: " + intent.getFlags()));

        String accountSetFromIntent = null;

        if (intent != null) {
            if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
                // An ACTION_CONFIGURATION_CHANGED intent with an account_name extra and
                // adding=true reports a newly added account. The added flag is set and saved, the
                // account becomes the last account, and the model reloads.
                if (intent.getStringExtra("account_name") != null && intent.getBooleanExtra("adding", false)) {
                    Data.getData().setAccountAdded(true);
                    controller.saveAccountAdded();
                    accountSetFromIntent = intent.getStringExtra("account_name");
                    Log.d(TAG, "detected account add of: " + accountSetFromIntent);
                    Log.i(TAG, "(AL) Setting account to: " + accountSetFromIntent);

                    saveLastAccount(accountSetFromIntent);

                    doReload();
                }
            }

            // then launch the target
            boolean hasTargetToLaunch = false;

            if (ComRaltaRexAuth.doLaunch(intent) || ComRaltaRexAuth.doLateBindingToken(intent)) {
                // The full data Uri is kept for later. The referrer is kept only when the intent
                // was handed on, which isAuthorizedApp requires for late binding.
                launch = intent.getData();
                intentReferrer = ComRaltaRexAuth.isHandedOn(intent) ? intent.getStringExtra("ComRaltaRexAuth.intentReferrer") : null;
                hasTargetToLaunch = true;
            }
            else if (ComRaltaRexAuth.doVoicSearch(intent)) {
                // voice search: look up matching cards for the query
                voiceSearch = intent.getStringExtra("query");
                intentReferrer = null;
                // If no card matches yet, launch stays null. voiceSearch is kept so
                // AuthCardsChangeHandler can retry after the cards load.
                launch = ComRaltaRexAuth.queryForCards(voiceSearch);
                if (launch != null) {
                    hasTargetToLaunch = true;
                }
            }
            else {
                // Any other intent drops a pending target left by an earlier intent.
                intentReferrer = null;
                launch = null;
            }

            if (hasTargetToLaunch) {
                // check the account
                String comnetiqAuthAccount = ComRaltaRexAuth.getAccount(launch);

                Log.d(TAG, "handleIntents, comnetiqauth: for " + comnetiqAuthAccount);

                Account current = Data.getData().getCurrentAccount();

                String currentAccount = current != null ? current.getAccount().name : null;

                // If the target belongs to a different account, that account is persisted and the
                // model reloaded. The launch is then processed when its cards arrive in
                // AuthCardsChangeHandler. For the current account the action is tried now, and the
                // model is refreshed if nothing was processed.
                if (!comnetiqAuthAccount.equals(currentAccount)) {
                    Log.d(TAG, "handleIntents, comnetiqauth launch handled after account switch!");
                    saveLastAccount(comnetiqAuthAccount);

                    doReload();
                } else if (!handleComRaltaRexAuthActions()) {
                    Log.d(TAG, "handleIntents, comnetiqauth launch handled after refresh!");

                    doRefresh();
                }

                accountSetFromIntent = comnetiqAuthAccount;
            }

            // Surfaces an error already recorded on the current account.
            if (Data.getData().getCurrentAccount() != null
                    && Data.getData().getCurrentAccount().getError() != null) {
                showError();
            }
        }

        return accountSetFromIntent;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        Log.i(this.getClass().getSimpleName(), "onNewIntent() action: " + intent.getAction());

        // The returned name is not needed here, because handleIntents already persists and reloads
        // when the intent switches accounts.
        handleIntents(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "Save Instance State ");

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {

        Log.i(TAG, "Paused");
        super.onPause();

        // Open dialogs are dismissed when the activity leaves the foreground. Nulling the fields
        // lets showProgress and showError create fresh ones later.
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

    }

    @Override
    protected void onStop() {
        Log.i(TAG, "Stopped");
        super.onStop();

        // turn caching off
        Utils.stopCache(this);

        // Passing null stores the current account's name, if there is one.
        saveLastAccount(null);
    }

    /** Called when back is pressed */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "BackPressed");

        DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // An open drawer is closed first. Otherwise the default back handling runs and the home
        // screen is brought up in a new task.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();

            Intent setIntent = new Intent(Intent.ACTION_MAIN);
            setIntent.addCategory(Intent.CATEGORY_HOME);
            setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(setIntent);
        }

    }

    @Override
    protected void onResume() {
        Log.i(TAG, "Resume");
        super.onResume();

        // Setup was skipped in onCreate, so nothing below may run before the licence is accepted.
        if (!isEULAAccepted()) {
            return;
        }

        // turn caching on
        Utils.startCache(this);

        // Accounts are fetched again and branding is reapplied, then the PIN is checked with no
        // watcher.
        controller.getAccounts();

        setBranding();

        checkPin(null);
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "Started: " + getIntent().getFlags());
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "Destroyed");

        // Undoes each registration made in onCreate.
        AccountManager.get(this).removeOnAccountsUpdatedListener(this);
        Accounts.removeChangeHandler(accountChangeHandler);
        Account.removeChangeHandler(authCardsChangeHandler);
        Pages.removeChangeHandler(pagesChangeHandler);

        super.onDestroy();
    }

    /**
     * Chooses the page to show when the page model changes. A remembered page wins over the
     * default. With default 1 and current -1, page 1 is selected; with current 0, page 0 is
     * selected.
     */
    private class PagesChangeHandler implements ChangeHandler {
        @Override
        public void onChange() {
            int defaultPage = Data.getData().getPages().getDefaultPage();
            int currentPage = Data.getData().getCurrentPage();
            if (currentPage != -1) {
                defaultPage = currentPage;
            }

            Log.d(TAG, "onChange PagesChangeHandler is called with defaultPage:" + defaultPage);
            selectItem(defaultPage);
        }

    }

    private void setMainContent() {
        Log.i(TAG, "setMainContent called");

        // Fires the page notification, so PagesChangeHandler selects the page. Any account error
        // is shown afterwards.
        Pages.notifyChange();

        if (Data.getData().getCurrentAccount() != null
                && Data.getData().getCurrentAccount().getError() != null) {
            showError();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        this.menu = menu;

        Drawable icon = menu.findItem(R.id.search_menu).getIcon();
        if (icon != null) {
            // mutate() gives this icon its own drawable state, so the white tint does not reach
            // other users of the same resource.
            icon.mutate();
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.search_menu);

        // On collapse the current page's filter is cleared, so the full list is shown again.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Re-apply the action bar branding when the search view is expanded.
                setActionBarBranding();

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Get current page
                int cPage = viewPager.getCurrentItem();

                // getRegisteredFragment can return null for a page that has not been created, so
                // each use is guarded.
                PageFragment pageFragment = (PageFragment) pageViewAdapter.getRegisteredFragment(cPage);

                if (pageFragment != null) {
                    pageFragment.getAdapter().getFilter().filter("");
                }

                return true;
            }
        });

        SearchView searchViewAndroidActionBar = (SearchView) searchMenuItem.getActionView();
        if (searchViewAndroidActionBar != null) {
            searchViewAndroidActionBar.setIconifiedByDefault(true);
            searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.d(TAG, "onQueryTextSubmit is: " + query);
                    // Returning false leaves the submit to the SearchView's default handling.
                    // Filtering happens as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Log.d(TAG, "onQueryTextChange is: " + newText);

                    // Get current page
                    int cPage = viewPager.getCurrentItem();

                    PageFragment pageFragment = (PageFragment) pageViewAdapter.getRegisteredFragment(cPage);

                    if (pageFragment != null) {

                        // Both null and empty text clear the filter with "".
                        if (TextUtils.isEmpty(newText)) {
                            pageFragment.getAdapter().getFilter().filter("");
                        } else {
                            pageFragment.getAdapter().getFilter().filter(newText);
                        }

                    }
                    return true;
                }

            });

            searchViewAndroidActionBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "searchView clicked");
                }
            });

        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the spinner, flushes the cache and reloads. The spinner stays on until
     * AuthCardsChangeHandler switches it off.
     */
    public void doRefresh() {
        mainContent.setRefreshing(true);
        
        Log.i(TAG, "doRefresh");
        Utils.flushCache(this);

        Log.i(TAG, "(AL) doRefresh");
        doReload();
    }

    /**
     * Resets the model and drops the current account's application and cards so stale data is not
     * shown. Without connectivity it records an error with a refresh remedy. It then reloads the
     * added flag, the last account and that account's pages before fetching accounts and basic SSO
     * data.
     */
    public void doReload() {
        // clear data model
        Data.getData().reset();

        // make sure we show any state that we can before re-initializing accounts
        if (Data.getData().getCurrentAccount() != null) {
            Data.getData().getCurrentAccount().setApplication(null);
            Data.getData().getCurrentAccount().setCards(null);
            if (!Utils.hasConnectivity(this)) {
                Data.getData().getCurrentAccount()
                        .setError(new ErrorCondition("No connectivity detected", ErrorCondition.REMEDY.REFRESH));
            }
        }

        controller.loadAccountAdded();
        controller.loadLastAccount();
        controller.loadPages(Data.getData().getCurrentAccount());

        controller.getAccounts();
        controller.getBasicSSO();       
    }

    @SuppressLint("InlinedApi")
    private void showAccounts() {
        // Opens the system sync settings filtered to the app's authenticator authority. The
        // account-type filter is added only on JELLY_BEAN_MR2 and later. A failure to start the
        // screen is ignored.
        Intent action = new Intent(Settings.ACTION_SYNC_SETTINGS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            action.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.raltarex.mobileaccess.oauth" });
        action.putExtra(Settings.EXTRA_AUTHORITIES, new String[] { "com.raltarex.mobileaccessforandroid.MAAuthenticator" });
        try {
            startActivityForResult(action, 0);
        } catch (Exception e) {
            // expected on some customized android platforms
        }
    }

    /**
     * Starts the system add-account flow. A saved "referrer" preference is removed before use and
     * becomes provider_url, taking priority over providerUri. With a referrer and providerUri both
     * set, only the referrer is sent. context is cast to Activity, so it must be one.
     */
    public static void createNewAccount(Context context, boolean userRequest, String providerUri) {
        Log.i(TAG, "createNewAccount start");

        // ask the account manager to add a new account. the authenticator is
        // expected to prompt for user credentials
        Bundle options = new Bundle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String referrer = prefs.getString("referrer", null);
        if (referrer != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("referrer");
            editor.commit();
            options.putString("provider_url", referrer);
            Log.i(TAG, "createNewAccount invoked for referrer: " + referrer);
        }
        else {
            if (providerUri != null) {
                options.putString("provider_url", providerUri);
            }
            Log.i(TAG, "createNewAccount invoked");
        }

        // overwrite_user is true when the user asked for the account and false for the automatic
        // re-add in AccountChangeHandler.
        options.putBoolean("overwrite_user", userRequest);
        AccountManager am = AccountManager.get(context);
        am.addAccount("com.raltarex.mobileaccess.oauth", "ma_oauth2_access_token", null, options,
                (Activity) context, null, null);
    }

    /**
     * Falls back to the current account's name when given null. If neither name exists, nothing is
     * saved.
     */
    private void saveLastAccount(String accountName) {
        if (accountName == null && Data.getData().getCurrentAccount() != null) {
            accountName = Data.getData().getCurrentAccount().getAccount().name;
        }
        if (accountName != null) {
            Data.getData().setLastAccount(accountName);
            controller.saveLastAccount();
            Log.i(TAG, "setting last account to: " + accountName);
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private String getBrandingTitle(String str) {
        return Html.escapeHtml(str);
    }


    private void setBranding() {
        // A fresh Application supplies the branding values when there is no current account or it
        // has no application.
        Application app = new Application();
        if (Data.getData().getCurrentAccount() != null && Data.getData().getCurrentAccount().getApplication() != null) {
            app = Data.getData().getCurrentAccount().getApplication();
        }

        if (mIconImageView != null) {
            if (app.getBrandingProductImage() != null) {
                mIconImageView.setImageDrawable(new BitmapDrawable(getResources(), app.getBrandingProductImage()));
            }
            else {
                mIconImageView.setImageResource(R.drawable.ic_launcher);
            }
        }

        int brand1 = app.getBrandingColor1();
        int brand2 = app.getBrandingColor2();
        int brandText = app.getBrandingTextColor();

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{brand1, brand2});

        // drop the alpha of the branding text color (if it exists)
        String brandingText = String.format("#%06X", (0xFFFFFF & brandText));

        // The header title is set only when a current account exists; otherwise the previous text
        // stays.
        if (Data.getData().getCurrentAccount() != null && Data.getData().getCurrentAccount().getAccount() != null) {
            String accountName = Data.getData().getCurrentAccount().getAccount().name;

            // set branding title text
            String strBrandingTitleText = accountName;
            Account accountObj = Data.getData().getCurrentAccount();

            if (accountObj.getApplication() != null && accountObj.getApplication().getNameValues().containsKey("displayName")) {
                // The escaped display name replaces the account name only when the application
                // defines "displayName".
                strBrandingTitleText = getBrandingTitle(accountObj.getApplication().getDisplayName(accountName));
            }


            mTitleTextView.setText(Html.fromHtml("<font color=\"" + brandingText + "\">" + strBrandingTitleText + "</font>"));

        }

        // The same gradient is used for the action bar and the drawer header, so the two match.
        mActionBar.setBackgroundDrawable(gd);
        mNavigationHeader.setBackground(gd);

        // set app mark colors

        int appmarkBackgroundColor = app.getBrandingAppColor();
        int appmarkTextColor = app.getBrandingAppTextColor();

        // Static setters, so the app-mark colours apply to whatever AppmarkAdapter draws next.
        AppmarkAdapter.setBackgroundColor(appmarkBackgroundColor);
        AppmarkAdapter.setTextColor(appmarkTextColor);
    }

    /**
     * Colours a tab layout with the current application's tab branding. The colours are read even
     * when the layout is null, but nothing is applied then.
     */
    private void setTabBranding(TabLayout tabLayout) {
        // set tab branding

        Application app = new Application();
        if (Data.getData().getCurrentAccount() != null && Data.getData().getCurrentAccount().getApplication() != null) {
            app = Data.getData().getCurrentAccount().getApplication();
        }

        int tabBrand1 = app.getBrandingTabColor1();
        int tabBrand2 = app.getBrandingTabColor2();
        int tabTextColor1 = app.getBrandingTabTextColor1();
        int tabTextColor2 = app.getBrandingTabTextColor2();

        if (tabLayout != null) {
            tabLayout.setBackgroundColor(tabBrand1);
            tabLayout.setTabTextColors(tabTextColor1, tabTextColor2);
        }

    }

    /**
     * Selects an account by list index and resets to page 0. It persists the account's name and
     * reapplies branding, then loads pages, cards and basic SSO data for the new account. The
     * spinner stays on until AuthCardsChangeHandler runs. It always returns true.
     */
    public boolean setSelectedAccount(int selectedAccount) {
        mainContent.setRefreshing(true);

        Log.i(TAG, "=== +++ item selected: " + selectedAccount);

        Data.getData().setSelectedAccount(selectedAccount);
        Data.getData().setCurrentPage(0);

        if (Data.getData().getCurrentAccount() != null
                && Data.getData().getCurrentAccount().getAccount() != null) {
            saveLastAccount(Data.getData().getCurrentAccount().getAccount().name);
        }

        setBranding();
        controller.loadPages(Data.getData().getCurrentAccount());

        // Get Auth Cards
        controller.getAuthCards();

        // Get the basic info
        controller.getBasicSSO();

        return true;
    }

    private void showProgress() {
        // Only one dialog is created at a time. It cannot be cancelled, so it stays until onPause
        // or the card update dismisses it.
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setTitle(getResources().getText(R.string.inprogress));
            progress.setMessage(getResources().getText(R.string.loading));
            progress.setCancelable(false);
            progress.show();
        }
    }

    /**
     * Requires a current account with an error, since getError is read directly. A re-register or
     * re-authenticate remedy skips the dialog: the add-account flow starts with the account name
     * as provider URL and the error is cleared. Any other remedy gets a dialog whose buttons both
     * clear the error; Refresh also runs doRefresh.
     */
    private void showError() {
        if (errorDialog != null) {
            errorDialog.dismiss();
        }

        Log.d(TAG, "Entering ShowError");

        ErrorHandler errorHandler = new ErrorHandler(Data.getData().getCurrentAccount().getError());
        if (errorHandler.getRemedy() == ErrorCondition.REMEDY.REREGISTER ||
                errorHandler.getRemedy() == ErrorCondition.REMEDY.REAUTHENTICATE) {
            // immediately start the reauthentication process and reset the account error
            String account = null;
            if (Data.getData().getCurrentAccount() != null) {
                account = Data.getData().getCurrentAccount().getAccount().name;
            }

            createNewAccount(this, true, account);

            Data.getData().getCurrentAccount().setError(null); // reset error so that we dont get shown again
            return;
        }

        String sMessage = errorHandler.getDisplayText(getBaseContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setMessage(sMessage);
        builder.setPositiveButton(R.string.action_err_refresh, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                doRefresh();
                if (Data.getData().getCurrentAccount() != null) {
                    Data.getData().getCurrentAccount().setError(null); // reset error so that we dont get shown again
                }
                errorDialog = null;
            }
        });
        builder.setNegativeButton(R.string.action_err_ignore, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (Data.getData().getCurrentAccount() != null) {
                    Data.getData().getCurrentAccount().setError(null); // reset error so that we dont get shown again
                }
                errorDialog = null;
            }
        });

        builder.setTitle(R.string.title_err_account);
        errorDialog = builder.create();
        // The dialog is created but not shown while the activity is finishing.
        if (!isFinishing()) {
            errorDialog.show();
        }
    }

    public void showEULA() {
        // The dialog cannot be cancelled, so the user must accept or decline. The text comes from
        // eula.txt through Utils.readTextFile.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        View alertDialogEULA = inflater.inflate(R.layout.dialog_eula, null);
        TextView tv = (TextView) alertDialogEULA.findViewById(R.id.textView1);
        String strEula = Utils.readTextFile("eula.txt", this);
        tv.setText(strEula);
        builder.setView(alertDialogEULA);

        builder.setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                acceptEULA();
            }
        });
        builder.setNegativeButton(R.string.action_decline, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                declineEULA();
            }
        });

        builder.setTitle(R.string.title_license);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void acceptEULA() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("acceptEULA", true);
        // commit writes synchronously, so the instance that recreate() starts already sees the
        // acceptance.
        editor.commit();
        recreate(); // restart the activity
    }

    private void declineEULA() {
        // Declining closes the activity without storing anything, so the dialog returns on the
        // next start.
        finish(); // close on decline
    }

    private boolean isEULAAccepted() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("acceptEULA", false);
    }

    /**
     * Acts only on single-launch Uris; the cards or apps parameter is only logged. Launcher gets a
     * null account and the whole Uri. The PIN lock is then forced on, so returning requires the
     * PIN. The pending fields are cleared in every case.
     */
    private void launch() {
        if (ComRaltaRexAuth.doSingleLaunch(launch)) {
            String target = ComRaltaRexAuth.getParam(launch, "cards");
            if (target == null) {
                target = ComRaltaRexAuth.getParam(launch, "apps");
            }

            Log.d(TAG, "comnetiqauth: for card: " + (target == null ? "unknown" : target));

            Launcher.launch(this, null, launch);

            // force pin code lock after application launch
            PinCodeManager.getInstance().getCurrentAppLock().forcePinCodeLock();

            Utils.CheckforUnLockActivity(this);
        }

        intentReferrer = null;
        launch = null;
    }

    /**
     * Reconciles the stored "account" preference with the loaded accounts. The preference is
     * ignored when there are no accounts and no pending launch. An out-of-range index falls back
     * to 0; for example, index 5 with two accounts selects 0. The account is selected, the
     * add-account flow may start, a rooted-device check runs, and the PIN check then rebuilds the
     * content.
     */
    private class AccountChangeHandler implements ChangeHandler {
        @Override
        public void onChange() {
            // get the account
            String accountSet = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("account",
                    null);
            Log.i(TAG, "AccountChangeHandler selecting: " + accountSet);

            Accounts accounts = Data.getData().getAccounts();
            // if there are no accounts do not select account set via application preferences
            if (accounts.getAccounts().size() == 0 && launch == null) {
                accountSet = null;
            }

            if (accountSet != null) {
                Data.getData().setSelectedAccount(accountSet);
            }

            // if out of range select the default
            int selectedAccount = Data.getData().getSelectedAccount();
            if (selectedAccount >= accounts.getAccounts().size()) {
                selectedAccount = 0;
            }

            setSelectedAccount(selectedAccount);

            if (accountSet != null) {
                // If the requested account did not become current, the add-account flow starts
                // with that name as provider URL and overwrite_user false.
                if (Data.getData().getCurrentAccount() == null
                        || !Data.getData().getCurrentAccount().getAccount().name.equals(accountSet)) {
                    Log.d(TAG, "AccountLoaderCallbacks selecting account: " + accountSet + " failed, account set to default");
                    createNewAccount(MainActivity.this, false, accountSet);
                }
            } else if (accounts.getAccounts().size() == 0) {
                createNewAccount();
            }

            if (isDeviceRooted()) {
                showAlertDialogAndExit("MobileAccess app cannot be run on a compromised (rooted) device. \n" +
                        "Exiting the app.");
            }

            checkPin(setMainContentAfterCheckPin);
        }
    }

    /**
     * Runs when the current account's cards change. It stops the spinner and progress dialog, then
     * refreshes every created page fragment. It then retries a pending voice search, applies
     * launch extras to every card, processes pending launch or token actions and shows any account
     * error. Finally it clears voiceSearch and launch.
     */
    private class AuthCardsChangeHandler implements ChangeHandler {
        @Override
        public void onChange() {
            mainContent.setRefreshing(false);
            if (Data.getData().getCurrentAccount() == null)
                return;

            AuthCards authCardData = Data.getData().getCurrentAccount().getCards();

            Log.d(TAG, "auth cards metadata loader finished "
                    + (authCardData != null && authCardData.getCards() != null ? authCardData.getCards().size() : 0)
                    + " cards found");

            if (progress != null) {
                progress.dismiss();
                progress = null;
            }

            // update all the views
            if (pageViewAdapter != null) {
                for (int i = 0; i < pageViewAdapter.getCount(); i++) {
                    PageFragment pageFragment = (PageFragment) pageViewAdapter.getRegisteredFragment(i);
                    if (pageFragment != null) {
                        pageFragment.notifyDataSetChanged();
                    }
                }
            }

            if (voiceSearch != null) {
                // after the cards are loaded, scan them again for the voice search
                // so matching entries can be launched
                launch = ComRaltaRexAuth.queryForCards(voiceSearch);
                voiceSearch = null;
            }

            // check if launch can be processed using loaded cards
            String extras = ComRaltaRexAuth.getExtras(launch);
            if (extras != null) {
                if (authCardData != null && authCardData.getCards() != null) {
                    for (AuthCard card : Data.getData().getCurrentAccount().getCards().getCards()) {
                        card.setExtras(extras);
                    }
                }
            }

            handleComRaltaRexAuthActions();

            if (Data.getData().getCurrentAccount() != null
                    && Data.getData().getCurrentAccount().getError() != null) {
                showError();
            }

            voiceSearch = null;
            launch = null;
        }
    }

    /**
     * A linear scan using Account.equals, which compares both name and type.
     */
    private boolean isAccountInCurrentList(android.accounts.Account ca, android.accounts.Account[] updatedAccounts) {
        for (android.accounts.Account ua : updatedAccounts) {
            if (ua.equals(ca))
                return true;
        }
        return false;
    }

    /**
     * If any model account is gone from the system list, the model is refreshed once and the
     * method returns. With model accounts A and B and an update listing only A, one doRefresh
     * runs.
     */
    @Override
    public void onAccountsUpdated(android.accounts.Account[] updatedAccounts) {
        // check each account, if it is missing reset
        Accounts accounts = Data.getData().getAccounts();
        for (Account account : accounts.getAccounts()) {
            if (!isAccountInCurrentList(account.getAccount(), updatedAccounts)) {
                Log.i(TAG, "onAccountsUpdated listener called, refreshing: ");
                doRefresh();
                return;
            }
        }
    }

    /**
     * Returns true when a single launch (PIN check, then launch) or a late-binding token request
     * was started. Returns false otherwise, so handleIntents falls back to a refresh.
     */
    public boolean handleComRaltaRexAuthActions() {
        if (ComRaltaRexAuth.doSingleLaunch(launch)) {
            checkPin(setMainContentAfterCheckPin);
        } else if (ComRaltaRexAuth.doLateBindingToken(launch)) {
            doLateBindingToken();
        }
        else {
            return false; // nothing processed
        }
        return true;
    }

    /**
     * Needs an approved referrer and a providerUrl parameter. The provider host is matched
     * case-insensitively against account names, and the last match wins; for example, host "abc"
     * matches account "ABC". Without a match the current account is used. The token request is
     * asynchronous and finishes in OnTokenAcquired, so the pending fields are cleared right away.
     */
    private void doLateBindingToken() {
        // we allow this if the caller is from chatter only
        if (!isAuthorizedApp()) {
            return;
        }

        // launch is uri containing at least provider target and token uri bind url
        String proxyBase = ComRaltaRexAuth.getParam(launch, "providerUrl");
        if (proxyBase == null) {
            return;
        }

        Uri providerUrl = Uri.parse(proxyBase);
        String selectedAccountName = providerUrl.getHost();
        com.raltarex.mobileaccessforandroid.model.Account desiredAccount = null;
        if (selectedAccountName != null) {
            // try to find the desired account
            for (com.raltarex.mobileaccessforandroid.model.Account account : Data.getData().getAccounts().getAccounts()) {
                if (account.getAccount().name.equalsIgnoreCase(selectedAccountName)) {
                    desiredAccount = account;
                }
            }
        }

        // no account found, use default
        if (desiredAccount == null) {
            desiredAccount = Data.getData().getCurrentAccount();
        }

        if (desiredAccount == null) {
            Log.e(TAG, "Desired account " + selectedAccountName + " not found");
            intentReferrer = null;
            launch = null;
            return;
        }

        AccountManager am = AccountManager.get(this);
        // completion handler for login page
        OnTokenAcquired callback = new OnTokenAcquired(this, ComRaltaRexAuth.getParam(providerUrl, "tokenBindUrl"));
        Bundle bundle = null;
        am.getAuthToken(desiredAccount.getAccount(), "ma_oauth2_access_token", bundle, this, callback, null);

        intentReferrer = null;
        launch = null;
    }

    /**
     * Receives the getAuthToken result and keeps the context and bind URL it needs. If a token
     * came back, it invalidates the token so later requests get a fresh one, then calls the bind
     * URL with the token as a bearer header. Failures are only logged.
     */
    private static class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        Context context;
        String tokenBindUrl;

        public OnTokenAcquired(Context context, String tokenBindUrl) {
            this.context = context;
            this.tokenBindUrl = tokenBindUrl;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            // Get the result of the operation from the AccountManagerFuture.
            Bundle bundle;
            try {
                bundle = result.getResult();
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (token != null) {
                    Log.d("onTokenAcquired", "(invalidated after use) token: " + Utils.cleanToken(token));

                    // invalidate token after use
                    AccountManager.get(context).invalidateAuthToken("com.raltarex.mobileaccess.oauth", token);

                    // Each header is one "Name: value" string, the form Utils.getUrlInputStream is
                    // given here.
                    final String[] headers = new String[]{"Authorization:bearer " + token, "User-Agent: Mozilla/5.0 (Android 6.0) NMA_Auth"};
                    // the callback runs on the main thread: the request goes to a background thread
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only the request matters, so the stream is closed at once
                                // without reading the response.
                                Utils.getUrlInputStream(context, tokenBindUrl, headers, false).close();
                            } catch (IOException e) {
                                Log.e("onTokenAcquired", "IOException", e);
                            }
                        }
                    });
                }
            } catch (OperationCanceledException e) {
                Log.e("onTokenAcquired", "operationcanceled", e);
            } catch (AuthenticatorException e) {
                Log.e("onTokenAcquired", "authenticatorexception", e);
            } catch (IOException e) {
                Log.e("onTokenAcquired", "IOException", e);
            }
        }
    };


    private boolean isAuthorizedApp() {
        // only chatter apps may get late token binding

        return intentReferrer != null && intentReferrer.contains("chatter");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration so the drawer toggle can adjust to it.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onRefresh() {
        // Called by the swipe layout when the user pulls down.
        doRefresh();
    }

}
