/*
 * Lets a driver switch a card-machine option on or off, starting from
 * driverData.card_machine_state in the stored profile. Confirm posts the chosen value to
 * api/driver/machine-response. On success the returned driver detail replaces driverData in the
 * stored profile and the screen pops off the back stack; on failure the server's error text is
 * shown as a toast.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.priroza.R;
import com.priroza.data.UserProfileData;
import com.priroza.utils.CustomTextView;
import com.draroro.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePaymentMethodFragment extends BaseFragment {
    private View view;
    private ImageView backIV;
    private ImageView unSelectIV;
    private ImageView selectedIV;
    private Button confirmBT;
    /**
     * Holds "0" (off) or "1" (on); initUI sets it from the stored profile before any tap can
     * change it.
     */
    private String cardMachineState = "";
    private CustomTextView visaOptionCTV;

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated anew on every onCreateView, so the shown state is re-read from the store each
        // time the screen is built.
        view = inflater.inflate(R.layout.fragment_profile_payment_method, container, false);
        initUI();
        return view;
    }

    private void initUI() {
        backIV = (ImageView) view.findViewById(R.id.backIV);
        unSelectIV = (ImageView) view.findViewById(R.id.unSelectIV);
        selectedIV = (ImageView) view.findViewById(R.id.selectedIV);
        visaOptionCTV = (CustomTextView) view.findViewById(R.id.visaOptionCTV);
        confirmBT = (Button) view.findViewById(R.id.confirmBT);
        backIV.setOnClickListener(this);
        selectedIV.setOnClickListener(this);
        unSelectIV.setOnClickListener(this);
        confirmBT.setOnClickListener(this);
        // Requires a stored profile whose driverData is set, since both are dereferenced without a
        // check.
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        String storedState = userProfileData.driverData.card_machine_state;
        // "0" shows the option as off. Any other value, null or empty, shows it as on, and confirm
        // sends what is shown until one of the two icons is tapped.
        cardMachineState = "0".equalsIgnoreCase(storedState) ? "0" : "1";
        // Null and empty take the else branch, which looks the same as any value other than "0".
        if (storedState != null && !storedState.isEmpty()) {
            if (storedState.equalsIgnoreCase("0")) {
                unSelectIV.setVisibility(View.VISIBLE);
                selectedIV.setVisibility(View.GONE);
                visaOptionCTV.setTextColor(getResources().getColor(R.color.lavender));
            } else {
                unSelectIV.setVisibility(View.GONE);
                selectedIV.setVisibility(View.VISIBLE);
                visaOptionCTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        } else {
            unSelectIV.setVisibility(View.GONE);
            selectedIV.setVisibility(View.VISIBLE);
            visaOptionCTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backIV:
                baseActivity.onBackPressed();
                break;
            // cardMachineState starts from the stored state and changes on these two taps.
            case R.id.selectedIV:
                unSelectIV.setVisibility(View.VISIBLE);
                selectedIV.setVisibility(View.GONE);
                visaOptionCTV.setTextColor(getResources().getColor(R.color.lavender));
                cardMachineState = "0";
                break;
            case R.id.confirmBT:
                setPayment();
                break;
            case R.id.unSelectIV:
                unSelectIV.setVisibility(View.GONE);
                selectedIV.setVisibility(View.VISIBLE);
                visaOptionCTV.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                cardMachineState = "1";
                break;
        }
    }

    private void setPayment() {
        RequestParams params = new RequestParams();
        // cardMachineState goes to the server as Driver[card_machine_state].
        params.put("Driver[card_machine_state]", cardMachineState);
        // The reply is routed to onSyncSuccess with controller "driver" and action
        // "machine-response".
        baseActivity.syncManager. sendToServer("api/driver/machine-response", params, this);
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        // Controller and action are compared ignoring case.
        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("machine-response")) {
            if (status) {
                try {
                    if (jsonObject.has("detail")) {
                        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
                        // Only driverData is replaced; the other fields of the stored profile are
                        // saved back unchanged.
                        userProfileData.driverData = baseActivity.getDriverData(jsonObject.optJSONObject("detail"));
                        baseActivity.saveUserProfileDataInPrefStore(userProfileData);
                    }
                    // Pops back even when the reply has no "detail", so the previous screen
                    // returns whenever status is true.
                    baseActivity.getSupportFragmentManager().popBackStack();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // If the failed reply has no "error" string, getString throws, the exception
                    // is caught and no toast appears.
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
