/*
 * Driver login screen. It loads the country list when it opens and hides the sign-in button while
 * the soft keyboard is up. On sign-in it checks both fields and posts the credentials to
 * api/driver/login. onSyncSuccess handles both server replies: the country reply fills the list
 * that showCountryCode displays, and the login reply saves the session and picks the next screen
 * from the driver's registration step and state. store, syncManager and the network and progress
 * helpers come from BaseActivity.
 */
package com.priroza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.priroza.R;
import com.priroza.adapter.CountryCodeAdapter;
import com.priroza.data.CountryCodeData;
import com.priroza.data.UserProfileData;
import com.priroza.service.LocationUpdateService;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login Activity class is used for Login into the app. 
 */

public class LoginActivity extends BaseActivity{
	TextInputLayout emailTIL,passwordTIL;
	private Button  signInBT;
	private ImageView backIV;
	private CustomTextView forgotPasswordTV;
	private AlertDialog dialog;
	private CountryCodeAdapter countryCodeAdapter;
	/**
	 * The list is shared by the country-list reply, which refills it, and by the adapter made in
	 * showCountryCode, which reads it.
	 */
	private ArrayList<CountryCodeData> countryCodeDatas=new ArrayList<>();
	/**
	 * Set only by picking a row in the country dialog and 0 until then.
	 */
	private int countryCodeId;
	private View activityRootView;
	/**
	 * Tracks the last keyboard state seen, so the button's visibility changes only when that state
	 * changes.
	 */
	private boolean isKeyboardOpen=false;
	private TextWatcher cpfMask;
	/**
	 * initUI must run before keyBoardListenerMethod, because the layout listener toggles signInBT,
	 * which initUI assigns. SOFT_INPUT_STATE_HIDDEN keeps the keyboard closed when the screen
	 * opens.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		initUI();
		getCountryCodeApi();
		keyBoardListenerMethod();
	}

	private void initUI(){
		emailTIL =(TextInputLayout) findViewById(R.id.emailTIL);
		passwordTIL =(TextInputLayout) findViewById(R.id.passwordTIL);
		backIV=(ImageView)findViewById(R.id.backIV);
		forgotPasswordTV=(CustomTextView)findViewById(R.id.forgotPasswordTV);
		signInBT =(Button) findViewById(R.id.signInBT);

		backIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent =new Intent(LoginActivity.this,LoginSignUpActivity.class);
				startActivity(intent);
				// finishAffinity closes this screen and those under it in the task, so the chooser
				// becomes the only screen left.
				finishAffinity();
			}
		});

		forgotPasswordTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(LoginActivity.this, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});

		signInBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginApi();
			}
		});



	}





	/**
	 * Builds a new dialog and adapter on every call over whatever countryCodeDatas holds at that
	 * moment. Cancel closes it and leaves countryCodeId unchanged.
	 */
	private void showCountryCode() {
		dialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_select_country, null);
		dialog.setView(view);
		ListView countryCodeLV = (ListView) view.findViewById(R.id.countryCodeLV);
		countryCodeAdapter = new CountryCodeAdapter(this,countryCodeDatas);
		countryCodeLV.setAdapter(countryCodeAdapter);
		countryCodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				CountryCodeData countryCodeData=(CountryCodeData)  adapterView.getItemAtPosition(i);

