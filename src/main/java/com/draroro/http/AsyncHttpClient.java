package com.draroro.http;

/**
 * The HTTP library's AsyncHttpClient, under the package SyncManager uses.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
