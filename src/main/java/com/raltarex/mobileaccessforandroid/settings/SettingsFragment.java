/*
 * Shows the preferences screen and routes clicks on its items by key. The PIN items start
 * PincodeManageActivity for a result, while the account, device, about and log items hand off to
 * Utils. onActivityResult refreshes the clear-PIN item's enabled state and the set/change title
 * after a successful PIN flow. initializeActionBar gives a nested preference screen's dialog an up
 * button that closes it.
 */
package com.raltarex.mobileaccessforandroid.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.pincode.PincodeManageActivity;
import com.raltarex.mobileaccessforandroid.utils.MAConstants;
import com.raltarex.mobileaccessforandroid.utils.Utils;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        addPreferencesFromResource(R.xml.preferences);

        // Clearing is enabled only when canClearPin allows it. The set/change title is left to
        // setPinSettingsState.
        findPreference("com.raltarex.mobileaccessforandroid.ClearPin").setEnabled(SettingsActivity.canClearPin(getActivity()));
    }

    public void setPinSettingsState() {
        findPreference("com.raltarex.mobileaccessforandroid.ClearPin").setEnabled(SettingsActivity.canClearPin(getActivity()));

        // The set title is applied first and then overridden, so the title matches the current
        // state even right after a PIN was cleared.
        findPreference("com.raltarex.mobileaccessforandroid.SetChangePin").setTitle(R.string.pref_title_setpin);
        if (SettingsActivity.isPinSet(getActivity())) {
            findPreference("com.raltarex.mobileaccessforandroid.SetChangePin").setTitle(R.string.pref_title_changepin);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Keys are compared one by one. A key that matches none of them only gets the default
        // handling below.
        if (preference.getKey().equals("com.raltarex.mobileaccessforandroid.SetChangePin")) {
            openPinCode(preference.getContext());
        }

        if (preference.getKey().equals("com.raltarex.mobileaccessforandroid.ClearPin")) {
            openClearPin(preference.getContext());
        }

        if (preference.getKey().equals("com.raltarex.mobileaccessforandroid.ManageAccounts")) {
            Utils.openAccounts(preference.getContext());
        }

        if (preference.getKey().equals("com.raltarex.mobileaccessforandroid.ManageDevices")) {
            Utils.openDevices(preference.getContext());
        }

        if (preference.getKey().equals("com.raltarex.mobileaccessforandroid.About")) {
            Utils.showAbout(preference.getContext());
        }

        if (preference.getKey().equals("com.raltarex.mobileaccessforandroid.Log")) {
            Utils.viewLog(preference.getContext());
        }

        boolean isPreferenceScreen = preference instanceof PreferenceScreen;
        // Default handling runs for every click, including the ones handled above, so nested
        // screens still open.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Starts the PIN code activity to change the PIN if one is set (type 2), otherwise to set one (type 0).
     */
    private void openPinCode(Context context) {
        Intent intent = new Intent(context, PincodeManageActivity.class);
        intent.putExtra("message", context.getString(R.string.pin_label_text));
        // Only the set/change flow gets the back button; the clear flow is started without it.
        intent.putExtra("enableBackBtn", true);
        if (SettingsActivity.isPinSet(getActivity())) {
            intent.putExtra("type", MAConstants.CHANGE_PASSCODE);
            // The request code equals the type extra, so onActivityResult tells the flows apart by
            // requestCode alone.
            startActivityForResult(intent, MAConstants.CHANGE_PASSCODE);
        } else {
            intent.putExtra("type", MAConstants.ENABLE_PASSLOCK);
            startActivityForResult(intent, MAConstants.ENABLE_PASSLOCK);
        }
    }

    /**
     * Starts the PIN code activity to clear the PIN (type 1).
     */
    private void openClearPin(Context context) {
        Intent intent = new Intent(context, PincodeManageActivity.class);
        intent.putExtra("type", MAConstants.DISABLE_PASSLOCK);
        intent.putExtra("message", context.getString(R.string.pin_label_text));
        startActivityForResult(intent, MAConstants.DISABLE_PASSLOCK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MAConstants.ENABLE_PASSLOCK:
            case MAConstants.CHANGE_PASSCODE:
                // A change is reported with the same toast as a new PIN. A cancelled flow changes
                // nothing here.
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), getString(R.string.pin_set), Toast.LENGTH_SHORT).show();
                    setPinSettingsState();
                }
                break;
            case MAConstants.DISABLE_PASSLOCK:
                if (resultCode == Activity.RESULT_OK) {
                    // Clearing shows no toast; only the items are refreshed.
                    setPinSettingsState();
                }
                break;
            default:
        }
    }

    /**
     * Enables the up button of a nested preference screen's dialog and makes it dismiss the dialog.
     * 
     * @param screen
     */
    public static void initializeActionBar(PreferenceScreen screen) {
        // getDialog returns null until the nested screen has been opened, and then nothing is
        // changed.
        final Dialog dialog = screen.getDialog();

        if (dialog != null) {
            dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
            View homeBtn = dialog.findViewById(android.R.id.home);

            if (homeBtn != null) {
                View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };

                ViewParent homeBtnContainer = homeBtn.getParent();

                // The home button is inside a FrameLayout
                if (homeBtnContainer instanceof FrameLayout) {
                    ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();

                    if (containerParent instanceof LinearLayout) {
                        containerParent.setOnClickListener(dismissDialogClickListener);
                    } else {
                        ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                    }
                } else {
                    homeBtn.setOnClickListener(dismissDialogClickListener);
                }
            }
        }
    }
}
