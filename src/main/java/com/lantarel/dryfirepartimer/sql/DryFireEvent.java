/*
 * Defines the dry_fire_event table, which holds each drill's name, description and format together
 * with its current par, delay, repetition and randomize settings. It also provides the steps that
 * bring older copies of the table up to the current columns. onCreate builds the full table, and
 * onUpgrade adds columns according to the target version number. fixTable tries to add every later
 * column whatever the version and ignores the error raised for any column that is already present.
 * SQLhelper calls onCreate when the table is missing and fixTable when it exists, so fixTable is
 * the step that runs on every structure check.
 */
package com.lantarel.dryfirepartimer.sql;

import android.database.sqlite.SQLiteDatabase;

public class DryFireEvent {
  public static final String TABLE_NAME = "dry_fire_event";

  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_EVENT_NAME = "event_name";
  public static final String COLUMN_EVENT_FORMAT = "event_format";
  public static final String COLUMN_EVENT_DESCRIPTION = "event_description";
  public static final String COLUMN_DATE_ADD = "date_add";
  public static final String COLUMN_DATE_CHG = "date_chg";
  public static final String COLUMN_CURR_DELAY_TIME = "default_delay_time";
  public static final String COLUMN_CURR_DELAY_TIME_FIRST = "default_delay_time_first";
  public static final String COLUMN_CURR_PAR_TIME = "default_par_time";
  public static final String COLUMN_CURR_PAR_TIME_FINAL = "default_par_time_final";
  public static final String COLUMN_CURR_PAR_TIME_INCR = "default_par_time_incr";
  public static final String COLUMN_CURR_REP_COUNT = "default_rep_count";
  public static final String COLUMN_CURR_RANDOMIZE = "default_randomize";
  public static final String COLUMN_CURR_RANDOMIZE_TIME = "default_randomize_time";
  public static final String COLUMN_REP_COUNT_INCR = "rep_count_incr";

  /**
   * Only the name and the current par time are required, and every other setting may be null.
   * rep_count_incr takes 0 when an insert leaves it out, and the add and change dates are stored
   * as text.
   */
  private static final String CREATE_TABLE = "create table "
      + TABLE_NAME + "(" + COLUMN_ID
      + " integer primary key autoincrement, " + COLUMN_EVENT_NAME
      + " text not null, " + COLUMN_EVENT_DESCRIPTION + " text, "
      + COLUMN_CURR_PAR_TIME + " real not null, " + COLUMN_CURR_PAR_TIME_FINAL + " real, "
      + COLUMN_CURR_PAR_TIME_INCR + " real, " + COLUMN_CURR_DELAY_TIME + " real, " + COLUMN_CURR_DELAY_TIME_FIRST + " real, "
      + COLUMN_CURR_RANDOMIZE + " integer , "
      + COLUMN_CURR_RANDOMIZE_TIME + " real, "
      + COLUMN_CURR_REP_COUNT + " integer, "
      + COLUMN_REP_COUNT_INCR + " integer default 0, "
      + COLUMN_EVENT_FORMAT + " integer, "
      + COLUMN_DATE_ADD + " text, "
      + COLUMN_DATE_CHG + " text )";

  static void onCreate(SQLiteDatabase database) {
    database.execSQL(CREATE_TABLE);
  }

  static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // The step from version 1 to 2 adds five setting columns and then writes 0 into them for
      // every existing row, so old rows hold 0 rather than null.
      if (newVersion == 2 && oldVersion == 1) {
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_CURR_PAR_TIME_FINAL + " real") ;
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_CURR_PAR_TIME_INCR + " real") ;
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_CURR_DELAY_TIME_FIRST + " real") ;
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_CURR_RANDOMIZE + " integer ") ;
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_EVENT_FORMAT + " integer") ;
          db.execSQL("update " + TABLE_NAME + " set " + DryFireEvent.COLUMN_CURR_PAR_TIME_FINAL + "=0"
                  + ", " + DryFireEvent.COLUMN_CURR_PAR_TIME_INCR + "=0"
                  + ", " + DryFireEvent.COLUMN_CURR_DELAY_TIME_FIRST + "=0"
                  + ", " + DryFireEvent.COLUMN_CURR_PAR_TIME_INCR + "=0"
                  + ", " + DryFireEvent.COLUMN_CURR_RANDOMIZE + "=0"
                  + ", " + DryFireEvent.COLUMN_EVENT_FORMAT + "=0"
          );
      }
      // Only the target version is tested here, not the old one. Moving to 6 adds randomize_time
      // and sets it to 0.25 in rows where randomize and event_format are both 1. All other rows
      // keep null.
      if (newVersion == 6) {
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_CURR_RANDOMIZE_TIME + " real") ;
          db.execSQL("update " + TABLE_NAME + " set " + DryFireEvent.COLUMN_CURR_RANDOMIZE_TIME
                  + " = 0.25 "
                  + " where " + DryFireEvent.COLUMN_CURR_RANDOMIZE + " = 1 "
                  + " and " + DryFireEvent.COLUMN_EVENT_FORMAT + " = 1 "
          );
      }

      // Moving to 7 adds rep_count_incr with a default of 0, so existing rows read it as 0.
      if (newVersion == 7) {
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_REP_COUNT_INCR + " int default 0") ;
      }

  }

  /**
   * Each ALTER sits in its own try block, so one that throws (as it does when the column already
   * exists) does not stop the ones after it. The order follows the version steps. Unlike
   * onUpgrade, this method writes no values, so the added columns stay null in existing rows. The
   * exception is rep_count_incr, whose column default gives those rows 0.
   */
  static void fixTable(SQLiteDatabase db) {

      try {
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_CURR_PAR_TIME_FINAL + " real") ; 
      }  catch (Exception e) {
          //ignore
      }
      
      try {
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_CURR_PAR_TIME_INCR + " real") ; 
      }  catch (Exception e) {
          //ignore
      }

      try {
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_CURR_DELAY_TIME_FIRST + " real") ; 
      }  catch (Exception e) {
          //ignore
      }
      
      try {
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_CURR_RANDOMIZE + " integer ") ; 
      }  catch (Exception e) {
          //ignore
      }

      try {
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_EVENT_FORMAT + " integer") ;
      }  catch (Exception e) {
          //ignore
      }

      try {
          // A randomize_time column added here stays null even in rows where randomize is 1,
          // whereas the version-6 upgrade fills those rows with 0.25.
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_CURR_RANDOMIZE_TIME + " real") ;
      }  catch (Exception e) {
          //ignore
      }

      try {
          db.execSQL("alter table " + TABLE_NAME + " add " + DryFireEvent.COLUMN_REP_COUNT_INCR + " int default 0") ;
      }  catch (Exception e) {
          //ignore
      }

  }
}
