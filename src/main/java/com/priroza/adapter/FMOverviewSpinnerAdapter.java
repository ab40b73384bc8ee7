/*
 * Supplies spinner views for a list of strings, using one layout for the closed spinner and
 * another for the open drop-down. Both methods just put the item text into the TextView with id
 * text.
 */
package com.priroza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;

import java.util.ArrayList;

public class FMOverviewSpinnerAdapter extends ArrayAdapter<String>{

	private LayoutInflater inflater;
	private BaseActivity context;

	public FMOverviewSpinnerAdapter(BaseActivity context, ArrayList<String> arrayList) {
		super(context, 0, arrayList);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A fresh view is inflated on every call; convertView is never reused.
		View view = inflater.inflate(R.layout.spinner_default_close,parent, false);
		TextView text = (TextView) view.findViewById(R.id.text);
		String dateString = getItem(position);
		text.setText(dateString);
		return view;


	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
		// Drop-down rows use the open layout with the same text binding, and they are also
		// inflated anew each time.
		View view = inflater.inflate(R.layout.spinner_default_open,parent, false);
		TextView text = (TextView) view.findViewById(R.id.text);
		String dateString = getItem(position);
		text.setText(dateString);
		return view;
	}

}
