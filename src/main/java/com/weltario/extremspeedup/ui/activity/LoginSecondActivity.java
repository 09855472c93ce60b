/*
 * Runs the phone-number and password login screen: initView and initData prefill the fields from
 * the "user" preferences and the local login-record table, and text watchers keep the commit
 * button enabled only while both fields hold non-blank text. The commit button, or a later signin
 * broadcast caught by LocalReceiver, calls login(), which validates the input and sends the signin
 * request. On success, handleSigninResponse writes the returned user, settings and node data to
 * the database tables and the "config", "proxy" and "user" preferences, then opens
 * MainWisdomActivity. StaticStateUtils.classname decides whether the back arrow, password prefill
 * and single-press back apply.
 */
package com.weltario.extremspeedup.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LoginRecordDao;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.config.SettingsDao;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.LoginRecordResponse;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.ui.adapter.LoginHistoryAdapter;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.AESCrypt;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.DeviceUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.NetworkUtils;
import com.weltario.extremspeedup.utils.PhoneUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastManager;
import com.weltario.extremspeedup.utils.ToastUtils;
import com.pm.liquidlink.LiquidLink;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 功能：登录第二版
 * 布局：activity_login_second2
 */

public class LoginSecondActivity extends BaseActivity {
    /**
     * Static reference to the running instance, set in initView and used as the Context for DAOs,
     * toasts, dialogs, receiver registration and the request subscriber.
     */
    public static Activity currentActivity;

    @BindView(R.id.et_login_phonenumber)
    EditText et_login_phonenumber;
    @BindView(R.id.et_login_newpassword)
    EditText et_login_newpassword;
    @BindView(R.id.iv_login_history)
    ImageView iv_login_history;
    @BindView(R.id.iv_login_newpassword_clear)
    ImageView iv_login_newpassword_clear;
    @BindView(R.id.btn_login_commit)
    Button btn_login_commit;
    @BindView(R.id.tv_login_registered)
    TextView tv_login_registered;
    @BindView(R.id.iv_include_back)
    ImageView iv_include_back;
    @BindView(R.id.v_login_guideline)
    View v_login_guideline;

    private TextView titleView;
    private TextView subtitleView;

    private PopupWindow historyPopup;
    private List<LoginRecordResponse> loginRecords;
    /**
     * Message code the handler reacts to; the history button posts it with a 100 ms delay to show
     * the popup.
     */
    private final int showHistoryMessage = 2;
    /**
     * Starts at 0, so the first back press always counts as more than 2000 ms since the last one
     * and shows the exit toast.
     */
    private long lastBackPressTime;

    /**
     * Snapshot of the saved account taken in initData; the password is restored only when the
     * typed or picked username equals this value.
     */
    private String savedUsername;
    private String savedPassword;
    /**
     * Both fields are set only by the commit button, so a login started by the broadcast receiver
     * reuses the values from the last commit.
     */
    private String phoneNumber;
    private String password;

