/*
 * Connects ShareRecordActivity's back button to onViewClicked, and removes that link on unbind.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import com.weltario.extremspeedup.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Butter Knife binding: routes clicks on the back button to onViewClicked through a debouncing
 * listener.
 */
public class ShareRecordActivity_ViewBinding implements Unbinder {
  private ShareRecordActivity target;

  private View viewIncludeBack;

  @UiThread
  public ShareRecordActivity_ViewBinding(final ShareRecordActivity target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id, naming the method in the message.
    viewIncludeBack = Utils.findRequiredView(source, R.id.iv_include_back, "method 'onViewClicked'");
    viewIncludeBack.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onViewClicked(view);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareRecordActivity target = this.target;
    // A second unbind fails here, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the listener and the view reference leaves the binding holding nothing from the
    // activity after unbinding.
    viewIncludeBack.setOnClickListener(null);
    viewIncludeBack = null;
  }
}
