/*
 * Shows the details of one past trip passed in through the fragment arguments: passenger photo and
 * name, date, time, amount and payment method. It also shows a map with pickup and destination
 * pins and a route. The layout is inflated once, and init binds the widgets, starts loading the
 * map asynchronously and fills the text from historyData. The report-types request then fills
 * helpDatas through onSyncSuccess. Clicks open a help, receipt or add-favourite dialog, and server
 * replies to the help and favourite requests return to onSyncSuccess, which routes them by
 * controller and action.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.adapter.HelpAdapter;
import com.priroza.data.HelpData;
import com.priroza.data.JourneyData;
import com.priroza.utils.CustomTextView;
import com.priroza.utils.NestedListView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;
import com.draroro.imageview.CircularImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * baseActivity, the dialog field and getDirectionsUrl are not declared here, so they come from
 * BaseFragment or its ancestors. This fragment is passed as the click listener and as the sync
 * callback, so BaseFragment's onClick and onSyncSuccess are overridden and extended.
 */
public class HistoryDetailsFragment extends BaseFragment {

    /**
     * Kept across view re-creation so onCreateView can hand back the same inflated layout instead
     * of rebuilding it.
     */
    private View view;
    private ImageView backIV;
    private ImageView recieptIV;
    private Button helpBT;
    private Button cancelBT;
    private ImageView addToFav;
    private CircularImageView profileIV;
    private TextView driverTV;
    private TextView dateTV;
    private TextView timeTV;
    private TextView priceTV;
    private TextView masterCardTV;
    /**
     * Found in the child fragment manager because the map fragment is nested inside this
     * fragment's own layout.
     */
    private SupportMapFragment map;
    /**
     * Null until the onMapReady callback in initializationMap assigns it, so every drawing method
     * is called only from inside that callback.
     */
    private GoogleMap googleMap;
    /**
     * Read from the "historyData" argument in init and used by almost every method. It stays null
     * when that argument is missing.
     */
    private JourneyData historyData;
    /**
     * Holds only the destination pin, so setDestinationMarker can skip adding a second one. The
     * pickup pin is not stored.
     */
    private Marker marker;
    /**
     * This same list instance is handed to HelpAdapter, and onSyncSuccess clears and refills it.
     * It stays empty until the report-types response arrives.
     */
    private ArrayList<HelpData> helpDatas = new ArrayList<>();
    private HelpAdapter helpAdapter;
    private CircularImageView addprofileIV;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                      @Nullable Bundle savedInstanceState) {
        // The view is created only on the first call. Later calls return the cached layout without
        // running init or requesting report types again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_history_details,
                    container, false);

            init();

            // The report types are requested when the screen is built so the help list can be
            // filled before the help button is pressed. The reply is parsed in onSyncSuccess.
            getHelpTyeApi();

        }
        return view;

    }

    /**
     * Initializing ui components
     */
    private void init() {
        backIV = (ImageView) view.findViewById(R.id.backIV);
        recieptIV = (ImageView) view.findViewById(R.id.recieptIV);
        profileIV = (CircularImageView) view.findViewById(R.id.profileIV);
        addToFav = (ImageView) view.findViewById(R.id.addToFav);
        driverTV = (TextView) view.findViewById(R.id.driverTV);
        dateTV = (TextView) view.findViewById(R.id.dateTV);
        timeTV = (TextView) view.findViewById(R.id.timeTV);
        priceTV = (TextView) view.findViewById(R.id.priceTV);
        masterCardTV = (TextView) view.findViewById(R.id.masterCardTV);
        helpBT = (Button) view.findViewById(R.id.helpBT);

        // Looked up through the child fragment manager because the map fragment is declared inside
        // this fragment's layout.
        map = (SupportMapFragment) getChildFragmentManager().findFragmentById(
                R.id.map);

        // Starts map loading before historyData is read from the bundle. The pins and route are
        // drawn later, in the async callback, which reads historyData at that point.
        initializationMap();

        // getting Bundle data
        Bundle bundle = getArguments();
        // Without arguments or without the key, historyData stays null, and the text views keep
        // whatever the layout defines.
        if (bundle != null) {
            if (bundle.containsKey("historyData")) {
                historyData = bundle.getParcelable("historyData");
                setData();
            }
        }

        // All four views share this fragment as their listener, and onClick tells them apart by
        // view id.
        addToFav.setOnClickListener(this);
        recieptIV.setOnClickListener(this);
        backIV.setOnClickListener(this);
        helpBT.setOnClickListener(this);
    }

    /**
     * Calling api for help type
     */
    private void getHelpTyeApi() {
        // Sent with no parameters. The reply comes back to onSyncSuccess with controller "user"
        // and action "report-types".
        baseActivity.syncManager.getFromServer("api/user/report-types",
                null, this);
    }

    /**
     * Set data History
     */
    private void setData() {
        // A null image URL leaves the default picture in place, and any exception from loading the
        // URL is printed and ignored.
        if (historyData.passenger_image != null) {
            try {
                profileIV.setImageUrl(historyData.passenger_image);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        driverTV.setText(historyData.passenger_name);
        if (historyData.amount != null) {
            // The amount string is shown exactly as received, so "25,50" appears as "R$ 25,50".
            // When the amount is null, the price keeps its layout text.
            priceTV.setText("R$ " + historyData.amount);
        }
        // Both conversions read create_time in the "yyyy-MM-dd k:mm:ss" pattern. If the first one
        // throws, the time line is skipped as well, because both share one try block.
        try {
            dateTV.setText(baseActivity.changeDateFormat(
                    historyData.create_time, "yyyy-MM-dd k:mm:ss", "dd/MM/yyyy"));
            timeTV.setText(baseActivity.changeDateFormat(
                    historyData.create_time, "yyyy-MM-dd k:mm:ss", "k:mm"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 1. prepaids funds,2: d/c machine,3.money by cash, other for App
        // Cards
        if (historyData.payment_method_id == 1) {
            masterCardTV.setText(R.string.prepaids_funds);
        } else if (historyData.payment_method_id == 2) {
            masterCardTV.setText(R.string.d_c_machine);
        } else if (historyData.payment_method_id == 3) {
            masterCardTV.setText(getResources().getString(R.string.money));

        } else {
            masterCardTV.setText(R.string.app_credit_cards);
        }

    }

    /**
     * set Rider location
     */
    private void setPasengerLocation() {
        // setting Current Locaton
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(historyData.current_loc_lat,
                        historyData.current_loc_longt)).zoom(14).build();
        // Moves the camera to the pickup point at zoom level 14 before the pins are added.
        googleMap.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraPosition));

        MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(
                historyData.current_loc_lat, historyData.current_loc_longt));
        markerOptions.icon(BitmapDescriptorFactory
                .fromResource(R.mipmap.pin_passenger));
        // The returned marker is not kept, so each call adds another pickup pin.
        googleMap.addMarker(markerOptions);

    }

    /**
     * Marker drawn on map
     */
    private void setDestinationMarker() {

        // The null check ensures that repeated calls add only one destination pin.
        if (marker == null) {
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(
                            new LatLng(historyData.destination_lat,
                                    historyData.destination_longt))
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.mipmap.pin_destination)));

        }

    }

    /**
     * Initialize Map
     */
    private void initializationMap() {
        try {
            // The map is requested only while no GoogleMap has been obtained yet.
            if (googleMap == null) {
                map.getMapAsync(new OnMapReadyCallback() {

                    @Override
                    public void onMapReady(GoogleMap googleMapLoaded) {

                        googleMapLoaded
                                .setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                                    @Override
                                    public void onMapLoaded() {
                                    }
                                });
                        // From this assignment on, googleMap is usable by setPasengerLocation,
                        // setDestinationMarker and DrawPath.
                        googleMap = googleMapLoaded;
                        googleMap.getUiSettings().setZoomControlsEnabled(true);
                        googleMap.getUiSettings().setZoomGesturesEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(
                                false);
                        googleMap.getUiSettings().setCompassEnabled(false);
                        googleMap.setTrafficEnabled(false);

                        // Draws the pickup pin, the destination pin and then the route, in that
                        // order. An exception in one step, such as a null historyData, skips the
                        // steps after it and is only printed.
                        try {
                            setPasengerLocation();
                            setDestinationMarker();
                            DrawPath(historyData.current_loc_lat,
                                    historyData.current_loc_longt,
                                    historyData.destination_lat,
                                    historyData.destination_longt);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Runs the base class click handling first, then handles the four views registered in
        // init.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.backIV:
                baseActivity.onBackPressed();
                break;

            case R.id.addToFav:

                addRiderDialog();

                break;

            case R.id.helpBT:
                showHelpDialog();
                break;

            case R.id.recieptIV:

                // The receipt reads historyData and its amount throughout, so it opens only when
                // trip data with an amount was passed in.
                if (historyData != null && historyData.amount != null && !historyData.amount.isEmpty()) {
                    showRecieptDialog();
                }

                break;
        }
    }

    /**
     * Show Help Dialog
     */
    private void showHelpDialog() {
        // Each dialog builder reassigns the inherited dialog field. The dialog's listeners dismiss
        // through that field, so they act on the most recently built dialog.
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflate = (LayoutInflater) baseActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.dialog_help, null);
        dialog.setContentView(view);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the window's current attributes and then overrides only the width, height and
        // gravity. This gives a full-width dialog that is centered vertically and only as tall as
        // its content.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);

        NestedListView helpTypeLV = (NestedListView) view
                .findViewById(R.id.helpTypeLV);
        Button okBT = (Button) view.findViewById(R.id.okBT);

        // A new adapter is built over the shared helpDatas list each time. If the report-types
        // reply has not arrived yet, the list shows no entries.
        helpAdapter = new HelpAdapter(baseActivity, helpDatas);
        helpTypeLV.setAdapter(helpAdapter);

        // set click of Listener
        okBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An empty selection id keeps the dialog open and shows a toast. Otherwise the
                // dialog closes before the report request is sent.
                if (!baseActivity.helpSelectedId.isEmpty()) {
                    dialog.dismiss();
                    sendHelpRequest(baseActivity.helpSelectedId);
                } else {
                    baseActivity.showToast(baseActivity
                            .getString(R.string.no_help_selected));
                }
            }
        });
        dialog.show();

    }

    /**
     * Help Request
     *
     * @param helpSelectedId
     */
    private void sendHelpRequest(String helpSelectedId) {
        // Sends the chosen report type and the trip id as form fields.
        RequestParams requestParams = new RequestParams();
        requestParams.put("Report[type_id]", helpSelectedId);
        // The id is concatenated onto an empty string so it is sent as text.
        requestParams.put("Report[ride_id]", "" + historyData.id);

        // The reply comes back to onSyncSuccess with controller "user" and action "report-help".
        baseActivity.syncManager.sendToServer(
                "api/user/report-help", requestParams, this);
    }

    /**
     * Show Reciept Dialog
     */
    private void showRecieptDialog() {
        // Uses the same full-width, wrap-height, centered window setup as the help dialog.
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflate = (LayoutInflater) baseActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.dialog_receipt, null);
        dialog.setContentView(view);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);

        // initlization with ui

        CustomTextView totalPriceTV = (CustomTextView) view
                .findViewById(R.id.totalPriceTV);
        TextView mastersCardTV = (TextView) view
                .findViewById(R.id.mastersCardTV);
        TextView couponTV = (TextView) view.findViewById(R.id.couponTV);
        TextView promationTV = (TextView) view.findViewById(R.id.promationTV);
        TextView standardPriceTV = (TextView) view
                .findViewById(R.id.standardPriceTV);
        TextView endAddressTV = (TextView) view
                .findViewById(R.id.endAddressTV);
        TextView startingAddressTV = (TextView) view
                .findViewById(R.id.startingAddressTV);

        // Pickup and destination addresses are shown as stored on the trip.
        startingAddressTV.setText(historyData.current_location);
        endAddressTV.setText(historyData.destination);

        // The total is the amount minus 2. For example, "25,50" becomes "25.50", parses to 25.5
        // and gives 23.5, which is shown as "R$ 23,5".
        String pay = historyData.amount.replace(",", ".");
        float receiptTotal = Float.parseFloat(pay) - 2;
        // DecimalFormat formats with the default locale, so a comma decimal separator is swapped
        // for a period before parsing. The period is turned back into a comma for display.
        DecimalFormat df = new DecimalFormat("##.##");
        double values = Double.parseDouble(df.format(receiptTotal).replace(",", "."));
        String price = String.valueOf(values).replace(".", ",");

        totalPriceTV.setText("R$ " + price);
        // 1. prepaids funds,2: d/c machine,3.money by cash, other for App
        // Cards
        if (historyData.payment_method_id == 1) {
            mastersCardTV.setText(R.string.prepaids_funds);
        } else if (historyData.payment_method_id == 2) {
            mastersCardTV.setText(R.string.d_c_machine);
        } else if (historyData.payment_method_id == 3) {
            mastersCardTV.setText(getResources().getString(R.string.money));

        } else {
            mastersCardTV.setText(R.string.app_credit_cards);
        }

        // calculate the Coupon apply on ride
        if (historyData.first_ride.equalsIgnoreCase("Yes")) {

            // A first ride with no stored discount gets the fixed 30 % rule, but only for payment
            // methods 1 and 0.
            if (historyData.discOuntPrice == null) {

                // first ride without coupon: fixed 30 % discount
                if (historyData.payment_method_id == 1 || historyData.payment_method_id == 0) {
                    // Rebuilds the price before the discount from the paid amount. For example, 70
                    // paid gives x = 0.7 and a total of 70 / 0.7 = 100, shown as "R$ 100,0", with
                    // a coupon of about 30.
                    float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                    float discount = 30;
                    float x = (discount / 100);
                    x = 1 - x;
                    if (x == 0) {
                        standardPriceTV.setText("R$ " + historyData.amount);
                    } else {
                        Float totalAmount = amount / x;

                        // "###.##" rounds the total to at most two decimals. The round trip
                        // through Double and String.valueOf always leaves at least one decimal, as
                        // in "100,0".
                        DecimalFormat df1 = new DecimalFormat("###.##");
                        double values1 = Double.parseDouble(df1.format(totalAmount).replace(",", "."));
                        String standardPrice = String.valueOf(values1).replace(".", ",");

                        standardPriceTV.setText("R$ " + standardPrice);

                        // The coupon is 30 % of the rebuilt total. It is not rounded by
                        // DecimalFormat, so any float digits appear as computed.
                        String couponValue = String.valueOf((totalAmount / 100) * 30).replace(
                                ".", ",");
                        couponTV.setText("30 % R$ " + couponValue);
                    }
                } else {
                    // A first ride paid with another method shows the amount as the standard price
                    // and a zero coupon.
                    standardPriceTV.setText("R$ " + historyData.amount);
                    couponTV.setText("R$ 0,00");
                }

            } else if (historyData.payment_method_id == 1 || historyData.payment_method_id == 0) {

                if (historyData.discOuntPrice == null) {

                    standardPriceTV.setText("R$ " + historyData.amount);
                    couponTV.setText("R$ 0,00");

                } else {

                    // A couponType of "discount" writes its value into couponTV. Any other value
                    // is handled below as a promotion.
                    if (historyData.couponType.equalsIgnoreCase("discount")) {
                        if (historyData.promationType == null) {
                            float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                            float discount = Float.parseFloat(historyData.discOuntPrice);
                            // A fixed discount is added back onto the paid amount. For example,
                            // amount "20" and discount "5" give "R$ 25.0", because the Float is
                            // concatenated directly without swapping the period.
                            Float totalAmount = amount + discount;

                            standardPriceTV.setText("R$ " + totalAmount);
                            couponTV.setText("R$ " + historyData.discOuntPrice);

                        } else {

                            // Only "Fixed discount", matched ignoring case, is added as a flat
                            // value. Every other non-null promotion type treats discOuntPrice as a
                            // percentage.
                            if (historyData.promationType.equalsIgnoreCase("Fixed discount")) {

                                float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                                float discount = Float.parseFloat(historyData.discOuntPrice);
                                Float totalAmount = amount + discount;

                                standardPriceTV.setText("R$ " + totalAmount);
                                couponTV.setText("R$ " + historyData.discOuntPrice);

                            } else {

                                float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                                float discount = Float.parseFloat(historyData.discOuntPrice);
                                // With a 20 % discount and 80 paid, x = 0.8, so the total is 80 /
                                // 0.8 = 100, shown as "R$ 100,0", and the coupon is about 20.
                                float x = (discount / 100);
                                x = 1 - x;
                                // x is zero only when the discount is 100 %. In that case the paid
                                // amount is shown unchanged, which avoids a division by zero.
                                if (x == 0) {
                                    standardPriceTV.setText("R$ " + historyData.amount);
                                } else {
                                    Float totalAmount = amount / x;

                                    DecimalFormat df1 = new DecimalFormat("###.##");
                                    double values1 = Double.parseDouble(df1.format(totalAmount).replace(",", "."));
                                    String standardPrice = String.valueOf(values1).replace(".", ",");

                                    standardPriceTV.setText("R$ " + standardPrice);

                                    String couponValue = String.valueOf((totalAmount / 100) * discount).replace(
                                            ".", ",");
                                    // The label shows the raw percentage string followed by the
                                    // computed value, for example "20 %  R$ 20,0".
                                    couponTV.setText(historyData.discOuntPrice + " %  R$ " + couponValue);
                                }
                            }
                        }
                    } else {
                        // promation

                        if (historyData.promationType == null) {
                            // With no promotion type, a promotion value is added back like a fixed
                            // discount and shown in promationTV.
                            float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                            float discount = Float.parseFloat(historyData.discOuntPrice);
                            Float totalAmount = amount + discount;

                            standardPriceTV.setText("R$ " + totalAmount);
                            promationTV.setText("R$ " + historyData.discOuntPrice);

                        } else {

                            if (historyData.promationType.equalsIgnoreCase("Fixed discount")) {

                                // A "Fixed discount" promotion also adds the value onto the amount
                                // and writes it into promationTV.
                                float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                                float discount = Float.parseFloat(historyData.discOuntPrice);
                                Float totalAmount = amount + discount;

                                standardPriceTV.setText("R$ " + totalAmount);
                                promationTV.setText("R$ " + historyData.discOuntPrice);

                            } else {

                                // A percentage promotion rebuilds the total the same way as a
                                // percentage coupon and writes its label into couponTV, not
                                // promationTV.
                                float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                                float discount = Float.parseFloat(historyData.discOuntPrice);
                                float x = (discount / 100);
                                x = 1 - x;
                                if (x == 0) {
                                    standardPriceTV.setText("R$ " + historyData.amount);
                                } else {

                                    Float totalAmount = amount / x;

                                    DecimalFormat df1 = new DecimalFormat("###.##");
                                    double values1 = Double.parseDouble(df1.format(totalAmount).replace(",", "."));
                                    String standardPrice = String.valueOf(values1).replace(".", ",");

                                    standardPriceTV.setText("R$ " + standardPrice);

                                    String couponValue = String.valueOf((totalAmount / 100) * discount).replace(
                                            ".", ",");
                                    couponTV.setText(historyData.discOuntPrice + " %  R$ " + couponValue);
                                }
                            }
                        }
                    }
                }
            } else {
                // A first ride with a discount but paid with a method other than 1 or 0 shows the
                // plain amount and a zero coupon.
                standardPriceTV.setText("R$ " + historyData.amount);
                couponTV.setText("R$ 0,00");
            }

        } else if (historyData.payment_method_id == 1 || historyData.payment_method_id == 0) {

            if (historyData.discOuntPrice == null) {

                standardPriceTV.setText("R$ " + historyData.amount);
                couponTV.setText("R$ 0,00");

            } else {

                // As in the first-ride branch, "discount" fills couponTV and any other coupon type
                // is treated as a promotion.
                if (historyData.couponType.equalsIgnoreCase("discount")) {
                    if (historyData.promationType == null) {
                        float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                        float discount = Float.parseFloat(historyData.discOuntPrice);
                        Float totalAmount = amount + discount;

                        standardPriceTV.setText("R$ " + totalAmount);
                        couponTV.setText("R$ " + historyData.discOuntPrice);

                    } else {

                        if (historyData.promationType.equalsIgnoreCase("Fixed discount")) {

                            float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                            float discount = Float.parseFloat(historyData.discOuntPrice);
                            Float totalAmount = amount + discount;

                            standardPriceTV.setText("R$ " + totalAmount);
                            couponTV.setText("R$ " + historyData.discOuntPrice);

                        } else {

                            // Percentage coupon on a later ride. For example, a 10 % discount on
                            // 90 paid gives 90 / 0.9 = 100, with a coupon of about 10.
                            float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                            float discount = Float.parseFloat(historyData.discOuntPrice);
                            float x = (discount / 100);
                            x = 1 - x;
                            if (x == 0) {
                                standardPriceTV.setText("R$ " + historyData.amount);
                            } else {
                                Float totalAmount = amount / x;

                                DecimalFormat df1 = new DecimalFormat("###.##");
                                double values1 = Double.parseDouble(df1.format(totalAmount).replace(",", "."));
                                String standardPrice = String.valueOf(values1).replace(".", ",");

                                standardPriceTV.setText("R$ " + standardPrice);

                                String couponValue = String.valueOf((totalAmount / 100) * discount).replace(
                                        ".", ",");
                                couponTV.setText(historyData.discOuntPrice + " %  R$ " + couponValue);
                            }
                        }
                    }
                } else {
                    // promation

                    if (historyData.promationType == null) {
                        // A promotion with no type adds its value back onto the amount and fills
                        // promationTV.
                        float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                        float discount = Float.parseFloat(historyData.discOuntPrice);
                        Float totalAmount = amount + discount;

                        standardPriceTV.setText("R$ " + totalAmount);
                        promationTV.setText("R$ " + historyData.discOuntPrice);

                    } else {

                        if (historyData.promationType.equalsIgnoreCase("Fixed discount")) {

                            float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                            float discount = Float.parseFloat(historyData.discOuntPrice);
                            Float totalAmount = amount + discount;

                            standardPriceTV.setText("R$ " + totalAmount);
                            promationTV.setText("R$ " + historyData.discOuntPrice);

                        } else {

                            // A percentage promotion on a later ride. A 100 % value shows the
                            // amount unchanged instead of dividing by zero.
                            float amount = Float.parseFloat(historyData.amount.replace(",", "."));
                            float discount = Float.parseFloat(historyData.discOuntPrice);
                            float x = (discount / 100);
                            x = 1 - x;
                            if (x == 0) {
                                standardPriceTV.setText("R$ " + historyData.amount);
                            } else {

                                Float totalAmount = amount / x;

                                DecimalFormat df1 = new DecimalFormat("###.##");
                                double values1 = Double.parseDouble(df1.format(totalAmount).replace(",", "."));
                                String standardPrice = String.valueOf(values1).replace(".", ",");

                                standardPriceTV.setText("R$ " + standardPrice);

                                String couponValue = String.valueOf((totalAmount / 100) * discount).replace(
                                        ".", ",");
                                couponTV.setText(historyData.discOuntPrice + " %  R$ " + couponValue);
                            }
                        }
                    }
                }
            }
        } else {
            // Any other payment method on a later ride shows the paid amount with a zero coupon.
            standardPriceTV.setText("R$ " + historyData.amount);
            couponTV.setText("R$ 0,00");
        }

        // Taken from the receipt layout, so the cancelBT field refers to the receipt's button
        // after the receipt dialog has been opened.
        cancelBT = (Button) view.findViewById(R.id.cancelBT);

        cancelBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // add rider to the favourite list dialog
    public void addRiderDialog() {
        // Builds the confirmation dialog for adding this trip's passenger to the favourites, using
        // the same centered full-width window setup.
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflate = (LayoutInflater) baseActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflate.inflate(R.layout.dialog_add_driver_from_list, null);
        dialog.setContentView(view);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = LayoutParams.MATCH_PARENT;
        layoutParams.height = LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);
        addprofileIV = (CircularImageView) view
                .findViewById(R.id.addprofileIV);
        CustomTextView passengerNameCTV = (CustomTextView) view
                .findViewById(R.id.passengerNameCTV);
        Button cancelBT = (Button) view.findViewById(R.id.cancelBT);
        Button confirmBT = (Button) view.findViewById(R.id.confirmBT);
        passengerNameCTV.setText(historyData.passenger_name);
        try {
            // The passenger photo is scaled to 250 by 250 and center-cropped, with a placeholder
            // shown while it loads. Picasso rejects an empty path with an
            // IllegalArgumentException, which is caught so the dialog still opens.
            Picasso.with(baseActivity)
                    .load(historyData.passenger_image)
                    .placeholder(R.mipmap.ic_profiles)
                    .resize(250, 250).centerCrop().into(addprofileIV);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        cancelBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Confirming closes the dialog first and then sends the add request.
        confirmBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                addRiderWithPhoneNo();

            }
        });
        dialog.show();

    }

    /**
     * ADD RIDER WITH PHONE NO IN FAVOURITE LIST
     */
    private void addRiderWithPhoneNo() {
        // Without a network connection, nothing is sent and no message is shown.
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            // The rider is identified to the server by the passenger's contact number, not by id.
            params.put("User[contact_no]", historyData.passenger_contact);
            baseActivity.syncManager.sendToServer(
                    "api/driver/add-favourite-rider", params, this);
            // The progress dialog starts after the request has been handed to syncManager.
            baseActivity.startProgressDialog();
        }

    }

    /**
     * DrawPat for polyLine
     *
     * @param from_lat
     * @param from_long
     * @param tolat
     * @param to_longi
     */
    private void DrawPath(double from_lat, double from_long, double tolat,
                          double to_longi) {

        // The directions URL is built from origin to destination by the inherited
        // getDirectionsUrl.
        String url = getDirectionsUrl(new LatLng(from_lat, from_long),
                new LatLng(tolat, to_longi));
        try {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            builder.include(new LatLng(from_lat, from_long));

            builder.include(new LatLng(tolat, to_longi));
            builder.build();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // DownloadTask receives the destination first, then the origin, the map and a null
            // final argument.
            DownloadTask downloadTask = new DownloadTask(new LatLng(tolat,
                    to_longi), new LatLng(from_lat, from_long), googleMap, null);

            // Start downloading json data from Google Directions API
            downloadTask.execute(url);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status,
                              JSONObject data) {
        // The base class handles the response first, then this method routes it by controller and
        // action.
        super.onSyncSuccess(controller, action, status, data);
        if (controller.equals("user") && action.equals("report-types")) {
            if (status) {
                try {
                    // The list is cleared before refilling, so a repeated response does not add
                    // the same types twice.
                    helpDatas.clear();
                    JSONArray jsonArray = data.getJSONArray("detail");
                    // Each entry takes "id" and "title". A missing key throws and is caught, which
                    // leaves only the entries added before it.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject reportTypeObject = jsonArray.getJSONObject(i);
                        HelpData helpData = new HelpData();
                        helpData.id = reportTypeObject.getString("id");
                        helpData.typeName = reportTypeObject.getString("title");
                        helpDatas.add(helpData);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (controller.equals("user") && action.equals("report-help")) {
            if (status) {
                // The server's own message is preferred, and the local success text is used only
                // when none is sent.
                if (data.has("message")) {

                    baseActivity.showToast(data.optString("message"));
                } else {

                    baseActivity.showToast(baseActivity
                            .getString(R.string.reported_successfully));
                }

            } else {
                // A failed report with no "error" field shows nothing.
                if (data.has("error")) {
                    baseActivity.showToast(data.optString("error"));
                }
            }
        } else if (controller.equals("driver")
                && action.equals("add-favourite-rider")) {

            // For a failed add, the server's "error" text is shown only when it is present.
            if (status) {
                baseActivity.showToast(baseActivity
                        .getString(R.string.rider_added_to_your_favourite_list));

            } else {
                if (data.has("error")) {
                    baseActivity.showToast(data.optString("error"));
                }
            }
        }
    }

}
