/*
 * Runs the incoming-request screen against the test server. A passenger asks the logged-in driver
 * for a ride, the request arrives as a delivered push, and HomeConfirmRideFragment shows it. The
 * tests accept it, accept after the passenger cancelled, refuse it, or let its countdown run out.
 * They then check the screen shown, the journey and open offers on the server, the rejectRide
 * value kept in main.store, and the shared Const.timer.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.HomeConfirmArrivalFragment;
import com.priroza.fragment.HomeConfirmRideFragment;
import com.priroza.fragment.HomeFragment;
import com.priroza.utils.Const;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Jobs 6-7: a passenger's request reaches the driver as a push; accept, refuse, or let it expire. */
public class RideRequestJobsTest extends RideJobs {

    /** The driver, at Home, gets a passenger's request pushed and sees the request screen. */
    HomeConfirmRideFragment requested(MainActivity main, JSONObject[] req) throws Exception {
        assertTrue(shown(main) instanceof HomeFragment);
        // The one-element array hands the server's reply to the request back to the caller, which
        // needs its id.
        req[0] = request("Rui Costa", "11911112222");
        deliverPushes();
        HomeConfirmRideFragment ask = (HomeConfirmRideFragment) shown(main);
        assertTrue(texts(ask.getView()).contains("Av. Paulista 1000"));
        return ask;
    }

    /** Runs the countdown's display (Robolectric clock) while the real timer ticks, until the screen changes. */
    static void countDown(MainActivity main) {
        // At most 100 rounds of 100 ms, about ten seconds on both clocks, ending as soon as
        // another screen replaces the request. idleFor runs UI updates posted on the Robolectric
        // main looper, while sleep gives the real timer thread time to tick.
        for (int i = 0; i < 100 && shown(main) instanceof HomeConfirmRideFragment; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(100);
        }
    }

    boolean stillOffered() throws Exception {
        // An offer is still open while the server's reply carries a "request" key.
        return call("api/notification/requests", auth).has("request");
    }

    @Test
    public void aPushedRequestIsAccepted() throws Exception {
        driver();
        MainActivity main = start();
        JSONObject[] req = new JSONObject[1];
        click(requested(main, req).getView(), R.id.acceptTV);

        assertTrue(shown(main) instanceof HomeConfirmArrivalFragment);
        JSONObject ride = call("api/user/journey-details", auth).getJSONObject("detail");
        assertEquals(req[0].getInt("id"), ride.getInt("id"));
        assertEquals(1, ride.getInt("state_id"));
        // Accepting stops the countdown and clears the shared timer.
        assertNull(Const.timer);
    }

    @Test
    public void aRequestClosedMeanwhileShowsTheServersMessage() throws Exception {
        driver();
        MainActivity main = start();
        JSONObject[] req = new JSONObject[1];
        HomeConfirmRideFragment ask = requested(main, req);
        // The passenger cancels before the driver answers, so the accept fails on the server and
        // its message shows in both a toast and the reason dialog.
        call("passenger/cancel", null, "ride_id", req[0].getString("id"));
        click(ask.getView(), R.id.acceptTV);

        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(ShadowToast.showedToast("The passenger cancelled this ride"));
        Dialog reason = ShadowDialog.getLatestDialog();
        assertTrue(reason.isShowing());
        assertEquals("The passenger cancelled this ride", ((TextView) reason.findViewById(R.id.reasonTV)).getText().toString());
        assertEquals("yes", main.store.getString("rejectRide"));
        assertEquals("No ride", call("api/user/journey-details", auth).getString("error"));
    }

    @Test
    public void aRefusedRequestGoesHome() throws Exception {
        driver();
        MainActivity main = start();
        HomeConfirmRideFragment ask = requested(main, new JSONObject[1]);
        // offline, or once the answer is sent, a tap sends nothing and leaves no spinner
        online(false);
        click(ask.getView(), R.id.acceptTV);
        assertFalse(spinning(main));
        online(true);
        click(ask.getView(), R.id.refuseTV);
        // Refusing withdraws the offer on the server and records rejectRide "yes"; the accept tap
        // after it sends nothing.
        assertFalse(stillOffered());
        assertEquals("yes", main.store.getString("rejectRide"));
        click(ask.getView(), R.id.acceptTV);
        assertFalse(spinning(main));
        // countDown returns at once if Home is already shown, otherwise it waits for the timer to
        // bring it.
        countDown(main);
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void theCountdownRefusesAnUnansweredRequest() throws Exception {
        driver();
        MainActivity main = start();
        HomeConfirmRideFragment ask = requested(main, new JSONObject[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int left = Integer.parseInt(((TextView) ask.getView().findViewById(R.id.acceptTimeTV)).getText().toString());
        // After 100 ms the remaining seconds must read 21 to 40, so the countdown has only just
        // begun.
        assertTrue(left > 20 && left <= 40);
        assertTrue(stillOffered());

        Const.timeCounter = 2; // as if 38 of the 40 seconds had gone by
        // Two seconds remain, well inside countDown's ten.
        countDown(main);
        settle();
        assertTrue(shown(main) instanceof HomeFragment);
        // Expiry ends like a refusal: the offer is gone, rejectRide is "yes" and the timer is
        // cleared.
        assertFalse(stillOffered());
        assertEquals("yes", main.store.getString("rejectRide"));
        assertNull(Const.timer);
    }
}
