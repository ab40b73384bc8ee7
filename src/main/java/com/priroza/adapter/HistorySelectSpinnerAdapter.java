/*
 * A spinner adapter over Date items that shows each item as its year, short month name or day of
 * the month, chosen by type 1, 2 or 3. A null item at position 0 acts as a placeholder and shows
 * the choose string instead of a date. The closed view and the drop-down view use separate
 * layouts, and each is inflated fresh on every call. Any other type leaves the text empty.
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

public class HistorySelectSpinnerAdapter extends ArrayAdapter<Date> {

	private LayoutInflater inflater;
	private int type;
	/**
	 * Compared with the constructor's type, so callers must use the same codes.
	 */
	private int SPINNER_YEAR = 1;
	private int SPINNER_MONTH = 2;
	private int SPINNER_DAY = 3;
	private BaseActivity context;

	public HistorySelectSpinnerAdapter(BaseActivity context, ArrayList<Date> dates,
			int type) {

		// The resource id is 0 because both view methods inflate their own layouts.
		super(context, 0, dates);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.type = type;
		this.context = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored, and a new view is inflated on each call.
		View view = inflater.inflate(R.layout.spinner_default_close, parent,
				false);
		CustomTextView text = (CustomTextView) view.findViewById(R.id.text);
		// Only position 0 is treated as the placeholder, so a null at any other position goes on
		// to the date formatter.
		if (getItem(position) == null && position == 0) {

			text.setText(context.getString(R.string.choose));

		} else {

			String date = "";
			if (type == SPINNER_YEAR) {
				date = context.changeDateFormatFromDate(getItem(position),"yyyy");
			} else if (type == SPINNER_MONTH) {
				date = context.changeDateFormatFromDate(getItem(position),"MMM");
			} else if (type == SPINNER_DAY) {
				date = context.changeDateFormatFromDate(getItem(position),"dd");
			}
			text.setText(date);
		}

		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{

		View view = inflater.inflate(R.layout.spinner_default_open, parent,
				false);

		CustomTextView text = (CustomTextView) view.findViewById(R.id.text);
		// Same placeholder rule as getView, applied to the open list layout.
		if (getItem(position) == null && position == 0) {

			text.setText(context.getString(R.string.choose));

		} else {

			String date = "";
			if (type == SPINNER_YEAR) {
				date = context.changeDateFormatFromDate(getItem(position),"yyyy");
			} else if (type == SPINNER_MONTH) {
				date = context.changeDateFormatFromDate(getItem(position),"MMM");
			} else if (type == SPINNER_DAY) {
				date = context.changeDateFormatFromDate(getItem(position),"dd");
			}

			text.setText(date);

		}

		return view;

	}


}