    /**
     * Stays null until registerActionReceiver runs; the null check there stops a second
     * registration, and onDestroy unregisters it and resets it to null.
     */
    private LocalReceiver localReceiver;
    private LoginRecordDao loginRecordManager;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only showHistoryMessage is handled; any other message is ignored.
            if (msg.what == showHistoryMessage) {
                /* 显示PopupWindow */
                historyPopup.showAsDropDown(v_login_guideline);
            }
        }
    };

    /**
     * 注册动作广播
     *
     * @param action 动作
     */
    public void registerActionReceiver(String action) {
        try {
            // Registers once per receiver lifetime; later calls with a different action are
            // ignored while a receiver exists.
            if (null == localReceiver) {
                // 动态注册广播
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(action);
                localReceiver = new LocalReceiver();
                ReceiverManager.getInstance().registerReceiver(currentActivity, localReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }
    }

    /**
     * 动作广播接收器
     */
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the interface_signin action triggers a new login; other actions reaching this
            // receiver do nothing.
            if (StaticStateUtils.interface_signin.equals(action)) {
                // 登录
                login();
            }
        }
    }

    /**
     * 获取布局ID
     *
     * @return 布局ID
     */
    @Override
    protected int getLayoutId() {
        return R.layout.activity_login_second2;
    }

    /**
     * 初始化视图
     */
    public void initView() {
        // Must be set before the DAO is built, because the DatabaseHelper takes currentActivity as
        // its Context.
        currentActivity = this;
        loginRecordManager = new LoginRecordDao(new DatabaseHelper(currentActivity));
        loginRecords = new ArrayList<>();

        titleView = (TextView) findViewById(R.id.tv_include_title);
        subtitleView = (TextView) findViewById(R.id.tv_include_subtitle);
        subtitleView.setVisibility(View.GONE);
        // The back arrow shows only when the previous screen recorded itself as "UserActivity".
        if ("UserActivity".equals(StaticStateUtils.classname)) {
            iv_include_back.setVisibility(View.VISIBLE);
        } else {
            iv_include_back.setVisibility(View.GONE);
        }

        titleView.setText(App.getContext().getResources().getString(R.string.tv_login_title));
    }

    /**
     * 初始化数据
     */
    public void initData() {
        SPUtils spfUser = new SPUtils("user");

        savedUsername = spfUser.getString("username", "");

        // The password is prefilled only when coming from UserActivity. It is decrypted with
        // StaticStateUtils.key. If decryption throws, the field stays empty and savedPassword
        // stays null.
        if ("UserActivity".equals(StaticStateUtils.classname)) {
            try {
                et_login_newpassword.setText(AESCrypt.decrypt(StaticStateUtils.key, spfUser.getString("password", "")));
                // Decrypts the same stored value a second time to keep a copy for the text watcher
                // and history popup.
                savedPassword = AESCrypt.decrypt(StaticStateUtils.key, spfUser.getString("password", ""));
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
        } else {
            et_login_newpassword.setText("");
            savedPassword = "";
        }

        // This runs before the text watchers are added below, so prefilling the username does not
        // trigger the 11-character check that would clear or overwrite the password.
        et_login_phonenumber.setText(spfUser.getString("username", ""));

        // Sets the button state once for the prefilled values; from here on the watchers below
        // keep it updated.
        if (et_login_phonenumber.getText().toString().trim().length() > 0 && et_login_newpassword.getText().toString().trim().length() > 0) {
            btn_login_commit.setEnabled(true);
        } else {
            btn_login_commit.setEnabled(false);
        }

        // Loads the saved login records; if none exist, the history arrow is hidden and the popup
        // can't be opened.
        loginRecords = loginRecordManager.queryAll();

        if (loginRecords.size() == 0) {
            iv_login_history.setVisibility(View.GONE);
        } else {
            iv_login_history.setVisibility(View.VISIBLE);
        }

        et_login_phonenumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Acts only when the trimmed number is exactly 11 characters. Typing the 11th
                // digit of savedUsername restores savedPassword, and any other 11-character number
                // clears the password. Other lengths leave the password as it is.
                if (et_login_phonenumber.getText().toString().trim().length() == 11) {
                    if (!et_login_phonenumber.getText().toString().trim().equals(savedUsername)) {
                        et_login_newpassword.setText("");
                    } else {
                        et_login_newpassword.setText(savedPassword);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rechecks after every change so the button is enabled only while both trimmed
                // fields are non-empty.
                if (et_login_phonenumber.getText().toString().trim().length() > 0 && et_login_newpassword.getText().toString().trim().length() > 0) {
                    btn_login_commit.setEnabled(true);
                } else {
                    btn_login_commit.setEnabled(false);
                }
            }
        });

        et_login_newpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same enable rule as the phone watcher, so clearing the password with the clear
                // icon also disables the button.
                if (et_login_phonenumber.getText().toString().trim().length() > 0 && et_login_newpassword.getText().toString().trim().length() > 0) {
                    btn_login_commit.setEnabled(true);
                } else {
                    btn_login_commit.setEnabled(false);
                }
            }
        });
    }

    /**
     * 初始化历史用户数据popup
     */
    private void initHistoryPopup() {
        View view = (View) iv_login_history.getParent();
        // Built lazily on the first history click, after layout, so the guideline's width read
        // below is already measured.
        historyPopup = new PopupWindow(this);
        View handPopupMenuView = LayoutInflater.from(this).inflate(R.layout.popup_login_history, null);
        ListView listView = (ListView) handPopupMenuView.findViewById(R.id.listview);
        // The adapter shows the loginRecords list as it was when the popup was first built.
        listView.setAdapter(new LoginHistoryAdapter(this, loginRecords));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting the number also fires the phone watcher. The lines below then set the
                // password explicitly, so both paths agree for saved and unsaved accounts.
                et_login_phonenumber.setText(loginRecords.get(position).getUsername());
                if (loginRecords.get(position).getUsername().equals(savedUsername)) {
                    et_login_newpassword.setText(savedPassword);
                } else {
                    et_login_newpassword.setText("");
                }
                historyPopup.dismiss();
            }
        });
        historyPopup.setContentView(handPopupMenuView);
        // The width matches the guideline view, so the dropdown lines up under the input row it is
        // anchored to.
        historyPopup.setWidth(v_login_guideline.getWidth());
        historyPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable, with a background drawable set, lets a touch
        // outside the popup close it.
        historyPopup.setFocusable(true);
        historyPopup.setOutsideTouchable(true);
        historyPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Every way of closing the popup, whether a row pick, a toggle or an outside touch, resets
        // the arrow to point down.
        historyPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                iv_login_history.setImageResource(R.mipmap.arrow_down);
            }
        });
    }

    @OnClick({R.id.btn_login_commit, R.id.rl_login_areacode, R.id.iv_login_history, R.id.iv_login_newpassword_clear, R.id.btn_login_forget_password, R.id.tv_login_registered, R.id.iv_include_back})
    public void onViewClicked(View view) {
        Intent intent;

        switch (view.getId()) {
            case R.id.btn_login_commit:
                // 提交登录
                phoneNumber = et_login_phonenumber.getText().toString().trim();
                password = et_login_newpassword.getText().toString().trim();
                login();
                break;
            case R.id.rl_login_areacode:
                Intent intentareacode = new Intent(currentActivity, CountryAreaCodeActivity.class);
                intentareacode.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intentareacode, 1001);
                break;
            case R.id.iv_login_history:
                // 显示历史记录
                if (historyPopup == null) {
                    initHistoryPopup();
                }
                // Toggles the popup: the arrow flips up at once, and the popup itself appears
                // after the 100 ms delayed message.
                if (!historyPopup.isShowing()) {
                    ((ImageView) view).setImageResource(R.mipmap.arrow_up);
                    handler.sendEmptyMessageDelayed(showHistoryMessage, 100);
                } else {
                    historyPopup.dismiss();
                }
                break;
            case R.id.iv_login_newpassword_clear:
                // 清除密码
                et_login_newpassword.setText("");
                break;
            case R.id.btn_login_forget_password:
                // 找回密码
                intent = new Intent(currentActivity, FindPasswordSecondActivity.class);
                /* 防止多次创建一个Activity*/
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.tv_login_registered:
                // 注册新账号
                intent = new Intent(currentActivity, RegisteredActivity.class);
                /* 防止多次创建一个Activity*/
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.iv_include_back:
                finish();
                overridePendingTransition(0, R.anim.activity_right_out);
                break;
            default:
                // Reached only if a bound view id is missing from the cases above.
                ToastUtils.showLongToast(R.string.prompt_no_such_click_event);
                break;
        }
    }

    // 登录请求
    public void login() {
        // The request map is built before validation, so device data is gathered even when the
        // input check below rejects the attempt.
        Map<String, String> params = new HashMap<>();
        // 设备UDID
        params.put("device_uuid", DeviceUtils.getUUID());
        // 设备名称(例如:Meizu魅族8)
        params.put("device_name", DeviceUtils.getModel());
        // 设备型号(例如:HUAWEI M653)
        params.put("device_model", DeviceUtils.getModel());
        // 设备系统平台(Android)
        params.put("platform", "android");
        // 设备系统版本(例如:android6.0)
        params.put("system_version", Build.VERSION.RELEASE);
        // 运营商(例如:中国移动;中国联通)
        params.put("operator", PhoneUtils.getSimOperatorByMnc());
        // 网络环境(例如:网络环境状态：wifi/3g/4g等)
        params.put("net_env", NetworkUtils.getNetworkType());
        // App版本号
        params.put("app_version", StaticStateUtils.app_version);
        // App版本名称
        params.put("app_version_number", AppUtils.getAppVersionName(LoginSecondActivity.this));
        // App渠道
        params.put("app_channel", StaticStateUtils.getChannelName(currentActivity));
        // 手机号码
        params.put("username", phoneNumber);
        // 密码
        params.put("password", password);
        // 唯一设备ID
        params.put("sdid", StringUtils.isBlank(DeviceUtils.getUniqueDeviceID(currentActivity)) ? "" : DeviceUtils.getUniqueDeviceID(currentActivity));
        // SDK API Level
        params.put("apiid", StringUtils.isBlank(Build.VERSION.SDK_INT) ? "" : StringUtils.toStringFromStringBuffer(Build.VERSION.SDK_INT));

        // Checks run in order: blank username, blank password, no network, then repeated click.
        // Each one shows a long toast and stops before any request is sent.
        if (StringUtils.isBlank(phoneNumber)) {
            ToastManager.getInstance(currentActivity).showToast(getResources().getString(R.string.error_usenameisnull), Toast.LENGTH_LONG);
            return;
        } else if (StringUtils.isBlank(password)) {
            ToastManager.getInstance(currentActivity).showToast(getResources().getString(R.string.error_passwordisnull), Toast.LENGTH_LONG);
            return;
        }
        if (!NetworkUtils.isConnected()) {
            ToastManager.getInstance(currentActivity).showToast(getResources().getString(R.string.error_network), Toast.LENGTH_LONG);
            return;
        }
        // Sends the request only when PracticalUtil.isFastClick() returns false; otherwise the
        // user sees the no-repeated-click toast.
        if (!PracticalUtil.isFastClick()) {
            // The signin call runs on the IO scheduler, and its callbacks run on the main thread
            // so they can update views and start activities.
            ApiClient.newInstance().getApiService().signin(params).subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ProgressSubscriber<ApiResponse<SigninResponseV2>>(LoginSecondActivity.currentActivity, true, true) {
                @Override
                public void onSuccess(ApiResponse<SigninResponseV2> objectApiResponse) {
                    SPUtils spfUser = new SPUtils("user");
                    SPUtils spfHistoryuse = new SPUtils("sp_historyuse");

                    // Logging in with a different account from the one saved in "user" clears
                    // "sp_historyuse". That store maps usernames to node type ids, written near
                    // the end of handleSigninResponse.
                    if (!StringUtils.isBlank(phoneNumber) && !phoneNumber.equals(spfUser.getString("username", ""))) {
                        spfHistoryuse.clear();
                    }
                    /* 为账号离线记录赋值 */
                    StaticStateUtils.offline(new SPUtils("user").getInt("userid"));
                    // getData() may be null, in which case handleSigninResponse returns without
                    // saving anything or leaving this screen.
                    handleSigninResponse(objectApiResponse.getData());
                }

                @Override
                public void onFailure(String message, int errorType) {
                    // errorType 1 only shows the message. Types 3 and other values record a failed
                    // login with "1" or "2". Type 101 opens TokenErrorDialog and returns with no
                    // toast. Type 777 sets up the timeout controls and a receiver so a later
                    // interface_signin broadcast reruns login().
                    if (errorType != 1) {
                        if (errorType == 3) {
                            StaticStateUtils.LoginFailedRecord("" + DeviceUtils.getUUID(), "1", currentActivity);
                        } else if (errorType == 101) {
                            /* Token错误 */
                            new TokenErrorDialog(currentActivity);
                            return;
                        } else if (errorType == 777) {
                            StaticStateUtils.initNetworkTimeoutControls(currentActivity, StaticStateUtils.interface_signin);
                            registerActionReceiver(StaticStateUtils.interface_signin);
                        } else {
                            StaticStateUtils.LoginFailedRecord("" + DeviceUtils.getUUID(), "2", currentActivity);
                        }
                    }
                    ToastUtils.showLongToast(message);
                }
            });
        } else {
            ToastManager.getInstance(currentActivity).showToast(getResources().getString(R.string.error_norepeatedclick), Toast.LENGTH_LONG);
        }
    }

    /**
     * 登录的请求结果处理
     *
     * @param signinResponse 登录返回实体
     */
    private void handleSigninResponse(SigninResponseV2 signinResponse) {
        if (signinResponse == null) return;

        int record_userid = signinResponse.getUser().getId();
        long created_at = signinResponse.getUser().getCreated_at();
        String username = signinResponse.getUser().getUsername();
        String username_password = signinResponse.getUser().getPassword();
        // password keeps the value exactly as the server returned it, which is later saved to
        // "user" preferences; only username_password is decrypted for the login-record table.
        String password = signinResponse.getUser().getPassword();
        if (signinResponse.isIs_new_user()) {
            LiquidLink.reportRegister();
        }
        try {
            // If decryption throws, username_password keeps the raw server value and the record is
            // still saved.
            username_password = AESCrypt.decrypt(StaticStateUtils.key, username_password);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Converts milliseconds to whole seconds by integer division, for example 12345678 ms
        // becomes 12345.
        long log_time = System.currentTimeMillis() / 1000;
        LoginRecordResponse loginRecord = new LoginRecordResponse(record_userid, created_at, username, username_password, "" + log_time);
        // Upsert by user id: it inserts when no record exists or its id is blank, and otherwise
        // updates the existing row.
        if (StringUtils.isBlank(loginRecordManager.queryById("" + record_userid)) || StringUtils.isBlank(loginRecordManager.queryById("" + record_userid).getId())) {
            loginRecordManager.insert(loginRecord);
        } else {
            loginRecordManager.update(loginRecord);
        }
        loginRecordManager.close();

        SettingsDao settingsDao = new SettingsDao(new DatabaseHelper(currentActivity));
        String noticeContent = signinResponse.getSettings().getNOTICE_CONTENT();
        String shareUrl = signinResponse.getSettings().getSHARE_URL();
        String androidVersion = signinResponse.getSettings().getANDROID_VERSION();
        String isUpdate = signinResponse.getSettings().getIS_UPDATE();
        String updateContent = signinResponse.getSettings().getUPDATE_CONTENT();
        String shareImg = signinResponse.getSettings().getSHARE_IMG();
        String updateUrl = signinResponse.getSettings().getUPDATE_URL();
        // The settings table keeps a single row; old rows are removed before the new settings are
        // inserted.
        if (settingsDao.queryAll().size() > 0) {
            settingsDao.deleteAll();
        }
        // updateUrl is not part of this row; it is stored in the "config" preferences below.
        settingsDao.insert(new SigninResponseV2.SettingsBean(noticeContent, shareUrl, androidVersion, isUpdate, updateContent, shareImg));
        settingsDao.close();

        SPUtils spfConfig = new SPUtils("config");
        spfConfig.put("app_launch_id", signinResponse.getApp_launch_id());
        spfConfig.put("signin_log_id", signinResponse.getSignin_log_id());
        spfConfig.put("telegram_group", signinResponse.getSettings().getTELEGRAM_GROUP());
        spfConfig.put("qq_group", signinResponse.getSettings().getQQ_GROUP());
        spfConfig.put("wx_offical_account", signinResponse.getSettings().getWX_OFFICAL_ACCOUNT());
        spfConfig.put("official_website", signinResponse.getSettings().getOFFICIAL_WEBSITE());
        spfConfig.put("update_url", updateUrl);
        spfConfig.put("show_navigation", signinResponse.getSettings().getSHOW_NAVIGATION());
        spfConfig.put("timeout", signinResponse.getSettings().getTIMEOUT());
        spfConfig.put("startpage_time", signinResponse.getSettings().getSTARTPAGE_TIME());
        spfConfig.put("pay_desc", signinResponse.getSettings().getPAY_DESC());
        spfConfig.put("potato_group", signinResponse.getSettings().getPOTATO_GROUP());
        spfConfig.put("sina_weibo", signinResponse.getSettings().getSINA_WEIBO());
        spfConfig.put("google_pay_pubkey", signinResponse.getSettings().getGOOGLE_PAY_PUBKEY());
        spfConfig.put("potato_online", signinResponse.getSettings().getPOTATO_ONLINE());
        spfConfig.put("current_country", signinResponse.getIp_region().getCountry());
        // The recommended line is written only while "selectline_first_connect" is true or unset;
        // this method never changes that flag.
        if (spfConfig.getBoolean("selectline_first_connect", true)) {
            spfConfig.put("selectline_node_type_id", signinResponse.getRecommend().getNode_type_id());
            spfConfig.put("selectline_country_id", signinResponse.getRecommend().getCountry_id());
            spfConfig.put("selectline_name", signinResponse.getRecommend().getCountry_name());
            spfConfig.put("selectline_abbr", signinResponse.getRecommend().getCountry_abbr());
        }

        SPUtils spfProxy = new SPUtils("proxy");
        spfProxy.put("dlog_allow_send", signinResponse.getSettings().getDLOG_ALLOW_SEND());
        spfProxy.put("dlog_pool_max_count", signinResponse.getSettings().getDLOG_POOL_MAX_COUNT());
        spfProxy.put("dlog_post_interval", signinResponse.getSettings().getDLOG_POST_INTERVAL());
        spfProxy.put("flog_allow_send", signinResponse.getSettings().getFLOG_ALLOW_SEND());
        spfProxy.put("flog_pool_max_count", signinResponse.getSettings().getFLOG_POOL_MAX_COUNT());
        spfProxy.put("flog_post_interval", signinResponse.getSettings().getFLOG_POST_INTERVAL());
        spfProxy.put("flog_clean_interval", signinResponse.getSettings().getFLOG_CLEAN_INTERVAL());

        SPUtils spfUser = new SPUtils("user");
        spfUser.put("socks_session_id", signinResponse.getProxy_session_id());
        SigninResponseV2.UserBean user = signinResponse.getUser();
        if (user != null) {
            spfUser.put("api_token", user.getApi_token());
            spfUser.put("socks_account_id", user.getId());
            spfUser.put("username", user.getUsername());
            // Saves the undecrypted server value, which initData later decrypts with
            // StaticStateUtils.key.
            spfUser.put("password", password);
            spfUser.put("email", user.getEmail());
            spfUser.put("wechat", user.getWechat());
            spfUser.put("weibo", user.getWeibo());
            spfUser.put("qq", user.getQq());
            spfUser.put("used_bytes", user.getUsed_bytes());
            spfUser.put("max_bytes", user.getMax_bytes());
            spfUser.put("limit_bytes", user.getLimit_bytes());
            spfUser.put("total_payment_amount", user.getTotal_payment_amount());
            spfUser.put("current_coins", user.getCurrent_coins());
            spfUser.put("total_coins", user.getTotal_coins());
            spfUser.put("is_checkin_today", user.isIs_checkin_today());
            spfUser.put("is_enabled", user.isIs_enabled());
            spfUser.put("created_at", user.getCreated_at());
            spfUser.put("new_message", user.isNew_message());
            spfUser.put("userid", user.getId());
            spfUser.put("promo_code", user.getPromo_code());
            spfUser.put("promo_users_count", user.getPromo_users_count());
            spfUser.put("promo_coins_count", user.getPromo_coins_count());
            spfUser.put("binded_promo_code", user.getBinded_promo_code());
            spfUser.put("debug_log_enabled", user.isDebug_log_enabled());
            spfUser.put("debug_log_start_at", user.getDebug_log_start_at());
            spfUser.put("debug_log_end_at", user.getDebug_log_end_at());
            spfUser.put("debug_log_max_days", user.getDebug_log_max_days());
            spfUser.put("area_code", user.getArea_code());
            spfUser.put("landing_page_url", user.getLanding_page_url());
        }

        // A default node type is picked only when no "proxy_url" is configured, when this username
        // has no entry in "sp_historyuse", and when the response lists at least one node type.
        if (StringUtils.isBlank(spfConfig.getString("proxy_url", spfConfig.getString("proxy_url", "")))) {
            SPUtils spfHistoryuse = new SPUtils("sp_historyuse");
            if (StringUtils.isBlank(spfHistoryuse.getString(spfUser.getString("username", ""))) && signinResponse.getNode_types() != null && signinResponse.getNode_types().size() > 0) {
                // The first entry in node_types becomes the default proxy; its name fills both
                // "proxy_name" and "proxy_level_name".
                String proxy = signinResponse.getNode_types().get(0).getName();
                SPUtils spfConfig2 = new SPUtils("config");//打开配置文件字段
                spfConfig2.put("proxy_name", proxy);
                spfConfig2.put("proxy_level", signinResponse.getNode_types().get(0).getLevel());
                spfConfig2.put("proxy_level_name", proxy);
                spfConfig2.put("proxy_expense_coins", signinResponse.getNode_types().get(0).getExpense_coins());
                spfConfig2.put("proxy_node_type_id", signinResponse.getNode_types().get(0).getId());
                SPUtils spfUser2 = new SPUtils("user");//打开用户配置文件
                // Records the chosen node type id under the username, so the next login skips this
                // default-selection block.
                if (StringUtils.isBlank(spfHistoryuse.getString(spfUser2.getString("username", ""), ""))) {//历史记录表写入使用节点ID
                    spfHistoryuse.put(spfUser2.getString("username", ""), "" + signinResponse.getNode_types().get(0).getId());
                }
            }
        }

        // User node types are inserted only when the list is non-empty; a null or empty list
        // leaves the table untouched.
        if (signinResponse.getUser_node_types() != null && signinResponse.getUser_node_types().size() > 0) {
            UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(this));
            userNodeTypeDao.insertAll(signinResponse.getUser_node_types());
            userNodeTypeDao.close();
        }

        // Marks this screen as the origin. The UserActivity-only branches (back arrow, password
        // prefill, single-press back) won't apply on a later visit unless another screen changes
        // the value.
        StaticStateUtils.classname = "LoginSecondActivity";
        Intent intent = new Intent(currentActivity, MainWisdomActivity.class);
        // Opens the main screen with CLEAR_TOP and finishes this one, so back from the main screen
        // does not return to the login form.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * 当Activity创建时
     *
     * @param savedInstanceState 上次状态
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first because initData uses the DAO and currentActivity that it sets.
        initView();
        initData();
    }

    /**
     * 当Activity恢复时
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 操作记录
        StaticStateUtils.OperationLogRecord(15, currentActivity);
    }

    /**
     * 当按下返回键时调用(退出App)
     *
     * @param keyCode 按键ID
     * @param event   绑定按键事件
     * @return 是否已处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 双击退出
            if ("UserActivity".equals(StaticStateUtils.classname)) {
                finish();
                overridePendingTransition(0, R.anim.activity_right_out);
            } else {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    ToastUtils.showShortToast(R.string.toast_double_exit);
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    // Exiting finishes the static MainWisdomActivity instance and this screen,
                    // then ends the process with System.exit(0).
                    MainWisdomActivity.activityInstance.finish();
                    finish();
                    System.exit(0);
                }
            }
            // The back key is always consumed here, so the default back handling never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 当Activity被销毁时
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters through the same manager and Context used to register, and clears the field
        // so a stale receiver is never reused.
        if (null != localReceiver) {
            ReceiverManager.getInstance().unregisterReceiver(currentActivity, localReceiver);
            localReceiver = null;
        }

        // Drops any pending show-popup message so the popup is not shown against a destroyed
        // window.
        handler.removeCallbacksAndMessages(null);
    }

}
