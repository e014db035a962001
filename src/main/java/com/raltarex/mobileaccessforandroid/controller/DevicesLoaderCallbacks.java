/*
 * Supplies the devices loader under ID 4. When it finishes, it replaces the contents of the shared
 * device list with the loaded devices and notifies device listeners.
 */
package com.raltarex.mobileaccessforandroid.controller;

import android.content.Context;
import android.content.Loader;

import com.raltarex.mobileaccessforandroid.devices.DevicesLoader;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.Devices;

public class DevicesLoaderCallbacks extends MAALoaderCallbacks<Devices> {

    public static final int DEVICES_LOADER_ID = 4;
    private Context context;

    public DevicesLoaderCallbacks(Context ctx) {
        context = ctx;
    }

    @Override
    public Loader<Devices> getLoader() {
        return new DevicesLoader(context);
    }

    @Override
    public void finished(Loader<Devices> loader, Devices devices) {
        // Clearing happens before the null check. A null result, which DevicesLoader gives when
        // there is no current account, therefore leaves the list empty.
        Data.getData().getDevices().getDevices().clear();
        if (devices != null) {
            Data.getData().getDevices().getDevices().addAll(devices.getDevices());
        }
        Devices.notifyChange();
    }

    @Override
    public int getLoaderID() {
        return DEVICES_LOADER_ID;
    }
}
