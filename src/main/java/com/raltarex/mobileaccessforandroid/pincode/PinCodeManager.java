package com.raltarex.mobileaccessforandroid.pincode;

import android.app.Application;

/**
 * Holds the app lock of the process.
 */
public class PinCodeManager {

    private static PinCodeManager instance;
    private AbstractPinCodeLock appLock;

    /**
     * Synchronized so that two threads cannot each create an instance.
     */
    public static synchronized PinCodeManager getInstance() {
        if (instance == null) {
            instance = new PinCodeManager();
        }
        return instance;
    }

    /**
     * Replaces any earlier lock with a DefaultPinCodeLock for this application and enables it.
     */
    public void enableDefaultAppLockIfAvailable(Application application) {
        if (appLock != null) {
            // The earlier lock is disabled first, so only one lock stays enabled.
            appLock.disable();
        }
        appLock = new DefaultPinCodeLock(application);
        appLock.enable();
    }

    /**
     * Null until enableDefaultAppLockIfAvailable has run.
     */
    public AbstractPinCodeLock getCurrentAppLock() {
        return appLock;
    }
}
