/*
 * Runs a drill-sharing dialog with Export and Import modes, chosen by radio buttons that show one
 * layout section and hide the other. One list view shows either the app's full drill list (export)
 * or its selected list (import); tapping a row flips that SharingDrill's checked flag. Export and
 * file selection are handed to df.fileAccess. Import renames checked drills whose names clash with
 * existing ones, flags the app, calls df.loadImports() and closes the dialog. checkFields checks a
 * CSV header for required and optional column names.
 */
package com.lantarel.dryfirepartimer.dialogs;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lantarel.dryfirepartimer.DryFireApp;
import com.lantarel.dryfirepartimer.DryFireTimer;
import com.lantarel.dryfirepartimer.R;
import com.lantarel.dryfirepartimer.Utils;
import com.lantarel.dryfirepartimer.util.FileAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogSharing {
    private static final String FILE_EXT_CSV = "csv";
    /**
     * Holds this instance for the import handler, which passes it to
     * FileAccess.importSharedDrills.
     */
    private DialogSharing dialogSharing = null;
    private String defaultFolderName;
    private String defaultOutputFileName;
    private DryFireTimer df;
    private DryFireApp app;
    private static final int EXPORT = 0;
    private static final int IMPORT = 1;
    LinearLayout llExport;
    LinearLayout llImport;
    private static final String BAD_DATA = " {bad values ignored}";
    Button btSelectImportFiles;
    private RadioButton rbExport;
    private RadioButton rbImport;
    private ImageButton btShareExportSave;
    private ImageButton btShareImportSave;
    SharingAdapter sa;

    private View vwActivityShare;
    private ListView lvDrills;
    private String fileName;

    public AlertDialog alert = null;

    public DialogSharing(DryFireTimer df, DryFireApp app) {
        // Exports default to the folder that holds df.fileApprovedDB.
        this.defaultFolderName = df.fileApprovedDB.getParent();
        this.defaultOutputFileName = "ShareDrills.csv";
        this.df = df;
        this.app = app;
        dialogSharing = this;
    }

    public void show() {
        vwActivityShare = View.inflate(df, R.layout.activity_share, null);
        linkViews();
        refreshListView(app.getaFullList());
        var alb = new AlertDialog.Builder(df);
        alb.setTitle("Drill Sharing");
        alb.setIcon(R.drawable.ic_launcher);
        alb.setView(vwActivityShare);
        alb.setNeutralButton(R.string.dialog_close, (d, w) -> forceClose());
        alert = alb.create();
        alert.show();
    }

    private void linkViews() {
        this.llExport = vwActivityShare.findViewById(R.id.llShareExport);
        // The dialog opens in export mode, showing the full drill list.
        this.llExport.setVisibility(View.VISIBLE);
        this.llImport = vwActivityShare.findViewById(R.id.llShareImport);
        this.llImport.setVisibility(View.GONE);
        rbExport = this.vwActivityShare.findViewById(R.id.rbShareExport);
        rbExport.setOnClickListener(this::clickExport);
        rbImport = this.vwActivityShare.findViewById(R.id.rbShareImport);
        rbImport.setOnClickListener(this::clickImport);
        btShareExportSave = this.vwActivityShare.findViewById(R.id.btShareExportSave);
        btShareExportSave.setOnClickListener(this::clickSave);
        btShareImportSave = this.vwActivityShare.findViewById(R.id.btShareSave);
        btShareImportSave.setOnClickListener(this::clickImportDrills);
        lvDrills = vwActivityShare.findViewById(R.id.lvShareList);
        lvDrills.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // With item focus off, row taps reach the item click listener instead of the row's child
        // views.
        lvDrills.setItemsCanFocus(false);
        lvDrills.setOnItemClickListener((AdapterView<?> parent, View row, int position, long id) -> {
            SharingDrill iDrill = (SharingDrill) parent.getItemAtPosition(position);
            //Check the box.
            iDrill.setChecked(!iDrill.isChecked());
            // The cast expects the row layout's first child to be the CheckedTextView. The model
            // flag is set first, so the adapter shows the same state when the row is recycled.
            CheckedTextView ctvDrillName = (CheckedTextView) ((ViewGroup) row).getChildAt(0);
            ctvDrillName.setChecked(iDrill.isChecked());
        });
        btSelectImportFiles = this.vwActivityShare.findViewById(R.id.btSelectImportFiles);
        btSelectImportFiles.setOnClickListener((View v) -> {
            if (df.fileAccess == null) {
                // FileAccess is created on first use and kept on df for later calls.
                df.fileAccess = new FileAccess(df);
            }
            df.fileAccess.importSharedDrills(dialogSharing);
        });
    }

    private void forceClose() {
        if (alert != null) {
            alert.dismiss();
        }
    }

    public void clickImport(View v) {
        setFileText();
        this.llImport.setVisibility(View.VISIBLE);
        this.llExport.setVisibility(View.GONE);
        // The import list is emptied on each switch to import mode, so it holds only drills read
        // after that.
        app.getaSelectedPtrs().clear();
        refreshListView(app.getaSelectedPtrs());
    }

    public void clickExport(View v) {
        this.llExport.setVisibility(View.VISIBLE);
        this.llImport.setVisibility(View.GONE);
        app.getaSelectedPtrs().clear();
        refreshListView(app.getaFullList());
    }

    /**
     * Any exception from the export is shown as an alert with its message, and the dialog stays
     * open.
     */
    public void clickSave(View v) {
        try {
            df.fileAccess.exportSharedDrills();
        } catch (Exception e) {
            Utils.alert("Export failed: " + e.getMessage(), df);
        }
    }

    public void clickImportDrills(View v) {
        // Tests only that the list is non-empty; identifyDups then handles only its checked
        // entries.
        if (app.getaSelectedPtrs().size() > 0) {
            identifyDups();
            app.setLoadsToImport(true);
            df.loadImports();
        } else {
            app.setLoadsToImport(false);
        }
        // The dialog closes whether or not anything was imported.
        forceClose();
    }

    /**
     * Each checked import first loses the bad-values marker, then is compared with every existing
     * name, ignoring case; the length test is a cheap filter before that. The first match appends
     * " {Import}". Example: "Draw {bad values ignored}" against an existing "draw" becomes "Draw",
     * matches, and is renamed "Draw {Import}".
     */
    public void identifyDups() {
        //For each of the drill-loads found,
        //check for duplicates.
        for (SharingDrill iMine : app.getaSelectedPtrs()) {
            if (iMine.isChecked()) {
                //Clean up of the appended message.
                if (iMine.getDrillName().contains(BAD_DATA)) {
                    iMine.setDrillName(iMine.getDrillName().replace(BAD_DATA, ""));
                }
                for (SharingDrill iRepo : app.getaFullList()) {
                    if (iMine.getDrillName().length() == iRepo.getDrillName().length()) {
                        if (iMine.getDrillName().equalsIgnoreCase(iRepo.getDrillName())) {
                            iMine.setDrillName(iMine.getDrillName() + " {Import}");
                            break;
                        }
                    }
                }
            }
        }
    }

    private void setFileText() {
        this.fileName = dialogSharing.defaultFolderName + "/" + dialogSharing.defaultOutputFileName;
    }

    /**
     * Each call builds a new adapter over the given list object, so changes to that list show on
     * the next redraw.
     */
    public void refreshListView(ArrayList<SharingDrill> aDrills) {
        sa = new SharingAdapter(this.vwActivityShare.getContext(), aDrills);
        lvDrills.setAdapter(sa);
    }

    private void importSharedClass() {
        String fileExt;
        String importFile = null;

        try {
            fileExt = importFile.toLowerCase();
            if (fileExt.endsWith(FILE_EXT_CSV)) {
                //TODO: check that the import is expected in CSV.
            }
        } catch (Exception e) {
            Utils.alert(e.getMessage(), df);
        }
    }

    /**
     * Names must match exactly, case included. Missing required columns throw, and substring(1)
     * drops the leading comma, e.g. "Required fields are missing: DrillName,DrillDescription".
     * Missing optional columns only raise an alert, and that list keeps its leading comma.
     */
    public void checkFields(String[] header) throws Exception {
        String reqFields = "";
        String optFields = "";

        List<String> myList = Arrays.asList(header);
        if (!myList.contains("DrillName")) {
            reqFields += ",DrillName";
        }
        if (!myList.contains("DrillDescription")) {
            reqFields += ",DrillDescription";
        }
        if (!reqFields.isEmpty()) {
            throw new Exception("Required fields are missing: " + reqFields.substring(1));
        }

        if (!myList.contains("DelayFirstTime")) {
            optFields += ",DelayFirstTime";
        }
        if (!myList.contains("DelayTime")) {
            optFields += ",DelayTime";
        }
        if (!myList.contains("DrillFormat")) {
            optFields += ",DrillFormat";
        }
        if (!myList.contains("ParTime")) {
            optFields += ",ParTime";
        }
        if (!myList.contains("ParTimeIncrement")) {
            optFields += ",ParTimeIncrement";
        }
        if (!myList.contains("ParTimeFinal")) {
            optFields += ",ParTimeFinal";
        }
        if (!myList.contains("Randomize")) {
            optFields += ",Randomize";
        }
        if (!myList.contains("RepCount")) {
            optFields += ",RepCount";
        }
        if (!myList.contains("RandomizeTime")) {
            optFields += ",RandomizeTime";
        }
        if (!optFields.isEmpty()) {
            Utils.alert("Some fields are missing. Partial load can be done. Missing fields: " + optFields, this.df);
        }
    }
}
