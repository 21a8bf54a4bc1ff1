/*
 * Defines the drill_set_mbr table, whose rows each hold three required integers (a drill set id,
 * an event id and a sequence number) besides an autoincrement key, along with its create, upgrade
 * and repair hooks.
 */
package com.lantarel.dryfirepartimer.sql;

import android.database.sqlite.SQLiteDatabase;

public class DrillSetMember {
  public static final String TABLE_NAME = "drill_set_mbr";

  public static final String COL_ID = "_id";
  public static final String COL_DRILL_SET_ID = "id_drill_set";
  public static final String COL_DRY_FIRE_EVENT_ID = "id_dry_fire_event_id";
  public static final String COL_SEQ = "seq";
  

  /**
   * No column declares a foreign key, so the database does not check that the stored ids exist in
   * other tables.
   */
  private static final String CREATE_TABLE = "create table "
      + TABLE_NAME + "(" + COL_ID
      + " integer primary key autoincrement, " + COL_DRILL_SET_ID
      + " integer not null, " + COL_DRY_FIRE_EVENT_ID + " integer not null, "
      + COL_SEQ + " integer not null )";

  static void onCreate(SQLiteDatabase database) {
    database.execSQL(CREATE_TABLE);
  }

  static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // As with drill_set, a target version of exactly 5 drops the table and recreates it empty.
      if (newVersion == 5) {
        // drop the table and create it again
        db.execSQL("drop table if exists " + TABLE_NAME);
        onCreate(db);
      }
  }

  /**
   * Repair hook with no body, called when the table already exists.
   */
  static void fixTable(SQLiteDatabase db) {
  }
}
