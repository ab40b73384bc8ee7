/*
 * Walks a new driver through sign-up: first screen, welcome, city choice and the long register
 * form. It then checks what the server stored, that login is refused until an admin verifies the
 * driver, and that the device log never holds the typed email, CPF or account number. cityPicked
 * and fill serve both tests. The second test submits the form in stages, checking that each
 * client-side check blocks the request (server.answered stays the same) before the server itself
 * refuses a duplicate number.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priroza.activity.LoginActivity;
import com.priroza.activity.LoginSignUpActivity;
import com.priroza.activity.MainActivity;
import com.priroza.activity.NewRegisterActivity;
import com.priroza.activity.RegisterCityActivity;
import com.priroza.activity.RegisterWelcomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


/** The one-shot sign-up of a new driver, from the first screen to the first log in. */
public class SignUpJobsTest extends AccountHarness {

    /**
     * Joins a tab's background colour and text colour into one string, so two tabs can be compared
     * by how they look.
     */
    private static String look(View tab) {
        return ((ColorDrawable) tab.getBackground()).getColor() + "/" + ((TextView) tab).getCurrentTextColor();
    }

    private NewRegisterActivity cityPicked() {
        LoginSignUpActivity first = launch(LoginSignUpActivity.class);
        first.findViewById(R.id.registerBT).performClick();
        RegisterWelcomeActivity welcome = follow(first);
        welcome.findViewById(R.id.signInBT).performClick();
        RegisterCityActivity city = follow(welcome);
        // The tab shown stands out from the other.
        View active = city.findViewById(R.id.activeTabCTV), pre = city.findViewById(R.id.preTabCTV);
        assertNotEquals(look(active), look(pre));
        // After switching tabs the two still look different.
        click(root(city), R.id.preTabCTV);
        assertNotEquals(look(active), look(pre));
        click(root(city), R.id.activeTabCTV);
        frames();
        click(root(city), R.id.continueBT);
        // Continuing with no city chosen is refused with a toast.
        assertEquals(string(R.string.please_select_city), toast());
        find(city.findViewById(R.id.cityLV), R.id.cityTV, "Campinas").performClick();
        click(root(city), R.id.continueBT);
        NewRegisterActivity form = follow(city);
        frames();
        // The spinners hold the banks and the city's leadership the server sent, after their prompt rows.
        assertEquals(9, ((Spinner) form.findViewById(R.id.spBank)).getCount());
        assertEquals(2, ((Spinner) form.findViewById(R.id.spLeadership)).getCount());
        return form;
    }

