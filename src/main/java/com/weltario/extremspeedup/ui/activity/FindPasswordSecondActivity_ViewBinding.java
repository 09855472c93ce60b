/*
 * Looks up five views of FindPasswordSecondActivity, stores them in its fields, and routes clicks
 * on the back view to closeActivity and on the commit button to submit. unbind reverses this by
 * nulling those fields and detaching both listeners. Every lookup is required: a missing view or
 * one of the wrong type makes the constructor throw, and the quoted description names the field or
 * method involved.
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

public class FindPasswordSecondActivity_ViewBinding implements Unbinder {
  private FindPasswordSecondActivity target;

  private View backView;

  private View commitView;

  @UiThread
  public FindPasswordSecondActivity_ViewBinding(final FindPasswordSecondActivity target,
      View source) {
    this.target = target;

    View view;
    target.et_findpassword_phonenumber = Utils.findRequiredViewAsType(source, R.id.et_findpassword_phonenumber, "field 'et_findpassword_phonenumber'", EditText.class);
    view = Utils.findRequiredView(source, R.id.iv_include_back, "field 'iv_include_back' and method 'closeActivity'");
    target.iv_include_back = Utils.castView(view, R.id.iv_include_back, "field 'iv_include_back'", ImageView.class);
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeActivity(p0);
      }
    });
    target.et_findpassword_newpassword = Utils.findRequiredViewAsType(source, R.id.et_findpassword_newpassword, "field 'et_findpassword_newpassword'", EditText.class);
    target.et_findpassword_code = Utils.findRequiredViewAsType(source, R.id.et_findpassword_code, "field 'et_findpassword_code'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_findpassword_commit, "field 'btn_findpassword_commit' and method 'submit'");
    target.btn_findpassword_commit = Utils.castView(view, R.id.btn_findpassword_commit, "field 'btn_findpassword_commit'", Button.class);
    commitView = view;
    // submit is called with no argument, unlike closeActivity, which receives the clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local before this.target is cleared, so its fields can still be
    // nulled below; a second call throws.
    FindPasswordSecondActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et_findpassword_phonenumber = null;
    target.iv_include_back = null;
    target.et_findpassword_newpassword = null;
    target.et_findpassword_code = null;
    target.btn_findpassword_commit = null;

    backView.setOnClickListener(null);
    backView = null;
    commitView.setOnClickListener(null);
    commitView = null;
  }
}
