package com.priroza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.ForgotPasswordActivity;
import com.priroza.utils.AsteriskPasswordTransformationMethod;
import com.priroza.utils.Const;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import org.json.JSONObject;

/*
* This is a Verify Password class that allows the user to enter
* the current password
* */

public class VerifyPasswordFragment extends BaseFragment {

    private View view;
    private ImageView backIB;
    private EditText passwordET;
    private Button continueBT;
    private CustomTextView forgotPasswordTV;
    private Bundle bundle;
    private View activityRootView;
    private boolean isKeyboardOpen = false; // to keep check wheather keyboard is open or not.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bundle = getArguments();/* To receive data from object in other activity */
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_verify_password, container, false);

            backIB = (ImageView) view.findViewById(R.id.backIB);
            passwordET = (EditText) view.findViewById(R.id.passwordET);
            forgotPasswordTV = (CustomTextView) view.findViewById(R.id.forgotPasswordTV);
            continueBT = (Button) view.findViewById(R.id.continueBT);

            baseActivity.normalHintBoldText(passwordET); // to applied HintText style
            passwordET.setTransformationMethod(new AsteriskPasswordTransformationMethod()); // to applied AsteriskPasswordTransformationMethod on EditText
            // to detect keypad open or close
            keyBoardListenerMethod();
        }
        /* To perform Back click functionality */
        backIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* To hide softKeyboard if it is open */
                baseActivity.hideKeyBoard(passwordET);
                baseActivity.getSupportFragmentManager().popBackStack();
            }
        });
        /* To perform ForgotPassword TextView click functionality */
        forgotPasswordTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(baseActivity, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });
        /* To perform Continue button Click functionality */
        continueBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validation(); // to check validation of EditText
            }
        });
        return view;
    }

    /* To check validation of current password*/
    private void validation() {
        if (passwordET.getText().toString().trim().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.please_enter_current_password));
        } else {
            verifyPasswordApi();
        }
    }

    /* To verify current password*/
    private void verifyPasswordApi() {
        if (baseActivity.isNetworkAvailable()) {
            String action = "api/user/verify-password";
            RequestParams params = new RequestParams();
            params.put("User[current_password]", passwordET.getText().toString());
            syncManager.sendToServer(action, params, this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        baseActivity.stopProgressDialog();
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject response) {
        super.onSyncSuccess(controller, action, status, response);

        if (controller.equalsIgnoreCase("user") && action.equalsIgnoreCase("verify-password")) {
            if (status) {
                if (bundle != null && bundle.containsKey(Const.PROFILE_EDIT)) {
                    if (bundle.getInt(Const.PROFILE_EDIT) == Const.PROFILE_EDIT_CONTACT_NUMBER) {
                        gotoFragment(new ChangeNumberFragment(), null); // to replace ChangeNumber fragment class thorughout ChangeNumberFragment fragment
                    } else if (bundle.getInt(Const.PROFILE_EDIT) == Const.PROFILE_EDIT_EMAIL) {
                        gotoFragment(new ChangeEmailFragment(), null); // to replace ChangeEmail fragment class thorughout ChangeEmailFragment fragment
                    } else if (bundle.getInt(Const.PROFILE_EDIT) == Const.PROFILE_EDIT_PASSWORD) {
                        gotoFragment(new ChangePasswordFragment(), null); // to replace ChangePassword fragment class thorughout ChangePasswordFragment fragment
                    }
                }
            } else {
                if (response.has("error")) {
                    baseActivity.showToast(response.optString("error"));
                } else {
                    baseActivity.showToast(baseActivity.getString(R.string.wrong_current_password));
                }
            }
        }
    }

    private void gotoFragment(Fragment fr, Bundle bundle) {
        if (bundle != null) {
            fr.setArguments(bundle); // bundle is not null than it will send to received in fragment
        }
        baseActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fr)
                .commitAllowingStateLoss();
    }

    /* To track when keypad open to hide continue button */
    private void keyBoardListenerMethod() {
        activityRootView = view.findViewById(R.id.activity_root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > BaseActivity.dpToPx(baseActivity, 200)) { // if more than 200 dp, its probably a keyboard...
                    if (!isKeyboardOpen) {
                        continueBT.setVisibility(View.GONE); // to hide continue button
                        isKeyboardOpen = true;
                    }

                } else {
                    if (isKeyboardOpen) {
                        continueBT.setVisibility(View.VISIBLE); // to show continue button
                        isKeyboardOpen = false;
                    }

                }
            }
        });
    }
}
