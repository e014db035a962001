/*
 * Builds an OK / Cancel alert from string resources. Subclasses supply onOkClicked, which receives
 * the constructor's value when OK is tapped, while Cancel has no listener.
 */
package com.raltarex.mobileaccessforandroid.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.raltarex.mobileaccessforandroid.R;

/**
 * OK / Cancel prompt that hands its value to onOkClicked when OK is tapped.
 */
public abstract class PopUpPrompt extends AlertDialog.Builder {

    public PopUpPrompt(Context context, int titleId, int messageId, final String value) {
        super(context);
        setTitle(titleId);
        setMessage(messageId);
        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The boolean onOkClicked returns is ignored; the alert's button closes the dialog
                // after the click in either case.
                onOkClicked(value);
            }
        });
        setNegativeButton(R.string.cancel, null);
    }

    public abstract boolean onOkClicked(String value);
}
