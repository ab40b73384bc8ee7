/*
 * Shows the signed-in driver's cars in an expandable list and opens AddNewCarsFragment from the
 * add button. The list is always built from the profile held in the preference store, never
 * straight from a server reply. The user/profile and driver/cars requests both answer through
 * onSyncSuccess. It writes the parsed data back to the store first and then rebuilds the list from
 * it, so the store is the state both paths share.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.priroza.R;
import com.priroza.adapter.CarsExpandableAdapter;
import com.priroza.data.TaxiData;
import com.priroza.data.UserProfileData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileCarTabFragment extends BaseFragment {

    private View view;
    private ExpandableListView carsLV;
    /**
     * Starts empty. Each refresh replaces it with the stored profile's own list object, so the
     * adapter shows that list.
     */
    private ArrayList<TaxiData> carList = new ArrayList<>();
    private Button addCarBT;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_profile_car_tab, container, false);

        carsLV = (ExpandableListView) view.findViewById(R.id.carsLV);
        addCarBT = (Button) view.findViewById(R.id.addCarBT);
        // The fragment itself is the listener, and onClick picks the action by view id.
        addCarBT.setOnClickListener(this);
        // Fills the list from the stored profile straight away, without waiting for a server call.
        setProfileCarTabData();
        return view;
    }

    /**
     * Does nothing when no profile is stored or the profile has no cars list, so the list view
     * keeps whatever adapter it had.
     */
    private void setProfileCarTabData() {

        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();

        if (userProfileData != null) {
            if (userProfileData.taxiDatas != null) {
                carList.clear();
                carList = userProfileData.taxiDatas;
                // A new adapter is built on every refresh instead of notifying the previous one.
                carsLV.setAdapter(new CarsExpandableAdapter(baseActivity, carList, this));
            }
        }
    }

    public void getUserProfileApi() {
        // Sends no parameters. The reply comes back through onSyncSuccess as controller "user",
        // action "profile".
        baseActivity.syncManager.getFromServer("api/user/profile", null, this);
    }


    public void setCarData() {

        // Without a network the request is not sent and no progress dialog is shown.
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.getFromServer("api/driver/cars", null, this);
            baseActivity.startProgressDialog();
        }
    }



    @Override
    public void onClick(View v) {
        // BaseFragment's click handling runs before the ids of this tab are checked.
        super.onClick(v);

        switch (v.getId()) {

            case R.id.addCarBT:

                gotoAddCarFragment();

                break;
        }

    }

    private void gotoAddCarFragment() {
        Fragment fragment = new AddNewCarsFragment();

        // replace plus addToBackStack lets the back button return to this tab.
        // commitAllowingStateLoss lets the commit go through after the activity state is saved,
        // instead of throwing.
        baseActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }


    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        // A successful user/profile reply that has "detail", or a driver/cars list, is handled. The
        // profile is saved first because setProfileCarTabData reads it back from the preference
        // store.
        if (controller.equalsIgnoreCase("user") && action.equalsIgnoreCase("profile") && status) {
            // A successful profile reply without "detail" is ignored.
            if (jsonObject.has("detail")) {
                try {
                    UserProfileData userProfileData = baseActivity.getUserProfileData(jsonObject.getJSONObject("detail"));
                    baseActivity.saveUserProfileDataInPrefStore(userProfileData);

                    setProfileCarTabData();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("cars") && status) {
            // The driver/cars list replaces the stored profile's cars, which the tab shows.
            try {
                // The stored profile is read back so all its other fields are kept and only
                // taxiDatas changes. For example, a "list" of 3 objects gives 3 TaxiData in the
                // same order.
                UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
                JSONArray list = jsonObject.getJSONArray("list");
                // A fresh list, so an empty "list" array leaves the profile with no cars and the
                // tab shows none.
                userProfileData.taxiDatas = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    userProfileData.taxiDatas.add(baseActivity.getTaxiData(list.getJSONObject(i)));
                }
                baseActivity.saveUserProfileDataInPrefStore(userProfileData);
                setProfileCarTabData();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
