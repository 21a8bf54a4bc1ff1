/*
 * Builds file and folder paths for stored shot strings and creates the year and month folders
 * under the app's external file path, showing an alert dialog on the timer activity when a folder
 * cannot be made. Paths read the year from characters 0–3 and the month from characters 5–6 of the
 * param string.
 */
package com.lantarel.dryfirepartimer.util;

import android.app.AlertDialog;

import com.lantarel.dryfirepartimer.DryFireApp;
import com.lantarel.dryfirepartimer.DryFireTimer;

import java.io.File;

public class Helpers {

    DryFireTimer dryFireTimer;

    public Helpers(DryFireTimer dryFireTimer) {
        this.dryFireTimer = dryFireTimer;
    }

    public void alert(String message) {
        // create an alert
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(dryFireTimer);
        // define the message to be displayed
        alertDialogBuilder.setMessage(message);
        // define the "OK" button
        alertDialogBuilder.setNeutralButton("OK", null);
        // create the dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // and launch the dialog
        alertDialog.show();
    }

    // constructs a file name where we are storing the ShotString data
    public String getShotStringFileName(String param) {
        // Removes dashes, colons and spaces from param and wraps it in an "ss" prefix and a ".csv"
        // suffix.
        String ss = "ss";
        ss += param.replace("-", "").replace(":", "").replace(" ", "");
        ss += ".csv";
        return ss;
    }

    public String getShotStringFullPath(String param, boolean fileExist) {
        if (param == null) {
            return "badfilename";
        }
        // When the file already exists, the path has a year folder only. A new file gets year and
        // month folders.
        if (fileExist) {
            return getShotStringFullPath(param);
        }
        return getLogFolder() + "/" +
                param.substring(0, 4) + "/" + param.substring(5, 7) + "/" + getShotStringFileName(param);
    }

    public String getShotStringFullPath(String param) {

        return getLogFolder() + "/" +
                param.substring(0, 4) + "/" + getShotStringFileName(param);
    }

    public String getSplitsFolder() {
        return DryFireApp.getExternalFilePath().getAbsolutePath();
    }

    public String getLogFolder() {
        return getSplitsFolder()+ File.separator + "ss";
    }

    /**
     * Creates log folder, year and month levels one at a time with mkdir, so each parent must
     * exist first. Returns the month folder, or null after an alert if any level fails. Indices
     * 2–6 and 6–8 skip a two-character prefix, so a name from getShotStringFileName yields the
     * stripped param's first four and next two characters.
     */
    public File createLogFolder (String param) {
        boolean b;
        File folder;
        File subFolder;
        File myLog = null;
        folder = new File(getLogFolder());
        b = true;
        if (!folder.exists()) {
            b = folder.mkdir();
        }
        if (!b) {
            myLog = null;
            alert("Failed to create folder timerdata/splits/ss.  Cannot save Splits Shot Strings.");
        } else {
            String ss;
            ss = param.substring(2, 6);
            subFolder = new File(getLogFolder() + "/" + ss);
            if (!subFolder.exists()) {
                b = subFolder.mkdir();
            }

            if (!b) {
                myLog = null;
                alert("Failed to create folder timerdata/splits/ss/yr.  Cannot save Splits Shot Strings.");
            } else {
                String month = param.substring(6, 8);
                subFolder = new File(getLogFolder() + "/" + ss + "/" + month);
                // Resets the flag so that an existing month folder counts as success.
                b = true;
                if (!subFolder.exists()) {
                    b = subFolder.mkdir();
                }
                if (!b) {
                    myLog = null;
                    alert("Failed to create folder timerdata/splits/ss/yr/mo.  Cannot save Splits Shot Strings.");
                } else {
                    myLog = subFolder;
                }
            }
        }
        return myLog;
    }

}
