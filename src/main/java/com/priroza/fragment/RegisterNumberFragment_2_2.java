/*
 * Runs the phone-number step of driver registration. It collects either a Brasil number (area code
 * plus number) or a number with a country code, sends it with the signup data, and then checks the
 * SMS code the user types in. Whether arguments were passed decides the path. With arguments, the
 * send button posts the full signup. Without them, a profile saved in preferences fills in and
 * locks the number, and the send and refresh buttons only ask for the code again. Every request
 * goes through baseActivity.syncManager with this fragment as the callback, and onSyncSuccess
 * dispatches on controller and action to update the shared views. A layout listener hides the
 * button bar while the keyboard is up.
 */
package com.priroza.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.LoginActivity;
import com.priroza.activity.RegisterActivity;
import com.priroza.activity.VerifyPasswordActivity;
import com.priroza.adapter.CountryCodeAdapter;
import com.priroza.data.CountryCodeData;
import com.priroza.data.UserProfileData;
import com.priroza.utils.Mask;
import com.draroro.http.RequestParams;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterNumberFragment_2_2 extends BaseFragment {
    private View view;
    private LinearLayout brasilLL, codeVerificationLL, otherLL, buttonLL;
    private EditText areaCodeET, phoneNoET, validationET, otherAreaCodeET, otherPhoneNoET;
    private TextWatcher phoneMask;
    private Button sendSMSBT, continueBT;
    private TextView otherCountryCodeTV;
    private ImageView refreshIV;
    /**
     * Chooses which input group, validator and contact_no layout are used. It is first read from
     * the arguments in onCreate, then overwritten from the saved profile's country_id when there
     * are no arguments.
     */
    private boolean isBrasil;
    private CountryCodeAdapter countryCodeAdapter;
    /**
     * Filled by the country/index response on every resume and handed to the adapter each time the
     * country dialog opens. If the response has not arrived yet, the dialog lists nothing.
     */
    private ArrayList<CountryCodeData> countryCodeDatas = new ArrayList<>();
    private AlertDialog countryCodeDialog, wrongCodeDialog, dialogSignUpInfo;
    /**
     * Stays null until a profile is read from preferences or a signup succeeds. While it is null,
     * neither the send button nor the refresh icon asks for a new code.
     */
    private UserProfileData userProfileData;
    /**
     * Non-null means a fresh signup carrying name, email, password, state, city and image path.
     * Null means the user is resuming verification of a profile that is already saved.
     */
    private Bundle bundle;
    /**
     * Set only when a country is picked in the dialog, and sent as User[country] on a non-Brasil
     * signup.
     */
    private int countryCodeId;
    /**
     * Filled from the "detail" object of a failed signup and read later by the sign-up info dialog
     * buttons when they start VerifyPasswordActivity.
     */
    private String id, contactCode, contactNo, check;
    // Used to determine height of root view, when keyboard is open or closed
    private View activityRootView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    private boolean isKeyboardOpen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only isBrasil is taken here, because initUI needs it to choose the visible input group
        // before onCreateView handles the rest of the arguments.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("isBrasil")) {
                isBrasil = bundle.getBoolean("isBrasil");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_number_2_2, container, false);
        // Keeps the keyboard closed when the step opens, so the keyboard listener starts with the
        // button bar shown.
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // initUI must run before keyBoardListenerMethod, because the listener toggles buttonLL,
        // which initUI looks up.
        initUI();
        keyBoardListenerMethod();
        bundle = getArguments();
        // Without arguments this is the resume path: the saved profile decides isBrasil, fills the
        // number, locks the fields and goes straight to code entry.
        if (bundle == null) {
            userProfileData = baseActivity.getUserProfileDataFromPrefStore();
            if (userProfileData != null) {
                if (userProfileData.country_id.equalsIgnoreCase("1")) {
                    isBrasil = true;
                } else {
                    isBrasil = false;
                }
                if (isBrasil) {
                    brasilLL.setVisibility(View.VISIBLE);
                    otherLL.setVisibility(View.GONE);
                    areaCodeET.setEnabled(false);
                    phoneNoET.setEnabled(false);
                    // For Brasil, contact_no is split into a two-digit area code and the rest,
                    // e.g. "21912345678" becomes "21" and "912345678". A null or too-short value
                    // throws, the exception is swallowed, and the fields stay empty.
                    try {
                        areaCodeET.setText(userProfileData.contact_no.substring(0, 2));
                        phoneNoET.setText(userProfileData.contact_no.substring(2));
                    } catch (Exception e) {
                    }
                } else {
                    brasilLL.setVisibility(View.GONE);
                    otherLL.setVisibility(View.VISIBLE);
                    otherAreaCodeET.setEnabled(false);
                    otherPhoneNoET.setEnabled(false);
                    // Clearing the listener stops the country dialog from opening, so the locked
                    // number cannot be changed.
                    otherCountryCodeTV.setOnClickListener(null);
                    try {
                        // For other countries the first three characters are treated as the area
                        // code, e.g. "123456789" becomes "123" and "456789".
                        otherAreaCodeET.setText(userProfileData.contact_no.substring(0, 3));
                        otherPhoneNoET.setText(userProfileData.contact_no.substring(3));
                    } catch (Exception e) {
                    }
                }
                codeVerificationLL.setVisibility(View.VISIBLE);
                sendSMSBT.setVisibility(View.GONE);
                continueBT.setVisibility(View.VISIBLE);
            }
        }
        ((RegisterActivity) getActivity()).setFragmentInstance();
        return view;
    }

    private void initUI() {
        brasilLL = (LinearLayout) view.findViewById(R.id.brasilLL);
        areaCodeET = (EditText) view.findViewById(R.id.areaCodeET);
        phoneNoET = (EditText) view.findViewById(R.id.phoneNoET);
        otherLL = (LinearLayout) view.findViewById(R.id.otherLL);
        otherCountryCodeTV = (TextView) view.findViewById(R.id.otherCountryCodeTV);
        otherAreaCodeET = (EditText) view.findViewById(R.id.otherAreaCodeET);
        otherPhoneNoET = (EditText) view.findViewById(R.id.otherPhoneNoET);
        codeVerificationLL = (LinearLayout) view.findViewById(R.id.codeVerificationLL);
        validationET = (EditText) view.findViewById(R.id.validationET);
        refreshIV = (ImageView) view.findViewById(R.id.refreshIV);
        buttonLL = (LinearLayout) view.findViewById(R.id.buttonLL);
        sendSMSBT = (Button) view.findViewById(R.id.sendSMSBT);
        continueBT = (Button) view.findViewById(R.id.continueBT);

        baseActivity.normalHintBoldText(areaCodeET);
        baseActivity.normalHintBoldText(phoneNoET);
        baseActivity.normalHintBoldTextView(otherCountryCodeTV);
        baseActivity.normalHintBoldTextView(otherAreaCodeET);
        baseActivity.normalHintBoldTextView(otherPhoneNoET);
        baseActivity.smallHintNormalTextView(otherCountryCodeTV);
        baseActivity.smallHintNormalEditText(areaCodeET);
        baseActivity.normalHintBoldText(validationET);

        // This uses the isBrasil value from onCreate. On the resume path onCreateView sets the
        // visibility again once the profile is known.
        if (isBrasil) {
            brasilLL.setVisibility(View.VISIBLE);
            otherLL.setVisibility(View.GONE);
        } else {
            brasilLL.setVisibility(View.GONE);
            otherLL.setVisibility(View.VISIBLE);
        }

        otherCountryCodeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryCode();
            }
        });

        sendSMSBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A valid number with arguments signs up; a valid number without them asks for a
                // new code. When validation fails, the validator has already shown a toast, and a
                // code is still requested if a saved profile exists.
                if (isBrasil) {
                    if (brasilNumberValidation()) {
                        if (bundle != null) {
                            driverSignUpApi();
                        } else if (userProfileData != null) {
                            getVerificationCodeApi();
                        }
                    } else {
                        if (userProfileData != null) {
                            getVerificationCodeApi();
                        }
                    }
                } else {
                    if (otherNumberValidation()) {
                        if (bundle != null) {
                            driverSignUpApi();
                        } else if (userProfileData != null) {
                            getVerificationCodeApi();
                        }
                    } else {
                        if (userProfileData != null) {
                            getVerificationCodeApi();
                        }
                    }
                }
                baseActivity.hideSoftKeyboard(baseActivity);
            }
        });

        refreshIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userProfileData != null) {
                    getVerificationCodeApi();
                }
                baseActivity.hideSoftKeyboard(baseActivity);
            }
        });

        continueBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty code is rejected here; the server checks whether the code is
                // correct in the verify response.
                if (validationET.getText().toString().trim().isEmpty()) {
                    baseActivity.showToast(baseActivity.getString(R.string.please_enter_validation_code));
                } else {
                    sendVerificationCodeApi();
                }
                baseActivity.hideSoftKeyboard(baseActivity);
            }
        });

        // Each number field gets its own mask watcher, and the field is left holding the second
        // one. Whatever the mask adds is stripped again in driverSignUpApi before sending.
        phoneMask = Mask.insert("# #### ######", otherPhoneNoET);
        otherPhoneNoET.addTextChangedListener(phoneMask);

        phoneMask = Mask.insert("# #### ######", phoneNoET);
        phoneNoET.addTextChangedListener(phoneMask);

        otherAreaCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Focus moves on as soon as the area code is complete: two characters when the
                // selected code is "+55", otherwise three, matching the length filter set in the
                // country dialog.
                if (otherCountryCodeTV.getText().toString().trim().equals("+55")) {
                    if (otherAreaCodeET.getText().toString().length() == 2) {
                        otherPhoneNoET.requestFocus();
                    }
                } else {
                    if (otherAreaCodeET.getText().toString().length() == 3) {
                        otherPhoneNoET.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        areaCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // In the Brasil group the area code is always two characters, so focus jumps to
                // the number at length two.
                if (areaCodeET.getText().toString().length() == 2) {
                    phoneNoET.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is requested on every resume; the response handler clears and refills
        // countryCodeDatas, so repeated loads do not pile up duplicates.
        getCountryCodeApi();
    }

    private void getCountryCodeApi() {
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.getFromServer("api/country/index", null, this);
            baseActivity.startProgressDialog();
        }
    }

    private void showCountryCode() {
        // A new dialog and adapter are built on each open, over the shared countryCodeDatas list.
        countryCodeDialog = new AlertDialog.Builder(baseActivity).create();
        LayoutInflater layoutInflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_select_country, null);
        countryCodeDialog.setView(view);
        ListView countryCodeLV = (ListView) view.findViewById(R.id.countryCodeLV);
        countryCodeAdapter = new CountryCodeAdapter(baseActivity, countryCodeDatas);
        countryCodeLV.setAdapter(countryCodeAdapter);
        countryCodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CountryCodeData countryCodeData = (CountryCodeData) adapterView.getItemAtPosition(i);
                // Trimming matters because the "+55" comparisons below and in the validators use
                // the trimmed text.
                countryCodeId = countryCodeData.id;
                otherCountryCodeTV.setText(countryCodeData.code.trim());
                if (otherCountryCodeTV.getText().toString().trim().equals("+55")) {
                    int maxLengthofEditText = 2;
                    // setFilters replaces the whole filter array, so picking another country swaps
                    // the limit between 2 and 3 instead of stacking filters.
                    otherAreaCodeET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                } else {
                    int maxLengthofEditText = 3;
                    otherAreaCodeET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLengthofEditText)});
                }
                countryCodeDialog.dismiss();
            }
        });
        Button cancelBT = (Button) view.findViewById(R.id.cancelBT);
        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countryCodeDialog.dismiss();
            }
        });
        countryCodeDialog.show();
    }

    /**
     * <p>Method for Brasil Contact Number Validation.</p>
     *
     * @return <code>true</code> if the value inserted is a valid Brasil
     * Contact Number.
     */
    private boolean brasilNumberValidation() {
        // Checks run in order and stop at the first failure, which gets a toast: empty area code,
        // non-numeric, not exactly two characters, empty number, then a number shorter than 8. The
        // length counts the text as shown in the field, before the stripping done in
        // driverSignUpApi.
        if (areaCodeET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.please_enter_area_code));
        } else if (!baseActivity.isValidNumber(areaCodeET.getText().toString())) {
            baseActivity.showToast(baseActivity.getString(R.string.area_code_should_be_integer));
        } else if (areaCodeET.getText().toString().length() != 2) {
            baseActivity.showToast(getString(R.string.please_enter_only_digit));
        } else if (phoneNoET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_mobile_number));
        } else if (phoneNoET.getText().length() < 8) {
            baseActivity.showToast(baseActivity.getString(R.string.check_your_phone_number));
        } else {
            return true;
        }
        return false;
    }

    /**
     * <p>Method for Other Contact Number Validation.</p>
     *
     * @return <code>true</code> if the value inserted is a valid Contact
     * Number.
     */
    private boolean otherNumberValidation() {
        // Same first-failure order: country code, area code presence and digits, then the number,
        // which needs at least 7 shown characters. The area code length is checked last, e.g. code
        // "+44" with area "20" fails with the three-digit message.
        if (otherCountryCodeTV.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.please_select_country_code));
        } else if (otherAreaCodeET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.please_enter_area_code));
        } else if (!baseActivity.isValidNumber(otherAreaCodeET.getText().toString())) {
            baseActivity.showToast(baseActivity.getString(R.string.area_code_should_be_integer));
        } else if (otherPhoneNoET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_mobile_number));
        } else if (otherPhoneNoET.getText().length() < 7) {
            baseActivity.showToast(baseActivity.getString(R.string.check_your_phone_number));
        } else if (otherCountryCodeTV.getText().toString().trim().equals("+55")) {
            if (otherAreaCodeET.getText().length() == 2) {
                return true;
            } else {
                baseActivity.showToast(getString(R.string.please_enter_only_digit));
            }
        } else {
            if (otherAreaCodeET.getText().length() == 3) {
                return true;
            } else {
                baseActivity.showToast(getString(R.string.please_enter_only3_digit));
            }
        }
        return false;
    }

    private void driverSignUpApi() {
        String action = "api/driver/signup";
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            // The confirmation field gets the same password, so the two always match on the server
            // side.
            params.put("User[full_name]", bundle.getString("name"));
            params.put("User[email]", bundle.getString("email"));
            params.put("User[password]", bundle.getString("password"));
            params.put("User[confirm_password]", bundle.getString("password"));
            params.put("User[state]", bundle.getString("stateName"));
            params.put("User[city]", bundle.getString("cityName"));
            if (isBrasil) {
                params.put("User[country]", "1");
                // The area code and the stripped number are joined, e.g. "21" and "9 1234 5678"
                // become "21912345678". This is the layout that onCreateView splits again with
                // substring.
                params.put("User[contact_no]", areaCodeET.getText().toString() + phoneNoET.getText().toString().replace("-", "").replace("_", "").replace(" ", ""));
            } else {
                // countryCodeId stays 0 if no country was picked in the dialog.
                params.put("User[country]", "" + countryCodeId);
                params.put("User[contact_no]", otherAreaCodeET.getText().toString() + otherPhoneNoET.getText().toString().replace("-", "").replace("_", "").replace(" ", ""));
            }
            try {
                // A missing "filePath" makes File throw a NullPointerException; it is caught and
                // printed, and the signup is sent without an image.
                params.put("User[image_file]", new File(bundle.getString("filePath")));
            } catch (Exception e) {
                e.printStackTrace();
            }

            baseActivity.syncManager.sendToServer(action, params, this);
            baseActivity.startProgressDialog();
        }
    }

    private void getVerificationCodeApi() {
        if (baseActivity.isNetworkAvailable() && userProfileData != null) {
            // The id is read from preferences at call time, not from the userProfileData field, so
            // it depends on the profile saved by signup or an earlier session.
            String action = "api/driver/resend?id=" + baseActivity.getUserProfileDataFromPrefStore().id;

            baseActivity.syncManager.getFromServer(action, null, this);
            baseActivity.startProgressDialog();
        }
    }

    private void sendVerificationCodeApi() {
        if (baseActivity.isNetworkAvailable()) {
            String action = "api/driver/verify?id=" + baseActivity.getUserProfileDataFromPrefStore().id;

            RequestParams params = new RequestParams();
            // The code is sent as typed, without trimming; continueBT only checks that the trimmed
            // text is non-empty.
            params.put("User[verification_key]", validationET.getText().toString());

            baseActivity.syncManager.sendToServer(action, params, this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        // The country pair is matched case-sensitively, while the driver pairs below use
        // equalsIgnoreCase.
        if (controller.equals("country") && action.equals("index")) {
            if (status) {
                countryCodeDatas.clear();
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // A fresh Parcel is obtained only to satisfy the CountryCodeData
                        // constructor and is recycled right away. The fields are then set from the
                        // JSON item.
                        Parcel parcel = Parcel.obtain();
                        CountryCodeData countryCodeData = new CountryCodeData(parcel);
                        parcel.recycle();
                        countryCodeData.id = object.getInt("id");
                        countryCodeData.code = object.getString("code");
                        countryCodeData.name = object.getString("name");
                        countryCodeDatas.add(countryCodeData);
                    }

                    if (userProfileData != null) {
                        try {
                            // The saved profile's country_id is matched against the list to show
                            // its code in otherCountryCodeTV. A non-numeric id is caught, and the
                            // text is left as it was.
                            int countryId = Integer.parseInt(userProfileData.country_id);
                            for (int j = 0; j < countryCodeDatas.size(); j++) {
                                if (countryCodeDatas.get(j).id == countryId) {
                                    otherCountryCodeTV.setText(countryCodeDatas.get(j).code);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                countryCodeDatas.clear();
            }
        } else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("signup")) {
            if (status) {
                try {
                    // A successful signup counts only if "detail" is present. The profile is then
                    // saved to preferences and stored here, which also makes the later resend and
                    // verify calls possible.
                    if (jsonObject.has("detail")) {
                        UserProfileData userProfileData = baseActivity.getUserProfileData(jsonObject.getJSONObject("detail"));
                        baseActivity.saveUserProfileDataInPrefStore(userProfileData);
                        this.userProfileData = userProfileData;
                        codeVerificationLL.setVisibility(View.VISIBLE);
                        sendSMSBT.setVisibility(View.GONE);
                        continueBT.setVisibility(View.VISIBLE);
                        areaCodeET.setEnabled(false);
                        phoneNoET.setEnabled(false);
                        // All number inputs are locked after signup, so the number the code was
                        // sent to cannot be edited.
                        otherCountryCodeTV.setOnClickListener(null);
                        otherAreaCodeET.setEnabled(false);
                        otherPhoneNoET.setEnabled(false);
                        if (jsonObject.has("completed_step")) {
                        }
                        baseActivity.showToast(baseActivity.getString(R.string.verification_code_sent));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // A failed signup with "detail" means the account is already known. A missing
                    // "completed_step" or "role_id" throws a JSONException here, which is printed,
                    // and nothing is shown.
                    if (jsonObject.has("detail")) {
                        JSONObject object = jsonObject.getJSONObject("detail");
                        id = object.getString("id");
                        contactNo = object.getString("contact_no");
                        contactCode = object.getString("country_id");
                        final String completeStep = jsonObject.getString("completed_step");
                        String role_id = object.getString("role_id");
                        // When role_id is "2", only a toast is shown. Otherwise completed_step "7"
                        // sends the user to login, and any other value opens the choice dialog.
                        if (role_id.equals("2")) {
                            baseActivity.showToast(baseActivity.getString(R.string.register_as_driver));
                        } else {
                            if (completeStep.equals("7")) {
                                baseActivity.showToast(getString(R.string.yor_are_already_exist));
                                Intent intent = new Intent(baseActivity, LoginActivity.class);
                                startActivity(intent);
                                baseActivity.finish();
                            } else {
                                dialogSignUpInfo = new AlertDialog.Builder(baseActivity).create();
                                LayoutInflater inflate = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View view = inflate.inflate(R.layout.dialog_signup_info, null);
                                dialogSignUpInfo.setView(view);
                                Button continueBT = (Button) view.findViewById(R.id.continueBT);
                                Button overrideBT = (Button) view.findViewById(R.id.overrideBT);
                                continueBT.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogSignUpInfo.dismiss();
                                        // The two buttons differ only in the check value, "1" here
                                        // and "2" for override. The receiving activity reads
                                        // extras by key, so the key strings, "conatctNo" included,
                                        // must stay as they are.
                                        check = "1";
                                        Intent intent = new Intent(baseActivity, VerifyPasswordActivity.class);
                                        intent.putExtra("id", id);
                                        intent.putExtra("contactCode", contactCode);
                                        intent.putExtra("conatctNo", contactNo);
                                        intent.putExtra("check", check);
                                        startActivity(intent);
                                        baseActivity.finish();
                                    }
                                });
                                overrideBT.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialogSignUpInfo.dismiss();
                                        check = "2";
                                        Intent intent = new Intent(baseActivity, VerifyPasswordActivity.class);
                                        intent.putExtra("id", id);
                                        intent.putExtra("contactCode", contactCode);
                                        intent.putExtra("conatctNo", contactNo);
                                        intent.putExtra("check", check);
                                        startActivity(intent);
                                        baseActivity.finish();
                                    }
                                });
                                dialogSignUpInfo.show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("resend")) {
            // A successful resend shows the code section and hides the send button, the same state
            // a successful signup reaches.
            if (status) {
                baseActivity.showToast(baseActivity.getString(R.string.verification_code_sent));
                codeVerificationLL.setVisibility(View.VISIBLE);
                sendSMSBT.setVisibility(View.GONE);
                continueBT.setVisibility(View.VISIBLE);
            } else {
                // The server's "error" text is preferred; the generic string is used only when
                // that field is absent.
                if (jsonObject.has("error")) {
                    baseActivity.showToast(jsonObject.optString("error"));
                } else {
                    baseActivity.showToast(baseActivity.getString(R.string.error));
                }
            }
        } else if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("verify")) {
            if (status) {
                Fragment fragment = new RegisterDriverLicense_3();
                // commitAllowingStateLoss lets the replacement go through even if the response
                // arrives after the activity has saved its state, where a plain commit would
                // throw. The back stack entry lets back return to this step.
                getFragmentManager().beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
            } else {
                // A wrong code opens the dialog and also shows the server error; the code field
                // keeps its text so it can be edited.
                wrongVerificationCodeDialog();
                baseActivity.showToast(jsonObject.optString("error"));
            }
        }
    }

    private void wrongVerificationCodeDialog() {
        wrongCodeDialog = new AlertDialog.Builder(baseActivity).create();
        View dialogView = baseActivity.getLayoutInflater().inflate(R.layout.dialog_wrong_verification_code, null);
        wrongCodeDialog.setView(dialogView);
        Button okBT = (Button) dialogView.findViewById(R.id.okBT);
        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wrongCodeDialog.dismiss();
            }
        });
        wrongCodeDialog.show();
    }

    private void keyBoardListenerMethod() {
        activityRootView = view.findViewById(R.id.activity_root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The difference is the full window height minus this layout's height. For
                // example, 1920 px minus 1100 px gives 820 px, which is above the threshold if
                // dpToPx returns 600 for 200 dp.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > BaseActivity.dpToPx(baseActivity, 200.0F)) { // if more than 200 dp, it's probably a keyboard...
                    // isKeyboardOpen limits work to state changes, so the many layout passes while
                    // the keyboard is up set the visibility only once.
                    if (!isKeyboardOpen) {
                        buttonLL.setVisibility(View.GONE);
                        isKeyboardOpen = true;
                    }
                } else {
                    if (isKeyboardOpen) {
                        buttonLL.setVisibility(View.VISIBLE);
                        isKeyboardOpen = false;
                    }
                }
            }
        });
    }

    /**
     * Without removal, the old listener would keep running on later layouts and touch buttonLL of
     * a view that has been thrown away.
     */
    @Override
    public void onDestroyView() {
        // The keyboard listener sits on the window's observer, and each new view adds its own.
        activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        super.onDestroyView();
    }
}
