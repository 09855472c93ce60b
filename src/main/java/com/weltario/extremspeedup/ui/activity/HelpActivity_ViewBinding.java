/*
 * Wires HelpActivity's feedback button and back icon to its onViewClicked method when constructed,
 * and detaches both listeners on unbind. Each click passes through a DebouncingOnClickListener
 * before reaching onViewClicked, which then applies its own fast-click check.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class HelpActivity_ViewBinding implements Unbinder {
  private HelpActivity target;

  /**
   * Kept so that unbind can remove the listener, because the activity has no field for this view.
   */
  private View viewHelpFeedback;

  private View viewIncludeBack;

  @UiThread
  public HelpActivity_ViewBinding(final HelpActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_help_feedback, "method 'onViewClicked'");
    viewHelpFeedback = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_include_back, "method 'onViewClicked'");
    viewIncludeBack = view;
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
    HelpActivity target = this.target;
    // A second unbind finds target already null and throws instead of touching the released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    viewHelpFeedback.setOnClickListener(null);
    viewHelpFeedback = null;
    viewIncludeBack.setOnClickListener(null);
    viewIncludeBack = null;
  }
}
