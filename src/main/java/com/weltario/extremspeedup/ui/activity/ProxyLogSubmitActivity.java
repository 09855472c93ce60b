/*
 * Lets the user describe a proxy problem and upload the locally stored connection log with it.
 * Tapping commit reads the typed text and every stored log entry, checks that neither is empty,
 * and packs the entries into one string. It then sends a GET request with the node id, a tagged
 * description and that string, showing a loading dialog while the request runs. When the server
 * reports success, the stored logs are cleared and the user is returned to ProxyLogActivity.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import butterknife.OnClick;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LogRepository;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.entity.ProxyLogInfo;
import com.weltario.extremspeedup.http.ApiUrls;
import com.weltario.extremspeedup.http.AsyncHttp;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.ui.dialog.LoadingDialog;
import com.weltario.extremspeedup.utils.DateUtil;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class ProxyLogSubmitActivity extends BaseActivity {

    private EditText contentEditText;
    private String content;

    private LoadingDialog loadingDialog;
    /**
     * Set to this activity in initViews and used as the Context for the dialog and the return
     * Intent, so commit relies on initViews having run first.
     */
    private Activity activity;
    /**
     * Refilled from the database on each commit call and read by the loop that builds the upload
     * string.
     */
    List<ProxyLogInfo> logEntries;

    /**
     * Creates the dialog only on the first call, so the message is set only then, and a repeat
     * call before dismissLoadingDialog reuses the old message. The context must be an Activity,
     * and nothing is shown once that Activity is finishing.
     */
    private void showLoadingDialog(Context context, String message) {
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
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
            // Dropping the reference makes the next showLoadingDialog build a fresh dialog
            // carrying the new message.
            this.loadingDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_proxy_log_submit;
    }

    @OnClick({R.id.iv_back})
    public void close() {
        finish();
    }

    @OnClick({R.id.btn_commit})
    public void commit() {
        content = contentEditText.getText().toString().trim();

        LogRepository logRepository = new LogRepository(new DatabaseHelper(this));
        logEntries = logRepository.queryLogs(null);

        if (StringUtils.isBlank(content)) {
            ToastUtils.showLongToast("提交内容不能为空!");
            return;
        }

        // Falls back to node 999 and an empty token when the preferences hold no value.
        int node_id = new SPUtils("config").getInt("proxy_node_id", 999);
        String api_token = new SPUtils("user").getString("api_token", "");

        if (StringUtils.isBlank(logEntries) || logEntries.size() <= 0) {
            ToastUtils.showLongToast("提交日志内容不能为空!");
            return;
        }

        // Entries are sent as "host,type,time" joined by "|"
        String data = "";
        for (int i = 0; i < logEntries.size(); i++) {
            String host = logEntries.get(i).host;
            String type = "";
            // Only proxy == 0 maps to direct; any other value counts as proxy.
            if (logEntries.get(i).proxy == 0)
                type = "direct";
            else
                type = "proxy";
            // The timestamp is multiplied by 1000 as a long, so it is treated as seconds and
            // cannot overflow int before the date is formatted.
            String time = DateUtil.getDateToString(logEntries.get(i).timestamp * 1000L, 0);
            // Leaving the separator off the last entry avoids a trailing bar: two entries give
            // "a.com,proxy,T1|b.com,direct,T2".
            if (i == logEntries.size() - 1) {
                data += host + "," + type + "," + time;
            } else {
                data += host + "," + type + "," + time + "|";
            }
        }

        showLoadingDialog(activity, "提交中...");

        // The region tag prefixes the description, so in domestic mode it reads 【国内】, then the
        // config name, then "---:---", then the user's text.
        String area = "";
        if (App.isDomesticMode())
            area = "【国内】";
        else
            area = "【国外】";

        new AsyncHttp();
        // The token is added as a header on the client returned by the static getter, not as one
        // of this request's parameters.
        AsyncHttp.getAsyncHttpClient().addHeader("Authorization", api_token);
        RequestParams params = new RequestParams();
        params.put("node_id", node_id + "");
        params.put("description", area + StaticStateUtils.configName + "---:---" + content);
        params.put("data", data);
        AsyncHttp.getWithParams(ApiUrls.proxyConnectionLogsUrl, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // Both callbacks dismiss the dialog before doing anything else.
                dismissLoadingDialog();
                LogUtils.i("onFailure----->" + statusCode + "|||" + throwable.getMessage());
                ToastUtils.showLongToast("提交失败，请重试！");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                dismissLoadingDialog();
                String json = StringUtils.byte2String(responseBody);
                // The body is parsed as an ApiResponse, and only its success flag decides whether
                // the logs are cleared.
                ApiResponse response = new Gson().fromJson(json, ApiResponse.class);
                if (response.isSuccess()) {
                    logRepository.clearLogs();
                    Intent intent = new Intent(activity, ProxyLogActivity.class);
                    // CLEAR_TOP finishes any activities above an existing ProxyLogActivity rather
                    // than stacking a new copy on top of them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    ProxyLogSubmitActivity.this.finish();
                    ToastUtils.showLongToast("提交日志成功！");
                    logRepository.saveLogs();
                } else {
                    // On a refusal, the server's message is shown and the stored logs are kept for
                    // another attempt.
                    ToastUtils.showLongToast(response.getMessage());
                }
            }
        });
    }

    public void initViews() {
        activity = this;
        contentEditText = (EditText) findViewById(R.id.et_content);
    }

    public void initData() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run before any click so that activity and contentEditText are set.
        initViews();
        initData();
    }
}
