package com.weltario.extremspeedup.http;

import android.content.Context;

import com.loopj.android.http.RequestParams;

/**
 * A single static client, created when the class loads, serves every request.
 */
public class AsyncHttp {

    private static com.loopj.android.http.a asyncHttpClient;

    static {
        asyncHttpClient = new com.loopj.android.http.a(false, 80, 443);
        asyncHttpClient.a(10000);
    }

    /**
     * This returns the shared instance, so any change made through it affects all later requests.
     */
    public static com.loopj.android.http.a getAsyncHttpClient() {
        return asyncHttpClient;
    }

    /**
     * All helpers forward to the same static client.
     */
    public static void postEntity(Context context, String url, cz.msebera.android.httpclient.entity.f entity,
            String contentType, com.loopj.android.http.c responseHandler) {
        asyncHttpClient.a(context, url, entity, contentType, responseHandler);
    }

    public static void getWithParams(String url, RequestParams requestParams, com.loopj.android.http.c responseHandler) {
        asyncHttpClient.a(url, requestParams, responseHandler);
    }

    public static void get(String url, com.loopj.android.http.c responseHandler) {
        asyncHttpClient.a(url, responseHandler);
    }
}
