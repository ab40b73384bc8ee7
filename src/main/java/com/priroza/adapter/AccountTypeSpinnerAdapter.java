/*
 * Adapts a list of strings to a Spinner. The closed spinner and each drop-down row come from
 * different layouts, but one shared row builder writes the item's string into the view with id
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

import java.util.ArrayList;

/**
 * Spinner of account types, shown as given.
 */
public class AccountTypeSpinnerAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;

	public AccountTypeSpinnerAdapter(Context context, ArrayList<String> accountTypes) {
		// Resource id 0 is passed because both view methods below are overridden and inflate their
		// own layouts.
		super(context, 0, accountTypes);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRow(R.layout.spinner_default_close, position, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRow(R.layout.spinner_default_open, position, parent);
	}

	/**
	 * A new view is inflated on every call and convertView is ignored, so no row is reused.
	 */
	private View getRow(int layout, int position, ViewGroup parent) {
		View view = inflater.inflate(layout, parent, false);
		((TextView) view.findViewById(R.id.text)).setText(getItem(position));
		return view;
	}
}
