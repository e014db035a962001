/*
 * Holds shared constants: action result codes, intent keys that name app screens, a relative
 * devices page path, tags and codes for registering or replacing an account, and the modes of the
 * passcode screen.
 */
package com.raltarex.mobileaccessforandroid.utils;

public class MAConstants {
	
	// Constants
	public static final int ACTION_FAILED = 0;
	public static final int ACTION_SUCCEEDED = 1;
	public static final int ACTION_CANCELED = 2;
	/**
	 * Used as the request code when the passcode screen is started for a result, so the caller can
	 * match the reply.
	 */
	public static final int ACTION_DO_SET_PASSLOCK = 8;
	 
	public static final String EMPTY_STRING = "";
	
	public static final String SETCHANGE_PIN_KEY = "com.raltarex.mobileaccessforandroid.SetChangePin";
	
	public static final String MANAGE_PIN_KEY = "com.raltarex.mobileaccessforandroid.ManagePin";
	
	public static final String ABOUT_KEY = "com.raltarex.mobileaccessforandroid.About";
	
	public static final String CLEAR_PIN_KEY = "com.raltarex.mobileaccessforandroid.ClearPin";
	
	public static final String LOG_KEY = "com.raltarex.mobileaccessforandroid.Log";
	
	public static final String MANAGE_DEVICES_KEY = "com.raltarex.mobileaccessforandroid.ManageDevices";
	
	public static final String MANAGE_ACCOUNTS_KEY = "com.raltarex.mobileaccessforandroid.ManageAccounts";
	
	public static final String SETTINGS = "com.raltarex.mobileaccessforandroid.settings.SettingsActivity";
	
	
	public static final String DEVICES_URL = "/appliance/Devices.html";

	public static final String REGISTER_ACCOUNT_TAG = "RegisterAccountTag";
	public static final String REPLACE_ACCOUNT_TAG = "ReplaceAccountTag";
	
	/**
	 * These codes pair with the tag strings above. Like the passlock modes below, they start at
	 * zero, so the same number means different things depending on where it is read.
	 */
	public static final int REGISTER_ACCOUNT = 0;
	public static final int REPLACE_ACCOUNT = 1;
	
	public static final int ENABLE_PASSLOCK = 0;
	public static final int DISABLE_PASSLOCK = 1;
	public static final int CHANGE_PASSCODE = 2;
}
