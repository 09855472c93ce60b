/*
 * A centred loading dialog that plays a frame animation while its window has focus.
 * createLoadingDialog builds it with a fixed style and layout and keeps the newest instance in a
 * static field. Focus changes then start or stop the animation, and the drawable is fetched the
 * first time focus is gained.
 */
package com.weltario.extremspeedup.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.ImageView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.utils.StringUtils;

public class LoadingDialog extends Dialog {

    /**
     * Holds the most recently created dialog; focus handling works on this instance, not on the
     * one receiving the callback.
     */
    private static LoadingDialog loadingDialog;
    private ImageView loadingImage;
    private AnimationDrawable animation;
    private Context context = null;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog createLoadingDialog(Context context, boolean isCancable) {
        loadingDialog = new LoadingDialog(context, R.style.CustomProgressDialog);
        loadingDialog.setContentView(R.layout.dialog_customprogress2);
        loadingDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // isCancable controls the back key only; touches outside never close the dialog.
        loadingDialog.setCancelable(isCancable);
        loadingDialog.setCanceledOnTouchOutside(false);
        return loadingDialog;
    }

    public LoadingDialog setMessage(String message) {
        return loadingDialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (loadingDialog == null) {
            return;
        }

        // Looked up again from the static instance on every focus change.
        loadingImage = (ImageView) loadingDialog.findViewById(R.id.iv_loading_animation);

        if (hasFocus) {

            // The drawable is set and cast to AnimationDrawable only while animation is unset.
            // Later focus gains reuse it, and they return early while it is still running so start
            // is not repeated.
            if (StringUtils.isBlank(animation)) {
                // API 21 and later resolve the drawable with the app theme; older versions use the
                // one-argument form.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    loadingImage.setImageDrawable(App.getContext().getResources().getDrawable(R.drawable.progress_circle_animation,App.getContext().getTheme()));
                } else {
                    loadingImage.setImageDrawable(App.getContext().getResources().getDrawable(R.drawable.progress_circle_animation));
                }
                animation = (AnimationDrawable) loadingImage.getDrawable();
            } else if (animation.isRunning()) {
                return;
            }
            animation.start();

        } else {
            // When focus is lost, the animation stops only if it was fetched and is running.
            if (!StringUtils.isBlank(animation) && animation.isRunning()) {
                animation.stop();
            }
        }
    }
}
