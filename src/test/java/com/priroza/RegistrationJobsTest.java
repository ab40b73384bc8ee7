/*
 * Drives the driver sign-up screens of RegisterActivity end to end under Robolectric, against the
 * test server that AccountHarness provides. Each test works on whichever step fragment sits in
 * register_container. It types into and taps that fragment's views, and checks the toast or dialog
 * raised by each rejected input before giving a valid value. After the flow, the driver's profile
 * is read back through the login API to check what each step stored. Accounts left part-way, made
 * by stepDriver with a completed-step count, resume at the next step. A new sign-up that reuses
 * their e-mail must choose between discarding and resuming them.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.priroza.activity.LoginActivity;
import com.priroza.activity.LoginSignUpActivity;
import com.priroza.activity.RegisterActivity;
import com.priroza.activity.VerifyPasswordActivity;
import com.priroza.fragment.RegisterBankAccountFragment_7;
import com.priroza.fragment.RegisterCompleteFragment_8;
import com.priroza.fragment.RegisterDriverLicense_3;
import com.priroza.fragment.RegisterNumberFragment_2_1;
import com.priroza.fragment.RegisterNumberFragment_2_2;
import com.priroza.fragment.RegisterResidenceProofFragment_4;
import com.priroza.fragment.RegisterVehicleDocumentImagesFragment_6;
import com.priroza.fragment.RegisterVehicleFragment_5;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** The step-by-step registration (RegisterActivity) and the choice over a half-registered account. */
public class RegistrationJobsTest extends AccountHarness {

