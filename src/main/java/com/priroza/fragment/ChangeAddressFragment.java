/*
 * Lets a driver send a new address, optionally with a residence proof photo, to the server. The
 * fragment registers with the activity as its image callback before building the UI. The add and
 * update buttons check storage and camera permission and open the activity's image picker.
 * onImageSelected writes the returned picture to a JPEG in the cache directory and swaps which
 * button is visible. Continue checks the address and posts it with any photo, and a successful
 * reply is saved as the new profile before the profile screen opens.
 */
package com.priroza.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.activity.MainActivity;
import com.priroza.utils.Const;
import com.makeramen.roundedimageview.RoundedImageView;
import com.draroro.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeAddressFragment extends BaseFragment implements
		BaseActivity.PermCallback, BaseActivity.ImageSelectCallback {
	private ImageButton backIB, updateImageIB;
	private EditText addressET;
	private View view;
	private Button continueBT;
	private RoundedImageView imageIV;
	/**
	 * Photo to upload; it is null until a picture has been written successfully. It belongs to the
	 * fragment instance, so it outlives a rebuilt view and decides which image button initUI
	 * shows.
	 */
	private File imageFile;
	private ImageButton addImageIB;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup
			container, @Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_change_address, container,
				false);
		// Registered before the UI is built, so picker results started from this screen are
		// delivered to onImageSelected.
		baseActivity.setImageSelectListener(this);
		initUI();
		return view;
	}

	private void initUI() {
		backIB = (ImageButton) view.findViewById(R.id.backIB);
		addImageIB = (ImageButton) view.findViewById(R.id.addImageIB);
		addressET=(EditText) view.findViewById(R.id.addressET);

		imageIV = (RoundedImageView) view.findViewById(R.id.imageIV);
		updateImageIB = (ImageButton) view.findViewById(R.id.updateImageIB);

		if (imageFile == null) {
			updateImageIB.setVisibility(View.GONE);
		} else {
			addImageIB.setVisibility(View.GONE);
			updateImageIB.setVisibility(View.VISIBLE);
		}

		backIB.setOnClickListener(this);
		updateImageIB.setOnClickListener(this);
		addImageIB.setOnClickListener(this);

		// initiate button
		continueBT = (Button) view.findViewById(R.id.continueBT);
		continueBT.setOnClickListener(this);
		baseActivity.normalHintBoldText(addressET);
	}

	private void changeAddressApi() {
		RequestParams param = new RequestParams();
		// The address is added only when it is non-blank after trimming; the photo is optional,
		// and if its file cannot be opened the request goes out without it.
		if(!addressET.getText().toString().trim().isEmpty()) {
			param.put("User[address]", addressET
					.getText().toString());
		}
		if (imageFile != null) {
			try {
				param.put("Driver[residence_proof_image]",
						imageFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
			// This send has no network check and starts no progress dialog.
			baseActivity.syncManager.sendToServer("api/driver/change-address",
					param, this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.continueBT:

				// This check does not trim, so an address made only of spaces passes here but is
				// then left out of the request by changeAddressApi.
				if(addressET.getText().toString().isEmpty()){
					baseActivity.showToast(baseActivity.getString(R.string.enter_address));
				}else {
					changeAddressApi();
				}
				break;
			case R.id.addImageIB:
				openGallery();
				break;
			case R.id.updateImageIB:
				openGallery();
				break;
			case R.id.backIB:
				baseActivity.hideKeyBoard(addressET);
				baseActivity.getSupportFragmentManager().popBackStack();
				break;
		}
	}

	private void openGallery() {
		// The picker opens only when checkPermissions reports that both permissions are already
		// granted.
		if (baseActivity.checkPermissions(new String[]{Manifest.permission
						.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
				Const.GALLERY_IMAGE_PERM_REQ_CODE)) {
			imageIntent();
		}
	}

	private void imageIntent() {
		baseActivity.selectImage(Const.GALLERY_CAMERA_BOTH, false, Const.GALLERY_IMAGE_REQ_CODE);
	}

	@Override
	public void permGranted(int resultCode) {

	}

	@Override
	public void permDenied(int resultCode) {

	}

	@Override
	public void onImageSelected(String imagePath, int resultCode) {
		// The same compressed bitmap is both written to the file and shown in the preview; because
		// the file name is the current time in milliseconds, each pick creates a new cache file.
		Bitmap bitmap = baseActivity.imageCompress(imagePath);
		imageFile = new File(baseActivity.getCacheDir(),
				System.currentTimeMillis() + ".jpg");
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
	}

	@Override
	public void onSyncSuccess(String controller, String action, boolean
			status, JSONObject jsonObject) {
		super.onSyncSuccess(controller, action, status, jsonObject);

		if (controller.equalsIgnoreCase("driver") && action
				.equalsIgnoreCase("change-address")) {
			if (status) {
				try {
					// The stored profile is replaced only when the reply carries detail; the
					// message toast and the move to the profile screen follow, unless reading
					// detail throws first.
					if (jsonObject.has("detail")) {
						baseActivity.saveUserProfileDataInPrefStore
								(baseActivity.getUserProfileData
										(jsonObject.getJSONObject("detail")));
					}
					if (jsonObject.has("message")) {
						baseActivity.showToast(jsonObject
								.optString("message"));
					}
					((MainActivity) baseActivity).goToProfileFragment();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// A failed reply only shows the server's error text and leaves the screen open for
				// another try.
				if (jsonObject.has("error")) {
					baseActivity.showToast(jsonObject.optString("error"));
				}
			}
		}
	}
}
