/*
 * Second step of the password change: the phone number is taken from the stored username and
 * cannot be edited, while the user requests a verification code and submits it with a new
 * password. onCreate runs initViews and then initData. requestVerificationCode and updatePassword
 * send their requests on the io scheduler and handle replies on the main thread through
 * ProgressSubscriber. A successful code request starts the countdown through
 * ChangePasswordSecondTimerReceiver. A failure with code 777 registers LocalReceiver, so a later
 * broadcast of the same action reruns that request. A successful update stores the encrypted
 * password and the new token in the "user" preferences and closes the screen.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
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
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.ChangePassWordResponse;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ChangePasswordSecondTimerReceiver;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.AESCrypt;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.NetworkUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastManager;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Handles clicks for the send-code button and the area-code row itself; the back icon and the
 * commit button are wired through the generated binding class instead.
 */
public class ChangePasswordSecondActivity extends BaseActivity implements View.OnClickListener{
    @BindView(R.id.iv_include_back)
    ImageView iv_include_back;//返回按钮

    @BindView(R.id.et_changepassword_phonenumber)
    EditText et_changepassword_phonenumber;//手机号码输入框

    @BindView(R.id.et_changepassword_newpassword)
    EditText et_changepassword_newpassword;//密码输入框

    @BindView(R.id.et_changepassword_code)
    EditText et_changepassword_code;//验证码输入框

    @BindView(R.id.btn_changepassword_commit)
    Button btn_changepassword_commit;//确认按钮

    private Activity activity ;//activity 句柄
    private TextView titleView;//标题view
    private TextView subtitleView;//子标题view
    private TextView areaNameView;//选择国家名称条目view
    /**
     * Static, so it holds the button of the most recently created instance; initViews reassigns it
     * every time it runs.
     */
    public static Button sendCodeButton;//用于获取验证码
    private TextView promptView;//提示文字
    /**
     * Captured once at the end of initData from the non-focusable phone field and sent as the
     * telephone value of every code request.
     */
    private String phoneNumber;//手机号码
    /**
     * Set by submit from the trimmed inputs and read by updatePassword, including when
     * LocalReceiver reruns it later without going through submit.
     */
    private String newPassword;//新密码
    private String verificationCode;//验证码
    /**
     * Replaced on each startCountdown and unregistered in onDestroy.
     */
    private ChangePasswordSecondTimerReceiver timerReceiver ; //接收验证码倒计时计数广播
    private RelativeLayout areaCodeLayout;//选择国家区域码layout
    /**
     * Created lazily by registerLocalReceiver and shared by every action it gets registered for.
     */
    private LocalReceiver localReceiver;

