/*
 * Loads states with their cities from the server, splits them into two grouped lists, shows one
 * list at a time in an expandable list, and forwards the single checked city. onCreate builds the
 * views and starts the location request. onSyncSuccess fills activeDatas and preDatas and opens
 * the first tab. tabSelection points stateDatas at one of those lists and rebuilds the adapter,
 * and the continue button scans stateDatas for the checked city. stateDatas is the field that the
 * adapter, the tab switch and the validation all share, so a selection only ever counts within the
 * tab being shown.
 */
package com.priroza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.priroza.R;
import com.priroza.adapter.SelectCityAdapter;
import com.priroza.data.RegisterCityData;
import com.priroza.data.RegisterStateData;
import com.priroza.data.UserProfileData;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen where a registering driver picks one city, grouped by state, from either the
 * "active_cities" list or the "draft_cities" list, then hands the choice to NewRegisterActivity,
 * or, for a driver already stored (logged in after the wizard), sends it to the server.
 */
public class RegisterCityActivity extends BaseActivity {

    /**
     * Groups parsed from each state's active_cities array, appended to on each successful
     * locations reply.
     */
    private ArrayList<RegisterStateData> activeDatas = new ArrayList<>();
    /**
     * Groups parsed from draft_cities. A state holding both arrays appears once here and once in
     * activeDatas, as two separate objects with the same id and name.
     */
    private ArrayList<RegisterStateData> preDatas = new ArrayList<>();
    /**
     * Starts as its own empty list, but after the first tabSelection it is the same object as
     * activeDatas or preDatas, so clearing or editing it changes that tab's list.
     */
    private ArrayList<RegisterStateData> stateDatas = new ArrayList<>();
    private SelectCityAdapter selectCityAdapter;

    private ImageView backIV;
    private CustomTextView activeTabCTV, preTabCTV;
    private ExpandableListView cityLV;
    private Button continueBT;

