/*
 * Connects the back and commit views of ProxyLogSubmitActivity to its close and commit methods
 * through debouncing click listeners, which drop repeated taps in quick succession. It keeps the
 * target and both views so that unbind can detach them later, and it allows only one unbind.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class ProxyLogSubmitActivity_ViewBinding implements Unbinder {
    private ProxyLogSubmitActivity target;
    private View backView;
    private View commitView;

    @UiThread
    public ProxyLogSubmitActivity_ViewBinding(final ProxyLogSubmitActivity target, View source) {
        this.target = target;
        // findRequiredView throws if the id is missing from the layout, naming the bound method in
        // its message.
        View back = Utils.findRequiredView(source, R.id.iv_back, "method 'close'");
        this.backView = back;
        back.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.close();
            }
        });
        View commit = Utils.findRequiredView(source, R.id.btn_commit, "method 'commit'");
        this.commitView = commit;
        commit.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.commit();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ProxyLogSubmitActivity target = this.target;
        // A null target marks an earlier unbind, so a second call skips the cleanup and reaches
        // the exception.
        if (target != null) {
            this.target = null;
            this.backView.setOnClickListener(null);
            this.backView = null;
            this.commitView.setOnClickListener(null);
            this.commitView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
