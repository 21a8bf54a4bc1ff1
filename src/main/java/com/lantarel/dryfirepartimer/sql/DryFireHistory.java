/*
 * Defines the dry_fire_history table, whose rows each hold an event id, a count, a par time, a rep
 * count and two datetime columns. It also provides the steps that add the count column to a table
 * created without it.
 */
package com.lantarel.dryfirepartimer.sql;

import android.database.sqlite.SQLiteDatabase;

public class DryFireHistory {
  public static final String TABLE_NAME = "dry_fire_history";

  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_EVENT_ID = "fk_event_id";
  public static final String COLUMN_EVENT_COUNT = "event_count";
  public static final String COLUMN_DATE_ADD = "date_add";
  public static final String COLUMN_DATE_CHG = "date_chg";
  public static final String COLUMN_PAR_TIME = "par_time";
  public static final String COLUMN_REP_COUNT = "rep_count";

  /**
   * The event id, par time and rep count are required. event_count may be null, which is why
   * fixTable fills it in. fk_event_id declares no foreign key constraint.
   */
  private static final String CREATE_TABLE = "create table "
      + TABLE_NAME + "(" + COLUMN_ID
      + " integer primary key autoincrement, " + COLUMN_EVENT_ID
      + " integer not null, " +  COLUMN_EVENT_COUNT
      + " integer , " + COLUMN_PAR_TIME
      + " real not null, " + COLUMN_REP_COUNT + " integer not null, "
      + COLUMN_DATE_ADD
      + " datetime, " + COLUMN_DATE_CHG
      + " datetime )";



  static void onCreate(SQLiteDatabase database) {
    database.execSQL(CREATE_TABLE);
  }

  static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Only the exact step from version 1 to 2 adds event_count, and it then sets the count to 1
      // in every existing row.
      if (newVersion == 2 && oldVersion == 1) {
              db.execSQL("alter table " + TABLE_NAME + " add " + DryFireHistory.COLUMN_EVENT_COUNT + " integer ") ;

              db.execSQL("update " + TABLE_NAME + " set " + DryFireHistory.COLUMN_EVENT_COUNT + "=1");
      }
  }

  static void fixTable(SQLiteDatabase db) {
      // The ALTER fails once event_count exists. The catch lets the method carry on, and only rows
      // without a count get 1, so repeated calls keep the stored counts.
      try {
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireHistory.COLUMN_EVENT_COUNT + " integer ") ;
      }  catch (Exception e) {
          //ignore
      }
      try {
          db.execSQL("update " + TABLE_NAME + " set " + DryFireHistory.COLUMN_EVENT_COUNT + "=1 where "
                  + DryFireHistory.COLUMN_EVENT_COUNT + " is null");
      }  catch (Exception e) {
          //ignore
      }

  }
}
