/*
 * Shows a map centred on the device's position, reports positions to the server and handles the
 * replies. Location comes from the fused location client once onStart connects it, or from
 * GPSTraker, and each time the map camera stops moving its centre is geocoded into the address
 * label and sent by setLatLong. Every set-location reply, success or not, starts a debt query, and
 * a debt reply opens the pay dialog, whose buttons send a pay-debt request. onSyncSuccess routes
 * all replies by controller and action. The online toggle, the panic dialog and the navigation
 * button each start their own request or external app.
 */
package com.priroza.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.data.UserProfileData;
import com.priroza.utils.GPSTraker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Google API client callbacks itself, so onConnected and onConnectionFailed receive
 * the events of the client built in initUI.
 */
public class HomeFragment extends BaseFragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Kept across onCreateView calls. When the view is created again, the old view is detached
     * from its parent first.
     */
    View view;
    private int TRIGGER = 1;
    private SupportMapFragment map;
    private GoogleMap googleMap;
    private GPSTraker gpsTraker;

    private Button confirmBT, cancelBT;
    /**
     * The most recent pay-debit dialog, kept so that a new debt reply can dismiss the one on
     * screen before showing another.
     */
    private Dialog dialogpay;
    private ImageButton drawerIconIB;
    private ImageView btnPanicIV, currentLocationIV;
    private LinearLayout yourLocationCV, openRideLL, navigationBtnLL, status_layout;
    private TextView yourLocationTV;
    private CheckBox onOffLineTB;
    /**
     * The copy button that was pressed. The pay-debt reply stores the barcode in its tag and
     * copies it from there.
     */
    private View clickedCopyButton;

    /**
     * The latest known point. It is set from a location fix and overwritten by the map centre
     * whenever the camera goes idle, and the navigation button starts its routes from it.
     */
    private double myCurrentLongitude, myCurrentlatitude;
    private static final int SETUP_MAP_LOCATION_PERM_REQ = 5;

    private String myCurrentLocation;
    /**
     * Holds only the last device fix. The camera-idle listener never changes these, so
     * setMyCurrentLocation can bring the map back to the device after the user pans.
     */
    double currentlong, currentLat;
    /**
     * The address of the last device fix: the first address line, or the full multi-line text when
     * it is set in onConnected.
     */
    String currentLocation;
    private String barCode;
    /**
     * Records which pay-dialog button started the pending pay-debt request: 0 for the pay slip, 1
     * for copying the barcode.
     */
    private int checkpay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view from an earlier call may still be attached to the previous container, and it must
        // be removed before it can be returned again.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        // An InflateException is swallowed, so initMap and initUI then run on the previous view.
        try {
            view = inflater.inflate(R.layout.fragment_home, container, false);
        } catch (InflateException e) {
              /* map is already there, just return view as it is */
        }
        // initMap needs the child map fragment that lives inside the inflated layout.
        initMap();
        initUI();

        return view;
    }

    /**
     * Runs in two passes. While googleMap is null it requests the map asynchronously. The ready
     * callback stores the map, centres it on the GPS position and calls initMap again, which now
     * takes the else branch and installs the camera-idle listener. That listener turns every pan
     * or zoom into a geocode, a label update and a set-location request.
     */
    private void initMap() {
        map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        try {
            if (googleMap == null) {
                map.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {

                            }
                        });
                        HomeFragment.this.googleMap = googleMap;
                        // setCurrentLocation animates googleMap, so the field must be assigned
                        // before this call.
                        setCurrentLocation();
                        initMap();
                    }
                });
            } else {
                googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        // For example, after panning to 12.5,-8.25 the label shows that point's
                        // address, myCurrentlatitude and myCurrentLongitude become 12.5 and -8.25,
                        // and the server receives the same pair.
                        LatLng centreOfMap = googleMap.getCameraPosition().target;
                        // getCompleteAddressString geocodes synchronously and returns an empty
                        // string when the lookup fails, so the label is then cleared.
                        String currentLocation = getCompleteAddressString(centreOfMap.latitude, centreOfMap.longitude);
                        yourLocationTV.setText(currentLocation);
                        myCurrentlatitude = centreOfMap.latitude;
                        myCurrentLongitude = centreOfMap.longitude;
                        // Each idle event sends one request, and its reply starts the debt-query
                        // chain in onSyncSuccess.
                        setLatLong(myCurrentlatitude, myCurrentLongitude);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Binds the views and their listeners and builds the location client once. It reads the stored
     * profile, so the toggle reflects the stored is_online value at the moment the view is
     * created.
     */
    private void initUI() {
        gpsTraker = new GPSTraker(getActivity());
        drawerIconIB = (ImageButton) view.findViewById(R.id.drawerIconIB);
        btnPanicIV = (ImageView) view.findViewById(R.id.btnPanicIV);
        onOffLineTB = (CheckBox) view.findViewById(R.id.onOffLineTB);
        status_layout = (LinearLayout) view.findViewById(R.id.status_layout);
        currentLocationIV = (ImageView) view.findViewById(R.id.currentLocationIV);
        yourLocationCV = (LinearLayout) view.findViewById(R.id.yourLocationCV);
        yourLocationTV = (TextView) view.findViewById(R.id.yourLocationTV);
        openRideLL = (LinearLayout) view.findViewById(R.id.openRideLL);
        navigationBtnLL = (LinearLayout) view.findViewById(R.id.navigationBtnLL);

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
        currentLocationIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMyCurrentLocation();

            }
        });
        // A stored is_online of 0 shows the box checked and 1 shows it unchecked. Any other value
        // leaves the box as the layout set it.
        if (baseActivity.getUserProfileDataFromPrefStore().is_online == 0) {
            onOffLineTB.setChecked(true);
        } else if (baseActivity.getUserProfileDataFromPrefStore().is_online == 1) {
            onOffLineTB.setChecked(false);
        }
        // The box toggles locally before the server answers. onSyncSuccess later sets it from the
        // stored profile, or unchecks it on failure.
        onOffLineTB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOnlineApi();
            }
        });

        // Built only once per fragment instance, so a recreated view reuses the same client.
        // onStart connects it and onStop disconnects it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(baseActivity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        openRideLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment mFragment = new OpenRideFragment();
                // commitAllowingStateLoss lets the replace go through even after state has been
                // saved. The transaction can then be lost if the activity is restored.
                baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, mFragment).addToBackStack(null).commitAllowingStateLoss();

            }
        });
        navigationBtnLL.setOnClickListener(new View.OnClickListener() {
            // Held in the listener and rebuilt on every click.
            String url = "";

            @Override
            public void onClick(View v) {
                // A zero in either coordinate counts as having no fix and leaves saddr empty. For
                // example, 0.0,10 gives saddr=&daddr=.
                if (myCurrentlatitude != 0.0 && myCurrentLongitude != 0.0) {
                    url = "http://maps.google.com/maps?saddr=" + myCurrentlatitude + "," + myCurrentLongitude + "&daddr=";
                } else {
                    url = "http://maps.google.com/maps?saddr=&daddr=";
                }
                // The intent is built on every click but started only for an unset or "googleMap"
                // setting. A stored value other than those and "wazeMap" starts nothing.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));

                // The app chosen by the "MapSetting" preference opens. With no setting, Google
                // Maps opens from the current point and leaves the destination to the driver.
                // For example, at 12.5,-8.25 the URL is saddr=12.5,-8.25&daddr=.
                if (baseActivity.store.getString("MapSetting") == null) {
                    startActivity(intent);

                } else if (baseActivity.store.getString("MapSetting").equals("googleMap")) {
                    startActivity(intent);

                } else if (baseActivity.store.getString("MapSetting").equals("wazeMap")) {
                    // Waze gets the current point, for example ll=12.5,-8.25, and uses it even
                    // when both values are still 0.0.
                    String wazeUrl = "waze://?ll=" + myCurrentlatitude + "," + myCurrentLongitude;

                    try {
                        Intent wazeIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(wazeUrl));
                        startActivity(wazeIntent);


                    } catch (ActivityNotFoundException e) {
                        // If Waze is not installed, open it in Google Play:
                        try {
                            // Any failure to open the store link is caught and shown as a toast.
                            Intent storeIntent = new Intent(
                                    Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=com.waze"));
                            startActivity(storeIntent);
                        } catch (Exception e1) {
                            baseActivity.showToast("There are no service of waze map");
                        }

                    }
                }

            }
        });
    }

    /**
     * Returns every address line of the first geocoder match, each followed by a newline. For
     * example, lines "A" and "B" give "A\nB\n". It returns "" when geocoding throws, which
     * includes an empty list making get(0) fail.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(baseActivity, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // getMaxAddressLineIndex is inclusive, hence the <=. It is -1 when the address has
                // no lines, which leaves an empty string.
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strAdd;
    }

    /**
     * Sends the panic request only when the network is available. Otherwise nothing happens and no
     * feedback is shown. The reply is handled in onSyncSuccess under driver/panic.
     */
    private void panicApi() {
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.getFromServer("api/driver/panic", null, this);
            baseActivity.startProgressDialog();
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs initMap again once the view exists. If the map is already set, this installs the
        // camera-idle listener again. If not, it queues another async map request.
        initMap();

    }

    /**
     * Called from onMapReady after googleMap is assigned. It does nothing unless GPSTraker reports
     * that it can get a location. It then copies the fix into both coordinate pairs, zooms the
     * camera to level 15 on it and stores the first address line. A geocoder IOException is
     * ignored, and a failure while reading the list is printed, which keeps the previous address
     * text.
     */
    public void setCurrentLocation() {

        if (gpsTraker.canGetLocation){
            myCurrentlatitude = gpsTraker.getLatitude();
            myCurrentLongitude = gpsTraker.getLongitude();
            currentLat = myCurrentlatitude;
            currentlong = myCurrentLongitude;

            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(gpsTraker.getLatitude(), gpsTraker.getLongitude()))
                    .zoom(15)                   // Sets the zoom
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            Geocoder geocoder = new Geocoder(baseActivity, Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(currentLat, currentlong, 1);
                Log.v("log_tag", "addresses+)_+++" + addresses);
                try {
                    currentLocation = addresses.get(0).getAddressLine(0);
                    myCurrentLocation = currentLocation;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
            }
        }
    }

    /**
     * Created in initUI and shared by onStart, onStop and onConnected. onStart relies on initUI
     * having already built it.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Connect Google Places Api Callbacks
     */
    @Override
    public void onStart() {
        // Without Play services the client is not connected here, so onConnected does not run from
        // this call and only the GPSTraker centring from the map callback applies.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(baseActivity) == ConnectionResult.SUCCESS) {
            // Only on API level 23 exactly is the coarse-location check made first.
            // checkPermissions gets request code 2, and connect runs only when it returns true.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                if (baseActivity.checkPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2)) {
                    mGoogleApiClient.connect();
                }
            } else {
                mGoogleApiClient.connect();
            }
        } else {
            baseActivity.showToast(baseActivity.getString(R.string.play_services_not_updated));
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Pairs with the connect in onStart.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Either fine or coarse permission is enough to read the last fused location.
        if (ActivityCompat.checkSelfPermission(baseActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(baseActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                ) {


            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            baseActivity.log("My log Last Location" + mLastLocation);
            if (mLastLocation != null) {
                Geocoder geocoder = new Geocoder(baseActivity, Locale.getDefault());
                try {
                    // The first match both fills the multi-line address text and supplies the
                    // coordinates. The stored point is therefore the geocoded address's position,
                    // not the raw fix.
                    List<Address> addressList = geocoder.getFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(), 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
                            sb.append(address.getAddressLine(i)).append("\n");
                        // Locality, postal code and country are appended after the address lines.
                        // StringBuilder appends a null value as the text "null".
                        sb.append(address.getLocality()).append("\n");
                        sb.append(address.getPostalCode()).append("\n");
                        sb.append(address.getCountryName());
                        myCurrentLocation = sb.toString();
                        currentLocation = myCurrentLocation;
                        myCurrentlatitude = address.getLatitude();
                        myCurrentLongitude = address.getLongitude();
                        currentLat = myCurrentlatitude;
                        currentlong = myCurrentLongitude;

                        // Reports the point to the server, and the reply then starts the debt
                        // query.
                        setLatLong(myCurrentlatitude, myCurrentLongitude);
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(myCurrentlatitude, myCurrentLongitude))
                                .zoom(15)                   // Sets the zoom
                                .build();
                        // Runs after the fields and setLatLong, so an exception here does not undo
                        // them.
                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Without a last fused location this falls back to GPSTraker. Unlike the branch
                // above, this path does not call setLatLong.
                if (gpsTraker.canGetLocation) {
                    myCurrentlatitude = gpsTraker.getLatitude();
                    myCurrentLongitude = gpsTraker.getLongitude();
                    currentLat = myCurrentlatitude;
                    currentlong = myCurrentLongitude;
                    try {
                        // Both coordinates must be nonzero. At latitude 0.0 and longitude 10 the
                        // fields are still set, but the camera and the address stay unchanged.
                        if (myCurrentlatitude != 0.0 && myCurrentLongitude != 0.0) {
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(new LatLng(gpsTraker.getLatitude(), gpsTraker.getLongitude()))
                                    .zoom(15)                   // Sets the zoom
                                    .build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            Geocoder geocoder = new Geocoder(baseActivity, Locale.getDefault());
                            try {
                                List<Address> addresses = geocoder.getFromLocation(myCurrentlatitude, myCurrentLongitude, 1);
                                Log.v("log_tag", "addresses+)_+++" + addresses);
                                try {
                                    currentLocation = addresses.get(0).getAddressLine(0);
                                    myCurrentLocation = currentLocation;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                    }

                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Shows the connection error code. No retry or resolution is attempted.
        Toast.makeText(baseActivity, "Google Places API connection failed with error code:" +
                connectionResult.getErrorCode(), Toast.LENGTH_LONG).show();
    }

    /**
     * Coordinates are sent as decimal strings built by string concatenation, so 12.5 becomes
     * "12.5". The reply reaches onSyncSuccess as user/set-location.
     */
    private void setLatLong(double lat, double longi) {
        com.draroro.http.RequestParams params = new com.draroro.http.RequestParams();
        params.put("User[lat]", "" + lat);
        params.put("User[longt]", "" + longi);
        syncManager.sendToServer("api/user/set-location", params, this);

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Asks for confirmation before calling panicApi. Cancel only closes the dialog.
     */
    private void showPanicDialog() {
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_confirm, null);
        dialog.setContentView(view);
        // Copies the window's attributes, then makes the dialog as wide as the screen, centred,
        // with its height fitting the content.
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
     * Before any fix, currentLat and currentlong are 0.0, so the camera moves to 0,0 and the label
     * shows currentLocation as it stands. Before the map is ready only the label is set.
     */
    private void setMyCurrentLocation() {
        // Makes the button and the address card visible on every press.
        currentLocationIV.setVisibility(View.VISIBLE);
        yourLocationCV.setVisibility(View.VISIBLE);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(currentLat, currentlong))
                .zoom(15)                   // Sets the zoom
                .build();
        if (googleMap != null)
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        yourLocationTV.setText(currentLocation);

    }

    /**
     * Sends the opposite of the stored is_online value: 0 sends 1 and 1 sends 0. For any other
     * value the parameter is left out, but the request still goes out. The stored profile is
     * replaced only when the reply arrives.
     */
    private void isOnlineApi() {
        com.draroro.http.RequestParams params = new com.draroro.http.RequestParams();
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        if (userProfileData.is_online == 0) {
            params.put("User[is_online]", 1);
        } else if (userProfileData.is_online == 1) {
            params.put("User[is_online]", 0);
        }
        Log.e("Params", "" + params);
        baseActivity.syncManager.sendToServer("api/user/is-online", params, this);
        baseActivity.startProgressDialog();

    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        if (controller.equals("user") && action.equals("is-online")) {
            if (status) {
                try {
                    JSONObject detailObject;
                    // A reply without detail keeps the old stored profile, so the toggle is then
                    // set from the previous is_online value.
                    if (jsonObject.has("detail")) {
                        detailObject = jsonObject.getJSONObject("detail");
                        UserProfileData userProfileData = baseActivity.getUserProfileData(detailObject);
                        baseActivity.saveUserProfileDataInPrefStore(userProfileData);
                    }
                    // The toggle and the message follow the stored profile after saving, not the
                    // value that was sent.
                    if (baseActivity.getUserProfileDataFromPrefStore().is_online == 0) {
                        baseActivity.showToast(baseActivity.getString(R.string.you_are_now_online));
                        onOffLineTB.setChecked(true);
                    } else if (baseActivity.getUserProfileDataFromPrefStore().is_online == 1) {
                        baseActivity.showToast(baseActivity.getString(R.string.you_are_now_offline));
                        onOffLineTB.setChecked(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // On failure the box is unchecked whatever its earlier state, and the server's
                // error text is shown.
                onOffLineTB.setChecked(false);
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

        } else if (controller.equalsIgnoreCase("user") && action.equalsIgnoreCase("set-location")) {
            // Both outcomes query the debt, so every set-location reply is followed by a get-debt
            // request.
            if (status) {
                checkPayDebit();

            } else {
                checkPayDebit();

            }
        } else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("get-debt")) {

            // Only a successful debt reply opens the dialog. A failed one is ignored.
            if (status) {
                try {
                    JSONObject object = jsonObject.getJSONObject("detail");
                    String amount = object.getString("amount");
                    String date = object.getString("to_date");

                    // A dialog that is already showing is dismissed first, so successive debt
                    // replies do not stack dialogs from this path.
                    if (dialogpay != null) {
                        if (!dialogpay.isShowing()) {
                            showPayDebitPopUp(amount, date);
                        } else {
                            dialogpay.dismiss();
                            showPayDebitPopUp(amount, date);
                        }
                    } else {
                        showPayDebitPopUp(amount, date);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // This is a separate if rather than another else branch. The result is the same because no
        // earlier controller and action pair can also match here.
        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("pay-debt")) {
            if (status) {

                // optString yields "" for a missing key rather than throwing.
                barCode = jsonObject.optString("barcode");
                String url = jsonObject.optString("url");
                // checkpay was set by the button that started the request. 0 opens the returned
                // URL, and 1 copies the barcode, put on the clicked button's tag.
                if (checkpay == 0) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                } else {
                    clickedCopyButton.setTag(barCode);
                    // ClipboardManager moved to android.content at API 11, so older devices use
                    // the android.text version.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) baseActivity
                                .getSystemService(baseActivity.CLIPBOARD_SERVICE);
                        clipboard.setText((String) clickedCopyButton.getTag());
                    }
                    else
                    {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                baseActivity.getSystemService(baseActivity.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText
                                ("Copied Text", (String) clickedCopyButton.getTag());
                        clipboard.setPrimaryClip(clip);
                    }

                    try {
                        // Leaves the screen after copying. Any exception from the back navigation
                        // is printed and ignored.
                        baseActivity.onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


            } else {
                // Shows the server's error text when there is one, otherwise a generic message.
                if (jsonObject.has("error")) {
                    baseActivity.showToast(jsonObject.optString("error"));
                } else {
                    baseActivity.showToast(baseActivity.getString(R.string.error));

                }

            }


        }

    }

    /**
     * Sends no parameters, and the reply arrives as driver/get-debt. Unlike panicApi and
     * payDebtApi, it neither checks the network nor shows progress.
     */
    private void checkPayDebit() {

        baseActivity.syncManager.sendToServer("api/driver/get-debt", null, this);

    }


    /**
     * Builds a new dialog on each call and stores it in dialogpay so that the next debt reply can
     * dismiss it.
     */
    private void showPayDebitPopUp(String amount, String date) {
        dialogpay = new Dialog(baseActivity);
        dialogpay.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_pay_debit, null);
        dialogpay.setContentView(view);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogpay.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogpay.getWindow().setAttributes(lp);
        TextView monthlyDebitMessageCTV = (TextView) view.findViewById(R.id.monthlyDebitMessageCTV);
        // Apostrophes are removed from the amount, so "1'250.00" becomes "1250.00". The date goes
        // through changeDateFormat before the strings are joined.
        monthlyDebitMessageCTV.setText(getString(R.string.dear_we_need) + baseActivity.changeDateFormat(date, "yyyy-dd-MM", "dd/MMM") +
                getString(R.string.last_month_number) + " R$ " + amount.replace("'", "") + getString(R.string.value_of_debit));
        Button generatePaySlipBT = (Button) view.findViewById(R.id.generatePaySlipBT);
        Button copybarBT = (Button) view.findViewById(R.id.copybarBT);
        Button okBT = (Button) view.findViewById(R.id.okBT);

        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogpay.dismiss();
            }
        });
        // checkpay is set before the request so that the pay-debt reply opens the returned URL.
        generatePaySlipBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogpay.dismiss();
                checkpay = 0;
                payDebtApi();

            }
        });
        copybarBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view is kept so that the reply can store the barcode on it.
                clickedCopyButton = v;
                dialogpay.dismiss();
                checkpay = 1;
                payDebtApi();
            }
        });
        dialogpay.show();

    }

    /**
     * Uses the fragment's own syncManager. checkpay, and for a copy also clickedCopyButton, must
     * be set before this call because the reply reads them. Without a network nothing is sent.
     */
    private void payDebtApi() {
        if (baseActivity.isNetworkAvailable()) {
            syncManager.getFromServer("api/driver/pay-debt", null, this);
            baseActivity.startProgressDialog();
        }

    }


}
