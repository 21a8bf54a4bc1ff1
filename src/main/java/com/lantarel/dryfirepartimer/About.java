/*
 * Builds and shows the About dialog: HTML text read from raw resources, buttons for support email,
 * store rating and a Facebook page, and a hidden tap counter on the legal text. All state is read
 * from or written to the owning DryFireTimer, so its version name, order ID and trial fields must
 * be ready before show() is called. Each button launches an external activity, and failures are
 * handled where they can occur.
 */
package com.lantarel.dryfirepartimer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.Calendar;

@SuppressWarnings("deprecation")
public class About
{
    /**
     * Owning activity; it serves as the inflation context and as the holder of the trial and order
     * fields this dialog reads and changes.
     */
    DryFireTimer dryFireTimer;

    public About(DryFireTimer dryFireTimer) {
        this.dryFireTimer = dryFireTimer;
    }

    public void show() {
        View v1 = View.inflate(dryFireTimer, R.layout.about, null);

        TextView tv1=v1.findViewById(R.id.about_info);
        // A null read becomes an empty string so that the concatenations below and the HTML parse
        // never see null.
        String s1 = Utils.readRawTextFile(dryFireTimer, R.raw.about);
        if (s1 == null) {
            s1 = "";
        }
        String sVer = dryFireTimer.getVersionName();
        if (!sVer.isEmpty()) {
            // The version is put in front with no separator, so with version 2.1 and raw text
            // "<br>Text" the result begins "Version 2.1<br>Text".
            s1 = "Version " + sVer + s1;
        }
        if (dryFireTimer.order_id != null && !dryFireTimer.order_id.isEmpty()) {
            s1 = s1 + " Order ID: " + dryFireTimer.order_id;
        }
        tv1.setText(HtmlCompat.fromHtml(s1, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // LinkMovementMethod makes anchor tags in the parsed HTML clickable.
        tv1.setMovementMethod(LinkMovementMethod.getInstance());

        TextView legal =v1.findViewById(R.id.about_legal);
        s1 = Utils.readRawTextFile(dryFireTimer, R.raw.about_legal);
        if (s1 == null) {
            s1 = "";
        }
        legal.setText(HtmlCompat.fromHtml(s1, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Repeated taps on the legal text restart an expired trial
        legal.setOnClickListener(view -> {
            // Taps only count while the trial is over; once it has been reset, later taps change
            // nothing.
            if (dryFireTimer.isTrialPeriodOver) {
                dryFireTimer.overrideCount++;
                // The seventh counted tap (count 7 > 6) moves the trial start back 28 days from
                // now, then recalculates the remaining days from that start.
                if (dryFireTimer.overrideCount > 6) {
                    Calendar trialDateStart = Calendar.getInstance();
                    trialDateStart.add(Calendar.DAY_OF_MONTH, -28);
                    dryFireTimer.trialDateStart = trialDateStart.getTimeInMillis();
                    dryFireTimer.isTrialPeriodOver = false;
                    dryFireTimer._calcTrialDays();
                }
            }
        });
        
        Button btEMAIL=v1.findViewById(R.id.btEMAIL);
        btEMAIL.setOnClickListener(view -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Dry Fire Par Time Tracker");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Enter your email");
            // The chooser has an empty title and lets the user pick any app that handles
            // ACTION_SEND with text/plain.
            dryFireTimer.startActivity(Intent.createChooser(emailIntent, ""));
        });
        
        Button btRateMe=v1.findViewById(R.id.btRateThis);
        btRateMe.setOnClickListener(view -> {
            Uri uri = Uri.parse("market://details?id=" + dryFireTimer.getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {dryFireTimer.startActivity(goToMarket);} catch (
                    ActivityNotFoundException ignore) {
                Utils.alert("Couldn't launch the market. Please rate later.", dryFireTimer);}
        });
        
        Button btFB=v1.findViewById(R.id.btFB);
        btFB.setOnClickListener(view -> {
            Uri uri = Uri.parse("https://www.facebook.com/examplepage/");
            Intent goToURL = new Intent(Intent.ACTION_VIEW, uri);
            try {dryFireTimer.startActivity(goToURL);} catch (
                    ActivityNotFoundException ignore) {
                Utils.alert("Couldn't launch Facebook. Please rate later.", dryFireTimer);}
        });
        
        AlertDialog.Builder builder1 = new AlertDialog.Builder(dryFireTimer);
        builder1.setTitle("About Dry Fire Par Timer");    	
        builder1.setIcon(R.drawable.ic_launcher);    	
        builder1.setView(v1);    	
        // The OK listener is empty because a dialog button dismisses the dialog by itself.
        builder1.setPositiveButton("OK",
                (dialog, id) -> { });    	
        builder1.show();    	
    }
        
}
