/*
 * Handles external requests on the comnetiqauth scheme and voice-search actions: it forces the PIN
 * lock, then either forwards a launch intent to MainActivity or applies set and clear operations
 * to stored user values or app flags, and finishes itself in onResume. Static helpers build and
 * read launch URIs. Card ids are joined with ';' in the cards parameter, a multi-value cards or
 * apps parameter becomes a filter string, and $[name] placeholders in a URI are filled from extras
 * or from the DataPrefs preferences. Every intent forwarded to MainActivity carries a per-load
 * random key, which isHandedOn checks.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.BaseActivity;
import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.AuthCard;
import com.raltarex.mobileaccessforandroid.model.AuthCardIcon;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.ErrorCondition;
import com.raltarex.mobileaccessforandroid.pincode.PinCodeManager;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComRaltaRexAuth extends Activity {
    private static final String TAG = "ComRaltaRexAuth";
    public static final String ACTION_VOICE_SEARCH = "com.google.android.gms.actions.SEARCH_ACTION";

    public static final String SCHEME = "comnetiqauth";
    public static final String AUTHORITY = "x-callback-url";
    public static final String LAUNCH = "launch";
    public static final String REGISTER = "register";
    public static final String LBT= "mwebsso";
    public static final String DATA_PREFS = "DataPrefs";

    // OSP params
    public static final String OSP_SYSIDS = "sysIds";
    public static final String OSP_CORRIDS = "corrIds";
    public static final String OSP_USER_MSG = "userMsg";

    public static final String CARD = "cards";
    public static final String APP = "apps";
    public static final String ACCOUNT = "account";
    public static final String PROVIDER = "providerUrl";
    public static final String TARGET = "target";

    public static final String INTENT_REFERRER = "ComRaltaRexAuth.intentReferrer";
    // marks the intents handed on from here; MainActivity takes a referrer only from those
    public static final String INTENT_HANDED_ON = "ComRaltaRexAuth.handedOn";
    /**
     * Generated once when the class loads, so the value changes on every process start; isHandedOn
     * matches only intents that carry this exact string.
     */
    private static final String HANDED_ON_KEY = UUID.randomUUID().toString();

    /**
     * The operation named by the first path segment of a data request; parse compares the
     * lowercase word exactly and throws IllegalArgumentException for any other input, null
     * included.
     */
    public enum OPS {
        READ("read"),
        SET("set"),
        CLEAR("clear");

        private String op;

        private OPS(String op) {
            this.op = op;
        }

        public String toString() {
            return op;
        }

        public static OPS parse(String in) {
            for (OPS op : OPS.values()) {
                if (op.op.equals(in)) return op;
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * The data set named by the second path segment; parse follows the same exact-match rule as
     * OPS.parse and throws on any other word.
     */
    public enum DATASET {
        USER("user"),
        APP("app");

        private String set;

        private DATASET(String set) {
            this.set = set;
        }

        public String toString() {
            return set;
        }

        public static DATASET parse(String in) {
            for (DATASET set : DATASET.values()) {
                if (set.set.equals(in)) return set;
            }

            throw new IllegalArgumentException();
        }
    }


    public static Uri rebuildExtUri(Uri source, AuthCard card) {
        if (card == null) return source;
        String cards = source == null ? null : source.getQueryParameter(CARD);
        if (cards == null ) { cards = card.getId(); }
        else {
            cards = cards + ";" + card.getId();
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(SCHEME).authority(AUTHORITY).appendPath(LAUNCH);
        builder.appendQueryParameter(CARD, cards);
        // The owner starts as the current account and becomes the last account in the list whose
        // cards contain this card.
        Account owner = Data.getData().getCurrentAccount();
        for (Account account : Data.getData().getAccounts().getAccounts()) {
            if (account.getCards().getCards().contains(card)) owner = account;
        }
        builder.appendQueryParameter(ACCOUNT, owner.getAccount().name);
        return builder.build();
    }
    public static Uri generateExtUri(AuthCard card) {
        return rebuildExtUri(null, card);
    }

    public static String getParam(Uri extUrl, String param) {
        if (extUrl == null || param == null) return null;
        return extUrl.getQueryParameter(param);
    }

    /**
     * Falls back to providerUrl when there is no account parameter, and passes whichever value is
     * found (or null) to Utils.urlToName.
     */
    public static String getAccount(Uri extUrl) {
        String acct = getParam(extUrl, ACCOUNT);
        if (acct == null) {
            acct = getParam(extUrl, PROVIDER);
        }
        return Utils.urlToName(acct);
    }


    /**
     * Re-serialises every query parameter except account, apps and cards as name=encoded value,
     * joined by '&'. For example, ?cards=x&target=a b&account=u gives "target=a%20b". A name
     * repeated in the query is written once, with its first value. The method returns null when
     * nothing remains.
     */
    public static String getExtras(Uri extUrl) {
        String extras = null;
        if (extUrl == null || !extUrl.getScheme().equalsIgnoreCase(SCHEME)) return null;
        StringBuilder builder = new StringBuilder();
        for (String param : extUrl.getQueryParameterNames()) {
            if (param.equals(ACCOUNT) || param.equals(APP) || param.equals(CARD)) continue;
            if (builder.length() != 0) {
                builder.append("&");
            }
            builder.append(param);
            builder.append("=");
            builder.append(Uri.encode(extUrl.getQueryParameter(param)));
        }
        if (builder.length() == 0) return null;
        extras = builder.toString();
        return extras;
    }

    /**
     * A filter exists only when cards or apps holds several ';'-separated values, with cards
     * checked first; cards=a;b gives "cards;a;b". A single value yields null.
     */
    public static String getCardFilter(Uri extUrl) {
        if (extUrl == null) return null;
        if (extUrl.getScheme() == null || !extUrl.getScheme().equalsIgnoreCase(SCHEME)) return null;

        String filter = getParam(extUrl, CARD);
        if (filter != null && filter.contains(";")) return CARD + ";" + filter;
        filter = getParam(extUrl, APP);
        if (filter != null && filter.contains(";")) return APP + ";" + filter;

        return null;
    }


    /**
     * The scheme must match exactly, including case, and the path only needs to contain launch or
     * register somewhere as a substring.
     */
    public static boolean doLaunch(Intent intent) {
        if ( intent == null || intent.getData() == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
        Uri data = intent.getData();
        if (!data.getScheme().equals(SCHEME)) return false;
        if (!data.getPath().contains(LAUNCH) && !data.getPath().contains(REGISTER)) return false;
        return true;
    }

    public static boolean doVoicSearch(Intent intent) {
        if ( intent == null || intent.getAction() == null ) return false;
        if (!ACTION_VOICE_SEARCH.equals(intent.getAction())) return false;
        return true;
    }

    /**
     * Returns true only when a cards or apps parameter is present and neither parameter holds a
     * ';' list, so a single card or app is named.
     */
    public static boolean doSingleLaunch(Uri extUrl) {
        if ( extUrl == null || !extUrl.getScheme().equalsIgnoreCase(SCHEME)) return false;
        if (getCardFilter(extUrl) != null) return false;
        if (getParam(extUrl, CARD) != null ||  getParam(extUrl, APP) != null) return true;
        return false;
    }


    /**
     * Appending ';' lets the last entry match, and wrapping the id in ';' blocks partial matches:
     * "cards;a1;b;" contains ";b;" but not ";a;". The apps branch reads the first icon, so the
     * card must have at least one.
     */
    public static boolean isCardInFilter(String filter, AuthCard authCard) {
        if (filter == null) return false;
        if ( filter.startsWith(CARD )) {
            return (filter + ";").contains( ";" + authCard.getId() + ";");
        } else if (filter.startsWith(APP)) {
            return (filter + ";").contains( ";" + authCard.getIcons().get(0).getDisplayName() + ";");
        }
        return false;
    }



    /**
     * Unlike doLaunch, this does not check the action; the only requirement is a path that
     * contains mwebsso.
     */
    public static boolean doLateBindingToken(Intent intent) {
        if (intent == null || intent.getData() == null) return false;
        Uri data = intent.getData();
        if (!data.getScheme().equals(SCHEME)) return false;
        if (!data.getPath().contains(LBT)) return false;
        return true;
    }
    public static boolean doLateBindingToken(Uri data) {
        if (data == null || !data.getScheme().equals(SCHEME)) return false;
        if (!data.getPath().contains(LBT)) return false;
        return true;
    }


    /**
     * Copies each DataPrefs entry that has a non-empty key, turning non-string values into text
     * with toString.
     */
    public static HashMap<String, String> getUserEnv(Context context) {
        HashMap<String, String> userVars = new HashMap<String, String>();
        SharedPreferences settings = context.getSharedPreferences(DATA_PREFS,
                Context.MODE_PRIVATE);
        Map<String, ?> values = settings.getAll();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (entry.getKey()!= null && !entry.getKey().isEmpty()) {
                userVars.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return userVars;
    }
    /**
     * Looks up placeholder values in the request's own extras first and in DataPrefs second. The
     * extras string is attached as an encoded query to a launch URI, so getQueryParameter returns
     * the decoded values.
     */
    private static class Replacements {
        private Uri extras;
        private SharedPreferences settings;

        Replacements(Context context, String extraString) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(SCHEME).authority(AUTHORITY).appendPath(LAUNCH);
            builder.encodedQuery(extraString);
            extras = builder.build();

            settings = context.getSharedPreferences(DATA_PREFS,
                    Context.MODE_PRIVATE);
        }

        String getValue(String key) {
            String val = null;
            if (extras != null) val = extras.getQueryParameter(key);
            if (val == null && settings != null) val = settings.getString(key, null);
            return val;
        }
    };
    /**
     * Replaces every occurrence of a $[name] with its value, or with an empty string if none is
     * found, and then rescans the new string. For example, "/u/$[user]" with user=bob becomes
     * "/u/bob". Because of the rescan, placeholders that appear inside a substituted value are
     * expanded as well.
     */
    private static String replaceVars(String src, Replacements replacements) {
        if (src == null) return null;
        if (src == null || replacements == null) return null;
        Pattern pattern = Pattern.compile("\\$\\[(.*?)]");
        Matcher matcher = pattern.matcher(src);
        while (matcher.find()) {
            String replace = replacements.getValue(matcher.group(1));
            if (null == replace) {
                replace = "";
            }
            src = src.replace("$[" + matcher.group(1) + "]", replace);
            matcher = pattern.matcher(src);
        }
        return src;
    }
    /**
     * Rebuilds the URI from its scheme, authority, path and query, substituting placeholders in
     * the path and in parameter names and values. A parameter is dropped when substitution leaves
     * its value or its name empty. Only the first value of a repeated name is kept.
     */
    public static Uri replaceVars(Context context, Uri uri, String extras) {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme()).encodedAuthority(uri.getAuthority());

        Replacements replacements = new Replacements(context,extras);

        String path = uri.getEncodedPath();
        if (path.contains("$[")) path = replaceVars(path, replacements);
        builder.encodedPath(path);

        for (String param : uri.getQueryParameterNames()) {
            String value = uri.getQueryParameter(param);
            if (param.contains("$[")) param = replaceVars(param, replacements);
            if (value.contains("$[")) {
                value = replaceVars(value, replacements);
                if (null == value || value.isEmpty()) {
                    param = null;
                }
            }
            if (null == param || param.isEmpty()) continue;
            builder.appendQueryParameter(param, value);
        }

        return builder.build();
    }

    /**
     * The scheme and authority are compared case-insensitively here, unlike the exact scheme
     * checks in doLaunch and doLateBindingToken.
     */
    private boolean isRequestProper(Intent intent) {
        if (intent == null || intent.getData() == null ||
                !intent.getData().getScheme().equalsIgnoreCase(SCHEME) ||
                !intent.getData().getAuthority().equalsIgnoreCase(AUTHORITY) ) {
            return false;
        }
        return true;
    }

    /**
     * With SET, each query parameter is stored in DataPrefs under its first value. With CLEAR and
     * no query, every entry is wiped; with CLEAR and a query, only the named keys are removed.
     * READ changes nothing, and commit writes synchronously.
     */
    private void handleEnvData(OPS op, Uri data) {
        SharedPreferences settings = getSharedPreferences(DATA_PREFS, MODE_PRIVATE);
        if (settings != null && !op.equals(OPS.READ)) {
            SharedPreferences.Editor changer = settings.edit();
            if (op.equals(OPS.CLEAR) && data.getQuery() == null) changer.clear();
            for (String key : data.getQueryParameterNames()) {
                if (op.equals(OPS.CLEAR)) {
                    changer.remove(key);
                } else {
                    changer.putString(key, data.getQueryParameter(key));
                }
            }
            changer.commit();
        }
    }

    /**
     * Only SET has any effect, and only on an overRidePin key, matched in any case; a value of
     * "false" or "0" gives false, and any other value gives true.
     */
    private void handleAppData(OPS op, Uri data) {
        if (op.equals(OPS.SET)){
            for (String key : data.getQueryParameterNames()) {
                if (key.equalsIgnoreCase("overRidePin")) {
                    BaseActivity.overRidePin = data.getBooleanQueryParameter(key, false);
                }
            }
        }
    }

    /**
     * Reports the package of the original activity in the second recent task, or null when fewer
     * than two tasks exist or that task has no origActivity.
     */
    private String getIntentSender() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List< ActivityManager.RecentTaskInfo > taskInfo =
                am.getRecentTasks(10000, ActivityManager.RECENT_WITH_EXCLUDED);

        if (taskInfo.size() > 1 && taskInfo.get(1).origActivity != null) {
            return taskInfo.get(1).origActivity.getPackageName();
        }
        return null;
    }

    /**
     * An intent without the extra has a null value here, so it never matches.
     */
    public static boolean isHandedOn(Intent intent) {
        return HANDED_ON_KEY.equals(intent.getStringExtra(INTENT_HANDED_ON));
    }

    /**
     * Searches account by account and stops at the first account with any match, putting every
     * matching card of that account into one launch URI. If nothing matches and the search has
     * spaces, each word is tried in turn: "open mail app" tries the whole phrase, then "open",
     * "mail" and "app".
     */
    public static Uri queryForCards(String search) {
        Uri requesturi = null;
        for (Account account : Data.getData().getAccounts().getAccounts() ) {
            for (AuthCard card : account.getCards().getCards()) {
                if (cardMatches(search, card)) {
                    requesturi = rebuildExtUri(requesturi, card);
                }
            }
            if (requesturi != null) break;
        }
        if (requesturi == null && search.contains(" ")) {
            String[] searchbits = search.split(" ");
            for (String searchbit : searchbits) {
                requesturi = queryForCards(searchbit );
                if (requesturi != null) break;
            }
        }
        return requesturi;
    }

    /**
     * The search text is used as a regular expression that must match the whole first icon name,
     * with case counted, so "mail" matches neither "Mail" nor "mailbox". An invalid pattern is
     * logged and counts as no match.
     */
    private static boolean cardMatches(String search, AuthCard card) {
        String display = card.getIcons().isEmpty() ? null : card.getIcons().get(0).getDisplayName();
        Boolean matches = false;
        if (display == null) return matches;
        try {
            Pattern searchPattern = Pattern.compile(search);
            Matcher searchMatcher = searchPattern.matcher(display);
            matches = searchMatcher.matches()  ;
        } catch (Exception e) {
            Log.d("cardMatches", "Exception on card: \"" + display + "\"" +
                    " query : \"" + search
                    + "\" exception: " + e.getMessage());
        }
        return matches;
    }

    /**
     * Both first launch and later intents delivered to a running instance go through
     * handleIntents.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        handleIntents(getIntent());
    }
    @Override
    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent()");
        super.onNewIntent(intent);
        handleIntents(intent);
    }
    /**
     * When the request carries userMsg, the message is Base64-decoded and set as an error on the
     * named account, and the returned intent just opens MainActivity without any data. Otherwise
     * the URI is forwarded as a VIEW intent with CLEAR_TOP. Both kinds of intent get the referrer
     * and the handed-on key.
     */
    private Intent buildLaunchIntent(Intent src, Uri data) {
        Intent intent = new Intent(this, MainActivity.class);
        if (data.getQueryParameter(OSP_USER_MSG) != null) {
            // Bytes are turned into text with the platform default charset.
            String error = new String(Base64.decode(
                    data.getQueryParameter(OSP_USER_MSG),Base64.DEFAULT));
            if (error.isEmpty()) error = "Unknown OSP Error";
            Log.i(TAG, "OSP Error : " + error);
            if (Data.getData().getAccount(getAccount(data)) != null) {
                Data.getData().getAccount(getAccount(data)).setError(
                        new ErrorCondition(error, ErrorCondition.REMEDY.UNKNOWN));
            }
        } else {
            Log.i(TAG, "launching " + data.toString());
            intent.setData(data);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage(src.getPackage());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        intent.putExtra(INTENT_REFERRER, getIntentSender());
        intent.putExtra(INTENT_HANDED_ON, HANDED_ON_KEY);
        return  intent;
    }

    protected void handleIntents(Intent intent) {

        if (intent == null) {
            Log.e(TAG, "Empty Intents are worthless");
            return;
        }

        // Voice-search intents have no comnetiqauth data, so they skip the scheme and authority
        // check.
        if (!doVoicSearch(intent) && !isRequestProper(intent)) {
            Log.e(TAG, "Malformed request");
            return;
        }

        // Lock app till security is cleared
        PinCodeManager.getInstance().getCurrentAppLock().forcePinCodeLock();
        Utils.CheckforUnLockActivity(this);

        // Tries to turn the spoken query into a card launch when accounts are loaded; otherwise
        // the raw query is forwarded.
        if (doVoicSearch(intent)) {
            Uri data = null;
            Intent passOn = null;
            if (Data.getData().getAccounts() != null
                    && Data.getData().getAccounts().getAccounts() !=null ){
                data = queryForCards(intent.getStringExtra("query"));
            }
            if (data!=null) {
                passOn = buildLaunchIntent(intent, data);
            }
            if (passOn == null) {
                passOn =  new Intent(this, MainActivity.class);
                passOn.setData(intent.getData());
                passOn.putExtra("query", intent.getStringExtra("query"));
                passOn.setAction(intent.getAction());
                passOn.setPackage(intent.getPackage());
            }
            startActivity(passOn);
        } else if (doLaunch(intent)) {
            startActivity(buildLaunchIntent(intent, intent.getData()));
        } else if (doLateBindingToken(intent)) {
            Intent launchIntent = new Intent(this, MainActivity.class);
            Uri data = intent.getData();
            launchIntent.setData(data);
            launchIntent.setAction(intent.getAction());
            launchIntent.setPackage(intent.getPackage());
            launchIntent.putExtra(INTENT_REFERRER, getIntentSender());
            launchIntent.putExtra(INTENT_HANDED_ON, HANDED_ON_KEY);
            startActivity(launchIntent);
        } else {
            Uri data = intent.getData();
            try {
                List<String> segments = data.getPathSegments();
                if (segments != null && segments.size() > 1) {
                    DATASET set = DATASET.parse(segments.get(1));
                    OPS op = OPS.parse(segments.get(0));
                    Log.d(TAG, "Performing " + op + " on " + set);
                    if (op != null && set != null) {
                        if (set.equals(DATASET.APP)) {
                            handleAppData(op, data);
                        } else if (set.equals(DATASET.USER)) {
                            handleEnvData(op, data);
                        } else {
                            Log.e(TAG, "unknown data set " + set);
                        }
                    }
              }
            } catch (Exception e) {
                Log.e(TAG, "Failed", e);
            }
        }
    }


    /**
     * The activity shows nothing of its own, so it finishes after each resume once handleIntents
     * has passed the work on.
     */
    @Override
    public void onResume() {
        super.onResume();
        finish();
    }
}
