/*
 * Runs the fifth registration step, which collects a vehicle photo, the vehicle type, the model
 * and a plate split into letters and digits, checks them, and uploads them to the vehicle-info
 * endpoint. The photo comes through the activity's image picker, which calls onImageSelected, and
 * continue runs sendData. A successful vehicle-info reply reads taxi_id and opens the document
 * images step with it as the "taxiId" argument. A global layout listener hides the continue button
 * while the soft keyboard takes up space, and onDestroyView removes that listener.
 */
package com.priroza.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.RegisterActivity;
import com.priroza.utils.Const;
import com.makeramen.roundedimageview.RoundedImageView;
import com.draroro.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterVehicleFragment_5 extends BaseFragment implements BaseActivity.PermCallback, BaseActivity.ImageSelectCallback {
    private View view;
    private Button continueBT;
    private RoundedImageView imageIV;
    private ImageButton updateImageIB, addImageIB;
    private EditText licenseplateET, vehicleTypeET, carModelET, letterLicenseplateET;
    /**
     * Compressed copy of the picked vehicle photo, null until a pick succeeds; sendData refuses to
     * upload without it.
     */
    private File imageFile;
    private View activityRootView;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Last keyboard state the layout listener saw, so button visibility changes only on open/close
     * transitions and not on every layout pass.
     */
    private boolean isKeyboardOpen = false;

    private TextWatcher cpfMask;

    public RegisterVehicleFragment_5() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_vehicle_document_5, container, false);
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        baseActivity.setImageSelectListener(this);

        initUI();
        ((RegisterActivity) getActivity()).setFragmentInstance();
        return view;
    }

    private void initUI() {
        // Registered before continueBT is looked up; the listener reads continueBT only during
        // layout passes, which come after initUI has finished.
        keyBoardListenerMethod();
        imageIV = (RoundedImageView) view.findViewById(R.id.imageIV);
        updateImageIB = (ImageButton) view.findViewById(R.id.updateImageIB);
        addImageIB = (ImageButton) view.findViewById(R.id.addImageIB);
        continueBT = (Button) view.findViewById(R.id.continueBT);
        licenseplateET = (EditText) view.findViewById(R.id.licenseplateET);
        vehicleTypeET = (EditText) view.findViewById(R.id.vehicletypeET);
        carModelET = (EditText) view.findViewById(R.id.carModelET);
        letterLicenseplateET = (EditText) view.findViewById(R.id.letterLicenseplateET);
        baseActivity.normalHintBoldText(vehicleTypeET);
        baseActivity.normalHintBoldText(licenseplateET);
        baseActivity.normalHintBoldText(carModelET);
        baseActivity.normalHintBoldText(letterLicenseplateET);

        // The field outlives the view, so a view rebuilt from the back stack shows the update
        // button if a photo was already picked.
        if (imageFile == null) {
            updateImageIB.setVisibility(View.GONE);
        } else {
            addImageIB.setVisibility(View.GONE);
            updateImageIB.setVisibility(View.VISIBLE);
        }

        updateImageIB.setOnClickListener(this);
        addImageIB.setOnClickListener(this);
        continueBT.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBT:
                sendData();
                BaseActivity.hideSoftKeyboard(baseActivity);
                break;
            case R.id.addImageIB:
                openGallery();
                break;
            case R.id.updateImageIB:
                openGallery();
                break;
            default:
                break;
        }
    }

    private void openGallery() {
        if (baseActivity.checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, Const.GALLERY_IMAGE_PERM_REQ_CODE)) {
            imageIntent();
        }
    }

    private void imageIntent() {
        // Uses one fixed request code, because this step has a single photo slot.
        baseActivity.selectImage(Const.GALLERY_CAMERA_BOTH, false, Const.GALLERY_IMAGE_REQ_CODE);
    }

    private void sendData() {
        // Checks run in order and only the first failing one shows a toast, e.g. an empty type
        // field is reported even when the plate is also wrong.
        if (imageFile == null) {
            baseActivity.showToast(baseActivity.getString(R.string.please_eselct_image));
        } else if (vehicleTypeET.getText().toString().trim().equals("")) {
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


            RequestParams param = new RequestParams();
            // The type is sent untrimmed and the model trimmed, so "Sedan" and " Corolla " become
            // "Sedan Corolla".
            param.put("Taxi[type]", vehicleTypeET.getText().toString() + " " + carModelET.getText().toString().trim());
            param.put("Taxi[license_plate]", letterLicenseplateET.getText().toString() + " " + licenseplateET.getText().toString());
            try {
                // A FileNotFoundException is only printed; the text fields are still sent.
                param.put("Taxi[image_file]", imageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Without a stored profile or without network nothing is sent and no message is shown
            // here.
            if ((baseActivity.getUserProfileDataFromPrefStore() != null)) {
                int userid = baseActivity.getUserProfileDataFromPrefStore().id;
                if (baseActivity.isNetworkAvailable()) {
                    String api = "api/driver/vehicle-info?id=" + userid;
                    baseActivity.syncManager.sendToServer(api, param, RegisterVehicleFragment_5.this);
                    baseActivity.startProgressDialog();
                }
            }
        }
    }

    @Override
    public void onImageSelected(String imagePath, int resultCode) {
        try {
            Bitmap bitmap = baseActivity.imageCompress(imagePath);
            imageFile = baseActivity.bitmapToFile(bitmap);
            // The preview shows the compressed bitmap directly, so it matches what bitmapToFile
            // wrote.
            imageIV.setImageBitmap(bitmap);
            // If bitmapToFile returns null, the update button stays hidden and sendData keeps
            // asking for an image.
            if (imageFile == null)
                updateImageIB.setVisibility(View.GONE);
            else {
                addImageIB.setVisibility(View.GONE);
                updateImageIB.setVisibility(View.VISIBLE);
                baseActivity.log("File size " + imageFile.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void permGranted(int resultCode) {

    }

    @Override
    public void permDenied(int resultCode) {

    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);
        // Only a true vehicle-info reply from the driver controller moves on; other replies leave
        // the form in place.
        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("vehicle-info") && status) {

            String taxiId = null;
            try {
                // A reply without taxi_id throws JSONException, so taxiId is passed as null; step
                // six keeps that null because its arguments bundle exists.
                taxiId = jsonObject.getString("taxi_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Fragment mFragment = new RegisterVehicleDocumentImagesFragment_6();
            Bundle args = new Bundle();
            args.putString("taxiId", taxiId);
            mFragment.setArguments(args);
            // Added to the back stack, so pressing back returns to this fragment instance with its
            // imageFile still set.
            baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.register_container, mFragment).addToBackStack("register").commitAllowingStateLoss();
        }
    }


    private void keyBoardListenerMethod() {
        activityRootView = view.findViewById(R.id.activity_root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // The difference is the height the window's root view has beyond this
                        // layout; if dpToPx gives 600 for 200 dp, then a root of 1920 and a layout
                        // of 1100 give 820 and the button is hidden.
                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                        if (heightDiff > BaseActivity.dpToPx(baseActivity, 200.0F)) { // if more than 200 dp, it's probably a keyboard...
                            if (!isKeyboardOpen) {
                                continueBT.setVisibility(View.GONE);
                                isKeyboardOpen = true;
                            }
                        } else {
                            // When the difference drops back to the 200 dp threshold or below, the
                            // button returns, but only if the listener had marked the keyboard as
                            // open.
                            if (isKeyboardOpen) {
                                continueBT.setVisibility(View.VISIBLE);
                                isKeyboardOpen = false;
                            }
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
