/*
 * Shows a ride's price with a choice of a 0, 10, 20 or 30 percent discount, and checks the ride
 * out at the chosen amount. onCreateView reads the price and payment mode from the arguments, and
 * init binds the views and computes a 30 percent discount. Each option tap restyles the four
 * options and recomputes the price through calculateDiscountPrice, which stores the result in
 * finalPrice. The finish button posts finalPrice and the payment mode to the checkout endpoint. On
 * success, onSyncSuccess may show a payment dialog, whose add-rider button sends a favourite-rider
 * request, and then replaces this screen with HomeFragment.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class having a functionality for calculating discount on payment .
 */
public class MoneyDebitCreditMachineDiscountFragment extends BaseFragment {
    View view;
    ImageView backIB;
    private Button finishBT;
    /**
     * price holds the raw argument string and is parsed again on every recalculation. finalPrice
     * is written only by calculateDiscountPrice and read when the checkout request is built, so
     * checkout sends whichever option was computed last.
     */
    private String paymentId, finalPrice, price;
    private CustomTextView finalPriceTV, actullyPriceTV, zeroTV, tenTV, twentyTV, thirtyTV;
    private LinearLayout editLL, zeroLL, tenLL, twentyLL, thirtyLL;
    /**
     * Kept in a field so the button listeners created in showRecivePaymentMsg can dismiss the
     * dialog they belong to.
     */
    private Dialog messgedialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_money_credit_debit_discount, container, false);
        // The "Price" argument must be present and in a form Double.parseDouble accepts, with a
        // dot as the decimal separator. A null or comma-formatted value throws in init on first
        // display.
        price = getArguments().getString("Price");
        paymentId =  getArguments().getString("paymentId");
        init(view);
        return view;
    }

    // this is used for initilize the data.
    private void init(View view) {
        backIB = (ImageView) view.findViewById(R.id.backIB);
        finalPriceTV = (CustomTextView) view.findViewById(R.id.finalPriceTV);
        actullyPriceTV = (CustomTextView) view.findViewById(R.id.actullyPriceTV);
        zeroTV = (CustomTextView) view.findViewById(R.id.zeroTV);
        tenTV = (CustomTextView) view.findViewById(R.id.tenTV);
        twentyTV = (CustomTextView) view.findViewById(R.id.twentyTV);
        thirtyTV = (CustomTextView) view.findViewById(R.id.thirtyTV);

        thirtyLL = (LinearLayout) view.findViewById(R.id.thirtyLL);
        twentyLL = (LinearLayout) view.findViewById(R.id.twentyLL);
        tenLL = (LinearLayout) view.findViewById(R.id.tenLL);
        editLL = (LinearLayout) view.findViewById(R.id.editLL);
        zeroLL = (LinearLayout) view.findViewById(R.id.zeroLL);

        finishBT = (Button) view.findViewById(R.id.finishBT);

        // The fragment registers itself as the listener, so BaseFragment must implement
        // View.OnClickListener; every tap is routed through onClick below.
        zeroLL.setOnClickListener(this);
        tenLL.setOnClickListener(this);
        twentyLL.setOnClickListener(this);
        thirtyLL.setOnClickListener(this);
        finishBT.setOnClickListener(this);
        backIB.setOnClickListener(this);
        editLL.setOnClickListener(this);

        // The original price is shown with a comma separator, e.g. "45.5" becomes "R$ 45,5". The
        // computation that follows uses 30 percent, so the first final price shown reflects that
        // discount until another option is tapped.
        actullyPriceTV.setText("R$"+" "+price.replace(".", ","));
        calculateDiscountPrice(Double.parseDouble(price), 30);
    }


    // this is used for performn click event.
    @Override
    public void onClick(View v) {
        // The base class handler runs for every click before this fragment's own cases.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backIB:
                // Back and edit both only pop the back stack, returning to the previous screen
                // without sending any request.
                baseActivity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.editLL:
                baseActivity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.zeroLL:
                // Each discount case gives the tapped option white text and the solid background,
                // and resets the other three to the primary colour and the round outline. Exactly
                // one option looks selected after a tap, and the price is then recomputed from the
                // original price.
                thirtyTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                twentyTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                tenTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                zeroTV.setTextColor(getResources().getColor(R.color.white));
                thirtyLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));
                twentyLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));
                tenLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));
                zeroLL.setBackground(getResources().getDrawable(R.drawable.discount_circle_purple_solid));
                calculateDiscountPrice(Double.parseDouble(price), 0);
                break;
            case R.id.tenLL:
                thirtyTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                twentyTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                tenTV.setTextColor(getResources().getColor(R.color.white));
                zeroTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                thirtyLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));
                twentyLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));
                tenLL.setBackground(getResources().getDrawable(R.drawable.discount_circle_purple_solid));
                zeroLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));
                calculateDiscountPrice(Double.parseDouble(price), 10);
                break;
            case R.id.twentyLL:
                thirtyTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                twentyTV.setTextColor(getResources().getColor(R.color.white));
                tenTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                zeroTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                thirtyLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));
                twentyLL.setBackground(getResources().getDrawable(R.drawable.discount_circle_purple_solid));
                tenLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));
                zeroLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));

                calculateDiscountPrice(Double.parseDouble(price), 20);
                break;
            case R.id.thirtyLL:
                thirtyTV.setTextColor(getResources().getColor(R.color.white));
                twentyTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                tenTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                zeroTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                thirtyLL.setBackground(getResources().getDrawable(R.drawable.discount_circle_purple_solid));
                twentyLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));
                tenLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));
                zeroLL.setBackground(getResources().getDrawable(R.drawable.discount_purpule_round));

                calculateDiscountPrice(Double.parseDouble(price), 30);
                break;
            case R.id.finishBT:
                // finalPrice holds the last computed value, e.g. "35.0" after 30 percent off 50.
                // The ride id comes from appData.journeyData, which must be set before checkout.
                RequestParams params = new RequestParams();
                params.put("Ride[amount]", "" + finalPrice);
                params.put("Ride[payment_mode]", paymentId);
                baseActivity.syncManager.sendToServer("api/ride/checkout" + "?id=" + appData.journeyData.id, params, this);
                baseActivity.startProgressDialog();
                break;

        }
    }


    // this is used for calculating the discount according to discount price.
    public void calculateDiscountPrice(double price, double discountprice) {
        // Takes discountprice percent of price, subtracts it, and rounds to one decimal. For
        // example, 50 at 30 gives 15 off and 35, which is formatted as "35", parsed back to 35.0,
        // stored as "35.0" and displayed as "R$ 35,0".
        double discountAmount = discountprice * price / 100;
        double discountedPrice = price - discountAmount;
        // DecimalFormat follows the device locale and may emit a comma, which parseDouble rejects,
        // hence the replace. The "##.#" pattern drops a trailing zero and rounds half-even by
        // default.
        double value = Double.parseDouble(new DecimalFormat("##.#").format(discountedPrice).replace(",", "."));

        finalPrice = String.valueOf(value);
        // For display, any comma is first turned into a dot and then every dot into a comma, so
        // the value always shows a comma separator.
        finalPriceTV.setText("R$" +" "+ finalPrice.replace(",", ".").replace(".", ","));
    }


    // this is a sync call back method.
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        // Only the ride/checkout response is handled here; other responses, such as the
        // favourite-rider request, reach only the base class.
        super.onSyncSuccess(controller, action, status, jsonObject);
        if (controller.equals("ride") && action.equals("checkout")) {
            if (status) {
                if (jsonObject.has("message")) {
                    // The dialog appears only when the response carries a message, but navigation
                    // to HomeFragment follows every successful checkout.
                    showRecivePaymentMsg();
                }
                // commitAllowingStateLoss lets the replace proceed even after the activity state
                // has been saved, where a plain commit would throw.
                baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new HomeFragment()).addToBackStack(null).commitAllowingStateLoss();

            } else {
                try {
                    // A failed response is expected to carry an "error" string; if it is missing,
                    // the JSONException is only printed.
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //this method is used to show the payment receive dialog.
    public void showRecivePaymentMsg() {
        // A new dialog is built on every call and replaces the earlier reference in messgedialog.
        messgedialog = new Dialog(baseActivity);
        messgedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_payment_recieve, null);
        messgedialog.setContentView(view);
        // Copying the window's current attributes before overriding size and gravity keeps the
        // rest intact. The result is a full-width, content-height dialog centred on screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(messgedialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        messgedialog.getWindow().setAttributes(lp);

        TextView payRecivedTV = (TextView) view.findViewById(R.id.payRecivedTV);
        // The amount quoted is the displayed final price text, e.g. "R$ 35,0", placed between two
        // string resources.
        payRecivedTV.setText(getString(R.string.pyment_of) + finalPriceTV.getText().toString().trim() +getString(R.string.was_sucessfully));
        Button addRiderBT = (Button) view.findViewById(R.id.addRiderBT);
        Button okBT = (Button) view.findViewById(R.id.okBT);

        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                messgedialog.dismiss();
            }
        });

        addRiderBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact comes from the current journey data, and the dialog closes as soon
                // as the request is sent.
                addRider(appData.journeyData.passenger_contact);
                messgedialog.dismiss();
            }
        });
        messgedialog.show();
    }

    // this method is used for hit the add riders Api.
    private void addRider(String contactNo) {
        // Posts the contact number to the favourite-rider endpoint with this fragment as callback;
        // no progress dialog is started for it.
        RequestParams params = new RequestParams();
        params.put("User[contact_no]", contactNo);
        baseActivity.syncManager.sendToServer("api/driver/add-favourite-rider", params, this);
    }
}
