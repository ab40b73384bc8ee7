/*
 * Shows a driver an incoming ride request and collects the driver's answer before a countdown runs
 * out. The arguments supply the request's notification data. Once the map is ready it gets
 * passenger and driver pins, a camera fit around both and a directions download. Meanwhile a
 * one-second Timer counts Const.timeCounter down from 40 and a 100 ms Handler loop displays it.
 * Accept, refuse and the countdown's end all go through acceptRejectResponseApi, which sends at
 * most one answer per fragment instance. onSyncSuccess then routes the server's replies for that
 * answer, the online toggle and the panic call by controller and action; the countdown lives in
 * static Const fields shared with any code that uses them.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.data.NotificationData;
import com.priroza.data.UserProfileData;
import com.priroza.service.LocationUpdateService;
import com.priroza.utils.Const;
import com.priroza.utils.CustomBoldTextView;
import com.priroza.utils.CustomTextView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draroro.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server replies arrive through onSyncSuccess, overridden from BaseFragment; syncManager,
 * baseActivity and appData are inherited rather than declared here.
 */
public class HomeConfirmRideFragment extends BaseFragment {

    /**
     * Kept across onCreateView calls so the same inflated tree can be returned again if a new
     * inflation fails.
     */
    private View view;
    private CheckBox onOffLineTB;
    private ImageView btnPanicIV;
    private GoogleMap googleMap;
    private SupportMapFragment map;
    private CustomTextView passengerLocationCTV;
    private CustomBoldTextView distanceCBTV;
    private TextView refuseTV, acceptTV;
    /**
     * Request read from the arguments in onCreate; null when none was passed, in which case the
     * location text, the passenger pin, the camera move to the passenger and the answer request
     * are all skipped.
     */
    private NotificationData notificationData;
    /**
     * Set once the first accept or refuse request is queued and never cleared here, so later taps
     * and the countdown's end send nothing more from this instance.
     */
    private boolean responseSent = false;
    private TextView acceptTimeTV;

    private ImageButton drawerIconIB;
    public Dialog dialog;
    private Button confirmBT, cancelBT;
    /**
     * True between onResume and onPause; the 100 ms display loop reschedules itself only while it
     * is set.
     */
    private boolean is_active;
    private Timer rideRequestTimer;

