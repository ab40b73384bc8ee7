package com.priroza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.priroza.activity.MainActivity;

import org.json.JSONObject;

import java.lang.reflect.Field;

/** Steps the drawer jobs' tests share: a verified driver logged in, riders, paid rides, the drawer. */
public abstract class JobsHarness extends AppHarness {
    protected String auth;
    protected String driverId;

    /** A verified driver, online, logged in through the app. */
    protected MainActivity driverLogsIn() throws Exception {
        driverId = newDriver("Joana Prado", "joana@example.com", "11987654321", "secret1", true);
        auth = authOf("joana@example.com", "secret1");
        call("api/user/is-online", auth, "User[is_online]", "0");
        return logIn("joana@example.com", "secret1");
    }

    protected String rider(String name, String phone, String... more) throws Exception {
        String[] f = new String[6 + more.length];
        System.arraycopy(new String[]{"full_name", name, "contact_no", phone, "password", "pw"}, 0, f, 0, 6);
        System.arraycopy(more, 0, f, 6, more.length);
        return call("passenger/register", null, f).getString("id");
    }

    /** A ride the rider asks this driver for, accepted, arrived, started and (amount given) paid. */
    protected String paidRide(String riderId, String to, String amount, String mode, String... more) throws Exception {
        String[] f = new String[8 + more.length];
        System.arraycopy(new String[]{"rider_id", riderId, "driver_id", driverId, "from", "Rua A, 1", "to", to}, 0, f, 0, 8);
        System.arraycopy(more, 0, f, 8, more.length);
        JSONObject r = call("passenger/request-ride", null, f);
        driveRide(auth, r, 6, amount, mode);
        return r.getString("id");
    }

    /** Opens the drawer and taps an entry; returns the screen it shows. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T drawer(MainActivity main, int item) {
        main.slideMenu.open(false, true);
        click(main.getWindow().getDecorView(), item);
        return (T) shown(main);
    }


    /** A row of a list as its adapter builds it. */
    protected static View row(View root, int list, int position) {
        ListView lv = (ListView) root.findViewById(list);
        ListAdapter a = lv.getAdapter();
        return a.getView(position, null, lv);
    }

    /** A tap on the row of a list, as the list reports it. */
    protected static void tap(View list, int position) {
        ListView lv = (ListView) list;
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static int count(View root, int list) {
        ListAdapter a = ((ListView) root.findViewById(list)).getAdapter();
        return a == null ? 0 : a.getCount();
    }


    protected static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    protected static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
