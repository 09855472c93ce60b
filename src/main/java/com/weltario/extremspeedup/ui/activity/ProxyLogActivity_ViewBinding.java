/*
 * Connects the proxy log activity's layout views to its fields and routes taps on the back icon
 * and the submit text to the activity's back and submitCommitLog methods. The constructor looks up
 * eight views as required, so a missing view or a wrong type fails at bind time. Each click goes
 * through a debouncing listener. The two clickable views are kept so unbind can detach their
 * listeners. unbind nulls every bound field and works only once.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class ProxyLogActivity_ViewBinding implements Unbinder {
    private ProxyLogActivity target;
    private View backView;
    private View submitView;

    @UiThread
    public ProxyLogActivity_ViewBinding(final ProxyLogActivity target, View source) {
        this.target = target;
        target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
        target.llEmpty = Utils.findRequiredViewAsType(source, R.id.ll_empty, "field 'llEmpty'", LinearLayout.class);
        target.ll_domain_prompt = Utils.findRequiredViewAsType(source, R.id.ll_domain_prompt, "field 'll_domain_prompt'", LinearLayout.class);
        target.tv_domain_prompt = Utils.findRequiredViewAsType(source, R.id.tv_domain_prompt, "field 'tv_domain_prompt'", TextView.class);
        target.tv_domain_time_prompt = Utils.findRequiredViewAsType(source, R.id.tv_domain_time_prompt, "field 'tv_domain_time_prompt'", TextView.class);
        target.ll_ip_prompt = Utils.findRequiredViewAsType(source, R.id.ll_ip_prompt, "field 'll_ip_prompt'", LinearLayout.class);
        target.tv_ip_prompt = Utils.findRequiredViewAsType(source, R.id.tv_ip_prompt, "field 'tv_ip_prompt'", TextView.class);
        target.tv_ip_time_prompt = Utils.findRequiredViewAsType(source, R.id.tv_ip_time_prompt, "field 'tv_ip_time_prompt'", TextView.class);
        // The back icon isn't stored on the activity; it is kept here only so its listener can be
        // removed.
        View clickView = Utils.findRequiredView(source, R.id.iv_back, "method 'back'");
        this.backView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.back();
            }
        });
        // clickView is reused for the submit view once the back view has been saved in backView.
        clickView = Utils.findRequiredView(source, R.id.tv_submit, "method 'submitCommitLog'");
        this.submitView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.submitCommitLog();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ProxyLogActivity target = this.target;
        // A second unbind call throws, because the first one cleared target.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.listView = null;
        target.llEmpty = null;
        target.ll_domain_prompt = null;
        target.tv_domain_prompt = null;
        target.tv_domain_time_prompt = null;
        target.ll_ip_prompt = null;
        target.tv_ip_prompt = null;
        target.tv_ip_time_prompt = null;
        // Detaching both listeners drops their references to the activity, so the activity can be
        // freed.
        this.backView.setOnClickListener(null);
        this.backView = null;
        this.submitView.setOnClickListener(null);
        this.submitView = null;
    }
}
