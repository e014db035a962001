/*
 * Opens the devices screen from MainActivity's navigation menu. It checks that the screen lists
 * the registered server's two devices, ticks this device and keeps it from being chosen. It also
 * checks that the action-mode delete removes the other device and sends a DELETE for that device's
 * revocation target. The count of change handlers is taken before the screen is built and compared
 * after it is destroyed, so any handler the screen registers must be removed again.
 */
package com.raltarex.mobileaccessforandroid.devices;

import static com.raltarex.mobileaccessforandroid.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.ListView;

import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.TestSupport;
import com.raltarex.mobileaccessforandroid.model.Data;
import com.raltarex.mobileaccessforandroid.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The devices screen lists the server's devices and deletes the others. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    @Test
    public void listsDevicesAndDeletesTheOther() throws Exception {
        MainActivity main = TestSupport.launchMain(TestSupport.registerAccount());
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_devices));
        // The count is taken after the navigation start but before DevicesActivity is built, so
        // the final comparison covers only handlers that the screen adds.
        int handlers = TestSupport.changeHandlers();
        ActivityController<DevicesActivity> screen = Robolectric.buildActivity(DevicesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        DevicesActivity devices = screen.get();
        final ListView list = devices.findViewById(R.id.container);
        // The list fills asynchronously from the server, so the test waits for both rows.
        TestSupport.waitFor("device list", () -> list.getAdapter().getCount() == 2);

        int self = TestSupport.rowOf(list, Utils.getDeviceName(context()));
        int other = TestSupport.rowOf(list, "Office laptop");
        assertTrue(TestSupport.ticked(list, self));
        assertFalse(TestSupport.ticked(list, other));

        list.setItemChecked(self, true);
        assertFalse("this device can't be chosen", list.isItemChecked(self));

        TestSupport.multiSelectAction(list, other, R.id.actionmode_delete);
        // The row goes from the list at once, before the server's answer is awaited.
        assertEquals(1, list.getAdapter().getCount());
        TestSupport.waitForRequest(
                "DELETE /osp/a/t1/auth/oauth2/deletemyrevocationtargets?authSourceId=IDVAuthSource&revocationTargetId=7d3c1f0e-office-laptop -> 200");
        // The test waits until the current account's card list is empty, then expects the model to
        // hold only this device.
        TestSupport.waitFor("delete done", () -> Data.getData().getCurrentAccount().getCards().getCards().isEmpty());
        assertEquals(1, Data.getData().getDevices().getDevices().size());
        assertEquals(Utils.getDeviceID(context()), Data.getData().getDevices().getDevices().get(0).getId());

        // Taking the screen through pause, stop and destroy gives it the chance to unregister what
        // it registered.
        screen.pause().stop().destroy();
        assertEquals("the closed screen leaves no handler behind", handlers, TestSupport.changeHandlers());
    }
}
