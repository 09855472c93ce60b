/*
 * Shows a fixed-size dialog with a WebView for HTML text and two text buttons, created and
 * displayed by the constructor. Callers put listeners on the public closeView and updateView, or
 * on the root layout through RlCloseDialog. They feed the page through loadContent and close the
 * dialog with dismiss, because back presses and outside taps are blocked.
 */
package com.weltario.extremspeedup.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.R;

public class UpdateDialog {

    private Context context;
    private WebView webView;
    private RelativeLayout rootLayout;
    public TextView closeView;
    public TextView updateView;
    private AlertDialog dialog;


    public UpdateDialog(Context context) {

        this.context = context;

        dialog = new AlertDialog.Builder(context).create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Width and height both come from pixel dimension resources, truncated by the cast, so the
        // layout must fit that box.
        params.width = (int) context.getResources().getDimension(R.dimen.deimen_310x);
        params.height = (int) context.getResources().getDimension(R.dimen.deimen_340x);
        Window dailogWindow = dialog.getWindow();
        dailogWindow.setAttributes(params);
        dailogWindow.setGravity(Gravity.CENTER);
        dailogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Set after show, so this layout replaces the content the AlertDialog installed while
        // showing.
        dailogWindow.setContentView(R.layout.dailog_update2);
        webView = (WebView) dailogWindow.findViewById(R.id.webview_dailogac);
        rootLayout = (RelativeLayout) dailogWindow.findViewById(R.id.rl_dailogac);
        closeView = (TextView) dailogWindow.findViewById(R.id.tv_dailogac_close);
        updateView = (TextView) dailogWindow.findViewById(R.id.tv_dailogac_update);
    }

    /**
     * Only registers the listener on the root layout. The listener must call dismiss to close the
     * dialog.
     */
    public void RlCloseDialog(View.OnClickListener onClickListener){
        rootLayout.setOnClickListener(onClickListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void loadContent(String content) {

        // The page runs with JavaScript enabled and is read as UTF-8 HTML with about:blank as its
        // base. The WebView is made visible only after loading starts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
        webView.loadDataWithBaseURL("about:blank", content, "text/html", "utf-8", null);
        webView.setVisibility(View.VISIBLE);
    }
}
