/*
 * Runs the first screens under Robolectric against a test server: a driver account is set up
 * server-side, the app is launched or logged in, and assertions then read the screen, toasts, the
 * login code the app keeps and the driver's server-side fields. Inherited harness calls such as
 * newDriver, stepDriver, tryLogin and follow set up accounts and step into the activity each
 * screen starts. auth() tells whether the app holds a session. Counting server.answered() before
 * and after a step shows which requests that step made.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmListenerService;
import com.priroza.activity.ForgotPasswordActivity;
import com.priroza.activity.LoginActivity;
import com.priroza.activity.LoginSignUpActivity;
import com.priroza.activity.MainActivity;
import com.priroza.activity.RegisterActivity;
import com.priroza.activity.RegisterCityActivity;
import com.priroza.fragment.HomeFragment;
import com.priroza.fragment.RegisterDriverLicense_3;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Jobs of the first screens: language, log in, forgot password, and the push token sent at boot. */
public class LoginJobsTest extends AccountHarness {

    /**
     * The same e-mail is used for the server-side setup, for typing into the login form and for
     * looking up the driver's fields with stored(EMAIL, ...).
     */
    private static final String EMAIL = "joana@example.com";

    /**
     * Reads the login code straight from the "http" shared preferences, so null means the app
     * keeps no session; tests check it after failed, unfinished and unverified logins.
     */
    private String auth() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("http", Context.MODE_PRIVATE).getString("auth_code", null);
    }

    /**
     * Returns the drawable resource the flag ImageView was created from; the flag shows the other
     * language, so br_flag means the screen is in English and us_flag means it is in Portuguese.
     */
    private static int flag(LoginSignUpActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.languageBrazilPortugueseIV)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Tapping the flag finishes the first screen and starts a new one in Portuguese; the login
     * made from it sends the language, so the server keeps "pt-BR" for the driver.
     */
    @Test
    public void flagRestartsFirstScreenInPortugueseAndServerGetsTheLanguage() throws Exception {
        newDriver("Joana Prado", EMAIL, "11987654321", "secret1", true);
        LoginSignUpActivity first = launch(LoginSignUpActivity.class);
        assertEquals(R.drawable.br_flag, flag(first));

        first.findViewById(R.id.languageBrazilPortugueseIV).performClick();
        assertTrue(first.isFinishing());
        LoginSignUpActivity pt = follow(first);
        assertEquals("pt", pt.getResources().getConfiguration().locale.getLanguage());
        assertEquals(R.drawable.us_flag, flag(pt));
        assertEquals("Cadastrar", text(root(pt), R.id.registerBT));

        pt.findViewById(R.id.loginBT).performClick();
        LoginActivity login = follow(pt);
        assertEquals("Esqueceu a senha?", text(root(login), R.id.forgotPasswordTV));
        type(root(login), R.id.emailTIL, EMAIL);
        type(root(login), R.id.passwordTIL, "secret1");
        click(root(login), R.id.signInBT);
        // The server keeps the full tag "pt-BR", while the app's locale reports only the language
        // "pt".
        assertEquals("pt-BR", stored(EMAIL, "lang"));

        // The US flag switches back to English.
        pt.findViewById(R.id.languageBrazilPortugueseIV).performClick();
        LoginSignUpActivity en = follow(pt);
        assertEquals("en", en.getResources().getConfiguration().locale.getLanguage());
        assertEquals(R.drawable.br_flag, flag(en));
        assertEquals("Register", text(root(en), R.id.registerBT));
    }

    @Test
    public void knownDriverLogsInToHomeWithTheDrawerFilled() throws Exception {
        newDriver("Joana Prado", EMAIL, "11987654321", "secret1", true);
        LoginActivity login = tryLogin(EMAIL, "secret1");
        assertEquals(string(R.string.login_successfull), toast());
        MainActivity main = follow(login);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment);
        assertEquals("Joana Prado", ((TextView) main.findViewById(R.id.userNameTV)).getText().toString());
        // The drawer shows the number with the +55 prefix in front of the digits the account was
        // made with.
        assertEquals("+55 11987654321", ((TextView) main.findViewById(R.id.mobileNoTV)).getText().toString());
        assertEquals("Sedan | ABC 1234", ((TextView) main.findViewById(R.id.cartypeTV)).getText().toString());
        // The code the app keeps is a session the server knows as this driver.
        assertEquals(EMAIL, call("api/user/profile", auth()).getJSONObject("detail").getString("email"));
    }

    @Test
    public void wrongPasswordShowsServerErrorAndEmptyFieldsShowFieldErrors() throws Exception {
        newDriver("Joana Prado", EMAIL, "11987654321", "secret1", true);
        LoginActivity login = tryLogin(EMAIL, "wrong1");
        assertEquals("Incorrect e-mail, number or password", toast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(auth());

        // The count is taken after the wrong-password attempt, so the difference covers only the
        // two empty-field attempts.
        int asked = server.answered();
        // Two spaces count as an empty e-mail; the field's error is the resource string in upper
        // case.
        login = tryLogin("  ", "secret1");
        assertEquals(string(R.string.login_email_empty_error_msg).toUpperCase(), error(root(login), R.id.emailTIL).toString());
        login = tryLogin(EMAIL, "");
        assertEquals(string(R.string.login_password_empty_error_msg).toUpperCase(), error(root(login), R.id.passwordTIL).toString());
        assertNull(error(root(login), R.id.emailTIL));
        // Only the two screens' country lists were asked for.
        assertEquals(asked + 2, server.answered());
    }

    /**
     * A driver made with stepDriver(..., 2) is sent into RegisterActivity at
     * RegisterDriverLicense_3, and one made with 7 to RegisterCityActivity; neither login leaves a
     * login code in the app.
     */
    @Test
    public void unfinishedRegistrationsAreRoutedOnLogin() throws Exception {
        stepDriver("Rita Melo", "rita@example.com", "11911112222", "secret1", 2);
        LoginActivity login = tryLogin("rita@example.com", "secret1");
        RegisterActivity register = follow(login);
        assertTrue(register.getSupportFragmentManager().findFragmentById(R.id.register_container) instanceof RegisterDriverLicense_3);
        assertNull(auth());

        stepDriver("Vera Lins", "vera@example.com", "11933334444", "secret1", 7);
        login = tryLogin("vera@example.com", "secret1");
        RegisterCityActivity city = follow(login);
        // Not verified yet, she is not logged in: a later start would otherwise open Home.
        assertNull(auth());
        // The city of a driver who finished the wizard is sent for that driver; the next log in goes on.
        frames();
        find(city.findViewById(R.id.cityLV), R.id.cityTV, "Campinas").performClick();
        click(root(city), R.id.continueBT);
        assertTrue(follow(city) instanceof LoginSignUpActivity);
        // The city picked on the screen is written to the driver's "dcity" field on the server,
        // even though the driver has no session.
        assertEquals("Campinas", stored("vera@example.com", "dcity"));
        tryLogin("vera@example.com", "secret1");
        assertEquals(string(R.string.you_are_not_verified), toast());

        newDriver("Ana Dias", "ana@example.com", "11955556666", "secret1", false);
        login = tryLogin("ana@example.com", "secret1");
        assertEquals(string(R.string.you_are_not_verified), toast());
        // MainActivity, opened before the check, finds no login and goes back to the first screen.
        assertTrue(follow(follow(login)) instanceof LoginSignUpActivity);
        assertNull(auth());
        // PrefStore's "auth_code" is checked as well as the raw "http" preferences that auth()
        // reads.
        assertNull(new com.priroza.utils.PrefStore(RuntimeEnvironment.getApplication()).getString("auth_code"));
    }

    /**
     * An empty field gives the same upper-cased error as on the login screen, an unknown e-mail
     * leaves the screen open with a toast, and a known e-mail finishes it. The server then holds a
     * new password: the old one is refused with status "NOK" and the new one logs in.
     */
    @Test
    public void forgotPasswordGivesTheAccountANewPassword() throws Exception {
        newDriver("Joana Prado", EMAIL, "11987654321", "secret1", true);
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.forgotPasswordTV).performClick();
        ForgotPasswordActivity forgot = follow(login);

        click(root(forgot), R.id.sendBT);
        assertEquals(string(R.string.login_email_empty_error_msg).toUpperCase(), error(root(forgot), R.id.emailTIL).toString());
        type(root(forgot), R.id.emailTIL, "nobody@example.com");
        click(root(forgot), R.id.sendBT);
        assertEquals("No account with this e-mail or number", toast());
        assertFalse(forgot.isFinishing());

        type(root(forgot), R.id.emailTIL, EMAIL);
        click(root(forgot), R.id.sendBT);
        assertEquals("A new password was sent to your e-mail", toast());
        assertTrue(forgot.isFinishing());
        // The new password is read from the driver's server-side record, and logging in with it
        // must show the success toast.
        String now = (String) stored(EMAIL, "pass");
        assertFalse(now.equals("secret1"));
        assertEquals("NOK", call("api/driver/login", null, "UserLoginForm[username]", EMAIL, "UserLoginForm[password]", "secret1").getString("status"));
        tryLogin(EMAIL, now);
        assertEquals(string(R.string.login_successfull), toast());
    }

    /**
     * A boot while logged out sends nothing but keeps the push token in PrefStore under
     * "device_token". After login, the session's token is replaced with "other-device", so only
     * the second boot can put this device's token back on the server. A ride request to the online
     * driver then leaves exactly one push in that token's list.
     */
    @Test
    public void bootSendsTheTokenOnlyWhenLoggedIn() throws Exception {
        String driverId = newDriver("Joana Prado", EMAIL, "11987654321", "secret1", true);
        int asked = server.answered();
        boot();
        // The request count is unchanged across boot(), and the driver's server-side token field
        // stays null.
        assertEquals("nothing reaches the server while logged out", asked, server.answered());
        String token = GcmListenerService.tokenOf(RuntimeEnvironment.getApplication());
        assertEquals(token, new com.priroza.utils.PrefStore(RuntimeEnvironment.getApplication()).getString("device_token"));
        assertNull(stored(EMAIL, "token"));

        logIn(EMAIL, "secret1");
        call("api/user/check", auth(), "AuthSession[device_token]", "other-device");
        boot();
        assertEquals(token, stored(EMAIL, "token"));
        // Pushes for the driver now reach this device.
        call("api/user/is-online", auth(), "User[is_online]", "0");
        String rider = call("passenger/register", null, "full_name", "Paulo", "contact_no", "11900001111", "password", "pw").getString("id");
        call("passenger/request-ride", null, "rider_id", rider, "driver_id", driverId, "from", "A", "to", "B");
        JSONObject pushes = call("push/fetch?token=" + token, null);
        assertEquals(1, pushes.getJSONArray("list").length());
    }

}
