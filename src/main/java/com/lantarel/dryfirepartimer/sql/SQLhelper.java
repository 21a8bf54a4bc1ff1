/*
 * Opens the app's SQLite database and makes sure its four tables exist with their current columns.
 * When the database is first created, it builds every table and inserts six default drills. On an
 * upgrade, and whenever openDatabase or getDbSQL obtains a new handle, it runs a structure check.
 * That check creates any table that is missing and asks each existing table to add its own missing
 * columns. The open handle lives in the public dbSQL field, which openDatabase, getDbSQL and
 * closeDatabase share, and two static helpers return the current local date or date-time as text.
 */
package com.lantarel.dryfirepartimer.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import com.lantarel.dryfirepartimer.R;

import java.util.Date;

/**
 * As a SQLiteOpenHelper, it has onCreate or onUpgrade called from inside getWritableDatabase when
 * the file is new or when its stored version is lower than the version given to the constructor.
 */
public class SQLhelper extends SQLiteOpenHelper {
    /**
     * The constructor takes the name and version as arguments and does not read these constants
     * itself.
     */
    public static final String DATABASE_NAME = "dryfire.db";
    public static final int DATABASE_VERSION = 7;

    /**
     * Null until openDatabase or getDbSQL opens it, and null again after closeDatabase.
     */
    public SQLiteDatabase dbSQL;
    /**
     * Kept so that loadTables can read the default drill names and descriptions from string
     * resources.
     */
    private Context context;

