/*
 * Runs the sixth registration step, in which the driver picks two photos, the windshield stamp and
 * the cadastral license, and uploads both to the vehicle-image endpoint. A click goes by view id
 * to openGallery with code 101 or 102. The activity later calls onImageSelected with that code,
 * which compresses the picture, stores it in imageFile or licenseImageFile and swaps the add
 * button for the update button. Continue runs validation, which sends only when both files are
 * set. A successful vehicle-image reply then moves the register container on to the bank account
 * step.
 */
package com.priroza.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.RegisterActivity;
import com.priroza.data.UserProfileData;
import com.priroza.utils.Const;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONObject;

public class RegisterVehicleDocumentImagesFragment_6 extends BaseFragment implements BaseActivity.PermCallback, BaseActivity.ImageSelectCallback {
    private View view;
    private RoundedImageView imageIV, licenseIV;
    private Button continueBT;
    private ImageButton addImageIB, updateImageIB, licenceAddImageIB, licenceUpdateImageIB;
    /**
     * Compressed copies of the picked photos, null until a pick succeeds; they live on the
     * instance, so they outlive a view that is destroyed and rebuilt from the back stack.
     */
    private File imageFile, licenseImageFile;

    public RegisterVehicleDocumentImagesFragment_6() {

    }

    /**
     * Sent as the taxi_id query value, and set again on every onCreateView.
     */
    private String taxiId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_vehicle_document_images_6, container, false);
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Makes this fragment the receiver of onImageSelected for pictures picked through the
        // activity.
        baseActivity.setImageSelectListener(this);

        // The taxi id is chosen in this order: a "taxiId" argument, then the first taxi in the
        // stored profile. When neither exists it stays null and goes out as "null", as it does
        // after a step-five reply without taxi_id.
        taxiId = null;
        // Arguments win even when they lack "taxiId": getString then returns null and the profile
        // is not consulted.
        if (getArguments() != null)
            taxiId = getArguments().getString("taxiId");
        else if (baseActivity.getUserProfileDataFromPrefStore() != null) {
            UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
            // Only the first taxi in the list is used; a missing or empty list leaves taxiId null.
            if (userProfileData.taxiDatas != null && userProfileData.taxiDatas.size() > 0)
                taxiId = "" + userProfileData.taxiDatas.get(0).id;
        }


        initUI();
        ((RegisterActivity) getActivity()).setFragmentInstance();
        return view;
    }

    private void initUI() {
        imageIV = (RoundedImageView) view.findViewById(R.id.imageIV);
        licenseIV = (RoundedImageView) view.findViewById(R.id.licenseIV);
        addImageIB = (ImageButton) view.findViewById(R.id.addImageIB);
        updateImageIB = (ImageButton) view.findViewById(R.id.updateImageIB);

        licenceAddImageIB = (ImageButton) view.findViewById(R.id.licenceAddImageIB);
        licenceUpdateImageIB = (ImageButton) view.findViewById(R.id.licenceUpdateImageIB);

        continueBT = (Button) view.findViewById(R.id.continueBT);
        continueBT.setOnClickListener(this);
        addImageIB.setOnClickListener(this);
        updateImageIB.setOnClickListener(this);
        licenceAddImageIB.setOnClickListener(this);
        licenceUpdateImageIB.setOnClickListener(this);

        // The add/update button swap reflects files chosen before the view was rebuilt, since the
        // fields persist across views.
        if (imageFile == null) {
            updateImageIB.setVisibility(View.GONE);
        } else {
            addImageIB.setVisibility(View.GONE);
            updateImageIB.setVisibility(View.VISIBLE);
        }

        if (licenseImageFile == null) {
            licenceUpdateImageIB.setVisibility(View.GONE);
        } else {
            licenceAddImageIB.setVisibility(View.GONE);
            licenceUpdateImageIB.setVisibility(View.VISIBLE);
            baseActivity.log("File size " + licenseImageFile.length());
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBT:
                validation();
                // The keyboard is hidden after validation whether or not a request went out.
                BaseActivity.hideSoftKeyboard(baseActivity);
                break;
            case R.id.addImageIB:
                // Code 101 marks the stamp photo; onImageSelected uses the same code to choose
                // which file and preview to fill.
                openGallery(101);
                break;
            case R.id.updateImageIB:
                openGallery(101);
                break;
            case R.id.licenceAddImageIB:
                // Code 102 marks the license photo.
                openGallery(102);
                break;
            case R.id.licenceUpdateImageIB:
                openGallery(102);
                break;
            default:
                break;
        }
    }

    /**
     * The stamp is checked first, so with both photos missing only the stamp message shows.
     */
    private void validation() {
        if (imageFile == null)
            baseActivity.showToast(baseActivity.getString(R.string.please_add_photo_of_the_stamp_on_the_windshield_of_your_taxi));
        else if (licenseImageFile == null)
            baseActivity.showToast(baseActivity.getString(R.string.please_add_picture_of_your_cadastral_license_taxi_driver));
        else
            sendDataApi();
    }

    private void sendDataApi() {
        RequestParams param = new RequestParams();

        // A FileNotFoundException is only printed; the request is still built and sent without
        // that part.
        try {
            param.put("Taxi[stamp_image]", imageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            param.put("Driver[cadastral_license_image_file]", licenseImageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Without a stored profile or without network nothing is sent and no message is shown
        // here; the progress dialog starts only after sendToServer is called.
        if ((baseActivity.getUserProfileDataFromPrefStore() != null)) {
            if (baseActivity.isNetworkAvailable()) {
                // With profile id 42 and taxiId "7" the path becomes
                // api/driver/vehicle-image?id=42&&taxi_id=7; the reply comes back through
                // onSyncSuccess.
                baseActivity.syncManager.sendToServer("api/driver/vehicle-image?id=" + baseActivity.getUserProfileDataFromPrefStore().id + "&&taxi_id=" + taxiId, param, RegisterVehicleDocumentImagesFragment_6.this);
                baseActivity.startProgressDialog();
            }
        }
    }

    @Override
    public void onImageSelected(String imagePath, int resultCode) {
        try {
            // resultCode is the request code given to openGallery; any value other than 101 or 102
            // is ignored.
            if (resultCode == 101) {
                Bitmap bitmap = baseActivity.imageCompress(imagePath);
                imageFile = baseActivity.bitmapToFile(bitmap);

                try {
                    // A Picasso failure is caught so that the file stays stored and the buttons
                    // still update.
                    Picasso.with(baseActivity).load(imageFile).into(imageIV);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If bitmapToFile returns null, the update button stays hidden and validation
                // keeps blocking the upload.
                if (imageFile == null)
                    updateImageIB.setVisibility(View.GONE);
                else {
                    addImageIB.setVisibility(View.GONE);
                    updateImageIB.setVisibility(View.VISIBLE);
                    baseActivity.log("File size " + imageFile.length());
                }
            } else if (resultCode == 102) {
                Bitmap bitmap = baseActivity.imageCompress(imagePath);
                licenseImageFile = baseActivity.bitmapToFile(bitmap);

                try {
                    Picasso.with(baseActivity).load(licenseImageFile).into(licenseIV);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (licenseImageFile == null)
                    licenceUpdateImageIB.setVisibility(View.GONE);
                else {
                    licenceAddImageIB.setVisibility(View.GONE);
                    licenceUpdateImageIB.setVisibility(View.VISIBLE);
                    baseActivity.log("File size " + licenseImageFile.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty, so nothing here reopens the picker after a permission is granted; the user taps
     * again.
     */
    @Override
    public void permGranted(int resultCode) {

    }

    @Override
    public void permDenied(int resultCode) {

    }


    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        // The base handling runs first, and then only a true vehicle-image reply from the driver
        // controller navigates; other replies leave the screen as it is.
        super.onSyncSuccess(controller, action, status, jsonObject);
        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("vehicle-image") && status) {
            Fragment fragment = new RegisterBankAccountFragment_7();
            FragmentManager fragmentManager = getFragmentManager();
            // commitAllowingStateLoss lets the transaction go through even if the reply arrives
            // after the activity saved its state; the back stack entry lets the user return here.
            fragmentManager.beginTransaction().replace(R.id.register_container, fragment).addToBackStack("register").commitAllowingStateLoss();
        }
    }

    private void openGallery(int requestCode) {
        // When checkPermissions returns false the picker is not opened from this call.
        if (baseActivity.checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, Const.GALLERY_IMAGE_PERM_REQ_CODE)) {
            imageIntent(requestCode);
        }
    }

    private void imageIntent(int requestCode) {
        baseActivity.selectImage(Const.GALLERY_CAMERA_BOTH, false, requestCode);
    }
}
