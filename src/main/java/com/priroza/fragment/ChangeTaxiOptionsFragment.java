/*
 * Lists the taxis from the stored user profile and opens the options editor for the one tapped.
 * setAdapter fills the list only when a stored profile exists and leaves it empty otherwise. A tap
 * reads the TaxiData at that position and passes its id under the key taxiId to a new
 * ChangeTaxiOptions2Fragment. That fragment then replaces this one in frame_container and goes on
 * the back stack, so Cancel there pops back here.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.priroza.R;
import com.priroza.adapter.SelectCarAdapter;
import com.priroza.data.TaxiData;

import java.util.ArrayList;

public class ChangeTaxiOptionsFragment extends BaseFragment {
    private View view;
    private ImageButton backIB;
    private ListView carTypesLV;
    private SelectCarAdapter selectCarAdapter;
    private ArrayList<TaxiData> taxiDatas;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_change_taxi_options,container,false);
        init();
        setAdapter();
        return view;
    }

    private void init() {
        backIB= (ImageButton) view.findViewById(R.id.backIB);
        carTypesLV= (ListView) view.findViewById(R.id.carTypesLV);

        carTypesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                TaxiData taxiData= (TaxiData) parent.getItemAtPosition(position);
                Fragment fragment = new ChangeTaxiOptions2Fragment();
                Bundle args=new Bundle();
                args.putInt("taxiId",taxiData.id);
                fragment.setArguments(args);
                // commitAllowingStateLoss lets the replacement go ahead even after the activity
                // has saved its state, though the change may then be lost if that state is
                // restored.
                baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });

        backIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.onBackPressed();
            }
        });
    }

    private void setAdapter() {
        if (baseActivity.getUserProfileDataFromPrefStore()!=null) {
            // The adapter gets the taxi list held by the stored profile, the same list this
            // fragment keeps in taxiDatas.
            taxiDatas=baseActivity.getUserProfileDataFromPrefStore().taxiDatas;
            selectCarAdapter=new SelectCarAdapter(baseActivity,taxiDatas);
            carTypesLV.setAdapter(selectCarAdapter);
        }
    }
}
