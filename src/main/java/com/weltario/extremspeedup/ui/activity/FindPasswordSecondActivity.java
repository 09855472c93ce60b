/*
 * Runs the second step of password recovery, where the user types a phone number, an SMS code and
 * a new password. requestVerificationCode asks the server for a code and, on success,
 * startCountdown broadcasts to ChangePasswordSecondTimerReceiver. submit posts the reset; on
 * success it calls login, which signs in with the same phone number and password, and
 * saveLoginData spreads the sign-in response over SQLite tables and several preference files
 * before the main screen opens. The phoneNumber and newPassword fields are shared state: submit
 * fills them and login reads them. A request that fails with code 777 registers LocalReceiver for
 * that request's action, so a later broadcast of that action reruns the same request.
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

import butterknife.BindView;
import butterknife.OnClick;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LoginRecordDao;
import com.weltario.extremspeedup.config.SettingsDao;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.ChangePassWordResponse;
import com.weltario.extremspeedup.http.model.LoginRecordResponse;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.ss.core.LocalVpnService;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ChangePasswordSecondTimerReceiver;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class FindPasswordSecondActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static, so code outside this instance can reach the send-code button; initViews assigns it
     * again on every creation.
     */
    public static Button sendCodeButton;
    /**
     * Alias for this, used as the Context inside the anonymous subscribers and the receiver, where
     * a bare this would mean the inner object.
     */
    private Activity activity;
    private TextView promptView;
    private TextView titleView;
    private TextView subtitleView;
    @BindView(R.id.et_findpassword_phonenumber)
    EditText et_findpassword_phonenumber;
    @BindView(R.id.et_findpassword_newpassword)
    EditText et_findpassword_newpassword;
    @BindView(R.id.et_findpassword_code)
    EditText et_findpassword_code;
    @BindView(R.id.btn_findpassword_commit)
    Button btn_findpassword_commit;
    @BindView(R.id.iv_include_back)
    ImageView iv_include_back;

    /**
     * Registered by startCountdown and kept here so that a repeat countdown and onDestroy can
     * unregister the same instance.
     */
    private ChangePasswordSecondTimerReceiver timerReceiver;

    /**
     * Trimmed input captured by submit. Only the length check and the reset body read it.
     */
    private String verificationCode;
    private String phoneNumber;
    /**
     * Set from the trimmed password field in submit and read later by login, so login signs in
     * with exactly the password that was just reset.
     */
    private String newPassword;
    /**
     * Created once on first need and reused for every action registered through
     * registerLocalReceiver.
     */
    private LocalReceiver localReceiver;

    private String username;
    private RelativeLayout areaCodeLayout;
    private TextView areaNameView;

    /**
     * Closes this screen without any result or other cleanup beyond what onDestroy does.
     */
    @OnClick
    void closeActivity(View view) {
        finish();
    }
    
    @Override
    protected int getLayoutId() {
        // Layout resource for this screen.
        return R.layout.activity_findpassword_second2;
    }

    public void initViews() {
        activity = this;
        sendCodeButton = (Button) this.findViewById(R.id.btn_findpassword_code);
        promptView = (TextView) this.findViewById(R.id.tv_findpassword_prompt);
        titleView = (TextView) this.findViewById(R.id.tv_include_title);
        subtitleView = (TextView) this.findViewById(R.id.tv_include_subtitle);
        areaCodeLayout = (RelativeLayout) this.findViewById(R.id.rl_findpassword_areacode);
        areaNameView = (TextView) this.findViewById(R.id.tv_findpassword_areaname);
        subtitleView.setVisibility(View.GONE);
        titleView.setText(App.getContext().getResources().getString(R.string.tv_findpassword_title));
        sendCodeButton.setOnClickListener(this);
        areaCodeLayout.setOnClickListener(this);
        // A false flag means a countdown from an earlier visit is still running. The button then
        // shows the remaining seconds between the two "again" strings, for example prefix + 42 +
        // suffix, and it is made unclickable and grey so a new code cannot be requested until the
        // timer logic resets it.
        if(!StaticStateUtils.findpassworddisplayflag){
            sendCodeButton.setText(activity.getResources().getString(R.string.send_verification_code_again1)+StaticStateUtils.changepasswordcountdown+activity.getResources()
                    .getString(R.string.send_verification_code_again2));
            sendCodeButton.setClickable(false);
            sendCodeButton.setTextColor(ContextCompat.getColor(activity, R.color.nuts_6f6f6a));
        }
        // English text runs longer, so the button, the three inputs and the prompt get the smaller
        // deimen_9x/deimen_11x pixel sizes.
        if("en".equals(StaticStateUtils.judgmentLanguage())){
            sendCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.deimen_9x));
            et_findpassword_phonenumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.deimen_11x));
            et_findpassword_code.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.deimen_11x));
            et_findpassword_newpassword.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.deimen_11x));
            promptView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.deimen_9x));
        }
    }

    /**
     * Keeps the commit button enabled only while all three inputs hold text, then shows the
     * selected area label.
     */
    public void initListeners(){
        // Runs once here because TextWatchers fire only on later edits. Fields restored with text
        // must enable the button at once. Phone and code are trimmed but the password is not, so a
        // password of two spaces enables the button; submit then trims it to "" and rejects it
        // with the blank-password toast.
        btn_findpassword_commit.setEnabled(et_findpassword_phonenumber.getText().toString().trim().length() > 0
                && et_findpassword_code.getText().toString().trim().length() > 0
                && et_findpassword_newpassword.getText().toString().length() > 0);

        et_findpassword_phonenumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The same three-field rule is repeated in each watcher so that an edit to any one
                // field re-evaluates all three.
                btn_findpassword_commit.setEnabled(et_findpassword_phonenumber.getText().toString().trim().length() > 0
                        && et_findpassword_code.getText().toString().trim().length() > 0
                        && et_findpassword_newpassword.getText().toString().length() > 0);
            }

        });

        et_findpassword_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                btn_findpassword_commit.setEnabled(et_findpassword_phonenumber.getText().toString().trim().length() > 0
                        && et_findpassword_code.getText().toString().trim().length() > 0
                        && et_findpassword_newpassword.getText().toString().length() > 0);
            }
        });


        et_findpassword_newpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                btn_findpassword_commit.setEnabled(et_findpassword_phonenumber.getText().toString().trim().length() > 0
                        && et_findpassword_code.getText().toString().trim().length() > 0
                        && et_findpassword_newpassword.getText().toString().length() > 0);
            }

        });
        // Label comes from StaticStateUtils and reflects the stored selection; onActivityResult
        // overwrites it after the picker returns.
        areaNameView.setText(StaticStateUtils.getCodeFromCountryName(activity));
    }

    /**
     * Starts the resend timer by registering a fresh receiver for the
     * "FindPassword_verificationcode" action and then broadcasting that action.
     */
    public void startCountdown() {
        // Any earlier receiver is unregistered first, because a second registerReceiver would
        // leave the old instance registered alongside the new one.
        if(!StringUtils.isBlank(timerReceiver)) {
            unregisterReceiver(timerReceiver);
        }
        timerReceiver = new ChangePasswordSecondTimerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("FindPassword_verificationcode");
        // Registration must come before sendBroadcast; if the order were swapped, the broadcast
        // could be delivered with no receiver listening and no countdown would start.
        this.registerReceiver(timerReceiver,filter);
        Intent intent = new Intent();
        intent.setAction("FindPassword_verificationcode");
        this.sendBroadcast(intent);
    }

    /**
     * Checks, in order, the network, fast repeat clicks, a blank phone number and whether an area
     * code has been chosen. Only after all four pass does it post the send-code request. Each
     * failed check shows a toast and returns without a request.
     */
    public void requestVerificationCode() {
        // Stored in the field as well as used locally, so login can later use it as the username.
        phoneNumber = et_findpassword_phonenumber.getText().toString().trim();
        if (NetworkUtils.isConnected()) {
            if (PracticalUtil.isFastClick()) {
                ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_norepeatedclick), Toast.LENGTH_LONG);
                return;
            }
            if (StringUtils.isBlank(phoneNumber)) {
                ToastUtils.showLongToast(R.string.error_phoneisnull);
                return;
            }
            SPUtils sharedata = new SPUtils("config");
            // -1 is the default when "config" has no "country_code_selected" entry, so it means no
            // country has been picked yet.
            int areaCode = sharedata.getInt("country_code_selected",-1);
            if(-1 == areaCode){
                ToastUtils.showLongToast(R.string.prompt_country_code_selected);
                return;
            }

            Map<String, String> body = new HashMap<>();
            body.put("telephone", phoneNumber);
            body.put("type", "2");
            // Sent as decimal text, for example 49 becomes "49".
            body.put("area_code", areaCode+"");
            ApiClient.newInstance().getApiService().sendVerificationCode(body)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ProgressSubscriber<ApiResponse>(activity, true, true) {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            // The countdown starts only when the server reports success, but the
                            // server's message is toasted in both outcomes.
                            if (response.isSuccess()) {//发送验证码成功
                                startCountdown();
                            }
                            ToastManager.getInstance(activity).showToast(response.getMessage(), Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onFailure(String msg, int code) {
                            // Code 101 opens TokenErrorDialog and returns before the toast. Code
                            // 777 arms the timeout controls and registers the retry receiver, and
                            // still shows the toast.
                            if (code == 101) {
                                new TokenErrorDialog(activity);
                                return;
                            } else if (code == 777) {
                                StaticStateUtils.initNetworkTimeoutControls(activity,StaticStateUtils.interface_send_verification_code);
                                registerLocalReceiver(StaticStateUtils.interface_send_verification_code);
                            }
                            ToastUtils.showLongToast(msg);
                        }
                    });
        } else {
            ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_network), Toast.LENGTH_LONG);
        }
    }

    /**
     * Signs in with the phone number as username and the new password, then hands the response to
     * saveLoginData and moves to MainWisdomActivity.
     */
    public void login(){
        // Relies on phoneNumber having been set by submit (or requestVerificationCode) before this
        // call.
        username = phoneNumber;
        Map<String, String> body = new HashMap<>();
        body.put("device_uuid", DeviceUtils.getUUID());
        body.put("device_name", DeviceUtils.getModel());
        body.put("device_model", DeviceUtils.getModel());
        body.put("platform", "android");
        body.put("system_version", android.os.Build.VERSION.RELEASE);
        body.put("operator", PhoneUtils.getSimOperatorByMnc());
        body.put("net_env", NetworkUtils.getNetworkType());
        body.put("app_version", StaticStateUtils.app_version);
        body.put("app_version_number", AppUtils.getAppVersionName(this));
        body.put("app_channel", StaticStateUtils.getChannelName(activity));
        body.put("username", username);
        body.put("password",newPassword);
        // An empty string is sent when no device id is available, so the key is always present in
        // the body.
        body.put("sdid",StringUtils.isBlank(DeviceUtils.getUniqueDeviceID(activity)) ? "" : DeviceUtils.getUniqueDeviceID(activity));
        // The SDK level is turned into its string form, for example 28 becomes "28", and sent as
        // "apiid".
        body.put("apiid",StringUtils.isBlank(Build.VERSION.SDK_INT) ? "" : StringUtils.toStringFromStringBuffer(Build.VERSION.SDK_INT));

        // The body is already built, but nothing is sent if the username or password is blank;
        // each case shows its own toast and returns.
        if (StringUtils.isBlank(username)) {
            ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_usenameisnull), Toast.LENGTH_LONG);
            return;
        }
        if (StringUtils.isBlank(newPassword)) {
            ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_passwordisnull), Toast.LENGTH_LONG);
            return;
        }

        ApiClient.newInstance().getApiService().signin(body)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<SigninResponseV2>>(activity, false, true) {
                    @Override
                    public void onSuccess(ApiResponse<SigninResponseV2> response) {
                        // Only the static running flag of LocalVpnService is cleared here, so the
                        // fresh session is not marked as connected.
                        if(LocalVpnService.IsRunning) {
                            LocalVpnService.IsRunning = false;
                        }
                        // Saved before any navigation, so the main screen can read the new token
                        // and settings from storage when it starts.
                        saveLoginData(response.getData());
                        ToastManager.getInstance(activity).showToast(App.getContext().getString(R.string.tv_findpassword_findsuccess), Toast.LENGTH_LONG);
                        //关闭LoginSecondActivity和FindPasswordSecondActivity
                        LoginSecondActivity.currentActivity.finish();
                        //进入主页
                        Intent intent = new Intent(activity,MainWisdomActivity.class);
                        // CLEAR_TOP removes any activities above an existing MainWisdomActivity in
                        // the task and brings that one to the front instead of stacking another.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // Called together with finishing LoginSecondActivity.currentActivity, so
                        // neither login-flow screen stays on the back stack.
                        finish();
                    }

                    @Override
                    public void onFailure(String msg, int code) {
                        // Code 777 registers the signin retry. Code 1 sends the user back to
                        // LoginSecondActivity with CLEAR_TOP and closes this screen. The message
                        // is toasted in every failure case.
                        if (code == 777) {
                            StaticStateUtils.initNetworkTimeoutControls(activity,StaticStateUtils.interface_signin);
                            registerLocalReceiver(StaticStateUtils.interface_signin);
                        }else if(code == 1){
                            StaticStateUtils.intentToJump(activity,LoginSecondActivity.class,Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            finish();
                        }
                        ToastUtils.showLongToast(msg);
                    }
                });
    }

    /**
     * Handles the country picker started from onClick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts only request 1001, which onClick uses, and result 7000. Other results leave the
        // label as it was.
        if (requestCode == 1001 && resultCode == 7000) {
            // A result without "countrycode" shows -1 in the label.
            int areacode = data.getIntExtra("countrycode",-1);
            String areaname = data.getStringExtra("countryname");
            // For a name "X" and code 49 the label reads "X(+49)". Only the label changes here;
            // requestVerificationCode still takes the area code from the "config" preference.
            areaNameView.setText(areaname+"(+"+areacode+")");
        }
    }

    /**
     * Dispatches the two views that initViews gave this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_findpassword_code:
                requestVerificationCode();
                break;
            case R.id.rl_findpassword_areacode:
                Intent intent = new Intent(activity,CountryAreaCodeActivity.class);
                // CLEAR_TOP means an existing CountryAreaCodeActivity in the task is reused rather
                // than stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // 1001 is the request code that onActivityResult matches.
                startActivityForResult(intent,1001);
                break;
        }
    }

    /**
     * initViews must run before initListeners, because initListeners uses activity and
     * areaNameView, which initViews assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
    }

    /**
     * Unregisters both receivers and clears the fields, so this destroyed screen is not called
     * back by a later countdown or retry broadcast.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!StringUtils.isBlank(timerReceiver)) {
            unregisterReceiver(timerReceiver);
            timerReceiver = null;
        }
        if(localReceiver != null){
            ReceiverManager.getInstance().unregisterReceiver(activity,localReceiver);
            localReceiver = null;
        }
    }

    /**
     * Records operation log entry 16 every time the screen comes to the foreground, including
     * returns from the country picker.
     */
    @Override
    protected void onResume() {
        super.onResume();

        StaticStateUtils.OperationLogRecord(16,activity);
    }

    /**
     * Validates the inputs, posts the password reset and, on success, stores the encrypted
     * password and token, then signs in.
     */
    @OnClick
    public void submit(){
        SPUtils sharedata = new SPUtils("user");
        // All three inputs are trimmed before validation, so surrounding spaces in the password
        // are never sent.
        phoneNumber = et_findpassword_phonenumber.getText().toString().trim();
        newPassword = et_findpassword_newpassword.getText().toString().trim();
        verificationCode = et_findpassword_code.getText().toString().trim();
        // Validation order: network, fast click, blank phone, blank code, code shorter than 4,
        // blank password. The first failing check shows its toast and returns.
        if (NetworkUtils.isConnected()) {
            if (PracticalUtil.isFastClick()) {
                ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_norepeatedclick), Toast.LENGTH_LONG);
                return;
            }
            if (StringUtils.isBlank(phoneNumber)) {
                ToastUtils.showLongToast(getResources().getString(R.string.error_phoneisnull));
                return;
            }
            if (StringUtils.isBlank(verificationCode)) {
                ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_verificationcodeisnull), Toast.LENGTH_LONG);
                return;
            }
            // A code such as "123" (length 3) is rejected locally without a request; "1234" passes
            // this check.
            if (verificationCode.length() < 4) {
                ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_verificationcodeisshort), Toast.LENGTH_LONG);
                return;
            }
            if (StringUtils.isBlank(newPassword)) {
                ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_passwordisnull), Toast.LENGTH_LONG);
                return;
            }
            Map<String, String> body = new HashMap<>();
            body.put("telephone", phoneNumber);
            body.put("verification_code", verificationCode);
            body.put("password", newPassword);
            ApiClient.newInstance().getApiService().resetPassword(body)
                    .subscribeOn(Schedulers.io())
                    .unsubscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ProgressSubscriber<ApiResponse<ChangePassWordResponse>>(activity, true, true) {
                        @Override
                        public void onSuccess(ApiResponse<ChangePassWordResponse> response) {
                            // When the response says it was not successful, nothing is stored, no
                            // sign-in follows and no toast is shown.
                            if (response.isSuccess()) {
                                SPUtils sharedata = new SPUtils("user");
                                try {
                                    // Only the AES-encrypted form is written under "password". If
                                    // encryption throws, the old value stays, and the token is
                                    // still saved and the sign-in still runs.
                                    sharedata.put("password", AESCrypt.encrypt(StaticStateUtils.key, newPassword));//储存加密后的密码
                                } catch (GeneralSecurityException e) {
                                    e.printStackTrace();
                                }
                                ChangePassWordResponse data = response.getData();
                                String token = data.getApi_token();
                                // The token from the reset response is stored before login, and
                                // saveLoginData replaces it with the token from the sign-in
                                // response.
                                sharedata.put("api_token", token);
                                // Runs login with the phoneNumber and newPassword fields set at
                                // the top of this method.
                                FindPasswordSecondActivity.this.login();
                            }
                        }

                        @Override
                        public void onFailure(String msg, int code) {
                            // Same failure handling as requestVerificationCode, with the
                            // reset-password action registered for retry on code 777.
                            if (code == 101) {
                                new TokenErrorDialog(activity);
                                return;
                            } else if (code == 777) {
                                StaticStateUtils.initNetworkTimeoutControls(activity,StaticStateUtils.interface_reset_password);
                                registerLocalReceiver(StaticStateUtils.interface_reset_password);
                            }
                            ToastUtils.showLongToast(msg);
                        }

                    });
        } else {
            ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_network), Toast.LENGTH_LONG);
        }

    }

    /**
     * Spreads the sign-in response over the login-record and settings tables, the "config",
     * "proxy", "user" and "sp_historyuse" preferences, and the user node type table. A null
     * response stores nothing.
     */
    private void saveLoginData(SigninResponseV2 data){
        if(data == null){
            return;
        }
        //保存当前用户信息
        LoginRecordResponse user = null;
        int id = data.getUser().getId();
        long created_at = data.getUser().getCreated_at();
        String username = data.getUser().getUsername();
        // Both variables start as the server's password. raw_password is decrypted for the login
        // record, and encrypt_password is kept as received for the "user" preference.
        String raw_password = data.getUser().getPassword();
        String encrypt_password = data.getUser().getPassword();

        boolean is_new_user = data.isIs_new_user();
        // LiquidLink.reportRegister is called only when the server marks this account as new.
        if(is_new_user){
            LiquidLink.reportRegister();
        }
        try {
            // If decryption throws, raw_password keeps the value as received and that is what goes
            // into the login record.
            raw_password = AESCrypt.decrypt(StaticStateUtils.key, raw_password);//密码解密
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Seconds since the epoch as text, for example 1700000000123 ms gives "1700000000".
        String logintime = System.currentTimeMillis()/1000+"";
        user = new LoginRecordResponse(id, created_at, username, raw_password, logintime);
        LoginRecordDao loginRecordDao = new LoginRecordDao(new DatabaseHelper(activity));
        // Inserts when there is no row for this id or the row's id is blank, and otherwise
        // updates, so one record per user id is kept.
        if(StringUtils.isBlank(loginRecordDao.queryById(id+"")) || (StringUtils.isBlank(loginRecordDao.queryById(id+"")
                .getId()))) {
            loginRecordDao.insert(user);
        }else{
            loginRecordDao.update(user);
        }
        // Closes the DAO right after use; the settings and node-type DAOs below open their own
        // DatabaseHelper.
        loginRecordDao.close();




        SettingsDao settingsDao = new SettingsDao(new DatabaseHelper(this.activity));
        String NOTICE_CONTENT = data.getSettings().getNOTICE_CONTENT();
        String SHARE_URL = data.getSettings().getSHARE_URL();
        String ANDROID_VERSION = data.getSettings().getANDROID_VERSION();
        String IS_UPDATE = data.getSettings().getIS_UPDATE();
        String UPDATE_CONTENT = data.getSettings().getUPDATE_CONTENT();
        String SHARE_IMG = data.getSettings().getSHARE_IMG();
        String UPDATE_URL = data.getSettings().getUPDATE_URL();

        // Deletes all rows before the insert, so the settings table holds only the latest single
        // row. UPDATE_URL is not part of that row and goes to the "config" preference below.
        int size = settingsDao.queryAll().size();
        if(size > 0){
            settingsDao.deleteAll();
        }
        SigninResponseV2.SettingsBean settings = new SigninResponseV2.SettingsBean(NOTICE_CONTENT, SHARE_URL, ANDROID_VERSION,
                IS_UPDATE, UPDATE_CONTENT, SHARE_IMG);
        settingsDao.insert(settings);
        settingsDao.close();


        //保存数据到本地
        SPUtils sharedata = new SPUtils("config");
        sharedata.put("app_launch_id", data.getApp_launch_id());
        sharedata.put("signin_log_id", data.getSignin_log_id());
        sharedata.put("telegram_group", data.getSettings().getTELEGRAM_GROUP());
        sharedata.put("qq_group",data.getSettings().getQQ_GROUP());
        sharedata.put("wx_offical_account",data.getSettings().getWX_OFFICAL_ACCOUNT());
        sharedata.put("official_website",data.getSettings().getOFFICIAL_WEBSITE());
        sharedata.put("update_url",UPDATE_URL);
        sharedata.put("show_navigation",data.getSettings().getSHOW_NAVIGATION());
        sharedata.put("timeout",data.getSettings().getTIMEOUT());
        sharedata.put("startpage_time",data.getSettings().getSTARTPAGE_TIME());
        sharedata.put("pay_desc",data.getSettings().getPAY_DESC());
        sharedata.put("potato_group",data.getSettings().getPOTATO_GROUP());
        sharedata.put("sina_weibo",data.getSettings().getSINA_WEIBO());
        sharedata.put("google_pay_pubkey",data.getSettings().getGOOGLE_PAY_PUBKEY());
        sharedata.put("potato_online",data.getSettings().getPOTATO_ONLINE());
        sharedata.put("current_country",data.getIp_region().getCountry());

        // The server's recommended line is stored only while "selectline_first_connect" is true,
        // which is the default when the key is missing.
        if(sharedata.getBoolean("selectline_first_connect",true)) {
            sharedata.put("selectline_node_type_id", data.getRecommend().getNode_type_id());
            sharedata.put("selectline_country_id", data.getRecommend().getCountry_id());
            sharedata.put("selectline_name", data.getRecommend().getCountry_name());
            sharedata.put("selectline_abbr", data.getRecommend().getCountry_abbr());
        }
        // The dlog and flog sending limits and intervals from settings go to the separate "proxy"
        // preference file.
        SPUtils dlogData = new SPUtils("proxy");
        dlogData.put("dlog_allow_send",data.getSettings().getDLOG_ALLOW_SEND());
        dlogData.put("dlog_pool_max_count",data.getSettings().getDLOG_POOL_MAX_COUNT());
        dlogData.put("dlog_post_interval",data.getSettings().getDLOG_POST_INTERVAL());
        dlogData.put("flog_allow_send",data.getSettings().getFLOG_ALLOW_SEND());
        dlogData.put("flog_pool_max_count",data.getSettings().getFLOG_POOL_MAX_COUNT());
        dlogData.put("flog_post_interval",data.getSettings().getFLOG_POST_INTERVAL());
        dlogData.put("flog_clean_interval",data.getSettings().getFLOG_CLEAN_INTERVAL());


        SPUtils userData = new SPUtils("user");
        userData.put("socks_session_id", data.getProxy_session_id());

        SigninResponseV2.UserBean userBean = data.getUser();
        // When the response has no user object, the token and profile values saved earlier in
        // "user" are left unchanged.
        if (userBean != null) {
            userData.put("api_token", userBean.getApi_token());
            userData.put("socks_account_id",userBean.getId());
            userData.put("username",userBean.getUsername());
            // Stores the password as received from the server, not the decrypted raw_password.
            userData.put("password",encrypt_password);
            userData.put("email",userBean.getEmail());
            userData.put("wechat",userBean.getWechat());
            userData.put("weibo",userBean.getWeibo());
            userData.put("qq",userBean.getQq());
            userData.put("used_bytes",userBean.getUsed_bytes());
            userData.put("max_bytes",userBean.getMax_bytes());
            userData.put("limit_bytes",userBean.getLimit_bytes());
            userData.put("total_payment_amount",userBean.getTotal_payment_amount());
            userData.put("current_coins",userBean.getCurrent_coins());
            userData.put("total_coins",userBean.getTotal_coins());
            userData.put("is_checkin_today",userBean.isIs_checkin_today());
            userData.put("is_enabled",userBean.isIs_enabled());
            userData.put("created_at",userBean.getCreated_at());
            userData.put("new_message",userBean.isNew_message());
            userData.put("userid",userBean.getId());
            userData.put("promo_code",userBean.getPromo_code());
            userData.put("promo_users_count",userBean.getPromo_users_count());
            userData.put("promo_coins_count",userBean.getPromo_coins_count());
            userData.put("binded_promo_code",userBean.getBinded_promo_code());
            userData.put("debug_log_enabled",userBean.isDebug_log_enabled());
            userData.put("debug_log_start_at",userBean.getDebug_log_start_at());
            userData.put("debug_log_end_at",userBean.getDebug_log_end_at());
            userData.put("debug_log_max_days",userBean.getDebug_log_max_days());
            userData.put("area_code",userBean.getArea_code());
            userData.put("landing_page_url",userBean.getLanding_page_url());
        }

        // A default proxy is chosen only when "config" has no "proxy_url" and "sp_historyuse" has
        // no entry for the just-saved username.
        String proxyName = sharedata.getString("proxy_url",null);
        SPUtils sp_historyuse = new SPUtils("sp_historyuse");
        if((StringUtils.isBlank(proxyName) && StringUtils.isBlank(sp_historyuse.getString(userData.getString
                ("username","")))))
        {
            List<SigninResponseV2.NodeTypesBean> node_types = data.getNode_types();
            if ((node_types != null) && (node_types.size() > 0)) {
                // The first node type becomes the default, and its name is written under both
                // "proxy_name" and "proxy_level_name".
                SigninResponseV2.NodeTypesBean bean = node_types.get(0);
                String name = bean.getName();
                SPUtils sharedata1 = new SPUtils("config");
                sharedata1.put("proxy_name", name);
                sharedata1.put("proxy_level", bean.getLevel());
                sharedata1.put("proxy_level_name", name);
                sharedata1.put("proxy_expense_coins", bean.getExpense_coins());
                sharedata1.put("proxy_node_type_id",bean.getId());

                SPUtils userPrefs = new SPUtils("user");
                // Node type ids are keyed by username in "sp_historyuse" and written only when
                // that user has no entry yet, for example id 3 stored as "3".
                if(StringUtils.isBlank(sp_historyuse.getString(userPrefs.getString("username",""),""))){
                    sp_historyuse.put(userPrefs.getString("username",""),""+data.getNode_types().get(0).getId());
                }

            }
        }

        List<SigninResponseV2.UserNodeTypesBean> user_node_types = data.getUser_node_types();
        // User node types are inserted only when the list is non-null and non-empty; otherwise the
        // table is not touched.
        if ((user_node_types != null) && (user_node_types.size() > 0)) {
            UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(FindPasswordSecondActivity.this));
            userNodeTypeDao.insertAll(user_node_types);
            userNodeTypeDao.close();
        }
    }

    /**
     * Adds a registration of the single LocalReceiver for one more action through ReceiverManager.
     * Any exception is printed and logged instead of being passed to the failing request callback.
     */
    public void registerLocalReceiver(String interface_name){
        try {
            if(localReceiver == null) {
                localReceiver = new LocalReceiver();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(interface_name);
            ReceiverManager.getInstance().registerReceiver(activity,localReceiver,intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }
    }
    /**
     * Reruns the request whose action was broadcast. Each action matches one of the three
     * interface names registered after a 777 failure.
     */
    public class LocalReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // A rerun reads the current input fields again, so edits made since the failure are
            // the values that get sent.
            if(StaticStateUtils.interface_send_verification_code.equals(intent.getAction())) {//验证码
                requestVerificationCode();
            }else if(StaticStateUtils.interface_signin.equals(intent.getAction())) {//登录
                login();
            }else if(StaticStateUtils.interface_reset_password.equals(intent.getAction())) {//提交
                submit();
            }
        }
    }

}
