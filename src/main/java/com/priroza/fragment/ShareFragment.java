/*
 * Shows the signed-in driver's profile card, with photo, name, city and phone, and shares those
 * details as plain text. The profile is read from the preference store when the view is first
 * built. The phone line is filled only after the country list arrives, because its code is found
 * by matching the profile's country id against that list. The view and its bindings are built once
 * and reused, while the country request is sent on every onCreateView.
 */
package com.priroza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.priroza.R;
import com.priroza.data.UserProfileData;
import com.priroza.utils.CustomBoldTextView;
import com.priroza.utils.CustomTextView;
import com.squareup.picasso.Picasso;
import com.draroro.imageview.CircularImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFragment extends BaseFragment {
    private View view;
    private ImageView backIV;
    private CircularImageView profileImageCIV;
    private CustomBoldTextView nameCBTV, phoneCBTV;
    private CustomTextView stateCTV;
    private Button shareBT;
    UserProfileData userProfileData;
    /**
     * countryCode comes from the country reply, userCountryId from the stored profile, and
     * countryId is only the id of the entry currently being checked.
     */
    private String countryCode, userCountryId, countryId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        // The inflated view and its bindings are kept for the fragment's lifetime, so initUI runs
        // only once.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_share, container, false);
            initUI();
        }
        // Outside the check, so each view creation refetches the list and rewrites the phone line.
        getCountryCode();
        return view;
    }

    private void getCountryCode() {
        baseActivity.syncManager.getFromServer("api/country/index",null,this);
    }

    private void initUI() {
        backIV = (ImageView) view.findViewById(R.id.backIV);
        profileImageCIV = (CircularImageView) view.findViewById(R.id.profileImageCIV);
        nameCBTV = (CustomBoldTextView) view.findViewById(R.id.nameCBTV);
        phoneCBTV = (CustomBoldTextView) view.findViewById(R.id.phoneCBTV);
        stateCTV = (CustomTextView) view.findViewById(R.id.stateCTV);
        shareBT = (Button) view.findViewById(R.id.shareBT);
        userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        if (userProfileData != null) {

            try {
                // A target height of 0 lets Picasso keep the aspect ratio while the width becomes
                // 250 pixels.
                Picasso.with(baseActivity).load(userProfileData.image_file).resize(250, 0).into(profileImageCIV);
            } catch (Exception e) {
                e.printStackTrace();
            }
            nameCBTV.setText(userProfileData.full_name);
            stateCTV.setText(userProfileData.driver_city);
            userCountryId= userProfileData.country_id;
        }
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.onBackPressed();
            }
        });

        shareBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared text is built from what the labels show when the button is pressed,
                // so the phone line depends on whether the country reply has arrived by then.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "Miss Taxi \n" + nameCBTV.getText().toString() + "\n" + phoneCBTV.getText().toString() + "\n" + stateCTV.getText().toString());
                startActivity(Intent.createChooser(intent, "Share with"));
            }
        });
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        if (controller.equals("country") && action.equals("index")) {
            if (status) {
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        countryId = object.getString("id");
                        // Compared as strings, and the last match wins. With no match, countryCode
                        // keeps its earlier value; if there is none, the number is shown alone.
                        if(countryId.equals(userCountryId)){
                            countryCode=object.getString("code");
                        }
                    }
                    // With code "44" and contact "1234", the label reads "44 1234". A parse
                    // failure leaves the label unchanged.
                    phoneCBTV.setText((countryCode == null ? "" : countryCode + " ") + userProfileData.contact_no);
                } catch (JSONException e) {
                }

            }
        }
    }
}
