/*
 * Shows SpinnerData titles in a spinner, building both the closed view and each drop-down row
 * through one shared method. The closed view colours its text with the selectedColor resource,
 * while drop-down rows keep the colour set in the layout. setColorScheme changes the colour
 * resource used for views built after the call.
 */
package com.priroza.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.priroza.R;
import com.priroza.data.SpinnerData;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<SpinnerData> {

    private final LayoutInflater mInflater;
    private int selectedColor;
    private int dropDownColor;

    public SpinnerAdapter(Context context, int resource, List<SpinnerData> objects) {
        super(context, resource, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This holds a colour resource id, not a colour value, and it is resolved through
        // getResources().getColor each time the closed view is drawn.
        selectedColor = R.color.dark_actionbar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent, boolean isDropDownView) {
        // A new view is inflated on every call and convertView is not used, so no row view is
        // reused.
        View view = mInflater.inflate(R.layout.spinner_item_view, null);
        SpinnerData spinnerData = getItem(position);
        AppCompatTextView tvTitle = (AppCompatTextView) view.findViewById(R.id.tvTitle);
        // Only the closed spinner view gets the selected colour; drop-down rows skip this step.
        if (!isDropDownView) tvTitle.setTextColor(getContext().getResources().getColor(selectedColor));
        tvTitle.setText(spinnerData.title);
        return view;
    }

    /**
     * selectedColor must be a colour resource id, because getCustomView resolves it through
     * getResources().getColor; the new value applies to views built afterwards.
     */
    public void setColorScheme(int selectedColor, int dropDownColor) {
        this.selectedColor = selectedColor;
        this.dropDownColor = dropDownColor;
     }
}
