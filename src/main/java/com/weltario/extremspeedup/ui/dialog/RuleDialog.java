/*
 * Builds and shows, from its constructor, a fixed-width dialog that holds only the static rule
 * layout. The dialog is shown first so its window exists, then it is sized from a pixel dimension,
 * centred, given a transparent background and has its content replaced by the layout. Back presses
 * and outside taps close it, and the class offers no other methods.
 */
package com.weltario.extremspeedup.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.utils.StringUtils;

public class RuleDialog {

    private Context context;
    private AlertDialog dialog;

    public RuleDialog(Context context) {

        this.context = context;

        if (StringUtils.isBlank(dialog)) {
            dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = (int) context.getResources().getDimension(R.dimen.deimen_300x);
            Window dailogWindow = dialog.getWindow();
            dailogWindow.setAttributes(params);
            dailogWindow.setGravity(Gravity.CENTER);
            dailogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dailogWindow.setContentView(R.layout.popup_sharepromotion_rule);

        } else {
            dialog.show();
        }

    }

}
