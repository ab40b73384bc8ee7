/*
 * Checks each payment path from a ride's "we arrived" button to a paid journey. checkout starts a
 * ride with the given method, opens the keypad and types the fare digit by digit. confirm accepts
 * the payment dialog and returns the screen chosen, and paid() reads state, method and amount back
 * from the server's journey. main is replaced by every checkout call, so a test can run several
 * checkouts in turn. Fares are typed without a separator: "2000" shows as 20,00 and "800" as 8,00.
 */
package com.priroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.priroza.activity.MainActivity;
import com.priroza.fragment.CheckoutAppCreditCardFragment;
import com.priroza.fragment.CheckoutChangePaymentMethodFragment;
import com.priroza.fragment.CheckoutFragment;
import com.priroza.fragment.CheckoutPrePaidFundFragment;
import com.priroza.fragment.HomeFragment;
import com.priroza.fragment.MoneyDebitCreditMachineDiscountFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Checkout at the end of a started ride, with each payment method, as the "we arrived" button leads to it. */
public class CheckoutJobsTest extends RideHarness {

    /**
     * Indexed by digit value, so KEYS[c - '0'] is the key for c; any character other than 0–9
     * indexes outside the array.
     */
    private static final int[] KEYS = {R.id.zeroTV, R.id.oneLT, R.id.twoLT, R.id.threeLT, R.id.fourLT,
            R.id.fiveLT, R.id.sixLT, R.id.sevenLT, R.id.eightLT, R.id.nineLT};

    private MainActivity main;

    private void type(String digits) {
        for (char c : digits.toCharArray()) click(shown(main).getView(), KEYS[c - '0']);
    }

    /** A started ride paid with the method: the checkout keypad with the fare typed. */
    private CheckoutFragment checkout(String method, String fare) throws Exception {
        // A new ride for each call, so earlier checkouts in the same test do not carry over.
        main = rideIn(6, method);
        click(shown(main).getView(), R.id.weArrivedBT);
        type(fare);
        return (CheckoutFragment) shown(main);
    }

    /** Confirms the journey's method in the payment dialog; the screen it leads to. */
    private Fragment confirm() {
        // okTV on the keypad opens the confirm dialog, and its confirmBT moves on to the screen
        // for the journey's method.
        click(shown(main).getView(), R.id.okTV);
        clickIn(R.id.confirmBT);
        return shown(main);
    }

    private String receipt() {
        return texts(dialogWith(R.id.payRecivedTV).findViewById(R.id.payRecivedTV));
    }

    private String paid() throws Exception {
        // Reads as "state method amount", for example "8 Cash 18,00" once paid.
        JSONObject j = journey();
        return j.getInt("state_id") + " " + j.getString("payment_method") + " " + j.getString("amount");
    }

    @Test
    public void checksOutInCashWithADiscountAndAddsTheRiderToFavourites() throws Exception {
        checkout("3", "2000");
        assertTrue(texts(shown(main).getView()).startsWith("20,00\n"));
        Fragment f = confirm();
        assertTrue(f instanceof MoneyDebitCreditMachineDiscountFragment);
        assertTrue(texts(f.getView()).startsWith("R$ 20,00\n"));
        // tenLL takes 10 % off, so 20,00 is stored as 18,00, and the receipt prints "R$ 18,0".
        click(f.getView(), R.id.tenLL);
        click(f.getView(), R.id.finishBT);
        assertEquals("8 Cash 18,00", paid());
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("Payment of R$ 18,0 was successfully received.\n", receipt());
        clickIn(R.id.addRiderBT);
        // The add-rider button on the receipt puts Ana Lima first in the favourites'
        // online_riders.
        assertEquals("Ana Lima", call("api/driver/favourites", auth).getJSONArray("online_riders").getJSONObject(0).getString("full_name"));
    }

    @Test
    public void theFareIsNeededAndTheJourneysMethodPicksTheScreen() throws Exception {
        checkout("2", "");
        // With no fare typed, okTV only toasts and no confirm dialog opens.
        click(shown(main).getView(), R.id.okTV);
        assertEquals(main.getString(R.string.please_enter_amount_of_ride), ShadowToast.getTextOfLatestToast());
        assertNull(dialogWith(R.id.confirmBT));
        type("2000");
        // Indexed by payment_method_id from 0 to 4: 0 and 4 lead to the app card, 1 to prepaid,
        // and 2 and 3 to the discount screen. Each screen is popped before the next method is
        // tried.
        Class<?>[] screens = {CheckoutAppCreditCardFragment.class, CheckoutPrePaidFundFragment.class,
                MoneyDebitCreditMachineDiscountFragment.class, MoneyDebitCreditMachineDiscountFragment.class,
                CheckoutAppCreditCardFragment.class};
        for (int m = 0; m <= 4; m++) {
            main.appData.journeyData.payment_method_id = m;
            assertEquals("method " + m, screens[m], confirm().getClass());
            main.getSupportFragmentManager().popBackStackImmediate();
        }
        // the card machine picked in "change method" for a cash ride, with the screen's 30 % off
        main.appData.journeyData.payment_method_id = 3;
        click(shown(main).getView(), R.id.okTV);
        clickIn(R.id.changePriceBT);
        clickIn(R.id.creditRL);
        clickIn(R.id.confirmBT);
        click(shown(main).getView(), R.id.finishBT);
        assertEquals("8 Card machine 14,00", paid());
    }

