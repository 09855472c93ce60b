/*
 * Shows a fixed-size description popup from a static layout, created and shown as soon as it is
 * constructed. The back text view closes it through dismiss, and the back key and outside taps
 * also close it.
 */
package com.weltario.extremspeedup.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.weltario.extremspeedup.R;

public class FunctionDescriptDialog {

    private Context context;
    private AlertDialog dialog;
    private TextView backView;

    public FunctionDescriptDialog(Context context) {
        this.context = context;
        dialog = new AlertDialog.Builder(this.context).create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // show runs first so that the custom layout set below replaces the default alert content
        // instead of being replaced by it.
        dialog.show();

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) this.context.getResources().getDimension(R.dimen.deimen_300x);
        // Width and height come from dimension resources, with the float pixel values truncated to
        // int.
        lp.height = (int) this.context.getResources().getDimension(R.dimen.deimen_390x);

        Window window = dialog.getWindow();
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//消除边角

        window.setContentView(R.layout.popup_appinfopassvpn_functiondescript);
        backView = (TextView) window.findViewById(R.id.tv_appinfopassvpn_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

    }

    public void dismiss() {
        dialog.dismiss();
    }


}