    private void fill(NewRegisterActivity form) throws Exception {
        View root = root(form);
        type(root, R.id.nameTIL, "Marta Reis");
        type(root, R.id.emailTIL, "marta@example.com");
        type(root, R.id.passwordTIL, "secret9");
        type(root, R.id.confirmPasswordTIL, "secret9");
        root.findViewById(R.id.etCountryCode).performClick();
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.countryCodeLV);
        // Takes the first country in the picker dialog; no row view is passed to the click.
        countries.performItemClick(null, 0, 0);
        type(root, R.id.numberTIL, "19988887777");
        // Types the CPF one digit at a time so the field formats it as typed, giving
        // "123.456.789-09".
        for (char c : "12345678909".toCharArray()) {
            ((TextView) root.findViewById(R.id.cpfET)).append(String.valueOf(c));
        }
        // Backspace takes the check digits and the dash before them; they are typed again.
        Editable cpf = ((TextView) root.findViewById(R.id.cpfET)).getEditableText();
        for (int i = 0; i < 3; i++) {
            // Three single deletes take "9", "0" and "-" off "123.456.789-09".
            cpf.delete(cpf.length() - 1, cpf.length());
        }
        assertEquals("123.456.789", cpf.toString());
        // Appending "-09" in one go restores the full formatted CPF.
        cpf.append("-09");
        root.findViewById(R.id.rbGenderWomen).performClick();
        root.findViewById(R.id.rbCategoryB).performClick();
        date(root, R.id.select_license_date, 2);
        date(root, R.id.select_validaty_date, 1);
        type(root, R.id.taxiNumberTIL, "T-77");
        type(root, R.id.taxiVehicleModelTIL, "Spin");
        type(root, R.id.taxiPlateLettersTIL, "QRS");
        type(root, R.id.taxiPlateNumberTIL, "5E67");
        type(root, R.id.driverResidenceAddressTIL, "Rua das Flores, 10");
        type(root, R.id.nameOnCardTIL, "Marta Reis");
        type(root, R.id.agencyNumberTIL, "0123");
        type(root, R.id.agencyCheckDigitTIL, "4");
        type(root, R.id.accountNumberTIL, "98765");
        type(root, R.id.accountCheckDigitTIL, "1");
        // Position 0 of the leadership spinner is its prompt row, so 1 is the first real choice.
        select(root, R.id.spLeadership, 1);
        select(root, R.id.spBank, 2);
        select(root, R.id.spBankType, 3);
        // One image is picked for each listed view; the server later holds the images as file
        // links.
        for (int id : new int[]{R.id.ivUser, R.id.ivDL, R.id.ivDLTaxiDriver, R.id.ivCarDocumentTaxiDriver, R.id.ivResProofTaxiDriver}) {
            pick(form, root.findViewById(id));
        }
        frames();
    }

    private LoginActivity logInAt(LoginActivity login) {
        type(root(login), R.id.emailTIL, "marta@example.com");
        type(root(login), R.id.passwordTIL, "secret9");
        click(root(login), R.id.signInBT);
        return login;
    }

    @Test
    public void newDriverSignsUpAndLogsInOnceVerified() throws Exception {
        NewRegisterActivity form = cityPicked();
        fill(form);
        click(root(form), R.id.sendBT);
        // A successful register toasts and moves on to the login screen.
        assertEquals(string(R.string.register_complete), toast());
        LoginActivity login = follow(form);
        // Neither the form nor the request and its reply write what the driver typed to the device log.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.tag + ": " + log.msg, log.msg.contains("marta@example.com")
                    || log.msg.contains("123.456.789-09") || log.msg.contains("98765"));
        }

        // Logs in on the server directly to read the stored profile, since the app refuses an
        // unverified driver.
        JSONObject p = call("api/driver/login", null, "UserLoginForm[username]", "marta@example.com",
                "UserLoginForm[password]", "secret9").getJSONObject("detail");
        // State and city follow the chosen Campinas, and the account stays In-active until
        // verification.
        assertEquals("Marta Reis|19988887777|1|São Paulo|Campinas|Rua das Flores, 10|7|In-active",
                String.join("|", p.getString("full_name"), p.getString("contact_no"), p.getString("country_id"),
                        p.getString("driver_state"), p.getString("driver_city"), p.getString("address"),
                        p.getString("completed_step"), p.getString("state")));
        JSONObject d = p.getJSONObject("driverData");
        // The B category radio button is stored as habilitation category 1.
        assertEquals("123.456.789-09|1", d.getString("cpf") + "|" + d.getString("habilitation_category_id"));
        for (String doc : new String[]{"license_image", "residence_proof_image", "cadastral_license_image_file"}) {
            assertTrue(doc, d.getString(doc).startsWith(server.baseUrl() + "files/"));
        }
        assertTrue(p.getString("image_file").startsWith(server.baseUrl() + "files/"));
        JSONObject taxi = p.getJSONObject("current_taxi");
        // Plate letters and number are joined with a space: "QRS" + "5E67" = "QRS 5E67".
        assertEquals("Spin|QRS 5E67", taxi.getString("type") + "|" + taxi.getString("license_plate"));
        assertTrue(taxi.getString("image_file").startsWith(server.baseUrl() + "files/"));
        JSONObject bank = p.getJSONObject("bank_details");
        // Position 2 of the bank spinner is stored as Bradesco, and position 3 of the type spinner
        // as account type 2.
        assertEquals("Bradesco|2|98765|0123|4|1", String.join("|", bank.getString("bank"), bank.getString("account_type"),
                bank.getString("account_number"), bank.getString("agency_number"),
                bank.getString("agency_verification_digit"), bank.getString("digit_account_checker")));

        logInAt(login);
        assertEquals(string(R.string.you_are_not_verified), toast());
        // An unverified login toasts and, two screens later, ends on the first screen.
        assertTrue(follow(follow(login)) instanceof LoginSignUpActivity);

        // Once the server marks the driver verified, a fresh login reaches MainActivity, showing
        // the name and the car as model | plate.
        call("admin/verify-driver", null, "email", "marta@example.com");
        MainActivity main = follow(logInAt(launch(LoginActivity.class)));
        assertEquals("Marta Reis", ((TextView) main.findViewById(R.id.userNameTV)).getText().toString());
        assertEquals("Spin | QRS 5E67", ((TextView) main.findViewById(R.id.cartypeTV)).getText().toString());
    }

    @Test
    public void signUpFormChecksItsFieldsAndShowsServerErrors() throws Exception {
        NewRegisterActivity form = cityPicked();
        View root = root(form);
        // Counts the server's answers so far; each refused submit below must leave the count
        // unchanged, showing nothing was sent.
        int asked = server.answered();
        click(root, R.id.sendBT);
        // The empty form fails first on the name; once a name is typed, the next failure is the
        // missing profile picture.
        assertEquals(string(R.string.type_your_full_name), error(root, R.id.nameTIL).toString());
        type(root, R.id.nameTIL, "Marta Reis");
        click(root, R.id.sendBT);
        assertEquals(string(R.string.add_profile_pic), toast());
        fill(form);
        // After a full fill, a mismatched confirmation and then an empty account check digit are
        // each caught on their own field.
        type(root, R.id.confirmPasswordTIL, "secret8");
        click(root, R.id.sendBT);
        assertEquals(string(R.string.confirm_password_doesnot_match), error(root, R.id.confirmPasswordTIL).toString());
        type(root, R.id.confirmPasswordTIL, "secret9");
        type(root, R.id.accountCheckDigitTIL, "");
        click(root, R.id.sendBT);
        assertEquals(string(R.string.account_check_digit_error), error(root, R.id.accountCheckDigitTIL).toString());
        assertEquals(asked, server.answered());

        // The leadership prompt row is no choice: nothing is sent. The server refuses a number already registered.
        type(root, R.id.accountCheckDigitTIL, "1");
        select(root, R.id.spLeadership, 0);
        frames();
        click(root, R.id.sendBT);
        assertEquals(asked, server.answered());
        // Registers another driver with the same number, so the server refuses the otherwise valid
        // form.
        newDriver("Ana Dias", "ana@example.com", "19988887777", "secret1", true);
        select(root, R.id.spLeadership, 1);
        frames();
        click(root, R.id.sendBT);
        assertEquals("This e-mail or number is already registered", toast());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertNull(stored("marta@example.com", "id"));
    }
}
