/*
 * Shows a driver's favourite riders in three lists (last rider, online, offline) and lets the
 * driver add a rider by phone number, clear chats with the listed riders, and open a ride for one
 * chosen rider. On creation the fragment requests the country list. Each successful country
 * response then triggers the favourites request, so country ids in rider data can be turned into
 * dialling codes. Every server reply comes back through onSyncSuccess, which dispatches on
 * controller and action. The parsed lists are shared state: riderList feeds clear-chat,
 * openRideDatas feeds the open-ride picker, and countryCodeDatas feeds both code lookup and the
 * country picker.
 */
package com.priroza.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.MainActivity;
import com.priroza.adapter.CountryCodeAdapter;
import com.priroza.adapter.LastFavRiderAdapter;
import com.priroza.adapter.OfflineFavRiderAdapter;
import com.priroza.adapter.OnlineFavRiderAdapter;
import com.priroza.adapter.OpenRideRiderListAdapter;
import com.priroza.data.BlockedUserData;
import com.priroza.data.CountryCodeData;
import com.priroza.data.RiderFavData;
import com.priroza.utils.NestedListView;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesRiderFragment extends BaseFragment {

    private ImageView backIV, clearChatIV, openRideIV;
    private View view;
    private NestedListView lastRideLV, rideOnlineLV, rideOfflineLV;
    private LastFavRiderAdapter lastFavRiderAdapter;
    private OnlineFavRiderAdapter onlineFavRiderAdapter;
    private OfflineFavRiderAdapter offlineFavRiderAdapter;
    /**
     * Each of these lists is refilled from scratch on every favourites response, so repeated
     * fetches replace entries instead of appending duplicates.
     */
    private ArrayList<RiderFavData> lastRiderDatas = new ArrayList<>();
    private ArrayList<RiderFavData> onlineRiderDatas = new ArrayList<>();
    private ArrayList<RiderFavData> offlineRiderDatas = new ArrayList<>();
    /**
     * Holds the online and offline riders, but not the last rider. It is the source for the
     * open-ride picker, and the openRideIV button refuses to open the picker while it is empty.
     */
    private ArrayList<RiderFavData> openRideDatas = new ArrayList<>();
    private ArrayList<CountryCodeData> countryCodeDatas = new ArrayList<>();
    /**
     * Rider ids as strings from all three sections. It is joined into the clear-chat request, and
     * clearChatIV refuses to act while it is empty.
     */
    private ArrayList<String> riderList = new ArrayList<>();
    private AlertDialog addRiderPhoneDialog, countryCodeDialog, openRideDialog;
    private LinearLayout confirmLL, errorLL, riderLL;
    private TextView countryCodeTV;
    private EditText driverIdET, areaCodeET;
    /**
     * cancelBT and confirmBT are reassigned by both the clear-chat dialog and the add-rider
     * dialog, so they refer to whichever of those dialogs was built last.
     */
    private Button cancelBT, cancelsBT, confirmBT, addRiderBT;
    /**
     * Server id of the country chosen in the picker. It stays 0 until a country is tapped, and
     * addRiderValidation treats 0 as "not selected".
     */
    private int countryCodeId;
    private CountryCodeAdapter countryCodeAdapter;
    private Dialog clearChatDialog;
    /**
     * Rider id used by openRide. In this file it is only initialised and read; the OK handler
     * treats 0 as no rider chosen.
     */
    public int riderIdForOpenRide = 0;
    /**
     * Filled before any rider is parsed, so that isBlockedUser can mark riders in the same
     * response.
     */
    ArrayList<BlockedUserData> blockedUserDatas = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_fav_rider, container, false);
        init();
        // getCountryCode and getCountryCodeApi both request the same country endpoint, and only
        // the second shows a progress dialog. Each successful reply calls getFavRiderList, so
        // favourites can be fetched twice; the clears in onSyncSuccess keep the lists from
        // doubling.
        getCountryCode();
        getCountryCodeApi();
        return view;
    }

    /**
     * The reply is handled in the "driver"/"favourites" branch of onSyncSuccess. When there is no
     * network, nothing is sent and no message is shown.
     */
    public void getFavRiderList() {
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.getFromServer("api/driver/favourites", null, this);
            baseActivity.startProgressDialog();
        }
    }

    /**
     * Only looks up the views and attaches this fragment as the click listener. The lists get
     * their adapters later, when favourites arrive.
     */
    private void init() {
        openRideIV = (ImageView) view.findViewById(R.id.openRideIV);
        errorLL = (LinearLayout) view.findViewById(R.id.errorLL);
        riderLL = (LinearLayout) view.findViewById(R.id.riderLL);
        backIV = (ImageView) view.findViewById(R.id.backIV);
        clearChatIV = (ImageView) view.findViewById(R.id.clearChatIV);
        lastRideLV = (NestedListView) view.findViewById(R.id.lastRideLV);
        rideOnlineLV = (NestedListView) view.findViewById(R.id.rideOnlineLV);
        rideOfflineLV = (NestedListView) view.findViewById(R.id.rideOfflineLV);
        addRiderBT = (Button) view.findViewById(R.id.addRiderBT);
        addRiderBT.setOnClickListener(this);
        backIV.setOnClickListener(this);
        openRideIV.setOnClickListener(this);
        clearChatIV.setOnClickListener(this);
    }

    /**
     * Dispatches the four header and footer controls. The two list-dependent actions are guarded
     * by the size of the lists that onSyncSuccess fills, so they do nothing useful before
     * favourites have loaded.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backIV:
                baseActivity.onBackPressed();
                break;
            case R.id.addRiderBT:
                addRiderToFavouriteDialog();
                break;
            case R.id.clearChatIV:
                if (riderList.size() > 0) {
                    deleteChatDialog();
                } else {
                    baseActivity.showToast(baseActivity.getString(R.string.no_rider_in_cchat_list));
                }
                break;
            case R.id.openRideIV:
                if (openRideDatas.size() > 0) {
                    showOpenRideDialog();
                } else {
                    baseActivity.showToast(baseActivity.getString(R.string.no_rider_in_cchat_list));
                }
                break;
        }
    }


    private void getCountryCode() {
        syncManager.getFromServer("api/country/index", null, this);
    }

    /**
     * Builds a confirmation dialog each time it is called. Confirming clears the local chat table
     * and then asks the server to clear chats with every rider in riderList.
     */
    private void deleteChatDialog() {
        clearChatDialog = new Dialog(baseActivity);
        clearChatDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_clear_chat, null);
        clearChatDialog.setContentView(view);
        // Copies the dialog window's current attributes and then overrides width, height and
        // gravity. This makes the dialog span the screen width while keeping its content height.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.copyFrom(clearChatDialog.getWindow().getAttributes());
        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lpWindow.gravity = Gravity.CENTER;
        clearChatDialog.getWindow().setAttributes(lpWindow);
        cancelBT = view.findViewById(R.id.cancelBT);
        confirmBT = view.findViewById(R.id.confirmBT);
        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearChatDialog.dismiss();
            }
        });

        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearChatDialog.dismiss();
                // The local table is cleared before chatDelete runs. This happens even when
                // chatDelete then finds no network and sends nothing.
                baseActivity.chatMessageTable.clear();
                chatDelete();
            }
        });
        clearChatDialog.show();
    }

    /**
     * Sends every favourite rider id in a single request, and the reply is handled in the
     * "message"/"clear-chat" branch.
     */
    private void chatDelete() {
        if (baseActivity.isNetworkAvailable()) {
            // ArrayList.toString gives "[12, 34]". Removing the brackets and spaces turns it into
            // "12,34", so the query becomes id=12,34.
            String ids = riderList.toString()
                    .replace("[", "")
                    .replace("]", "")
                    .replace(" ", "");
            String api = "api/message/clear-chat?id=" + ids;
            syncManager.sendToServer(api, null, this);
        }
    }

    /**
     * Lists the online and offline riders in a new dialog each time. The adapter is given this
     * fragment, and OK proceeds only once riderIdForOpenRide is non-zero.
     */
    private void showOpenRideDialog() {
        openRideDialog = new AlertDialog.Builder(baseActivity).create();
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_open_ride_list, null);
        openRideDialog.setView(view);
        ListView riderLV = (ListView) view.findViewById(R.id.riderLV);
        OpenRideRiderListAdapter openRideRiderListAdapter = new OpenRideRiderListAdapter(baseActivity, openRideDatas, this);
        riderLV.setAdapter(openRideRiderListAdapter);
        Button okBT = (Button) view.findViewById(R.id.okBT);
        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (riderIdForOpenRide != 0) {
                    openRideDialog.dismiss();
                    openRide();
                } else {
                    baseActivity.showToast(baseActivity.getString(R.string.please_select_the_at_least_one_rider));
                }
            }
        });
        openRideDialog.show();
    }

    /**
     * Requests a ride for riderIdForOpenRide with type=1, sending the driver's current address as
     * the pickup location. The reply is handled in the "ride"/"open-ride" branch.
     */
    private void openRide() {
        if (baseActivity.isNetworkAvailable()) {
            // The cast means the hosting activity must be MainActivity. A null address ends the
            // attempt with a toast and no request.
            Address address = ((MainActivity) baseActivity).getCurrentLocation();
            String api = "api/ride/open-ride?rider_id=" + riderIdForOpenRide + "&type=1";
            RequestParams requestParams = new RequestParams();
            if (address != null) {
                int maxAddressLineIndex = address.getMaxAddressLineIndex();
                String location = "";
                for (int i = 0; i <= maxAddressLineIndex; i++) {
                    location = location + address.getAddressLine(i) + "\n";
                }
                // Coordinates are sent as decimal strings. The same joined address text is sent
                // for the location, city and district fields.
                requestParams.put("Ride[location_lat]", "" + address.getLatitude());
                requestParams.put("Ride[location_longt]", "" + address.getLongitude());
                requestParams.put("Ride[location_city]", location);
                requestParams.put("Ride[location]", location);
                requestParams.put("Ride[location_district]", location);
                syncManager.sendToServer(api, requestParams, this);
            } else {
                baseActivity.showToast("location not found try again later !!" );
            }
        }
    }

    /**
     * Runs for every completed request that this fragment started. It checks the base class first
     * and then handles only the controller/action pairs listed below; other pairs are ignored
     * here.
     */
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        if (controller.equals("driver") && action.equals("favourites")) {
            if (status) {
                // A true status swaps the error layout for the rider layout before parsing. A
                // false status (see the else branch) does the reverse.
                errorLL.setVisibility(View.GONE);
                riderLL.setVisibility(View.VISIBLE);
                try {
                    // Every list is emptied before parsing. If a JSONException is thrown mid-way,
                    // the sections already parsed keep their adapters and the later sections stay
                    // empty.
                    blockedUserDatas.clear();
                    openRideDatas.clear();
                    lastRiderDatas.clear();
                    offlineRiderDatas.clear();
                    onlineRiderDatas.clear();
                    riderList.clear();

                    // Blocked users must be parsed before any rider, because isBlockedUser reads
                    // blockedUserDatas to set each rider's isBlock flag.
                    if (jsonObject.has("blocked_users")) {
                        JSONArray blockedUserArray = jsonObject.getJSONArray("blocked_users");
                        for (int i = 0; i < blockedUserArray.length(); i++) {
                            BlockedUserData blockedUserData = new BlockedUserData();
                            JSONObject object = blockedUserArray.getJSONObject(i);
                            blockedUserData.id = object.getString("user_id");
                            blockedUserDatas.add(blockedUserData);
                        }
                    }

                    // The last rider is a single object. It is added to riderList for clear-chat
                    // but not to openRideDatas, so it is not offered in the open-ride picker.
                    if (jsonObject.has("last_rider")) {
                        JSONObject lastRider = jsonObject.getJSONObject("last_rider");
                        RiderFavData riderFavData = new RiderFavData(Parcel.obtain());
                        riderFavData.id = lastRider.getString("id");
                        if (!isBlockedUser(riderFavData.id)) {
                            riderFavData.isBlock = false;
                        } else {
                            riderFavData.isBlock = true;
                        }
                        riderFavData.image_file = lastRider.getString("image_file");
                        riderFavData.full_name = lastRider.getString("full_name");
                        riderFavData.contact_no = lastRider.getString("contact_no");
                        if (lastRider.has("recent_places")) {
                            JSONArray recentPlaces = lastRider.getJSONArray("recent_places");
                            for (int j = 0; j < recentPlaces.length(); j++) {
                                riderFavData.addres = recentPlaces.getString(0);
                            }
                        }
                        // country_id is compared as text against each country's integer id
                        // rendered as a string. The last match wins, and no match (or an empty
                        // country list) leaves countryCode unset.
                        String countryId = lastRider.getString("country_id");
                        for (int i = 0; i < countryCodeDatas.size(); i++) {
                            if (countryId.equalsIgnoreCase("" + countryCodeDatas.get(i).id)) {
                                riderFavData.countryCode = countryCodeDatas.get(i).code;
                            }
                        }
                        lastRiderDatas.add(riderFavData);
                        riderList.add("" + riderFavData.id);
                        // A new adapter is created on every response instead of updating an
                        // existing one, so the list view always shows the freshly built data.
                        lastFavRiderAdapter = new LastFavRiderAdapter(baseActivity, lastRiderDatas, this);
                        lastRideLV.setAdapter(lastFavRiderAdapter);
                    }

                    // Online riders go into three lists: their own section, the open-ride
                    // candidates and the clear-chat ids. The same RiderFavData object is shared by
                    // the first two.
                    if (jsonObject.has("online_riders")) {
                        JSONArray onlineRidersArray = jsonObject.getJSONArray("online_riders");
                        for (int i = 0; i < onlineRidersArray.length(); i++) {
                            JSONObject onlineRider = onlineRidersArray.getJSONObject(i);
                            RiderFavData riderFavData = new RiderFavData(Parcel.obtain());
                            riderFavData.id = onlineRider.getString("id");
                            if (!isBlockedUser(riderFavData.id)) {
                                riderFavData.isBlock = false;
                            } else {
                                riderFavData.isBlock = true;
                            }
                            riderFavData.full_name = onlineRider.getString("full_name");
                            riderFavData.contact_no = onlineRider.getString("contact_no");
                            riderFavData.image_file = onlineRider.getString("image_file");
                            String countryId = onlineRider.getString("country_id");
                            for (int j = 0; j < countryCodeDatas.size(); j++) {
                                if (countryId.equalsIgnoreCase("" + countryCodeDatas.get(j).id)) {
                                    riderFavData.countryCode = countryCodeDatas.get(j).code;
                                }
                            }
                            onlineRiderDatas.add(riderFavData);
                            openRideDatas.add(riderFavData);
                            riderList.add("" + riderFavData.id);
                        }
                        // The adapter is attached only when the key is present. Without the key,
                        // the view keeps whatever adapter it had before, even though the backing
                        // list was cleared.
                        onlineFavRiderAdapter = new OnlineFavRiderAdapter(baseActivity, onlineRiderDatas);
                        rideOnlineLV.setAdapter(onlineFavRiderAdapter);
                    }

                    if (jsonObject.has("offline_riders")) {
                        JSONArray offlineRiderArray = jsonObject.getJSONArray("offline_riders");
                        for (int i = 0; i < offlineRiderArray.length(); i++) {
                            JSONObject offlineRider = offlineRiderArray.getJSONObject(i);
                            RiderFavData riderFavData = new RiderFavData(Parcel.obtain());
                            riderFavData.id = offlineRider.getString("id");
                            if (!isBlockedUser(riderFavData.id)) {
                                riderFavData.isBlock = false;
                            } else {
                                riderFavData.isBlock = true;
                            }
                            riderFavData.full_name = offlineRider.getString("full_name");
                            riderFavData.contact_no = offlineRider.getString("contact_no");
                            riderFavData.image_file = offlineRider.getString("image_file");
                            String countryId = offlineRider.getString("country_id");
                            for (int j = 0; j < countryCodeDatas.size(); j++) {
                                if (countryId.equalsIgnoreCase("" + countryCodeDatas.get(j).id)) {
                                    riderFavData.countryCode = countryCodeDatas.get(j).code;
                                }
                            }
                            offlineRiderDatas.add(riderFavData);
                            openRideDatas.add(riderFavData);
                            riderList.add("" + riderFavData.id);
                        }
                        offlineFavRiderAdapter = new OfflineFavRiderAdapter(baseActivity, offlineRiderDatas);
                        rideOfflineLV.setAdapter(offlineFavRiderAdapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A false status hides the rider lists and shows the error layout instead.
                errorLL.setVisibility(View.VISIBLE);
                riderLL.setVisibility(View.GONE);
            }
        } else if (controller.equals("driver") && action.equals("add-favourite-rider")) {
            if (status) {
                baseActivity.showToast(baseActivity.getString(R.string.rider_added_to_favourite_list_successfully));
                addRiderPhoneDialog.dismiss();
                getFavRiderList();
            } else {
                baseActivity.showToast(baseActivity.getString(R.string.this_contact_not_registered_with_us));
            }
        } else if (controller.equals("ride") && action.equals("open-ride")) {
            if (status) {
                try {
                    if (jsonObject.has("detail")) {
                        appData.journeyData = baseActivity.getJourneyData(jsonObject.getJSONObject("detail"));
                        ((MainActivity) baseActivity).goToHomeFragment();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                baseActivity.showToast("" + jsonObject.optString("error"));
            }
        } else if (controller.equals("message") && action.equals("clear-chat")) {
            if (status) {
                baseActivity.showToast("" + jsonObject.optString("message"));
            } else {
                baseActivity.showToast("" + jsonObject.optString("error"));
            }
        } else if (controller.equals("country") && action.equals("index")) {
            if (status) {
                countryCodeDatas.clear();
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject countryObject = jsonArray.getJSONObject(i);
                        CountryCodeData countryCodeData = new CountryCodeData(Parcel.obtain());
                        countryCodeData.id = countryObject.getInt("id");
                        countryCodeData.code = countryObject.getString("code");
                        countryCodeData.name = countryObject.getString("name");

                        countryCodeDatas.add(countryCodeData);

                    }
                    // Chains the favourites request after the country list is ready. If parsing
                    // throws first, favourites are not requested from this path.
                    getFavRiderList();
                } catch (JSONException e) {
                }
            } else {
                countryCodeDatas.clear();
            }
        }
    }

    /**
     * Linear scan over the blocked ids using exact string equality, so "7" and "07" count as
     * different users. Entries with a null id are skipped.
     */
    private boolean isBlockedUser(String userID) {
        for (int i = 0; i < blockedUserDatas.size(); i++) {
            if (blockedUserDatas.get(i).id != null) {
                if (blockedUserDatas.get(i).id.equals(userID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new add-rider dialog on every call and rebinds the shared input fields to it.
     * Confirm runs addRiderValidation, and the server reply closes the dialog on success.
     */
    public void addRiderToFavouriteDialog() {
        addRiderPhoneDialog = new AlertDialog.Builder(baseActivity).create();
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_add_a_rider_to_favouite, null);
        addRiderPhoneDialog.setView(view);
        confirmLL = view.findViewById(R.id.confirmLL);
        driverIdET = view.findViewById(R.id.driverIdET);
        countryCodeTV = view.findViewById(R.id.countryCodeTV);
        areaCodeET = view.findViewById(R.id.areaCodeET);
        cancelBT = view.findViewById(R.id.cancelBT);
        cancelsBT = view.findViewById(R.id.cancelsBT);
        confirmBT = view.findViewById(R.id.confirmBT);


        // These baseActivity helpers are applied to the two inputs and the country code label
        // before any listeners are attached.
        baseActivity.normalHintBoldText(driverIdET);
        baseActivity.normalHintBoldText(areaCodeET);
        baseActivity.normalHintBoldTextView(countryCodeTV);

        countryCodeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.hideKeyBoard(driverIdET);
                baseActivity.hideKeyBoard(areaCodeET);
                showCountryCode();
            }
        });

        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRiderPhoneDialog.dismiss();
            }
        });

        cancelsBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRiderPhoneDialog.dismiss();
            }
        });

        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRiderValidation();
            }
        });

        driverIdET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // While the phone field is empty, only the single cancel button shows. Typing any
                // character swaps it for the confirm row, which holds confirm and a second cancel
                // button.
                if (driverIdET.getText().length() > 0) {
                    confirmLL.setVisibility(View.VISIBLE);
                    cancelBT.setVisibility(View.GONE);
                } else {
                    confirmLL.setVisibility(View.GONE);
                    cancelBT.setVisibility(View.VISIBLE);
                }
            }
        });

        // The keyboard is hidden on every dismissal path: either cancel button, a successful add,
        // or dismissal by the system.
        addRiderPhoneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BaseActivity.hideSoftKeyboard(baseActivity);
            }
        });

        addRiderPhoneDialog.show();
    }

    /**
     * Picker backed by countryCodeDatas. If the country request failed or has not returned, the
     * list is empty and no country can be chosen, so addRiderValidation keeps rejecting the form.
     */
    private void showCountryCode() {
        countryCodeDialog = new AlertDialog.Builder(baseActivity).create();
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_select_country, null);
        countryCodeDialog.setView(view);
        ListView countryCodeLV = (ListView) view.findViewById(R.id.countryCodeLV);
        countryCodeAdapter = new CountryCodeAdapter(baseActivity, countryCodeDatas);
        countryCodeLV.setAdapter(countryCodeAdapter);
        countryCodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the country's id for the request and shows its trimmed code in the label.
                CountryCodeData countryCodeData = (CountryCodeData) parent.getItemAtPosition(position);
                countryCodeId = countryCodeData.id;
                countryCodeTV.setText(countryCodeData.code.trim());
                countryCodeDialog.dismiss();
            }
        });

        Button cancelBT = (Button) view.findViewById(R.id.cancelBT);
        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryCodeDialog.dismiss();
            }
        });
        countryCodeDialog.show();
    }

    /**
     * Same request as getCountryCode but only when the network is available, and with a progress
     * dialog.
     */
    private void getCountryCodeApi() {
        if (baseActivity.isNetworkAvailable()) {
            syncManager.getFromServer("api/country/index", null, this);
            baseActivity.startProgressDialog();
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: country, area code
     * present, area code valid, then phone present.
     */
    private void addRiderValidation() {
        if (countryCodeId == 0) {
            baseActivity.showToast(getString(R.string.please_select_country_code));
        } else if (areaCodeET.getText().toString().trim().isEmpty()) {
            baseActivity.showToast(getString(R.string.please_enter_area_code));
        } else if (!baseActivity.isValidNumber(areaCodeET.getText().toString())) {
            baseActivity.showToast(getString(R.string.please_enter_valid_area_code));
        } else if (driverIdET.getText().toString().trim().isEmpty()) {
            baseActivity.showToast(getString(R.string.enter_phone_number));
        } else {
            RequestParams params = new RequestParams();
            params.put("User[country]", countryCodeId);
            // The area code and phone are sent as one concatenated string with no separator. For
            // example, "20" and "5551234" give "205551234". The country goes in a separate field
            // as its id.
            params.put("User[contact_no]", areaCodeET.getText().toString() + driverIdET.getText().toString());
            baseActivity.syncManager.sendToServer("api/driver/add-favourite-rider", params, this);
            baseActivity.startProgressDialog();
        }

    }
}
