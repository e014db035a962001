package com.raltarex.mobileaccessforandroid;

import com.raltarex.mobileaccessforandroid.model.Account;
import com.raltarex.mobileaccessforandroid.model.Accounts;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.model.Device;
import com.raltarex.mobileaccessforandroid.model.Devices;
import com.raltarex.mobileaccessforandroid.model.Pages;

import org.robolectric.util.ReflectionHelpers;

import java.net.ResponseCache;
import java.util.List;

/** Shared state that Robolectric keeps between tests, put back as a new process has it. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void reset() {
        ReflectionHelpers.setStaticField(Data.class, "_this", null);
        for (Class<?> model : new Class<?>[] {Accounts.class, Account.class, Pages.class, Devices.class, Device.class}) {
            ((List<?>) ReflectionHelpers.getStaticField(model, "changeHandlers")).clear();
        }
        BaseActivity.overRidePin = false;
        ResponseCache.setDefault(null);
    }
}
