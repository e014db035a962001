/*
 * Hosts SettingsFragment as the screen's content and offers static helpers for the stored PIN and
 * the PIN timeout in the default SharedPreferences. The fragment is attached in onCreate, and
 * onPostCreate refreshes its PIN items. canClearPin combines the stored-PIN check with each
 * account's application PIN timeout.
 */
package com.raltarex.mobileaccessforandroid.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.raltarex.mobileaccessforandroid.BaseActivity;
import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Data;

public class SettingsActivity extends BaseActivity {

    SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        settingsFragment = new SettingsFragment();

        // Replaces whatever is in the content view with this new fragment.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so settingsFragment is already assigned.
        setPinSettingsState();
    }

    public void setPinSettingsState() {
        settingsFragment.setPinSettingsState();
    }

    /**
     * Presence test on the "pin" key: any stored value, even an empty one, counts as set.
     */
    public static boolean isPinSet(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pin", null) != null;
    }

    public static void setPinTimeOut(Context context, int timeOutInSeconds) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("pinTimeOut", timeOutInSeconds);
        editor.commit();
    }

    /**
     * -1 when no timeout was ever stored.
     */
    public static int getPinTimeOut(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pinTimeOut", -1);
    }

    public static String getPin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pin", null);
    }

    /**
     * The PIN can only be cleared if one is set and no account's application defines a PIN timeout.
     */
    public static boolean canClearPin(Context context) {
        boolean canClear = isPinSet(context);
        // Only accounts whose application has name values are checked. A timeout of 0 or more on
        // any of them makes the result false; for example, one such account with timeout 0 blocks
        // clearing.
        for (Account account : Data.getData().getAccounts().getAccounts()) {
            if (account.getApplication() != null && account.getApplication().getNameValues() != null) {
                canClear = canClear & !(account.getApplication().getPinTimeout() >= 0);
            }
        }
        return canClear;
    }

    public static void clearPin(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("pin");
        // commit writes synchronously, so a following isPinSet sees the removal.
        editor.commit();
    }

    public static void setPin(Context context, String pin) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("pin", pin);
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarBranding();
    }
}