    /**
     * A Handler made with no looper argument binds to the thread that constructs the fragment, so
     * the display loop runs there.
     */
    private Handler updateTimerHandler = new Handler();
    /**
     * Last request-closed dialog, kept so a still-visible one can be dismissed before a new one is
     * shown.
     */
    private Dialog dialogReject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, or without the key, notificationData stays null.
        if (bundle != null) {
            if (bundle.containsKey("notificationData")) {
                notificationData = bundle.getParcelable("notificationData");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A reused view may still be attached to its former container; it is detached first so it
        // can be returned again without Android refusing a child that already has a parent.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        }
        try {
            view = inflater.inflate(R.layout.fragment_home_confirm_ride, container, false);
        } catch (InflateException e) {
            // keep the previously inflated view
        }
        // initUI also restarts the countdown, so each newly created view starts again at 40.
        initMap();
        initUI();
        return view;
    }

    /**
     * This method will initialize UI
     */
    private void initUI() {
        onOffLineTB = (CheckBox) view.findViewById(R.id.onOffLineTB);
        btnPanicIV = (ImageView) view.findViewById(R.id.btnPanicIV);
        passengerLocationCTV = (CustomTextView) view.findViewById(R.id.passengerLocationCTV);
        distanceCBTV = (CustomBoldTextView) view.findViewById(R.id.distanceCBTV);
        refuseTV = (TextView) view.findViewById(R.id.refuseTV);
        acceptTV = (TextView) view.findViewById(R.id.acceptTV);
        acceptTimeTV = (TextView) view.findViewById(R.id.acceptTimeTV);
        drawerIconIB =(ImageButton) view.findViewById(R.id.drawerIconIB);
        onOffLineTB = (CheckBox) view.findViewById(R.id.onOffLineTB);

        // Only the location text depends on the request; the rest of the screen is set up even
        // without one.
        if (notificationData != null) {
            passengerLocationCTV.setText(notificationData.rideData.current_location);
        }
        // The box is ticked when the stored profile has is_online equal to 0, the same rule
        // onSyncSuccess applies after a toggle.
        if(baseActivity.getUserProfileDataFromPrefStore().is_online == 0) {
            onOffLineTB.setChecked(true);
        } else
            onOffLineTB.setChecked(false);
        // The box's final state comes from the profile saved when the server replies, not from the
        // tap itself.
        onOffLineTB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isOnlineApi();
            }
        });
        drawerIconIB.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).slideMenu.open(false, true);
            }
        });
        refuseTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptRejectResponseApi(Const.STATE_REJECT);
            }
        });
        acceptTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptRejectResponseApi(Const.STATE_ACCEPT);
            }
        });
        btnPanicIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanicDialog();
            }
        });

        // Const.timer is static, so a countdown left over from an earlier request is cancelled
        // here. It must already be null when startTimer runs, because startTimer's stopTimer would
        // otherwise reset the counter to 0 right after it is set to 40.
        if(Const.timer !=null){
            Const.timer.cancel();
            Const.timer =null;
        }
        // With the first tick running at once, 40 becomes 39 immediately and reaches 0 about 39 s
        // in; the tick at 40 s then sends the refusal.
        Const.timeCounter = 40;
        Log.e("sssss timeCounter",""+Const.timeCounter);
        startTimer();
    }

    /**
     * This method will show panic dialog
     */
    private void showPanicDialog() {
        // A new dialog replaces the field each time; the panic request is sent only from its
        // confirm button.
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_confirm, null);
        dialog.setContentView(view);
        // Copying the current window attributes first keeps the window's other settings while only
        // width, height and gravity change, giving a full-width, centred dialog.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        confirmBT = (Button) view.findViewById(R.id.confirmBT);
        cancelBT = (Button) view.findViewById(R.id.cancelBT);
        cancelBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirmBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                panicApi();
            }
        });
        dialog.show();
    }

    /**
     * This method will use for panic api
     */
    private void panicApi() {
        // Offline, nothing is sent and no message is shown; online, the reply is handled under
        // driver/panic in onSyncSuccess.
        if (baseActivity.isNetworkAvailable()) {
            syncManager.getFromServer("api/driver/panic", null, this);
            baseActivity.startProgressDialog();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        is_active = true;
        // Starts a display loop each time the screen returns; onPause clears is_active, which ends
        // the loop at its next run.
        updateRunningTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        is_active = false;
    }

    @Override
    public void onDestroyView() {
        // Leaving the screen stops the countdown, so no automatic refusal comes from a screen no
        // longer shown; a new view starts it again from 40. The map goes with the view.
        stopTimer();
        // Cleared so initMap asks for the map again when a new view is created.
        googleMap = null;
        super.onDestroyView();
    }

    /**
     * This method will set markers of driver and passenger
     */
    private void setDriverPassengerMarkers() {
        // googleMap must already be set here; this method is called only from the map-ready
        // callback, after the field is assigned.
        if (notificationData != null) {
            if (notificationData.rideData != null) {
                MarkerOptions marker = new MarkerOptions().position(new LatLng(notificationData.rideData.current_loc_lat, notificationData.rideData.current_loc_longt));
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_passenger));
                googleMap.addMarker(marker);
            }
        }
        // The driver pin comes from the activity's current address; with no known address, only
        // the passenger pin is placed.
        Address address = ((MainActivity) baseActivity).getCurrentLocation();
        if (address != null) {
            MarkerOptions marker = new MarkerOptions().position(new LatLng(address.getLatitude(), address.getLongitude()));
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_d_driver));
            googleMap.addMarker(marker);
        }
    }

    /**
     * <p>
     * This method will animate map camera to passenger lat long
     * </p>
     */
    private void animateCameraToPassenger() {
        // Fallback used by drawPath when fitting both points fails; it centres the camera on the
        // passenger at zoom 15.
        if (notificationData != null) {
            if (notificationData.rideData != null) {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(notificationData.rideData.current_loc_lat, notificationData.rideData.current_loc_longt)).zoom(15).build();
                googleMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     *  This method will call api for accept or reject
     * @param response 1 to accept, 2 to reject
     */
    private void acceptRejectResponseApi(int response) {
        // Nothing is sent offline. responseSent then stays false, so a later tap can still send.
        if (baseActivity.isNetworkAvailable() && !responseSent) {
            // A missing request also sends nothing and leaves responseSent false.
            if (notificationData != null) {
                RequestParams params = new RequestParams();
                // The answer is sent as Notification[state_id], with the notification id in the
                // query string.
                params.put("Notification[state_id]", response);
                baseActivity.syncManager.sendToServer("api/notification/response?id=" + notificationData.notification_id, params, this);
                baseActivity.log("=====ride notification  " + notificationData.notification_id);
                baseActivity.startProgressDialog();
                // Set only after the request is queued, so the guard above blocks both a second
                // tap and the countdown's own refusal.
                responseSent = true;
            }
        }
    }

    /***
     * This method will use for online and offline the perticular user
     */
    private void isOnlineApi() {
        // The value sent is the opposite of the stored flag: a stored 0 sends 1, and any other
        // value sends 0. The stored profile changes only when the reply arrives.
        RequestParams params = new RequestParams();
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        if (userProfileData.is_online == 0) {
            params.put("User[is_online]", 1);
        } else {
            params.put("User[is_online]", 0);
        }
        baseActivity.syncManager.sendToServer("api/user/is-online", params, this);
        baseActivity.startProgressDialog();
    }

    /**
     * This method will call where you get response of server
     *
     * @param controller contain name of controller
     * @param action     contain name of action
     * @param status     contain status
     * @param jsonObject contain JSONObject
     */
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        // Replies are told apart by controller and action; user and notification names are
        // compared exactly, driver/panic ignoring case.
        if (controller.equals("user") && action.equals("is-online")) {
            if (status) {
                try {
                    // The returned profile is saved first, so the check below reads the server's
                    // new is_online; without detail, the old stored value is used.
                    if (jsonObject.has("detail")) {
                        baseActivity.saveUserProfileDataInPrefStore(baseActivity.getUserProfileData(jsonObject.getJSONObject("detail")));
                    }
                    if (baseActivity.getUserProfileDataFromPrefStore().is_online == 0) {
                        baseActivity.showToast(baseActivity.getString(R.string.you_are_now_online));
                        onOffLineTB.setChecked(true);
                    } else {
                        baseActivity.showToast(baseActivity.getString(R.string.you_are_now_offline));
                        onOffLineTB.setChecked(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
       else if (controller.equals("notification") && action.equals("response")) {
            if (status) {
                try {
                    if (jsonObject.has("detail")) {
                        JSONObject detailObject = jsonObject.getJSONObject("detail");
                        // Any reply carrying detail ends the countdown. The counter is then forced
                        // to 0 because stopTimer resets it only when a timer was still running.
                        stopTimer();
                        Log.e("DetailOjrct",""+detailObject);
                        Const.timeCounter = 0;
                        // state_id arrives as a string and is parsed so it can be compared with
                        // the Const states.
                        int state_id = Integer.parseInt(detailObject.getString("state_id"));
                        if (state_id == Const.STATE_ACCEPT) {
                            // An accept moves on only when the reply includes the ride. All shown
                            // notifications are cancelled, LocationUpdateService is stopped and
                            // the ride becomes appData.journeyData before the home fragment takes
                            // over.
                            if (detailObject.has("ride")) {
                                NotificationManager notificationManager =
                                        (NotificationManager) baseActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancelAll();
                                LocationUpdateService.stopService(baseActivity);
                                appData.journeyData = baseActivity.getJourneyData(detailObject.getJSONObject("ride"));
                                Log.e("DetailRide",""+detailObject.getJSONObject("ride"));
                                ((MainActivity) baseActivity).goToHomeFragment();
                            }
                        } else if (state_id == Const.STATE_REJECT) {
                            if(Const.timeCounter == 0 ) {
                            }
                            // A refusal only records the rejectRide flag in the store.
                            baseActivity.store.saveString("rejectRide", "yes");
                        }
                    }
                    // A message, with or without detail, also stops the countdown, returns to home
                    // and shows the message as a toast.
                    if (jsonObject.has("message")) {
                        stopTimer();
                        Const.timeCounter = 0;
                        if(Const.timeCounter == 0 ) {
                            ((MainActivity) baseActivity).goToHomeFragment();
                        }

                        ((MainActivity) baseActivity).goToHomeFragment();
                        baseActivity.showToast(jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed answer is treated as the request being closed. The countdown stops, the
                // screen goes home, and the server's message, or its error when there is none, is
                // shown as a toast and in the dialog.
                stopTimer();
                Const.timeCounter = 0;
                try {
                    ((MainActivity) baseActivity).goToHomeFragment();
                    if (jsonObject.has("message")) {
                        baseActivity.showToast(jsonObject.getString("message"));
                        // Every branch shows a fresh dialog; a still-visible earlier one is
                        // dismissed first so two do not stack.
                        if(dialogReject ==null) {
                            showRejectDialog(jsonObject.getString("message"));
                        }
                        else if (dialogReject.isShowing()) {
                            dialogReject.dismiss();

                            showRejectDialog(jsonObject.getString("message"));

                        } else {
                            showRejectDialog(jsonObject.getString("message"));
                        }
                    }else {
                        baseActivity.showToast(jsonObject.getString("error"));
                        if(dialogReject ==null) {
                            showRejectDialog(jsonObject.getString("error"));
                        }
                        else if (dialogReject.isShowing()) {
                            dialogReject.dismiss();

                            showRejectDialog(jsonObject.getString("error"));

                        } else {
                            showRejectDialog(jsonObject.getString("error"));
                        }
                    }
                    // The rejectRide flag is recorded after a failed answer as well.
                    baseActivity.store.saveString("rejectRide", "yes");}
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("panic")) {
            // The panic reply only gives feedback, as a toast.
            if (status) {
                baseActivity.showToast(baseActivity.getString(R.string.send_help));
            } else {
                try {
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * This method will show a dialog with the reason the ride request was closed
     */
    private void showRejectDialog(String msg) {

        // Built fresh on each call and stored so onSyncSuccess can tell whether one is still
        // showing.
        dialogReject = new Dialog(baseActivity);

        dialogReject.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dialog_accepted_another_driver, null);

        dialogReject.setContentView(view);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogReject.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogReject.getWindow().setAttributes(lp);

        Button confirmBT = (Button) view.findViewById(R.id.confirmBT);
        TextView reasonTV = (TextView) view.findViewById(R.id.reasonTV);

        // The reason shown is the server's message or error text as passed in.
        reasonTV.setText(msg);

        confirmBT.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                dialogReject.dismiss();

            }
        });

        dialogReject.show();
    }

    /**
     * This method will Initialize google map
     */
    private void initMap() {
        // The map is a child fragment inside the inflated layout, so it is looked up through the
        // child fragment manager.
        map = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        try {
            // Asks for the map only while none is held; after onDestroyView clears it, a new view
            // asks again.
            if (googleMap == null) {
                map.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {

                            }
                        });
                        // The field must be set before the two calls below, which read it;
                        // otherwise drawPath would loop back into initMap.
                        HomeConfirmRideFragment.this.googleMap = googleMap;
                        setDriverPassengerMarkers();
                        drawPath();
                    }
                });


            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * This method will draw the route of driver current position
     * to passenger current position
     */
    private void drawPath() {
        // With no map yet, this defers: initMap's ready callback calls drawPath again once the
        // field is set.
        if (googleMap == null) {
            initMap();
        } else {
            Address address = ((MainActivity) baseActivity).getCurrentLocation();
            // Without a known driver address, neither the camera fit nor the route download
            // happens.
            if (address != null) {
                String url = getDirectionsUrl(new LatLng(address.getLatitude(), address.getLongitude()), new LatLng(notificationData.rideData.current_loc_lat, notificationData.rideData.current_loc_longt));
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(address.getLatitude(), address.getLongitude()));
                builder.include(new LatLng(notificationData.rideData.current_loc_lat, notificationData.rideData.current_loc_longt));
                LatLngBounds bounds = builder.build();
                // 70 px of padding keeps both pins away from the map edges.
                int padding = 70;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                // newLatLngBounds throws when the map view has not been laid out yet; the catch
                // then centres on the passenger instead.
                try {
                    googleMap.animateCamera(cu);
                } catch (Exception e) {
                    e.printStackTrace();
                    animateCameraToPassenger();
                }
                // Along with the directions url built above, the task gets both endpoints, the map
                // and the distance view.
                BaseFragment.DownloadTask downloadTask = new BaseFragment.DownloadTask(new LatLng(address.getLatitude(), address.getLongitude()), new LatLng(notificationData.rideData.current_loc_lat, notificationData.rideData.current_loc_longt), googleMap, distanceCBTV);
                // Start downloading json data from Google Directions API
                downloadTask.execute(url);
            }
        }
    }

    /**
     * This method will update running timer
     */
    private void updateRunningTimer() {
        // Runs every 100 ms, so the displayed number follows the one-second ticks to within a
        // tenth of a second.
        updateTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once is_active is false, the run does nothing and does not repost, which ends
                // the loop.
                if (is_active) {
                    acceptTimeTV.setText(""+Const.timeCounter);
                    // At 0 it refuses and leaves; if an answer was already sent, the refusal is
                    // dropped and only the move home happens.
                    if(Const.timeCounter == 0) {
                            acceptRejectResponseApi(Const.STATE_REJECT);
                        ((MainActivity) baseActivity).goToHomeFragment();
                    }
                        else {
                        updateRunningTimer();
                    }

                }
            }
        }, 100);
    }

    /**
     * stopTimer here matters only when a timer is still running, and it then also sets the counter
     * to 0. Callers that set a starting count must therefore clear Const.timer first, as initUI
     * does.
     */
    public void startTimer() {
        stopTimer();
        Const.timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's own thread, so the work is posted to handler;
                // the counter then changes and requests are sent on the thread that created the
                // fragment.
                handler.post(task);

            }
        };
        // The first run happens at once, then one every 1000 ms.
        Const.timer.schedule(timerTask, 0,1000);
    }

    /**
     * stop the timer, if it's not already null
     */
    public void stopTimer() {
        // Does nothing when no timer is running, and in that case leaves the counter untouched.
        if (Const.timer != null) {
            Const.timer.cancel();
            Const.timer = null;
            Const.timeCounter = 0;
        }
    }

    /**
     * callback method of timer handler.
     */
    private android.os.Handler handler = new android.os.Handler();
    /**
     * On each tick above 0, it lowers the counter by one. At 0 with a timer still set, it sends
     * the refusal and cancels and clears the timer, so this happens once per timer.
     */
    Runnable task
            = new Runnable() {
        public void run() {
            if(Const.timeCounter == 0){

                // A run posted just before stopTimer finds the timer null and the counter 0, so it
                // does not refuse.
                if(Const.timer!=null){
                    acceptRejectResponseApi(Const.STATE_REJECT);
                    Const.timer.cancel();
                    Const.timer = null;
                }
            }
            else {
                        Const.timeCounter--;
                        Log.e("sssss", "" + Const.timeCounter);
            }
        }
    };



}
