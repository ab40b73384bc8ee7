/*
 * Lets a driver pick a cancellation reason from a server-loaded list, add a comment and cancel the
 * current ride. init hooks a layout listener that hides the send button while the keyboard is up.
 * It then requests the justification types into a list that the adapter already holds. Sending
 * posts baseActivity.cancelType with the comment to cancel-ride. A successful reply clears
 * cancelType, switches to HomeFragment and shows a dialog that closes only through OK.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.BaseActivity;
import com.priroza.adapter.CancelRideTypeAdapter;
import com.priroza.data.CancelTypeData;
import com.priroza.utils.NestedListView;
import com.draroro.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CncelRideFragment extends BaseFragment {

	private View view;
	private EditText addCommentET;
	private Button sendmessageBT;
	private View activityRootView;
	/**
	 * Tracks the last state the layout listener acted on, so the button's visibility changes only
	 * when the keyboard opens or closes, not on every layout pass.
	 */
	private boolean isKeyboardOpen = false;
	/**
	 * The same list instance the adapter is built on. Replies refill it in place with clear and
	 * add, so replacing the reference would leave the adapter showing the old list.
	 */
	ArrayList<CancelTypeData> cancelTypeDatas = new ArrayList<CancelTypeData>();
	CancelRideTypeAdapter cancelAdapter;
	private Dialog dialogCancel;

	@Override
	public @Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_cancel_ride, container, false);
		init();
		return view;
	}

	private void init() {
		keyBoardListenerMethod();
		addCommentET = (EditText) view.findViewById(R.id.addCommentET);
		sendmessageBT = (Button) view.findViewById(R.id.sendmessageBT);
		sendmessageBT.setOnClickListener(this);
		getRideCancelJustification();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.sendmessageBT:
			sendMessage();
			break;

		default:
			break;
		}
	}

	private void getRideCancelJustification() {
		baseActivity.syncManager.getFromServer(
				"api/driver/justification-types", null, this);

		// The adapter is attached right after the request is sent; it starts empty and is
		// refreshed when the reply arrives.
		NestedListView cancelTypeLV = (NestedListView) view
				.findViewById(R.id.cancelTypeLV);
		cancelAdapter = new CancelRideTypeAdapter(baseActivity, cancelTypeDatas);
		cancelTypeLV.setAdapter(cancelAdapter);
	}

	private void sendMessage() {
		String message = addCommentET.getText().toString().trim();
		// Empty or whitespace-only comments are refused; the selected type itself is not checked
		// here.
		if (message.isEmpty()) {
			baseActivity.showToast(getString(R.string.please_enter_message));
		} else {
			RequestParams param = new RequestParams();
			param.put("Justification[type_id] ", baseActivity.cancelType);
			param.put("Justification[comment]", message);
			param.put("Justification[ride_id]", "" + appData.journeyData.id);
			// No progress dialog is started, and onSyncSuccess does nothing with a failed reply.
			baseActivity.syncManager.sendToServer("api/driver/cancel-ride?ride_id="
					+ appData.journeyData.id, param, this);
		}
	}

	private void keyBoardListenerMethod() {

		activityRootView = view.findViewById(R.id.activity_root);

		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						// Root view height minus this layout's height; the gap grows when the soft
						// keyboard pushes the layout up.
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
						// For example, a root of 1920 and a layout of 1100 give a gap of 820; if
						// the threshold comes out at 600, the keyboard counts as open and the
						// button is hidden.
						if (heightDiff > BaseActivity.dpToPx(baseActivity,
								200f)) { // if more than 200 dp, its probably a
							// keyboard...

							if (!isKeyboardOpen) {
								sendmessageBT.setVisibility(View.GONE);
								isKeyboardOpen = true;
							}
						} else if (isKeyboardOpen) {
							sendmessageBT.setVisibility(View.VISIBLE);
							isKeyboardOpen = false;
						}
					}
				});
	}

	@Override
	public void onSyncSuccess(String controller, String action,
			boolean isSuccess, JSONObject jsonObject) {
		super.onSyncSuccess(controller, action, isSuccess, jsonObject);
		if (controller.equals("driver") && action.equals("cancel-ride")) {
			if (isSuccess) {
				// Clears the chosen type so a later cancel starts without one.
				baseActivity.cancelType = "";
				Fragment fragment = new HomeFragment();
				baseActivity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.frame_container, fragment)
						.addToBackStack(null).commitAllowingStateLoss();
				ShowCancelledRideDialog();
			}
		} else if (controller.equals("driver")
				&& action.equals("justification-types")) {
			if (isSuccess) {
				try {
					// Old entries are dropped first so a repeated request does not duplicate them.
					cancelTypeDatas.clear();
					JSONArray array = jsonObject.getJSONArray("list");
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						CancelTypeData cancelTypeData = new CancelTypeData();
						cancelTypeData.id = object.getString("id");
						cancelTypeData.type = object.getString("title");
						cancelTypeDatas.add(cancelTypeData);
					}
				} catch (Exception e) {
					// Any bad entry empties the whole list instead of leaving a partial one. For
					// example, three entries where the second lacks "title" yield an empty list,
					// and the adapter is still notified.
					cancelTypeDatas.clear();
				}
				cancelAdapter.notifyDataSetChanged();
			}
		}

	}

	private void ShowCancelledRideDialog() {
		dialogCancel = new Dialog(baseActivity);
		dialogCancel.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) baseActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_ride_canceeled_message,
				null);
		dialogCancel.setContentView(view);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialogCancel.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialogCancel.getWindow().setAttributes(lp);

		// Only the OK button can close it.
		dialogCancel.setCancelable(false);

		TextView contentTV = (TextView) view.findViewById(R.id.contentTV);
		contentTV.setText(getString(R.string.ride_has_been_cancelleds));
		Button okBT = (Button) view.findViewById(R.id.okBT);
		okBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogCancel.dismiss();
			}
		});

		dialogCancel.show();
	}

}
