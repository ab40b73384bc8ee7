/*
 * Checks what the app does with pushes the server queues after passenger or admin actions,
 * delivered through deliverPushes. Foreground tests keep the logged-in MainActivity and read its
 * shown fragment or dialogs; background tests first pause it with background(), then launch the
 * MainActivity the push started, through startedByPush. The promotion test taps the posted
 * notifications by launching their saved intents. The last test skips the server and feeds built
 * bundles straight to MyGcmListenerService, checking a table of cases for broadcast, notification
 * and started activity.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.ChatFragment;
import com.priroza.fragment.CheckoutFragment;
import com.priroza.fragment.HomeConfirmArrivalFragment;
import com.priroza.fragment.HomeConfirmRideFragment;
import com.priroza.fragment.HomeFragment;
import com.priroza.fragment.HomePassengerInsideFragment;
import com.priroza.fragment.HomeWeArrivedFragment;
import com.priroza.fragment.NotificationFragment;
import com.priroza.fragment.PromotionFragment;
import com.priroza.utils.Const;
import com.priroza.utils.PrefStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Pushes the server queues, delivered with the app in front and in the background. */
public class PushJobsTest extends PassengerSideHarness {

    private String cancelled(MainActivity main) {
        // The cancellation text is read from the app's resource, so the checks follow the resource
        // and not a literal.
        return main.getString(R.string.ride_has_been_cancelleds);
    }

    /** Accepts the request the confirm-ride screen shows (this also ends its countdown). */
    private void accept(MainActivity main) {
        // The cast fails if any other screen is on top, so accept needs the confirm-ride screen
        // showing.
        HomeConfirmRideFragment ask = (HomeConfirmRideFragment) shown(main);
        click(ask.getView(), R.id.acceptTV);
        assertTrue(shown(main) instanceof HomeConfirmArrivalFragment);
    }

    @Test
    public void inFrontARideRequestAndThePassengersCancelReachTheScreen() throws Exception {
        // With no ride opened at login, the request must arrive as a push.
        MainActivity main = driverLogsIn(false);
        String ride = requestRide();
        deliverPushes();
        // The request has reached the screen if its pickup address appears in the shown view's
        // texts.
        assertTrue(texts(shown(main).getView()).contains("Av. Paulista 1000"));
        accept(main);

        call("passenger/cancel", null, "ride_id", ride);
        deliverPushes();
        assertTrue(dialogTexts(main).contains(cancelled(main)));
        assertTrue(shown(main) instanceof HomeFragment);
        // The journey the passenger cancelled ends in state 3 on the server.
        assertEquals(3, call("api/user/journey-details", auth).getJSONObject("detail").getInt("state_id"));
    }

    @Test
    public void inFrontEachRideStateChangeShowsItsScreen() throws Exception {
        // The ride opened at login is in state 1, which puts the arrival screen up at once.
        MainActivity main = driverLogsIn(true);
        assertTrue(shown(main) instanceof HomeConfirmArrivalFragment);
        // Rows are applied in order to the same ride: the state to set and the fragment class
        // expected after its push.
        Object[][] steps = {{4, HomePassengerInsideFragment.class}, {5, HomePassengerInsideFragment.class},
                {6, HomeWeArrivedFragment.class}, {7, CheckoutFragment.class}, {10, CheckoutFragment.class},
                {1, HomeConfirmArrivalFragment.class}, {3, HomeFragment.class}};
        for (Object[] step : steps) {
            call("admin/ride-state", null, "ride_id", rideId, "state_id", "" + step[0]);
            deliverPushes();
            // The message names the state of a failing row.
            assertEquals("type " + step[0], step[1], shown(main).getClass());
        }
    }

