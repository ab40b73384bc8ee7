package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.HistoryDetailsFragment;
import com.priroza.fragment.HistoryFragment;
import com.priroza.fragment.HomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Ride history from the drawer, a ride's details and receipt, and a problem reported about a ride. */
public class HistoryJobsTest extends JobsHarness {

    /** The history screen, the ride at the row opened from it, and its details screen. */
    private HistoryDetailsFragment details(MainActivity main, int position) {
        View list = ((HistoryFragment) drawer(main, R.id.historyTV)).getView().findViewById(R.id.historyLV);
        tap(list, position);
        return (HistoryDetailsFragment) shown(main);
    }

    private Dialog receipt(HistoryDetailsFragment d) {
        click(d.getView(), R.id.recieptIV);
        return ShadowDialog.getLatestDialog();
    }

    /** Back from an open receipt and its details screen, then the receipt of the ride at the row. */
    private View receiptAfterBack(MainActivity main, int position) {
        main.onBackPressed();
        main.onBackPressed();
        settle();
        return receipt(details(main, position)).findViewById(R.id.totalPriceTV).getRootView();
    }

    @Test
    public void historyListsTheRidesOfThePickedDay() throws Exception {
        MainActivity main = driverLogsIn();
        String paula = rider("Paula Reis", "11911112222");
        String old = paidRide(paula, "Av. B, 2", "30,00", "3");
        String today = paidRide(paula, "Av. C, 3", "25,00", "3");
        // the first ride was made last year
        Object first = ((List<?>) stored("rides")).get(0);
        set(first, "created", LocalDate.now().minusYears(1) + " 10:00:00");

        View v = ((HistoryFragment) drawer(main, R.id.historyTV)).getView();
        assertEquals(2, count(v, R.id.historyLV));
        assertEquals(View.GONE, v.findViewById(R.id.errorLL).getVisibility());

        // this month, then today: only today's ride is asked for and shown
        ((Spinner) v.findViewById(R.id.monthSP)).setSelection(1);
        settle();
        ((Spinner) v.findViewById(R.id.daySP)).setSelection(1);
        settle();
        assertEquals(1, count(v, R.id.historyLV));
        String row = texts(row(v, R.id.historyLV, 0));
        assertTrue(row, row.contains("Paula Reis") && row.contains("#" + today) && row.contains("R$ 25,00"));
        assertEquals(1, call("api/driver/history", auth, "Ride[date]", LocalDate.now().toString()).getInt("ridesCount"));
        assertTrue(!row.contains("#" + old));
    }

    @Test
    public void noRidesShowTheEmptyView() throws Exception {
        MainActivity main = driverLogsIn();
        // a ride still under way is not history
        paidRide(rider("Paula Reis", "11911112222"), "Av. B, 2", null, null);
        View v = ((HistoryFragment) drawer(main, R.id.historyTV)).getView();
        assertEquals(0, count(v, R.id.historyLV));
        assertEquals(View.VISIBLE, v.findViewById(R.id.errorLL).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.makeRideBT).getVisibility());
        click(v, R.id.makeRideBT);
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void aCancelledRideOpensWithoutAReceipt() throws Exception {
        MainActivity main = driverLogsIn();
        String ride = paidRide(rider("Paula Reis", "11911112222"), "Av. B, 2", null, null);
        call("api/driver/cancel-ride", auth, "ride_id", ride);
        HistoryDetailsFragment d = details(main, 0);
        assertEquals("R$ ", text(d.getView(), R.id.priceTV));
        click(d.getView(), R.id.recieptIV);
        assertNull(dialogWith(R.id.totalPriceTV));
    }

