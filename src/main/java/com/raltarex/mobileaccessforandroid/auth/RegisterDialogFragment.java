/*
 * Shows a single-line text-entry alert dialog for an account name and reports button clicks to a
 * listener. The entered text and a validity flag are handed back through the fragment's own
 * arguments. newInstance packs the dialog settings into a Bundle, and onCreateDialog reads them
 * back to build the dialog. The listener is the fragment found by tag (or by id when the tag is
 * empty), otherwise the hosting activity. OK starts disabled when no account name was preset, and
 * a text watcher keeps it enabled only while the field holds text. Inside onPositiveClick,
 * listeners read "accountName" and "validUrl" from getArguments().
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import com.raltarex.mobileaccessforandroid.AlertDialogFragment;
import com.raltarex.mobileaccessforandroid.AlertDialogListener;
import com.raltarex.mobileaccessforandroid.R;
import com.raltarex.mobileaccessforandroid.utils.Utils;

public class RegisterDialogFragment extends AlertDialogFragment {

	/**
	 * Created again in each onCreateDialog call; the positive-button handler reads its text at
	 * click time.
	 */
	private EditText input;
	/**
	 * Buttons exist only once the dialog is shown, so this stays null until onShow runs, and the
	 * text watcher checks for null.
	 */
	private Button okButton;
	
	// Use this instance of the interface to deliver action events
	AlertDialogListener listener;

	/**
	 * Title, icon and button values are resource ids. Each value goes under a fixed key that
	 * onCreateDialog reads back; "accountName" and "overwrite" are not set here and read back as
	 * null and false.
	 */
	public static RegisterDialogFragment newInstance(int frag_id, String frag_tag, int dialog_id, int icon, int title, String message, int positive, int negative) {
		final RegisterDialogFragment frag = new RegisterDialogFragment();
		Bundle args = new Bundle();
		args.putInt("frag_id", frag_id);
		args.putString("frag_tag", frag_tag);
		args.putInt("title", title);
		args.putInt("dialog_id", dialog_id);
		args.putInt("icon", icon);
		args.putString("message", message);
		args.putInt("positive_button", positive);
		args.putInt("negative_button", negative);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * An empty tag makes onCreateDialog look up the listener fragment by frag_id instead of by
	 * tag.
	 */
	public static RegisterDialogFragment newInstance(int frag_id, int dialog_id, int icon, int title, String message, int positive, int negative) {
		return newInstance(frag_id, "", dialog_id, icon, title, message, positive, negative);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int frag_id = args.getInt("frag_id");
		int title = args.getInt("title");
		final int dialog_id = args.getInt("dialog_id");
		String message = args.getString("message");
		int positive = args.getInt("positive_button");
		int negative = args.getInt("negative_button");
		int icon = args.getInt("icon");
		String frag_tag = args.getString("frag_tag");
		// Written by an OK click into these same arguments; it prefills the field and decides
		// whether OK starts enabled.
		final String accountName = args.getString("accountName");
		boolean overwrite = args.getBoolean("overwrite", false);
		
		Fragment frag = null; 
		
		// A non-empty tag takes precedence over frag_id, e.g. tag "" with frag_id 5 resolves
		// through findFragmentById(5).
		if (!TextUtils.isEmpty(frag_tag)) {
			frag = getActivity().getFragmentManager().findFragmentByTag(frag_tag);
		} else {
			frag = getActivity().getFragmentManager().findFragmentById(frag_id);
		}

		// The fragment found, or else the activity, must implement AlertDialogListener, or the
		// cast throws ClassCastException.
		if (frag != null) {
			listener = (AlertDialogListener) frag;			
		} else{
			listener = (AlertDialogListener) getActivity();
		}	
		
		// Build an AlertDialog.Builder instance
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppCompatAlertDialogStyle).setPositiveButton(positive,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {                
						// Starts empty so a string, never null, is stored and validated.
						String s = "";
						if (input.getText() != null)
							s = input.getText().toString();
						// Results go into the fragment's arguments so the listener can read them
						// from the fragment passed to onPositiveClick.
						getArguments().putString("accountName", s);
						// validUrl only records the verdict of Utils.isDataValid; the listener
						// decides how to react to an invalid name.
						if (Utils.isDataValid(s)) {
							getArguments().putBoolean("validUrl", true);
						} else {
							getArguments().putBoolean("validUrl", false);							
						}
						listener.onPositiveClick(RegisterDialogFragment.this, dialog_id);
					}
				});
		
		// negative is optional
		if (negative > 0) {
			builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onNegativeClick(RegisterDialogFragment.this, dialog_id);
				}
			});
		}
		
		input = new EditText(getActivity());
		input.setSingleLine();
		// Requests a URI-oriented keyboard for the single-line field.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);		
		if (accountName != null && !accountName.isEmpty()) {
			input.setText(accountName);			
		}		
		builder.setView(input);
		builder.setTitle(title);
		builder.setMessage(message);
		
		final AlertDialog dialog = builder.create();
		// Taps outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);
		okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Fetched here because the button exists only after showing; the stored reference
				// is what the text watcher toggles.
				okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (accountName == null || accountName.isEmpty()) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}
			}
		});
		
		//Text change listener added to URL edit text fields to enable/disable OK button.
       if (input != null) {
           input.addTextChangedListener(new TextWatcher() {               
               @Override
               public void onTextChanged(CharSequence s, int start, int before, int count) {
                   // Any non-empty text enables OK, and deleting the last character disables it
                   // again.
                   if (!TextUtils.isEmpty(s)) {
                   	if (okButton != null)
                   		okButton.setEnabled(true);
                   } else {
                   	if (okButton != null)
                   		okButton.setEnabled(false);
                   }
               }
               
               @Override
               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               }
               
               @Override
               public void afterTextChanged(Editable s) {
               }
           });
       }
		return dialog;
	}
}
