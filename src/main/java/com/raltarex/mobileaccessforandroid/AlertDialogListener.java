/*
 * Callbacks from AlertDialogFragment's buttons, given the dialog and its caller-chosen id.
 */
package com.raltarex.mobileaccessforandroid;

import android.app.DialogFragment;

public interface AlertDialogListener {

    void onPositiveClick(DialogFragment dialog, int dialogId);
    void onNegativeClick(DialogFragment dialog, int dialogId);

}
