package com.lantarel.dryfirepartimer.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.lantarel.dryfirepartimer.R;

import java.util.ArrayList;

public class SharingAdapter extends ArrayAdapter<SharingDrill> {
    SharingAdapter(Context context, ArrayList<SharingDrill> aSharedDrills) {
        // Resource 0 is passed because getView inflates its own row layout.
        super(context, 0, aSharedDrills);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        SharingDrill myDrill = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.llshare, parent, false);
        }
        // Lookup view for data population
        CheckedTextView ctvDrillName = convertView.findViewById(R.id.ctvDrillName);
        // Populate the data into the template view using the data object
        if (myDrill != null) {
            ctvDrillName.setText(myDrill.getDrillName());
            ctvDrillName.setChecked(myDrill.isChecked());
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
