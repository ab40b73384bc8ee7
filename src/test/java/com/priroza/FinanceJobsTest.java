/*
 * Checks the finance screens opened from the drawer against rides the server records as paid. Each
 * test seeds the driver and its paid rides through DrawerHarness, then logs in and opens the
 * finance pager. The tests compare the overview, transactions and deposits tabs with the server's
 * own replies, and follow the monthly-debt flow through its dialogs to the pay slip and the
 * clipboard. Some tests depend on the current day of the month or move the default time zone, and
 * they skip or restore it accordingly.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.BankAccountEditFragment;
import com.priroza.fragment.FMDepositsFragment;
import com.priroza.fragment.FMOverviewFragment;
import com.priroza.fragment.FMPayMonthlyDebt;
import com.priroza.fragment.FMTransactionFragment;
import com.priroza.fragment.FinancialManagementFragment;
import com.priroza.fragment.HomeFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** Financial management, the monthly debt and the bank account, opened from the drawer. */
public class FinanceJobsTest extends DrawerHarness {

    /**
     * Reads the text of the first item of the clipboard's primary clip. This is where the app's
     * copy buttons put the barcode.
     */
    private static String clipboard(MainActivity main) {
        return ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void financesShowTheMonthTheDaysAndTheDeposits() throws Exception {
        // The transactions open on day 1 to today: on the 1st that range is refused.
        assumeTrue(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= 2);
        driver();
        // Amounts as the checkout screens type them: comma decimal, dot decimal, thousands dots.
        paidRide("25,00", "3");
        // The assertions below show which mode goes where: mode 3 is counted as money (25,00),
        // mode 0 as voucher (40,50), and mode 2 as card-machine credit (1.234,56, read as
        // 1234,56).
        paidRide("40.50", "0");
        paidRide("1.234,56", "2");
        MainActivity main = logIn(EMAIL, PASS);
        Fragment finance = drawer(main, R.id.paymentTV);
        assertTrue(finance instanceof FinancialManagementFragment);

        View overview = child(finance, FMOverviewFragment.class).getView();
        // The selected filter item must equal the year, a slash and the month's enum name, for
        // example "2030/JANUARY".
        assertEquals(LocalDate.now().getYear() + "/" + LocalDate.now().getMonth(),
                ((Spinner) overview.findViewById(R.id.filterSP)).getSelectedItem());
        // "Ride[date]" is the year-month part of today's ISO date, for example "2030-01".
        JSONObject month = call("api/driver/financial-overview", auth, "Ride[date]", LocalDate.now().toString().substring(0, 7));
        // The total of 25,00 + 40,50 + 1234,56 is 1300,06. The fees are 2,00 on the cash ride,
        // 2,00 on the card ride and 5,24 on the voucher ride, which gives 9,24. That leaves a
        // profit of 1300,06 − 9,24 = 1290,82.
        assertEquals("1290,82", month.getString("profit"));
        assertEquals("R$ 1290,82", text(overview, R.id.profitCTV));
        // The fees are shown in parentheses as the tax. Voucher, debit, credit and money each show
        // their ride's gross amount.
        assertEquals("(R$ 9,24)", text(overview, R.id.taxCTV));
        assertEquals("R$ 40,50", text(overview, R.id.voucherCTV));
        assertEquals("R$ 0,00", text(overview, R.id.cardMachineDebitCTV));
        assertEquals("R$ 1234,56", text(overview, R.id.cardMachineCreditCTV));
        assertEquals("R$ 25,00", text(overview, R.id.moneyCTV));

        // Transactions: from day 1 to today at first; the app works out each ride's net and fee.
        View days = child(finance, FMTransactionFragment.class).getView();
        // The period from day 1 to today holds all three rides and their 1300,06 gross.
        assertEquals("3", text(days, R.id.rideTV));
        assertEquals("R$ 1300,06", text(days, R.id.priceTV));
        // The balance is the voucher ride's net only: 40,50 − 5,24 = 35,26. The other two rides
        // are paid to the driver directly.
        assertEquals(main.getString(R.string.availbale_blance) + "35,26", text(days, R.id.currentBalnaceTV));
        ExpandableListView list = (ExpandableListView) days.findViewById(R.id.transactionELV);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // The unpaid (cash and card-machine) rides come first, each a "Current debit" group that opens.
        assertEquals(3, a.getGroupCount());
        // The two debt groups are read with their first child. Each starts "Current debit", shows
        // a 2,00 fee for one ride, and shows nets of 23,0 and 1232,56 marked "In debit".
        String debts = "";
        for (int i = 0; i < 2; i++) {
            debts += texts(a.getGroupView(i, true, null, list)) + texts(a.getChildView(i, 0, true, null, list));
        }
        assertTrue(debts, debts.startsWith("Current debit\nR$ 2,00\n1 rides\n") && debts.contains("R$ 23,0")
                && debts.contains("R$ 1232,56") && debts.contains("In debit"));
        String group = texts(a.getGroupView(2, true, null, list));
        // The third group covers all rides. Its summary prints the debited fee with a dot, "5.24",
        // while the ride rows below print it with a comma.
        assertTrue(group, group.contains("R$ 1300,06\n3 rides\nDebited: R$ 5.24"));
        String rides = "";
        // The last child is asked for with isLastChild true, as the list itself would ask for it.
        for (int i = 0; i < a.getChildrenCount(2); i++) {
            rides += texts(a.getChildView(2, i, i == 2, null, list));
        }
        assertTrue(rides, rides.contains("R$ 1232,56") && rides.contains("R$ 35,26") && rides.contains("Debited: R$ 5,24")
                && rides.contains("R$ 23,0"));

        // Deposits: the month's app credits and the bank account they go to.
        ((ViewPager) finance.getView().findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        View deposits = child(finance, FMDepositsFragment.class).getView();
        // The deposits total must equal the server's total_month_balance for this month. The next
        // line pins it to the 35,26 voucher net.
        assertEquals("R$ " + call("api/driver/withdrawal-detail", auth, "Ride[date]",
                LocalDate.now().toString().substring(0, 7)).getString("total_month_balance"), text(deposits, R.id.profitCTV));
        assertEquals("R$ 35,26", text(deposits, R.id.profitCTV));
        ListView moves = (ListView) deposits.findViewById(R.id.dailyMovementsNLV);
        // The one daily movement is that voucher credit.
        assertEquals(1, moves.getAdapter().getCount());
        assertTrue(texts(moves.getAdapter().getView(0, null, moves)).startsWith("R$ 35,26"));
        assertEquals("Banco do Brasil", text(deposits, R.id.bankTV));
        assertEquals("12345", text(deposits, R.id.accountNumberTV));
    }

    @Test
    public void transactionsOpenInPortuguese() throws Exception {
        assumeTrue(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) >= 2);
        driver();
        // A single cash ride of 47,30 carries a 2,00 fee, so its net is 45,3.
        paidRide("47,30", "3");
        MainActivity main = logIn(EMAIL, PASS);
        // Choosing Portuguese restarts the activity, and follow() returns the new one so the next
        // drawer tap acts on it.
        click(drawer(main, R.id.configurationTV).getView(), R.id.portuguesRL);
        main = follow(main);
        ExpandableListView list = (ExpandableListView) child(drawer(main, R.id.paymentTV), FMTransactionFragment.class)
                .getView().findViewById(R.id.transactionELV);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        // the cash ride, in its debt group and in its day: its net, 45.3, is written with the locale's comma
        assertEquals("Dinheiro\nR$ 47,30\nEm débito\nR$ 45,3\nRua B 1\n", texts(a.getChildView(0, 0, true, null, list)));
        // The cash ride appears as the same row in its debt group (0) and in the day group (1).
        assertEquals(texts(a.getChildView(0, 0, true, null, list)), texts(a.getChildView(1, 0, true, null, list)));
    }

    @Test
    public void transactionsAskForTwoDaysTheLastAfterTheFirst() throws Exception {
        // Both the initial and final day spinners are needed here. With today as 3, "yesterday" is
        // day 2, which is still after day 1; on day 2 the range 1..1 would be refused.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assumeTrue(today >= 3);
        driver();
        paidRide("30,00", "3");
        MainActivity main = logIn(EMAIL, PASS);
        FMTransactionFragment tab = child(drawer(main, R.id.paymentTV), FMTransactionFragment.class);
        View days = tab.getView();
        Spinner first = (Spinner) days.findViewById(R.id.initialDaySP), last = (Spinner) days.findViewById(R.id.finalDaySP);
        // The initial spinner's positions are days minus one, so position 0 is day 1.
        assertEquals(1, first.getSelectedItemPosition() + 1);
        assertEquals("1", text(days, R.id.rideTV));

        // The same day at both ends is refused and nothing is asked.
        int asked = server.answered();
        // Position today − 1 picks today as the first day. The final spinner still stands at
        // today, so the pair is refused before any request. server.answered() shows the count
        // unchanged.
        first.setSelection(today - 1);
        settle();
        assertEquals(main.getString(R.string.initial_day_should_be_less_than_final_day), toast());
        assertEquals(asked, server.answered());

        // Day 1 to yesterday: today's ride is outside.
        first.setSelection(0);
        settle();
        // The final spinner lists days backwards from today, so position 1 is yesterday and
        // position 0 is today again.
        last.setSelection(1);
        settle();
        assertEquals("0", text(days, R.id.rideTV));
        assertEquals("R$ 0", text(days, R.id.priceTV));
        last.setSelection(0);
        settle();
        assertEquals("1", text(days, R.id.rideTV));
        assertEquals("R$ 30,0", text(days, R.id.priceTV));
    }

    @Test
    public void monthlyDebtIsPaidFromFinanceAndItsBarcodeCopied() throws Exception {
        driver();
        paidRide("25,00", "3");
        MainActivity main = logIn(EMAIL, PASS);
        Fragment finance = drawer(main, R.id.paymentTV);
        // The cash ride's 2,00 fee is the month's debt, shown with no space after "R$" on this
        // screen.
        assertEquals("R$2,00", text(finance.getView(), R.id.debitAmountCTV));
        assertEquals(View.VISIBLE, finance.getView().findViewById(R.id.payDeptBT).getVisibility());

        // Opening finance with a debt raises the monthly dialog, and confirming it opens the
        // pay-debt screen.
        Dialog ask = dialogWith(R.id.confirmBT);
        assertNotNull(ask);
        ask.findViewById(R.id.confirmBT).performClick();
        settle();
        Fragment pay = shown(main);
        assertTrue(pay instanceof FMPayMonthlyDebt);
        assertEquals("2,00", text(pay.getView(), R.id.debitAmountCTV));
        // The closing date shown falls on the 25th.
        assertTrue(text(pay.getView(), R.id.closedDateCTV).contains("25/"));
        click(pay.getView(), R.id.payDebitBT);

        // Paying makes the server record a slip, and the app shows its barcode with a copy button.
        Dialog slip = dialogWith(R.id.copyBT);
        slip.findViewById(R.id.copyBT).performClick();
        settle();
        String barcode = (String) records("slip").get(0).get("barcode");
        // The slip's barcode is checked for length 44 and for being exactly what lands on the
        // clipboard.
        assertEquals(44, barcode.length());
        assertEquals(barcode, clipboard(main));
        // Once the slip is issued, the server reports no open debt, the profile marks it "In
        // progress", and the pay button is hidden.
        assertEquals("NOK", call("api/driver/get-debt", auth).getString("status"));
        assertEquals("In progress", profile().getJSONObject("driverData").getString("debtStatus"));
        assertTrue(shown(main) instanceof FinancialManagementFragment);
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.payDeptBT).getVisibility());
    }

    @Test
    public void homeDebtPopUpOpensThePaySlipOrCopiesTheBarcode() throws Exception {
        driver();
        paidRide("25,00", "3");
        MainActivity main = logIn(EMAIL, PASS);
        assertTrue(shown(main) instanceof HomeFragment);
        // Every stop of the map sends the position, then asks for the debt.
        click(root(main), R.id.currentLocationIV);
        // The position update from the map leads to the debt check, which raises this pop-up with
        // the closing day and the amount.
        Dialog popUp = dialogWith(R.id.generatePaySlipBT);
        String message = ((TextView) popUp.findViewById(R.id.monthlyDebitMessageCTV)).getText().toString();
        assertTrue(message, message.contains("25/") && message.contains("R$ 2,00"));
        shadowOf(main).clearNextStartedActivities();
        popUp.findViewById(R.id.generatePaySlipBT).performClick();
        settle();
        Intent slip = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, slip.getAction());
        // The slip link opened in the browser is on the test server. Calling its path, taken
        // without the base URL, must give a reply with an "http" field.
        assertTrue(call(slip.getData().toString().substring(server.baseUrl().length()), null).has("http"));
        assertEquals(1, records("slip").size());

        // A second paid ride and another map stop raise the pop-up again. Copying must give the
        // barcode of a second, newer slip.
        paidRide("18,00", "2");
        click(root(main), R.id.currentLocationIV);
        dialogWith(R.id.copybarBT).findViewById(R.id.copybarBT).performClick();
        settle();
        assertEquals(records("slip").get(1).get("barcode"), clipboard(main));
    }

    /** The monthly dialog's text on a day from the 25th and on an earlier day. */
    @Test
    public void debtDialogSpeaksOfTheClosingFromThe25th() throws Exception {
        driver();
        paidRide("25,00", "3");
        MainActivity main = logIn(EMAIL, PASS);
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int day : new int[]{25, 10}) {
                // Example: today is the 12th and the target is the 25th, so shift is 13. The
                // offset grows by 13 × 86 400 000 ms, and the app's calendar then reads day 25.
                int shift = day - Calendar.getInstance(zone).get(Calendar.DAY_OF_MONTH);
                // Same id as the default: the server's clock stays; the app's calendar moves to that day.
                TimeZone.setDefault(new SimpleTimeZone(zone.getRawOffset() + shift * 86400000, zone.getID()));
                assertEquals(day, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                // Each pass reopens finance so the monthly dialog is built with the shifted day.
                // It is dismissed with cancel, and back leaves finance before the next day is
                // tried.
                drawer(main, R.id.paymentTV);
                TextView message = (TextView) dialogWith(R.id.confirmBT).findViewById(R.id.monthlyDebitMessageCTV);
                assertEquals(main.getString(day >= 25 ? R.string.monthly_debt_message_first_part : R.string.monthly_payment),
                        message.getText().toString());
                dialogWith(R.id.confirmBT).findViewById(R.id.cancelBT).performClick();
                main.onBackPressed();
                settle();
            }
        } finally {
            // The real zone is restored even if an assertion fails, so later tests keep the true
            // date.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bankAccountIsEditedFromDeposits() throws Exception {
        driver();
        MainActivity main = logIn(EMAIL, PASS);
        Fragment finance = drawer(main, R.id.paymentTV);
        ((ViewPager) finance.getView().findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        click(child(finance, FMDepositsFragment.class).getView(), R.id.addressEditIB);
        Fragment edit = shown(main);
        assertTrue(edit instanceof BankAccountEditFragment);
        View form = edit.getView();
        // The form opens filled with the account stored at sign-up, so this account number is read
        // from the profile.
        assertEquals("12345", text(form, R.id.account_noET));

        click(form, R.id.continueBT);
        // Continue checks the bank first, then the holder's name. Neither refusal changes the
        // server's stored bank.
        assertEquals(main.getString(R.string.choose_bank), toast());
        ((Spinner) form.findViewById(R.id.bankSP)).setSelection(2);
        settle();
        click(form, R.id.continueBT);
        assertEquals(main.getString(R.string.please_enter_account_holder_name), toast());
        assertEquals("Banco do Brasil", profile().getJSONObject("bank_details").getString("bank"));

        ((EditText) form.findViewById(R.id.accountNameET)).setText("Rui Costa");
        ((Spinner) form.findViewById(R.id.account_typeSP)).setSelection(2);
        ((EditText) form.findViewById(R.id.account_noET)).setText("98.765");
        ((EditText) form.findViewById(R.id.account_no_VerifiET)).setText("3");
        ((EditText) form.findViewById(R.id.agencynoET)).setText("0001");
        ((EditText) form.findViewById(R.id.agencynoVerifiET)).setText("7");
        settle();
        click(form, R.id.continueBT);
        JSONObject bank = profile().getJSONObject("bank_details");
        assertEquals("Bradesco", bank.getString("bank"));
        assertEquals(1, bank.getInt("account_type"));
        // Selecting position 2 in the bank list gives "Bradesco" and position 2 in the type list
        // gives account_type 1. The dot typed in "98.765" is dropped before saving.
        assertEquals("98765", bank.getString("account_number"));
        assertEquals("3", bank.getString("digit_account_checker"));
        assertEquals("0001", bank.getString("agency_number"));
        assertEquals("7", bank.getString("agency_verification_digit"));
        assertTrue(shown(main) instanceof FinancialManagementFragment);
        // Deposits shows the new account at once.
        View deposits = child(shown(main), FMDepositsFragment.class).getView();
        assertEquals("Bradesco", text(deposits, R.id.bankTV));
        // Deposits joins the account number and its check digit with a dash.
        assertEquals("98765-3", text(deposits, R.id.accountNumberTV));
        // and its months once each
        assertEquals(1, ((Spinner) deposits.findViewById(R.id.filterSP)).getCount());
    }

    @Test
    public void depositsOpenWithNoProfileStored() throws Exception {
        driver();
        MainActivity main = logIn(EMAIL, PASS);
        // With the stored profile cleared, the deposits tab must still open and show an empty bank
        // name.
        main.saveUserProfileDataInPrefStore(null);
        Fragment finance = drawer(main, R.id.paymentTV);
        ((ViewPager) finance.getView().findViewById(R.id.pager)).setCurrentItem(2);
        settle();
        assertEquals("", text(child(finance, FMDepositsFragment.class).getView(), R.id.bankTV));
    }

    /** After a month with a ride, one with none: its reply has no daily rides, and the totals and list show none. */
    @Test
    public void transactionsOfAMonthWithoutRidesShowNone() throws Exception {
        driver();
        paidRide("30,00", "0");
        // The only ride's paidAt is moved to 15 December of last year by reflection, so today's
        // month has no rides and last year's December has one.
        Object ride = ((List<?>) stored("rides", false)).get(0);
        Field paid = ride.getClass().getDeclaredField("paidAt");
        paid.setAccessible(true);
        paid.set(ride, (LocalDate.now().getYear() - 1) + "-12-15 10:00:00");
        MainActivity main = logIn(EMAIL, PASS);
        View days = child(drawer(main, R.id.paymentTV), FMTransactionFragment.class).getView();
        // last year: December, then November
        ((Spinner) days.findViewById(R.id.yearSP)).setSelection(1);
        settle();
        // The year spinner's position 1 is last year, and the month shown first is December, which
        // holds the moved ride.
        assertEquals("1", text(days, R.id.rideTV));
        ((Spinner) days.findViewById(R.id.monthSP)).setSelection(1);
        settle();
        assertEquals("0", text(days, R.id.rideTV));
        assertEquals("R$ 0", text(days, R.id.priceTV));
        // A month with no daily rides leaves the expandable list with no groups, and the totals
        // read "0" and "R$ 0".
        assertEquals(0, ((ExpandableListView) days.findViewById(R.id.transactionELV)).getCount());
    }
}
