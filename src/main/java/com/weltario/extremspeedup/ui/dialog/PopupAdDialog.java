/*
 * Shows a fixed-size ad popup that cannot be cancelled, with an image and a close icon, created
 * and shown as soon as it is constructed. The image address comes from the ad preferences and is
 * loaded only when one is stored. Callers attach click behaviour with closeDialog and picJump. The
 * close listener has to call dismiss, because the back key and outside taps are off.
 */
package com.weltario.extremspeedup.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.utils.PicassoUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StringUtils;

public class PopupAdDialog {

    private Context context;
    private AlertDialog dialog;
    private ImageView closeView, adView;

    public PopupAdDialog(Context context) {

        this.context = context;
        dialog = new AlertDialog.Builder(this.context).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // show runs first so that the custom layout set below replaces the default alert content
        // instead of being replaced by it.
        dialog.show();

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) context.getResources().getDimension(R.dimen.deimen_278x);
        // Height adds two dimension values as floats and truncates the sum to int once.
        lp.height = (int) (context.getResources().getDimension(R.dimen.deimen_300x)
                + context.getResources().getDimension(R.dimen.deimen_120x));

        Window window = dialog.getWindow();
        window.setAttributes(lp);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.dailog_popupad);
        closeView = (ImageView) window.findViewById(R.id.iv_popupad_close);
        adView = (ImageView) window.findViewById(R.id.iv_popupad);

        //设置广告图片
        SPUtils spUtils = new SPUtils("ad");
        // An empty default means no address is stored.
        String imageUrl = spUtils.getString("popup_imageurl", "");

        // With no stored address, the ad view keeps whatever its layout supplies.
        if (!StringUtils.isBlank(imageUrl)) {
            PicassoUtils.loadPopupPicFromFile(imageUrl, adView);
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void closeDialog(View.OnClickListener clickListener) {
        closeView.setOnClickListener(clickListener);
    }

    public void picJump(View.OnClickListener clickListener) {
        adView.setOnClickListener(clickListener);
    }

}
