/*
 * Runs a dry-fire par timer over drills kept in the dry_fire_event table. One drill row, named by
 * idExercise within the cursor curExercises (all drills, or one drillset's), is bound to the
 * views, and saveDrill writes edits back before most navigation and menu actions. buildRepTable
 * turns the basic or advanced fields into the static repSteps, and chained CountDownTimers walk it
 * by the static stepCount and repCount, beeping at rep start, rep stop, step change and finish;
 * both counters at zero mean the next start is a new run. onResume reloads preferences, trial and
 * ownership before binding, onPause saves or pauses, and finished reps are logged on a worker
 * thread.
 */
package com.lantarel.dryfirepartimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.ContextCompat;

import com.lantarel.dryfirepartimer.dialogs.CloudNote;
import com.lantarel.dryfirepartimer.dialogs.DialogDrillset;
import com.lantarel.dryfirepartimer.dialogs.DialogSharing;
import com.lantarel.dryfirepartimer.dialogs.Privacy;
import com.lantarel.dryfirepartimer.dialogs.SharingDrill;
import com.lantarel.dryfirepartimer.sql.SQLhelper;
import com.lantarel.dryfirepartimer.util.FileAccess;
import com.lantarel.dryfirepartimer.util.GoogleBilling;
import com.lantarel.dryfirepartimer.util.Helpers;
import com.lantarel.dryfirepartimer.util.PitchPlayer2;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * The rep table, run counters, timing values and screen-enabled flag are static fields, so every
 * instance of this activity shares them.
 */
public class DryFireTimer extends Activity {

	/**
	 * Default beep frequencies, in the units generateTone takes. The seek bars hold frequency
	 * minus PITCH_FREQUENCY_MINIMUM as progress, so the start default of 800 shows as progress
	 * 300.
	 */
	public static final int DEFAULT_PITCH_FREQUENCY_START = 800;
	public static final int DEFAULT_PITCH_FREQUENCY_STOP = 1000;
	public static final int DEFAULT_PITCH_FREQUENCY_STEP = 900;
	public static final int DEFAULT_PITCH_FREQUENCY_FINISH = 1100;
	/**
	 * Bounds of the seek bar range: setMax gets 1500 - 500 = 1000, and a progress p maps back to p
	 * + 500.
	 */
	public static final int PITCH_FREQUENCY_MINIMUM = 500;
	public static final int PITCH_FREQUENCY_MAXIMUM = 1500;
	/**
	 * Request code matched in onRequestPermissionsResult; any other code shows an alert.
	 */
	public static final int PERMISSION_REQUEST = 121;
	private static final String TAG = "DryFireTimer";
	/**
	 * Operation codes handed to CloudNote by showBackup; WARN_WARN also restarts the seven-day
	 * backup reminder clock in millisBkup.
	 */
	public static final String WARN_WARN = "WARNING";
	public static final String WARN_RESTORE = "RESTORE";
	public static final String WARN_BACKUP = "BACKUP";
	/**
	 * Index of the SKU that setVersion stores as order_sku, taken from the product list the
	 * billing check returns.
	 */
	private static final int inAppSKU_current = 0;// Google Billing response

	/**
	 * Edit-field colours for the two display modes, filled in onStart and applied by
	 * setDisplayMode.
	 */
	public static int ET_COLOR_BACKGROUND_DAY;
	public static int ET_COLOR_BACKGROUND_NIGHT;
	public static int ET_COLOR_TEXT_DAY;
	public static int ET_COLOR_TEXT_NIGHT;

	public static boolean hasEvents;
	public static Long fRunningMilliseconds;
	/**
	 * Wall-clock start of the current run, set by newTimerStart and written as date_add of the
	 * practice-time history row; dtRunningStop is refreshed on every logged rep.
	 */
	public static Date dtRunningStart;
	public static Date dtRunningStop;
	public static boolean isPersonal = false;

	/**
	 * Kept so enableAll can turn menu group 0 off during a run and _setPremiumView can hide the
	 * upgrade item; both are null until onCreateOptionsMenu runs.
	 */
	private static Menu mainMenu;
	private static MenuItem miPremium;
	/**
	 * Rep table built by buildRepTable: one RepStepMillis per step, each holding its reps.
	 * stepCount and repCount index into it, so every rebuild must also zero them, which
	 * buildRepTable does first.
	 */
	private static ArrayList<RepStepMillis> repSteps = new ArrayList<>();
	private static boolean isFirstRep = true;
	private static int repMax;// reps for current step
	private static int repIncr;// rep increment for each successive step
	private static int repCurrent;
	private static int stepCount; // step counter
	private static int repCount; // rep counter within the current step
	/**
	 * Filled with the current date by the first savePreferences call if still null, then stored as
	 * yyyy-MM-dd text.
	 */
	private static Date lastDate = null;
	private static String strLastDate;
	/**
	 * Delay in seconds before the first rep and before later reps, set by validateParms; basic
	 * mode sets both from its single delay field.
	 */
	private static float delayMaxFirst;
	private static float delayMax;
	private static boolean randomize;
	/**
	 * Random spread parsed from etRandomTime when randomize is on, else 0; delayLastRandom keeps
	 * the last parsed value so re-checking the random box restores it.
	 */
	private static float delayRandom;
	private static float delayLastRandom;
	/**
	 * False while a run is active; enableAll sets it, and onOptionsItemSelected ignores menu taps
	 * while it is false.
	 */
	private static boolean isScreenEnabled = true;

	private Random random;
	/**
	 * Open dialogs remembered so onPause can force them closed; onResume forgets them.
	 */
	private ShowSummary showSummary;
	private FindExercise findExercise;
	private ShowHistory showHistory;
	private DialogDrillset dialogDrillset;

	private int mSampleRate = 8000;
	private int mAudioSource = 0;

	public EditText etExercise;
	private EditText etDescription;
	private TextView elapsedValue;
	private TextView timerValue;
	private TextView tvStatus;
	TextView tvTrialVersion;
	private Button startButton;
	private Button stopButton;
	private Button pauseButton;
	private Switch switchBasicAdvanced;

	private ViewSwitcher vsBasicAdvanced;
	ScrollView mainView;
	private RelativeLayout rlDrillset;
	private TextView tvDrillsetName;
	private LinearLayout llAd;

	private EditText etParTime;
	private EditText etDelay;
	private EditText etReps;
	private EditText etAdvParStart;
	private EditText etAdvParFinal;
	private EditText etAdvIncr;
	private EditText etAdvDelay1;
	private EditText etAdvDelay2;
	private EditText etAdvReps;
	private EditText etAdvRepIncr;
	private CheckBox cbRandom;
	private EditText etRandomTime;
	private int viewSwitchValue = 0; // 0-Basic Screen 1-Advanced screen
	private Boolean isDelay;

	private long startTime = 0L;
	/**
	 * Trial start in epoch milliseconds; onResume loads -1 when none is stored, and _calcTrialDays
	 * then starts the trial at the current time.
	 */
	public long trialDateStart = 0L;
	public long trialDateDaysPast = 0L;
	public boolean isTrialPeriodOver = false;
	public FileAccess fileAccess;
	public int pitchPlayerDurationMillis = 375;
	/**
	 * Current beep frequencies: loaded in onResume, changed when a seek bar drag ends, written by
	 * savePreferences.
	 */
	public int pitchFrequencyStart = 0;
	public int pitchFrequencyStop = 0;
	public int pitchFrequencyStep = 0;
	public int pitchFrequencyFinish = 0;
	private String appVersionName;
	private int appVersionNumber;
	public File sdkInternalFilePath;
	public int sdkNumber;
	public String sdkRelease;
	public String sTrialPeriod;
	/**
	 * Database file in the app's external file path; bApproved_Exists records whether it existed
	 * when startUp ran and gates the weekly backup reminder in onResume.
	 */
	public File fileApprovedDB;
	public boolean bApproved_Exists = false;
	public boolean isNightMode;// Normal = day
	private List<String> inAppSKUs;
	public String order_id;// Google Billing transaction id
	public String order_sku;// Google Billing sku
	public SQLhelper sqlHelper;
	/**
	 * Gate for the preview beep in the seek bar listeners; it is turned off while code sets
	 * progress, so restoring or resetting frequencies stays silent.
	 */
	boolean makeSound = false;
	/**
	 * Drills listed on screen, replaced by every queryDB call, which closes the previous cursor
	 * first.
	 */
	public Cursor curExercises;
	public String drillsetName = null;
	/**
	 * idDrillset -1 means no drillset filter; any other value limits queryDB to that set's
	 * members.
	 */
	public long idDrillset = -1;
	public long idExercise = -1;
	/**
	 * Saved ExerciseID loaded in onResume and looked up by finishResume once the cursor has been
	 * requeried.
	 */
	private long idExerciseOnResume = -1;
	/**
	 * History row ids for the current run: -1 makes the next record call insert a row, any other
	 * value makes it update that row. newTimerStart resets both for a new run.
	 */
	long idElapsedTime = -1;
	long idHistory = -1;

	public int overrideCount;
	/**
	 * Counts menu and Stop taps for showBuyIt; onCreate starts it at 1.
	 */
	private int freeCount = 0;
	private boolean isBuyItTurn = false;
	/**
	 * Session time of the last warning dialog; showWarning shows it again after 90 minutes.
	 */
	long millisSinceLastWarning = 0;
	boolean isDebuggable = false;
	/**
	 * Builder and dialog reused by alert.
	 */
	AlertDialog.Builder bld;
	AlertDialog ad;

	private GoogleBilling googleBilling = null;
	/**
	 * ownershipType 1 unlocks the full version; setVersion maps billing code 2 to 1 as well.
	 */
	public int ownershipType = 0; // 0-Trial, 1-FullVersion
	public Helpers helpers;
	public Long lSessionStartMilliseconds = 0L;
	public DryFireApp dryFireApp;
	/**
	 * Self reference used by alert and getVersionName.
	 */
	public DryFireTimer dryFireTimer;

