/*
 * Connects the back button and the news row of an AboutusSecondActivity to its onViewClicked
 * method through debouncing click listeners. It keeps both views so that unbind can detach them
 * later.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class AboutusSecondActivity_ViewBinding implements Unbinder {
    private AboutusSecondActivity target;

    private View backView;
    private View newsView;

    @UiThread
    public AboutusSecondActivity_ViewBinding(final AboutusSecondActivity target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.iv_include_back, "method 'onViewClicked'");
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_aboutus_news, "method 'onViewClicked'");
        newsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // A second unbind throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        // Listeners are removed and view references dropped, so the anonymous listeners no longer
        // hold the activity.
        backView.setOnClickListener(null);
        backView = null;
        newsView.setOnClickListener(null);
        newsView = null;
    }
}
