/*
 * Opens a ride for a rider identified by login credentials, using the device's current location.
 * Tapping the button validates the two fields and posts them to confirm-rider; a successful
 * response with a detail object triggers openRideApi, which sends the current address to
 * open-ride. A successful open-ride stores the returned journey in appData and returns to the home
 * screen. A country list is also fetched on creation, and the id of the entry with code "+55" is
 * kept in countryCodeId. Each step continues only from onSyncSuccess, so the two ride requests
 * always run in this order.
 */
package com.priroza.fragment;

import android.location.Address;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.adapter.CountryCodeAdapter;
import com.priroza.data.CountryCodeData;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenRideFragment extends BaseFragment {
    private View view;
    private ImageView backIBV;
    /**
     * Set to the id of the last list entry whose code is "+55", ignoring case; if none matches it
     * keeps its previous value, 0 at first.
     */
    private int countryCodeId;
    private CountryCodeAdapter countryCodeAdapter;
    private AlertDialog dialog;
    private ArrayList<CountryCodeData> countryCodeDatas = new ArrayList<>();


    private Button openRideBT;
    /**
     * emailTIL holds the rider's username, which is sent as UserLoginForm[username].
     */
    TextInputLayout emailTIL, passwordTIL;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_open_ride, container, false);
        init();
        // The country request is sent after init has bound the views.
        getCountryCodeApi();
        return view;
    }

    private void init() {
        backIBV = (ImageView) view.findViewById(R.id.backIBV);
        emailTIL = (TextInputLayout) view.findViewById(R.id.emailTIL);
        passwordTIL = (TextInputLayout) view.findViewById(R.id.passwordTIL);
        openRideBT = (Button) view.findViewById(R.id.openRideBT);
        openRideBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRiderApi();
            }
        });
        backIBV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.onBackPressed();
            }
        });
    }
    private void confirmRiderApi() {
        // Without a network connection the tap does nothing. Only the first empty field gets an
        // error and the other field's error is cleared, so one message shows at a time; both
        // values are trimmed, so whitespace alone counts as empty.
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
           String username = emailTIL.getEditText().getText().toString().trim();
            String password = passwordTIL.getEditText().getText().toString().trim();

            if (username.isEmpty()) {
                String string = getString(R.string.login_email_empty_error_msg);
                emailTIL.setError(string.toUpperCase());
                passwordTIL.setError(null);
            } else if (password.isEmpty()) {
                String string = getString(R.string.login_password_empty_error_msg);
                passwordTIL.setError(string.toUpperCase());
                emailTIL.setError(null);
            } else {
                params.put("UserLoginForm[username]", username);
                params.put("User[password]",password);
                // No progress dialog is started for this request, unlike open-ride.
                syncManager.sendToServer("api/ride/confirm-rider",params,this);
            }
        }
    }

    private void openRideApi(String id) {
        if (baseActivity.isNetworkAvailable()){
            // The cast requires the host activity to be MainActivity; any other host throws
            // ClassCastException here.
            Address locationAddress = ((MainActivity)baseActivity).getCurrentLocation();

            // The rider id is appended as it is, e.g. id 42 gives
            // api/ride/open-ride?rider_id=42&type=0.
            String api = "api/ride/open-ride"+"?rider_id="+id+"&type=0";
            RequestParams requestParams = new RequestParams();
                if (locationAddress != null) {
                    // locationName joins every address line, each followed by a newline, e.g.
                    // lines "A" and "B" give "A\nB\n". With no lines, getMaxAddressLineIndex
                    // returns -1 and the string stays empty. The same string is sent as city,
                    // location and district.
                    String locationName = "";
                    int addressLineCount = locationAddress.getMaxAddressLineIndex();
                    // getMaxAddressLineIndex returns the last index, so it is included
                    for (int i = 0; i <= addressLineCount; i++) {
                        locationName = locationName + locationAddress.getAddressLine(i) + "\n";
                    }

                    requestParams.put("Ride[location_longt]", "" + locationAddress.getLongitude());
                    requestParams.put("Ride[location_lat]", "" + locationAddress.getLatitude());
                    requestParams.put("Ride[location_city]", locationName);
                    requestParams.put("Ride[location]", locationName);
                    requestParams.put("Ride[location_district]", locationName);
                    syncManager.sendToServer(api,requestParams,this);
                    baseActivity.startProgressDialog();
                } else {
                    // Without a known location no request is sent; the user only sees a toast.
                    baseActivity.showToast(baseActivity.getString(R.string.location_not_found));
                }

        }
    }
    //this method is used for hit Country code api.
    private void getCountryCodeApi() {
        if (baseActivity.isNetworkAvailable()) {
            syncManager.getFromServer("api/country/index", null, this);
            baseActivity.startProgressDialog();
        }

    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);

        if (controller.equals("country") && action.equals("index")) {
            if (status) {
                countryCodeDatas.clear();
                try {

                    // Entries are appended one by one. A JSONException stops the loop, skips the
                    // "+55" search and is silently ignored, leaving a partial list.
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jObject = jsonArray.getJSONObject(i);
                        CountryCodeData countryCodeData = new CountryCodeData(Parcel.obtain());
                        countryCodeData.id = jObject.getInt("id");
                        countryCodeData.code = jObject.getString("code");
                        countryCodeData.name = jObject.getString("name");
                        countryCodeDatas.add(countryCodeData);
                    }
                    if (countryCodeDatas.size() > 0) {
                        for (int i = 0; i < countryCodeDatas.size(); i++) {
                            // There is no break, so if several entries have code "+55" the last
                            // one wins.
                            if (countryCodeDatas.get(i).code.equalsIgnoreCase("+55")) {
                                countryCodeId = countryCodeDatas.get(i).id;
                            }
                        }

                    }

                } catch (JSONException e) {
                }
            } else {
                countryCodeDatas.clear();
            }


        } else if (controller.equals("ride") && action.equals("confirm-rider")){
            if (status){
                if (jsonObject.has("detail")){
                    // The id is read with optString, so a missing id becomes an empty string
                    // passed to openRideApi; without a detail key nothing further happens.
                    String id = jsonObject.optJSONObject("detail").optString("id");
                    openRideApi(id);
                }
            }else {
                // optString returns an empty string when "error" is absent, so the toast may be
                // blank.
                baseActivity.showToast(""+jsonObject.optString("error"));
            }
        }else if (controller.equals("ride") && action.equals("open-ride")){
            if (status){
                try {
                    if (jsonObject.has("detail")) {
                        // The journey is stored before navigating home. The catch covers both JSON
                        // errors and a failed MainActivity cast.
                        appData.journeyData = baseActivity.getJourneyData(jsonObject.getJSONObject("detail"));
                        ((MainActivity)baseActivity).goToHomeFragment();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                baseActivity.showToast(""+jsonObject.optString("error"));
            }
        }
    }
}
