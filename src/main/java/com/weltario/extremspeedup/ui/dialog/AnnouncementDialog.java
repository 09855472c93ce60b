/*
 * Shows a fixed-size announcement popup that cannot be cancelled, with an HTML string rendered in
 * a WebView as its body. The constructor creates and shows the AlertDialog at once. It then sizes
 * the window and swaps in a custom layout. Callers fill it afterwards with loadContent. They wire
 * closing through setCloseButton or RlCloseDialog, which only attach listeners.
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
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.R;

public class AnnouncementDialog {

    private Context context;
    private AlertDialog dialog;
    private WebView webView;
    private TextView closeView;
    private RelativeLayout rootLayout;

    public AnnouncementDialog(Context context) {

        this.context = context;
        dialog = new AlertDialog.Builder(this.context).create();
        // The back key and outside taps do nothing, so the dialog closes only through a listener
        // the caller attaches that calls dismiss.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // show runs first so that the custom layout set below replaces the default alert content
        // instead of being replaced when the dialog is created.
        dialog.show();

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) context.getResources().getDimension(R.dimen.deimen_300x);
        lp.height = (int) context.getResources().getDimension(R.dimen.deimen_340x);

        Window window = dialog.getWindow();
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//消除边角
        window.setContentView(R.layout.dailog_announcement3);
        webView = (WebView) window.findViewById(R.id.webview_dailogac);
        closeView = (TextView) window.findViewById(R.id.tv_dailogac_close);
        rootLayout = (RelativeLayout) window.findViewById(R.id.rl_dailogac);

    }

    public void RlCloseDialog(View.OnClickListener onClickListener) {
        rootLayout.setOnClickListener(onClickListener);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void loadContent(String content) {
        // JavaScript is enabled so scripts inside the announcement HTML run. The transparent
        // background lets the layout behind the WebView show through.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The string is rendered as UTF-8 HTML with about:blank as its base URL.
        webView.loadDataWithBaseURL("about:blank", content, "text/html", "utf-8", null);
        webView.setVisibility(View.VISIBLE);
    }

    public void setCloseButton(String text, View.OnClickListener onClickListener) {
        closeView.setText(text);
        closeView.setOnClickListener(onClickListener);
    }

}