    /**
     * A past month lists every day but in the account's first month, whatever today's day; the
     * account was made on 10 February of a common year and the app's calendar (not the server's
     * clock: the zone keeps its id) is moved to a 29th.
     */
    @Test
    public void historyListsEveryDayOfAPastMonth() throws Exception {
        LocalDate day = LocalDate.now().plusDays(24);
        while (day.getDayOfMonth() != 29) {
            day = day.minusDays(1);
        }
        // a zone moves the calendar by 24 days at most: no 29th that near in late February of a common year
        assumeTrue(!day.isBefore(LocalDate.now().minusDays(24)));
        int year = day.getYear() - 2;
        while (Year.isLeap(year)) {
            year--;
        }
        newDriver("Joana Prado", "joana@example.com", "11987654321", "secret1", true);
        set(((List<?>) stored("users")).get(0), "created", year + "-02-10 10:00:00");
        MainActivity main = logIn("joana@example.com", "secret1");
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis())
                + (int) ChronoUnit.DAYS.between(LocalDate.now(), day) * 86400000, zone.getID()));
        try {
            View v = ((HistoryFragment) drawer(main, R.id.historyTV)).getView();
            Spinner years = (Spinner) v.findViewById(R.id.yearSP), months = (Spinner) v.findViewById(R.id.monthSP);
            Spinner days = (Spinner) v.findViewById(R.id.daySP);
            // the creation year: December back to February
            years.setSelection(day.getYear() - year);
            settle();
            assertEquals(1 + 11, months.getCount());
            // February of the next year: from the 1st
            years.setSelection(day.getYear() - year - 1);
            settle();
            months.setSelection(11);
            settle();
            assertEquals(1 + YearMonth.of(year + 1, 2).lengthOfMonth(), days.getCount());
            // this month a year ago: to its end
            years.setSelection(1);
            settle();
            months.setSelection(13 - day.getMonthValue());
            settle();
            assertEquals(1 + YearMonth.of(day.getYear() - 1, day.getMonthValue()).lengthOfMonth(), days.getCount());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void rideDetailsShowTheFareAndTheReceipt() throws Exception {
        MainActivity main = driverLogsIn();
        paidRide(rider("Paula Reis", "11911112222"), "Av. B, 2", "25,00", "3");
        HistoryDetailsFragment d = details(main, 0);
        View v = d.getView();
        assertEquals("Paula Reis", text(v, R.id.driverTV));
        assertEquals("R$ 25,00", text(v, R.id.priceTV));
        assertEquals(main.getString(R.string.money), text(v, R.id.masterCardTV));

        View r = receipt(d).findViewById(R.id.totalPriceTV).getRootView();
        assertEquals("Rua A, 1", text(r, R.id.startingAddressTV));
        assertEquals("Av. B, 2", text(r, R.id.endAddressTV));
        assertEquals("R$ 25,00", text(r, R.id.standardPriceTV));
        assertEquals("R$ 0,00", text(r, R.id.couponTV));
        // the receipt's total leaves out the fixed 2,00
        assertEquals("R$ 23,0", text(r, R.id.totalPriceTV));
    }

    @Test
    public void receiptRebuildsTheStandardPriceFromTheDiscount() throws Exception {
        MainActivity main = driverLogsIn();
        String paula = rider("Paula Reis", "11911112222", "funds", "100");
        call("admin/promotion", null, "title", "Five off", "code", "FIVE", "price", "5", "kind", "default");
        call("admin/promotion", null, "title", "Ten percent", "code", "TEN", "price", "10",
                "discount_type", "Percent", "kind", "default");
        // first ride paid by card: 30 % off; then a fixed and a percent promotion
        paidRide(paula, "Av. B, 2", "35,00", "0");
        paidRide(paula, "Av. C, 3", "20,00", "0", "coupon", "FIVE");
        paidRide(paula, "Av. D, 4", "18,00", "1", "coupon", "TEN");

        View r = receipt(details(main, 2)).findViewById(R.id.totalPriceTV).getRootView();
        assertEquals("R$ 50,0", text(r, R.id.standardPriceTV));
        assertTrue(text(r, R.id.couponTV).startsWith("30 % R$ 15,0"));
        r = receiptAfterBack(main, 1);
        assertEquals("R$ 25.0", text(r, R.id.standardPriceTV));
        assertEquals("R$ 5", text(r, R.id.promationTV));
        r = receiptAfterBack(main, 0);
        assertEquals("R$ 20,0", text(r, R.id.standardPriceTV));
        assertTrue(text(r, R.id.couponTV).startsWith("10 %  R$ 2,0"));

        // on a phone that writes a decimal comma, standard prices with cents: a first ride, a percent coupon
        String rita = rider("Rita Sousa", "11933334444", "funds", "100");
        paidRide(rita, "Av. E, 5", "36,00", "0");
        paidRide(rita, "Av. F, 6", "19,00", "1", "coupon", "TEN");
        Locale phone = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            r = receiptAfterBack(main, 1);
            assertEquals("R$ 51,43", text(r, R.id.standardPriceTV));
            r = receiptAfterBack(main, 0);
            assertEquals("R$ 21,11", text(r, R.id.standardPriceTV));
        } finally {
            Locale.setDefault(phone);
        }
    }

    @Test
    public void aProblemIsReportedAboutTheRide() throws Exception {
        MainActivity main = driverLogsIn();
        String ride = paidRide(rider("Paula Reis", "11911112222"), "Av. B, 2", "25,00", "3");
        HistoryDetailsFragment d = details(main, 0);
        click(d.getView(), R.id.helpBT);
        Dialog help = ShadowDialog.getLatestDialog();
        View list = help.findViewById(R.id.helpTypeLV);
        assertEquals(5, count(list.getRootView(), R.id.helpTypeLV));

        // OK with no subject picked is refused
        click(help.findViewById(R.id.okBT).getRootView(), R.id.okBT);
        assertEquals(main.getString(R.string.no_help_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(help.isShowing());

        View row = row(list.getRootView(), R.id.helpTypeLV, 1);
        assertEquals("Problem with the payment", ((TextView) row.findViewById(R.id.typeTV)).getText().toString());
        // a subject ticked and unticked again is none, also once the list redraws its row
        CheckBox box = (CheckBox) row.findViewById(R.id.typeCB);
        box.setChecked(true);
        box.setChecked(false);
        ((ListView) list).getAdapter().getView(1, row, (ListView) list);
        assertTrue(!box.isChecked());
        click(help.findViewById(R.id.okBT).getRootView(), R.id.okBT);
        assertTrue(help.isShowing());
        ((CheckBox) row.findViewById(R.id.typeCB)).setChecked(true);
        click(help.findViewById(R.id.okBT).getRootView(), R.id.okBT);
        assertTrue(!help.isShowing());
        assertEquals("Reported successfully", ShadowToast.getTextOfLatestToast());
        Map<?, ?> report = (Map<?, ?>) ((List<?>) stored("records")).get(0);
        assertEquals("report", report.get("type"));
        assertEquals(Integer.parseInt(ride), report.get("ride_id"));
        assertEquals(2, report.get("type_id"));
    }
}
