/*
 * Checks which screen MainActivity shows for a driver's journey, at start-up and when told through
 * goToHomeFragment or onHandleNotification. The tests set the journey's state or send a push
 * bundle, then read the fragment shown. The home-map test checks that a camera stop and the
 * recentre button write the driver's position to the server, using the GPS and geocoder shadows of
 * RideJobs. The rest cover the online switch, the panic dialog counted through server.answered(),
 * and opening a ride for a registered rider from the driver's phone.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.widget.CheckBox;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.priroza.activity.MainActivity;
import com.priroza.fragment.CheckoutFragment;
import com.priroza.fragment.HomeConfirmArrivalFragment;
import com.priroza.fragment.HomeConfirmRideFragment;
import com.priroza.fragment.HomeFragment;
import com.priroza.fragment.HomePassengerInsideFragment;
import com.priroza.fragment.HomeWeArrivedFragment;
import com.priroza.fragment.OpenRideFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5: the start's screen by journey state, the home map, online/offline, panic, open ride. */
public class RideStartJobsTest extends RideJobs {

    @Test
    public void startShowsTheScreenOfTheDriversJourney() throws Exception {
        driver();
        MainActivity main = start();
        assertTrue(shown(main) instanceof HomeFragment);

        JSONObject req = request("Rui Costa", "11911112222");
        // A fresh launch with no push: start-up itself finds the pending request and opens the
        // request screen.
        main = launch(MainActivity.class);
        assertTrue(shown(main) instanceof HomeConfirmRideFragment);
        assertTrue(texts(shown(main).getView()).contains("Av. Paulista 1000"));

        // With the ride at state 1 on the server, the next launch opens the arrival screen and
        // puts the journey's id in appData.
        driveRide(auth, req, 1, null, null);
        main = launch(MainActivity.class);
        assertTrue(shown(main) instanceof HomeConfirmArrivalFragment);
        assertEquals(req.getInt("id"), main.appData.journeyData.id);
    }

    @Test
    public void goToHomeFragmentPicksTheScreenByJourneyState() throws Exception {
        driver();
        JSONObject req = request("Rui Costa", "11911112222");
        driveRide(auth, req, 1, null, null);
        MainActivity main = start();
        JSONObject journey = call("api/user/journey-details", auth).getJSONObject("detail");
        // Each row is a state_id and the screen it must give, with -1 meaning no journey at all.
        // For example 4 and 5 both give the passenger-inside screen, 7 and 10 checkout, while 2,
        // 3, 8 and 9 fall back to Home.
        Object[][] cases = {{-1, HomeFragment.class}, {1, HomeConfirmArrivalFragment.class}, {2, HomeFragment.class},
                {3, HomeFragment.class}, {4, HomePassengerInsideFragment.class}, {5, HomePassengerInsideFragment.class},
                {6, HomeWeArrivedFragment.class}, {7, CheckoutFragment.class}, {10, CheckoutFragment.class},
                {8, HomeFragment.class}, {9, HomeFragment.class}};
        for (Object[] c : cases) {
            // The same JSON object is rewritten for each row and parsed again through
            // getJourneyData, so only state_id differs between rows.
            main.appData.journeyData = (int) c[0] < 0 ? null : main.getJourneyData(journey.put("state_id", c[0]));
            main.goToHomeFragment();
            settle();
            assertEquals("state " + c[0], c[1], shown(main).getClass());
        }
    }

    /** A push bundle as the server sends it. */
    static Bundle push(String controller, String type) {
        // All values are strings; controller and type_id vary per case, and the other keys are the
        // same in every bundle.
        Bundle b = new Bundle();
        for (String[] kv : new String[][]{{"controller", controller}, {"type_id", type}, {"model_type", "Ride"},
                {"notification_id", "1"}, {"create_user_id", "1"}, {"title", "t"}, {"message", "m"}}) {
            b.putString(kv[0], kv[1]);
        }
        return b;
    }

