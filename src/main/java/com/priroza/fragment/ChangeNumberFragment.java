/*
 * Runs a two-step phone number change: pick a country, enter an area code and number, request an
 * SMS code, then submit that code. onResume loads the country list into countryCodeDatas, and the
 * selection dialog shows it. Picking a country sets countryCodeId, and also the area-code length
 * (2 for "+55", otherwise 3), which the focus watcher and numberValidation both enforce. The send
 * and refresh controls post the number. A successful change-number response reveals the code field
 * and the continue button, whose verify-number request saves the returned profile and moves to the
 * profile screen. Every server reply arrives in onSyncSuccess and is routed there by its
 * controller and action names.
 */
package com.priroza.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.adapter.CountryCodeAdapter;
import com.priroza.data.CountryCodeData;
import com.priroza.utils.Mask;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNumberFragment extends BaseFragment {

    private View view;
    private ImageButton backIB;
    private TextView countryCodeTV;
    private EditText stateET;
    private EditText numberET;
    private LinearLayout codeVerificationLL;
    private EditText validationET;
    private ImageView refreshIV;
    private Button sendSMSBT;
    private Button continueBT;
    private String[] countryCodeArray;
    /**
     * Filled only from the country list response and cleared at the start of each such response;
     * the dialog builds its adapter over this same list.
     */
    private ArrayList<CountryCodeData> countryCodeDatas = new ArrayList<>();
    private AlertDialog countryCodeDialog;
    private CountryCodeAdapter countryCodeAdapter;
    /**
     * Server id of the chosen country, sent as User[country]; it stays at the int default 0 until
     * a row in the dialog is picked.
     */
    private int countryCodeId;
    private TextWatcher phoneMask;


    public ChangeNumberFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_phone_number, container, false);
        // Keeps the soft keyboard hidden when the screen opens so the country selector is visible
        // first.
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initUI();
        return view;
    }


    private void initUI() {
        backIB = (ImageButton)view.findViewById(R.id.backIB);
        countryCodeTV = (TextView)view.findViewById(R.id.countryCodeTV);
        stateET = (EditText)view.findViewById(R.id.stateET);
        numberET = (EditText)view.findViewById(R.id.numberET);
        codeVerificationLL = (LinearLayout)view.findViewById(R.id.codeVerificationLL);
        validationET = (EditText)view.findViewById(R.id.validationET);
        refreshIV = (ImageView)view.findViewById(R.id.refreshIV);
        sendSMSBT = (Button)view.findViewById(R.id.sendSMSBT);
        continueBT = (Button)view.findViewById(R.id.continueBT);

        // Closes the keyboard for all three inputs before opening the country dialog so it is not
        // covered.
        countryCodeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.hideKeyBoard(validationET);
                baseActivity.hideKeyBoard(numberET);
                baseActivity.hideKeyBoard(stateET);
                countryCodeDialog();
            }
        });

        backIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.hideKeyBoard(validationET);
                baseActivity.hideKeyBoard(numberET);
                baseActivity.hideKeyBoard(stateET);
                baseActivity.onBackPressed();
            }
        });

        baseActivity.normalHintBoldText(stateET);
        baseActivity.normalHintBoldText(numberET);
        baseActivity.normalHintBoldText(validationET);

        // The send button and the refresh icon run the same validate-then-request path, so refresh
        // simply asks for another SMS code.
        sendSMSBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(numberValidation()){
                    changeNumberApi();
                }
            }
        });

        refreshIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(numberValidation()){
                    changeNumberApi();
                }
            }
        });

        continueBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trims before the empty check, so a code made only of spaces is refused without a
                // request.
                if(validationET.getText().toString().trim().isEmpty()){
                    baseActivity.showToast("Please enter validation code");
                }
                else {
                    sendVerificationCodeApi();
                }
            }
        });

        // Applies the "# #### ########" pattern to the number field; the request later strips
        // dashes, underscores and spaces from this field's text.
        phoneMask = Mask.insert("# #### ########",numberET);
        numberET.addTextChangedListener(phoneMask);


        // Jump to the number field once the area code has its full length (2 digits for +55, otherwise 3)
        stateET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the currently selected code on every keystroke, so changing the country
                // changes the jump threshold at once; the length filter set in the dialog keeps
                // the field from growing past it.
                if(countryCodeTV.getText().toString().trim().equals("+55")){
                    if(stateET.getText().toString().length() == 2)
                        numberET.requestFocus();
                }
                else {
                    if (stateET.getText().toString().length() == 3)
                        numberET.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Does nothing when the network is unavailable, so no progress dialog is started and no
     * message is shown.
     */
    private void changeNumberApi(){
        if(baseActivity.isNetworkAvailable()){
            RequestParams params = new RequestParams();
                params.put("User[country]",countryCodeId );
                // The stripping applies only to the number text before the area code is prepended,
                // e.g. area "11" and number "9 1234 5678" give "11912345678".
                params.put("User[contact_no]",stateET.getText().toString()+numberET.getText().toString()
                        .replace("-","").replace("_","").replace(" ",""));
            syncManager.sendToServer("api/driver/change-number", params, this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the country list each time the fragment resumes, replacing whatever the dialog
        // would show.
        getCountryCodeApi();
    }

    private void getCountryCodeApi() {
        if(baseActivity.isNetworkAvailable()) {
            syncManager.getFromServer("api/country/index", null, this);
            baseActivity.startProgressDialog();
        }
    }

    private void countryCodeDialog(){
        // A new dialog and adapter are built on every tap, so the list reflects the latest country
        // response; if none has arrived yet it is empty.
        countryCodeDialog = new AlertDialog.Builder(baseActivity).create();
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.dialog_select_country, null);
        countryCodeDialog.setView(view);
        ListView countryCodeLV = (ListView) view.findViewById(R.id.countryCodeLV);
        countryCodeAdapter = new CountryCodeAdapter(baseActivity, countryCodeDatas);
        countryCodeLV.setAdapter(countryCodeAdapter);
        countryCodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryCodeData countryCodeData = (CountryCodeData)parent.getItemAtPosition( position );
                countryCodeId = countryCodeData.id;
                countryCodeTV.setText(countryCodeData.code.trim());
                countryCodeTV.setTypeface(null, Typeface.BOLD);
                // Caps the area code at 2 characters for "+55" and 3 for every other code,
                // matching the checks in numberValidation and the focus watcher.
                if(countryCodeTV.getText().toString().trim().equals("+55")){
                    int maxLengthofEditText = 2;
                    stateET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                }
                else {
                    int maxLengthofEditText = 3;
                    stateET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                }

                // Dismissing only after the filter is set guarantees the area code field already
                // has its new limit when the user returns to it.
                countryCodeDialog.dismiss();
            }
        });
        Button cancelBT = (Button) view.findViewById(R.id.cancelBT);
        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryCodeDialog.dismiss();
            }
        });
        countryCodeDialog.show();

    }

    private boolean numberValidation(){
        // Checks in order and stops at the first failure with a toast: no country, empty area
        // code, empty number, number shorter than 8 characters, then area code length 2 for "+55"
        // or 3 otherwise.
        if(countryCodeTV.getText().toString().isEmpty())
            baseActivity.showToast(baseActivity.getString(R.string.please_select_country_code));
        else if(stateET.getText().toString().isEmpty())
            baseActivity.showToast(baseActivity.getString(R.string.please_enter_ddd));
        else if(numberET.getText().toString().isEmpty())
            baseActivity.showToast(baseActivity.getString(R.string.enter_mobile_number));
        else if(numberET.getText().length()<8)
            baseActivity.showToast(baseActivity.getString(R.string.check_your_phone_number));
        else if (countryCodeTV.getText().toString().trim().equals("+55"))
        {
            if(stateET.length()!=2)
            {
                baseActivity.showToast(getString(R.string.please_enter_only_digit));
            }
            else
            {
                return true;
            }
        }
        else
        {
            if(stateET.length()!=3)
            {
                baseActivity.showToast(getString(R.string.please_enter_only3_digit));
            }
            else
            {
                return true;
            }
        }
        // Each branch that showed a toast falls through to here, so true is returned only when all
        // checks pass.
        return false;
    }

    private void sendVerificationCodeApi(){
        if(baseActivity.isNetworkAvailable()){
            // The user id comes from the stored profile and is sent in the query string, while the
            // typed code goes in the body as User[verification_key].
            String url = "api/driver/verify-number?id="+ baseActivity.getUserProfileDataFromPrefStore().id;
            RequestParams params = new RequestParams();
            params.put("User[verification_key]",validationET.getText().toString() );
            baseActivity.syncManager.sendToServer(url, params, this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);

        if(controller.equalsIgnoreCase("country") && action.equalsIgnoreCase("index")) {
            // Cleared before the status check, so a failed country response leaves the dialog with
            // an empty list.
            countryCodeDatas.clear();
            if (status) {
                try {
                    if (jsonObject.has("list")) {
                        JSONArray listArray = jsonObject.getJSONArray("list");
                        for (int i = 0; i < listArray.length(); i++) {
                            JSONObject countryCodeObject = listArray.getJSONObject(i);
                            CountryCodeData countryCodeData = new CountryCodeData(Parcel.obtain());
                            countryCodeData.id = countryCodeObject.getInt("id");
                            countryCodeData.name = countryCodeObject.getString("name");
                            countryCodeData.code = countryCodeObject.getString("code");
                            countryCodeDatas.add(countryCodeData);
                        }

                        // Builds one "name (code)" label per loaded country, e.g. name "X" and
                        // code "+55" give "X (+55)".
                        countryCodeArray = new String[countryCodeDatas.size()];
                        for (int i = 0; i < countryCodeArray.length; i++) {
                            countryCodeArray[i] = countryCodeDatas.get(i).name +
                                    " (" + countryCodeDatas.get(i).code + ")";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("change-number")){
            // Success swaps the send button for the code field and the continue button; refresh
            // stays available for resending.
            if(status){
                baseActivity.showToast(baseActivity.getString(R.string.verification_code_sent));
                codeVerificationLL.setVisibility(View.VISIBLE);
                sendSMSBT.setVisibility(View.GONE);
                continueBT.setVisibility(View.VISIBLE);
            }
            else {
                // Prefers the server's error text and falls back to a generic error string.
                if (jsonObject.has("error"))
                    baseActivity.showToast(jsonObject.optString("error"));
                else
                    baseActivity.showToast(baseActivity.getString(R.string.error));
            }
        }
        else if(controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("verify-number")){
            if(status){
                if(jsonObject.has("detail")){
                    try {
                        // Stores the refreshed profile and has MainActivity redraw its user data
                        // before the message toast and navigation below.
                        baseActivity.saveUserProfileDataInPrefStore(baseActivity.getUserProfileData(jsonObject.getJSONObject("detail")));
                        ((MainActivity)baseActivity).setData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(jsonObject.has("message")){
                    baseActivity.showToast(jsonObject.optString("message"));
                }
                ((MainActivity)baseActivity).goToProfileFragment();
            }
            else {
                // Unlike the change-number branch, this one always shows the "error" value;
                // optString yields an empty string when the key is missing.
                baseActivity.showToast(jsonObject.optString("error"));
            }
        }
    }
}
