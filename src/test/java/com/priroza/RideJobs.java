package com.priroza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.priroza.activity.MainActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

/** The ride jobs' common steps: a driver with a GPS fix, its start, a passenger's request. */
@Config(shadows = {RideJobs.FusedFix.class, RideJobs.Geocoded.class}, instrumentedPackages = "com.google.android.gms.internal.location")
public abstract class RideJobs extends AppHarness {

    static final String EMAIL = "joana@example.com", PASS = "secret1", FIX_LAT = "-23.5505", FIX_LNG = "-46.6333";
    String driverId, auth;

    /** The phone's fused location answers with its GPS fix (there is no Play services app here). */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class FusedFix {
        @Implementation
        public Location getLastLocation(GoogleApiClient client) {
            return ((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }

    /** The geocoder finds one address wherever it is asked. */
    @Implements(Geocoder.class)
    public static class Geocoded {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.getDefault());
            a.setAddressLine(0, "Praça da Sé, São Paulo");
            a.setLatitude(lat);
            a.setLongitude(lng);
            return List.of(a);
        }
    }

    /** A GPS fix at FIX_LAT/FIX_LNG; location permission granted. */
    static void gpsFix() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(Double.parseDouble(FIX_LAT));
        l.setLongitude(Double.parseDouble(FIX_LNG));
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** A verified driver (with a session of the test's own for set-up and checks). */
    void driver() throws Exception {
        gpsFix();
        driverId = newDriver("Joana Prado", EMAIL, "11987654321", PASS, true);
        auth = authOf(EMAIL, PASS);
    }

    /** The phone boots and the driver logs in through the app. */
    MainActivity start() {
        boot();
        return logIn(EMAIL, PASS);
    }

    /** A registered passenger asks this (online) driver for a ride; returns the server's reply. */
    JSONObject request(String name, String phone) throws Exception {
        call("api/user/is-online", auth, "User[is_online]", "0");
        String rider = call("passenger/register", null, "full_name", name, "contact_no", phone, "password", "pw1").getString("id");
        return call("passenger/request-ride", null, "rider_id", rider, "driver_id", driverId, "from", "Av. Paulista 1000",
                "to", "Rua Augusta 500", "from_lat", "-23.56", "from_longt", "-46.65");
    }

    JSONObject profile() throws Exception {
        return call("api/user/profile", auth).getJSONObject("detail");
    }
}
