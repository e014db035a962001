/*
 * Draws a row of pinSize dots and a numeric keypad, and collects the digits in a hidden EditText
 * that cannot take focus. Each keypad tap appends or deletes one character. onTextChanged then
 * fills or empties the matching dot and calls the subclass hook onPinLockInserted once the fourth
 * digit arrives. Subclasses decide what the PIN means and respond through reset, the error
 * messages and removeAllAccounts.
 */
package com.raltarex.mobileaccessforandroid.pincode;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raltarex.mobileaccessforandroid.R;

import java.util.ArrayList;

public abstract class AbstractPincodeKeyboardActivity extends AppCompatActivity implements View.OnClickListener, TextWatcher {

    protected EditText pin;
    private TextView pinText;
    /**
     * Label that stays hidden until showPasswordError(int) makes it visible.
     */
    private TextView failedAttempt;
    protected final int MAX_ERROR_COUNT = 10;
    /**
     * Number of digits; the LengthFilter in onCreate uses it too, since onTextChanged uses text
     * positions as indexes into pins.
     */
    private final int pinSize = 4;
    private ArrayList<ImageButton> pins = new ArrayList<ImageButton>();
    private boolean check = false;
    /**
     * Last dialog built by showError, kept so a later call can dismiss it first.
     */
    protected AlertDialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);

        // The dots must exist before the text watcher is attached below, because onTextChanged
        // indexes into them by text position.
        setupPinsLayout();
        setupKeypad();
        this.pin = (EditText) findViewById(R.id.pin_hidden_edittext);
        // A numeric password input type; with the transformation method removed the digits are not
        // masked, and the dots show progress instead.
        this.pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        this.pin.setTransformationMethod(null);
        // Caps the text at pinSize characters, so a fifth digit is dropped and text positions stay
        // within pins.
        this.pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pinSize)});
        this.pin.addTextChangedListener(this);
        // Not focusable, so the system keyboard cannot type into it and digits arrive only through
        // onClick.
        this.pin.setFocusable(false);
        this.pin.setFocusableInTouchMode(false);
        this.pinText = (TextView) findViewById(R.id.pin_title);
        this.failedAttempt = (TextView) findViewById(R.id.textView1);
        setFailedAttempt(0);
    }

    public void setupPinsLayout() {
        LinearLayout pinsLayout = (LinearLayout) findViewById(R.id.pin_layout);
        for (int i = 0; i < pinSize; i++) {
            this.pins.add((ImageButton) View.inflate(this, R.layout.pin_template, null));
        }
        pinsLayout.removeAllViews();
        for (int i = 0; i < pinSize; i++) {
            pinsLayout.addView(this.pins.get(i));
        }
        for (ImageButton btn : this.pins) {
            Drawable d = getResources().getDrawable(R.drawable.ic_stat_pin);
            d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            btn.setImageDrawable(d);
        }
    }

    public void setupKeypad() {
        // Registers this activity as the click listener for the ten digit buttons and the delete
        // button; onClick tells them apart by view id.
        Button b = (Button) findViewById(R.id.button1);
        b.setClickable(true);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button2);
        b.setClickable(true);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button3);
        b.setClickable(true);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button4);
        b.setClickable(true);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button5);
        b.setClickable(true);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button6);
        b.setClickable(true);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button7);
        b.setClickable(true);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button8);
        b.setClickable(true);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button9);
        b.setClickable(true);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.button0);
        b.setClickable(true);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.delete);
        b.setClickable(true);
        b.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        switch (v.getId()) {
            case R.id.button0:
                this.pin.getText().append('0');
                return;
            case R.id.button1:
                this.pin.getText().append('1');
                return;
            case R.id.button2:
                this.pin.getText().append('2');
                return;
            case R.id.button3:
                this.pin.getText().append('3');
                return;
            case R.id.button4:
                this.pin.getText().append('4');
                return;
            case R.id.button5:
                this.pin.getText().append('5');
                return;
            case R.id.button6:
                this.pin.getText().append('6');
                return;
            case R.id.button7:
                this.pin.getText().append('7');
                return;
            case R.id.button8:
                this.pin.getText().append('8');
                return;
            case R.id.button9:
                this.pin.getText().append('9');
                return;
            case R.id.delete:
                // On empty text a delete does nothing; otherwise the last character is removed,
                // and onTextChanged empties its dot.
                if (this.pin.getText().length() > 0) {
                    this.pin.getText().delete(this.pin.length() - 1, this.pin.length());
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Position just past the changed range. Trace: typing the third digit gives start 2,
        // before 0, count 1, so length is 3 and dot 2 is filled; deleting it gives start 2, before
        // 1, count 0, so dot 2 is emptied.
        int length = start + count;
        if (before > count) {
            Drawable d = getResources().getDrawable(R.drawable.ic_stat_pin);
            d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            this.pins.get(start).setImageDrawable(d);
        } else if (length > 0 && length <= this.pins.size()) {
            setPinSet(start);
        }
        // Fires when the text reaches pinSize; for example, the fourth digit has start 3 and count
        // 1, giving 4. A deletion never reaches 4, because its count is 0 and its start is below
        // 4.
        if (length == this.pins.size()) {
            onPinLockInserted();
        }
    }

    protected abstract void onPinLockInserted();

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void setPinSet(int index) {
        Drawable d = getResources().getDrawable(R.drawable.ic_stat_pinset);
        d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        this.pins.get(index).setImageDrawable(d);
    }


    /**
     * The watcher is removed during clear, because clearing four digits reports start 0 and would
     * empty only dot 0; the loop below empties every dot instead.
     */
    protected void reset() {
        this.pin.removeTextChangedListener(this);
        this.pin.getText().clear();
        this.pin.addTextChangedListener(this);
        for (ImageButton btn : this.pins) {
            Drawable d = getResources().getDrawable(R.drawable.ic_stat_pin);
            d.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
            btn.setImageDrawable(d);
        }
    }

    /**
     * A count of zero hides the label with INVISIBLE, so it keeps its space in the layout; any
     * other count shows it without changing its text.
     */
    private void setFailedAttempt(int count) {
        if (count == 0) {
            this.failedAttempt.setVisibility(View.INVISIBLE);
            return;
        }
        this.failedAttempt.setVisibility(View.VISIBLE);
    }

    /**
     * Removes every account of type "com.raltarex.mobileaccess.oauth", clears the PIN, then shows the
     * blocking error. removeAccount runs asynchronously with no callback, so the dialog may appear
     * before removal completes.
     */
    public void removeAllAccounts() {
        AccountManager am = AccountManager.get(this);
        for (Account a : am.getAccountsByType("com.raltarex.mobileaccess.oauth")) {
            Log.i("MainActivity", "too many failed pin attempts: removeAccount: " + a);
            am.removeAccount(a, null, null);
        }
        // Clears the stored PIN through the current app lock before the dialog is shown.
        PinCodeManager.getInstance().getCurrentAppLock().setPinCode(null);
        showError();
    }

    public void showError() {
        if (this.errorDialog != null) {
            this.errorDialog.dismiss();
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        // Not cancelable, so the only way out is OK, which finishes this activity.
        alert.setCancelable(false);
        alert.setTitle(R.string.failed_pin_attempts_title);
        alert.setMessage(R.string.failed_pin_attempts_desc);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AbstractPincodeKeyboardActivity.this.finish();
            }
        });
        this.errorDialog = alert.create();
        // A finishing activity gets no dialog, but errorDialog is still replaced, so a later call
        // dismisses this one, which was never shown.
        if (!isFinishing()) {
            this.errorDialog.show();
        }
    }

    /**
     * Shows a short toast for a PIN mismatch; unlike the overload below, it leaves the
     * failed-attempt label alone.
     */
    protected void showPasswordError() {
        Toast.makeText(this, getString(R.string.pin_no_match), Toast.LENGTH_SHORT).show();
    }

    protected void showPinSetMessage() {
        Toast.makeText(this, getString(R.string.pin_set), Toast.LENGTH_SHORT).show();
    }

    protected void showPasswordError(int pwdRetryCount) {
        this.failedAttempt.setVisibility(View.VISIBLE);
        this.failedAttempt.setText(R.string.wrong_pin);

        // The Thread object is used only as a Runnable: runOnUiThread calls its run method on the
        // UI thread, directly when already on it, and no thread is started.
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                Animation shake = AnimationUtils.loadAnimation(AbstractPincodeKeyboardActivity.this, R.anim.shake);
                findViewById(R.id.pin_content_layout).startAnimation(shake); // starts animation
            }
        });
    }
}