    /**
     * Each step replaces the fragment in register_container, so callers look it up again after any
     * tap that may move on rather than holding one fragment.
     */
    private static Fragment step(RegisterActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.register_container);
    }

    /**
     * Ids are looked up under the current step's root view, so an id is found only if it belongs
     * to the step now shown.
     */
    private static View view(RegisterActivity a) {
        return step(a).getView();
    }

    private void tap(RegisterActivity a, int id) {
        click(view(a), id);
    }

    /**
     * Logs in through the driver login endpoint with the password every account here uses, and
     * returns the "detail" object, which the tests read as the server's copy of the profile.
     */
    private JSONObject profile(String email) throws Exception {
        return call("api/driver/login", null, "UserLoginForm[username]", email, "UserLoginForm[password]", "secret1")
                .getJSONObject("detail");
    }

    /** Step 1 filled in and sent for an e-mail; the photo is chosen through the guidelines dialog. */
    private void nameStep(RegisterActivity a, String email) throws Exception {
        // The add-photo button opens a dialog first; the dialog's okBT is what pick() presses to
        // supply the image.
        view(a).findViewById(R.id.addImageIB).performClick();
        pick(a, ShadowDialog.getLatestDialog().findViewById(R.id.okBT));
        type(view(a), R.id.nameET, "Rita Melo");
        type(view(a), R.id.emailET, email);
        type(view(a), R.id.passwordET, "secret1");
        type(view(a), R.id.confirm_passwordET, "secret1");
        // The checkbox must be ticked or step 1 refuses to go on, as the fresh-registration test
        // shows with please_confir_iam_woman.
        view(a).findViewById(R.id.isWomenCB).performClick();
        tap(a, R.id.continueBT);
    }

    @Test
    public void unfinishedRegistrationContinuesFromLoginThroughEveryStep() throws Exception {
        // An account that completed step 1; logging in with it starts RegisterActivity, which
        // opens on the number-check step 2_2.
        stepDriver("Rita Melo", "rita@example.com", "11911112222", "secret1", 1);
        LoginActivity login = tryLogin("rita@example.com", "secret1");
        RegisterActivity a = follow(login);

        // 2_2: the stored number, locked; a wrong code, a new code, the right one.
        assertTrue(step(a) instanceof RegisterNumberFragment_2_2);
        // The stored number 11911112222 is split: its first two digits fill the area-code field,
        // and the number field is disabled.
        assertEquals("11", ((TextView) view(a).findViewById(R.id.areaCodeET)).getText().toString());
        assertFalse(view(a).findViewById(R.id.phoneNoET).isEnabled());
        String code = (String) stored("rita@example.com", "code");
        // Picks whichever of "0000" and "1111" differs from the server's code, so the first
        // attempt is wrong whatever code was stored.
        type(view(a), R.id.validationET, code.equals("0000") ? "1111" : "0000");
        tap(a, R.id.continueBT);
        assertEquals("Invalid verification code", toast());
        Dialog wrong = ShadowDialog.getLatestDialog();
        assertTrue(wrong.isShowing());
        wrong.findViewById(R.id.okBT).performClick();
        tap(a, R.id.refreshIV);
        assertEquals(string(R.string.verification_code_sent), toast());
        // The stored code is read again after refreshIV rather than reusing the one read above.
        type(view(a), R.id.validationET, (String) stored("rita@example.com", "code"));
        tap(a, R.id.continueBT);

        // 3: licence data; category B is required.
        assertTrue(step(a) instanceof RegisterDriverLicense_3);
        // An untouched licence step is refused first for the missing name.
        tap(a, R.id.continueBT);
        assertEquals(string(R.string.please_enter_your_name), toast());
        pick(a, view(a).findViewById(R.id.addImageIB));
        type(view(a), R.id.full_nameET, "Rita Melo Souza");
        type(view(a), R.id.document_numberET, "MG123");
        type(view(a), R.id.cpfET, "12345678909");
        // The profile check further down shows what these arguments become: -30, 20 is day 20
        // thirty years back, and 2, 20 below is day 20 two years ahead.
        date(view(a), R.id.dobET, -30, 20);
        type(view(a), R.id.father_nameET, "José");
        type(view(a), R.id.mother_nameET, "Maria");
        type(view(a), R.id.registration_noET, "R-9");
        date(view(a), R.id.expirationdateET, 2, 20);
        tap(a, R.id.continueBT);
        // Every field is filled but no category is chosen, so the licence-B rule is the one left
        // to fail; BCategoryTV then lets the step pass and is stored as habilitation_category_id
        // 1.
        assertEquals(string(R.string.we_need_drivers_with_lincense_b), toast());
        view(a).findViewById(R.id.BCategoryTV).performClick();
        tap(a, R.id.continueBT);

        // 4: residence proof.
        assertTrue(step(a) instanceof RegisterResidenceProofFragment_4);
        type(view(a), R.id.addressET, "Rua B, 2");
        tap(a, R.id.continueBT);
        // The address alone is not enough; the step needs its proof image too.
        assertEquals(string(R.string.please_upload_a_valid_residence_proof_image), toast());
        pick(a, view(a).findViewById(R.id.addImageIB));
        tap(a, R.id.continueBT);

        // 5: the car; the plate needs three letters and four characters.
        assertTrue(step(a) instanceof RegisterVehicleFragment_5);
        pick(a, view(a).findViewById(R.id.addImageIB));
        type(view(a), R.id.vehicletypeET, "Sedan");
        type(view(a), R.id.carModelET, "Onix");
        type(view(a), R.id.letterLicenseplateET, "ABC");
        type(view(a), R.id.licenseplateET, "123");
        tap(a, R.id.continueBT);
        // "ABC" plus "123" makes six plate characters, one short of the seven the message names;
        // "1D23" brings it to seven, a letter included in the second field.
        assertEquals(string(R.string.plate_number_should_be_7_characters_long), toast());
        type(view(a), R.id.licenseplateET, "1D23");
        tap(a, R.id.continueBT);

        // 6: stamp and cadastral licence photos.
        assertTrue(step(a) instanceof RegisterVehicleDocumentImagesFragment_6);
        pick(a, view(a).findViewById(R.id.addImageIB));
        // Only the stamp photo under addImageIB is given, so the step asks for the cadastral
        // licence photo next.
        tap(a, R.id.continueBT);
        assertEquals(string(R.string.please_add_picture_of_your_cadastral_license_taxi_driver), toast());
        pick(a, view(a).findViewById(R.id.licenceAddImageIB));
        tap(a, R.id.continueBT);

        // 7: bank account.
        assertTrue(step(a) instanceof RegisterBankAccountFragment_7);
        frames();
        tap(a, R.id.continueBT);
        // Neither spinner is set yet, so the bank choice is the first thing refused.
        assertEquals(string(R.string.choose_bank), toast());
        // Positions 2 and 3 of the bank and account-type spinners come back as "Bradesco" and "2"
        // in the bank_details check below.
        select(view(a), R.id.bankSP, 2);
        select(view(a), R.id.account_typeSP, 3);
        frames();
        type(view(a), R.id.accountNameET, "Rita Melo");
        type(view(a), R.id.account_noET, "12.345");
        type(view(a), R.id.agencynoET, "0001");
        tap(a, R.id.continueBT);
        assertEquals(string(R.string.register_complete), toast());

        // 8: done, back to the first screen.
        assertTrue(step(a) instanceof RegisterCompleteFragment_8);
        tap(a, R.id.continueBT);
        // continueBT on the last step leaves RegisterActivity for LoginSignUpActivity.
        assertTrue(follow(a) instanceof LoginSignUpActivity);

        JSONObject p = profile("rita@example.com");
        // After the whole flow completed_step reads 7, and the licence name, birth date and
        // residence address sit on the profile itself.
        assertEquals("7|Rita Melo Souza|" + LocalDate.now().minusYears(30).withDayOfMonth(20) + "|Rua B, 2", String.join("|",
                p.getString("completed_step"), p.getString("full_name"), p.getString("date_of_birth"), p.getString("address")));
        JSONObject d = p.getJSONObject("driverData");
        assertEquals("12345678909|MG123|R-9|José|Maria|1|" + LocalDate.now().plusYears(2).withDayOfMonth(20), String.join("|", d.getString("cpf"),
                d.getString("idn"), d.getString("reg_number"), d.getString("father_name"), d.getString("mother_name"),
                d.getString("habilitation_category_id"), d.getString("expiration_date")));
        // Each uploaded document is stored as a URL under the test server's files path, so only
        // that prefix is checked.
        for (String doc : new String[]{"license_image", "residence_proof_image", "cadastral_license_image_file"}) {
            assertTrue(doc, d.getString(doc).startsWith(server.baseUrl() + "files/"));
        }
        JSONObject taxi = p.getJSONObject("current_taxi");
        // Vehicle type and model are joined with a space into one "type", and the plate's letter
        // and number parts into "ABC 1D23".
        assertEquals("Sedan Onix|ABC 1D23", taxi.getString("type") + "|" + taxi.getString("license_plate"));
        assertTrue(taxi.getString("image_file").startsWith(server.baseUrl()) && taxi.getString("stamp_image").startsWith(server.baseUrl()));
        JSONObject bank = p.getJSONObject("bank_details");
        // The account number typed as "12.345" comes back as "12345", without its dot.
        assertEquals("Bradesco|2|12345|0001", String.join("|", bank.getString("bank"), bank.getString("account_type"),
                bank.getString("account_number"), bank.getString("agency_number")));
    }

    @Test
    public void resumedNumberStepKeepsItsCodeWhenTurnedAndBackLeavesIt() throws Exception {
        stepDriver("Rita Melo", "rita@example.com", "11911112222", "secret1", 1);
        LoginActivity login = tryLogin("rita@example.com", "secret1");
        // Built from the intent the login started, instead of through follow(), so that the
        // controller can recreate the activity later.
        ActivityController<RegisterActivity> turned = Robolectric.buildActivity(RegisterActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        settle();
        type(view(turned.get()), R.id.validationET, "12");
        // recreate() destroys and rebuilds the activity as a configuration change would; the
        // half-typed code "12" must survive it.
        turned.recreate();
        settle();
        RegisterActivity a = turned.get();
        assertEquals("12", text(view(a), R.id.validationET));
        // After recreation one back-stack entry remains, and back finishes the activity instead of
        // showing an earlier step.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void freshRegistrationChecksTheMailThenSignsUpTheNumber() throws Exception {
        RegisterActivity a = launch(RegisterActivity.class);
        // With no account yet, the empty first tap is refused for the missing profile photo before
        // any field is checked.
        tap(a, R.id.continueBT);
        assertEquals(string(R.string.please_upload_profile_image), toast());
        view(a).findViewById(R.id.addImageIB).performClick();
        pick(a, ShadowDialog.getLatestDialog().findViewById(R.id.okBT));
        type(view(a), R.id.nameET, "Lia Rocha");
        type(view(a), R.id.emailET, "lia@example.com");
        type(view(a), R.id.passwordET, "12345");
        type(view(a), R.id.confirm_passwordET, "12345");
        tap(a, R.id.continueBT);
        // Both fields match, but five characters are refused; the message names six as the
        // minimum.
        assertEquals(string(R.string.password_length_should_be_greater_than_or_equal_to_6), toast());
        type(view(a), R.id.passwordET, "secret1");
        type(view(a), R.id.confirm_passwordET, "secret1");
        tap(a, R.id.continueBT);
        assertEquals(string(R.string.please_confir_iam_woman), toast());
        view(a).findViewById(R.id.isWomenCB).performClick();
        tap(a, R.id.continueBT);

        assertTrue(step(a) instanceof RegisterNumberFragment_2_1);
        // Choosing Brazil on step 2_1 leads to 2_2 and is stored as country_id 1.
        view(a).findViewById(R.id.brasilRB).performClick();
        tap(a, R.id.continueBT);
        assertTrue(step(a) instanceof RegisterNumberFragment_2_2);
        type(view(a), R.id.areaCodeET, "1");
        tap(a, R.id.sendSMSBT);
        // A one-digit area code is refused with the digits-only message, and the account still
        // does not exist on the server.
        assertEquals(string(R.string.please_enter_only_digit), toast());
        assertNull(stored("lia@example.com", "id"));
        type(view(a), R.id.areaCodeET, "19");
        type(view(a), R.id.phoneNoET, "912345678");
        // With area code 19 and a nine-digit number the SMS is sent and the code-entry block
        // becomes visible.
        tap(a, R.id.sendSMSBT);
        assertEquals(string(R.string.verification_code_sent), toast());
        assertEquals(View.VISIBLE, view(a).findViewById(R.id.codeVerificationLL).getVisibility());

        JSONObject p = profile("lia@example.com");
        // The account exists from here on: contact_no is area code and number joined (19 +
        // 912345678), completed_step is 1 and the state "In-active".
        assertEquals("Lia Rocha|19912345678|1|1|In-active", String.join("|", p.getString("full_name"),
                p.getString("contact_no"), p.getString("country_id"), p.getString("completed_step"), p.getString("state")));
        assertTrue(p.getString("image_file").startsWith(server.baseUrl() + "files/"));
        type(view(a), R.id.validationET, (String) stored("lia@example.com", "code"));
        tap(a, R.id.continueBT);
        assertTrue(step(a) instanceof RegisterDriverLicense_3);
        // A correct code moves on to the licence step and raises completed_step to 2 on the
        // server.
        assertEquals("2", profile("lia@example.com").getString("completed_step"));
    }

    @Test
    public void halfRegisteredAccountIsDiscardedOrResumedWithItsPassword() throws Exception {
        // An account left after step 3; a new sign-up with the same e-mail meets it in a dialog.
        stepDriver("Rita Melo", "rita@example.com", "11911112222", "secret1", 3);
        RegisterActivity a = launch(RegisterActivity.class);
        nameStep(a, "rita@example.com");
        // overrideBT discards the account: once the password is confirmed it is gone and the app
        // returns to LoginSignUpActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.overrideBT).performClick();
        VerifyPasswordActivity verify = follow(a);
        type(root(verify), R.id.passwordET, "secret1");
        click(root(verify), R.id.continueBT);
        assertTrue(follow(verify) instanceof LoginSignUpActivity);
        assertNull(stored("rita@example.com", "id"));

        // The account is made again so the resume choice can be tried on it.
        stepDriver("Rita Melo", "rita@example.com", "11911112222", "secret1", 3);
        a = launch(RegisterActivity.class);
        nameStep(a, "rita@example.com");
        // continueBT resumes instead; the password screen rejects an empty field, then a wrong
        // password, before the right one.
        ShadowDialog.getLatestDialog().findViewById(R.id.continueBT).performClick();
        verify = follow(a);
        click(root(verify), R.id.continueBT);
        assertEquals(string(R.string.please_enter_current_password), toast());
        type(root(verify), R.id.passwordET, "secret2");
        click(root(verify), R.id.continueBT);
        assertEquals("Wrong password", toast());
        type(root(verify), R.id.passwordET, "secret1");
        click(root(verify), R.id.continueBT);
        RegisterActivity resumed = follow(verify);
        // An account that completed step 3 resumes on the residence-proof step 4, just as
        // completed step 1 opened 2_2 in the first test.
        assertTrue(step(resumed) instanceof RegisterResidenceProofFragment_4);
    }
}
