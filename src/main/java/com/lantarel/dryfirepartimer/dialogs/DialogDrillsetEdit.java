/*
 * Shows an edit dialog for the drill set whose id is in idDrillSet. show() loads the set's header
 * row into the name, delay and checkbox fields, and builds aDM from every drill, each marked as in
 * or out of the set. The up and down buttons move the row flagged isCurrent within aDM. Save
 * writes the header, stores the checked drills in their aDM order, and asks the parent dialog to
 * reload its list. queryDB_Hdr must run before fillHdr, because fillHdr reads the cursor it leaves
 * open.
 */
package com.lantarel.dryfirepartimer.dialogs;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lantarel.dryfirepartimer.DryFireApp;
import com.lantarel.dryfirepartimer.DryFireTimer;
import com.lantarel.dryfirepartimer.R;
import com.lantarel.dryfirepartimer.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class DialogDrillsetEdit {

	private final Context _context;
	private final DialogDrillset parent;
	private final DryFireTimer df;
	private View vwDrillsetEdit;
	/**
	 * Both the adapter and the reorder buttons use this one list, so moving an entry here changes
	 * the screen after notifyDataSetChanged, and the list order becomes each member's seq on save.
	 */
	private ArrayList<DrillMember> aDM;
	private AdapterDrillSetMbr adapterDM;

	private EditText etDrillsetName;
	private EditText etDrillsetDelay;
	private ImageButton btDrillSeqUp;
	private ImageButton btDrillSeqDown;
	private CheckBox cbDrillsetAutoStart;
	private CheckBox cbDrillsetRandomOrder;
	private ListView lvDrills;
	private Cursor curDrillset_Hdr;
	public DryFireApp app;
	/**
	 * Must be set before show(), since every query, the update and the delete are built from it.
	 */
	public long idDrillSet;
	public AlertDialog alert = null;

	public DialogDrillsetEdit(Context context, DialogDrillset parent, DryFireTimer df) {
		_context = context;
		this.parent = parent;
		this.df = df;
	}

	public void show() {

		vwDrillsetEdit = View.inflate(_context, R.layout.drill_set_edit, null);
		linkViews();

		setActions();

		// Each query runs even when the header is missing, so the checks that follow can look at
		// both results.
		boolean drillsetHdrFound = queryDB_Hdr();
		boolean drillsetMbrFound = queryDB_Mbr();
		fillHdr(drillsetHdrFound);
		// The header cursor stays open only while fillHdr reads it; it is closed here whether or
		// not a row was found.
		curDrillset_Hdr.close();
		// Built after queryDB_Mbr, because the adapter wraps the aDM list that the query creates.
		refreshListView();

		var alb = new AlertDialog.Builder(_context);
		alb.setTitle("Drill Set Edit");
		alb.setView(vwDrillsetEdit);
		// Close dismisses the dialog without writing anything.
		alb.setNeutralButton(R.string.dialog_close, (d, w) -> forceClose());

		// Save is offered only when the set exists and the member query succeeded, so a failed load
		// can't overwrite the stored membership or add members to a set that isn't there.
		if (drillsetHdrFound && drillsetMbrFound) {
			alb.setPositiveButton("Save",
					(d, w) -> {
						saveDrillsetInfo();
						forceClose();
						// Runs after the write, so the parent list reloads with the saved values.
						parent.refreshList();
					});
		}

		alert = alb.create();
		alert.show();

		if (!drillsetHdrFound || !drillsetMbrFound) {
			Utils.alert("Drill set does not exist.", df);
		} else if (aDM.isEmpty()) {
			Utils.alert("No drills to add to set", df);
		}
	}

	private void forceClose() {
		if (alert != null) {
			alert.dismiss();
		}
	}

	private void linkViews() {
		etDrillsetName = vwDrillsetEdit.findViewById(R.id.etDrillsetName);
		etDrillsetDelay = vwDrillsetEdit.findViewById(R.id.etDrillsetDelay);
		cbDrillsetAutoStart = vwDrillsetEdit.findViewById(R.id.cbDrillsetAutoStart);
		cbDrillsetRandomOrder = vwDrillsetEdit.findViewById(R.id.cbDrillsetRandomOrder);
		btDrillSeqUp = vwDrillsetEdit.findViewById(R.id.btDrillSeqUp);
		btDrillSeqDown = vwDrillsetEdit.findViewById(R.id.btDrillSeqDown);
		lvDrills = vwDrillsetEdit.findViewById(R.id.lvDrills);
	}

	private void setActions() {
		// Moves the first row flagged isCurrent up one slot. With no flagged row, callerIndex
		// stays 0 and nothing moves, the same as for the top row. If the new position is at or
		// above the first visible row, the list scrolls to centre it. Example: rows 10 to 19 are
		// visible and the row moves from 10 to 9; then scrollRow is 9 - (19-10)/2 = 5.
		btDrillSeqUp.setOnClickListener(view -> {
			int rowNum = 0;
			int callerIndex = 0;
			DrillMember callerDrillMember = null;
			for (DrillMember drillMember : aDM) {
				if (drillMember.isCurrent) {
					callerIndex = rowNum;
					callerDrillMember = drillMember;
					break;
				}
				rowNum++;
			}
			if (callerIndex > 0) {
				aDM.remove(callerIndex);
				callerIndex--;
				aDM.add(callerIndex, callerDrillMember);
				adapterDM.notifyDataSetChanged();
				if (lvDrills.getFirstVisiblePosition() >= callerIndex) {
					int scrollRow = callerIndex - (lvDrills.getLastVisiblePosition() - lvDrills.getFirstVisiblePosition()) / 2;
					if (scrollRow < 0) {
						scrollRow = 0;
					}
					lvDrills.setSelection(scrollRow);
				}
			}
		});
		// callerIndex starts at size(), so with no flagged row the check size() < size()-1 fails
		// and nothing moves, as for the last row. Example: rows 0 to 9 are visible and the row
		// moves from 9 to 10; then scrollRow is 10 - 9/2 = 6, which brings row 10 into view.
		btDrillSeqDown.setOnClickListener(view -> {
			int callerIndex = aDM.size();
			DrillMember callerDrillMember = null;
			for (int i = 0; i < aDM.size(); i++) {
				DrillMember drillMember = aDM.get(i);
				if (drillMember.isCurrent) {
					callerIndex = i;
					callerDrillMember = drillMember;
					break;
				}
			}
			if (callerIndex < aDM.size() - 1) {
				aDM.remove(callerIndex);
				callerIndex++;
				aDM.add(callerIndex, callerDrillMember);
				adapterDM.notifyDataSetChanged();
				if (lvDrills.getLastVisiblePosition() < callerIndex) {
					int scrollRow = callerIndex - (lvDrills.getLastVisiblePosition() - lvDrills.getFirstVisiblePosition()) / 2;
					if (scrollRow < 0) {
						scrollRow = 0;
					}
					lvDrills.setSelection(scrollRow);
				}
			}
		});
	}

	private void refreshListView() {
		adapterDM = new AdapterDrillSetMbr(_context, aDM);
		lvDrills.setAdapter(adapterDM);
	}

	private boolean queryDB_Mbr() {
		// The left join lists every drill. maj_seq puts set members (0) ahead of non-members (1).
		// Members then follow their stored seq, and non-members get min_seq 1000 and are sorted by
		// name, ignoring case.
		String sql = "select   event_name, a._id as a_col, b._id as b_col, seq, id_drill_set, " +
				"case when b._id is null then 1 else 0 end as maj_seq " +
				", case when seq is null then 1000 else seq end as min_seq  " +
				"from dry_fire_event a  " +
				"left outer join drill_set_mbr b  " +
				"on a._id = b.id_dry_fire_event_id and id_drill_set = " + this.idDrillSet + "  " +
				"order by maj_seq, min_seq, event_name collate nocase asc ";

		Cursor c = df.sqlHelper.getDbSQL().rawQuery(sql, new String[]{});

		aDM = new ArrayList<>();
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				DrillMember drillMember = new DrillMember();
				drillMember.setDrillName(c.getString(c.getColumnIndex("event_name")));
				// A drill counts as checked exactly when a membership row joined to it.
				if (c.isNull(c.getColumnIndex("b_col"))) {
					drillMember.setChecked(false);
				} else {
					drillMember.setChecked(true);
				}
				if (c.isNull(c.getColumnIndex("seq"))) {
					drillMember.setSeq(1000);
				} else {
					drillMember.setSeq(c.getInt(c.getColumnIndex("seq")));
				}
				if (c.isNull(c.getColumnIndex("a_col"))) {
					drillMember.setIdDrill(-1);
				} else {
					drillMember.setIdDrill(c.getInt(c.getColumnIndex("a_col")));
				}

				aDM.add(drillMember);
			}
		}
		c.close();
		// Returns true whenever the query completes, so in show() only the header lookup can mark
		// the set as missing.
		return true;
	}

	private boolean queryDB_Hdr() {
		String sql = "select *  " +
				"from drill_set a  " +
				"where _id = " + this.idDrillSet;

		curDrillset_Hdr = df.sqlHelper.getDbSQL().rawQuery(sql, new String[]{});
		// When no drill_set row has this _id, the cursor is left unpositioned and fillHdr takes
		// its disabled branch.
		if (curDrillset_Hdr.getCount() == 0) return false;
		curDrillset_Hdr.moveToFirst();
		return true;
	}

	/**
	 * Null columns fall back to defaults. Flags are stored as text and match "TRUE" in any case,
	 * which covers the "true" written by saveDrillsetInfo. The delay shows two decimals with the
	 * "." that saveDrillsetInfo parses in any locale, e.g. 1.5 as "1.50".
	 */
	private void fillHdr(boolean drillsetHdrFound) {
		if (drillsetHdrFound) {
			if (curDrillset_Hdr.isNull(curDrillset_Hdr.getColumnIndex("set_name"))) {
				etDrillsetName.setText(R.string.strNoName);
			} else {
				etDrillsetName.setText(curDrillset_Hdr.getString(curDrillset_Hdr.getColumnIndex("set_name")));
			}
			if (curDrillset_Hdr.isNull(curDrillset_Hdr.getColumnIndex("delay_between_drill"))) {
				etDrillsetDelay.setText("0");
			} else {
				Float delay = Float.parseFloat(curDrillset_Hdr.getString(curDrillset_Hdr.getColumnIndex("delay_between_drill")));
				etDrillsetDelay.setText(String.format(Locale.US, "%.2f", delay));
			}
			if (curDrillset_Hdr.isNull(curDrillset_Hdr.getColumnIndex("auto_start"))) {
				cbDrillsetAutoStart.setChecked(false);
			} else {
				boolean autoStart = curDrillset_Hdr.getString(curDrillset_Hdr.getColumnIndex("auto_start")).equalsIgnoreCase("TRUE");
				cbDrillsetAutoStart.setChecked(autoStart);
			}
			if (curDrillset_Hdr.isNull(curDrillset_Hdr.getColumnIndex("random_sequence"))) {
				cbDrillsetRandomOrder.setChecked(false);
			} else {
				boolean randomOrder = curDrillset_Hdr.getString(curDrillset_Hdr.getColumnIndex("random_sequence")).equalsIgnoreCase("TRUE");
				cbDrillsetRandomOrder.setChecked(randomOrder);
			}
		} else {
			// A missing set gets a placeholder name and read-only fields, and show() offers no
			// Save, so these values are never written.
			etDrillsetName.setText(R.string.strNoDrill);
			etDrillsetName.setEnabled(false);
			etDrillsetDelay.setEnabled(false);
			cbDrillsetAutoStart.setEnabled(false);
			cbDrillsetRandomOrder.setEnabled(false);
		}
	}

	/**
	 * Writes set_name, delay_between_drill, auto_start and random_sequence in the forms fillHdr
	 * reads, then rebuilds membership: all rows for the set are deleted and the checked ones
	 * reinserted.
	 */
	private void saveDrillsetInfo() {

		ContentValues cvLoad = new ContentValues();
		cvLoad.put("set_name", etDrillsetName.getText().toString());
		String delay = etDrillsetDelay.getText().toString();
		// When Utils.isNumeric rejects the text, 0 is stored as the delay.
		cvLoad.put("delay_between_drill", Utils.isNumeric(delay) ? Float.parseFloat(delay) : 0);
		cvLoad.put("auto_start", String.valueOf(cbDrillsetAutoStart.isChecked()));
		cvLoad.put("random_sequence", String.valueOf(cbDrillsetRandomOrder.isChecked()));

		String whereClause = "_id=" + this.idDrillSet;
		df.sqlHelper.getDbSQL().update("drill_set", cvLoad, whereClause, null);
		String sql = "delete from drill_set_mbr where id_drill_set = " + this.idDrillSet;
		df.sqlHelper.getDbSQL().execSQL(sql);
		// i counts every row in aDM, checked or not, so stored seq values can have gaps. Example:
		// A checked, B unchecked and C checked give seq 0 for A and 2 for C, and ordering by seq
		// still puts A before C on the next load.
		int i = 0;
		for (DrillMember drillMember : aDM) {
			if (drillMember.isChecked) {
				cvLoad = new ContentValues();
				cvLoad.put("id_drill_set", this.idDrillSet);
				cvLoad.put("id_dry_fire_event_id", drillMember.getIdDrill());
				cvLoad.put("seq", i);
				df.sqlHelper.getDbSQL().insert("drill_set_mbr", null, cvLoad);
			}
			i++;
		}
	}

}
