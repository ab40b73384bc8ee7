/*
 * A checkout screen where the rider types up to four digits on an on-screen keypad; the digits are
 * masked and sent, with the journey's creator id, to the server's CPF check. The reply arrives in
 * onSyncSuccess. On success a non-cancelable dialog opens to pick a payment mode; on failure a
 * dialog offers to try again or pay in the taxi. The chosen mode either posts a ride checkout with
 * the price taken from the fragment arguments, or replaces this screen with a card or prepaid
 * screen that receives the same price. A successful checkout reply shows any server message and
 * replaces the screen with HomeFragment.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.content.Context;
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

import com.priroza.R;
import com.priroza.utils.AsteriskPasswordTransformationMethod;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment passes itself both as the click listener for every keypad cell and as the callback
 * for sendToServer, so keypad presses and server replies all come back through the overrides
 * below.
 */
public class CheckoutChangePaymentMethodFragment extends BaseFragment {

    private View view;

    /**
     * Holds whichever dialog was shown last. Both dialog builders overwrite it, and their button
     * listeners dismiss through this field.
     */
    private Dialog dialog;

    private ImageView backIV;

    private CustomTextView passwordCTV;

    private LinearLayout okTV,zeroTV,clearTV,nineLT,eightLT,sevenLT,sixLT,fiveLT,fourLT,threeLT,twoLT,oneLT;

    private CheckBox vouchorCB,prePaidCB,creditDebitCB,moneyCB;

    private RelativeLayout appVochurRL,prePaidRL,creditRL,moneyRL;

    private LinearLayout twoButtonLL;

    private Button confirmfinaleBT,changePriceBT,tryAgainBT,payinTaxiBT;

    /**
     * The digits typed so far. They are kept apart from passwordCTV so that clearPin can drop the
     * last digit; enterPin caps the length at four.
     */
    private String pin = "";

    /**
     * Empty until a payment row is tapped, then one of "0" to "3". It persists across reopenings
     * of the payment dialog, and an empty value falls into the prepaid branch of ChangedPayment.
     */
    private String paymentId = "";

