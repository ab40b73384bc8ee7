/*
 * Lists taxis, one row each showing the taxi type, its license plate and a label made of the car
 * string plus the 1-based row number. A marker image is shown only on the row whose taxi id
 * matches the current taxi in the user's profile, which the activity reads from its preference
 * store. The inflater is fetched once in the constructor, and rows are recycled through a tagged
 * ViewHolder.
 */
package com.priroza.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.TaxiData;

import java.util.ArrayList;

public class SelectCarAdapter extends ArrayAdapter<TaxiData> {

    private LayoutInflater inflater;
    private BaseActivity context;

    public SelectCarAdapter(BaseActivity context, ArrayList<TaxiData> CarList) {
        super(context, 0, CarList);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    class ViewHolder {
        TextView taxiNameCBTV, taxiNumberCBTV, noOfCarTV;
        ImageView selectedIV;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_select_car, parent, false);
            viewHolder.noOfCarTV = (TextView) convertView.findViewById(R.id.noOfCarTV);
            viewHolder.taxiNameCBTV = (TextView) convertView.findViewById(R.id.taxiNameCBTV);
            viewHolder.taxiNumberCBTV = (TextView) convertView.findViewById(R.id.taxiNumberCBTV);
            viewHolder.selectedIV = (ImageView) convertView.findViewById(R.id.selectedIV);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The check below reads the stored profile up to three times, and each null test guards
        // the next step, so a missing profile or missing current taxi simply hides the marker.
        TaxiData taxiData = getItem(position);

        // Mark the taxi currently assigned to the user
        if (null != context.getUserProfileDataFromPrefStore() && null != context.getUserProfileDataFromPrefStore().current_taxi && context.getUserProfileDataFromPrefStore().current_taxi.id == taxiData.id) {
            viewHolder.selectedIV.setVisibility(View.VISIBLE);
        } else {
            // Hiding the marker explicitly is needed because a recycled row may still show it from
            // the taxi it displayed before.
            viewHolder.selectedIV.setVisibility(View.GONE);
        }

        viewHolder.taxiNameCBTV.setText(taxiData.type);
        // The number comes from the position, not from the taxi data: for position 2 the label is
        // the car string followed by 3.
        viewHolder.noOfCarTV.setText(context.getString(R.string.car) + (position + 1));
        viewHolder.taxiNumberCBTV.setText(taxiData.license_plate);

        return convertView;
    }
}
