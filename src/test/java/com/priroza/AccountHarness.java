package com.priroza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.priroza.activity.LoginActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Sign-up and log-in helpers: typing, the image picker's answer, drivers left at a registration step. */
public abstract class AccountHarness extends AppHarness {

    private static int picked;

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Lets layout passes (list rows, spinner selections) run, then the replies. */
    protected void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
    }

    protected static void select(View root, int spinner, int position) {
        ((Spinner) root.findViewById(spinner)).setSelection(position);
    }

    /** Picks the day the given years from today in the date picker the field opens. */
    protected static void date(View root, int field, int years) {
        date(root, field, years, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    /** Picks the given day of this month, the given years from now, in the date picker the field opens. */
    protected static void date(View root, int field, int years, int day) {
        root.findViewById(field).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id and text under v (a list row's label, say), or null. */
    protected static View find(View v, int id, String text) {
        if (v.getId() == id && ((TextView) v).getText().toString().equals(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), id, text);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    /** Types into an EditText or the EditText of a TextInputLayout. */
    protected static void type(View root, int id, String text) {
        View v = root.findViewById(id);
        (v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : (EditText) v).setText(text);
    }

    /** Fills LoginActivity's form and signs in; returns that screen, whatever it then opens. */
    protected LoginActivity tryLogin(String user, String password) {
        LoginActivity login = launch(LoginActivity.class);
        type(root(login), R.id.emailTIL, user);
        type(root(login), R.id.passwordTIL, password);
        click(root(login), R.id.signInBT);
        return login;
    }

    protected static CharSequence error(View root, int id) {
        return ((TextInputLayout) root.findViewById(id)).getError();
    }

    /**
     * Taps the view that opens BaseActivity's picker and answers as the gallery does: RESULT_OK
     * with a content uri of a JPEG photo.
     */
    protected void pick(Activity a, View trigger) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        trigger.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // BaseActivity falls back to the gallery alone when the chooser cannot start: drop what was tried.
        while (shadowOf(a).getNextStartedActivity() != null || shadowOf(a).getNextStartedActivityForResult() != null) {
        }
        Uri uri = Uri.parse("content://media/external/images/media/" + (++picked));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
    }

    /** A driver of the step form, through the server's own endpoints, left after the given step (1-7). */
    protected String stepDriver(String name, String email, String phone, String password, int steps) throws Exception {
        JSONObject r = call("api/driver/signup", null, "User[full_name]", name, "User[email]", email,
                "User[password]", password, "User[confirm_password]", password, "User[country]", "1", "User[contact_no]", phone);
        String id = r.getJSONObject("detail").getString("id");
        String[][] next = {{"verify", "User[verification_key]", r.getString("verification_key")},
                {"information", "User[full_name]", name, "Driver[cpf]", "12345678909"},
                {"resident-proof", "User[address]", "Rua A, 1"},
                {"vehicle-info", "Taxi[type]", "Sedan Onix", "Taxi[license_plate]", "ABC 1234"},
                {"vehicle-image"},
                {"bank-detail", "Account[bank]", "Bradesco", "Account[account_type]", "1", "Account[account_number]", "4321"}};
        for (int i = 0; i < steps - 1; i++) {
            call("api/driver/" + next[i][0] + "?id=" + id, null, Arrays.copyOfRange(next[i], 1, next[i].length));
        }
        return id;
    }

    /** A field of the server's record of the user with this e-mail (what no endpoint shows); null when there is none. */
    protected Object stored(String email, String field) throws Exception {
        Field s = server.getClass().getDeclaredField("s");
        s.setAccessible(true);
        Object store = s.get(server);
        Field users = store.getClass().getDeclaredField("users");
        users.setAccessible(true);
        for (Object u : (List<?>) users.get(store)) {
            Field e = u.getClass().getDeclaredField("email");
            e.setAccessible(true);
            if (email.equalsIgnoreCase((String) e.get(u))) {
                Field f = u.getClass().getDeclaredField(field);
                f.setAccessible(true);
                return f.get(u);
            }
        }
        return null;
    }
}
