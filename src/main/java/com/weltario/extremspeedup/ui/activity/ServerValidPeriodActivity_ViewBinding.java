/*
 * Binds the list view into ServerValidPeriodActivity and routes clicks on the back view to its
 * onViewClicked method through a debounced listener. unbind nulls the field and detaches the
 * listener, and it may run only once.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class ServerValidPeriodActivity_ViewBinding implements Unbinder {
  private ServerValidPeriodActivity target;

  /**
   * The back view has no field in the activity; it is kept here only so that unbind can remove its
   * listener.
   */
  private View viewBack;

  @UiThread
  public ServerValidPeriodActivity_ViewBinding(final ServerValidPeriodActivity target,
      View source) {
    this.target = target;

    View view;
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'mListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onViewClicked'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerValidPeriodActivity target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;

    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
