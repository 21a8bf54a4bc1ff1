/*
 * Shows a Help dialog that loads three raw HTML resources (field help, menu help and what's new)
 * into three text views of one inflated layout. The OK button only closes the dialog.
 */
package com.lantarel.dryfirepartimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.util.Objects;

@SuppressWarnings("deprecation")
public class Help
{
    private final Context _context;
    public Help(Context context) {
		this._context = context;
    }

public void show(){
        View v = View.inflate(_context, R.layout.help, null);    	  
        TextView txt=v.findViewById(R.id.help_fields);
        // The result of readRawTextFile goes into fromHtml directly here and on the menu help
        // line.
        txt.setText(HtmlCompat.fromHtml(Utils.readRawTextFile(_context, R.raw.help_fields), HtmlCompat.FROM_HTML_MODE_LEGACY));

        txt=v.findViewById(R.id.help_menu);
        txt.setText(HtmlCompat.fromHtml(Utils.readRawTextFile(_context, R.raw.help_menu), HtmlCompat.FROM_HTML_MODE_LEGACY));

        txt=v.findViewById(R.id.help_retire);
        // requireNonNull throws NullPointerException if the what's-new resource reads as null,
        // instead of passing null on to fromHtml.
        txt.setText(HtmlCompat.fromHtml(Objects.requireNonNull(Utils.readRawTextFile(_context, R.raw.whats_new)), HtmlCompat.FROM_HTML_MODE_LEGACY));
  	      
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
        alertDialog.setTitle("Help");
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setView(v);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialog.show();
    }
}
