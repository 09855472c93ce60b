/*
 * Connects the payment activity's layout views to its fields and routes clicks on the back text to
 * the activity's onViewClicked handler. The constructor fills the fields, and unbind clears them
 * and removes the click listener.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class PayCSH5Activity_ViewBinding implements Unbinder {
    private PayCSH5Activity target;
    private View backView;

    @UiThread
    public PayCSH5Activity_ViewBinding(final PayCSH5Activity target, View source) {
        this.target = target;
        target.payCsh5 = Utils.findRequiredViewAsType(source, R.id.pay_csh5, "field 'payCsh5'", WebView.class);
        // This single view is both stored in tv_pay_csh5_back and used as the click source, so it
        // is kept in backView for unbind.
        View backButton = Utils.findRequiredView(source, R.id.tv_pay_csh5_back, "field 'tv_pay_csh5_back' and method 'onViewClicked'");
        target.tv_pay_csh5_back = Utils.castView(backButton, R.id.tv_pay_csh5_back, "field 'tv_pay_csh5_back'", TextView.class);
        this.backView = backButton;
        // The debouncing listener drops rapid repeat clicks before they reach onViewClicked.
        backButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onViewClicked(view);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        PayCSH5Activity target = this.target;
        // A second unbind call throws, because target was cleared by the first.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.payCsh5 = null;
        target.tv_pay_csh5_back = null;
        // Removing the listener drops its reference to the activity, so the activity can be freed.
        this.backView.setOnClickListener(null);
        this.backView = null;
    }
}
