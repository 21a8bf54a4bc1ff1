/*
 * Defines the drill_set table by its column names and create statement, and provides static hooks
 * to create it, rebuild it and repair it. checkDatabaseStructure calls onCreate when the table is
 * missing and fixTable when it exists.
 */
package com.lantarel.dryfirepartimer.sql;

import android.database.sqlite.SQLiteDatabase;

public class DrillSet {
  public static final String TABLE_NAME = "drill_set";

  public static final String COL_ID = "_id";
  public static final String COL_SET_NAME = "set_name";
  public static final String COL_USE_VOICE = "use_voice";
  public static final String COL_AUTO_START= "auto_start";
  public static final String COL_RANDOM_SEQ= "random_sequence";
  public static final String COL_DELAY_BETWEEN_DRILL= "delay_between_drill";


  /**
   * The set name is the only required value. The voice, auto-start and random-sequence columns are
   * text, and the delay between drills is real.
   */
  private static final String CREATE_TABLE = "create table "
      + TABLE_NAME + "(" + COL_ID
      + " integer primary key autoincrement, " + COL_SET_NAME
      + " text not null, " + COL_USE_VOICE + " text, " + COL_AUTO_START
      + " text, " + COL_RANDOM_SEQ + " text, " + COL_DELAY_BETWEEN_DRILL
      + " real )";

  static void onCreate(SQLiteDatabase database) {
    database.execSQL(CREATE_TABLE);
  }

  static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // The table is dropped and rebuilt only when the target version is exactly 5, which discards
      // its rows. Any other target leaves it unchanged.
      if (newVersion == 5) {
        // drop the table and create it again
        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
      }
  }

  /**
   * Does nothing. The structure check calls it whenever the table already exists.
   */
  static void fixTable(SQLiteDatabase db) {
  }
}
