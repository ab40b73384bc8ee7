/*
 * Runs the driver sign-up screen: it builds the form, loads three pick lists from the server and
 * posts one multipart sign-up request. onCreate wires the views, then asks for country codes,
 * banks and the city's leadership list. The replies come back through onSyncSuccess, which routes
 * on controller and action and appends rows to the lists behind the dialog and spinners. Checkbox,
 * spinner and image callbacks store their results in fields (categoryCodes, admin_id, bank_id,
 * str_bank_type and the image files). checkValidations reads those fields when Send is tapped,
 * stops at the first missing value, and otherwise sends everything to api/driver/signup.
 */
package com.priroza.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.priroza.R;
import com.priroza.adapter.CountryCodeAdapter;
import com.priroza.adapter.SpinnerAdapter;
import com.priroza.data.BankDetailsData;
import com.priroza.data.CountryCodeData;
import com.priroza.data.SpinnerData;
import com.priroza.utils.Const;
import com.priroza.utils.CustomTextView;
import com.bumptech.glide.Glide;
import com.draroro.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewRegisterActivity extends BaseActivity implements BaseActivity.ImageSelectCallback, View.OnClickListener {

    private ImageView ivUser;
    private CustomTextView ivUserImageHint;

    private ImageView ivDL;
    private CustomTextView ivDLHint;

    private ImageView ivDLTaxiDriver;
    private CustomTextView ivDLTaxiDriverHint;

    private EditText etCountryCode;
    private LinearLayout llRegisterWithFacebook;
    private TextInputLayout nameTIL, emailTIL, passwordTIL, confirmPasswordTIL, numberTIL, dlExpiryTIL, dlTaxiExpiryTIL, taxiNumberTIL,
            taxiVehicleModelTIL, taxiPlateLettersTIL, taxiPlateNumberTIL, nameOnCardTIL, agencyNumberTIL, agencyCheckDigitTIL,
            accountNumberTIL, accountCheckDigitTIL, driverResidenceAddressTIL;


    private List<BankDetailsData> bankDetailsDataList;
    private EditText nameET, emailET, passwordET, confirmPasswordET, numberET, nameOnCardET, agencyNumberET, agencyCheckDigitET, accountNumberET, accountCheckDigitET, driverResidenceAddressET;
    private EditText taxiNumberET, taxiVehicleModelET, taxiPlateLettersET, taxiPlateNumberET;
    private String city_name;
    private RadioGroup rgGender, rgCategories;
    private RadioButton rbGenderMan, rbGenderWomen;
    private CheckBox rbCategoryA, rbCategoryB, rbCategoryC;
    private ImageView ivCarDocumentTaxiDriver, ivResProofTaxiDriver;
    private CustomTextView ivCarDocumentTaxiDriverHint, ivResProofTaxiDriverHint;

    /**
     * Request codes passed through openGallery and selectImage. They come back as resultCode in
     * onImageSelected, which uses them to pick the target file field and preview view.
     */
    private static final int USER_IMAGE = 500;
    private static final int DRIVING_LICENSE = 501;
    private static final int TAXI_DRIVING_LICENSE = 502;
    private static final int CAR_DOC = 503;
    private static final int RES_PROOF = 504;

    /**
     * Cache files written by onImageSelected. Each is null until an image is picked, and is set
     * back to null if writing the JPEG fails. checkValidations requires userImageFile; the other
     * four are added to the request as they stand.
     */
    private File userImageFile;
    private File drivingLicense, taxiDrivingLicense, carDoc, resProof;

    /**
     * Set by the bank spinner listener to the chosen bank's server id as text, or "" while the
     * prompt row is selected.
     */
    private String bank_id;
    private EditText select_license_date, select_validaty_date;
    /**
     * The str_ pair holds the picker text as dd/MM/yyyy; the str_new_ pair below holds the same
     * dates as yyyy/MM/dd for the request.
     */
    private String str_licence_date, str_validity_date;
    private String str_new_licence_date, str_new_validate_date;
    private EditText cpfET;

    private Button sendBT;
    private Button cancelBT;

    private ImageView backIV;

    private SpinnerAdapter leadershipAdapter;
    private List<SpinnerData> leaderShipType;
    private List<SpinnerData> bankList;
    private SpinnerAdapter bankAdapter;
    private List<SpinnerData> leadership_id;
    private List<SpinnerData> accountType;
    private SpinnerAdapter accountTypeAdapter;
    private Spinner spLeadership, spBank, spBankType;

    private String country;
    /**
     * Filled by the country/index reply. showCountryCodeDialog hands this same list to its
     * adapter, so a dialog opened before the reply arrives shows no rows.
     */
    private ArrayList<CountryCodeData> countryCodeDatas = new ArrayList<>();
    private int countryCodeId;
    private AlertDialog dialog;
    private CountryCodeAdapter countryCodeAdapter;
    /**
     * Codes of the checked category boxes, in the order they were checked: "0" for A, "1" for B,
     * "2" for C. For example, checking C and then A gives ["2","0"], which checkValidations joins
     * into "2,0".
     */
    ArrayList<String> categoryCodes;


    private ArrayList<String> listBankId;
    private String str_bank_type;
    /**
     * Server id of the chosen leadership row as text, or "" for the prompt row; sent as
     * Driver[admin_id].
     */
    private String admin_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_register);
        // initUI must run before the requests. It reads city_name, which LeadershipApi sends, and
        // through setSpinners it creates bankList, leaderShipType and their adapters, which the
        // replies append to.
        initUI();
        getCountryCode();
        BankApi();
        LeadershipApi();

    }

    private void getCountryCode() {
        // Plain fetch with no parameters. The reply is handled by the country/index branch of
        // onSyncSuccess, which rebuilds countryCodeDatas.
        String action = "api/country/index";
        RequestParams param = null;
        syncManager.getFromServer(action, param, this);
    }

    private void initUI() {
        setImageSelectListener(this);
        // The city chosen on the previous screen. It is used both as the lookup key for the
        // leadership list and as User[city] in the sign-up request.
        city_name = getIntent().getStringExtra("CityName");

        spBank = findViewById(R.id.spBank);
        spBankType = findViewById(R.id.spBankType);
        spLeadership = findViewById(R.id.spLeadership);


        llRegisterWithFacebook = findViewById(R.id.llRegisterWithFacebook);
        llRegisterWithFacebook.setOnClickListener(this);

        ivUser = findViewById(R.id.ivUser);
        ivUser.setOnClickListener(this);
        ivUserImageHint = findViewById(R.id.ivUserImageHint);

        ivDL = findViewById(R.id.ivDL);
        backIV = findViewById(R.id.backIV);
        backIV.setOnClickListener(this);
        ivDL.setOnClickListener(this);

        ivDLTaxiDriver = findViewById(R.id.ivDLTaxiDriver);
        ivDLTaxiDriver.setOnClickListener(this);
        ivDLHint = findViewById(R.id.ivDLHint);
        // The code list starts empty. The three checkbox listeners below are the only places that
        // add to it or remove from it.
        categoryCodes = new ArrayList();
        categoryCodes.clear();

        ivCarDocumentTaxiDriver = findViewById(R.id.ivCarDocumentTaxiDriver);
        ivCarDocumentTaxiDriver.setOnClickListener(this);
        ivCarDocumentTaxiDriverHint = findViewById(R.id.ivCarDocumentTaxiDriverHint);

        ivResProofTaxiDriver = findViewById(R.id.ivResProofTaxiDriver);
        ivResProofTaxiDriver.setOnClickListener(this);
        ivResProofTaxiDriverHint = findViewById(R.id.ivResProofTaxiDriverHint);

        cpfET = findViewById(R.id.cpfET);

        ivDLTaxiDriverHint = findViewById(R.id.ivDLTaxiDriverHint);

        sendBT = findViewById(R.id.sendBT);
        sendBT.setOnClickListener(this);

        rgGender = findViewById(R.id.rgGender);
        rgCategories = findViewById(R.id.rgCategories);

        nameTIL = findViewById(R.id.nameTIL);
        emailTIL = findViewById(R.id.emailTIL);
        passwordTIL = findViewById(R.id.passwordTIL);
        confirmPasswordTIL = findViewById(R.id.confirmPasswordTIL);
        numberTIL = findViewById(R.id.numberTIL);
        dlExpiryTIL = findViewById(R.id.dlExpiryTIL);
        dlTaxiExpiryTIL = findViewById(R.id.dlTaxiExpiryTIL);
        taxiNumberTIL = findViewById(R.id.taxiNumberTIL);
        taxiVehicleModelTIL = findViewById(R.id.taxiVehicleModelTIL);
        taxiPlateLettersTIL = findViewById(R.id.taxiPlateLettersTIL);
        taxiPlateNumberTIL = findViewById(R.id.taxiPlateNumberTIL);
        nameOnCardTIL = findViewById(R.id.nameOnCardTIL);
        agencyNumberTIL = findViewById(R.id.agencyNumberTIL);
        agencyCheckDigitTIL = findViewById(R.id.agencyCheckDigitTIL);
        accountNumberTIL = findViewById(R.id.accountNumberTIL);
        accountCheckDigitTIL = findViewById(R.id.accountCheckDigitTIL);
        driverResidenceAddressTIL = findViewById(R.id.driverResidenceAddressTIL);

        select_license_date = findViewById(R.id.select_license_date);
        select_validaty_date = findViewById(R.id.select_validaty_date);
        rbCategoryA = findViewById(R.id.rbCategoryA);
        rbCategoryB = findViewById(R.id.rbCategoryB);
        rbCategoryC = findViewById(R.id.rbCategoryC);

        // A checked box adds "0" unless it is already present, so repeated checking never creates
        // duplicates. Unchecking removes it. remove("0") is the remove(Object) overload, matched
        // by string equality, not by index.
        rbCategoryA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rbCategoryA.isChecked()){
                    if (categoryCodes.size() >= 0) {
                        if (!categoryCodes.contains("0")) {
                            categoryCodes.add("0");
                        }
                    } else {
                        categoryCodes.add("0");
                    }
                    } else {
                        if (categoryCodes.contains("0"))
                            categoryCodes.remove("0");
                    }
                }
        });
        // Same add-or-remove handling as box A, using code "1".
        rbCategoryB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rbCategoryB.isChecked()){
                    if (categoryCodes.size() >= 0) {
                        if (!categoryCodes.contains("1")){
                            categoryCodes.add("1");
                        }
                    } else {
                     categoryCodes.add("1");
                    }
                } else {
                    if (categoryCodes.contains("1"))
                        categoryCodes.remove("1");
                }

            }
        });
        // Same add-or-remove handling as box A, using code "2".
        rbCategoryC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rbCategoryC.isChecked()){
                    if (categoryCodes.size() >= 0) {
                        if (!categoryCodes.contains("2")){
                            categoryCodes.add("2");
                        }
                    } else {
                        categoryCodes.add("2");
                    }
                } else {
                    if (categoryCodes.contains("2"))
                        categoryCodes.remove("2");
                }

            }
        });


        // Opens a date picker set to today for the driving license expiry. The chosen day is
        // written into the field as dd/MM/yyyy, which checkValidations parses back with the same
        // pattern.
        select_license_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar myCalendar = Calendar.getInstance();

                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        String myFormat = "dd/MM/yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());

                        select_license_date.setText(sdf.format(myCalendar.getTime()));

                    }


                };

                DatePickerDialog datePickerDialog = new DatePickerDialog(NewRegisterActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                // The minimum date is the current moment, so today is the earliest day that can be
                // picked; past expiry dates cannot be chosen.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                datePickerDialog.show();
            }

        });


        // Same picker for the second date. Its value is sent as
        // Driver[cadastral_license_expiry_date].
        select_validaty_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar myCalendar = Calendar.getInstance();

                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        String myFormat = "dd/MM/yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());

                        select_validaty_date.setText(sdf.format(myCalendar.getTime()));

                    }


                };

                DatePickerDialog datePickerDialog = new DatePickerDialog(NewRegisterActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        rbCategoryA = findViewById(R.id.rbCategoryA);
        rbCategoryB = findViewById(R.id.rbCategoryB);
        nameET=findViewById(R.id.nameET);
        driverResidenceAddressET = findViewById(R.id.driverResidenceAddressET);

        taxiPlateLettersET = findViewById(R.id.taxiPlateLettersET);
        taxiVehicleModelET = findViewById(R.id.taxiVehicleModelET);
        taxiNumberET = findViewById(R.id.taxiNumberET);
        numberET = findViewById(R.id.numberET);
        etCountryCode = findViewById(R.id.etCountryCode);
        confirmPasswordET = findViewById(R.id.confirmPasswordET);
        passwordET = findViewById(R.id.passwordET);
        emailET = findViewById(R.id.emailET);

        taxiPlateNumberET = findViewById(R.id.taxiPlateNumberET);
        nameOnCardET = findViewById(R.id.nameOnCardET);
        agencyNumberET = findViewById(R.id.agencyNumberET);
        agencyCheckDigitET = findViewById(R.id.agencyCheckDigitET);
        accountNumberET = findViewById(R.id.accountNumberET);
        accountCheckDigitET = findViewById(R.id.accountCheckDigitET);

        // Gaining focus opens the country dialog. Once the field already has focus, further taps
        // reach onClick, which opens the same dialog.
        etCountryCode.setOnClickListener(this);
        etCountryCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCountryCodeDialog();
                }
            }
        });

        // Runs after the spinner views are found above, because setSpinners attaches adapters and
        // listeners to them.
        setSpinners();




        cpfET.addTextChangedListener(new TextWatcher() {
            // Recorded before each edit: when fewer characters are inserted than replaced (after <
            // count), the edit counts as a deletion and afterTextChanged skips formatting.
            private boolean deleting;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                deleting = after < count;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Inserts the CPF separators as the user types. For example, "123" becomes "123.",
                // "123.456" becomes "123.456." and "123.456.789" becomes "123.456.789-", leaving
                // two check digits. The append fires this watcher again with lengths 4, 8 and 12,
                // which match no branch, so it does not loop. A deletion inserts nothing, so a
                // separator can be erased.
                if (deleting) {
                    return;
                }
                String cpfNo = cpfET.getText().toString();

                if (cpfNo.length() == 3){
                    cpfET.append(".");
                }
               if (cpfNo.length() == 7){
                    cpfET.append(".");
                }
                if (cpfNo.length() == 11 ) {
                    cpfET.append("-");
                }

            }
        });

    }


    /**
     * Each spinner list starts with a prompt row whose id is 1. While that row stays selected, the
     * listeners report "", which checkValidations takes as no choice.
     */
    private void setSpinners() {
        bankList = new ArrayList();
        leaderShipType = new ArrayList();

        // Only the prompt row exists at this point. The city-admin reply appends the real rows
        // after it, so position 0 always means nothing has been chosen.
        leaderShipType.add(new SpinnerData(getString(R.string.leadership), 1));
        leadershipAdapter = new SpinnerAdapter(this, 0, leaderShipType);
        spLeadership.setAdapter(leadershipAdapter);

        bankList.add(new SpinnerData(getString(R.string.select_bank), 1));
        bankAdapter = new SpinnerAdapter(this, 0, bankList);
        spBank.setAdapter(bankAdapter);

        spLeadership.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                SpinnerData mSelected = (SpinnerData) parent.getItemAtPosition(position);
                // The server id of the chosen row, as text. For example, a row that came back with
                // id 7 gives "7".
                admin_id = position == 0 ? "" : String.valueOf(mSelected.id);

                Log.e("Leader_ship_id", "" + admin_id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                SpinnerData mSelected = (SpinnerData) parent.getItemAtPosition(position);
                bank_id = position == 0 ? "" : String.valueOf(mSelected.id);

                Log.e("Bank_id", "" + bank_id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // All five rows carry id 1, so this spinner's listener uses the row position instead of
        // the id.
        accountType = new ArrayList<>();
        accountType.add(new SpinnerData(getString(R.string.select_act_type), 1));
        accountType.add(new SpinnerData(getString(R.string.current_indivisual), 1));
        accountType.add(new SpinnerData(getString(R.string.current_joint), 1));
        accountType.add(new SpinnerData(getString(R.string.saving_indivisual), 1));
        accountType.add(new SpinnerData(getString(R.string.saving_joint), 1));

        accountTypeAdapter = new SpinnerAdapter(this, 0, accountType);
        spBankType.setAdapter(accountTypeAdapter);

        spBankType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


                // A 1-based position, not an id. The prompt row gives "", "current individual"
                // gives "2", and so on up to "saving joint", which gives "5".
                str_bank_type = position == 0 ? "" : String.valueOf(spBankType.getSelectedItemPosition() + 1);
                Log.e("BAnk_type", "" + str_bank_type);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


    }

    /**
     * Builds a new dialog on each call over the current countryCodeDatas. Tapping a row stores the
     * country name and id, shows the country's code in etCountryCode (that text is later sent as
     * User[country]) and closes the dialog.
     */
    private void showCountryCodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_select_country, null);
        builder.setView(view);
        ListView countryCodeLV = view.findViewById(R.id.countryCodeLV);
        countryCodeAdapter = new CountryCodeAdapter(this, countryCodeDatas);
        countryCodeLV.setAdapter(countryCodeAdapter);
        countryCodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryCodeData countryCodeData = (CountryCodeData) parent.getItemAtPosition(position);
                country = countryCodeData.name;
                countryCodeId = countryCodeData.id;
                countryCodeId = countryCodeData.id;
                etCountryCode.setText(countryCodeData.code);
                // Refers to the dialog field, which holds the dialog most recently created by this
                // method.
                dialog.dismiss();
            }
        });
        cancelBT = view.findViewById(R.id.cancelBT);
        cancelBT.setOnClickListener(this);
        dialog = builder.create();
        // ColorDrawable(0) is fully transparent, so the window adds no background of its own.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // This listener replaces the one set a few lines above, so Cancel only closes the dialog.
        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });


        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void BankApi() {

        // Plain fetch of the bank list. The bank/index branch of onSyncSuccess appends the rows
        // after the "select bank" prompt.
        String action = "api/bank/index";
        RequestParams param = null;
        syncManager.getFromServer(action, param, this);

    }

    private void LeadershipApi() {

        // Posts the city name as City[name] and shows the progress dialog. The country/city-admin
        // branch of onSyncSuccess fills the leadership spinner.
        String action = "api/country/city-admin";
        RequestParams param = new RequestParams();
        param.put("City[name]", city_name);
        syncManager.sendToServer(action, param, this);
        startProgressDialog();

    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first; only then is the view id matched against this
        // screen's buttons and image slots.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.backIV:

                // Back returns to city selection and closes this screen, the same as
                // onBackPressed.
                Intent intent = new Intent(NewRegisterActivity.this, RegisterCityActivity.class);
                startActivity(intent);
                finish();
                break;

            case R.id.sendBT:
                checkValidations();
                break;
            case R.id.ivUser:
                openGallery(USER_IMAGE);
                break;
            case R.id.etCountryCode:
                showCountryCodeDialog();
                break;
            case R.id.ivDL:
            case R.id.ivDLHint:
                openGallery(DRIVING_LICENSE);
                break;
            case R.id.ivDLTaxiDriver:
            case R.id.ivDLTaxiDriverHint:
                openGallery(TAXI_DRIVING_LICENSE);
                break;
            case R.id.ivCarDocumentTaxiDriver:
                openGallery(CAR_DOC);
                break;
            case R.id.ivResProofTaxiDriver:
                openGallery(RES_PROOF);
                break;
        }
    }

    /**
     * Comma-joined category codes, rebuilt from categoryCodes on every submit.
     */
    String category = "";

    private void checkValidations() {

        // Reset so that a second tap on Send does not append to the previous result. For example,
        // ["1","2"] becomes "1", then "1,2".
        category = "";
        for (int i = 0; i < categoryCodes.size(); i++) {


            if (category.equalsIgnoreCase("")) {

                category = categoryCodes.get(i);

            } else {
                category = category + "," + categoryCodes.get(i);

            }

        }
        Log.e("Category_list", "" + category);

        // Each date is converted from dd/MM/yyyy to yyyy/MM/dd, for example "25/12/2030" to
        // "2030/12/25". Empty text throws ParseException, which is caught and leaves the converted
        // value as it was; the isEmpty checks further down then stop the submit.
        str_licence_date = select_license_date.getText().toString();
        str_validity_date = select_validaty_date.getText().toString();

        SimpleDateFormat pickerSdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        try {
            Date d = pickerSdf.parse(str_licence_date);
            Log.e("New_date_format1", "" + sdf.format(d));
            str_new_licence_date = sdf.format(d);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        try {
            Date d1 = pickerSdf.parse(str_validity_date);
            Log.e("New_date_format2", "" + sdf.format(d1));
            str_new_validate_date = sdf.format(d1);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }


        String name = nameTIL.getEditText().getText().toString().trim();
        String email = emailTIL.getEditText().getText().toString().trim();
        String password = passwordTIL.getEditText().getText().toString().trim();
        String confirmPassword = confirmPasswordTIL.getEditText().getText().toString().trim();
        String countryCode = etCountryCode.getText().toString().trim();
        String number = numberTIL.getEditText().getText().toString().trim();
        // "0" only when the man button is checked. Any other state, including no selection, gives
        // "1".
        String gender = "";
        if (rgGender.getCheckedRadioButtonId() == R.id.rbGenderMan) {
            gender = "0";
        } else {
            gender = "1";
        }

        String driverLicenseExpDD = select_license_date.getText().toString().trim();
        String taxiDriverLicenseExpDD = select_validaty_date.getText().toString().trim();
        String taxiNumber = taxiNumberTIL.getEditText().getText().toString().trim();
        String model = taxiVehicleModelTIL.getEditText().getText().toString().trim();
        String plateLetters = taxiPlateLettersTIL.getEditText().getText().toString().trim();
        String plateNumber = taxiPlateNumberTIL.getEditText().getText().toString().trim();
        String nameOnCard = nameOnCardTIL.getEditText().getText().toString().trim();
        String agencyNumber = agencyNumberTIL.getEditText().getText().toString().trim();
        String agencyCheckDigit = agencyCheckDigitTIL.getEditText().getText().toString().trim();
        String accountNumber = accountNumberTIL.getEditText().getText().toString().trim();
        String accountCheckDigit = accountCheckDigitTIL.getEditText().getText().toString().trim();


        String driverAddress = driverResidenceAddressET.getText().toString().trim();


        // Checked in a fixed order: name, photo, email, passwords, phone, the three spinners,
        // dates, taxi fields, card name, agency, address and account. The first check that fails
        // shows its message and nothing is sent.
        if (name.isEmpty()) {
            nameTIL.setError(getString(R.string.type_your_full_name));
        } else if (userImageFile == null) {
            showToast(getString(R.string.add_profile_pic));
        } else if (email.isEmpty()) {
            emailTIL.setError(getString(R.string.error_email));
        } else if (password.isEmpty()) {
            passwordTIL.setError(getString(R.string.password_error));
        } else if (confirmPassword.isEmpty()) {
            confirmPasswordTIL.setError(getString(R.string.password_error));
        } else if (!password.equals(confirmPassword)) {
            confirmPasswordTIL.setError(getString(R.string.confirm_password_doesnot_match));
        } else if (countryCode.isEmpty()) {
            numberTIL.setError(getString(R.string.give_a_valid_number));
        } else if (number.isEmpty()) {
            numberTIL.setError(getString(R.string.give_a_valid_number));
        } else if (admin_id.equalsIgnoreCase("") ||
                bank_id.equalsIgnoreCase("") ||
                str_bank_type.equalsIgnoreCase("")) {
            // a spinner selection is missing: nothing is sent
        } else if (driverLicenseExpDD.isEmpty()) {
            dlExpiryTIL.setError(getString(R.string.exipry_date_of_doc));
        } else if (number.isEmpty()) {
            numberTIL.setError(getString(R.string.give_a_valid_number));
        } else if (taxiDriverLicenseExpDD.isEmpty()) {
            dlTaxiExpiryTIL.setError(getString(R.string.exipry_date_of_doc));
        } else if (taxiNumber.isEmpty()) {
            taxiNumberTIL.setError(getString(R.string.error_taxi_number));
        } else if (model.isEmpty()) {
            taxiVehicleModelTIL.setError(getString(R.string.error_vehicle_model));
        } else if (plateLetters.isEmpty()) {
            taxiPlateLettersTIL.setError(getString(R.string.type_taxi_letters));
        } else if (plateNumber.isEmpty()) {
            taxiPlateNumberTIL.setError(getString(R.string.type_taxi_number));
        } else if (nameOnCard.isEmpty()) {
            nameOnCardTIL.setError(getString(R.string.name_on_card_error));
        } else if (agencyNumber.isEmpty()) {
            agencyNumberTIL.setError(getString(R.string.enter_agency_number_error));
        } else if (agencyCheckDigit.isEmpty()) {
            agencyCheckDigitTIL.setError(getString(R.string.agency_check_digit_error));
        } else if (driverAddress.isEmpty()) {
            driverResidenceAddressTIL.setError(getString(R.string.enter_address));
        } else if (accountNumber.isEmpty()) {
            accountNumberTIL.setError(getString(R.string.account_number_error));
        } else if (accountCheckDigit.isEmpty()) {
            accountCheckDigitTIL.setError(getString(R.string.account_check_digit_error));

        } else {
            // Every check passed, so all fields go out as one multipart request.
            String action = "api/driver/signup";
            RequestParams param = new RequestParams();

            Log.e("A",""+userImageFile);
            Log.e("b",""+drivingLicense);
            Log.e("c",""+resProof);
            Log.e("d",""+taxiDrivingLicense);
            Log.e("e",""+carDoc);

            // Adding a file can throw FileNotFoundException. If it does, the files after it in
            // this block are not added, but the text fields below are still put and the request is
            // still sent.
            try {
                param.put("User[image_file]", userImageFile);
                param.put("Driver[license_image_file]", drivingLicense);
                param.put("Driver[residence_proof_image_file]", resProof);
                param.put("Driver[cadastral_license_image_file]", taxiDrivingLicense);
                param.put("DriverTaxi[image_file]", carDoc);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            param.put("User[full_name]", name);
            param.put("User[email]", email);
            param.put("User[password]", password);
            param.put("User[confirm_password]", confirmPassword);
            // Sent with the separators the watcher inserted, for example "123.456.789-09".
            param.put("User[cpf]", cpfET.getText().toString().trim());
            param.put("User[contact_no]", number);
            // Sends the code text shown in the field, not the country name or id chosen in the
            // dialog.
            param.put("User[country]", countryCode);
            param.put("User[city]", city_name);
            param.put("Driver[admin_id]", admin_id);
            param.put("User[gender]", gender);
            param.put("Driver[habilitation_category_id]", category);
            // The picker field named for validity becomes the cadastral license expiry date; the
            // license field becomes Driver[expiration_date] below. Both use the yyyy/MM/dd form.
            param.put("Driver[cadastral_license_expiry_date]", str_new_validate_date);
            param.put("DriverTaxi[plate_letter]", plateLetters);
            param.put("DriverTaxi[plate_number]", plateNumber);
            param.put("DriverTaxi[taxi_number]", taxiNumber);
            param.put("DriverTaxi[vehicle_model]", model);
            param.put("User[address]", driverAddress);
            param.put("Account[bank]", bank_id);
            param.put("Driver[expiration_date]", str_new_licence_date);
            param.put("Account[account_type]", str_bank_type);
            param.put("Account[account_holder_name]", nameOnCard);
            param.put("Account[agency_number]", agencyNumber);
            param.put("Account[agency_verification_digit]", agencyCheckDigit);
            param.put("Account[account_number]", accountNumber);
            param.put("Account[digit_account_checker]", accountCheckDigit);


            // The reply arrives in the driver/signup branch of onSyncSuccess.
            syncManager.sendToServer(action, param, this);
            startProgressDialog();

        }

    }

    /**
     * Receives every reply from this screen's requests. The base class handles each one first,
     * then the branches below match controller and action.
     */
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);

        // On success, shows a toast, clears the category codes, opens the login screen and
        // finishes this one. On failure, it shows the server's "error" text and also clears the
        // category codes.
        if(action.equals("signup")&&controller.equals("driver")){
            try {
                if (status) {
                    showToast(getString(R.string.register_complete));
                    categoryCodes.clear();
                    Intent intent = new Intent(NewRegisterActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // If the reply has no "error" key, getString throws JSONException, which the
                    // catch below absorbs, so no toast is shown.
                    showToast(jsonObject.getString("error"));
                    categoryCodes.clear();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        else if (controller.equals("country") && action.equals("index")) {
            if (status) {
                // The list is rebuilt from scratch. If a JSON error happens partway through, the
                // rows already parsed stay in the list.
                countryCodeDatas.clear();
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        CountryCodeData countryCodeData = new CountryCodeData(Parcel.obtain());
                        countryCodeData.id = object.getInt("id");
                        countryCodeData.code = object.getString("code");
                        countryCodeData.name = object.getString("name");

                        countryCodeDatas.add(countryCodeData);
                    }
                } catch (JSONException e) {

                }
            } else {
                // A failed reply empties the list, so the country dialog then shows no rows.
                countryCodeDatas.clear();
            }
        }

        else if(controller.equals("bank")&& action.equals("index")){

            if(status) {

                try {

                    // Each entry's "name" and "id" become a spinner row appended after the prompt
                    // row. The adapter is notified once, after the loop finishes.
                    JSONArray jsonArray = jsonObject.getJSONArray("list");

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject object = jsonArray.getJSONObject(i);

                        String name = object.getString("name");
                        String id = object.getString("id");

                        bankList.add(new SpinnerData(name, Integer.parseInt(id)));
                        Log.e("Name_bank", "" + object.getString("name"));
                        Log.e("id_bank", "" + object.getString("id"));

                    }
                    bankAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                }

            }

        }

        else if(controller.equals("country")&& action.equals("city-admin")){

            if (status){
                try {

                    // The rows come from "sub_admin_list", each labelled with its "full_name" and
                    // carrying its numeric "id".
                    JSONArray jsonArray = jsonObject.getJSONArray("sub_admin_list");

                    for (int i = 0; i < jsonArray.length(); i++){

                        JSONObject object = jsonArray.getJSONObject(i);
                        String name = object.getString("full_name");
                        String id = object.getString("id");

                        leaderShipType.add(new SpinnerData(name,Integer.parseInt(id)));
                        Log.e("Name_leadership", "" + object.getString("full_name"));

                    }
                    leadershipAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                }
            }

        }

    }


    private void openGallery(int requestCode) {
        // The picker opens from here only when checkPermissions returns true for both storage and
        // camera.
        if (checkPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, Const.GALLERY_IMAGE_PERM_REQ_CODE)) {
            imageIntent(requestCode);
        }
    }

    private void imageIntent(int requestCode) {
        // The slot's request code goes through selectImage and comes back as resultCode in
        // onImageSelected.
        selectImage(Const.GALLERY_CAMERA_BOTH, false, requestCode);
    }

    @Override
    public void onImageSelected(String imagePath, int resultCode) {

        // Every branch below uses this one bitmap. Each writes it as a quality-100 JPEG to a new
        // cache file named after the current time in milliseconds, shows it with Glide and hides
        // the slot's hint. Picking again for the same slot replaces the field with a new file.
        Bitmap bitmap = imageCompress(imagePath);

        if (resultCode == USER_IMAGE) {
            // The stream is closed either way; a file that could not be written is dropped, as in
            // every branch below.
            userImageFile = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(userImageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();

                Glide.with(this)
                        .load(userImageFile)
                        .centerCrop()
                        .into(ivUser);
                ivUserImageHint.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                userImageFile = null;
            }
        }
        else if (resultCode == DRIVING_LICENSE) {
            drivingLicense = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");

            try (OutputStream os = new FileOutputStream(drivingLicense)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();

                Glide.with(this)
                        .load(drivingLicense)
                        .centerCrop()
                        .into(ivDL);
                ivDLHint.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                drivingLicense = null;
            }
        }
        else if (resultCode == CAR_DOC) {
            carDoc = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(carDoc)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();

                Glide.with(this)
                        .load(carDoc)
                        .centerCrop()
                        .into(ivCarDocumentTaxiDriver);
                ivCarDocumentTaxiDriverHint.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                carDoc = null;
            }
        }
        else if (resultCode == RES_PROOF) {
            resProof = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(resProof)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();

                Glide.with(this)
                        .load(resProof)
                        .centerCrop()
                        .into(ivResProofTaxiDriver);
                ivResProofTaxiDriverHint.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                resProof = null;
            }
        }
        else if (resultCode == TAXI_DRIVING_LICENSE) {
            taxiDrivingLicense = new File(getCacheDir(), System.currentTimeMillis() + ".jpg");

            try (OutputStream os = new FileOutputStream(taxiDrivingLicense)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                Glide.with(this)
                        .load(taxiDrivingLicense)
                        .centerCrop()
                        .into(ivDLTaxiDriver);
                ivDLTaxiDriverHint.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                taxiDrivingLicense = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same navigation as the back icon: return to city selection and finish this screen.
        Intent intent = new Intent(NewRegisterActivity.this, RegisterCityActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }
}
