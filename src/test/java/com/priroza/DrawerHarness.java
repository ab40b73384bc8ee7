package com.priroza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.priroza.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/** The drawer jobs' common steps: a verified driver, rides the server recorded, the drawer, the image picker. */
public abstract class DrawerHarness extends AppHarness {

    protected static final String EMAIL = "rui@example.com", PASS = "secret1";
    protected String driverId, auth;
    private int riders, picks;
    private final Locale locale = Locale.getDefault();

    /** A language chosen in Configurations must not reach the next test. */
    @After
    public void locale() {
        Locale.setDefault(locale);
    }

    /** A verified driver with a session of its own (for set-up calls and checks). */
    protected void driver() throws Exception {
        driverId = newDriver("Rui Costa", EMAIL, "11987654321", PASS, true);
        auth = authOf(EMAIL, PASS);
    }

    /** A ride a new passenger asks this driver for, run through the driver's ride endpoints and paid. */
    protected void paidRide(String amount, String mode) throws Exception {
        call("api/user/is-online", auth, "User[is_online]", "0");
        String rider = call("passenger/register", null, "full_name", "Passenger " + ++riders,
                "contact_no", "2198765432" + riders, "password", "p").getString("id");
        JSONObject req = call("passenger/request-ride", null, "rider_id", rider, "driver_id", driverId,
                "from", "Rua A " + riders, "to", "Rua B " + riders);
        driveRide(auth, req, 6, amount, mode);
    }

    /** Opens the drawer and taps an entry (or the car icon). */
    protected Fragment drawer(MainActivity main, int entry) {
        main.slideMenu.open(false, true);
        click(main.findViewById(R.id.slideMenu), entry);
        return shown(main);
    }

    /** Answers the image picker the app opened last as the gallery does: a content uri of a picture. */
    protected void pickImage(Activity activity) throws Exception {
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri uri = Uri.parse("content://media/external/images/media/" + ++picks);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        return null;
    }

    /** A field of the server's store, or of this driver's record in it. */
    protected Object stored(String field, boolean ofDriver) throws Exception {
        Field f = server.getClass().getDeclaredField("s");
        f.setAccessible(true);
        Object s = f.get(server);
        if (ofDriver) {
            Method user = s.getClass().getDeclaredMethod("user", int.class);
            user.setAccessible(true);
            s = user.invoke(s, Integer.parseInt(driverId));
        }
        Field g = s.getClass().getDeclaredField(field);
        g.setAccessible(true);
        return g.get(s);
    }

    /** The plain records (slips, invites...) the server kept, of one type. */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> records(String type) throws Exception {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) stored("records", false)) {
            if (type.equals(m.get("type"))) {
                l.add(m);
            }
        }
        return l;
    }

    protected JSONObject profile() {
        try {
            return call("api/user/profile", auth).getJSONObject("detail");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
