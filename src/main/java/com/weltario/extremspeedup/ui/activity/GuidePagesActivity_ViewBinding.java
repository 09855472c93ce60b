/*
 * Binds GuidePagesActivity's viewPager field to the view with id viewpager_guidepages under the
 * given root view, and clears it again on unbind. The constructor does the lookup once, and unbind
 * may run only once, because a second call finds target null and throws.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class GuidePagesActivity_ViewBinding implements Unbinder {
  private GuidePagesActivity target;

  @UiThread
  public GuidePagesActivity_ViewBinding(GuidePagesActivity target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager_guidepages, "field 'viewPager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GuidePagesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
  }
}
