/*
 * Tests the drill-set dialogs against the six stock drills: creating, editing, reordering,
 * practising and deleting a set. openSets opens the set list from the menu and keeps that dialog
 * in setsDialog, which later steps reuse because it stays shown behind the edit dialog it opens.
 * The edit dialog is fetched again through latestDialog on each use. set writes a set straight
 * into drill_set and drill_set_mbr, so a test can start from a known set without going through the
 * dialog.
 */
package com.lantarel.dryfirepartimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DrillSetsTest extends AppTestBase {

	/**
	 * The set-list dialog from the last openSets; its buttons still work after an edit dialog
	 * opened from it has closed.
	 */
	private AlertDialog setsDialog;

	private void openSets() {
		menu(R.id.ai_drillset);
		setsDialog = latestDialog();
	}

	/**
	 * Asks the adapter for a row with no view to reuse, so the row shows the adapter's current
	 * data and not a stale child of the list.
	 */
	private View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * The list of whichever dialog was shown last, so it is the edit dialog's list only while that
	 * dialog is on top.
	 */
	private ListView editList() {
		return latestDialog().findViewById(R.id.lvDrills);
	}

	/** The drill names of the edit dialog's list, with a + for members. */
	private List<String> members() {
		// Reads each row's checkbox; a checked "Reload Drill" becomes "+Reload Drill".
		List<String> names = new ArrayList<>();
		for (int i = 0; i < editList().getCount(); i++) {
			CheckBox box = row(editList(), i).findViewById(R.id.cbEventName);
			names.add((box.isChecked() ? "+" : "") + box.getText());
		}
		return names;
	}

	/**
	 * Clicking the checkbox toggles membership, and the tests show it also picks the row that Up
	 * and Down then move.
	 */
	private void tapMember(int position) {
		row(editList(), position).findViewById(R.id.cbEventName).performClick();
	}

	/** A set as the edit dialog saves it: members in the given order. */
	private long set(String name, String... drills) {
		// Writes the set with fixed values; the booleans are stored as the text 'false', as the
		// app stores them.
		app.sqlHelper.getDbSQL().execSQL("insert into drill_set (set_name, auto_start, delay_between_drill,"
				+ " random_sequence, use_voice) values (?, 'false', 2.0, 'false', 'N')", new Object[] { name });
		// Takes the new set's id as the highest _id, which holds only while no other set row has a
		// higher id.
		long id = Long.parseLong(scalar("select max(_id) from drill_set"));
		// seq follows argument order, so set("Morning", "Reload Drill", "Low Ready Shot") stores
		// them as 0 and 1. A name with no matching drill selects no row, and so no member is
		// added.
		for (int i = 0; i < drills.length; i++)
			app.sqlHelper.getDbSQL().execSQL("insert into drill_set_mbr (id_drill_set, id_dry_fire_event_id, seq)"
					+ " select ?, _id, ? from dry_fire_event where event_name = ?", new Object[] { id, i, drills[i] });
		return id;
	}

	/**
	 * Selects the set at position in the list, then presses Do It to start practising that set.
	 */
	private void doIt(int position) {
		openSets();
		tapRow(setsDialog.findViewById(R.id.lvDrillSets), position);
		setsDialog.findViewById(R.id.btDoIt).performClick();
		idle();
	}

	@Test
	public void newSetIsNamedFilledOrderedAndSaved() {
		openSets();
		setsDialog.findViewById(R.id.btNew).performClick();
		idle();
		((EditText) latestDialog().findViewById(R.id.etDrillsetName)).setText("Morning");
		((EditText) latestDialog().findViewById(R.id.etDrillsetDelay)).setText("3.5");
		((CheckBox) latestDialog().findViewById(R.id.cbDrillsetAutoStart)).setChecked(true);
		((CheckBox) latestDialog().findViewById(R.id.cbDrillsetRandomOrder)).setChecked(true);
		// Before any tap, rows are sorted by name: Draw and Fire, Draw and Pair, Low Ready Shot,
		// Par Ladder Draw, Reload Drill, Target Transition. Rows 2 and 4 become members.
		tapMember(2);
		tapMember(4);
		// Each Up moves the last tapped row, Reload Drill, one place: from 4 to 3 and then to 2,
		// ahead of Low Ready Shot.
		latestDialog().findViewById(R.id.btDrillSeqUp).performClick();
		latestDialog().findViewById(R.id.btDrillSeqUp).performClick();
		assertEquals(List.of("Draw and Fire", "Draw and Pair", "+Reload Drill", "+Low Ready Shot",
				"Par Ladder Draw", "Target Transition"), members());
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		// The delay is stored as entered and the two checkboxes as the text 'true'.
		assertEquals("Morning|3.5|true|true", scalar("select set_name||'|'||delay_between_drill||'|'||"
				+ "auto_start||'|'||random_sequence from drill_set"));
		setsDialog.findViewById(R.id.btEdit).performClick();
		idle();
		assertEquals("Morning", ((EditText) latestDialog().findViewById(R.id.etDrillsetName)).getText().toString());
		// The edit dialog shows the stored 3.5 with two decimals.
		assertEquals("3.50", ((EditText) latestDialog().findViewById(R.id.etDrillsetDelay)).getText().toString());
		assertTrue(((CheckBox) latestDialog().findViewById(R.id.cbDrillsetAutoStart)).isChecked());
		assertTrue(((CheckBox) latestDialog().findViewById(R.id.cbDrillsetRandomOrder)).isChecked());
		// members first, in their stored order, then the rest by name
		assertEquals(List.of("+Reload Drill", "+Low Ready Shot", "Draw and Fire", "Draw and Pair",
				"Par Ladder Draw", "Target Transition"), members());

		// a comma locale: the delay is shown in the form that Save reads back
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally, so later tests keep their number format even
		// if this part fails.
		try {
			Locale.setDefault(Locale.GERMANY);
			setsDialog.findViewById(R.id.btEdit).performClick();
			idle();
			// Saves without any change while the comma locale is active; the stored delay must
			// still read 3.5.
			click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("3.5", scalar("select delay_between_drill from drill_set"));
	}

	@Test
	public void upAndDownMoveOnlyTheTappedRow() {
		set("Evening");
		openSets();
		tapRow(setsDialog.findViewById(R.id.lvDrillSets), 0);
		setsDialog.findViewById(R.id.btEdit).performClick();
		idle();
		List<String> byName = members();
		// With no row tapped, Down leaves the order as it was.
		latestDialog().findViewById(R.id.btDrillSeqDown).performClick();
		assertEquals(byName, members());
		// Tapping row 0 makes Draw and Fire a member and the row to move; two Downs carry it from
		// 0 to 2.
		tapMember(0);
		latestDialog().findViewById(R.id.btDrillSeqDown).performClick();
		latestDialog().findViewById(R.id.btDrillSeqDown).performClick();
		assertEquals(List.of("Draw and Pair", "Low Ready Shot", "+Draw and Fire", "Par Ladder Draw",
				"Reload Drill", "Target Transition"), members());
	}

	@Test
	public void practisingASetWalksItsMembersAndRefusesChanges() {
		set("Morning", "Reload Drill", "Low Ready Shot");
		// Starting the set shows its first member and a label of the form "name (i of n)".
		doIt(0);
		assertEquals("Reload Drill", app.etExercise.getText().toString());
		assertEquals("Morning (1 of 2)", shown(R.id.tvDrillset));
		menu(R.id.ai_next);
		assertEquals("Low Ready Shot", app.etExercise.getText().toString());
		assertEquals("Morning (2 of 2)", shown(R.id.tvDrillset));
		// ai_new, ai_delete, ai_export and ai_purge are each refused while a set is active; the
		// drill count that stays at 6 shows ai_new added nothing.
		for (int item : new int[] { R.id.ai_new, R.id.ai_delete, R.id.ai_export, R.id.ai_purge }) {
			menu(item);
			assertEquals("Option not available while in Drillset Mode", message(latestDialog()));
		}
		assertEquals("6", scalar("select count(*) from dry_fire_event"));

		// A touch on the set label asks to leave set mode; confirming it hides the set panel and
		// brings back all six drills.
		long now = SystemClock.uptimeMillis();
		app.findViewById(R.id.tvDrillset).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.GONE, app.findViewById(R.id.rlDrillset).getVisibility());
		assertEquals(6, app.curExercises.getCount());
	}

	@Test
	public void anEmptySetFallsBackToAllDrills() {
		set("Nothing");
		// A set with no members gives an alert, leaves idDrillset at -1 and keeps the full drill
		// list.
		doIt(0);
		assertEquals("No drills in selected Drillset", message(latestDialog()));
		assertEquals(-1, app.idDrillset);
		assertEquals(6, app.curExercises.getCount());
	}

	@Test
	public void deletingTheActiveSetAsksAndClearsIt() {
		set("Morning", "Reload Drill");
		doIt(0);
		openSets();
		tapRow(setsDialog.findViewById(R.id.lvDrillSets), 0);
		// Deleting a set asks first, then removes the set row and its member rows and clears the
		// active set.
		setsDialog.findViewById(R.id.btDelete).performClick();
		assertTrue(message(latestDialog()).startsWith("Delete Drillset: Morning"));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("0|0", scalar("select (select count(*) from drill_set)||'|'||(select count(*) from drill_set_mbr)"));
		assertEquals(-1, app.idDrillset);
	}
}