    @Test
    public void onHandleNotificationPicksTheScreenByPush() throws Exception {
        driver();
        JSONObject req = request("Rui Costa", "11911112222");
        MainActivity main = start();
        assertTrue(shown(main) instanceof HomeConfirmRideFragment);
        // "notification" type 1 moves on only from the request screen; "ride" type 1 from anywhere.
        driveRide(auth, req, 1, null, null);
        main.appData.journeyData = main.getJourneyData(call("api/user/journey-details", auth).getJSONObject("detail"));
        // Rows run in order on one activity, so each starts from the screen the previous row left.
        // The first "notification" 1 moves from the request screen to arrival, while the later
        // one, arriving on Home after "ride" 2, leaves Home in place.
        Object[][] cases = {{"notification", "1", HomeConfirmArrivalFragment.class}, {"ride", "2", HomeFragment.class},
                {"notification", "1", HomeFragment.class}, {"ride", "1", HomeConfirmArrivalFragment.class},
                {"ride", "3", HomeFragment.class}, {"ride", "4", HomePassengerInsideFragment.class},
                {"notification", "5", HomePassengerInsideFragment.class}, {"ride", "6", HomeWeArrivedFragment.class},
                {"notification", "2", HomeFragment.class}, {"notification", "6", HomeWeArrivedFragment.class}};
        for (Object[] c : cases) {
            main.onHandleNotification(push((String) c[0], (String) c[1]));
            settle();
            assertEquals(c[0] + " " + c[1], c[2], shown(main).getClass());
        }
        // 7 and 10 ask the server for the journey: the ride is at "driver arrived" there.
        call("api/ride/driver-arrival?id=" + req.getString("id"), auth);
        main.onHandleNotification(push("ride", "7"));
        settle();
        assertTrue(shown(main) instanceof HomePassengerInsideFragment);
        assertEquals(4, main.appData.journeyData.state_id);
        // The passenger cancelled: the dialog says so and Home shows.
        call("passenger/cancel", null, "ride_id", req.getString("id"));
        // A "user" push of type 3 after the server-side cancel brings Home and a dialog with the
        // cancellation text.
        main.onHandleNotification(push("user", "3"));
        settle();
        assertTrue(shown(main) instanceof HomeFragment);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        assertTrue(cancelled.isShowing());
        assertTrue(texts(cancelled.getWindow().getDecorView()).contains(main.getString(R.string.ride_has_been_cancelleds)));
        // An empty type counts as a new request: the server's pending one is shown.
        request("Ana Lima", "11933334444");
        main.onHandleNotification(push("ride", ""));
        settle();
        assertTrue(shown(main) instanceof HomeConfirmRideFragment);
    }

