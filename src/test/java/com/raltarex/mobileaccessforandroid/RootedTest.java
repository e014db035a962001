/*
 * Sets Build.TAGS through reflection, launches MainActivity with a registered account and checks
 * for the rooted-device alert. A tag list containing test-keys must produce the alert with its
 * exact message, and release-keys alone must produce no dialog. The original value is saved when
 * the test object is created and restored after each test, so later tests in the same process see
 * it unchanged.
 */
package com.raltarex.mobileaccessforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** A server that bars rooted devices stops the app on one built with test keys. */
@RunWith(RobolectricTestRunner.class)
public class RootedTest {

    /**
     * JUnit creates a new instance for each test, so this field holds the value from before that
     * test changed it.
     */
    private final String tags = Build.TAGS;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    @After
    public void tearDown() {
        // TAGS is a static final field, so it can only be restored through reflection.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", tags);
    }

    @Test
    public void rootedDeviceGetsAlert() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys,test-keys");
        TestSupport.launchMain(TestSupport.registerAccount());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("MobileAccess app cannot be run on a compromised (rooted) device. \nExiting the app.",
                shadowOf(alert).getMessage().toString());
    }

    @Test
    public void untaggedDeviceRunsOn() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
        TestSupport.launchMain(TestSupport.registerAccount());
        // A null latest dialog means no AlertDialog was shown at all during the launch.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
