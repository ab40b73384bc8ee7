/*
 * Validates an email typed by the driver and posts it to the server as the new account email. The
 * Continue listener calls validation, which toasts an empty or invalid address and otherwise calls
 * changeEmailApi. The reply arrives in onSyncSuccess, which stores the returned profile and opens
 * the profile screen, or toasts the server's error.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.draroro.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to change the drivers old email with a new email.
 */
public class ChangeEmailFragment extends BaseFragment {

	private Button continueBT;
	private EditText emailET;
	private ImageView backIB;
	private View view;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup
			container, @Nullable Bundle savedInstanceState) {
		// inflate view
		view = inflater.inflate(R.layout.fragment_change_email, container,
				false);
		init();
		return view;
	}

	/**
	 * initiate all views and add listeners
	 */
	private void init() {
		//initiate views
		backIB = (ImageButton) view.findViewById(R.id.backIB);
		emailET = (EditText) view.findViewById(R.id.emailET);
		continueBT = (Button) view.findViewById(R.id.continueBT);

		baseActivity.normalHintBoldText(emailET);
		// add OnClick listener to backIB
		backIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baseActivity.hideKeyBoard(emailET);
				baseActivity.getSupportFragmentManager().popBackStack();
			}
		});
		// add OnClick listener to continueBT
		continueBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validation();
			}
		});
	}

	/**
	 * validate the email
	 */
	private void validation() {


		// The empty check uses the trimmed text, and that same trimmed text is what isValidEmail
		// checks and changeEmailApi sends.
		if (emailET.getText().toString().trim().isEmpty()) {
			baseActivity.showToast(baseActivity
					.getString(R.string.please_Enter_email));
		} else if (!baseActivity.isValidEmail(emailET.getText().toString()
				.trim())) {
			baseActivity.showToast(baseActivity
					.getString(R.string.please_enetre_valid_email));
		} else {
			changeEmailApi();
		}
		// The hint styling is applied again after every attempt, valid or not.
		baseActivity.normalHintBoldText(emailET);
	}

	private void changeEmailApi() {
		// Without network nothing is sent and no progress dialog starts; syncManager here is the
		// field inherited from BaseFragment, with this fragment as the callback.
		if (baseActivity.isNetworkAvailable()) {
			RequestParams params = new RequestParams();
			params.put("User[email]", emailET.getText().toString().trim());
			syncManager.sendToServer("api/driver/change-email", params, this);
			baseActivity.startProgressDialog();
		}
	}

	@Override
	public void onSyncSuccess(String controller, String action, boolean
			status, JSONObject jsonObject) {
		super.onSyncSuccess(controller, action, status, jsonObject);

		if (controller.equalsIgnoreCase("driver") && action
				.equalsIgnoreCase("change-email")) {
			if (status) {
				try {
					// The stored profile is replaced only when the reply has a detail object; on
					// success the message toast and the switch to the profile screen follow either
					// way, unless reading detail throws.
					if (jsonObject.has("detail")) {
						baseActivity.saveUserProfileDataInPrefStore
								(baseActivity.getUserProfileData
										(jsonObject.getJSONObject("detail")));
					}
					if (jsonObject.has("message")) {
						baseActivity.showToast(jsonObject
								.optString("message"));
					}
					((MainActivity)baseActivity).goToProfileFragment();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// On failure the screen stays open and only the server's error text is shown.
				if (jsonObject.has("error")) {
					baseActivity.showToast(jsonObject.optString("error"));
				}
			}
		}
	}

}
