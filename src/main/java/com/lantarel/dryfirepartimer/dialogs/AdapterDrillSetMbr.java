/*
 * Binds a list of drill members to rows that hold a checkbox labelled with the drill name, the
 * drill id and its sequence number. Tapping a checkbox clears the current flag on the first member
 * that had it, marks the tapped member current, copies the checkbox state into it, and highlights
 * its row.
 */
package com.lantarel.dryfirepartimer.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantarel.dryfirepartimer.R;

import java.util.ArrayList;

public class AdapterDrillSetMbr extends ArrayAdapter<DrillMember>
{
	AdapterDrillSetMbr(Context context, ArrayList<DrillMember> checkBoxDrills)
	{
		// Resource id 0 is passed because getView inflates its own row layout.
		super(context, 0, checkBoxDrills);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		DrillMember cb = getItem(position);
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.lldrill_set_mbr, parent, false);
		// A null item leaves a recycled row showing whatever it showed before.
		if (cb == null)
			return convertView;

		final DrillMember drillMember = cb;
		final CheckBox cbMbr = convertView.findViewById(R.id.cbEventName);
		cbMbr.setText(cb.getDrillName());
		cbMbr.setChecked(cb.getChecked());
		cbMbr.setTag(cb.getIdDrill().toString());
		cbMbr.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int cnt = AdapterDrillSetMbr.this.getCount();
				// Only the first member flagged as current is cleared. notifyDataSetChanged then
				// redraws the rows so that member's highlight is dropped.
				for (int i = 0; i < cnt; i++)
				{
					DrillMember dm = AdapterDrillSetMbr.this.getItem(i);
					if (dm != null && dm.isCurrent)
					{
						dm.setCurrent(false);
						AdapterDrillSetMbr.this.notifyDataSetChanged();
						break;
					}
				}

				// The tapped row is coloured at once through the checkbox's parent, which is cast
				// to LinearLayout.
				LinearLayout ll = (LinearLayout) v.getParent();
				drillMember.setChecked(cbMbr.isChecked());
				drillMember.setCurrent(true);
				ll.setBackgroundColor(0xff87cefa);
			}
		});

		((TextView)convertView.findViewById(R.id.tvDrillID)).setText(cb.getIdDrill().toString());
		((TextView)convertView.findViewById(R.id.tvSeq)).setText(cb.getSeq().toString());

		// The colour is set on every bind because recycled row views keep the colour of the member
		// they showed before.
		if (cb.isCurrent == true)
			convertView.setBackgroundColor(0xff87cefa);
		else
			convertView.setBackgroundColor(0xffe0e0e0);
		return convertView;
	}
}
