/*
 * Shows a purge dialog with an all-history option, a current-drill option and a checkbox for days
 * practiced. OK passes the three checked states to df.purgeHistory, and Cancel does nothing. The
 * df field has to be assigned before OK is pressed.
 */
package com.lantarel.dryfirepartimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

public class PurgeHistory
{
    private final Context _context;
  	DryFireTimer df;

    PurgeHistory(Context context) {
		this._context = context;
    }

    public void show(){
        View v = View.inflate(_context, R.layout.purge_history, null);

        RadioButton rbAll = v.findViewById(R.id.rbPurgeAllHistory);
        RadioButton rbDrill = v.findViewById(R.id.rbPurgeCurrentDrill);
        CheckBox cbDaysPracticed = v.findViewById(R.id.cbPurgeIncludeDaysPracticed);

        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(_context);  
        alertDialog1.setTitle("Purge History");    	
        alertDialog1.setIcon(R.drawable.ic_action_discard);    	
        alertDialog1.setView(v);
        alertDialog1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	// The states are read when OK is pressed, not when the dialog is built, so the
            	// user's last choices are the ones used.
            	df.purgeHistory (rbAll.isChecked(), rbDrill.isChecked(),cbDaysPracticed.isChecked());
            }});

	  alertDialog1.setNegativeButton("Cancel",
	              new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {}
              });	                   
              
	  	                        
          alertDialog1.show();
	}    
    
    
}
