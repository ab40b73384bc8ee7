package com.draroro.http;

/**
 * The HTTP library's JsonHttpResponseHandler, under the package SyncManager uses.
 */
public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
