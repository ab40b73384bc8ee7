/*
 * Drives the app from a logged-out launch, through the first screen and the login form, to the
 * home screen, checking at each step which activity comes next and what the home screen shows.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.priroza.activity.LoginActivity;
import com.priroza.activity.LoginSignUpActivity;
import com.priroza.activity.MainActivity;
import com.priroza.fragment.HomeFragment;

import org.junit.Test;

/** The start's path: the launcher activity logged out, then a log in to the home screen. */
public class StartTest extends AppHarness {

    @Test
    public void loggedOutStartLandsOnFirstScreenAndLoginReachesHome() throws Exception {
        // The e-mail and password given here must match the ones typed into the login form below,
        // or the sign-in cannot succeed.
        newDriver("Joana Prado", "joana@example.com", "11987654321", "secret1", true);

        MainActivity main = launch(MainActivity.class);
        LoginSignUpActivity first = follow(main);
        // The launcher activity has to finish once it hands over to the first screen, rather than
        // stay open behind it.
        assertTrue(main.isFinishing());

        first.findViewById(R.id.loginBT).performClick();
        LoginActivity login = follow(first);
        ((TextInputLayout) login.findViewById(R.id.emailTIL)).getEditText().setText("joana@example.com");
        ((TextInputLayout) login.findViewById(R.id.passwordTIL)).getEditText().setText("secret1");
        click(login.getWindow().getDecorView(), R.id.signInBT);

        MainActivity home = follow(login);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment);
        // The header must show the name given to newDriver above, which ties the home screen to
        // the account that logged in.
        assertEquals("Joana Prado", ((TextView) home.findViewById(R.id.userNameTV)).getText().toString());
    }
}
