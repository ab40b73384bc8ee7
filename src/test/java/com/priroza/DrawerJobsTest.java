/*
 * Drives the driver app's drawer entries for notifications, promotions, sharing, help and info
 * through a real login, seeding data first with admin and passenger calls to the test server. Each
 * test opens a screen with drawer(), reads or taps its views, then checks two things: what the
 * screen shows, and what the driver's own API calls return afterwards. The server's state starts
 * fresh for each test, so counts such as two notifications or three promotions come only from the
 * calls made inside that test.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.HelpFragment;
import com.priroza.fragment.InfoFragment;
import com.priroza.fragment.MoreInfoFragment;
import com.priroza.fragment.NotificationFragment;
import com.priroza.fragment.PromationOpenFragment;
import com.priroza.fragment.PromotionFragment;
import com.priroza.fragment.ShareFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/** Notifications, promotions, share, help and info, each opened from the drawer. */
public class DrawerJobsTest extends JobsHarness {

    /**
     * Confirms the yes/no dialog the screen opened last. It settles so that the server call
     * started by the confirmation, and the list refresh after it, finish before the test checks
     * anything.
     */
    private void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmBT).performClick();
        settle();
    }

    @Test
    public void notificationsAreListedOpenedDeletedAndCleared() throws Exception {
        MainActivity main = driverLogsIn();
        // Two announcements are addressed to this driver. The first has HTML in its description,
        // so the detail screen can be checked for the markup being dropped ("Fares change on
        // Monday").
        call("admin/announcement", null, "title", "New rates", "description", "<b>Fares</b> change on Monday", "driver_id", driverId);
        call("admin/announcement", null, "title", "Holiday", "description", "Office closed", "driver_id", driverId);
        View v = ((NotificationFragment) drawer(main, R.id.notificationTV)).getView();
        assertEquals(2, count(v, R.id.notificationLV));
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // The list shows the newest announcement first, so "Holiday", sent second, is row 0. Each
        // row's text is the title, today's date as dd/MM/yyyy, the description, then the "More
        // info" link.
        assertEquals("Holiday\n" + today + "\nOffice closed\nMore info\n", texts(row(v, R.id.notificationLV, 0)));

        // Row 1 is the older "New rates" entry. Its detail screen shows the description as plain
        // text and today's date in the expiry field.
        row(v, R.id.notificationLV, 1).findViewById(R.id.moreInfoTV).performClick();
        settle();
        View more = ((MoreInfoFragment) shown(main)).getView();
        assertEquals("New rates", text(more, R.id.titleTV));
        assertEquals("Fares change on Monday", text(more, R.id.descriptionTV));
        assertEquals(today, text(more, R.id.expireTV));
        click(more, R.id.backBT);
        assertTrue(shown(main) instanceof NotificationFragment);

        v = shown(main).getView();
        // Deleting row 0 ("Holiday") must leave "New rates" both on screen and on the server. This
        // proves the deleted entry is the tapped one and not simply the first item the server
        // holds.
        row(v, R.id.notificationLV, 0).findViewById(R.id.removeIV).performClick();
        confirmDialog();
        assertEquals(1, count(v, R.id.notificationLV));
        assertTrue(texts(row(v, R.id.notificationLV, 0)).startsWith("New rates"));
        JSONObject left = call("api/driver/announcements", auth);
        assertEquals(1, left.getJSONArray("detail").length());
        assertEquals("New rates", left.getJSONArray("detail").getJSONObject(0).getString("title"));

        // Clearing empties the list. The screen then swaps to its empty-state label, and the
        // server answers "NOK" once the driver has no announcements left.
        click(v, R.id.clearBT);
        confirmDialog();
        assertEquals(View.VISIBLE, v.findViewById(R.id.notificationTV).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.notificationLV).getVisibility());
        assertEquals("NOK", call("api/driver/announcements", auth).getString("status"));
    }

    @Test
    public void optionalPromotionsAreAcceptedOrRefused() throws Exception {
        MainActivity main = driverLogsIn();
        // "Welcome" is given kind "default", so it lands in the automatic list. The other two have
        // no kind and wait in the pending list, which is why the counts are 1 automatic, 2 pending
        // and 0 accepted.
        call("admin/promotion", null, "title", "Welcome", "code", "HI", "price", "5", "kind", "default", "driver_id", driverId);
        call("admin/promotion", null, "title", "Rainy day", "description", "Rides in the rain", "code", "RAIN",
                "price", "10", "number_of_users", "50", "expiry_date", "2030-01-31", "driver_id", driverId);
        call("admin/promotion", null, "title", "Night", "code", "NIGHT", "price", "15", "driver_id", driverId);
        View v = ((PromotionFragment) drawer(main, R.id.promotionTV)).getView();
        assertEquals(1, count(v, R.id.automaticLV));
        assertEquals(2, count(v, R.id.pendingLV));
        assertEquals(0, count(v, R.id.acceptedLV));

        // Accepting pending row 0 takes "Rainy day". Refusing the new row 0 then takes "Night",
        // which the server's accepted and declined arrays confirm.
        row(v, R.id.pendingLV, 0).findViewById(R.id.acceptIV).performClick();
        settle();
        assertEquals("Promotion accepted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(v, R.id.pendingLV));
        assertEquals(1, count(v, R.id.acceptedLV));
        row(v, R.id.pendingLV, 0).findViewById(R.id.deneidIV).performClick();
        settle();
        assertEquals(0, count(v, R.id.pendingLV));
        assertEquals(1, count(v, R.id.deniedLV));
        JSONObject mine = call("api/driver/my-promotions", auth);
        assertEquals("Rainy day", mine.getJSONArray("accepted").getJSONObject(0).getJSONObject("coupon").getString("title"));
        assertEquals("Night", mine.getJSONArray("declined").getJSONObject(0).getJSONObject("coupon").getString("title"));
        // Once both are decided, the server's reply carries no "optional" key at all, rather than
        // an empty one.
        assertTrue(!mine.has("optional"));

        row(v, R.id.acceptedLV, 0).findViewById(R.id.desTV).performClick();
        settle();
        View open = ((PromationOpenFragment) shown(main)).getView();
        assertEquals("Rainy day", text(open, R.id.titleTV));
        assertEquals("Rides in the rain", text(open, R.id.descriptionTV));
        // The promotion's price of 10 is shown as a percentage discount, "10%".
        assertEquals("10%", text(open, R.id.discountTV));
        assertEquals("50", text(open, R.id.numberUserTV));
        assertEquals("2030-01-31", text(open, R.id.expireTV));
    }

    @Test
    public void noPromotionsShowTheEmptyView() throws Exception {
        // With no promotions sent, the screen shows its error layout and hides the list layout.
        View v = ((PromotionFragment) drawer(driverLogsIn(), R.id.promotionTV)).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.errotLL).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.riderLL).getVisibility());
    }

    @Test
    public void theDriverCardIsShared() throws Exception {
        MainActivity main = driverLogsIn();
        View v = ((ShareFragment) drawer(main, R.id.shareTV)).getView();
        JSONObject me = call("api/user/profile", auth).getJSONObject("detail");
        // The card is built as name, "+55" and the phone number, then the city, each on its own
        // line. The assertion just below pins the profile that driverLogsIn creates.
        String card = me.getString("full_name") + "\n+55 " + me.getString("contact_no") + "\n" + me.getString("driver_city");
        assertEquals("Joana Prado\n+55 11987654321\nSão Paulo", card);
        assertTrue(texts(v).contains(card + "\n"));
        click(v, R.id.shareBT);
        // The share button starts a chooser wrapping an ACTION_SEND of text/plain, and the card
        // must be the end of the shared text.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + card));
    }

    @Test
    public void aCardOfACountryTheListLacksShowsTheNumberAlone() throws Exception {
        driverId = newDriver("Joana Prado", "joana@example.com", "11987654321", "secret1", true);
        auth = authOf("joana@example.com", "secret1");
        // The number is changed with country id 9, and the key that change-number returns must be
        // passed to verify-number before the change takes effect. The new login then loads the
        // updated profile.
        String key = call("api/driver/change-number", auth, "User[contact_no]", "11987654321", "User[country]", "9")
                .getString("verification_key");
        call("api/driver/verify-number", auth, "User[verification_key]", key);
        // With that country, the phone field shows the bare number with no "+55" prefix.
        View v = ((ShareFragment) drawer(logIn("joana@example.com", "secret1"), R.id.shareTV)).getView();
        assertEquals("11987654321", text(v, R.id.phoneCBTV));
    }

    @Test
    public void helpFromTheDrawerSendsTheTappedTopic() throws Exception {
        MainActivity main = driverLogsIn();
        View v = ((HelpFragment) drawer(main, R.id.helpTV)).getView();
        assertEquals(5, count(v, R.id.helpLV));
        View topic = row(v, R.id.helpLV, 3);
        assertEquals("Accident or damage", text(topic, R.id.typeTV));
        click(topic, R.id.typeTV);
        assertEquals("Reported successfully", ShadowToast.getTextOfLatestToast());
        Map<?, ?> report = (Map<?, ?>) ((List<?>) stored("records")).get(0);
        // The tapped row is index 3 and the report's type_id is 4, so topics are sent as row
        // position plus one. ride_id is 0 because no ride is involved.
        assertEquals(4, report.get("type_id"));
        assertEquals(0, report.get("ride_id"));
        assertEquals(Integer.parseInt(driverId), report.get("driver_id"));
    }

    @Test
    public void infoShowsTheAppAndItsVersion() throws Exception {
        MainActivity main = driverLogsIn();
        View v = ((InfoFragment) drawer(main, R.id.infoTV)).getView();
        // The info screen's text must contain the app name followed by "Version 1.0" on the next
        // line.
        assertTrue(texts(v).contains(main.getString(R.string.app_name) + "\nVersion 1.0\n"));
    }
}
