/*
 * Moves the app's data between its SQLite database and files the user picks through the Android
 * document picker. It handles whole-database backup and restore, a CSV dump of four tables, and
 * CSV export and import of shared drills. Each public starter launches a create-document or
 * open-document request under its own request code. processIntent later receives the result and
 * sends it to the matching private processor, which opens the chosen URI through the content
 * resolver. Backup and restore close the live database before touching its file and reopen it
 * through DryFireTimer whether or not the copy succeeds. Import fills the app's selected-drill
 * list and hands it to the DialogSharing saved by importSharedDrills.
 */
package com.lantarel.dryfirepartimer.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import au.com.bytecode.opencsv.CSVReader;

import com.lantarel.dryfirepartimer.DryFireTimer;
import com.lantarel.dryfirepartimer.Utils;
import com.lantarel.dryfirepartimer.dialogs.DialogSharing;
import com.lantarel.dryfirepartimer.dialogs.SharingDrill;
import com.lantarel.dryfirepartimer.sql.SQLhelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Every request is launched from, and every result, alert, database path and lifecycle call goes
 * through, the single DryFireTimer passed to the constructor.
 */
public class FileAccess {
    /**
     * Request codes passed to startActivityForResult; processIntent tells the results apart only
     * by these values, so each must stay distinct.
     */
    private static final int BACKUP_DB = 2;
    private static final int RESTORE_DB = 3;
    private static final int SHARE_EXPORT = 4;
    private static final int SHARE_IMPORT = 5;
    private static final int EXPORT_TABLES_CSV = 10;
    /**
     * Appended to a drill's name when reading one of its cells throws during import, so the user
     * can see that the row lost data.
     */
    private static final String BAD_DATA = " {bad values ignored}";

    private DryFireTimer dryFireTimer;
    /**
     * Set by importSharedDrills and read only when the SHARE_IMPORT result is processed, so
     * importSharedDrills must run before that result arrives; it stays null otherwise.
     */
    private DialogSharing dialogSharing = null;

    public FileAccess(DryFireTimer dryFireTimer) {
        this.dryFireTimer = dryFireTimer;
    }

    /** get SQLLite db as output stream */
    public void backupDB() {
        // Suggested name only: the picker shows it as the default title, and the user may change
        // it before the document is created.
        String fileName = "DryFire_" + Utils.getDateTimeStamp() + ".db";
        Intent intentFile = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intentFile.addCategory(Intent.CATEGORY_OPENABLE);
        intentFile.setType("application/x-sqlite3");
        intentFile.putExtra(Intent.EXTRA_TITLE, fileName);
        try {
            // No file is written here; the chosen destination comes back later as a result that
            // processIntent sends to processBackup.
            dryFireTimer.startActivityForResult(intentFile, BACKUP_DB);
        } catch (Exception e) {
            Utils.alert("Backup failed: Error="+e.getMessage(), dryFireTimer);
        }
    }

