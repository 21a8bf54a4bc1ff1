/*
 * Tests the about, help and privacy dialogs and both ways into the upgrade purchase. The about and
 * privacy buttons are checked through the intents they start, recorded by the Robolectric activity
 * shadow. The upgrade paths end in the alert the app shows when the billing client cannot connect.
 * That answer comes on other threads, so awaitAlert polls until it appears.
 */
package com.lantarel.dryfirepartimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

public class InfoAndUpgradeTest extends AppTestBase {

	/**
	 * The alert text that both upgrade tests expect to end in.
	 */
	private static final String NO_STORE = "Cannot make purchase at this time. Could not connect to Google.";

	/** The billing client answers on its own threads; waits for the alert it ends in. */
	private String awaitAlert() throws InterruptedException {
		// Polls up to 500 times, sleeping 10 ms and running the main looper each time, so it waits
		// about 5 s. It then returns whatever message is shown, so a timeout shows up as a
		// mismatch in the assertion.
		for (int i = 0; i < 500 && !NO_STORE.equals(shadowOf(latestDialog()).getMessage()); i++) {
			Thread.sleep(10);
			idle();
		}
		return message(latestDialog());
	}

	@Test
	public void aboutShowsVersionAndOrderAndSendsItsIntents() {
		// Sets an order id so the about text can be checked to end with it.
		app.order_id = "GPA.1234";
		menu(R.id.ai_about);
		AlertDialog about = latestDialog();
		assertTrue(shown(about, R.id.about_info).startsWith("Version 2.22"));
		assertTrue(shown(about, R.id.about_info).endsWith("Order ID: GPA.1234"));
		assertTrue(shown(about, R.id.about_legal).length() > 0);

		// The email button starts a chooser around a send intent, and the rate button opens the
		// app's store page by package name.
		about.findViewById(R.id.btEMAIL).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		about.findViewById(R.id.btRateThis).performClick();
		assertEquals("market://details?id=com.lantarel.dryfirepartimer",
				shadowOf(app).getNextStartedActivity().getDataString());

		// With activity checking on, starting an intent that nothing handles fails, so the third
		// button falls back to its alert.
		shadowOf(app.getApplication()).checkActivities(true);
		about.findViewById(R.id.btFB).performClick();
		idle();
		assertEquals("Couldn't launch Facebook. Please rate later.", message(latestDialog()));
	}

	@Test
	public void helpShowsFieldsMenuAndNews() {
		menu(R.id.ai_help);
		AlertDialog help = latestDialog();
		assertTrue(shown(help, R.id.help_fields).contains("Par time"));
		assertTrue(shown(help, R.id.help_menu).contains("Drill Sets"));
		assertTrue(shown(help, R.id.help_retire).length() > 0);
	}

	@Test
	public void privacyShowsTheStatementAndOpensTheSite() {
		menu(R.id.ai_privacy_statement);
		AlertDialog privacy = latestDialog();
		assertTrue(shown(privacy, R.id.privacy_statement).contains("on this device"));
		privacy.findViewById(R.id.btFB).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void everyEighthChoiceOffersTheUpgradeWhichFindsNoStore() throws Exception {
		// Seven choices show no offer; the eighth does. The identity check below shows that a new
		// dialog appeared.
		for (int i = 0; i < 7; i++)
			menu(R.id.ai_next);
		AlertDialog before = latestDialog();
		menu(R.id.ai_next);
		AlertDialog offer = latestDialog();
		assertTrue(offer != before);
		assertEquals("Purchase Request", shadowOf(offer).getTitle().toString());
		click(offer, DialogInterface.BUTTON_POSITIVE);
		assertEquals(NO_STORE, awaitAlert());
		// ownershipType stays 0 because the purchase never went through.
		assertEquals(0, app.ownershipType);
	}

	@Test
	public void upgradeItemEndsInTheNoStoreAlert() throws Exception {
		menu(R.id.ai_upgrade);
		assertEquals(NO_STORE, awaitAlert());
	}

	@Test
	public void ownedStateHidesTheTrialNoticeOnResume() {
		controller.pause();
		// The stored flag is written while the activity is paused, so resume reads it, hides the
		// trial notice and sets ownershipType to 1.
		prefs().edit().putInt("hasFullVersion", 1).commit();
		controller.resume();
		idle();
		assertEquals(View.GONE, app.findViewById(R.id.llAd).getVisibility());
		assertEquals(1, app.ownershipType);
	}
}
