package com.raltarex.mobileaccessforandroid.pincode;

/**
 * Interface to catch the PinCodeKeyboard events
 *
 * @see PincodeUnlockActivity
 */
public interface PinWatcher {
    /**
     * Receives the PIN string that was entered.
     */
    public void onPinDone(String pin);
}
