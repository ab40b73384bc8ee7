/*
 * Lets the user add one emergency phone number to their profile by filling the first empty one of
 * three contact slots. On every resume it fetches the country list from the server, and picking a
 * row in the country dialog sets the shown code and countryCodeId. The add button runs
 * numberValidation, then addContactApi posts the area code plus the unmasked number under the
 * first empty slot. Replies for the country list, the profile update and the invite all come back
 * through onSyncSuccess, which tells them apart by controller and action. A failed update opens an
 * error dialog that can send an invite to the same number.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.adapter.CountryCodeAdapter;
import com.priroza.data.CountryCodeData;
import com.priroza.data.UserProfileData;
import com.priroza.utils.Mask;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddContactSafetyFragment extends BaseFragment {

    private View view;
    private ImageView backIV;
    private TextView countryCodeTV;
    private EditText areaCodeET;
    private EditText phoneNoET;
    private Button addConatctBT;
    /**
     * Country rows from the last country/index reply. The list is cleared and refilled on each
     * reply, and the adapter reads it each time the picker opens, so the picker is empty until the
     * first reply arrives.
     */
    private ArrayList<CountryCodeData> countryCodeDatas = new ArrayList<>();
    private AlertDialog countryCodeDialog;
    /**
     * Server id of the chosen country, sent as User[country]. It stays 0 until a row is picked in
     * the country dialog.
     */
    private int countryCodeId;
    /**
     * Formatting for the phone field. Its text may contain separators, so the values sent to the
     * server are built with spaces removed, and in addContactApi also '-' and '_'.
     */
    private TextWatcher phoneMask;
    /**
     * Cached profile whose three contact fields decide which slot the next number goes into. It is
     * reloaded after each successful update.
     */
    private UserProfileData userProfileData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_add_safety_contact, container, false);

        init();

        // addContactApi reads this object's contact fields, so it must be loaded before the add
        // button can be used.
        userProfileData = baseActivity.getUserProfileDataFromPrefStore();

        return view;
    }

    private void init() {
        backIV = (ImageView) view.findViewById(R.id.backIV);
        countryCodeTV = (TextView) view.findViewById(R.id.countryCodeTV);
        areaCodeET = (EditText) view.findViewById(R.id.areaCodeET);
        phoneNoET = (EditText) view.findViewById(R.id.phoneNoET);
        addConatctBT = (Button) view.findViewById(R.id.addConatctBT);

        countryCodeTV.setOnClickListener(this);
        backIV.setOnClickListener(this);
        addConatctBT.setOnClickListener(this);
        phoneMask = Mask.insert("# #### ########", phoneNoET);
        phoneNoET.addTextChangedListener(phoneMask);

        baseActivity.normalHintBoldTextView(countryCodeTV);
        baseActivity.normalHintBoldText(areaCodeET);
        baseActivity.normalHintBoldText(phoneNoET);


        // Moves focus to the phone field once the area code is complete. That is two characters
        // when the shown country code is '+55' and three otherwise, the same lengths
        // numberValidation accepts.
        areaCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code label is read on every change, so choosing another country after typing
                // changes which length triggers the jump. The jump fires only when the text
                // reaches the exact length, not when it grows past it.
                if (countryCodeTV.getText().toString().trim().equals("+55")) {
                    if (areaCodeET.getText().toString().length() == 2) {
                        phoneNoET.requestFocus();
                    }
                } else {
                    if (areaCodeET.getText().toString().length() == 3) {
                        phoneNoET.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backIV:
                // Both fields are passed because either one may hold the focus and keyboard.
                baseActivity.hideKeyBoard(areaCodeET);
                baseActivity.hideKeyBoard(phoneNoET);
                baseActivity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.countryCodeTV:
                baseActivity.hideKeyBoard(areaCodeET);
                baseActivity.hideKeyBoard(phoneNoET);
                showCountryCode();
                break;
            case R.id.addConatctBT:
                // The request is sent only when numberValidation returns true; numberValidation
                // shows its own toast on failure.
                if (numberValidation())
                    addContactApi();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the country list is reloaded each time the screen comes back to
        // the foreground.
        getCountryCodeApi();
    }

    private void getCountryCodeApi() {
        // With no network nothing is requested and no message is shown, and countryCodeDatas keeps
        // its previous rows.
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.getFromServer("api/country/index", null, this);
            baseActivity.startProgressDialog();
        }
    }

    /**
     * Returns true only when a country code is shown, the phone field holds at least 8 characters
     * (separators included), and the area code has the exact length for that code: 2 for '+55', 3
     * for any other. Checks run in that order and only the first failure is toasted. For example,
     * code '+1' with area '11' and a full phone number fails with the three-digit message.
     */
    private boolean numberValidation() {
        boolean isValid = false;

        if (countryCodeTV.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.please_select_country_code));
        } else if (phoneNoET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_mobile_number));
        } else if (phoneNoET.getText().length() < 8) {
            baseActivity.showToast(baseActivity.getString(R.string.check_your_phone_number));
        } else {
            //Not Empty and correct number
            if (countryCodeTV.getText().toString().trim().equals("+55")) {
                if (areaCodeET.length() == 2)
                    isValid = true;
                else {
                    isValid = false;
                    baseActivity.showToast(getString(R.string.please_enter_only_digit));
                }
            } else {
                if (areaCodeET.length() == 3)
                    isValid = true;
                else {
                    isValid = false;
                    baseActivity.showToast(getString(R.string.please_enter_only3_digit));
                }
            }
        }


        return isValid;
    }


    /**
     * Builds a new dialog on each call from the current countryCodeDatas. Choosing a row stores
     * its id and trimmed code and closes the dialog; Cancel closes it and changes nothing.
     */
    private void showCountryCode() {
        // The field is replaced on each call, and the listeners below dismiss the dialog that the
        // field holds when they run.
        countryCodeDialog = new AlertDialog.Builder(baseActivity).create();
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.dialog_select_country, null);
        countryCodeDialog.setView(alertLayout);
        ListView countryCodeLV = (ListView) alertLayout.findViewById(R.id.countryCodeLV);

        CountryCodeAdapter countryCodeAdapter = new CountryCodeAdapter(baseActivity, countryCodeDatas);
        countryCodeLV.setAdapter(countryCodeAdapter);

        countryCodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CountryCodeData countryCodeData = (CountryCodeData) parent.getItemAtPosition(position);
                countryCodeId = countryCodeData.id;
                countryCodeTV.setText(countryCodeData.code.trim());
                countryCodeDialog.dismiss();
            }
        });


        Button cancelBT = (Button) alertLayout.findViewById(R.id.cancelBT);
        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countryCodeDialog.dismiss();
            }
        });


        countryCodeDialog.show();

    }


    /**
     * Fills the first empty slot among first, second and third emergency contact, as shown by the
     * cached profile. It sends the area code plus the phone text with '-', '_' and spaces removed,
     * together with the chosen country id. For example, area '11' and phone '9 1234 5678' send
     * '11912345678'. When all three slots are filled, only a toast is shown and nothing is sent.
     */
    private void addContactApi() {

        if (baseActivity.isNetworkAvailable()) {
            RequestParams requestParams = new RequestParams();
            // Slots are tried in a fixed order, so a number always lands in the lowest empty slot.
            if (userProfileData.first_emergency_contact.isEmpty()) {
                requestParams.put("User[first_emergency_contact]", areaCodeET.getText().toString() + phoneNoET.getText().toString().replace("-", "").replace("_", "").replace(" ", ""));
                requestParams.put("User[country]",countryCodeId);
            } else if (userProfileData.second_emergency_contact.isEmpty()) {
                requestParams.put("User[second_emergency_contact]", areaCodeET.getText().toString() + phoneNoET.getText().toString().replace("-", "").replace("_", "").replace(" ", ""));
                requestParams.put("User[country]",countryCodeId);
            } else if (userProfileData.third_emergency_contact.isEmpty()) {
                requestParams.put("User[third_emergency_contact]", areaCodeET.getText().toString() + phoneNoET.getText().toString().replace("-", "").replace("_", "").replace(" ", ""));
                requestParams.put("User[country]",countryCodeId);
            } else {
                baseActivity.showToast(baseActivity.getString(R.string.maximum_three_contacts_can_be_added));
                return;
            }
            baseActivity.syncManager.sendToServer("api/user/update", requestParams, this);
            baseActivity.startProgressDialog();
        }
    }


    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);


        // Each branch handles one of the three requests this screen sends: user/update,
        // country/index and user/invite.
        if (controller.equals("user") && action.equals("update")) {
            if (status) {
                try {
                    JSONObject userDetailObj = jsonObject.getJSONObject("detail");
                    // The returned profile is saved and then reread, so userProfileData shows the
                    // slot just filled and the next add picks the next empty slot.
                    baseActivity.saveUserProfileDataInPrefStore(baseActivity.getUserProfileData(userDetailObj));
                    userProfileData = baseActivity.getUserProfileDataFromPrefStore();

                    String firstContact = userDetailObj.getString("first_emergency_contact");
                    String secondContact = userDetailObj.getString("second_emergency_contact");
                    String thirdContact = userDetailObj.getString("third_emergency_contact");


                    // If any slot is still empty, the success dialog offers to add another number.
                    // With all three filled, the screen closes at once.
                    if (firstContact.equals("") || secondContact.equals("") || thirdContact.equals(""))
                        showDialogSuccesMessage();
                    else
                        baseActivity.getSupportFragmentManager().popBackStack();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A failed update opens the error dialog, whose invite button sends an invite to
                // the number just entered.
                showDialogErrorMessage();
            }
        } else if (controller.equals("country") && action.equals("index")) {
            if (status) {
                // Cleared before parsing so a reply replaces the list rather than extending it. If
                // parsing throws partway, the rows parsed so far are kept.
                countryCodeDatas.clear();
                try {
                    JSONArray jsonArray = jsonObject.getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        // The object is built from a freshly obtained, empty Parcel, and the
                        // parcel is recycled right after the constructor. The three fields used
                        // here are then set from the JSON object.
                        Parcel parcel = Parcel.obtain();
                        CountryCodeData countryCodeData = new CountryCodeData(parcel);
                        parcel.recycle();
                        countryCodeData.id = object.getInt("id");
                        countryCodeData.code = object.getString("code");
                        countryCodeData.name = object.getString("name");
                        countryCodeDatas.add(countryCodeData);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A failed reply leaves the picker with no rows.
                countryCodeDatas.clear();
            }

        } else if (controller.equals("user") && action.equals("invite")) {
            if (status) {
                baseActivity.showToast(baseActivity.getString(R.string.invitation_send_successfully));
            } else {
                try {
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Success dialog shown full width and centred. 'Add more' clears both number fields and stays
     * on this screen; 'OK' closes the screen.
     */
    private void showDialogSuccesMessage() {
        dialog = new Dialog(baseActivity);
        // requestWindowFeature has to be called before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.dialog_contact_added_success_message, null);
        dialog.setContentView(alertLayout);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        // Copying the window's current attributes keeps its other settings while width, height and
        // gravity are overridden.
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(wmlp);

        Button addMoreBT = (Button) alertLayout.findViewById(R.id.addMoreBT);
        Button okBT = (Button) alertLayout.findViewById(R.id.okBT);

        addMoreBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Only the numbers are cleared; the chosen country code and countryCodeId stay for
                // the next entry.
                areaCodeET.setText("");
                phoneNoET.setText("");
            }
        });

        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                baseActivity.getSupportFragmentManager().popBackStack();
            }
        });

        dialog.show();


    }


    /**
     * Error dialog laid out the same way as the success dialog. Invite sends an invite to the
     * entered number, and Cancel closes the screen.
     */
    private void showDialogErrorMessage() {
        dialog = new Dialog(baseActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertLayout = inflater.inflate(R.layout.dialog_add_contact_error_message, null);
        dialog.setContentView(alertLayout);

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.copyFrom(dialog.getWindow().getAttributes());
        wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wmlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        wmlp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(wmlp);

        Button inviteBT = (Button) alertLayout.findViewById(R.id.inviteBT);
        Button cancelBT = (Button) alertLayout.findViewById(R.id.cancelBT);

        inviteBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                inviteUser();
            }
        });

        cancelBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                baseActivity.getSupportFragmentManager().popBackStack();
            }
        });

        dialog.show();


    }

    /**
     * Sends an invite text to the entered number. The country code goes without its '+' (for
     * example '+1' is sent as '1'), and the number is the trimmed area code plus the trimmed phone
     * text with spaces removed. The reply is handled in the user/invite branch of onSyncSuccess.
     */
    private void inviteUser() {

        String content = baseActivity.getString(R.string.now_im_on_miss_taxi_link);
        RequestParams requestParams = new RequestParams();
        requestParams.put("Invite[content]", content);
        requestParams.put("Invite[country_code]", countryCodeTV.getText().toString().trim().replace("+", ""));
        requestParams.put("Invite[number]", areaCodeET.getText().toString().trim() + phoneNoET.getText().toString().trim().replace(" ", ""));


        baseActivity.syncManager.sendToServer("api/user/invite", requestParams, this);
    }


}