    /**
     * Reruns the request that matches the broadcast action; updatePassword reuses the code and
     * password last captured by submit rather than reading the input fields again.
     */
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StaticStateUtils.interface_send_verification_code.equals(intent.getAction())) {
                requestVerificationCode();
            }else if(StaticStateUtils.interface_update_password.equals(intent.getAction())){
                updatePassword();
            }
        }
    }

    /**
     * One receiver for every action; each action is registered once.
     */
    public void registerLocalReceiver(String action){
        try {
            if (localReceiver == null) {
                localReceiver = new LocalReceiver();
            }
            // Each call adds a registration through ReceiverManager with a filter holding only the
            // given action, so the single receiver can end up listening to both actions; any
            // exception is logged and swallowed.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            ReceiverManager.getInstance().registerReceiver(activity,localReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_changepassword_second2;
    }

    @OnClick
    void closeActivity(View view){
        finish();
        // Replaces the default closing animation with no enter animation and the right-out exit
        // animation.
        overridePendingTransition(0, R.anim.activity_right_out);
    }

    /**
     * Reads the ButterKnife fields, so they must already be bound when this runs; onCreate calls
     * it only after super.onCreate.
     */
    public void initViews(){
        activity = this;
        sendCodeButton = (Button)this.findViewById(R.id.btn_changepassword_code);
        promptView = (TextView)this.findViewById(R.id.tv_changepassword_prompt);
        titleView = (TextView)this.findViewById(R.id.tv_include_title);
        subtitleView = (TextView)this.findViewById(R.id.tv_include_subtitle);
        areaCodeLayout = (RelativeLayout)this.findViewById(R.id.rl_changepassword_areacode);
        areaNameView = (TextView)this.findViewById(R.id.tv_changepassword_areaname);
        subtitleView.setVisibility(View.GONE);
        sendCodeButton.setOnClickListener(this);
        areaCodeLayout.setOnClickListener(this);
        // Not focusable, so the number stays the stored username that initData puts there.
        et_changepassword_phonenumber.setFocusable(false);
        // When changepassworddisplayflag is false, the button shows the remaining
        // changepasswordcountdown value, cannot be clicked and turns grey; for a value of 42 the
        // text is send_verification_code_again1, then 42, then send_verification_code_again2.
        if(!StaticStateUtils.changepassworddisplayflag){
            sendCodeButton.setText(activity.getResources().getString(R.string.send_verification_code_again1) + StaticStateUtils.changepasswordcountdown + activity.getResources().getString(R.string.send_verification_code_again2));
            sendCodeButton.setClickable(false);
            sendCodeButton.setTextColor(ContextCompat.getColor(activity,R.color.nuts_6f6f6a));
        }
        // English gets the deimen_9x size for the prompt and the send button and deimen_11x for
        // the three inputs.
        if("en".equals(StaticStateUtils.judgmentLanguage())) {
            promptView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.deimen_9x));
            et_changepassword_phonenumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.deimen_11x));
            et_changepassword_newpassword.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.deimen_11x));
            et_changepassword_code.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.deimen_11x));
            sendCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.deimen_9x));
        }
        titleView.setText(App.getContext().getResources().getString(R.string.tv_changepassword_title));
        SPUtils share = new SPUtils("user");
        // A missing area_code reads as 0, which hides the area picker row and makes it
        // unclickable, so onClick cannot receive its id.
        int areaCode = share.getInt("area_code",0);
        if(areaCode == 0) {
            areaCodeLayout.setVisibility(View.GONE);
            areaCodeLayout.setClickable(false);
        }else{
            areaCodeLayout.setVisibility(View.VISIBLE);
            areaCodeLayout.setClickable(true);
        }
    }

    /**
     * Fills the phone field and then keeps the commit button enabled only while all three inputs
     * pass the same non-empty test.
     */
    public void initData() {
        SPUtils share = new SPUtils("user");
        String username = share.getString("username");
        et_changepassword_phonenumber.setText(username);
        // The phone and the code are trimmed before the length check but the password is not, so a
        // password of three spaces enables the button; submit then trims it to empty and shows
        // error_passwordisnull. Each watcher below repeats this test.
        btn_changepassword_commit.setEnabled((et_changepassword_phonenumber.getText().toString().trim().length() > 0 && et_changepassword_code.getText().toString().trim().length() > 0 && et_changepassword_newpassword.getText().toString().length() > 0) ? true : false);
        et_changepassword_phonenumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                btn_changepassword_commit.setEnabled((et_changepassword_phonenumber.getText().toString().trim().length() > 0 && et_changepassword_code.getText().toString().trim().length() > 0 && et_changepassword_newpassword.getText().toString().length() > 0) ? true : false);
            }
        });
        et_changepassword_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                btn_changepassword_commit.setEnabled((et_changepassword_phonenumber.getText().toString().trim().length() > 0 && et_changepassword_code.getText().toString().trim().length() > 0 && et_changepassword_newpassword.getText().toString().length() > 0) ? true : false);
            }
        });
        et_changepassword_newpassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                btn_changepassword_commit.setEnabled((et_changepassword_phonenumber.getText().toString().trim().length() > 0 && et_changepassword_code.getText().toString().trim().length() > 0 && et_changepassword_newpassword.getText().toString().length() > 0) ? true : false);
            }
        });
        // Runs after setText, so the value is the stored username with surrounding spaces removed.
        phoneNumber = et_changepassword_phonenumber.getText().toString().trim();
        // The label starts from StaticStateUtils.getCodeFromCountryName and is overwritten by
        // onActivityResult when a country is picked.
        areaNameView.setText(StaticStateUtils.getCodeFromCountryName(activity));
    }

    /**
     * Drops any earlier timer receiver before registering a fresh one, so repeated successful
     * requests keep a single registered timer receiver; the broadcast sent right after registering
     * gives the new receiver its first event.
     */
    public void startCountdown(){
        if (!StringUtils.isBlank(timerReceiver)){
            unregisterReceiver(timerReceiver);
        }
        timerReceiver = new ChangePasswordSecondTimerReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ChangePassword_verificationcode");
        registerReceiver(timerReceiver, filter);
        Intent sendIntent = new Intent();
        sendIntent.setAction("ChangePassword_verificationcode");
        sendBroadcast(sendIntent);
    }

    /**
     * Checks run in order: network, repeated click, selected country code; each failed check shows
     * a toast and sends nothing.
     */
    public void requestVerificationCode(){
        if (NetworkUtils.isConnected()) {
            if (!PracticalUtil.isFastClick()) {
                SPUtils config = new SPUtils("config");
                // -1 is the default when no country_code_selected is saved in the "config"
                // preferences, so the user is told to pick a country.
                int countryCode = config.getInt("country_code_selected",-1);
                if(-1 == countryCode ){
                    ToastUtils.showLongToast(R.string.prompt_country_code_selected);
                    return;
                }
                Map<String, String> map = new HashMap<>();
                map.put("telephone", phoneNumber);
                map.put("type", "1");
                // The int is sent as text, so 86 becomes "86".
                map.put("area_code",countryCode+"");
                // The request runs on the io scheduler and its callbacks on the main thread, so
                // handleResponse may update views.
                ApiClient.newInstance().getApiService()
                        .sendVerificationCode(map)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ProgressSubscriber(activity, true,true) {
                            // Shows the server message whether or not the request succeeded; only
                            // success starts the countdown.
                            public void handleResponse(ApiResponse response) {
                                if(response.isSuccess()) {
                                    startCountdown();
                                }
                                ToastManager.getInstance(activity).showToast(response.getMessage(),Toast.LENGTH_LONG);
                            }

                            @Override
                            public void onFailure(String message, int code) {
                                // 101 opens TokenErrorDialog and returns without the toast. 777
                                // calls initNetworkTimeoutControls and registers LocalReceiver for
                                // interface_send_verification_code, so broadcasting that action
                                // later reruns requestVerificationCode; the message is still
                                // toasted in that case.
                                if(code == 101){
                                    new TokenErrorDialog(activity);
                                    return;
                                }else if(code==777){
                                    StaticStateUtils.initNetworkTimeoutControls(activity,StaticStateUtils.interface_send_verification_code);
                                    registerLocalReceiver(StaticStateUtils.interface_send_verification_code);
                                }
                                ToastUtils.showLongToast(message);
                            }

                            @Override
                            public void onSuccess(Object o) {
                                // Casts every success payload to ApiResponse and routes it to
                                // handleResponse.
                                handleResponse((ApiResponse) o);
                            }
                        });
            } else {
                ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_norepeatedclick), Toast.LENGTH_LONG);
            }
        }else {
            ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_network), Toast.LENGTH_LONG);
        }
    }

    /**
     * Sends verificationCode and newPassword as last set by submit, with the stored api_token (an
     * empty string when missing) passed apart from the body map.
     */
    public void updatePassword(){
        SPUtils share = new SPUtils("user");
        String api_token =share.getString("api_token","");
        Map<String, String> map = new HashMap<>();
        map.put("verification_code", verificationCode);
        map.put("password", newPassword);
        ApiClient.newInstance().getApiService()
                .updatePassword(api_token, map)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, true,true) {
                    public void handleResponse(ApiResponse<ChangePassWordResponse> response) {
                        // Only a successful response changes stored state or closes the screen;
                        // otherwise this method does nothing.
                        if (response.isSuccess()) {
                            SPUtils share = new SPUtils("user");
                            try {
                                // The password is stored AES-encrypted with StaticStateUtils.key;
                                // if encryption throws, the stack trace is printed, the old stored
                                // password is kept and the token below is still replaced.
                                share.put("password", AESCrypt.encrypt(StaticStateUtils.key, newPassword));
                            } catch (GeneralSecurityException e) {
                                e.printStackTrace();
                            }
                            // The new token replaces the one read at the start of updatePassword,
                            // so later calls that read api_token from the "user" preferences get
                            // it.
                            share.put("api_token", response.getData().getApi_token());
                            ToastManager.getInstance(activity).showToast(App.getContext().getString(R.string.tv_changepassword_changepasssuccess),Toast.LENGTH_LONG);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        // Same handling as the code request, except that 777 registers for
                        // interface_update_password, so a later broadcast reruns updatePassword
                        // with the captured inputs.
                        if(code == 101){
                            new TokenErrorDialog(activity);
                            return;
                        }else if(code==777){
                            StaticStateUtils.initNetworkTimeoutControls(activity,StaticStateUtils.interface_update_password);
                            registerLocalReceiver(StaticStateUtils.interface_update_password);
                        }
                        ToastUtils.showLongToast(message);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((ApiResponse) o);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1001 matches the request started from onClick, and only result code 7000 is accepted.
        // Only the label text changes, shown as name(+code): a code of 44 with the name Country
        // gives "Country(+44)". A missing countrycode extra shows -1.
        if (requestCode == 1001 && resultCode == 7000) {
            int areaCode = intent.getIntExtra("countrycode",-1);
            String countryName = intent.getStringExtra("countryname");
            areaNameView.setText(countryName+"(+"+areaCode+")");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_changepassword_code://验证码按钮
                requestVerificationCode();
                break;
            case R.id.rl_changepassword_areacode://选择地区
                Intent intent =new Intent(activity, CountryAreaCodeActivity.class);
                // CLEAR_TOP reuses a picker already in the task by closing the activities above
                // it, and startActivityForResult returns its choice to onActivityResult.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent,1001);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must come before initData, because it sets activity, which initData passes to
        // getCodeFromCountryName.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timerReceiver was registered on this activity by startCountdown, so it is unregistered
        // here; localReceiver goes back through ReceiverManager, which registered it.
        if (!StringUtils.isBlank(timerReceiver)){
            unregisterReceiver(timerReceiver);
            timerReceiver=null;
        }
        if (localReceiver!=null) {
            ReceiverManager.getInstance().unregisterReceiver(activity, localReceiver);
            localReceiver=null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same exit animation as the back icon, and the event is still
        // passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.activity_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the country picker, so the record is
        // made each time.
        StaticStateUtils.OperationLogRecord(12,activity);

    }

    @OnClick
    public void  submit(){
        // The inputs are trimmed here, so the checks below and the later request both use the
        // trimmed values.
        newPassword = et_changepassword_newpassword.getText().toString().trim();
        verificationCode = et_changepassword_code.getText().toString().trim();
        if (NetworkUtils.isConnected()) {
            // A click that PracticalUtil.isFastClick reports as too fast only shows
            // error_norepeatedclick.
            if(!PracticalUtil.isFastClick()) {
                if (StringUtils.isBlank(verificationCode)) {
                    ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_verificationcodeisnull), Toast.LENGTH_LONG);
                } else if (verificationCode.length() < 4) {
                    ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_verificationcodeisshort), Toast.LENGTH_LONG);
                } else if (StringUtils.isBlank(newPassword)) {
                    ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_passwordisnull), Toast.LENGTH_LONG);
                } else {
                    updatePassword();
                }
            }else {
                ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_norepeatedclick), Toast.LENGTH_LONG);
            }
        }else {
            ToastManager.getInstance(activity).showToast(getResources().getString(R.string.error_network), Toast.LENGTH_LONG);
        }
    }
}
