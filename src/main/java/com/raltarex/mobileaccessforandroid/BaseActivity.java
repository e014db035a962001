/*
 * Common base for the app's activities: it gates work behind the app lock's pin check, brands the
 * action bar from the current account, and checks for rooted devices. checkPin keeps at most one
 * pending PinWatcher, derives the pin timeout from all accounts in Data, and then either launches
 * the passcode screen or calls the watcher at once. onActivityResult later runs or drops a watcher
 * still pending. The lifecycle overrides only call through to the superclass.
 */
package com.raltarex.mobileaccessforandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Application;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.pincode.PinCodeManager;
import com.raltarex.mobileaccessforandroid.pincode.PinWatcher;
import com.raltarex.mobileaccessforandroid.utils.RootUtil;
import com.raltarex.mobileaccessforandroid.utils.Utils;

public class BaseActivity extends AppCompatActivity {

    public static boolean overRidePin = false;
    /**
     * Pending pin callback, null when nothing waits; shared between checkPin and onActivityResult.
     */
    private PinWatcher pinCodeCallback;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes 0 and 2 are handled identically; the callback fires only on RESULT_OK and
        // at most once, since it is cleared after use or when the pin screen is cancelled.
        switch (requestCode) {
            case 0: // pin code activity result
                if (resultCode == RESULT_OK) {
                    if (pinCodeCallback != null) {
                        pinCodeCallback.onPinDone(null);
                        pinCodeCallback = null;
                    }
                } else {
                    pinCodeCallback = null;
                }
                break;
            case 2: // pin code activity result
                if (resultCode == RESULT_OK) {
                    if (pinCodeCallback != null) {
                        pinCodeCallback.onPinDone(null);
                        pinCodeCallback = null;
                    }
                } else {
                    pinCodeCallback = null;
                }
        }
    }

    /**
     * A call made while a callback is still pending keeps the first one and ignores the new one,
     * though the timeout is still recalculated.
     */
    public void checkPin(PinWatcher pinCodeCallback) {

        Log.d("BaseActivity", "checkPin is called with pinCodeCallback: " + pinCodeCallback);
        if (this.pinCodeCallback == null) {
            this.pinCodeCallback = pinCodeCallback;

        }
        // Smallest pin timeout over all accounts; -1 means no pin is required
        int minTimeout = -1;
        for (Account account : Data.getData().getAccounts().getAccounts()) {
            int timeOutValue;
            // An account without an application counts as timeout 0, which drives the minimum to 0
            // and so requires a pin.
            if (account.getApplication() == null) {
                timeOutValue = 0;
            } else {
                timeOutValue = account.getApplication().getPinTimeout();
            }
            // -1 is mapped to Integer.MAX_VALUE for the min and back afterwards, so -1 values
            // never win; timeouts 300, -1, 60 give 300, then 300, then 60, while all -1 or no
            // accounts leave -1.
            if (minTimeout == -1) {
                minTimeout = Integer.MAX_VALUE;
            }
            if (timeOutValue == -1) {
                timeOutValue = Integer.MAX_VALUE;
            }
            minTimeout = Math.min(minTimeout, timeOutValue);
            if (minTimeout == Integer.MAX_VALUE) {
                minTimeout = -1;
            }
        }
        PinCodeManager.getInstance().getCurrentAppLock().setPinTimeOut(minTimeout);
        // The passcode screen is launched only when a pin is required but none is set yet, and
        // then the callback stays stored; otherwise it runs at once with null and is cleared.
        if (minTimeout > -1 && !PinCodeManager.getInstance().getCurrentAppLock().isPinCodeSet()) {
            Utils.launchPasscodeActivity(this);
        } else {
            if (this.pinCodeCallback != null) {
                this.pinCodeCallback.onPinDone(null);
                this.pinCodeCallback = null;
            }
        }
    }

    /**
     * Paints the action bar with a left-to-right gradient between the two branding colours; a
     * newly constructed Application supplies the colours when there is no current account or it
     * has no application.
     */
    protected void setActionBarBranding() {
        Application application = new Application();
        if (Data.getData().getCurrentAccount() != null && Data.getData().getCurrentAccount().getApplication() != null)
            application = Data.getData().getCurrentAccount().getApplication();

        int startColor = application.getBrandingColor1();
        int endColor = application.getBrandingColor2();

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{startColor, endColor});
        getSupportActionBar().setBackgroundDrawable(gd);

    }

    /* Check if the device on which the MobileAccess application is run is rooted. */

    public boolean isDeviceRooted() {
        Application application = new Application();
        if (Data.getData().getCurrentAccount() != null && Data.getData().getCurrentAccount().getApplication() != null)
            application = Data.getData().getCurrentAccount().getApplication();
        Account account = Data.getData().getCurrentAccount();
        // True only when the current account has an application with the rooted-device check on
        // and RootUtil reports a rooted device; short-circuiting skips the RootUtil probe whenever
        // the check is off.
        if (account == null || account.getApplication() == null || !account.getApplication().isRootedDeviceCheck() || !RootUtil.isDeviceRooted())
            return false;
        Log.d(getLocalClassName(), "MobileAccess app cannot be run on a compromised (rooted) device. Exiting the app.");
        return true;
    }

    /**
     * The dialog cannot be cancelled, and its only button ends the whole process through
     * System.exit(0).
     */
    public void showAlertDialogAndExit(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        System.exit(0);
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }


}
