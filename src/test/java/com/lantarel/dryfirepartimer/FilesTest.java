/*
 * Tests exporting the tables, backing up and restoring the database, and sharing drills through
 * CSV files. Each file exchange goes through pick, which takes the document-picker request the app
 * started, checks its action and answers it with a file in the cache directory. The app then reads
 * or writes a real file that the test can inspect. importDrills drives the import side of the
 * sharing dialog, and shareList finds that dialog's list even while an alert is shown above it.
 */
package com.lantarel.dryfirepartimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.lantarel.dryfirepartimer.dialogs.SharingDrill;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FilesTest extends AppTestBase {

	/** Answers the document picker that the app started, as the system would, with the given file. */
	private void pick(String action, File file) {
		// Takes the next request the app made for a result, checks that it is the expected picker
		// action, and answers with RESULT_OK and the file's Uri.
		Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(action, request.getAction());
		shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	private File file(String name, String text) throws Exception {
		// Writes the text as UTF-8; an empty string gives an empty file for the app to write into.
		File file = new File(app.getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** The list of the sharing dialog, which alerts may cover. */
	private ListView shareList() {
		// Looks through every dialog shown for the share list and keeps the last one found.
		// orElseThrow fails the test when no sharing dialog is open.
		return ShadowDialog.getShownDialogs().stream().map(d -> (ListView) d.findViewById(R.id.lvShareList))
				.filter(list -> list != null).reduce((first, last) -> last).orElseThrow();
	}

	/** Imports the file through the sharing dialog, taking the rows at the given positions. */
	private void importDrills(File file, int... rows) {
		menu(R.id.ai_sharing);
		latestDialog().findViewById(R.id.rbShareImport).performClick();
		latestDialog().findViewById(R.id.btSelectImportFiles).performClick();
		pick(Intent.ACTION_OPEN_DOCUMENT, file);
		for (int row : rows)
			tapRow(shareList(), row);
		// With no rows given, Save is not pressed, so the test can read the alert that the file
		// alone produced.
		if (rows.length > 0)
			shareList().getRootView().findViewById(R.id.btShareSave).performClick();
		idle();
	}

	@Test
	public void exportWritesTheFourTablesToThePickedFile() throws Exception {
		menu(R.id.ai_export);
		assertTrue(shown(latestDialog(), R.id.export_instructions).length() > 0);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		File out = file("tables.csv", "");
		pick(Intent.ACTION_CREATE_DOCUMENT, out);
		String csv = read(out);
		// The output starts with a table marker line and a quoted header, and Draw and Fire is
		// written as row 1.
		assertTrue(csv.startsWith(">>>>Table: dry_fire_event\n\"_id\",\"event_name\""));
		assertTrue(csv.contains("\n1,\"Draw and Fire\","));
		for (String table : new String[] { "dry_fire_history", "drill_set", "drill_set_mbr" })
			assertTrue(table, csv.contains("\n>>>>Table: " + table + "\n"));
		assertEquals("Export Finished.", message(latestDialog()));
	}

	@Test
	public void backupIsRestoredAfterAChange() throws Exception {
		// Adds a history row so the restore can be seen to bring back data as well as drills.
		app.sqlHelper.getDbSQL().execSQL("insert into dry_fire_history (fk_event_id, event_count, par_time,"
				+ " rep_count) values (1, 3, 1.5, 4)");
		menu(R.id.ai_backup);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		File backup = file("backup.db", "");
		pick(Intent.ACTION_CREATE_DOCUMENT, backup);
		assertEquals("Backup completed.", message(latestDialog()));
		assertTrue(read(backup).startsWith("SQLite format 3"));

		// Adds a drill after the backup; the restore should take the count from 7 back to 6 and
		// show the first drill again.
		menu(R.id.ai_new);
		assertEquals("7", scalar("select count(*) from dry_fire_event"));
		menu(R.id.ai_restore);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		pick(Intent.ACTION_OPEN_DOCUMENT, backup);
		assertEquals("Restore completed.", message(latestDialog()));
		assertEquals("6", scalar("select count(*) from dry_fire_event"));
		assertEquals("Draw and Fire", app.etExercise.getText().toString());
		assertEquals("3", scalar("select event_count from dry_fire_history"));
	}

	@Test
	public void restoreRefusesAFileThatIsNotADatabase() throws Exception {
		menu(R.id.ai_new);
		menu(R.id.ai_restore);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Plain text is refused before anything is replaced, so the count stays at 7.
		pick(Intent.ACTION_OPEN_DOCUMENT, file("notes.txt", "These are not the drills you are looking for."));
		assertEquals("Could not restore DB. Error=Restore file not DB", message(latestDialog()));
		assertEquals("7", scalar("select count(*) from dry_fire_event"));

		// the SQLite header over a body that does not open
		menu(R.id.ai_restore);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// A file that starts like a database but cannot be opened also ends in an error alert, and
		// the data is left as it was.
		pick(Intent.ACTION_OPEN_DOCUMENT, file("broken.db", "SQLite format 3\0" + "x".repeat(4000)));
		assertTrue(message(latestDialog()).startsWith("Could not restore DB. Error="));
		assertEquals("7", scalar("select count(*) from dry_fire_event"));
	}

	@Test
	public void sharedDrillsExportAndImportAsNewDrills() throws Exception {
		menu(R.id.ai_sharing);
		// Picks rows 0 and 3 of the export list; the file then holds a header and two drill lines,
		// so splitting on newlines gives 3 parts.
		tapRow(shareList(), 0);
		tapRow(shareList(), 3);
		latestDialog().findViewById(R.id.btShareExportSave).performClick();
		File shared = file("shared.csv", "");
		pick(Intent.ACTION_CREATE_DOCUMENT, shared);
		assertEquals("Shared Drills saved.", message(latestDialog()));
		String csv = read(shared);
		assertTrue(csv.startsWith("\"DrillName\",\"DrillDescription\",\"ParTime\",\"DelayTime\",\"RepCount\""));
		assertEquals(3, csv.split("\n").length);

		// Imports only row 1, the second exported drill; it is saved under its name with "
		// {Import}" added and becomes the current drill.
		importDrills(shared, 1);
		assertEquals(2, shareList().getCount());
		// the shared file carries floats: compared to two places
		assertEquals("2.6|4.5|5|1|1.9|0.2|5.0|1|0.25", scalar("select round(default_par_time, 2)||'|'||"
				+ "default_delay_time||'|'||default_rep_count||'|'||event_format||'|'||"
				+ "round(default_par_time_final, 2)||'|'||round(default_par_time_incr, 2)||'|'||"
				+ "default_delay_time_first||'|'||default_randomize||'|'||default_randomize_time"
				+ " from dry_fire_event where event_name = 'Par Ladder Draw {Import}'"));
		assertEquals("Par Ladder Draw {Import}", app.etExercise.getText().toString());
	}

	@Test
	public void importMapsCellsByHeaderNameAndMarksBadRows() throws Exception {
		// Cells are matched to columns by header name, so the order does not matter and the
		// unknown Colour column is skipped. A row with a surplus cell is marked in the list but
		// saved under its plain name with the values it has.
		importDrills(file("mixed.csv", "RepCount,Colour,DrillName,ParTime\n"
				+ "7,red,Mirror Draw,1.75\n"
				+ "3,blue,Extra Cells,2.0,surplus\n"));
		assertEquals("Extra Cells {bad values ignored}", ((SharingDrill) shareList().getItemAtPosition(1)).getDrillName());
		tapRow(shareList(), 0);
		tapRow(shareList(), 1);
		shareList().getRootView().findViewById(R.id.btShareSave).performClick();
		idle();
		assertEquals("7|1.75", scalar("select default_rep_count||'|'||default_par_time from dry_fire_event"
				+ " where event_name = 'Mirror Draw'"));
		assertEquals("3|2.0", scalar("select default_rep_count||'|'||default_par_time from dry_fire_event"
				+ " where event_name = 'Extra Cells'"));
	}

	@Test
	public void importOfAHeaderOnlyFileAndACancelledPickerEndInAlerts() throws Exception {
		// A file with only a header row ends in an alert.
		importDrills(file("empty.csv", "DrillName,ParTime\n"));
		assertEquals("File empty - nothing to load.", message(latestDialog()));

		menu(R.id.ai_backup);
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
		// A cancelled picker with no data ends in the app's failure alert.
		shadowOf(app).receiveResult(request, Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("Request failed. Try again later.", message(latestDialog()));
	}
}
