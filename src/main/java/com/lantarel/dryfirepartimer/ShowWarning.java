/*
 * Shows a one-button dialog with a firearm-safety warning read from a raw text resource and turned
 * from HTML into plain text; alert keeps the created dialog.
 */
package com.lantarel.dryfirepartimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.core.text.HtmlCompat;

class ShowWarning {

    public AlertDialog alert = null;
    private Context _context;

    // constructor
    ShowWarning(Context context) {
        this._context = context;
    }

    public void show() {

        String warningText = Utils.readRawTextFile(_context, R.raw.warning);
        // toString drops the markup so the message shows as plain text.
        warningText = HtmlCompat.fromHtml(warningText, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();

        AlertDialog.Builder adb = new AlertDialog.Builder(_context);

        adb.setTitle(R.string.warning_firearm_safety);
        adb.setIcon(R.drawable.stop_sign);
        adb.setMessage(warningText);

        // The listener is empty; pressing the button only closes the dialog, as AlertDialog
        // buttons do by default.
        adb.setNeutralButton(R.string.warning_understood, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        alert = adb.create();
        alert.show();
    }
}
