/*
 * On receiving its broadcast, registers a local receiver for registration events and starts
 * MyRegistrationIntentService. When that service broadcasts "registrationComplete" with a "token"
 * extra, the token is posted to "api/user/check" through SyncManager, but only if an auth code is
 * stored. The context from the latest onReceive is kept in a field and used by both initGCM and
 * check, so it must be set before initGCM runs.
 */
package com.welteria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.priroza.MyRegistrationIntentService;
import com.draroro.http.SyncEventListner;
import com.draroro.http.SyncManager;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class BootUpReceiver extends WakefulBroadcastReceiver {

	/**
	 * Set on each onReceive and later used by the inner receiver's call to check.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		initGCM();
	}

	/**
	 * GCM: broadcast handler receiving the registration token
	 */

	private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			log("Received Broadcast");
			// Only "registrationComplete" leads to a request; the other filtered action produces
			// just the log line, and a missing token is ignored.
			if ("registrationComplete".equals(intent.getAction())) {
				String token = intent.getStringExtra("token");
				if (token != null) {
					log("token received");
					check(token);
				}
			}
		}
	};

	public void initGCM() {
		log("InitGCM method called");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.misstaxi.DISPLAY_MESSAGE");
		intentFilter.addAction("registrationComplete");
		// LocalBroadcastManager delivers only broadcasts sent within this process, so the token
		// must come from the app's own service.
		LocalBroadcastManager.getInstance(context).registerReceiver(
			mHandleMessageReceiver, intentFilter);

		Intent intent = new Intent(context, MyRegistrationIntentService.class);
		context.startService(intent);
	}

	// Sends the device token to the user check API when logged in.
	protected void check(final String token) {
		log("Check method called");
		final SyncManager syncManager = SyncManager.getInstance(context);
		// Skips the request when no auth code is stored, because SyncManager sends that code as a
		// header.
		if (syncManager.getLoginStatus() != null) {
			final String url = "api/user/check";
			final com.draroro.http.RequestParams params = new com.draroro.http.RequestParams();
			if (token != null) {
				params.put("AuthSession[device_token]", token);
			}

			// Every callback does nothing except the success log.
			SyncEventListner eventListner = new SyncEventListner() {

				@Override
				public void onSyncSuccess(String controller, String action,
						boolean status, JSONObject data) {
					log("Check-User Success after boot");
				}

				@Override
				public void onSyncFailure(int statuscode) {

				}

				@Override
				public void onSyncForbidden(int statuscode, String message) {

				}

				@Override
				public void onSyncStart() {

				}

				@Override
				public void onSyncFinish() {

				}

				@Override
				public void onSyncProgress(long bytesWritten, long totalSize) {

				}

				@Override
				public void onSyncFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {

				}

				@Override
				public void onSyncProgress(int position, int length) {

				}
			};

			// The return value is ignored, so when no network is available the token is simply not
			// sent.
			syncManager.sendToServer(url, params, eventListner);
		}
	}
	
	private void log(String string) {
		// Logs at error level under its own tag, separate from SyncManager's "http" tag.
		Log.e("CIGO",string);
	}
}