    /**
     * Passed unchanged as the checkout amount and as the "Price" argument of the next screens.
     */
    private String price;

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_checkout_change_payment_method, container, false);
        // The price is read before init, from arguments the caller must supply; a missing argument
        // bundle makes getArguments return null and this line throw.
        price = getArguments().getString("Price");
        init();
        // The payment dialog opens only after a successful code check.
        return view;
    }

    private void init() {
        backIV = (ImageView) view.findViewById(R.id.backIV);
        passwordCTV = (CustomTextView) view.findViewById(R.id.passwordCTV);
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

        // Shows each typed digit as an asterisk.
        passwordCTV.setTransformationMethod(new AsteriskPasswordTransformationMethod());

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
    }

    @Override
    public void onClick (View v) {
        // The base handler runs before the switch, for every click.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backIV:
                baseActivity.onBackPressed();
                break;

            case R.id.zeroTV:
                enterPin("0");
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

            case R.id.okTV:
                // The trimmed text of passwordCTV is checked here, not the pin field; an empty
                // entry shows a toast and sends nothing.
                if (passwordCTV.getText().toString().trim().isEmpty()) {
                    baseActivity.showToast(baseActivity.getString(R.string.please_enter_social_security_code));
                } else {
                    checkCpf();
                }
                break;
        }
    }

    /**
     * When no network is available nothing is sent and no message is shown here. The reply is
     * matched in onSyncSuccess by controller "user" and action "check-cpf".
     */
    private void checkCpf() {
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("User[id]", "" + appData.journeyData.create_user_id);
            params.put("User[cpf]", "" + passwordCTV.getText().toString().trim());
            baseActivity.syncManager.sendToServer("api/user/check-cpf",
                    params, this);
            // The progress dialog starts right after the request is handed to syncManager.
            baseActivity.startProgressDialog();
        }
    }


    /**
     * Appends one digit and mirrors the result into passwordCTV. For example, with pin "123",
     * pressing 4 gives "1234"; a fifth press shows a toast and leaves "1234" unchanged.
     */
    private void enterPin(String number) {
        if (pin.length() >= 4) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_only_last_4_digit));
        } else {
            pin = pin + number;
            passwordCTV.setText(pin);
        }
    }

    /**
     * Removes the last digit: "12" becomes "1". On an empty pin it does nothing.
     */
    private void clearPin () {
        if (pin != null && pin.length() > 0) {
            pin = pin.substring(0, pin.length() - 1);
            passwordCTV.setText(pin);
        }
    }
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject result) {
        super.onSyncSuccess(controller, action, status, result);
        // Replies for any other controller and action pair are ignored here.
        if (controller.equals("user") && action.equals("check-cpf")) {
            if (status) {
                showSelectPaymentDialog();
            } else {
                showWrongPassword();
            }
        } else if (controller.equals("ride") && action.equals("checkout")) {
            if (status) {
                // The message is optional; when the key is absent, only the navigation follows.
                if (result.has("message")) {
                    baseActivity.showToast(result.optString("message"));
                }
                // commitAllowingStateLoss lets the replace go through even if the activity has
                // already saved its state, where a plain commit would throw.
                baseActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new HomeFragment())
                        .addToBackStack(null).commitAllowingStateLoss();
            } else {
                try {
                    // getString throws when "error" is missing; the catch only prints the trace,
                    // so in that case no toast appears.
                    baseActivity.showToast(result.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Builds the payment-mode dialog at full width, centred and without a title. It is not
     * cancelable, so it closes only through its buttons.
     */
    private void showSelectPaymentDialog(){
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View viewPanel = ((LayoutInflater) baseActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_checkout_payment_method, null);
        dialog.setContentView(viewPanel);
        dialog.setCancelable(false);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        vouchorCB = (CheckBox) viewPanel.findViewById(R.id.vouchorCB);
        prePaidCB = (CheckBox) viewPanel.findViewById(R.id.prePaidCB);
        creditDebitCB = (CheckBox) viewPanel.findViewById(R.id.creditDebitCB);
        moneyCB = (CheckBox) viewPanel.findViewById(R.id.moneyCB);
        moneyRL = (RelativeLayout) viewPanel.findViewById(R.id.moneyRL);
        creditRL = (RelativeLayout) viewPanel.findViewById(R.id.creditRL);
        prePaidRL = (RelativeLayout) viewPanel.findViewById(R.id.prePaidRL);
        appVochurRL = (RelativeLayout) viewPanel.findViewById(R.id.appVochurRL);
        twoButtonLL = (LinearLayout) viewPanel.findViewById(R.id.twoButtonLL);
        confirmfinaleBT = (Button) viewPanel.findViewById(R.id.confirmfinaleBT);
        changePriceBT = (Button) viewPanel.findViewById(R.id.changePriceBT);

        // Hiding changePriceBT leaves confirmfinaleBT as the only visible way out of the dialog.
        changePriceBT.setVisibility(View.GONE);
        confirmfinaleBT.setVisibility(View.VISIBLE);

        // The checkboxes ignore direct taps, so the selection changes only through the row
        // listeners below. Each listener checks one box, clears the other three and sets
        // paymentId, which keeps the boxes and paymentId in step.
        moneyCB.setClickable(false);
        creditDebitCB.setClickable(false);
        prePaidCB.setClickable(false);
        vouchorCB.setClickable(false);

        // The money row maps to payment mode "3", the credit row to "2", the prepaid row to "1"
        // and the voucher row to "0".
        moneyRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                moneyCB.setChecked(true);
                creditDebitCB.setChecked(false);
                prePaidCB.setChecked(false);
                vouchorCB.setChecked(false);

                paymentId = "3";
            }

        });

        creditRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                moneyCB.setChecked(false);
                creditDebitCB.setChecked(true);
                prePaidCB.setChecked(false);
                vouchorCB.setChecked(false);

                paymentId = "2";
            }

        });

        prePaidRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                moneyCB.setChecked(false);
                creditDebitCB.setChecked(false);
                prePaidCB.setChecked(true);
                vouchorCB.setChecked(false);

                paymentId = "1";
            }

        });
        appVochurRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                moneyCB.setChecked(false);
                creditDebitCB.setChecked(false);
                prePaidCB.setChecked(false);
                vouchorCB.setChecked(true);
                paymentId = "0";

            }

        });

        changePriceBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                dialog.dismiss();

            }
        });

        // The dialog is dismissed before ChangedPayment runs. Confirming without tapping a row
        // uses the earlier paymentId, which is empty on the first opening.
        confirmfinaleBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                dialog.dismiss();
               ChangedPayment();
            }


        });

        dialog.show();
    }
    /**
     * Modes "3" and "2" post a checkout to the server. "0" opens CheckoutAppCreditCardFragment.
     * Every other value, including "1" and an empty string, opens CheckoutPrePaidFundFragment. For
     * example, paymentId "1" leads to the prepaid screen with the same price.
     */
    private void ChangedPayment() {

        if (paymentId.equals("3") || paymentId.equals("2")) {
            if (baseActivity.isNetworkAvailable()) {
                RequestParams params = new RequestParams();
                params.put("Ride[amount]", price);
                params.put("Ride[payment_mode]", paymentId);
                // The ride id goes in the query string and the amount and mode in the body. The
                // reply is handled by the ride/checkout branch of onSyncSuccess.
                baseActivity.syncManager.sendToServer("api/ride/checkout" + "?id="+appData.journeyData.id, params, this);
                baseActivity.startProgressDialog();
            }


        }

         else if (paymentId.equals("0")) {
        // The next screen gets the price through its arguments under the same "Price" key this
        // fragment reads in onCreateView.
        Fragment fragment = new CheckoutAppCreditCardFragment();
            Bundle args = new Bundle();
            args.putString("Price", price);
            fragment.setArguments(args);
            baseActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }else {
             Fragment fragment = new CheckoutPrePaidFundFragment();
            Bundle args = new Bundle();
            args.putString("Price", price);
            fragment.setArguments(args);
            baseActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }


    }

    /**
     * Shown when the CPF check fails, with the same window sizing as the payment dialog.
     */
    private void showWrongPassword(){
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View viewPanel = ((LayoutInflater) baseActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_checkout_wrong_cpf_code, null);
        dialog.setContentView(viewPanel);
        dialog.setCancelable(false);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        payinTaxiBT= (Button)viewPanel.findViewById(R.id.payinTaxiBT);
        tryAgainBT= (Button)viewPanel.findViewById(R.id.tryAgainBT);

        payinTaxiBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                 dialog.dismiss();
                // Paying in the taxi skips the mode selection and submits a checkout directly.
                FinalConfirmPaymentSubmit();
            }
        });
        tryAgainBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
               // Dismissing leaves the typed pin in place, so the rider must clear digits before
               // retyping, since enterPin refuses more than four.
               dialog.dismiss();
            }


        });


        dialog.show();
    }

    /**
     * Sends the same checkout request as ChangedPayment, but always with payment mode "3",
     * whatever paymentId holds. Without a network nothing is sent.
     */
    private void FinalConfirmPaymentSubmit() {
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("Ride[amount]", price);
            params.put("Ride[payment_mode]", "3");
            baseActivity.syncManager.sendToServer("api/ride/checkout" + "?id=" + appData.journeyData.id, params, this);
            baseActivity.startProgressDialog();
        }
    }
}
