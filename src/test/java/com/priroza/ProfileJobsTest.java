/*
 * Drives the driver's profile screens through the running app and checks each change twice:
 * against what profile() reports from the server and against what the app shows or keeps in its
 * preference store. Every test reaches the profile through profileTab, which logs in only on its
 * first call and reopens the drawer entry on later calls. Edits guarded by the current password go
 * through afterPassword, which tries a wrong password before the right one. Forms are filled with
 * type and submitted with click, and the results are then read back.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.ChangeAddressFragment;
import com.priroza.fragment.ChangeEmailFragment;
import com.priroza.fragment.ChangeNumberFragment;
import com.priroza.fragment.ChangePasswordFragment;
import com.priroza.fragment.ProfileDocsTabFragment;
import com.priroza.fragment.ProfileFragmentMain;
import com.priroza.fragment.ProfilePaymentMethodFragment;
import com.priroza.fragment.ProfileTabFragment;
import com.priroza.fragment.VerifyPasswordFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The profile's jobs: photo, number, e-mail, password, address, documents and card machine. */
public class ProfileJobsTest extends DrawerHarness {

    /**
     * Activity logged in by the first profileTab call; JUnit 4 makes a new instance per test, so
     * it starts null in every test.
     */
    private MainActivity main;

    /**
     * Runs before each test and grants storage and camera up front, since the photo, address and
     * document tests all go through pickImage.
     */
    @Before
    public void permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    /** The driver logs in and opens the profile from the drawer; returns its profile tab. */
    private View profileTab() throws Exception {
        // Login happens once per test; later calls only reopen the profile, which is what the card
        // machine loop needs.
        if (main == null) {
            // The documents test signs up its own driver and sets driverId first, so driver() is
            // skipped and that driver is the one logged in.
            if (driverId == null) {
                driver();
            }
            main = logIn(EMAIL, PASS);
        }
        // Opening the drawer entry on every call brings the profile back even when another screen
        // is on top.
        Fragment profile = drawer(main, R.id.myProfileTextCTV);
        assertTrue(profile instanceof ProfileFragmentMain);
        // The fields being edited live in the ProfileTabFragment nested inside the profile, not in
        // the profile's own view.
        return child(profile, ProfileTabFragment.class).getView();
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not an EditText, which
     * fails the test.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The current password is asked first; returns the screen it leads to. */
    private Fragment afterPassword(int entry) {
        // Works only after profileTab has set main; the entry view is found on whatever profile is
        // shown now.
        click(profileTabView(), entry);
        // The view is kept from the first visit because a wrong password leaves the same screen
        // up, as the next asserts check, so it is typed into again.
        View verify = shown(main).getView();
        assertTrue(shown(main) instanceof VerifyPasswordFragment);
        type(verify, R.id.passwordET, "wrong1");
        click(verify, R.id.continueBT);
        assertEquals("Wrong password", toast());
        assertTrue(shown(main) instanceof VerifyPasswordFragment);
        type(verify, R.id.passwordET, PASS);
        click(verify, R.id.continueBT);
        // Returns whatever screen follows, and each caller checks its type.
        return shown(main);
    }

    /**
     * Unlike profileTab this does not navigate, so it is valid only while a ProfileFragmentMain is
     * the shown fragment.
     */
    private View profileTabView() {
        return child(shown(main), ProfileTabFragment.class).getView();
    }

    @Test
    public void photoIsPickedAndUploaded() throws Exception {
        profileTab();
        click(shown(main).getView(), R.id.changeProfilePicIV);
        pickImage(main);
        String image = profile().getString("image_file");
        // An uploaded file comes back as a URL under the test server's files/ path; the image text
        // is passed as the assert message.
        assertTrue(image, image.startsWith(server.baseUrl() + "files/"));
        // The activity's stored profile must hold the same URL the server returned.
        assertEquals(image, main.getUserProfileDataFromPrefStore().image_file);
    }

    @Test
    public void numberIsChangedAfterThePasswordAndTheSmsCode() throws Exception {
        profileTab();
        Fragment change = afterPassword(R.id.numberTV);
        assertTrue(change instanceof ChangeNumberFragment);
        View form = change.getView();
        click(form, R.id.countryCodeTV);
        // The list lives in a dialog, so it is looked up there and not in the form.
        ListView countries = (ListView) dialogWith(R.id.countryCodeLV).findViewById(R.id.countryCodeLV);
        // Clicking row 0 picks the first country, which the next line expects to be +55.
        countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
        assertEquals("+55", text(form, R.id.countryCodeTV));
        type(form, R.id.stateET, "21");
        type(form, R.id.numberET, "988887777");
        click(form, R.id.sendSMSBT);
        assertEquals(main.getString(R.string.verification_code_sent), toast());
        assertEquals(View.VISIBLE, form.findViewById(R.id.codeVerificationLL).getVisibility());

        // The code the test server kept for this request, read through stored.
        String code = (String) stored("code", true);
        // The wrong code is chosen to differ from the real one: "0000" unless the real code is
        // "0000", then "1111".
        type(form, R.id.validationET, code.equals("0000") ? "1111" : "0000");
        click(form, R.id.continueBT);
        assertEquals("Invalid verification code", toast());
        // A refused code must leave the server's number as it was.
        assertEquals("11987654321", profile().getString("contact_no"));
        type(form, R.id.validationET, code);
        click(form, R.id.continueBT);
        // The saved number joins state and number without the country code: "21" + "988887777"
        // gives "21988887777".
        assertEquals("21988887777", profile().getString("contact_no"));
        assertTrue(shown(main) instanceof ProfileFragmentMain);
        assertTrue(text(profileTabView(), R.id.numberTV).endsWith("21988887777"));
        // The activity's own header shows the country code as a "+55 " prefix, stripped here
        // before comparing.
        assertEquals("21988887777", text(root(main), R.id.mobileNoTV).replace("+55 ", ""));
    }

    @Test
    public void emailIsChangedAfterThePasswordAnInvalidOneRefused() throws Exception {
        profileTab();
        Fragment change = afterPassword(R.id.emailTV);
        assertTrue(change instanceof ChangeEmailFragment);
        // "rui.costa@example" has no suffix after the domain and is refused by the app before the
        // server sees it.
        type(change.getView(), R.id.emailET, "rui.costa@example");
        click(change.getView(), R.id.continueBT);
        assertEquals(main.getString(R.string.please_enetre_valid_email), toast());
        assertEquals(EMAIL, profile().getString("email"));
        type(change.getView(), R.id.emailET, "rui.costa@example.com");
        click(change.getView(), R.id.continueBT);
        assertEquals("rui.costa@example.com", profile().getString("email"));
        assertTrue(shown(main) instanceof ProfileFragmentMain);
        assertEquals("rui.costa@example.com", text(profileTabView(), R.id.emailTV));
    }

    @Test
    public void passwordIsChangedShortOrUnmatchedRefused() throws Exception {
        profileTab();
        Fragment change = afterPassword(R.id.changePasswordTV);
        assertTrue(change instanceof ChangePasswordFragment);
        View form = change.getView();
        // Each row holds the password, its confirmation and the toast expected: five characters is
        // too short, and "abcdef" against "abcdeg" do not match.
        String[][] refused = {{"abc12", "abc12", main.getString(R.string.password_length_should_be_greater_than_or_equal_to_6)},
                {"abcdef", "abcdeg", main.getString(R.string.password_and_confirm_password_does_not_match)}};
        for (String[] r : refused) {
            type(form, R.id.passwordET, r[0]);
            type(form, R.id.confirmPasswordET, r[1]);
            click(form, R.id.continueBT);
            assertEquals(r[2], toast());
        }
        // The old password still logging in proves that neither refused attempt reached the
        // server.
        assertEquals("OK", call("api/driver/login", null, "UserLoginForm[username]", EMAIL,
                "UserLoginForm[password]", PASS).getString("status"));
        type(form, R.id.passwordET, "newpass1");
        type(form, R.id.confirmPasswordET, "newpass1");
        click(form, R.id.continueBT);
        // After the change the old password is refused ("NOK") and the new one accepted.
        assertEquals("NOK", call("api/driver/login", null, "UserLoginForm[username]", EMAIL,
                "UserLoginForm[password]", PASS).getString("status"));
        assertEquals("OK", call("api/driver/login", null, "UserLoginForm[username]", EMAIL,
                "UserLoginForm[password]", "newpass1").getString("status"));
        assertTrue(shown(main) instanceof ProfileFragmentMain);
    }

    @Test
    public void addressIsChangedWithAResidenceProof() throws Exception {
        // The address has no password step, so the click goes straight from the profile tab to the
        // form.
        click(profileTab(), R.id.addressTV);
        Fragment change = shown(main);
        assertTrue(change instanceof ChangeAddressFragment);
        View form = change.getView();
        type(form, R.id.addressET, "Rua Nova, 10 - Santos");
        click(form, R.id.addImageIB);
        pickImage(main);
        // The update button showing is how the form signals that an image is attached.
        assertEquals(View.VISIBLE, form.findViewById(R.id.updateImageIB).getVisibility());
        click(form, R.id.continueBT);
        JSONObject p = profile();
        assertEquals("Rua Nova, 10 - Santos", p.getString("address"));
        // The residence proof is stored under driverData, not at the top of the profile.
        assertTrue(p.getJSONObject("driverData").getString("residence_proof_image").startsWith(server.baseUrl() + "files/"));
        assertTrue(shown(main) instanceof ProfileFragmentMain);
        assertEquals("Rua Nova, 10 - Santos", text(profileTabView(), R.id.addressTV));
    }

    @Test
    public void documentsShowTheirStatesAndNewOnesAreSent() throws Exception {
        // A driver whose licence expired: its document shows EXPIRED, the cadastral licence none.
        driverId = call("api/driver/signup", null, "User[full_name]", "Rui Costa", "User[email]", EMAIL,
                "User[contact_no]", "11987654321", "User[country]", "+55", "User[password]", PASS,
                "User[confirm_password]", PASS, "User[cpf]", "123.456.789-00", "Driver[admin_id]", "101",
                "Account[bank]", "2", "Account[account_type]", "2", "Account[account_number]", "12345",
                "Driver[expiration_date]", "2020/01/31", "Driver[cadastral_license_expiry_date]", "2099/01/31")
                .getJSONObject("detail").getString("id");
        // The driver is verified before logging in, and auth gets a token for later calls.
        call("admin/verify-driver", null, "email", EMAIL);
        auth = authOf(EMAIL, PASS);
        profileTab();
        click(shown(main).getView(), R.id.docsLL);
        View docs = child(shown(main), ProfileDocsTabFragment.class).getView();
        // The signup date "2020/01/31" is shown with dashes as "2020-01-31".
        assertEquals("2020-01-31", text(docs, R.id.licenseExpireTV));
        assertEquals(View.VISIBLE, docs.findViewById(R.id.licenceMessageCBTV).getVisibility());
        assertEquals(main.getString(R.string.expirated_caps), text(docs, R.id.licenceMessageCBTV));
        // The cadastral licence runs to 2099, so no message shows for it.
        assertEquals(View.GONE, docs.findViewById(R.id.cadastralMessageCBTV).getVisibility());

        // buttons and keys are parallel: index i pairs an upload button with the driverData key it
        // changes.
        int[] buttons = {R.id.uploadLicenseIV, R.id.uploadResidanceIV, R.id.cadrastralUpdateIV};
        String[] keys = {"license_image", "residence_proof_image", "cadastral_license_image_file"};
        for (int i = 0; i < 3; i++) {
            // The value before the upload is kept so assertNotEquals proves a new file replaced
            // it.
            String before = profile().getJSONObject("driverData").getString(keys[i]);
            click(docs, buttons[i]);
            pickImage(main);
            String now = profile().getJSONObject("driverData").getString(keys[i]);
            assertNotEquals(before, now);
            assertTrue(now.startsWith(server.baseUrl() + "files/"));
            // The stored profile must hold the same URL in the field named like the server key.
            assertEquals(now, fieldOf(main.getUserProfileDataFromPrefStore().driverData, keys[i]));
        }
        JSONObject d = profile().getJSONObject("driverData");
        // Sending new documents turns both licence states to "Pending", and the cadastral message
        // then appears.
        assertEquals("Pending", d.getString("licence_expired"));
        assertEquals("Pending", d.getString("cadastral_licence_expired"));
        assertEquals(main.getString(R.string.pending_caps), text(docs, R.id.licenceMessageCBTV));
        assertEquals(main.getString(R.string.pending_caps), text(docs, R.id.cadastralMessageCBTV));
        assertEquals(View.VISIBLE, docs.findViewById(R.id.cadastralMessageCBTV).getVisibility());
    }

    private static String fieldOf(Object data, String name) throws Exception {
        // getField finds only a public field of exactly that name and throws NoSuchFieldException
        // otherwise; a non-String value fails the cast.
        return (String) data.getClass().getField(name).get(data);
    }

    @Test
    public void cardMachinePaymentsAreSwitchedOnAndOff() throws Exception {
        // "1" comes first, so the first pass switches card payments on and the second switches
        // them off again.
        String[] states = {"1", "0"};
        for (String state : states) {
            click(profileTab(), R.id.paymentMethodTV);
            Fragment method = shown(main);
            assertTrue(method instanceof ProfilePaymentMethodFragment);
            View v = method.getView();
            // on tells whether the state left by the previous pass is on: first pass, state "1",
            // on is false and unSelectIV is tapped; second pass, state "0", selectedIV shows and
            // is tapped to switch off.
            boolean on = state.equals("0");
            assertEquals(on ? View.VISIBLE : View.GONE, v.findViewById(R.id.selectedIV).getVisibility());
            click(v, on ? R.id.selectedIV : R.id.unSelectIV);
            click(v, R.id.confirmBT);
            assertEquals(state, profile().getJSONObject("driverData").getString("card_machine_state"));
            assertEquals(state, main.getUserProfileDataFromPrefStore().driverData.card_machine_state);
            assertTrue(shown(main) instanceof ProfileFragmentMain);
            // Confirmed again with neither icon tapped, it keeps the state shown.
            click(profileTab(), R.id.paymentMethodTV);
            click(shown(main).getView(), R.id.confirmBT);
            assertEquals(state, profile().getJSONObject("driverData").getString("card_machine_state"));
        }
    }
}
