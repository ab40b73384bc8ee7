/*
 * Driver-side screen for the leg before pickup: it shows the passenger's name, address and photo
 * from the shared appData.journeyData, and drops a pin at the journey's current_loc coordinates
 * once the map is ready. Call, navigation, panic, cancel, chat and confirm-arrival taps either
 * start an outside app or send a server request with this fragment as the callback. onSyncSuccess
 * routes each reply by its controller and action pair. The replies replace this screen, open the
 * cancel-reason dialog after filling cancelTypeDatas, or open chat once countryCodeDatas is
 * filled. The single dialog field is shared by the panic and cancel dialogs.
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

public class HomeConfirmArrivalFragment extends BaseFragment {

    /**
     * Holds the last inflated root; a repeated onCreateView first detaches the old root from its
     * parent and then replaces it with a fresh inflation.
     */
    private View view;

    private ImageView navIconIV,btnPanicIV;
    private TextView passengerLocationTV;
    private CircularImageView profileCIV;
    private CustomBoldTextView passengerNameCBTV;
    private ImageView callIV,chatIV;
    private LinearLayout cancelRideLL,confirmArrivalLL;
    /**
     * Set by both showPanicDialog and showCancelTypeDialog, so it always refers to whichever was
     * built last. The justification-types reply checks it before opening another cancel dialog, so
     * an open panic dialog also stops one.
     */
    public Dialog dialog;
    private Button cancelBT, confirmBT;
    private GoogleMap googleMap;
    private SupportMapFragment map;
    /**
     * Filled by the country/index reply and read by goToChat to turn the journey's countryId into
     * a country code.
     */
    private ArrayList<CountryCodeData> countryCodeDatas=new ArrayList<>();
    private CancelRideTypeAdapter cancelAdapter;
    /**
     * The same list instance is handed to each CancelRideTypeAdapter, so it is cleared and
     * refilled in place rather than reassigned.
     */
    ArrayList<CancelTypeData> cancelTypeDatas = new ArrayList<>();
    private ImageButton drawerIconIB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view kept from an earlier call may still be attached to the old container; it is
        // removed before inflating again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.fragment_home_confirm_arrival, container, false);
        } catch (InflateException e) {
        }
        // initMap runs before initUI, and both read view, so inflation has to come first.
        initMap();
        initUI();
        return view;
    }

    @Override
    public void onDestroyView() {
        // The map goes with the view; the next view asks for its own.
        googleMap = null;
        super.onDestroyView();
    }

    /**
     * Chat goes through this request: the country list must arrive before goToChat can fill in the
     * country code, so each chat tap costs one round trip.
     */
    private void getCountryCode() {
        syncManager.getFromServer("api/country/index", null, HomeConfirmArrivalFragment.this);
    }
    private void initUI() {
        navIconIV = (ImageView) view.findViewById(R.id.navIconIV);
        drawerIconIB = (ImageButton) view.findViewById(R.id.drawerIconIB);
        btnPanicIV = (ImageView) view.findViewById(R.id.btnPanicIV);
        passengerLocationTV = (TextView) view.findViewById(R.id.passengerLocationTV);
        profileCIV = (CircularImageView) view.findViewById(R.id.profileCIV);
        callIV=(ImageView)view.findViewById(R.id.callIV);
        chatIV=(ImageView)view.findViewById(R.id.chatIV);
        passengerNameCBTV = (CustomBoldTextView) view.findViewById(R.id.passengerNameCBTV);
        cancelRideLL = (LinearLayout) view.findViewById(R.id.cancelRideLL);
        confirmArrivalLL = (LinearLayout) view.findViewById(R.id.confirmArrivalLL);

        callIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDialerIntent();
            }
        });
        chatIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCountryCode();
            }
        });

        // The cast assumes the host activity is MainActivity; it opens the slide menu.
        drawerIconIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).slideMenu.open(false, true);
            }
        });

        btnPanicIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanicDialog();
            }
        });

        cancelRideLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRideCancelJustification();
            }
        });


        confirmArrivalLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmArrivalApi();
            }
        });

        navIconIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null MapSetting and "googleMap" both open the maps URL from the tracked driver
                // position to the passenger. "wazeMap" opens the waze scheme with only the
                // destination. Any other stored value makes the tap do nothing.
                if (baseActivity.store.getString("MapSetting") == null) {
                    Intent navigation = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr=" + baseActivity.trackLat + "," + baseActivity.trackLong + "&daddr=" + appData.journeyData.current_loc_lat + "," + appData.journeyData.current_loc_longt));
                    startActivity(navigation);
                } else {
                    if (baseActivity.store.getString("MapSetting").equals("googleMap")) {
                        Intent navigation = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://maps.google.com/maps?saddr=" + baseActivity.trackLat + "," + baseActivity.trackLong + "&daddr=" + appData.journeyData.current_loc_lat + "," + appData.journeyData.current_loc_longt));
                        startActivity(navigation);
                    } else if (baseActivity.store.getString("MapSetting").equals("wazeMap")) {
                        try {
                            String url = "waze://?ll=" + appData.journeyData.current_loc_lat + "," + appData.journeyData.current_loc_longt + "&navigate=yes";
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
            }
        });

        // If journeyData or its image is unusable, the exception is printed and the fields after
        // the failing line stay unset instead of ending onCreateView.
        try {
            passengerNameCBTV.setText(appData.journeyData.passenger_name);
            passengerLocationTV.setText(appData.journeyData.current_location);
            Picasso.with(baseActivity).load(appData.journeyData.passenger_image).into(profileCIV);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The reply comes back as driver/justification-types and leads to showCancelTypeDialog.
     */
    private void getRideCancelJustification() {
        baseActivity.syncManager.getFromServer("api/driver/justification-types", null,this);

    }
    private void goToChat() {
        // The chat target is assembled from journey fields alone. The parcel is only used to
        // construct the object, and each field is then overwritten directly.
        OperatorSelectionData operatorSelectionData = new OperatorSelectionData(Parcel.obtain());
        operatorSelectionData.id=appData.journeyData.create_user_id;
        operatorSelectionData.full_name=appData.journeyData.passenger_name;
        operatorSelectionData.username=appData.journeyData.passenger_name;
        operatorSelectionData.image_file=appData.journeyData.passenger_image;
        operatorSelectionData.mobile_no=appData.journeyData.passenger_contact;
        operatorSelectionData.address=appData.journeyData.current_location;
        String countryCode=appData.journeyData.countryId;

        // There is no break, so if several entries match, the last one wins. countryId is a string
        // and is compared without case to each integer id as text; with countryId "3", the entry
        // whose id is 3 supplies the code. If nothing matches, country keeps whatever the
        // constructor gave it.
        for (int j=0;j<countryCodeDatas.size();j++){
            if(countryCode.equalsIgnoreCase(String.valueOf(countryCodeDatas.get(j).id))){
                operatorSelectionData.country=countryCodeDatas.get(j).code;
            }
        }


        Bundle bundle=new Bundle();
        bundle.putParcelable("operatorData", operatorSelectionData);
        Fragment fragment=new ChatFragment();
        fragment.setArguments(bundle);
        // addToBackStack lets back return to this screen. commitAllowingStateLoss lets the replace
        // go through even after the activity has saved its state, at the cost of it not being
        // restored.
        baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Confirm dismisses the dialog and then calls panicApi; cancel only dismisses. A new Dialog is
     * built on every tap.
     */
    private void showPanicDialog() {
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_confirm, null);
        dialog.setContentView(v);
        // The window's current attributes are copied first, so only width, height and gravity
        // change: full width, height fitted to content, centered.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        confirmBT = (Button) v.findViewById(R.id.confirmBT);
        cancelBT = (Button) v.findViewById(R.id.cancelBT);
        cancelBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                panicApi();
            }
        });
        dialog.show();
    }
    /**
     * The dialog is made non-cancelable, so back and outside touches don't close it; only its two
     * buttons do. Confirm requires baseActivity.cancelType to be non-empty. Otherwise it toasts
     * and leaves the dialog open; when a type is set, it opens CncelRideFragment on the back
     * stack.
     */
    public void showCancelTypeDialog() {
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_cancel_ride_type, null);
        dialog.setContentView(v);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.setCancelable(false);
        dialog.getWindow().setAttributes(lp);

        NestedListView cancelTypeLV = (NestedListView) v.findViewById(R.id.cancelTypeLV);
        // A new adapter is built for each dialog over the shared cancelTypeDatas list, so it shows
        // whatever the last justification-types reply loaded.
        cancelAdapter = new CancelRideTypeAdapter(baseActivity, cancelTypeDatas);
        cancelTypeLV.setAdapter(cancelAdapter);


        Button confirmBT = (Button) v.findViewById(R.id.confirmBT);
        Button cancelBT = (Button) v.findViewById(R.id.cancelBT);


        cancelBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });



        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * The request and the progress dialog start only when the network is available; offline, the
     * tap has no visible effect. The reply is handled as driver/panic.
     */
    private void panicApi() {
        if (baseActivity.isNetworkAvailable()) {
            syncManager.getFromServer("api/driver/panic", null, HomeConfirmArrivalFragment.this);
            baseActivity.startProgressDialog();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. For
     * example, contact "5551234" becomes "tel:5551234". The null check makes a tap with no journey
     * do nothing.
     */
    private void openDialerIntent() {
        if (appData == null || appData.journeyData == null) {
            // Avoid NPE
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + appData.journeyData.passenger_contact));
        startActivity(intent);
    }

    /**
     * The journey id rides in the query string and the params are empty; id 42 gives
     * "api/ride/driver-arrival?id=42". The reply is handled as ride/driver-arrival.
     */
    private void confirmArrivalApi() {
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            baseActivity.syncManager.sendToServer("api/ride/driver-arrival?id="+appData.journeyData.id, params, HomeConfirmArrivalFragment.this);
            baseActivity.startProgressDialog();
        }
    }

    /**
     * Each branch handles one controller and action pair. On a false status most branches toast
     * the server's "error" string. The justification-types branch does nothing on failure, and the
     * country branch only clears its list.
     */
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject response) {
        super.onSyncSuccess(controller, action, status, response);
        if (controller.equals("ride") && action.equals("driver-arrival")) {
            if (status) {
                try {
                    // When "detail" is present, journeyData is replaced from it and MainActivity's
                    // goToHomeFragment is called. Without "detail", or if parsing throws, the old
                    // journeyData stays.
                    if (response.has("detail")) {
                        appData.journeyData = baseActivity.getJourneyData(response.getJSONObject("detail"));
                        ((MainActivity) baseActivity).goToHomeFragment();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This replace runs on every successful status, whether or not "detail" was
                // present or parsed. It comes after goToHomeFragment, so
                // HomePassengerInsideFragment ends up in the container.
                Fragment fragPass = new HomePassengerInsideFragment();
                baseActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragPass).addToBackStack(null).commitAllowingStateLoss();

            } else {
                try {
                    baseActivity.showToast(response.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (controller.equals("ride") && action.equals("cancel")) {
            if (status) {
                if (response.has("message")) {
                    try {
                        baseActivity.showToast(response.getString("message"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Fragment fragPass = new HomeFragment();
                baseActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragPass).addToBackStack(null).commitAllowingStateLoss();

            } else {
                try {
                    baseActivity.showToast(response.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("panic")) {
            if (status) {
                baseActivity.showToast(baseActivity.getString(R.string.send_help));
            } else {
                try {
                    baseActivity.showToast(response.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }  else if (controller.equals("driver") && action.equals("justification-types")) {
            if (status) {
                try {
                    // Clearing first keeps repeated cancel taps from stacking duplicate entries in
                    // the list.
                    cancelTypeDatas.clear();

                    // Each entry needs string "id" and "title". Any missing key or bad element
                    // lands in the catch, which empties the list and shows no dialog.
                    JSONArray array = response.getJSONArray("list");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        CancelTypeData cancelTypeData = new CancelTypeData();
                        cancelTypeData.id = object.getString("id");
                        cancelTypeData.type = object.getString("title");

                        cancelTypeDatas.add(cancelTypeData);
                    }
                    // The list is refilled either way, but a new dialog opens only if none was
                    // ever built or the last one is no longer showing.
                    if (dialog == null) {
                        showCancelTypeDialog();
                    } else if (!dialog.isShowing()) {
                        showCancelTypeDialog();
                    }
                } catch (Exception e) {
                    cancelTypeDatas.clear();
                }
            }
        }else if (controller.equals("country") && action.equals("index")) {

            if (status) {
                // Cleared before parsing so old entries never mix with new ones. goToChat runs
                // only after the whole list has parsed; a JSONException partway through leaves a
                // partial list and opens no chat.
                countryCodeDatas.clear();
                try {
                    JSONArray jsonArray=response.getJSONArray("list");
                    for (int i=0;i<jsonArray.length();i++){
                        JSONObject object=jsonArray.getJSONObject(i);
                        CountryCodeData countryCodeData = new CountryCodeData(Parcel.obtain());
                        countryCodeData.id = object.getInt("id");
                        countryCodeData.code = object.getString("code");
                        countryCodeData.name = object.getString("name");
                        countryCodeDatas.add(countryCodeData);


                    }
                    goToChat();



                } catch (JSONException ignored) {

                }
            } else {
                // On a failed reply the list is emptied and chat is not opened.
                countryCodeDatas.clear();
            }
        }
    }

    private void initMap() {
        // The map is a child fragment of this fragment's layout, so it is found through the child
        // fragment manager by its id.
        map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        try {
            // The map is requested once per view: googleMap is cleared when the view is
            // destroyed, and the new view's map gets the marker again.
            if (googleMap == null) {
                // The map arrives asynchronously. It is stored in the field before
                // setPassengerLocation runs, because that method reads the field rather than the
                // callback argument.
                map.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                            }
                        });
                        HomeConfirmArrivalFragment.this.googleMap = googleMap;
                        setPassengerLocation();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only called from onMapReady, so googleMap is set by then. With no journey, the map keeps its
     * default camera and gets no pin.
     */
    private void setPassengerLocation() {
        if (appData != null && appData.journeyData != null) {
            MarkerOptions marker = new MarkerOptions().position(new LatLng(appData.journeyData.current_loc_lat,appData.journeyData.current_loc_longt));
            marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_passenger));
            googleMap.addMarker(marker);

            // The camera target is the same point as the marker, at a fixed zoom of 15.
            // animateCamera moves there smoothly rather than jumping.
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(appData.journeyData.current_loc_lat,appData.journeyData.current_loc_longt)).zoom(15.0F).build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        }
    }
}