    public SQLhelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int DbVersion) {
        super(context, dbName, factory, DbVersion);
        this.context = context;
    }

    /**
     * The four tables must exist before loadTables runs, because it inserts rows into
     * dry_fire_event.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {

        DryFireEvent.onCreate(database);
        DryFireHistory.onCreate(database);
        DrillSet.onCreate(database);
        DrillSetMember.onCreate(database);
        loadTables(database);

    }

    /**
     * Uses neither version number and does not call the per-table onUpgrade methods. It relies on
     * the structure check to create missing tables and add missing columns, so the version-5
     * rebuild of drill_set never runs through this path.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        checkDatabaseStructure(db);
    }

    /**
     * An open handle that is writable is kept, and the method returns early. A read-only handle is
     * closed and replaced, and every replacement runs the structure check again.
     */
    public void openDatabase() {

        if (dbSQL != null) {
            if (dbSQL.isOpen()) {
                if (!dbSQL.isReadOnly())
                    return;
                dbSQL.close();
            }
        }
        // getWritableDatabase may run onCreate or onUpgrade before the check below, so on first
        // use the tables are created there and the check then finds all four present.
        dbSQL = this.getWritableDatabase();

        checkDatabaseStructure(dbSQL);
    }

    /**
     * Closes the handle if it is open and clears the field in either case, so the next getDbSQL or
     * openDatabase call opens a fresh handle.
     */
    public void closeDatabase() {
        if (dbSQL != null) {
            if (dbSQL.isOpen())
                dbSQL.close();
            dbSQL = null;
        }
    }

    /**
     * Opens and checks a writable handle only when the field is null. A non-null handle is
     * returned as it is, without the open and read-only tests that openDatabase makes.
     */
    public SQLiteDatabase getDbSQL() {
        if (dbSQL == null) {
            dbSQL = this.getWritableDatabase();

            checkDatabaseStructure(dbSQL);
        }
        return dbSQL;
    }

    /**
     * Uses the device's default time zone. Month and day are zero-padded, so these strings sort in
     * date order.
     */
    public static String getDate() {
        return DateFormat.format("yyyy-MM-dd",
                (new Date()).getTime()).toString();
    }

    /**
     * Minute precision on a 24-hour clock. The text starts with the same form as getDate, so
     * comparing the strings orders the two kinds together.
     */
    public static String getDateTime() {
        return DateFormat.format("yyyy-MM-dd HH:mm",
                (new Date()).getTime()).toString();
    }

    /**
     * Looks up each table by name in sqlite_master, one table at a time. No row means the table is
     * created, and a row means its fixTable is called. Tables are handled independently, so only
     * the missing ones are created. A table created here receives no default rows, so a
     * dry_fire_event rebuilt this way starts empty.
     */
    public void checkDatabaseStructure(SQLiteDatabase db) {
        Cursor cSet;
        cSet = db
                .rawQuery(
                        "select name from sqlite_master "
                                + " where type='table' "
                                       + "   and name=?",
                        new String[]{DrillSet.TABLE_NAME});
        // The lookup returns at most one row, because SQLite does not allow two schema objects to
        // share a name.
        if (cSet.getCount() == 0) {
            DrillSet.onCreate(db);
        } else {
            DrillSet.fixTable(db);
        }
        // Each cursor is closed before the variable is reused for the next query.
        cSet.close();

        cSet = db
                .rawQuery(
                        "select name from sqlite_master "
                                + " where type='table' "
                                       + "   and name=?",
                        new String[]{DrillSetMember.TABLE_NAME});
        if (cSet.getCount() == 0) {
            DrillSetMember.onCreate(db);
        } else {
            DrillSetMember.fixTable(db);
        }
        cSet.close();

        cSet = db
                .rawQuery(
                        "select name from sqlite_master "
                                + " where type='table' "
                                       + "   and name=?",
                        new String[]{DryFireEvent.TABLE_NAME});
        if (cSet.getCount() == 0) {
            DryFireEvent.onCreate(db);
        } else {
            // For dry_fire_event, this tries every later ALTER on each call and catches the error
            // for each column that is already there.
            DryFireEvent.fixTable(db);
        }
        cSet.close();


        cSet = db
                .rawQuery(
                        "select name from sqlite_master "
                                + " where type='table' "
                                       + "   and name=?",
                        new String[]{DryFireHistory.TABLE_NAME});
        if (cSet.getCount() == 0) {
            DryFireHistory.onCreate(db);
        } else {
            // For dry_fire_history, this also gives a count of 1 to any row whose count is null.
            DryFireHistory.fixTable(db);
        }

        cSet.close();
    }

    /**
     * Inserts six default drills into dry_fire_event, taking their names and descriptions from
     * resources through the stored Context. Each drill gets a new ContentValues, so keys set for
     * one drill do not carry over to the next. Drill 5 is the only one that sets randomize_time
     * and rep_count_incr, so the other drills get null and the column default of 0 for those two.
     */
    void loadTables(SQLiteDatabase db) {
        ContentValues values = new ContentValues();

        //default drill 1
        values.put(DryFireEvent.COLUMN_EVENT_NAME,
                context.getString(R.string.default_drill_1_title));
        values.put(DryFireEvent.COLUMN_EVENT_DESCRIPTION,
                context.getString(R.string.default_drill_1_description));
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME,
                2.50);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME,
                4.50);
        values.put(DryFireEvent.COLUMN_CURR_REP_COUNT,
                10);
        values.put(DryFireEvent.COLUMN_DATE_ADD,
                "2015-01-01");
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_FINAL,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_INCR,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME_FIRST,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_RANDOMIZE,
                0);
        values.put(DryFireEvent.COLUMN_EVENT_FORMAT,
                0);
        db.insert(DryFireEvent.TABLE_NAME, null, values);


        //default drill 2
        values = new ContentValues();
        values.put(DryFireEvent.COLUMN_EVENT_NAME,
                context.getString(R.string.default_drill_2));
        values.put(DryFireEvent.COLUMN_EVENT_DESCRIPTION,
                context.getString(R.string.default_drill_2_description));
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME,
                1.50);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME,
                4.50);
        values.put(DryFireEvent.COLUMN_CURR_REP_COUNT,
                10);
        values.put(DryFireEvent.COLUMN_DATE_ADD,
                "2015-01-01");
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_FINAL,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_INCR,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME_FIRST,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_RANDOMIZE,
                0);
        values.put(DryFireEvent.COLUMN_EVENT_FORMAT,
                0);
        db.insert(DryFireEvent.TABLE_NAME, null, values);

        //default drill 3
        values = new ContentValues();
        values.put(DryFireEvent.COLUMN_EVENT_NAME,
                context.getString(R.string.default_drill_3));
        values.put(DryFireEvent.COLUMN_EVENT_DESCRIPTION,
                context.getString(R.string.default_drill_3_description));
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME,
                3.50);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME,
                6.50);
        values.put(DryFireEvent.COLUMN_CURR_REP_COUNT,
                10);
        values.put(DryFireEvent.COLUMN_DATE_ADD,
                "2015-01-01");
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_FINAL,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_INCR,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME_FIRST,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_RANDOMIZE,
                0);
        values.put(DryFireEvent.COLUMN_EVENT_FORMAT,
                0);
        db.insert(DryFireEvent.TABLE_NAME, null, values);

        //default drill 4
        values = new ContentValues();
        values.put(DryFireEvent.COLUMN_EVENT_NAME,
                context.getString(R.string.default_drill_4));
        values.put(DryFireEvent.COLUMN_EVENT_DESCRIPTION,
                context.getString(R.string.default_drill_4_description));
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME,
                2.60);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME,
                4.50);
        values.put(DryFireEvent.COLUMN_CURR_REP_COUNT,
                10);
        values.put(DryFireEvent.COLUMN_DATE_ADD,
                "2015-01-01");
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_FINAL,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_INCR,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME_FIRST,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_RANDOMIZE,
                0);
        values.put(DryFireEvent.COLUMN_EVENT_FORMAT,
                0);
        db.insert(DryFireEvent.TABLE_NAME, null, values);

        //default drill 5
        values = new ContentValues();
        // Drill 5 is the only default with format 1 and randomize 1. It is also the only one with
        // a non-zero final par (1.90), increment (0.20) and first delay (5.00), and its 0.25
        // randomize time matches what the version-6 upgrade gives such rows.
        values.put(DryFireEvent.COLUMN_EVENT_NAME,
                context.getString(R.string.default_drill_5));
        values.put(DryFireEvent.COLUMN_EVENT_DESCRIPTION,
                context.getString(R.string.default_drill_5_description));
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME,
                2.60);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME,
                4.50);
        values.put(DryFireEvent.COLUMN_CURR_REP_COUNT,
                5);
        values.put(DryFireEvent.COLUMN_DATE_ADD,
                "2020-05-25");
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_FINAL,
                1.90);
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_INCR,
                0.20);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME_FIRST,
                5.00);
        values.put(DryFireEvent.COLUMN_CURR_RANDOMIZE,
                1);
        values.put(DryFireEvent.COLUMN_CURR_RANDOMIZE_TIME,
                0.25);
        values.put(DryFireEvent.COLUMN_REP_COUNT_INCR,
                1);
        values.put(DryFireEvent.COLUMN_EVENT_FORMAT,
                1);
        db.insert(DryFireEvent.TABLE_NAME, null, values);

        //default drill 6
        values = new ContentValues();
        values.put(DryFireEvent.COLUMN_EVENT_NAME,
                context.getString(R.string.default_drill_6));
        values.put(DryFireEvent.COLUMN_EVENT_DESCRIPTION,
                context.getString(R.string.default_drill_6_description));
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME,
                2.10);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME,
                3.30);
        values.put(DryFireEvent.COLUMN_CURR_REP_COUNT,
                2);
        values.put(DryFireEvent.COLUMN_DATE_ADD,
                "2015-01-01");
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_FINAL,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_PAR_TIME_INCR,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_DELAY_TIME_FIRST,
                0.00);
        values.put(DryFireEvent.COLUMN_CURR_RANDOMIZE,
                0);
        values.put(DryFireEvent.COLUMN_EVENT_FORMAT,
                0);
        db.insert(DryFireEvent.TABLE_NAME, null, values);

    }
}
