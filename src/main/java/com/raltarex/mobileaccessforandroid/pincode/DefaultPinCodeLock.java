package com.raltarex.mobileaccessforandroid.pincode;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.raltarex.mobileaccessforandroid.settings.SettingsActivity;

import java.util.Arrays;
import java.util.Date;

/**
 * Pin numeric Lock screen logic
 *
 * @see PincodeUnlockActivity
 */
public class DefaultPinCodeLock extends AbstractPinCodeLock {

    /**
     * Time of the last pause or successful unlock; null means the next checked resume shows the
     * unlock screen.
     */
    private Date lostFocusDate;
    private Application currentApp;


    /**
     * @param currentApp - current active application
     */
    public DefaultPinCodeLock(Application currentApp) {
        this.currentApp = currentApp;
    }

    /**
     * Enable the pincode lock activity
     */
    public void enable() {
        // Unregistering first means repeated calls never register this callback twice; with no
        // stored PIN, nothing is registered.
        if (isPinCodeSet()) {
            currentApp.unregisterActivityLifecycleCallbacks(this);
            currentApp.registerActivityLifecycleCallbacks(this);
        }
    }

    public void disable() {
        currentApp.unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Programmatically force the pin code lock at next activity Resume
     */
    @Override
    public void forcePinCodeLock() {
        lostFocusDate = null;
    }

    /**
     * Check if the current pin is already correct
     *
     * @param pin to evaluate
     * @return if the pin is correct or not
     */
    public boolean verifyPinCode(String pin) {
        String realPin = "";
        boolean loginOK = false;
        if (SettingsActivity.isPinSet(currentApp)) {
            realPin = SettingsActivity.getPin(currentApp);
        }

        // Case is ignored; pin must not be null.
        if (pin.equalsIgnoreCase(realPin)) {
            loginOK = true;
            // A correct PIN restarts the timeout window from now.
            lostFocusDate = new Date();
        }
        return loginOK;
    }

    /**
     * Set the new Pin Code, or clear it when null
     *
     * @param pin - new Pin Code
     * @return always true
     */
    public boolean setPinCode(String pin) {
        // Null clears the stored PIN, stores -1 as the timeout, which sets lockTimeOut to
        // DEFAULT_TIMEOUT, and stops lifecycle tracking.
        if (pin == null) {
            SettingsActivity.clearPin(currentApp);
            setPinTimeOut(-1);
            disable();
        } else {
            SettingsActivity.setPin(currentApp, pin);
            enable();
        }
        return true;
    }


    public boolean isPinCodeSet() {
        if (SettingsActivity.isPinSet(currentApp)) {
            return true;
        }
        return false;
    }

    public void setPinTimeOut(int seconds) {
        SettingsActivity.setPinTimeOut(currentApp, seconds);
        // The value is stored as given, but zero or negative becomes DEFAULT_TIMEOUT in memory.
        setTimeout(seconds);
    }

    public int getPinTimeOut() {
        return SettingsActivity.getPinTimeOut(currentApp);
    }

    /**
     * Check if the lock Activity must be visualized
     */
    public boolean mustShowUnlockSceen() {
        if (!isPinCodeSet()) {
            //Pin is not set
            return false;
        }
        if (lostFocusDate == null) {
            return true;
        }
        //Implementing the time out
        Date currentDate = new Date();
        // Example: resuming 7.5 s after a pause gives 7500 ms, then 7 s; with a 5 s timeout the
        // screen is shown. Math.abs makes a clock moved back by the timeout lock as well.
        int diff = (int) (currentDate.getTime() - lostFocusDate.getTime());
        diff /= 1000;
        if (Math.abs(diff) >= lockTimeOut) {
            // Cleared so the lock stays due until verifyPinCode records a new date.
            lostFocusDate = null;
            return true;
        }
        return false;
    }


    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }


    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * The activity is about to lose the focus. Save the current date,
     * or force the lock when the screen is off.
     */
    public void onActivityPaused(Activity activity) {
        // The unlock screen's own pause must not restart the timer.
        if (activity.getClass() == PincodeUnlockActivity.class) {
            return;
        }
        if (appLockDisabledActivities != null) {
            if (Arrays.asList(appLockDisabledActivities).contains(activity.getClass().getName())) {
                return;
            }
        }
        PowerManager powerManager = (PowerManager) currentApp.getSystemService(Context.POWER_SERVICE);
        // With the screen off, the next resume locks regardless of the timeout.
        if (!powerManager.isScreenOn()) {
            forcePinCodeLock();
        } else {
            lostFocusDate = new Date();
        }
    }

    /**
     * An activity regains the focus again. Before launching the current activity
     * check if the lock screen is necessary
     */
    public void onActivityResumed(Activity activity) {
        // Resuming the unlock screen must not launch another unlock screen.
        if (activity.getClass() == PincodeUnlockActivity.class) {
            return;
        }
        if (appLockDisabledActivities != null) {
            if (Arrays.asList(appLockDisabledActivities).contains(activity.getClass().getName())) {
                return;
            }
        }
        if (mustShowUnlockSceen()) {
            Intent unlockScreenIntent = new Intent(activity.getApplicationContext(), PincodeUnlockActivity.class);
            // NEW_TASK is needed because the start goes through the Application context, not an
            // activity.
            unlockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplication().startActivity(unlockScreenIntent);
        }
    }


    public void onActivitySaveInstanceState(Activity activity, Bundle b) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }


}
