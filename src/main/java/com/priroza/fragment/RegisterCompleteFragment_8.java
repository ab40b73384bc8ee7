/*
 * Shows the last registration screen, whose continue button opens LoginSignUpActivity and ends the
 * registration activities with finishAffinity, so back does not lead into registration.
 */
package com.priroza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.priroza.R;
import com.priroza.activity.LoginSignUpActivity;
import com.priroza.activity.RegisterActivity;

public class RegisterCompleteFragment_8 extends BaseFragment {

    private View view;
    private Button continueBT;
    private String driver_contact_no;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_complete_8, container, false);
        continueBT = (Button) view.findViewById(R.id.continueBT);
        ((RegisterActivity) getActivity()).setFragmentInstance();

        continueBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToNext();
            }
        });
        return view;
    }

    private void moveToNext() {
        Intent intent = new Intent(baseActivity, LoginSignUpActivity.class);
        startActivity(intent);
        // Finishes this activity and those below it in the task with the same affinity, once the
        // login activity has been started.
        baseActivity.finishAffinity();
    }
}
