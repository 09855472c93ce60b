/*
 * Runs the sign-up screen. The user enters a phone number, asks for a verification code for the
 * selected country code, and submits the code with a password, its confirmation and device
 * details. On success, onRegisterSuccess stores the login record, the settings, the user profile
 * and the node types in the local database and preference files, then opens MainWisdomActivity. A
 * failure of type 777 registers LocalReceiver, whose broadcast runs the failed request again. A
 * sent code starts a countdown through a separately registered receiver. initViews must run first,
 * because it sets activity and every view field that the other methods use.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.weltario.extremspeedup.http.model.RegisteredResponse;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.ss.core.LocalVpnService;
import com.weltario.extremspeedup.ui.receiver.RegisteredTimerReceiver;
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
 * 注册界面
 */

public class RegisteredActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so the reference is held apart from any single instance; initViews reassigns it each
     * time the screen is created.
     */
    public static Button registerCodeButton;
    /**
     * Set to this in initViews and used as the Context for toasts, DAOs, receivers and intents; it
     * is null until initViews has run.
     */
    private Activity activity;
    private EditText accountEdit, codeEdit, passwordEdit,confirmPasswordEdit;
    private Button commitButton;
    private ImageView backImage;
    private TextView titleText,subtitleText;
    private RelativeLayout areaCodeLayout;
    private TextView areaNameText;
    /**
     * Refilled from the edit fields on each request, so a retry sends the current input; phone is
     * also compared with the stored username after signup succeeds.
     */
    private String phone, verificationCode,password,confirmPassword;
    /**
     * Replaced on each startCodeTimer call after the previous instance is unregistered, and
     * unregistered again in onDestroy.
     */
    private RegisteredTimerReceiver timerReceiver;
    /**
     * Created lazily once and reused for both retry actions; it is registered through
     * ReceiverManager, so it must be unregistered through ReceiverManager too.
     */
    private LocalReceiver localReceiver;
    /**
     * Holds the rows reloaded from SettingsDao after the settings table has been replaced in
     * onRegisterSuccess.
     */
    private List<SigninResponseV2.SettingsBean> settingsList;

    /*******网络超时后重试请求的广播***********/
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(StaticStateUtils.interface_send_verification_code.equals(intent.getAction())){
                requestVerificationCode();//请求验证码
            }else if(StaticStateUtils.interface_signin.equals(intent.getAction())){
                submitRegistration();//提交注册
            }
        }
    }
    /*******网络超时后重试请求的广播***********/

    /*************注册成功之后，接口回应处理事务*****************/
    public void onRegisterSuccess(RegisteredResponse registeredResponse){
        // Returns without storing anything or navigating when StringUtils.isBlank reports the
        // payload blank.
        if(StringUtils.isBlank(registeredResponse))return;
        //保存登陆记录
        int user_id=registeredResponse.getUser().getId();
        int create_at=registeredResponse.getUser().getCreated_at();
        String username=registeredResponse.getUser().getUsername();
        // pwd and rawPwd start from the same server value; pwd is decrypted for the login record,
        // and rawPwd is kept as received for the user preferences.
        String pwd=registeredResponse.getUser().getPassword();
        String rawPwd=registeredResponse.getUser().getPassword();
        try {
            // If decryption throws, pwd keeps the value as received, and the login record stores
            // that value.
            pwd= AESCrypt.decrypt(StaticStateUtils.key,pwd);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Seconds since the epoch as a string: 5999 ms becomes "5", because integer division drops
        // the remainder.
        String lastlogintime=System.currentTimeMillis()/1000+"";
        LoginRecordResponse loginRecordResponse=new LoginRecordResponse(user_id,create_at,username,pwd,lastlogintime);
        LoginRecordDao loginRecordDao=new LoginRecordDao(new DatabaseHelper(activity));
        // Insert-or-update keyed by user id: insert when no row comes back or the row's id is
        // blank, otherwise overwrite. queryById runs twice on the second check.
        if(StringUtils.isBlank(loginRecordDao.queryById(user_id+"")) || StringUtils.isBlank(loginRecordDao.queryById(user_id+"").getId())){
            loginRecordDao.insert(loginRecordResponse);
        }else{
            loginRecordDao.update(loginRecordResponse);
        }
        // The login DAO is closed here, while the settings DAO opened below stays open until its
        // last use near the end of the method.
        loginRecordDao.close();
        SettingsDao settingsDao=new SettingsDao(new DatabaseHelper(activity));
        // Only six settings go into the table; update_url is read here but saved to the config
        // preferences instead.
        String NOTICE_CONTENT = registeredResponse.getSettings().getNOTICE_CONTENT();
        String SHARE_URL = registeredResponse.getSettings().getSHARE_URL();
        String ANDROID_VERSION = registeredResponse.getSettings().getANDROID_VERSION();
        String IS_UPDATE = registeredResponse.getSettings().getIS_UPDATE();
        String UPDATE_CONTENT= registeredResponse.getSettings().getUPDATE_CONTENT();
        String SHARE_IMG= registeredResponse.getSettings().getSHARE_IMG();
        String update_url= registeredResponse.getSettings().getUPDATE_URL();
        // Clearing before the insert leaves the table holding the single row from this response.
        if(settingsDao.queryAll().size()>0) settingsDao.deleteAll();
        settingsDao.insert(new SigninResponseV2.SettingsBean(NOTICE_CONTENT,
                SHARE_URL,
                ANDROID_VERSION,
                IS_UPDATE,
                UPDATE_CONTENT,
                SHARE_IMG));
        settingsList=settingsDao.queryAll();
        // The "config" file is the same one that the requests read country_code_selected from and
        // that the node check below reads proxy_url from.
        SPUtils spUtilsConfig=new SPUtils("config");
        spUtilsConfig.put("app_launch_id",registeredResponse.getApp_launch_id());
        spUtilsConfig.put("signin_log_id",registeredResponse.getSignin_log_id());
        spUtilsConfig.put("telegram_group",registeredResponse.getSettings().getTELEGRAM_GROUP());
        spUtilsConfig.put("qq_group",registeredResponse.getSettings().getQQ_GROUP());
        spUtilsConfig.put("wx_offical_account",registeredResponse.getSettings().getWX_OFFICAL_ACCOUNT());
        spUtilsConfig.put("official_website",registeredResponse.getSettings().getOFFICIAL_WEBSITE());
        // 下载更新 URL
        spUtilsConfig.put("update_url",update_url);
        // 是否显示导航栏
        spUtilsConfig.put("show_navigation",registeredResponse.getSettings().isSHOW_NAVIGATION());
        // 超时时间配置
        spUtilsConfig.put("timeout",registeredResponse.getSettings().getTIMEOUT());
        spUtilsConfig.put("startpage_time",registeredResponse.getSettings().getSTARTPAGE_TIME());
        spUtilsConfig.put("pay_desc",registeredResponse.getSettings().getPAY_DESC());
        // potato
        spUtilsConfig.put("potato_group",registeredResponse.getSettings().getPOTATO_GROUP());
        spUtilsConfig.put("sina_weibo",registeredResponse.getSettings().getSINA_WEIBO());
        spUtilsConfig.put("google_pay_pubkey",registeredResponse.getSettings().getGOOGLE_PAY_PUBKEY());
        // potato online
        spUtilsConfig.put("potato_online",registeredResponse.getSettings().getPOTATO_ONLINE());
        // ip region country
        spUtilsConfig.put("current_country",registeredResponse.getIp_region().getCountry());
        // The "proxy" file receives the limits and intervals for sending the two log kinds.
        SPUtils spUtilsProxy = new SPUtils("proxy");
        spUtilsProxy.put("dlog_allow_send", registeredResponse.getSettings().getDLOG_ALLOW_SEND());
        spUtilsProxy.put("dlog_pool_max_count", registeredResponse.getSettings().getDLOG_POOL_MAX_COUNT());
        spUtilsProxy.put("dlog_post_interval", registeredResponse.getSettings().getDLOG_POST_INTERVAL());
        spUtilsProxy.put("flog_allow_send", registeredResponse.getSettings().getFLOG_ALLOW_SEND());
        spUtilsProxy.put("flog_pool_max_count", registeredResponse.getSettings().getFLOG_POOL_MAX_COUNT());
        spUtilsProxy.put("flog_post_interval", registeredResponse.getSettings().getFLOG_POST_INTERVAL());
        spUtilsProxy.put("flog_clean_interval", registeredResponse.getSettings().getFLOG_CLEAN_INTERVAL());

        // socks_session_id is written whether or not the user bean passes the check below.
        SPUtils spUtilsUser = new SPUtils("user");
        spUtilsUser.put("socks_session_id", registeredResponse.getProxy_session_id());

        RegisteredResponse.UserBean userBean = registeredResponse.getUser();
        if (!StringUtils.isBlank(userBean)) {
            spUtilsUser.put("api_token", userBean.getApi_token());
            spUtilsUser.put("socks_account_id", userBean.getId());
            spUtilsUser.put("username", userBean.getUsername());
            // The password is stored as received, not the decrypted value saved in the login
            // record.
            spUtilsUser.put("password", rawPwd);
            spUtilsUser.put("email", userBean.getEmail());
            spUtilsUser.put("wechat", userBean.getWechat());
            spUtilsUser.put("weibo", userBean.getWeibo());
            spUtilsUser.put("qq", userBean.getQq());
            spUtilsUser.put("used_bytes", userBean.getUsed_bytes());
            spUtilsUser.put("max_bytes", userBean.getMax_bytes());
            spUtilsUser.put("limit_bytes", userBean.getLimit_bytes());
            spUtilsUser.put("total_payment_amount", userBean.getTotal_payment_amount());
            spUtilsUser.put("current_coins", userBean.getCurrent_coins());
            spUtilsUser.put("total_coins", userBean.getTotal_coins());
            spUtilsUser.put("is_checkin_today", userBean.isIs_checkin_today());
            spUtilsUser.put("is_enabled", userBean.isIs_enabled());
            spUtilsUser.put("created_at", userBean.getCreated_at());
            spUtilsUser.put("new_message", userBean.isNew_message());
            // Holds the same id as socks_account_id; submitRegistration reads this key before
            // onRegisterSuccess rewrites it.
            spUtilsUser.put("userid", userBean.getId());
            spUtilsUser.put("promo_code", userBean.getPromo_code());
            spUtilsUser.put("promo_users_count", userBean.getPromo_users_count());
            spUtilsUser.put("promo_coins_count", userBean.getPromo_coins_count());
            spUtilsUser.put("binded_promo_code", userBean.getBinded_promo_code());
            spUtilsUser.put("debug_log_enabled", userBean.isDebug_log_enabled());
            spUtilsUser.put("debug_log_start_at", userBean.getDebug_log_start_at());
            spUtilsUser.put("debug_log_end_at", userBean.getDebug_log_end_at());
            spUtilsUser.put("debug_log_max_days", userBean.getDebug_log_max_days());
            spUtilsUser.put("area_code", userBean.getArea_code());
        }
        // A default node is chosen when no proxy_url is saved or the history file has no entry for
        // the username, which was just written above.
        String proxy_Url = spUtilsConfig.getString("proxy_url", null);
        SPUtils spHistoryUse=new SPUtils("sp_historyuse");
        if (StringUtils.isEmpty(proxy_Url) || StringUtils.isBlank(spHistoryUse.getString(spUtilsUser.getString("username", "")))) {
            List<RegisteredResponse.NodeTypesBean> nodes = registeredResponse.getNode_types();
            if(nodes != null && nodes.size() > 0){
                // The first node returned becomes the default; its name is stored as both
                // proxy_name and proxy_level_name.
                RegisteredResponse.NodeTypesBean currentNode =  nodes.get(0);
                String name = currentNode.getName();
                SPUtils spUtils=new SPUtils("config");
                spUtils.put("proxy_name", name);
                spUtils.put("proxy_level", currentNode.getLevel());
                spUtils.put("proxy_level_name", name);
                spUtils.put("proxy_expense_coins", currentNode.getExpense_coins());
                spUtils.put("proxy_node_type_id", currentNode.getId());
                SPUtils spUtils2 = new SPUtils("user");
                // The history entry is written only if still blank and stores the first node's id
                // as text, so id 4 is stored as "4". spUtils2 reads the same "user" file as
                // spUtilsUser.
                if (StringUtils.isBlank(spHistoryUse.getString(spUtils2.getString("username", ""), "")))
                    spHistoryUse.put(spUtils2.getString("username", ""),registeredResponse.getNode_types().get(0).getId()+"");
            }
        }
        // Each user node type is copied into SigninResponseV2.UserNodeTypesBean, the type that
        // UserNodeTypeDao.insertAll takes; nothing is written when the list is null or empty.
        List<RegisteredResponse.UserNodeTypesBean> nodeTypes=registeredResponse.getUser_node_types();
        if (nodeTypes != null && nodeTypes.size() > 0){
            List<SigninResponseV2.UserNodeTypesBean> list=new ArrayList<SigninResponseV2.UserNodeTypesBean>();
            for(RegisteredResponse.UserNodeTypesBean userNodeTypesBean:nodeTypes){
                list.add(new SigninResponseV2.UserNodeTypesBean(userNodeTypesBean.getId(),
                        userNodeTypesBean.getName(),
                        userNodeTypesBean.getLevel(),
                        userNodeTypesBean.getStatus(),
                        userNodeTypesBean.getExpired_at(),
                        userNodeTypesBean.getUsed_count(),
                        userNodeTypesBean.getNode_type_id()));
            }
            UserNodeTypeDao userNodeTypeDao=new UserNodeTypeDao(new DatabaseHelper(this));
            userNodeTypeDao.insertAll(list);
            userNodeTypeDao.close();
        }
        settingsDao.close();
        // FLAG_ACTIVITY_CLEAR_TOP together with finish() keeps this screen out of the back stack
        // once the main screen opens.
        Intent intent=new Intent(activity,MainWisdomActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    /*************注册成功之后，接口回应处理事务*****************/

    public void registerLocalReceiver(String action) {
        try {
            if (localReceiver == null) {
                localReceiver = new LocalReceiver();
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            ReceiverManager.getInstance().registerReceiver(activity, localReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected int getLayoutId() {
        // Layout resource that this screen supplies to BaseActivity.
        return R.layout.activity_registered2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews looks up views and sets activity, so it runs after super.onCreate and before
        // showCountryCode, which uses both.
        initViews();
        showCountryCode();
    }


    public void initViews() {
        activity = this;
        accountEdit = (EditText) findViewById(R.id.ed_registered_accounts);
        codeEdit = (EditText) findViewById(R.id.ed_registered_code);
        passwordEdit = (EditText) findViewById(R.id.ed_registered_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.ed_registered_confirmpassword);
        registerCodeButton = (Button) findViewById(R.id.btn_registered_code);
        commitButton = (Button) findViewById(R.id.btn_registered_commit);
        backImage = (ImageView) findViewById(R.id.iv_include_back);
        titleText = (TextView) findViewById(R.id.tv_include_title);
        subtitleText = (TextView) findViewById(R.id.tv_include_subtitle);
        areaCodeLayout = (RelativeLayout) findViewById(R.id.rl_registered_areacode);
        areaNameText = (TextView) findViewById(R.id.tv_registered_areaname);
        subtitleText.setVisibility(View.GONE);
        titleText.setText(App.getContext().getResources().getString(R.string.tv_registered_back));
        // The account watcher enables the code button when the trimmed account is non-empty. It
        // also recomputes the commit button with the same three-field rule as the other watchers;
        // the account itself is not part of that rule and is checked in submitRegistration.
        accountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (accountEdit.getText().toString().trim().length() > 0)
                    registerCodeButton.setEnabled(true);
                else
                    registerCodeButton.setEnabled(false);
                if(codeEdit.getText().toString().trim().length()>0 &&
                        passwordEdit.getText().toString().trim().length()>0 &&
                        confirmPasswordEdit.getText().toString().trim().length()>0){
                    commitButton.setEnabled(true);
                }else {
                    commitButton.setEnabled(false);
                }
            }
        });
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Only trimmed lengths are compared, so input made only of spaces keeps the commit
                // button disabled.
                commitButton.setEnabled(codeEdit.getText().toString().trim().length() > 0
                        && passwordEdit.getText().toString().trim().length() > 0
                        && confirmPasswordEdit.getText().toString().trim().length() > 0);
            }
        });
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                commitButton.setEnabled(codeEdit.getText().toString().trim().length() > 0
                        && passwordEdit.getText().toString().trim().length() > 0
                        && confirmPasswordEdit.getText().toString().trim().length() > 0);
            }
        });
        confirmPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                commitButton.setEnabled(codeEdit.getText().toString().trim().length() > 0
                        && passwordEdit.getText().toString().trim().length() > 0
                        && confirmPasswordEdit.getText().toString().trim().length() > 0);
            }
        });
        // When the shared flag says a countdown is still running, the code button shows the
        // remaining seconds between two string resources, with clicks off and the greyed text
        // color.
        if (!StaticStateUtils.registereddisplayflag) {
            registerCodeButton.setText(activity.getResources().getString(R.string.send_verification_code_again1) + StaticStateUtils.registeredcountdown + activity.getResources().getString(R.string.send_verification_code_again2));
            registerCodeButton.setClickable(false);
            registerCodeButton.setTextColor(ContextCompat.getColor(activity, R.color.nuts_6f6f6a));
        }
        // Both buttons start disabled, and only the text watchers enable them as the user types.
        registerCodeButton.setEnabled(false);
        commitButton.setEnabled(false);
        registerCodeButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        areaCodeLayout.setOnClickListener(this);
        // With English, these fields switch to the named dimension resources, applied as pixel
        // sizes.
        if ("en".equals(StaticStateUtils.judgmentLanguage())) {
            accountEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_11x));
            codeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_10x));
            registerCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_9x));
            passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_11x));
            confirmPasswordEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_11x));
        }
    }
    public void showCountryCode(){
        // Shows the label that StaticStateUtils derives for the current selection;
        // onActivityResult overwrites it after the picker returns.
        areaNameText.setText(StaticStateUtils.getCodeFromCountryName(activity));
    }

    /**
     * Registers a fresh countdown receiver and only then broadcasts its action. The order matters,
     * because a broadcast sent before registration would not reach the receiver. The action string
     * in the filter and in the intent must stay identical.
     */
    public void startCodeTimer(){
        if (!StringUtils.isBlank (timerReceiver)){//取消上一次的倒计时广播
            unregisterReceiver(timerReceiver);
        }
        timerReceiver = new RegisteredTimerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("Registered_verificationcode");
        this.registerReceiver(timerReceiver, filter);
        Intent intent = new Intent();//创建Intent对象
        intent.setAction("Registered_verificationcode");//设置Intent要启动的Action
        sendBroadcast(intent);  //广播验证码倒计时
    }
    /***************发送验证码****************/
    public void requestVerificationCode() {
        phone = accountEdit.getText().toString().trim();
        if (NetworkUtils.isConnected()) {
            // The fast-click guard drops rapid repeat taps with a toast instead of sending a
            // second request.
            if (!PracticalUtil.isFastClick()) {
                SPUtils spUtilsConfig=new SPUtils("config");
                // -1 is the default for "no country picked"; in that case a toast is shown and no
                // request is made.
                int selectedCode =spUtilsConfig.getInt ("country_code_selected", -1);
                if (-1 == selectedCode) {
                ToastUtils.showLongToast(R.string.prompt_country_code_selected);
                    return;
                }
                Map<String, String> params = new HashMap<>();
                params.put("telephone", phone);
                params.put("type", "3");//signup(3)
                // The area code is sent as text, so a selected code of 44 goes out as "44".
                params.put("area_code", "" + selectedCode);
                // The request runs on the IO scheduler and its callbacks return on the main
                // thread, so the callbacks can update views and show toasts directly.
                ApiClient.newInstance().getApiService()
                        .sendVerificationCode(params)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ProgressSubscriber(activity,true,true) {
                            @Override
                            public void onSuccess(Object data) {
                                handleResponse((ApiResponse) data);
                            }
                            @Override
                            public void onFailure(String message, int type) {
                                // 777: 网络超时，注册广播以便重试
                                if (type == 777) {
                                    // Sets up the timeout controls for this action and registers
                                    // the retry receiver; a later broadcast of the action runs
                                    // requestVerificationCode again.
                                    StaticStateUtils.initNetworkTimeoutControls(activity,StaticStateUtils.interface_send_verification_code);
                                    registerLocalReceiver(StaticStateUtils.interface_send_verification_code);
                                }
                                    // The failure message is shown for every failure type,
                                    // including the timeout case.
                                    ToastUtils.showLongToast(message);
                            }
                            public void handleResponse(ApiResponse data) {
                                // The countdown starts only when the response reports success, but
                                // the server message is shown either way.
                                if (data.isSuccess()) {
                                    startCodeTimer();
                                }
                                ToastManager.getInstance(activity).showToast(data.getMessage(),Toast.LENGTH_LONG);
                            }
                        });
            } else {
                ToastManager.getInstance(activity).showToast(activity.getResources().getString(R.string.error_norepeatedclick),Toast.LENGTH_LONG);
            }
        } else {
            ToastManager.getInstance(activity).showToast(activity.getResources().getString(R.string.error_network),Toast.LENGTH_LONG);
        }
    }
    /***************发送验证码****************/
    /***************注册****************/
    public void submitRegistration(){
        // All four values are trimmed, so leading and trailing spaces in the password are dropped
        // before it is sent.
        phone = accountEdit.getText().toString().trim();
        verificationCode = codeEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();
        confirmPassword = confirmPasswordEdit.getText().toString().trim();
        // Stays empty when the request goes out; the checks run in order and only the first blank
        // field sets a message, which the toast at the end then shows.
        String errormessage="";
        if (StringUtils.isBlank(phone)) {// 判断是否手机号为空
            errormessage=App.getContext().getString(R.string.error_phoneisnull);
        } else if(StringUtils.isBlank(verificationCode)){//判断验证码是否为空
            errormessage=App.getContext().getString(R.string.error_verificationcodeisnull);
        }else if(StringUtils.isBlank(password)){//判断密码是否为空
            errormessage=App.getContext().getString(R.string.error_passwordisnull);
        }else if(StringUtils.isBlank(confirmPassword)){//判断确认密码是否为空
            errormessage=App.getContext().getString(R.string.error_registered_noconfirmpassword);
        }else{//执行注册
            SPUtils spConfig=new SPUtils("config");
            int selectedCode =spConfig.getInt ("country_code_selected", -1);
            Map<String, String> registeredparams = new HashMap<>();
            registeredparams.put ("area_code", "" +selectedCode);//国家区号
            registeredparams.put ("telephone", phone);//手机号
            registeredparams.put ("password", password);//登陆密码
            registeredparams.put ("confirmation_password", confirmPassword);//确认密码
            registeredparams.put("verification_code", verificationCode);//验证码
            // device_name and device_model are both filled from DeviceUtils.getModel().
            registeredparams.put("device_uuid", DeviceUtils.getUUID());
            registeredparams.put("device_name", DeviceUtils.getModel());
            registeredparams.put("device_model", DeviceUtils.getModel());
            registeredparams.put("platform", "android");
            registeredparams.put("system_version", Build.VERSION.RELEASE);
            registeredparams.put("operator", PhoneUtils.getSimOperatorByMnc());
            registeredparams.put("net_env", NetworkUtils.getNetworkType());
            registeredparams.put("app_version", StaticStateUtils.app_version);
            registeredparams.put("app_version_number",AppUtils.getAppVersionName(this));
            registeredparams.put ("app_channel", StaticStateUtils.getChannelName
                    (activity));
            // The guard is checked after the parameters are built, so a fast repeat tap only shows
            // a toast.
            if (!PracticalUtil.isFastClick()){
                ApiClient.newInstance().getApiService()
                        .signup(registeredparams)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ProgressSubscriber(activity,true,true) {
                            @Override
                            public void onSuccess(Object data) {
                                handleResponse((ApiResponse) data);
                            }
                            @Override
                            public void onFailure(String message, int type) {
                                LogUtils.i ("onFailure----->"+message+" | "+type);
                                // 777: 网络超时，注册广播以便重试
                                if (type == 777) {
                                    StaticStateUtils.initNetworkTimeoutControls(activity,StaticStateUtils.interface_signin);
                                    registerLocalReceiver(
                                            StaticStateUtils.interface_signin);
                                }
                                ToastUtils.showLongToast(message);
                            }
                            public void handleResponse(ApiResponse<RegisteredResponse> data) {
                                // Clears the static running flag before the account switches over
                                // to the new user.
                                if (LocalVpnService.IsRunning) {
                                    LocalVpnService.IsRunning = false;
                                }
                                SPUtils spUtilsUser = new SPUtils("user");
                                String userNameStr = spUtilsUser.getString("username");
                                SPUtils spHistoryUse=new SPUtils("sp_historyuse");
                                // Node history is cleared only when a different user was stored:
                                // stored "111" with phone "222" clears it, while a matching value
                                // keeps it.
                                if (!StringUtils.isBlank(userNameStr)
                                        && !userNameStr.equals(phone))
                                    spHistoryUse.clear();
                                // Reads userid before onRegisterSuccess writes the new user's id,
                                // so the id passed here is the one stored from the previous
                                // session.
                                StaticStateUtils.offline(new SPUtils("user").getInt("userid"));
                                // Reports the registration event, then hands the payload to
                                // onRegisterSuccess for storage and navigation.
                                LiquidLink.reportRegister ();
                                onRegisterSuccess(data.getData());
                            }
                        });
            }else {
                ToastManager.getInstance(activity).showToast(activity.getResources().getString(R.string.error_norepeatedclick),Toast.LENGTH_LONG);
            }
        }
        // Shown only when validation failed; request errors are shown by the subscriber callbacks.
        if (!StringUtils.isBlank(errormessage))
            ToastManager.getInstance(activity).showToast(errormessage,Toast.LENGTH_LONG);
    }
    /***************注册****************/
    /***************原生-activity-传值****************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code that onClick passes when opening the country picker, and the
        // result must carry code 7000. A country name plus code 44 is shown as "name(+44)". Only
        // the label changes here, while the requests read country_code_selected from the config
        // preferences.
        if (requestCode == 1001 && resultCode == 7000) {
            int countryCode=data.getIntExtra("countrycode",-1);
            String countryName=data.getStringExtra("countryname");
            areaNameText.setText(countryName+"(+"+countryCode+")");
        }
    }
    /***************原生-activity-传值****************/
    @Override
    public void onClick(View view) {
        // Routes the four registered views: request a code, submit, leave the screen, or open the
        // country picker for a result.
        switch (view.getId()) {
            case R.id.btn_registered_code:
                requestVerificationCode();
                break;
            case R.id.btn_registered_commit:
                submitRegistration();
                break;
            case R.id.iv_include_back:
                finish();
                break;
            case R.id.rl_registered_areacode:
                Intent countryAreaCodeIntent = new Intent(activity, CountryAreaCodeActivity.class);
                countryAreaCodeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(countryAreaCodeIntent,1001);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver is unregistered the way it was registered: the timer directly, and the
        // retry receiver through ReceiverManager. Both fields are nulled so they are not
        // unregistered twice.
        if (!StringUtils.isBlank (timerReceiver)){//取消广播
            unregisterReceiver(timerReceiver);
            timerReceiver = null;
        }
        if (null != localReceiver) {
            ReceiverManager.getInstance().unregisterReceiver(activity, localReceiver);
            localReceiver = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the country picker, so that return is
        // logged as well.
        StaticStateUtils.OperationLogRecord(18,activity);//进入注册页面
    }
}
