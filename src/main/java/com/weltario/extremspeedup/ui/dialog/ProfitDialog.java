/*
 * Builds and shows, from its constructor, a fixed-width dialog that back presses and outside taps
 * can close, listing the benefits of sharing. The text is in English when the app language is "en"
 * and in Chinese otherwise. The dialog is shown before its window is sized and given the custom
 * layout, so that layout replaces the AlertDialog's own content.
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
import com.weltario.extremspeedup.ui.view.AlignTextView;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;

public class ProfitDialog {

    private Context context;
    private AlertDialog dialog;

    private AlignTextView contentView;


    public ProfitDialog(Context context) {

        this.context = context;

        if (StringUtils.isBlank(dialog)) {
            dialog = new AlertDialog.Builder(context).create();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            // Width comes from a pixel dimension resource, truncated by the cast. The height is
            // left as the window had it.
            params.width = (int) context.getResources().getDimension(R.dimen.deimen_300x);
            Window dailogWindow = dialog.getWindow();
            dailogWindow.setAttributes(params);
            dailogWindow.setGravity(Gravity.CENTER);
            // A transparent window background, so only the layout's own background is drawn.
            dailogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dailogWindow.setContentView(R.layout.popup_sharepromotion_profit);

            // The view is cast to the custom AlignTextView, so the layout's view with this id must
            // be one.
            contentView = (AlignTextView)dailogWindow.findViewById(R.id.tv_profit_content);
            String content = "";
            // Only an exact "en" picks English. Any other value, null included, gives the Chinese
            // text.
            if("en".equals(StaticStateUtils.judgmentLanguage())){
                content = "1.Make sharing more interesting\n2.Make friends closer\n3.You will get more free service";
            }else {
                content = "1、选择你喜欢的模板，让分享更有趣\n2、推荐你follow的内容，让朋友更贴近\n3、分享新模板，更多人愿意绑定你的推广码哦";
            }
            contentView.setText(content);

        } else {
            dialog.show();
        }

    }

}
