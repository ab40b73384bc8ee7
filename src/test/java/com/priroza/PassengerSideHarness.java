package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.priroza.activity.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;


/** Steps the chat, push and session jobs share: a driver and a passenger, the passenger's side of the server. */
public abstract class PassengerSideHarness extends AppHarness {
    protected String auth, driverId, riderId, rideId;

    /** Joana (verified, online) on a booted phone, logged in; Rui a passenger; with a ride Joana opened for Rui (state 1). */
    protected MainActivity driverLogsIn(boolean ride) throws Exception {
        driverId = newDriver("Joana Prado", "joana@example.com", "11987654321", "secret1", true);
        auth = authOf("joana@example.com", "secret1");
        call("api/user/is-online", auth, "User[is_online]", "0");
        riderId = call("passenger/register", null, "full_name", "Rui Costa", "contact_no", "11911112222",
                "password", "pw1234").getString("id");
        if (ride) {
            rideId = call("api/ride/open-ride?rider_id=" + riderId + "&type=1", auth, "Ride[location]", "Av. Paulista 1000")
                    .getJSONObject("detail").getString("id");
        }
        boot();
        return logIn("joana@example.com", "secret1");
    }

    protected void passengerSays(String text) {
        call("passenger/message", null, "rider_id", riderId, "driver_id", driverId, "content", text);
    }

    /** Rui asks Joana for a ride; returns its id. */
    protected String requestRide() throws Exception {
        return call("passenger/request-ride", null, "rider_id", riderId, "driver_id", driverId,
                "from", "Av. Paulista 1000", "to", "Rua Augusta 50").getString("id");
    }

    /** The app goes to the background, as when another app comes in front. */
    protected void background(Activity activity) {
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
        settle();
    }

    /** Launches the MainActivity the push service started, after checking the extra it put. */
    protected MainActivity startedByPush(String extra, String value) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(value, next.getStringExtra(extra));
        return launch(MainActivity.class, next);
    }

    /** Texts of the dialogs the activity is showing. */
    protected static String dialogTexts(Activity owner) {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c != owner && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            sb.append(c == owner && d.isShowing() ? texts(d.getWindow().getDecorView()) : "");
        }
        return sb.toString();
    }
}
