/*
 * Checks the driver's configuration screen, opened from the drawer, against both the UI and the
 * server profile. Safety contacts are added through the add-contact form, using the first country
 * of its picker, up to a limit of three. They are removed by their row's icon, and an unregistered
 * number is offered an invitation instead. Choosing a language or a navigation app restarts
 * MainActivity, so tests follow to the new instance and reopen settings there. The navigation test
 * fixes the position through RideJobs shadows so the map links hold exact coordinates.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.AddContactSafetyFragment;
import com.priroza.fragment.ConfigrationsFragment;
import com.priroza.fragment.HomeFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Locale;
import java.util.Map;

/** Configurations: safety contacts, the app's language and the navigation app. */
public class SettingsJobsTest extends DrawerHarness {

    /**
     * The activity under test, replaced by the followed instance after each restart.
     */
    private MainActivity main;

    private View settings() {
        // Fails the test at once if the drawer item brings up any fragment other than
        // configurations.
        Fragment f = drawer(main, R.id.configurationTV);
        assertTrue(f instanceof ConfigrationsFragment);
        return f.getView();
    }

    private static boolean checked(View root, int id) {
        return ((CheckBox) root.findViewById(id)).isChecked();
    }

    /** Types a Brazilian number on the add-contact screen and adds it. */
    private void addContact(String area, String number) {
        View form = shown(main).getView();
        click(form, R.id.countryCodeTV);
        ListView countries = (ListView) dialogWith(R.id.countryCodeLV).findViewById(R.id.countryCodeLV);
        // Takes row 0 of the country picker; the invitation below is sent with country code 55 for
        // it.
        countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
        ((EditText) form.findViewById(R.id.areaCodeET)).setText(area);
        ((EditText) form.findViewById(R.id.phoneNoET)).setText(number);
        click(form, R.id.addConatctBT);
    }

    @Test
    public void safetyContactsUpToThreeAnUnknownOneInvitedOneRemoved() throws Exception {
        driver();
        for (int i = 1; i <= 3; i++) {
            // Registers three passengers numbered 2191111000N, matching the contacts added below,
            // so each is accepted as a known user.
            call("passenger/register", null, "full_name", "Friend " + i, "contact_no", "2191111000" + i, "password", "p");
        }
        main = logIn(EMAIL, PASS);
        View v = settings();
        // No contact row shows before any contact is added.
        assertEquals(View.GONE, v.findViewById(R.id.contact1RL).getVisibility());

        click(v, R.id.addContactToLLRL);
        assertTrue(shown(main) instanceof AddContactSafetyFragment);
        for (int i = 1; i <= 3; i++) {
            addContact("21", "91111000" + i);
            // After each of the first two adds a dialog offers adding more; after the third the
            // app returns to configurations.
            if (i < 3) {
                dialogWith(R.id.addMoreBT).findViewById(R.id.addMoreBT).performClick();
            }
        }
        JSONObject p = profile();
        // Each stored contact is area code plus number, e.g. "21" + "911110001" = "21911110001",
        // kept in the order added.
        assertEquals("21911110001", p.getString("first_emergency_contact"));
        assertEquals("21911110002", p.getString("second_emergency_contact"));
        assertEquals("21911110003", p.getString("third_emergency_contact"));
        assertTrue(shown(main) instanceof ConfigrationsFragment);
        v = shown(main).getView();
        assertEquals("21911110003", ((TextView) v.findViewById(R.id.contact3TV)).getText().toString());

        // A fourth is refused.
        click(v, R.id.addContactToLLRL);
        assertEquals(main.getString(R.string.maximum_three_contacts_can_be_added), toast());
        assertTrue(shown(main) instanceof ConfigrationsFragment);

        // Removing the second contact clears only that slot on the server; the third row stays
        // visible, so later slots are not moved up.
        click(v, R.id.remove2IV);
        assertEquals("", profile().getString("second_emergency_contact"));
        assertEquals(View.GONE, v.findViewById(R.id.contact2RL).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.contact3RL).getVisibility());

