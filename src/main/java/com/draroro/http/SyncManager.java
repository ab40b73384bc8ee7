/*
 * Wraps one shared AsyncHttpClient to send POST and GET requests to a configured base URL, with a
 * stored auth code and a language attached as headers. Callers get the singleton through
 * getInstance, call setBaseUrl, then call sendToServer or getFromServer. Each of those resolves
 * the path through getUrl, which reads the auth code from shared preferences. They then check
 * connectivity and dispatch with a ResponseHandler that turns client callbacks into
 * SyncEventListner calls. The auth code persists in the "http" preferences file through
 * setLoginStatus, while the logged-in flag lives only in memory.
 */
package com.draroro.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.HttpResponseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {

	/**
	 * Relative paths are appended to this with no separator added, so it should end with "/".
	 */
	private String sBaseUrl;
	private AsyncHttpClient client = null;
	/**
	 * Reloaded from preferences on every getUrl call that adds headers, so a value assigned here
	 * directly is replaced on the next request.
	 */
	public String auth_code = null;
	/**
	 * Kept in memory only: it starts false and changes only through handleCheck or setLoginStatus,
	 * never from the stored auth code.
	 */
	private boolean bLoggedin = false;
	private String appName = "SyncManager";
	private String languages;
	 private static final String PREFS_NAME = "http";

	private static SyncManager instance = null;
	protected Context mContext;

	protected SyncManager() {
	}

	/**
	 * Lazily created singleton; each call replaces the stored context, so preference reads and
	 * connectivity checks use the most recent caller's context.
	 */
	public static SyncManager getInstance(Context context) {
		if (instance == null) {
			instance = new SyncManager();
		}
		instance.setAct(context);
		return instance;
	}

	public void setBaseUrl(String url, String appName, String languages) {
		this.sBaseUrl = url;
		this.languages = languages;
		if (appName != null) {
			this.appName = appName;
		}
		// Prefixes the Android release, so app name "Demo" on release 11 becomes
		// "/Android.11/Demo"; getUrl applies this composed value as the user agent on each
		// request.
		this.appName = "/Android." + Build.VERSION.RELEASE + "/" + this.appName;
		getClient().setUserAgent(appName);
	}

	public void setAct(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns the URL unchanged; its effect is setting headers on the shared client rather than on
	 * a single request.
	 */
	private String addAuthCodeHeader(String url) {
		auth_code = getLoginStatus();
		log("auth_code set = " + (auth_code != null));
		getClient().addHeader("auth_code", auth_code);
		getClient().addHeader("language", languages);
		log("language = " + languages);

		return url;
	}

	public AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient();
		}
		return client;
	}

	public String getUrl(String url) {

		return getUrl(url, true);
	}

	public String getUrl(String url, boolean bAddAuthCode) {
		if (!url.contains("http://") && !url.contains("https://")) {
			if (url.startsWith("/")) {
				url = sBaseUrl + url.substring(1);
			} else {
				url = sBaseUrl + url;
			}
		}
		if (bAddAuthCode) {
			url = addAuthCodeHeader(url);
		}
		getClient().setUserAgent(appName);
		log("url  = " + url);
		return url;

	}

	public boolean isLoggedin() {
		return bLoggedin;
	}

	/**
	 * Records the login result reported by the caller and returns it.
	 */
	public boolean handleCheck(boolean status) {
		bLoggedin = status;
		return bLoggedin;
	}

	/**
	 * Returns true when the dummy response was delivered or the request was dispatched, and false
	 * only when no network is available. Dummy mode calls the listener synchronously with the
	 * canned JSON, passes api as both controller and action, and uses no network.
	 */
	public boolean sendToServer(String api, RequestParams params,
			SyncEventListner eventListner, boolean bDummy) throws JSONException {

		boolean bSent = true;
		if (bDummy == true) {
			eventListner.onSyncSuccess(api, api,true,new JSONObject(DummyConst.api));
		} else {

			// Resolved before the connectivity check, so the auth and language headers are
			// refreshed even when nothing is sent.
			String url = getUrl(api);
			if (isNetworkAvailable()) {
				log("sendToServer = " + url);
				getClient().post(url, params, new ResponseHandler(eventListner));
			} else {
				bSent = false;
			}
		}
		return bSent;
	}

	/**
	 * Never uses dummy mode, and returns false if a JSONException escapes.
	 */
	public boolean sendToServer(String api, RequestParams params,
			SyncEventListner eventListner) {
		boolean bSent = false;
		try {
			bSent = sendToServer(api, params, eventListner, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bSent;
	}

	// GET method
	public boolean getFromServer(String api, RequestParams params,
			SyncEventListner eventListner, boolean bDummy) throws JSONException {

		// Same flow as the POST variant, but issues a GET, so the params travel in the query
		// string.
		boolean bSent = true;
		if (bDummy == true) {
			eventListner.onSyncSuccess(api, api,true,new JSONObject(DummyConst.api));
		} else {

			String url = getUrl(api);
			if (isNetworkAvailable()) {
				log("sendToServer = " + url);
				getClient().get(url, params, new ResponseHandler(eventListner));
			} else {
				bSent = false;
			}
		}
		return bSent;
	}

	/**
	 * Never uses dummy mode, and returns false if a JSONException escapes.
	 */
	public boolean getFromServer(String api, RequestParams params,
			SyncEventListner eventListner) {
		boolean bSent = false;
		try {
			bSent = getFromServer(api, params, eventListner, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bSent;
	}

	/**
	 * Adapts client callbacks to SyncEventListner; each request gets its own instance bound to one
	 * listener.
	 */
	class ResponseHandler extends JsonHttpResponseHandler {
		private SyncEventListner listener = null;

		public ResponseHandler(SyncEventListner eventListner) {
			listener = eventListner;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				String responseString, Throwable throwable) {
			// A 403 HTTP error first reports onSyncForbidden with "Login", and the general
			// onSyncFailure below still runs afterwards.
			if (throwable instanceof HttpResponseException) {
				if (statusCode == 403) {
					listener.onSyncForbidden(statusCode, "Login");
				}

			}
			// If the listener's detailed handler throws, the status-only onSyncFailure is called
			// instead; an exception from that call propagates.
			try {
				listener.onSyncFailure(statusCode, headers, responseString,
						throwable);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onSyncFailure(statusCode);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONObject errorResponse) {
			// A null errorResponse throws on toString and ends up in the status-only fallback.
			try {
				listener.onSyncFailure(statusCode, headers,
						errorResponse.toString(), throwable);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onSyncFailure(statusCode);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable throwable, JSONArray errorResponse) {
			try {
				listener.onSyncFailure(statusCode, headers,
						errorResponse.toString(), throwable);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onSyncFailure(statusCode);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject response) {
			log(response.optString("controller") + "/" + response.optString("action"));

			// Status is upper-cased before comparing, so "ok" also counts as success; a missing
			// status yields an empty string and false, and a missing controller or action is
			// passed as "".
			try {
				listener.onSyncSuccess(response.optString("controller"),
						response.optString("action"), response
								.optString("status").toUpperCase()
								.contentEquals("OK"), response);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onSyncFailure(statusCode);
			}
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONArray response) {
			// Array and plain-string successes are only logged, so the listener never gets
			// onSyncSuccess for them.
			super.onSuccess(statusCode, headers, response);
			log(response.toString());
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				String responseString) {
			super.onSuccess(statusCode, headers, responseString);
			log(responseString);
		}

		@Override
		public void onProgress(long bytesWritten, long totalSize) {
			listener.onSyncProgress(bytesWritten, totalSize);

		}

		@Override
		public void onStart() {
			// The listener is notified before the base class handles the event.
			listener.onSyncStart();
			super.onStart();
		}

		@Override
		public void onFinish() {
			listener.onSyncFinish();
			super.onFinish();
		}
	}

	/**
	 * Reads preferences on every call and returns null when no code is stored.
	 */
	public String getLoginStatus() {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String loginValid = settings.getString("auth_code", null);
		log("PrefStoreloginValid " + (loginValid != null));
		return loginValid;
	}

	public void setLoginStatus(String pAuth_code) {
		// A non-null code must be exactly 32 characters or this throws before anything is stored;
		// null clears the code and marks the session logged out.
		if ((pAuth_code != null) && (pAuth_code.length() != 32)) {
			throw new RuntimeException("Auth Code is not valid");
		}

		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putString("auth_code", pAuth_code);
		// apply writes to disk asynchronously, but the in-memory preferences reflect the change
		// immediately.
		editor.apply();
		bLoggedin = (pAuth_code != null);
		log("PrefStoreloginValid " + (pAuth_code != null));
	}

	public boolean isNetworkAvailable() {
		boolean bIsNetworkAvailable = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			// True only when an active network exists and is CONNECTED; a network that is still
			// connecting counts as unavailable.
			bIsNetworkAvailable = (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED);
		}
		
	
		return bIsNetworkAvailable;
	}

	private void log(String str) {
		// Every message is logged at error level under the tag "http".
		Log.e(PREFS_NAME, str);
	}
}
