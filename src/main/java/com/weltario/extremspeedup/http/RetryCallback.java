/*
 * Retrofit Callback base whose onFailure chooses between re-sending the call and switching server
 * IP, and subclasses supply onResponse. The retry counter lives in StaticStateUtils and is shared
 * by every instance. A timeout decides at once, and other failures decide after five seconds on a
 * one-thread scheduler.
 */
package com.weltario.extremspeedup.http;

import android.content.Context;

import com.weltario.extremspeedup.utils.StaticStateUtils;

import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;

public abstract class RetryCallback<T> implements Callback<T> {

    private final Call<T> mcall;
    private       Context mContext;

    protected RetryCallback(Call<T> call, Context context) {
        mcall = call;
        mContext = context;
    }

    private void retry(final Call<T> call) {
        // clone makes a fresh copy because a Retrofit Call that has already run cannot be enqueued
        // again; this same callback receives the copy's result.
        call.clone().enqueue(this);
    }

    @Override
    public void onFailure(final Call<T> call, Throwable t) {

        if (t instanceof SocketTimeoutException) {
            // The counter is read before it is incremented, so a retry happens only while it is
            // below zero; otherwise the counter goes back to zero and changeIp runs.
            if (StaticStateUtils.retryCount++ < 0) {
                retry(call);
            } else {
                StaticStateUtils.retryCount = 0;
                StaticStateUtils.changeIp(mContext);
            }

        } else {
            // other failures: wait 5 seconds before retrying or switching ip
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            scheduler.schedule(new Runnable() {

                @Override
                public void run() {
                    if (StaticStateUtils.retryCount++ < 0) {
                        retry(call);
                    } else {
                        StaticStateUtils.retryCount = 0;
                        StaticStateUtils.changeIp(mContext);
                    }
                }
            }, 5, TimeUnit.SECONDS);
            // The scheduled run still runs; the pool's thread then ends.
            scheduler.shutdown();

        }

    }
}
