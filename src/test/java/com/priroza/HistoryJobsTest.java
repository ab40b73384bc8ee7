package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.HistoryDetailsFragment;
import com.priroza.fragment.HistoryFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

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
        main.onBackPressed();
        main.onBackPressed();
        settle();
        r = receipt(details(main, 1)).findViewById(R.id.totalPriceTV).getRootView();
        assertEquals("R$ 25.0", text(r, R.id.standardPriceTV));
        assertEquals("R$ 5", text(r, R.id.promationTV));
        main.onBackPressed();
        main.onBackPressed();
        settle();
        r = receipt(details(main, 0)).findViewById(R.id.totalPriceTV).getRootView();
        assertEquals("R$ 20,0", text(r, R.id.standardPriceTV));
        assertTrue(text(r, R.id.couponTV).startsWith("10 %  R$ 2,0"));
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
