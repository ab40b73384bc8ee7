package com.priroza;


import com.priroza.activity.MainActivity;

import org.json.JSONObject;


/**
 * A logged-in, online driver and a rider (CPF ending 8909, R$ 10 prepaid funds); each ride is requested
 * by the rider, accepted and taken to its state through the server, then MainActivity starts on it.
 */
public abstract class RideHarness extends AppHarness {

    protected String auth, driver, rider, ride;

    protected MainActivity rideIn(int state, String payMethod) throws Exception {
        boolean first = auth == null;
        newRide(state, payMethod);
        return first ? logIn("rui@example.com", "secret1") : launch(MainActivity.class);
    }

    protected void newRide(int state, String payMethod) throws Exception {
        if (auth == null) {
            driver = newDriver("Rui Dias", "rui@example.com", "11911112222", "secret1", true);
            auth = authOf("rui@example.com", "secret1");
            call("api/user/is-online", auth, "User[is_online]", "0");
            rider = call("passenger/register", null, "full_name", "Ana Lima", "contact_no", "11933334444",
                    "password", "pw1", "cpf", "123.456.789-09", "funds", "10").get("id").toString();
        }
        JSONObject r = call("passenger/request-ride", null, "rider_id", rider, "driver_id", driver, "from", "Rua A, 10",
                "to", "Av. B, 20", "from_lat", "-23.5", "from_longt", "-46.6", "to_lat", "-23.6", "to_longt", "-46.7",
                "payment_method", payMethod);
        ride = r.get("id").toString();
        driveRide(auth, r, state, null, null);
    }

    /** The driver's last ride as the server keeps it. */
    protected JSONObject journey() throws Exception {
        return call("api/user/journey-details", auth).getJSONObject("detail");
    }

    protected void clickIn(int id) {
        click(dialogWith(id).getWindow().getDecorView(), id);
    }
}
