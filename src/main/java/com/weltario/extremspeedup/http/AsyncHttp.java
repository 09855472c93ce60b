/*
 * Holds a single loopj AsyncHttpClient, created when the class loads, and exposes thin static
 * wrappers for POST with a body and for GET with or without parameters. Every call shares that
 * client and its settings.
 */
package com.weltario.extremspeedup.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;

public class AsyncHttp {

    private static AsyncHttpClient asyncHttpClient;

    static {
        // false leaves the library's default HTTPS socket handling unchanged, and 80 and 443 are
        // the plain and TLS ports; setTimeout is in milliseconds, here 10 seconds.
        asyncHttpClient = new AsyncHttpClient(false, 80, 443);
        asyncHttpClient.setTimeout(10000);
    }

    public static AsyncHttpClient getAsyncHttpClient() {
        return asyncHttpClient;
    }

    public static void postEntity(Context context, String url, HttpEntity entity,
            String contentType, AsyncHttpResponseHandler responseHandler) {
        asyncHttpClient.post(context, url, entity, contentType, responseHandler);
    }

    public static void getWithParams(String url, RequestParams requestParams, AsyncHttpResponseHandler responseHandler) {
        asyncHttpClient.get(url, requestParams, responseHandler);
    }

    public static void get(String url, AsyncHttpResponseHandler responseHandler) {
        asyncHttpClient.get(url, responseHandler);
    }
}
