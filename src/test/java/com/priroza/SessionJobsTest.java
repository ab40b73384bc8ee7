/*
 * Checks the session side effects around MainActivity: starting and stopping LocationUpdateService
 * and sending its fixes to the server. It also covers holding a wake lock and keyguard lock, and
 * logging out by the Exit item or after the server has ended the session. Service starts and stops
 * are read from the application's shadow queues, which the helpers consume until they reach a
 * LocationUpdateService intent. Tests empty the stop queue before an action so that a later true
 * belongs to that action. Positions come from the shadow LocationManager's last known GPS fix.
 */
package com.priroza;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;

import com.draroro.http.SyncManager;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.LoginActivity;
import com.priroza.activity.LoginSignUpActivity;
import com.priroza.activity.MainActivity;
import com.priroza.fragment.HomeConfirmRideFragment;
import com.priroza.service.LocationUpdateService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

/** Background location while the app runs, and leaving the app by Exit (or by a session the server ended). */
public class SessionJobsTest extends PassengerSideHarness {

    /**
     * The application whose shadow records the started and stopped services that the helpers below
     * read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static boolean isLocationService(Intent i) {
        // Matches on the component's class name, so intents for other services are passed over.
        return i.getComponent().getClassName().equals(LocationUpdateService.class.getName());
    }

    /** The next start of LocationUpdateService asked since the last look, or null. */
    private Intent locationServiceStarted() {
        // Consumes queued starts up to and including the first match; starts of other services are
        // dropped from the queue on the way.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (isLocationService(i)) return i;
        }
        return null;
    }

    private boolean locationServiceStopped() {
        // Works like locationServiceStarted on the stop queue, and reports only whether a
        // location-service stop was queued since the last look.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            if (isLocationService(i)) return true;
        }
        return false;
    }

    private void lastKnown(double lat, double longt) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(longt);
        l.setTime(System.currentTimeMillis());
        // Enabling the GPS provider and setting its last known location lets code that asks the
        // LocationManager for the GPS fix receive this one.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    @Test
    public void locationIsReportedWhileMainRunsAndStopsOnAcceptingARideAndOnTheLoginScreen() throws Exception {
        // Both location permissions are granted before login so MainActivity starts the service
        // straight away.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        lastKnown(-22.9068, -43.1729);
        MainActivity main = driverLogsIn(false);
        Intent started = locationServiceStarted();
        assertNotNull(started);
        lastKnown(-23.5614, -46.6559);
        // The test runs the service itself with the captured intent; its start command picks up
        // the new fix -23.5614,-46.6559, and the server profile then holds it.
        Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
        settle();
        JSONObject me = call("api/user/profile", auth).getJSONObject("detail");
        assertEquals("-23.5614", me.getString("lat"));
        assertEquals("-46.6559", me.getString("longt"));
        // The same latitude is also kept in the static BaseActivity.trackLat.
        assertEquals(-23.5614, BaseActivity.trackLat, 0);

        // Empties the stops queued so far, so the assertion after accepting reflects only the
        // accept.
        locationServiceStopped();
        requestRide();
        deliverPushes();
        click(((HomeConfirmRideFragment) shown(main)).getView(), R.id.acceptTV);
        assertTrue(locationServiceStopped());

        // Opening the login screen stops the service as well.
        launch(LoginActivity.class);
        assertTrue(locationServiceStopped());
    }

    @Test
    public void exitLogsOutOnTheServerAndOnThePhoneAndLeavesToTheFirstScreen() throws Exception {
        MainActivity main = driverLogsIn(false);
        // without the location permission MainActivity asks for it; the service starts once it is given
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertNull(locationServiceStarted());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Calls the permission callback directly, in place of the system reporting the user's
        // grant.
        main.onRequestPermissionsResult(0, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(locationServiceStarted());

        // Keeps the session code to show afterwards that the server no longer accepts it.
        String code = SyncManager.getInstance(main).getLoginStatus();
        locationServiceStopped();
        click(main.getWindow().getDecorView(), R.id.exitTV);
        // The old code now gets HTTP 403 from the server, and the phone's stored login status is
        // cleared.
        assertEquals(403, call("api/user/profile", code).getInt("http"));
        assertNull(SyncManager.getInstance(main).getLoginStatus());
        assertTrue(locationServiceStopped());
        assertTrue(follow(main) instanceof LoginSignUpActivity);
        assertTrue(main.isFinishing());

        // With no session left, a new MainActivity sends the user straight on to the first screen.
        MainActivity again = launch(MainActivity.class);
        assertTrue(follow(again) instanceof LoginSignUpActivity);
    }

    @Test
    public void mainGivesBackTheScreenWakeLockAndTheKeyguardWhenDestroyed() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        settle();
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // The keyguard lock is kept in MainActivity's private field lock, so it is read by
        // reflection.
        Field lock = MainActivity.class.getDeclaredField("lock");
        lock.setAccessible(true);
        ShadowKeyguardManager.ShadowKeyguardLock keyguard = shadowOf((KeyguardManager.KeyguardLock) lock.get(main.get()));
        // While the activity exists the wake lock is held and the keyguard disabled; destroy must
        // release both.
        assertTrue(wake.isHeld());
        assertFalse(keyguard.isEnabled());
        main.destroy();
        assertFalse(wake.isHeld());
        assertTrue(keyguard.isEnabled());
    }

    @Test
    public void aSessionEndedOnTheServerLogsThePhoneOut() throws Exception {
        MainActivity main = driverLogsIn(false);
        // Ends the session on the server only, so the phone still holds a code the server refuses.
        call("api/user/logout", SyncManager.getInstance(main).getLoginStatus());
        // The next journey-detail request is refused, and the app clears its login and returns to
        // the first screen.
        main.getJourneyDetailApi();
        settle();
        assertNull(SyncManager.getInstance(main).getLoginStatus());
        assertTrue(follow(main) instanceof LoginSignUpActivity);
        assertTrue(main.isFinishing());
    }
}
