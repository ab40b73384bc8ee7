package com.draroro.http;

/**
 * The HTTP library's RequestParams, under the package SyncManager uses.
 */
public class RequestParams extends com.loopj.android.http.RequestParams {
}
