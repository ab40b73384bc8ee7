/*
 * Lets a driver choose their active taxi from the taxis stored in the cached user profile. The
 * list is filled from that profile, and tapping a row posts the taxi's id to the set-taxi
 * endpoint. On a successful reply, onSyncSuccess writes the returned taxi into the cached profile
 * as current_taxi, saves it, refreshes the list and asks MainActivity to redraw its user data.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.adapter.ChangeTaxiAdapter;
import com.priroza.data.TaxiData;
import com.priroza.data.UserProfileData;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeTaxiFragment extends BaseFragment {

    private View view;
    private ImageButton backIB;
    private ListView carLV;
    private ChangeTaxiAdapter changeTaxiAdapter;
    /**
     * Replaced by the profile's own taxi list whenever a stored profile exists; stays empty
     * otherwise.
     */
    private ArrayList<TaxiData> taxiDatas = new ArrayList<>();

    public ChangeTaxiFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_taxi, container, false);
        init();
        setCarListAdapter();
        return view;
    }

    private void init() {
        backIB = (ImageButton)view.findViewById(R.id.backIB);
        carLV = (ListView)view.findViewById(R.id.carLV);

        backIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.onBackPressed();
            }
        });
    }

    private void setCarListAdapter(){
        // With no stored profile the list view is left without an adapter.
        if(baseActivity.getUserProfileDataFromPrefStore()!=null) {
            taxiDatas = baseActivity.getUserProfileDataFromPrefStore().taxiDatas;
            // Only the first call creates the adapter and click listener; later calls, such as
            // after a successful set-taxi, just notify the existing adapter.
            if(changeTaxiAdapter==null) {
                changeTaxiAdapter = new ChangeTaxiAdapter(baseActivity, taxiDatas);
                carLV.setAdapter(changeTaxiAdapter);
                carLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        TaxiData taxiData = (TaxiData)parent.getItemAtPosition(position);
                        changeTaxiApi(taxiData.id);

                    }
                });
            }
            else {
                changeTaxiAdapter.notifyDataSetChanged();
            }
        }
    }

    private void changeTaxiApi(int taxi_id){
        if(baseActivity.isNetworkAvailable()){
            RequestParams params = new RequestParams();
            // The id is sent as a string, e.g. taxi 7 becomes "7".
            params.put("Taxi[id]",taxi_id+"");
            syncManager.sendToServer("api/driver/set-taxi",params,this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        if(controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("set-taxi")){
            if(status){
                try {
                    // A successful reply without "detail" changes nothing locally.
                    if(jsonObject.has("detail")){
                        TaxiData taxiData = baseActivity.getTaxiData(jsonObject.getJSONObject("detail"));
                        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
                        // The null check only guards the assignment; saving still runs, with a
                        // null profile when none is stored.
                        if(userProfileData != null) {
                            userProfileData.current_taxi = taxiData;
                        }
                        baseActivity.saveUserProfileDataInPrefStore(userProfileData);
                        setCarListAdapter();
                        ((MainActivity)baseActivity).setData();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
