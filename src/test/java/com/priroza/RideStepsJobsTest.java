/*
 * Drives a driver's screen through the steps of an accepted ride and checks each step against the
 * UI and the server's journey record. Each test starts from rideIn with a ride state: 1 shows the
 * confirm-arrival screen and 4 the passenger-inside screen. It then taps views by id and reads the
 * shown fragment, started intents, toasts and journey().getInt("state_id"). Intents from taps are
 * captured with started, which empties the activity's queue first so only the tap's own intent is
 * returned. The cancel test also reads what the server kept under stored("records").
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.CheckoutFragment;
import com.priroza.fragment.CncelRideFragment;
import com.priroza.fragment.HomeConfirmArrivalFragment;
import com.priroza.fragment.HomeFragment;
import com.priroza.fragment.HomePassengerInsideFragment;
import com.priroza.fragment.HomeWeArrivedFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The ride's steps after acceptance: navigate and call, arrival, start and arrival at the destination, cancelling. */
public class RideStepsJobsTest extends RideHarness {

    /**
     * Taps the view and returns the first activity intent started after the tap, or null if the
     * tap started none; without emptying the queue first, an intent left by an earlier tap would
     * be returned instead.
     */
    private Intent started(MainActivity main, View screen, int id) {
        while (shadowOf(main).getNextStartedActivity() != null) ;
        click(screen, id);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void navigatesToThePickupAndCallsThePassenger() throws Exception {
        MainActivity main = rideIn(1, "3");
        Fragment f = shown(main);
        assertTrue(f instanceof HomeConfirmArrivalFragment);
        Intent nav = started(main, f.getView(), R.id.navIconIV);
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // In the Google Maps link any origin is accepted; the destination must be the pickup point
        // -23.5,-46.6.
        assertTrue(nav.getDataString(), nav.getDataString().matches("http://maps\\.google\\.com/maps\\?saddr=.*&daddr=-23\\.5,-46\\.6"));
        // A changed MapSetting takes effect on the next tap without rebuilding the fragment.
        main.store.saveString("MapSetting", "wazeMap");
        assertEquals("waze://?ll=-23.5,-46.6&navigate=yes", started(main, f.getView(), R.id.navIconIV).getDataString());
        Intent dial = started(main, f.getView(), R.id.callIV);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:11933334444", dial.getDataString());
        // Navigating and dialling leave the ride at state 1.
        assertEquals(1, journey().getInt("state_id"));
    }

    @Test
    public void navigationFollowsTheMapSetting() throws Exception {
        MainActivity main = rideIn(4, "3");
        View v = shown(main).getView();
        // With the passenger inside, the origin is the pickup point -23.5,-46.6 and the
        // destination is -23.6,-46.7; having no setting and having googleMap give this same link.
        String google = "http://maps.google.com/maps?saddr=-23.5,-46.6&daddr=-23.6,-46.7";
        assertEquals(google, started(main, v, R.id.navIconIV).getDataString());
        main.store.saveString("MapSetting", "googleMap");
        assertEquals(google, started(main, v, R.id.navIconIV).getDataString());
        main.store.saveString("MapSetting", "other");
        // A setting value that is neither wazeMap nor googleMap starts no activity.
        assertNull(started(main, v, R.id.navIconIV));
        // Waze goes to the destination; with no Waze on the phone, its store page, and with no store either a toast
        main.store.saveString("MapSetting", "wazeMap");
        assertEquals("waze://?ll=-23.6,-46.7&navigate=yes", started(main, v, R.id.navIconIV).getDataString());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
        // Registering a store activity for the market link lets the fallback to the Waze store
        // page resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        assertEquals(market.getData(), started(main, v, R.id.navIconIV).getData());
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(market, "com.android.vending");
        // With the store entry removed both links fail, no activity starts and a toast explains
        // why.
        assertNull(started(main, v, R.id.navIconIV));
        assertEquals("There are no service of waze map", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmsArrival() throws Exception {
        MainActivity main = rideIn(1, "3");
        // offline the tap sends nothing and leaves no spinner
        online(false);
        click(shown(main).getView(), R.id.confirmArrivalLL);
        assertFalse(spinning(main));
        assertEquals(1, journey().getInt("state_id"));
        online(true);
        // Once online, the same tap moves the ride from state 1 to 4 and replaces the screen with
        // the passenger-inside one naming the passenger.
        click(shown(main).getView(), R.id.confirmArrivalLL);
        assertTrue(shown(main) instanceof HomePassengerInsideFragment);
        assertTrue(texts(shown(main).getView()).contains("Ana Lima\n"));
        assertEquals(4, journey().getInt("state_id"));
    }

    @Test
    public void startsTheRideAndArrives() throws Exception {
        MainActivity main = rideIn(4, "3");
        online(false);
        click(shown(main).getView(), R.id.passengerInsideLL);
        assertFalse(spinning(main));
        online(true);
        // Online, the ride goes from state 4 to 6 and the arrival screen lists the passenger and
        // the drop-off address.
        click(shown(main).getView(), R.id.passengerInsideLL);
        Fragment f = shown(main);
        assertTrue(f instanceof HomeWeArrivedFragment);
        assertTrue(texts(f.getView()).contains("Ana Lima\nDestination\nAv. B, 20\n"));
        assertEquals(6, journey().getInt("state_id"));
        // The arrival button leads on to checkout.
        click(f.getView(), R.id.weArrivedBT);
        assertTrue(shown(main) instanceof CheckoutFragment);
    }

    @Test
    public void aStepTheServerRefusesKeepsTheScreenAndShowsWhy() throws Exception {
        MainActivity main = rideIn(1, "3");
        // Cancelling on the server from the passenger side makes the driver's next step be
        // refused; the screen must stay and the server's message is toasted.
        call("passenger/cancel", null, "ride_id", ride);
        click(shown(main).getView(), R.id.confirmArrivalLL);
        assertTrue(shown(main) instanceof HomeConfirmArrivalFragment);
        assertEquals("The ride is cancelled", ShadowToast.getTextOfLatestToast());
        // A fresh ride in state 4 repeats the check for the passenger-inside step.
        main = rideIn(4, "3");
        call("passenger/cancel", null, "ride_id", ride);
        click(shown(main).getView(), R.id.passengerInsideLL);
        assertTrue(shown(main) instanceof HomePassengerInsideFragment);
        assertEquals("The ride is cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelsTheRideWithAReasonAndAComment() throws Exception {
        MainActivity main = rideIn(1, "3");
        click(shown(main).getView(), R.id.cancelRideLL);
        // Confirming the cancel dialog with no reason ticked only toasts a prompt and leaves the
        // dialog open.
        clickIn(R.id.confirmBT);
        assertEquals(main.getString(R.string.please_select_Atleast_one_type), ShadowToast.getTextOfLatestToast());
        ListView reasons = dialogWith(R.id.cancelTypeLV).findViewById(R.id.cancelTypeLV);
        assertEquals(5, reasons.getAdapter().getCount());
        // a reason ticked and unticked again is none, also once the list redraws its row
        View first = reasons.getAdapter().getView(0, null, reasons);
        first.findViewById(R.id.typeCB).performClick();
        first.findViewById(R.id.typeCB).performClick();
        // Passing first back as convertView makes the adapter rebind that same view, so the check
        // below sees the adapter's own record of the choice.
        reasons.getAdapter().getView(0, first, reasons);
        assertTrue(!((CheckBox) first.findViewById(R.id.typeCB)).isChecked());
        // Confirming with nothing chosen keeps the ride on the confirm-arrival screen.
        clickIn(R.id.confirmBT);
        assertTrue(shown(main) instanceof HomeConfirmArrivalFragment);
        // Ticking row 1 lets the confirm through to the comment screen, which lists the same five
        // reasons.
        reasons.getAdapter().getView(1, null, reasons).findViewById(R.id.typeCB).performClick();
        clickIn(R.id.confirmBT);
        Fragment f = shown(main);
        assertTrue(f instanceof CncelRideFragment);
        assertEquals(5, ((ListView) f.getView().findViewById(R.id.cancelTypeLV)).getCount());
        click(f.getView(), R.id.sendmessageBT);
        // An empty comment is refused with a toast, and the ride stays at state 1.
        assertEquals(main.getString(R.string.please_enter_message), ShadowToast.getTextOfLatestToast());
        assertEquals(1, journey().getInt("state_id"));
        ((EditText) f.getView().findViewById(R.id.addCommentET)).setText("Nobody at the door");
        click(f.getView(), R.id.sendmessageBT);
        // With a comment, home is shown, a dialog confirms the cancellation and the ride moves to
        // state 3.
        assertTrue(shown(main) instanceof HomeFragment);
        assertTrue(texts(dialogWith(R.id.contentTV).getWindow().getDecorView()).contains("The ride has been cancelled"));
        assertEquals(3, journey().getInt("state_id"));
        @SuppressWarnings("unchecked")
        Map<String, Object> why = ((List<Map<String, Object>>) stored("records")).get(0);
        // The ticked row index 1 is sent as type_id 2, together with the typed comment.
        assertEquals("2 Nobody at the door", why.get("type_id") + " " + why.get("comment"));
        // the next ride's cancel, on the same screen, asks for a reason again
        clickIn(R.id.okBT);
        newRide(1, "3");
        // getJourneyDetailApi loads the new ride into the same activity; the reason chosen for the
        // previous ride must not carry over.
        main.getJourneyDetailApi();
        settle();
        click(shown(main).getView(), R.id.cancelRideLL);
        clickIn(R.id.confirmBT);
        assertEquals(main.getString(R.string.please_select_Atleast_one_type), ShadowToast.getTextOfLatestToast());
    }
}
