/*
 * Static helpers used across the app: a runtime storage-permission check that prompts when needed,
 * a compact local timestamp, a numeric test, reading a raw text resource into one string, an alert
 * dialog posted to the UI thread, and two formatters that turn a float count of seconds into
 * colon-separated clock text. The methods keep no state between calls; the only shared value is
 * the constant permission list handed to the prompt.
 */
package com.lantarel.dryfirepartimer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class Utils {

	// Storage Permissions variables
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };

	//persmission method.
	static boolean verifyStoragePermissions(Activity activity) {
		// Check if we have read or write permission
		boolean ret = true;
		// Before API 23 storage permissions are granted at install time, so the method returns
		// true without checking. From API 23 on, both permissions must be granted at runtime.
		if (Build.VERSION.SDK_INT > 22)
		{
			int readPermission = ActivityCompat.checkSelfPermission(activity,
					"android.permission.READ_EXTERNAL_STORAGE");
			int writePermission = ActivityCompat.checkSelfPermission(activity,
					"android.permission.WRITE_EXTERNAL_STORAGE");
		
			// If either permission is missing, both are requested with request code 1. The answer
			// arrives later through the activity's permission-result callback, so false here means
			// only that the prompt was shown.
			if (readPermission != PackageManager.PERMISSION_GRANTED
			|| writePermission != PackageManager.PERMISSION_GRANTED)
			{
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE);
				ret = false;
			}
		}
		
		return ret;
	}
	
	public static String getDateTimeStamp()
	{
		// Gives fourteen digits of local time, from year down to second, so the stamps sort as
		// strings in time order.
		return DateFormat.format("yyyyMMddHHmmss", new Date().getTime()).toString();
		
	}

	public static boolean isNumeric(String str)
	{
		try
		{
			// parseDouble trims surrounding whitespace and also accepts forms such as NaN and
			// Infinity, so those inputs count as numeric.
			Double.parseDouble(str);
		}
		catch(NumberFormatException nfe)
		{
			return false;
		}
		return true;
	}
	
	public static String readRawTextFile(Context ctx, int resId)
	{
		InputStream inputStream = ctx.getResources().openRawResource(resId);
		
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		String line;
		StringBuilder text = new StringBuilder();
		
		try
		{
		// readLine strips line terminators and they are not added back, so the lines are joined
		// with no separator. An IOException makes the method return null instead of partial text.
		while ((line = bufferedReader.readLine()) != null) {
			  text.append(line);
			}
		} catch (IOException e) {
			return null;
		} finally {
			// Closing the reader closes the resource stream under it.
			try { bufferedReader.close(); } catch (IOException e) { }
		}
		   return text.toString();
	}

	static Long getCurrentTimeMilliseconds(){
		return System.currentTimeMillis();
	}

	public static void alert(final String message, final Activity a)
	{
		try
		{
			// Posting to the UI thread lets callers on background threads show the dialog. The OK
			// button has no listener, so it only dismisses the dialog.
			a.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(a);
					    builder.setMessage(message);
					    builder.setNeutralButton("OK", null);
					    
					    AlertDialog dialog;
					    try {
				    	 dialog = builder.create();
				    	 dialog.show();
						    } catch (Exception e) {
						    	Log.e("Utils.Alert Show", e.getMessage());
						    }
				}
			});
			
		} catch (Exception e1) { Log.e("Utils.Alert Build", e1.getMessage()); }
		
	}//public static void alert(String message, Activity a)

	public static String formatClockTime(float time, boolean incSeconds, boolean incFractionalSeconds)
	{
		NumberFormat df = new DecimalFormat("#,#00");
		NumberFormat cf = new DecimalFormat("00");
		NumberFormat tf = new DecimalFormat("00.00");
		int hours = 0, minutes = 0;
		float seconds = 0;
		// Each field is taken off in turn. For example, 3725.5 gives hours 1, minutes (3725.5 -
		// 3600) / 60 truncated to 2, and seconds 5.5, which formats as 01:02:05.50 when fractional
		// seconds are on.
		if (time >= 3600)
			hours = (int) (time / 3600);
		if (time >= 60)
			minutes = (int) ((time - (hours * 3600)) / 60);
		seconds = time - (hours * 3600) - (minutes * 60);
		// Hours and minutes always show at least two digits. Seconds are added only when asked
		// for, either with two decimals or rounded to a whole number by the two-digit pattern.
		String ret = df.format((hours)) + ":" + cf.format(minutes);
		if (incSeconds)
		{
			if (incFractionalSeconds)
				ret += ":" + tf.format(seconds);
			else
				ret += ":" + cf.format(seconds);
		}
		return ret;

	}

	public static String formatSeconds(float time)
	{
		NumberFormat df = new DecimalFormat("#,#00");
		NumberFormat cf = new DecimalFormat("00");
		NumberFormat tf = new DecimalFormat("00.00");
		int hours = 0, minutes = 0;
		float seconds = 0;
		if (time >= 3600)
			hours = (int) (time / 3600);
		if (time >= 60)
			minutes = (int) ((time - (hours * 3600)) / 60);
		seconds = time - (hours * 3600) - (minutes * 60);
		String ret = "";
		// Zero hours or minutes are left out, and each field that is present gets a leading colon,
		// so the first character is always a colon for substring(1) to remove. For example, 65.25
		// builds :01:05.25 and returns 01:05.25, while 5 returns 05.00.
		if (hours > 0)
			ret += ":" + df.format(hours);
		if (minutes > 0)
			ret += ":" + cf.format(minutes);
		ret += ":" + tf.format(seconds);
		ret = ret.substring(1);
		return ret;
	}

	
}
