/*
 * Lets a driver switch five options of one taxi on or off and send them to the server.
 * onCreateView reads the taxi id from the arguments, looks up the matching taxi in the stored user
 * profile as the baseline, and initializeOptions copies that baseline onto the checkboxes. Each
 * checkbox click runs updateOptions, which copies all five checkbox states into a separate working
 * TaxiData. It then shows Confirm while the working copy differs from the baseline and Cancel
 * while it matches. Confirm posts the working values, and onSyncSuccess replaces the stored taxi
 * with the one the server returns, saves the profile and opens the profile screen.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.data.TaxiData;
import com.priroza.data.UserProfileData;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeTaxiOptions2Fragment extends BaseFragment {
    private View view;
    private ImageButton backIB;
    private CheckBox petsCB,special_needsCB,acCB,trunkCB,car_sizeCB;
    private CustomTextView car_sizeTV,trunkTV,acTV,special_needsTV,petsTV;
    /**
     * Working copy whose five option fields are written only by updateOptions and read by
     * updateCarOptionsApi when it builds the request.
     */
    private TaxiData modifiedTaxiData = new TaxiData(Parcel.obtain());
    /**
     * Baseline taken from the stored profile, compared field by field with modifiedTaxiData to
     * choose between the Confirm and Cancel buttons.
     */
    private TaxiData originalTaxiData;
    /**
     * Id of the taxi being edited, used to find the baseline, as the id query parameter and to
     * pick which stored taxi to replace after a successful update.
     */
    private int taxiId;
    private Button cancelBT,confirmBT;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_change_taxi_options_2,container,false);
        // The key matches the one ChangeTaxiOptionsFragment puts in the argument bundle when it
        // opens this screen.
        taxiId= getArguments().getInt("taxiId");
        init();

        UserProfileData userProfileData=baseActivity.getUserProfileDataFromPrefStore();
        if (userProfileData!=null) {
            // The loop does not stop at a match, so if several stored taxis share the id, the last
            // one becomes the baseline.
            for (int i=0;i<userProfileData.taxiDatas.size();i++) {
                if (userProfileData.taxiDatas.get(i).id==taxiId) {
                    originalTaxiData=userProfileData.taxiDatas.get(i);
                }
            }
        }
        // Must run after the baseline lookup, because it reads originalTaxiData to set each
        // checkbox and label colour.
        initializeOptions();
        return view;
    }

    private void init() {
        backIB= (ImageButton) view.findViewById(R.id.backIB);
        petsCB= (CheckBox) view.findViewById(R.id.petsCB);
        special_needsCB= (CheckBox) view.findViewById(R.id.special_needsCB);
        acCB= (CheckBox) view.findViewById(R.id.acCB);
        trunkCB= (CheckBox) view.findViewById(R.id.trunkCB);
        car_sizeCB= (CheckBox) view.findViewById(R.id.car_sizeCB);
        car_sizeTV= (CustomTextView) view.findViewById(R.id.car_sizeTV);
        trunkTV= (CustomTextView) view.findViewById(R.id.trunkTV);
        acTV= (CustomTextView) view.findViewById(R.id.acTV);
        special_needsTV= (CustomTextView) view.findViewById(R.id.special_needsTV);
        petsTV= (CustomTextView) view.findViewById(R.id.petsTV);
        cancelBT= (Button) view.findViewById(R.id.cancelBT);
        confirmBT= (Button) view.findViewById(R.id.confirmBT);

        // Every listener is this fragment, so all clicks arrive in onClick and are told apart by
        // view id.
        backIB.setOnClickListener(this);
        confirmBT.setOnClickListener(this);
        cancelBT.setOnClickListener(this);
        petsCB.setOnClickListener(this);
        special_needsCB.setOnClickListener(this);
        acCB.setOnClickListener(this);
        trunkCB.setOnClickListener(this);
        car_sizeCB.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.confirmBT:
                // The screen only changes once onSyncSuccess sees a successful reply.
                updateCarOptionsApi();
                break;
            case R.id.cancelBT:
                // Leaves without sending anything, popping back to the taxi list, which added this
                // screen to the back stack.
                baseActivity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.backIB:
                baseActivity.onBackPressed();
                break;
            // All five checkboxes share one path, and updateOptions rereads every box rather than
            // only the one clicked.
            case R.id.car_sizeCB:
                updateOptions();
                break;
            case R.id.trunkCB:
                updateOptions();
                break;
            case R.id.acCB:
                updateOptions();
                break;
            case R.id.special_needsCB:
                updateOptions();
                break;
            case R.id.petsCB:
                updateOptions();
                break;
        }
    }

    private void updateCarOptionsApi() {
        // With no network, nothing is sent and no progress dialog is started.
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            // Each flag goes as 1 or 0 under a Taxi[...] key; the car size box maps to is_mini_car
            // and the trunk box to is_sedan_car.
            params.put("Taxi[is_mini_car]",modifiedTaxiData.is_mini);
            params.put("Taxi[is_sedan_car]",modifiedTaxiData.is_sedan);
            params.put("Taxi[have_ac]",modifiedTaxiData.have_ac);
            params.put("Taxi[carry_needs]",modifiedTaxiData.carry_needs);
            params.put("Taxi[carry_pets]",modifiedTaxiData.carry_pets);
            // The taxi id travels in the query string; onSyncSuccess below handles the reply whose
            // controller is driver and action is update-car-options.
            baseActivity.syncManager.sendToServer("api/driver/update-car-options"+"?id="+taxiId, params, this);
            baseActivity.startProgressDialog();
        }
    }

    private void updateOptions() {
        // Checked means 1 and a dark label, unchecked means 0 and a lighter label; the same rule
        // repeats for each of the five boxes.
        if (car_sizeCB.isChecked()) {
            modifiedTaxiData.is_mini=1;
            car_sizeTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            modifiedTaxiData.is_mini=0;
            car_sizeTV.setTextColor(getResources().getColor(R.color.text_indigo_blue_30));
        }
        if (trunkCB.isChecked()) {
            modifiedTaxiData.is_sedan=1;
            trunkTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            modifiedTaxiData.is_sedan=0;
            trunkTV.setTextColor(getResources().getColor(R.color.text_indigo_blue_30));
        }
        if (acCB.isChecked()) {
            modifiedTaxiData.have_ac=1;
            acTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            modifiedTaxiData.have_ac=0;
            acTV.setTextColor(getResources().getColor(R.color.text_indigo_blue_30));
        }
        if (special_needsCB.isChecked()) {
            modifiedTaxiData.carry_needs=1;
            special_needsTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            modifiedTaxiData.carry_needs=0;
            special_needsTV.setTextColor(getResources().getColor(R.color.text_indigo_blue_30));
        }
        if (petsCB.isChecked()) {
            modifiedTaxiData.carry_pets=1;
            petsTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            modifiedTaxiData.carry_pets=0;
            petsTV.setTextColor(getResources().getColor(R.color.text_indigo_blue_30));
        }
        // Example: if the baseline has have_ac 1 and the rest 0, unticking AC makes have_ac 0,
        // this test fails and Confirm replaces Cancel; ticking it again restores equality and
        // Cancel comes back.
        if (originalTaxiData.is_mini==modifiedTaxiData.is_mini&&originalTaxiData.is_sedan==modifiedTaxiData.is_sedan&&originalTaxiData.have_ac==modifiedTaxiData.have_ac&&originalTaxiData.carry_needs==modifiedTaxiData.carry_needs&&originalTaxiData.carry_pets==modifiedTaxiData.carry_pets) {
            confirmBT.setVisibility(View.GONE);
            cancelBT.setVisibility(View.VISIBLE);
        }
        else {
            confirmBT.setVisibility(View.VISIBLE);
            cancelBT.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same rule that 1 means checked, and the same colours, as updateOptions, but writes
     * only to the views; setChecked does not fire the click listeners, so modifiedTaxiData is not
     * touched here.
     */
    private void initializeOptions() {
        if (originalTaxiData.is_mini==1) {
            car_sizeCB.setChecked(true);
            car_sizeTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            car_sizeCB.setChecked(false);
            car_sizeTV.setTextColor(getResources().getColor(R.color.text_indigo_blue_30));
        }
        if (originalTaxiData.is_sedan==1) {
            trunkCB.setChecked(true);
            trunkTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            trunkCB.setChecked(false);
            trunkTV.setTextColor(getResources().getColor(R.color.text_indigo_blue_30));
        }
        if (originalTaxiData.have_ac==1) {
            acCB.setChecked(true);
            acTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            acCB.setChecked(false);
            acTV.setTextColor(getResources().getColor(R.color.text_indigo_blue_30));
        }
        if (originalTaxiData.carry_needs==1) {
            special_needsCB.setChecked(true);
            special_needsTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            special_needsCB.setChecked(false);
            special_needsTV.setTextColor(getResources().getColor(R.color.text_indigo_blue_30));
        }
        if (originalTaxiData.carry_pets==1) {
            petsCB.setChecked(true);
            petsTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            petsCB.setChecked(false);
            petsTV.setTextColor(getResources().getColor(R.color.text_indigo_blue_30));
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        // Replies for other requests are ignored, and a failed status leaves both the stored data
        // and the current screen unchanged.
        if (controller.equals("driver")&&action.equals("update-car-options")&&status) {
            // Without a detail object the stored profile is left as it is, but the profile screen
            // is still opened.
            if (jsonObject.has("detail")) {
                UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
                if (userProfileData != null) {
                    for (int i = 0; i < userProfileData.taxiDatas.size(); i++) {
                        if (userProfileData.taxiDatas.get(i).id == taxiId) {
                            try {
                                // Removing and then inserting at the same index keeps the taxi in
                                // the same place in the list; break stops after the first taxi
                                // with a matching id.
                                userProfileData.taxiDatas.remove(i);
                                userProfileData.taxiDatas.add(i,baseActivity.getTaxiData(jsonObject.getJSONObject("detail")));
                                break;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Writes the profile back so later reads of the store, such as the taxi list and
                // this screen's baseline lookup, see the values the server returned.
                baseActivity.saveUserProfileDataInPrefStore(userProfileData);
            }
            ((MainActivity) baseActivity).goToProfileFragment();
        }
    }
}
