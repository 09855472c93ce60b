/*
 * Connects ChangePasswordSecondActivity to its layout. The constructor looks up each view that the
 * activity declares with @BindView, casts it to the declared type and writes it into the
 * activity's fields. The back icon and the commit button also get debounced click listeners that
 * call closeActivity and submit. Both clickable views are kept so that unbind can remove their
 * listeners. unbind then nulls every bound field and may run only once per binding.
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

public class ChangePasswordSecondActivity_ViewBinding
    implements Unbinder
{

    private ChangePasswordSecondActivity target;
    private View backView;
    private View commitView;
    
    @UiThread
    public ChangePasswordSecondActivity_ViewBinding(final ChangePasswordSecondActivity target, View source)
    {
        this.target = target;
        // findRequiredView throws with the quoted description when the id is absent from the
        // source view, so construction fails for a layout without it.
        View view = Utils.findRequiredView(source, R.id.iv_include_back, "field 'iv_include_back' and method 'closeActivity'");
        target.iv_include_back = Utils.castView(view, R.id.iv_include_back, "field 'iv_include_back'", ImageView.class);
        backView = view;
        // DebouncingOnClickListener drops clicks that come right after one it has handled, so a
        // double tap runs closeActivity once.
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View v)
            {
                target.closeActivity(v);
            }

        });
        target.et_changepassword_phonenumber = Utils.findRequiredViewAsType(source, R.id.et_changepassword_phonenumber, "field 'et_changepassword_phonenumber'", EditText.class);
        target.et_changepassword_newpassword = Utils.findRequiredViewAsType(source, R.id.et_changepassword_newpassword, "field 'et_changepassword_newpassword'", EditText.class);
        target.et_changepassword_code = Utils.findRequiredViewAsType(source, R.id.et_changepassword_code, "field 'et_changepassword_code'", EditText.class);
        view = Utils.findRequiredView(source, R.id.btn_changepassword_commit, "field 'btn_changepassword_commit' and method 'submit'");
        target.btn_changepassword_commit = Utils.castView(view, R.id.btn_changepassword_commit, "field 'btn_changepassword_commit'", Button.class);
        commitView = view;
        // The same debouncing applies to submit, on top of the fast-click check inside submit.
        view.setOnClickListener(new DebouncingOnClickListener() {

            @Override
            public void doClick(View v)
            {
                target.submit();
            }

        });
    }

    @Override
    @CallSuper
    public void unbind()
    {
        ChangePasswordSecondActivity target = this.target;
        // A second call finds target already null and throws instead of clearing again.
        if(target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        } else
        {
            this.target = null;
            target.iv_include_back = null;
            target.et_changepassword_phonenumber = null;
            target.et_changepassword_newpassword = null;
            target.et_changepassword_code = null;
            target.btn_changepassword_commit = null;
            // Listeners are cleared so the views no longer hold references back to the activity.
            backView.setOnClickListener(null);
            backView = null;
            commitView.setOnClickListener(null);
            commitView = null;
            return;
        }
    }

}
