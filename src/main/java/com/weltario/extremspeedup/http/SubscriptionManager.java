/*
 * Keeps one process-wide map from caller-chosen tags to Rx subscriptions, so work can be cancelled
 * later by its tag.
 */
package com.weltario.extremspeedup.http;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

import rx.Subscription;

/**
 * @Description : Subscription manager
 */
public class SubscriptionManager {
    /**
     * Volatile, so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile SubscriptionManager instance;
    private Map<Object, Subscription> subscriptions;
    private Map<Object, Call<ResponseBody>> calls;

    private SubscriptionManager() {
        subscriptions = new HashMap<>();
        calls = new HashMap<>();
    }

    public static SubscriptionManager getInstance() {
        if (null == instance) {
            synchronized (SubscriptionManager.class) {
                if (null == instance) {
                    instance = new SubscriptionManager();
                }
            }
        }
        return instance;
    }

    public void cancel(final Object tag) {
        if (!subscriptions.isEmpty()) {
            // Does nothing for an unknown tag; an entry whose subscription is already unsubscribed
            // stays in the map.
            if (null != subscriptions.get(tag)) {
                if (!subscriptions.get(tag).isUnsubscribed()) {
                    subscriptions.get(tag).unsubscribe();
                    subscriptions.remove(tag);
                }
            }
        }
    }

    public void add(final Object tag, final Subscription subscription) {
        // Replaces any earlier subscription under the same tag without unsubscribing it.
        subscriptions.put(tag, subscription);
    }
}
