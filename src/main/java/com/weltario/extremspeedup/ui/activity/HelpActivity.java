/*
 * Shows a help screen whose list combines five built-in questions and answers with help manuals
 * fetched from the server. onCreate finds the views and then calls setupTitleBar, which sets the
 * title and starts loadHelpManuals. The request runs on an io thread, and its result fills the
 * list on the main thread. Both success and failure install a fresh HelpAdapter, so the built-in
 * entries appear even when the request fails. A timeout failure registers a receiver that reloads
 * the manuals when its broadcast arrives, and onDestroy unregisters it.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.OnClick;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.CommonProblemResponse;
import com.weltario.extremspeedup.ui.adapter.HelpAdapter;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class HelpActivity extends BaseActivity {

    private Activity activity;

    private Button feedbackButton;
    private ImageView backButton;
    private TextView titleView;
    private TextView subtitleView;
    private ListView listView;

    /**
     * Created at most once by registerLocalReceiver and released in onDestroy; a non-null value
     * means a receiver was registered.
     */
    private LocalReceiver localReceiver;

    /**
     * Stays null until the first successful response, and a later failure reuses whatever the last
     * success stored.
     */
    private List<CommonProblemResponse.HelpManualsBean> helpManuals;
    private ImageView redDot;
    private HelpAdapter adapter;



    /*静态数据*/
    private String[] questions = new String[]{
            "如何免费试用？",
            "不同的服务有何区别？",
            "使用时如何扣费？",
            "包月时间如何计算？",
            "一个账号可以登录任何设备吗？"};
    /**
     * Must hold at least as many entries as questions, because buildProblemList indexes both
     * arrays with the same i.
     */
    private String[] answers = new String[]{
            "每天签到可以获得精英服务使用一小时时间",
            "目前有精英服务、王者服务、至尊服务三种；每种服务提供的使用场景有所不同，用户可以根据自身需求去更换服务类型",
            "不同的服务类型所需要的坚果数量不同\n\n一种服务类型扣费一次之后，可任意使用24小时\n\n特定服务类型在一个月当中达到次数后会自动转化为包月；包月状态下，当月使用此服务不受限制，也不会额外扣费",
            "包月的起始时间为当月的1号0点，结束时间为下个月1号0点\n\n特定服务类型会根据当月的使用次数，自动转化为包月\n\n使用服务类型时进行一次扣费，则为当月使用1次",
            "可以，但是同时只能登录一台设备；如果同时登录多台设备，那么之前登录的设备会被踢下线\n\n设备包含：android、IOS、windows和MacOS系统的终端"
    };



    /**
     * 注册本地广播接收器
     */

    public void registerLocalReceiver(String action) {
        try {
            // Only the first call registers anything; later calls, even with another action, leave
            // the existing receiver and its filter unchanged.
            if (localReceiver == null) {
                IntentFilter intentFilter = new IntentFilter();

                intentFilter.addAction(action);
                localReceiver = new LocalReceiver();
                ReceiverManager.getInstance().registerReceiver(activity, localReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_help2;
    }

    public void initViews() {
        activity = this;
        listView = (ListView) findViewById(R.id.lv_help_problem);
        feedbackButton = (Button) findViewById(R.id.btn_help_feedback);
        redDot = (ImageView) findViewById(R.id.iv_help_red_dot);
        backButton = (ImageView) findViewById(R.id.iv_include_back);
        titleView = (TextView) findViewById(R.id.tv_include_title);
        subtitleView = (TextView) findViewById(R.id.tv_include_subtitle);
    }

    public void setupTitleBar() {
        titleView.setText(App.getContext().getString(R.string.tv_help_back));
        subtitleView.setVisibility(View.GONE);
        // Disables overscroll on the list, then starts the network load that fills it.
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // 订阅数据 填充到listView
        loadHelpManuals();
    }

    /**
     * 查询帮助手册
     */

    public void loadHelpManuals() {
        // The stored api_token is sent as the token argument, together with platform, the
        // app_version constant and the installed version name.
        String tocken = new SPUtils("user").getString("api_token");

        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("app_version", StaticStateUtils.app_version);
        params.put("app_version_number", AppUtils.getAppVersionName(activity));
        ApiClient.newInstance()
                .getApiService()
                .getCommonProblems(tocken, params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, true, true) {
                    public void handleResponse(ApiResponse<CommonProblemResponse> response) {
                        // Replaces helpManuals with the server list and builds a new adapter from
                        // it plus the built-in question list.
                        helpManuals = response.getData().getHelp_manuals();
                        adapter = new HelpAdapter(buildProblemList(), activity, helpManuals);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(String msg, int code) {
                        LogUtils.i("onFailuremessage----->" + msg + "|" + code);
                        // The adapter is rebuilt on every failure as well, so the built-in entries
                        // show even without server data.
                        adapter = new HelpAdapter(buildProblemList(), activity, helpManuals);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        // Code 101 opens TokenErrorDialog and returns before the toast. Code 777
                        // sets up timeout handling for this interface and listens for its retry
                        // broadcast. Every other code only shows msg in a toast.
                        if (code == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        } else if (code == 777) {
                            StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_help_manuals);
                            registerLocalReceiver(StaticStateUtils.interface_help_manuals);
                        }
                        ToastUtils.showLongToast(msg);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((ApiResponse) o);
                    }
                });
    }

    /**
     * Builds one map per question with the keys problem and answer, pairing questions[i] with
     * answers[i]; the five entries come out in array order.
     */
    public List<Map<String, String>> buildProblemList() {
        List<Map<String, String>> problemList = new ArrayList<>();
        for (int i = 0; i < questions.length; i++) {
            Map<String, String> itemMap = new HashMap<>();
            itemMap.put("problem", questions[i]);
            itemMap.put("answer", answers[i]);
            problemList.add(itemMap);
        }
        return problemList;
    }

    /**
     * 更新新消息提示点
     */
    public void updateNewMessageDot() {
        SPUtils spUtils = new SPUtils("user");
        // The dot shows only when new_message is true, and a missing value counts as false.
        boolean newMessage = spUtils.getBoolean("new_message", false);

        redDot.setVisibility(newMessage ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
        setupTitleBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters only when a receiver was registered, and nulls the field so a repeated call
        // does nothing.
        if (localReceiver != null) {
            ReceiverManager.getInstance().unregisterReceiver(activity, localReceiver);
            localReceiver = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, finishes with the right-out exit animation and then still passes the event to
        // super, as it does for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.activity_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the red dot reflects any new_message change made
        // elsewhere in the meantime.
        StaticStateUtils.OperationLogRecord(7, activity);
        updateNewMessageDot();
    }


    @OnClick({R.id.btn_help_feedback, R.id.iv_include_back})
    public void onViewClicked(View view) {
        // A click that comes too soon after the last one only shows the no-repeat-click toast.
        if (PracticalUtil.isFastClick()) {
            ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
            return;
        }
        switch (view.getId()) {
            case R.id.btn_help_feedback:
                Intent intent = new Intent(activity, FeedbackSecondActivity2.class);
                // If FeedbackSecondActivity2 is already in the task, CLEAR_TOP closes the
                // activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.iv_include_back:
                finish();
                overridePendingTransition(0, R.anim.activity_right_out);
                break;
        }
    }

    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the help-manuals action triggers a reload; any other action is ignored.
            if (StaticStateUtils.interface_help_manuals.equals(intent.getAction())) {
                loadHelpManuals();
                return;
            }

        }
    }
}
