/*
 * Shows the practice time elapsed since df.lSessionStartMilliseconds as hh:mm:ss, and the Reset
 * button moves that start point to the current session time. The df field has to be assigned
 * before show(), because the elapsed time is computed from it at once.
 */
package com.lantarel.dryfirepartimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PracticeTime
{
    DryFireTimer df;
    private final Context _context;

    PracticeTime(Context context) {
        this._context = context;
    }

    public void show(){
        View v = View.inflate(_context, R.layout.practice_time, null);
        Long lElapsedHrs, lElapsedMin, lElapsedSec;
        // Milliseconds become whole seconds by integer division, so 3725400 ms gives 3725 s.
        long lSessionSeconds = (df.getSessionTime() - df.lSessionStartMilliseconds)/1000L ;
        lElapsedHrs = lSessionSeconds/3600L;
        // With 3725 s: hours = 1 and 125 s remain, then minutes = 2 and seconds = 5, which shows
        // as "01:02:05".
        lSessionSeconds = lSessionSeconds - lElapsedHrs*3600;
        // A start time later than the session time gives negative seconds, which are clamped to
        // zero here and for seconds below.
        if (lSessionSeconds<0) lSessionSeconds=0L;
        lElapsedMin = lSessionSeconds/60L;
        lElapsedSec=lSessionSeconds-lElapsedMin*60L;
        if (lElapsedSec<0L) lElapsedSec=0L;

        TextView tv1 = v.findViewById(R.id.txtDurationMinutes);
        // More than three whole hours shows a fixed string instead of the clock text.
        if (lElapsedHrs > 3L)
            tv1.setText(R.string.over_3_hours);
        else
            tv1.setText(String.format("%02d", lElapsedHrs) + ":" + String.format("%02d", lElapsedMin) + ":" + String.format("%02d", lElapsedSec));

        Button btReset = v.findViewById(R.id.btReset);
        btReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reset stores the current session time as the new start, so the next opening
                // measures from this moment; the label is set to the zero string at once.
                df.lSessionStartMilliseconds = df.getSessionTime();//Read in milliseconds
                tv1.setText(R.string.zero_minutes);
            }

        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
        alertDialog.setTitle("Elapsed Practice Time");
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setView(v);
        alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }
}
