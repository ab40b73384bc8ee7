/*
 * Runs a checkout screen where a numeric keypad builds a ride price, shows any discount or
 * promotion coupon from the shared journey data, and on OK opens a payment-method dialog. That
 * dialog preselects a method from journeyData.payment_method_id, or a second dialog lets the user
 * pick one. Either way the choice is kept in paymentId as a string code: "3" money, "2"
 * credit/debit, "1" prepaid, "0" voucher. Confirming turns the displayed price into a plain
 * decimal string and hands it to one of three follow-up fragments chosen by that code. The keypad
 * text, the current dialog and paymentId are fields shared by every step, so each dialog reads and
 * overwrites the same selection. A successful ride checkout response from the server returns to
 * the home screen and shows a payment-received dialog, which can add the passenger as a favourite
 * rider with a second request.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.utils.CurrencyEditText;
import com.draroro.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * appData, baseActivity and the click listener registered with setOnClickListener(this) are not
 * declared here, so they come from BaseFragment; onClick below overrides that listener and still
 * calls the inherited version first.
 */
public class CheckoutFragment extends BaseFragment {

    /**
     * Inflated view cached across onCreateView calls, so the keypad text and coupon block survive
     * when the fragment comes back from the back stack instead of being rebuilt.
     */
    private View view;

    private ImageView backIV;

    /**
     * Shows pinText, but validation, submission and the success message all read this widget's
     * text rather than pinText, so any formatting it applies is what gets parsed later.
     */
    private CurrencyEditText priceTV;
    private LinearLayout okTV, zeroTV, clearTV, nineLT, eightLT, sevenLT, sixLT, fiveLT, fourLT, threeLT, twoLT, oneLT;
    /**
     * Raw digits typed on the keypad, appended by enterPin and trimmed by clearPin; it starts
     * empty and is never reset by this class.
     */
    private String pinText = "";

