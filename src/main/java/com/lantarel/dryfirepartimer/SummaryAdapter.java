/*
 * Binds each SummaryItem to a row of the summary list. getView inflates the row layout only when
 * no recycled view is passed in. It then fills the exercise name and, for the 7, 15, 30-day and
 * all-time windows, the average par time, rep total and practice count.
 */
package com.lantarel.dryfirepartimer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Locale;

public class SummaryAdapter extends ArrayAdapter<SummaryItem> {

    SummaryAdapter(Context context, ArrayList<SummaryItem> summItems) {
        // Resource 0 is passed because getView inflates its own layout and does not use
        // ArrayAdapter's default binding.
        super(context, 0, summItems);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        SummaryItem sitem = getItem(position);

        if (convertView == null) {
            // Inflating with the parent but attachToRoot false applies the parent's layout params
            // without adding the view; the ListView adds it.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.llsummary, parent, false);
        }


        TextView tvSumExercise = convertView.findViewById(R.id.tvSumExercise);

        TextView tvSum7 = convertView.findViewById(R.id.tvSum7);

        TextView tvSum15 = convertView.findViewById(R.id.tvSum15);
        TextView tvSum30 = convertView.findViewById(R.id.tvSum30);

        TextView tvSumAll = convertView.findViewById(R.id.tvSumAll);

        TextView tvSumRep7 = convertView.findViewById(R.id.tvSumRep7);
        TextView tvSumRep15 = convertView.findViewById(R.id.tvSumRep15);
        TextView tvSumRep30 = convertView.findViewById(R.id.tvSumRep30);
        TextView tvSumRepAll = convertView.findViewById(R.id.tvSumRepAll);

        TextView tvSumTime7 = convertView.findViewById(R.id.tvSumTime7);
        TextView tvSumTime15 = convertView.findViewById(R.id.tvSumTime15);
        TextView tvSumTime30 = convertView.findViewById(R.id.tvSumTime30);
        TextView tvSumTimeAll = convertView.findViewById(R.id.tvSumTimeAll);

        if (sitem != null) {
            tvSumExercise.setText(sitem.eventName);

            // Averages are formatted even when 0, the value left for windows with no reps.
            tvSum7.setText(Utils.formatSeconds(sitem.avgPar7));
            tvSum15.setText(Utils.formatSeconds(sitem.avgPar15));
            tvSum30.setText(Utils.formatSeconds(sitem.avgPar30));
            tvSumAll.setText(Utils.formatSeconds(sitem.avgParAll));

            // The float counts are cast to int so %,d can group digits by locale, e.g. 1234.0
            // shows as 1,234 in an English locale.
            tvSumRep7.setText(String.format(Locale.getDefault(), "%,d", (int) sitem.rep7));
            tvSumRep15.setText(String.format(Locale.getDefault(), "%,d", (int) sitem.rep15));
            tvSumRep30.setText(String.format(Locale.getDefault(), "%,d", (int) sitem.rep30));
            tvSumRepAll.setText(String.format(Locale.getDefault(), "%,d", (int) sitem.repAll));

            tvSumTime7.setText(String.format(Locale.getDefault(), "%,d", (int) sitem.times7));
            tvSumTime15.setText(String.format(Locale.getDefault(), "%,d", (int) sitem.times15));
            tvSumTime30.setText(String.format(Locale.getDefault(), "%,d", (int) sitem.times30));
            tvSumTimeAll.setText(String.format(Locale.getDefault(), "%,d", (int) sitem.timesAll));
        }

        return convertView;
    }
}
