/*
 * Asks for the account password, verifies it with the server, and then either logs the driver in
 * or deletes the pending registration, depending on the check extra. The launching intent supplies
 * contactCode, conatctNo, check and id. checkPassword sends id and the typed password, and
 * onSyncSuccess drives everything after that from the controller and action of each reply. With
 * check equal to 1, a verified password leads to autoLogin, whose driver/login reply is routed by
 * completed_step and state to MainActivity, RegisterActivity or RegisterCityActivity. Any other
 * check value calls deleteRegister, and its reply returns to LoginSignUpActivity.
 */
package com.priroza.activity;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.priroza.R;
import com.priroza.data.UserProfileData;
import com.priroza.utils.AsteriskPasswordTransformationMethod;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backIB;
    private EditText passwordET;
    private LayoutInflater inflater;
    private Button continueBT;
    private CustomTextView forgotPasswordTV;
    /**
     * Values from the launching intent. conatctNo is spelled this way in both the extra key and
     * the field.
     */
    private String contactCode, conatctNo, check, id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_verify_password);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        contactCode = getIntent().getStringExtra("contactCode");
        conatctNo = getIntent().getStringExtra("conatctNo");
        check = getIntent().getStringExtra("check");
        id = getIntent().getStringExtra("id");
        init();

    }

    private void init() {
        backIB = (ImageView) findViewById(R.id.backIB);
        passwordET = (EditText) findViewById(R.id.passwordET);
        continueBT = (Button) findViewById(R.id.continueBT);
        forgotPasswordTV = (CustomTextView) findViewById(R.id.forgotPasswordTV);
        // The forgot-password link is hidden, so continue and back are the only actions on this
        // screen.
        forgotPasswordTV.setVisibility(View.GONE);

        backIB.setOnClickListener(this);
        continueBT.setOnClickListener(this);
        normalHintBoldText(passwordET);

        // Typed characters are shown through the project's asterisk transformation method.
        passwordET.setTransformationMethod(new AsteriskPasswordTransformationMethod());
    }

    @Override
    public void onClick(View v) {
        // BaseActivity's click handling runs first, then the two known ids are handled here.
        super.onClick(v);
        switch (v.getId()) {

            case R.id.continueBT:

                checkPassword();
                break;

            case R.id.backIB:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Only checks that the trimmed password is non-empty. The server decides whether it matches
     * account id and replies under user/verify-account-password.
     */
    private void checkPassword()
    {
        if (passwordET.getText().toString().trim().isEmpty()) {
            showToast(getString(R.string.please_enter_current_password));
        } else {

            RequestParams params = new RequestParams();
            params.put("User[id]", id);
            params.put("User[current_password]", passwordET.getText().toString().trim());
            // No network check or progress dialog comes before this request, unlike autoLogin.
            syncManager.sendToServer("api/user/verify-account-password", params, this);
        }
    }

    /**
     * Logs in with the same trimmed password just verified, plus the country code and number from
     * the intent.
     */
    private void autoLogin() {

        RequestParams requestParams = new RequestParams();
        requestParams.put("UserLoginForm[country_id]", "" + contactCode);
        requestParams.put("UserLoginForm[contact_no]", conatctNo);
        requestParams.put("UserLoginForm[password]", passwordET.getText().toString().trim());

        // Falls back to en when no language has been stored.
        if (store.getString("languages") == null) {
            requestParams.put("UserLoginForm[language]", "en");
        } else {
            requestParams.put("UserLoginForm[language]", store.getString("languages"));
        }

        String token = store.getString("device_token");
        // An absent or empty device token is replaced by the device's unique id, and the
        // gcm_not_initialised message is shown.
        if (token != null && !token.isEmpty()) {
            requestParams.put("UserLoginForm[device_token]", token);
        } else {
            requestParams.put("UserLoginForm[device_token]", getUniqueDeviceId());
            showToast(getString(R.string.gcm_not_initialised));
        }
        requestParams.put("UserLoginForm[device_type]", 1);
        syncManager.sendToServer("api/driver/login", requestParams, this);
        startProgressDialog();
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject result) {
        super.onSyncSuccess(controller, action, status, result);

        if (controller.equalsIgnoreCase("user") && action.equalsIgnoreCase("verify-account-password")) {

            if (status) {

                // Only the text 1, with case ignored, leads to login. Every other value deletes
                // the registration instead.
                if (check.equalsIgnoreCase("1"))
                {
                    autoLogin();

                } else
                {
                    deleteRegister();
                }


            } else {
                // Falls back to the wrong-password message when the reply carries no error text.
                if (result.has("error")) {
                    showToast(result.optString("error"));
                } else {
                    showToast(getString(R.string.wrong_current_password));
                }
            }
        } else if (action.equals("login") && controller.equals("driver")) {

            if (status) {

                try {

                    JSONObject driverDetailObj = result.getJSONObject("detail");

                    // The balance is stored under the key currentBalnce exactly as written, so any
                    // reader must use that same key.
                    store.saveString("currentBalnce", driverDetailObj.getString("current_balance"));

                    UserProfileData userProfileData = getUserProfileData(driverDetailObj);
                    // The profile is saved before the branches below, so it stays stored even when
                    // no branch matches. Only the last inactive branch clears it.
                    saveUserProfileDataInPrefStore(userProfileData);

                    // Log in only when registration is not midway and the account is active
                    if (!(userProfileData.completed_step < 7 && userProfileData.completed_step != 0 || !userProfileData.state.equalsIgnoreCase("active"))) {

                        // Reached when the state is active and completed_step is 0 or at least 7.
                        // For example, step 7 with state active logs in here, while step 3 with
                        // state active fails the test and matches no branch below. Any inactive
                        // account falls through to the branches below.
                        syncManager.handleCheck(true);
                        syncManager.setLoginStatus(result.getString("auth_code"));

                        store.saveString("driverID", driverDetailObj.getString("id"));
                        startProgressDialog();
                        // MainActivity opens only after the welcome sound finishes. The player is
                        // released in its completion callback, and this activity is not finished.
                        MediaPlayer mediaPlayer = MediaPlayer.create(VerifyPasswordActivity.this, R.raw.welcoming_alert);
                        mediaPlayer.start();
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaplayer) {
                                mediaplayer.release();
                                Intent intent = new Intent(VerifyPasswordActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        });
                        showToast(getString(R.string.login_successfull));
                    }
                    else if ((userProfileData.completed_step == 1 ||
                            userProfileData.completed_step == 2 ||
                            userProfileData.completed_step == 3 ||
                            userProfileData.completed_step == 4 ||
                            userProfileData.completed_step == 5 ||
                            userProfileData.completed_step == 6) && (userProfileData.state.equalsIgnoreCase("In-active"))) {
                        // A registration left midway on an inactive account clears the login
                        // status; the driver resumes in RegisterActivity and this screen closes.
                        syncManager.handleCheck(false);
                        syncManager.setLoginStatus(null);
                        Intent intent = new Intent(VerifyPasswordActivity.this, RegisterActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (userProfileData.completed_step == 7 && userProfileData.driver_state.equalsIgnoreCase("null")
                            && (userProfileData.state.equalsIgnoreCase("In-active"))) {
                        // Step 7 with driver_state equal to the text null on an inactive account
                        // opens RegisterCityActivity without finishing this screen. Because the
                        // profile was just stored, that screen sends the chosen city to the
                        // server.
                        Intent intent = new Intent(VerifyPasswordActivity.this, RegisterCityActivity.class);
                        startActivity(intent);
                    }
                    else if (userProfileData.state.equalsIgnoreCase("In-active")) {
                        // Any other inactive case drops the stored profile and turns the login
                        // check off.
                        showToast(getString(R.string.you_are_not_verified));
                        saveUserProfileDataInPrefStore(null);
                        syncManager.handleCheck(false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // A failed login reply without an error key throws here, and only the stack
                    // trace is printed.
                    showToast(result.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (controller.equalsIgnoreCase("user") && action.equalsIgnoreCase("delete-user")) {
            // A failed deletion shows nothing and leaves this screen open.
            if (status) {

                Intent intent = new Intent(VerifyPasswordActivity.this, LoginSignUpActivity.class);
                startActivity(intent);
                finish();
                finishAffinity();

            }
        }
    }

    /**
     * Deletion is keyed by the contact number alone, not by the id used for verification, and no
     * progress dialog is started.
     */
    private void deleteRegister()
    {
        RequestParams requestParams = new RequestParams();
        requestParams.put("User[contact_no]", conatctNo);
        syncManager.sendToServer("api/user/delete-user", requestParams, this);
    }
}
