/*
 * Process-wide singleton that wraps LocalBroadcastManager to register, unregister and send in-app
 * broadcasts, and that holds one bound Activity. registerReceiver records, for each receiver, the
 * actions already registered, and skips a filter that brings no new action. unregisterReceiver
 * drops that record, so the same receiver can be registered again afterwards.
 */
package com.weltario.extremspeedup.ui.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The app's in-process broadcasts (LocalBroadcastManager), and the activity bound for receivers
 * that act on the current screen.
 */
public class ReceiverManager {
    private static ReceiverManager instance;
    private Activity activity;
    /**
     * Weak keys: a receiver's entry disappears once nothing else holds the receiver strongly.
     */
    private final Map<BroadcastReceiver, Set<String>> registeredActions = new WeakHashMap<>();

    private ReceiverManager() {
    }

    /**
     * Synchronized so two threads calling it together cannot each create an instance.
     */
    public static synchronized ReceiverManager getInstance() {
        if (instance == null) {
            instance = new ReceiverManager();
        }
        return instance;
    }

    /** 注册本地广播；接收者已注册过的 action 不再重复注册 */
    public synchronized void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        Set<String> actions = registeredActions.get(receiver);
        if (actions == null) {
            actions = new HashSet<>();
            registeredActions.put(receiver, actions);
        }
        // added turns true if any action in the filter is new. With A and B recorded, a filter of
        // B and C is registered whole. A filter of A and B, or one with no actions, returns
        // without registering.
        boolean added = false;
        for (int i = 0; i < filter.countActions(); i++) {
            added |= actions.add(filter.getAction(i));
        }
        if (!added) {
            return;
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** 注销本地广播 */
    public synchronized void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // The record is removed first, so a later registerReceiver treats every action as new.
        registeredActions.remove(receiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** 发送本地广播 */
    public void sendBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Holds a strong reference until another activity is bound; getActivity returns whichever was
     * bound last, or null.
     */
    public void bindActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