				countryCodeId =countryCodeData.id;
				dialog.dismiss();
			}
		});
		Button cancelBT = (Button) view.findViewById(R.id.cancelBT);
		cancelBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	/**
	 * Without a network the request is skipped and no message is shown. The reply is handled in
	 * the country/index branch of onSyncSuccess.
	 */
	private void getCountryCodeApi() {
		if (isNetworkAvailable()) {
			syncManager.getFromServer("api/country/index",null,this);
			startProgressDialog();
		}
	}

	private void loginValidation(){

	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationUpdateService.stopService(LoginActivity.this);
	}

	/**
	 * Shows only one field error at a time: an empty username is reported first and clears any
	 * password error, and the reverse holds for the password.
	 */
	private void loginApi() {
		if (isNetworkAvailable()) {
			RequestParams params = new RequestParams();

			// Both values are trimmed, so input made only of spaces counts as empty.
			String username = emailTIL.getEditText().getText().toString().trim();
			String password = passwordTIL.getEditText().getText().toString().trim();

			/*Checking for User name is empty*/
			if (username.isEmpty()) {
				String string = getString(R.string.login_email_empty_error_msg);
				emailTIL.setError(string.toUpperCase());
				passwordTIL.setError(null);
			}
			/*Checking for Password is empty*/
			else if (password.isEmpty()) {
				String string = getString(R.string.login_password_empty_error_msg);
				passwordTIL.setError(string.toUpperCase());
				emailTIL.setError(null);
			}
			else {
				/*Creating parameter for Login required API*/
				params.put("UserLoginForm[username]", username);
				params.put("UserLoginForm[password]", password);

				/*Getting device token from prefStore*/
				String token = store.getString("device_token");
				// When no push token is stored, the device id is sent in its place and the user is
				// told push setup is not ready, but the login still goes ahead.
				if (token != null && !token.isEmpty())
					params.put("UserLoginForm[device_token]", token);
				else {
					params.put("UserLoginForm[device_token]", getUniqueDeviceId());
					showToast(getString(R.string.gcm_not_initialised));
				}
				// device_type is sent as a number and app_type as the string "1".
				params.put("UserLoginForm[device_type]", 1);
				params.put("User[app_type]", "1");
				/*Calling login API and setting up response handler*/
				syncManager.sendToServer("api/driver/login", params, this);
				startProgressDialog();
			}

		}
	}


	/**
	 * Runs for every reply, so it branches on controller and action: driver/login and
	 * country/index are handled, and other replies do nothing here.
	 */
	@Override
	public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
		super.onSyncSuccess(controller, action, status, jsonObject);
		if (action.equals("login") && controller.equals("driver")) {
			if (status) {

				try {
					//getting driver details
					JSONObject driverDetailObj = jsonObject.getJSONObject("detail");

					// If "detail" is missing, the JSONException is caught below before anything is
					// saved or any screen opens.
					store.saveString("currentBalnce", driverDetailObj.optString("current_balance"));
					UserProfileData userProfileData = getUserProfileData(driverDetailObj);
					saveUserProfileDataInPrefStore(userProfileData);

					//saving status and auth_code
					syncManager.handleCheck(true);
					// The same auth_code is given to syncManager and also saved in preferences, so
					// both places must be undone on the inactive paths below.
					syncManager.setLoginStatus(jsonObject.getString("auth_code"));

					store.saveString("auth_code",jsonObject.getString("auth_code"));
					store.saveString("driverID",driverDetailObj.getString("id"));
					showToast(getString(R.string.login_successfull));
					Intent intent = new Intent(LoginActivity.this, MainActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
					finishAffinity();
					//inactive drivers with an unfinished registration step go back to registration

					if ((userProfileData.completed_step == 1
							|| userProfileData.completed_step == 2
							|| userProfileData.completed_step == 3
							|| userProfileData.completed_step == 4
							|| userProfileData.completed_step == 5
							|| userProfileData.completed_step == 6) &&
							(userProfileData.state.equalsIgnoreCase("In-active"))){
						// Steps 1 to 6 with state "In-active" roll back the login status and open
						// registration, which is started after MainActivity and so lands on top of
						// it. The driverID and the stored auth_code stay saved on this path.
						syncManager.handleCheck(false);
						syncManager.setLoginStatus(null);
						Intent secondIntent = new Intent(LoginActivity.this, RegisterActivity.class);
						startActivity(secondIntent);
						finish();
					}
					else if(userProfileData.completed_step == 7
							&& (userProfileData.driver_state.equalsIgnoreCase("null"))
							&& (userProfileData.state.equalsIgnoreCase("In-active"))){
						// Step 7 counts as unfinished only when driver_state is the literal text
						// "null" and the state is "In-active"; such drivers are sent to city
						// registration.
						syncManager.handleCheck(false);
						syncManager.setLoginStatus(null);
						Intent secondIntent = new Intent(LoginActivity.this, RegisterCityActivity.class);
						startActivity(secondIntent);
						finish();
					}
					else if(userProfileData.state.equalsIgnoreCase("In-active")){
						// Any other inactive driver is logged out: the profile is cleared and
						// auth_code is stored as null. MainActivity has already been started by
						// this point.
						showToast(getString(R.string.you_are_not_verified));
						saveUserProfileDataInPrefStore(null);
						syncManager.handleCheck(false);
						syncManager.setLoginStatus(null);
						store.saveString("auth_code", null);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				try {
					// On failure the server's "error" text is shown as is; without that key the
					// exception is only printed.
					showToast(jsonObject.getString("error"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else if(controller.equals("country") && action.equals("index")){
			if(status){
				// The list is cleared before each refill, so repeated loads do not duplicate
				// entries. A parse error stops the loop and keeps the rows read before it.
				countryCodeDatas.clear();
				try {
					JSONArray jsonArray=jsonObject.getJSONArray("list");
					for(int i=0;i<jsonArray.length();i++){
						JSONObject object=jsonArray.getJSONObject(i);
						CountryCodeData countryCodeData=new CountryCodeData(Parcel.obtain());
						countryCodeData.id=object.getInt("id");
						countryCodeData.code=object.getString("code");
						countryCodeData.name=object.getString("name");
						countryCodeDatas.add(countryCodeData);
					}
				} catch (JSONException e) {
				}

			}else{
				countryCodeDatas.clear();
			}
		}


	}

	private void keyBoardListenerMethod(){
		activityRootView = findViewById(R.id.activity_root);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Treats the screen as having the keyboard open when the window's root is
						// more than 200 dp taller than this layout. For example, 1920 px against
						// 1100 px gives 820, which is above 600 on a screen where 200 dp is 600
						// px, so the button is hidden.
						int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
						if (heightDiff > dpToPx(LoginActivity.this, 200)) {
							if(!isKeyboardOpen){
								signInBT.setVisibility(View.GONE);
								isKeyboardOpen=true;
							}
						}
						else{
							if(isKeyboardOpen){
								signInBT.setVisibility(View.VISIBLE);
								isKeyboardOpen=false;
							}

						}
					}
				});
	}

}
