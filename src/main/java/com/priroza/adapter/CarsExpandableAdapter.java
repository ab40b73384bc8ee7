/*
 * Shows the driver's cars as an expandable list. Each group row shows the car's number, type and
 * plate with a delete button, and its single child row shows the car document and stamp images
 * with expiry dates and buttons to replace them. A delete calls api/driver/delete-taxi, and on
 * success the fragment reloads the profile. A replacement image is picked through the activity,
 * compressed into a JPEG in the cache directory, and uploaded to api/driver/update-taxi for the
 * car at pos. The update reply replaces the matching car in the stored user profile, and the
 * adapter then reloads its list from that store.
 */
package com.priroza.adapter;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.data.TaxiData;
import com.priroza.data.UserProfileData;
import com.priroza.fragment.ProfileCarTabFragment;
import com.priroza.utils.Const;
import com.priroza.utils.CustomBoldTextView;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;
import com.draroro.http.SyncEventListner;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CarsExpandableAdapter extends BaseExpandableListAdapter implements SyncEventListner, BaseActivity.PermCallback, BaseActivity.ImageSelectCallback {
    /**
     * Request codes passed to selectImage. They come back as resultCode in onImageSelected to tell
     * a document pick from a stamp pick.
     */
    private static final int CAR_IMAGE_FILE = 1001;
    private static final int CAR_STAMP_IMAGE_FILE = 1002;
    private BaseActivity baseActivity;
    private LayoutInflater layoutInflater;
    private ArrayList<TaxiData> taxiDatas;
    /**
     * Pending upload files. Both are set to null after every changeCarDocImage, so at most one is
     * non-null when a request is built.
     */
    private File imageFile;
    private File stampImageFile;
    /**
     * Group index of the car whose image is being replaced. It is set by either update button and
     * read when the upload URL is built.
     */
    private int pos;
    private ProfileCarTabFragment profileFragment;

    public CarsExpandableAdapter(BaseActivity context, ArrayList<TaxiData> objects, ProfileCarTabFragment profileFragment) {
        this.baseActivity = context;
        this.taxiDatas = objects;
        this.profileFragment = profileFragment;
        // Registering here makes the activity deliver picked images to onImageSelected.
        baseActivity.setImageSelectListenerProfileCar(this);
        layoutInflater = (LayoutInflater) baseActivity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return taxiDatas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each car has exactly one child row, the document panel.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return taxiDatas.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child maps to the same TaxiData as its group.
        return taxiDatas.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder viewholder;
        if (convertView == null) {
            viewholder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.car_expandable_parent, null);
            viewholder.noOfCar1TV = (TextView) convertView.findViewById(R.id.noOfCar1TV);
            viewholder.taxiName1TV = (CustomBoldTextView) convertView.findViewById(R.id.taxiName1TV);
            viewholder.taxiNumber1TV = (CustomBoldTextView) convertView.findViewById(R.id.taxiNumber1TV);
            viewholder.delete1IV = (ImageView) convertView.findViewById(R.id.delete1IV);
            convertView.setTag(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        viewholder.carProfileData = taxiDatas.get(groupPosition);

        // The delete button is hidden when only one car is listed, so the last car cannot be
        // deleted from this row.
        if (taxiDatas.size() == 1) {
            viewholder.delete1IV.setVisibility(View.GONE);
        } else {
            viewholder.delete1IV.setVisibility(View.VISIBLE);
        }
        // Example: group 0 shows the car string followed by 1.
        viewholder.noOfCar1TV.setText(baseActivity.getString(R.string.car) + (groupPosition + 1));
        viewholder.taxiName1TV.setText(viewholder.carProfileData.type);
        viewholder.taxiNumber1TV.setText(viewholder.carProfileData.license_plate);
        viewholder.delete1IV.setTag(viewholder);
        // The listener keeps the holder, not the position. Because holder.carProfileData is
        // reassigned on every bind, a click in a recycled row deletes the car that row currently
        // shows.
        viewholder.delete1IV.setOnClickListener(new Listener(viewholder) {
            @Override
            public void onClick(View v) {
                deleteCar("" + holder.carProfileData.id);
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolderChild childHolder;
        if (convertView == null) {
            childHolder = new ViewHolderChild();
            convertView = layoutInflater.inflate(R.layout.car_expandable_child, null);
            childHolder.carDocExpireTV = (TextView) convertView.findViewById(R.id.carDocExpireTV);
            childHolder.carDocTV = (TextView) convertView.findViewById(R.id.carDocTV);
            childHolder.stampExpierTV = (TextView) convertView.findViewById(R.id.stampExpierTV);
            childHolder.stampTV = (TextView) convertView.findViewById(R.id.stampTV);
            childHolder.carDocIV = (ImageView) convertView.findViewById(R.id.carDocIV);
            childHolder.carDocUpdateIV = (ImageView) convertView.findViewById(R.id.carDocUpdateIV);
            childHolder.stampIV = (ImageView) convertView.findViewById(R.id.stampIV);
            childHolder.stampUpdateIV = (ImageView) convertView.findViewById(R.id.stampUpdateIV);

            convertView.setTag(childHolder);
        } else {
            childHolder = (ViewHolderChild) convertView.getTag();
        }
        childHolder.carProfileData = taxiDatas.get(groupPosition);

        // Picasso throws IllegalArgumentException for an empty path. If the document load throws,
        // the stamp load is skipped as well.
        try {
            Picasso.with(baseActivity).load(childHolder.carProfileData.image_file).into(childHolder.carDocIV);
            Picasso.with(baseActivity).load(childHolder.carProfileData.stamp_image).into(childHolder.stampIV);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // The date is appended after a space only when it is non-null and non-empty. Otherwise
        // just the label is shown, which also clears text left over from a recycled row.
        if ((childHolder.carProfileData.stamp_image_expiry_date != null && !childHolder.carProfileData.stamp_image_expiry_date.isEmpty()) && !childHolder.carProfileData.stamp_image_expiry_date.equals("")) {
            childHolder.stampExpierTV.setText(baseActivity.getString(R.string.expiration_date_colon) + " " + childHolder.carProfileData.stamp_image_expiry_date);
        } else {
            childHolder.stampExpierTV.setText(baseActivity.getString(R.string.expiration_date_colon));
        }

        if ((childHolder.carProfileData.expiration_date != null && !childHolder.carProfileData.expiration_date.isEmpty()) && !childHolder.carProfileData.expiration_date.equals("")) {
            childHolder.carDocExpireTV.setText(baseActivity.getString(R.string.expiration_date_colon) + " " + childHolder.carProfileData.expiration_date);
        } else {
            childHolder.carDocExpireTV.setText(baseActivity.getString(R.string.expiration_date_colon));
        }
        childHolder.carDocUpdateIV.setTag(childHolder);
        childHolder.carDocUpdateIV.setOnClickListener(new Listner(groupPosition) {
            @Override
            public void onClick(View v) {
                // pos records this row's group so that the later upload in changeCarDocImage
                // targets this car.
                pos = groupPosition;
                openGallery(CAR_IMAGE_FILE);
            }
        });

        childHolder.stampUpdateIV.setTag(childHolder);
        childHolder.stampUpdateIV.setOnClickListener(new Listner(groupPosition) {
            @Override
            public void onClick(View v) {
                baseActivity.setImageSelectListenerProfileCar(CarsExpandableAdapter.this);
                pos = groupPosition;
                openGallery(CAR_STAMP_IMAGE_FILE);
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private void deleteCar(String id) {
        // Sends a GET with the id in the query and no parameters. The reply is handled in the
        // driver/delete-taxi branch of onSyncSuccess.
        baseActivity.syncManager.getFromServer("api/driver/delete-taxi?id=" + id, null, this);
    }

    @Override
    public void onSyncStart() {

    }

    @Override
    public void onSyncProgress(long bytesWritten, long totalSize) {

    }

    @Override
    public void onSyncFailure(int error) {

    }

    @Override
    public void onSyncForbidden(int statusCode, String forbiddenError) {

    }

    @Override
    public void onSyncSuccess(String controller, String action, boolean status, JSONObject result) {
        // Handles two replies: driver/update-taxi from an image upload and driver/delete-taxi from
        // a delete. Every other controller or action is ignored.
        if (controller.equals("driver") && action.equals("update-taxi")) {
            if (status) {

                try {
                    // When the reply carries the updated car, it is written into the stored
                    // profile. It becomes current_taxi if the ids match, and it replaces the entry
                    // with the same id in the car list.
                    if (result.has("detail")) {
                        TaxiData taxiData = baseActivity.getTaxiData(result.getJSONObject("detail"));
                        UserProfileData userProfileData = baseActivity.getUserProfileDataFromPrefStore();
                        if (userProfileData.current_taxi.id == taxiData.id) {
                            userProfileData.current_taxi = taxiData;
                        }
                        for (int i = 0; i < userProfileData.taxiDatas.size(); i++) {
                            if (userProfileData.taxiDatas.get(i).id == taxiData.id) {
                                // Removing and inserting at the same index keeps the car's place
                                // in the list. The break stops after the first match.
                                userProfileData.taxiDatas.remove(i);
                                userProfileData.taxiDatas.add(i, taxiData);
                                break;
                            }
                        }
                        baseActivity.saveUserProfileDataInPrefStore(userProfileData);
                    }
                    if (result.has("message")) {
                        baseActivity.showToast(result.optString("message"));
                    }
                    // The list is always reloaded from the store, even without a detail object, so
                    // the rows show the saved profile rather than the list passed to the
                    // constructor.
                    taxiDatas = baseActivity.getUserProfileDataFromPrefStore().taxiDatas;
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    // A failed reply is expected to carry an error message. A missing key is only
                    // logged.
                    baseActivity.showToast(result.getString("error"));
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        } else if (controller.equals("driver") && action.equals("delete-taxi")) {
            if (status) {
                try {
                    baseActivity.showToast(result.getString("message"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // After a successful delete, the profile is fetched again through the fragment
                // instead of removing the car from the local list.
                profileFragment.getUserProfileApi();
            } else {
                try {
                    baseActivity.showToast(result.getString("error"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSyncFinish() {

    }

    @Override
    public void onSyncProgress(int uploaded, int total) {

    }

    @Override
    public void onSyncFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

    }

    @Override
    public void permGranted(int resultCode) {

    }

    @Override
    public void permDenied(int resultCode) {

    }

    private void openGallery(int requestCode) {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};

        // The picker opens here only when checkPermissions returns true for both storage and
        // camera.
        if (baseActivity.checkPermissions(permissions, Const.GALLERY_IMAGE_PERM_REQ_CODE)) {
            imageIntent(requestCode);
        }
    }

    private void imageIntent(int requestCode) {
        // The request code is passed through to selectImage and returns as resultCode, which
        // decides which file field is filled.
        baseActivity.selectImage(Const.GALLERY_CAMERA_BOTH, false, requestCode);
    }

    @Override
    public void onImageSelected(String file, int resultCode) {
        // The picked image is compressed first. It is then written to a cache file named after the
        // current time in milliseconds, into imageFile or stampImageFile according to the request
        // code.
        Bitmap bitmap = baseActivity.imageCompress(file);
        if (resultCode == CAR_IMAGE_FILE) {
            imageFile = new File(baseActivity.getCacheDir(), System.currentTimeMillis() + ".jpg");
        } else if (resultCode == CAR_STAMP_IMAGE_FILE) {
            stampImageFile = new File(baseActivity.getCacheDir(), System.currentTimeMillis() + ".jpg");
        }
        OutputStream os = null;
        try {
            if (resultCode == CAR_IMAGE_FILE) {
                os = new FileOutputStream(imageFile);
            } else if (resultCode == CAR_STAMP_IMAGE_FILE) {
                os = new FileOutputStream(stampImageFile);
            }
            // Writes the bitmap as a JPEG at quality 100 into the chosen file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
            os.close();
            // The upload starts only after the stream is flushed and closed. Any exception before
            // this point skips the upload and only closes the stream.
            changeCarDocImage();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (os != null) os.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void changeCarDocImage() {
        RequestParams params = new RequestParams();
        // The document image is checked first. Only one image goes in each request, under either
        // Taxi[image_file] or Taxi[stamp_image].
        if (imageFile != null) {
            try {
                params.put("Taxi[image_file]", imageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (stampImageFile != null) {
            try {
                params.put("Taxi[stamp_image]", stampImageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // The pending files are cleared whether or not a request is sent, so a pick made without
        // a network connection is not sent later with another pick, or for another car.
        if (baseActivity.isNetworkAvailable()) {
            // The car id comes from taxiDatas at pos, the group whose update button was tapped.
            // The reply arrives in onSyncSuccess as update-taxi.
            baseActivity.syncManager.sendToServer("api/driver/update-taxi?id=" + taxiDatas.get(pos).id, params, this);
            baseActivity.startProgressDialog();
        }
        imageFile = null;
        stampImageFile = null;
    }

    private class ViewHolder {
        TextView noOfCar1TV;
        CustomBoldTextView taxiName1TV, taxiNumber1TV;
        ImageView delete1IV;
        /**
         * The car bound to this row. Click listeners read it through the holder, so it always
         * reflects the latest bind.
         */
        TaxiData carProfileData;
    }

    private class ViewHolderChild {
        TextView carDocTV, carDocExpireTV, stampExpierTV, stampTV;
        ImageView carDocIV, carDocUpdateIV, stampIV, stampUpdateIV;
        TaxiData carProfileData;
    }

    /**
     * Click listener that carries the group row's holder, which the delete button reads.
     */
    abstract class Listener implements View.OnClickListener {
        public ViewHolder holder;

        public Listener(ViewHolder holder) {
            this.holder = holder;
        }
    }

    /**
     * Click listener that carries a group position.
     */
    abstract class Listner implements View.OnClickListener {
        public int groupPosition;

        public Listner(int groupPosition) {
            this.groupPosition = groupPosition;
        }
    }
}