    /** restore SQLLite db as input stream */
    public void restoreDB() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked, so processRestore checks the header and integrity of the
        // copy itself before it is used.
        intent.setType("*/*");
        try {
            dryFireTimer.startActivityForResult(intent, RESTORE_DB);
        } catch (Exception e) {
            Utils.alert("Export failed: Error="+e.getMessage(), dryFireTimer);
        }
    }

    /** get TEXT csv format for select tables */
    public void exportTables() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, "dry_fire_tables.csv");
        try {
            dryFireTimer.startActivityForResult(intent, EXPORT_TABLES_CSV);
        } catch (Exception e) {
            Utils.alert("Export failed: Error="+e.getMessage(), dryFireTimer);
        }
    }

    /** output CSV format Shared Drill stream */
    public void exportSharedDrills() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/csv");
        intent.putExtra(Intent.EXTRA_TITLE, "shared_drills.csv");
        try {
            dryFireTimer.startActivityForResult(intent, SHARE_EXPORT);
        } catch (Exception e) {
            Utils.alert("Export failed: Error="+e.getMessage(), dryFireTimer);
        }

    }

    /** obtain Shared Drills from formatted CSV Stream */
    public void importSharedDrills(DialogSharing dialogSharing) {
        // Kept in the field because the picker result arrives in a later call, after this method
        // has returned.
        this.dialogSharing = dialogSharing;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            dryFireTimer.startActivityForResult(intent, SHARE_IMPORT);
        } catch (Exception e) {
            Utils.alert("Import failed: Error="+e.getMessage(), dryFireTimer);
        }
    }

    /** handle result of standard activity request - result ok */
    public void processIntent(int requestCode, int resultCode, Intent resultData) {

            // Any non-OK result, including the user backing out of the picker, gives the same
            // failure alert. An OK result with an unknown request code is ignored.
            if(resultCode == Activity.RESULT_OK) {
                if(requestCode == BACKUP_DB) {
                    processBackup(resultData);
                } else if (requestCode == RESTORE_DB) {
                    processRestore(resultData);
                } else if (requestCode == EXPORT_TABLES_CSV) {
                    processExportTables(resultData);
                } else if (requestCode == SHARE_IMPORT) {
                    processImport(resultData);
                } else if (requestCode == SHARE_EXPORT) {
                    processExport(resultData);
                }
            } else {
                Utils.alert("Request failed. Try again later.", dryFireTimer);
            }
    }

    // Processing: BACKUP
    private void processBackup(Intent resultData) {
        // An OK result can still carry no Intent or no URI. Both cases stop here, before the
        // database is closed, so no reopen is needed.
        if(resultData == null) {
            Utils.alert("File destination not selected.", dryFireTimer);
            return;
        }
        Uri uriDest = resultData.getData();
        if (uriDest == null) {
            Utils.alert("File destination not valid.", dryFireTimer);
            return;
        }

        // *** copy the current database to the backup file

        FileChannel srcDB = null;
        FileChannel backupDB = null;
        FileOutputStream outDest = null;
        ParcelFileDescriptor itemDestAP;

        try {
            // The database is closed before its file is read, and the finally block reopens it on
            // every path after this point, even if closing throws.
            dryFireTimer.closeDatabase();
            srcDB = new FileInputStream(dryFireTimer.fileApprovedDB).getChannel();

            itemDestAP = dryFireTimer.getContentResolver().openFileDescriptor(uriDest, "w");
            outDest = new FileOutputStream(itemDestAP.getFileDescriptor());
            // transferFrom copies from position 0 for the source file's full size, writing through
            // the descriptor the content resolver opened in "w" mode.
            backupDB = outDest.getChannel();

            // copy the source file to destination
            backupDB.transferFrom(srcDB, 0, srcDB.size());
            Utils.alert("Backup completed.", dryFireTimer);

        } catch(Exception e) {
            Utils.alert("Could not transfer DB to backup. Error="+e.getMessage(), dryFireTimer);

        } finally {

            // clean up

            if (srcDB != null) {
                try { srcDB.close(); } catch (Exception e) {}
            }
            if (backupDB != null) {
                try { backupDB.close(); } catch (Exception e) {}
            }
            if (outDest != null) {
                try { outDest.close(); } catch (Exception e) {}
            }
            // Runs after success or failure, so the app is never left without its SQL helper once
            // the backup flow has closed the database.
            dryFireTimer.instantiateSQL_Helper();
            dryFireTimer.finishResume();
        }
    }

    private void processRestore(Intent resultData) {

        // *** check for Source intent data - get file descriptor for select candidate file
        if(resultData == null) {
            Utils.alert("File source not selected.", dryFireTimer);
            return;
        } else {
            Uri uriSrc = resultData.getData();
            if (uriSrc == null) {
                Utils.alert("File source not valid.", dryFireTimer);
                return;
            }

            // *** copy the select file to a temp DB
            FileChannel destDB = null;
            FileChannel srcDB = null;
            ParcelFileDescriptor itemSrcAP;
            FileInputStream inSrc = null;
            File tmpRestoreFile;

            try {
                // create temp file for transfer
                String tmpDBpath = dryFireTimer.fileApprovedDB.getParent() + File.separator + "tmp.db";
                // The temporary copy sits in the live database's directory, so the later rename
                // stays within one directory. Any earlier tmp.db is deleted first, so no stale
                // copy can pass the checks below.
                tmpRestoreFile = new File(tmpDBpath);

                if(tmpRestoreFile.exists()) {
                    tmpRestoreFile.delete();
                }
                tmpRestoreFile.createNewFile();

                // *** close the existing database if it exists
                dryFireTimer.closeDatabase();

                // Opening a FileOutputStream truncates the new temp file; the picked source is
                // then read through a descriptor opened in "r" mode.
                destDB = new FileOutputStream(tmpRestoreFile).getChannel();

                itemSrcAP = dryFireTimer.getContentResolver().openFileDescriptor(uriSrc, "r");
                inSrc = new FileInputStream(itemSrcAP.getFileDescriptor());
                // copy the source file to dest tmp
                srcDB = inSrc.getChannel();
                destDB.transferFrom(srcDB, 0, srcDB.size());
                srcDB.close();
                destDB.close();

            } catch(Exception e) {
                Utils.alert("Could not transfer DB from source. Error="+e.getMessage(), dryFireTimer);
                if (srcDB != null) {
                    try { srcDB.close(); } catch (Exception e2) {}
                }
                if (destDB != null) {
                    try { destDB.close(); } catch (Exception e2) {}
                }
                if (inSrc != null) {
                    try { inSrc.close(); } catch (Exception e2) {}
                }
                // A failed copy only affects tmp.db, so the live database file is unchanged; it is
                // reopened and the method returns before any validation.
                dryFireTimer.instantiateSQL_Helper();
                dryFireTimer.finishResume();
                return;
            }

            // Test tmp file It must conatin SQLite
            FileReader chkDBfile = null;
            SQLiteDatabase chkDB = null;
            try {
                // Validation runs in three steps: the text header, a read-only open, then an
                // integrity check. The first one that fails throws, and the finally block discards
                // the temp file.
                if(tmpRestoreFile.exists() && tmpRestoreFile.canRead()) {
                    chkDBfile = new FileReader(tmpRestoreFile);
                } else {
                    throw new Exception("Cannot read restore file.");
                }
                // SQLite database files begin with the ASCII text "SQLite format 3", so the first
                // 13 characters must read "SQLite format". A short file leaves the remaining chars
                // as '\0', and the comparison fails.
                char[] mpHdr = new char[13];
                // test first 13 chas are "SQLite format"
                chkDBfile.read(mpHdr, 0, 13);
                String verifySQLite = String.valueOf(mpHdr);

                chkDBfile.close();
                if(!verifySQLite.equals("SQLite format")) {
                    throw new Exception("Restore file not DB");
                }
                // Opening the tmp copy read-only proves it opens as a database, and the integrity
                // check runs, before it replaces the live database. A read-only open cannot put a
                // new empty database in place of a file that will not open.
                chkDB = SQLiteDatabase.openDatabase(tmpRestoreFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);

                // isDatabaseIntegrityOk runs SQLite's integrity check on the read-only copy; a
                // corrupted file throws here and never reaches the rename.
                if(chkDB == null) { throw new Exception("DB not readable"); }
                if(!chkDB.isDatabaseIntegrityOk()) { throw new Exception("DB corrupted"); }
                chkDB.close();

                // put tmp in DB space, and call SQLhelper to initiate
                File restoredFile = new File(dryFireTimer.fileApprovedDB.getParent() + File.separator + SQLhelper.DATABASE_NAME);
                // The restored copy takes the fixed name "dryfire.db" in the live database's
                // directory, and fileApprovedDB is repointed to it. Later backups and reopening
                // then use this path. The rename replaces the live file in one step, so a failed
                // rename leaves it as it was.
                if(!tmpRestoreFile.renameTo(restoredFile)) { throw new Exception("DB not replaced"); }
                dryFireTimer.fileApprovedDB = restoredFile;

                Utils.alert("Restore completed.", dryFireTimer);

            } catch(Exception e) {
                Utils.alert("Could not restore DB. Error="+e.getMessage(), dryFireTimer);

            } finally {
                if (chkDB!=null) {
                    try { chkDB.close(); } catch (Exception ex) {}
                }
                if (chkDBfile!=null) {
                    try { chkDBfile.close(); } catch (Exception ex) {}
                }

                // After a successful rename nothing is left at the tmp.db path, so this only
                // removes a copy that was rejected or not renamed.
                if(tmpRestoreFile!= null && tmpRestoreFile.exists()) {
                    try { tmpRestoreFile.delete(); } catch (Exception ex) {}
                }

                // The channels were already closed after the copy; closing a closed channel has no
                // effect, so these calls are harmless on the success path.
                if (srcDB != null) {
                    try { srcDB.close(); } catch (Exception e) {}
                }
                if (destDB != null) {
                    try { destDB.close(); } catch (Exception e) {}
                }
                if (inSrc != null) {
                    try { inSrc.close(); } catch (Exception e) {}
                }
                // Reopens the database in every outcome: the restored file after success, or the
                // untouched live file after a failed check or rename.
                dryFireTimer.instantiateSQL_Helper();
                dryFireTimer.finishResume();
            }
        }
    }

    private void processExportTables(Intent resultData) {
        Cursor sourceCursor = null;
        FileWriter fileWriter = null;
        BufferedWriter outWrite = null;
        ParcelFileDescriptor itemAP;
        Uri uriDest;

        // -- STEP 1: Check for file request (dropout checking)
        if(resultData == null) {
            Utils.alert("File not selected.", dryFireTimer);
            return;
        } else {
            uriDest = resultData.getData();
            if(uriDest == null) {
                Utils.alert("File not valid.", dryFireTimer);
                return;
            }
        }
        // Called before any query, because the exports below read through
        // dryFireTimer.sqlHelper.getDbSQL().
        dryFireTimer.instantiateSQL_Helper();
        try {
            // -- STEP 2: stable write to destination

            try {
                itemAP = dryFireTimer.getContentResolver().openFileDescriptor(uriDest, "w");
                fileWriter = new FileWriter(itemAP.getFileDescriptor());
                outWrite = new BufferedWriter(fileWriter);
            } catch (Exception e) {
                dryFireTimer.alert("Export failed. Error=" + e.getMessage());
                return;
            }

            // all cursor bases ready for write - start with EXERCISE plan TABLE
            String query = "select * from dry_fire_event order by _id";
            // Tables are written one after another into one file, each as a block from
            // writeCursor2Text, in the fixed order events, history, drill sets, drill set members.
            sourceCursor = dryFireTimer.sqlHelper.getDbSQL().rawQuery(query, new String[]{});

            if (!writeCursor2Text(sourceCursor, outWrite, "dry_fire_event")) {
                dryFireTimer.alert("Unable to export exercises.");
                return;
            }

            // HISTORY TABLE
            query = "select * from dry_fire_history order by fk_event_id, _id";
            // Sorting history by fk_event_id, then _id, groups each event's history rows together
            // in the file.
            sourceCursor = dryFireTimer.sqlHelper.getDbSQL().rawQuery(query, new String[]{});
            if (!writeCursor2Text(sourceCursor, outWrite, "dry_fire_history")) {
                dryFireTimer.alert("Unable to export history.");
                return;
            }

            // DRILLSET TABLE
            query = "select * from drill_set order by _id";
            sourceCursor = dryFireTimer.sqlHelper.getDbSQL().rawQuery(query, new String[]{});
            if (!writeCursor2Text(sourceCursor, outWrite, "drill_set")) {
                dryFireTimer.alert("Unable to export drillset(s).");
                return;
            }

            // DRILLSET MEMBER TABLE
            query = "select * from drill_set_mbr order by _id";
            sourceCursor = dryFireTimer.sqlHelper.getDbSQL().rawQuery(query, new String[]{});
            // For this last table a failed write shows its alert and then falls through to the
            // finished alert, unlike the three earlier tables, which return.
            if (!writeCursor2Text(sourceCursor, outWrite, "drill_set_mbr")) {
                dryFireTimer.alert("Unable to export drillset members.");
            }
            dryFireTimer.alert("Export Finished.");

        } catch (Exception e) {
                dryFireTimer.alert("Export failed. Error=" + e.getMessage());

        } finally {
            // Closing the BufferedWriter flushes buffered rows out to the FileWriter, so this
            // close must come first; closing the FileWriter afterwards has no further effect.
            if(outWrite != null) {
                try { outWrite.close(); } catch (Exception eClose) { }
            }
            if(fileWriter != null) {
                try { fileWriter.close(); } catch (Exception eClose) {}
            }
        }
    }

    // write string array of columns to a new stream line
    private void writeCells2Text(String[] cols, BufferedWriter out) throws IOException {
        // Builds one CSV line, sending each cell down a numeric or text path. For example, a
        // non-numeric cell holding Say "go", now plus a line break and more text becomes "Say 'go'
        // now more text", quoted. Cell order follows the array.
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < cols.length; i++) {
            if (i > 0) { sb.append(","); }

            // A null cell adds nothing between its commas, so {a, null, b} gives an empty middle
            // field.
            if(cols[i] != null) {
                if (Utils.isNumeric(cols[i])) {
                    // Numeric cells have commas removed and stay unquoted, so they read back as
                    // plain numbers.
                    sb.append(cols[i].replace(",",""));
                }
                else {
                    // Text is cleaned so that each quoted cell stays on one line and has no
                    // delimiter inside it: line breaks become spaces, commas are removed and
                    // double quotes become single quotes.
                    String cleaned = cols[i].replace("\n"," ");
                    cleaned = cleaned.replace(",","");
                    cleaned = cleaned.replace('"','\'');
                    sb.append("\"");
                    sb.append(cleaned);
                    sb.append("\"");
                }
            }
        }
        out.write(sb.toString());
        out.newLine();
    }

    /**
     * Writes one table block: a ">>>>Table: name" line, a quoted header line, the data rows, then
     * a blank line. Text fields here only have newlines replaced. Returns false if any write
     * throws. The cursor is closed when done.
     */
    private Boolean writeCursor2Text(Cursor srcCursor, BufferedWriter out, String tableName) {
        StringBuilder sb;
        // Stays false unless every write, including the closing blank line, completes; any
        // exception skips straight to closing the cursor.
        Boolean result = false;

        // -- write to destination
        sb = new StringBuilder();
        // The header line comes from the cursor's own column names, each wrapped in double quotes,
        // so the block follows whatever columns select * returns.
        for (int i = 0; i < srcCursor.getColumnCount(); i++) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append("\"").append(srcCursor.getColumnName(i)).append("\""); // field header
        }

        try {
            out.write(">>>>Table: " + tableName);
            out.newLine();
            out.write(sb.toString());
            out.newLine();

            // The count check is needed because the do-while would otherwise read one row from an
            // empty cursor; an empty table still gets its name line, header and blank line.
            if (srcCursor.getCount() > 0) {
                srcCursor.moveToFirst();
                do {
                    sb = new StringBuilder();
                    for (int i = 0; i < srcCursor.getColumnCount(); i++) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        // getString returns every column as text; a null value leaves the cell
                        // empty between its commas.
                        String field = srcCursor.getString(i); // actual data
                        if (field != null) {
                            if (Utils.isNumeric(field)) {
                                sb.append(field.replace(",", ""));
                            } else {
                                // Only line breaks are replaced here; commas and double quotes
                                // inside the text are written as they are, unlike in
                                // writeCells2Text.
                                sb
                                        .append("\"")
                                        .append(field.replace("\n", " "))
                                        .append("\"");
                            }
                        }
                    }
                    out.write(sb.toString());
                    out.newLine();
                } while (srcCursor.moveToNext());
            }

            // blank line after each table
            out.newLine();
            result = true;
        } catch(Exception e) {
            // do nothing - return false
        }
        // Closed on both the success and the failure path, so callers need not close the cursor
        // themselves.
        srcCursor.close();
        return result;
    }

    private void processExport(Intent resultData) {
        ParcelFileDescriptor itemAP;
        FileWriter fileWriter = null;
        Uri uriDest;
        BufferedWriter outWrite = null;

        // -- STEP 1: Check for file request (dropout checking)
        if(resultData == null) {
            Utils.alert("File not selected.", dryFireTimer);
            return;
        } else {
            uriDest = resultData.getData();
            if(uriDest == null) {
                Utils.alert("File not valid.", dryFireTimer);
                return;
            }
        }

        // -- STEP 2: stable write to destination
        try {
            itemAP = dryFireTimer.getContentResolver().openFileDescriptor(uriDest, "w");
            fileWriter = new FileWriter(itemAP.getFileDescriptor());
            outWrite = new BufferedWriter(fileWriter);
        } catch(Exception e) {
            dryFireTimer.alert("Shared Drills Export failed - " + e.getMessage());
            return;
        }

        // Setting up the output stream has its own try above, so a failure to open the destination
        // returns before any header or row is written.
        try {
            // -- write to destination, first header
            String[] arrayExport = {
                    "DrillName",
                    "DrillDescription",
                    "ParTime",
                    "DelayTime",
                    "RepCount",
                    "DrillFormat",
                    "ParTimeFinal",
                    "ParTimeIncrement",
                    "DelayFirstTime",
                    "Randomize",
                    "RandomizeTime"
            };
            // The header goes through the same cleaning as the data rows, so both follow one
            // format, and processImport matches cells to these names by column position.
            writeCells2Text(arrayExport, outWrite);

            // write every checked drill row
            for(SharingDrill sdrow: dryFireTimer.dryFireApp.getaFullList()) {
                if(sdrow.isChecked()) {
                    // The header array is reused as the row buffer; all eleven slots are
                    // overwritten for each checked drill, in the same order as the header names.
                    arrayExport[0] = sdrow.getDrillName();
                    arrayExport[1] = sdrow.getDrillDescription();
                    // Float.toString gives text such as 1.5 for a par time of 1.5f, which
                    // parseFloat reads back on import.
                    arrayExport[2] = Float.toString(sdrow.getParTime());
                    arrayExport[3] = Float.toString(sdrow.getDelayTime());
                    arrayExport[4] = Integer.toString(sdrow.getRepCount());
                    arrayExport[5] = Integer.toString(sdrow.getDrillFormat());
                    arrayExport[6] = Float.toString(sdrow.getParTimeFinal());
                    arrayExport[7] = Float.toString(sdrow.getParTimeIncr());
                    arrayExport[8] = Float.toString(sdrow.getDelayTimeFirst());
                    arrayExport[9] = Integer.toString(sdrow.getRandomize());
                    arrayExport[10] = Float.toString(sdrow.getRandomizeTime());

                    writeCells2Text(arrayExport, outWrite);
                }
            }

            // Flushes the buffered rows before the success alert; the finally block then closes
            // both writers.
            outWrite.flush();
            Utils.alert("Shared Drills saved.", dryFireTimer);

        } catch(Exception e) {
            dryFireTimer.alert("Shared Drills Export failed - " + e.getMessage());

        } finally {
            if(outWrite != null) {
                try { outWrite.close(); } catch (Exception e) {
                    // do nothing
                }
            }
            if(fileWriter != null) {
                try { fileWriter.close(); } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    private void processImport(Intent resultData) {
        // The selected list is cleared before the picker result is checked, so a missing result
        // leaves it empty without refreshing the dialog.
        dryFireTimer.dryFireApp.getaSelectedPtrs().clear();
        InputStream inputStream = null;

        // -- STEP 1: Check for file request (dropout checking)
        if(resultData == null) {
            Utils.alert("File not selected.", dryFireTimer);
            return;
        } else {
            Uri uriSrc = resultData.getData();
            if(uriSrc == null) {
                Utils.alert("File not valid.", dryFireTimer);
                return;
            }

            // -- STEP 2: stable read to data array
            InputStreamReader inReader = null;
            CSVReader csvReader = null;
            try {
                ParcelFileDescriptor itemSrcAP = dryFireTimer.getContentResolver().openFileDescriptor(uriSrc, "r");
                inputStream = new FileInputStream(itemSrcAP.getFileDescriptor());
                inReader = new InputStreamReader(inputStream);
                csvReader = new CSVReader(inReader);
                // readAll loads every row of the file into memory at once; row 0 is taken as the
                // header line.
                List<String[]> rowsList = csvReader.readAll();

                // A file with only a header, or with no rows at all, is rejected with this
                // message, shown by the alert in the catch below.
                if(rowsList.size() <= 1) {
                    throw new Exception("File empty - nothing to load.");
                }

                // iterate first checking [0] headers for valid Drillset format
                String[] arHeaders = rowsList.get(0);
                // No header is required: any order of columns is accepted, and each cell is
                // matched to its header by position.
                checkFields(arHeaders);

                // start loading drill sets - this fills drill sets for comparison with existing drill sets
                for(int iRow = 1; iRow < rowsList.size(); iRow++) {
                    String arTmpFields[] = rowsList.get(iRow);
                    SharingDrill ptrRow = new SharingDrill();

                    // A row may have fewer cells than the header; the missing fields keep whatever
                    // values a new SharingDrill starts with.
                    for(int iFields = 0; iFields < arTmpFields.length; iFields++) {
                        try {
                            // Null or empty cells are skipped, so blank columns leave defaults in
                            // place instead of being parsed.
                            if (arTmpFields[iFields] != null && arTmpFields[iFields].isEmpty() == false) {
                                // Header names with no matching case are ignored. Numeric cells go
                                // through parseFloat and parseInt, which turn unreadable values
                                // into zero instead of throwing.
                                switch (arHeaders[iFields]) {
                                    case "DrillName":
                                        ptrRow.setDrillName(arTmpFields[iFields]);
                                        break;
                                    case "DrillDescription":
                                        ptrRow.setDrillDescription(arTmpFields[iFields]);
                                        break;
                                    case "ParTime":
                                        ptrRow.setParTime(parseFloat(arTmpFields[iFields]));
                                        break;
                                    case "DelayTime":
                                        ptrRow.setDelayTime(parseFloat(arTmpFields[iFields]));
                                        break;
                                    case "RepCount":
                                        ptrRow.setRepCount(parseInt(arTmpFields[iFields]));
                                        break;
                                    case "DrillFormat":
                                        ptrRow.setDrillFormat(parseInt(arTmpFields[iFields]));
                                        break;
                                    case "ParTimeFinal":
                                        ptrRow.setParTimeFinal(parseFloat(arTmpFields[iFields]));
                                        break;
                                    case "ParTimeIncrement":
                                        ptrRow.setParTimeIncr(parseFloat(arTmpFields[iFields]));
                                        break;
                                    case "DelayFirstTime":
                                        ptrRow.setDelayTimeFirst(parseFloat(arTmpFields[iFields]));
                                        break;
                                    case "Randomize":
                                        ptrRow.setRandomize(parseInt(arTmpFields[iFields]));
                                        break;
                                    case "RandomizeTime":
                                        ptrRow.setRandomizeTime(parseFloat(arTmpFields[iFields]));
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            // Reached when a cell can't be handled, for example when a row has
                            // more cells than the header and arHeaders[iFields] is out of range;
                            // the remaining cells are still processed.
                            ptrRow.setDrillName(ptrRow.getDrillName() + BAD_DATA);
                        }
                    }
                    // Every imported drill ends up with a non-empty name, so the dialog always has
                    // text to show for the row.
                    if(ptrRow.getDrillName() == null || ptrRow.getDrillName().isEmpty()) {
                        ptrRow.setDrillName("No Drill Name from Source");
                    }
                    // Rows are added one at a time, so if a later row fails, the rows already
                    // added stay in the list.
                    dryFireTimer.dryFireApp.getaSelectedPtrs().add(ptrRow);
                }

            } catch(Exception e) {
                Utils.alert(e.getMessage(), dryFireTimer);

            } finally { // clean up from open files
                if(csvReader != null) {
                    try { csvReader.close(); } catch(Exception e) { }
                }
                if(inReader != null) {
                    try { inReader.close(); } catch(Exception e) { }
                }
                if(inputStream != null) {
                    try { inputStream.close(); } catch(Exception e) { }
                }
                // Runs on every path once a source URI exists, including errors, so the dialog
                // shows whatever rows were parsed before any failure.
                dialogSharing.refreshListView(dryFireTimer.dryFireApp.getaSelectedPtrs());
            }
        }
    }

    public void checkFields(String[] arHeaders) throws Exception {
        // No required fields for drill sharing. Blanks and bad data ignored.
    }

    /**
     * Returns 0.0f instead of throwing: null gives 0.0f through the caught exception, "abc" gives
     * 0.0f, "2.5" gives 2.5f.
     */
    private float parseFloat(String strFloat) {
        float result = 0.0f;
        try {
            result = Float.parseFloat(strFloat);
        } catch(Exception e) {
            // invalid values fall back to zero
        }
        return result;
    }

    /**
     * Returns 0 for any value Integer.parseInt rejects; for example "3" gives 3, while "3.0" and
     * "abc" both give 0.
     */
    private int parseInt(String strInt) {
        int result = 0;
        try {
            result = Integer.parseInt(strInt);
        } catch(Exception e) {
            // invalid values fall back to zero
        }
        return result;
    }

}
