/*
 * Shows the current journey's passenger (name, location, photo and a map pin) and offers call,
 * chat, navigation, panic, cancel-ride and start-ride actions. Data comes from
 * appData.journeyData, and each server request goes out through syncManager. Every reply arrives
 * in onSyncSuccess, which picks a branch by controller and action, then either opens a dialog or
 * replaces the fragment in R.id.frame_container. Chat and cancel each take two steps: the tap only
 * fetches a list (countries or cancel reasons), and the reply handler fills countryCodeDatas or
 * cancelTypeDatas before it opens the chat screen or the cancel dialog. The single dialog field is
 * shared by every dialog this class builds.
 */
package com.priroza.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priroza.R;
import com.priroza.activity.MainActivity;
import com.priroza.adapter.CancelRideTypeAdapter;
import com.priroza.data.CancelTypeData;
import com.priroza.data.CountryCodeData;
import com.priroza.data.OperatorSelectionData;
import com.priroza.utils.CustomBoldTextView;
import com.priroza.utils.NestedListView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.draroro.http.RequestParams;
import com.draroro.imageview.CircularImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePassengerInsideFragment extends BaseFragment {

	/**
	 * Kept across onCreateView calls, so the old view can be returned again when inflation fails.
	 */
	private View	view;
	private ImageButton	drawerIconIB;
	private ImageView chatIV,navIconIV,btnPanicIV,callIV;
	private TextView passengerLocationTV;
	private CircularImageView	profileCIV;
	private CustomBoldTextView passengerNameCBTV;
	private GoogleMap googleMap;
	private SupportMapFragment map;
	private Button okBT,answerBT,cancelBT,confirmBT;
	/**
	 * Every dialog builder overwrites this one reference, so it holds whichever dialog was opened
	 * last; the justification-types handler checks it before opening another.
	 */
	public Dialog dialog;
	private LinearLayout passengerInsideLL,cancelRideLL;
	private CancelRideTypeAdapter cancelAdapter;
	private String hitJourneyApi;
	/**
	 * Filled by the country/index reply and read by goToChat to turn the journey's countryId into
	 * a country code.
	 */
	private ArrayList<CountryCodeData> countryCodeDatas=new ArrayList<>();
	/**
	 * Filled by the justification-types reply and shared with the CancelRideTypeAdapter built in
	 * showCancelTypeDialog.
	 */
	ArrayList<CancelTypeData> cancelTypeDatas=new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// A view kept from an earlier call may still be attached to its old parent, and returning
		// it without detaching would fail when the framework adds it to the new container.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		// If inflation throws, view keeps the earlier instance, which is why that instance is
		// detached first.
		try {
			view = inflater.inflate(R.layout.fragment_home_passenger_inside,
					container, false);
		} catch (InflateException e) {
			/* map is already there, just return view as it is */
		}

		// initMap only asks for the map; the marker is placed later in the async callback, so
		// initUI runs without waiting for it.
		initMap();
		initUI();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// The map goes with the view; the next view asks for its own.
		googleMap = null;
		super.onDestroyView();
	}

	/**
	 * The reply is handled in the country/index branch, which fills countryCodeDatas and then
	 * calls goToChat, so every chat tap fetches the list again.
	 */
	private void getCountryCode() {
		syncManager.getFromServer("api/country/index",null,HomePassengerInsideFragment.this);
	}
	/*
	 * Initialize views here
	 */

	private void initUI() {
		hitJourneyApi = "true";
		drawerIconIB = (ImageButton) view.findViewById(R.id.drawerIconIB);
		btnPanicIV = (ImageView) view.findViewById(R.id.btnPanicIV);
		navIconIV = (ImageView) view.findViewById(R.id.navIconIV);
		passengerLocationTV = (TextView) view.findViewById(R.id.passengerLocationTV);
		profileCIV = (CircularImageView) view.findViewById(R.id.profileCIV);
		callIV = (ImageView) view.findViewById(R.id.callIV);
		chatIV = (ImageView) view.findViewById(R.id.chatIV);
		passengerNameCBTV = (CustomBoldTextView) view.findViewById(R.id.passengerNameCBTV);
		cancelRideLL = (LinearLayout)view.findViewById(R.id.cancelRideLL);
		passengerInsideLL = (LinearLayout) view.findViewById(R.id.passengerInsideLL);


		callIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDialerIntent();
			}
		});

		chatIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCountryCode();
			}
		});

		// The cast requires the host activity to be MainActivity.
		drawerIconIB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).slideMenu.open(false,true);
			}
		});

		btnPanicIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//show dialog yes or no
				showPanicDialog();
			}
		});

		cancelRideLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getRideCancelJustification();
			}
		});
		navIconIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null or "googleMap" MapSetting opens a Google Maps URL from the passenger's
				// current location to the destination, e.g. saddr=12.5,77.6&daddr=12.9,77.5.
				// "wazeMap" opens a Waze link to the destination only. Any other value does
				// nothing.
				if(baseActivity.store.getString("MapSetting")==null){
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + appData.journeyData.current_loc_lat + "," + appData.journeyData.current_loc_longt + "&daddr=" + appData.journeyData.destination_lat + "," + appData.journeyData.destination_longt));
					startActivity(intent);
				} else if(baseActivity.store.getString("MapSetting").equals("googleMap")){
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=" + appData.journeyData.current_loc_lat + "," + appData.journeyData.current_loc_longt + "&daddr=" + appData.journeyData.destination_lat + "," + appData.journeyData.destination_longt));
					startActivity(intent);
				} else if(baseActivity.store.getString("MapSetting").equals("wazeMap")){
					try {
						String url = "waze://?ll=" + appData.journeyData.destination_lat + "," + appData.journeyData.destination_longt + "&navigate=yes";
						Intent wazeIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(wazeIntent);
					} catch (ActivityNotFoundException ex) {
						try {
							Intent storeIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
							startActivity(storeIntent);
						}catch (Exception ex1){
							baseActivity.showToast("There are no service of waze map");
						}
					}
				}
			}
		});

		passengerInsideLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the ride; the reply is handled in the ride/start branch of onSyncSuccess.
				passengerInsideApi();//ride/start api
			}
		});

		// Any exception from filling the header, for example a null journeyData, is only logged,
		// so the screen still appears with blank fields.
		try {
			passengerLocationTV.setText(appData.journeyData.current_location);
			passengerNameCBTV.setText(appData.journeyData.passenger_name);
			Picasso.with(baseActivity).load(appData.journeyData.passenger_image).into(profileCIV);

		}catch (Exception e){
			e.printStackTrace();
		}
		
	}

	private void getRideCancelJustification() {
		// The reply lands in the justification-types branch, which rebuilds cancelTypeDatas and
		// only then opens the cancel dialog.
		baseActivity.syncManager.getFromServer("api/driver/justification-types",null,HomePassengerInsideFragment.this);
	}

	/**
	 * Lists the cancel reasons from cancelTypeDatas in a dialog that back or an outside tap cannot
	 * dismiss. Confirm goes on to CncelRideFragment only when baseActivity.cancelType is
	 * non-empty; otherwise it shows a toast and the dialog stays open.
	 */
	public void showCancelTypeDialog() {
		dialog = new Dialog(baseActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View objectView = inflater.inflate(R.layout.dialog_cancel_ride_type, null);

		dialog.setContentView(objectView);
		// Copies the window's current attributes and then overrides size and position: full width,
		// content height, centred.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;

		dialog.setCancelable(false);
		dialog.getWindow().setAttributes(lp);

		NestedListView cancelTypeLV = (NestedListView) objectView.findViewById(R.id.cancelTypeLV);
		cancelAdapter = new CancelRideTypeAdapter(baseActivity, cancelTypeDatas);
		cancelTypeLV.setAdapter(cancelAdapter);

		Button confirmBT = (Button) objectView.findViewById(R.id.confirmBT);
		Button cancelBT = (Button) objectView.findViewById(R.id.cancelBT);


		cancelBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		confirmBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(baseActivity.cancelType.isEmpty()){
					baseActivity.showToast(baseActivity.getString(R.string.please_select_Atleast_one_type));
				}else {
					dialog.dismiss();
					Fragment fragment = new CncelRideFragment();
					// commitAllowingStateLoss lets the replacement go through even after the
					// activity has saved its state, which a plain commit would reject.
					baseActivity.getSupportFragmentManager().beginTransaction()
							.replace(R.id.frame_container, fragment)
							.addToBackStack(null)
							.commitAllowingStateLoss();
				}
			}
		});
		dialog.show();
	}

	private void showPassengerDialog() {
		dialog = new Dialog(baseActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View objectView = inflater.inflate(R.layout.dialog_passenger_answer, null);

		dialog.setContentView(objectView);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;

		dialog.getWindow().setAttributes(lp);

		okBT = (Button) objectView.findViewById(R.id.okBT);
		answerBT = (Button) objectView.findViewById(R.id.answerBT);


		okBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		answerBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				goToChat();

			}
		});

		dialog.show();
	}

	/**
	 * A yes/no confirmation; only confirm sends the panic request, and it closes the dialog first.
	 */
	private void showPanicDialog() {
		dialog = new Dialog(baseActivity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View objectView = inflater.inflate(R.layout.dialog_confirm, null);

		dialog.setContentView(objectView);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;

		dialog.getWindow().setAttributes(lp);

		confirmBT = (Button) objectView.findViewById(R.id.confirmBT);
		cancelBT = (Button) objectView.findViewById(R.id.cancelBT);


		cancelBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		confirmBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				panicApi();
			}
		});

		dialog.show();
	}

	private void panicApi() {
		// With no network nothing is sent and nothing is shown; with a network the progress dialog
		// starts right after the request goes out.
		if (baseActivity.isNetworkAvailable()) {
			syncManager.getFromServer("api/driver/panic", null, this);
			baseActivity.startProgressDialog();
		}
	}

	/**
	 * Builds the chat partner from journeyData and opens ChatFragment on the back stack. The
	 * country is found by comparing the journey's countryId string, ignoring case, with each
	 * entry's numeric id as text, e.g. "3" matches the entry with id 3. When several entries match
	 * the last one wins, and when none match the country stays unset.
	 */
	private void goToChat() {
		OperatorSelectionData operatorSelectionData = new OperatorSelectionData(Parcel.obtain());
		operatorSelectionData.id = appData.journeyData.create_user_id;
		operatorSelectionData.full_name = appData.journeyData.passenger_name;
		operatorSelectionData.username = appData.journeyData.passenger_name;
		operatorSelectionData.image_file = appData.journeyData.passenger_image;
		operatorSelectionData.mobile_no = appData.journeyData.passenger_contact;
		operatorSelectionData.address = appData.journeyData.current_location;
		String countryCode = appData.journeyData.countryId;
		for(int j=0;j<countryCodeDatas.size();j++){

			if(countryCode.equalsIgnoreCase(String.valueOf(countryCodeDatas.get(j).id))){
				operatorSelectionData.country = countryCodeDatas.get(j).code;
			}
		}

		//now for starting Chat Screen we will need to start fragment for chat here
		Bundle bundle = new Bundle();
		// ChatFragment receives the partner data through its arguments under the key
		// "operatorData".
		bundle.putParcelable("operatorData",operatorSelectionData);
		Fragment frag = new ChatFragment();
		frag.setArguments(bundle);

		baseActivity.getSupportFragmentManager().beginTransaction()
				.replace(R.id.frame_container,frag)
				.addToBackStack(null)
				.commitAllowingStateLoss();
	}

	private void openDialerIntent() {
		if (null != appData && null != appData.journeyData) {
			// ACTION_DIAL only opens the dialer with the passenger's number filled in; the user
			// still has to place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + appData.journeyData.passenger_contact));
			startActivity(intent);
		}
	}

	/** ======================= api call ================== */
	private void passengerInsideApi() {
		// The journey id goes in the query string and the params are empty; with no network
		// nothing is sent.
		if (baseActivity.isNetworkAvailable()) {
			RequestParams params = new RequestParams();
			baseActivity.syncManager.sendToServer("api/ride/start?id=" + appData.journeyData.id, params, HomePassengerInsideFragment.this);
			baseActivity.startProgressDialog();
		}
	}

	/*
	 * Sync call
	 */

	@Override
	public void onSyncSuccess(String controller, String action, boolean status,
							  JSONObject response) {
		// The base class handles the reply first; the branches below match controller and action
		// exactly, except the panic branch, which ignores case.
		super.onSyncSuccess(controller, action, status, response);
		if (controller.equals("ride")&&action.equals("start")) {
			if (status) {
				// When the reply carries "detail", journeyData is replaced before moving to
				// HomeWeArrivedFragment, so that screen sees the updated journey. If parsing fails
				// the old data stays, and navigation still happens.
				if (response.has("detail")) {
					try {
						appData.journeyData = baseActivity.getJourneyData(response.getJSONObject("detail"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				baseActivity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.frame_container,new HomeWeArrivedFragment())
						.addToBackStack(null)
						.commitAllowingStateLoss();
			} else {
				try {
					baseActivity.showToast(response.getString("error"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if(controller.equals("ride")&&action.equals("cancel")){
			if (status) {
				// A successful cancel reply returns to HomeFragment; a failed one shows the
				// server's "error" text.
				Fragment fragPass = new HomeFragment();

				baseActivity.getSupportFragmentManager().beginTransaction()
						.replace(R.id.frame_container,fragPass)
						.addToBackStack(null)
						.commitAllowingStateLoss();
			} else {
				try {
					baseActivity.showToast(response.getString("error"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (controller.equalsIgnoreCase("driver")&&action.equalsIgnoreCase("panic")) {
			if (status) {
				// Success only shows a confirmation toast; the screen stays as it is.
				baseActivity.showToast(baseActivity.getString(R.string.send_help));
			} else {
				try {
					baseActivity.showToast(response.getString("error"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (controller.equals("driver")&&action.equals("justification-types")) {
			if (status) {
				try {
					// Cleared first so repeated fetches replace the reasons rather than append to
					// them.
					cancelTypeDatas.clear();
					JSONArray jArr = response.getJSONArray("list");
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject jObj = jArr.getJSONObject(i);
						CancelTypeData item = new CancelTypeData();
						item.id = jObj.getString("id");
						item.type = jObj.getString("title");
						cancelTypeDatas.add(item);
					}
					// A dialog is opened only when none exists or the last one is closed, so
					// repeated replies don't stack dialogs. A panic dialog still showing in the
					// shared field also blocks it.
					if (dialog==null){
						showCancelTypeDialog();
					}else if(!dialog.isShowing()){
						showCancelTypeDialog();
					}
				} catch (Exception e) {
					// Any parse error empties the list and no dialog is opened.
					cancelTypeDatas.clear();
				}
			}
		} else if (controller.equals("country") && action.equals("index")) {
			if (status) {
				// Cleared before parsing; if a JSONException occurs partway through, the entries
				// parsed so far remain and the chat screen is not opened.
				countryCodeDatas.clear();
				try {
					JSONArray jArr = response.getJSONArray("list");

					for (int i = 0; i < jArr.length(); i++) {
						JSONObject jObj = jArr.getJSONObject(i);
						CountryCodeData item = new CountryCodeData(Parcel.obtain());
						item.id = jObj.getInt("id");
						item.code = jObj.getString("code");
						item.name = jObj.getString("name");
						countryCodeDatas.add(item);
					}

					goToChat();

				} catch (JSONException e) {

				}
			} else {
				countryCodeDatas.clear();
			}
		}
	}
	/*======================For Map===========================*/
	private void initMap(){
		// The map is a child fragment declared in this fragment's layout, so it is looked up
		// through the child fragment manager.
		map=((SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map));

		try {
			// googleMap is cleared with each view, so each new view requests its map. The callback
			// assigns googleMap before calling setPassengerLocation, which needs it to be non-null.
			if (googleMap == null) {


				// onMapReady runs later on the main thread; it stores the map first because
				// setPassengerLocation draws on googleMap.
				map.getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap nMap) {
						nMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
							@Override
							public void onMapLoaded() {

							}
						});

						googleMap = nMap;
						setPassengerLocation();

					}
				});
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Places the passenger pin at the journey's current location and animates the camera to it at
	 * zoom 15; it does nothing when appData or journeyData is null.
	 */
	private void setPassengerLocation(){
		if (null!= appData && null!= appData.journeyData) {
			MarkerOptions passengerMarker = new MarkerOptions().position(new LatLng(appData.journeyData.current_loc_lat, appData.journeyData.current_loc_longt));
			passengerMarker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pin_passenger));
			googleMap.addMarker(passengerMarker);

			CameraPosition cameraPosition = new CameraPosition.Builder().target(
					new LatLng(appData.journeyData.current_loc_lat, appData.journeyData.current_loc_longt)).zoom(15).build();
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}
}
