/*
 * Shows states as groups and their cities as children in an expandable list, opening each group
 * whenever it is drawn. Tapping a city marks it as the only selected city across all states:
 * citySelected sets its isSelected flag, clears every other city's flag, then notifies the list so
 * the redraw gives only that city the primary-colour background. The selection lives in the
 * RegisterCityData objects of the list passed in, so the caller can read it from that same list.
 */
package com.priroza.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.RegisterCityData;
import com.priroza.data.RegisterStateData;

import java.util.ArrayList;

public class SelectCityAdapter extends BaseExpandableListAdapter {


    private int pos;
    private BaseActivity baseActivity;
    private LayoutInflater layoutInflater;
    private ArrayList<RegisterStateData> stateDatas;


    public SelectCityAdapter(BaseActivity context, ArrayList<RegisterStateData> objects) {
        this.baseActivity = context;
        this.stateDatas = objects;
        layoutInflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    private class ViewHolderChild {
        TextView cityTV;
    }

    @Override
    public int getGroupCount() {
        return stateDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every state's cityDatas list must be non-null, because it is read directly here and in
        // the view and selection code.
        return stateDatas.get(groupPosition).cityDatas.size();
    }

    @Override
    public RegisterStateData getGroup(int groupPosition) {
        return stateDatas.get(groupPosition);
    }

    @Override
    public RegisterCityData getChild(int groupPosition, int childPosition) {
        return stateDatas.get(groupPosition).cityDatas.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child reports id 0; hasStableIds returns false, so the list view does
        // not treat these ids as stable identities.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final ViewHolder viewholder;
        if (convertView == null) {
            viewholder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.adapter_register_state, parent, false);
            viewholder.stateTV = (TextView) convertView.findViewById(R.id.stateTV);
            viewholder.relativeLayout = (RelativeLayout) convertView.findViewById(R.id.selectCheckLayout);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        RegisterStateData stateData = stateDatas.get(groupPosition);

        viewholder.stateTV.setText(stateData.name);

        // Keep every state group expanded
        ExpandableListView eLV = (ExpandableListView) parent;
        // The cast means this adapter only works when attached to an ExpandableListView; because
        // expandGroup runs on every group draw, a group the user collapses opens again the next
        // time it is drawn.
        eLV.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolderChild childHolder;
        if (convertView == null) {
            childHolder = new ViewHolderChild();
            convertView = layoutInflater.inflate(R.layout.adapter_register_city, parent, false);
            childHolder.cityTV = (TextView) convertView.findViewById(R.id.cityTV);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ViewHolderChild) convertView.getTag();
        }

        RegisterCityData cityData = stateDatas.get(groupPosition).cityDatas.get(childPosition);

        childHolder.cityTV.setText(cityData.name);

        // Both branches set the background, so a recycled city row never keeps the highlight of
        // the city it showed before.
        if (cityData.isSelected) {
            childHolder.cityTV.setBackgroundResource(R.color.colorPrimary);
            childHolder.cityTV.setTextColor(ContextCompat.getColor(baseActivity, R.color.dark_actionbar));
        } else {
            childHolder.cityTV.setBackgroundResource(R.color.transparent);
            childHolder.cityTV.setTextColor(ContextCompat.getColor(baseActivity, R.color.dark_actionbar));
        }

        // The positions are stored on the view with the two layout ids as keys, so the click
        // handler reads the group and child of the city the row currently shows.
        childHolder.cityTV.setTag(R.id.stateTV, groupPosition);
        childHolder.cityTV.setTag(R.id.cityTV, childPosition);

        childHolder.cityTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                citySelected((int) view.getTag(R.id.stateTV), (int) view.getTag(R.id.cityTV));
            }
        });

        return convertView;
    }

    // Only one city across all states can be selected at a time
    private void citySelected(int groupPosition, int childPosition) {
        // Every city in every state is visited; for example, a tap on group 1, child 0 sets that
        // city to true and every other city, including any earlier choice, to false. Tapping the
        // already selected city leaves it selected.
        for (int i = 0; i < stateDatas.size(); i++) {
            for (int j = 0; j < stateDatas.get(i).cityDatas.size(); j++) {
                if (groupPosition == i && childPosition == j) {
                    stateDatas.get(i).cityDatas.get(j).isSelected = true;
                } else {
                    stateDatas.get(i).cityDatas.get(j).isSelected = false;
                }
            }
        }
        // Redraws the visible rows so the highlights match the new flags.
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list treat every city row as selectable.
        return true;
    }

    private class ViewHolder {
        TextView stateTV;
        RelativeLayout relativeLayout;
    }
}
