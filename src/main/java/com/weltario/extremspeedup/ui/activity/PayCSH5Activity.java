/*
 * Shows a payment web page and sends the user on to outside apps when the page asks for it.
 * onCreate reads the "payment_url" and "order_number" extras, sets up the WebView and attaches a
 * client that shows the loading dialog while a page loads and routes some URLs to other apps. One
 * shared loading dialog is created on page start and removed on page finish, on an SSL error or on
 * destroy. When the activity is destroyed with an order number set, it asks the server for that
 * order's transaction status. If the transaction is completed, it stores the user's new group and
 * coin values in the "user" preferences.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.TransactionStatusResponse;
import com.weltario.extremspeedup.ui.dialog.LoadingDialog;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class PayCSH5Activity extends BaseActivity {
    @BindView(R.id.pay_csh5)
    WebView payCsh5;
    @BindView(R.id.tv_pay_csh5_back)
    TextView tv_pay_csh5_back;
    /**
     * The one loading dialog this screen uses; null means none exists, and the next show call
     * builds a new one.
     */
    private LoadingDialog loadingDialog;
    /**
     * Comes from the launching intent; when it is blank, onDestroy skips the status query.
     */
    private String orderNumber;

    /**
     * The context is cast to Activity, so callers must pass an Activity or a ClassCastException
     * follows. The message is only set when the dialog is first built, so a later call reuses the
     * old text until the dialog is dismissed and cleared.
     */
    private void showLoadingDialog(Context context, String message) {
        if (!((Activity) context).isFinishing()) {
            if (this.loadingDialog == null) {
                this.loadingDialog = LoadingDialog.createLoadingDialog(context, true);
                this.loadingDialog.setMessage(message);
            }
            this.loadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            // Clearing the field makes the next page start build a fresh dialog rather than reshow
            // a dismissed one.
            this.loadingDialog = null;
        }
    }

    @Override
    protected void initBeforeView() {
        super.initBeforeView();
    }

    // URL schemes that must be handed to the Alipay, QQ or WeChat apps
    public boolean isThirdPartyPayUrl(String url) {
        // These are plain prefix checks, so a null url throws NullPointerException here.
        if (url.startsWith("alipays") || url.startsWith("mqqapi") || url.startsWith("weixin://")) {
            return true;
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_csh5;
    }

    /**
     * Uses a plain VIEW intent and then closes this screen, which runs onDestroy and its status
     * query. If no app can handle the URL, startActivity throws before finish is reached.
     */
    public void openInExternalApp(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String paymentUrl = intent.getStringExtra("payment_url");
        this.orderNumber = intent.getStringExtra("order_number");
        // The page needs JavaScript and DOM storage, and pages are never served from the cache.
        WebSettings settings = this.payCsh5.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        this.payCsh5.loadUrl(paymentUrl);
        this.payCsh5.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                LogUtils.i("PayCSH5Activity------>onPageFinished");
                PayCSH5Activity.this.dismissLoadingDialog();
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
                LogUtils.i("PayCSH5Activity------>onPageStarted");
                // An empty message is passed, and it only takes effect when the dialog is first
                // created.
                PayCSH5Activity.this.showLoadingDialog(PayCSH5Activity.this, "");
            }

            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler sslErrorHandler, SslError sslError) {
                PayCSH5Activity.this.dismissLoadingDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(PayCSH5Activity.this);
                builder.setMessage("SSL证书验证错误");
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sslErrorHandler.cancel();
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                LogUtils.i("shouldOverrideUrlLoading--->" + url);
                // This is checked before the scheme test, so any URL containing "wxdetail" goes
                // through openInExternalApp and closes this screen.
                if (url.contains("wxdetail")) {
                    PayCSH5Activity.this.openInExternalApp(url);
                    return true;
                }
                if (PayCSH5Activity.this.isThirdPartyPayUrl(url)) {
                    try {
                        // URI_INTENT_SCHEME parses "intent:" style URLs as well as plain schemes.
                        // Adding BROWSABLE and clearing the component and selector means only
                        // activities that accept browsable links can receive it, not a component
                        // named inside the URL.
                        Intent schemeIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        schemeIntent.addCategory("android.intent.category.BROWSABLE");
                        schemeIntent.setComponent(null);
                        schemeIntent.setSelector(null);
                        PayCSH5Activity.this.startActivity(schemeIntent);
                    } catch (Exception e) {
                        ToastUtils.showLongToast(R.string.prompt_sharepromotion_noinstallapp);
                    }
                    return true;
                }
                // Returning false lets the WebView load ordinary URLs in place.
                return false;
            }
        });
        this.payCsh5.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads go to whatever app handles VIEW for the URL, and this screen stays
                // open.
                PayCSH5Activity.this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
        });
        this.payCsh5.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                LogUtils.i("onJsAlert----->" + message);
                return super.onJsAlert(webView, url, message, jsResult);
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissLoadingDialog();
        LogUtils.i("PayCSH5Activity------>onDestroy");
        // The network call runs on the io scheduler and its result arrives on the main thread,
        // after this activity is already destroyed.
        if (!StringUtils.isBlank(this.orderNumber)) {
            final SPUtils sPUtils = new SPUtils("user");
            // The "api_token" value from the "user" preferences is used, with an empty string when
            // none is stored.
            String string = sPUtils.getString("api_token", "");
            ApiClient.newInstance().getApiService().getTransactionStatus(string, this.orderNumber).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ProgressSubscriber<ApiResponse<TransactionStatusResponse>>(this, false, true) {
                @Override
                public void onFailure(String str, int i) {
                }

                @Override
                public void onSuccess(ApiResponse<TransactionStatusResponse> apiResponse) {
                    handleTransactionStatus(apiResponse);
                }

                public void handleTransactionStatus(ApiResponse<TransactionStatusResponse> apiResponse) {
                    // Writes happen only when the response succeeded, carries data and
                    // is_completed is true. The group and user objects must then be non-null, or
                    // the put calls throw.
                    if (apiResponse.isSuccess() && apiResponse.getData() != null) {
                        TransactionStatusResponse data = apiResponse.getData();
                        if (data.isIs_completed()) {
                            sPUtils.put("group_id", data.getGroup().getId());
                            sPUtils.put("group_name", data.getGroup().getName());
                            sPUtils.put("group_level", data.getGroup().getLevel());
                            sPUtils.put("group_need_coins", data.getGroup().getNeed_coins());
                            sPUtils.put("current_coins", data.getUser().getCurrent_coins());
                        }
                    }
                }
            });
        }
    }

    @OnClick({R.id.tv_pay_csh5_back})
    public void onViewClicked(View view) {
        // A click that the fast-click check flags shows a toast instead of closing the screen.
        if (PracticalUtil.isFastClick()) {
            ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
        } else if (view.getId() == R.id.tv_pay_csh5_back) {
            finish();
        }
    }
}
