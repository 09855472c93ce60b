/*
 * Handles replies the same way as ApiSubscriber and adds an optional loading dialog around the
 * request: onStart shows it once the network check passes, and onCompleted or onError dismisses
 * it. The dialog is created on first show and dropped on dismiss, so each request builds a fresh
 * one.
 */
package com.weltario.extremspeedup.http;

import android.app.Activity;
import android.content.Context;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.ui.dialog.LoadingDialog;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.NetworkUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import rx.Subscriber;

public abstract class ProgressSubscriber<T> extends Subscriber<T> {
    private LoadingDialog cProgressDialog;
    private boolean       cancelableflag;
    private Context       mContext;
    private boolean       showdialogflag;

    public abstract void onFailure(String message, int errorCode);

    public abstract void onSuccess(T t);

    /**
     * When showDialog is true, the context must be an Activity because progressdialog casts it;
     * with false, the short-circuit skips that cast.
     */
    public ProgressSubscriber(Context context, boolean showDialog, boolean cancelable) {
        this.mContext = context;
        this.showdialogflag = showDialog;
        this.cancelableflag = cancelable;
    }

    /**
     * Does nothing when dialogs are off or the Activity is finishing. The message is set only when
     * the dialog is created, so a later show keeps the first text.
     */
    private void progressdialog(Context context, String message, boolean showDialog, boolean cancelable, boolean show) {
        if (showDialog && !((Activity) context).isFinishing()) {
            if (show) {
                if (this.cProgressDialog == null) {
                    this.cProgressDialog = LoadingDialog.createLoadingDialog(context, cancelable);
                    this.cProgressDialog.setMessage(message);
                }
                this.cProgressDialog.show();
            } else if (this.cProgressDialog != null) {
                this.cProgressDialog.dismiss();
                this.cProgressDialog = null;
            }
        }
    }

    public void onCompleted() {
        unsubscribe();
        // By this point onNext has already delivered onSuccess or onFailure, so the dialog closes
        // after the result is handled.
        progressdialog(this.mContext, "", this.showdialogflag, this.cancelableflag, false);
    }

    public void onError(Throwable e) {
        try {
            // The dialog closes first so it is gone even if the later steps throw; the catch block
            // closes it again, which does nothing once the field is null.
            progressdialog(this.mContext, "", this.showdialogflag, this.cancelableflag, false);
            LogUtils.e(e.getMessage());
            onFailure(App.getContext().getString(R.string.tv_busynetwork) + ExceptionHandle.handleException(e).message, 777);
            StaticStateUtils.detectDomainWhetherNormal(App.getContext());
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.e(ex.getMessage());
            progressdialog(this.mContext, "", this.showdialogflag, this.cancelableflag, false);
        }
    }

    public void onNext(T t) {
        ApiResponse apiResponse = (ApiResponse) t;
        if (apiResponse == null) {
            onFailure(App.getContext().getString(R.string.tv_requestfailed), 500);
        } else if (apiResponse.isSuccess()) {
            onSuccess(t);
        } else {
            int error_code = apiResponse.getError_code();
            if (error_code != 100) {
                onFailure(apiResponse.getMessage(), error_code);
            }
        }
    }

    public void onStart() {
        super.onStart();
        if (!NetworkUtils.isConnected()) {
            unsubscribe();
            onFailure(App.getContext().getString(R.string.error_nonetwork), 800);
            return;
        }
        // Reached only when connected, so the no-network path reports failure without ever showing
        // the dialog.
        progressdialog(this.mContext, "", this.showdialogflag, this.cancelableflag, true);
    }
}
