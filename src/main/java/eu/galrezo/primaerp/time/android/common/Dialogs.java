/*
 * Builds a non-cancelable alert with the app name as title, the given message and one OK button;
 * show() creates the AlertDialog from the builder and displays it.
 */
package eu.galrezo.primaerp.time.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import eu.galrezo.primaerp.time.android.R;

public class Dialogs {
    /**
     * Null until show() runs; the OK listener dismisses whichever dialog show() created last.
     */
    public AlertDialog alertDialog;
    public AlertDialog.Builder alertDialogBuilder;

    public Dialogs(Context context, String message) {
        alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getString(R.string.app_name));
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        alertDialog.dismiss();
                    }
                });
    }

    public void show() {
        // A new dialog is created on every call, replacing the previous reference.
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
