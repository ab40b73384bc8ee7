/*
 * Sends the typed username to the password-reset endpoint. A successful reply shows the server's
 * message and closes the screen, while a failed reply shows its error and the screen stays open.
 */
package com.priroza.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.View;

import com.priroza.R;
import com.draroro.http.RequestParams;

import org.json.JSONObject;

/**
 * Asks the server for a new password for the account whose username (the login field) is typed.
 */
public class ForgotPasswordActivity extends BaseActivity {
	private TextInputLayout emailTIL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		emailTIL = (TextInputLayout) findViewById(R.id.emailTIL);
		findViewById(R.id.backIV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.sendBT).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgotPasswordApi();
			}
		});
	}

	/**
	 * Empty input shows an upper-cased error and sends nothing. Without a network, nothing is sent
	 * and no message is shown from here.
	 */
	private void forgotPasswordApi() {
		String username = emailTIL.getEditText().getText().toString().trim();
		if (username.isEmpty()) {
			emailTIL.setError(getString(R.string.login_email_empty_error_msg).toUpperCase());
		} else if (isNetworkAvailable()) {
			emailTIL.setError(null);
			RequestParams params = new RequestParams();
			params.put("UserLoginForm[username]", username);
			syncManager.sendToServer("api/user/forgot-password", params, this);
			// BaseActivity.onSyncFinish dismisses this dialog.
			startProgressDialog();
		}
	}

	@Override
	public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
		super.onSyncSuccess(controller, action, status, jsonObject);
		// Every reply sent with this activity as listener arrives here, so the
		// "user"/"forgot-password" pair picks out this request's reply. status then chooses
		// between the "message" and "error" keys.
		if (controller.equals("user") && action.equals("forgot-password")) {
			if (status) {
				showToast(jsonObject.optString("message"));
				finish();
			} else {
				showToast(jsonObject.optString("error"));
			}
		}
	}
}
