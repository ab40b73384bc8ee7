/*
 * Lets a driver pick a date range through four chained spinners: year, month, first day and last
 * day. Each selection rebuilds the next spinner's date list from the selected Date. Once the first
 * day is strictly before the last, the range is posted to the transactions endpoint. The reply is
 * turned into groups for an expandable list: first one group per debt ride, then one group per day
 * from "rides" with its journeys as children. The same list instance is cleared and refilled on
 * every reply and shared with the adapter. The daily groups also feed the ride count and period
 * balance labels.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.adapter.FMTransactionExpandableAdapter;
import com.priroza.adapter.FMTransactionSpinnerAdapter;
import com.priroza.data.FMTransactionData;
import com.priroza.data.FMTransactionJourneyData;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FMTransactionFragment extends BaseFragment
{
    private View view;
    private Spinner yearSP, monthSP, initialDaySP, finalDaySP;
    private FMTransactionSpinnerAdapter yearSpinnerAdapter, monthSpinnerAdapter, initialDaySpinnerAdapter, finalDaySpinnerAdapter;
    /**
     * These lists are cleared and refilled on each rebuild. The year list is filled only when the
     * view is first inflated.
     */
    private ArrayList<Date> yearDates = new ArrayList<>(), monthDates = new ArrayList<>(), initialDaysDates = new ArrayList<>(), finalDaysDates = new ArrayList<>();
    /**
     * Type codes passed to the spinner adapter along with each date list.
     */
    private int SPINNER_YEAR = 1, SPINNER_MONTH = 2, SPINNER_INITIAL_DAY = 3, SPINNER_FINAL_DAY = 4;
    /**
     * Captured when the fragment is created and used as "now" when telling the current year and
     * month apart from earlier ones.
     */
    private Calendar currentCalander = Calendar.getInstance();
    private Date selectedYear, selectedMonth, selectedInitialDay, selectedFinalDay;
    private ExpandableListView transactionELV;
    private FMTransactionExpandableAdapter transactionExpandableAdapter;
    private ArrayList<FMTransactionData> fmTransactionDatas = new ArrayList<>();
    private CustomTextView rideTV, priceTV;
    private double periodBalance = 0;
    private int totalRide = 0;
    private TextView currentBalnaceTV;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if (view == null)
        {
            view = inflater.inflate(R.layout.fragment_fm_transactions, container, false);

            yearSP = (Spinner) view.findViewById(R.id.yearSP);
            monthSP = (Spinner) view.findViewById(R.id.monthSP);
            initialDaySP = (Spinner) view.findViewById(R.id.initialDaySP);
            finalDaySP = (Spinner) view.findViewById(R.id.finalDaySP);
            rideTV = (CustomTextView) view.findViewById(R.id.rideTV);
            priceTV = (CustomTextView) view.findViewById(R.id.priceTV);
            currentBalnaceTV = (TextView) view.findViewById(R.id.currentBalnaceTV);
            transactionELV = (ExpandableListView) view.findViewById(R.id.transactionELV);

            // init year adapter
            Calendar calendar = Calendar.getInstance();
            // Builds five entries, newest first. With today in year Y, the first entry is today
            // itself, then 31 December of Y-1, Y-2, Y-3 and Y-4. Past years end on their last day
            // so the month list can start at December.
            for (int i = 0; i< 5; i++) // create 5 years
            {
                if (calendar.get(Calendar.YEAR) != currentCalander.get(Calendar.YEAR)) // if prev years
                {
                    calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                    calendar.set(Calendar.DAY_OF_MONTH, 31);
                    yearDates.add(calendar.getTime());
                    calendar.add(Calendar.YEAR, -1);
                }
                else // if current year
                {
                    yearDates.add(calendar.getTime());
                    calendar.add(Calendar.YEAR, -1);
                }
            }

            yearSpinnerAdapter = new FMTransactionSpinnerAdapter(baseActivity, yearDates, SPINNER_YEAR);
            yearSP.setAdapter(yearSpinnerAdapter);
            yearSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    // Choosing a year replaces the month list, which in turn drives the day
                    // spinners below it.
                    selectedYear = (Date) parent.getItemAtPosition(position);
                    initMonthAdapter();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
        }

        if (baseActivity.store.getString("currentBalnce") != null && !baseActivity.store.getString("currentBalnce").isEmpty() && !baseActivity.store.getString("currentBalnce").equals(""))
        {
            currentBalnaceTV.setText(baseActivity.getString(R.string.availbale_blance) + "0,00");
        }
        else
        {
            currentBalnaceTV.setText(baseActivity.getString(R.string.availbale_blance) + "0,00");
        }

        return view;
    }

    private void initMonthAdapter()
    {
        monthDates.clear();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedYear);

        // The month index is zero-based, so the loop yields that many plus one entries, walking
        // back to January. For example, an April entry gives four months, April to January, and a
        // past year starting at 31 December gives twelve.
        int currentMonth = calendar.get(calendar.MONTH);
        for (int i = 0; i<= currentMonth; i++) // create months up to the selected one
        {
            // A month counts as current only when both month and year match today. Otherwise the
            // entry is set to its last day.
            if (calendar.get(Calendar.MONTH) != currentCalander.get(Calendar.MONTH) || calendar.get(Calendar.YEAR) != currentCalander.get(Calendar.YEAR)) // if prev month
            {
                // Going back one month from day 31 clamps to the shorter month's end, for example
                // to the 28th or 29th of February. Each entry is then reset to that month's actual
                // maximum, so the day spinners list every day.
                int maximunDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                calendar.set(Calendar.DAY_OF_MONTH, maximunDays);
                monthDates.add(calendar.getTime());
                calendar.add(Calendar.MONTH, -1);

            }
            else // if current month
            {
                monthDates.add(calendar.getTime());
                calendar.add(Calendar.MONTH, -1);
            }
        }

        monthSpinnerAdapter = new FMTransactionSpinnerAdapter(baseActivity, monthDates, SPINNER_MONTH);
        monthSP.setAdapter(monthSpinnerAdapter);
        monthSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                selectedMonth = (Date) parent.getItemAtPosition(position);
                initInitialDayAdapter();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void initInitialDayAdapter()
    {
        initialDaysDates.clear();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedMonth);

        // The entry's day is today for the current month or the month's last day otherwise. The
        // loop steps back to day 1, and the list is then reversed to run ascending: a past 30-day
        // month gives days 1 to 30.
        int currentDay = calendar.get(calendar.DAY_OF_MONTH);
        for (int i = 0; i< currentDay; i++)
        {
            initialDaysDates.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        Collections.reverse(initialDaysDates);
        initialDaySpinnerAdapter = new FMTransactionSpinnerAdapter(baseActivity, initialDaysDates, SPINNER_FINAL_DAY);
        initialDaySP.setAdapter(initialDaySpinnerAdapter);
        initialDaySP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                selectedInitialDay = (Date) parent.getItemAtPosition(position);
                // Each change of the first day rebuilds the last-day list.
                initFinalDayAdapter();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void initFinalDayAdapter()
    {
        finalDaysDates.clear();
        Calendar calendar = Calendar.getInstance();
        // The last-day list is built from the selected month, not from the first day, and is not
        // reversed. It therefore runs descending, newest day first, and includes days before the
        // chosen first day.
        calendar.setTime(selectedMonth);

        int currentDay = calendar.get(calendar.DAY_OF_MONTH);
        for (int i = 0; i< currentDay; i++)
        {
            finalDaysDates.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        finalDaySpinnerAdapter = new FMTransactionSpinnerAdapter(baseActivity, finalDaysDates, SPINNER_INITIAL_DAY);
        finalDaySP.setAdapter(finalDaySpinnerAdapter);
        finalDaySP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                selectedFinalDay = (Date) parent.getItemAtPosition(position);

                // Both dates come from the same month entry and share its time of day. Choosing
                // the same day for both is therefore not strictly before, and shows the toast
                // instead of a request.
                if (selectedInitialDay.before(selectedFinalDay))
                    getResultApi();
                else
                    baseActivity.showToast(baseActivity.getString(R.string.initial_day_should_be_less_than_final_day));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void getResultApi()
    {
        if (baseActivity.isNetworkAvailable())
        {
            RequestParams params = new RequestParams();
            // The range is sent as yyyy-MM-dd under Ride[date] and Ride[end_date].
            params.put("Ride[date]", baseActivity.changeDateFormatFromDate(selectedInitialDay, "yyyy-MM-dd"));
            params.put("Ride[end_date]", baseActivity.changeDateFormatFromDate(selectedFinalDay, "yyyy-MM-dd"));
            syncManager.sendToServer("api/driver/transactions", params, this);
            baseActivity.startProgressDialog();
        }
    }

    double lastRideAmount = 0;
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject)
    {
        super.onSyncSuccess(controller, action, status, jsonObject);

        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("transactions"))
        {
            // List and totals are reset on every transactions reply, successful or not, before
            // anything is parsed.
            fmTransactionDatas.clear();
            periodBalance = 0;
            totalRide = 0;

            if (status)
            {
                try
                {
                    // If total_balance is missing, getString throws and the whole debt section is
                    // skipped. Daily rides are still read, because they sit in their own try
                    // block.
                    currentBalnaceTV.setText(baseActivity.getString(R.string.availbale_blance) + jsonObject.getString("total_balance"));

                    if (jsonObject.has("debt_rides")) // monthly debt
                    {
                        // Each debt ride becomes its own group labelled with the current-debt
                        // string, with count 1, the fixed amount text "2,00" and checkState
                        // "true". Daily groups get "false".
                        JSONArray journeyArrays = jsonObject.getJSONArray("debt_rides");
                        for (int i = 0; i < journeyArrays.length(); i++)
                        {
                            FMTransactionData fmTransactionData = new FMTransactionData(Parcel.obtain());
                            fmTransactionData.date = baseActivity.getString(R.string.current_debit);
                            fmTransactionData.count = 1;
                            fmTransactionData.amount = "2,00";
                            fmTransactionData.checkState = "true";

                            if (jsonObject.has("debt_rides"))
                            {
                                for (int j = 0; j<1; j++) // only one time create child
                                {
                                    // Exactly one child is built per debt group, from the debt
                                    // ride at the same index.
                                    JSONObject rideObject = journeyArrays.getJSONObject(i);
                                    FMTransactionJourneyData fmTransactionJourneyData = new FMTransactionJourneyData(Parcel.obtain());
                                    fmTransactionJourneyData.id = rideObject.getInt("id");
                                    fmTransactionJourneyData.amount = rideObject.getString("amount");
                                    fmTransactionJourneyData.current_location = rideObject.getString("current_location");
                                    fmTransactionJourneyData.destination = rideObject.getString("destination");
                                    fmTransactionJourneyData.create_time = rideObject.getString("create_time");
                                    fmTransactionJourneyData.create_user_id = rideObject.getInt("create_user_id");
                                    fmTransactionJourneyData.passenger_name = rideObject.getString("passenger_name");
                                    fmTransactionJourneyData.payment_method_id = rideObject.getInt("payment_method_id");
                                    fmTransactionJourneyData.payment_id = rideObject.getString("payment_method_id");
                                    fmTransactionJourneyData.payment_method = rideObject.getString("payment_method");
                                    fmTransactionData.journeyDatas.add(fmTransactionJourneyData);
                                }
                            }
                            fmTransactionDatas.add(fmTransactionData);
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (jsonObject.has("rides")) // daily rides
                {
                    try
                    {
                        JSONArray ridesArray = jsonObject.getJSONArray("rides");
                        for (int i = 0; i< ridesArray.length(); i++)
                        {
                            double chargeAmount = 0;
                            lastRideAmount = 0;
                            JSONObject rideObject = ridesArray.getJSONObject(i);
                            FMTransactionData fmTransactionData = new FMTransactionData(Parcel.obtain());
                            fmTransactionData.date = rideObject.getString("date");
                            fmTransactionData.count = rideObject.getInt("count");
                            fmTransactionData.amount = rideObject.getString("amount");
                            // The amount is converted from a format with "." for thousands and ","
                            // for decimals. For example, "1.234,50" becomes "1234,50", then
                            // "1234.50", and parses to 1234.5.
                            String amountText = rideObject.getString("amount").replace(".", "");
                            amountText = amountText.replace(",", ".");
                            amountText = amountText.replace(" ", "");
                            double amout = Double.parseDouble(amountText);
                            // Only daily ride groups add to the period balance and ride count;
                            // debt groups never do.
                            periodBalance = periodBalance + amout;
                            totalRide = totalRide + fmTransactionData.count;

                            fmTransactionData.checkState = "false";

                            if (rideObject.has("journey"))
                            {
                                JSONArray journeyArray = rideObject.getJSONArray("journey");
                                for (int j = 0; j < journeyArray.length(); j++)
                                {
                                    JSONObject journeyObject = journeyArray.getJSONObject(j);
                                    FMTransactionJourneyData fmTransactionJourneyData = new FMTransactionJourneyData(Parcel.obtain());
                                    fmTransactionJourneyData.id = journeyObject.getInt("id");
                                    fmTransactionJourneyData.amount = journeyObject.getString("amount");
                                    String normalPrice = journeyObject.getString("normal_amount");
                                    // Spaces and commas are removed, so "12,50" is stored as
                                    // "1250".
                                    fmTransactionJourneyData.normal_price = normalPrice.replace(" ", "").replace(",", "");
                                    fmTransactionJourneyData.payment_id = journeyObject.getString("payment_method_id");
                                    fmTransactionJourneyData.current_location = journeyObject.getString("current_location");
                                    fmTransactionJourneyData.destination = journeyObject.getString("destination");
                                    fmTransactionJourneyData.create_time = journeyObject.getString("create_time");
                                    fmTransactionJourneyData.create_user_id = journeyObject.getInt("create_user_id");
                                    fmTransactionJourneyData.passenger_name = journeyObject.getString("passenger_name");

                                    fmTransactionJourneyData.payment_method_id = journeyObject.getInt("payment_method_id");
                                    fmTransactionJourneyData.payment_method = journeyObject.getString("payment_method");

                                    if (fmTransactionJourneyData.payment_method_id == 0 || fmTransactionJourneyData.payment_method_id == 1)
                                    {
                                        // For a journey of "50,00", 50.0 gives 4.0 plus 2.0, so
                                        // 6.0 is added to the day's charge. Journeys with other
                                        // payment method ids add nothing.
                                        double amoutToCharge = Double.valueOf(fmTransactionJourneyData.amount.replace(".", "").replace(",", "."));
                                        // commission: 8% of the ride plus a fixed 2.0
                                        amoutToCharge = (amoutToCharge * 0.08) + 2.0;
                                        chargeAmount = chargeAmount + amoutToCharge;
                                    }
                                    fmTransactionData.journeyDatas.add(fmTransactionJourneyData);
                                }
                            }
                            // The day's summed charge is stored on its group. chargeAmount
                            // restarts at zero for each day.
                            fmTransactionData.debitedAmount = chargeAmount;
                            fmTransactionDatas.add(fmTransactionData);
                        }

                        if (periodBalance != 0)
                        {
                            // DecimalFormat "##.##" keeps at most two decimals and may use a
                            // locale comma, which is swapped back before parsing. For example,
                            // 123.456 gives 123.46, shown as "R$ 123,46", and 10.5 shows as "R$
                            // 10,5".
                            periodBalance = Double.parseDouble(new DecimalFormat("##.##").format(periodBalance).replace(",", "."));
                            String finalPrice = String.valueOf(periodBalance);
                            priceTV.setText("R$ " + finalPrice.replace(".", ","));
                        }
                        else
                            priceTV.setText("R$ 0");

                        if (totalRide == 0)
                            rideTV.setText("0");
                        else
                            rideTV.setText(""+totalRide);

                        // The adapter is created once around the shared list. Later replies only
                        // notify it, because the list is refilled in place.
                        if (transactionExpandableAdapter == null)
                        {
                            transactionExpandableAdapter = new FMTransactionExpandableAdapter(baseActivity, fmTransactionDatas);
                            transactionELV.setAdapter(transactionExpandableAdapter);
                        }
                        else
                            transactionExpandableAdapter.notifyDataSetChanged();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            // A failed reply or one without daily rides still shows what the reset list now holds.
            if (!status || !jsonObject.has("rides"))
            {
                // Totals are forced to zero here even when debt groups were parsed, because only
                // daily rides contribute to them.
                priceTV.setText("R$ 0");
                rideTV.setText("0");
                if (transactionExpandableAdapter == null)
                {
                    transactionExpandableAdapter = new FMTransactionExpandableAdapter(baseActivity, fmTransactionDatas);
                    transactionELV.setAdapter(transactionExpandableAdapter);
                }
                else
                    transactionExpandableAdapter.notifyDataSetChanged();
            }
        }
    }
}
