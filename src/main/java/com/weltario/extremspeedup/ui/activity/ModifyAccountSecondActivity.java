/*
 * Screen for changing the account's phone number. The user enters a phone number, picks an area
 * code through CountryAreaCodeActivity, requests a verification code and submits it; a successful
 * submit stores the new username, token and area code in the "user" preferences and closes the
 * screen. Some views come from annotated field binding and the rest from findViewById in
 * initViews, which onCreate runs before showCountryCode. Both network requests read the area code
 * from the "config" preference country_code_selected and stop when it is -1. A countdown receiver
 * is registered after a code is sent, and a LocalReceiver is registered after failure code 777 to
 * rerun the failed request; onDestroy unregisters both.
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
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.ModifyAccountResponse;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ModifyAccountTimerReceiverSecond;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.NetworkUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastManager;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class ModifyAccountSecondActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Holds the countdown receiver from registerTimerReceiver so that method or onDestroy can
   * unregister it again.
   */
  private ModifyAccountTimerReceiverSecond timerReceiver;
  /**
   * Set to this at the start of initViews; methods and callbacks pass it as the Context, so they
   * depend on initViews having run.
   */
  private Activity activity;
  /**
   * Public and static, so this button is reachable without an instance of the activity; each call
   * to initViews reassigns it.
   */
  public static Button sendCodeButton;
  private TextView promptView;
  private TextView titleView;
  @BindView(R.id.iv_include_back)
  ImageView iv_include_back;
  private TextView subtitleView;
  @BindView(R.id.et_modifyaccount_phonenumber)
  EditText et_modifyaccount_phonenumber;
  @BindView(R.id.btn_modifyaccount_commit)
  Button btn_modifyaccount_commit;
  @BindView(R.id.et_modifyaccount_code)
  EditText et_modifyaccount_code;
  /**
   * phoneNumber and verificationCode hold the trimmed inputs last read by submit or
   * sendVerificationCode; updateUsername sends these stored values without reading the fields, so
   * a retried request reuses them.
   */
  private String phoneNumber;
  private String verificationCode;
  private RelativeLayout areaCodeLayout;
  private TextView areaNameView;
  private LocalReceiver localReceiver;

  /**
   * One LocalReceiver per activity, registered once for each action. Failures are logged and
   * swallowed.
   */
  public void registerLocalReceiver(String action) {
    try {
      if (null == localReceiver) {
        localReceiver = new LocalReceiver();
      }
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(action);
      ReceiverManager.getInstance().registerReceiver(activity,localReceiver,intentFilter);
    } catch (Exception e) {
      e.printStackTrace();
      LogUtils.e(e.getMessage());
    }
  }

  public class LocalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Each action matches one request that failed with code 777 and registered this receiver,
      // and that request is issued again.
      if (StaticStateUtils.interface_send_verification_code.equals(intent.getAction())) {
        sendVerificationCode();
      } else if (StaticStateUtils.interface_update_username.equals(intent.getAction())) {
        updateUsername();
      }
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_modifyaccount_second2;
  }

  //关闭当前Activity
  @OnClick({R.id.iv_include_back})
  void closeActivity(View view) {
    finish();

    // Called after finish so the closing screen leaves with the right-out animation and the screen
    // below appears with none.
    overridePendingTransition(0, R.anim.activity_right_out);
  }

  //初始化视图
  public void initViews() {
    activity = this;
    // These views are looked up by hand, unlike the annotated fields; only the code button and the
    // area-code row get this activity as their click listener.
    sendCodeButton = (Button) findViewById(R.id.btn_modifyaccount_code);
    promptView = (TextView) findViewById(R.id.tv_modifyaccount_prompt);
    titleView = (TextView) findViewById(R.id.tv_include_title);
    subtitleView = (TextView) findViewById(R.id.tv_include_subtitle);
    areaCodeLayout = (RelativeLayout) findViewById(R.id.rl_modifyaccount_areacode);
    areaNameView = (TextView) findViewById(R.id.tv_modifyaccount_areaname);
    subtitleView.setVisibility(View.GONE);

    sendCodeButton.setOnClickListener(this);
    areaCodeLayout.setOnClickListener(this);

    // Commit starts enabled only when both trimmed inputs are non-empty, and the two watchers
    // below repeat the same test after each edit, so a phone number of only spaces keeps it
    // disabled.
    if (et_modifyaccount_phonenumber.getText().toString().trim().length() > 0
        && et_modifyaccount_code.getText().toString().trim().length() > 0) {
      btn_modifyaccount_commit.setEnabled(true);
    } else {
      btn_modifyaccount_commit.setEnabled(false);
    }

    et_modifyaccount_phonenumber.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (et_modifyaccount_phonenumber.getText().toString().trim().length() > 0
            && et_modifyaccount_code.getText().toString().trim().length() > 0) {
          btn_modifyaccount_commit.setEnabled(true);
        } else {
          btn_modifyaccount_commit.setEnabled(false);
        }
      }
    });

    et_modifyaccount_code.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
        if (et_modifyaccount_phonenumber.getText().toString().trim().length() > 0
            && et_modifyaccount_code.getText().toString().trim().length() > 0) {
          btn_modifyaccount_commit.setEnabled(true);
        } else {
          btn_modifyaccount_commit.setEnabled(false);
        }
      }
    });

    // A false flag means a countdown is running, so the button shows the first text, the remaining
    // count and the second text (a count of 30 gives again1 + "30" + again2) and stays unclickable
    // and grey.
    if (!StaticStateUtils.modifyaccountdisplayflag) {
      sendCodeButton.setText(
          activity.getResources().getString(R.string.send_verification_code_again1)
              + StaticStateUtils.modifyaccountcountdown
              + activity.getResources().getString(R.string.send_verification_code_again2));
      sendCodeButton.setClickable(false);
      sendCodeButton.setTextColor(ContextCompat.getColor(activity, R.color.nuts_6f6f6a));
    }

    if ("en".equals(StaticStateUtils.judgmentLanguage())) {
      // getDimension returns pixels, so the sizes are applied with COMPLEX_UNIT_PX; only the
      // English language gets these sizes.
      promptView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getResources().getDimension(R.dimen.deimen_10x));
      et_modifyaccount_phonenumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getResources().getDimension(R.dimen.deimen_11x));
      sendCodeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getResources().getDimension(R.dimen.deimen_9x));
      et_modifyaccount_code.setTextSize(TypedValue.COMPLEX_UNIT_PX,
          getResources().getDimension(R.dimen.deimen_11x));
    }

    titleView.setText(App.getContext().getResources().getString(R.string.tv_modifyaccount_title));
  }

  //展示国家代码
  public void showCountryCode() {
    areaNameView.setText(StaticStateUtils.getCodeFromCountryName(activity));
  }

  //发送验证码
  public void sendVerificationCode() {
    // The checks run in order: connection, repeat-click guard, blank phone, then a selected area
    // code; each failed check shows its own toast and sends nothing.
    phoneNumber = et_modifyaccount_phonenumber.getText().toString().trim();

    if (NetworkUtils.isConnected()) {
      if (!PracticalUtil.isFastClick()) {
        if (!StringUtils.isBlank(phoneNumber)) {
          final SPUtils config = new SPUtils("config");
          // -1 is the default when no country code is stored, and it stops the request before any
          // network call.
          final int areaCode = config.getInt("country_code_selected", -1);
          if (-1 == areaCode) {
            ToastUtils.showLongToast(R.string.prompt_country_code_selected);
            return;
          }

          Map<String, String> params = new HashMap<String, String>();
          params.put("telephone", phoneNumber);
          params.put("type", "0");
          // The area code is sent as its decimal text, e.g. 49 becomes "49".
          params.put("area_code", areaCode + "");
          // The request runs on the io scheduler and its callbacks on the main thread, where the
          // toasts and receiver registration must happen.
          ApiClient.newInstance().getApiService().sendVerificationCode(params)
              .subscribeOn(Schedulers.io())
              .unsubscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe(new ProgressSubscriber(activity, true, true) {
                public void handleResponse(ApiResponse response) {
                  // Only a successful send starts the countdown; the server message is toasted in
                  // both cases.
                  if (response.isSuccess()) {
                    registerTimerReceiver();
                  }
                  ToastManager.getInstance(activity).showToast(response.getMessage(), Toast.LENGTH_LONG);
                }

                @Override
                public void onFailure(String detailMessage, int code) {
                  // For failure code 777 a timeout control is set up and the local receiver is
                  // registered for this action, so a later matching broadcast calls
                  // sendVerificationCode again; the failure text is toasted in every case.
                  if (777 == code) {
                    StaticStateUtils.initNetworkTimeoutControls(activity,
                        StaticStateUtils.interface_send_verification_code);
                    registerLocalReceiver(StaticStateUtils.interface_send_verification_code);
                  }
                  ToastUtils.showLongToast(detailMessage);
                }

                @Override
                public void onSuccess(Object o) {
                  handleResponse((ApiResponse) o);
                }
              });
        } else {
          ToastManager.getInstance(activity).showToast(getResources().getString(
              R.string.error_phoneisnull),
              Toast.LENGTH_LONG);
        }
      } else {
        ToastManager.getInstance(activity).showToast(
            getResources().getString(R.string.error_norepeatedclick),
            Toast.LENGTH_LONG);
      }
    } else {
      ToastManager.getInstance(activity).showToast(
          getResources().getString(R.string.error_network),
          Toast.LENGTH_LONG);
    }
  }

  //注册广播
  public void registerTimerReceiver() {
    // Registers the countdown receiver, then broadcasts its action once to start it. onDestroy
    // unregisters the instance held in timerReceiver; an earlier one is unregistered here first.
    if(!StringUtils.isBlank(timerReceiver)){
      unregisterReceiver(timerReceiver);
    }
    timerReceiver = new ModifyAccountTimerReceiverSecond();
    IntentFilter filter = new IntentFilter();
    filter.addAction("modifyaccount_verificationcode");
    registerReceiver(timerReceiver, filter);
    Intent intent = new Intent();
    intent.setAction("modifyaccount_verificationcode");
    sendBroadcast(intent);
  }

  //修改用户名
  public void updateUsername() {
    final SPUtils user = new SPUtils("user");
    // The token is read from the "user" preferences, with an empty-string default, and sent
    // alongside the form values.
    String api_token = user.getString("api_token", "");
    final int areaCode = new SPUtils("config").getInt("country_code_selected", -1);
    // The same -1 check as the send path; it also covers retries that come through LocalReceiver.
    if (-1 == areaCode) {
      ToastUtils.showLongToast(R.string.prompt_country_code_selected);
      return;
    }

    Map<String, String> params = new HashMap<String, String>();
    params.put("area_code", areaCode + "");
    params.put("telephone", phoneNumber);
    params.put("verification_code", verificationCode);
    ApiClient.newInstance().getApiService().updateUsername(api_token, params)
        .subscribeOn(Schedulers.io())
        .unsubscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new ProgressSubscriber(activity, true, true) {
          public void handleResponse(ApiResponse<ModifyAccountResponse> response) {
            // On success the new phone number becomes the stored username, and the token from the
            // response replaces the old one along with the area code before the screen closes; a
            // response not marked successful changes nothing here.
            if (response.isSuccess()) {
              SPUtils lgoin = new SPUtils("user");
              lgoin.put("username", phoneNumber);
              ModifyAccountResponse rsp = response.getData();
              lgoin.put("api_token", rsp.getApi_token());
              lgoin.put("area_code", areaCode); // 记录修改的区域编码
              ToastManager.getInstance(activity).showToast(App.getContext().getString(
                  R.string.tv_modifyaccount_modifyaccountsuccess), Toast.LENGTH_LONG);
              ModifyAccountSecondActivity.this.finish();
            }
          }

          @Override
          public void onFailure(String detailMessage, int code) {
            // Code 101 opens a TokenErrorDialog and returns before the failure toast; 777
            // registers the retry receiver as in sendVerificationCode and still shows the toast.
            if (code == 101) {
              new TokenErrorDialog(activity);
              return;
            } else if (777 == code) {
              StaticStateUtils.initNetworkTimeoutControls(activity,
                  StaticStateUtils.interface_update_username);
              registerLocalReceiver(StaticStateUtils.interface_update_username);
            }
            ToastUtils.showLongToast(detailMessage);
          }

          @Override
          public void onSuccess(Object o) {
            handleResponse((ApiResponse) o);
          }
        });
  }

  //提交修改信息
  @OnClick(R.id.btn_modifyaccount_commit)
  public void submit() {
    // Both inputs are read again here, so updateUsername sends what is on screen at the moment of
    // the tap.
    phoneNumber = et_modifyaccount_phonenumber.getText().toString().trim();
    verificationCode = et_modifyaccount_code.getText().toString().trim();

    if (NetworkUtils.isConnected()) {
      if (!PracticalUtil.isFastClick()) {
        if (StringUtils.isBlank(phoneNumber)) {
          ToastManager.getInstance(activity)
              .showToast(getResources().getString(R.string.error_phoneisnull),
                  Toast.LENGTH_LONG);
        } else if (StringUtils.isBlank(verificationCode)) {
          ToastManager.getInstance(activity)
              .showToast(getResources().getString(R.string.error_verificationcodeisnull),
                  Toast.LENGTH_LONG);
        } else {
          // Codes shorter than four characters are rejected before any request, e.g. "123" shows
          // the too-short toast while "1234" is sent.
          if (verificationCode.length() >= 4) {
            updateUsername();
          } else {
            ToastManager.getInstance(activity).showToast(
                getResources().getString(R.string.error_verificationcodeisshort),
                Toast.LENGTH_LONG);
          }
        }
      } else {
        ToastManager.getInstance(activity).showToast(
            getResources().getString(R.string.error_norepeatedclick),
            Toast.LENGTH_LONG);
      }
    } else {
      ToastManager.getInstance(activity).showToast(
          getResources().getString(R.string.error_network),
          Toast.LENGTH_LONG);
    }
  }

  //返回
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 1001 is the request code onClick uses for CountryAreaCodeActivity, and only result 7000
    // updates the label as name(+code), e.g. Name(+49).
    if (requestCode == 1001 && resultCode == 7000) {
      int countrycode = data.getIntExtra("countrycode", -1);
      String countryname = data.getStringExtra("countryname");
      areaNameView.setText(countryname + "(+" + countrycode + ")");
    }
  }

  //点击事件
  @Override
  public void onClick(View view) {
    // Only the two views wired in initViews reach this method; back and commit clicks come through
    // the annotated methods.
    switch (view.getId()) {
      case R.id.btn_modifyaccount_code:
        sendVerificationCode();
        break;
      case R.id.rl_modifyaccount_areacode:
        Intent intent = new Intent(activity, CountryAreaCodeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 1001);
        break;
    }
  }

  //创建界面
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // initViews must run first because it sets activity and areaNameView, which showCountryCode
    // uses.
    initViews();
    showCountryCode();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back finishes the screen with the same exit animation as the back icon, then still passes
    // the event to the base handler.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      overridePendingTransition(0, R.anim.activity_right_out);
    }
    return super.onKeyDown(keyCode, event);
  }

  //销毁界面
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Both receivers are released and nulled so that no further broadcast reaches this finished
    // activity.
    if(!StringUtils.isBlank(timerReceiver)){
      unregisterReceiver(timerReceiver);
      timerReceiver = null;
    }
    if (localReceiver != null) {
      ReceiverManager.getInstance().unregisterReceiver(activity, localReceiver);
      localReceiver = null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    StaticStateUtils.OperationLogRecord(11, activity);
  }
}
