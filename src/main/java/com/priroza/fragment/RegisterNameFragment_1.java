/*
 * First registration step. It collects a profile photo, a name, an email, a password twice and a
 * confirmation checkbox, then asks the server whether the email is already registered. Taps go
 * through onClick either to the photo flow (guidelines dialog, permission check, picker) or to
 * signUpValidation, which sends the check-mail request when every field passes. The reply reaches
 * onSyncSuccess. If the email is free, the form values and the image path are forwarded to
 * RegisterNumberFragment_2_1; if an account exists, the user is routed to login or to password
 * verification. The hosting BaseActivity is the shared state: this fragment registers itself there
 * for image and permission results and uses its sync manager, dialogs and toasts.
 */
package com.priroza.fragment;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.LoginActivity;
import com.priroza.activity.RegisterActivity;
import com.priroza.activity.VerifyPasswordActivity;
import com.priroza.utils.AsteriskPasswordTransformationMethod;
import com.priroza.utils.Const;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * While its view exists, this fragment is the activity's permission and image-selection callback,
 * so results from checkPermissions and selectImage come back to permGranted and onImageSelected.
 */
public class RegisterNameFragment_1 extends BaseFragment implements BaseActivity.PermCallback,
        BaseActivity.ImageSelectCallback {

    private View view;
    private RoundedImageView imageIV;
    private ImageButton addImageIB, updateImageIB;
    private EditText nameET, emailET, passwordET, confirm_passwordET;
    private CheckBox isWomenCB;
    /**
     * Compressed copy of the picked profile photo. It is null until onImageSelected gets a file
     * back, and signUpValidation will not continue while it is null. Its absolute path is what the
     * next step receives as filePath.
     */
    private File imageFile;
    /**
     * Filled from the check-mail reply's detail object and read straight away to choose between
     * the role toast, login and the continue/override dialog.
     */
    String completed_step, role_id;
    /**
     * Also taken from the check-mail detail and passed as extras to VerifyPasswordActivity. check
     * becomes "1" or "2" depending on which dialog button was tapped.
     */
    private String id, contactNo, contactCode, check;
    private Bundle bundle;
    private AlertDialog dialogSignUpInfo, photoGuiglinesDialog;
    /**
     * Read from this fragment's arguments and copied unchanged into the next step's bundle. Both
     * are null when no arguments were given.
     */
    private String stateName, cityName;
    private Button continueBT;
    private View activityRootView;
    /**
     * Kept in a field so onDestroyView can remove this exact listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Last keyboard state the layout listener saw, so continueBT's visibility changes only on a
     * transition and not on every layout pass.
     */
    private boolean isKeyboardOpen = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        view = inflater.inflate(R.layout.fragment_register_name_1, container, false);

        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Both callbacks must be set before any photo button can be tapped, because the picker and
        // permission results are delivered through them.
        baseActivity.setImageSelectListener(this);
        baseActivity.setPermCallback(this);

        // initUI looks views up in the view inflated above, so it must run after inflation.
        initUI();

        ((RegisterActivity) getActivity()).setFragmentInstance();

        bundle = getArguments();
        if (bundle != null) {
            stateName = bundle.getString("stateName");
            cityName = bundle.getString("cityName");
        }

        // Runs after initUI because the listener toggles continueBT, which initUI looks up.
        keyBoardListenerMethod();

        return view;
    }

    private void initUI() {
        imageIV = (RoundedImageView) view.findViewById(R.id.imageIV);
        addImageIB = (ImageButton) view.findViewById(R.id.addImageIB);
        updateImageIB = (ImageButton) view.findViewById(R.id.updateImageIB);
        nameET = (EditText) view.findViewById(R.id.nameET);
        emailET = (EditText) view.findViewById(R.id.emailET);
        passwordET = (EditText) view.findViewById(R.id.passwordET);
        confirm_passwordET = (EditText) view.findViewById(R.id.confirm_passwordET);
        isWomenCB = (CheckBox) view.findViewById(R.id.isWomenCB);

        baseActivity.normalHintBoldText(nameET);
        baseActivity.normalHintBoldText(emailET);
        baseActivity.normalHintBoldText(passwordET);
        baseActivity.normalHintBoldText(confirm_passwordET);
        passwordET.setTransformationMethod(new AsteriskPasswordTransformationMethod());
        confirm_passwordET.setTransformationMethod(new AsteriskPasswordTransformationMethod());

        continueBT = (Button) view.findViewById(R.id.continueBT);

        // When the view is rebuilt, for example on returning through the back stack while this
        // fragment instance still holds a photo, only the update button is shown.
        if (imageFile == null)
            updateImageIB.setVisibility(View.GONE);
        else {
            addImageIB.setVisibility(View.GONE);
            updateImageIB.setVisibility(View.VISIBLE);
        }

        // The fragment is the click listener for all three buttons, and onClick dispatches by view
        // id.
        continueBT.setOnClickListener(this);
        addImageIB.setOnClickListener(this);
        updateImageIB.setOnClickListener(this);

    }

    /**
     * The add button shows the photo guidelines first, while the update button goes straight to
     * the picker. The keyboard is hidden after validation whatever its outcome.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continueBT:
                signUpValidation();
                BaseActivity.hideSoftKeyboard(baseActivity);
                break;
            case R.id.addImageIB:
                photoDialog();
                break;
            case R.id.updateImageIB:
                openGallery();
                break;
        }
    }

    /**
     * Builds a new dialog on every tap and keeps it in photoGuiglinesDialog so that openGallery
     * can dismiss it. Its OK button leads on to the picker.
     */
    private void photoDialog() {
        photoGuiglinesDialog = new AlertDialog.Builder(baseActivity).create();
        View dialogView = baseActivity.getLayoutInflater().inflate(R.layout.dialog_register_photo_guidlines, null);
        photoGuiglinesDialog.setView(dialogView);
        Button okBT = (Button) dialogView.findViewById(R.id.okBT);
        okBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoGuiglinesDialog.dismiss();
                openGallery();
            }
        });

        photoGuiglinesDialog.show();
    }

    /**
     * When checkPermissions returns true the picker opens here. Otherwise the picker can still
     * open later through permGranted, which calls imageIntent.
     */
    private void openGallery() {
        if (photoGuiglinesDialog.isShowing()) {
            photoGuiglinesDialog.dismiss();
        }

        if (baseActivity.checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, Const.GALLERY_IMAGE_PERM_REQ_CODE))
            imageIntent();
    }

    /**
     * Asks the activity for a gallery-or-camera picker with the flag set to true (the
     * residence-proof step passes false). The chosen path comes back through onImageSelected.
     */
    private void imageIntent() {
        baseActivity.selectImage(Const.GALLERY_CAMERA_BOTH, true, Const.GALLERY_IMAGE_REQ_CODE);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, showing one toast: photo, name,
     * email presence, email format, password presence, password length of at least 6, confirmation
     * presence, match, then the checkbox. Name and email are trimmed before the empty test, but
     * passwords are not, so six spaces pass the length check. Example: password "abc12" has 5
     * characters and stops at the length toast.
     */
    private void signUpValidation() {
        if (imageFile == null) {
            baseActivity.showToast(baseActivity.getString(R.string.please_upload_profile_image));
        } else if (nameET.getText().toString().trim().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_name));
        } else if (emailET.getText().toString().trim().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_email));
        } else if (!baseActivity.isValidEmail(emailET.getText().toString())) {
            baseActivity.showToast(baseActivity.getString(R.string.enter_valid_email));
        } else if (passwordET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.please_enter_password));

        } else if (passwordET.getText().toString().length() < 6) {
            baseActivity.showToast(getString(R.string.password_length_should_be_greater_than_or_equal_to_6));

        } else if (confirm_passwordET.getText().toString().isEmpty()) {
            baseActivity.showToast(baseActivity.getString(R.string.please_enter_confirm_password));
        } else if (!passwordET.getText().toString().equals(confirm_passwordET.getText().toString())) {
            baseActivity.showToast(baseActivity.getString(R.string.password_and_confirm_password_does_not_match));
        } else if (!isWomenCB.isChecked())
            baseActivity.showToast(getString(R.string.please_confir_iam_woman));
        else {
            emailVerification();
        }
    }

    /**
     * Sends only the email, under "mail". Without a network nothing is sent and no message is
     * shown here. The progress dialog starts after the request is handed off, and the reply is
     * matched in onSyncSuccess by controller "user" and action "check-mail".
     */
    private void emailVerification() {
        if (baseActivity.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("mail", emailET.getText().toString());
            baseActivity.syncManager.sendToServer("api/user/check-mail", params, this);
            baseActivity.startProgressDialog();
        }
    }

    /**
     * Starts a new bundle holding the form values, stateName and cityName;
     * RegisterNumberFragment_2_1 later adds its own flag to this same bundle. imageFile cannot be
     * null here, because signUpValidation required it.
     */
    private void sendDataToNextFragment() {
        Fragment fragment = new RegisterNumberFragment_2_1();
        Bundle bundle = new Bundle();
        bundle.putString("name", nameET.getText().toString());
        bundle.putString("email", emailET.getText().toString());
        bundle.putString("password", passwordET.getText().toString());
        bundle.putString("stateName", stateName);
        bundle.putString("cityName", cityName);
        bundle.putString("filePath", imageFile.getAbsolutePath());
        fragment.setArguments(bundle);
        // addToBackStack lets Back return to this filled form. commitAllowingStateLoss lets the
        // commit go through even if the reply arrives after the activity saved its state.
        baseActivity.getSupportFragmentManager().beginTransaction().replace(R.id.register_container,
                fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Replies are told apart by controller and action. For check-mail, a true status means the
     * email is free and the flow moves on. A false status with msg and detail describes an
     * existing account, and msg alone is shown as a toast. A false status without msg does nothing
     * here.
     */
    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        super.onSyncSuccess(controller, action, status, jsonObject);


        if (controller.equalsIgnoreCase("user") && action.equalsIgnoreCase("check-mail")) {
            if (status) {
                sendDataToNextFragment();
            } else if (jsonObject.has("msg")) {


                if (jsonObject.has("detail")) {
                    try {
                        JSONObject detail = jsonObject.getJSONObject("detail");
                        // A key the detail lacks reads as "", so the routing below still runs.
                        id = detail.optString("id");
                        contactNo = detail.optString("contact_no");
                        contactCode = detail.optString("country_id");
                        role_id = detail.optString("role_id");
                        completed_step = detail.optString("completed_step");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Role "2" only gets a toast, and the user stays on this screen.
                    if (role_id.equals("2")) {

                        baseActivity.showToast(baseActivity.getString(R.string.register_as_driver));

                    } else {

                        // Completed step "7" counts as a finished account: the user goes to
                        // LoginActivity and this activity closes. Any other value, including ""
                        // from a missing key, opens the continue/override dialog.
                        if (completed_step.equals("7")) {

                            baseActivity.showToast(getString(R.string.yor_are_already_exist));
                            Intent intent = new Intent(baseActivity, LoginActivity.class);
                            startActivity(intent);
                            baseActivity.finish();


                        } else {
                            // Both dialog buttons open VerifyPasswordActivity with the same extras
                            // and differ only in check: "1" for continue and "2" for override. The
                            // contact number is put under the key "conatctNo" as written, and
                            // whatever reads that extra must use that exact key.
                            dialogSignUpInfo = new AlertDialog.Builder(baseActivity).create();
                            LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View view = inflater.inflate(R.layout.dialog_signup_info, null);
                            dialogSignUpInfo.setView(view);
                            Button continueBT = (Button) view.findViewById(R.id.continueBT);
                            Button overrideBT = (Button) view.findViewById(R.id.overrideBT);

                            continueBT.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogSignUpInfo.dismiss();
                                    check = "1";
                                    Intent intent = new Intent(baseActivity, VerifyPasswordActivity.class);
                                    intent.putExtra("id", id);
                                    intent.putExtra("contactCode", contactCode);
                                    intent.putExtra("conatctNo", contactNo);
                                    intent.putExtra("check", check);
                                    startActivity(intent);
                                    baseActivity.finish();
                                }
                            });

                            overrideBT.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialogSignUpInfo.dismiss();
                                    check = "2";
                                    Intent intent = new Intent(baseActivity, VerifyPasswordActivity.class);
                                    intent.putExtra("id", id);
                                    intent.putExtra("contactCode", contactCode);
                                    intent.putExtra("conatctNo", contactNo);
                                    intent.putExtra("check", check);
                                    startActivity(intent);
                                    baseActivity.finish();
                                }
                            });
                            dialogSignUpInfo.show();
                        }
                    }
                } else {
                    baseActivity.showToast(jsonObject.optString("msg"));

                }
            }

        } else if (controller.equalsIgnoreCase("user") && action.equalsIgnoreCase("logout")) {
            if (status) {
                NotificationManager notificationManager = (NotificationManager) baseActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
                Intent intent = new Intent(baseActivity, VerifyPasswordActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("contactCode", contactCode);
                intent.putExtra("conatctNo", contactNo);
                intent.putExtra("check", check);
                startActivity(intent);
                syncManager.setLoginStatus(null);
                syncManager.handleCheck(false);
            }
        }
    }

    /**
     * Sends the logout request with no parameters. Its reply is handled in the logout branch of
     * onSyncSuccess.
     */
    private void logout() {
        syncManager.sendToServer("api/user/logout", null, this);
    }

    /**
     * Any granted request opens the picker; resultCode is not looked at.
     */
    @Override
    public void permGranted(int resultCode) {
        imageIntent();
    }

    @Override
    public void permDenied(int resultCode) {

    }

    /**
     * Compresses the picked image, turns it into a file through the activity and shows that file
     * in imageIV. imageFile is assigned only after bitmapToFile returns, so a failure while
     * compressing or writing leaves the previous photo in place. A Picasso load failure is only
     * logged and does not stop the button update.
     */
    @Override
    public void onImageSelected(String imagePath, int resultCode) {
        try {
            Bitmap bitmap = baseActivity.imageCompress(imagePath);
            imageFile = baseActivity.bitmapToFile(bitmap);
            try {
                Picasso.with(baseActivity).load(imageFile).into(imageIV);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If bitmapToFile returns null, only the update button is hidden; the add button keeps
            // whatever visibility it had.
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

    /**
     * Treats the keyboard as open when the root view is more than 200 dp taller than this layout.
     * If dpToPx gives 600 for 200 dp, a 1920 px root and a 1100 px layout differ by 820, so
     * continueBT is hidden. Once the layout grows past 1320 px, the button shows again.
     */
    private void keyBoardListenerMethod() {
        activityRootView = view.findViewById(R.id.activity_root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > BaseActivity.dpToPx(baseActivity, 200.0F)) { // if more than 200 dp, it's probably a keyboard...
                    if (!isKeyboardOpen) {
                        continueBT.setVisibility(View.GONE);
                        isKeyboardOpen = true;
                    }
                } else if (isKeyboardOpen) {
                    continueBT.setVisibility(View.VISIBLE);
                    isKeyboardOpen = false;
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
