/*
 * Holds one exercise's name, dates, and per-window practice counts, rep totals and average par
 * times, filled by ShowSummary for SummaryAdapter.
 */
package com.lantarel.dryfirepartimer;

class SummaryItem {
    String eventName = "";
    String newestDate = "No Data", oldestDate = "";

    // times practiced
    float timesAll;
    float times7 = 0;
    float times15 = 0;
    float times30 = 0;

    // reps
    float repAll, rep7 = 0, rep30 = 0, rep15 = 0;

    // average time
    float avgParAll, avgPar7 = 0, avgPar15 = 0, avgPar30 = 0;

}
