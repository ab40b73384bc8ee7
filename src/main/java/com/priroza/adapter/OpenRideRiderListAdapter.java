/*
 * Lists riders by name, each with a checkbox, so that one rider can be picked, and passes the
 * picked rider's id to the owning FavoritesRiderFragment through its riderIdForOpenRide field. The
 * isCheck flag on each RiderFavData drives the checkbox: getView copies the flag into the box.
 * When a box is ticked, the listener calls setNotifiedAdapter to make that row the only ticked
 * one; when the picked rider is unticked, the listener clears the flag and sets the fragment's id
 * to 0.
 */
package com.priroza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.RiderFavData;
import com.priroza.fragment.FavoritesRiderFragment;
import com.priroza.utils.CustomBoldTextView;

import java.util.ArrayList;

public class OpenRideRiderListAdapter extends ArrayAdapter<RiderFavData> {

    private BaseActivity context;
    private ArrayList<RiderFavData> riderFavDatas = new ArrayList<>();
    private LayoutInflater inflater;

    FavoritesRiderFragment favoritesRiderFragment;

    public OpenRideRiderListAdapter(BaseActivity context, ArrayList<RiderFavData> riderFavDatas, FavoritesRiderFragment favoritesRiderFragment) {
        super(context, 0, riderFavDatas);
        this.context = context;
        this.riderFavDatas = riderFavDatas;
        this.favoritesRiderFragment = favoritesRiderFragment;
    }

    @Override
    public int getCount() {
        // Counts the list held here, which is the same list given to super.
        return riderFavDatas.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_open_ride_rider, parent, false);
            holder.riderNameTV = (CustomBoldTextView) convertView.findViewById(R.id.riderNameTV);
            holder.riderCheckCB = (CheckBox) convertView.findViewById(R.id.riderCheckCB);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position is stored in the tag so the listener can find its row, since the same box
        // is reused for other positions.
        holder.riderCheckCB.setTag(position);

        // The box is set from the data flag on every bind; otherwise a recycled box would keep the
        // tick of the row it showed before.
        boolean ischeck = riderFavDatas.get(position).isCheck;

        if (ischeck) {
            holder.riderCheckCB.setChecked(true);
        } else {
            holder.riderCheckCB.setChecked(false);
        }
        holder.riderCheckCB.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = (Integer) buttonView.getTag();
                    // Unchecking the chosen rider clears the choice in the data and the fragment.
                    if (isChecked) {
                        setNotifiedAdapter(pos);
                    } else if (riderFavDatas.get(pos).isCheck) {
                        riderFavDatas.get(pos).isCheck = false;
                        favoritesRiderFragment.riderIdForOpenRide = 0;
                    }
                }
            }
        );
        holder.data = getItem(position);
        holder.riderNameTV.setText(holder.data.full_name);

        return convertView;
    }

    private class ViewHolder {

        RiderFavData data;
        CustomBoldTextView riderNameTV;
        CheckBox riderCheckCB;
    }

    /**
     * Single choice: ticks pos, clears every other row and hands that rider's id to the fragment.
     * With three rows and pos 1, the flags become false, true, false. The id must parse as an
     * integer.
     */
    private void setNotifiedAdapter(int pos) {

        for (int i = 0; i < riderFavDatas.size(); i++) {
            if (i == pos) {
                riderFavDatas.get(i).isCheck = true;
                // The fragment reads the picked rider through this field, so it always holds the
                // id of the row flagged last.
                favoritesRiderFragment.riderIdForOpenRide = Integer.parseInt(riderFavDatas.get(i).id);
            } else {
                riderFavDatas.get(i).isCheck = false;
            }
        }
        // Redraws every row, so the boxes of the rows that were just cleared show as unticked.
        this.notifyDataSetChanged();
    }
}
