/*
 * Shows a non-cancelable, untitled progress dialog with the in-progress message and tracks whether
 * it is showing. show and dismiss set the shown flag after calling the superclass, and isShown
 * reports it.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.raltarex.mobileaccessforandroid.R;

public class SpinnerDialogFragment extends DialogFragment {
	
	private boolean shown = false;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    ProgressDialog p = new ProgressDialog(getActivity());
	    setStyle(STYLE_NO_TITLE, getTheme());
	    p.setMessage(getResources().getString(R.string.inprogress));
	    p.setCancelable(false);
	    return p;
	}
	
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
		shown = true;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		shown = false;
	}
	
	public boolean isShown() {
		return shown;
	}	
	
}
