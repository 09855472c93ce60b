/*
 * Binds the login screen's views to LoginSecondActivity. The constructor looks up each required
 * view in source, checks its type and stores it in the activity's fields. It gives seven of those
 * views a debouncing click listener that calls the activity's onViewClicked. unbind undoes this
 * once: it clears the fields, detaches the listeners and drops the held views.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class LoginSecondActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared first in unbind; null here means the bindings were already
   * released, which unbind turns into an IllegalStateException.
   */
  private LoginSecondActivity target;

  /**
   * Each of the seven View fields keeps a view that got a click listener, so unbind can detach it;
   * for the forget-password and area-code ids the constructor stores no target field, so these
   * fields are the only handle to them.
   */
  private View includeBackView;

  private View loginHistoryView;

  private View loginCommitView;

  private View loginRegisteredView;

  private View newpasswordClearView;

  private View forgetPasswordView;

  private View areacodeView;

  @UiThread
  public LoginSecondActivity_ViewBinding(final LoginSecondActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the quoted description when the id is absent from source, so the
    // layout must contain every id used here; castView then checks the view against the type the
    // field expects.
    view = Utils.findRequiredView(source, R.id.iv_include_back, "field 'iv_include_back' and method 'onViewClicked'");
    target.iv_include_back = Utils.castView(view, R.id.iv_include_back, "field 'iv_include_back'", ImageView.class);
    includeBackView = view;
    // Every listener passes the clicked view to the single onViewClicked method, which must tell
    // the views apart by the view it receives; the debouncing base collapses rapid repeated taps
    // into one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.et_login_newpassword = Utils.findRequiredViewAsType(source, R.id.et_login_newpassword, "field 'et_login_newpassword'", EditText.class);
    target.et_login_phonenumber = Utils.findRequiredViewAsType(source, R.id.et_login_phonenumber, "field 'et_login_phonenumber'", EditText.class);
    view = Utils.findRequiredView(source, R.id.iv_login_history, "field 'iv_login_history' and method 'onViewClicked'");
    target.iv_login_history = Utils.castView(view, R.id.iv_login_history, "field 'iv_login_history'", ImageView.class);
    loginHistoryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // The guideline is bound as a plain View, with no cast and no listener.
    target.v_login_guideline = Utils.findRequiredView(source, R.id.v_login_guideline, "field 'v_login_guideline'");
    view = Utils.findRequiredView(source, R.id.btn_login_commit, "field 'btn_login_commit' and method 'onViewClicked'");
    target.btn_login_commit = Utils.castView(view, R.id.btn_login_commit, "field 'btn_login_commit'", Button.class);
    loginCommitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_login_registered, "field 'tv_login_registered' and method 'onViewClicked'");
    target.tv_login_registered = Utils.castView(view, R.id.tv_login_registered, "field 'tv_login_registered'", TextView.class);
    loginRegisteredView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_login_newpassword_clear, "field 'iv_login_newpassword_clear' and method 'onViewClicked'");
    target.iv_login_newpassword_clear = Utils.castView(view, R.id.iv_login_newpassword_clear, "field 'iv_login_newpassword_clear'", ImageView.class);
    newpasswordClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // These last two ids get a listener but no target field.
    view = Utils.findRequiredView(source, R.id.btn_login_forget_password, "method 'onViewClicked'");
    forgetPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_login_areacode, "method 'onViewClicked'");
    areacodeView = view;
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
    LoginSecondActivity target = this.target;
    // Clearing this.target before the fields makes a second unbind call fail here instead of
    // touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_include_back = null;
    target.et_login_newpassword = null;
    target.et_login_phonenumber = null;
    target.iv_login_history = null;
    target.v_login_guideline = null;
    target.btn_login_commit = null;
    target.tv_login_registered = null;
    target.iv_login_newpassword_clear = null;

    // Removing the listeners stops the views from holding the anonymous listeners, which capture
    // target.
    includeBackView.setOnClickListener(null);
    includeBackView = null;
    loginHistoryView.setOnClickListener(null);
    loginHistoryView = null;
    loginCommitView.setOnClickListener(null);
    loginCommitView = null;
    loginRegisteredView.setOnClickListener(null);
    loginRegisteredView = null;
    newpasswordClearView.setOnClickListener(null);
    newpasswordClearView = null;
    forgetPasswordView.setOnClickListener(null);
    forgetPasswordView = null;
    areacodeView.setOnClickListener(null);
    areacodeView = null;
  }
}
