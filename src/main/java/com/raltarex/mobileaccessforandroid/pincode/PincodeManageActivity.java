/*
 * Runs the PIN entry flow that sets, changes or clears the app's PIN on the inherited keypad. The
 * flow is driven by the type extra and by field state kept across entries. Each completed entry
 * reaches onPinLockInserted, which clears the keypad and then advances a small state machine. A
 * change first verifies the current PIN and then switches itself into the set flow, and the set
 * flow needs two matching entries before the PIN is stored. onSaveInstanceState and onCreate carry
 * that state, the typed digits, the title and the error count across recreation.
 */
package com.raltarex.mobileaccessforandroid.pincode;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.utils.MAConstants;

/**
 * Sets, changes or clears the PIN code, depending on the "type" extra
 * (0 = set, 1 = clear, 2 = verify the current PIN and then set a new one).
 */
public class PincodeManageActivity extends AbstractPincodeKeyboardActivity {
    
	private static final String TAG = "PincodeManageActivity";
	/**
	 * Current mode, taken from the type extra; -1 when absent, which the switch in
	 * onPinLockInserted ignores.
	 */
	private int type = -1;
	/**
	 * First entry of a new PIN in the set flow, held until a second entry confirms it; null means
	 * the next entry is the first one.
	 */
	private String unverifiedPasscode = null;
	/**
	 * Becomes the change mode once the current PIN has been verified, so a set flow that began as
	 * a change can be told apart.
	 */
	private int previousType = -1;
	
	private TextView pinTitleView;
	/**
	 * Failed verifications on this screen; reaching MAX_ERROR_COUNT calls removeAllAccounts.
	 */
	private int errorCnt = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        pinTitleView = (TextView) findViewById(R.id.pin_title);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			type = extras.getInt("type", -1);
			if(extras.getBoolean("enableBackBtn")) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
			}
		}
		// Saved state overrides the extras read above, so a recreated screen continues mid-flow,
		// for example on the confirm step after a rotation.
		if(savedInstanceState != null){
			type = savedInstanceState.getInt("type");
			String pin2 = savedInstanceState.getString("passlock");
			pin.setText(pin2);
			previousType = savedInstanceState.getInt("previousType");
			unverifiedPasscode = savedInstanceState.getString("unverifiedPasscode");
			String title = savedInstanceState.getString("title");
			pinTitleView.setText(title);
			errorCnt = savedInstanceState.getInt("errorCount");
			// Re-marks one keypad indicator per restored digit: a restored "12" marks indicators 0
			// and 1.
			if(pin2 != null && pin2.length() > 0){
				int count = pin.getText().length();
				for (int i=0; i<count; ++i)
					setPinSet(i);
			}
			if(savedInstanceState.getBoolean("errorDialgShowing")){
				showError();
			}
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			return true;
		
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPinLockInserted() {
		// The entry is read before reset, which clears the keypad for the next entry.
		String attemptedPasscode = pin.getText().toString();
		reset();
		
		switch (type) {
		case MAConstants.ENABLE_PASSLOCK:
			// set: the new PIN has to be entered twice
			if(unverifiedPasscode == null){
				if(previousType == MAConstants.CHANGE_PASSCODE){
					pinTitleView.setText(R.string.pin_label_text_verify);
				}else{
					pinTitleView.setText(R.string.pin_label_text_verify);
				}
				// The next entry must equal this one. A mismatch clears it and goes back to the
				// first entry with the new-PIN title.
				unverifiedPasscode = attemptedPasscode;
			}else if(attemptedPasscode.equals(unverifiedPasscode)){
				PinCodeManager.getInstance().getCurrentAppLock().setPinCode(attemptedPasscode);
				showPinSetMessage();
				setResult(RESULT_OK);
				finish();
				
				previousType = -1;
				
			}else{
				unverifiedPasscode = null;
				pinTitleView.setText(R.string.pin_label_text_new);
				showPasswordError();
			}
			break;
		case MAConstants.DISABLE_PASSLOCK:
			// clear: the current PIN has to be entered
			if (PinCodeManager.getInstance().getCurrentAppLock().verifyPinCode(attemptedPasscode)) {
				setResult(RESULT_OK);
				PinCodeManager.getInstance().getCurrentAppLock().setPinCode(null);
				errorCnt = 0;
				finish();
				
			} else {
				// Each wrong current PIN adds one, and the count survives recreation through the
				// saved state.
				errorCnt++;
				showPasswordError(errorCnt);
				if(errorCnt >= MAX_ERROR_COUNT){
					removeAllAccounts();
				}
			}
			break;
		case MAConstants.CHANGE_PASSCODE:
			// change: verify the current PIN, then continue as "set"
			if (PinCodeManager.getInstance().getCurrentAppLock().verifyPinCode(attemptedPasscode)) {
				
				pinTitleView.setText(R.string.pin_label_text_new);
				// From here on, entries follow the set flow, so a change takes three entries in
				// all: the current PIN, the new PIN and its confirmation.
				type = MAConstants.ENABLE_PASSLOCK;
				previousType = MAConstants.CHANGE_PASSCODE;
			} else {
				errorCnt++;
				showPasswordError(errorCnt);
				if(errorCnt >= MAX_ERROR_COUNT){
					removeAllAccounts();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("passlock", pin.getText().toString());
		savedInstanceState.putInt("type", type);
		savedInstanceState.putInt("previousType", previousType);
		savedInstanceState.putString("unverifiedPasscode", unverifiedPasscode);
		savedInstanceState.putString("title", pinTitleView.getText().toString());
		savedInstanceState.putInt("errorCount", errorCnt);
		// The flag is written only while the dialog is showing; otherwise onCreate reads it as
		// false.
		if(errorDialog != null && errorDialog.isShowing())savedInstanceState.putBoolean("errorDialgShowing", true);
		super.onSaveInstanceState(savedInstanceState);
	}

}
