/*
 * Shows HelpData rows, each with a checkbox, and treats them as a single choice. Checking a box
 * marks only that item's ischeck, stores its id in BaseActivity.helpSelectedId and refreshes the
 * list so the other boxes clear. Unchecking the item that is checked clears its flag and the
 * shared id. The checked state lives in the HelpData items rather than the views, and every bind
 * copies it onto the box.
 */
package com.priroza.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.HelpData;
import com.priroza.utils.CustomTextView;

import java.util.ArrayList;

public class HelpAdapter extends ArrayAdapter<HelpData>
{

	private LayoutInflater		inflater;
	private ArrayList<HelpData>	helpDatas	= new ArrayList<HelpData>();
	private BaseActivity				context;

	public HelpAdapter(BaseActivity context, ArrayList<HelpData> helpDatas)
	{
		super(context, 0, helpDatas);
		this.context = context;
		// The same list is given to the ArrayAdapter superclass, so both read one list.
		this.helpDatas = helpDatas;
	}

	@Override
	public int getCount()
	{
		return helpDatas.size();

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			// The inflater is fetched on first inflation and then kept in the field.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_help, parent, false);
			holder.typeTV = (CustomTextView) convertView.findViewById(R.id.typeTV);
			holder.typeCB = (CheckBox) convertView.findViewById(R.id.typeCB);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		// Stores the row's current position on the box, so the listener acts on the item shown now
		// and not the one the view first held.
		holder.typeCB.setTag(position);
		holder.typeTV.setText(helpDatas.get(position).typeName);
		// setChecked runs before this bind's listener replaces the old one, so any change it makes
		// calls the previous listener. That listener reads the tag just set, so it acts on this
		// row's item with the state copied from it.
		if (helpDatas.get(position).ischeck)
		{
			holder.typeCB.setChecked(true);
		}
		else
		{
			holder.typeCB.setChecked(false);
		}
		// A new listener replaces the previous one on every bind.
		holder.typeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				int buttonPosition = (Integer) buttonView.getTag();
				if (isChecked)
				{
					setOff(buttonPosition, isChecked);
				}
				else
				{
					// Unchecking clears the row and the shared id, only if this row was the checked
					// one.
					if (helpDatas.get(buttonPosition).ischeck)
					{
						helpDatas.get(buttonPosition).ischeck = false;
						context.helpSelectedId = "";
					}

				}
			}
		});

		return convertView;
	}

	private class ViewHolder
	{
		CustomTextView	typeTV;
		CheckBox			typeCB;
	}

	/**
	 * Sets ischeck true for buttonPosition alone and false for every other item. The list is then
	 * redrawn so other visible boxes untick.
	 */
	private void setOff(int buttonPosition, boolean isChecked)
	{
		for (int i = 0; i < helpDatas.size(); i++)
		{
			if (i == buttonPosition)
			{
				if (isChecked)
				{

					helpDatas.get(i).ischeck = true;
					context.helpSelectedId = helpDatas.get(buttonPosition).id;

				}
				else
				{
					helpDatas.get(i).ischeck = false;
				}
			}
			else
			{
				helpDatas.get(i).ischeck = false;
			}
			// Logs each item's flag at error level, tagged "check=" plus the index.
			Log.e("check=" + i, helpDatas.get(i).ischeck + "");
		}

		// Makes the visible rows rebind, so their boxes pick up the cleared flags.
		notifyDataSetChanged();
	}
}
