/*
 * Registration step that collects a residence-proof photo and an address, then uploads both for
 * the user whose profile is stored in preferences. onClick checks that a photo and an address are
 * present, and sendData builds the request. The reply is handled in onSyncSuccess, where success
 * moves on to RegisterVehicleFragment_5. Photo taps go through the permission check to the
 * activity's picker, and onImageSelected writes the compressed bitmap as a JPEG in the cache
 * directory.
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
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class RegisterResidenceProofFragment_4 extends BaseFragment implements BaseActivity.PermCallback,
        BaseActivity.ImageSelectCallback {

    private View view;
    private ImageButton addImageIB, updateImageIB;
    private RoundedImageView imageIV;
    private EditText addressET;
    private Button continueBT;
    /**
     * JPEG in the cache directory holding the proof photo. It stays null until a write succeeds
     * and is set back to null when a write fails.
     */
    private File imageFile;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register_residence_4, container, false);
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Only the image callback is registered here; this fragment does not set itself as the
        // permission callback.
        baseActivity.setImageSelectListener(this);

        initUI();
        ((RegisterActivity) getActivity()).setFragmentInstance();

        return view;
    }

    private void initUI() {
        addImageIB = (ImageButton) view.findViewById(R.id.addImageIB);
        addressET = (EditText) view.findViewById(R.id.addressET);
        imageIV = (RoundedImageView) view.findViewById(R.id.imageIV);
        updateImageIB = (ImageButton) view.findViewById(R.id.updateImageIB);

        baseActivity.normalHintBoldText(addressET);

        // When the view is rebuilt while this fragment instance still holds a photo, only the
        // update button is shown.
        if (imageFile == null)
            updateImageIB.setVisibility(View.GONE);
        else {
            addImageIB.setVisibility(View.GONE);
            updateImageIB.setVisibility(View.VISIBLE);
        }

        updateImageIB.setOnClickListener(this);
        addImageIB.setOnClickListener(this);

        continueBT = (Button) view.findViewById(R.id.continueBT);
        continueBT.setOnClickListener(this);
    }

    /**
     * If putting the file throws FileNotFoundException, the request is still sent, without the
     * image. Nothing is sent when no profile is stored or when the network is unavailable. The
     * stored profile's id goes in the query string.
     */
    private void sendData() {
        RequestParams param = new RequestParams();
        param.put("User[address]", addressET.getText().toString());
        try {
            param.put("Driver[residence_proof_image]", imageFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (baseActivity.getUserProfileDataFromPrefStore() != null) {
            if (baseActivity.isNetworkAvailable()) {
                baseActivity.syncManager.sendToServer("api/driver/resident-proof?id=" +
                        baseActivity.getUserProfileDataFromPrefStore().id, param, this);
                baseActivity.startProgressDialog();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBT:
                // The address is only tested for being empty, without trimming, so spaces alone
                // pass.
                if (imageFile == null) {
                    baseActivity.showToast(baseActivity.getString(R.string.please_upload_a_valid_residence_proof_image));
                } else if (addressET.getText().toString().isEmpty())
                    baseActivity.showToast(baseActivity.getString(R.string.enter_address));
                else {
                    sendData();
                }

                // The keyboard is hidden whether validation passed or not.
                BaseActivity.hideSoftKeyboard(baseActivity);
                break;
            case R.id.addImageIB:
                openGallery();
                break;
            case R.id.updateImageIB:
                openGallery();
                break;
        }
    }

    /**
     * The picker opens only when checkPermissions returns true. permGranted does nothing in this
     * fragment, so after granting, the user has to tap again.
     */
    private void openGallery() {
        if (baseActivity.checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, Const.GALLERY_IMAGE_PERM_REQ_CODE))
            imageIntent();

    }

    private void imageIntent() {
        // Same picker call as the name step, but with the flag set to false.
        baseActivity.selectImage(Const.GALLERY_CAMERA_BOTH, false, Const.GALLERY_IMAGE_REQ_CODE);

    }

    @Override
    public void permGranted(int resultCode) {

    }

    @Override
    public void permDenied(int resultCode) {

    }

    /**
     * Unlike the name step, this method writes the file itself, as JPEG at quality 100. The bitmap
     * is shown even when the write failed; in that case the add button is offered again, and
     * continue keeps refusing until a file exists. A failure in imageCompress leaves the previous
     * file and buttons unchanged.
     */
    @Override
    public void onImageSelected(String imagePath, int resultCode) {
        try {
            Bitmap bitmap = baseActivity.imageCompress(imagePath);
            // Each pick makes a new file named by the current time in milliseconds, so repeated
            // picks leave the earlier files in the cache.
            imageFile = new File(baseActivity.getCacheDir(), System.currentTimeMillis() + ".jpg");
            // The stream is closed either way; a file that could not be written is dropped, and the
            // add button is offered again.
            try (OutputStream os = new FileOutputStream(imageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
            } catch (Exception e) {
                e.printStackTrace();
                imageFile = null;
            }
            imageIV.setImageBitmap(bitmap);

            if (imageFile == null) {
                updateImageIB.setVisibility(View.GONE);
                addImageIB.setVisibility(View.VISIBLE);
            } else {
                addImageIB.setVisibility(View.GONE);
                updateImageIB.setVisibility(View.VISIBLE);
                baseActivity.log("File size " + imageFile.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);

        // Only a successful resident-proof reply moves on; a false status leaves the user on this
        // screen. This back-stack entry is named "register", unlike the unnamed entries the
        // earlier steps add.
        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("resident-proof")) {
            if (status) {
                Fragment fragment = new RegisterVehicleFragment_5();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.register_container, fragment)
                        .addToBackStack("register").commitAllowingStateLoss();
            }
        }
    }
}
