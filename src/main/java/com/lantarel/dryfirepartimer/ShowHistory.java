/*
 * Shows a dialog for the exercise df currently points at: a newest-first list of its
 * dry_fire_history rows, plus three summary rows of counts, reps and rep-weighted average par time
 * grouped by age. show builds the dialog. loadCursor fills curHistory and loadStats reads it into
 * the summary views, so the cursor, the inflated view and the list are shared state that must
 * exist before loadStats runs. Tapping a row opens a confirm dialog; deleting reruns loadCursor
 * and loadStats and hands the new cursor to the adapter. df is not set here and must be assigned
 * before show.
 */
package com.lantarel.dryfirepartimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class ShowHistory {

    /**
     * Null until show has run; forceClose checks for that.
     */
    public AlertDialog alert;
    private Context _context;
    private ListView lv;
    /**
     * Must be assigned by the caller before show; its exercise id, text field, exercise cursor and
     * database helper are all read here.
     */
    DryFireTimer df;
    /**
     * Replaced by each loadCursor call; read by loadStats, the adapter and the click handler.
     */
    private Cursor curHistory;
    private SimpleCursorAdapter sca;
    private View vwHistory;

    // constructor
    ShowHistory(Context context) {
        this._context = context;
    }

    public void show() {

        LayoutInflater linf;
        String[] from;
        int[] to;
        String exTitle = "Exercise Stats";

        linf = LayoutInflater.from(_context);
        vwHistory = linf.inflate(R.layout.show_history, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(_context);

        // The title first takes the exercise text field, then the exercise cursor's event_name.
        // Each success overwrites the last, so the cursor value wins when both work, and "Exercise
        // Stats" stays only when both fail.
        try {
            exTitle = df.etExercise.getText().toString();
        } catch (Exception e) {
            Log.e("ShowHistory", "Failed to get exercise from main panel. Error=" + e.getMessage());
        }
        try {
            int fn = df.curExercises.getColumnIndex("event_name");
            exTitle = df.curExercises.getString(fn);
        } catch (Exception e) {
            Log.e("ShowHistory", "Failed to get exercise from cursor. Error=" + e.getMessage());
        }

        adb.setTitle(exTitle);
        adb.setIcon(R.drawable.ic_launcher);
        adb.setView(vwHistory);

        // Found before loadStats, whose empty branch hides this list.
        lv = vwHistory.findViewById(R.id.llHistory);

        // Each from column fills the view at the same index in to, e.g. rep_count goes into
        // tvHistoryReps.
        from = new String[]{"date_add",
                "rep_count",
                "par_time"};
        to = new int[]{R.id.tvHistoryDate, R.id.tvHistoryReps, R.id.tvHistoryParTime};

        loadCursor();

        loadStats();

        // SimpleCursorAdapter needs an _id column in the cursor; select * supplies it, and its
        // value becomes the id passed to onItemClick.
        sca = new SimpleCursorAdapter(_context, R.layout.llhistory, curHistory, from, to, 0);

		/* init the list */
        lv.setAdapter(sca);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {

                Log.d("SH", "ID=" + id);
                Log.d("SH", "pos=" + pos);

                int pk = curHistory.getColumnIndex("_id");
                String spk = curHistory.getString(pk);

                Log.d("SH", "_id=" + spk);

                int fk = curHistory.getColumnIndex("date_add");
                String sfk = curHistory.getString(fk);

                Log.d("SH", "_dt=" + sfk);

                String msg = "Delete history entry dated '" + sfk + "'?";
                // The adapter's row id picks the row to delete; pos is kept so the list can scroll
                // back near it afterwards.
                deleteHistory(id, msg, pos);
            }
        });


        // The cursor stays open while the dialog shows because the adapter reads from it; it is
        // closed here, and when Back or a touch outside dismisses the dialog.
        adb.setNeutralButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                curHistory.close();

            }
        });
        adb.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                curHistory.close();
            }
        });


        alert = adb.create();
        alert.show();

    } // end show

    private void loadCursor() {

        // Rows for the current exercise, newest first, with ties on date ordered by the longer par
        // time first.
        String s = "select * from dry_fire_history where fk_event_id"
                + " = " + df.idExercise + " order by date_add desc" +
                ", par_time desc";

        curHistory = df.sqlHelper.getDbSQL().rawQuery(
                s,
                new String[]{});

    }

    /**
     * Splits rows into three buckets: dated strictly after 7 days ago, else strictly after 14 days
     * ago, else the rest. The *14 counts hold the middle bucket, so a row dated exactly 7 days ago
     * lands there.
     */
    private void loadStats() {

        TextView tv;

        if (curHistory.getCount() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Calendar cal = Calendar.getInstance();

            // yyyy-MM-dd strings sort in date order, so plain string comparison below orders
            // dates. Each cutoff uses a fresh Calendar, so -14 counts from today and not from the
            // -7 result.
            cal.add(Calendar.DATE, -7);
            String date7DaysAgo = sdf.format(cal.getTime());

            cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -14);
            String date14DaysAgo = sdf.format(cal.getTime());

            int cnt7 = 0, cnt14 = 0, cntl = 0, rep7 = 0, rep14 = 0, repl = 0;
            float par7 = 0, par14 = 0, parl = 0;

            curHistory.moveToFirst();
            do {
                int r = curHistory.getInt(curHistory.getColumnIndex(
                        "rep_count"));
                float p = curHistory.getFloat(curHistory.getColumnIndex(
                        "par_time"));

                // Only the first 10 characters are compared, so date_add must start with a
                // yyyy-MM-dd date.
                String aDate = curHistory.getString(curHistory.getColumnIndex(
                        "date_add")).substring(0, 10);

                if (aDate.compareTo(date7DaysAgo) > 0) {
                    cnt7++;
                    rep7 += r;
                    // The par sums hold reps times par time, so dividing by reps gives a
                    // rep-weighted mean: rows of 10 reps at 2.0 and 30 reps at 1.0 give 50 / 40 =
                    // 1.25.
                    par7 += (r * p);
                } else if (aDate.compareTo(date14DaysAgo) > 0) {
                    cnt14++;
                    rep14 += r;
                    par14 += (r * p);
                } else {
                    cntl++;
                    repl += r;
                    parl += (r * p);
                }

            } while (curHistory.moveToNext());

            // The loop ran the cursor past its end; this puts it back on the first row.
            curHistory.moveToFirst();

            tv = vwHistory.findViewById(R.id.tvsh7a);
            tv.setText(String.format(Locale.getDefault(), "%d", cnt7));

            tv = vwHistory.findViewById(R.id.tvsh7b);
            tv.setText(String.format(Locale.getDefault(), "%d", rep7));

            tv = vwHistory.findViewById(R.id.tvsh7c);
            // A bucket with no reps shows N/A instead of dividing by zero.
            if (rep7 > 0)
                tv.setText(Utils.formatSeconds(par7 / rep7));
            else
                tv.setText("N/A");


            // The tvsh30 views show the middle bucket, the one bounded by the 14-day cutoff.
            tv = vwHistory.findViewById(R.id.tvsh30a);
            tv.setText(String.format(Locale.getDefault(), "%d", cnt14));

            tv = vwHistory.findViewById(R.id.tvsh30b);
            tv.setText(String.format(Locale.getDefault(), "%d", rep14));

            tv = vwHistory.findViewById(R.id.tvsh30c);
            if (rep14 > 0)
                tv.setText(Utils.formatSeconds(par14 / rep14));
            else
                tv.setText("N/A");


            tv = vwHistory.findViewById(R.id.tvshLa);
            tv.setText(String.format(Locale.getDefault(), "%d", cntl));

            tv = vwHistory.findViewById(R.id.tvshLb);
            tv.setText(String.format(Locale.getDefault(), "%d", repl));

            tv = vwHistory.findViewById(R.id.tvshLc);
            if (repl > 0)
                tv.setText(Utils.formatSeconds(parl / repl));
            else
                tv.setText("N/A");

        } else {

            // With no rows, only the no-history text stays visible.
            tv = vwHistory.findViewById(R.id.tvNoHistory);
            tv.setVisibility(View.VISIBLE);
            vwHistory.findViewById(R.id.tblHistory).setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            vwHistory.findViewById(R.id.tvHeadAvg).setVisibility(View.GONE);
            vwHistory.findViewById(R.id.tvHeadHist).setVisibility(View.GONE);

        }
    }

    void forceClose() {
        // Does nothing before show has created the dialog; dismissing runs the dismiss listener,
        // which closes curHistory.
        if (alert != null) {
            alert.dismiss();
        }
    }

    private void deleteHistory(final long id, String message, final int position) {
        new AlertDialog.Builder(_context)
                .setTitle("History Delete")
                .setMessage(message)
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The id is a long from the adapter, so the concatenated SQL holds only
                        // digits there.
                        String del = "delete from dry_fire_history where _id = " + id;

                        df.sqlHelper.getDbSQL().execSQL(del);

                        // The cursor is reloaded and the stats recounted before the swap, so the
                        // summary views match the remaining rows; changeCursor closes the cursor
                        // it replaces.
                        loadCursor();

                        loadStats();

                        // Keeps the list near the deleted row unless that row was the last one.
                        if (position < curHistory.getCount()) {
                            lv.setSelection(position);
                        }

                        sca.changeCursor(curHistory);

                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}