	long timeInMilliseconds = 0L;
	long sleepTime = 3250L;
	long updatedTime = 0L;
	long holdTime = 0L;
	/**
	 * Time of the last backup reminder; onResume shows a new one once seven days have passed.
	 */
	long millisBkup = 0L;
	/**
	 * Run timers. A non-null elapsedTimer is how onPause tells that a run is in progress, and
	 * releaseTimers nulls all three.
	 */
	CountDownTimer elapsedTimer = null;
	CountDownTimer repTimer = null;
	CountDownTimer delayTimer = null;
	/**
	 * Par times in seconds from validateParms; parTimeIncr is the amount each step cuts from the
	 * par time.
	 */
	float parTimeCurrent;
	float parTimeStart;
	float parTimeFinal;
	float parTimeIncr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The home button is handled in onOptionsItemSelected as a day/night toggle.
		getActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_dry_fire_timer);
		Log.d("onCreate", "onCreate");

		// initialize in-App billing
		inAppSKUs = new ArrayList<String>();
		// The single product SKU passed to GoogleBilling in onStart.
		inAppSKUs.add("full_version");
		isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
		dryFireApp = (DryFireApp) getApplication();
		dryFireTimer = this;
		random = new Random();
		isNightMode = false;
		// startUp sets fileApprovedDB, which instantiateSQL_Helper in onStart needs in order to
		// open the database.
		startUp();
		fileAccess = new FileAccess(this);
		millisBkup = 0;
		ownershipType = 0;
		helpers = new Helpers(this);
		hasEvents = true;
		freeCount = 1;
		order_id = null;
		order_sku = null;

		// One player per beep kind, so each keeps its own tone; initBeep fills the tones in before
		// use.
		pitchPlayerStart = new PitchPlayer2(this, 750);
		pitchPlayerStop = new PitchPlayer2(this, 750);
		pitchPlayerStep = new PitchPlayer2(this, 750);
		pitchPlayerFinish = new PitchPlayer2(this, 750);

		// linkViews must run before initEventHandlers and setSlideAction, which attach to the
		// views it finds.
		linkViews();
		initEventHandlers();
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setSlideAction();
		startButton.requestFocus();
		lSessionStartMilliseconds = getSessionTime();
		// Defaults until onResume replaces them with the stored frequencies.
		pitchFrequencyStart = DEFAULT_PITCH_FREQUENCY_START;
		pitchFrequencyStop = DEFAULT_PITCH_FREQUENCY_STOP;
		pitchFrequencyStep = DEFAULT_PITCH_FREQUENCY_STEP;
		pitchFrequencyFinish = DEFAULT_PITCH_FREQUENCY_FINISH;
		// Builds the four tones at 250 for the defaults; onStart rebuilds them at 500, and
		// newTimerStart picks a length from the par times.
		initBeep(250);
		overrideCount = 0;
	}

	/**
	 * True only when the trial has run out and the full version is not owned; the Start button
	 * then shows sTrialPeriod instead of running.
	 */
	public boolean _disableTrialPeriod() {
		if (isTrialPeriodOver && ownershipType != 1)
			return true;
		return false;
	}

	/**
	 * Counts whole days since trialDateStart and sets isTrialPeriodOver and the message in
	 * sTrialPeriod. A negative start means no trial is stored, so the trial starts now;
	 * savePreferences saves the new start on pause. Up to 30 days is still trial: after 12 days
	 * toDays gives 12 and [xx] in the notification becomes 18, while day 31 expires it.
	 */
	public void _calcTrialDays() {
		if (trialDateStart < 0) {
			trialDateStart = Calendar.getInstance().getTimeInMillis();
			trialDateDaysPast = 0L;
			isTrialPeriodOver = false;
		}
		Calendar calFrom = Calendar.getInstance();
		calFrom.setTimeInMillis(trialDateStart);
		Calendar calTo = Calendar.getInstance();
		calTo.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
		long milliseconds1 = calFrom.getTimeInMillis();
		long milliseconds2 = calTo.getTimeInMillis();
		long diff = milliseconds2 - milliseconds1;
		// toDays truncates, so 47 hours counts as 1 day.
		Long lx = TimeUnit.MILLISECONDS.toDays(diff);
		trialDateDaysPast = lx;
		if (trialDateDaysPast > 30) {
			isTrialPeriodOver = true;
			sTrialPeriod = getResources().getString(R.string.trial_expired);
		} else {
			lx = 30 - trialDateDaysPast;
			Long yx;
			yx = (lx < 0) ? 0 : lx;
			sTrialPeriod = getResources().getString(R.string.trial_notification);
			sTrialPeriod = sTrialPeriod.replace("[xx]", Long.toString(yx));
		}

		// tvTrialVersion is null before linkViews runs.
		if (tvTrialVersion != null)
			tvTrialVersion.setText(sTrialPeriod);
		_testRetirement();
	}

	private void _testRetirement() {
	}

	// ------------------------------------------------------------------------------------------------------
	// PREMIUM SCREEN
	// ------------------------------------------------------------------------------------------------------
	int tmpHasFullVersion;
	/**
	 * Root of the layout, set in linkViews and redrawn after the premium view changes.
	 */
	View rootView;

	/**
	 * Shows or hides the ad panel and the upgrade menu item from ownershipType. The value is
	 * copied to tmpHasFullVersion and the change posted to the main looper, so it runs on the UI
	 * thread whichever thread calls it.
	 */
	public void _setPremiumView() {
		tmpHasFullVersion = ownershipType;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				// 1 is the full version: no ad panel and no upgrade item; any other value shows
				// both.
				if (tmpHasFullVersion == 1) {
					llAd.setVisibility(View.GONE);
					if (miPremium != null)
						miPremium.setVisible(false);
				} else {
					llAd.setVisibility(View.VISIBLE);
					if (miPremium != null)
						miPremium.setVisible(true);
				}
				rootView.invalidate();
			}
		});

	}

	// ------------------------------------------------------------------------------------------------------
	// PITCH SECTION
	// ------------------------------------------------------------------------------------------------------
	PitchPlayer2 pitchPlayerStart;
	PitchPlayer2 pitchPlayerStop;
	PitchPlayer2 pitchPlayerStep;
	PitchPlayer2 pitchPlayerFinish;
	SeekBar sbBeepStart;
	SeekBar sbBeepEnd;
	SeekBar sbBeepStep;
	SeekBar sbBeepFinish;
	TextView tvResetFrequencies;

	/**
	 * Regenerates all four tones at their current frequencies with the given length; a frequency
	 * change is only heard after this runs.
	 */
	void initBeep(int ttl) {
		pitchPlayerStart.generateTone(pitchFrequencyStart, ttl);
		pitchPlayerStop.generateTone(pitchFrequencyStop, ttl);
		pitchPlayerStep.generateTone(pitchFrequencyStep, ttl);
		pitchPlayerFinish.generateTone(pitchFrequencyFinish, ttl);

	}

	/**
	 * Picks a tone length from the shorter par time: if either start or final par is at most 1.0 s
	 * use 225, at most 1.5 s use 275, else 350. Example: start 2.0 and final 1.2 gives 275.
	 */
	void initBeeps() {
		if (parTimeStart <= 1.0 || parTimeFinal <= 1.0)
			initBeep(225);
		else if (parTimeStart <= 1.5 || parTimeFinal <= 1.5)
			initBeep(275);
		else
			initBeep(350);
	}

	// ------------------------------------------------------------------------------------------------------
	// GENERAL ROUTINES
	// ------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("onDestroy", "onDestroy");
		// Releases the cursor held since the last queryDB.
		if (curExercises != null)
			curExercises.close();

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("onPause", "onPause");
		// No run: save the drill and close the dialogs. A run past its first rep is paused so it
		// can resume where it stopped; one still on step 0, rep 0 is stopped and reset.
		if (elapsedTimer == null) {
			saveDrill();
			if (findExercise != null) {
				findExercise.forceClose();
				findExercise = null;
			}
			if (showHistory != null) {
				showHistory.forceClose();
				showHistory = null;
			}
			if (showSummary != null) {
				showSummary.forceClose();
				showSummary = null;
			}
		} else if (stepCount > 0 || repCount > 0)
			newTimerPause();
		else
			newTimerStop(true);
		// Runs in every case, so frequencies, drill id and purchase state survive the activity.
		savePreferences();
	}

	/**
	 * Writes the keys onResume reads back, plus the trial start and the backup and warning clocks.
	 * It uses apply, so the write completes in the background.
	 */
	public void savePreferences() {
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("DryFireTimer",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putLong("ExerciseID", idExercise);
		editor.putInt("hasFullVersion", ownershipType);
		editor.putString("order_id", order_id);
		editor.putString("order_sku", order_sku);
		editor.putBoolean("isNightMode", isNightMode);
		editor.putLong("trialDateStart", trialDateStart);
		if (lastDate == null)
			lastDate = new java.util.Date();
		strLastDate = DateFormat.format("yyyy-MM-dd", lastDate.getTime()).toString();
		editor.putString("lastDate", strLastDate);
		editor.putLong("millisSinceLastWarning", millisSinceLastWarning);
		editor.putLong("DrillsetID", idDrillset);
		editor.putString("DrillsetName", drillsetName);
		editor.putString("order_id", order_id);
		editor.putString("order_sku", order_sku);
		editor.putLong("millisBkup", millisBkup);
		editor.putInt("pitch_frequency_start", pitchFrequencyStart);
		editor.putInt("pitch_frequency_stop", pitchFrequencyStop);
		editor.putInt("pitch_frequency_step", pitchFrequencyStep);
		editor.putInt("pitch_frequency_finish", pitchFrequencyFinish);
		editor.apply();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("onStart", "onStart");
		// Tones are rebuilt at 500 each time the activity becomes visible.
		initBeep(500);
		// Opens the database before onResume queries it.
		instantiateSQL_Helper();
		ET_COLOR_BACKGROUND_DAY = Color.parseColor("#F0F0F0");
		ET_COLOR_BACKGROUND_NIGHT = Color.parseColor("#404040");
		ET_COLOR_TEXT_DAY = ContextCompat.getColor(this, R.color.primary_text_light);
		ET_COLOR_TEXT_NIGHT = ContextCompat.getColor(this, R.color.primary_text_dark);
		setDisplayMode();
		// Created once per activity instance; its ownership callback feeds setVersion, and
		// onResume calls checkOwnership on it.
		if (googleBilling == null) {
			googleBilling = new GoogleBilling(this, inAppSKUs, 0) {

				@Override
				public void onOwnershipChecked(int ownership, String orderId, List<String> productSKUs,
						String errorMessage) {
					setVersion(ownership, orderId, productSKUs, errorMessage);
				}

			};
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d("OnStop", "OnStop");
		// Closes the database and the billing connection; onStart reopens the database on return.
		if (sqlHelper != null)
			sqlHelper.closeDatabase();
		if (googleBilling != null)
			googleBilling.endConnection();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("onResume", "onResume");
		overrideCount = 0;
		// Dialog references from before the pause are dropped.
		findExercise = null;
		showHistory = null;
		showSummary = null;

		SharedPreferences preferences = getApplicationContext().getSharedPreferences("DryFireTimer",
				Context.MODE_PRIVATE);
		ownershipType = preferences.getInt("hasFullVersion", 0);
		order_sku = preferences.getString("order_sku", null);
		order_id = preferences.getString("order_id", null);

		isNightMode = preferences.getBoolean("isNightMode", false);
		pitchFrequencyStart = preferences.getInt("pitch_frequency_start", DEFAULT_PITCH_FREQUENCY_START);
		pitchFrequencyStop = preferences.getInt("pitch_frequency_stop", DEFAULT_PITCH_FREQUENCY_STOP);
		pitchFrequencyStep = preferences.getInt("pitch_frequency_step", DEFAULT_PITCH_FREQUENCY_STEP);
		pitchFrequencyFinish = preferences.getInt("pitch_frequency_finish", DEFAULT_PITCH_FREQUENCY_FINISH);
		// Muted while the seek bars move to the stored values: each setProgress fires
		// onProgressChanged, which regenerates the tone at 250 but skips the preview beep.
		makeSound = false;
		sbBeepStart.setProgress(pitchFrequencyStart - PITCH_FREQUENCY_MINIMUM);
		sbBeepEnd.setProgress(pitchFrequencyStop - PITCH_FREQUENCY_MINIMUM);
		sbBeepStep.setProgress(pitchFrequencyStep - PITCH_FREQUENCY_MINIMUM);
		sbBeepFinish.setProgress(pitchFrequencyFinish - PITCH_FREQUENCY_MINIMUM);
		makeSound = true;

		// The default of -1 makes _calcTrialDays start a new trial.
		trialDateStart = preferences.getLong("trialDateStart", -1);
		_calcTrialDays();

		// The result arrives later through onOwnershipChecked and setVersion.
		googleBilling.checkOwnership();

		strLastDate = preferences.getString("lastDate", "2012-01-01");
		millisSinceLastWarning = preferences.getLong("millisSinceLastWarning", 0);
		// SharedPreferences getLong throws ClassCastException if the key holds another type; the
		// bad key is then removed and -1 used.
		try {
			idExerciseOnResume = preferences.getLong("ExerciseID", -1);
		} catch (Exception e) {
			preferences.edit().remove("ExerciseID").apply();
			idExerciseOnResume = -1;
		}

		try {
			idDrillset = preferences.getLong("DrillsetID", -1);
		} catch (Exception e) {
			preferences.edit().remove("DrillsetID").apply();
			idDrillset = -1;
		}

		drillsetName = preferences.getString("DrillsetName", null);

		// Needs idDrillset, drillsetName and idExerciseOnResume loaded above.
		finishResume();

		millisBkup = preferences.getLong("millisBkup", 0);
		// Days since the last backup reminder: 8 days is 691,200,000 ms / 86,400,000 = 8.0, which
		// with the database present shows the reminder. A stored 0 counts from the epoch, so the
		// reminder shows on first use.
		double bkupCount = (new java.util.Date().getTime() - millisBkup) / 1000. / 60. / 60. / 24.;
		if (bkupCount >= 7.0 && bApproved_Exists)
			showBackup(WARN_WARN);
		showWarning();

		// Re-applied because isNightMode was just loaded.
		setDisplayMode();
	}

	/**
	 * Requeries the drill list and binds the saved drill, the first one if it is gone, or a new
	 * one if the list is empty. When the saved drill is not found the counters are zeroed, so a
	 * paused run is only resumed on the same drill.
	 */
	public void finishResume() {
		showDrillset();

		queryDB();

		// createNewExercise binds the new row itself, so bindRowToViews is only called here in the
		// other branch.
		if (curExercises.getCount() == 0) {
			createNewExercise();
			repCount = 0;
			stepCount = 0;
		} else {
			if (!findExercise(idExerciseOnResume)) {
				curExercises.moveToFirst();
				idExercise = curExercises.getLong(curExercises.getColumnIndex("_id"));
				repCount = 0;
				stepCount = 0;
			}
			bindRowToViews();
		}
		// Nonzero counters mean a paused run; its current rep is shown instead of rebuilding,
		// which would zero them.
		if (stepCount == 0 && repCount == 0)
			buildRepTable(true);
		else
			showTimerValues();
	}

	/**
	 * Shows the drillset banner only when a drillset filter is set, as the set name followed by
	 * cursor position and row count: with the cursor on index 2 of 5 rows it reads the name, then
	 * 3, the df_pnl_of text and 5 in brackets. Without a cursor yet the label is empty.
	 */
	public void showDrillset() {
		if (idDrillset > -1) {
			rlDrillset.setVisibility(View.VISIBLE);
			String s0 = "";
			if (curExercises != null) {
				if (drillsetName != null)
					s0 = drillsetName;
				s0 = s0 + " (";
				s0 = s0 + (curExercises.getPosition() + 1);
				s0 = s0 + " ";
				s0 = s0 + getString(R.string.df_pnl_of);
				s0 = s0 + " ";
				s0 = s0 + curExercises.getCount();
				s0 = s0 + ")";
			}
			tvDrillsetName.setText(s0);

		} else
			rlDrillset.setVisibility(View.GONE);
	}

	/**
	 * Shows ShowWarning once at least 90 whole minutes of session time have passed since the last
	 * one, then restarts the count. Integer division means 89 minutes 59 seconds still counts as
	 * 89 and shows nothing.
	 */
	public void showWarning() {
		long msWarning = getSessionTime();
		long mSince = (msWarning - millisSinceLastWarning) / 1000 / 60;// minutes since last warning
		if (mSince >= 90) {
			millisSinceLastWarning = msWarning;
			ShowWarning sw = new ShowWarning(this);
			sw.show();
		}
	}

	/**
	 * Logs a finished rep off the UI thread: running time first, then the per-step history row.
	 * The step, rep and history id are captured by the timer before it advances, so later counter
	 * changes do not alter what is written.
	 */
	private void recordStats(final int iStep, final int iRep, final long pidHistory) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				recordRunningTime(iStep, iRep);
				recordHistory(iStep, iRep, pidHistory);
			}
		}).start();
	}

	/**
	 * Keeps one history row per step of a run. With no row id the rep inserts a row holding the
	 * step's par time and rep_count iRep + 1, and unless it was the step's last rep keeps the id
	 * in idHistory; later reps only update rep_count. Example: a three-rep step inserts with 1,
	 * then updates to 2 and 3.
	 */
	private void recordHistory(int iStep, int iRep, long pidHistory) {
		RepStepMillis.RepMillis repMillis;
		double dDefaultParTime;
		ContentValues cv = new ContentValues();

		repMillis = repSteps.get(iStep).getReps().get(iRep);
		dDefaultParTime = repMillis.getParTimeSeconds();
		if (pidHistory < 0) {
			cv.put("fk_event_id", idExercise);
			cv.put("date_add", SQLhelper.getDateTime());
			cv.put("par_time", dDefaultParTime);
			cv.put("rep_count", iRep + 1);
			cv.put("event_count", 1);

			long id = sqlHelper.getDbSQL().insert("dry_fire_history", null, cv);
			// alert moves to the UI thread, which matters because this runs on the thread
			// recordStats starts.
			if (id < 0)
				alert("Insert failed.");
			// The step's last rep has already set idHistory to -1 for the next step's row.
			else if (iRep + 1 < repSteps.get(iStep).getRepCount())
				idHistory = id;
		} else {
			cv.put("rep_count", iRep + 1);
			sqlHelper.getDbSQL().update("dry_fire_history", cv, "_id=" + Long.toString(pidHistory), null);
		}
	}

	/**
	 * Stores the session's running seconds in the par_time field of a history row with fk_event_id -99.
	 */
	public void recordRunningTime(int iStep, int iRep) {
		RepStepMillis.RepMillis repMillis;
		ContentValues cv;
		double dSeconds;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		dtRunningStop = new java.util.Date();

		repMillis = repSteps.get(iStep).getReps().get(iRep);
		// Running seconds as RepStepMillis worked them out for this rep.
		dSeconds = repMillis.getRunningSeconds();
		cv = new ContentValues();
		// The first logged rep of a run inserts the practice-time row and keeps its id in
		// idElapsedTime; later reps update its stop time and seconds, so each run leaves one such
		// row.
		if (idElapsedTime < 0) {
			cv.put("fk_event_id", -99);
			cv.put("date_add", df.format(dtRunningStart));
			cv.put("date_chg", df.format(dtRunningStop));
			cv.put("par_time", dSeconds);
			cv.put("rep_count", 0);
			cv.put("event_count", 1);

			idElapsedTime = sqlHelper.getDbSQL().insert("dry_fire_history", null, cv);
		} else {
			cv.put("date_chg", df.format(dtRunningStop));
			cv.put("par_time", dSeconds);
			sqlHelper.getDbSQL().update("dry_fire_history", cv, "_id=" + Long.toString(idElapsedTime), null);
		}

	}

	/**
	 * For non-owners, shows BuyIt on every eighth call: freeCount starts at 1, so calls 8, 16, 24
	 * and so on show it. Past 2000 the count restarts at 1 to stay bounded.
	 */
	public void showBuyIt() {
		if (ownershipType != 1) {
			if (freeCount % 8 == 0) {
				BuyIt bi = new BuyIt(this);
				bi.df = this;
				bi.show();
			}
			freeCount++;
			if (freeCount > 2000) {
				freeCount = 1;
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored statically for enableAll, _setPremiumView and switchDayNight.
		mainMenu = menu;
		getMenuInflater().inflate(R.menu.dry_fire_timer, menu);
		miPremium = mainMenu.findItem(R.id.ai_upgrade);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id;

		// Menu taps are ignored during a run.
		if (!isScreenEnabled)
			return false;

		// Every accepted menu tap counts toward the BuyIt prompt.
		showBuyIt();

		id = item.getItemId();
		clearStatus();

		// The action bar home button toggles day and night through the matching menu item.
		if (id == android.R.id.home) {
			switchDayNight(mainMenu.findItem(R.id.ai_day_night));
			return true;
		}

		switch (id) {
		// New, delete, export and purge are refused while a drillset filter is set. Actions that
		// leave the current drill or open a dialog call saveDrill first, so edits in the fields
		// are stored.
		case R.id.ai_new:
			if (isDrillsetMode())
				alert("Option not available while in Drillset Mode");
			else {
				saveDrill();
				createNewExercise();
			}
			break;
		case R.id.ai_delete:
			if (isDrillsetMode())
				alert("Option not available while in Drillset Mode");
			else {
				saveDrill();
				deleteExercise(idExercise);
			}
			break;
		case R.id.ai_next:
			saveDrill();
			moveNext();
			break;
		case R.id.ai_prior:
			saveDrill();
			movePrior();
			break;
		case R.id.ai_backup:
			// FileAccess is created on demand if absent before the backup note opens.
			if (fileAccess == null)
				fileAccess = new FileAccess(this);
			showBackup(WARN_BACKUP);
			break;
		case R.id.ai_restore:
			if (fileAccess == null)
				fileAccess = new FileAccess(this);
			showBackup(WARN_RESTORE);
			break;
		case R.id.ai_upgrade:
			upgradeApp();
			break;
		case R.id.ai_about:
			saveDrill();
			About abtDlg = new About(this);
			abtDlg.show();
			break;
		case R.id.ai_help:
			saveDrill();
			Help helpDlg;
			helpDlg = new Help(this);
			helpDlg.show();
			break;
		case R.id.ai_privacy_statement:
			saveDrill();
			Privacy openPrivacyStatement = new Privacy(this);
			openPrivacyStatement.show();
			break;
		case R.id.ai_export:
			if (isDrillsetMode())
				alert("Option not available while in Drillset Mode");
			else {
				saveDrill();
				Export exportDlg;
				exportDlg = new Export(this);
				exportDlg.df = this;
				exportDlg.show();
			}
			break;
		case R.id.ai_purge:
			if (isDrillsetMode())
				alert("Option not available while in Drillset Mode");
			else {
				saveDrill();
				PurgeHistory purgeDlg;
				purgeDlg = new PurgeHistory(this);
				purgeDlg.df = this;
				purgeDlg.show();
			}
			break;
		case R.id.ai_show_history:
			saveDrill();
			showHistory = new ShowHistory(this);
			showHistory.df = this;
			showHistory.show();
			break;
		case R.id.ai_session_timer:
			saveDrill();
			PracticeTime pt = new PracticeTime(this);
			pt.df = this;
			pt.show();
			break;
		case R.id.ai_find:
			saveDrill();
			findExercise = new FindExercise(this);
			findExercise.df = this;
			findExercise.show();
			break;
		case R.id.ai_drillset:
			saveDrill();
			dialogDrillset = new DialogDrillset(this, idDrillset, drillsetName);
			dialogDrillset.show();
			break;
		case R.id.ai_sharing:
			saveDrill();
			// Clears the import flag, hands this activity to the app object and refills its full
			// drill list from the cursor before the sharing dialog opens.
			dryFireApp.setLoadsToImport(false);
			dryFireApp.setDryFireTimer(this);
			loadDrillArray();
			dryFireApp.getaSelectedPtrs().clear();
			DialogSharing dsd = new DialogSharing(this, dryFireApp);
			dsd.show();
			break;
		case R.id.ai_show_summary:
			saveDrill();
			showSummary = new ShowSummary(this);
			showSummary.df = this;
			showSummary.show();
			break;
		case R.id.ai_day_night:
			switchDayNight(item);
			break;
		default:
			break;
		}// end switch

		return true;
	}

	public void alert(final String pMessage) {
		// Shows a one-button message on the UI thread, so worker threads such as the one in
		// recordStats can call it. A failure while showing is logged instead of thrown.
		dryFireTimer.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				DryFireTimer.this.bld = new AlertDialog.Builder(dryFireTimer);
				DryFireTimer.this.bld.setMessage(pMessage);
				DryFireTimer.this.bld.setNeutralButton("OK", null);
				try {
					DryFireTimer.this.ad = DryFireTimer.this.bld.create();
					DryFireTimer.this.ad.show();
				} catch (Exception e) {
					Log.e("DryFireAlert", e.getMessage());
				}
			}

		});
	}

	// ------------------------------------------------------------------------------------------------------
	// DRILL SCREEN
	// ------------------------------------------------------------------------------------------------------
	public boolean findExercise(long idExercise) {
		// Moves the cursor to the row with this _id and makes it current; a negative id picks the
		// first row. When no row matches, false is returned with the cursor past the last row, so
		// callers must move it before reading.
		if (curExercises == null)
			return false;
		if (curExercises.getCount() == 0)
			return false;

		curExercises.moveToFirst();
		if (idExercise < 0) {
			this.idExercise = curExercises.getLong(curExercises.getColumnIndex("_id"));
			return true;
		}

		do {
			if (idExercise == curExercises.getLong(curExercises.getColumnIndex("_id"))) {
				this.idExercise = idExercise;
				return true;
			}
		} while (curExercises.moveToNext());
		return false;
	}

	/**
	 * Copies the cursor's current row into every field, or clears them all when the cursor is
	 * empty, then re-applies the enabled state and focus.
	 */
	public void bindRowToViews() {
		if (curExercises.getCount() == 0) {
			idExercise = -1;
			etExercise.setText(null);
			etDescription.setText(null);
			switchBasicAdvanced.setChecked(false);
			viewSwitchValue = 0;
			etReps.setText(null);
			etParTime.setText(null);
			etDelay.setText(null);
			etReps.setText(null);
			etAdvParStart.setText(null);
			etAdvParFinal.setText(null);
			etAdvIncr.setText(null);
			etAdvDelay1.setText(null);
			etAdvDelay2.setText(null);
			cbRandom.setChecked(true);
			etRandomTime.setText(null);
			etAdvReps.setText(null);
			etAdvRepIncr.setText(null);
			timerValue.setText("");
			elapsedValue.setText("");
			showDrillset();
		} else {
			idExercise = curExercises.getLong(curExercises.getColumnIndex("_id"));
			etExercise.setText(curExercises.getString(curExercises.getColumnIndex("event_name")));
			etDescription.setText(curExercises.getString(curExercises.getColumnIndex("event_description")));

			// event_format 1 is the advanced layout. setChecked only fires the switch listener,
			// and with it switchViews and buildRepTable, when the state actually changes.
			if (curExercises.getInt(curExercises.getColumnIndex("event_format")) == 1) {
				switchBasicAdvanced.setChecked(true);
				viewSwitchValue = 1;
			} else {
				switchBasicAdvanced.setChecked(false);
				viewSwitchValue = 0;
			}

			// Basic and advanced fields share the columns default_par_time, default_delay_time and
			// default_rep_count, so both layouts show the same values.
			etReps.setText(curExercises.getString(curExercises.getColumnIndex("default_rep_count")));
			etParTime.setText(curExercises.getString(curExercises.getColumnIndex("default_par_time")));
			etDelay.setText(curExercises.getString(curExercises.getColumnIndex("default_delay_time")));
			etReps.setText(curExercises.getString(curExercises.getColumnIndex("default_rep_count")));

			etAdvParStart.setText(curExercises.getString(curExercises.getColumnIndex("default_par_time")));
			etAdvParFinal.setText(curExercises.getString(curExercises.getColumnIndex("default_par_time_final")));
			etAdvIncr.setText(curExercises.getString(curExercises.getColumnIndex("default_par_time_incr")));
			etAdvDelay1.setText(curExercises.getString(curExercises.getColumnIndex("default_delay_time_first")));
			etAdvDelay2.setText(curExercises.getString(curExercises.getColumnIndex("default_delay_time")));

			if (curExercises.getInt(curExercises.getColumnIndex("default_randomize")) == 1) {

				cbRandom.setChecked(true);
				etRandomTime.setEnabled(true);
				etRandomTime
						.setText(curExercises.getString(curExercises.getColumnIndex("default_randomize_time")));
			} else {
				// Without randomization the field is disabled and shows 0.00. Locale.US keeps the
				// "." that Float.parseFloat in validateParms requires.
				cbRandom.setChecked(false);
				etRandomTime.setEnabled(false);
				etRandomTime.setText(String.format(Locale.US, "%.2f", 0.0));

			}

			etAdvReps.setText(curExercises.getString(curExercises.getColumnIndex("default_rep_count")));
			etAdvRepIncr.setText(curExercises.getString(curExercises.getColumnIndex("rep_count_incr")));

			// Rebuilt only when no run is in progress, since a rebuild zeroes its counters.
			if (repCount == 0 && stepCount == 0)
				buildRepTable(true);
			showDrillset();
		}

		refreshScreen();
	}

	/**
	 * Applies the current run state to the controls, hides the keyboard and moves focus to Start.
	 */
	private void refreshScreen() {
		enableAll(isScreenEnabled);
		removeKeyBoard(etReps);
		startButton.requestFocus();
	}

	private void removeKeyBoard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Steps the cursor back one drill and binds it. An empty list gets a new drill, a negative id
	 * starts at the first row, an id not in the list starts at the last, and on the first row it
	 * stays there with a toast.
	 */
	public void movePrior() {
		if (curExercises == null)
			queryDB();
		if (curExercises.getCount() == 0) {
			createNewExercise();
			bindRowToViews();
			return;
		}
		if (idExercise < 0)
			curExercises.moveToFirst();
		else if (!findExercise(idExercise))
			curExercises.moveToLast();
		else {
			if (!curExercises.moveToPrevious()) {
				curExercises.moveToFirst();
				toastIt("First Exercise");
			}
		}
		idExercise = curExercises.getLong(curExercises.getColumnIndex("_id"));
		bindRowToViews();
		startButton.requestFocus();
	}

	/**
	 * Mirror of movePrior: an id not in the list starts at the first row, and on the last row it
	 * stays there with a toast.
	 */
	public void moveNext() {
		if (curExercises == null)
			queryDB();
		if (curExercises.getCount() == 0) {
			createNewExercise();
			bindRowToViews();
			return;
		}
		if (idExercise < 0)
			curExercises.moveToFirst();
		else if (!findExercise(idExercise))
			curExercises.moveToFirst();
		else {
			if (!curExercises.moveToNext()) {
				curExercises.moveToLast();
				toastIt("Last Exercise");
			}
		}
		idExercise = curExercises.getLong(curExercises.getColumnIndex("_id"));
		bindRowToViews();
		startButton.requestFocus();
	}

	public void toastIt(String pMessage) {
		Toast.makeText(this, pMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Inserts a drill named New Exercise plus the time of day, with every number zero, then
	 * requeries and binds it. In drillset mode the new row is not a member of the set, so
	 * findExercise fails and the first member is shown. If the insert fails, the current cursor
	 * row is bound again.
	 */
	public void createNewExercise() {
		ContentValues v;
		java.text.SimpleDateFormat sdfFormatTime;

		sdfFormatTime = new SimpleDateFormat("HH:mm:ss");

		String s = sdfFormatTime.format(new Date());
		s = "New Exercise " + s;

		v = new ContentValues();
		v.put("event_name", s);
		v.put("event_description", "Exercise Description");
		v.put("default_rep_count", 0);
		v.put("event_format", 0);
		v.put("date_add", SQLhelper.getDate());
		v.put("default_par_time", 0);
		v.put("default_delay_time", 0);
		v.put("default_delay_time_first", 0);
		v.put("default_par_time_final", 0);
		v.put("default_par_time_incr", 0);
		v.put("default_randomize", 0);
		v.put("default_randomize_time", 0);

		idExercise = sqlHelper.getDbSQL().insert("dry_fire_event", null, v);
		if (idExercise < 0) {
			alert("Failed to create new Exercise");
			bindRowToViews();
			return;
		}

		queryDB();

		if (!findExercise(idExercise)) {
			curExercises.moveToFirst();
			idExercise = curExercises.getLong(curExercises.getColumnIndex("_id"));
		}

		bindRowToViews();

	}

	/**
	 * Writes the fields to the row named by idExercise, then requeries and finds it again, since a
	 * renamed drill can move in the name order. Basic mode zeroes the advanced-only columns;
	 * advanced mode also stores rep_count_incr. Fields that do not parse are stored as 0.
	 */
	private void saveDrill() {
		String whereStatement;

		whereStatement = "_id=" + Long.toString(idExercise);

		ContentValues v = new ContentValues();
		v.put("_id", idExercise);
		v.put("event_name", etExercise.getText().toString());
		v.put("event_description", etDescription.getText().toString());
		v.put("event_format", cvrtBool2Int(switchBasicAdvanced));
		v.put("date_chg", SQLhelper.getDate());
		if (viewSwitchValue == 0) {
			v.put("default_par_time", cvrtString2Dbl(etParTime));
			v.put("default_delay_time", cvrtString2Dbl(etDelay));
			v.put("default_rep_count", cvrtString2Int(etReps));
			v.put("default_randomize", 0);
			v.put("default_randomize_time", 0);
			v.put("default_par_time_final", 0);
			v.put("default_delay_time_first", 0);
			v.put("default_par_time_incr", 0);

		} else {
			v.put("default_par_time", cvrtString2Dbl(etAdvParStart));
			v.put("default_par_time_final", cvrtString2Dbl(etAdvParFinal));
			v.put("default_par_time_incr", cvrtString2Dbl(etAdvIncr));
			v.put("default_delay_time", cvrtString2Dbl(etAdvDelay2));
			v.put("default_delay_time_first", cvrtString2Dbl(etAdvDelay1));
			v.put("default_randomize", (cvrtBool2Int(cbRandom)));
			v.put("default_randomize_time", cvrtString2Dbl(etRandomTime));
			v.put("default_rep_count", cvrtString2Int(etAdvReps));
			v.put("rep_count_incr", cvrtString2Int(etAdvRepIncr));
		}

		// Opens the database if needed before the update.
		instantiateSQL_Helper();
		sqlHelper.getDbSQL().update("dry_fire_event", v, whereStatement, null);

		queryDB();

		findExercise(idExercise);
	}

	/**
	 * 1 for a checked CheckBox or Switch, 0 for anything else.
	 */
	private int cvrtBool2Int(View v) {
		if (v instanceof CheckBox) {
			if (v == null || ((CheckBox) v).isChecked() == false)
				return 0;
		} else if (v instanceof Switch) {
			if (v == null || ((Switch) v).isChecked() == false)
				return 0;
		} else
			return 0;
		return 1;
	}

	/**
	 * Parses a field as a double: 2.5 gives 2.5, while an empty or malformed field such as abc
	 * gives 0.
	 */
	private double cvrtString2Dbl(EditText et) {
		double i;
		if (et == null || et.getText() == null)
			return 0;
		try {
			i = Double.parseDouble(et.getText().toString());
		} catch (Exception e) {
			i = 0;
		}
		return i;
	}

	/**
	 * Parses a field as a whole number: 3 gives 3.0, while an empty field or a decimal such as
	 * 3.5, which parseInt rejects, gives 0.
	 */
	private double cvrtString2Int(EditText et) {
		int i;
		if (et == null || et.getText() == null)
			return 0;
		try {
			i = Integer.parseInt(et.getText().toString());
		} catch (Exception e) {
			i = 0;
		}
		return i;
	}

	/**
	 * Empties the status line and gives it the mode's plain background.
	 */
	private void clearStatus() {
		tvStatus.setText("");
		if (isNightMode)
			tvStatus.setBackgroundColor(ContextCompat.getColor(this, android.R.color.background_dark));
		else
			tvStatus.setBackgroundColor(ContextCompat.getColor(this, android.R.color.background_light));
	}

	/**
	 * Asks before deleting the current drill. On yes it removes the drill's history, its drillset
	 * memberships and then the drill row, picks the row before it to show next (or the first row,
	 * through id -1, when it was first), and requeries; an empty table gets a fresh drill.
	 */
	public void deleteExercise(final long id) {
		AlertDialog.Builder msgBox = new AlertDialog.Builder(this);

		msgBox.setTitle("Exercise Delete Confirmation");
		// The name comes from the cursor, which must be on the drill being deleted.
		msgBox.setMessage("Delete Exercise: " + curExercises.getString(curExercises.getColumnIndex("event_name")) + "?");
		msgBox.setIcon(R.drawable.ic_action_discard);
		msgBox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				String whereClause = "fk_event_id=" + id;
				sqlHelper.getDbSQL().delete("dry_fire_history", whereClause, null);
				whereClause = "id_dry_fire_event_id=" + id;
				sqlHelper.getDbSQL().delete("drill_set_mbr", whereClause, null);
				whereClause = "_id=" + id;
				sqlHelper.getDbSQL().delete("dry_fire_event", whereClause, null);
				curExercises.moveToPrevious();
				if (curExercises.isBeforeFirst())
					idExercise = -1;
				else
					idExercise = curExercises.getLong(curExercises.getColumnIndex("_id"));

				queryDB();
				if (curExercises.getCount() == 0)
					createNewExercise();
				else {
					findExercise(idExercise);
					bindRowToViews();
				}
			}

		});
		msgBox.setNegativeButton("No", null);
		msgBox.show();
	}

	/**
	 * Saves the drill and starts the purchase flow; the outcome returns through setVersion.
	 */
	public void upgradeApp() {
		saveDrill();
		googleBilling.makePurchase();

	}

	/**
	 * enable false is the running state: edit fields, Start and menu group 0 off, Stop and Pause
	 * on, and the screen kept awake; true is the reverse. The random time field is enabled only
	 * when enable is true and the random box is checked.
	 */
	public void enableAll(boolean enable) {
		isScreenEnabled = enable;
		if (mainMenu != null)
			mainMenu.setGroupEnabled(0, enable);
		etExercise.setEnabled(isScreenEnabled);
		etDescription.setEnabled(isScreenEnabled);
		etReps.setEnabled(isScreenEnabled);
		etDelay.setEnabled(isScreenEnabled);
		etParTime.setEnabled(isScreenEnabled);
		etAdvParStart.setEnabled(isScreenEnabled);
		etAdvParFinal.setEnabled(isScreenEnabled);
		etAdvIncr.setEnabled(isScreenEnabled);
		etAdvDelay1.setEnabled(isScreenEnabled);
		etAdvDelay2.setEnabled(isScreenEnabled);
		etAdvReps.setEnabled(isScreenEnabled);
		etAdvRepIncr.setEnabled(isScreenEnabled);
		cbRandom.setEnabled(isScreenEnabled);
		etRandomTime.setEnabled(isScreenEnabled && cbRandom.isChecked());

		switchBasicAdvanced.setEnabled(isScreenEnabled);
		startButton.setEnabled(isScreenEnabled);
		stopButton.setEnabled(!isScreenEnabled);
		pauseButton.setEnabled(!isScreenEnabled);

		keepScreenOn(!isScreenEnabled);
	}

	/**
	 * Requires a whole number of at least 0; zero passes here, and validateParms then requires at
	 * least one rep. A non-numeric value throws NumberFormatException from parseInt.
	 */
	private int validateSetReps(String value, String fieldName) throws Exception {
		if (value.isEmpty())
			throw new Exception(fieldName + " Required");
		int reps = Integer.parseInt(value);
		if (reps < 0)
			throw new Exception(fieldName + " must be greater than zero.");
		return reps;
	}

	/**
	 * Requires a non-negative step cut; validateParms adds the 0.1 second minimum when start and
	 * final par differ.
	 */
	private float validateSetAdvIncr(String value) throws Exception {
		if (value.isEmpty())
			throw new Exception("Step Count Required");
		float incr = Float.parseFloat(value);
		if (incr < 0.)
			throw new Exception("Steps must be positive number.");
		return incr;
	}

	/**
	 * Requires at least half a second: 0.4 throws, 0.5 passes.
	 */
	private float validateSetDelay(String value) throws Exception {
		if (value.isEmpty())
			throw new Exception("Delay Required");

		float delay = Float.parseFloat(value);
		if (delay < .5)
			throw new Exception("At least 0.5 second Delay required.");
		return delay;
	}

	/**
	 * Takes the absolute value and requires it not to exceed the later-rep delay: -0.3 with a 2
	 * second delay gives 0.3, while 2.5 throws. An empty field throws from parseFloat.
	 */
	private float validateSetRandomTime(String value, float delayMax) throws Exception {
		float rMax = Float.parseFloat(value);
		rMax = Math.abs(rMax);
		if (rMax > delayMax)
			throw new Exception("Randomization time must be less than delay time.");
		return rMax;

	}

	/**
	 * Requires at least 0.4 seconds of par time.
	 */
	private float validateSetParTime(String value) throws Exception {
		if (value.isEmpty())
			throw new Exception("Par Time(s) Required");

		float parTime = Float.parseFloat(value);
		if (parTime < .4)
			throw new Exception("At least 0.4 second Par time required.");
		return parTime;
	}

	/**
	 * The pause button doubles as resume: while it shows the pause label it pauses, otherwise it
	 * restores that label and restarts from the saved step and rep.
	 */
	public void timerPause() {
		if (pauseButton.getText().toString().equals(getResources().getString(R.string.pauseButtonLabel)))
			newTimerPause();
		else {
			pauseButton.setText(getResources().getString(R.string.pauseButtonLabel));
			newTimerStart(stepCount, repCount);
		}
	}

	/**
	 * Shows the basic (0) or advanced (1) layout and rebuilds the rep table from its fields.
	 */
	public void switchViews(boolean isAdvanced) {

		if (!isAdvanced)
			viewSwitchValue = 0;
		else
			viewSwitchValue = 1;
		vsBasicAdvanced.setDisplayedChild(viewSwitchValue);
		buildRepTable(true);
	}

	private void setSlideAction() {

		Animation slide_in_left = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		Animation slide_out_right = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

		vsBasicAdvanced.setInAnimation(slide_in_left);
		vsBasicAdvanced.setOutAnimation(slide_out_right);
	}

	/**
	 * Two decimals in the device locale: 1.5 gives 1.50, or 1,50 where a comma is the decimal
	 * mark.
	 */
	private String formatTimerValue(Float parTime) {
		String sTimerValue = "";

		try {
			sTimerValue = String.format(Locale.getDefault(), "%.2f", parTime);
		} catch (Exception e) {
			sTimerValue = String.format(Locale.getDefault(), "%.2f", 0.0f);
		}
		return sTimerValue;
	}

	/**
	 * Finds every view used here and sets the seek bars to span 0 to 1000 at the default
	 * frequencies; onResume later moves them to the stored values.
	 */
	private void linkViews() {
		mainView = findViewById(R.id.MainScroll);
		rootView = mainView.getRootView();
		startButton = findViewById(R.id.startButton);
		stopButton = findViewById(R.id.stopButton);
		pauseButton = findViewById(R.id.pauseButton);

		/* 0-Basic Screen 1-Advanced screen */
		vsBasicAdvanced = findViewById(R.id.vsBasicAdvance);

		switchBasicAdvanced = findViewById(R.id.switchBasicAdvanced);
		etExercise = findViewById(R.id.tvExercise);
		etDescription = findViewById(R.id.tvDescription);
		timerValue = findViewById(R.id.timerValue);
		elapsedValue = findViewById(R.id.elapsedValue);
		tvStatus = findViewById(R.id.tvStatus);

		llAd = findViewById(R.id.llAd);
		llAd.setVisibility(View.VISIBLE);

		tvTrialVersion = findViewById(R.id.tvTrialVersion);

		etParTime = findViewById(R.id.etParTime);
		etDelay = findViewById(R.id.etDelayTime);
		etReps = findViewById(R.id.etReps);

		etAdvParStart = findViewById(R.id.etAdvParStart);
		etAdvParFinal = findViewById(R.id.etAdvParFinal);
		etAdvIncr = findViewById(R.id.etAdvIncr);
		etAdvDelay1 = findViewById(R.id.etAdvDelay1);
		etAdvDelay2 = findViewById(R.id.etAdvDelay2);
		etAdvReps = findViewById(R.id.etAdvReps);
		etAdvRepIncr = findViewById(R.id.etAdvRepIncrement);
		cbRandom = findViewById(R.id.cbRandom);
		etRandomTime = findViewById(R.id.etAdvRandomDelay);

		rlDrillset = findViewById(R.id.rlDrillset);
		tvDrillsetName = findViewById(R.id.tvDrillset);

		// Touching the drillset banner offers to leave drillset mode; returning false leaves the
		// touch unconsumed.
		tvDrillsetName.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				clearDrillset();
				return false;
			}

		});

		sbBeepStart = findViewById(R.id.sbBeepStart);
		sbBeepStart.setMax(PITCH_FREQUENCY_MAXIMUM - PITCH_FREQUENCY_MINIMUM);
		sbBeepStart.setProgress(DEFAULT_PITCH_FREQUENCY_START - PITCH_FREQUENCY_MINIMUM);
		sbBeepEnd = findViewById(R.id.sbBeepEnd);
		sbBeepEnd.setMax(PITCH_FREQUENCY_MAXIMUM - PITCH_FREQUENCY_MINIMUM);
		sbBeepEnd.setProgress(DEFAULT_PITCH_FREQUENCY_STOP - PITCH_FREQUENCY_MINIMUM);
		sbBeepStep = findViewById(R.id.sbBeepStep);
		sbBeepStep.setMax(PITCH_FREQUENCY_MAXIMUM - PITCH_FREQUENCY_MINIMUM);
		sbBeepStep.setProgress(DEFAULT_PITCH_FREQUENCY_STEP - PITCH_FREQUENCY_MINIMUM);
		sbBeepFinish = findViewById(R.id.sbBeepFinished);
		sbBeepFinish.setMax(PITCH_FREQUENCY_MAXIMUM - PITCH_FREQUENCY_MINIMUM);
		sbBeepFinish.setProgress(DEFAULT_PITCH_FREQUENCY_FINISH - PITCH_FREQUENCY_MINIMUM);
		tvResetFrequencies = findViewById(R.id.tvResetFrequencies);

	}

	/**
	 * Wires the buttons, the layout switch, the rep fields and the beep seek bars. Each rep field
	 * rebuilds the rep table when the keyboard's Done is pressed or focus leaves it, so the timer
	 * displays follow the fields.
	 */
	private void initEventHandlers() {
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An expired trial without the full version shows the trial message instead of
				// starting.
				if (_disableTrialPeriod()) {
					alert(sTrialPeriod);
				} else {
					// Step 0, rep 0 makes newTimerStart begin a new run.
					newTimerStart(0, 0);
				}
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stop always resets to the first rep, then counts toward the BuyIt prompt.
				newTimerStop(true);
				showBuyIt();
			}
		});

		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				timerPause();
			}
		});

		switchBasicAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switchViews(isChecked);
			}
		});

		// ***********************************************************
		// rep table inputs
		// ***********************************************************
		etParTime.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etParTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});

		etDelay.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etDelay.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});

		etReps.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etReps.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});

		etAdvParStart.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etAdvParStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});

		etAdvParFinal.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etAdvParFinal.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});

		etAdvIncr.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etAdvIncr.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});

		etAdvDelay1.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etAdvDelay1.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});
		etAdvDelay2.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etAdvDelay2.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});

		etAdvReps.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etAdvReps.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});

		etAdvRepIncr.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etAdvRepIncr.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});

		// Checking the box restores the last random spread, or 0.25 when that is not above 0;
		// unchecking writes 0.00 and disables the field. Locale.US keeps the dot that parseFloat
		// needs.
		cbRandom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (cbRandom.isChecked()) {
					if (delayLastRandom > 0)
						etRandomTime.setText(String.format(Locale.US, "%.2f", delayLastRandom));
					else
						etRandomTime.setText(String.format(Locale.US, "%.2f", .25));
					etRandomTime.setEnabled(true);
				} else {
					etRandomTime.setText(String.format(Locale.US, "%.2f", 0.0f));
					etRandomTime.setEnabled(false);
				}
				buildRepTable(true);
			}

		});

		etRandomTime.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
					buildRepTable(true);
				return false;
			}

		});
		etRandomTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					buildRepTable(true);
			}

		});

		// Seek bars only preview while moving: progress p regenerates the tone at p + 500 and
		// beeps if makeSound is on. The frequency field is set only when a drag ends, so
		// setProgress from code changes the tone but not pitchFrequencyStart.
		sbBeepStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int newFreq = progress + PITCH_FREQUENCY_MINIMUM;
				Log.d("new frequency", String.format("%d", newFreq));
				pitchPlayerStart.generateTone(newFreq, 250);
				if (makeSound)
					pitchPlayerStart.beep(0);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				int newFreq = seekBar.getProgress() + PITCH_FREQUENCY_MINIMUM;
				Log.d("new frequency", String.format("%d", newFreq));
				pitchPlayerStart.generateTone(newFreq, 250);
				if (makeSound)
					pitchPlayerStart.beep(0);
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				pitchFrequencyStart = seekBar.getProgress() + PITCH_FREQUENCY_MINIMUM;

			}
		});

		sbBeepEnd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int newFreq = progress + PITCH_FREQUENCY_MINIMUM;
				Log.d("new frequency", String.format("%d", newFreq));
				pitchPlayerStop.generateTone(newFreq, 250);
				if (makeSound)
					pitchPlayerStop.beep(0);

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				int newFreq = seekBar.getProgress() + PITCH_FREQUENCY_MINIMUM;
				Log.d("new frequency", String.format("%d", newFreq));
				pitchPlayerStop.generateTone(newFreq, 250);
				if (makeSound)
					pitchPlayerStop.beep(0);

			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				pitchFrequencyStop = seekBar.getProgress() + PITCH_FREQUENCY_MINIMUM;

			}
		});
		sbBeepStep.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int newFreq = progress + PITCH_FREQUENCY_MINIMUM;
				Log.d("new frequency", String.format("%d", newFreq));
				pitchPlayerStep.generateTone(newFreq, 250);
				if (makeSound)
					pitchPlayerStep.beep(0);

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				int newFreq = seekBar.getProgress() + PITCH_FREQUENCY_MINIMUM;
				Log.d("new frequency", String.format("%d", newFreq));
				pitchPlayerStep.generateTone(newFreq, 250);
				if (makeSound)
					pitchPlayerStep.beep(0);

			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				pitchFrequencyStep = seekBar.getProgress() + PITCH_FREQUENCY_MINIMUM;

			}
		});

		sbBeepFinish.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int newFreq = progress + PITCH_FREQUENCY_MINIMUM;
				pitchPlayerFinish.generateTone(newFreq, 250);
				if (makeSound)
					pitchPlayerFinish.beep(0);

			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				int newFreq = seekBar.getProgress() + PITCH_FREQUENCY_MINIMUM;
				pitchPlayerFinish.generateTone(newFreq, 250);
				if (makeSound)
					pitchPlayerFinish.beep(0);

			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				pitchFrequencyFinish = seekBar.getProgress() + PITCH_FREQUENCY_MINIMUM;

			}
		});

		// Restores the default frequencies with the preview muted; the fields are set directly
		// because setProgress alone does not update them.
		tvResetFrequencies.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				makeSound = false;
				pitchFrequencyStart = DEFAULT_PITCH_FREQUENCY_START;
				pitchFrequencyStop = DEFAULT_PITCH_FREQUENCY_STOP;
				pitchFrequencyStep = DEFAULT_PITCH_FREQUENCY_STEP;
				pitchFrequencyFinish = DEFAULT_PITCH_FREQUENCY_FINISH;
				sbBeepStart.setProgress(pitchFrequencyStart - PITCH_FREQUENCY_MINIMUM);
				sbBeepEnd.setProgress(pitchFrequencyStop - PITCH_FREQUENCY_MINIMUM);
				sbBeepStep.setProgress(pitchFrequencyStep - PITCH_FREQUENCY_MINIMUM);
				sbBeepFinish.setProgress(pitchFrequencyFinish - PITCH_FREQUENCY_MINIMUM);
				makeSound = true;
			}
		});

	} // end InitEventHandlers

	/**
	 * Clock for the warning and session start times, taken from Utils.getCurrentTimeMilliseconds.
	 */
	public Long getSessionTime() {

		return Utils.getCurrentTimeMilliseconds();

	}

	/**
	 * Copies every listed drill into the app's full list as a SharingDrill for the sharing dialog,
	 * clearing the selection list first. Walking the cursor leaves it past the last row, so
	 * findExercise moves it back to the current drill. An empty list alerts and leaves both lists
	 * empty.
	 */
	private void loadDrillArray() {
		dryFireApp.getaFullList().clear();
		dryFireApp.getaSelectedPtrs().clear();

		if (curExercises.getCount() == 0) {
			alert("No Drills to share");
			return;
		}

		curExercises.moveToFirst();
		while (!curExercises.isAfterLast()) {
			SharingDrill exercise = new SharingDrill();
			exercise.setId(curExercises.getLong(curExercises.getColumnIndex("_id")));
			exercise.setDrillName(curExercises.getString(curExercises.getColumnIndex("event_name")));
			exercise.setDrillDescription(
					curExercises.getString(curExercises.getColumnIndex("event_description")));
			exercise.setParTime(curExercises.getFloat(curExercises.getColumnIndex("default_par_time")));
			exercise.setDelayTime(curExercises.getFloat(curExercises.getColumnIndex("default_delay_time")));
			exercise.setRepCount(curExercises.getInt(curExercises.getColumnIndex("default_rep_count")));
			exercise.setDrillFormat(curExercises.getInt(curExercises.getColumnIndex("event_format")));
			exercise.setParTimeFinal(
					curExercises.getFloat(curExercises.getColumnIndex("default_par_time_final")));
			exercise.setParTimeIncr(
					curExercises.getFloat(curExercises.getColumnIndex("default_par_time_incr")));
			exercise.setDelayTimeFirst(
					curExercises.getFloat(curExercises.getColumnIndex("default_delay_time_first")));
			exercise.setRandomize(curExercises.getInt(curExercises.getColumnIndex("default_randomize")));
			exercise.setRandomizeTime(
					curExercises.getFloat(curExercises.getColumnIndex("default_randomize_time")));
			dryFireApp.getaFullList().add(exercise);
			curExercises.moveToNext();
		}
		findExercise(idExercise);

	}

	/**
	 * Runs once per import: the flag is cleared, then each checked drill in the selection list is
	 * inserted as a new row. idExercise ends on the last inserted id, so that drill is bound after
	 * the requery, or the first row if it is not listed; with nothing checked the current drill
	 * stays.
	 */
	public void loadImports() {
		if (!dryFireApp.hasImportsToLoad())
			return;
		dryFireApp.setLoadsToImport(false);
		for (int xx = 0; xx < dryFireApp.getaSelectedPtrs().size(); xx++) {
			SharingDrill exercise = dryFireApp.getaSelectedPtrs().get(xx);
			if (exercise.isChecked()) {
				ContentValues v;

				v = new ContentValues();
				v.put("event_name", exercise.getDrillName());
				v.put("event_description", exercise.getDrillDescription());
				v.put("default_rep_count", exercise.getRepCount());
				v.put("event_format", exercise.getDrillFormat());
				v.put("date_add", SQLhelper.getDate());
				v.put("default_par_time", exercise.getParTime());
				v.put("default_delay_time", exercise.getDelayTime());
				v.put("default_delay_time_first", exercise.getDelayTimeFirst());
				v.put("default_par_time_final", exercise.getParTimeFinal());
				v.put("default_par_time_incr", exercise.getParTimeIncr());
				v.put("default_randomize", exercise.getRandomize());
				v.put("default_randomize_time", exercise.getRandomizeTime());

				idExercise = sqlHelper.getDbSQL().insert("dry_fire_event", null, v);
			}

		}

		queryDB();

		if (curExercises.getCount() == 0)
			createNewExercise();
		else {
			if (!findExercise(idExercise)) {
				curExercises.moveToFirst();
				idExercise = curExercises.getLong(curExercises.getColumnIndex("_id"));
			}
			bindRowToViews();
		}
	}

	/**
	 * Builds the confirmation text from the flags, so all plus practice gives All History and
	 * Daily Practice, and runs deleteHistory on yes. deleteAll takes precedence over
	 * deleteCurrent.
	 */
	public void purgeHistory(boolean deleteAll, boolean deleteCurrent, boolean deletePracticeTimer) {
		String message;
		message = null;
		if (deleteAll)
			message = "All History";
		else if (deleteCurrent)
			message = "Current Drill";

		if (deletePracticeTimer) {
			if (message != null)
				message = message + " and Daily Practice";
			else
				message = "Daily Practice";
		}

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Purge Confirmation")
				.setMessage("Are you sure you want to purge history for " + message + "?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteHistory(deleteAll, deleteCurrent, deletePracticeTimer);
					}

				}).setNegativeButton("No", null).show();

	}

	/**
	 * Rows with fk_event_id -99 are the practice-time rows from recordRunningTime, so deleting all
	 * history keeps them and only deletePracticeTimer removes them.
	 */
	public void deleteHistory(boolean deleteAll, boolean deleteCurrent, boolean deletePracticeTimer) {

		String whereClause;

		if (deleteAll)
			sqlHelper.getDbSQL().delete("dry_fire_history", "fk_event_id!= -99", null);
		else if (deleteCurrent) {
			whereClause = "fk_event_id = " + idExercise;
			sqlHelper.getDbSQL().delete("dry_fire_history", whereClause, null);
		}

		if (deletePracticeTimer)
			sqlHelper.getDbSQL().delete("dry_fire_history", "fk_event_id = -99", null);
	}

	public void keepScreenOn(boolean on) {
		if (on)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Any request code other than PERMISSION_REQUEST shows an alert through helpers.
		switch (requestCode) {
		case PERMISSION_REQUEST:
			for (int xx = 0; xx < grantResults.length && grantResults[xx] != PackageManager.PERMISSION_DENIED; xx++) {
			}
			break;
		default:
			helpers.alert("Other permission");
			break;
		}
	}

	/**
	 * Reloads curExercises: in drillset mode only the set's members, ordered by seq then name;
	 * otherwise every drill by name, ignoring case. An empty drillset alerts, drops the filter and
	 * queries once more without it, which cannot recurse again since idDrillset is then -1. The
	 * cursor is left on its first row.
	 */
	public void queryDB() {
		String sql = "";

		if (idDrillset > -1) {
			sql = "select a.* from dry_fire_event a ";
			sql += " inner join drill_set_mbr b ";
			sql += " on a._id = b.id_dry_fire_event_id ";
			sql += " where id_drill_set is not null ";
			// idDrillset is a long, so it is appended as a plain number.
			sql += " and id_drill_set = " + idDrillset;
			sql += " order by seq, event_name collate nocase asc";
		} else {
			sql = "select a.* from dry_fire_event a ";
			sql += " order by event_name collate nocase asc";
		}
		if (curExercises != null)
			curExercises.close();
		curExercises = sqlHelper.getDbSQL().rawQuery(sql, new String[] {});

		if (curExercises.getCount() == 0)
			if (idDrillset > -1) {
				alert("No drills in selected Drillset");
				idDrillset = -1;
				drillsetName = null;
				queryDB();
			}
		curExercises.moveToFirst();

	}

	private boolean isDrillsetMode() {

		return idDrillset > -1;
	}

	/**
	 * Asks before leaving drillset mode; on yes every drill is listed and the current one is kept
	 * when findExercise finds it.
	 */
	private void clearDrillset() {
		AlertDialog.Builder msgBox = new AlertDialog.Builder(this);

		msgBox.setTitle("Drillset Clear");
		msgBox.setMessage(R.string.df_pnl_clear_drillset);
		msgBox.setIcon(R.drawable.ic_action_discard);
		msgBox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				idDrillset = -1;
				drillsetName = null;
				queryDB();

				if (curExercises.getCount() == 0)
					createNewExercise();
				else {
					findExercise(idExercise);
					bindRowToViews();
				}
				showDrillset();

			}

		});
		msgBox.setNegativeButton("No", null);
		msgBox.show();
	}

	/**
	 * Recomputes repSteps from the last validated values. Validation errors are only logged here,
	 * so fields before the failing one still update and the rest keep their previous values;
	 * newTimerStart validates separately to alert them. Any error while building shows ? in both
	 * timer displays.
	 */
	private void buildRepTable(boolean doValidate) {

		// Flow: Validate>Calculate Reps>showTimerValues

		repCount = 0;
		// The counters are zeroed first because a rebuild invalidates any paused position.
		stepCount = 0;

		if (doValidate)
			try {
				validateParms();
			} catch (Exception validate) {
				String message = validate.getMessage();
				Log.e("Validate", message == null ? "" : message);
			}

		try {

			// randomize is only true in advanced mode with the box checked.
			if (randomize)
				try {
					delayRandom = Float.parseFloat(etRandomTime.getText().toString());
					delayLastRandom = delayRandom;
				} catch (Exception e) {
					delayRandom = 0;
				}
			else
				delayRandom = 0;

			repSteps.clear();
			// Local copy, so cutting it per step leaves the field unchanged.
			float parTimeStart = this.parTimeStart;
			float parTimeFinal = this.parTimeFinal;
			int repMax;
			int cntSteps = 0;
			float parReduce = parTimeIncr;
			// number of steps from the starting par time down to the final par time
			cntSteps = (int) (parReduce > 0
					? (float) (Math.round(parTimeStart * 100) - Math.round(parTimeFinal * 100))
							/ Math.round(parReduce * 100)
					: 0);
			// Values are rounded to hundredths before dividing, the quotient truncated, then one
			// added for the starting step. Start 2.00, final 1.50, cut 0.25 gives 50 / 25 = 2, so
			// three steps at 2.00, 1.75 and 1.50; a cut of 0.20 gives 2.5, truncated to 2, so
			// 2.00, 1.80 and 1.60. Basic mode sets final equal to start, giving one step, and a
			// cut of 0 also gives one.
			cntSteps++;
			repMax = DryFireTimer.repMax;
			// Each step adds repIncr reps: 5 reps with increment 2 gives steps of 5, 7 and 9. Only
			// the first step is built with the last argument true.
			for (int i = 0; i < cntSteps; i++) {

				RepStepMillis repStepMillis;
				if (i > 0) {
					repStepMillis = new RepStepMillis(parTimeStart, repMax, DryFireTimer.delayMaxFirst,
							DryFireTimer.delayMax, delayRandom, false);

				} else {
					repStepMillis = new RepStepMillis(parTimeStart, repMax, DryFireTimer.delayMaxFirst,
							DryFireTimer.delayMax, delayRandom, true);

				}

				repSteps.add(repStepMillis);

				repMax += repIncr;
				parTimeStart -= parTimeIncr;
			}

			// Called once every step exists, before any values are shown.
			RepStepMillis.BuildTimeLine(repSteps);
			showTimerValues();

		} catch (Exception e) {
			elapsedValue.setText("?");
			timerValue.setText("?");
		}

	}

	/**
	 * Shows the current rep's countdown as mm:ss and its par time, indexed by stepCount and
	 * repCount; with no steps or no reps both displays show ?.
	 */
	void showTimerValues() {

		if (repSteps.size() > 0) {
			if (repSteps.get(stepCount).getReps().size() > 0) {
				RepStepMillis.RepMillis repMillis = repSteps.get(stepCount).getReps()
						.get(repCount);
				showRunningMinutes(repMillis.getCountDownMillis());
				timerValue.setText(formatTimerValue(repMillis.getParTimeSeconds()));
			} else {
				elapsedValue.setText("?");
				timerValue.setText("?");
			}
		} else {
			elapsedValue.setText("?");
			timerValue.setText("?");
		}

	}

	/**
	 * Turns fractional minutes into mm:ss, cutting to whole seconds: 2.5 gives 02:30 and 1.999
	 * gives 01:59.
	 */
	private String formatMinutes(float minutes) {
		float minutesLeft;
		float secondsLeft;
		String s;
		int xMinutesLeft;

		xMinutesLeft = (int) minutes;
		minutesLeft = minutes - xMinutesLeft;
		secondsLeft = (int) (minutesLeft * 60);
		s = String.format(Locale.getDefault(), "%02d:%02d", xMinutesLeft, (int) secondsLeft);

		return s;
	}

	/**
	 * Reads the visible layout's fields into the timing values, throwing on the first bad field.
	 * Basic mode uses one delay for every rep and sets final par and cut equal to the start par,
	 * which makes buildRepTable produce a single step. Advanced mode requires final par not above
	 * start par, and a cut of at least 0.1 when they differ; start 1.5, final 1.5 and cut 0
	 * passes.
	 */
	private void validateParms() throws Exception {

		if (viewSwitchValue == 0) {

			DryFireTimer.repMax = this.validateSetReps(etReps.getText().toString(), "Rep Count");
			DryFireTimer.delayMaxFirst = DryFireTimer.delayMax = this.validateSetDelay(etDelay.getText().toString());
			this.parTimeStart = this.validateSetParTime(etParTime.getText().toString());
			this.parTimeFinal = this.parTimeStart;
			this.parTimeIncr = this.parTimeStart;
			DryFireTimer.randomize = false;
		} else {
			DryFireTimer.repMax = this.validateSetReps(etAdvReps.getText().toString(), "Rep Count");
			DryFireTimer.repIncr = this.validateSetReps(etAdvRepIncr.getText().toString(), "Rep Increment");
			DryFireTimer.delayMaxFirst = this.validateSetDelay(etAdvDelay1.getText().toString());
			DryFireTimer.delayMax = this.validateSetDelay(etAdvDelay2.getText().toString());
			DryFireTimer.delayRandom = this.validateSetRandomTime(etRandomTime.getText().toString(), DryFireTimer.delayMax);
			this.parTimeStart = this.validateSetParTime(etAdvParStart.getText().toString());
			this.parTimeFinal = this.validateSetParTime(etAdvParFinal.getText().toString());
			this.parTimeIncr = this.validateSetAdvIncr(etAdvIncr.getText().toString());
			if (this.parTimeFinal > this.parTimeStart)
				throw new Exception("Final Par Time must be less than Starting Par Time");
			if (this.parTimeFinal != this.parTimeStart && this.parTimeIncr < .1)
				throw new Exception("Timer 'Reduce By' must be greater than 1/10th second");
			DryFireTimer.randomize = cbRandom.isChecked();
		}
		// validateSetReps accepts 0 for the rep increment, but a drill needs at least one rep.
		if (DryFireTimer.repMax < 1)
			throw new Exception("Rep Count must be greater than zero.");

	}

	/**
	 * Switches to drillset mode for the given set, stores it at once, and shows the set's first
	 * drill; queryDB drops the filter again if the set is empty.
	 */
	public void setDrillset(final String pDrillsetName, final long pDrillsetID) {
		drillsetName = pDrillsetName;
		idDrillset = pDrillsetID;
		savePreferences();
		queryDB();
		showDrillset();
		curExercises.moveToFirst();
		bindRowToViews();
	}

	/**
	 * Opens CloudNote for the given operation. WARN_WARN restarts the seven-day reminder clock,
	 * which savePreferences persists on pause.
	 */
	void showBackup(final String op) {
		CloudNote showNote;
		showNote = new CloudNote(this, op);
		if (op.equals(WARN_WARN))
			millisBkup = new Date().getTime();// reset backup warning date
		showNote.show();
	}

	/**
	 * Creates the helper on the database file once and opens the database on every call, so
	 * callers can use it after onStop closed it.
	 */
	public void instantiateSQL_Helper() {
		if (sqlHelper == null) {
			sqlHelper = new SQLhelper(this, fileApprovedDB.getAbsolutePath(), null, SQLhelper.DATABASE_VERSION);
		}
		sqlHelper.openDatabase();
	}

	/**
	 * Closes database connection.
	 */
	public void closeDatabase() {
		// Nulling the helper makes the next instantiateSQL_Helper create a new one.
		if (sqlHelper != null) {
			sqlHelper.closeDatabase();
			sqlHelper = null;
		}
	}

	/**
	 * Records version and platform details, then points fileApprovedDB at the database file in the
	 * app's external file path.
	 */
	private void startUp() {
		detectSDK();
		fileApprovedDB = null;
		bApproved_Exists = false;

		String strExternalStorageDirectory = DryFireApp.getExternalFilePath().getAbsolutePath();
		String strApprovedDB = strExternalStorageDirectory + File.separator + SQLhelper.DATABASE_NAME;
		fileApprovedDB = new File(strApprovedDB);
		Log.d(TAG, fileApprovedDB.getName());
		if (fileApprovedDB.exists()) {
			bApproved_Exists = true;
		}
	}

	public void detectSDK() {
		appVersionName = getVersionName();
		appVersionNumber = getVersionNumber();
		sdkInternalFilePath = getFilesDir();
		sdkNumber = Build.VERSION.SDK_INT;
		sdkRelease = Build.VERSION.RELEASE;
	}

	/**
	 * On Android P and later the long version code is cast to int; any failure gives 0.
	 */
	public int getVersionNumber() {
		int versionNumber = 0;

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
				versionNumber = (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
			else
				versionNumber = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}

		return versionNumber;
	}

	/**
	 * Android 13 and later use the PackageInfoFlags overload; a missing package or null name gives
	 * an empty string.
	 */
	public String getVersionName() {
		final String defaultValue = "";
		String versionName = "";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				versionName = dryFireTimer.getPackageManager()
						.getPackageInfo(dryFireTimer.getPackageName(),
								PackageManager.PackageInfoFlags.of(0L))
						.versionName;
			else
				versionName = dryFireTimer.getPackageManager().getPackageInfo(dryFireTimer.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		if (versionName == null)
			versionName = defaultValue;

		return versionName;
	}

	// ***************************************************************
	// GOOGLE BILLING
	// ****************************************************************
	public void setVersion(int pownershipType, String pOrder_id, List<String> pProductSKUs, String pErrorMessage) {
		Log.i("setVersion", String.format("%d %s %s", pownershipType, pOrder_id, pErrorMessage));
		boolean doChange = false;
		switch (pownershipType) {
		case 0:
			if (ownershipType != pownershipType) {
				doChange = true;
				ownershipType = 0;
				order_id = null;
				order_sku = null;
			}
			break;
		case 2:
			pownershipType = 1;
			// fall through: treated as full version
		case 1:
			if (ownershipType != pownershipType) {
				doChange = true;
				ownershipType = pownershipType;
				order_id = pOrder_id;
				if (pProductSKUs != null && pProductSKUs.size() > 0)
					order_sku = pProductSKUs.get(inAppSKU_current);
				else
					order_sku = null;
			}
			break;
		case 3:
			alert(pErrorMessage);
			break;
		case 4:
			toastIt(pErrorMessage);
			break;
		case 5:
			alert(pErrorMessage);
			break;
		default:
			break;
		}

		if (doChange) {
			SharedPreferences appSharedPrefs = getApplicationContext().getSharedPreferences(
					"DryFireTimer", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
			prefsEditor.putInt("hasFullVersion", ownershipType);
			prefsEditor.putString("order_id", order_id);
			prefsEditor.putString("order_sku", order_sku);
			prefsEditor.commit();
		}
		_setPremiumView();

	}

	// ****************************************************************
	// TIMER CODE
	// ****************************************************************
	public void newTimerStart(int stepCount, int repCount) {

		// Starts a new run when both arguments are 0, otherwise resumes at the static counters,
		// which timerPause passes in. A new run resets the history row ids, validates (an error is
		// alerted and nothing starts), rebuilds the table, saves the drill and locks the screen.
		// Both paths then start the rep's countdown display and its delay timer, whose end beeps
		// and starts the par timer.
		try {
			if (stepCount == 0 && repCount == 0) {
				idElapsedTime = -1;
				idHistory = -1;
				validateParms();
				// The table is rebuilt from the fields just validated, so an edit that still holds
				// the focus runs as shown. The loop below rebuilds again if some step has no reps.
				buildRepTable(false);
				if (repSteps.size() == 0)
					throw new Exception("Cannot start. No steps");
				initBeeps();
				for (int iz = 0; iz < repSteps.size(); iz++) {
					if (repSteps.get(iz).getReps() == null || repSteps.get(iz).getReps().size() == 0) {
						buildRepTable(true);
					}
				}

				removeKeyBoard(etReps);
				saveDrill();
				enableAll(false);
				// The arguments shadow the static counters; they are copied only for a new run,
				// where both are 0.
				DryFireTimer.stepCount = stepCount;
				DryFireTimer.repCount = repCount;
				stopButton.setEnabled(true);
				pauseButton.setEnabled(true);
				startButton.setEnabled(false);

				tvStatus.setVisibility(View.VISIBLE);
				dtRunningStart = new java.util.Date();

			}
			showStatus();
			startElapsedTimer(repSteps.get(DryFireTimer.stepCount).getReps()
					.get(DryFireTimer.repCount).getCountDownMillis());

			startDelayTimer(repSteps.get(DryFireTimer.stepCount).getReps()
					.get(DryFireTimer.repCount).getDelaySeconds());

		} catch (Exception e) {
			alert(e.getMessage());
		}
	}

	/**
	 * Cancels the timers, resets buttons and counters, shows the first rep's values with a stopped
	 * status on red, and unlocks the screen.
	 */
	void newTimerStop(boolean doReset) {
		releaseTimers();

		pauseButton.setText(getResources().getString(R.string.pauseButtonLabel));
		stopButton.setEnabled(false);
		pauseButton.setEnabled(false);
		startButton.setEnabled(true);
		repCount = 0;
		stepCount = 0;
		showTimerValues();
		if (repCount == 0 && stepCount == 0 || doReset) {
			tvStatus.setText(R.string.stopped);
			tvStatus.setBackgroundColor(Color.RED);

		} else {
			tvStatus.setBackgroundColor(Color.BLUE);
			tvStatus.setText(getString(R.string.finished));
		}

		enableAll(true);

	}

	/**
	 * Cancels the timers but keeps the counters, and relabels the pause button so the next press
	 * resumes. Resuming restarts the current rep from its delay, since the interrupted timers are
	 * gone. Pausing on step 0, rep 0 stops instead, because zero counters would make a resume
	 * start a new run.
	 */
	void newTimerPause() {
		releaseTimers();
		if (repCount == 0 && stepCount == 0) {
			newTimerStop(false);
			alert("Pausing on first rep of the first step will restart the drill.");
		} else {
			pauseButton.setText(getResources().getString(R.string.pauseButtonRestart));
			tvStatus.setText(R.string.paused);
			tvStatus.setBackgroundColor(Color.YELLOW);
		}
	}

	/**
	 * Nulling elapsedTimer is what tells onPause that no run is active.
	 */
	void releaseTimers() {
		if (elapsedTimer != null) {
			elapsedTimer.cancel();
			elapsedTimer = null;
		}
		if (repTimer != null) {
			repTimer.cancel();
			repTimer = null;
		}
		if (delayTimer != null) {
			delayTimer.cancel();
			delayTimer = null;
		}
	}

	/**
	 * Shows the 1-based rep position, such as Rep 2 of 5; the advanced layout adds the step's par
	 * time, such as Rep 2 of 5 for 1.75. The red background marks the delay before the start beep.
	 */
	void showStatus() {
		if (viewSwitchValue == 0)// basic view
			tvStatus.setText(String.format(Locale.getDefault(), "Rep %d of %d", (repCount + 1),
					repSteps.get(stepCount).getRepCount()));
		else
			tvStatus.setText(String.format(Locale.getDefault(), "Rep %d of %d for %.2f", (repCount + 1),
					repSteps.get(stepCount).getRepCount(), repSteps.get(stepCount).getParTimeSeconds()));
		tvStatus.setBackgroundColor(Color.RED);
	}

	/**
	 * Milliseconds to mm:ss. Example: 83,200 ms gives 1 minute and 23.2 s, shown as "01:23".
	 * Seconds are cut to whole ones, so 59.7 s shows as "59", never "60".
	 */
	void showRunningMinutes(long now) {
		NumberFormat f = new DecimalFormat("00");
		double minutes = (double) now / 1000 / 60;
		minutes = Math.floor(minutes);
		double seconds = now - (minutes * 60 * 1000);
		seconds = Math.floor(seconds / 1000);

		elapsedValue.setText(f.format(minutes) + ":" + f.format(seconds));
	}

	/**
	 * Counts the rep's countdown milliseconds down in 100 ms ticks into elapsedValue, ending at
	 * 00:00.
	 */
	public void startElapsedTimer(long ms) {

		try {
			elapsedTimer = new CountDownTimer(ms, 100) {
				public void onFinish() {
					showRunningMinutes(0);
				}

				public void onTick(long millisUntilFinished) {
					showRunningMinutes(millisUntilFinished);
				}

			}.start();
		} catch (Exception e) {
			Log.e("startElapsedTimer", e.toString());
			elapsedValue.setText("?");
		}

	}

	/**
	 * Waits the rep's delay, truncated to whole milliseconds (1.25 s gives 1250), then plays the
	 * start beep, turns the status green and starts the par timer for the same step and rep.
	 */
	public void startDelayTimer(float delay_sec) {
		delayTimer = new CountDownTimer((long) (delay_sec * 1000), 200) {
			public void onFinish() {
				pitchPlayerStart.beep(0);
				tvStatus.setBackgroundColor(Color.GREEN);
				startNewRepTimer(repSteps.get(stepCount).getReps().get(repCount)
						.getParTimeSeconds());
			}

			public void onTick(long millisUntilFinished) {
			}

		}.start();
	}

	/**
	 * Runs one rep's par time: onTick shows the time left, and onFinish plays the stop beep, logs
	 * the rep, advances the counters and either chains the next delay timer or finishes the run.
	 */
	public void startNewRepTimer(float par_time_sec) {
		NumberFormat f = new DecimalFormat("00");
		NumberFormat fs = new DecimalFormat("00.00");

		try {
			repTimer = new CountDownTimer((long) (par_time_sec * 1000), 100) {
				public void onFinish() {
					int thisStepCount = stepCount;// values for the rep that just finished
					int thisRepCount = repCount;
					long thisIdHistory = idHistory;

					// Passing the step's rep count wraps to rep 0 of the next step, and the run
					// ends once stepCount passes the last index. With two steps of three reps,
					// finishing step 1, rep 2 gives step 2, and 2 + 1 > 2 ends the drill.
					repCount += 1;
					pitchPlayerStop.beep(0);
					boolean newMajorStep = false;
					boolean finishedDrill = false;
					if (repCount >= repSteps.get(stepCount).getRepCount()) {
						repCount = 0;
						stepCount++;
						// The next step starts a new history row.
						idHistory = -1;
						newMajorStep = true;
						if (stepCount + 1 > repSteps.size())
							finishedDrill = true;
					}
					// Logged with the values captured before advancing.
					recordStats(thisStepCount, thisRepCount, thisIdHistory);

					if (finishedDrill == false) {
						RepStepMillis.RepMillis nextRep = repSteps.get(stepCount).getReps()
								.get(repCount);
						startDelayTimer(nextRep.getDelaySeconds());
						timerValue.setText(formatTimerValue(nextRep.getParTimeSeconds()));
						tvStatus.setBackgroundColor(Color.RED);
						showStatus();
					}
					if (newMajorStep && !finishedDrill)
						pitchPlayerStep.beep(310);
					// After the finish beep the controls reset 750 ms later on the main looper,
					// back to the first rep.
					if (finishedDrill) {
						releaseTimers();
						pitchPlayerFinish.beep(310);

						Handler handler = new Handler(Looper.getMainLooper());
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								stopButton.setEnabled(false);
								pauseButton.setEnabled(false);
								startButton.setEnabled(true);
								stepCount = 0;
								repCount = 0;
								showTimerValues();
								tvStatus.setBackgroundColor(Color.BLUE);
								tvStatus.setText(getString(R.string.finished));
								enableAll(true);
							}
						}, 750);
					}

				}

				public void onTick(long millisUntilFinished) {
					// Seconds are rounded to the nearest 0.05: 1234 ms gives 1.234 × 20 = 24.68,
					// rounded to 25, so 01.25 shows; 65,400 ms gives 1 minute and 5.40 seconds,
					// shown as 01:05.40.
					long minutes = millisUntilFinished / 60000;
					float seconds = (millisUntilFinished - (minutes * 60000)) / 1000f;
					// reset seconds to intervals of 50/1000th of a second
					seconds = Math.round(seconds * 20);
					seconds = seconds / 20;
					if (minutes > 0)
						timerValue.setText(f.format(minutes) + ":" + fs.format(seconds));
					else
						timerValue.setText(fs.format(seconds));
				}

			}.start();
		} catch (Exception e) {
			Log.e("startDelayTimer", e.toString());
			elapsedValue.setText("?");
		}
	}

	// -----------------
	// NIGHT/DAY DISPLAY
	// -----------------
	void switchDayNight(MenuItem mi) {
		// Flips the mode and retitles the menu item to offer the other mode.
		if (isNightMode) {
			isNightMode = false;
			mi.setTitle(getString(R.string.ais_night));
			setDisplayMode();
		} else {
			isNightMode = true;
			mi.setTitle(getString(R.string.ais_day));
			setDisplayMode();
		}

	}

	/**
	 * Colours the screen for the current mode. The status background is only reset when the status
	 * is empty, so a running or paused colour survives a mode switch. Buttons get the same tint in
	 * both modes.
	 */
	void setDisplayMode() {
		final String sMessage = tvStatus.getText().toString();
		if (isNightMode) {
			mainView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.background_dark));
			etExercise.setTextColor(ET_COLOR_TEXT_NIGHT);
			etDescription.setTextColor(ET_COLOR_TEXT_NIGHT);
			etParTime.setTextColor(ET_COLOR_TEXT_NIGHT);
			setLabelFor(etParTime, ET_COLOR_TEXT_NIGHT);
			etDelay.setTextColor(ET_COLOR_TEXT_NIGHT);
			setLabelFor(etDelay, ET_COLOR_TEXT_NIGHT);
			etReps.setTextColor(ET_COLOR_TEXT_NIGHT);
			setLabelFor(etReps, ET_COLOR_TEXT_NIGHT);
			elapsedValue.setTextColor(ET_COLOR_TEXT_NIGHT);
			elapsedValue.setBackgroundColor(ET_COLOR_BACKGROUND_NIGHT);
			timerValue.setTextColor(ET_COLOR_TEXT_NIGHT);
			timerValue.setBackgroundColor(ET_COLOR_BACKGROUND_NIGHT);
			if (sMessage.isEmpty())
				tvStatus.setBackgroundColor(ContextCompat.getColor(this, android.R.color.background_dark));
			setColorET(etAdvParStart, ET_COLOR_BACKGROUND_NIGHT, ET_COLOR_TEXT_NIGHT);
			setColorET(etAdvParFinal, ET_COLOR_BACKGROUND_NIGHT, ET_COLOR_TEXT_NIGHT);
			setColorET(etAdvIncr, ET_COLOR_BACKGROUND_NIGHT, ET_COLOR_TEXT_NIGHT);
			setColorET(etAdvDelay1, ET_COLOR_BACKGROUND_NIGHT, ET_COLOR_TEXT_NIGHT);
			setColorET(etAdvDelay2, ET_COLOR_BACKGROUND_NIGHT, ET_COLOR_TEXT_NIGHT);
			setColorET(etRandomTime, ET_COLOR_BACKGROUND_NIGHT, ET_COLOR_TEXT_NIGHT);
			cbRandom.setBackgroundColor(ET_COLOR_BACKGROUND_NIGHT);
			setColorET(etAdvReps, ET_COLOR_BACKGROUND_NIGHT, ET_COLOR_TEXT_NIGHT);
			setColorET(etAdvRepIncr, ET_COLOR_BACKGROUND_NIGHT, ET_COLOR_TEXT_NIGHT);
			setButtonColor(startButton, Color.parseColor("#D3D3D3"));
			setButtonColor(stopButton, Color.parseColor("#D3D3D3"));
			setButtonColor(pauseButton, Color.parseColor("#D3D3D3"));
		} else {
			mainView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.background_light));
			etExercise.setTextColor(ET_COLOR_TEXT_DAY);
			etDescription.setTextColor(ET_COLOR_TEXT_DAY);
			etParTime.setTextColor(ET_COLOR_TEXT_DAY);
			setLabelFor(etParTime, ET_COLOR_TEXT_DAY);
			etDelay.setTextColor(ET_COLOR_TEXT_DAY);
			setLabelFor(etDelay, ET_COLOR_TEXT_DAY);
			etReps.setTextColor(ET_COLOR_TEXT_DAY);
			setLabelFor(etReps, ET_COLOR_TEXT_DAY);
			elapsedValue.setTextColor(ET_COLOR_TEXT_DAY);
			elapsedValue.setBackgroundColor(ET_COLOR_BACKGROUND_DAY);
			timerValue.setTextColor(ET_COLOR_TEXT_DAY);
			timerValue.setBackgroundColor(ET_COLOR_BACKGROUND_DAY);
			if (sMessage.isEmpty())
				tvStatus.setBackgroundColor(ContextCompat.getColor(this, android.R.color.background_light));
			setColorET(etAdvParStart, ET_COLOR_BACKGROUND_DAY, ET_COLOR_TEXT_DAY);
			setColorET(etAdvParFinal, ET_COLOR_BACKGROUND_DAY, ET_COLOR_TEXT_DAY);
			setColorET(etAdvIncr, ET_COLOR_BACKGROUND_DAY, ET_COLOR_TEXT_DAY);
			setColorET(etAdvDelay1, ET_COLOR_BACKGROUND_DAY, ET_COLOR_TEXT_DAY);
			setColorET(etAdvDelay2, ET_COLOR_BACKGROUND_DAY, ET_COLOR_TEXT_DAY);
			setColorET(etRandomTime, ET_COLOR_BACKGROUND_DAY, ET_COLOR_TEXT_DAY);
			setColorET(etAdvReps, ET_COLOR_BACKGROUND_DAY, ET_COLOR_TEXT_DAY);
			setColorET(etAdvRepIncr, ET_COLOR_BACKGROUND_DAY, ET_COLOR_TEXT_DAY);
			cbRandom.setBackgroundColor(ET_COLOR_BACKGROUND_DAY);
			setButtonColor(startButton, Color.parseColor("#D3D3D3"));
			setButtonColor(stopButton, Color.parseColor("#D3D3D3"));
			setButtonColor(pauseButton, Color.parseColor("#D3D3D3"));
		}

	}

	public void setColorET(EditText et, int backColor, int textColor) {
		et.setBackgroundColor(backColor);
		et.setTextColor(textColor);
	}

	/**
	 * Colours a field's label, taken as the first child of the field's parent; if that child is
	 * not a TextView the cast fails and the view id is logged.
	 */
	public void setLabelFor(View v, int color) {
		try {
			ViewGroup vg = (ViewGroup) v.getParent();
			TextView tv = (TextView) vg.getChildAt(0);
			tv.setTextColor(color);
		} catch (Exception e) {
			Log.d("setLabelFor", Integer.toString(v.getId()));
		}

	}

	/**
	 * Multiplies the button background by the colour, through BlendModeColorFilter on Android Q
	 * and later and the PorterDuff form before.
	 */
	public void setButtonColor(Button b, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			b.getBackground().setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
		else
			b.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
	}

	// *****************
	// APP RESOURCE CODE
	// *****************

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);

		// Every activity result is handed to FileAccess.processIntent.
		fileAccess.processIntent(requestCode, responseCode, intent);
	}

}
