/*
 * Shows the export dialog, whose instructions are HTML from a raw resource; pressing Export calls
 * df.fileAccess.exportTables(). The df field has to be assigned before the button is pressed.
 * writeCursor2Text turns a Cursor into a comma-separated file: a header row of quoted column
 * names, then one line per row.
 */
package com.lantarel.dryfirepartimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class Export
{
  	private final Context _context;
  	DryFireTimer df;
    
    public Export(Context context) {
		this._context = context;
    }

    public void show(){
        View v = View.inflate(_context, R.layout.export, null);
        TextView txt=v.findViewById(R.id.export_instructions);
        String sMsg =Utils.readRawTextFile(_context, R.raw.export_instructions);
        // The instructions text goes into fromHtml with no null check.
        txt.setText(HtmlCompat.fromHtml(sMsg, HtmlCompat.FROM_HTML_MODE_LEGACY));
  	      
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
        alertDialog.setTitle("Export Dry Fire Tables");
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setView(v);
        alertDialog.setPositiveButton("Export", new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int which) {
                    df.fileAccess.exportTables();
            }
        });

        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

        }
        });

        alertDialog.show();
    }


    /**
     * Returns true only when the whole file was written and closed; any exception while opening or
     * writing gives false.
     */
    private Boolean writeCursor2Text(Cursor oc, String filespec){
        StringBuilder sb = new StringBuilder();

        Boolean bRet = false;
        for (int colidx = 0; colidx < oc.getColumnCount(); colidx++) {
            // A comma goes before each name except the first, so columns a and b give the header
            // "a","b".
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("\"");
            sb.append(oc.getColumnName(colidx));
            sb.append("\"");
        }
        sb.append("\n");

        File aNewFile;
        FileWriter aNewOut;
        try {

            aNewFile = new File(filespec);
            aNewOut = new FileWriter(aNewFile);
            BufferedWriter aNewOutStream = new BufferedWriter(aNewOut);

            aNewOutStream.write(sb.toString());
            // An empty cursor still produces a file with just the header line.
            if (oc.getCount() > 0) {
                oc.moveToFirst();
                StringBuilder dsv;
                do {
                    dsv = new StringBuilder();
                    for (int colidx = 0; colidx < oc.getColumnCount(); colidx++) {
                        if (dsv.length() > 0) dsv.append(",");
                        String value;
                        value = oc.getString(colidx);
                        // A null column value writes no text for that field.
                        if (value == null) continue;
                        if (Utils.isNumeric(value)) {
                            // Numeric values are written unquoted with comma separators removed,
                            // so a value that Utils.isNumeric accepts, such as 1,234, is written
                            // as 1234 and does not break the column layout.
                            dsv.append(value.replace(",", ""));
                        }
                        else {
                            dsv.append("\"");
                            // Text values are quoted, and newlines become spaces so that each
                            // record stays on one line.
                            dsv.append(value.replace("\n", " "));
                            dsv.append("\"");
                        }
                    }
                    aNewOutStream.write(dsv.append("\n").toString());
                } while (oc.moveToNext());
            }
            aNewOutStream.close();
            bRet = true;
        } catch (Exception e1) {
            // a failed write is reported through the false result
        }
        return bRet;
    }
}
