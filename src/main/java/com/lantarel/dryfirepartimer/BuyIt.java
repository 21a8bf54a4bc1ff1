/*
 * Shows a purchase prompt whose buttons depend on whether df has been set. With df null the dialog
 * only offers a dismissing "Not now"; with df set, "Yes" calls df.upgradeApp() and "Maybe later"
 * dismisses, so callers must assign df before show() to allow a purchase.
 */
package com.lantarel.dryfirepartimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class BuyIt
{
    /**
     * Optional owner; it stays null unless a caller assigns it, and its presence decides which
     * buttons show() adds.
     */
    DryFireTimer df=null;
    private final Context _context;

    BuyIt(Context context) {
		this._context = context;
    }
    
    public void show(){
        View v = View.inflate(_context, R.layout.buy_it, null);
  	  
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
        alertDialog.setTitle("Purchase Request");
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setView(v);
         
        // This unbraced if covers only the single setPositiveButton statement that follows; the
        // else block holds both buttons of the purchase variant.
        if (df==null)
        alertDialog.setPositiveButton("Not now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        else{
            alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    df.upgradeApp();
                }
            });
            
            alertDialog.setNegativeButton("Maybe later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
     
        }
  	   
        alertDialog.show();
        
    } 
    
}
