/*
 * Shows a profile header (picture, name, phone and a joined-since date) taken from the user
 * profile kept in the activity's preference store. Below it, a child container hosts one of three
 * tab fragments, swapped by the three tab rows. Tapping the camera icon checks storage and camera
 * permissions and asks the activity to pick an image. The picked image comes back through
 * onImageSelected, which writes it as a cache JPEG and uploads it to api/user/update.
 * onSyncSuccess then saves the returned profile, refreshes this header and tells MainActivity to
 * refresh. The view is inflated once and reused, so callback registration, UI setup and the first
 * tab commit happen only on the first onCreateView of an instance.
 */
package com.priroza.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.MainActivity;
import com.priroza.data.UserProfileData;
import com.priroza.utils.Const;
import com.priroza.utils.CustomBoldTextView;
import com.priroza.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragmentMain extends BaseFragment implements BaseActivity.PermCallback,
        BaseActivity.ImageSelectCallback {
    private ImageView backIV;
    private CustomBoldTextView titleTV;
    private TextView mobileNoTV;
    private TextView lstSinceTV;
    private View view;
    private ImageView changeProfilePicIV;
    private ImageView profileIV;
    private LinearLayout profileLL, docsLL, carLL;
    private TextView carsTV, docsTV, profileTV;
    /**
     * Request code given to selectImage and checked again in onImageSelected, so only results of
     * this fragment's own image request are uploaded.
     */
    private static final int IMAGE_REQ_CODE = 820;
    /**
     * Cache file written for the latest upload; a new file replaces the reference on every
     * selection.
     */
    private File imageFile;
    private ImageView docsErrorIV;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in the field and returned as-is when the view is requested
        // again, so the setup below is not repeated and the header is not reloaded then.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_profile_main, container, false);
            // Registers this fragment with the activity so permission results and picked images
            // are delivered to permGranted, permDenied and onImageSelected.
            baseActivity.setPermCallback(this);
            baseActivity.setImageSelectListener(this);
            initUI();
            setProfileData();
        }
        return view;
    }

    private void setProfileData() {
        // With no stored profile nothing is filled, and the header keeps what the layout defines.
        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
        if (userProfileData != null) {
            try {
                // The image is resized and centre-cropped to 250x250 before the rounding
                // transform, and the placeholder shows until it loads. A thrown exception is
                // caught so name, phone and date below are still set.
                Picasso.with(baseActivity)
                        .load(userProfileData.image_file)
                        .placeholder(R.mipmap.ic_profiles)
                        .transform(new RoundedTransformation(125, 0))
                        .resize(250, 250).centerCrop().into(profileIV);
            } catch (Exception e) {
                e.printStackTrace();
            }

            titleTV.setText(userProfileData.full_name);
            mobileNoTV.setText(userProfileData.contact_no);
            String text = getString(R.string.miss_taxi_sience);
            // create_time is parsed with the pattern yyyy-MM-dd hh:mm:ss and re-formatted as
            // dd/MM/yyyy, then appended directly to the localized prefix string.
            lstSinceTV.setText(text + baseActivity.changeDateFormat(userProfileData.create_time, "yyyy-MM-dd hh:mm:ss", "dd/MM/yyyy"));
        }
    }

    private void initUI() {
        backIV = (ImageView) view.findViewById(R.id.backIV);
        profileIV = (ImageView) view.findViewById(R.id.profileIV);
        changeProfilePicIV = (ImageView) view.findViewById(R.id.changeProfilePicIV);

        titleTV = (CustomBoldTextView) view.findViewById(R.id.titleTV);
        mobileNoTV = (TextView) view.findViewById(R.id.mobileNoTV);
        lstSinceTV = (TextView) view.findViewById(R.id.lstSinceTV);

        profileLL = (LinearLayout) view.findViewById(R.id.profileLL);
        docsLL = (LinearLayout) view.findViewById(R.id.docsLL);
        carLL = (LinearLayout) view.findViewById(R.id.carLL);

        profileTV = (TextView) view.findViewById(R.id.profileTV);
        docsTV = (TextView) view.findViewById(R.id.docsTV);
        carsTV = (TextView) view.findViewById(R.id.carsTV);
        docsErrorIV = (ImageView) view.findViewById(R.id.docsErrorIV);

        // Casts the host to MainActivity, so this fragment only works inside that activity.
        backIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) baseActivity).goToHomeFragment();
            }
        });

        changeProfilePicIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registers again right before opening the picker, so the picked image is routed
                // back to this fragment.
                baseActivity.setImageSelectListenerProfileCar(ProfileFragmentMain.this);
                openGallery();
            }
        });


        // All three tab rows are handled by the onClick switch below.
        profileLL.setOnClickListener(this);
        docsLL.setOnClickListener(this);
        carLL.setOnClickListener(this);

        // The profile tab is shown first without touching the tab colours, so the initial
        // highlight is whatever the layout defines.
        Fragment fragment = new ProfileTabFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container_profile, fragment).
                commitAllowingStateLoss();
    }

    private void openGallery() {
        // imageIntent runs only when checkPermissions reports both permissions already granted;
        // permGranted is empty, so after a grant the user has to tap the camera icon again.
        if (baseActivity.checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, Const.GALLERY_IMAGE_PERM_REQ_CODE)) {
            imageIntent();
        }
    }

    @Override
    public void permGranted(int resultCode) {

    }

    @Override
    public void permDenied(int resultCode) {

    }

    private void imageIntent() {
        // The picked image path comes back in onImageSelected together with IMAGE_REQ_CODE.
        baseActivity.selectImage(Const.GALLERY_CAMERA_BOTH, true, IMAGE_REQ_CODE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each branch gives the tapped row colorPrimary with white text and the other two rows the
        // unselected background with colorPrimary text, then swaps the child fragment.
        switch (v.getId()) {

            case R.id.profileLL:
                profileLL.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                docsLL.setBackgroundColor(getResources().getColor(R.color.profile_tab_bg_unselected));
                carLL.setBackgroundColor(getResources().getColor(R.color.profile_tab_bg_unselected));

                carsTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                docsTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                profileTV.setTextColor(getResources().getColor(R.color.white));

                goToProfileTabFragment();
                break;
            case R.id.docsLL:
                profileLL.setBackgroundColor(getResources().getColor(R.color.profile_tab_bg_unselected));
                docsLL.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                carLL.setBackgroundColor(getResources().getColor(R.color.profile_tab_bg_unselected));

                carsTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                docsTV.setTextColor(getResources().getColor(R.color.white));
                profileTV.setTextColor(getResources().getColor(R.color.colorPrimary));


                goToProfileDocsTabFragment();

                break;
            case R.id.carLL:
                profileLL.setBackgroundColor(getResources().getColor(R.color.profile_tab_bg_unselected));
                docsLL.setBackgroundColor(getResources().getColor(R.color.profile_tab_bg_unselected));
                carLL.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

                carsTV.setTextColor(getResources().getColor(R.color.white));
                docsTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                profileTV.setTextColor(getResources().getColor(R.color.colorPrimary));
                gotoProfileCarTabFragment();
                break;
        }
    }


    /**
     * Each tab switch builds a new fragment and adds no back-stack entry, so tab state is not kept
     * and Back does not step through tabs. commitAllowingStateLoss lets the swap run even after
     * the state has been saved.
     */
    private void goToProfileTabFragment() {
        Fragment fragment = new ProfileTabFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container_profile, fragment).
                commitAllowingStateLoss();

    }

    private void goToProfileDocsTabFragment() {
        Fragment fragment = new ProfileDocsTabFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container_profile, fragment).
                commitAllowingStateLoss();
    }

    private void gotoProfileCarTabFragment() {
        Fragment fragment = new ProfileCarTabFragment();
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container_profile, fragment). commitAllowingStateLoss();

    }

    @Override
    public void onImageSelected(String imagePath, int resultCode) {
        // Without a network connection the picked image is dropped and nothing is written or sent.
        if (baseActivity.isNetworkAvailable()) {
            if (resultCode == IMAGE_REQ_CODE) {
                Bitmap bitmap = baseActivity.imageCompress(imagePath);
                // The current time in milliseconds names the file, so every upload gets its own
                // file in the cache directory.
                imageFile = new File(baseActivity.getCacheDir(), System.currentTimeMillis() + ".jpg");
                // The stream is closed whether or not writing succeeds; a file that could not be
                // written is not uploaded.
                try (OutputStream os = new FileOutputStream(imageFile)) {
                    // Written as JPEG at quality 100, the highest setting.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                RequestParams params = new RequestParams();
                try {
                    params.put("User[image_file]", imageFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // The reply arrives in onSyncSuccess as controller "user" and action "update". The
                // progress dialog starts after the request is queued.
                baseActivity.syncManager.sendToServer("api/user/update", params, this);
                baseActivity.startProgressDialog();
                baseActivity.log("File size " + imageFile.length());
            }
        }
    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject jsonObject) {
        // Only a successful user/update reply that carries "detail" changes anything; every other
        // reply is ignored here.
        if (controller.equals("user") && action.equals("update")) {
            if (status) {
                if (jsonObject.has("detail")) {
                    try {
                        // The detail object is parsed into UserProfileData and saved first,
                        // because setProfileData reads the header values back from the store.
                        baseActivity.saveUserProfileDataInPrefStore(baseActivity.getUserProfileData(jsonObject.getJSONObject("detail")));
                        setProfileData();
                        ((MainActivity) baseActivity).setData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
