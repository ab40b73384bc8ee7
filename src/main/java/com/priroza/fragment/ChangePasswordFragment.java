/*
 * Changes the signed-in user's password. The continue button runs local checks in a fixed order,
 * and only when they all pass is the password pair posted to the change-password endpoint. The
 * reply comes back through onSyncSuccess, which shows a message and moves to the profile screen on
 * success.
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

public class ChangePasswordFragment extends BaseFragment {

    private View view;
    /**
     * The declared type is ImageView, but the lookup casts the view to ImageButton, so the layout
     * must hold an ImageButton with this id.
     */
    private ImageView backIB;
    private EditText passwordET;
    private EditText confirmPasswordET;
    private Button continueBT;

    public ChangePasswordFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_change_password, container, false);
        init();
        return view;
    }

    private void init() {
        backIB = (ImageButton)view.findViewById(R.id.backIB);
        passwordET = (EditText)view.findViewById(R.id.passwordET);
        confirmPasswordET = (EditText)view.findViewById(R.id.confirmPasswordET);
        continueBT = (Button)view.findViewById(R.id.continueBT);

        baseActivity.normalHintBoldText(passwordET);
        baseActivity.normalHintBoldText(confirmPasswordET);
        backIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseActivity.hideKeyBoard(passwordET);
                baseActivity.hideKeyBoard(confirmPasswordET);
                // Pops the back stack directly instead of going through the activity's back
                // handling.
                baseActivity.getSupportFragmentManager().popBackStack();
            }
        });

        continueBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validation();
            }
        });

    }

    private void validation(){
        // The emptiness checks use trimmed text, but the length and equality checks use the raw
        // text, so surrounding spaces count toward the 6-character minimum, e.g. "abc12" (5) is
        // refused.
        if(passwordET.getText().toString().trim().isEmpty())
            baseActivity.showToast(baseActivity.getString(R.string.please_enter_password));
        else if(confirmPasswordET.getText().toString().trim().isEmpty())
            baseActivity.showToast(baseActivity.getString(R.string.please_enter_confirm_password));
        else if(passwordET.getText().toString().length()<6)
            baseActivity.showToast(getString(R.string.password_length_should_be_greater_than_or_equal_to_6));
        else if(!passwordET.getText().toString().equals(confirmPasswordET.getText().toString()))
            baseActivity.showToast(baseActivity.getString(R.string.password_and_confirm_password_does_not_match));
        else
            changePasswordApi();
    }

    private void changePasswordApi(){
        if(baseActivity.isNetworkAvailable()){
            RequestParams params = new RequestParams();
            // Both fields are sent as typed, untrimmed, even though they were already compared
            // locally.
            params.put("User[newPassword]",passwordET.getText().toString());
            params.put("User[confirm_password]",confirmPasswordET.getText().toString());
            baseActivity.syncManager.sendToServer("api/user/change-password",params,this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        if(controller.equalsIgnoreCase("user") && action.equalsIgnoreCase("change-password")){
            if(status){
                try {
                    // Shows the server's message when one is present, otherwise a local success
                    // string; navigation to the profile happens in both cases.
                    if(jsonObject.has("message")){
                        baseActivity.showToast(jsonObject.getString("message"));
                    }
                    else
                        baseActivity.showToast(baseActivity.getString(R.string.password_changed_successfully));
                    ((MainActivity)baseActivity).goToProfileFragment();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                // A failed response with no "error" key shows nothing, so the user only sees the
                // progress dialog end.
                if(jsonObject.has("error"))
                    baseActivity.showToast(jsonObject.optString("error"));
            }
        }
    }
}
