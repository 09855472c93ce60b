/*
 * Connects the back view and both tab buttons of FeedbackSecondActivity2 to its onViewClicked
 * method through debouncing listeners, and unbind undoes it. The views are kept in fields only so
 * unbind can detach their listeners.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class FeedbackSecondActivity2_ViewBinding implements Unbinder {
  private FeedbackSecondActivity2 target;

  private View myFeedbackView;

  private View backView;

  private View recordView;

  @UiThread
  public FeedbackSecondActivity2_ViewBinding(final FeedbackSecondActivity2 target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.iv_include_back, "method 'onViewClicked'");
    backView = view;
    // DebouncingOnClickListener drops further clicks until it re-enables itself on the main
    // thread, so a quick double tap reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_feedback_myfeedback, "method 'onViewClicked'");
    myFeedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_feedback_record, "method 'onViewClicked'");
    recordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind throws; clearing target and the listeners removes the references from these
    // views back to the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    backView.setOnClickListener(null);
    backView = null;
    myFeedbackView.setOnClickListener(null);
    myFeedbackView = null;
    recordView.setOnClickListener(null);
    recordView = null;
  }
}
