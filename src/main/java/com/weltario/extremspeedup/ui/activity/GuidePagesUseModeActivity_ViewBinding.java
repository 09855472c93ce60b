/*
 * Fills GuidePagesUseModeActivity's viewPager field with the ViewPager found under
 * viewpager_guidepages in the given root view, and findRequiredViewAsType fails if that view is
 * absent or of another type. unbind clears the field and throws if called a second time.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class GuidePagesUseModeActivity_ViewBinding implements Unbinder {
  private GuidePagesUseModeActivity target;

  @UiThread
  public GuidePagesUseModeActivity_ViewBinding(GuidePagesUseModeActivity target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager_guidepages, "field 'viewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GuidePagesUseModeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
  }
}
