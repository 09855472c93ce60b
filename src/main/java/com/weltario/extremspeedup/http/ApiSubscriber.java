/*
 * Base RxJava subscriber that turns each API reply into one of two callbacks. onNext calls
 * onSuccess when the reply reports success and otherwise calls onFailure with its message and
 * code. onStart fails early when there is no network, and onError reports a busy-network message
 * and then runs a domain check.
 */
package com.weltario.extremspeedup.http;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.NetworkUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import rx.Subscriber;

public abstract class ApiSubscriber<T> extends Subscriber<T> {
    public abstract void onSuccess(T t);

    public abstract void onFailure(String message, int errorCode);

    public void onCompleted() {
        unsubscribe();
    }

    public void onError(Throwable e) {
        try {
            e.printStackTrace();
            // onFailure receives the fixed code 777, with the busy-network text followed by the
            // message ExceptionHandle derives from the throwable.
            onFailure(App.getContext().getString(R.string.tv_busynetwork) + ExceptionHandle.handleException(e).message, 777);
            StaticStateUtils.detectDomainWhetherNormal(App.getContext());
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.e(ex.getMessage());
        }
    }

    public void onNext(T t) {
        // T must be an ApiResponse or this cast throws ClassCastException; a failed reply with
        // error code 100 reaches neither callback.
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
        }
    }
}
