package com.weltario.extremspeedup.ui.webview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltario.extremspeedup.ui.activity.MainWisdomActivity;
import com.weltario.extremspeedup.utils.StaticStateUtils;

/**
 * Web page screen for ad landing pages: loads extra "linkurl". On back it closes; when it was
 * opened from the launch ad (extra "classname" = "OpenScreenAdActivity", which finished itself) it
 * goes on to MainWisdomActivity.
 */
public class PublicpageWebView extends AppCompatActivity {
    private WebView webView;
    private String classname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        Intent intent = getIntent();
        classname = intent.getStringExtra("classname");
        String linkurl = intent.getStringExtra("linkurl");
        if (linkurl != null) {
            webView.loadUrl(linkurl);
        }
    }

    @Override
    public void onBackPressed() {
        if ("OpenScreenAdActivity".equals(classname)) {
            StaticStateUtils.intentToJump(this, MainWisdomActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
