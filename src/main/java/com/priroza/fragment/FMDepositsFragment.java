/*
 * Shows a driver's monthly deposits and bank details. initUI builds a spinner of months from the
 * profile's create_time up to now, and each selection sends a withdrawal-detail request for that
 * month; onSyncSuccess writes the month total and rebuilds the deposit list from the reply. Bank,
 * account and branch come from the cached profile, and the edit icon opens
 * BankAccountEditFragment.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.adapter.DepositsAdapter;
import com.priroza.adapter.FMOverviewSpinnerAdapter;
import com.priroza.data.DepositsData;
import com.priroza.data.UserProfileData;
import com.priroza.utils.CustomTextView;
import com.priroza.utils.NestedListView;
import com.draroro.http.RequestParams;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class FMDepositsFragment extends BaseFragment {

    private View view;
    private Spinner filterSP;
    /**
     * Spinner labels in year/MONTH form, oldest first, handed to the adapter built in initUI.
     */
    private ArrayList<String> dates = new ArrayList<>();
    private ImageView addressEditIB;
    private TextView bankTV, accountNumberTV, bankBranchTV;
    private FMOverviewSpinnerAdapter spinnerAdapter;
    private String totalBalnce;
    private CustomTextView profitCTV;
    private NestedListView dailyMovementsNLV;
    DepositsAdapter depositsAdapter;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A new view is inflated on every call, so initUI rebinds all fields and rebuilds the
        // spinner each time.
        view = inflater.inflate(R.layout.fragment_fm_deposits, container, false);
        initUI();

        return view;
    }

    private void initUI() {
        addressEditIB = (ImageView) view.findViewById(R.id.addressEditIB);
        bankTV = (TextView) view.findViewById(R.id.bankTV);
        accountNumberTV = (TextView) view.findViewById(R.id.accountNumberTV);
        bankBranchTV = (TextView) view.findViewById(R.id.bankBranchTV);
        profitCTV = (CustomTextView) view.findViewById(R.id.profitCTV);
        dailyMovementsNLV = (NestedListView) view.findViewById(R.id.dailyMovementsNLV);

        filterSP = (Spinner) view.findViewById(R.id.filterSP);
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();


        // Without a cached profile no months are built, the spinner gets no adapter and no
        // deposits are requested.
        if ( userProfileData !=null) {
            Calendar calendar = Calendar.getInstance();
            String pattern = "yyyy-MM-dd hh:mm:ss";
            String pattern2 = "yyyy/MMMM";
            // Reducing create_time to year and month name makes the parsed begin date fall on the
            // first instant of the creation month.
            String stringTime = baseActivity.changeDateFormat(userProfileData.create_time, pattern,pattern2);
            String currentDate = String.valueOf(calendar.getTime());

            DateFormat formater = new SimpleDateFormat(pattern2);
            Calendar beginCalendar = Calendar.getInstance();
            Calendar finishCalendar = Calendar.getInstance();

            // If either parse fails the exception is only printed and that calendar keeps the
            // current time it was created with.
            try {
                beginCalendar.setTime(formater.parse(stringTime));
                finishCalendar.setTime(formater.parse(currentDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // the field outlives the view, so rebuild the month list instead of appending to it
            dates.clear();
            // loop until the two dates are the same
            while (beginCalendar.before(finishCalendar)) {
                // add one month to date per loop
                String date = formater.format(beginCalendar.getTime()).toUpperCase();
                System.out.println(date);
                baseActivity.log("MOnths>>" + date);
                // The label is taken before the month is added, so the first entry is the creation
                // month; with begin on the first of March and finish in mid-June the loop yields
                // MARCH, APRIL, MAY and JUNE, while a finish of exactly the first of June stops
                // after MAY.
                beginCalendar.add(Calendar.MONTH, 1);
                dates.add(date);

            }
            // A new adapter is built each time; deposits are requested only through the listener
            // below, which the spinner calls for its selected item.
            spinnerAdapter = new FMOverviewSpinnerAdapter(baseActivity, dates);
            filterSP.setAdapter(spinnerAdapter);
        }

        filterSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The label is the upper-cased year/MONTH text, which getDepositsApi converts back
                // to year-month.
                String selectedItemText = String.valueOf(parent.getItemAtPosition(pos));
                getDepositsApi(selectedItemText);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Bank fields are filled only when the profile has bank_details.
        userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        if (userProfileData != null && userProfileData.bank_details != null) {
            bankTV.setText(userProfileData.bank_details.bank);
            // Account number and check digit join with a hyphen, so "12345" and "6" show
            // "12345-6"; without a digit only the number shows.
            if (userProfileData.bank_details.digit_account_checker != null && !userProfileData.bank_details.digit_account_checker.isEmpty()) {
                accountNumberTV.setText(userProfileData.bank_details.account_number + "-" + userProfileData.bank_details.digit_account_checker);
            } else {
                accountNumberTV.setText(userProfileData.bank_details.account_number);
            }
            if (userProfileData.bank_details.agency_verification_digit != null && !userProfileData.bank_details.agency_verification_digit.isEmpty()) {
                // Agency number and its digit join with no separator, so "0001" and "2" show
                // "00012".
                bankBranchTV.setText(userProfileData.bank_details.agency_number + userProfileData.bank_details.agency_verification_digit);
            } else {
                bankBranchTV.setText(userProfileData.bank_details.agency_number);
            }
        }

        addressEditIB.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first, then this screen's own ids.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.addressEditIB:

                // The back-stack entry lets Back return to deposits, where onCreateView rebuilds
                // the view.
                Fragment fragment = new BankAccountEditFragment();
                baseActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, fragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();


                break;
        }
    }

    ArrayList<DepositsData> depositsDatas = new ArrayList<>();

    /**
     * Requests the month's withdrawals with Ride[date] as year-month, so a label ending in /MARCH
     * is sent ending in -03; nothing is sent without a network.
     */
    private void getDepositsApi(String date) {

        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("Ride[date]", baseActivity.changeDateFormat(date, "yyyy/MMMM", "yyyy-MM"));

            syncManager.sendToServer("api/driver/withdrawal-detail", params, this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean success, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, success, jsonObject);
        if (controller.equalsIgnoreCase("driver")) {
            if (action.equalsIgnoreCase("withdrawal-detail")) {
                if (success) {
                    try {
                        // The list is cleared before parsing so a reply replaces the previous
                        // month rather than adding to it.
                        depositsDatas.clear();
                        totalBalnce = jsonObject.getString("total_month_balance");
                        // The total is shown as sent, prefixed with "R$ "; a failed reply leaves
                        // the last total on screen.
                        profitCTV.setText("R$ " + totalBalnce);
                        JSONArray jsonArray = jsonObject.getJSONArray("detail");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject depositObject = jsonArray.getJSONObject(i);
                            DepositsData depositsData = new DepositsData();
                            // Each deposit date is reduced from server date-time to day/month/year
                            // for display.
                            depositsData.date = baseActivity.changeDateFormat(depositObject.getString("date"), "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy");
                            depositsData.amount = depositObject.getString("amount");

                            depositsDatas.add(depositsData);
                        }
                        // A fresh adapter is set on every successful reply; if any step above
                        // throws, this line is skipped and the exception is only printed.
                        depositsAdapter = new DepositsAdapter(baseActivity, depositsDatas);
                        dailyMovementsNLV.setAdapter(depositsAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed reply empties the list and notifies the adapter when one has been
                    // set.
                    depositsDatas.clear();
                    if (depositsAdapter != null) {
                        depositsAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
