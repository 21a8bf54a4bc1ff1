/*
 * Application subclass that sets up multidex, keeps process-wide references and holds state shared
 * between screens. onCreate creates the full and selected SharingDrill lists and clears the
 * imports flag, then stores the application context and the external files directory in static
 * fields. Getters return the stored list objects themselves, so every caller works on the same
 * lists.
 */
package com.lantarel.dryfirepartimer;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.lantarel.dryfirepartimer.dialogs.SharingDrill;

import java.io.File;
import java.util.ArrayList;

public class DryFireApp extends Application
{

	private DryFireTimer dryFireTimer;
	private static Context appContext;
	/**
	 * Static so getExternalFilePath() can be called without an instance; it stays null until
	 * onCreate has run.
	 */
	private static File externalFilePath;

	public DryFireTimer getDryFireTimer() {
		return dryFireTimer;
	}

	public void setDryFireTimer(DryFireTimer dryFireTimer) {
		this.dryFireTimer = dryFireTimer;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by a caller are visible to all
	 * others.
	 */
	public ArrayList<SharingDrill> getaSelectedPtrs() {
		return aSelectedPtrs;
	}

	public void setaSelectedPtrs(ArrayList<SharingDrill> aSelectedPtrs) {
		this.aSelectedPtrs = aSelectedPtrs;
	}

	public ArrayList<SharingDrill> getaFullList() {
		return aFullList;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		aFullList = new ArrayList<>();
		aSelectedPtrs = new ArrayList<>();
		bLoadImports=false;
		
		context = this;
		appContext =getApplicationContext();
		// getExternalFilesDir returns null when shared storage is not available.
		externalFilePath = getExternalFilesDir(null);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install runs here, before onCreate, so that classes in secondary dex files can
		// load on older runtimes.
		MultiDex.install(this);
	}
	/**
	 * Set through setLoadsToImport and read through hasImportsToLoad; onCreate resets it to false.
	 */
	private boolean bLoadImports;
	public boolean hasImportsToLoad() {
		return bLoadImports;
	}

	public void setLoadsToImport(boolean bLoadImports) {
		this.bLoadImports = bLoadImports;
	}

	private ArrayList<SharingDrill>aFullList;
	private ArrayList<SharingDrill>aSelectedPtrs;
	private Context context;

	public Context getContext() {
		return this.context;
	}
	public static File getExternalFilePath(){return externalFilePath;}

}
