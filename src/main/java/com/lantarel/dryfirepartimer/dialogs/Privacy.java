/*
 * Shows the privacy statement in a dialog. It loads HTML from a raw resource into a text view with
 * clickable links, and adds two buttons: one opens an email app chooser with a prefilled
 * recipient, subject and text, and the other opens a website in a viewer app. OK simply dismisses
 * the dialog.
 */
package com.lantarel.dryfirepartimer.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.lantarel.dryfirepartimer.DryFireTimer;
import com.lantarel.dryfirepartimer.R;
import com.lantarel.dryfirepartimer.Utils;

public class Privacy {
    DryFireTimer dryFireTimer;

    public Privacy(DryFireTimer dryFireTimer) {
        this.dryFireTimer = dryFireTimer;
    }

    public void show() {
        View vwPrivacy = View.inflate(dryFireTimer, R.layout.privacy, null);

        TextView tvPrivacy = vwPrivacy.findViewById(R.id.privacy_statement);
        String htmlText = Utils.readRawTextFile(dryFireTimer, R.raw.privacy);
        // A null from readRawTextFile becomes an empty string, so fromHtml always gets text.
        htmlText = (htmlText == null) ? "" : htmlText;
        tvPrivacy.setText(HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Without this movement method, links in the HTML would show but not respond to taps.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        Button btEMAIL = vwPrivacy.findViewById(R.id.btEMAIL);
        btEMAIL.setOnClickListener(v -> {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@developer-site.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Dry Fire Par Time Tracker");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Enter your email");
            // The chooser lists every app that accepts a plain-text send.
            dryFireTimer.startActivity(Intent.createChooser(emailIntent, ""));
        });

        Button btFB = vwPrivacy.findViewById(R.id.btFB);
        btFB.setOnClickListener(v -> {
            // Goto website.
            Uri uri = Uri.parse("https://www.developer-site.example/");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                // With no app able to view the link, startActivity throws
                // ActivityNotFoundException, and the catch below reports it in an alert instead.
                dryFireTimer.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No activity can handle the intent.
                Utils.alert("Couldn't launch Website.", dryFireTimer);
            }
        });

        var alb = new AlertDialog.Builder(dryFireTimer);
        alb.setTitle("DryFire Privacy Statement");
        alb.setIcon(R.drawable.ic_launcher);
        alb.setView(vwPrivacy);
        // The empty listener still closes the dialog, since AlertDialog buttons dismiss by
        // default.
        alb.setPositiveButton("OK", (d, w) -> {
        });
        alb.show();
    }
}
