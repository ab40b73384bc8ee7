/*
 * Shows a driver's financial summary for a chosen month. The view and its spinner listener are
 * created once and reused, while the month list is rebuilt from the profile's create_time up to
 * now on every onCreateView call. Each selection sends a financial-overview request, and
 * onSyncSuccess fills six amount fields from the reply, or sets all of them to zero when the
 * server reports failure.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.priroza.R;
import com.priroza.adapter.FMOverviewSpinnerAdapter;
import com.priroza.data.FMOverviewData;
import com.priroza.data.UserProfileData;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FMOverviewFragment extends BaseFragment {
    /**
     * Kept across onCreateView calls so the same view, its bound fields and the spinner listener
     * are reused instead of inflated again.
     */
    private View view;
    private Spinner filterSP;
    private ArrayList<String> dates = new ArrayList<>();
    private FMOverviewSpinnerAdapter spinnerAdapter;
    private CustomTextView profitCTV, taxCTV, voucherCTV, cardMachineDebitCTV, cardMachineCreditCTV, moneyCTV;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call inflates and binds; later calls go straight to rebuilding the month
        // list.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_fm_overview, container, false);

            filterSP = (Spinner) view.findViewById(R.id.filterSP);

            profitCTV = (CustomTextView) view.findViewById(R.id.profitCTV);
            taxCTV = (CustomTextView) view.findViewById(R.id.taxCTV);
            voucherCTV = (CustomTextView) view.findViewById(R.id.voucherCTV);
            cardMachineDebitCTV = (CustomTextView) view.findViewById(R.id.cardMachineDebitCTV);
            cardMachineCreditCTV = (CustomTextView) view.findViewById(R.id.cardMachineCreditCTV);
            moneyCTV = (CustomTextView) view.findViewById(R.id.moneyCTV);

            filterSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    String selectedItemText = String.valueOf(parent.getItemAtPosition(pos));
                    getOverviewApi(selectedItemText);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        // Runs on every call, so the spinner gets a fresh month list and adapter each time the
        // view is shown; without a cached profile it keeps its previous adapter, or none on first
        // creation.
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();


        if (userProfileData != null) {
            Calendar calendar = Calendar.getInstance();
            String pattern = "yyyy-MM-dd hh:mm:ss";
            String pattern2 = "yyyy/MMMM";
            String stringTime = baseActivity.changeDateFormat(userProfileData.create_time, pattern, pattern2);
            String currentDate = String.valueOf(calendar.getTime());

            DateFormat formater = new SimpleDateFormat(pattern2);
            Calendar beginCalendar = Calendar.getInstance();
            Calendar finishCalendar = Calendar.getInstance();

            try {
                // A failed parse is only printed and leaves that calendar at the current time.
                beginCalendar.setTime(formater.parse(stringTime));
                finishCalendar.setTime(formater.parse(currentDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // the view is reused, so rebuild the month list instead of appending to it
            dates.clear();
            // loop until the two dates are the same
            while (beginCalendar.before(finishCalendar)) {
                // add one month to date per loop
                String date = formater.format(beginCalendar.getTime()).toUpperCase();
                System.out.println(date);
                baseActivity.log("MOnths>>" + date);
                // The label is read before the month is added, so the first entry is the creation
                // month, and the loop ends once begin is no longer before finish.
                beginCalendar.add(Calendar.MONTH, 1);
                dates.add(date);

            }
            spinnerAdapter = new FMOverviewSpinnerAdapter(baseActivity, dates);
            // Months are fetched only through the listener set above, which the spinner calls for
            // its selected item.
            filterSP.setAdapter(spinnerAdapter);
        }

        return view;
    }

    /**
     * Posts the selected month as year-month in Ride[date]; without a network nothing is sent and
     * the fields keep their text.
     */
    private void getOverviewApi(String date) {
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();

            params.put("Ride[date]", baseActivity.changeDateFormat(date, "yyyy/MMMM", "yyyy-MM"));

            syncManager.sendToServer("api/driver/financial-overview", params, this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean success, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, success, jsonObject);
        if (controller.equalsIgnoreCase("driver")) {
            if (action.equalsIgnoreCase("financial-overview")) {
                if (success) {
                    try {
                        // The data object starts from an empty parcel and each field is then set
                        // from the reply; all six reads come before any text is set, so a missing
                        // key throws and leaves every field unchanged.
                        FMOverviewData fmOverviewData = new FMOverviewData(Parcel.obtain());
                        fmOverviewData.profit = jsonObject.getString("profit");
                        fmOverviewData.tax = jsonObject.getString("tax");
                        fmOverviewData.cash_amount = jsonObject.getString("cash_amount");
                        fmOverviewData.card_machine_amount = jsonObject.getString("card_machine_amount");
                        fmOverviewData.voucher_amount = jsonObject.getString("voucher_amount");
                        fmOverviewData.prepaid_amount = jsonObject.getString("prepaid_amount");

                        profitCTV.setText("R$ " + fmOverviewData.profit);
                        // Tax is shown in parentheses; the debit row shows prepaid_amount and the
                        // credit row shows card_machine_amount.
                        taxCTV.setText("(R$ " + fmOverviewData.tax + ")");
                        voucherCTV.setText("R$ " + fmOverviewData.voucher_amount);
                        cardMachineDebitCTV.setText("R$ " + fmOverviewData.prepaid_amount);
                        cardMachineCreditCTV.setText("R$ " + fmOverviewData.card_machine_amount);
                        moneyCTV.setText("R$ " + fmOverviewData.cash_amount);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed reply resets every amount to zero rather than keeping the previous
                    // month's figures.
                    profitCTV.setText("R$ 0");
                    taxCTV.setText("(R$ 0)");
                    voucherCTV.setText("R$ 0");
                    cardMachineDebitCTV.setText("R$ 0");
                    cardMachineCreditCTV.setText("R$ 0");
                    moneyCTV.setText("R$ 0");
                }
            }
        }
    }
}
