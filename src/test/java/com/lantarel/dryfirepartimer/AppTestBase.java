package com.lantarel.dryfirepartimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Starts DryFireTimer as the app does and gives the tests a few ways to drive and read it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<DryFireTimer> controller;
	protected DryFireTimer app;

	@Before
	public void startApp() {
		controller = Robolectric.buildActivity(DryFireTimer.class).setup();
		app = controller.get();
		idle();
	}

	@After
	public void stopDrill() {
		// DryFireTimer keeps the drill position and the screen lock in static fields.
		app.newTimerStop(true);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Enters a field and presses Done, as a user does. */
	protected void set(int id, String value) {
		TextView field = app.findViewById(id);
		field.setText(value);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	protected String shown(int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	protected String shown(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Runs the timers for the given time, then waits for the history each finished rep writes. */
	protected void run(long millis) throws InterruptedException {
		advance(millis);
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Thread-"))
				t.join(5000);
	}

	/** Taps a row of a list, as the list does for a touch. */
	protected void tapRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		idle();
	}

	protected void menu(int id) {
		shadowOf(app).clickMenuItem(id);
		idle();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("DryFireTimer", Context.MODE_PRIVATE);
	}

	protected AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	protected void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** The first column of the first row, or null when there is no row. */
	protected String scalar(String sql, String... args) {
		try (Cursor c = app.sqlHelper.getDbSQL().rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

}
