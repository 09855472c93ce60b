/*
 * Customer service screen with two actions: one asks the server for a contact link and opens it,
 * the other opens a group link cached in the config preferences. initViews binds the views, reads
 * the cached links through loadConfig and attaches click handling. The network request runs on the
 * io scheduler and its result is handled on the main thread. Both links open through an
 * ACTION_VIEW intent, and a toast is shown when no app can handle the link or no link is
 * available.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.CustomerServicesResponse;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * ============================================================================
 *
 * 在线客服
 *
 * ============================================================================
 */
public class CustomerServiceActivity extends BaseActivity implements View.OnClickListener {
    private Activity activity;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView backButton;
    private TextView contactButton;
    private TextView joinButton;
    private SPUtils configPrefs;
    /**
     * Empty until loadConfig reads them; a blank groupUrl makes the join action show the
     * stay-tuned message.
     */
    private String groupUrl = "";
    private String onlineUrl = "";
    /**
     * 请求在线客服链接并打开
     */
    private void requestCustomerService() {
        // The token is read from the user preferences on each request, and an empty string is sent
        // when none is stored.
        SPUtils userPrefs = new SPUtils("user");
        String apiToken = userPrefs.getString("api_token", "");
        // The request and its unsubscription run on the io scheduler, while onSuccess and
        // onFailure run on the main thread, where starting activities and showing toasts is
        // allowed.
        ApiClient.newInstance().getApiService()
                .getCustomerServices(apiToken).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<CustomerServicesResponse>>(activity, true, true) {
                    @Override
                    public void onSuccess(ApiResponse<CustomerServicesResponse> responseApiResponse) {
                        String message = "";
                        // Three outcomes: a successful response with a non-blank URL opens it, a
                        // successful one with a blank URL shows the stay-tuned text, and an
                        // unsuccessful one shows the server's message.
                        if (responseApiResponse.isSuccess()) {
                            String potatoUrl = responseApiResponse.getData().getPotato_url();
                            if (!StringUtils.isBlank(potatoUrl)) {
                                Intent action = new Intent();
                                action.setAction(Intent.ACTION_VIEW);
                                action.setData(Uri.parse(potatoUrl));
                                try {
                                    // ActivityNotFoundException is thrown when no installed app
                                    // can open the URL, and it is turned into the not-installed
                                    // toast.
                                    startActivity(action);
                                } catch (ActivityNotFoundException e) {
                                    ToastUtils.showLongToast(R.string.prompt_sharepromotion_noinstallapp);
                                }
                                // Returns so the shared toast at the end is skipped once the link
                                // has been opened or reported.
                                return;
                            } else {
                                message = App.getContext().getString(R.string.tv_aboutus_staytuned);
                            }
                        } else {
                            message = responseApiResponse.getMessage();
                        }
                        ToastUtils.showLongToast(message);
                    }

                    @Override
                    public void onFailure(String errorMessage, int code) {
                        // A failure is only logged; this method shows nothing to the user.
                        LogUtils.i("onFailure----->" + errorMessage + " | " + code);
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_customerservice;
    }

    public void initViews() {
        activity = this;
        titleView = (TextView) findViewById(R.id.tv_include_title);
        subtitleView = (TextView) findViewById(R.id.tv_include_subtitle);
        backButton = (ImageView) findViewById(R.id.iv_include_back);
        contactButton = (TextView) findViewById(R.id.tv_customerservice_contactnow);
        joinButton = (TextView) findViewById(R.id.tv_customerservice_joinnow);

        titleView.setText(App.getContext().getResources().getString(R.string.tv_main_customerservice_name));
        subtitleView.setVisibility(View.GONE);
        // The links are read once when the screen is created, so a later change to the config
        // preferences is not seen until the activity is created again.
        loadConfig();

        bindClickListeners();
    }

    public void loadConfig() {
        configPrefs = new SPUtils("config");
        groupUrl = configPrefs.getString("potato_group", "");
        onlineUrl = configPrefs.getString("potato_online", "");
    }

    public void bindClickListeners() {
        backButton.setOnClickListener(this);
        contactButton.setOnClickListener(this);
        joinButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_include_back:
                finish();
                // A zero enter animation with activity_down_out makes the screen slide down; it is
                // applied right after finish so it governs this exit.
                overridePendingTransition(0, R.anim.activity_down_out);
                break;
            case R.id.tv_customerservice_contactnow:
                requestCustomerService();
                break;
            case R.id.tv_customerservice_joinnow:
                // The group link is opened the same way as the server link, and a blank value
                // shows the stay-tuned text instead.
                if (!StringUtils.isBlank(groupUrl)) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(groupUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtils.showLongToast(R.string.prompt_sharepromotion_noinstallapp);
                    }
                } else {
                    ToastUtils.showLongToast(App.getContext().getString(R.string.tv_aboutus_staytuned));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes with the same exit animation as the back button, and super still
        // receives the key afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.activity_down_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
