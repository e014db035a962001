/*
 * Builds a platform alert dialog from values packed into the fragment's arguments by the static
 * factories, and routes its button clicks to an AlertDialogListener. Because every value lives in
 * the argument bundle, onCreateDialog can rebuild the dialog from it alone. There the listener is
 * resolved from a target fragment, found by tag or id, with the hosting activity as the fallback.
 * Each click passes the caller's dialogId, so one listener can tell several dialogs apart.
 */
package com.raltarex.mobileaccessforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog before either button can be clicked; both click handlers read it.
     */
    AlertDialogListener listener;


    /**
     * The first argument is stored under "frag_id" to locate the target fragment, while stringId
     * becomes the title resource; posButton is always used, negButton only when above zero.
     */
    public static AlertDialogFragment newInstance(int titleId, String tag, int dialogId, int iconId, int stringId, String msg, int posButton, int negButton) {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("frag_id", titleId);
        bundle.putString("frag_tag", tag);
        bundle.putInt("title", stringId);
        bundle.putInt("dialog_id", dialogId);
        bundle.putInt("icon", iconId);
        bundle.putString("message", msg);
        bundle.putInt("positive_button", posButton);
        bundle.putInt("negative_button", negButton);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Passes an empty tag, so onCreateDialog looks the target fragment up by id instead.
     */
    public static AlertDialogFragment newInstance(int titleId, int dialogId, int iconId, int stringId, String msg, int posButton, int negButton) {
        return newInstance(titleId, "", dialogId, iconId, stringId, msg, posButton, negButton);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Bundle bundle = getArguments();
        int fragmentId = bundle.getInt("frag_id");
        int title_id = bundle.getInt("title");
        final int dialogId = bundle.getInt("dialog_id");
        String message = bundle.getString("message");
        int positive_button = bundle.getInt("positive_button");
        int negative_button = bundle.getInt("negative_button");
        int iconId = bundle.getInt("icon");
        String tag = bundle.getString("frag_tag");

        Fragment targetFragment;
        // A non-empty tag takes priority over the fragment id.
        if (!TextUtils.isEmpty(tag)) {
            targetFragment = getActivity().getFragmentManager().findFragmentByTag(tag);
        } else {
            targetFragment = getActivity().getFragmentManager().findFragmentById(
                    fragmentId);
        }

        // When no fragment matches, the activity must implement AlertDialogListener, otherwise
        // this cast throws ClassCastException.
        if (targetFragment != null) {
            listener = (AlertDialogListener) targetFragment;
        } else {
            listener = (AlertDialogListener) getActivity();
        }


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(positive_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        listener.onPositiveClick(AlertDialogFragment.this, dialogId);
                    }
                });
        // A resource id of zero or less means "leave out", so a dialog built with negButton 0
        // shows only the positive button; the title and icon follow the same rule.
        if (negative_button > 0) {
            alertDialogBuilder.setNegativeButton(negative_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    listener.onNegativeClick(AlertDialogFragment.this, dialogId);
                }
            });
        }
        if (title_id > 0)
            alertDialogBuilder.setTitle(title_id);

        if (iconId > 0)
            alertDialogBuilder.setIcon(iconId);


        return alertDialogBuilder.create();
    }

}
