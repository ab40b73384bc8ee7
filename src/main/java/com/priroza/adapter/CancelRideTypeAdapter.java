/*
 * Lists cancel-reason types, each with a checkbox, and lets at most one row be checked. The chosen
 * row's id is written into the activity's cancelType field, and it is set back to an empty string
 * when that row is unchecked. The selection lives in the isCheck flags of the shared list, and
 * getView redraws every checkbox from those flags.
 */
package com.priroza.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.CancelTypeData;
import com.priroza.utils.CustomTextView;

import java.util.ArrayList;

public class CancelRideTypeAdapter extends ArrayAdapter<CancelTypeData> {

    private BaseActivity context;
    private LayoutInflater inflater;
    /**
     * The constructor replaces this initial list with the caller's list by reference. The same
     * list also goes to super, so isCheck changes made here are visible to whoever holds it.
     */
    private ArrayList<CancelTypeData> cancelTypeDatas = new ArrayList<CancelTypeData>();

    public CancelRideTypeAdapter(BaseActivity context, ArrayList<CancelTypeData> cancelTypeDatas) {
        super(context, 0, cancelTypeDatas);
        this.context = context;
        this.cancelTypeDatas = cancelTypeDatas;
    }

    @Override
    public int getCount() {
        // Counts the field list, which is the same object given to the ArrayAdapter constructor.
        return cancelTypeDatas.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The inflater is fetched only when a new row view is inflated. Recycled rows reuse
            // their stored ViewHolder.
            inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_help, parent, false);
            holder.typeTV = (CustomTextView) convertView.findViewById(R.id.typeTV);
            holder.typeCB = (CheckBox) convertView.findViewById(R.id.typeCB);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The tag is set before setChecked. If a recycled checkbox still carries its earlier
        // listener, that listener then reads this row's position, whose isCheck already matches
        // the state being set.
        holder.typeCB.setTag(position);
        holder.typeTV.setText(cancelTypeDatas.get(position).type);
        // The checked state is always rewritten from isCheck, because a recycled row arrives still
        // showing the previous row's state.
        if(cancelTypeDatas.get(position).isCheck){
            holder.typeCB.setChecked(true);
        }else{
            holder.typeCB.setChecked(false);
        }
        holder.typeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int buttonPosition = (Integer) buttonView.getTag();
                // Checking a row makes it the only checked one and stores its id as cancelType;
                // unchecking the checked row clears both.
                if(isChecked){
                    setOff(buttonPosition,isChecked);
                }else if(cancelTypeDatas.get(buttonPosition).isCheck){
                    cancelTypeDatas.get(buttonPosition).isCheck = false;
                    context.cancelType = "";
                }
            }
        });

        return convertView;
    }

    private class ViewHolder {
        CustomTextView typeTV;
        CheckBox typeCB;
    }

    /**
     * Enforces single selection: only buttonPosition keeps isCheck true and every other row is
     * cleared. notifyDataSetChanged rebinds the rows so the other checkboxes redraw unchecked.
     */
    private void setOff(int buttonPosition, boolean isChecked){
        // Example with three rows where row 1 is checked: the flags become false, true, false, and
        // cancelType takes row 1's id.
        for (int i  = 0 ; i<cancelTypeDatas.size() ; i++){
            if(i == buttonPosition){
                if (isChecked){
                    cancelTypeDatas.get(i).isCheck = true;
                    context.cancelType = cancelTypeDatas.get(buttonPosition).id;
                }else{
                    cancelTypeDatas.get(i).isCheck = false;
                }
            }else{
                cancelTypeDatas.get(i).isCheck = false;
            }
        }
        notifyDataSetChanged();
    }
}