    @Test
    public void inFrontAPassengersMessageOpensTheChatUnlessItIsOpen() throws Exception {
        MainActivity main = driverLogsIn(true);
        // The ride is open, so the message reaches a chat with this passenger.
        passengerSays("Cheguei na esquina");
        deliverPushes();
        Fragment chat = shown(main);
        assertEquals("Rui Costa", ((TextView) chat.getView().findViewById(R.id.nameCBTV)).getText().toString());
        assertTrue(texts(chat.getView()).contains("Cheguei na esquina"));

        // msgOpen is "true" while the chat shows: a new message does not open another one
        int depth = main.getSupportFragmentManager().getBackStackEntryCount();
        passengerSays("Onde?");
        deliverPushes();
        assertSame(chat, shown(main));
        // An unchanged back stack shows no new chat was added.
        assertEquals(depth, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void inBackgroundARequestACancelAndAMessageStartMainOnTheirScreen() throws Exception {
        // Paused right after login, so every push here must start a new MainActivity.
        background(driverLogsIn(false));
        String ride = requestRide();
        deliverPushes();
        MainActivity main = startedByPush("openRide", "true");
        assertTrue(shown(main) instanceof HomeConfirmRideFragment);
        accept(main);

        background(main);
        call("passenger/cancel", null, "ride_id", ride);
        deliverPushes();
        // The extra name is matched exactly as the push service writes it.
        main = startedByPush("openRideCAncelled", "true");
        assertTrue(dialogTexts(main).contains(cancelled(main)));

        background(main);
        passengerSays("Esqueci minha bolsa");
        deliverPushes();
        // peek leaves the intent queued, so startedByPush below still gets it after the sender's
        // id is checked.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(riderId, next.getStringExtra("create_user_id"));
        main = startedByPush("openMessageScreen", "true");
        assertTrue(shown(main) instanceof ChatFragment);
        assertTrue(texts(shown(main).getView()).contains("Esqueci minha bolsa"));
    }

    @Test
    public void promotionAndAnnouncementBecomeNotificationsThatOpenTheirScreens() throws Exception {
        background(driverLogsIn(false));
        call("admin/promotion", null, "title", "Semana do motorista", "description", "Desconto", "code", "SEMANA",
                "price", "5", "kind", "default");
        call("admin/announcement", null, "title", "Nova tarifa", "description", "A tarifa muda amanha");
        deliverPushes();
        Application app = RuntimeEnvironment.getApplication();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Both admin pushes, arriving in the background, become exactly two notifications.
        assertEquals(2, shown.size());
        Class<?>[] screens = {PromotionFragment.class, NotificationFragment.class};
        String[] titles = {"Semana do motorista", "Nova tarifa"};
        for (int i = 0; i < 2; i++) {
            // The last saved intent is the one launched here as the tap's target.
            Intent[] tap = shadowOf(shown.get(i).contentIntent).getSavedIntents();
            MainActivity main = launch(MainActivity.class, tap[tap.length - 1]);
            // Assumes notifications are listed in the order posted: promotion first, then
            // announcement.
            assertEquals(screens[i], shown(main).getClass());
            assertTrue(texts(shown(main).getView()).contains(titles[i]));
        }
    }

    private Bundle push(String controller, String type, String model) {
        // Fixed id, sender, title and message, so only controller, type and model vary between
        // cases.
        Bundle b = new Bundle();
        for (String[] kv : new String[][]{{"controller", controller}, {"type_id", type}, {"model_type", model},
                {"notification_id", "77"}, {"create_user_id", "55"}, {"title", "t"}, {"message", "m"}}) {
            b.putString(kv[0], kv[1]);
        }
        return b;
    }

    @Test
    public void gcmRoutesByActiveStateControllerModelAndType() {
        Application app = RuntimeEnvironment.getApplication();
        PrefStore store = new PrefStore(app);
        List<Intent> broadcasts = new ArrayList<>();
        // Collects every local broadcast with the display action so each case can count them.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(Const.DISPLAY_MESSAGE_ACTION));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // One service instance is created once and reused for every case.
        MyGcmListenerService gcm = Robolectric.buildService(MyGcmListenerService.class).create().get();
        // In the background a message, a ride 0 or a user 3 starts MainActivity with its extra,
        // while ride 6 notifies instead; a promotion both broadcasts and notifies.
        Object[][] cases = {
                // is_active, msgOpen, controller, type_id, model_type, broadcast, notification, extra MainActivity gets
                {true, "false", "promotion", "", "Promotion", false, true, null},
                {true, "false", "announcement", "", "Announcement", false, true, null},
                {true, "false", "message", "1", "Message", true, false, null},
                {true, "true", "message", "1", "Message", false, false, null},
                {true, "false", "ride", "0", "Ride", true, false, null},
                {true, "false", "user", "3", "Ride", true, false, null},
                {true, "false", "ride", "6", "Ride", true, false, null},
                {false, "false", "message", "1", "Message", true, false, "openMessageScreen"},
                {false, "false", "ride", "0", "Ride", true, false, "openRide"},
                {false, "false", "user", "3", "Ride", true, false, "openRideCAncelled"},
                {false, "false", "ride", "6", "Ride", true, true, null},
                {false, "false", "promotion", "", "Promotion", true, true, null}};
        for (Object[] c : cases) {
            String name = java.util.Arrays.toString(c);
            store.saveBoolean("is_active", (Boolean) c[0]);
            store.saveString("msgOpen", (String) c[1]);
            // Reset to "yes" before each push, so the check below proves every push sets it back
            // to "no".
            store.saveString("rejectRide", "yes");
            broadcasts.clear();
            // Earlier notifications are cleared so posted counts only this case's.
            nm.cancelAll();
            gcm.onMessageReceived("push", push((String) c[2], (String) c[3], (String) c[4]));
            // Runs work the service posted to the main looper before anything is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, "no", store.getString("rejectRide"));
            // More than one broadcast counts as false, so the expected true means exactly one.
            assertEquals(name, c[5], broadcasts.size() == 1);
            List<Notification> posted = shadowOf(nm).getAllNotifications();
            assertEquals(name, c[6], posted.size() == 1);
            if ((Boolean) c[6]) {
                Intent[] tap = shadowOf(posted.get(0).contentIntent).getSavedIntents();
                // The tap carries the push's controller in the "controllers" extra.
                assertEquals(name, c[2], tap[tap.length - 1].getStringExtra("controllers"));
            }
            // getNextStartedActivity removes the intent, so no case sees an activity started by an
            // earlier one.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (c[7] == null) {
                assertNull(name, started);
            } else {
                assertEquals(name, "true", started.getStringExtra((String) c[7]));
            }
        }
    }
}
