/*
 * Asks for the app PIN on the inherited keypad and finishes with RESULT_OK on a match. Wrong
 * entries are counted and shown, and at MAX_ERROR_COUNT they call removeAllAccounts. The typed
 * digits, the count and the error dialog state survive recreation through onSaveInstanceState and
 * onCreate.
 */
package com.raltarex.mobileaccessforandroid.pincode;

import android.content.Intent;
import android.os.Bundle;

/**
 * Asks for the PIN code to unlock the app.
 */
public class PincodeUnlockActivity extends AbstractPincodeKeyboardActivity {
    
    private int errorCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null){
			String pin2 = savedInstanceState.getString("passlock");
			pin.setText(pin2);
			errorCount = savedInstanceState.getInt("errorCount");
			if(pin2 != null && pin2.length() > 0){
				int count = pin.getText().length();
				for (int i=0; i<count; ++i)
					setPinSet(i);
			}
			// A restored count above zero shows its error message again.
			if(errorCount > 0){
				showPasswordError(errorCount);
			}
			if(savedInstanceState.getBoolean("errorDialgShowing")){
				showError();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// keep the app locked and go to the home screen
		PinCodeManager.getInstance().getCurrentAppLock().forcePinCodeLock();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onPinLockInserted() {
		String attemptedPasscode = pin.getText().toString();
		if (PinCodeManager.getInstance().getCurrentAppLock().verifyPinCode(attemptedPasscode)) {
			setResult(RESULT_OK);
			errorCount = 0;
			finish();
		} else {
			errorCount++;
			showPasswordError(errorCount);
			if(errorCount >= MAX_ERROR_COUNT){
				removeAllAccounts();
			}
			// Only a wrong entry clears the keypad; a right one finishes the screen.
			reset();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("passlock", pin.getText().toString());
		savedInstanceState.putInt("errorCount", errorCount);
		if(errorDialog != null && errorDialog.isShowing())savedInstanceState.putBoolean("errorDialgShowing", true);
		super.onSaveInstanceState(savedInstanceState);
	}

}
