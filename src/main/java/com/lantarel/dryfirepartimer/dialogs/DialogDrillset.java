/*
 * Shows a dialog listing the rows of the drill_set table sorted by name. From it the user creates
 * a set, or picks one to edit, delete or hand to the activity as its current drill set. The
 * selection lives in idDrillset and nmDrillset, where -1 and null mean none; the three action
 * buttons other than New are enabled once a row is selected or preselected, and disabled when the
 * list is loaded or a set is deleted. curDrillset backs the list adapter: queryDB replaces it on
 * each load or refresh, and dismissing the dialog closes it.
 */
package com.lantarel.dryfirepartimer.dialogs;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.lantarel.dryfirepartimer.DryFireTimer;
import com.lantarel.dryfirepartimer.R;
import com.lantarel.dryfirepartimer.Utils;

public class DialogDrillset
{

	public AlertDialog alert = null;
	private boolean isResume;
	private long idDrillset;
	private String nmDrillset;
	private Cursor curDrillset;

	private View vwDrillset;
	private Button btDelete, btEdit, btDoIt;
	Button btNew;
	private ListView lvDrills;
	public DryFireTimer dryFireTimer;
	private SimpleCursorAdapter sca;
	/**
	 * Holds the row index of the selected set as found by refreshList, or the row count when the
	 * set is not found.
	 */
	int ptr;

	public DialogDrillset(DryFireTimer dryFireTimer, long idDrillset, String nmDrillset)
	{
		this.dryFireTimer = dryFireTimer;
		isResume = false;
		this.idDrillset = idDrillset;
		this.nmDrillset = nmDrillset;
	}
	
	public void show()
	{
		vwDrillset = View.inflate(dryFireTimer, R.layout.activity_drillset, null);
		
		// Order matters here. The view fields must be bound before listeners are set, and the
		// cursor must be loaded before positionListTo scans it.
		linkViews();
		setActions();
		loadDrillSets();
		positionListTo();

		AlertDialog.Builder builder = new AlertDialog.Builder(dryFireTimer);
		builder.setTitle("Drill Sets");
		builder.setIcon(R.drawable.ic_launcher);
		builder.setView(vwDrillset);
		
		// Dialog Events =============================================
		builder.setNeutralButton(R.string.dialog_close, (dialog, id) -> forceClose());
		// The cursor is closed however the dialog is dismissed, including through forceClose.
		builder.setOnDismissListener(dialog -> curDrillset.close());

		alert = builder.create();
		alert.show();
	}

	private void forceClose()
	{
		if (alert != null)
			alert.dismiss();
	}
	
	private void linkViews()
	{
		btNew = vwDrillset.findViewById(R.id.btNew);
		btEdit = vwDrillset.findViewById(R.id.btEdit);
		btDoIt = vwDrillset.findViewById(R.id.btDoIt);
		btDelete = vwDrillset.findViewById(R.id.btDelete);
		lvDrills = vwDrillset.findViewById(R.id.lvDrillSets);
	}

