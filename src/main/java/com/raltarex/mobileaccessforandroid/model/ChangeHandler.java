/*
 * Callback that Device.notifyChange runs for each registered handler.
 */
package com.raltarex.mobileaccessforandroid.model;

public interface ChangeHandler {
	
	public void onChange();
}
