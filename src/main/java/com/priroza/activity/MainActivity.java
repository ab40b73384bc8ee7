/*
 * Hosts the app's main screen: a slide menu beside one content frame whose fragment is chosen from
 * the current journey's state, from the intent that started the activity, or from push
 * notification bundles. Server calls go out through syncManager, and their responses return to
 * onSyncSuccess, which tells them apart by controller and action. A journey-details response sets
 * appData.journeyData, which goToHomeFragment then maps to a ride-stage fragment. A
 * notification-requests response may open HomeConfirmRideFragment, and a user-profile response may
 * open ChatFragment. The stored flags "msgOpen" and "rejectRide" and the fields read from the
 * intent decide which of these paths runs, and the activity also keeps the screen awake while it
 * is alive.
 */
package com.priroza.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.data.CountryCodeData;
import com.priroza.data.NotificationData;
import com.priroza.data.OperatorSelectionData;
import com.priroza.data.UserProfileData;
import com.priroza.fragment.ChangeTaxiFragment;
import com.priroza.fragment.ChatFragment;
import com.priroza.fragment.CheckoutFragment;
import com.priroza.fragment.CncelRideFragment;
import com.priroza.fragment.ConfigrationsFragment;
import com.priroza.fragment.FavoritesRiderFragment;
import com.priroza.fragment.FinancialManagementFragment;
import com.priroza.fragment.HelpFragment;
import com.priroza.fragment.HistoryFragment;
import com.priroza.fragment.HomeConfirmArrivalFragment;
import com.priroza.fragment.HomeConfirmRideFragment;
import com.priroza.fragment.HomeFragment;
import com.priroza.fragment.HomePassengerInsideFragment;
import com.priroza.fragment.HomeWeArrivedFragment;
import com.priroza.fragment.InfoFragment;
import com.priroza.fragment.NotificationFragment;
import com.priroza.fragment.ProfileFragmentMain;
import com.priroza.fragment.PromotionFragment;
import com.priroza.fragment.ShareFragment;
import com.priroza.service.LocationUpdateService;
import com.priroza.utils.CustomBoldTextView;
import com.priroza.utils.RoundedTransformation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import me.tangke.slidemenu.SlideMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides handling clicks on the menu entries, the activity receives push bundles through
 * HandleNotification, permission results through PermCallback, and callbacks from the Google API
 * client, which are left empty.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
        BaseActivity.PermCallback, BaseActivity.HandleNotification, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Public so other code can open or close the menu; onClick closes it after every click it
     * receives.
     */
    public SlideMenu slideMenu;
    private ImageView changeCarIV;
    private CustomBoldTextView myProfileTextCTV, paymentTV, promotionTV, historyTV, favDriverTV, shareTV, configurationTV, exitTV;
    private TextView helpTV, infoTV, notificationTV, cartypeTV;
    private ImageView profileIV;
    private TextView userNameTV;
    private EditText mobileNoTV;
    private NotificationData notificationData;
    /**
     * Public flag that starts false; the code shown here never reads or changes it.
     */
    public boolean wasPaused = false;
    private TextWatcher cpfMask;
    private Timer rideRequestTimer;

    /**
     * Dial prefix found for the user's country in the country list response; it stays null until a
     * list entry matches the user's country id.
     */
    private String countryCode;
    /**
     * Holds the id of whichever list entry was checked last while the country list is scanned, so
     * it is only a loop variable kept as a field.
     */
    private String countryId;
    /**
     * id is the user's country id copied from the stored profile in setData. The others are string
     * extras from the starting intent, compared against "true" or, for controllers, against
     * "promotion"; any of them may be null.
     */
    private String id, openRide, openMessageScreen, create_user_id, controllers,openRideCAncelled;
    private Timer timer;
    private long timeCounter;
    private Dialog dialogCancel;
    /**
     * Profile read from the preference store by setData; the country list response uses its
     * contact_no to rebuild the mobile number with a prefix.
     */
    UserProfileData userProfileData;
    int userId;
    /**
     * Filled by the user/profile response. Both the ChatFragment opened from that response and the
     * answer button in showMessageDialog copy them into an OperatorSelectionData.
     */
    String full_name, username, image_file, mobile_no, address, country, message;
    /**
     * Built once at the end of onCreate, connected in onStart and disconnected in onStop;
     * getCurrentLocation reads the last known fix through it.
     */
    private GoogleApiClient mGoogleApiClient;
    private Dialog messgedialog;
    /**
     * Cleared and rebuilt on each country list response, so it never keeps entries from an earlier
     * list.
     */
    private ArrayList<CountryCodeData> countryCodeDatas = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Taken in onCreate and released in onDestroy; the keyguard lock below follows the same
     * pairing.
     */
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock lock;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags let the activity appear over the lock screen and turn the display on.
        // They must be set before the content view is inflated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Registers this activity as the receiver of push bundles; they arrive in
        // onHandleNotification.
        setHandleNotification(this);
        hideSoftKeyboard(this);
        // The keyguard is dismissed and a full wake lock with ACQUIRE_CAUSES_WAKEUP is taken, so
        // the screen lights up as soon as this activity is created. onDestroy gives both back.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        lock = keyguardManager.newKeyguardLock("MyKeyguardLock");
        lock.disableKeyguard();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        wakeLock.acquire();
        // init has to run before any routing below, because goToHomeFragment, the dialogs and the
        // responses use the views and the profile fields that it sets up.
        init();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, since the screen that opens here stands
        // in for them.
        notificationManager.cancelAll();
        // With "msgOpen" at "false", a later user/profile response may open ChatFragment;
        // onBackPressed sets it to "true", and then it stays blocked until the activity is created
        // again.
        store.saveString("msgOpen", "false");
        store.saveString("msgOpen","false");
        store.saveString("cvvWrong", "no");
        rideRequestTimer = new Timer();
        openRide = getIntent().getStringExtra("openRide");
        openRideCAncelled=getIntent().getStringExtra("openRideCAncelled");
        openMessageScreen = getIntent().getStringExtra("openMessageScreen");
        create_user_id = getIntent().getStringExtra("create_user_id");
        controllers = getIntent().getStringExtra("controllers");
        // With no "controllers" extra the normal start-up path runs, with ride routing and the
        // login check. "promotion" in any letter case opens PromotionFragment, and any other
        // non-null value opens NotificationFragment; neither of those two paths checks the login
        // or fetches the journey.
        if (controllers == null)
        {
            // Only a case-insensitive "true" asks for the sender's profile; the response opens the
            // chat screen, as long as "msgOpen" is still "false".
            if (openMessageScreen != null && openMessageScreen.equalsIgnoreCase("true")) {
                getUserView(create_user_id);
            }
            // A null openRide, or any value other than the exact "true", shows the screen for the
            // stored journey state. "true" first asks the server for journey details, and routing
            // then waits for that response.
            if (openRide == null) {
                log("=====coming ride in Main home");
                goToHomeFragment();
            }
            else if (openRide.equals("true")) {
                log("=====coming ride in Main true");
                getJourneyDetailApi();
            } else {
                log("=====coming ride in Main home");
                goToHomeFragment();
            }
            // Each path below ends in ShowCancelledRideDialog; a dialog that is already open is
            // dismissed first, so that only one stays on screen.
            if (openRideCAncelled != null &&  openRideCAncelled.equals("true")) {
                if(dialogCancel!=null){
                    if (dialogCancel.isShowing()) {
                        dialogCancel.dismiss();
                        ShowCancelledRideDialog();
                    }
                    else{
                        ShowCancelledRideDialog();
                    }
                }
                else{
                    ShowCancelledRideDialog();
                }

            }
            // A null or empty login status sends the user to LoginSignUpActivity, and
            // finishAffinity removes this activity and the others below it in the task, so Back
            // cannot come back here.
            if (syncManager.getLoginStatus() == null || syncManager.getLoginStatus().isEmpty()) {
                Intent intent = new Intent(MainActivity.this, LoginSignUpActivity.class);
                startActivity(intent);
                finishAffinity();
            } else {
                // For a push launch, the nested "extra" bundle goes straight to
                // onHandleNotification; afterwards the "isPush" extra on the intent is overwritten
                // with false.
                if (getIntent().hasExtra("isPush")) {
                    Bundle bundle = getIntent().getExtras();
                    if (bundle.containsKey("extra")) {
                        onHandleNotification(bundle.getBundle("extra"));
                    }
                    getIntent().putExtra("isPush", false);
                } else {
                    // A normal launch while logged in fetches journey details, and the response
                    // decides which fragment replaces the one shown above.
                    log("=====coming ride in Main false in joruney");
                    getJourneyDetailApi();
                }
            }
        }
        else if(controllers.equalsIgnoreCase("promotion")) {
            Fragment fragmentPromotion = new PromotionFragment();
            FragmentManager fragmentManagerPromotion = getSupportFragmentManager();
            fragmentManagerPromotion.beginTransaction()
                    .replace(R.id.frame_container, fragmentPromotion)
                    .commitAllowingStateLoss();
        }
        else
        {
            Fragment fragmentNotification = new NotificationFragment();
            FragmentManager fragmentManagerNotification = getSupportFragmentManager();
            fragmentManagerNotification.beginTransaction()
                    .replace(R.id.frame_container, fragmentNotification)
                    .commitAllowingStateLoss();
        }
        // The client is only built here and not connected; onStart connects it, and onStart always
        // runs after onCreate.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }


    /**
     * initialization of UI reference
     */
    private void init() {
        slideMenu = (SlideMenu) findViewById(R.id.slideMenu);
        // In window mode the whole content window slides aside to show the menu.
        slideMenu.setSlideMode(SlideMenu.MODE_SLIDE_WINDOW);
        profileIV = (ImageView) findViewById(R.id.profileIV);
        userNameTV = (TextView) findViewById(R.id.userNameTV);
        mobileNoTV = (EditText) findViewById(R.id.mobileNoTV);
        cartypeTV = (TextView) findViewById(R.id.cartypeTV);
        changeCarIV = (ImageView) findViewById(R.id.changeCarIV);

        myProfileTextCTV = (CustomBoldTextView) findViewById(R.id.myProfileTextCTV);
        paymentTV = (CustomBoldTextView) findViewById(R.id.paymentTV);
        promotionTV = (CustomBoldTextView) findViewById(R.id.promotionTV);
        historyTV = (CustomBoldTextView) findViewById(R.id.historyTV);
        favDriverTV = (CustomBoldTextView) findViewById(R.id.favDriverTV);
        notificationTV = (TextView) findViewById(R.id.notificationTV);
        helpTV = (TextView) findViewById(R.id.helpTV);
        infoTV = (TextView) findViewById(R.id.infoTV);
        shareTV = (CustomBoldTextView) findViewById(R.id.shareTV);
        configurationTV = (CustomBoldTextView) findViewById(R.id.configurationTV);
        exitTV = (CustomBoldTextView) findViewById(R.id.exitTV);

        myProfileTextCTV.setOnClickListener(this);
        changeCarIV.setOnClickListener(this);
        paymentTV.setOnClickListener(this);
        promotionTV.setOnClickListener(this);
        historyTV.setOnClickListener(this);
        favDriverTV.setOnClickListener(this);
        notificationTV.setOnClickListener(this);
        helpTV.setOnClickListener(this);
        infoTV.setOnClickListener(this);
        shareTV.setOnClickListener(this);
        configurationTV.setOnClickListener(this);
        exitTV.setOnClickListener(this);
        // setData has to come before getCountryCode, because the country list response compares
        // each entry with the id field that setData fills from the stored profile.
        setData();
        getCountryCode();
        slideMenu.setPrimaryShadowDrawable(getResources().getDrawable(R.drawable.shadow));
    }

    /**
     * The response returns to onSyncSuccess under controller "country" and action "index".
     */
    private void getCountryCode() {
        syncManager.getFromServer("api/country/index", null, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Play services must be available before the client connects. On API 23 exactly,
        // connecting also needs coarse location to be granted (request code 2); every other
        // version connects straight away.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if (Build.VERSION_CODES.M == Build.VERSION.SDK_INT) {
                if (checkPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 2)) {
                    mGoogleApiClient.connect();
                }
            } else {
                mGoogleApiClient.connect();
            }
        } else {
            showToast(getString(R.string.play_services_not_updated));
        }
        // Fine location (request code 0) controls the background location service. If the
        // permission still has to be asked for, permGranted starts the service once it is granted.
        if (checkPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0)) {
            LocationUpdateService.startService(MainActivity.this);
        }
    }

    @Override
    protected void onStop() {
        // Mirrors the connect calls in onStart; calling disconnect on a client that never
        // connected is harmless.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Without a network nothing is sent and no dialog is shown. The response comes back under
     * controller "user" and action "journey-details".
     */
    public void getJourneyDetailApi() {
        if (isNetworkAvailable()) {
            syncManager.getFromServer("api/user/journey-details", null, this);
            startProgressDialog();
        }
    }

    /**
     * Asks for the latest pending request; the notification/requests response decides whether
     * HomeConfirmRideFragment opens.
     */
    private void getLatestNotification() {
        if (isNetworkAvailable()) {
            syncManager.getFromServer("api/notification/requests", null, this);
            startProgressDialog();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);

        if (controller.equals("user") && action.equals("journey-details")) {
            if (status) {
                try {
                    // A successful response with no "detail" key changes nothing: journeyData
                    // keeps its old value and no fragment is shown.
                    if (jsonObject.has("detail")) {
                        appData.journeyData = getJourneyData(jsonObject.getJSONObject("detail"));
                        log("journey?_date>>>>  " + appData.journeyData);
                        // When "rejectRide" is "no" or unset, stale notifications are cleared and the
                        // latest pending ride request is fetched, which may open the confirm
                        // screen.
                        if (((store.getString("rejectRide", "no").equals("no")))) {
                            log("=====coming ride in Main rejectRide");
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                            getLatestNotification();
                        }
                        // Routing when openMessageScreen is non-null: "true" shows the journey
                        // screen and then fetches the sender's profile. Otherwise openRide
                        // decides, so "false" together with an openRide of "true" asks for the
                        // latest request, while a null openRide shows the journey screen.
                        if (openMessageScreen != null) {
                            if (openMessageScreen.equalsIgnoreCase("true")) {
                                goToHomeFragment();
                                getUserView(create_user_id);
                            }
                            else if (openRide == null) {
                                goToHomeFragment();
                            }
                            else if (openRide.equals("true"))
                            {
                                log("=====coming ride in Main true");
                                getLatestNotification();
                            }
                            else {
                                log("=====coming ride in Main home");
                                goToHomeFragment();
                            }
                        }
                        else if (openRide == null) {
                            goToHomeFragment();
                        }
                        else if (openRide.equals("true")) {
                            log("=====coming ride in Main true");
                            getLatestNotification();
                        }
                        else {
                            log("=====coming ride in Main home");
                            goToHomeFragment();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed response clears the journey, so goToHomeFragment falls back to
                // HomeFragment, unless openRide is "true", in which case the latest request is
                // fetched.
                appData.journeyData = null;
                if (openRide == null)
                {
                    goToHomeFragment();
                }
                else if (openRide.equals("true")) {
                    log("=====coming ride in Main true");
                    getLatestNotification();
                }
                else {
                    log("=====coming ride in Main home");
                    goToHomeFragment();
                }
            }
        }
        else if (controller.equals("notification") && action.equals("requests")) {
            try {
                if (status) {
                    // A successful response with no "request" key leaves the current fragment as
                    // it is.
                    if (jsonObject.has("request")) {
                        JSONObject request = jsonObject.getJSONObject("request");
                        // The data class is built from a fresh, empty Parcel, and its fields are
                        // set directly afterwards.
                        NotificationData notificationData = new NotificationData(Parcel.obtain());
                        notificationData.notification_id = request.getInt("notification_id");
                        log(" =====ride notification   " + notificationData.notification_id);
                        notificationData.ride_id = request.getInt("ride_id");
                        notificationData.type_id = request.getInt("type_id");
                        log(" =====ride id type id  " + notificationData.type_id);
                        notificationData.title = request.getString("title");
                        notificationData.driver_is_online = request.getString("driver_is_online");
                        notificationData.driver_is_available = request.getString("driver_is_available");
                        if (request.has("ride")) {
                            // Without a "ride" object, rideData keeps whatever value the
                            // NotificationData constructor gave it.
                            notificationData.rideData = getRideData(request.getJSONObject("ride"));
                        }

                        log("gsadvhwdevwehj" + store.getLong("storeRideRequestTimerCount") + "   " + notificationData.rideData.state_id + "   " + notificationData.driver_is_available);
                        // Worked case: online "YES", availability "available" and type_id 0 pass,
                        // because both string checks ignore case, and the confirm screen opens. If
                        // online is "no", or type_id is 1, HomeFragment or the journey screen is
                        // shown instead.
                        if (notificationData.driver_is_online.equalsIgnoreCase("yes") && notificationData.driver_is_available.equalsIgnoreCase("Available") && notificationData.type_id == 0) {
                            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                            // An existing HomeConfirmRideFragment is not replaced, so the same
                            // request arriving twice does not rebuild the screen; this transaction
                            // is also not put on the back stack.
                            if (!(currentFragment instanceof HomeConfirmRideFragment)) {
                                Fragment fragment = new HomeConfirmRideFragment();
                                Bundle bundle = new Bundle();
                                bundle.putParcelable("notificationData", notificationData);
                                fragment.setArguments(bundle);
                                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commitAllowingStateLoss();
                            }
                        } else {
                            goToHomeFragment();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (controller.equals("country") && action.equals("index")) {
            if (status) {
                try {
                    // The first pass fills countryCodeDatas. A parse error stops it early, leaving
                    // the entries read so far, and the second pass over "list" still runs.
                    countryCodeDatas.clear();
                    try {
                        JSONArray countryArray = jsonObject.getJSONArray("list");
                        for (int i = 0; i < countryArray.length(); i++) {
                            JSONObject countryObject = countryArray.getJSONObject(i);
                            CountryCodeData countryCodeData = new CountryCodeData(Parcel.obtain());
                            countryCodeData.id = countryObject.getInt("id");
                            countryCodeData.code = countryObject.getString("code");
                            countryCodeData.name = countryObject.getString("name");
                            countryCodeDatas.add(countryCodeData);
                        }
                    } catch (JSONException jsonException) {
                    }
                    // The user's country id (set in setData) is compared as a string. If several
                    // entries match, the last one wins. If none match, countryCode keeps its
                    // previous value; if there is none, the number is shown alone.
                    JSONArray countryArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < countryArray.length(); i++) {
                        JSONObject countryObject = countryArray.getJSONObject(i);
                        countryId = countryObject.getString("id");
                        if (countryId.equals(id)) {
                            countryCode = countryObject.getString("code");
                        }
                    }
                    // The number starts out unprefixed from setData and is rewritten here.
                    // Example: code "+55" with contact_no "11999" gives "+55 11999".
                    if (userProfileData != null) {
                        mobileNoTV.setText((countryCode == null ? "" : countryCode + " ") + userProfileData.contact_no);
                    }
                } catch (JSONException e) {
                }
            } else {
                countryCodeDatas.clear();
            }
        }
            else if (controller.equals("user") && action.equals("profile")) {
                // A failed profile response does nothing. On success the fields are stored even
                // when "msgOpen" blocks the chat, so the answer button in showMessageDialog can
                // still use them.
                if (status) {
                    try {
                        JSONObject object = jsonObject.getJSONObject("detail");
                        userId = object.getInt("id");
                        full_name = object.getString("full_name");
                        // username is taken from "full_name", the same key as full_name, so the
                        // two fields always hold the same value.
                        username = object.getString("full_name");
                        image_file = object.getString("image_file");
                        mobile_no = object.getString("contact_no");
                        address = object.getString("address");
                        country = object.getString("country_code");
                        if (store.getString("msgOpen").equals("false")) {
                            OperatorSelectionData operatorSelectionData = new OperatorSelectionData(Parcel.obtain());
                            operatorSelectionData.id = userId;
                            operatorSelectionData.full_name = full_name;
                            operatorSelectionData.username = username;
                            operatorSelectionData.image_file = image_file;
                            operatorSelectionData.mobile_no = mobile_no;
                            operatorSelectionData.address = address;
                            operatorSelectionData.country = country;
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("operatorData", operatorSelectionData);
                            Fragment fragment = new ChatFragment();
                            fragment.setArguments(bundle);
                            // Unlike the ride-stage screens, this chat transaction is added to the
                            // back stack, so Back can return to the previous screen.
                            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onClick (View v){
            // The base handler runs first for every click; only the exit entry is handled here,
            // and all other ids fall through to the shared close-and-hide steps.
            super.onClick(v);
            switch (v.getId()) {
                case R.id.exitTV:
                    // The logout request goes out before the login status is cleared locally. The
                    // local clean-up does not wait for the server's answer, and exitFromApp runs
                    // straight after.
                    syncManager.getFromServer("api/user/logout", null, this);

                    syncManager.setLoginStatus(null);
                    syncManager.handleCheck(false);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    LocationUpdateService.stopService(MainActivity.this);
                    exitFromApp();
                    break;
                default:
                    break;
            }
            // Runs for every click, including exit, so the menu never stays open over the next
            // screen.
            slideMenu.close(true);
            hideSoftKeyboard(MainActivity.this);
        }

        @Override
        public void onBackPressed () {
            // Clears the pending cancel type and blocks any profile response that arrives later
            // from opening the chat.
            cancelType = "";
            store.saveString("msgOpen", "true");
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
            // On a ride-stage screen, Back asks before closing every activity in the task. On one
            // of the menu screens listed next, it returns to the journey screen. Anywhere else it
            // pops the back stack when more than one entry exists, or else shows the journey
            // screen.
            if (fragment instanceof HomeFragment || fragment instanceof HomeConfirmRideFragment || fragment instanceof CheckoutFragment || fragment instanceof HomeConfirmArrivalFragment || fragment instanceof HomePassengerInsideFragment || fragment instanceof HomeWeArrivedFragment) {

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.are_you_sure_you_want_to_exit)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onClick(DialogInterface dialog, int id) {
                        // finishAffinity needs API 16, and the annotation marks this for lint.
                        finishAffinity();
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else if (fragment instanceof ProfileFragmentMain || fragment instanceof PromotionFragment || fragment instanceof HistoryFragment || fragment instanceof FavoritesRiderFragment || fragment instanceof ConfigrationsFragment || fragment instanceof InfoFragment || fragment instanceof FinancialManagementFragment || fragment instanceof ShareFragment || fragment instanceof ChangeTaxiFragment || fragment instanceof HelpFragment || fragment instanceof NotificationFragment) {
                goToHomeFragment();
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStack();
            } else {
                goToHomeFragment();
            }
        }

        public void setData () {
            // If no profile is stored, the header views keep their layout defaults and id stays
            // null, so no country entry will match later.
            userProfileData = getUserProfileDataFromPrefStore();
            if (userProfileData != null) {
                userNameTV.setText(userProfileData.full_name);
                mobileNoTV.setText(userProfileData.contact_no);
                // The country lookup in onSyncSuccess compares this value, as a string, with each
                // entry's "id".
                id = userProfileData.country_id;
                if (userProfileData.current_taxi != null) {
                    cartypeTV.setText(userProfileData.current_taxi.type + " | " + userProfileData
                            .current_taxi.license_plate);
                }
                try {
                    // The picture is resized to 250 by 250, center-cropped and drawn with corners
                    // rounded to a radius of 125; the placeholder shows until loading ends.
                    Picasso.with(this).load(userProfileData.image_file).placeholder(R.mipmap
                            .ic_profiles).transform(new RoundedTransformation(125, 0)).resize
                            (250, 250).centerCrop().into(profileIV);
                } catch (IllegalArgumentException e) {

                    e.printStackTrace();
                }
            }
        }

        /**
         * Maps the journey's state_id to a screen, and each transaction joins the back stack. Null
         * journey, 2, 3, 8 and any unlisted value go to HomeFragment; 1 goes to
         * HomeConfirmArrivalFragment; 4 and 5 to HomePassengerInsideFragment; 6 to
         * HomeWeArrivedFragment; 7 and 10 to CheckoutFragment. For example, state_id 5 shows the
         * passenger-inside screen.
         */
        public void goToHomeFragment () {
            store.getString("cvvWrong", "no");
            if (appData.journeyData == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).addToBackStack(null).commitAllowingStateLoss();
            } else {
                if (appData.journeyData.state_id == 1) {
                    // For state 1 and for states 2 and 3, the ride request timer reference is
                    // dropped; the other states leave it as it is.
                    rideRequestTimer = null;
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeConfirmArrivalFragment()).addToBackStack(null).commitAllowingStateLoss();
                } else if (appData.journeyData.state_id == 2 || appData.journeyData.state_id == 3) {
                    rideRequestTimer = null;
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).addToBackStack(null).commitAllowingStateLoss();
                } else if (appData.journeyData.state_id == 4 || appData.journeyData.state_id == 5) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomePassengerInsideFragment()).addToBackStack(null).commitAllowingStateLoss();
                } else if (appData.journeyData.state_id == 6) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeWeArrivedFragment()).addToBackStack(null).commitAllowingStateLoss();
                } else if (appData.journeyData.state_id == 7 ||appData.journeyData.state_id==10) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new CheckoutFragment()).addToBackStack(null).commitAllowingStateLoss();
                } else if (appData.journeyData.state_id == 8) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).addToBackStack(null).commitAllowingStateLoss();
                } else {
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).addToBackStack(null).commitAllowingStateLoss();
                }

            }
        }

        /**
         * Public so callers outside the activity can open the profile screen; the transaction
         * joins the back stack.
         */
        public void goToProfileFragment () {

            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new ProfileFragmentMain()).addToBackStack(null).commitAllowingStateLoss();

        }

        @Override
        public void permGranted ( int resultCode){
            LocationUpdateService.startService(MainActivity.this);
        }

        @Override
        public void permDenied ( int resultCode){

        }

        @Override
        public void onHandleNotification (Bundle bundle){
            log("=====ride notification on handle " + bundle.getString("notification_id"));
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
            if (bundle.containsKey("controller") && bundle.getString("controller").equalsIgnoreCase("ride")) {
                log("=====ride notification onride controll  " + bundle.getString("notification_id"));
                if (bundle.containsKey("type_id")) {
                    String type_ids = bundle.getString("type_id");
                    // An empty type becomes "0"; a non-numeric one fails to parse and leaves
                    // type_id at 0. For example, "abc" ends up fetching the latest request.
                    if (type_ids.isEmpty()) {
                        type_ids = "0";
                    }
                    int type_id = 0;
                    try {
                        type_id = Integer.parseInt(type_ids);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (type_id == 0) {
                        getLatestNotification();
                    }
                    else if (type_id == 1) {
                        if (fragment instanceof HomeConfirmRideFragment) {
                            Log.e("BaseActivity", "=====ride notification app open state_id   open hendle HomeConfirmRideFragment");
                        }
                        // For the "ride" controller, type 1 always shows the arrival screen; the
                        // check above only adds a log line. The "notification" branch below is
                        // stricter.
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeConfirmArrivalFragment()).addToBackStack(null).commitAllowingStateLoss();
                    }
                    else if (type_id == 6) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeWeArrivedFragment()).addToBackStack(null).commitAllowingStateLoss();
                    } else if (type_id == 4 || type_id == 5) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomePassengerInsideFragment()).addToBackStack(null).commitAllowingStateLoss();
                    }
                    else if (type_id == 2 || type_id == 3) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).addToBackStack(null).commitAllowingStateLoss();
                    } else if (type_id == 7 || type_id == 10) {
                     // Types 7 and 10 refetch the journey, and the response sends a journey in
                     // state 7 or 10 to CheckoutFragment. Type values not listed here do nothing.
                     getJourneyDetailApi();
                    }
                }
            } else if (bundle.containsKey("controller") && bundle.getString("controller").equalsIgnoreCase("user")) {
                // For the "user" controller, open dialogs on the arrival or passenger-inside
                // screens are closed, the cancelled-ride dialog is shown, and HomeFragment then
                // replaces whatever screen is current.
                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                if (currentFragment instanceof HomeConfirmArrivalFragment) {
                    if (((HomeConfirmArrivalFragment) currentFragment).dialog != null) {
                        if (((HomeConfirmArrivalFragment) currentFragment).dialog.isShowing()) {
                            (((HomeConfirmArrivalFragment) currentFragment).dialog).dismiss();
                        }

                    }
                }
                if (currentFragment instanceof CncelRideFragment) {
                    // This HomeFragment is replaced again by the one committed at the end of this
                    // branch.
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).addToBackStack(null).commitAllowingStateLoss();
                }

                if (currentFragment instanceof HomePassengerInsideFragment) {
                    if (((HomePassengerInsideFragment) currentFragment).dialog != null) {
                        if (((HomePassengerInsideFragment) currentFragment).dialog.isShowing()) {
                            (((HomePassengerInsideFragment) currentFragment).dialog).dismiss();
                        }
                    }
                }

                if(dialogCancel!=null){
                    if (dialogCancel.isShowing()) {
                        dialogCancel.dismiss();
                        ShowCancelledRideDialog();
                    }
                    else{
                        ShowCancelledRideDialog();
                    }
                }
                else{
                    ShowCancelledRideDialog();
                }

                Fragment homeFragment = new HomeFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                // This last transaction skips the back stack, so Back does not return to the
                // screen that was left.
                fragmentManager.beginTransaction().replace(R.id.frame_container, homeFragment).commitAllowingStateLoss();
            } else if (bundle.containsKey("controller") && bundle.getString("controller").equalsIgnoreCase("message")) {
                // A null fragment means nothing has been placed in the frame yet, so journey
                // details are fetched to choose the first screen.
                if (fragment == null) {
                    getJourneyDetailApi();
                }

                // The title is kept as the message text; the profile fetch that follows may then
                // open the chat screen.
                message = bundle.getString("title");
                getUserView(bundle.getString("create_user_id"));

            } else if (bundle.containsKey("controller") && bundle.getString("controller").equalsIgnoreCase("notification")) {
                if (bundle.containsKey("type_id")) {
                    log("=====ride notification on noti control  " + bundle.getString("notification_id"));
                    String type_ids = bundle.getString("type_id");
                    if (type_ids.isEmpty()) {
                        type_ids = "0";
                    }
                    int type_id = 0;
                    try {
                        type_id = Integer.parseInt(type_ids);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    log("=====ride notification on noti control type id  " + type_id);

                    if (type_id == 0) {
                        log("=====ride notification on noti control  " + bundle.getString("notification_id"));
                        getLatestNotification();
                    }
                    else if (type_id == 1) {
                        // In the "notification" branch, type 1 moves to the arrival screen only
                        // when the confirm screen is the one showing.
                        if (fragment instanceof HomeConfirmRideFragment) {
                            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeConfirmArrivalFragment()).addToBackStack(null).commitAllowingStateLoss();
                        }
                    }
                    else if (type_id == 6) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeWeArrivedFragment()).addToBackStack(null).commitAllowingStateLoss();
                    } else if (type_id == 4 || type_id == 5) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomePassengerInsideFragment()).addToBackStack(null).commitAllowingStateLoss();
                    }
                    else if (type_id == 2 || type_id == 3) {
                        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).addToBackStack(null).commitAllowingStateLoss();
                    } else if (type_id == 7 || type_id == 10) {


                        getJourneyDetailApi();
                    }

                }
            }

        }

        /**
         * The id is appended to the query string unencoded; a null id is sent as "null". The
         * response goes to the user/profile branch of onSyncSuccess.
         */
        private void getUserView (String id){
            syncManager.getFromServer("api/user/profile?id=" + id, null, this);
        }

        @Override
        public void onConnected ( @Nullable Bundle bundle){

        }

        @Override
        public void onConnectionSuspended ( int i){

        }

        @Override
        protected void onResume () {

            super.onResume();
        }

        @Override
        public void onConnectionFailed (@NonNull ConnectionResult connectionResult){

        }

        /**
         * Returns null if the client is null, neither location permission is granted, there is no
         * last known fix, the geocoder finds nothing, or it throws an IOException. Otherwise it
         * returns the first of at most one address. The geocoder call runs on the calling thread.
         */
        public Address getCurrentLocation () {
            Address currentAddress = null;
            if (mGoogleApiClient != null) {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                        .PERMISSION_GRANTED) {
                    Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    log("My log Last Location" + mLastLocation);
                    if (mLastLocation != null) {
                        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                        try {
                            List<Address> addressesList = geocoder.getFromLocation(mLastLocation.getLatitude(), mLastLocation
                                    .getLongitude(), 1);
                            if (addressesList != null && addressesList.size() > 0) {
                                currentAddress = addressesList.get(0);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return currentAddress;
        }

    @Override
    protected void onDestroy() {
        // Resets the stored ride-request counter and gives back the wake lock and the keyguard
        // lock taken in onCreate, so the screen can sleep and lock again.
        super.onDestroy();
        store.saveLong("storeRideRequestTimerCount", 0L);
        wakeLock.release();
        lock.reenableKeyguard();

    }

    /**
     * Shows a message with two buttons. OK stores "showDialog" as "false" and closes the dialog.
     * Answer closes it and opens ChatFragment, using the profile fields from the last user/profile
     * response, with the transaction on the back stack.
     */
    private void showMessageDialog(String message) {

        messgedialog = new Dialog(MainActivity.this);
        messgedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = inflater.inflate(R.layout.dialog_arrived_driver_answer, null);
        messgedialog.setContentView(promptView);

        // The window attributes are copied and then changed, so the dialog spans the screen width,
        // wraps its content's height and sits in the center.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(messgedialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        messgedialog.getWindow().setAttributes(lp);

        TextView messageTV = (TextView) promptView.findViewById(R.id.messageTV);
        messageTV.setText(message);
        Button answerBT = (Button) promptView.findViewById(R.id.answerBT);
        Button okBT = (Button) promptView.findViewById(R.id.okBT);

        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store.saveString("showDialog", "false");
                messgedialog.dismiss();
            }
        });
        answerBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messgedialog.dismiss();
                OperatorSelectionData operatorSelectionData = new OperatorSelectionData(Parcel.obtain());
                operatorSelectionData.id = userId;
                operatorSelectionData.full_name = full_name;
                operatorSelectionData.username = username;
                operatorSelectionData.image_file = image_file;
                operatorSelectionData.mobile_no = mobile_no;
                operatorSelectionData.address = address;
                operatorSelectionData.country = country;
                Bundle bundle = new Bundle();
                bundle.putParcelable("operatorData", operatorSelectionData);
                Fragment fragment = new ChatFragment();
                fragment.setArguments(bundle);
                getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();

            }
        });
        messgedialog.show();
    }

    /**
     * The dialog cannot be closed with Back or an outside tap, only with OK. Each call replaces
     * dialogCancel, so callers dismiss the old one first.
     */
    private void ShowCancelledRideDialog() {
        dialogCancel = new Dialog(MainActivity.this);
        dialogCancel.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promptView = inflater.inflate(R.layout.dialog_ride_canceeled_message, null);
        dialogCancel.setContentView(promptView);
        // Uses the same full-width, centered window layout as showMessageDialog.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialogCancel.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogCancel.getWindow().setAttributes(lp);
        dialogCancel.setCancelable(false);
        Button okBT = (Button) promptView.findViewById(R.id.okBT);

        // OK is the only way to close this dialog, and dismissing it does not change the fragment
        // underneath.
        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCancel.dismiss();
            }
        });
        dialogCancel.show();
    }
}
