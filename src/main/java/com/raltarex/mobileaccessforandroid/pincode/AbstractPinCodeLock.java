/*
 * Base for PIN lock implementations that also act as application activity lifecycle callbacks. It
 * holds the lock timeout in seconds and the names of activities exempt from locking.
 */
package com.raltarex.mobileaccessforandroid.pincode;

import android.app.Application;

/**
 * Abstract class used as an interface too
 *
 * @see PincodeUnlockActivity
 */
public abstract class AbstractPinCodeLock implements Application.ActivityLifecycleCallbacks {
    /**
     * Default timeout when a pin is set
     */
    public static final int DEFAULT_TIMEOUT = 5;
    public static final int EXTENDED_TIMEOUT = 60;
    protected int lockTimeOut = DEFAULT_TIMEOUT;

    protected String[] appLockDisabledActivities = {};

    public abstract boolean verifyPinCode(String pin);

    public abstract boolean setPinCode(String pin);

    public abstract boolean isPinCodeSet();

    public abstract void forcePinCodeLock();

    public abstract boolean mustShowUnlockSceen();

    public abstract void setPinTimeOut(int seconds);

    public abstract int getPinTimeOut();

    /**
     * Stores the value as given, so zero and negative values are kept too.
     */
    public void setOneTimeTimeout(int seconds) {
        this.lockTimeOut = seconds;
    }

    /**
     * Values of zero or below fall back to DEFAULT_TIMEOUT; for example, setTimeout(-1) gives 5.
     */
    public void setTimeout(int seconds) {
        if (seconds > 0) {
            this.lockTimeOut = seconds;
        } else {
            this.lockTimeOut = DEFAULT_TIMEOUT;
        }
    }

    public abstract void enable();

    public abstract void disable();

    /**
     * Keeps the given array reference, so null is stored as is.
     */
    public void setDisabledActivities(String[] disabledActivities) {
        appLockDisabledActivities = disabledActivities;
    }

}
