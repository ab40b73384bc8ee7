/*
 * Callbacks that a request's caller receives over its lifetime. BaseActivity implements all of
 * them with logging or no-ops, so a screen overrides only what it needs and tells its replies
 * apart by controller and action.
 */
package com.draroro.http;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Callbacks of a request sent through SyncManager.
 */
public interface SyncEventListner {

	void onSyncSuccess(String controller, String action, boolean status,
			JSONObject jsonObject);

	void onSyncFailure(int statusCode);

	void onSyncFailure(int statusCode, Header[] headers,
			String responseString, Throwable throwable);

	void onSyncForbidden(int statusCode, String responseString);

	void onSyncStart();

	void onSyncFinish();

	void onSyncProgress(long bytesWritten, long totalSize);

	void onSyncProgress(int bytesWritten, int totalSize);
}
