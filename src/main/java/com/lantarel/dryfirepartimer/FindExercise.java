/*
 * Shows a list of exercises from df.curExercises and, when one is tapped, makes it the current
 * exercise on df. The cursor must have "event_name" and "_id" columns, which the adapter maps to
 * two text views in each row. The tapped row's ID is read back from its text view, and
 * df.findExercise decides whether that ID or the first row's ID is used. The dialog is kept in a
 * field so the listener and forceClose() can dismiss it.
 */
package com.lantarel.dryfirepartimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class FindExercise{
      	private final Context _context;
      	DryFireTimer df;
        /**
         * Assigned in show(); it stays null until then, which is why forceClose() checks it.
         */
        public AlertDialog alert;
    FindExercise(Context context) {
		this._context = context;
    }

    public void show(){
        View v = View.inflate(_context, R.layout.find_exercise, null);

        AlertDialog.Builder alertDialogFind = new AlertDialog.Builder(_context);
        alertDialogFind.setTitle("Select an Exercise");
        alertDialogFind.setIcon(R.drawable.ic_launcher);
        alertDialogFind.setView(v);

        final   ListView lv2=v.findViewById(R.id.llExercises);
        String[] from = { "event_name", "_id"};
        int[] to = { R.id.tvListExerciseName, R.id.tvListExerciseID};

        // SimpleCursorAdapter requires an "_id" column; flag 0 turns off automatic requery.
        SimpleCursorAdapter LExercises = new SimpleCursorAdapter(_context, R.layout.llexercises, df.curExercises, from, to, 0);
        lv2.setAdapter(LExercises);

    	alertDialogFind.setNeutralButton("Cancel",
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface arg0, int arg1) {
    			}
    		});

        // The dialog is created before the listener is attached, so alert is already set when a
        // tap calls dismiss().
        alert=alertDialogFind.create();
        lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View root, int position, long id) {
                TextView v1 = root.findViewById(R.id.tvListExerciseName);
                TextView v2 = root.findViewById(R.id.tvListExerciseID);
              	// The ID is parsed from the displayed text, so that view has to keep showing the
              	// plain numeric _id.
              	df.idExercise = Long.parseLong(v2.getText().toString());
                if (!df.findExercise(df.idExercise)){
                    // If the lookup fails, the cursor moves to its first row and that row's _id is
                    // used.
                    df.curExercises.moveToFirst();
                    df.idExercise=df.curExercises.getLong(df.curExercises.getColumnIndex("_id"));
                }
              	// bindRowToViews runs after idExercise has its final value, so the main screen
              	// shows the chosen or fallback exercise.
              	df.bindRowToViews();
              	alert.dismiss();
            }
        });

        alert.show();
    }
    
    void forceClose(){
    	if (alert!=null) alert.dismiss();
    }
}
