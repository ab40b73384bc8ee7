/*
 * Runs a ride checkout. On creation it asks the server for the payable amount and shows it, then
 * lets the user key up to four digits on an on-screen pad. OK sends those digits with the ride
 * creator's id to the check-cpf request. A passing reply opens a CVV dialog whose confirm sends a
 * card checkout, and a failing reply opens a dialog offering a cash checkout or a retry. Every
 * server reply comes back through onSyncSuccess, chosen by controller and action, while the fields
 * price, actual_ride_amount and method carry amounts and the chosen path between the requests and
 * the closing message.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.utils.AsteriskPasswordTransformationMethod;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own keypad and back views and as the sync callback for every
 * request it sends, so both paths meet in onClick and onSyncSuccess.
 */
public class CheckoutAppCreditCardFragment extends BaseFragment {
    ImageView backIV;

    /**
     * dialog holds whichever of the wrong-code or CVV dialogs was opened last, while the payment
     * message keeps its own field.
     */
    private Dialog dialog,messgedialog;
    private CustomTextView estimatedCTV, finalAmountCTV, passwordCTV;
    private Button payinTaxiBT, tryAgainBT;
    private Button confirmBT;

    private EditText couponCodeET;
    /**
     * Digits keyed so far, from none to four characters, mirrored into passwordCTV after each
     * change.
     */
    private String pin = "";
    private View view;