    /**
     * Tab codes passed to tabSelection. Any other value leaves the tab colours and stateDatas as
     * they were.
     */
    private int TAB_ACTIVE = 1, TAB_PRE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_select_city);
        init();
        // The request is sent as soon as the views exist. The list stays empty until onSyncSuccess
        // handles the country/locations reply.
        getStateCityDataApi();
    }

    private void getStateCityDataApi()
    {
        // Without a network nothing is sent and no progress dialog appears, so the list simply
        // stays empty.
        if (isNetworkAvailable()) {
            syncManager.getFromServer("api/country/locations", null, this);
            startProgressDialog();
        }
    }

    private void init()
    {
        backIV = (ImageView) findViewById(R.id.backIV);
        activeTabCTV = (CustomTextView) findViewById(R.id.activeTabCTV);
        preTabCTV = (CustomTextView) findViewById(R.id.preTabCTV);
        cityLV =  (ExpandableListView) findViewById(R.id.cityLV);
        continueBT = (Button) findViewById(R.id.continueBT);

        // The back arrow and the system back key both return to RegisterWelcomeActivity and close
        // this screen, dropping any selection.
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterCityActivity.this , RegisterWelcomeActivity.class);
                startActivity(intent);
                finish();
            }
        });

        activeTabCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabSelection(TAB_ACTIVE);
            }
        });

        preTabCTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabSelection(TAB_PRE);
            }
        });

        continueBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                isCitySelectedValidation();
            }
        });
    }

    /**
     * Walks every city of every state in the shown list. If several are flagged, the last one in
     * state-then-city order wins; for example, cities flagged in state 0 and in state 2 yield
     * state 2's names.
     */
    private void isCitySelectedValidation()
    {
        String stateName = "", cityName="";
        for (int i=0; i< stateDatas.size(); i++) {
            for (int j = 0; j < stateDatas.get(i).cityDatas.size(); j++) {
                if (stateDatas.get(i).cityDatas.get(j).isSelected) {

                    stateName = stateDatas.get(i).name;
                    cityName  = stateDatas.get(i).cityDatas.get(j).name;
                }
            }
        }

        // Empty names mean nothing was flagged, or the flagged entry had an empty name. A stored
        // profile routes the choice to the server update; otherwise the names go to
        // NewRegisterActivity as the StateName and CityName extras.
        if (stateName.isEmpty() || cityName.isEmpty()) {
            showToast(getString(R.string.please_select_city));
        }else if (getUserProfileDataFromPrefStore() != null) {
            selectCityApi(stateName, cityName);
        }else {

            Intent intent = new Intent(this , NewRegisterActivity.class);
            intent.putExtra("StateName" , stateName);
            intent.putExtra("CityName" , cityName);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Re-reads the stored profile to get the driver id for the URL. Without a network nothing is
     * sent and no message is shown.
     */
    private void selectCityApi(String stateName , String cityName) {


        UserProfileData userProfileData = getUserProfileDataFromPrefStore();
        if (userProfileData != null) {
            if (isNetworkAvailable()) {
                RequestParams params = new RequestParams();
                params.put("User[state]", stateName);
                params.put("User[city]", "" + cityName);
                // No progress dialog is started for this call. The reply arrives in onSyncSuccess
                // under driver/update-location.
                syncManager.sendToServer("api/driver/update-location?id=" + userProfileData.id, params, this);
            }
        } else {
            showToast(getString(R.string.error));
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject result)
    {
        // Replies are told apart by controller and action, both compared with case ignored.
        super.onSyncSuccess(controller, action, status, result);
        if (controller.equalsIgnoreCase("country") && action.equalsIgnoreCase("locations")) {
            if (status) {
                // stateDatas may already be an alias of activeDatas or preDatas here, so this
                // clears that list rather than a separate one.
                stateDatas.clear();
                try
                {
                    // A reply without a list key leaves both lists as they are and opens no tab.
                    if (result.has("list"))
                    {
                        JSONArray stateJsonArray = result.getJSONArray("list");
                        for (int i=0; i<stateJsonArray.length(); i++)
                        {
                            JSONObject stateObject = stateJsonArray.getJSONObject(i);
                            // Each state object is checked for both keys independently. A state
                            // with neither key is skipped, and one with both produces an entry in
                            // each list.
                            if (stateObject.has("active_cities")) {
                                RegisterStateData stateData = new RegisterStateData(Parcel.obtain());
                                stateData.id = stateObject.getInt("id");
                                stateData.name = stateObject.getString("name");

                                JSONArray cityJsonArray = stateObject.getJSONArray("active_cities");
                                for (int j = 0; j < cityJsonArray.length(); j++)
                                {
                                    JSONObject cityObject = cityJsonArray.getJSONObject(j);
                                    RegisterCityData cityData = new RegisterCityData(Parcel.obtain());
                                    cityData.id = cityObject.getInt("id");
                                    cityData.name = cityObject.getString("name");

                                    stateData.cityDatas.add(cityData);
                                }
                                activeDatas.add(stateData);
                            }

                            if (stateObject.has("draft_cities"))
                            {
                                RegisterStateData stateData = new RegisterStateData(Parcel.obtain());
                                stateData.id = stateObject.getInt("id");
                                stateData.name = stateObject.getString("name");

                                JSONArray cityJsonArray = stateObject.getJSONArray("draft_cities");
                                for (int j=0; j<cityJsonArray.length(); j++)
                                {
                                    JSONObject cityObject = cityJsonArray.getJSONObject(j);
                                    RegisterCityData cityData = new RegisterCityData(Parcel.obtain());
                                    cityData.id = cityObject.getInt("id");
                                    cityData.name = cityObject.getString("name");

                                    stateData.cityDatas.add(cityData);
                                }
                                preDatas.add(stateData);
                            }
                        }
                        // Opening the active tab here resets selections and binds the new data. If
                        // parsing throws before this point, the call is skipped and whatever was
                        // already appended stays in the lists.
                        tabSelection(TAB_ACTIVE);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else {
                stateDatas.clear();
            }
        }
        else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("update-location")) {
            // On success the driver goes to LoginSignUpActivity, and finishAffinity closes this
            // activity along with those below it in the task that share its affinity.
            if (status){
                Intent intent = new Intent(RegisterCityActivity.this , LoginSignUpActivity.class);
                startActivity(intent);
                finishAffinity();
            }else {
                // A failed update without an error key shows nothing.
                if (result.has("error")) {
                    showToast(result.optString("error"));
                }
            }

        }
    }

    /**
     * Restyles the two tab labels, points stateDatas at the chosen list, clears every isSelected
     * flag in it and binds a new adapter. Switching tabs therefore always starts with no city
     * chosen.
     */
    private void tabSelection(int value)
    {
        if (value == TAB_ACTIVE) {
            activeTabCTV.setBackgroundResource(R.color.dark_actionbar);
            activeTabCTV.setTextColor(ContextCompat.getColor(this, R.color.white));
            preTabCTV.setBackgroundResource(R.color.white);
            preTabCTV.setTextColor(ContextCompat.getColor(this, R.color.dark_actionbar));

            stateDatas = activeDatas;
        }else if (value == TAB_PRE) {
            preTabCTV.setBackgroundResource(R.color.dark_actionbar);
            preTabCTV.setTextColor(ContextCompat.getColor(this, R.color.white));
            activeTabCTV.setBackgroundResource(R.color.white);
            activeTabCTV.setTextColor(ContextCompat.getColor(this, R.color.dark_actionbar));

            stateDatas = preDatas;
        }

        // Clearing the flags on the list now shown means that returning to a tab never keeps a
        // city checked there earlier.
        for (int i = 0; i< stateDatas.size(); i++) {
            for (int j = 0; j< stateDatas.get(i).cityDatas.size() ;j++) {
                stateDatas.get(i).cityDatas.get(j).isSelected = false;
            }
        }
        // A fresh adapter is built on each call, so the list view always reflects the list that
        // stateDatas now names.
        selectCityAdapter = new SelectCityAdapter(RegisterCityActivity.this, stateDatas);
        cityLV.setAdapter(selectCityAdapter);
    }

    @Override
    public void onBackPressed() {

        // Opens the welcome screen and finishes this one before the default back handling runs.
        Intent intent = new Intent(this , RegisterWelcomeActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }
}
