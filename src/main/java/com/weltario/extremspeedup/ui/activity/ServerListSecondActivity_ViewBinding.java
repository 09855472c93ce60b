/*
 * Binds views from an inflated layout into fields of ServerListSecondActivity and attaches
 * debounced click listeners that forward clicks to its closeActivity, toMyExpensesRecord and
 * requestServer methods. The constructor does all the binding in one pass. unbind undoes it by
 * nulling the activity's view fields and detaching every listener. unbind may run only once per
 * binding object.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;
import com.ryan.rv_gallery.GalleryRecyclerView;

public class ServerListSecondActivity_ViewBinding implements Unbinder {
  private ServerListSecondActivity target;

  /**
   * Each of the three views given a click listener is kept here, because unbind has to detach that
   * listener again.
   */
  private View viewIncludeBack;

  private View viewIncludeSubtitle;

  private View viewServerlistReset;

  @UiThread
  public ServerListSecondActivity_ViewBinding(final ServerListSecondActivity target, View source) {
    this.target = target;

    View view;
    target.rlServerlist2 = Utils.findRequiredViewAsType(source, R.id.rl_serverlist2, "field 'rlServerlist2'", GalleryRecyclerView.class);
    // The lookup description names both the field and the method, so the error for a missing view
    // reports both uses of it.
    view = Utils.findRequiredView(source, R.id.iv_include_back, "field 'iv_include_back' and method 'closeActivity'");
    target.iv_include_back = Utils.castView(view, R.id.iv_include_back, "field 'iv_include_back'", ImageView.class);
    viewIncludeBack = view;
    // The anonymous listener captures the activity through the final constructor parameter, so the
    // activity stays reachable from the view until unbind detaches the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeActivity(v);
      }
    });
    target.serverlistCurrentName = Utils.findRequiredViewAsType(source, R.id.tv_serverlist_currentname, "field 'serverlistCurrentName'", TextView.class);
    target.serverlistBlank = Utils.findRequiredViewAsType(source, R.id.serverlist_blank, "field 'serverlistBlank'", LinearLayout.class);
    target.tv_include_title = Utils.findRequiredViewAsType(source, R.id.tv_include_title, "field 'tv_include_title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_include_subtitle, "field 'tv_include_subtitle' and method 'toMyExpensesRecord'");
    target.tv_include_subtitle = Utils.castView(view, R.id.tv_include_subtitle, "field 'tv_include_subtitle'", TextView.class);
    viewIncludeSubtitle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toMyExpensesRecord(v);
      }
    });
    // The reset view only gets a click handler; no activity field holds it.
    view = Utils.findRequiredView(source, R.id.serverlist_reset, "method 'requestServer'");
    viewServerlistReset = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.requestServer(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ServerListSecondActivity target = this.target;
    // The first unbind clears target, so a second call fails here instead of touching views that
    // were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlServerlist2 = null;
    target.iv_include_back = null;
    target.serverlistCurrentName = null;
    target.serverlistBlank = null;
    target.tv_include_title = null;
    target.tv_include_subtitle = null;

    // Clearing the listeners drops the views' references to the anonymous handlers, and through
    // them to the activity.
    viewIncludeBack.setOnClickListener(null);
    viewIncludeBack = null;
    viewIncludeSubtitle.setOnClickListener(null);
    viewIncludeSubtitle = null;
    viewServerlistReset.setOnClickListener(null);
    viewServerlistReset = null;
  }
}
