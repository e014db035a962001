/*
 * Covers the PIN screens. PincodeManageActivity with type 0 asks for a new PIN twice. With type 2
 * it checks the current PIN, then asks for a new one twice. With type 1 it clears the PIN once the
 * current one is typed. PincodeUnlockActivity removes every account of the app's type, and the
 * PIN, on the tenth wrong entry. Digits are typed by clicking keypad buttons, and results are read
 * back through SettingsActivity and AccountManager. Other tests check that the unlock screen
 * appears only once the lock timeout has passed, and that a server requiring a PIN makes
 * MainActivity start the set-PIN screen.
 */
package com.raltarex.mobileaccessforandroid.pincode;

import static com.raltarex.mobileaccessforandroid.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.raltarex.mobileaccessforandroid.MainActivity;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.TestSupport;
import com.raltarex.mobileaccessforandroid.auth.MAAccountActivity;
import com.raltarex.mobileaccessforandroid.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Setting, changing and clearing the PIN, the unlock screen and the lock-out. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    /**
     * Index i holds the id of the button for digit i, which lets type map a character to its
     * button.
     */
    private static final int[] DIGITS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    static void type(Activity activity, String pin) {
        for (char c : pin.toCharArray()) {
            // Only digit characters are expected. For '7', c - '0' is 7, which picks R.id.button7;
            // any other character would index outside DIGITS.
            activity.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    static PincodeManageActivity manage(int type) {
        // The type extra picks the mode, as the tests below show: 0 sets, 1 clears and 2 changes
        // the PIN.
        Intent intent = new Intent(context(), PincodeManageActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(PincodeManageActivity.class, intent).setup().get();
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.pin_title)).getText().toString();
    }

    @Test
    public void settingNeedsTwoEqualEntries() {
        PincodeManageActivity activity = manage(0);
        // A complete first entry switches the title to the verify prompt.
        type(activity, "1234");
        assertEquals(activity.getString(R.string.pin_label_text_verify), title(activity));
        type(activity, "4321");
        assertEquals("a mismatch starts again", activity.getString(R.string.pin_label_text_new), title(activity));
        // Nothing is stored until two entries agree.
        assertFalse(SettingsActivity.isPinSet(context()));

        type(activity, "4321");
        // After the mismatch the flow starts over, so two more equal entries are needed.
        type(activity, "4321");
        assertEquals("4321", SettingsActivity.getPin(context()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeAndClearCheckTheCurrentPin() {
        // The PIN is set directly on the current app lock, skipping the set screen.
        PinCodeManager.getInstance().getCurrentAppLock().setPinCode("1234");

        PincodeManageActivity change = manage(2);
        type(change, "9999");
        // A wrong current PIN shows the wrong-PIN message and stays on the check step.
        assertEquals(change.getString(R.string.wrong_pin), ((TextView) change.findViewById(R.id.textView1)).getText().toString());
        type(change, "1234");
        assertEquals(change.getString(R.string.pin_label_text_new), title(change));
        type(change, "5555");
        type(change, "5555");
        assertEquals("5555", SettingsActivity.getPin(context()));

        // Clearing asks for the current PIN, which is now 5555, so 1234 is refused.
        PincodeManageActivity clear = manage(1);
        type(clear, "1234");
        assertTrue("a wrong PIN keeps it", SettingsActivity.isPinSet(context()));
        type(clear, "5555");
        assertFalse(SettingsActivity.isPinSet(context()));
        assertTrue(clear.isFinishing());
    }

    @Test
    public void unlockScreenComesAfterTheTimeoutOnly() throws Exception {
        AbstractPinCodeLock lock = PinCodeManager.getInstance().getCurrentAppLock();
        lock.setPinCode("1234");
        // Verifying the PIN unlocks the lock. The one-time timeout of 1 is outlasted by the 1100
        // ms sleep below, while an immediate pause and resume stays within it.
        lock.verifyPinCode("1234");
        lock.setOneTimeTimeout(1);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();

        settings.pause().resume();
        assertNull("back within the timeout", shadowOf(settings.get().getApplication()).getNextStartedActivity());

        settings.pause();
        Thread.sleep(1100);
        settings.resume();
        Intent unlock = shadowOf(settings.get().getApplication()).getNextStartedActivity();
        assertEquals(PincodeUnlockActivity.class.getName(), unlock.getComponent().getClassName());
    }

    @Test
    public void tenWrongEntriesRemoveAllAccounts() {
        AccountManager am = AccountManager.get(context());
        am.addAccountExplicitly(new Account("one:1", MAAccountActivity.accountType), null, null);
        am.addAccountExplicitly(new Account("two:2", MAAccountActivity.accountType), null, null);
        PinCodeManager.getInstance().getCurrentAppLock().setPinCode("1234");
        PincodeUnlockActivity activity = Robolectric.buildActivity(PincodeUnlockActivity.class).setup().get();

        // Nine wrong entries leave both accounts in place; the tenth triggers the removal.
        for (int i = 0; i < 9; i++) {
            type(activity, "0000");
        }
        assertEquals(2, am.getAccountsByType(MAAccountActivity.accountType).length);
        type(activity, "0000");

        assertEquals(0, am.getAccountsByType(MAAccountActivity.accountType).length);
        // The removal also clears the PIN and shows a dialog with the failed-attempts title.
        assertFalse(SettingsActivity.isPinSet(context()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.failed_pin_attempts_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void serverRequiringPinSendsMainToSetPin() throws Exception {
        TestSupport.acceptEula();
        Intent intent = TestSupport.registerAccount();
        // AutoLockTime empty, as the server documents it
        TestSupport.fetch("/stub/set?RequirePin=true&AutoLockTime=");
        // MainActivity, built with the registration intent, must pick up RequirePin from the
        // server and start the set-PIN screen for a result.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.waitFor("set-PIN screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent setPin = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PincodeManageActivity.class.getName(), setPin.getComponent().getClassName());
        // Type 0 is the set mode. The default of -1 makes a missing extra fail the check.
        assertEquals(0, setPin.getIntExtra("type", -1));
    }
}
