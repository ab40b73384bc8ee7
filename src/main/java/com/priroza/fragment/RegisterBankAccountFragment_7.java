/*
 * Collects a driver's bank account details on a registration step, submits them, then moves on to
 * the completion step. Each onResume fetches the bank list, which onSyncSuccess loads into the
 * bank spinner behind a "choose" placeholder at index 0. The spinner listeners store the chosen
 * bank name and an account type code in fields. The continue button runs checkValidation and, if
 * it passes, sendDataApi posts the fields; a successful bank-detail reply replaces the container
 * with RegisterCompleteFragment_8. A layout listener hides the continue button while the root
 * layout is shrunk by the soft keyboard, and onDestroyView removes that listener.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.RegisterActivity;
import com.priroza.adapter.AccountTypeSpinnerAdapter;
import com.priroza.adapter.BankListSpinnerAdapter;
import com.priroza.data.BankData;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterBankAccountFragment_7 extends BaseFragment {

    private View view;
    private Button continueBT;
    private EditText account_noET;
    private EditText account_no_VerifiET;
    private EditText agencynoET, agencynoVerifiET;
    private EditText accountNameET;
    private TextWatcher cpfMask;
    private View activityRootView;
    /**
     * The same instance added in keyBoardListenerMethod, kept so onDestroyView can remove it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Last detected keyboard state, so the button's visibility changes only on a transition and
     * not on every layout pass.
     */
    private boolean isKeyboardOpen = false;
    private ArrayList<BankData> bankDatas = new ArrayList<>();
    private BankListSpinnerAdapter bankListSpinnerAdapter;
    private Spinner account_typeSP, bankSP;
    private ArrayList<String> accountTypeDatas = new ArrayList<>();
    private AccountTypeSpinnerAdapter accountTypeSpinnerAdapter;
    /**
     * bank holds the selected bank's name, or "" while the placeholder is selected; accountType
     * holds "0" to "3" and stays null until one of spinner positions 1 to 4 is chosen.
     */
    private String bank, accountType;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_bank_account7, container, false);
        // After initUI the host is cast to RegisterActivity, so a host of any other type throws
        // ClassCastException there.
        initUI();
        // Define this Fragment
        ((RegisterActivity) getActivity()).setFragmentInstance();
        return view;
    }

    private void initUI() {
        continueBT = (Button) view.findViewById(R.id.continueBT);
        // Only needs view and continueBT, both set by this point; continueBT is used only when the
        // listener fires.
        keyBoardListenerMethod();

        account_typeSP = (Spinner) view.findViewById(R.id.account_typeSP);
        bankSP = (Spinner) view.findViewById(R.id.bankSP);
        account_noET = (EditText) view.findViewById(R.id.account_noET);
        agencynoVerifiET = (EditText) view.findViewById(R.id.agencynoVerifiET);
        account_no_VerifiET = (EditText) view.findViewById(R.id.account_no_VerifiET);
        accountNameET = (EditText) view.findViewById(R.id.accountNameET);
        agencynoET = (EditText) view.findViewById(R.id.agencynoET);


        continueBT.setOnClickListener(this);
        baseActivity.normalHintBoldText(account_noET);
        baseActivity.normalHintBoldText(agencynoET);
        baseActivity.normalHintBoldText(account_no_VerifiET);
        baseActivity.normalHintBoldText(agencynoVerifiET);
        baseActivity.normalHintBoldText(accountNameET);

        bankSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                BankData bankData = (BankData) parent.getItemAtPosition(position);


                // Position 0 is the "choose" placeholder added in onSyncSuccess, so it clears bank
                // and checkValidation then rejects it.
                if (position != 0) {
                    // The bank's name, not its id, is what gets sent.
                    bank = bankData.name;
                } else {
                    bank = "";
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        String[] accountArray = baseActivity.getResources().getStringArray(R.array.account_type);
        accountTypeDatas.clear();
        // Copied into a list for the adapter; an entry's position in this list decides the code
        // chosen below.
        for (int i = 0; i < accountArray.length; i++) {
            accountTypeDatas.add(accountArray[i]);
        }
        accountTypeSpinnerAdapter = new AccountTypeSpinnerAdapter(baseActivity, accountTypeDatas);
        account_typeSP.setAdapter(accountTypeSpinnerAdapter);
        account_typeSP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {


                // Positions 1 to 4 map to codes "0" to "3", so position 2 gives "1". Position 0 or
                // any higher position leaves accountType unchanged, so going back to position 0
                // after a real choice keeps the earlier code.
                if (position == 1) {
                    accountType = "0";
                    baseActivity.log("accountType " + accountType);
                } else if (position == 2) {
                    accountType = "1";
                    baseActivity.log("accountType " + accountType);
                } else if (position == 3) {
                    accountType = "2";
                    baseActivity.log("accountType " + accountType);
                } else if (position == 4) {
                    accountType = "3";
                    baseActivity.log("accountType " + accountType);
                }
            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this step reloads the bank list and rebuilds the
        // spinner.
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.getFromServer("api/bank/index", null, RegisterBankAccountFragment_7.this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.continueBT:
                if (checkValidation()) {
                    sendDataApi();
                }
                // The keyboard is hidden whether or not validation passed.
                BaseActivity.hideSoftKeyboard(baseActivity);
                break;
        }
    }

    private void sendDataApi() {

        // Without a stored profile or a network, nothing is sent and no message is shown.
        if (baseActivity.getUserProfileDataFromPrefStore() != null) {
            if (baseActivity.isNetworkAvailable()) {
                // The stored profile's id goes in the query string.
                String action_name = "api/driver/bank-detail?id=" + baseActivity.getUserProfileDataFromPrefStore().id;
                RequestParams param = new RequestParams();
                param.put("Account[bank]", bank);
                param.put("Account[account_type]", accountType);
                // Commas and dots are stripped, so "12.345,6" is sent as "123456". The agency
                // number is sent untrimmed, while the two digit fields and the holder name are
                // trimmed.
                param.put("Account[account_number]", account_noET.getText().toString().replace(",", "").replace(".", ""));
                param.put("Account[digit_account_checker]", account_no_VerifiET.getText().toString().trim());
                param.put("Account[agency_number]", agencynoET.getText().toString());
                param.put("Account[agency_verification_digit]", agencynoVerifiET.getText().toString().trim());
                param.put("Account[account_holder]", accountNameET.getText().toString().trim());
                baseActivity.syncManager.sendToServer(action_name, param, RegisterBankAccountFragment_7.this);
                baseActivity.startProgressDialog();
            }
        }
    }

    /**
     * Checks run in a fixed order and only the first failing one shows a toast. The two
     * verification-digit fields are not checked, and the account and agency numbers are tested
     * without trimming, so a field holding only spaces passes.
     */
    private boolean checkValidation() {
        boolean validate = false;
        if (bank == null || bank.isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.choose_bank));
        } else if (accountNameET.getText().toString().trim().isEmpty()) {
            baseActivity.showToast(getString(R.string.please_enter_account_holder_name));
        } else if (accountType == null || accountType.isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.choose_account_type));
        } else if (account_noET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_account_number));
        } else if (agencynoET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_agency_number));
        } else {
            validate = true;
        }
        return validate;
    }

    public void onSyncSuccess(String controller_name, String action_name, boolean status, JSONObject response) {

        super.onSyncSuccess(controller_name, action_name, status, response);


        if (controller_name.equalsIgnoreCase("bank") && action_name.equalsIgnoreCase("index")) {

            // Cleared before the status check, so a failed reply empties the list.
            bankDatas.clear();
            if (status) {
                try {


                    if (response.has("list")) {
                        JSONArray listArray = response.getJSONArray("list");

                        Parcel parcel = Parcel.obtain();
                        BankData bankDataChoose = new BankData(parcel);
                        parcel.recycle();
                        // Placeholder with id 0 and the "choose" text, inserted at index 0 after
                        // the clear, so spinner position 0 means no bank chosen.
                        bankDataChoose.id = 0;
                        bankDataChoose.name = getString(R.string.choose);
                        bankDatas.add(0, bankDataChoose);

                        for (int i = 0; i < listArray.length(); i++) {

                            JSONObject bankDataObject = listArray.getJSONObject(i);

                            // Each bank gets its own freshly obtained Parcel, recycled right after
                            // the constructor, as with the placeholder.
                            parcel = Parcel.obtain();
                            BankData bankData = new BankData(parcel);
                            parcel.recycle();
                            bankData.id = bankDataObject.getInt("id");
                            bankData.name = bankDataObject.getString("name");

                            bankDatas.add(bankData);

                            // A new adapter is set on every pass, so after the last one the
                            // spinner shows the placeholder plus all banks; an empty "list" array
                            // leaves the spinner without a new adapter.
                            bankListSpinnerAdapter = new BankListSpinnerAdapter(baseActivity, bankDatas);
                            bankSP.setAdapter(bankListSpinnerAdapter);
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (controller_name.equalsIgnoreCase("driver") && action_name.equalsIgnoreCase("bank-detail")) {
            if (status) {
                try {
                    baseActivity.showToast(baseActivity.getString(R.string.register_complete));
                    Fragment registerCompleteFragment = new RegisterCompleteFragment_8();
                    FragmentManager fragmentManager = getFragmentManager();
                    // Swaps this step for the completion step in register_container and adds it to
                    // the back stack under "register". commitAllowingStateLoss lets the commit go
                    // through after the activity's state is saved, where commit would throw
                    // IllegalStateException.
                    fragmentManager.beginTransaction()
                            .replace(R.id.register_container, registerCompleteFragment).addToBackStack("register").commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // optString gives an empty string when "error" is missing.
                baseActivity.showToast(response.optString("error"));
            }
        }
    }

    private void keyBoardListenerMethod() {
        activityRootView = view.findViewById(R.id.activity_root);

        activityRootView
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                            @Override
                            public void onGlobalLayout() {

                                // The root view's height minus this layout's height grows when the
                                // soft keyboard resizes the layout.
                                int heightDiff = activityRootView.getRootView()
                                        .getHeight() - activityRootView.getHeight();

                                // For example, with a 1920px root and this layout at 1100px the
                                // difference is 820px; if dpToPx turns 200dp into 600px, that
                                // counts as keyboard open and the button is hidden.
                                if (heightDiff > BaseActivity.dpToPx(baseActivity, 200.0F)) { // if more than 200 dp, it's probably a keyboard...


                                    if (!isKeyboardOpen) {
                                        continueBT.setVisibility(View.GONE);

                                        isKeyboardOpen = true;
                                    }
                                } else {


                                    if (isKeyboardOpen) {

                                        continueBT.setVisibility(View.VISIBLE);

                                        isKeyboardOpen = false;
                                    }
                                }
                            }
                        });
    }

    @Override
    public void onDestroyView() {
        // The keyboard listener sits on the window's observer, and each new view adds its own.
        activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        super.onDestroyView();
    }
}
