/*
 * Tests drill handling on the main screen: adding, deleting and walking drills, finding one, and
 * the history, summary, practice-time and purge dialogs. history writes dry_fire_history rows
 * directly, dated a number of days before now, so the tests decide which age bucket each row falls
 * into. practice lays down one fixed set of such rows for Draw and Fire that three tests read.
 * Rows under fk_event_id -99 feed the summary's practice-day totals and the purge dialog's
 * days-practised option.
 */
package com.lantarel.dryfirepartimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ExercisesTest extends AppTestBase {

	/** A history row as DryFireTimer writes it, dated the given number of days back. */
	private void history(long drill, int daysAgo, double par, int reps) {
		// Moves back whole days from now and keeps the current time of day; date_add is formatted
		// with the US locale so the digits do not depend on the default locale.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -daysAgo);
		ContentValues cv = new ContentValues();
		cv.put("fk_event_id", drill);
		cv.put("date_add", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(day.getTime()));
		cv.put("par_time", par);
		cv.put("rep_count", reps);
		cv.put("event_count", 1);
		app.sqlHelper.getDbSQL().insert("dry_fire_history", null, cv);
	}

	/**
	 * Looks a drill up by name; an unknown name makes scalar return null, and Long.parseLong then
	 * throws NumberFormatException.
	 */
	private long drill(String name) {
		return Long.parseLong(scalar("select _id from dry_fire_event where event_name = ?", name));
	}

	private String cell(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Draw and Fire: 3 reps at 1.0 and 1 at 2.0 today, 2 at 1.5 ten days ago, 4 at 1.0 twenty days ago. */
	private void practice() {
		// Two rows today, so the 7-day figures combine them: 4 reps with a weighted par of (3×1.0
		// + 1×2.0) / 4 = 1.25.
		long id = drill("Draw and Fire");
		history(id, 20, 1.0, 4);
		history(id, 10, 1.5, 2);
		history(id, 0, 1.0, 3);
		history(id, 0, 2.0, 1);
	}

	@Test
	public void newExerciseIsInsertedAndShown() {
		// The new drill is named from the clock and becomes the current drill, raising the count
		// from 6 to 7.
		menu(R.id.ai_new);
		assertTrue(app.etExercise.getText().toString().matches("New Exercise \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("7", scalar("select count(*) from dry_fire_event"));
	}

	@Test
	public void deleteAsksThenRemovesTheDrillWithItsHistoryAndShowsTheNeighbour() {
		// Moves to Draw and Pair, the second drill by name, and adds a history row and a set
		// membership for it, so the test can check that delete removes both.
		menu(R.id.ai_next);
		long id = app.idExercise;
		history(id, 0, 1.0, 2);
		app.sqlHelper.getDbSQL().execSQL("insert into drill_set_mbr (id_drill_set, id_dry_fire_event_id, seq)"
				+ " values (1, ?, 0)", new Object[] { id });
		menu(R.id.ai_delete);
		assertEquals("Delete Exercise: Draw and Pair?", message(latestDialog()));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// After the delete, the drill before it by name is shown.
		assertEquals("Draw and Fire", app.etExercise.getText().toString());
		String id0 = Long.toString(id);
		assertEquals("0", scalar("select count(*) from dry_fire_event where _id = ?", id0));
		assertEquals("0", scalar("select count(*) from dry_fire_history where fk_event_id = ?", id0));
		assertEquals("0", scalar("select count(*) from drill_set_mbr where id_dry_fire_event_id = ?", id0));
	}

	@Test
	public void nextAndPriorWalkByNameAndStopAtTheEnds() {
		menu(R.id.ai_next);
		assertEquals("Draw and Pair", app.etExercise.getText().toString());
		// The second Prior is pressed at the first drill, so it stays put and shows a toast.
		menu(R.id.ai_prior);
		menu(R.id.ai_prior);
		assertEquals("Draw and Fire", app.etExercise.getText().toString());
		assertEquals("First Exercise", ShadowToast.getTextOfLatestToast());
		// Five Next presses reach Target Transition; the sixth finds no further drill and shows a
		// toast.
		for (int i = 0; i < 6; i++)
			menu(R.id.ai_next);
		assertEquals("Target Transition", app.etExercise.getText().toString());
		assertEquals("Last Exercise", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void findShowsTheTappedDrill() {
		menu(R.id.ai_find);
		// Row 4 of the name-sorted find list is Reload Drill, and choosing it also loads its par
		// of 3.50.
		tapRow(latestDialog().findViewById(R.id.llExercises), 4);
		assertEquals("Reload Drill", app.etExercise.getText().toString());
		assertEquals("3.50", shown(R.id.timerValue));
	}

	@Test
	public void historyShowsBucketsAndDeletesATappedRow() {
		practice();
		menu(R.id.ai_show_history);
		AlertDialog dialog = latestDialog();
		// Read in groups of three: today's two rows give 2 entries, 4 reps and a par of 1.25; the
		// ten-day row alone gives 1, 2 and 1.50; the twenty-day row alone gives 1, 4 and 1.00.
		assertEquals("2 4 01.25 1 2 01.50 1 4 01.00", String.join(" ", shown(dialog, R.id.tvsh7a),
				shown(dialog, R.id.tvsh7b), shown(dialog, R.id.tvsh7c), shown(dialog, R.id.tvsh30a),
				shown(dialog, R.id.tvsh30b), shown(dialog, R.id.tvsh30c), shown(dialog, R.id.tvshLa),
				shown(dialog, R.id.tvshLb), shown(dialog, R.id.tvshLc)));
		ListView list = dialog.findViewById(R.id.llHistory);
		assertEquals(4, list.getCount());

		// newest first, the higher par first within a date: row 0 is today's 2.0
		tapRow(list, 0);
		// Confirming the delete leaves today's single 1.0 row: 1 entry, 3 reps and par 1.00. The
		// list shrinks to 3 rows.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("1 3 01.00", String.join(" ", shown(dialog, R.id.tvsh7a), shown(dialog, R.id.tvsh7b),
				shown(dialog, R.id.tvsh7c)));
		assertEquals(3, list.getCount());
		assertEquals("0", scalar("select count(*) from dry_fire_history where par_time = 2.0"));
	}

	@Test
	public void historyOfAnUnpractisedDrillSaysSo() {
		// A drill with no history shows the notice and hides the table.
		menu(R.id.ai_show_history);
		assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.tvNoHistory).getVisibility());
		assertEquals(View.GONE, latestDialog().findViewById(R.id.tblHistory).getVisibility());
	}

	@Test
	public void summaryCountsPracticeDaysOnceAndWeighsParByReps() {
		practice();
		// The par values of the -99 rows add up as seconds. The last 30 days hold one day
		// totalling 60 + 30 = 90 s, or 00:01:30. The lifetime figures cover 2 days and 210 s,
		// which is 00:03:30 in all and 00:01:45 per day.
		history(-99, 40, 120, 0);
		history(-99, 0, 60, 0);
		history(-99, 0, 30, 0);
		menu(R.id.ai_show_summary);
		AlertDialog dialog = latestDialog();
		assertEquals("1 00:01:30 00:01:30 2 00:03:30 00:01:45", String.join(" ",
				shown(dialog, R.id.tvDaysDP30), shown(dialog, R.id.tvDaysTOCT30), shown(dialog, R.id.tvDaysAOCT30),
				shown(dialog, R.id.tvDaysDPLife), shown(dialog, R.id.tvDaysTOCTLife), shown(dialog, R.id.tvDaysAOCTLife)));

		ListView list = dialog.findViewById(R.id.llSummary);
		// The summary has one row per drill. For Draw and Fire, the all-time par is (3×1.0 + 1×2.0
		// + 2×1.5 + 4×1.0) / 10 = 1.20.
		assertEquals(6, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Draw and Fire", cell(row, R.id.tvSumExercise));
		assertEquals("2 1 1 4", String.join(" ", cell(row, R.id.tvSumTime7), cell(row, R.id.tvSumTime15),
				cell(row, R.id.tvSumTime30), cell(row, R.id.tvSumTimeAll)));
		assertEquals("4 2 4 10", String.join(" ", cell(row, R.id.tvSumRep7), cell(row, R.id.tvSumRep15),
				cell(row, R.id.tvSumRep30), cell(row, R.id.tvSumRepAll)));
		assertEquals("01.25 01.50 01.00 01.20", String.join(" ", cell(row, R.id.tvSum7), cell(row, R.id.tvSum15),
				cell(row, R.id.tvSum30), cell(row, R.id.tvSumAll)));
	}

	@Test
	public void practiceTimeShowsTheSessionAndResets() {
		// Backdates the session start by 2 h 5 min 7 s, which the dialog shows as 02:05:07.
		app.lSessionStartMilliseconds = System.currentTimeMillis() - ((2 * 60 + 5) * 60 + 7) * 1000L;
		menu(R.id.ai_session_timer);
		assertEquals("02:05:07", shown(latestDialog(), R.id.txtDurationMinutes));
		latestDialog().findViewById(R.id.btReset).performClick();
		assertEquals("00:00:00", shown(latestDialog(), R.id.txtDurationMinutes));

		// Four hours is past the dialog's limit, so it shows text instead of a time.
		app.lSessionStartMilliseconds = System.currentTimeMillis() - 4 * 3600 * 1000L;
		menu(R.id.ai_session_timer);
		assertEquals("Over 3 hours", shown(latestDialog(), R.id.txtDurationMinutes));
	}

	@Test
	public void purgeDeletesWhatWasChosenAfterAsking() {
		// Six history rows in all: four for Draw and Fire, one for Reload Drill and one -99 row.
		practice();
		history(drill("Reload Drill"), 0, 3.5, 1);
		history(-99, 0, 60, 0);

		menu(R.id.ai_purge);
		((RadioButton) latestDialog().findViewById(R.id.rbPurgeCurrentDrill)).setChecked(true);
		((CheckBox) latestDialog().findViewById(R.id.cbPurgeIncludeDaysPracticed)).setChecked(true);
		// The current drill is Draw and Fire, so its four rows and the -99 row go, and only the
		// Reload Drill row is left.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Are you sure you want to purge history for Current Drill and Daily Practice?",
				message(latestDialog()));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("1", scalar("select count(*) from dry_fire_history"));

		history(-99, 0, 60, 0);
		menu(R.id.ai_purge);
		// The default choice, with days practised left unchecked, removes the remaining drill row
		// and keeps the new -99 row.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("-99", scalar("select group_concat(fk_event_id) from dry_fire_history"));
	}
}
