/*
 * Collects the driver's license details for one registration step, validates them, and posts them
 * as a multipart request to api/driver/information. onCreateView inflates the layout and registers
 * this fragment for image callbacks, then initUI wires the views. After that, onClick routes taps
 * to the gallery, the two date dialogs, the category toggles or the submit path. The date dialogs
 * pass a picked date through calculateAge or calculateProof, which write it into the field only if
 * it passes their checks. Submitting runs checkValidation, then sendDataApi, and onSyncSuccess
 * opens RegisterResidenceProofFragment_4 when the server reports success.
 */
package com.priroza.fragment;

import android.Manifest;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.RegisterActivity;
import com.priroza.utils.Const;
import com.priroza.utils.Mask;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button callbacks reach this class through the BaseActivity callback interfaces it implements,
 * while picked images arrive through onImageSelected.
 */
public class RegisterDriverLicense_3 extends BaseFragment implements BaseActivity.PermCallback, BaseActivity.ImageSelectCallback {
    private ImageButton addImageIB, updateImageIB;
    private RoundedImageView imageIV;
    private View view;
    private EditText full_nameET, document_numberET, cpfET, dobET, father_nameET,
            mother_nameET, registration_noET, expirationdateET;
    /**
     * Set once in onCreateView. It is both the start date of each picker dialog and the "now" that
     * picked dates are compared against.
     */
    private Calendar calendar;
    /**
     * Stays null until onImageSelected stores a compressed copy of the picked image. sendDataApi
     * uploads it, and its null state decides which image button is visible.
     */
    private File imageFile;
    private TextWatcher cpfMask;
    private RelativeLayout AClickedRL, BClickedRL;
    private Button continueBT;
    private TextView ACategoryTV, BCategoryTV;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view must be inflated before initUI, because every findViewById there reads from
        // this field.
        view = inflater.inflate(R.layout.fragment_register_driver_license_3, null);
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Registers this fragment so the activity's image picker reports back to onImageSelected.
        baseActivity.setImageSelectListener(this);
        calendar = Calendar.getInstance();
        initUI();
        ((RegisterActivity) getActivity()).setFragmentInstance();
        return view;
    }

    private void initUI() {
        imageIV = (RoundedImageView) view.findViewById(R.id.imageIV);
        updateImageIB = (ImageButton) view.findViewById(R.id.updateImageIB);
        addImageIB = (ImageButton) view.findViewById(R.id.addImageIB);

        full_nameET = (EditText) view.findViewById(R.id.full_nameET);
        document_numberET = (EditText) view.findViewById(R.id.document_numberET);
        cpfET = (EditText) view.findViewById(R.id.cpfET);
        dobET = (EditText) view.findViewById(R.id.dobET);
        father_nameET = (EditText) view.findViewById(R.id.father_nameET);
        mother_nameET = (EditText) view.findViewById(R.id.mother_nameET);
        registration_noET = (EditText) view.findViewById(R.id.registration_noET);
        expirationdateET = (EditText) view.findViewById(R.id.expirationdateET);

        ACategoryTV = (TextView) view.findViewById(R.id.ACategoryTV);
        AClickedRL = (RelativeLayout) view.findViewById(R.id.AClickedRL);
        BCategoryTV = (TextView) view.findViewById(R.id.BCategoryTV);
        BClickedRL = (RelativeLayout) view.findViewById(R.id.BClickedRL);

        continueBT = (Button) view.findViewById(R.id.continueBT);

        baseActivity.normalHintBoldText(full_nameET);
        baseActivity.normalHintBoldText(document_numberET);
        baseActivity.normalHintBoldText(cpfET);
        baseActivity.normalHintBoldText(dobET);
        baseActivity.normalHintBoldText(father_nameET);
        baseActivity.normalHintBoldText(mother_nameET);
        baseActivity.normalHintBoldText(registration_noET);
        baseActivity.normalHintBoldText(expirationdateET);

        // A fresh fragment has no image yet, so only the add button shows. Once a file exists, the
        // update button replaces it.
        if (imageFile == null) {
            updateImageIB.setVisibility(View.GONE);
        } else {
            addImageIB.setVisibility(View.GONE);
            updateImageIB.setVisibility(View.VISIBLE);
        }

        updateImageIB.setOnClickListener(this);
        addImageIB.setOnClickListener(this);
        dobET.setOnClickListener(this);
        expirationdateET.setOnClickListener(this);
        ACategoryTV.setOnClickListener(this);
        AClickedRL.setOnClickListener(this);
        BCategoryTV.setOnClickListener(this);
        BClickedRL.setOnClickListener(this);
        continueBT.setOnClickListener(this);

        // The mask watcher formats CPF input to ###.###.###-##, and sendDataApi strips the dots
        // and dash again before sending.
        cpfMask = Mask.insert("###.###.###-##", cpfET);
        cpfET.addTextChangedListener(cpfMask);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBT:
                // Nothing is sent and the keyboard stays open until every check in checkValidation
                // passes.
                if (checkValidation()) {
                    sendDataApi();
                    BaseActivity.hideSoftKeyboard(baseActivity);
                }
                break;
            case R.id.addImageIB:
                openGallery();
                break;
            case R.id.updateImageIB:
                openGallery();
                break;
            case R.id.dobET:
                dateOfBirthCalander();
                break;
            case R.id.expirationdateET:
                returnExpireCalaneder();
                break;
            // The A and B categories are toggles with no separate flag. Tapping the label hides it
            // and shows the selected panel, and tapping the panel reverses this. checkValidation
            // and sendDataApi read only the panel's visibility.
            case R.id.ACategoryTV:
                ACategoryTV.setVisibility(View.GONE);
                AClickedRL.setVisibility(View.VISIBLE);
                break;
            case R.id.AClickedRL:
                ACategoryTV.setVisibility(View.VISIBLE);
                AClickedRL.setVisibility(View.GONE);
                break;
            case R.id.BCategoryTV:
                BCategoryTV.setVisibility(View.GONE);
                BClickedRL.setVisibility(View.VISIBLE);
                break;
            case R.id.BClickedRL:
                BCategoryTV.setVisibility(View.VISIBLE);
                BClickedRL.setVisibility(View.GONE);
                break;
        }
    }

    public void dateOfBirthCalander() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // newDate keeps the current time of day and takes only the picked date. A future
                // date gets a toast and is not stored.
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                if (calendar.getTime().before(newDate.getTime())) {
                    baseActivity.showToast(baseActivity.getString(R.string.enter_valid_date));
                } else {
                    calculateAge(baseActivity.changeDateFormatFromDate(newDate.getTime(), "dd/MM/yyyy"));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Parses the dd/MM/yyyy text back to a Date and counts whole 365-day years from it to now. For
     * example, a date 20 years ago gives about 631,152,000 s / 31,536,000 = 20, which is stored,
     * while 17 years gives 17 and shows a toast. If parsing fails, the text is written to the
     * field unchecked.
     */
    private void calculateAge(String date_of_birth) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date date = null;
        try {
            date = dateFormat.parse(date_of_birth);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date != null) {
            Long time = Calendar.getInstance().getTimeInMillis() / 1000 - date.getTime() / 1000;
            // 31536000 seconds = one 365-day year
            int years = Math.round(time) / 31536000;
            if (years < 18) {
                baseActivity.showToast(baseActivity.getString(R.string.enter_valid_date));
            } else {
                dobET.setText(date_of_birth);
            }
        } else {
            dobET.setText(date_of_birth);
        }
    }

    /**
     * Opens a picker for the expiration date. Dates that are not after the fragment's reference
     * time are rejected, and later dates go on to calculateProof for the upper bound.
     */
    public void returnExpireCalaneder() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Calendar newDate1 = Calendar.getInstance();
                newDate1.set(year, monthOfYear, dayOfMonth);
                // The Calendar is lenient, so hour -1 moves newDate1 to 23:00 of the day before
                // the picked date. Only that adjusted time is compared, and the unadjusted newDate
                // is what gets formatted.
                newDate1.set(Calendar.HOUR_OF_DAY, -1);

                if (calendar.getTime().after(newDate1.getTime())) {
                    baseActivity.showToast(baseActivity.getString(R.string.enter_valid_date));
                } else {
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, monthOfYear, dayOfMonth);
                    calculateProof(baseActivity.changeDateFormatFromDate(newDate.getTime(), "dd/MM/yyyy"));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker();
        datePickerDialog.show();
    }

    /**
     * Measures how far the picked date lies from now in whole 365-day years and keeps it only if
     * that distance is at most 5. The date is usually in the future, so time is negative. Example:
     * about 3 years ahead gives -94,672,800 / 31,536,000 = -3, and after the minus sign is removed
     * 3 ≤ 5 passes. Six years ahead gives 6 and a toast. Integer division truncates toward zero,
     * so 5.9 years still counts as 5.
     */
    private void calculateProof(String date_of_birth) {
        SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
        Date date1 = null;
        try {
            date1 = date.parse(date_of_birth);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date1 != null) {
            Long time = Calendar.getInstance().getTimeInMillis() / 1000 - date1.getTime() / 1000;
            int temp3 = Math.round(time) / 31536000;
            int x = 5;
            // Removing "-" from the decimal string gives the absolute value of temp3 before
            // comparing it with the limit x.
            if (Integer.parseInt(String.valueOf(temp3).replace("-", "")) > x) {
                baseActivity.showToast(baseActivity.getString(R.string.enter_valid_date));
            } else {
                expirationdateET.setText(date_of_birth);
            }
        } else {
            expirationdateET.setText(date_of_birth);
        }
    }

    /**
     * Builds the multipart form from the current field values. Both dates are converted from the
     * displayed dd/MM/yyyy to yyyy-MM-dd for the server.
     */
    private void sendDataApi() {
        RequestParams params = new RequestParams();

        try {
            // If the image file can't be opened, the exception is only printed and the rest of the
            // form is still sent without it.
            params.put("Driver[license_image]", imageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        params.put("User[full_name]", full_nameET.getText().toString());
        params.put("Driver[idn]", document_numberET.getText().toString());
        params.put("Driver[cpf]", cpfET.getText().toString().replace(".", "").replace("-", ""));
        params.put("User[date_of_birth]", baseActivity.changeDateFormat(dobET.getText().toString().trim(), "dd/MM/yyyy", "yyyy-MM-dd"));
        params.put("Driver[father_name]", father_nameET.getText().toString());
        params.put("Driver[mother_name]", mother_nameET.getText().toString());
        params.put("Driver[reg_number]", registration_noET.getText().toString());
        params.put("Driver[expiration_date]", baseActivity.changeDateFormat(expirationdateET.getText().toString().trim(), "dd/MM/yyyy", "yyyy-MM-dd"));
        String habilitation_category = "";
        // Builds the category list from which selection panels are visible: A only gives "0", B
        // only gives "1", A and B gives "0,1".
        if (AClickedRL.getVisibility() == View.VISIBLE) {
            habilitation_category = "0";
        }
        if (BClickedRL.getVisibility() == View.VISIBLE) {
            habilitation_category = habilitation_category.isEmpty() ? "1" : habilitation_category + "," + "1";
        }
        params.put("Driver[habilitation_category_id]", habilitation_category);

        // The request goes out only when a stored profile exists, because its id becomes the query
        // parameter, and only when the network is up. Otherwise the method returns with no
        // message. The response comes back through onSyncSuccess or onSyncFailure on this
        // fragment.
        if (baseActivity.getUserProfileDataFromPrefStore() != null) {
            if (baseActivity.isNetworkAvailable()) {
                baseActivity.syncManager.sendToServer("api/driver/information" + "?id=" + baseActivity.getUserProfileDataFromPrefStore().id,
                        params, this);
                baseActivity.startProgressDialog();
            }
        }
    }

    /**
     * Storage and camera permissions are requested under GALLERY_IMAGE_PERM_REQ_CODE. The picker
     * opens right away only if checkPermissions reports them already held.
     */
    private void openGallery() {
        if (baseActivity.checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, Const.GALLERY_IMAGE_PERM_REQ_CODE)) {
            imageIntent();
        }
    }

    private void imageIntent() {
        // Lets the user choose between gallery and camera. The result comes back through
        // onImageSelected with GALLERY_IMAGE_REQ_CODE.
        baseActivity.selectImage(Const.GALLERY_CAMERA_BOTH, false, Const.GALLERY_IMAGE_REQ_CODE);
    }

    /**
     * Checks fields in screen order and shows a toast for the first failure only, so at most one
     * message appears per tap. Every text field must be non-empty and category B must be selected,
     * while A is optional.
     */
    private boolean checkValidation() {
        boolean validate = false;
        if (full_nameET.getText().toString().isEmpty()) {
            baseActivity.showToast(getString(R.string.please_enter_your_name));
        } else if (document_numberET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.please_enter_document_number));
        } else if (cpfET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_cpf));
        } else if (dobET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_date_of_birth));
        } else if (father_nameET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_father_name));
        } else if (mother_nameET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_mother_name));
        } else if (registration_noET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_registration_number));
        } else if (expirationdateET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_expiration_date));
        } else if (BClickedRL.getVisibility() == View.GONE) {
            baseActivity.showToast(baseActivity.getString(R.string.we_need_drivers_with_lincense_b));
        } else {
            validate = true;
        }
        return validate;
    }

    @Override
    public void permGranted(int resultCode) {

    }

    @Override
    public void permDenied(int resultCode) {

    }

    @Override
    public void onImageSelected(String imagePath, int resultCode) {
        // Compresses the picked image, writes it to a file, previews it in imageIV and switches
        // from the add button to the update button. The outer catch means a failed compression or
        // write leaves the previous imageFile and buttons unchanged.
        try {
            Bitmap bitmap = baseActivity.imageCompress(imagePath);
            imageFile = baseActivity.bitmapToFile(bitmap);
            try {
                // A preview failure is caught on its own, so the button state and file are still
                // updated.
                Picasso.with(baseActivity).load(imageFile).into(imageIV);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (imageFile == null) {
                updateImageIB.setVisibility(View.GONE);
            } else {
                addImageIB.setVisibility(View.GONE);
                updateImageIB.setVisibility(View.VISIBLE);
                baseActivity.log("File size " + imageFile.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed sync is only logged. The user sees no message here.
     */
    @Override
    public void onSyncFailure(int code) {
        Log.e("onSyncFailure: ", "" + code);
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        // The base handling runs first. After that, this fragment reacts only to the
        // driver/information response sent by sendDataApi.
        super.onSyncSuccess(controller, action, status, jsonObject);
        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("information")) {
            if (status) {
                Fragment fragment = new RegisterResidenceProofFragment_4();
                FragmentManager fragmentManager = getFragmentManager();
                // Replaces this step with the residence-proof step on the "register" back stack,
                // so Back returns here. commitAllowingStateLoss lets the commit go through even if
                // the activity state was already saved when the response arrived.
                fragmentManager.beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
            } else {
                try {
                    // On failure, the server's "error" text is shown only when present. Otherwise
                    // nothing is shown.
                    if (jsonObject.has("error")) {
                        baseActivity.showToast(jsonObject.getString("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
