/*
 * Creates a new MAAuthenticator for each onBind call and returns that object's binder to the
 * client that is binding.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MAAccountAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        MAAuthenticator authenticator = new MAAuthenticator(
                this);
        return authenticator.getIBinder();
    }
}