    private TextView moneyTV;
    private TextView creditDebitTV;
    private TextView prefundTV;
    private TextView appVochorTV;
    private LinearLayout twoButtonLL;
    private Button changePriceBT;
    private Button changePricesBT;
    private Button confirmBT;
    private Button confirmChnageBT;
    private Button confirmConfirmBT;
    private CheckBox moneyCB;
    private CheckBox creditDebitCB;
    private CheckBox prePaidCB;
    private CheckBox vouchorCB;
    private CheckBox confirmMoneyCB;
    private CheckBox confirmDebitCReditCB;
    private CheckBox confirmPrepaidFundsCB;
    private CheckBox conVochorCB;
    private RelativeLayout moneyRL;
    private RelativeLayout creditRL;
    private RelativeLayout prePaidRL;
    private RelativeLayout appVochurRL;
    /**
     * Selected payment code ("3", "2", "1" or "0") written by the dialogs and read by
     * FinalConfirmPaymentSubmit; it stays empty until a dialog sets it, and a dialog that matches
     * no method leaves the previous value in place.
     */
    private String paymentId = "";
    /**
     * Holds whichever payment dialog is currently showing; each show method replaces it, and the
     * button listeners read this field at click time, not when they were created.
     */
    private Dialog dialog;
    /**
     * Kept apart from dialog so the payment-received popup cannot replace or be dismissed through
     * the payment dialog reference.
     */
    private Dialog messgedialog;
    private LinearLayout coupnLL;
    private TextView fixedTV, percentageTV, promationNameTV;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflating and wiring only on the first call keeps listeners from being added twice and
        // keeps the typed price when the view is reused.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_checkout, container, false);
            init();
        }

        return view;
    }

    private void init() {
        backIV = (ImageView) view.findViewById(R.id.backIV);
        priceTV = (CurrencyEditText) view.findViewById(R.id.priceTV);
        fixedTV = (TextView) view.findViewById(R.id.fixedTV);
        percentageTV = (TextView) view.findViewById(R.id.percentageTV);
        promationNameTV = (TextView) view.findViewById(R.id.promationNameTV);
        okTV = (LinearLayout) view.findViewById(R.id.okTV);
        zeroTV = (LinearLayout) view.findViewById(R.id.zeroTV);
        clearTV = (LinearLayout) view.findViewById(R.id.clearTV);
        nineLT = (LinearLayout) view.findViewById(R.id.nineLT);
        eightLT = (LinearLayout) view.findViewById(R.id.eightLT);
        sevenLT = (LinearLayout) view.findViewById(R.id.sevenLT);
        sixLT = (LinearLayout) view.findViewById(R.id.sixLT);
        fiveLT = (LinearLayout) view.findViewById(R.id.fiveLT);
        fourLT = (LinearLayout) view.findViewById(R.id.fourLT);
        threeLT = (LinearLayout) view.findViewById(R.id.threeLT);
        twoLT = (LinearLayout) view.findViewById(R.id.twoLT);
        oneLT = (LinearLayout) view.findViewById(R.id.oneLT);
        coupnLL = (LinearLayout) view.findViewById(R.id.coupnLL);

        // Every keypad key and the back icon share one listener, and onClick tells them apart by
        // view id.
        backIV.setOnClickListener(this);
        okTV.setOnClickListener(this);
        oneLT.setOnClickListener(this);
        twoLT.setOnClickListener(this);
        threeLT.setOnClickListener(this);
        fourLT.setOnClickListener(this);
        fiveLT.setOnClickListener(this);
        sixLT.setOnClickListener(this);
        sevenLT.setOnClickListener(this);
        eightLT.setOnClickListener(this);
        nineLT.setOnClickListener(this);
        clearTV.setOnClickListener(this);
        zeroTV.setOnClickListener(this);

        // With no coupon the block is hidden explicitly; with a coupon type other than "discount"
        // or "promotion" its visibility is left as the layout defines it.
        if (appData.journeyData.couponType != null) {
            if (appData.journeyData.couponType.equalsIgnoreCase("discount") || appData.journeyData.couponType.equalsIgnoreCase("promotion")) {
                coupnLL.setVisibility(View.VISIBLE);
                // Wraps the coupon name in literal double quotes, e.g. codeName SUMMER is shown as
                // "SUMMER".
                String couponName = "\"" + appData.journeyData.codeName + "\"";
                promationNameTV.setText(couponName);
                // Needs promationType to be non-null whenever the coupon type matches. Any value
                // other than "Fixed discount" is shown as a percentage, so discOuntPrice 10
                // becomes either "R$ 10" or "10%".
                if (appData.journeyData.promationType.equalsIgnoreCase("Fixed discount")) {

                    fixedTV.setText("R$ " + appData.journeyData.discOuntPrice);
                } else {
                    percentageTV.setText(appData.journeyData.discOuntPrice + "%");
                }
            }
        } else {
            coupnLL.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Lets BaseFragment handle the click first; the switch below only acts on ids that belong
        // to this screen.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backIV:
                ((MainActivity) getActivity()).slideMenu.open(false, true);
                break;
            case R.id.oneLT:
                enterPin("1");
                break;
            case R.id.twoLT:
                enterPin("2");
                break;
            case R.id.threeLT:
                enterPin("3");
                break;
            case R.id.fourLT:
                enterPin("4");
                break;
            case R.id.fiveLT:
                enterPin("5");
                break;
            case R.id.sixLT:
                enterPin("6");
                break;
            case R.id.sevenLT:
                enterPin("7");
                break;
            case R.id.eightLT:
                enterPin("8");
                break;
            case R.id.nineLT:
                enterPin("9");
                break;
            case R.id.clearTV:
                clearPin();
                break;
            case R.id.zeroTV:
                enterPin("0");
                break;
            case R.id.okTV:
                // The price is checked after trimming, so an empty keypad shows a toast and no
                // dialog opens; any non-empty text, including "0", is accepted.
                if (priceTV.getText().toString().trim().isEmpty()) {
                    baseActivity.showToast(baseActivity.getString(R.string.please_enter_amount_of_ride));
                } else {

                    showSelectPaymentDialog();
                }
                break;
        }
    }

    /**
     * First payment dialog: shows the method already stored on the journey and gives three
     * actions. Confirm submits with that method, one button just closes the dialog and returns to
     * the keypad, and the other opens showSelectPaymentsDialog to choose a different method.
     */
    private void showSelectPaymentDialog() {
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity
                .getSystemService(baseActivity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_checkout_payment_method,
                null);
        dialog.setContentView(view);
        // Not cancelable, so Back or an outside tap cannot close it; only its buttons dismiss it.
        dialog.setCancelable(false);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Stretches the dialog to full screen width with height fitted to its content, centred
        // vertically.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        TextView titleTV = (TextView) view.findViewById(R.id.titleTV);
        TextView descriptionTV = (TextView) view.findViewById(R.id.descriptionTV);
        descriptionTV.setText(getString(R.string.ask_the_client_what_is_the_desired_npayment_method));
        titleTV.setText(getString(R.string.payment_selected));
        moneyTV = (TextView) view.findViewById(R.id.moneyTV);
        moneyCB = (CheckBox) view.findViewById(R.id.moneyCB);
        moneyRL = (RelativeLayout) view.findViewById(R.id.moneyRL);
        creditDebitTV = (TextView) view.findViewById(R.id.creditDebitTV);
        creditDebitCB = (CheckBox) view.findViewById(R.id.creditDebitCB);
        creditRL = (RelativeLayout) view.findViewById(R.id.creditRL);
        prefundTV = (TextView) view.findViewById(R.id.prePaidTV);
        prePaidCB = (CheckBox) view.findViewById(R.id.prePaidCB);
        vouchorCB = (CheckBox) view.findViewById(R.id.vouchorCB);
        prePaidRL = (RelativeLayout) view.findViewById(R.id.prePaidRL);
        appVochurRL = (RelativeLayout) view.findViewById(R.id.appVochurRL);
        appVochorTV = (TextView) view.findViewById(R.id.appVochorTV);
        twoButtonLL = (LinearLayout) view.findViewById(R.id.twoButtonLL);
        changePriceBT = (Button) view.findViewById(R.id.changePriceBT);
        changePricesBT = (Button) view.findViewById(R.id.changePricesBT);
        confirmBT = (Button) view.findViewById(R.id.confirmBT);
        try {
            if (appData != null && appData.journeyData != null) {
                // Each method is tested separately against payment_method_id and paymentId is set
                // by the matching branch. For example, id 2 checks the credit/debit box and sets
                // "2", while an id such as 5 checks nothing and leaves paymentId unchanged.
                if (appData.journeyData.payment_method_id == 3) {
                    moneyCB.setChecked(true);
                    moneyTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    paymentId = "3";

                } else {

                    // Unselected methods get the disabled circle background and the wisteria text
                    // colour, so only the stored method looks active.
                    moneyCB.setChecked(false);
                    moneyCB.setBackgroundResource(R.mipmap.check_circle_outline_disabled);
                    moneyTV.setTextColor(getResources().getColor(R.color.wisteria));
                }
                if (appData.journeyData.payment_method_id == 2) {
                    creditDebitCB.setChecked(true);
                    creditDebitTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    paymentId = "2";

                } else {

                    creditDebitCB.setChecked(false);
                    creditDebitCB.setBackgroundResource(R.mipmap.check_circle_outline_disabled);
                    creditDebitTV.setTextColor(getResources().getColor(R.color.wisteria));
                }
                if (appData.journeyData.payment_method_id == 1) {
                    prePaidCB.setChecked(true);
                    prefundTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    paymentId = "1";

                } else {
                    prePaidCB.setChecked(false);
                    prePaidCB.setBackgroundResource(R.mipmap.check_circle_outline_disabled);
                    prefundTV.setTextColor(getResources().getColor(R.color.wisteria));
                }
                // Both 0 and 4 map to the voucher option and to code "0", so a journey with id 4
                // is routed to the app card fragment on submit.
                if (appData.journeyData.payment_method_id == 0 || appData.journeyData.payment_method_id == 4) {
                    vouchorCB.setChecked(true);
                    appVochorTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    paymentId = "0";

                } else {
                    vouchorCB.setChecked(false);
                    vouchorCB.setBackgroundResource(R.mipmap.check_circle_outline_disabled);
                    appVochorTV.setTextColor(getResources().getColor(R.color.wisteria));
                }
                // No row listeners are set in this dialog, so the selection can only change
                // through the change-method button shown here.
                twoButtonLL.setVisibility(View.VISIBLE);
                changePriceBT.setVisibility(View.VISIBLE);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dismisses before submitting, because FinalConfirmPaymentSubmit replaces the fragment and
        // the dialog is tied to the activity, not to this fragment.
        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                FinalConfirmPaymentSubmit();

            }
        });
        // Only closes the dialog, which returns the user to the keypad to edit the amount;
        // paymentId keeps its value.
        changePricesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
            }
        });
        // Dismisses first because showSelectPaymentsDialog overwrites the dialog field; the order
        // lets the old dialog close through the reference it still holds.
        changePriceBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                showSelectPaymentsDialog();
            }
        });
        dialog.show();
    }

    /**
     * Second payment dialog, reusing the same layout with a change-method title. Tapping a row
     * changes the selection, and confirming submits with it.
     */
    private void showSelectPaymentsDialog() {
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity
                .getSystemService(baseActivity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_checkout_payment_method,
                null);
        dialog.setContentView(view);
        dialog.setCancelable(false);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        TextView titleTV = (TextView) view.findViewById(R.id.titleTV);
        TextView descriptionTV = (TextView) view.findViewById(R.id.descriptionTV);
        descriptionTV.setText(getString(R.string.choose_one_of_the_method));
        titleTV.setText(getString(R.string.chnage_method));
        // Rebinds the shared check box and row fields to this dialog's views, so later code that
        // uses these fields works on this dialog rather than the first one.
        vouchorCB = (CheckBox) view.findViewById(R.id.vouchorCB);
        prePaidCB = (CheckBox) view.findViewById(R.id.prePaidCB);
        creditDebitCB = (CheckBox) view.findViewById(R.id.creditDebitCB);
        moneyCB = (CheckBox) view.findViewById(R.id.moneyCB);
        moneyRL = (RelativeLayout) view.findViewById(R.id.moneyRL);
        creditRL = (RelativeLayout) view.findViewById(R.id.creditRL);
        prePaidRL = (RelativeLayout) view.findViewById(R.id.prePaidRL);
        appVochurRL = (RelativeLayout) view.findViewById(R.id.appVochurRL);
        twoButtonLL = (LinearLayout) view.findViewById(R.id.twoButtonLL);
        changePricesBT = (Button) view.findViewById(R.id.changePricesBT);
        // Local buttons shadow the fields of the same name; the change-method button is hidden, so
        // this dialog cannot reopen itself.
        Button changePriceBT = (Button) view.findViewById(R.id.changePriceBT);
        Button confirmBT = (Button) view.findViewById(R.id.confirmBT);
        changePriceBT.setVisibility(View.GONE);
        confirmBT.setVisibility(View.VISIBLE);
        // Check boxes ignore direct taps, so the row listeners below are the only way to change a
        // selection, which keeps exactly one box checked and paymentId matching it.
        moneyCB.setClickable(false);
        creditDebitCB.setClickable(false);
        prePaidCB.setClickable(false);
        vouchorCB.setClickable(false);
        try {
            // Preselects from the journey again, so a choice made in an earlier open of this
            // dialog is replaced by the stored method each time it opens.
            if (appData != null && appData.journeyData != null) {
                if (appData.journeyData.payment_method_id == 3) {
                    moneyCB.setChecked(true);
                    paymentId = "3";
                } else {
                    moneyCB.setChecked(false);
                }
                if (appData.journeyData.payment_method_id == 2) {
                    creditDebitCB.setChecked(true);
                    paymentId = "2";
                } else {
                    creditDebitCB.setChecked(false);
                }
                if (appData.journeyData.payment_method_id == 1) {
                    prePaidCB.setChecked(true);
                    paymentId = "1";
                } else {
                    prePaidCB.setChecked(false);
                }
                if (appData.journeyData.payment_method_id == 0 || appData.journeyData.payment_method_id == 4) {
                    vouchorCB.setChecked(true);
                    paymentId = "0";
                } else {
                    vouchorCB.setChecked(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each row checks its own box, clears the other three and sets its code; the money row,
        // for example, sets "3".
        moneyRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                moneyCB.setChecked(true);
                creditDebitCB.setChecked(false);
                prePaidCB.setChecked(false);
                vouchorCB.setChecked(false);
                paymentId = "3";

            }
        });
        creditRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                moneyCB.setChecked(false);
                creditDebitCB.setChecked(true);
                prePaidCB.setChecked(false);
                vouchorCB.setChecked(false);
                paymentId = "2";
            }
        });
        prePaidRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                moneyCB.setChecked(false);
                creditDebitCB.setChecked(false);
                prePaidCB.setChecked(true);
                vouchorCB.setChecked(false);
                paymentId = "1";
            }
        });
        appVochurRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                moneyCB.setChecked(false);
                creditDebitCB.setChecked(false);
                prePaidCB.setChecked(false);
                vouchorCB.setChecked(true);
                paymentId = "0";
            }
        });

        // Closes without submitting; paymentId keeps any row chosen here, so a later confirm in
        // the first dialog submits that choice.
        changePricesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
            }
        });
        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                FinalConfirmPaymentSubmit();

            }
        });

        dialog.show();
    }

    /**
     * Builds a confirmation dialog from a separate layout, with the same full-width sizing and the
     * same four-row selection behaviour writing into paymentId; its confirm button submits and its
     * change button only closes the dialog.
     */
    private void showConfirmPaymentDialog() {
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity
                .getSystemService(baseActivity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_checkout_confirm_payment,
                null);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        // The row and text fields are reassigned to this layout's views, replacing the references
        // held from the payment dialogs.
        moneyRL = (RelativeLayout) view.findViewById(R.id.confirmoneyRL);
        creditRL = (RelativeLayout) view.findViewById(R.id.confirmcreditRL);
        prePaidRL = (RelativeLayout) view.findViewById(R.id.confirmprePaidRL);
        appVochurRL = (RelativeLayout) view.findViewById(R.id.confirmappVochurRL);
        conVochorCB = (CheckBox) view.findViewById(R.id.conVochorCB);
        confirmPrepaidFundsCB = (CheckBox) view.findViewById(R.id.confirmPrepaidFundsCB);
        confirmDebitCReditCB = (CheckBox) view.findViewById(R.id.confirmDebitCReditCB);
        confirmMoneyCB = (CheckBox) view.findViewById(R.id.confirmMoneyCB);
        appVochorTV = (TextView) view.findViewById(R.id.appVochorTV);
        creditDebitTV = (TextView) view.findViewById(R.id.creditDebitTV);
        prefundTV = (TextView) view.findViewById(R.id.prefundTV);
        moneyTV = (TextView) view.findViewById(R.id.moneyTV);
        confirmChnageBT = (Button) view.findViewById(R.id.confirmChnageBT);
        confirmConfirmBT = (Button) view.findViewById(R.id.confirmConfirmBT);


        // These calls and the row listeners below use the moneyCB, creditDebitCB, prePaidCB and
        // vouchorCB fields as last assigned by a payment dialog, not the confirm check boxes found
        // above.
        moneyCB.setClickable(false);
        creditDebitCB.setClickable(false);
        prePaidCB.setClickable(false);
        vouchorCB.setClickable(false);

        moneyRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                moneyCB.setChecked(true);
                creditDebitCB.setChecked(false);
                prePaidCB.setChecked(false);
                vouchorCB.setChecked(false);
                paymentId = "3";

            }
        });
        creditRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                moneyCB.setChecked(false);
                creditDebitCB.setChecked(true);
                prePaidCB.setChecked(false);
                vouchorCB.setChecked(false);
                paymentId = "2";
            }
        });
        prePaidRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                moneyCB.setChecked(false);
                creditDebitCB.setChecked(false);
                prePaidCB.setChecked(true);
                vouchorCB.setChecked(false);
                paymentId = "1";
            }
        });
        appVochurRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                moneyCB.setChecked(false);
                creditDebitCB.setChecked(false);
                prePaidCB.setChecked(false);
                vouchorCB.setChecked(true);
                paymentId = "0";
            }
        });
        // Like the other dialogs, it dismisses before submitting, because submitting replaces the
        // fragment.
        confirmConfirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                FinalConfirmPaymentSubmit();

            }
        });
        confirmChnageBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    // The price is turned from the formatted "1.234,56" form into "1234.56" before being passed on.
    private void FinalConfirmPaymentSubmit() {
        // Cash ("3") and credit/debit ("2") share one follow-up fragment, which receives the code
        // so it can tell them apart.
        if (paymentId.equals("3") || paymentId.equals("2")) {
            // The cash and card route needs the network; without it nothing happens and no message
            // is shown.
            if (baseActivity.isNetworkAvailable()) {
                String price=priceTV.getText().toString().trim().replace(".", "").replace(",", ".");

                Fragment fragment = new MoneyDebitCreditMachineDiscountFragment();
                Bundle args = new Bundle();
                // Argument keys "Price" and "paymentId" must match what the target fragments read
                // from their arguments.
                args.putString("Price",""+price);
                args.putString("paymentId",""+paymentId);
                fragment.setArguments(args);
                // Replaces the main container and adds to the back stack, so Back returns to this
                // screen with its cached view. commitAllowingStateLoss lets the commit go through
                // even after the activity has saved its state.
                baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
            }
        } else if (paymentId.equals("0")) {
            // The voucher route ("0") needs no network check and passes only the price.
            String price=priceTV.getText().toString().trim().replace(".", "").replace(",", ".");

            Fragment fragment = new CheckoutAppCreditCardFragment();
            Bundle args = new Bundle();
            args.putString("Price",""+price);
            fragment.setArguments(args);
            baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
        } else {
            String price=priceTV.getText().toString().trim().replace(".", "").replace(",", ".");

            Fragment fragment = new CheckoutPrePaidFundFragment();
            Bundle args = new Bundle();
            args.putString("Price",""+price);
            fragment.setArguments(args);
            baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
        }
    }

    /**
     * Appends one digit and redraws the price, e.g. pressing 1, 5, 0 gives pinText "150"; there is
     * no length limit.
     */
    private void enterPin(String number) {
        pinText += number;
        priceTV.setText(pinText);
    }

    private void clearPin() {
        // Removes the last typed digit, so "150" becomes "15"; pressing clear on an empty price
        // does nothing.
        if (pinText != null && pinText.length() > 0) {
            pinText = pinText.substring(0, pinText.length() - 1);
            priceTV.setText(pinText);
        }
    }


    /**
     * Handles server responses after the base class; only the ride/checkout pair is acted on here,
     * and other responses are left to BaseFragment.
     */
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        if (controller.equals("ride") && action.equals("checkout")) {
            if (status) {
                // The payment-received popup is shown only when the response carries a "message"
                // key; the screen returns home on success either way.
                if (jsonObject.has("message")) {
                    showRecivePaymentMsg();
                }
                // The popup was created on the activity, so it stays visible over the HomeFragment
                // that replaces this screen.
                baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).addToBackStack(null).commitAllowingStateLoss();
            } else {
                try {
                    // A failed checkout shows the server's "error" text; if that key is missing
                    // the JSONException is printed and no toast appears.
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Success popup whose text is built from two string resources around the price text as
     * currently shown in priceTV. Unlike the payment dialogs it stays cancelable.
     */
    public void showRecivePaymentMsg() {
        messgedialog = new Dialog(baseActivity);
        messgedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(baseActivity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_payment_recieve,
                null);
        messgedialog.setContentView(view);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(messgedialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        messgedialog.getWindow().setAttributes(lp);
        TextView payRecivedTV = (TextView) view.findViewById(R.id.payRecivedTV);
        payRecivedTV.setText(getString(R.string.pyment_of) + priceTV.getText().toString().trim() + getString(R.string.was_sucessfully));
        Button addRiderBT = (Button) view.findViewById(R.id.addRiderBT);
        Button okBT = (Button) view.findViewById(R.id.okBT);
        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                messgedialog.dismiss();
            }
        });

        // Sends the favourite-rider request with the journey's passenger contact, then closes the
        // popup without waiting for the reply.
        addRiderBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                addRider(appData.journeyData.passenger_contact);
                messgedialog.dismiss();
            }
        });
        messgedialog.show();
    }

    /**
     * Posts the contact number as User[contact_no] to the add-favourite-rider endpoint, with this
     * fragment as the callback, so the reply comes back through onSyncSuccess, which only acts on
     * ride/checkout.
     */
    private void addRider(String contactNo) {
        RequestParams params = new RequestParams();
        params.put("User[contact_no]", contactNo);
        baseActivity.syncManager.sendToServer("api/driver/add-favourite-rider", params, this);
    }
}
