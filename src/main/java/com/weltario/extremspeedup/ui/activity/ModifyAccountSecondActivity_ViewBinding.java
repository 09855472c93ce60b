/*
 * Connects ModifyAccountSecondActivity to its layout. The constructor looks up four views by id
 * and stores them in the activity's fields, and through debouncing click listeners it wires the
 * back icon to closeActivity and the commit button to submit; unbind reverses this and may run
 * only once.
 */
package com.weltario.extremspeedup.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.weltario.extremspeedup.R;

public class ModifyAccountSecondActivity_ViewBinding implements Unbinder {
  private ModifyAccountSecondActivity target;

  /**
   * The two clickable views are kept so unbind can remove their listeners.
   */
  private View includeBackView;

  private View commitView;

  @UiThread
  public ModifyAccountSecondActivity_ViewBinding(final ModifyAccountSecondActivity target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.iv_include_back, "field 'iv_include_back' and method 'closeActivity'");
    target.iv_include_back = Utils.castView(view, R.id.iv_include_back, "field 'iv_include_back'", ImageView.class);
    includeBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeActivity(v);
      }
    });
    // The two text fields are bound by id and type only, with no listener, since the activity adds
    // its own text watchers.
    target.et_modifyaccount_phonenumber = Utils.findRequiredViewAsType(source, R.id.et_modifyaccount_phonenumber, "field 'et_modifyaccount_phonenumber'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_modifyaccount_commit, "field 'btn_modifyaccount_commit' and method 'submit'");
    target.btn_modifyaccount_commit = Utils.castView(view, R.id.btn_modifyaccount_commit, "field 'btn_modifyaccount_commit'", Button.class);
    commitView = view;
    // Unlike the back listener, this one calls submit without the view, because submit takes no
    // arguments.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submit();
      }
    });
    target.et_modifyaccount_code = Utils.findRequiredViewAsType(source, R.id.et_modifyaccount_code, "field 'et_modifyaccount_code'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ModifyAccountSecondActivity target = this.target;
    // target is cleared before the fields, so a second unbind call throws here instead of
    // repeating the work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.iv_include_back = null;
    target.et_modifyaccount_phonenumber = null;
    target.btn_modifyaccount_commit = null;
    target.et_modifyaccount_code = null;

    includeBackView.setOnClickListener(null);
    includeBackView = null;
    commitView.setOnClickListener(null);
    commitView = null;
  }
}