	private void setActions()
	{
		// A new set is inserted with default values and becomes the selection. The list is then
		// queried again so the set appears, and the editor opens on it.
		btNew.setOnClickListener(v -> {
            createDrillSet();
            refreshList();
            btDelete.setEnabled(true);
            btEdit.setEnabled(true);
            btDoIt.setEnabled(true);
            openEditDialog();
        });

		btEdit.setOnClickListener(v -> openEditDialog());

		btDoIt.setOnClickListener(v -> {
			// Hands the selected set to the activity and closes this dialog.
			dryFireTimer.setDrillset(nmDrillset, idDrillset);
			forceClose();
		});

		btDelete.setOnClickListener(v -> {
            AlertDialog.Builder b = new AlertDialog.Builder(dryFireTimer);
            b.setTitle("Drillset Delete Confirmation");
            b.setMessage("Delete Drillset: " + nmDrillset + " (" + idDrillset + ")?");
            b.setIcon(R.drawable.ic_action_discard);
            b.setPositiveButton("Yes", (dialog, id) -> {
                // Member rows are deleted first, then the set row. The id goes into each where
                // clause as a number.
                String delMbr = "id_drill_set=" + idDrillset;
                dryFireTimer.sqlHelper.getDbSQL().delete("drill_set_mbr", delMbr, null);

                String del = "_id=" + idDrillset;
                dryFireTimer.sqlHelper.getDbSQL().delete("drill_set", del, null);

                // If the deleted set was the activity's current one, the activity's selection is
                // cleared as well, so it does not point at a deleted row.
                if (idDrillset == dryFireTimer.idDrillset)
                {
                    dryFireTimer.idDrillset = -1;
                    dryFireTimer.drillsetName = null;
                }

                idDrillset = -1;
                nmDrillset = null;

                clearSelectedDrillset();

                loadDrillSets();
            });
            b.setNegativeButton("No", null);
            b.show();
        });

		lvDrills.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && isResume)
            {
                positionListTo();
                isResume = false;
            }
        });
	}

	private void openEditDialog()
	{
		// The editor gets the selected id through its field before it is shown.
		DialogDrillsetEdit dde = new DialogDrillsetEdit(dryFireTimer, this, dryFireTimer);
		dde.idDrillSet = idDrillset;
		dde.show();
	}

	public void loadDrillSets()
	{
		if (queryDB())
		{
			// A new adapter starts with no selected row, so the action buttons stay disabled until
			// a row is tapped.
			clearSelectedDrillset();

			String[] from = new String[] { "set_name", "_id" };
			int[] to = new int[] { R.id.tvListExerciseName, R.id.tvListExerciseID };
			sca = new SimpleCursorAdapter(dryFireTimer, R.layout.llexercises, curDrillset, from, to, 0);
			lvDrills.setAdapter(sca);

			lvDrills.setOnItemClickListener((parent, view, position, id) ->
            {
                // List positions match cursor positions one to one, so moving the cursor to the
                // tapped position reads that row's id and name.
                curDrillset.moveToPosition(position);
                idDrillset = curDrillset.getLong(curDrillset.getColumnIndexOrThrow("_id"));
                nmDrillset = curDrillset.getString(curDrillset.getColumnIndexOrThrow("set_name"));
                btDelete.setEnabled(true);
                btEdit.setEnabled(true);
                btDoIt.setEnabled(true);
            });
			sca.notifyDataSetChanged();
		}
		else
			Utils.alert(dryFireTimer.getString(R.string.no_drill_sets), dryFireTimer);
	}

	private void positionListTo()
	{
		// When nothing has been chosen in this dialog, the activity's current set is preselected.
		if (idDrillset < 0 && dryFireTimer.idDrillset > -1)
		{
			idDrillset = dryFireTimer.idDrillset;
			nmDrillset = dryFireTimer.drillsetName;
		}

		// Rows are scanned in order, with i tracking the cursor position. If id 7 is the third
		// row, row 2 is selected and highlighted and the buttons are enabled. An id that is not
		// found leaves the list unhighlighted and the buttons as they were.
		if (curDrillset.getCount() > 0 && idDrillset > -1)
		{
			curDrillset.moveToFirst();
			int i = 0;
			do
			{
				if (curDrillset.getLong(curDrillset.getColumnIndex("_id")) == idDrillset)
				{
					lvDrills.setSelection(i);
					lvDrills.setItemChecked(i, true);
					highlightDrillset(i);
					btDelete.setEnabled(true);
					btEdit.setEnabled(true);
					btDoIt.setEnabled(true);
					return;
				}
				i++;
			}
			while (curDrillset.moveToNext());
		}
	}

	private boolean queryDB()
	{
		// Names are sorted case-insensitively. Each call opens a new cursor and closes the last.
		if (curDrillset != null)
			curDrillset.close();
		curDrillset = dryFireTimer.sqlHelper.getDbSQL().rawQuery("select *  from drill_set order by set_name collate nocase asc", new String[0]);
		if (curDrillset.getCount() > 0)
			curDrillset.moveToFirst();
		return true;
	}

	private void createDrillSet()
	{
		ContentValues cv = new ContentValues();
		cv.put("set_name", dryFireTimer.getString(R.string.new_drill_set));
		cv.put("auto_start", "N");
		cv.put("delay_between_drill", 2.0);
		cv.put("random_sequence", "N");
		cv.put("use_voice", "N");
		// SQLiteDatabase.insert returns the new row id, or -1 on error, so a failed insert leaves
		// no selection.
		idDrillset = dryFireTimer.sqlHelper.getDbSQL().insert("drill_set", null, cv);
		if (idDrillset < 0)
		{
			Utils.alert(dryFireTimer.getString(R.string.drill_set_error_create), dryFireTimer);
		}
	}

	public void refreshList()
	{
		if (queryDB())
		{
			sca.changeCursor(curDrillset);
			sca.notifyDataSetChanged();
			if (idDrillset > -1)
			{
				ptr = 0;

				curDrillset.moveToFirst();
				// The do-while needs at least one row, which holds once the new set has been
				// inserted. If the id is not found, ptr ends equal to the row count, for example 3
				// for three rows, and highlightDrillset then skips setSelection.
				do
				{
					if (curDrillset.getLong(curDrillset.getColumnIndex("_id")) == idDrillset)
					{
						nmDrillset = curDrillset.getString(curDrillset.getColumnIndexOrThrow("set_name"));
						break;
					}
					ptr++;
				}
				while (curDrillset.moveToNext());

				highlightDrillset(ptr);
			}
		}
	}

    private void highlightDrillset(int position)
    {
        // Posting defers the work until the list's message queue reaches it. After the redraw and
        // the touch-focus request, the selection is set on the main thread after a further 400 ms.
        lvDrills.post(() ->
        {
            lvDrills.clearFocus();
            sca.notifyDataSetChanged();
            lvDrills.requestFocusFromTouch();
            if (position < curDrillset.getCount())
                new Handler(Looper.getMainLooper()).postDelayed(() -> lvDrills.setSelection(position), 400);
        });
    }

	private void clearSelectedDrillset()
	{
		btDelete.setEnabled(false);
		btDoIt.setEnabled(false);
		btEdit.setEnabled(false);
	}
}
