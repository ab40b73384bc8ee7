/*
 * Shows the driver's license, residence-proof and cadastral-license images, the two expiry dates,
 * and a status banner for the license and the cadastral license, all read from the profile in the
 * preference store. Tapping an upload icon checks storage and camera permissions, then asks the
 * activity to pick an image under a request code for that document. The activity answers through
 * onImageSelected, which compresses the image into a cache JPEG and at once uploads every document
 * file the fragment holds. A successful driver/update-docs reply replaces the stored driver data,
 * clears the held files and redraws the tab from the store. The three File fields are the state
 * shared between picking and uploading.
 */
package com.priroza.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.UserProfileData;
import com.priroza.utils.Const;
import com.priroza.utils.CustomBoldTextView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets picked images from the activity through ImageSelectCallback. The selection and the upload
 * both run inside onImageSelected.
 */
public class ProfileDocsTabFragment extends BaseFragment implements
        BaseActivity.PermCallback, BaseActivity.ImageSelectCallback{

    private View view;
    private RoundedImageView licenseImageRIV, residanceImageRIV, cadrastralRIV;
    private ImageView uploadLicenseIV, uploadResidanceIV, cadrastralUpdateIV;
    private TextView licenseExpireTV, cardrastlExpireTV;
    private CustomBoldTextView licenceMessageCBTV, cadastralMessageCBTV;
    /**
     * The three request codes tell which document a picked image belongs to. Each comes back as
     * resultCode in onImageSelected.
     */
    private int REQUEST_CODE_LICENCE_IMAGE = 1001;
    private int REQUEST_CODE_RESIDENCE_IMAGE = 1002;
    private int REQUEST_CODE_CAD_LICENCE_IMAGE = 1003;
    /**
     * Each field holds a compressed JPEG waiting to be sent. Null means that document is left out
     * of the next upload.
     */
    private File cadLicenseImageFile, residenceImageFile,
            licenseImageFile;
    private LinearLayout licenseLL, cadastralLL;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_docs_tab, container, false);
        initUI();
        // Hands this fragment to the activity for image callbacks when the view is created. Each
        // upload click hands it over again through setImageSelectListenerProfileCar before the
        // picker opens.
        baseActivity.setImageSelectListenerProfileDocc(this);
        setProfileDocTabData();
        return view;
    }


    private void initUI() {
        licenseLL = (LinearLayout) view.findViewById(R.id.licenseLL);
        licenseExpireTV = (TextView) view.findViewById(R.id.licenseExpireTV);
        licenseImageRIV = (RoundedImageView) view.findViewById(R.id.licenseImageRIV);
        licenceMessageCBTV = (CustomBoldTextView) view.findViewById(R.id.licenceMessageCBTV);
        uploadLicenseIV = (ImageView) view.findViewById(R.id.uploadLicenseIV);

        residanceImageRIV = (RoundedImageView) view.findViewById(R.id.residanceImageRIV);
        uploadResidanceIV = (ImageView) view.findViewById(R.id.uploadResidanceIV);

        cadastralLL = (LinearLayout) view.findViewById(R.id.cadastralLL);
        cardrastlExpireTV = (TextView) view.findViewById(R.id.cardrastlExpireTV);
        cadrastralRIV = (RoundedImageView) view.findViewById(R.id.cadrastralRIV);
        cadastralMessageCBTV = (CustomBoldTextView) view.findViewById(R.id.cadastralMessageCBTV);
        cadrastralUpdateIV = (ImageView) view.findViewById(R.id.cadrastralUpdateIV);

        uploadLicenseIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs right before each pick, as in the other two click handlers.
                baseActivity.setImageSelectListenerProfileCar(ProfileDocsTabFragment.this);

                // Code 1001 marks the picked image as the license.
                openGallery(REQUEST_CODE_LICENCE_IMAGE);

            }
        });

        uploadResidanceIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                baseActivity.setImageSelectListenerProfileCar(ProfileDocsTabFragment.this);

                // Code 1002 marks the picked image as the residence proof.
                openGallery(REQUEST_CODE_RESIDENCE_IMAGE);

            }
        });


        cadrastralUpdateIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                baseActivity.setImageSelectListenerProfileCar(ProfileDocsTabFragment.this);

                // Code 1003 marks the picked image as the cadastral license.
                openGallery(REQUEST_CODE_CAD_LICENCE_IMAGE);

            }
        });

    }

    private void setProfileDocTabData() {

        // Returns without touching the views when no profile is stored or it has no driver data.
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();

        if (userProfileData != null) {
            if (userProfileData.driverData != null) {

                // Picasso throws IllegalArgumentException for an empty path. Each image has its
                // own try, so one bad path stops neither the other images nor the dates and
                // banners below.
                try {
                    // Only null is tested here, so an empty license path reaches Picasso and is
                    // caught below.
                    if (userProfileData.driverData.license_image != null) {
                        Picasso.with(baseActivity).load(userProfileData.driverData.license_image).into(licenseImageRIV);
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                try {
                    // Null or empty paths skip loading, and the view keeps its current image.
                    if (userProfileData.driverData.residence_proof_image != null && !userProfileData.driverData.residence_proof_image.equals("")
                            && !userProfileData.driverData.residence_proof_image.isEmpty()) {
                        Picasso.with(baseActivity).load(userProfileData.driverData.residence_proof_image).into(residanceImageRIV);
                    }


                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                try {


                    if (userProfileData.driverData.cadastral_license_image_file != null && !userProfileData.driverData.cadastral_license_image_file.equals("")
                            && !userProfileData.driverData.cadastral_license_image_file.isEmpty()) {
                        Picasso.with(baseActivity).load(userProfileData.driverData.cadastral_license_image_file).into(cadrastralRIV);
                    }

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // Both dates are shown exactly as stored, with no reformatting.
                licenseExpireTV.setText(userProfileData.driverData.license_expiration_date);
                cardrastlExpireTV.setText(userProfileData.driverData.cadastral_license_expiry_date);

                // Status rule, case-insensitive: "Pending" or "Yes" gives a red background, a
                // visible message and the gallery icon. Any other value, or null, gives green, a
                // hidden message and the edit icon. For example, "no" shows green.
                if (userProfileData.driverData.licence_expired != null) {
                    if (userProfileData.driverData.licence_expired.equalsIgnoreCase("Pending")) {
                        licenceMessageCBTV.setText(R.string.pending_caps);
                        licenceMessageCBTV.setVisibility(View.VISIBLE);
                        licenseLL.setBackgroundResource(R.drawable.background_red_gradient);
                        uploadLicenseIV.setImageResource(R.mipmap.btn_choose_photo_gallery_32_32);
                    } else if (userProfileData.driverData.licence_expired.equalsIgnoreCase("Yes")) {
                        licenceMessageCBTV.setText(R.string.expirated_caps);
                        licenceMessageCBTV.setVisibility(View.VISIBLE);
                        licenseLL.setBackgroundResource(R.drawable.background_red_gradient);
                        uploadLicenseIV.setImageResource(R.mipmap.btn_choose_photo_gallery_32_32);
                    } else {
                        licenceMessageCBTV.setVisibility(View.GONE);

                        licenseLL.setBackgroundResource(R.drawable.background_green_gradient);
                        uploadLicenseIV.setImageResource(R.mipmap.btn_edit_32_32);
                    }
                } else {
                    licenceMessageCBTV.setVisibility(View.GONE);

                    licenseLL.setBackgroundResource(R.drawable.background_green_gradient);
                    uploadLicenseIV.setImageResource(R.mipmap.btn_edit_32_32);
                }

                // The same status rule as for the license, applied to the cadastral-license
                // fields.
                if (userProfileData.driverData.cadastral_licence_expired != null) {
                    if (userProfileData.driverData.cadastral_licence_expired.equalsIgnoreCase("Pending")) {
                        cadastralMessageCBTV.setText(R.string.pending_caps);
                        cadastralMessageCBTV.setVisibility(View.VISIBLE);
                        cadastralLL.setBackgroundResource(R.drawable.background_red_gradient);
                        cadrastralUpdateIV.setImageResource(R.mipmap.btn_choose_photo_gallery_32_32);
                    } else if (userProfileData.driverData.cadastral_licence_expired.equalsIgnoreCase("Yes")) {
                        cadastralMessageCBTV.setText(R.string.expirated_caps);
                        cadastralMessageCBTV.setVisibility(View.VISIBLE);
                        cadastralLL.setBackgroundResource(R.drawable.background_red_gradient);
                        cadrastralUpdateIV.setImageResource(R.mipmap.btn_choose_photo_gallery_32_32);
                    } else {

                        cadastralMessageCBTV.setVisibility(View.GONE);
                        cadastralLL.setBackgroundResource(R.drawable.background_green_gradient);
                        cadrastralUpdateIV.setImageResource(R.mipmap.btn_edit_32_32);
                    }
                } else {
                    cadastralMessageCBTV.setVisibility(View.GONE);
                    cadastralLL.setBackgroundResource(R.drawable.background_green_gradient);
                    cadrastralUpdateIV.setImageResource(R.mipmap.btn_edit_32_32);
                }
            }
        }

    }


    private void openGallery(int requestCode) {
        // The picker opens only when checkPermissions returns true for both permissions.
        if (baseActivity.checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, Const.GALLERY_IMAGE_PERM_REQ_CODE)) {
            imageIntent(requestCode);
        }
    }


    private void imageIntent(int requestCode) {

        // Lets the user choose gallery or camera. The request code is passed through so the chosen
        // image comes back tagged with it.
        baseActivity.selectImage(Const.GALLERY_CAMERA_BOTH, false, requestCode);

    }


    /**
     * Builds multipart parameters from the held files and skips any that are null. For example,
     * after only a license pick, just Driver[license_image] is sent. The files are cleared only
     * after a successful reply, so files kept from an earlier failed upload are sent again
     * alongside the new one.
     */
    private void updateDocsApi() {
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            if (licenseImageFile != null) {
                try {
                    // If the file cannot be opened, the error is logged and that document is left
                    // out, but the request is still sent.
                    params.put("Driver[license_image]", licenseImageFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            if (residenceImageFile != null) {
                try {
                    params.put("Driver[residence_proof_image]", residenceImageFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }


            if (cadLicenseImageFile != null) {
                try {
                    params.put("Driver[cadastral_license_image_file]", cadLicenseImageFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Without a network nothing is sent and the held files stay for the next attempt.
            baseActivity.syncManager.sendToServer("api/driver/update-docs", params, this);
            baseActivity.startProgressDialog();
        }
    }



    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        // BaseFragment's handling runs before the update-docs reply is checked.
        super.onSyncSuccess(controller, action, status, jsonObject);

        // A failed reply with "error" shows that text as a toast. Other failed replies are
        // ignored.
        if (controller.equalsIgnoreCase("driver") && action.equalsIgnoreCase("update-docs")) {
                if (status) {
                    try {
                        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();

                        if (userProfileData != null) {
                            if (jsonObject.has("detail")) {
                                // Only driverData is replaced, and the other profile fields stay
                                // as stored. Without "detail" the stored driver data is kept and
                                // saved unchanged.
                                userProfileData.driverData = baseActivity.getDriverData(jsonObject.getJSONObject("detail"));
                            }
                        }


                        baseActivity.saveUserProfileDataInPrefStore(userProfileData);
                        // Clearing the fields keeps the next upload from sending these documents
                        // again.
                        licenseImageFile = null;
                        residenceImageFile = null;
                        cadLicenseImageFile = null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs after the catch, so the tab redraws from the store even when "detail"
                    // could not be parsed.
                    setProfileDocTabData();
                } else if (jsonObject.has("error")) {
                    baseActivity.showToast(jsonObject.optString("error"));
                }
        }
    }

    private void setValidationOnLicense() {
        String years = baseActivity.changeDateFormat(baseActivity.getUserProfileDataFromPrefStore().driverData.license_expiration_date, "yyyy-MM-dd", "yyyy");
        String month = baseActivity.changeDateFormat(baseActivity.getUserProfileDataFromPrefStore().driverData.license_expiration_date, "yyyy-MM-dd", "MM");
        String day = baseActivity.changeDateFormat(baseActivity.getUserProfileDataFromPrefStore().driverData.license_expiration_date, "yyyy-MM-dd", "dd");
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar expDateLic = new GregorianCalendar(Integer.parseInt(years), Integer.parseInt(month), Integer.parseInt(day));

        if (now.after(expDateLic)) {
            licenseLL.setBackgroundResource(R.drawable.background_red_gradient);
            licenceMessageCBTV.setText(R.string.expirated);
        } else {
            licenseLL.setBackgroundResource(R.drawable.background_green_gradient);
            licenceMessageCBTV.setText("");
        }
    }

    private void setValidationOnCadLicense() {

        String years = baseActivity.changeDateFormat(baseActivity.getUserProfileDataFromPrefStore().driverData.cadastral_license_image_file, "yyyy-MM-dd", "yyyy");
        String month = baseActivity.changeDateFormat(baseActivity.getUserProfileDataFromPrefStore().driverData.cadastral_license_image_file, "yyyy-MM-dd", "MM");
        String day = baseActivity.changeDateFormat(baseActivity.getUserProfileDataFromPrefStore().driverData.cadastral_license_image_file, "yyyy-MM-dd", "dd");
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar expDateLic = new GregorianCalendar(Integer.parseInt(years), Integer.parseInt(month), Integer.parseInt(day));

        if (now.after(expDateLic)) {
            cadastralLL.setBackgroundResource(R.drawable.background_red_gradient);
            cadastralMessageCBTV.setText(R.string.expirated);
        } else {
            cadastralLL.setBackgroundResource(R.drawable.background_green_gradient);
            cadastralMessageCBTV.setText("");
        }
    }


    @Override
    public void permGranted(int resultCode) {

    }

    @Override
    public void permDenied(int resultCode) {

    }


    /**
     * resultCode is the request code given to selectImage. A code that matches no document still
     * falls through to the upload.
     */
    @Override
    public void onImageSelected(String imagePath, int resultCode) {


        Bitmap bitmap;

        if (resultCode == REQUEST_CODE_LICENCE_IMAGE) {
            // The compressed bitmap is written to a cache file named after the current time in
            // milliseconds, for example 1234567890123.jpg, at JPEG quality 100.
            bitmap = baseActivity.imageCompress(imagePath);
            licenseImageFile = new File(baseActivity.getCacheDir(), System.currentTimeMillis() + ".jpg");
            // The stream is closed either way. When writing fails the field is cleared, so the
            // upload leaves the broken file out.
            try (OutputStream fOutputStream = new FileOutputStream(licenseImageFile)) {
                // At quality 100 the JPEG encoder compresses least, so any size reduction comes
                // from imageCompress.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                fOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                licenseImageFile = null;
            }
        } else if (resultCode == REQUEST_CODE_RESIDENCE_IMAGE) {
            bitmap = baseActivity.imageCompress(imagePath);
            // The same write-and-clear-on-failure steps as the license branch, for the residence
            // proof.
            residenceImageFile = new File(baseActivity.getCacheDir(), System.currentTimeMillis() + ".jpg");
            try (OutputStream fOutputStream = new FileOutputStream(residenceImageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                fOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                residenceImageFile = null;
            }
        } else if (resultCode == REQUEST_CODE_CAD_LICENCE_IMAGE) {
            bitmap = baseActivity.imageCompress(imagePath);
            // The same steps again, for the cadastral license.
            cadLicenseImageFile = new File(baseActivity.getCacheDir(), System.currentTimeMillis() + ".jpg");
            try (OutputStream fOutputStream = new FileOutputStream(cadLicenseImageFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                fOutputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                cadLicenseImageFile = null;
            }
        }

        // Uploads after every selection, including one whose write failed. Only the non-null file
        // fields go into the request.
        updateDocsApi();
    }

}
