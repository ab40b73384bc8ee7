/*
 * Second registration step: the user picks one of two country radio buttons, and continue passes
 * the previous step's arguments to RegisterNumberFragment_2_2 with an isBrasil flag added. A
 * global layout listener hides the button row while the soft keyboard seems open and shows it
 * again when the keyboard closes. onDestroyView removes that listener.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.RegisterActivity;

public class RegisterNumberFragment_2_1 extends BaseFragment {

    private View view;
    private RadioButton brasilRB, otherCountriesRB;
    /**
     * The keyboard listener hides this whole row, not only continueBT.
     */
    private LinearLayout buttonLL;
    private View activityRootView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Lets the listener change the row's visibility only when the keyboard state flips.
     */
    private boolean isKeyboardOpen = false;
    private Button continueBT;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_number_2_1, container, false);
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        initUI();
        keyBoardListenerMethod();
        ((RegisterActivity) getActivity()).setFragmentInstance();

        return view;
    }

    private void initUI() {
        brasilRB = (RadioButton) view.findViewById(R.id.brasilRB);
        otherCountriesRB = (RadioButton) view.findViewById(R.id.otherCountriesRB);
        buttonLL = (LinearLayout) view.findViewById(R.id.buttonLL);
        continueBT = (Button) view.findViewById(R.id.continueBT);
        // The listener is a field initialised when the fragment object is created, so it already
        // exists when initUI attaches it.
        continueBT.setOnClickListener(sendDataToNextFragment);
    }

    /**
     * Reuses the arguments bundle from RegisterNameFragment_1 instead of making a new one, so
     * name, email, password, stateName, cityName and filePath reach the next step together with
     * isBrasil. isBrasil is true only when brasilRB is checked; with neither button checked it is
     * false.
     */
    private View.OnClickListener sendDataToNextFragment = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Fragment fragment = new RegisterNumberFragment_2_2();
            Bundle bundle = getArguments();
            if (brasilRB.isChecked()) {
                bundle.putBoolean("isBrasil", true);
            } else {
                bundle.putBoolean("isBrasil", false);
            }
            fragment.setArguments(bundle);
            baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.register_container,
                    fragment).addToBackStack(null).commitAllowingStateLoss();
        }
    };

    private void keyBoardListenerMethod() {
        activityRootView = view.findViewById(R.id.activity_root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Same 200 dp test as the name step: a height difference above the threshold
                // counts as the keyboard being open.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > BaseActivity.dpToPx(baseActivity, 200.0F)) { // if more than 200 dp, it's probably a keyboard...
                    if (!isKeyboardOpen) {
                        buttonLL.setVisibility(View.GONE);
                        isKeyboardOpen = true;
                    }
                } else if (isKeyboardOpen) {
                    buttonLL.setVisibility(View.VISIBLE);
                    isKeyboardOpen = false;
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
