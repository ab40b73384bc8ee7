/*
 * A spinner adapter over Date items that shows each item as one date field, chosen by the type
 * given at construction. Type 1 shows the year ("yyyy") and type 2 the short month name ("MMM").
 * The initial-day and final-day types (3 and 4) both show the day of the month ("dd"). getView
 * fills the closed spinner layout and getDropDownView the open list layout, and both format
 * through BaseActivity.changeDateFormatFromDate. Any other type leaves the text empty.
 */
package com.priroza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.utils.CustomTextView;

import java.util.ArrayList;
import java.util.Date;

public class FMTransactionSpinnerAdapter extends ArrayAdapter<Date>
{

	private LayoutInflater	inflater;
	private int					type;
	/**
	 * These codes are compared with the constructor's type, so callers must pass the same numbers.
	 */
	private int					SPINNER_YEAR		= 1;
	private int					SPINNER_MONTH		= 2;
	private int					SPINNER_INITIAL_DAY	= 3;
	private int					SPINNER_FINAL_DAY	= 4;
	private BaseActivity		context;

	public FMTransactionSpinnerAdapter(BaseActivity context, ArrayList<Date> dates, int type)
	{

		// The resource id is 0 because both view methods inflate their own layouts.
		super(context, 0, dates);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.type = type;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		// convertView is ignored, and a fresh view is inflated on every call.
		View view = inflater.inflate(R.layout.spinner_default_close, parent, false);

		CustomTextView text = (CustomTextView) view.findViewById(R.id.text);
		String dateString = "";
		if (type == SPINNER_YEAR)
		{
			dateString = context.changeDateFormatFromDate(getItem(position),"yyyy");
		}
		else if (type == SPINNER_MONTH)
		{
			dateString = context.changeDateFormatFromDate(getItem(position),"MMM");
		}
		else if (type == SPINNER_INITIAL_DAY || type == SPINNER_FINAL_DAY)
		{
			dateString = context.changeDateFormatFromDate(getItem(position),"dd");
		}
		text.setText(dateString);

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{

		// Same formatting as getView, but inflated from the open (drop-down) layout.
		View view = inflater.inflate(R.layout.spinner_default_open, parent, false);

		CustomTextView text = (CustomTextView) view.findViewById(R.id.text);
		String dateString = "";
		if (type == SPINNER_YEAR)
		{
			dateString = context.changeDateFormatFromDate(getItem(position),"yyyy");
		}
		else if (type == SPINNER_MONTH)
		{
			dateString = context.changeDateFormatFromDate(getItem(position),"MMM");
		}
		else if (type == SPINNER_INITIAL_DAY || type == SPINNER_FINAL_DAY)
		{
			dateString = context.changeDateFormatFromDate(getItem(position),"dd");
		}
		text.setText(dateString);

		return view;

	}
}
