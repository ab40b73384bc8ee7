/*
 * Drives a driver-side ride screen that shows the current journey's passenger on a map along with
 * name, location and photo, and offers call, chat, panic, arrival, cancellation and external
 * navigation actions. Some buttons act locally: the dialer, the navigation intents, and toggling
 * the cancel confirmation panels. Others send a request through syncManager, and every reply comes
 * back into onSyncSuccess, which routes on controller and action. The justification-type and
 * country replies fill cancelTypeDatas and countryCodeDatas, and only then open the cancel-type
 * dialog or the chat screen, so those screens wait for their request to finish. All passenger
 * details are read from appData.journeyData.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.adapter.CancelRideTypeAdapter;
import com.priroza.data.CancelTypeData;
import com.priroza.data.CountryCodeData;
import com.priroza.data.OperatorSelectionData;
import com.priroza.utils.CustomBoldTextView;
import com.priroza.utils.NestedListView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;
import com.draroro.imageview.CircularImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SampleFragment extends BaseFragment {
    private View view;
    private SupportMapFragment map;
    private ImageView navIconIV, callIV, chatIV, btnPanicIV;
    private ImageButton drawerIconIB;
    /**
     * Shared by the panic dialog and the cancel-type dialog, and holds whichever was created last.
     * The justification reply checks it so that a second dialog is not stacked over one that is
     * still showing.
     */
    public Dialog dialog;
    private CircularImageView profileCIV;
    private Button confirmBT, cancelBT;
    private CustomBoldTextView passengerNameCBTV;
    private LinearLayout cancelRideLL, confirmArrivalLL, confirm_layout, yes_layout, noRide, yesCancelRide;
    private RelativeLayout navigation_layout, cancel_ride_layout;
    private TextView passengerLocationTV;
    private GoogleMap googleMap;
    /**
     * Filled by the country list reply and read by goToChat to turn the journey's country id into
     * a country code. It is cleared before each refill.
     */
    private ArrayList<CountryCodeData> countryCodeDatas = new ArrayList<CountryCodeData>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier call may still sit in its old container, so it is detached
        // before a new layout is inflated and assigned.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            // attachToRoot is false because the fragment manager attaches the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.fragment_sample, container, false);
        } catch (InflateException e) {
        }
        // Both steps need the newly inflated layout: initMap looks up the map fragment by id
        // through the child fragment manager, and initUI binds views from this layout.
        initMap();
        initUI();
        return view;
    }

    /**
     * The reply is handled in the country/index branch of onSyncSuccess, which rebuilds
     * countryCodeDatas and then calls goToChat.
     */
    private void getCountryCode() {
        syncManager.getFromServer("api/country/index", null, this);
    }

    /**
     * Binds the views, sets their click listeners and shows the passenger details
     */
    private void initUI() {
        navIconIV = (ImageView) view.findViewById(R.id.navIconIV);
        drawerIconIB = (ImageButton) view.findViewById(R.id.drawerIconIB);
        btnPanicIV = (ImageView) view.findViewById(R.id.btnPanicIV);
        passengerLocationTV = (TextView) view.findViewById(R.id.passengerLocationTV);
        profileCIV = (CircularImageView) view.findViewById(R.id.profileCIV);
        callIV = (ImageView) view.findViewById(R.id.callIV);
        chatIV = (ImageView) view.findViewById(R.id.chatIV);
        passengerNameCBTV = (CustomBoldTextView) view.findViewById(R.id.passengerNameCBTV);
        cancelRideLL = (LinearLayout) view.findViewById(R.id.cancelRideLL);
        confirmArrivalLL = (LinearLayout) view.findViewById(R.id.confirmArrivalLL);
        confirm_layout = (LinearLayout) view.findViewById(R.id.confirm_layout);
        yes_layout = (LinearLayout) view.findViewById(R.id.yes_layout);
        navigation_layout = (RelativeLayout) view.findViewById(R.id.navigation_layout);
        cancel_ride_layout = (RelativeLayout) view.findViewById(R.id.cancel_ride_layout);
        noRide = (LinearLayout) view.findViewById(R.id.noRide);
        yesCancelRide = (LinearLayout) view.findViewById(R.id.yesCancelRide);

        callIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialerIntent();
            }
        });
        // The chat icon does not open the chat directly. It first fetches the country list, and
        // the chat screen opens from that reply so the passenger's country code can be filled in.
        chatIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCountryCode();
            }
        });

        drawerIconIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).slideMenu.open(false, true);
            }
        });

        btnPanicIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanicDialog();
            }
        });
        // Swaps the four panels into the cancel-confirmation state and asks the server for
        // justification types. The reply then opens the cancel-type dialog.
        cancelRideLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm_layout.setVisibility(View.GONE);
                yes_layout.setVisibility(View.VISIBLE);
                cancel_ride_layout.setVisibility(View.VISIBLE);
                navigation_layout.setVisibility(View.GONE);
                getRideCancelJustification();
            }
        });
        // Reverses exactly the four visibility changes made by cancelRideLL, returning to the
        // arrival-confirmation state.
        noRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm_layout.setVisibility(View.VISIBLE);
                yes_layout.setVisibility(View.GONE);
                cancel_ride_layout.setVisibility(View.GONE);
                navigation_layout.setVisibility(View.VISIBLE);
            }
        });
        // Goes straight to the cancellation screen without the justification-type dialog. The
        // back-stack entry lets back return here.
        yesCancelRide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new CncelRideFragment();
                baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        });
        confirmArrivalLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmArrivalApi();
            }
        });
        // The stored MapSetting value picks the navigation app. When it is unset or "googleMap", a
        // maps web link opens with the driver's tracked position as start and the passenger's
        // location as destination. For "wazeMap", the waze scheme is used with only the
        // destination. Any other value does nothing.
        navIconIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == baseActivity.store.getString("MapSetting")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?" + "saddr=" + baseActivity.trackLat + "," + baseActivity.trackLong + "&daddr=" + appData.journeyData.current_loc_lat + "," + appData.journeyData.current_loc_longt));
                    startActivity(intent);
                } else if (baseActivity.store.getString("MapSetting").equals("googleMap")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?" + "saddr=" + baseActivity.trackLat + "," + baseActivity.trackLong + "&daddr=" + appData.journeyData.current_loc_lat + "," + appData.journeyData.current_loc_longt));
                    startActivity(intent);
                } else if (baseActivity.store.getString("MapSetting").equals("wazeMap")) {
                    String url = "waze://?ll=" + appData.journeyData.current_loc_lat + "," + appData.journeyData.current_loc_longt
                            + "&navigate=yes";
                    try {
                        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(wazeIntent);
                    } catch (ActivityNotFoundException ex) {
                        try {
                            Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                            startActivity(storeIntent);
                        } catch (Exception e) {
                            baseActivity.showToast("There are no service of waze map");
                        }
                    }
                }
            }
        });
        // Any exception while filling the passenger details is only printed, so the listeners set
        // above stay in place even if journey data is incomplete.
        try {
            passengerNameCBTV.setText(appData.journeyData.passenger_name);
            passengerLocationTV.setText(appData.journeyData.current_location);
            Picasso.with(baseActivity).load(appData.journeyData.passenger_image).into(profileCIV);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply is handled in the driver/justification-types branch of onSyncSuccess.
     */
    private void getRideCancelJustification() {
        baseActivity.syncManager.getFromServer("api/driver/justification-types", null, this);
    }

    /**
     * Packs the passenger's fields from the journey into an OperatorSelectionData and hands it to
     * ChatFragment as the "operatorData" argument. It is called only after the country list has
     * been loaded.
     */
    private void goToChat() {
        OperatorSelectionData operatorSelectionData = new OperatorSelectionData(Parcel.obtain());
        operatorSelectionData.id = appData.journeyData.create_user_id;
        operatorSelectionData.full_name = appData.journeyData.passenger_name;
        operatorSelectionData.username = appData.journeyData.passenger_name;
        operatorSelectionData.image_file = appData.journeyData.passenger_image;
        operatorSelectionData.mobile_no = appData.journeyData.passenger_contact;
        operatorSelectionData.address = appData.journeyData.current_location;
        // The journey's countryId is compared without regard to case against each entry's id
        // turned into a string, and the last match sets the country. For example, countryId "5"
        // matches the entry with id 5 and takes its code. With no match, country is left
        // unassigned.
        String countryCode = appData.journeyData.countryId;
        for (int j = 0; j < countryCodeDatas.size(); j++) {
            if (countryCode.equalsIgnoreCase(String.valueOf(countryCodeDatas.get(j).id))) {
                operatorSelectionData.country = countryCodeDatas.get(j).code;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("operatorData", operatorSelectionData);
        Fragment fragment = new ChatFragment();
        fragment.setArguments(bundle);
        baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();

    }

    /**
     * Confirming dismisses the dialog and then calls panicApi, while cancelling only dismisses.
     * The dialog is stored in the shared dialog field.
     */
    private void showPanicDialog() {
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflaterDialog = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflaterDialog.inflate(R.layout.dialog_confirm, null);
        dialog.setContentView(view);
        // Copies the window's current attributes first so that only width, height and gravity
        // change. The dialog then spans the full width, wraps its content height and is centred.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        confirmBT = (Button) view.findViewById(R.id.confirmBT);
        cancelBT = (Button) view.findViewById(R.id.cancelBT);
        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                panicApi();
            }
        });
        dialog.show();
    }
    /**
     * Rebuilt by the justification-types reply. The adapter created in showCancelTypeDialog is
     * given this same list.
     */
    ArrayList<CancelTypeData> cancelTypeDatas = new ArrayList<CancelTypeData>();

    /**
     * Shows the justification types in a dialog that cannot be dismissed by back or outside taps,
     * so only its two buttons close it.
     */
    public void showCancelTypeDialog() {
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflaterDialog = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflaterDialog.inflate(R.layout.dialog_cancel_ride_type, null);
        dialog.setContentView(view);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(lp);
        NestedListView cancelTypeLV;
        cancelTypeLV = (NestedListView) view.findViewById(R.id.cancelTypeLV);
        // A new adapter is built each time the dialog opens, over the list as it stands at that
        // moment.
        cancelAdapter = new CancelRideTypeAdapter(baseActivity, cancelTypeDatas);
        cancelTypeLV.setAdapter(cancelAdapter);
        Button confirmBT = (Button) view.findViewById(R.id.confirmBT);
        Button cancelBT = (Button) view.findViewById(R.id.cancelBT);
        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen type is read from baseActivity.cancelType rather than from this
                // fragment. While it is empty, a toast asks for a choice and the dialog stays
                // open.
                if (baseActivity.cancelType.isEmpty()) {
                    baseActivity.showToast(baseActivity.getString(R.string.please_select_Atleast_one_type));
                } else {
                    dialog.dismiss();
                    Fragment fragment = new CncelRideFragment();
                    baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Nothing is sent and nothing is shown when no network is available. Otherwise the progress
     * dialog runs until the driver/panic reply arrives.
     */
    private void panicApi() {
        if (baseActivity.isNetworkAvailable()) {
            syncManager.getFromServer("api/driver/panic", null, this);
            baseActivity.startProgressDialog();
        }
    }

    /**
     * Returns quietly without journey data. ACTION_DIAL only opens the dialer with the passenger's
     * number filled in; it does not place the call.
     */
    private void openDialerIntent() {
        if (appData == null || appData.journeyData == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + appData.journeyData.passenger_contact));
        startActivity(intent);
    }

    /**
     * The journey id travels in the query string and the params are empty. The reply is handled in
     * the ride/driver-arrival branch.
     */
    private void confirmArrivalApi() {
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            baseActivity.syncManager.sendToServer("api/ride/driver-arrival?id=" + appData.journeyData.id, params,
                    this);
            baseActivity.startProgressDialog();
        }
    }

    /**
     * Routes each server reply by controller and action. In the arrival, cancel and panic
     * branches, a failed status shows the reply's "error" text. The panic branch compares without
     * regard to case, while the others compare exactly.
     */
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        if (controller.equals("ride") && action.equals("driver-arrival")) {

            if (status) {
                try {
                    // When the reply carries "detail", the journey is replaced from it and the
                    // home fragment is shown. After that, whether or not "detail" was present, the
                    // container is replaced with HomePassengerInsideFragment.
                    if (jsonObject.has("detail")) {
                        appData.journeyData = baseActivity.getJourneyData(jsonObject.getJSONObject("detail"));
                        ((MainActivity) baseActivity).goToHomeFragment();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Fragment fragPass = new HomePassengerInsideFragment();
                baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragPass).addToBackStack(null).commitAllowingStateLoss();


            } else {
                try {
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else if (controller.equals("ride") && action.equals("cancel")) {

            if (status) {
                // The server message is shown only when present. The screen returns to
                // HomeFragment either way.
                if (jsonObject.has("message")) {
                    try {
                        baseActivity.showToast(jsonObject.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Fragment fragPass = new HomeFragment();
                baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragPass).addToBackStack(null).commitAllowingStateLoss();


            } else {
                try {
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("panic")) {
            if (status) {
                baseActivity.showToast(baseActivity.getString(R.string.send_help));
            } else {
                try {
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else if (controller.equals("driver") && action.equals("justification-types")) {

            if (status) {


                try {
                    // Cleared before parsing so that a repeated request does not append
                    // duplicates. On any parse failure the list is cleared again, so the dialog
                    // never opens with a partial list.
                    cancelTypeDatas.clear();
                    JSONArray array = jsonObject.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        CancelTypeData cancelTypeData = new CancelTypeData();
                        cancelTypeData.id = object.getString("id");
                        cancelTypeData.type = object.getString("title");
                        cancelTypeDatas.add(cancelTypeData);
                    }
                    // Opens the dialog only when no dialog exists or the stored one is not
                    // showing. The stored one may be the panic dialog.
                    if (dialog == null) {
                        showCancelTypeDialog();
                    } else if (!dialog.isShowing()) {
                        showCancelTypeDialog();
                    }
                } catch (Exception e) {
                    cancelTypeDatas.clear();
                }

            }
        } else if (controller.equals("country") && action.equals("index")) {
            if (status) {
                // Cleared before parsing. If parsing throws, the entries read so far remain and
                // goToChat is not called, so the chat opens only after a fully parsed list.
                countryCodeDatas.clear();
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        CountryCodeData countryCodeData = new CountryCodeData(Parcel.obtain());
                        countryCodeData.id = object.getInt("id");
                        countryCodeData.code = object.getString("code");
                        countryCodeData.name = object.getString("name");
                        countryCodeDatas.add(countryCodeData);
                    }
                    goToChat();

                } catch (JSONException e) {
                }

            } else {
                countryCodeDatas.clear();

            }
        }
    }

    /**
     * Replaced each time showCancelTypeDialog runs.
     */
    private CancelRideTypeAdapter cancelAdapter;

    @Override
    public void onDestroyView() {
        // The map goes with the view; the next view asks for its own.
        googleMap = null;
        super.onDestroyView();
    }

    /**
     * Initialize the map
     */
    private void initMap() {
        // The map fragment is a child of this fragment and is declared in the inflated layout.
        map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
//        fetch the reference of google map for functionality over map
        try {
            // A map is only requested when none is held. onDestroyView clears the field, so each
            // new view requests its own.
            if (googleMap == null) {
                map.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                            }
                        });
                        // The field must be set before setPassengerLocation, which draws on it.
                        SampleFragment.this.googleMap = googleMap;

                        setPassengerLocation();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * set passenger current location
     */
    private void setPassengerLocation() {
        // Without journey data, the map is left with no marker and no camera move.
        if (appData == null || appData.journeyData == null) {
            return;
        }
        // The marker and the camera target use the same coordinates, so the pin sits at the centre
        // of the view.
        MarkerOptions mo = new MarkerOptions()
                .position(new LatLng(appData.journeyData.current_loc_lat, appData.journeyData.current_loc_longt));
        mo.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_passenger));
        googleMap.addMarker(mo);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(appData.journeyData.current_loc_lat, appData.journeyData.current_loc_longt)) // Sets the center of the map to the passenger location
                .zoom(15) // Sets the zoom
                .build(); // Creates a CameraPosition from the builder
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }


}
