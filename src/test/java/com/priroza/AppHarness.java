package com.priroza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draroro.http.SyncManager;
import com.google.android.gms.gcm.GcmListenerService;
import com.loopj.android.http.AsyncHttpClient;
import com.priroza.activity.LoginActivity;
import com.priroza.activity.MainActivity;
import com.priroza.utils.ApplicationData;
import com.priroza.utils.ChatTracker;
import com.priroza.utils.Const;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend's replacement (stubs/backend) on 127.0.0.1,
 * as the start command does: Const.SERVER_REMOTE_URL and the push source point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected BackendServer server;

    /** The phone's network while online(false) holds it back. */
    private NetworkInfo network;

    /** Requests the app has handed to its client's thread pool whose run has not ended. */
    private static final AtomicInteger requests = new AtomicInteger();

    /** The app's client's thread pool (cached, as the client's default is), counting its requests. */
    private static class CountingPool extends ThreadPoolExecutor {
        CountingPool() {
            super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }

        @Override
        public void execute(Runnable request) {
            requests.incrementAndGet();
            super.execute(request);
        }

        @Override
        protected void afterExecute(Runnable request, Throwable thrown) {
            requests.decrementAndGet();
        }
    }

    /**
     * Activities of earlier tests are never destroyed and LocalBroadcastManager is a static: a
     * fresh one keeps their push receivers from handling this test's pushes. The app's one client
     * gets a thread pool that counts its requests, for settle().
     */
    @Before
    public void startServer() throws Exception {
        Field local = LocalBroadcastManager.class.getDeclaredField("mInstance");
        local.setAccessible(true);
        local.set(null, null);
        server = BackendServer.start(0);
        Const.SERVER_REMOTE_URL = server.baseUrl();
        GcmListenerService.pushSourceUrl = server.baseUrl();
        AsyncHttpClient client = SyncManager.getInstance(RuntimeEnvironment.getApplication()).getClient();
        if (!(client.getThreadPool() instanceof CountingPool)) {
            client.setThreadPool(new CountingPool());
        }
    }

    /**
     * A request's countdown (a static timer) and an open chat's polling (a timer thread) must not
     * reach the next test.
     */
    @After
    public void stopServer() {
        if (Const.timer != null) {
            Const.timer.cancel();
            Const.timer = null;
        }
        ChatTracker tracker = ((ApplicationData) RuntimeEnvironment.getApplication()).chatTracker;
        if (tracker != null) {
            tracker.stopTimer();
        }
        server.stop();
    }

    /** The screen MainActivity shows in its frame. */
    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The dialog on screen that holds the view (the one shown last), or null. */
    protected static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Whether the activity's progress dialog (the spinner) is on screen. */
    protected static boolean spinning(Activity owner) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c != owner && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d instanceof ProgressDialog && c == owner && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The phone loses its network (false) or gets it back (true). */
    protected void online(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(up ? network : null);
    }

    /** A field of the server's store, for what no endpoint shows. */
    protected Object stored(String name) throws Exception {
        Field s = server.getClass().getDeclaredField("s");
        s.setAccessible(true);
        Object store = s.get(server);
        Field f = store.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(store);
    }

    /**
     * Runs the main looper until no request of the app is under way and the server has then been
     * quiet for a moment (for what goes around the app's client, such as images), within a bound.
     */
    protected void settle() {
        int last = -2;
        long quietSince = System.currentTimeMillis();
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int now = server.answered();
            if (now != last || now < 0 || requestUnderWay()) {
                last = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 50) {
                return;
            }
            sleep(10);
        }
    }

    /**
     * Whether a request of the app is still under way: on its client's thread pool (which posts the
     * reply to the main looper before the run ends), its reply parsed on the unnamed thread
     * ("Thread-N") that JsonHttpResponseHandler starts for it (the push stand-in's fetch is one too),
     * or what they posted still waiting on the main looper. Checked in that order, so nothing that
     * one step hands on to the next is missed.
     */
    private static boolean requestUnderWay() {
        if (requests.get() > 0) {
            return true;
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-")) {
                return true;
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts an activity as Android would (one that finishes in onCreate goes no further) and lets
     * its first requests be answered.
     */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        settle();
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** Launches the activity that the given one started last, or null when it started none. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        try {
            return launch((Class<T>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    protected void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    /** The text of the TextView with this id under root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Every visible text below the view, one per line. */
    protected static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /**
     * The phone's boot as the system runs it: the boot broadcast reaches BootUpReceiver, and the
     * registration service it starts gets and stores the push token.
     */
    protected void boot() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(MyRegistrationIntentService.class.getName())) {
                Robolectric.buildIntentService(MyRegistrationIntentService.class, started).create().handleIntent();
            }
        }
        settle();
    }

    /** Delivers the pushes the server queued for this device, as the push service does. */
    protected void deliverPushes() {
        Robolectric.buildService(MyGcmListenerService.class).create().startCommand(0, 1);
        settle();
    }

    /** Logs in through LoginActivity's form and returns the MainActivity it opens. */
    protected MainActivity logIn(String username, String password) {
        LoginActivity login = launch(LoginActivity.class);
        ((TextInputLayout) login.findViewById(R.id.emailTIL)).getEditText().setText(username);
        ((TextInputLayout) login.findViewById(R.id.passwordTIL)).getEditText().setText(password);
        click(login.getWindow().getDecorView(), R.id.signInBT);
        return follow(login);
    }

    /** A request to the server as the other sides (passenger, admin) or a driver with its auth code. */
    protected JSONObject call(String path, String authCode, String... fields) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            if (authCode != null) {
                c.setRequestProperty("auth_code", authCode);
            }
            if (fields.length > 0) {
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < fields.length; i += 2) {
                    body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8"))
                            .append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                }
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (in != null) {
                    in.transferTo(buf);
                }
            }
            String text = buf.toString(StandardCharsets.UTF_8.name());
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("http", c.getResponseCode());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The driver takes a ride the passenger side requested (its reply) through the driver's
     * endpoints: accepted, then arrived (state 4), started (6) and, when an amount is given, paid.
     */
    protected void driveRide(String authCode, JSONObject request, int state, String amount, String mode) throws Exception {
        String ride = request.getString("id");
        call("api/notification/response?id=" + request.getString("notification_id"), authCode, "Notification[state_id]", "1");
        if (state >= 4) {
            call("api/ride/driver-arrival?id=" + ride, authCode);
        }
        if (state >= 6) {
            call("api/ride/start?id=" + ride, authCode);
        }
        if (amount != null) {
            JSONObject paid = call("api/ride/checkout?id=" + ride, authCode, "Ride[amount]", amount,
                    "Ride[payment_mode]", mode, "CardDetail[cvv]", "123");
            if (!paid.getString("status").equals("OK")) {
                throw new IllegalStateException(paid.toString());
            }
        }
    }

    /** A driver who finished the one-shot sign-up; verified by the back office when asked. */
    protected String newDriver(String name, String email, String phone, String password, boolean verified) throws Exception {
        JSONObject r = call("api/driver/signup", null, "User[full_name]", name, "User[email]", email,
                "User[contact_no]", phone, "User[country]", "+55", "User[password]", password,
                "User[confirm_password]", password, "User[cpf]", "123.456.789-00", "User[city]", "São Paulo",
                "Driver[admin_id]", "101", "Account[bank]", "2", "Account[account_type]", "2",
                "Account[account_number]", "12345", "DriverTaxi[vehicle_model]", "Sedan",
                "DriverTaxi[plate_letter]", "ABC", "DriverTaxi[plate_number]", "1234");
        if (!r.getString("status").equals("OK")) {
            throw new IllegalStateException(r.toString());
        }
        if (verified) {
            call("admin/verify-driver", null, "email", email);
        }
        return r.getJSONObject("detail").getString("id");
    }

    /** The driver's auth code from a login made outside the app. */
    protected String authOf(String email, String password) throws Exception {
        return call("api/driver/login", null, "UserLoginForm[username]", email,
                "UserLoginForm[password]", password).getString("auth_code");
    }
}
