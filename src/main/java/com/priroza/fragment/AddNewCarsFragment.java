/*
 * Collects a car's type, model, plate and two photos and uploads them to add a taxi to the
 * driver's account. The photo buttons ask for storage and camera permission, then open the
 * activity's image picker with a request code that marks the photo as either the car image or the
 * stamp image. The chosen picture comes back through onImageSelected, which writes it to a JPEG in
 * the cache directory. Continue validates the fields and posts them with both files. On success a
 * profile fetch follows, and the screen closes once the returned profile is stored.
 */
package com.priroza.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.UserProfileData;
import com.priroza.utils.Const;
import com.makeramen.roundedimageview.RoundedImageView;
import com.draroro.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewCarsFragment extends BaseFragment implements BaseActivity.PermCallback, BaseActivity.ImageSelectCallback {

    private View view;
    private ImageView backIV;
    private Button continueBT;
    private EditText carModelET;
    private EditText letterLicenseplateET;
    private EditText vehicletypeET;
    private EditText licenseplateET;
    private RoundedImageView imageIV;
    private ImageButton addImageIB;
    private ImageButton updateImageIB;
    /**
     * JPEG written from the chosen car photo. It is null until a write succeeds, and addNewCar
     * sends nothing while this or stampImageFile is null.
     */
    private File imageFile;

    /**
     * Request codes passed to selectImage; they come back as resultCode in onImageSelected and
     * tell the two photos apart.
     */
    private static final int CAR_IMAGE_FILE = 1003;
    private static final int CAR_STAMP_IMAGE_FILE = 1004;

    private ImageButton addStampImageIB;
    private ImageButton updateStampImageIB;
    private RoundedImageView imageStampIV;
    private File stampImageFile;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_add_new_car, container, false);
        // Registers this fragment as the receiver of onImageSelected for pictures picked from this
        // screen.
        baseActivity.setImageSelectListener(this);
        init();
        return view;
    }

    private void init() {
        backIV = (ImageView) view.findViewById(R.id.backIV);
        addImageIB = (ImageButton) view.findViewById(R.id.addImageIB);
        updateImageIB = (ImageButton) view.findViewById(R.id.updateImageIB);

        addStampImageIB = (ImageButton) view.findViewById(R.id.addStampImageIB);
        updateStampImageIB = (ImageButton) view.findViewById(R.id.updateStampImageIB);

        imageIV = (RoundedImageView) view.findViewById(R.id.imageIV);
        imageStampIV = (RoundedImageView) view.findViewById(R.id.imageStampIV);

        carModelET = (EditText) view.findViewById(R.id.carModelET);
        letterLicenseplateET = (EditText) view.findViewById(R.id.letterLicenseplateET);
        vehicletypeET = (EditText) view.findViewById(R.id.vehicletypeET);
        licenseplateET = (EditText) view.findViewById(R.id.licenseplateET);


        baseActivity.normalHintBoldText(vehicletypeET);
        baseActivity.normalHintBoldText(licenseplateET);

        // When an edit is about to replace the first two characters with three, a space is
        // appended to the field's text.
        licenseplateET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                if (after == 3) {
                    if (count == 2) {
                        if (start == 0) {
                            licenseplateET.append(" ");
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        continueBT = (Button) view.findViewById(R.id.continueBT);
        baseActivity.normalHintBoldText(carModelET);
        baseActivity.normalHintBoldText(letterLicenseplateET);

        backIV.setOnClickListener(this);
        updateImageIB.setOnClickListener(this);
        addStampImageIB.setOnClickListener(this);
        addImageIB.setOnClickListener(this);
        updateStampImageIB.setOnClickListener(this);
        continueBT.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backIV:
                baseActivity.hideKeyBoard(licenseplateET);
                baseActivity.hideKeyBoard(vehicletypeET);
                baseActivity.getSupportFragmentManager().popBackStack();
                break;
            case R.id.continueBT:
                addNewCar();
                break;
            case R.id.addImageIB:
                openGallery(CAR_IMAGE_FILE);
                break;
            case R.id.updateImageIB:
                openGallery(CAR_IMAGE_FILE);
                break;
            case R.id.addStampImageIB:
                openGallery(CAR_STAMP_IMAGE_FILE);
                break;
            case R.id.updateStampImageIB:
                openGallery(CAR_STAMP_IMAGE_FILE);
                break;
        }
    }

    private void addNewCar() {
        // Both photos are checked before any text field, so a missing photo is reported first.
        if (imageFile == null || stampImageFile == null) {
            baseActivity.showToast(baseActivity.getString(R.string.please_eselct_image));
            return;
        }
        if (vehicletypeET.getText().toString().trim().equals("")) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_vehicles_type));
        } else if (carModelET.getText().toString().trim().isEmpty()) {
            baseActivity.showToast(getString(R.string.type_car_model));
        } else if (letterLicenseplateET.getText().toString().trim().isEmpty()) {
            baseActivity.showToast(getString(R.string.type_plate_letter));
        } else if (licenseplateET.getText().toString().trim().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_license_plate));
        } else if (letterLicenseplateET.getText().toString().length() < 3 || letterLicenseplateET.getText().toString().length() > 3) {
            baseActivity.showToast(baseActivity.getString(R.string.plate_number_should_be_7_characters_longs));
        } else if (licenseplateET.getText().toString().length() < 4 || licenseplateET.getText().toString().length() > 4) {
            baseActivity.showToast(baseActivity.getString(R.string.plate_number_should_be_7_characters_long));
        } else {
            RequestParams requestParams = new RequestParams();

            try {
                // If the file cannot be opened, the exception is only printed and the request goes
                // on without this part.
                requestParams.put("Taxi[image_file]", imageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Type and model are joined with one space into a single field. The plate is sent as
            // letters, a space, then digits, for example 'ABC 1234'.
            requestParams.put("Taxi[type]", vehicletypeET.getText().toString() + " " + carModelET.getText().toString().trim());
            requestParams.put("Taxi[license_plate]", letterLicenseplateET.getText().toString() + " " + licenseplateET.getText().toString());

            try {
                requestParams.put("Taxi[stamp_image]", stampImageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }


            // With no network nothing is sent and no message is shown.
            if (baseActivity.isNetworkAvailable()) {
                baseActivity.syncManager.sendToServer("api/driver/add-taxi", requestParams, this);
                baseActivity.startProgressDialog();
            }
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        // On success the server's message is shown if present, then the profile is fetched so the
        // stored copy includes the new car. The screen stays open until that reply arrives.
        if (controller.equals("driver") && action.equals("add-taxi")) {
            if (status) {
                if (jsonObject.has("message"))
                    baseActivity.showToast(jsonObject.optString("message"));
                else
                    baseActivity.showToast(baseActivity.getString(R.string.car_added_succsesfully));
                //get profile api call to set car details in shared preferance
                getUserProfileApi();
            } else {
                try {
                    baseActivity.showToast(jsonObject.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (controller.equalsIgnoreCase("user") && action.equalsIgnoreCase("profile")) {
            // The screen closes only after a profile with a detail object has been saved. A failed
            // reply, or one without detail, leaves the screen open with no message.
            if (status && jsonObject.has("detail")) {
                try {
                    UserProfileData userProfileData = baseActivity.getUserProfileData(jsonObject.getJSONObject("detail"));
                    baseActivity.saveUserProfileDataInPrefStore(userProfileData);
                    baseActivity.getSupportFragmentManager().popBackStack();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void getUserProfileApi() {
        baseActivity.syncManager.getFromServer("api/user/profile", null, this);
    }


    /**
     * The picker opens only when checkPermissions returns true for both permissions; permGranted
     * and permDenied below do nothing.
     */
    private void openGallery(int reqCode) {
        String perms[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (baseActivity.checkPermissions(perms, Const.GALLERY_IMAGE_PERM_REQ_CODE)) {
            imageIntent(reqCode);
        }
    }

    private void imageIntent(int reqCode) {
        baseActivity.selectImage(Const.GALLERY_CAMERA_BOTH, false, reqCode);
    }

    @Override
    public void permGranted(int resultCode) {

    }

    @Override
    public void permDenied(int resultCode) {

    }

    /**
     * Compresses the picked image, writes it at JPEG quality 100 to a new cache file named by the
     * current time in milliseconds, and shows it in the matching preview. A failed write sets that
     * file back to null, so the photo counts as not chosen. The checks at the end then set both
     * button pairs from the files that exist.
     */
    @Override
    public void onImageSelected(String imagePath, int resultCode) {
        Bitmap bitmap = baseActivity.imageCompress(imagePath);

        if (resultCode == CAR_IMAGE_FILE) {
            // A new name for each pick means an earlier file is never overwritten; earlier files
            // stay in the cache.
            imageFile = new File(baseActivity.getCacheDir(), System.currentTimeMillis() + ".jpg");
            // The stream is closed either way; a file that could not be written is dropped.
            try (OutputStream os = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                imageIV.setImageBitmap(bitmap);
                updateImageIB.setVisibility(View.GONE);
                addImageIB.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                imageFile = null;
            }
        } else if (resultCode == CAR_STAMP_IMAGE_FILE) {
            stampImageFile = new File(baseActivity.getCacheDir(), System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(stampImageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                imageStampIV.setImageBitmap(bitmap);
                updateStampImageIB.setVisibility(View.GONE);
                addStampImageIB.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
                stampImageFile = null;
            }
        }

        // These checks run after either branch and override the visibility set inside it. For each
        // photo that has a file, the update button ends visible and the add button hidden.
        if (imageFile != null) {
            updateImageIB.setVisibility(View.VISIBLE);
            addImageIB.setVisibility(View.GONE);
        }

        if (stampImageFile != null) {
            addStampImageIB.setVisibility(View.GONE);
            updateStampImageIB.setVisibility(View.VISIBLE);
        }
    }
}
