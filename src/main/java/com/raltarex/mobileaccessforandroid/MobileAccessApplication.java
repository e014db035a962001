/*
 * Process-wide application object that turns on the default app lock, if one is available, before
 * any activity is created.
 */
package com.raltarex.mobileaccessforandroid;

import android.app.Application;
import android.util.Log;

import com.raltarex.mobileaccessforandroid.pincode.PinCodeManager;

public class MobileAccessApplication extends Application {

    public MobileAccessApplication() {
        Log.d("MobileAccessApplication", "Main Application");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PinCodeManager.getInstance().enableDefaultAppLockIfAvailable(this);
    }
}
