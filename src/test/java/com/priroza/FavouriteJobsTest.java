/*
 * Exercises the favourite-riders screen opened from the drawer, against riders created on the test
 * server. favourites() seeds a shared layout: Paula, who rode last with the driver, and Rui, an
 * online favourite. Tests then act through rows, dialogs and toasts, and check the server's
 * favourites reply and the stored records. Dialog steps rely on ShadowDialog's latest dialog, so
 * the test must press buttons in the order the app opens its dialogs.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.ChatFragment;
import com.priroza.fragment.FavoritesRiderFragment;
import com.priroza.fragment.HomeConfirmArrivalFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Favourite riders from the drawer: the lists, add by phone, remove, block, chat, clear chats, open a ride. */
public class FavouriteJobsTest extends JobsHarness {

    /**
     * Rider ids returned by rider(), kept so later checks can compare them with the server's
     * user_id fields and with chat and block keys.
     */
    private String paula, rui;

    /** Paula rode last with the driver; Rui is a favourite already, online. */
    private View favourites(MainActivity main) throws Exception {
        paula = rider("Paula Reis", "11911112222");
        rui = rider("Rui Costa", "11933334444");
        // Paula's paid ride puts her in the last-ride list. Rui becomes a favourite by phone
        // number, and the list he lands in depends on his online status.
        paidRide(paula, "Av. B, 2", "25,00", "3");
        call("api/driver/add-favourite-rider", auth, "User[contact_no]", "11933334444");
        return ((FavoritesRiderFragment) drawer(main, R.id.favDriverTV)).getView();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a view in the newest dialog and settles. This means the press always goes to whatever
     * dialog is on top at that moment.
     */
    private void press(int id) {
        dialog().findViewById(id).performClick();
        settle();
    }

    @Test
    public void ridersAreListedAddedByPhoneAndRemoved() throws Exception {
        MainActivity main = driverLogsIn();
        // Lia is created offline but is not a favourite yet, so the offline list starts empty.
        // Adding her later must put her there.
        rider("Lia Matos", "21955556666", "online", "0");
        View v = favourites(main);
        assertEquals("Paula Reis\n", texts(row(v, R.id.lastRideLV, 0)));
        assertEquals("Rui Costa\n", texts(row(v, R.id.rideOnlineLV, 0)));
        assertEquals(0, count(v, R.id.rideOfflineLV));

        click(v, R.id.addRiderBT);
        Dialog add = dialog();
        ((EditText) add.findViewById(R.id.areaCodeET)).setText("21");
        ((EditText) add.findViewById(R.id.driverIdET)).setText("955556666");
        // Area code and number alone are refused until a country code is picked from the country
        // dialog.
        press(R.id.confirmBT);
        assertEquals(main.getString(R.string.please_select_country_code), toast());
        // Pressing the code field opens a second dialog, so dialog() now returns the country list.
        // Row 0 fills in "+55".
        press(R.id.countryCodeTV);
        tap(dialog().findViewById(R.id.countryCodeLV), 0);
        assertEquals("+55", ((TextView) add.findViewById(R.id.countryCodeTV)).getText().toString());
        ((EditText) add.findViewById(R.id.driverIdET)).setText("955550000");
        // This is an unregistered number, so the add dialog stays open, which lets the test
        // correct the number and submit again.
        add.findViewById(R.id.confirmBT).performClick();
        settle();
        assertEquals(main.getString(R.string.this_contact_not_registered_with_us), toast());
        assertTrue(add.isShowing());
        ((EditText) add.findViewById(R.id.driverIdET)).setText("955556666");
        add.findViewById(R.id.confirmBT).performClick();
        settle();
        assertEquals(main.getString(R.string.rider_added_to_favourite_list_successfully), toast());
        assertTrue(!add.isShowing());
        assertEquals("Lia Matos\n", texts(row(v, R.id.rideOfflineLV, 0)));
        JSONObject fav = call("api/driver/favourites", auth);
        assertEquals("Lia Matos", fav.getJSONArray("offline_riders").getJSONObject(0).getString("full_name"));

        // Removing Rui empties the online list. The server then omits the "online_riders" key
        // rather than sending an empty array.
        row(v, R.id.rideOnlineLV, 0).findViewById(R.id.removeIV).performClick();
        press(R.id.confirmBT);
        assertEquals("Rider removed from your favourites", toast());
        assertEquals(0, count(v, R.id.rideOnlineLV));
        assertTrue(!call("api/driver/favourites", auth).has("online_riders"));
    }

    @Test
    public void theRiderRemovedIsTheOneTappedThoughTheListRedrawsBeforeTheReply() throws Exception {
        MainActivity main = driverLogsIn();
        // The third column is each rider's online flag. Lia joins Rui in the online list while Ana
        // and Rita go offline, so both lists hold exactly two rows.
        String[][] more = {{"Lia Matos", "21955556666", "1"}, {"Ana Dias", "21977778888", "0"}, {"Rita Melo", "21999990000", "0"}};
        for (String[] r : more) {
            rider(r[0], r[1], "online", r[2]);
            call("api/driver/add-favourite-rider", auth, "User[contact_no]", r[1]);
        }
        View v = favourites(main);
        for (int list : new int[]{R.id.rideOnlineLV, R.id.rideOfflineLV}) {
            String kept = texts(row(v, list, 1));
            row(v, list, 0).findViewById(R.id.removeIV).performClick();
            // The confirm is clicked without settling, and row 1 is read at once, so the list is
            // redrawn before the server's reply is handled. After settling, the row left must
            // still be the one that was row 1 before the tap.
            dialog().findViewById(R.id.confirmBT).performClick();
            row(v, list, 1);
            settle();
            assertEquals(1, count(v, list));
            assertEquals(kept, texts(row(v, list, 0)));
        }
    }

    @Test
    public void aRiderIsBlockedOnlyWithAReason() throws Exception {
        MainActivity main = driverLogsIn();
        View v = favourites(main);
        row(v, R.id.lastRideLV, 0).findViewById(R.id.blockIV).performClick();
        // Confirming a block with no reason ticked only toasts, and the server shows no blocked
        // users.
        press(R.id.confirmBT);
        assertEquals(main.getString(R.string.select_reason), toast());
        assertTrue(!call("api/driver/favourites", auth).has("blocked_users"));
        // Tapping the whole reason row ticks its checkbox.
        press(R.id.educatedRL);
        assertTrue(((CheckBox) dialog().findViewById(R.id.educatedCB)).isChecked());
        press(R.id.confirmBT);
        JSONObject fav = call("api/driver/favourites", auth);
        assertEquals(paula, fav.getJSONArray("blocked_users").getJSONObject(0).getString("user_id"));
        Object me = null;
        // This looks for the driver's record in the server store by id. Its "blocks" map is keyed
        // by the rider's numeric id and holds the reason text.
        for (Object u : (List<?>) stored("users")) if (String.valueOf(get(u, "id")).equals(driverId)) me = u;
        assertEquals(main.getString(R.string.user_is_not_being_educated), ((Map<?, ?>) get(me, "blocks")).get(Integer.parseInt(paula)));

        // listed again, the blocked rider can no longer be chatted with
        main.onBackPressed();
        v = ((FavoritesRiderFragment) drawer(main, R.id.favDriverTV)).getView();
        View last = row(v, R.id.lastRideLV, 0);
        assertEquals(View.GONE, last.findViewById(R.id.chatIV).getVisibility());
        assertEquals(View.VISIBLE, last.findViewById(R.id.chatDisIV).getVisibility());
    }

    @Test
    public void chatOpensAndChatsAreClearedOnServerAndPhone() throws Exception {
        MainActivity main = driverLogsIn();
        View v = favourites(main);
        // One message goes from the passenger and one from the driver through the API, so the chat
        // must show both directions.
        call("passenger/message", null, "rider_id", rui, "driver_id", driverId, "content", "Are you near?");
        call("api/message/add?to_id=" + rui, auth, "Message[type_id]", "1", "Message[content]", "Two minutes");

        row(v, R.id.rideOnlineLV, 0).findViewById(R.id.chatIV).performClick();
        settle();
        View chat = ((ChatFragment) shown(main)).getView();
        assertEquals("Rui Costa", ((TextView) chat.findViewById(R.id.nameCBTV)).getText().toString());
        // the conversation is loaded and kept on the phone
        String shown = texts(chat);
        assertTrue(shown, shown.contains("Are you near?") && shown.contains("Two minutes"));
        // Opening the chat stores the two messages in the phone's table under the driver and rider
        // ids. The server's history count matches that.
        assertEquals(2, main.chatMessageTable.getMessagesByUserId(Integer.parseInt(driverId), Integer.parseInt(rui)).size());
        assertEquals(2, call("api/message/old?id=" + rui + "&page=1", auth).getInt("messagecount"));

        main.onBackPressed();
        settle();
        v = shown(main).getView();
        // Clearing chats must empty both the phone's table and the server's history for this
        // rider.
        click(v, R.id.clearChatIV);
        press(R.id.confirmBT);
        assertEquals("Chat cleared", toast());
        assertEquals(0, main.chatMessageTable.getMessagesByUserId(Integer.parseInt(driverId), Integer.parseInt(rui)).size());
        assertEquals(0, call("api/message/old?id=" + rui + "&page=1", auth).getInt("messagecount"));
    }

    @Test
    public void withNoRidersNothingIsClearedOrOpened() throws Exception {
        MainActivity main = driverLogsIn();
        View v = ((FavoritesRiderFragment) drawer(main, R.id.favDriverTV)).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.errorLL).getVisibility());
        click(v, R.id.clearChatIV);
        assertEquals(main.getString(R.string.no_rider_in_cchat_list), toast());
        // The toast is reset between the two taps so that the second assertion sees a toast raised
        // by the open-ride tap, not the one left over from clearing.
        ShadowToast.reset();
        click(v, R.id.openRideIV);
        assertEquals(main.getString(R.string.no_rider_in_cchat_list), toast());
    }

    @Test
    @Config(shadows = {RideJobs.FusedFix.class, RideJobs.Geocoded.class}, instrumentedPackages = "com.google.android.gms.internal.location")
    public void openRideForAChosenRider() throws Exception {
        // The shadowed fused-location and geocoder classes, together with the GPS fix set here,
        // give the app a position for the new ride.
        RideJobs.gpsFix();
        MainActivity main = driverLogsIn();
        View v = favourites(main);
        click(v, R.id.openRideIV);
        // the last rider is not offered, the favourites are
        assertEquals(1, count(dialog().findViewById(R.id.riderLV).getRootView(), R.id.riderLV));
        // Pressing OK with no rider ticked only toasts.
        press(R.id.okBT);
        assertEquals(main.getString(R.string.please_select_the_at_least_one_rider), toast());
        View only = row(dialog().findViewById(R.id.riderLV).getRootView(), R.id.riderLV, 0);
        assertEquals("Rui Costa\n", texts(only));
        // a rider ticked and unticked again is not chosen
        ((CheckBox) only.findViewById(R.id.riderCheckCB)).setChecked(true);
        ((CheckBox) only.findViewById(R.id.riderCheckCB)).setChecked(false);
        // After ticking and unticking, OK must create no ride, so the store still holds only
        // Paula's earlier paid ride.
        press(R.id.okBT);
        assertEquals(1, ((List<?>) stored("rides")).size());
        ((CheckBox) only.findViewById(R.id.riderCheckCB)).setChecked(true);
        press(R.id.okBT);
        // a ride for the chosen rider, from the phone's position; the app goes on to the pickup
        List<?> rides = (List<?>) stored("rides");
        // The second ride belongs to Rui, the only rider ticked.
        assertEquals(2, rides.size());
        assertEquals("Rui Costa", get(get(rides.get(1), "rider"), "name"));
        assertTrue(shown(main) instanceof HomeConfirmArrivalFragment);
    }
}
