/*
 * Shows the driver's current debt and a tabbed pager of payment pages. It also decides whether the
 * pay-debt button is offered, first from the profile stored in preferences and then again when the
 * server answers the debt request. initUI reads the stored profile, sets the amount text and
 * button visibility, wires the tabs, and sends "api/driver/get-debt". onSyncSuccess then resets
 * the button and opens the monthly-payment dialog. Both the button and the dialog's confirm
 * replace frame_container with FMPayMonthlyDebt on the back stack.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.adapter.PaymentPagerAdapter;
import com.priroza.data.UserProfileData;
import com.priroza.utils.CustomTextView;
import com.priroza.utils.SlidingTabLayout;

import java.util.Calendar;

import org.json.JSONObject;

public class FinancialManagementFragment extends BaseFragment {
    private View view;
    private ImageButton backIB;
    private SlidingTabLayout tabs;
    private ViewPager pager;
    private Button payDeptBT;
    /**
     * Tab titles, loaded in onCreate and handed to the pager adapter in initUI, so onCreate must
     * run before the view is built.
     */
    private String[] Titles;
    private PaymentPagerAdapter adapter;
    private AlertDialog dialog_month;
    private TextView currentDebitTV;
    private TextView debitAmountCTV;
    /**
     * Snapshot taken in initUI. onSyncSuccess decides the button from this snapshot, not from the
     * server reply.
     */
    UserProfileData userProfileData;
    Calendar calendar;
    int DAY_OF_MONTH;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned profile is discarded here; initUI reads it again into userProfileData.
        baseActivity.getUserProfileDataFromPrefStore();
        Titles = baseActivity.getResources().getStringArray(R.array.financial_tabs_array);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_financial_management,
                container, false);
        initUI();
        return view;
    }

    private void initUI() {
        backIB = (ImageButton) view.findViewById(R.id.backIB);
        payDeptBT = (Button) view.findViewById(R.id.payDeptBT);
        currentDebitTV = (TextView) view.findViewById(R.id.currentDebitTV);
        debitAmountCTV = (TextView) view.findViewById(R.id.debitAmountCTV);

        userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        calendar = Calendar.getInstance();
        DAY_OF_MONTH = calendar.get(Calendar.DAY_OF_MONTH);
        // If any link of profile, driverData or debtStatus is missing, only the amount text is set
        // and the button keeps its layout visibility.
        if (userProfileData != null && userProfileData.driverData != null && userProfileData.driverData.debtStatus != null) {
            if (userProfileData.driverData.debtAmount != null &&
                    !userProfileData.driverData.debtAmount.isEmpty() &&
                    !userProfileData.driverData.debtAmount.equals("")) {
                // The amount is appended without a space, so "150" shows as "R$150", while the
                // fallback text shows "R$ 0".
                debitAmountCTV.setText("R$" + userProfileData.driverData.debtAmount);
            } else {
                debitAmountCTV.setText("R$ 0");
            }
            // The status is matched case-insensitively. Any status other than these two leaves the
            // button at its layout default.
            if (userProfileData.driverData.debtStatus.equalsIgnoreCase("Pending")) {
                // Paying the debt is only offered at the end of the month (days 25 to 30)
                if (DAY_OF_MONTH == 25 || DAY_OF_MONTH == 26 || DAY_OF_MONTH == 27 || DAY_OF_MONTH == 28 || DAY_OF_MONTH == 29 || DAY_OF_MONTH == 30) {
                    // This is an exact string test: "0.00" is not equal to "0", so that amount
                    // shows the button.
                    if (!(userProfileData.driverData.debtAmount.equals("0"))) {
                        payDeptBT.setVisibility(View.VISIBLE);
                    } else {
                        payDeptBT.setVisibility(View.GONE);

                    }

                } else {
                    payDeptBT.setVisibility(View.GONE);
                }
            } else if (userProfileData.driverData.debtStatus.equalsIgnoreCase("In progress")) {
                payDeptBT.setVisibility(View.GONE);
            }
        } else {
            debitAmountCTV.setText("R$ 0");
        }
        // The fragment is the listener; its onClick handles only backIB.
        backIB.setOnClickListener(this);
        // The child fragment manager keeps the pages nested inside this fragment's lifecycle.
        adapter = new PaymentPagerAdapter(getChildFragmentManager(), Titles);
        pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        tabs = (SlidingTabLayout) view.findViewById(R.id.tabs);
        // The tabs are configured before setViewPager runs at the end of initUI.
        tabs.setDistributeEvenly(true);

        payDeptBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commitAllowingStateLoss lets the commit go through even after state was saved,
                // at the cost of the transaction not being restored.
                baseActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new FMPayMonthlyDebt())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();

            }
        });

        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // The same colour is returned for every tab position.
                return getResources().getColor(R.color.colorPrimaryDark);
            }

            @Override
            public int getDividerColor(int position) {
                return getResources().getColor(R.color.white);
            }

        });
        // The request is only sent here; its answer arrives later in onSyncSuccess, after the tabs
        // are attached.
        checkPayDebit();
        tabs.setViewPager(pager);


    }


    private void checkPayDebit() {
        // No parameters are sent. The reply is checked in onSyncSuccess as controller "driver",
        // action "get-debt".
        baseActivity.syncManager.sendToServer("api/driver/get-debt", null, this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backIB:
                baseActivity.onBackPressed();
                break;
        }
    }


    /**
     * Builds a dialog from dialog_monthly_payment. Its text is replaced only from day 25 of the
     * month on, and its confirm button opens the same payment screen as payDeptBT.
     */
    public void dialogMonthlyPayment() {
        dialog_month = new AlertDialog.Builder(baseActivity).create();
        // The window feature must be requested before the dialog is shown.
        dialog_month.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.
                getSystemService(baseActivity.LAYOUT_INFLATER_SERVICE);
        // The root is null because the dialog's setView hosts the inflated layout.
        View dialogView = inflater.inflate(R.layout.dialog_monthly_payment,
                null);
        dialog_month.setView(dialogView);
        CustomTextView monthlyDebitMessageCTV = (CustomTextView) dialogView.findViewById(R.id.monthlyDebitMessageCTV);
        Button cancelBT = (Button) dialogView.findViewById(R.id.cancelBT);
        Button confirmBT = (Button) dialogView.findViewById(R.id.confirmBT);
        int DAY_OF_MONTH = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        final int i = 30 - DAY_OF_MONTH;
        // This includes day 31. Before day 25 the layout's own text stays.
        if (DAY_OF_MONTH >= 25) {
            String monthlyDebitMessage = baseActivity.getString(R.string.monthly_debt_message_first_part);
            monthlyDebitMessageCTV.setText(monthlyDebitMessage);
        }

        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_month.dismiss();
            }
        });
        confirmBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first so it does not stay over the payment screen.
                dialog_month.dismiss();
                baseActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, new FMPayMonthlyDebt())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        });

        dialog_month.show();

    }


    @Override
    public void onSyncSuccess(String controller, String action,
                              boolean status, JSONObject response) {
        super.onSyncSuccess(controller, action, status, response);
        if (controller.equalsIgnoreCase("driver")) {
            if (action.equalsIgnoreCase("get-debt")) {
                // On success the button follows the cached amount, ignoring the day-of-month
                // window from initUI. For example, on day 10 with amount "50" it becomes visible.
                // The dialog opens on every successful reply.
                if (status) {
                    if (userProfileData != null && userProfileData.driverData != null
                            && userProfileData.driverData.debtAmount != null
                            && !(userProfileData.driverData.debtAmount.equals("0"))) {
                        payDeptBT.setVisibility(View.VISIBLE);
                    } else {
                        payDeptBT.setVisibility(View.GONE);
                    }
                    dialogMonthlyPayment();
                } else {
                    // A failed reply hides the button whatever initUI decided.
                    payDeptBT.setVisibility(View.GONE);
                }
            }

        }
    }


}
