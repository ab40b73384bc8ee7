/*
 * Lets a driver edit the bank account details kept in the stored user profile and send them to the
 * server. When the view is built, init binds the widgets, fills the account type spinner from a
 * string array resource and prefills the text fields from the profile's bank_details. Each
 * onResume requests the bank list, which onSyncSuccess turns into the bank spinner. The two
 * spinner listeners keep the chosen bank name and account type code in fields, which
 * checkValidation and sendDataApi read when Continue is tapped. A successful update is copied back
 * into the stored profile before the screen is popped.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.adapter.AccountTypeSpinnerAdapter;
import com.priroza.adapter.BankListSpinnerAdapter;
import com.priroza.data.BankData;
import com.priroza.data.UserBankDetailData;
import com.priroza.data.UserProfileData;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankAccountEditFragment extends BaseFragment {
	private Spinner bankSP, account_typeSP;
	private ImageView backIV;
	private EditText agencynoET, agencynoVerifiET, account_noET,
			account_no_VerifiET, accountNameET;
	/**
	 * Bank spinner rows; once filled by onSyncSuccess, index 0 holds a placeholder entry and the
	 * server's banks follow it in response order.
	 */
	private ArrayList<BankData> bankDatas = new ArrayList<BankData>();
	private BankListSpinnerAdapter bankListSpinnerAdapter;
	private AccountTypeSpinnerAdapter accountTypeSpinnerAdapter;
	private ArrayList<String> accountTypeDatas = new ArrayList<String>();
	/**
	 * Chosen bank name and account type code, written only by the spinner listeners and read by
	 * checkValidation and sendDataApi; both stay null until a listener runs, which checkValidation
	 * treats as missing.
	 */
	private String bank, accountType;
	private Button continueBT;
	private View view;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup
			container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_edit_bank_account, container,
				false);
		init();
		return view;
	}

	private void init() {
		backIV = (ImageView) view.findViewById(R.id.backIV);
		bankSP = (Spinner) view.findViewById(R.id.bankSP);
		account_typeSP = (Spinner) view.findViewById(R.id.account_typeSP);
		account_noET = (EditText) view.findViewById(R.id.account_noET);
		agencynoET = (EditText) view.findViewById(R.id.agencynoET);
		agencynoVerifiET = (EditText) view.findViewById(R.id.agencynoVerifiET);
		account_no_VerifiET = (EditText) view.findViewById(R.id
				.account_no_VerifiET);
		continueBT = (Button) view.findViewById(R.id.continueBT);
		accountNameET = (EditText) view.findViewById(R.id.accountNameET);

		String[] accountArray = baseActivity.getResources()
				.getStringArray(R.array.account_type);
		// Cleared first so that building the view again on the same fragment instance does not
		// append the resource entries a second time.
		accountTypeDatas.clear();
		for (int i = 0; i < accountArray.length; i++) {
			accountTypeDatas.add(accountArray[i]);
		}
		accountTypeSpinnerAdapter = new AccountTypeSpinnerAdapter
				(baseActivity,
						accountTypeDatas);
		account_typeSP.setAdapter(accountTypeSpinnerAdapter);

		baseActivity.normalHintBoldText(account_noET);
		baseActivity.normalHintBoldText(agencynoET);
		baseActivity.normalHintBoldText(account_no_VerifiET);
		baseActivity.normalHintBoldText(agencynoVerifiET);
		baseActivity.normalHintBoldText(accountNameET);

		UserProfileData userProfileData = baseActivity
				.getUserProfileDataFromPrefStore();
		// Fields are prefilled only when the stored profile holds bank details; a null or empty
		// check digit is shown as an empty field rather than left untouched.
		if (userProfileData.bank_details != null) {
			account_noET.setText(userProfileData.bank_details.account_number);
			agencynoET.setText(userProfileData.bank_details.agency_number);

			if (userProfileData.bank_details.digit_account_checker != null
					&& !userProfileData.bank_details.digit_account_checker
					.isEmpty()) {
				account_no_VerifiET
						.setText(userProfileData.bank_details
								.digit_account_checker);
			} else {
				account_no_VerifiET
						.setText("");
			}

			if (userProfileData.bank_details.agency_verification_digit !=
					null && !userProfileData.bank_details
					.agency_verification_digit.isEmpty()) {
				agencynoVerifiET
						.setText(userProfileData.bank_details
								.agency_verification_digit);
			} else {
				agencynoVerifiET
						.setText("");
			}
		}


		account_typeSP.setOnItemSelectedListener(new AdapterView
				.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int
					position, long id) {
				// Position 0 is treated as no choice and leaves accountType as it was; positions 1
				// to 4 map to codes "0" to "3", so the third row, position 2, sends "1".
				if (position == 1) {
					accountType = "0";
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

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});


		bankSP.setOnItemSelectedListener(new AdapterView
				.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int
					position, long id) {

				BankData bankData;
				bankData = (BankData) parent.getItemAtPosition(position);

				// Position 0 is the placeholder row added in onSyncSuccess, so picking it sets
				// bank to an empty string and checkValidation then asks for a bank.
				if (position != 0) {
					bank = bankData.name;

				} else {
					bank = "";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The fragment itself is the click listener for both buttons, and onClick tells them apart
		// by view id.
		continueBT.setOnClickListener(this);
		backIV.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backIV:
				baseActivity.hideKeyBoard(account_noET);
				baseActivity.hideKeyBoard(agencynoET);
				baseActivity.getSupportFragmentManager().popBackStack();
				break;

			case R.id.continueBT:
				if (checkValidation()) {
					sendDataApi();
				}
				// The keyboard is hidden after every Continue tap, whether validation passed or
				// not.
				BaseActivity.hideSoftKeyboard(baseActivity);
				break;

		}
	}

	/**
	 * Fields are checked in a fixed order (bank, holder name, account type, account number, agency
	 * number), and only the first problem found is toasted. Only the holder name is trimmed here,
	 * and the two check digit fields are optional.
	 */
	private boolean checkValidation() {
		boolean validDetail = false;

		if (bank == null || bank.isEmpty()) {
			baseActivity.showToast(baseActivity.getString(R.string.choose_bank));
		} else if (accountNameET.getText().toString().trim().isEmpty()) {
			baseActivity.showToast(getString(R.string.please_enter_account_holder_name));
		} else if (accountType == null ||
				accountType.isEmpty()) {
			baseActivity.showToast(baseActivity.getString(R.string.choose_account_type));
		} else if (account_noET.getText().toString().isEmpty()) {
			baseActivity.showToast(baseActivity.getString(R.string.enter_account_number));
		} else if (agencynoET.getText().toString().isEmpty()) {
			baseActivity.showToast(baseActivity.getString(R.string.enter_agency_number));
		} else {
			validDetail = true;
		}

		return validDetail;
	}

	private void sendDataApi() {

		final String action = "api/driver/update-bank-details";
		// Nothing is sent, and no progress dialog starts, when there is no stored profile or no
		// network.
		if (baseActivity.getUserProfileDataFromPrefStore() != null &&
				baseActivity.isNetworkAvailable()) {
			RequestParams param = new RequestParams();
			param.put("Account[bank]", bank);
			param.put("Account[account_type]", accountType);
			// Commas and periods are stripped from the account number, so "12.345,6" is sent as
			// "123456"; the agency number goes exactly as typed, while the check digits and holder
			// name are trimmed.
			param.put("Account[account_number]", account_noET.getText()
					.toString().replace(",", "").replace(".", ""));
			param.put("Account[digit_account_checker]",
					account_no_VerifiET.getText().toString().trim());
			param.put("Account[agency_number]", agencynoET.getText()
					.toString());
			param.put("Account[agency_verification_digit]", agencynoVerifiET
					.getText().toString().trim());
			param.put("Account[account_holder]", accountNameET
					.getText().toString().trim());

			baseActivity.syncManager.sendToServer(action, param, this);
			baseActivity.startProgressDialog();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bank list is requested on every resume, so coming back to this screen rebuilds the
		// bank spinner from a fresh server response.
		if (baseActivity.isNetworkAvailable()) {
			baseActivity.syncManager.getFromServer("api/bank/index", null,
					this);
			baseActivity.startProgressDialog();

		}
	}

	@Override
	public void onSyncSuccess(String controller, String action, boolean
			status,
							  JSONObject
									  jsonObject) {
		super.onSyncSuccess(controller, action, status, jsonObject);
		if (controller.equalsIgnoreCase("bank") && action
				.equalsIgnoreCase("index")) {
			// The list is rebuilt from scratch on each response so that repeated resumes do not
			// duplicate banks.
			bankDatas.clear();
			if (status) {
				try {
					if (jsonObject.has("list")) {
						BankData bankData;
						JSONArray listArray = jsonObject.getJSONArray("list");
						// The placeholder is made from a freshly obtained Parcel that is recycled
						// right away; its id and name are assigned afterwards, and its place at
						// index 0 is what the bank listener relies on.
						Parcel parcel = Parcel.obtain();
						BankData bankDataChoose = new BankData(parcel);
						parcel.recycle();
						bankDataChoose.id = 0;
						bankDataChoose.name = getString(R.string.choose);
						bankDatas.add(0, bankDataChoose);
						for (int i = 0; i < listArray.length(); i++) {
							JSONObject bankDataObject = listArray
									.getJSONObject(i);

							parcel = Parcel.obtain();
							bankData = new BankData(parcel);
							parcel.recycle();
							bankData.id = bankDataObject.getInt("id");
							bankData.name = bankDataObject.getString("name");
							bankDatas.add(bankData);
							// The adapter is recreated and set after each appended bank, so when
							// the loop ends the spinner shows the placeholder plus every bank in
							// the response.
							bankListSpinnerAdapter = new BankListSpinnerAdapter(
									baseActivity,
									bankDatas);
							bankSP.setAdapter(bankListSpinnerAdapter);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} else if (controller.equalsIgnoreCase("driver")
				&& action.equalsIgnoreCase("update-bank-details")) {
			if (status) {
				try {
					UserProfileData userProfileData = baseActivity
							.getUserProfileDataFromPrefStore();
					if (userProfileData != null) {
						// Copies the bank, the account number with the same comma and period
						// stripping as the request, the agency number and both check digits, so
						// the fields init prefills next time match what was sent; the account type
						// and holder name are not copied here.
						UserBankDetailData userBankDetailData = new
								UserBankDetailData(Parcel.obtain());
						try {
							userBankDetailData.bank = bank;
							userBankDetailData.account_number = account_noET.getText()
									.toString().replace(",", "").replace(".", "");
							userBankDetailData.agency_number = agencynoET.getText().toString();
							userBankDetailData.agency_verification_digit
									= agencynoVerifiET.getText().toString().trim();
							userBankDetailData.digit_account_checker = account_no_VerifiET
									.getText().toString().trim();
							userProfileData.bank_details = userBankDetailData;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// On success the stored profile is saved with the account just sent, and the
					// screen is popped back.
					baseActivity.saveUserProfileDataInPrefStore
							(userProfileData);
					baseActivity.getSupportFragmentManager()
							.popBackStack();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
