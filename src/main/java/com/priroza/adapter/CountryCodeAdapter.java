/*
 * Fills list rows with CountryCodeData, reusing row views the AdapterView hands back; each row
 * shows the name and dialling code of the item at its position.
 */
package com.priroza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.data.CountryCodeData;

import java.util.ArrayList;

/**
 * Rows of the country dialog: each country's name and dialling code. The item at a position is
 * its CountryCodeData.
 */
public class CountryCodeAdapter extends ArrayAdapter<CountryCodeData> {

    private final LayoutInflater inflater;

    public CountryCodeAdapter(Context context, ArrayList<CountryCodeData> countryCodeDatas) {
        super(context, 0, countryCodeDatas);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when none is offered for reuse, so both text views must be
        // rewritten on every call, or a reused row would keep another country's text.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_country_code, parent, false);
        }
        CountryCodeData countryCodeData = getItem(position);
        ((TextView) convertView.findViewById(R.id.countryNameTV)).setText(countryCodeData.name);
        ((TextView) convertView.findViewById(R.id.countryCodeTV)).setText(countryCodeData.code);
        return convertView;
    }
}
