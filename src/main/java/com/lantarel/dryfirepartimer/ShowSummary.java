/*
 * Shows a dialog summarizing practice across all exercises. loadDays fills fixed views with day
 * counts and clock totals from the rows whose fk_event_id is -99. loadSummary then walks
 * df.curExercises, queries each exercise's history and builds one SummaryItem per exercise for the
 * SummaryAdapter list. Both methods reuse the curHistory field for their queries. df must be
 * assigned before show.
 */
package com.lantarel.dryfirepartimer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

class ShowSummary {

    public AlertDialog alert = null;
    private Context _context;
    private Cursor curHistory;
    /**
     * Must be set by the caller before show.
     */
    DryFireTimer df;

    // constructor
    ShowSummary(Context context) {
        this._context = context;
    }

    public void show() {

        LayoutInflater linf;

        linf = LayoutInflater.from(_context);
        View vwSummary = linf.inflate(R.layout.summary, null);

        AlertDialog.Builder adb = new AlertDialog.Builder(_context);

        adb.setTitle("Exercise Summary");
        adb.setIcon(R.drawable.ic_launcher);
        adb.setView(vwSummary);

        final ArrayList<SummaryItem> summArray = new ArrayList<>();

        // loadDays runs first and loadSummary then reassigns curHistory, so the Close button acts
        // on the last cursor loadSummary opened.
        loadDays(vwSummary);
        loadSummary(summArray);

        SummaryAdapter adapter = new SummaryAdapter(_context, summArray);
        ListView lvSummary = vwSummary.findViewById(R.id.llSummary);
        lvSummary.setAdapter(adapter);
				
				/* get the dialog all set and fired up.. */
        adb.setNeutralButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                curHistory.close();
            }
        });

        alert = adb.create();

        alert.show();
    }

    /**
     * Builds one SummaryItem per exercise row, starting from the first row. An exercise with no
     * history keeps SummaryItem's defaults, such as newestDate "No Data" and zero averages.
     */
    private void loadSummary(ArrayList<SummaryItem> summArray) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DATE, -7);
        String date7DaysAgo = sdf.format(cal.getTime());

        cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -14);
        String date14DaysAgo = sdf.format(cal.getTime());

        // Three cutoffs from today, each from a fresh Calendar, give windows after 7, after 14 and
        // after 30 days ago; older rows count only in the all-time totals.
        cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -30);
        String date30DaysAgo = sdf.format(cal.getTime());

        df.curExercises.moveToFirst();
        do {
            SummaryItem si = new SummaryItem();

            int fn = df.curExercises.getColumnIndex("event_name");
            si.eventName = df.curExercises.getString(fn);

            // Added before its stats are filled; the same object is updated below, so the list
            // ends up with the final values.
            summArray.add(si);

            int i = df.curExercises.getColumnIndex(
                    "_id");
            int id = df.curExercises.getInt(i);

            String s = "Select * from dry_fire_history"
                    + " where fk_event_id = "
                    + id + " order by date_add desc";

            // One query per exercise; this cursor is closed at the end of each pass.
            curHistory = df.sqlHelper.getDbSQL().rawQuery(
                    s, new String[]{});

            if (curHistory.getCount() > 0) {

                int p7 = 0, p30 = 0, p15 = 0, pt7 = 0, pt30 = 0, pt15 = 0;
                float at7 = 0, at30 = 0, at15 = 0;
                int pta = 0, ata = 0;
                float ataa = 0;

                curHistory.moveToFirst();
                int ct = 0;
                do {
                    // With newest-first order, newestDate takes the first date and oldestDate
                    // ends on the last.
                    si.oldestDate = curHistory.getString(curHistory.getColumnIndex(
                            "date_add"));
                    if (ct == 0)
                        si.newestDate = si.oldestDate;

                    int r = curHistory.getInt(curHistory.getColumnIndex(
                            "rep_count"));

                    float p = curHistory.getFloat(curHistory.getColumnIndex(
                            "par_time"));

                    String aDate = curHistory.getString(curHistory.getColumnIndex(
                            "date_add")).substring(0, 10);

                    // Comparing yyyy-MM-dd strings orders them by date, and each row falls into at
                    // most one window, e.g. a row 10 days old adds only to the 15 fields.
                    if (aDate.compareTo(date7DaysAgo) > 0) {
                        p7++;
                        pt7 += r;
                        at7 += (r * p);
                    } else if (aDate.compareTo(date14DaysAgo) > 0) {
                        p15++;
                        pt15 += r;
                        at15 += (r * p);
                    } else if (aDate.compareTo(date30DaysAgo) > 0) {
                        p30++;
                        pt30 += r;
                        at30 += (r * p);
                    }

                    // All-time totals count every row, whatever its date.
                    pta++;
                    ata += r;
                    ataa += (r * p);

                    ct++;

                } while (curHistory.moveToNext());

                // Averages are rep-weighted, the sum of reps times par over total reps, and stay 0
                // when there are no reps.
                si.times7 = p7;
                si.rep7 = pt7;
                if (pt7 > 0)
                    si.avgPar7 = at7 / pt7;

                si.times15 = p15;
                si.rep15 = pt15;
                if (pt15 > 0)
                    si.avgPar15 = at15 / pt15;

                si.times30 = p30;
                si.rep30 = pt30;
                if (pt30 > 0)
                    si.avgPar30 = at30 / pt30;

                si.timesAll = pta;
                si.repAll = ata;
                if (ata > 0)
                    si.avgParAll = ataa / ata;


            }
            curHistory.close();

        } while (df.curExercises.moveToNext());

        // Called with the current exercise id after the loop has moved df.curExercises past its
        // last row.
        df.findExercise(df.idExercise);
    }

    /**
     * Fills the 30-day and lifetime day count, total and per-day clock time from rows with
     * fk_event_id -99. With no such rows the views keep their layout text.
     */
    private void loadDays(View vwSummary) {

        float ttlwt = 0;
        DecimalFormat df1 = new DecimalFormat("#.##");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar cal = Calendar.getInstance();

        cal.add(Calendar.DATE, -30);
        String date30DaysAgo = sdf.format(cal.getTime());

        String s = "Select * from dry_fire_history"
                + " where fk_event_id = "
                + -99 + " ";

        curHistory = df.sqlHelper.getDbSQL().rawQuery(
                s, new String[]{});

        if (curHistory.getCount() > 0) {
            curHistory.moveToFirst();
            String olDt = "";
            float awtc = 0;
            int ct = 0, ctl = 0;
            do {
                String aDate = curHistory.getString(curHistory.getColumnIndex(
                        "date_add")).substring(0, 10);

                // A day is counted when its date differs from the previous row's. Repeated dates
                // count once only when they are next to each other, and the query has no order by.
                if (!olDt.equals(aDate)) {
                    ctl++;
                    // A result above -1 means on or after the cutoff, while the time sum below
                    // takes only dates strictly after it. So a day exactly 30 days ago adds to ct
                    // but not to awtc.
                    if (aDate.compareToIgnoreCase(date30DaysAgo) > -1) {
                        ct++;
                    }
                    olDt = aDate;
                }

                float p = curHistory.getFloat(curHistory.getColumnIndex(
                        "par_time"));

                if (aDate.compareTo(date30DaysAgo) > 0) {
                    awtc += p;
                }

                ttlwt += p;

            } while (curHistory.moveToNext());

            curHistory.close();

            TextView t = null;

            if (ct > 0) {

                t = vwSummary.findViewById(R.id.tvDaysDP30);
                t.setText(String.format(Locale.getDefault(), "%d", ct));

                t = vwSummary.findViewById(R.id.tvDaysTOCT30);
                t.setText(Utils.formatClockTime(awtc, true, false));

                t = vwSummary.findViewById(R.id.tvDaysAOCT30);
                // Average per practice day, e.g. awtc 600 over 4 days passes 150 to
                // formatClockTime.
                t.setText(Utils.formatClockTime(awtc / ct, true, false));

            } else {

                t = vwSummary.findViewById(R.id.tvDaysDP30);
                t.setText("N/A");

                t = vwSummary.findViewById(R.id.tvDaysTOCT30);
                t.setText("N/A");

                t = vwSummary.findViewById(R.id.tvDaysAOCT30);
                t.setText("N/A");

            }

            if (ctl > 0) {

                t = vwSummary.findViewById(R.id.tvDaysDPLife);
                t.setText(String.format(Locale.getDefault(), "%d", ctl));

                t = vwSummary.findViewById(R.id.tvDaysTOCTLife);
                t.setText(Utils.formatClockTime(ttlwt, true, false));

                t = vwSummary.findViewById(R.id.tvDaysAOCTLife);
                t.setText(Utils.formatClockTime(ttlwt / ctl, true, false));

            } else {
                t = vwSummary.findViewById(R.id.tvDaysDPLife);
                t.setText("N/A");

                t = vwSummary.findViewById(R.id.tvDaysTOCTLife);
                t.setText("N/A");

                t = vwSummary.findViewById(R.id.tvDaysAOCTLife);
                t.setText("N/A");

            }
        }
    }

    void forceClose() {
        if (alert != null) {
            alert.dismiss();
        }
    }
}
