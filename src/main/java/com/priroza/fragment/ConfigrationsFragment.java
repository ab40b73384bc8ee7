/*
 * Lets the user pick the app language and the map app, and manage up to three emergency contacts.
 * On creation the views are bound, the map and language checkboxes are set from the stored
 * "MapSetting" value and the default locale, and a profile request is sent. That reply, like the
 * reply to a contact removal, is saved to the preference store and drawn by setContact. Choosing a
 * language changes the resource locale, stores it and sends it to the server, and only a
 * successful reply relaunches MainActivity. Choosing a map app stores it and relaunches
 * MainActivity at once; both relaunches store "showDialog" as "false" and finish the current
 * activity.
 */
package com.priroza.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.data.UserProfileData;
import com.draroro.http.RequestParams;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every click listener is this fragment, so onClick routes by view id, and every server reply
 * comes back through onSyncSuccess keyed by controller and action.
 */
public class ConfigrationsFragment extends BaseFragment {

    private View view;
    private ImageView backIV, removeIV, remove2IV, remove3IV;
    private RelativeLayout englishRL, portuguesRL, addContactToLLRL, contact1RL, contact2RL, contact3RL, googleMapRL, wazeRL;
    private TextView contactTV, contact2TV, contact3TV;
    /**
     * Display name of the default locale's language, read once in initUI; only the text "English",
     * in any case, marks English as current.
     */
    private String currentLanguage;
    private CheckBox englishCB, portuguesCB, googleMapCB, wazeCB;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view returned by the super call is ignored; this fragment inflates its own layout
        // below.
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.fragment_configrations, container, false);

        // initUI must run before getProfileApi, because the profile reply calls setContact, which
        // writes to the contact views bound there.
        initUI(view);
        
        getProfileApi();
        return view;
    }
    /**
     * Asks the server for the user's profile so the contact rows follow the server copy; without a
     * network nothing is sent, no dialog shows and the rows keep their layout state.
     */
    private void getProfileApi() {
        if (baseActivity.isNetworkAvailable()) {
            baseActivity.syncManager.getFromServer("api/user/profile", null, this);
            baseActivity.startProgressDialog();
        }
    }

    private void initUI(final View view) {
        backIV = (ImageView) view.findViewById(R.id.backIV);
        englishRL = (RelativeLayout) view.findViewById(R.id.englishRL);
        portuguesRL = (RelativeLayout) view.findViewById(R.id.portuguesRL);
        englishCB = (CheckBox) view.findViewById(R.id.englishCB);
        portuguesCB = (CheckBox) view.findViewById(R.id.portuguesCB);
        addContactToLLRL = (RelativeLayout) view.findViewById(R.id.addContactToLLRL);
        contact1RL = (RelativeLayout) view.findViewById(R.id.contact1RL);
        contact2RL = (RelativeLayout) view.findViewById(R.id.contact2RL);
        contact3RL = (RelativeLayout) view.findViewById(R.id.contact3RL);
        contactTV = (TextView) view.findViewById(R.id.contactTV);
        contact2TV = (TextView) view.findViewById(R.id.contact2TV);
        contact3TV = (TextView) view.findViewById(R.id.contact3TV);
        removeIV = (ImageView) view.findViewById(R.id.removeIV);
        remove2IV = (ImageView) view.findViewById(R.id.remove2IV);
        remove3IV = (ImageView) view.findViewById(R.id.remove3IV);
        googleMapRL = (RelativeLayout) view.findViewById(R.id.googleMapRL);
        wazeRL = (RelativeLayout) view.findViewById(R.id.wazeRL);
        googleMapCB = (CheckBox) view.findViewById(R.id.googleMapCB);
        wazeCB = (CheckBox) view.findViewById(R.id.wazeCB);

        // set on click listener
        backIV.setOnClickListener(this);
        // The three remove icons map to contact slots 1, 2 and 3 in onClick; the contact rows
        // themselves get no listener.
        removeIV.setOnClickListener(this);
        remove2IV.setOnClickListener(this);
        remove3IV.setOnClickListener(this);

        englishRL.setOnClickListener(this);
        portuguesRL.setOnClickListener(this);
        googleMapRL.setOnClickListener(this);
        wazeRL.setOnClickListener(this);
        addContactToLLRL.setOnClickListener(this);

        // A missing setting is treated as Google Maps, so a first run shows it checked; a stored
        // value other than "googleMap" or "wazeMap" leaves both checkboxes as the layout defines
        // them.
        if(baseActivity.store.getString("MapSetting")==null){
            googleMapCB.setChecked(true);
            wazeCB.setChecked(false);
        }
        else if(baseActivity.store.getString("MapSetting").equals("googleMap")) {
            googleMapCB.setChecked(true);
            wazeCB.setChecked(false);
        }
        else if(baseActivity.store.getString("MapSetting").equals("wazeMap")) {
            googleMapCB.setChecked(false);
            wazeCB.setChecked(true);
        }

        // getDisplayLanguage names the language in the default locale itself, so an English
        // default gives "English"; every other language, not only Portuguese, checks the
        // Portuguese box.
        currentLanguage = Locale.getDefault().getDisplayLanguage();
        if (currentLanguage.equalsIgnoreCase("English")) {
            englishCB.setChecked(true);
            portuguesCB.setChecked(false);

        } else {
            englishCB.setChecked(false);
            portuguesCB.setChecked(true);
        }
    }

    @Override
    public void onResume() {
        // The cast assumes the host activity is MainActivity; any other host throws
        // ClassCastException here.
        super.onResume();
        ((MainActivity) getActivity()).checkLanguage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIV:
                baseActivity.onBackPressed();
                break;
            // Each remove icon clears one slot on the server; the row disappears only after the
            // update reply is saved and setContact runs.
            case R.id.removeIV:
                removeContactApi("1");

                break;
            case R.id.englishRL:
                portuguesCB.setChecked(false);
                Locale englishLocale = new Locale("en");
                // Both the JVM default locale and the resource configuration change, so
                // Locale-based formatting and getString lookups switch to English at once, before
                // the server answers.
                Locale.setDefault(englishLocale);
                Configuration englishConfig = new Configuration();
                englishConfig.locale = englishLocale;
                baseActivity.getResources().updateConfiguration(englishConfig,
                        baseActivity.getResources().getDisplayMetrics());

                // Two keys are kept: "language" holds the word and "languages" holds the code that
                // is also sent to the server.
                baseActivity.store.saveString("language", "english");
                baseActivity.store.saveString("languages", "en");
                baseActivity.checkLanguage();
                // The activity is relaunched only when the server accepts this code, in the
                // set-language branch of onSyncSuccess; on a failed reply the local locale change
                // stays but nothing restarts.
                setLanguage("en");
                break;
            case R.id.portuguesRL:
                englishCB.setChecked(false);
                // Same steps as English, but the resource locale is plain "pt" while the stored
                // and sent code is "pt-BR".
                Locale portugueseLocale = new Locale("pt");
                Locale.setDefault(portugueseLocale);
                Configuration portugueseConfig = new Configuration();
                portugueseConfig.locale = portugueseLocale;
                baseActivity.getResources().updateConfiguration(portugueseConfig,
                        baseActivity.getResources().getDisplayMetrics());

                baseActivity.store.saveString("language", "portuguese");
                baseActivity.store.saveString("languages", "pt-BR");
                baseActivity.checkLanguage();
                setLanguage("pt-BR");
                break;
            case R.id.remove2IV:
                removeContactApi("2");
                break;
            case R.id.remove3IV:
                removeContactApi("3");
                break;
            case R.id.addContactToLLRL:
                // Reads the cached profile, which the profile and update replies keep current; the
                // add screen opens while any slot is empty, so slots "A", "", "C" open it and
                // three filled slots only show a toast.
                UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
                if (userProfileData.first_emergency_contact.isEmpty() || userProfileData.second_emergency_contact.isEmpty() || userProfileData.third_emergency_contact.isEmpty()) {
                    Fragment fragment = new AddContactSafetyFragment();
                    // The back-stack entry lets Back return here; commitAllowingStateLoss lets the
                    // commit proceed even after state was saved, at the cost of losing it on
                    // restore.
                    baseActivity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.frame_container, fragment)
                            .addToBackStack(null)
                            .commitAllowingStateLoss();
                } else {
                    baseActivity.showToast(baseActivity.getString(R.string.maximum_three_contacts_can_be_added));
                }
                break;
            case R.id.googleMapRL:
                googleMapCB.setChecked(true);
                wazeCB.setChecked(false);

                // The choice is stored before MainActivity is started, and the current activity is
                // finished so Back does not return to it.
                baseActivity.store.saveString("MapSetting", "googleMap");
                Intent googleMapIntent = new Intent(baseActivity, MainActivity.class);
                startActivity(googleMapIntent);
                baseActivity.store.saveString("showDialog", "false");
                baseActivity.finish();

                break;
            case R.id.wazeRL:
                googleMapCB.setChecked(false);
                wazeCB.setChecked(true);

                // Same flow as Google Maps, storing "wazeMap".
                baseActivity.store.saveString("MapSetting", "wazeMap");
                Intent wazeIntent = new Intent(baseActivity, MainActivity.class);
                startActivity(wazeIntent);
                baseActivity.store.saveString("showDialog", "false");
                baseActivity.finish();

                break;


        }
    }

    /**
     * Sends the chosen code as User[language]; unlike the other requests it checks no network and
     * starts no progress dialog, and the reply lands in the set-language branch of onSyncSuccess.
     */
    private void setLanguage(String language) {
        RequestParams params = new RequestParams();
        params.put("User[language]", language);
        baseActivity.syncManager.sendToServer("api/user/set-language", params, this);
    }

    /**
     * Clears one emergency contact by posting an empty string for that slot; onClick only passes
     * "1", "2" or "3", and any other value would post the update with no field set.
     */
    private void removeContactApi(String no) {
        if (baseActivity.isNetworkAvailable()) {

            RequestParams params = new RequestParams();
            if (no.equals("1")) {
                params.put("User[first_emergency_contact]", "");
            } else if (no.equals("2")) {
                params.put("User[second_emergency_contact]", "");
            } else if (no.equals("3")) {
                params.put("User[third_emergency_contact]", "");
            }
            baseActivity.syncManager.sendToServer("api/user/update", params, this);
            baseActivity.startProgressDialog();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean success, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, success, jsonObject);
        if (controller.equals("user") && action.equals("profile")) {

            if (success) {
                try {
                    // A successful reply without "detail" changes nothing on screen.
                    if (jsonObject.has("detail")) {
                        baseActivity.saveUserProfileDataInPrefStore(baseActivity.getUserProfileData(jsonObject.getJSONObject("detail")));
                        setContact();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    // A failed profile reply shows the server's "error" text; if that key is
                    // absent the JSONException is only printed.
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (controller.equals("user") && action.equals("update")) {
            try {
                // A failed update is silent: no toast, and the rows keep showing the contact.
                if (success) {
                    if (jsonObject.has("detail")) {
                        baseActivity.saveUserProfileDataInPrefStore(baseActivity.getUserProfileData(jsonObject.getJSONObject("detail")));
                        setContact();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (controller.equals("user") && action.equals("set-language")) {
            // MainActivity is relaunched only after the server accepted the language, so the new
            // instance starts under the locale set in onClick.
            if (success) {
                Intent intent = new Intent(baseActivity, MainActivity.class);
                startActivity(intent);
                baseActivity.store.saveString("showDialog", "false");
                baseActivity.finish();
            }
        }
    }

    /**
     * Shows a row for each non-empty slot and hides it with GONE otherwise, so an empty slot takes
     * no space; slots "A", "", "C" show rows 1 and 3 with texts A and C.
     */
    private void setContact() {
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        if (userProfileData.first_emergency_contact.isEmpty()) {
            contact1RL.setVisibility(View.GONE);
        } else {
            contact1RL.setVisibility(View.VISIBLE);
            contactTV.setText(userProfileData.first_emergency_contact);
        }
        if (userProfileData.second_emergency_contact.isEmpty()) {
            contact2RL.setVisibility(View.GONE);
        } else {
            contact2RL.setVisibility(View.VISIBLE);
            contact2TV.setText(userProfileData.second_emergency_contact);
        }
        if (userProfileData.third_emergency_contact.isEmpty()) {
            contact3RL.setVisibility(View.GONE);
        } else {
            contact3RL.setVisibility(View.VISIBLE);
            contact3TV.setText(userProfileData.third_emergency_contact);
        }
    }
}
