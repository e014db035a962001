/*
 * Robolectric tests of the licence dialog that MainActivity shows on first start: one test reads
 * the dialog's text and accepts, the other declines. Each test begins with TestSupport.reset, so
 * the dialog appears on setup.
 */
package com.raltarex.mobileaccessforandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.raltarex.mobileaccessforandroid.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The licence dialog on first start. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void dialogShowsLicenceTextAndAcceptGoesOn() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = dialog.findViewById(R.id.textView1);
        // The dialog must show eula.txt exactly as Utils.readTextFile reads it. The next check
        // guards against both sides being empty or wrong in the same way.
        assertEquals(Utils.readTextFile("eula.txt", controller.get()), text.getText().toString());
        assertTrue(text.getText().toString().startsWith("END USER LICENSE AGREEMENT"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper, so the effects of the click, such as the saved
        // preference, are done before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("acceptEULA", false));
        // controller.get() is read again after the click, so the check sees the activity the
        // controller holds now.
        MainActivity recreated = controller.get();
        assertNotNull("past the licence the grid is shown", recreated.findViewById(R.id.main_layout));
    }

    @Test
    public void declineFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Declining must end the activity without storing acceptance.
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("acceptEULA", false));
    }
}
