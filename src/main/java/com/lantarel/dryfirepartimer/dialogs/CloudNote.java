/*
 * Shows a Backup & Recovery dialog whose HTML text comes from a raw resource chosen by the mode.
 * On OK it runs the database backup or restore that the mode names. The dialog is kept in a field
 * so the button listeners can cancel it.
 */
package com.lantarel.dryfirepartimer.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.lantarel.dryfirepartimer.DryFireTimer;
import com.lantarel.dryfirepartimer.R;
import com.lantarel.dryfirepartimer.Utils;

public class CloudNote {

	private DryFireTimer dryFireTimer;
	private  AlertDialog ad = null;
	private String mode;

	public CloudNote(DryFireTimer dryFireTimer, String mode)
	{
		this.mode = mode;
		this.dryFireTimer = dryFireTimer;
	}

	public void show()
	{
		View view = LayoutInflater.from(this.dryFireTimer).inflate(R.layout.cloudnote, null);
        TextView tvCloudNote = view.findViewById(R.id.cloud_note);

		Spanned mTxt= null;

		// WARN_BACKUP and WARN_WARN each pick their own note, and any other mode shows the restore
		// note. The OK handler below, however, restores only when the mode is WARN_RESTORE.
		if (mode.equals(DryFireTimer.WARN_BACKUP))
			mTxt = HtmlCompat.fromHtml(Utils.readRawTextFile(dryFireTimer, R.raw.note_backup), HtmlCompat.FROM_HTML_MODE_LEGACY);
		else
			if (mode.equals(DryFireTimer.WARN_WARN))
				mTxt = HtmlCompat.fromHtml(Utils.readRawTextFile(dryFireTimer, R.raw.note_cloud), HtmlCompat.FROM_HTML_MODE_LEGACY);
		else
			mTxt = HtmlCompat.fromHtml(Utils.readRawTextFile(dryFireTimer, R.raw.note_restore), HtmlCompat.FROM_HTML_MODE_LEGACY);

		if (mTxt == null)
 			tvCloudNote.setText("");
		else
		 	tvCloudNote.setText(mTxt);

		AlertDialog.Builder b = new AlertDialog.Builder(this.dryFireTimer);
		b.setTitle("Backup & Recovery");
    	b.setView(view);
		b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (mode.equals(DryFireTimer.WARN_BACKUP))
					dryFireTimer.fileAccess.backupDB();
				else
					if (mode.equals(DryFireTimer.WARN_RESTORE))
						dryFireTimer.fileAccess.restoreDB();
				// create() assigns ad before show(), so ad is set by the time any button can be
				// tapped.
				ad.cancel();
			}
		});
		// The WARN_WARN note is for information only, so it gets just the OK button.
		if (!mode.equals(DryFireTimer.WARN_WARN))
		b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ad.cancel();
			}
		});

		ad = b.create();
		ad.show();
	}
}
