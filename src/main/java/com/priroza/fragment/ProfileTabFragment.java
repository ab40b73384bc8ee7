/*
 * Shows the stored profile's phone number, email and address, and turns each row into a link to an
 * edit screen opened in the activity's frame_container with a back-stack entry. Number, email and
 * password edits go first to VerifyPasswordFragment, with a PROFILE_EDIT argument naming the
 * field. The country list from api/country/index is searched for the profile's country_id, and the
 * matching code is put in front of the phone number. onResume reloads the fields from the store,
 * so values changed while another screen was on top appear on return.
 */
package com.priroza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.data.UserProfileData;
import com.priroza.utils.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTabFragment extends BaseFragment {
    private View view;
    private TextView emailTV;
    private TextView addressTV;
    private TextView changePasswordTV;
    private EditText numberTV;
    /**
     * Country id copied from the stored profile and compared with each "id" in the country list.
     */
    private String userCountryId;
    UserProfileData userProfileData;
    /**
     * Id of the list entry being checked; it only matters inside the loop.
     */
    private String countryId;
    /**
     * The matched dial code. It is kept across replies, so a later reply with no match still shows
     * the earlier code.
     */
    private String countryCode;
    private TextView carOptionsTV;
    private TextView paymentMethodTV;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_tab, container, false);
        initUI();
        return view;
    }

    private void getCountryCode() {
        // The request is sent with no parameters; the reply is handled in onSyncSuccess.
        baseActivity.syncManager.getFromServer("api/country/index", null, this);
    }

    private void initUI() {
        numberTV = (EditText) view.findViewById(R.id.numberTV);
        emailTV = (TextView) view.findViewById(R.id.emailTV);
        changePasswordTV = (TextView) view.findViewById(R.id.changePasswordTV);
        addressTV = (TextView) view.findViewById(R.id.addressTV);
        carOptionsTV = (TextView) view.findViewById(R.id.carOptionsTV);
        paymentMethodTV = (TextView) view.findViewById(R.id.paymentMethodTV);
        numberTV.setOnClickListener(this);
        emailTV.setOnClickListener(this);
        changePasswordTV.setOnClickListener(this);
        addressTV.setOnClickListener(this);
        carOptionsTV.setOnClickListener(this);
        paymentMethodTV.setOnClickListener(this);
        baseActivity.normalHintBoldText(numberTV);
        // The country request is sent during view creation, and its reply uses userProfileData,
        // which setProfileTabData loads in onResume.
        getCountryCode();
    }

    @Override
    public void onResume() {
        super.onResume();
        setProfileTabData();
    }

    private void setProfileTabData() {
        userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        if (userProfileData != null) {
            // The number is first shown bare; the country reply rewrites it with the code in
            // front.
            numberTV.setText(userProfileData.contact_no);
            emailTV.setText(userProfileData.email);
            addressTV.setText(userProfileData.address);
            userCountryId = userProfileData.country_id;
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.addressTV:
                gotoFragment(new ChangeAddressFragment(), null);
                break;

            case R.id.numberTV:
                Bundle profileNumberBundle = new Bundle();
                // The PROFILE_EDIT value tells VerifyPasswordFragment which field will be edited
                // after the password is checked.
                profileNumberBundle.putInt(Const.PROFILE_EDIT, Const.PROFILE_EDIT_CONTACT_NUMBER);
                gotoVerifyPasswordFragment(new VerifyPasswordFragment(), profileNumberBundle);
                break;

            case R.id.changePasswordTV:
                Bundle profileChangePasswordBundle = new Bundle();
                profileChangePasswordBundle.putInt(Const.PROFILE_EDIT, Const.PROFILE_EDIT_PASSWORD);
                gotoVerifyPasswordFragment(new VerifyPasswordFragment(), profileChangePasswordBundle);
                break;

            case R.id.emailTV:
                Bundle profileEmailBundle = new Bundle();
                profileEmailBundle.putInt(Const.PROFILE_EDIT, Const.PROFILE_EDIT_EMAIL);
                gotoVerifyPasswordFragment(new VerifyPasswordFragment(), profileEmailBundle);
                break;

            case R.id.carOptionsTV:
                gotoFragment(new ChangeTaxiOptionsFragment(), null);
                break;

            case R.id.paymentMethodTV:
                gotoFragment(new ProfilePaymentMethodFragment(), null);
                break;


        }
    }

    /**
     * Does the same as gotoFragment: replaces the activity's frame_container and adds a back-stack
     * entry, so Back returns to the profile screen.
     */
    private void gotoVerifyPasswordFragment(Fragment fragment, Bundle bundle) {
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container,
                fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    private void gotoFragment(Fragment fragment, Bundle bundle) {
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container,
                fragment).addToBackStack(null).commitAllowingStateLoss();

    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        // Only a successful country/index reply is used; a JSONException is swallowed and leaves
        // the number as it was.
        if (controller.equals("country") && action.equals("index")) {
            if (status) {
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    // Scans the whole list; the last matching id wins. If none matches,
                    // countryCode keeps its previous value; if there is none, the number is shown
                    // alone.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        countryId = object.getString("id");
                        if (countryId.equals(userCountryId)) {
                            countryCode = object.getString("code");
                        }
                    }
                    numberTV.setText((countryCode == null ? "" : countryCode + " ") + userProfileData.contact_no);
                } catch (JSONException e) {
                }
            }
        }
    }
}