    /**
     * price starts as the argument, is replaced by payable_amount, and is sent by the card
     * checkout. actual_ride_amount is sent by the cash checkout. method is set by each checkout
     * method and read by the payment message.
     */
    private String price,actual_ride_amount,method;
    private LinearLayout eightLT,clearTV,nineLT,sevenLT,sixLT,fourLT,threeLT,
            twoLT,oneLT,zeroTV,fiveLT;
    private LinearLayout okTV;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_checkout_appcredit_app_payment, container, false);
        // Requires a "Price" argument. This value is shown until the get-amount reply replaces it,
        // and the cash checkout sends it when no reply gives the actual amount.
        price = getArguments().getString("Price");
        actual_ride_amount = price;
        init();
        // Called after init because the reply writes into the amount views that init looks up.
        getActualAmountApi();
        return view;
    }

    private void init() {
        backIV = (ImageView) view.findViewById(R.id.backIV);
        estimatedCTV = (CustomTextView) view.findViewById(R.id.estimatedCTV);
        finalAmountCTV = (CustomTextView) view.findViewById(R.id.finalAmountCTV);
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


        // This first display has a space after "R$", unlike the texts set from the replies.
        finalAmountCTV.setText("R$ " + price);
        // Shows each keyed digit as an asterisk.
        passwordCTV.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        // Every key routes to onClick in this class, which tells them apart by view id.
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
        backIV.setOnClickListener(this);

    }

    private void getActualAmountApi() {
        // With no journey data or no network nothing is sent, so the argument price stays on
        // screen and the estimate line is left as laid out.
        if (appData!=null&&appData.journeyData != null && baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("Ride[amount]", price);
            params.put("Ride[payment_mode]", "0");
            // The reply is handled by the ride/get-amount branch of onSyncSuccess.
            syncManager.sendToServer("api/ride/get-amount?id=" + appData.journeyData.id, params, this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backIV:
                baseActivity.getSupportFragmentManager().popBackStack();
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
                // Only emptiness is checked, so any one to four digits are sent. For example, "12"
                // is accepted.
                if (passwordCTV.getText().toString().trim().isEmpty()) {
                    baseActivity.showToast(baseActivity.getString(R.string.please_enter_social_security_code));

                } else {
                    checkCpf();
                }
                break;
        }

    }

    private void checkCpf() {
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            // The empty-string concatenation turns the id into text for the request.
            params.put("User[id]", "" + appData.journeyData.create_user_id);
            params.put("User[cpf]", passwordCTV.getText().toString().trim());
            baseActivity. syncManager.sendToServer("api/user/check-cpf", params, this);
            baseActivity.startProgressDialog();
        }
    }

    private void enterPin(String str) {
        // A fifth press leaves the pin unchanged and only shows the toast. For example, "1234"
        // stays "1234" when 5 is pressed.
        if (pin.length() >= 4) {
            baseActivity.showToast("Enter only last 4 digit");
        } else {
            pin= pin + str;
            passwordCTV.setText(pin);
        }
    }

    private void clearPin() {
        if (pin != null) {
            if (pin.length() > 0) {
                // Drops the last digit, e.g. "123" becomes "12". An empty pin is left as it is.
                pin = pin.substring(0, pin.length() - 1);
                passwordCTV.setText(pin);
            }
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        // These two branches compare case-sensitively, while the get-amount branch below ignores
        // case.
        if (controller.equals("user") && action.equals("check-cpf")) {
            if (status) {
                showEnterCvvDialog();
            } else {
                showWrongPassword();
            }
        } else if (controller.equals("ride") && action.equals("checkout")) {
            if (status) {
                // The payment message appears only when the reply carries a "message" key. In
                // either case the container switches to HomeFragment, and the commit may go ahead
                // even after the activity state is saved.
                if(jsonObject.has("message")){
                    showRecivePaymentMsg();
                }
                baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).addToBackStack(null).commitAllowingStateLoss();
            } else {
                try {
                    // A failing reply without an "error" key throws JSONException here, which is
                    // printed and no toast appears.
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (controller.equalsIgnoreCase("ride") && action.equalsIgnoreCase("get-amount")){
            if (status){
                try {

                    // Both keys must be present to fill the estimate line, which shows the ride
                    // amount minus the discount. actual_ride_amount, which the cash checkout reads,
                    // then takes the server's value in place of the argument price.
                    if (jsonObject.has("actual_ride_amount") && jsonObject.has("discount_amount")) {
                        estimatedCTV.setText("R$" + jsonObject.getString("actual_ride_amount") + " - R$" + jsonObject.getString("discount_amount"));
                        actual_ride_amount=jsonObject.getString("actual_ride_amount");
                    }
                    // Read separately from the two keys above. For example, a reply of actual
                    // 20.00, discount 5.00 and payable 15.00 shows "R$20.00 - R$5.00" and
                    // "R$15.00", and leaves price "15.00" and actual_ride_amount "20.00".
                    if (jsonObject.has("payable_amount") ) {
                        finalAmountCTV.setText("R$" + jsonObject.getString("payable_amount"));
                        price = jsonObject.getString("payable_amount");

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                // On a failing reply the estimate shows the current price with a zero discount,
                // and the final line loses its space after "R$".
                estimatedCTV.setText("R$" + price + " - R$" + "0" );
                finalAmountCTV.setText("R$" + price);
            }
        }
    }

    private void ChangedPayment(String cvv) {
        // Set before the network check, so method changes even when no request is sent.
        method="prepaid";
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            // Dots first become commas and then every comma becomes a dot, so the amount always
            // leaves with dots only.
            params.put("Ride[amount]", price.replace(".",",").replace(",","."));
            params.put("Ride[payment_mode]", "0");
            params.put("CardDetail[cvv]", cvv);
            // The reply is handled by the ride/checkout branch, which may open the payment message
            // using method "prepaid".
            baseActivity. syncManager.sendToServer("api/ride/checkout?id=" + appData.journeyData.id, params, this);
            baseActivity.startProgressDialog();
        }
    }

    private void showWrongPassword() {
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_checkout_wrong_cpf_code, null);
        dialog.setContentView(view);
        // Not cancelable, so the user must press one of its two buttons to leave it.
        dialog.setCancelable(false);
        // Copies the window's current attributes and then sets full width, wrapped height and
        // centred gravity. The other two dialogs size themselves the same way.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        payinTaxiBT = (Button) view.findViewById(R.id.payinTaxiBT);
        tryAgainBT = (Button) view.findViewById(R.id.tryAgainBT);
        payinTaxiBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismisses first, then sends the cash checkout, whose reply goes to the same
                // ride/checkout branch.
                FinalConfirmPaymentSubmit();

            }
        });
        tryAgainBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog. The keyed digits stay, so OK can resend them after an
                // edit.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Left cancelable, so the user can back out of the dialog without any checkout being sent.
     */
    private void showEnterCvvDialog() {

        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_enter_cvv, null);
        dialog.setContentView(view);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
       couponCodeET = (EditText) view.findViewById(R.id.couponCodeET);
        confirmBT = (Button) view.findViewById(R.id.confirmBT);

        baseActivity.normalHintBoldText(couponCodeET);
        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String cvv = couponCodeET.getText().toString().trim();
                if (cvv.isEmpty()) {
                    baseActivity.showToast(baseActivity.getString(R.string.please_enter_cvv));
                } else {
                    // The flag is written before the checkout is sent, whatever the reply later
                    // says.
                    baseActivity.store.saveString("cvvWrong", "yes");
                    ChangedPayment(cvv);
                    // The CVV is read and the checkout is queued before the dialog closes.
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }
    public void showRecivePaymentMsg() {

        messgedialog = new Dialog(baseActivity);
        messgedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_payment_recieve, null);
        messgedialog.setContentView(view);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(messgedialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        messgedialog.getWindow().setAttributes(lp);

        TextView payRecivedTV = (TextView) view.findViewById(R.id.payRecivedTV);
        // On the cash path the text is built from price with "R$" added. On the card path the text
        // shown on screen is reused, since it already carries its "R$" prefix.
        if (method.equals("money")){
            payRecivedTV.setText(getString(R.string.pyment_of)+"R$"+price+getString(R.string.was_sucessfully));
        }else {
            String shownPrice = finalAmountCTV.getText().toString().trim();
            payRecivedTV.setText(getString(R.string.pyment_of)+shownPrice+getString(R.string.was_sucessfully));
        }

        Button addRiderBT = (Button) view.findViewById(R.id.addRiderBT);
        Button okBT = (Button) view.findViewById(R.id.okBT);
        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messgedialog.dismiss();

            }
        });
        addRiderBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messgedialog.dismiss();
                // Sends the passenger's contact. onSyncSuccess here has no branch for
                // driver/add-favourite-rider, so this class does nothing further with the reply.
                addRider(appData.journeyData.passenger_contact);
            }
        });
        messgedialog.show();
    }

    private void addRider(String contactNo) {

        RequestParams params = new RequestParams();
        params.put("User[contact_no]", contactNo);
        baseActivity.syncManager.sendToServer("api/driver/add-favourite-rider", params, this);
    }
    /**
     * Cash checkout, reached only from the wrong-code dialog. It sets method to "money", sends
     * actual_ride_amount rather than price, and uses payment_mode "3".
     */
    private void FinalConfirmPaymentSubmit() {
        method="money";
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            // As on the card path, every comma becomes a dot, e.g. "12,50" becomes "12.50".
            params.put("Ride[amount]", actual_ride_amount.replace(".",",").replace(",","."));
            params.put("Ride[payment_mode]", "3");
            baseActivity.syncManager.sendToServer("api/ride/checkout?id=" + appData.journeyData.id, params, this);
            baseActivity.startProgressDialog();
        }
    }

}
