/*
 * Collects a four-digit code on an on-screen keypad and uses it to drive a ride checkout. On
 * creation it asks the ride get-amount endpoint for the fare and discount, and a reply carrying
 * payable_amount replaces both the displayed amount and the amount charged. Pressing OK posts the
 * code to check-cpf. Success sends a payment_mode 1 checkout for price, while failure opens a
 * dialog offering a payment_mode 3 checkout for the passed amount. All replies meet in
 * onSyncSuccess, keyed by controller and action: a successful checkout returns to HomeFragment
 * with a receipt dialog, and a failed one shows a low-balance dialog.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.utils.AsteriskPasswordTransformationMethod;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutPrePaidFundFragment extends BaseFragment {

	private View view;
	/**
	 * Amount sent with the payment_mode 1 checkout; it starts as the passed amount and is
	 * overwritten by a get-amount reply carrying payable_amount.
	 */
	private String price;
	/**
	 * The "Price" argument as given by the caller. It is never changed here and is used for the
	 * get-amount request, the payment_mode 3 checkout and the card fragment's argument.
	 */
	private String passedPrice;
	/*
	 * Keypad keys
	 */
	private LinearLayout okTV, zeroTV, clearTV, nineLT, eightLT, sevenLT,
			sixLT, fiveLT, fourLT, threeLT, twoLT, oneLT;

	/**
	 * Digits typed so far, at most four; enterPin and clearPin keep it in step with passwordCTV's
	 * text.
	 */
	private String pin = "";
	private CustomTextView passwordCTV, finalAmountCTV;
	Dialog dialog;
	private CustomTextView estimatedCTV;
	ImageView backIV;
	/**
	 * Set to "prepaid" or "money" by whichever checkout sender ran last, and read by the receipt
	 * dialog to choose how it words the amount.
	 */
	private String method;
	private String actual_ride_amount;
	/**
	 * Shared by the wrong-code and low-balance dialogs; each dialog reassigns them to its own
	 * buttons.
	 */
	private Button payinTaxiBT, tryAgainBT;
	private Dialog messgedialog;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_checkout_prepaid_fund,
				container, false);
		passedPrice = getArguments().getString("Price");
		// Until a get-amount reply gives the payable amount, the code check pays the amount passed in.
		price = passedPrice;
		// Only sends the request; the fare lines are filled in when the reply reaches
		// onSyncSuccess.
		getActualAmountApi();
		init();
		// pin lives on the fragment instance, so it is reset each time the view is rebuilt, to
		// match the empty code field.
		pin = "";
		return view;
	}

	private void getActualAmountApi() {
		// Skipped when there is no journey or no network, which leaves price at the passed amount
		// and the screen at what init shows.
		if (appData != null && appData.journeyData != null
				&& baseActivity.isNetworkAvailable()) {
			RequestParams params = new RequestParams();
			params.put("Ride[amount]", passedPrice);
			params.put("Ride[payment_mode]", "1");
			syncManager.sendToServer("api/ride/get-amount?id="
					+ appData.journeyData.id, params, this);
			baseActivity.startProgressDialog();
		}

	}

	private void init() {
		backIV = (ImageView) view.findViewById(R.id.backIV);
		estimatedCTV = (CustomTextView) view.findViewById(R.id.estimatedCTV);
		finalAmountCTV = (CustomTextView) view.findViewById(R.id.finalAmountCTV);
		passwordCTV = (CustomTextView) view.findViewById(R.id.passwordCTV);
		okTV = (LinearLayout) view.findViewById(R.id.okTV);
		zeroTV = (LinearLayout) view.findViewById(R.id.zeroTV);
		clearTV = (LinearLayout) view.findViewById(R.id.clearTV);
		nineLT = (LinearLayout) view.findViewById(R.id.nineLT);
		eightLT = (LinearLayout) view.findViewById(R.id.eightLT);
		sevenLT = (LinearLayout) view.findViewById(R.id.sevenLT);
		sixLT = (LinearLayout) view.findViewById(R.id.sixLT);
		fiveLT = (LinearLayout) view.findViewById(R.id.fiveLT);
		fourLT = (LinearLayout) view.findViewById(R.id.fourLT);
		threeLT = (LinearLayout) view.findViewById(R.id.threeLT);
		twoLT = (LinearLayout) view.findViewById(R.id.twoLT);
		oneLT = (LinearLayout) view.findViewById(R.id.oneLT);
		// Shows the passed amount until a get-amount reply replaces it.
		finalAmountCTV.setText("R$ "+passedPrice);
		// Masks the typed digits on screen.
		passwordCTV.setTransformationMethod(new AsteriskPasswordTransformationMethod());

		okTV.setOnClickListener(this);
		oneLT.setOnClickListener(this);
		twoLT.setOnClickListener(this);
		threeLT.setOnClickListener(this);
		fourLT.setOnClickListener(this);
		fiveLT.setOnClickListener(this);
		sixLT.setOnClickListener(this);
		sevenLT.setOnClickListener(this);
		eightLT.setOnClickListener(this);
		nineLT.setOnClickListener(this);
		clearTV.setOnClickListener(this);
		zeroTV.setOnClickListener(this);
		backIV.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.backIV:
			baseActivity.getSupportFragmentManager().popBackStack();
			break;
		case R.id.oneLT:
			enterPin("1");
			break;
		case R.id.twoLT:
			enterPin("2");
			break;
		case R.id.threeLT:
			enterPin("3");
			break;
		case R.id.fourLT:
			enterPin("4");
			break;
		case R.id.fiveLT:
			enterPin("5");
			break;
		case R.id.sixLT:
			enterPin("6");
			break;
		case R.id.sevenLT:
			enterPin("7");
			break;
		case R.id.eightLT:
			enterPin("8");
			break;
		case R.id.nineLT:
			enterPin("9");
			break;
		case R.id.clearTV:
			clearPin();
			break;
		case R.id.zeroTV:
			enterPin("0");
			break;
		case R.id.okTV:
			// The field changes only through enterPin and clearPin, so empty here means every
			// typed digit has been cleared or none was entered.
			if (passwordCTV.getText().toString().trim().isEmpty()) {
				baseActivity
						.showToast(baseActivity
								.getString(R.string.please_enter_social_security_code));
			} else {
				checkCpf();
			}
			break;
		}
	}

	private void checkCpf() {
		if (baseActivity.isNetworkAvailable()) {
			RequestParams params = new RequestParams();
			// Sends the journey's create_user_id with the typed code; the reply returns as
			// controller "user", action "check-cpf".
			params.put("User[id]", ""+appData.journeyData.create_user_id);
			params.put("User[cpf]", passwordCTV.getText().toString().trim());
			baseActivity.syncManager.sendToServer("api/user/check-cpf",
					params, this);
			baseActivity.startProgressDialog();
		}
	}

	private void enterPin(String number) {
		// A fifth digit is refused with a toast, so pin and the field hold at most four
		// characters.
		if (pin.length() >= 4) {
			baseActivity.showToast("Enter only last 4 digit");
		} else {
			pin = pin + number;
			passwordCTV.setText(pin);
		}

	}

	private void clearPin() {
		// Drops the last digit, so "472" becomes "47"; on an empty code nothing happens.
		if (pin!= null && pin.length() > 0) {
			pin = pin.substring(0, pin.length() - 1);
			passwordCTV.setText(pin);
		}

	}

	@Override
	public void onSyncSuccess(String controller, String action,
			boolean isSuccess, JSONObject jsonObject) {
		super.onSyncSuccess(controller, action, isSuccess, jsonObject);
		// Replies are told apart by controller and action; an add-favourite-rider reply matches
		// none of the branches.
		if (controller.equals("user") && action.equals("check-cpf")) {
			if (isSuccess) {
				ChangedPayment();
			} else {
				showWrongPassword();
			}

		} else if (controller.equals("ride") && action.equals("checkout")) {
			if (isSuccess) {
				// commitAllowingStateLoss lets the switch go through even if the reply arrives
				// after the activity saved its state; the receipt dialog then opens over the new
				// HomeFragment.
				baseActivity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.frame_container, new HomeFragment())
						.addToBackStack(null).commitAllowingStateLoss();
				showRecivePaymentMsg();
			} else {
				try {
					// Every failed checkout, whichever payment mode sent it, is read for a
					// balance; if the reply lacks that field the JSONException is printed and no
					// dialog appears.
					String blance = jsonObject.getString("balance");
					showLowBlanceDialog(blance);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} else if (controller.equalsIgnoreCase("ride")
				&& action.equalsIgnoreCase("get-amount")) {
			if (isSuccess) {
				try {
					if (jsonObject.has("actual_ride_amount")
							&& jsonObject.has("discount_amount")) {
						// For example, an actual amount of 25.00 and a discount of 5.00 show as
						// "R$25.00 - R$5.00".
						estimatedCTV.setText("R$"+jsonObject
								.getString("actual_ride_amount")
								+ " - R$"
								+ jsonObject.getString("discount_amount"));
						actual_ride_amount = jsonObject
								.getString("actual_ride_amount");
					}
					// Without "payable_amount", price keeps the amount passed in.
					if (jsonObject.has("payable_amount")) {
						finalAmountCTV.setText("R$"+jsonObject.getString("payable_amount"));
						price = jsonObject.getString("payable_amount");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// fall back to the amount passed in when the server gives none
				price = passedPrice;
				// Shows a zero discount, for example "R$30 - R$0" for a passed price of 30.
				estimatedCTV.setText("R$"+price + " - R$0");
				finalAmountCTV.setText("R$"+price);
			}
		}
	}

	public void showRecivePaymentMsg() {

		messgedialog = new Dialog(baseActivity);
		messgedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) baseActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_payment_recieve, null);
		messgedialog.setContentView(view);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Starts from the window's current attributes so only width, height and gravity change.
		lp.copyFrom(messgedialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		messgedialog.getWindow().setAttributes(lp);
		TextView payRecivedTV = (TextView) view.findViewById(R.id.payRecivedTV);
		// The prepaid text reuses finalAmountCTV, which already carries the "R$" prefix; the other
		// branch adds the prefix to price itself.
		if (method.equals("prepaid")) {
			String shownPrice = finalAmountCTV.getText().toString().trim();
			payRecivedTV.setText(getString(R.string.pyment_of) + shownPrice
					+ getString(R.string.was_sucessfully));
		} else {
			payRecivedTV.setText(getString(R.string.pyment_of) + "R$"+ price
					+ getString(R.string.was_sucessfully));
		}
		
		Button addRiderBT = (Button) view.findViewById(R.id.addRiderBT);
		Button okBT = (Button) view.findViewById(R.id.okBT);
		okBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messgedialog.dismiss();
			}
		});
		addRiderBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messgedialog.dismiss();
				// passenger_contact is read when the button is pressed; this request starts no
				// progress dialog.
				addRider(appData.journeyData.passenger_contact);
			}
		});
		messgedialog.show();
	}

	private void addRider(String contactNo) {
		RequestParams params = new RequestParams();
		params.put("User[contact_no]", contactNo);
		baseActivity.syncManager.sendToServer(
				"api/driver/add-favourite-rider", params, this);
	}

	private void showLowBlanceDialog(String blance) {
		dialog = new Dialog(baseActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) baseActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_low_blance, null);
		dialog.setContentView(view);
		// Not cancelable, so the user must pick either paying in the taxi or the card screen.
		dialog.setCancelable(false);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);

		CustomTextView blanceTV = (CustomTextView) view
				.findViewById(R.id.blanceTV);

		payinTaxiBT = (Button) view.findViewById(R.id.payinTaxiBT);
		tryAgainBT = (Button) view.findViewById(R.id.tryAgainBT);

		blanceTV.setText(baseActivity.getString(R.string.dear_customer)
				+ blance + baseActivity.getString(R.string.blance_in_your));

		payinTaxiBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FinalConfirmPaymentSubmit();
			}
		});
		tryAgainBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Fragment fragment = new CheckoutAppCreditCardFragment();
				Bundle args = new Bundle();
				// The card screen receives the passed amount, not the payable amount from
				// get-amount.
				args.putString("Price", passedPrice);
				fragment.setArguments(args);
				baseActivity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.frame_container, fragment)
						.addToBackStack(null).commitAllowingStateLoss();

			}
		});

		dialog.show();
	}

	private void ChangedPayment() {
		method = "prepaid";
		// Stores "cvvWrong" as "yes" in baseActivity.store before the network check.
		baseActivity.store.saveString("cvvWrong", "yes");
		if (baseActivity.isNetworkAvailable()) {
			RequestParams params = new RequestParams();
			// Replacing dots with commas and then every comma with a dot leaves only dots: "12,50"
			// and "12.50" both send "12.50".
			params.put("Ride[amount]", price.replace(".", ",")
					.replace(",", "."));
			params.put("Ride[payment_mode]", "1");
			baseActivity.syncManager.sendToServer("api/ride/checkout?id="
					+ appData.journeyData.id, params, this);
			baseActivity.startProgressDialog();
		}
	}

	private void showWrongPassword() {
		dialog = new Dialog(baseActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) baseActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_checkout_wrong_cpf_code,
				null);
		dialog.setContentView(view);
		// Not cancelable; "try again" only closes it and returns to the keypad with the typed code
		// still in place, since pin is not cleared.
		dialog.setCancelable(false);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);

		payinTaxiBT = (Button) view.findViewById(R.id.payinTaxiBT);
		tryAgainBT = (Button) view.findViewById(R.id.tryAgainBT);

		payinTaxiBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				FinalConfirmPaymentSubmit();
			}
		});
		tryAgainBT.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void FinalConfirmPaymentSubmit() {
		// method is set before the network check, so it changes even when nothing is sent.
		method = "money";
		if (baseActivity.isNetworkAvailable()) {
			RequestParams params = new RequestParams();
			// Pays the passed amount with payment_mode 3, whereas ChangedPayment pays price with
			// mode 1.
			params.put("Ride[amount]", passedPrice);
			params.put("Ride[payment_mode]", "3");
			baseActivity.syncManager.sendToServer("api/ride/checkout?id="
					+ appData.journeyData.id, params, this);
			baseActivity.startProgressDialog();
		}
	}
}