    @Test
    public void cameraStopSendsThePositionAndChecksTheDebtAndRecentreGoesBackToTheFix() throws Exception {
        driver();
        // A cash ride paid earlier leaves a fee to pay.
        JSONObject req = request("Rui Costa", "11911112222");
        // Takes the request to state 6 with "25,00" and "3" as driveRide's last two arguments; the
        // debt dialog afterwards shows R$ 2,00.
        driveRide(auth, req, 6, "25,00", "3");

        MainActivity main = start();
        HomeFragment home = (HomeFragment) shown(main);
        // Start-up has already sent the GPS position FIX_LAT/FIX_LNG as the driver's location.
        assertEquals(FIX_LAT, profile().getString("lat"));
        assertEquals(FIX_LNG, profile().getString("longt"));
        Dialog debt = ShadowDialog.getLatestDialog();
        assertTrue(debt.isShowing());
        assertTrue(texts(debt.getWindow().getDecorView()).contains("R$ 2,00"));
        debt.dismiss();

        // The driver drags the map elsewhere: the new centre is sent.
        ((SupportMapFragment) home.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> m.animateCamera(
                CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(-23.6, -46.7)).zoom(15).build())));
        // settle() lets the camera move end, after which the new centre, -23.6, is on the server.
        settle();
        assertEquals("-23.6", profile().getString("lat"));
        // Recentre returns to the GPS position: the geocoder shadow's address shows, and
        // FIX_LAT/FIX_LNG are sent again, replacing -23.6.
        click(home.getView(), R.id.currentLocationIV);
        assertTrue(texts(home.getView()).contains("Praça da Sé, São Paulo"));
        assertEquals(FIX_LAT, profile().getString("lat"));
        assertEquals(FIX_LNG, profile().getString("longt"));

        // a tap on a new Home screen before its map is ready; the map then centres on the fix
        main.goToHomeFragment();
        // The transaction runs without settle(), so the new Home's map may not be ready when
        // tapped; the tap must still fill in the address.
        main.getSupportFragmentManager().executePendingTransactions();
        click(shown(main).getView(), R.id.currentLocationIV);
        assertTrue(texts(shown(main).getView()).contains("Praça da Sé, São Paulo"));
    }

    @Test
    public void theSwitchTakesTheServersAnswer() throws Exception {
        driver();
        MainActivity main = start();
        CheckBox online = main.findViewById(R.id.onOffLineTB);
        // Unchecked at first; after the first tap the server holds is_online 0, after the second
        // 1, and the switch and toast must match each answer.
        assertTrue(!online.isChecked());

        click(shown(main).getView(), R.id.onOffLineTB);
        assertTrue(online.isChecked());
        assertEquals(main.getString(R.string.you_are_now_online), ShadowToast.getTextOfLatestToast());
        assertEquals(0, profile().getInt("is_online"));

        click(shown(main).getView(), R.id.onOffLineTB);
        assertTrue(!online.isChecked());
        assertEquals(main.getString(R.string.you_are_now_offline), ShadowToast.getTextOfLatestToast());
        assertEquals(1, profile().getInt("is_online"));
    }

    @Test
    public void panicAsksFirstAndSendsOnlyOnConfirm() throws Exception {
        driver();
        MainActivity main = start();
        click(shown(main).getView(), R.id.btnPanicIV);
        Dialog ask = ShadowDialog.getLatestDialog();
        // answered() counts requests the test server has served, so an unchanged count shows
        // nothing went out on cancel.
        int answered = server.answered();
        click(ask.getWindow().getDecorView(), R.id.cancelBT);
        assertTrue(!ask.isShowing());
        assertEquals(answered, server.answered());
        assertTrue(!ShadowToast.showedToast(main.getString(R.string.send_help)));

        click(shown(main).getView(), R.id.btnPanicIV);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.confirmBT);
        // Confirming sends exactly one request and shows the send_help toast.
        assertEquals(answered + 1, server.answered());
        assertEquals(main.getString(R.string.send_help), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openRideForARegisteredRider() throws Exception {
        driver();
        // The rider has an e-mail, which the open-ride form then takes as the login.
        call("passenger/register", null, "full_name", "Rui Costa", "contact_no", "11911112222", "email", "rui@example.com",
                "password", "pw1");
        MainActivity main = start();
        click(shown(main).getView(), R.id.openRideLL);
        OpenRideFragment open = (OpenRideFragment) shown(main);
        TextInputLayout user = open.getView().findViewById(R.id.emailTIL), pass = open.getView().findViewById(R.id.passwordTIL);
        user.getEditText().setText("rui@example.com");
        pass.getEditText().setText("pw1");
        click(open.getView(), R.id.openRideBT);

        // The ride opens at state 1, named for the rider, with the GPS latitude and the geocoder
        // shadow's address as its current location.
        assertTrue(shown(main) instanceof HomeConfirmArrivalFragment);
        JSONObject ride = call("api/user/journey-details", auth).getJSONObject("detail");
        assertEquals("Rui Costa", ride.getString("passenger_name"));
        assertEquals(1, ride.getInt("state_id"));
        assertEquals(Double.parseDouble(FIX_LAT), ride.getDouble("current_loc_lat"), 1e-9);
        assertEquals("Praça da Sé, São Paulo", ride.getString("current_location"));
    }

    @Test
    public void openRideNeedsTheRidersLoginAndTheRightPassword() throws Exception {
        driver();
        call("passenger/register", null, "full_name", "Rui Costa", "contact_no", "11911112222", "password", "pw1");
        MainActivity main = start();
        click(shown(main).getView(), R.id.openRideLL);
        OpenRideFragment open = (OpenRideFragment) shown(main);
        TextInputLayout user = open.getView().findViewById(R.id.emailTIL), pass = open.getView().findViewById(R.id.passwordTIL);
        pass.getEditText().setText("pw1");
        int answered = server.answered();
        click(open.getView(), R.id.openRideBT);
        // An empty login is caught in the form, shown uppercased as the layout's error, and no
        // request reaches the server.
        assertEquals(main.getString(R.string.login_email_empty_error_msg).toUpperCase(), String.valueOf(user.getError()));
        assertEquals(answered, server.answered());

        // A phone number is tried as the login with a wrong password; the server's message is
        // shown, the form stays, and no ride is made.
        user.getEditText().setText("11911112222");
        pass.getEditText().setText("wrong");
        click(open.getView(), R.id.openRideBT);
        assertEquals("Incorrect e-mail, number or password", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof OpenRideFragment);
        assertEquals("No ride", call("api/user/journey-details", auth).getString("error"));
    }
}