    @Test
    public void paysByAppCardAfterTheCpfCodeAndCvvOrInTheTaxiOnAWrongCode() throws Exception {
        checkout("0", "2000");
        Fragment f = confirm();
        assertTrue(f instanceof CheckoutAppCreditCardFragment);
        // The card screen shows the fare less 0,00, then the total.
        assertTrue(texts(f.getView()).startsWith("R$20,00 - R$0,00\nR$20,00\n"));
        type("11111");
        // Five digits are refused with a toast, as the code takes only four.
        assertEquals("Enter only last 4 digit", ShadowToast.getTextOfLatestToast());
        click(f.getView(), R.id.okTV);
        // The code typed is wrong, so the try-again dialog closes on its button, four clears empty
        // the entry, and 8909 goes through.
        clickIn(R.id.tryAgainBT);
        assertNull(dialogWith(R.id.tryAgainBT));
        for (int i = 0; i < 4; i++) click(f.getView(), R.id.clearTV);
        type("8909");
        click(f.getView(), R.id.okTV);
        clickIn(R.id.confirmBT);
        // The CVV dialog needs a value: with none, a toast shows and the journey stays in state 6;
        // "123" completes the card payment.
        assertEquals(main.getString(R.string.please_enter_cvv), ShadowToast.getTextOfLatestToast());
        assertEquals(6, journey().getInt("state_id"));
        ((EditText) dialogWith(R.id.couponCodeET).findViewById(R.id.couponCodeET)).setText("123");
        clickIn(R.id.confirmBT);
        assertEquals("8 Credit card 20,00", paid());
        assertEquals("Payment of R$20,00 was successfully received.\n", receipt());
        assertTrue(shown(main) instanceof HomeFragment);

        checkout("0", "1500");
        f = confirm();
        type("1234");
        click(f.getView(), R.id.okTV);
        // A wrong code followed by payinTaxiBT records the ride as cash for the same fare.
        clickIn(R.id.payinTaxiBT);
        assertEquals("8 Cash 15,00", paid());
        assertEquals("Payment of R$15,00 was successfully received.\n", receipt());
    }

    @Test
    public void paysFromPrepaidFundsOrFallsBackOnALowBalance() throws Exception {
        checkout("1", "800");
        Fragment f = confirm();
        assertTrue(f instanceof CheckoutPrePaidFundFragment);
        type("8909");
        click(f.getView(), R.id.okTV);
        assertEquals("8 Prepaid 8,00", paid());
        assertEquals("Payment of R$8,00 was successfully received.\n", receipt());

        // R$ 2 left: the low balance, then the cash way out
        checkout("1", "2000");
        f = confirm();
        type("8909");
        click(f.getView(), R.id.okTV);
        // The low-balance dialog leaves the journey unpaid in state 6 until a way out is picked.
        assertEquals("Dear customer, you have R$ 2,00 of balance in your prepaid fund.\n",
                texts(dialogWith(R.id.blanceTV).findViewById(R.id.blanceTV)));
        assertEquals(6, journey().getInt("state_id"));
        clickIn(R.id.payinTaxiBT);
        assertEquals("8 Cash 20,00", paid());

        // or the app card instead
        checkout("1", "2000");
        f = confirm();
        type("8909");
        click(f.getView(), R.id.okTV);
        // tryAgainBT on the low balance switches to the app card screen, which carries the same
        // fare.
        clickIn(R.id.tryAgainBT);
        assertTrue(shown(main) instanceof CheckoutAppCreditCardFragment);
        assertTrue(texts(shown(main).getView()).contains("R$20,00\n"));
    }

    @Test
    public void aScreenOpenedOfflineChecksOutTheFareTypedOnceTheNetworkIsBack() throws Exception {
        // the app card screen: a wrong code, then the ride paid in the taxi
        checkout("0", "1500");
        // Only the method screen opens offline; the code and the payment run with the network back
        // and still pay the typed fare.
        online(false);
        Fragment f = confirm();
        online(true);
        type("1234");
        click(f.getView(), R.id.okTV);
        clickIn(R.id.payinTaxiBT);
        assertEquals("8 Cash 15,00", paid());

        // the prepaid screen: the right code
        checkout("1", "800");
        online(false);
        f = confirm();
        online(true);
        type("8909");
        click(f.getView(), R.id.okTV);
        assertEquals("8 Prepaid 8,00", paid());
    }

    @Test
    public void theChangeOfMethodScreenOffersTheMethodsOnlyAfterTheCode() throws Exception {
        main = rideIn(6, "3");
        // Built by hand with a Price of 20.00 and put on frame_container; no method dialog appears
        // before the code is entered.
        Fragment f = new CheckoutChangePaymentMethodFragment();
        Bundle price = new Bundle();
        price.putString("Price", "20.00");
        f.setArguments(price);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, f).addToBackStack(null).commit();
        settle();
        assertNull(dialogWith(R.id.confirmfinaleBT));
        type("8909");
        click(f.getView(), R.id.okTV);
        // After the code, moneyRL and confirmfinaleBT pay the given price in cash.
        clickIn(R.id.moneyRL);
        clickIn(R.id.confirmfinaleBT);
        assertEquals("8 Cash 20,00", paid());
    }
}
