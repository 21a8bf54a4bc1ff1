/*
 * Checks a first start on a new database: the stored file and its six seeded events, the default
 * exercise, timer, trial state and which start-up dialogs open. It then destroys the activity and
 * starts a second one, so the database already exists.
 */
package com.lantarel.dryfirepartimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StartTest extends AppTestBase {

	@Test
	public void startOpensMainScreenOnNewDatabaseWithStartUpDialogs() {
		assertTrue(new File(app.getExternalFilesDir(null), "dryfire.db").exists());
		assertEquals("6", scalar("select count(*) from dry_fire_event"));
		assertEquals("Draw and Fire", app.etExercise.getText().toString());
		assertEquals("2.50", shown(R.id.timerValue));
		assertEquals("Trial version: 30 days left", shown(R.id.tvTrialVersion));
		assertEquals(View.VISIBLE, app.findViewById(R.id.llAd).getVisibility());
		assertEquals(0, app.ownershipType);

		List<String> titles = new ArrayList<>();
		// Collects every shown dialog's title so a failed assertion prints the whole list.
		for (Dialog d : ShadowDialog.getShownDialogs())
			titles.add(shadowOf((AlertDialog) d).getTitle().toString());
		assertTrue(titles.toString(), titles.contains("Firearm Safety"));
		// the backup reminder waits for a database that was there before the start
		assertFalse(titles.toString(), titles.contains("Backup & Recovery"));
		// Rebuilding over the same files makes the second start find an existing database, the
		// case that shows the backup reminder.
		controller.pause().stop().destroy();
		app = Robolectric.buildActivity(DryFireTimer.class).setup().get();
		idle();
		assertEquals("Backup & Recovery", shadowOf(latestDialog()).getTitle().toString());
	}
}
