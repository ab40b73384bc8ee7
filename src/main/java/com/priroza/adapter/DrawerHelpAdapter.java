/*
 * Lists help topics in the navigation drawer, showing each item's typeName with a divider line
 * under every row except the last.
 */
package com.priroza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.HelpData;
import com.priroza.utils.CustomTextView;

import java.util.ArrayList;

public class DrawerHelpAdapter extends ArrayAdapter<HelpData>{

	/**
	 * The same list handed to the superclass; getCount reads its size.
	 */
	ArrayList<HelpData> helpDatas = new ArrayList<HelpData>();
	BaseActivity context;
	LayoutInflater inflater;

	public DrawerHelpAdapter(BaseActivity context, ArrayList<HelpData> aList) 
	{
		super(context, 0, aList);
		this.context = context;
		this.helpDatas = aList;
	}

	@Override
	public int getCount() 
	{
		return helpDatas.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;
		
		if(convertView == null)
		{
			holder = new ViewHolder();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_help_drawer, parent, false);
			holder.typeTV = (CustomTextView) convertView.findViewById(R.id.typeTV);
			holder.viewVW = convertView.findViewById(R.id.viewVW);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.typeTV.setText(helpDatas.get(position).typeName);
		
		// Hiding the divider on the final row leaves no line after the list's end. The else branch
		// shows it again when a recycled row moves elsewhere.
		if(position == (helpDatas.size()-1))
		{
			holder.viewVW.setVisibility(View.GONE);
		}
		else
		{
			holder.viewVW.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private class ViewHolder {
		CustomTextView typeTV;
		View viewVW;
	}
	
}
