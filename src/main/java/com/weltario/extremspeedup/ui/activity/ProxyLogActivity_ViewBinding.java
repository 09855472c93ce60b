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
    public ProxyLogActivity_ViewBinding(final ProxyLogActivity proxyLogActivity, View view) {
        this.target = proxyLogActivity;
        proxyLogActivity.listView = Utils.findRequiredViewAsType(view, R.id.listview, "field 'listView'", ListView.class);
        proxyLogActivity.llEmpty = Utils.findRequiredViewAsType(view, R.id.ll_empty, "field 'llEmpty'", LinearLayout.class);
        proxyLogActivity.ll_domain_prompt = Utils.findRequiredViewAsType(view, R.id.ll_domain_prompt, "field 'll_domain_prompt'", LinearLayout.class);
        proxyLogActivity.tv_domain_prompt = Utils.findRequiredViewAsType(view, R.id.tv_domain_prompt, "field 'tv_domain_prompt'", TextView.class);
        proxyLogActivity.tv_domain_time_prompt = Utils.findRequiredViewAsType(view, R.id.tv_domain_time_prompt, "field 'tv_domain_time_prompt'", TextView.class);
        proxyLogActivity.ll_ip_prompt = Utils.findRequiredViewAsType(view, R.id.ll_ip_prompt, "field 'll_ip_prompt'", LinearLayout.class);
        proxyLogActivity.tv_ip_prompt = Utils.findRequiredViewAsType(view, R.id.tv_ip_prompt, "field 'tv_ip_prompt'", TextView.class);
        proxyLogActivity.tv_ip_time_prompt = Utils.findRequiredViewAsType(view, R.id.tv_ip_time_prompt, "field 'tv_ip_time_prompt'", TextView.class);
        View clickView = Utils.findRequiredView(view, R.id.iv_back, "method 'back'");
        this.backView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                proxyLogActivity.back();
            }
        });
        clickView = Utils.findRequiredView(view, R.id.tv_submit, "method 'submitCommitLog'");
        this.submitView = clickView;
        clickView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                proxyLogActivity.submitCommitLog();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        ProxyLogActivity proxyLogActivity = this.target;
        if (proxyLogActivity == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        proxyLogActivity.listView = null;
        proxyLogActivity.llEmpty = null;
        proxyLogActivity.ll_domain_prompt = null;
        proxyLogActivity.tv_domain_prompt = null;
        proxyLogActivity.tv_domain_time_prompt = null;
        proxyLogActivity.ll_ip_prompt = null;
        proxyLogActivity.tv_ip_prompt = null;
        proxyLogActivity.tv_ip_time_prompt = null;
        this.backView.setOnClickListener(null);
        this.backView = null;
        this.submitView.setOnClickListener(null);
        this.submitView = null;
    }
}
