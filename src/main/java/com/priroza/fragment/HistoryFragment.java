/*
 * Lists the driver's past rides and lets the driver filter them by a date chosen through cascading
 * year, month and day spinners. The first view creation requests unfiltered history. The year list
 * runs from the account creation year to today. Selecting a year rebuilds the month list, and
 * selecting a month rebuilds the day list. Picking a real day requests that day's rides. Each
 * "driver/history" reply refills historyDatas, which the list adapter shares, and toggles the
 * empty-state views. Tapping a row opens HistoryDetailsFragment with that ride parcelled.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.adapter.HistoryAdapter;
import com.priroza.adapter.HistorySelectSpinnerAdapter;
import com.priroza.data.JourneyData;
import com.priroza.data.UserProfileData;
import com.draroro.http.RequestParams;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends BaseFragment {
    private View view;
    private Spinner yearSP;
    private HistorySelectSpinnerAdapter yearSpinnerAdapter;
    private Spinner monthSP;
    private HistorySelectSpinnerAdapter monthSpinnerAdapter;
    private Spinner daySP;
    private HistorySelectSpinnerAdapter daySpinnerAdapter;
    private ListView historyLV;

    /**
     * These are rebuilt with clear() on every init. The month and day lists start with a null
     * entry that stands for no filter.
     */
    private ArrayList<Date> yearDates = new ArrayList<>();
    private ArrayList<Date> monthDates = new ArrayList<>();
    private ArrayList<Date> dayDates = new ArrayList<>();

    private Date selectedYear;
    private Date selectedMonth;
    private Date selectedDay;

    private LinearLayout filterLL;
    private LinearLayout errorLL;

    private Button makeRideBT;

    private HistoryAdapter historyAdapter;

    /**
     * Shared by reference with HistoryAdapter and indexed by list position in the row click
     * handler. It is only cleared and refilled, never reassigned.
     */
    ArrayList<JourneyData> historyDatas = new ArrayList<JourneyData>();

    /**
     * Mode values passed to each spinner's adapter, one per spinner.
     */
    private int SPINNER_YEAR = 1;
    private int SPINNER_MONTH = 2;
    private int SPINNER_DAY = 3;
    private ImageView drawerIconIB;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is kept across onCreateView calls. When the fragment comes back from the back
        // stack, the old view is reused without rebuilding the spinners or re-requesting history.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_history, container,
                    false);
            initUI();
            // A null date sends no date parameter, so the server returns the unfiltered history.
            getDriverHistory(null);
        }
        return view;
    }


    /**
     * Sends the history request, adding "Ride[date]" as yyyy-MM-dd only when a day is given.
     */
    private void getDriverHistory(Date selectedDay) {
        // When offline, nothing is sent and the list keeps its previous contents.
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            if (selectedDay != null) {
                String selectedDate = baseActivity.changeDateFormatFromDate(selectedDay, "yyyy-MM-dd");
                params.put("Ride[date]", selectedDate);
            }

            baseActivity.syncManager.sendToServer("api/driver/history", params, this);
            baseActivity.startProgressDialog();
        }

    }


    private void initUI() {
        yearSP = (Spinner) view.findViewById(R.id.yearSP);
        monthSP = (Spinner) view.findViewById(R.id.monthSP);
        daySP = (Spinner) view.findViewById(R.id.daySP);
        historyLV = (ListView) view.findViewById(R.id.historyLV);
        filterLL = (LinearLayout) view.findViewById(R.id.filterLL);
        errorLL = (LinearLayout) view.findViewById(R.id.errorLL);
        makeRideBT = (Button) view.findViewById(R.id.makeRideBT);
        makeRideBT.setOnClickListener(this);
        drawerIconIB = (ImageView) view.findViewById(R.id.drawerIconIB);
        drawerIconIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.onBackPressed();
            }
        });

        historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HistoryDetailsFragment historyDetailsFragment = new HistoryDetailsFragment();
                Bundle historyBundle = new Bundle();
                historyBundle.putParcelable("historyData", historyDatas.get(position));
                historyDetailsFragment.setArguments(historyBundle);
                baseActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, historyDetailsFragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();

            }
        });

        initYearAdapter();
    }


    /**
     * Builds the year list newest first and installs the year spinner. Each year's selection
     * chains into initMonthAdapter.
     */
    private void initYearAdapter() {
        yearDates.clear();
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        if (userProfileData != null) {
            Calendar todaysCalendar = Calendar.getInstance();
            // create_time is reduced to its year and parsed back, so begin becomes January 1 of
            // the creation year at midnight. If parsing fails, begin stays at the present moment
            // and the loop adds at most one entry.
            String year = baseActivity.changeDateFormat(userProfileData.create_time, "yyyy-MM-dd hh:mm:ss", "yyyy");
            DateFormat formater = new SimpleDateFormat("yyyy");
            Calendar begin = Calendar.getInstance();
            Calendar finish = Calendar.getInstance();
            try {
                begin.setTime(formater.parse(year));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // finish starts at now and steps back one year per pass. Each entry keeps today's day
            // and time in an earlier year. For an account created two years before the current
            // one, the entries are now, one year ago and two years ago; a third step falls before
            // begin and stops the loop.
            while (begin.before(finish)) {
                Date result = finish.getTime();
                System.out.println(result);
                baseActivity.log("YEar>>" + result);
                finish.add(Calendar.YEAR, -1);
                yearDates.add(result);
            }
            // The adapter is set only when a profile exists, but the listener is attached either
            // way.
            yearSpinnerAdapter = new HistorySelectSpinnerAdapter(baseActivity, yearDates, SPINNER_YEAR);
            yearSP.setAdapter(yearSpinnerAdapter);
        }
        // A Spinner reports its initial selection after layout, so the month list is built for the
        // newest year without user input.
        yearSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedYear = (Date) parent.getItemAtPosition(pos);
                initMonthAdapter();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Builds the month list for selectedYear, newest first, after a leading null entry.
     */
    private void initMonthAdapter() {
        monthDates.clear();
        // If the null month is selected, initDayAdapter finds selectedMonth null and offers only
        // its own null entry.
        monthDates.add(null);
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();

        if (userProfileData != null) {
            if (selectedYear != null) {
                Calendar todaysCalendar = Calendar.getInstance();
                Calendar createCalendar = Calendar.getInstance();
                Calendar yearCalendar = Calendar.getInstance();
                Calendar begin = Calendar.getInstance();
                Calendar finish = Calendar.getInstance();
                try {
                    DateFormat formater = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    // If create_time fails to parse, begin and finish keep whatever fields were
                    // already set when the exception hit.
                    createCalendar.setTime(formater.parse(userProfileData.create_time));
                    yearCalendar.setTime(selectedYear);

                    // The range starts at the creation month in the creation year, otherwise
                    // January. It ends at the current month in the current year, otherwise
                    // December. For an account created in June with the current year selected in
                    // September, the list is September, August, July, June.
                    // From the 1st: today's day would roll a shorter month into the next one.
                    begin.set(Calendar.DATE, 1);
                    if (createCalendar.get(Calendar.YEAR) == yearCalendar.get(Calendar.YEAR)) {
                        begin.set(Calendar.YEAR, yearCalendar.get(Calendar.YEAR));
                        begin.set(Calendar.MONTH, createCalendar.get(Calendar.MONTH));
                    } else {
                        begin.set(Calendar.YEAR, yearCalendar.get(Calendar.YEAR));
                        begin.set(Calendar.MONTH, Calendar.JANUARY);
                    }

                    if (yearCalendar.get(Calendar.YEAR) == todaysCalendar.get(Calendar.YEAR)) {
                        finish.set(Calendar.YEAR, yearCalendar.get(Calendar.YEAR));
                        finish.set(Calendar.MONTH, todaysCalendar.get(Calendar.MONTH));
                    } else {
                        finish.set(Calendar.YEAR, yearCalendar.get(Calendar.YEAR));
                        finish.set(Calendar.MONTH, Calendar.DECEMBER);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The loop counts zero-based month indices from finish down to begin; both lie in
                // the selected year. Each step moves finish back one month, and each entry is a
                // date inside its month that initDayAdapter reads only for its year and month.
                int firstMonth = finish.get(Calendar.MONTH);
                for (int i = firstMonth; i >= begin.get(Calendar.MONTH); i--) {
                    Date result = finish.getTime();
                    System.out.println(result);
                    baseActivity.log("MOnth>>" + result);
                    finish.add(Calendar.MONTH, -1);
                    monthDates.add(result);
                }
            }
            // The adapter is replaced even when selectedYear is null, leaving just the null entry.
            monthSpinnerAdapter = new HistorySelectSpinnerAdapter(baseActivity, monthDates, SPINNER_MONTH);
            monthSP.setAdapter(monthSpinnerAdapter);
        }
        monthSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedMonth = (Date) parent.getItemAtPosition(pos);
                initDayAdapter();
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Builds the day list for selectedMonth, newest first, after a leading null entry.
     */
    private void initDayAdapter() {
        dayDates.clear();
        dayDates.add(null);
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        if (userProfileData != null) {
            if (selectedMonth != null) {
                Calendar todaysCalendar = Calendar.getInstance();
                Calendar createCalendar = Calendar.getInstance();
                Calendar monthCalendar = Calendar.getInstance();
                Calendar begin = Calendar.getInstance();
                Calendar finish = Calendar.getInstance();
                try {
                    DateFormat formater = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    createCalendar.setTime(formater.parse(userProfileData.create_time));
                    monthCalendar.setTime(selectedMonth);
                    // The days start at the creation day in the creation month, otherwise on the
                    // 1st.
                    if (createCalendar.get(Calendar.YEAR) == monthCalendar.get(Calendar.YEAR)
                            && createCalendar.get(Calendar.MONTH) == monthCalendar.get(Calendar.MONTH)) {
                        begin.set(Calendar.YEAR, monthCalendar.get(Calendar.YEAR));
                        begin.set(Calendar.MONTH, monthCalendar.get(Calendar.MONTH));
                        begin.set(Calendar.DATE, createCalendar.get(Calendar.DATE));
                    } else {
                        begin.set(Calendar.YEAR, monthCalendar.get(Calendar.YEAR));
                        begin.set(Calendar.MONTH, monthCalendar.get(Calendar.MONTH));
                        begin.set(Calendar.DATE, 1);
                    }

                    // The days end at today in the current month, otherwise on the month's last
                    // day.
                    if (monthCalendar.get(Calendar.YEAR) == todaysCalendar.get(Calendar.YEAR)
                            && monthCalendar.get(Calendar.MONTH) == todaysCalendar.get(Calendar.MONTH)) {
                        finish.set(Calendar.YEAR, monthCalendar.get(Calendar.YEAR));
                        finish.set(Calendar.MONTH, monthCalendar.get(Calendar.MONTH));
                        finish.set(Calendar.DATE, todaysCalendar.get(Calendar.DATE));
                    } else {
                        finish.set(Calendar.YEAR, monthCalendar.get(Calendar.YEAR));
                        finish.set(Calendar.MONTH, monthCalendar.get(Calendar.MONTH));
                        // getActualMaximum gives the real length of the selected month, for
                        // example 28 or 29 for February.
                        finish.set(Calendar.DATE, monthCalendar.getActualMaximum(Calendar.DATE));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                int firstDay = finish.get(Calendar.DATE);
                // For an account created on the 10th of the current month, with today the 14th,
                // this adds the 14th down to the 10th: five entries.
                for (int i = firstDay; i >= begin.get(Calendar.DATE); i--) {
                    Date result = finish.getTime();
                    System.out.println(result);
                    baseActivity.log("MOnth>>" + result);
                    finish.add(Calendar.DATE, -1);
                    dayDates.add(result);
                }
            }
            daySpinnerAdapter = new HistorySelectSpinnerAdapter(baseActivity, dayDates, SPINNER_DAY);
            daySP.setAdapter(daySpinnerAdapter);
        }
        daySP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedDay = (Date) parent.getItemAtPosition(pos);
                // The leading null entry sends no request, so choosing no day keeps whatever list
                // was last loaded.
                if (selectedDay != null)
                    getDriverHistory(selectedDay);

            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.makeRideBT:
                ((MainActivity) baseActivity).goToHomeFragment();
                break;
        }
    }

    @Override
    public void onSyncSuccess(String controllerName, String actionName,
                              boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controllerName, actionName, status, jsonObject);
        // Unlike the equalsIgnoreCase checks elsewhere, these names must match exactly in case.
        if (controllerName.equals("driver")) {
            if (actionName.equals("history")) {
                // The list is cleared before the status is checked, so a failed reply also leaves
                // it empty.
                historyDatas.clear();
                if (status) {
                    filterLL.setVisibility(View.VISIBLE);
                    historyLV.setVisibility(View.VISIBLE);
                    try {
                        // Without "detail" the list stays empty, but the adapter is still created
                        // or notified below.
                        if (jsonObject.has("detail")) {
                            JSONArray jsonArray = jsonObject.getJSONArray("detail");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonArrayObject = jsonArray.getJSONObject(i);
                                JourneyData journeyData = baseActivity.getJourneyData(jsonArrayObject);
                                historyDatas.add(journeyData);
                            }
                        }
                        // The adapter is created once over historyDatas; later replies only notify
                        // it because it holds the same list.
                        if (historyAdapter == null) {
                            historyAdapter = new HistoryAdapter(baseActivity, historyDatas);
                            historyLV.setAdapter(historyAdapter);
                        } else {
                            historyAdapter.notifyDataSetChanged();
                        }

                        if (jsonObject.has("message")) {
                            baseActivity.showToast(jsonObject.optString("message"));
                        }
                        // ridesCount arrives as a string. A non-numeric value falls back to 0 and
                        // shows the empty state, and a missing key leaves both views as they were.
                        if (jsonObject.has("ridesCount")) {
                            int rideCount = 0;
                            try {
                                rideCount = Integer.parseInt(jsonObject.getString("ridesCount"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (rideCount > 0) {
                                errorLL.setVisibility(View.GONE);
                                makeRideBT.setVisibility(View.GONE);
                            } else {
                                errorLL.setVisibility(View.VISIBLE);
                                makeRideBT.setVisibility(View.VISIBLE);
                            }
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // On failure, filterLL and historyLV keep their current visibility while the
                    // list is emptied.
                    if (historyAdapter != null)
                        historyAdapter.notifyDataSetChanged();
                    if (jsonObject.has("ridesCount")) {
                        int rideCount = 0;
                        try {
                            rideCount = Integer.parseInt(jsonObject.getString("ridesCount"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (rideCount > 0) {
                            errorLL.setVisibility(View.GONE);
                            makeRideBT.setVisibility(View.GONE);
                        } else {
                            errorLL.setVisibility(View.VISIBLE);
                            makeRideBT.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

    }


}