        // A number nobody registered is offered an invitation.
        click(v, R.id.addContactToLLRL);
        // Area 21 with 955554444 matches no registered user, so the invite dialog appears instead
        // of a saved contact.
        addContact("21", "955554444");
        Dialog invite = dialogWith(R.id.inviteBT);
        invite.findViewById(R.id.inviteBT).performClick();
        settle();
        assertEquals(main.getString(R.string.invitation_send_successfully), toast());
        Map<String, Object> sent = records("invite").get(0);
        assertEquals("55", sent.get("country_code"));
        assertEquals("21955554444", sent.get("number"));
        // Sending an invitation leaves the freed second slot empty.
        assertEquals("", profile().getString("second_emergency_contact"));
    }

    @Test
    public void languageIsSetAndTheAppRestartsInIt() throws Exception {
        driver();
        main = logIn(EMAIL, PASS);
        View v = settings();
        assertTrue(checked(v, R.id.englishCB));
        // Tapping the Portuguese row saves "pt-BR" and finishes the activity, which is followed to
        // its restarted copy.
        click(v, R.id.portuguesRL);
        assertEquals("pt-BR", stored("lang", true));
        assertTrue(main.isFinishing());
        main = follow(main);
        assertEquals("pt", Locale.getDefault().getLanguage());
        assertEquals("pt", main.getResources().getConfiguration().locale.getLanguage());
        // The restarted activity loads its resources in Portuguese, so the drawer label shows the
        // translated text.
        assertEquals("Configurações", text(root(main), R.id.configurationTV));
        v = settings();
        assertTrue(checked(v, R.id.portuguesCB) && !checked(v, R.id.englishCB));

        click(v, R.id.englishRL);
        // English is stored as the bare "en", while Portuguese carries a region.
        assertEquals("en", stored("lang", true));
        main = follow(main);
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("Settings", text(root(main), R.id.configurationTV));
    }

    @Test
    @Config(shadows = {RideJobs.FusedFix.class, RideJobs.Geocoded.class}, instrumentedPackages = "com.google.android.gms.internal.location")
    public void navigationAppIsChosenAndHomeOpensIt() throws Exception {
        // The RideJobs shadows and gpsFix supply the driver position that shows as
        // -23.5505,-46.6333 in the links below.
        RideJobs.gpsFix();
        driver();
        main = logIn(EMAIL, PASS);
        // With no setting, Maps opens from the driver's position and leaves the destination open.
        click(root(main), R.id.navigationBtnLL);
        assertEquals("http://maps.google.com/maps?saddr=-23.5505,-46.6333&daddr=", shadowOf(main).getNextStartedActivity().getDataString());
        // Each tap starts exactly one activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        View v = settings();
        assertTrue(checked(v, R.id.googleMapCB) && !checked(v, R.id.wazeCB));
        // Choosing Waze restarts MainActivity; back from settings then returns to home.
        click(v, R.id.wazeRL);
        main = follow(main);
        assertTrue(checked(settings(), R.id.wazeCB));
        main.onBackPressed();
        settle();
        assertTrue(shown(main) instanceof HomeFragment);
        // One tap opens the chosen app alone, at the driver's own position.
        click(root(main), R.id.navigationBtnLL);
        // The home Waze link carries only the driver's own position, with no navigate flag, unlike
        // the ride screen's destination link.
        assertEquals("waze://?ll=-23.5505,-46.6333", shadowOf(main).getNextStartedActivity().getDataString());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Switching back to Google Maps brings back the first Maps link.
        click(settings(), R.id.googleMapRL);
        main = follow(main);
        assertTrue(checked(settings(), R.id.googleMapCB));
        main.onBackPressed();
        settle();
        click(root(main), R.id.navigationBtnLL);
        assertEquals("http://maps.google.com/maps?saddr=-23.5505,-46.6333&daddr=",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
