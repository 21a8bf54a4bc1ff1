/*
 * Drives the main timer screen: field edits in basic and advanced modes, timed runs with their
 * beeps and history, pause and stop, validation, the beep pitch seek bars, day and night display,
 * and an expired trial. basic and advanced fill the fields as a user does, pressing Done on each
 * one. start presses Start. run and advance move the main looper's clock so the timers fire.
 * history reads the current drill's history rows in insert order. Beeps are counted through a
 * ShadowAudioTrack listener, removed in finally because it is registered statically.
 */
package com.lantarel.dryfirepartimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainScreenTest extends AppTestBase {

	/**
	 * Fills par, delay and reps in that order, each ended with Done so the app takes the value in.
	 */
	private void basic(String par, String delay, String reps) {
		set(R.id.etParTime, par);
		set(R.id.etDelayTime, delay);
		set(R.id.etReps, reps);
	}

	/**
	 * Turns the switch on first so the fields being set belong to the advanced panel; both delays
	 * are fixed at 0.5 s.
	 */
	private void advanced(String start, String fin, String reduceBy, String reps, String repIncrement) {
		((Switch) app.findViewById(R.id.switchBasicAdvanced)).setChecked(true);
		set(R.id.etAdvParStart, start);
		set(R.id.etAdvParFinal, fin);
		set(R.id.etAdvIncr, reduceBy);
		set(R.id.etAdvDelay1, "0.5");
		set(R.id.etAdvDelay2, "0.5");
		set(R.id.etAdvReps, reps);
		set(R.id.etAdvRepIncrement, repIncrement);
	}

	private void start() {
		app.findViewById(R.id.startButton).performClick();
		idle();
	}

	/**
	 * Joins the given columns of each of the current drill's rows with ';', oldest first; the
	 * result is null when there are no rows.
	 */
	private String history(String columns) {
		return scalar("select group_concat(" + columns + ", ';') from (select * from dry_fire_history"
				+ " where fk_event_id = ? order by _id)", Long.toString(app.idExercise));
	}

	@Test
	public void basicEditRebuildsTheTableAndComesBackAfterRestart() {
		basic("1.2", "0.8", "3");
		assertEquals("1.20", shown(R.id.timerValue));
		// 3 reps of 1.2 s par, 0.8 s delay and 30 ms: 6.09 s
		assertEquals("00:06", shown(R.id.elapsedValue));
		// Closing the activity stores the fields; a new activity then reloads the same drill with
		// them.
		controller.pause().stop().destroy();
		assertEquals("1.2|0.8|3", scalar("select default_par_time||'|'||default_delay_time||'|'||default_rep_count"
				+ " from dry_fire_event where _id = ?", Long.toString(app.idExercise)));

		app = Robolectric.buildActivity(DryFireTimer.class).setup().get();
		assertEquals("Draw and Fire", app.etExercise.getText().toString());
		assertEquals("1.2", shown(R.id.etParTime));
		assertEquals("3", shown(R.id.etReps));
	}

	@Test
	public void switchShowsTheAdvancedPanelAndStoresItsFields() {
		// Child 1 of the switcher is the advanced panel, and the timer shows the starting par.
		advanced("2.0", "1.5", "0.25", "4", "2");
		assertEquals(1, ((ViewSwitcher) app.findViewById(R.id.vsBasicAdvance)).getDisplayedChild());
		assertEquals("2.00", shown(R.id.timerValue));
		// Pausing stores the advanced fields, with event_format 1 marking the advanced format.
		controller.pause();
		assertEquals("1|2.0|1.5|0.25|0.5|4|2", scalar("select event_format||'|'||default_par_time||'|'||"
				+ "default_par_time_final||'|'||default_par_time_incr||'|'||default_delay_time_first||'|'||"
				+ "default_rep_count||'|'||rep_count_incr from dry_fire_event where _id = ?",
				Long.toString(app.idExercise)));
	}

	@Test
	public void basicRunBeepsThroughEveryRepAndRecordsIt() throws Exception {
		List<Integer> beeps = new ArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> beeps.add(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			basic("1.0", "1.0", "2");
			start();
			assertEquals("Rep 1 of 2", shown(R.id.tvStatus));
			assertFalse(app.findViewById(R.id.etParTime).isEnabled());
			assertFalse(app.findViewById(R.id.startButton).isEnabled());
			// 2010 ms covers the 1.0 s delay and 1.0 s par of rep 1, plus 10 ms of margin.
			run(2010);
			assertEquals("Rep 2 of 2", shown(R.id.tvStatus));
			run(2000);
			// The extra 750 ms lets the finish beep play after the last rep.
			advance(750);
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		assertEquals("Finished", shown(R.id.tvStatus));
		assertTrue(app.findViewById(R.id.startButton).isEnabled());
		// start and stop beep of each rep, then the finish beep
		assertEquals(5, beeps.size());
		assertEquals("1.0|2", history("par_time||'|'||rep_count"));
		// The run also writes one row under fk_event_id -99.
		assertEquals("1", scalar("select count(*) from dry_fire_history where fk_event_id = -99"));
	}

	@Test
	public void advancedRunShortensTheParAndAddsRepsEachStep() throws Exception {
		advanced("1.0", "0.8", "0.2", "1", "1");
		start();
		// Steps run at 1.0 s with 1 rep, then at 0.8 s with 1 + 1 = 2 reps. Each rep takes the 0.5
		// s delay plus its par, so the runs below are 1510 ms and then 1300 ms twice.
		assertEquals("Rep 1 of 1 for 1.00", shown(R.id.tvStatus));
		run(1510);
		assertEquals("Rep 1 of 2 for 0.80", shown(R.id.tvStatus));
		run(1300);
		assertEquals("Rep 2 of 2 for 0.80", shown(R.id.tvStatus));
		run(1300);
		advance(750);
		assertEquals("Finished", shown(R.id.tvStatus));
		// one history row a step, inserted by its first rep and updated by the next
		assertEquals("1.0|1;0.800000011920929|2", history("par_time||'|'||rep_count"));
	}

	@Test
	public void stepCountTruncatesAndEachStepAddsTheRepIncrement() {
		// 3.00 down to 2.00 by 0.30: steps at 3.0, 2.7, 2.4 and 2.1 with 1, 3, 5 and 7 reps,
		// 46.28 s in all with 0.5 s delays
		advanced("3.0", "2.0", "0.3", "1", "2");
		// (3.0 − 2.0) / 0.3 = 3.33 truncates to 3 reductions, so there are 4 steps and 16 reps.
		// Par sums to 3.0 + 8.1 + 12.0 + 14.7 = 37.8 s, the delays to 8 s and the 30 ms per rep to
		// 0.48 s.
		assertEquals("00:46", shown(R.id.elapsedValue));
	}

	@Test
	public void pauseResumesWhereItStoppedAndStopResets() throws Exception {
		basic("1.0", "1.0", "3");
		start();
		// Pauses after rep 1. The 5 s that follow must not advance the drill, and Resume goes on
		// with rep 2.
		run(2010);
		app.findViewById(R.id.pauseButton).performClick();
		assertEquals("Resume", shown(R.id.pauseButton));
		assertEquals("Paused", shown(R.id.tvStatus));
		run(5000);
		assertEquals("Paused", shown(R.id.tvStatus));
		app.findViewById(R.id.pauseButton).performClick();
		assertEquals("Pause", shown(R.id.pauseButton));
		assertEquals("Rep 2 of 3", shown(R.id.tvStatus));
		app.findViewById(R.id.stopButton).performClick();
		assertEquals("Stopped", shown(R.id.tvStatus));
		assertTrue(app.findViewById(R.id.etParTime).isEnabled());
		// Stop restores the full estimate of 3 × 2.0 s plus 90 ms, and only the finished rep 1 was
		// recorded.
		assertEquals("00:06", shown(R.id.elapsedValue));
		assertEquals("1.0|1", history("par_time||'|'||rep_count"));
	}

	@Test
	public void startRunsTheFieldsAsShown() {
		// an edit still being typed: no Done and no change of focus
		((TextView) app.findViewById(R.id.etReps)).setText("2");
		// Start reads the text as it is shown, even though no Done was pressed.
		start();
		assertEquals("Rep 1 of 2", shown(R.id.tvStatus));
		app.newTimerStop(true);

		// a comma locale, where a drill without randomization shows its random time as 0.00
		Locale locale = Locale.getDefault();
		try {
			// Pausing and resuming around the locale change makes the screen reformat its numbers,
			// so the status then shows a comma.
			controller.pause();
			Locale.setDefault(Locale.GERMANY);
			controller.resume();
			advanced("1.0", "0.8", "0.2", "1", "1");
			start();
			assertEquals("Rep 1 of 1 for 1,00", shown(R.id.tvStatus));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void startRefusesInvalidFields() {
		String[][] cases = { { "", "1.0", "Par Time(s) Required" },
				{ "0.3", "1.0", "At least 0.4 second Par time required." },
				{ "1.0", "0.4", "At least 0.5 second Delay required." } };
		// Each case is refused with an alert and leaves Start enabled, so the next case can be
		// tried.
		for (String[] c : cases) {
			basic(c[0], c[1], "2");
			start();
			assertEquals(c[2], message(latestDialog()));
			assertTrue(app.findViewById(R.id.startButton).isEnabled());
		}
		// A final par above the starting par is refused.
		advanced("1.0", "1.5", "0.2", "1", "0");
		start();
		assertEquals("Final Par Time must be less than Starting Par Time", message(latestDialog()));
		// A reduction of 0.05 s is too small and is refused.
		advanced("1.0", "0.9", "0.05", "1", "0");
		start();
		assertEquals("Timer 'Reduce By' must be greater than 1/10th second", message(latestDialog()));
		// The status stays empty because no run ever started.
		assertEquals("", shown(R.id.tvStatus));
	}

	@Test
	public void seekBarsPreviewAndKeepPitchesAndResetRestoresThem() {
		List<Integer> beeps = new ArrayList<>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> beeps.add(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		SeekBar bar = app.findViewById(R.id.sbBeepStep);
		SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
		try {
			// Calls the listener's start and stop tracking around the change, as a drag would, so
			// the app plays its previews.
			seek.onStartTrackingTouch(bar);
			bar.setProgress(700);
			seek.onStopTrackingTouch(bar);
			idle();
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
		// two 250 ms previews at 44100 Hz, 16 bit
		assertEquals(List.of(22050, 22050), beeps);
		// The bar's progress of 700 gives a step of 1200, and the reset's 400 gives 900: the same
		// offset of 500 both times.
		assertEquals(1200, app.pitchFrequencyStep);
		// The step is stored in preferences on pause and put back on the bar on resume.
		controller.pause();
		assertEquals(1200, prefs().getInt("pitch_frequency_step", 0));
		controller.resume();
		assertEquals(700, bar.getProgress());

		app.findViewById(R.id.tvResetFrequencies).performClick();
		assertEquals(400, bar.getProgress());
		assertEquals(900, app.pitchFrequencyStep);
		assertEquals(800, app.pitchFrequencyStart);
	}

	@Test
	public void dayNightSwitchesColoursAndTitleAndIsKept() {
		int night = app.getColor(android.R.color.background_dark);
		// The options menu is built on a RoboMenu so the test can read the day/night item's title
		// after the toggle.
		Menu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		// The home item switches to night mode; pausing stores the choice and resuming applies it
		// again.
		shadowOf(app).clickMenuItem(android.R.id.home);
		assertEquals(night, ((ColorDrawable) app.findViewById(R.id.MainScroll).getBackground()).getColor());
		assertEquals(app.getColor(R.color.primary_text_dark), app.etExercise.getCurrentTextColor());
		assertEquals("Day Display", menu.findItem(R.id.ai_day_night).getTitle());
		controller.pause();
		assertTrue(prefs().getBoolean("isNightMode", false));
		controller.resume();
		assertEquals(night, ((ColorDrawable) app.findViewById(R.id.MainScroll).getBackground()).getColor());

		// The menu item switches back to day colours.
		menu(R.id.ai_day_night);
		assertEquals(app.getColor(android.R.color.background_light),
				((ColorDrawable) app.findViewById(R.id.MainScroll).getBackground()).getColor());
		assertEquals(app.getColor(R.color.primary_text_light), ((EditText) app.findViewById(R.id.etParTime))
				.getCurrentTextColor());
	}

	@Test
	public void expiredTrialRefusesToStart() {
		controller.pause();
		// A start date 31 days back is stored while paused, so resume finds the trial expired and
		// shows it.
		prefs().edit().putLong("trialDateStart", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)).commit();
		controller.resume();
		String expired = app.getString(R.string.trial_expired);
		assertEquals(expired, shown(R.id.tvTrialVersion));
		// Start is refused with the same text, and no run begins.
		start();
		assertEquals(expired, message(latestDialog()));
		assertEquals("", shown(R.id.tvStatus));
	}
}
