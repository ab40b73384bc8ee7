/*
 * Lists the driver's cars for choosing one, labelling rows Car 1, Car 2 and so on in list order. A
 * tick is shown on the row whose id equals the current_taxi id in the stored user profile. Nothing
 * is selected from inside this adapter; the tick is worked out again from the stored profile on
 * every bind.
 */
package com.priroza.adapter;

import android.app.Activity;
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

public class ChangeTaxiAdapter extends ArrayAdapter<TaxiData> {
    private BaseActivity context;
    private LayoutInflater inflater;
    private ArrayList<TaxiData> taxiDatas;

    public ChangeTaxiAdapter(BaseActivity context, ArrayList<TaxiData> taxiDatas) {
        super(context, 0, taxiDatas);
        this.context = context;
        this.taxiDatas = taxiDatas;
        // The inflater is fetched once here and reused for every new row.
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return taxiDatas.size();
    }

    @Override
    public TaxiData getItem(int position) {
        return taxiDatas.get(position);
    }

    class ViewHolder {
        TextView noOfCarTV, taxiNameCBTV, taxiNumberCBTV;
        ImageView selectedIV;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.adapter_change_taxi, parent, false);
            holder.noOfCarTV = (TextView) convertView.findViewById(R.id.noOfCarTV);
            holder.taxiNameCBTV = (TextView) convertView.findViewById(R.id.taxiNameCBTV);
            holder.taxiNumberCBTV = (TextView) convertView.findViewById(R.id.taxiNumberCBTV);
            holder.selectedIV = (ImageView) convertView.findViewById(R.id.selectedIV);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TaxiData taxiData = getItem(position);
        // The stored profile is read anew for each row, so the tick follows the latest saved
        // current_taxi. A missing profile or current_taxi shows no tick. Example: if current_taxi
        // has id 7, only the row for the car with id 7 is ticked.
        if (context.getUserProfileDataFromPrefStore() != null && context.getUserProfileDataFromPrefStore().current_taxi != null && context.getUserProfileDataFromPrefStore().current_taxi.id == taxiData.id) {
            holder.selectedIV.setVisibility(View.VISIBLE);
        } else {
            // Setting GONE explicitly clears a tick left on a recycled row.
            holder.selectedIV.setVisibility(View.GONE);
        }
        holder.taxiNameCBTV.setText(taxiData.type);
        // Example: position 2 shows the car string followed by 3.
        holder.noOfCarTV.setText(context.getString(R.string.car) + (position + 1));
        holder.taxiNumberCBTV.setText(taxiData.license_plate);
        return convertView;
    }
}
