/*
 * Shows the user's own promotion code and referral counts, lets them bind someone else's code,
 * copy their own code and share an invitation on four platforms. Stored values come from the
 * "user" preferences, and the share link and image come from the first row of the locally saved
 * settings, with fixed fallbacks when there are none. A bind request that fails with code 777
 * starts network-timeout handling and registers a receiver; when the matching broadcast arrives,
 * the receiver calls bindPromoCode again. Share results come back through the
 * PlatformActionListener callbacks, which close the loading dialog and show a toast. The receiver
 * is unregistered in onDestroy.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.SettingsDao;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.BindPromoCodeResponse;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.ui.dialog.LoadingDialog;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.NoDoubleClickUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class SharePromotionActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {
    private TextView promoCodeText, informationText2, informationText4;
    private TextView titleText;
    private TextView subtitleText;
    private EditText promoCodeEdit;
    private Button bindButton;
    private Button copyButton;
    private ImageView weixinIcon, friendCircleIcon, qqIcon, sinaIcon;
    private ImageView backIcon;
    /**
     * Read from preferences in loadPromoInfo, with 0 when a value is absent.
     */
    private int promoUsersCount, promoCoinsCount;
    private String promoCode, bindedPromoCode, apiToken;
    private LinearLayout recommendedLayout;
    /**
     * Filled in loadPromoInfo; shareToUser reads only the first row.
     */
    private List<SigninResponseV2.SettingsBean> shareSettings;
    private String shareUrl;
    private String shareImageUrl;
    private LoadingDialog loadingDialog;
    /**
     * Stays null until a bind request fails with code 777; the null check in registerShareReceiver
     * keeps the registration to one.
     */
    private LocalReceiver localReceiver;
    /**
     * Assigned in initViews, which must run before loadPromoInfo, showLoading or any request that
     * uses this field.
     */
    private Activity activity;
    //显示加载框
    private void showLoading(Context context, String message) {

        // A dialog that already exists keeps its first message. For example, a share started while
        // the "发送中..." bind dialog is still open keeps showing that text.
        if (!((Activity) context).isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.createLoadingDialog(context, true);
                loadingDialog.setMessage(message);
            }
            loadingDialog.show();
        }
    }

    //关闭加载框
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    /**
     * Once a receiver is registered, later calls do nothing, even when they pass a different
     * action. Registration errors are logged and swallowed, which leaves localReceiver as it was
     * before the failing call.
     */
    public void registerShareReceiver(String action) {
        try {
            if (null == localReceiver) {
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
        return R.layout.activity_sharepromotion2;
    }

    /**
     * This activity is the single click listener for all seven clickable views; onClick tells them
     * apart by id.
     */
    public void initViews() {
        activity = this;
        promoCodeText = findViewById(R.id.tv_share_promotioncode);
        promoCodeEdit = findViewById(R.id.ed_share_promotioncode);
        bindButton = findViewById(R.id.btn_share_bind);
        recommendedLayout = findViewById(R.id.ll_share_recommended);
        weixinIcon = findViewById(R.id.weixin);
        friendCircleIcon = findViewById(R.id.friend_circl);
        qqIcon = findViewById(R.id.qq);
        sinaIcon = findViewById(R.id.sina);
        copyButton = findViewById(R.id.btn_share_copy);
        backIcon = findViewById(R.id.iv_include_back);
        titleText = findViewById(R.id.tv_include_title);
        subtitleText = findViewById(R.id.tv_include_subtitle);
        informationText2 = findViewById(R.id.tv_share_information2);
        informationText4 = findViewById(R.id.tv_share_information4);
        bindButton.setOnClickListener(this);
        weixinIcon.setOnClickListener(this);
        friendCircleIcon.setOnClickListener(this);
        qqIcon.setOnClickListener(this);
        sinaIcon.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        backIcon.setOnClickListener(this);
        titleText.setText(App.getContext().getString(R.string.tv_sharepromotion_back));
        subtitleText.setVisibility(View.GONE);
    }

    /**
     * Must run after initViews, since it writes into the text views found there.
     */
    public void loadPromoInfo() {
        SPUtils userSPU = new SPUtils("user");
        apiToken = userSPU.getString("api_token");

        promoCode = userSPU.getString("promo_code", "");
        promoUsersCount = userSPU.getInt("promo_users_count", 0);
        promoCoinsCount = userSPU.getInt("promo_coins_count", 0);
        bindedPromoCode = userSPU.getString("binded_promo_code", "");
        promoCodeText.setText(promoCode);
        // The counts are turned into strings first, because setText(int) would treat the number as
        // a string resource id.
        informationText2.setText(promoUsersCount + "");
        informationText4.setText(promoCoinsCount + "");
        SettingsDao settingsDao = new SettingsDao(new DatabaseHelper(activity));
        shareSettings = settingsDao.queryAll();
        settingsDao.close();
        // A stored non-empty bound code hides the binding area. INVISIBLE keeps the space the area
        // takes in the layout.
        if (!StringUtils.isBlank(bindedPromoCode) && bindedPromoCode.length() > 0) {
            recommendedLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        loadPromoInfo();
    }

    @Override
    public void onClick(View v) {
        // The four share icons fall through to one call, and shareToUser switches on the id again
        // to pick the platform.
        switch (v.getId()) {
            case R.id.qq:
            case R.id.sina:
            case R.id.weixin:
            case R.id.friend_circl:
                //分享给好友
                shareToUser(v);
                break;
            case R.id.btn_share_bind:
                bindPromoCode();
                break;
            case R.id.btn_share_copy:
                //复制至剪切板
                //操作剪切板
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
                assert clipboardManager != null;
                //设置文本内容
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, promoCodeText.getText().toString().trim()));
                // 获取系统剪切板的内容
                if (clipboardManager.hasPrimaryClip()) {
                    clipboardManager.getPrimaryClip().getItemAt(0).getText();
                }
                //弹出提示框
                ToastUtils.showLongToast(App.getContext().getString(R.string.tv_share_alreadyshared));
                break;
            case R.id.iv_include_back:
                finish();
                // Finishes with no enter animation and the right-slide exit animation, the same as
                // the back key.
                overridePendingTransition(0, R.anim.activity_right_out);
                break;
            default:
                break;
        }
    }

    /**
     * A blank input only shows a toast and sends no request. The request carries the app version,
     * the version name, the channel and the code. A successful bind stores the code and shows the
     * server's message, but the binding area is only hidden the next time loadPromoInfo runs, in
     * onCreate.
     */
    public void bindPromoCode() {
        // Declared final so that the anonymous subscriber can store the exact code that was sent.
        final String inputCode = promoCodeEdit.getText().toString().trim();
        if (StringUtils.isBlank(inputCode)) {
            ToastUtils.showLongToast(App.getContext().getString(R.string.tv_share_promotioncodeisnull));
            return;
        }
        showLoading(activity, "发送中...");
        Map<String, String> map = new HashMap<String, String>();
        map.put("app_version", StaticStateUtils.app_version);
        map.put("app_version_number", AppUtils.getAppVersionName(activity));
        map.put("app_channel", StaticStateUtils.getChannelName(activity));
        map.put("promo_code", inputCode);
        ApiClient.newInstance()
                .getApiService()
                .bindPromoCode(apiToken, map)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<BindPromoCodeResponse>>(activity, true, true) {

                    @Override
                    public void onSuccess(ApiResponse<BindPromoCodeResponse> bindPromoCodeResponseApiResponse) {
                        SharePromotionActivity.this.dismissLoading();
                        SPUtils userSPU = new SPUtils("user");
                        bindPromoCodeResponseApiResponse.getData().getAccepted_coins();
                        userSPU.put("binded_promo_code", inputCode);
                        ToastUtils.showLongToast(bindPromoCodeResponseApiResponse.getMessage());
                    }

                    @Override
                    public void onFailure(String msg, int code) {
                        SharePromotionActivity.this.dismissLoading();
                        LogUtils.i("onFailure----->" + msg + " | " + code);
                        // Code 101 opens the token-error dialog and shows no toast. Code 777 also
                        // sets up timeout controls for the bind interface and registers the
                        // receiver, and then shows the message like every other code.
                        if (code == 101) {
                            new TokenErrorDialog(activity);
                        } else {
                            if (code == 777) {
                                StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_bind_promo_code);
                                // The action registered is the same one LocalReceiver checks for,
                                // so its broadcast leads back to bindPromoCode, which re-reads
                                // whatever is in the input field at that moment.
                                registerShareReceiver(StaticStateUtils.interface_bind_promo_code);
                            }

                            ToastUtils.showLongToast(msg);
                        }
                    }

                });
    }
    public void shareToUser(View v){
        if (!StringUtils.isBlank(shareSettings) && shareSettings.size() > 0) {
            shareImageUrl = shareSettings.get(0).getSHARE_IMG();
            shareUrl = shareSettings.get(0).getSHARE_URL();

            if (shareUrl.indexOf("http") == -1) {
                shareUrl = "http://" + shareSettings.get(0).getSHARE_URL();
            }
        } else {
            // These fixed link and image values are used when there are no settings rows at all.
            shareUrl = "http://share.vpnapp.example/";
            shareImageUrl = "https://vpnapp.example/share/1024.png";
        }

        // The double-click check runs after the URLs are resolved but before the dialog appears,
        // so a rapid second tap returns without showing anything.
        if (NoDoubleClickUtils.isDoubleClick()) {
            return;
        }
        showLoading(activity, App.getContext().getString(R.string.tv_share_sharing));

        // sharable turns false when the platform's client is not valid or the id is unknown.
        // shareType becomes "0" to "3" by platform and is sent to updateShare only when sharing
        // was started.
        boolean sharable = true;
        String shareType = "absent";
        switch (v.getId()) {
            case R.id.weixin:
                //分享到微信
                if (ShareSDK.getPlatform(Wechat.NAME).isClientValid()) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setTitle(activity.getResources().getString(R.string.share_title));
                    sp.setText(App.getContext().getString(R.string.tv_share_promotioncode1) + "【" + promoCode + "】，" + activity.getResources().getString(R.string.share_content2));
                    sp.setUrl(shareUrl);
                    sp.setImageUrl(shareImageUrl);
                    sp.setShareType(Platform.SHARE_WEBPAGE);
                    Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                    wechat.setPlatformActionListener(SharePromotionActivity.this);
                    wechat.share(sp);
                    shareType = "0";
                } else {
                    sharable = false;
                }
                break;
            case R.id.friend_circl:
                //分享到微信朋友圈
                if (ShareSDK.getPlatform(WechatMoments.NAME).isClientValid()) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    // For moments the whole invitation, including the app name and the code, goes
                    // into the title, and no separate text is set.
                    sp.setTitle("【" + App.getContext().getString(R.string.app_name) + "】" + App.getContext().getString(R.string.tv_share_promotioncode1) + "【" + promoCode + "】，" + activity.getResources().getString(R.string.share_content2));
                    sp.setUrl(shareUrl);
                    sp.setImageUrl(shareImageUrl);
                    sp.setShareType(Platform.SHARE_WEBPAGE);
                    Platform wechatMoments = ShareSDK.getPlatform(WechatMoments.NAME);
                    wechatMoments.setPlatformActionListener(SharePromotionActivity.this);
                    wechatMoments.share(sp);
                    shareType = "1";
                } else {
                    sharable = false;
                }
                break;
            case R.id.qq:
                //分享到QQ
                if (ShareSDK.getPlatform(QQ.NAME).isClientValid()) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setTitle(activity.getResources().getString(R.string.share_title));
                    // QQ gets the link through setTitleUrl, and no share type is set.
                    sp.setTitleUrl(shareUrl);
                    sp.setImageUrl(shareImageUrl);
                    sp.setText(App.getContext().getString(R.string.tv_share_promotioncode1) + "【" + promoCode + "】，" + activity.getResources().getString(R.string.share_content2));
                    Platform qq = ShareSDK.getPlatform(QQ.NAME);
                    qq.setPlatformActionListener(SharePromotionActivity.this);
                    qq.share(sp);
                    shareType = "2";
                } else {
                    sharable = false;
                }
                break;
            case R.id.sina:
                //分享到微博
                if (ShareSDK.getPlatform(SinaWeibo.NAME).isClientValid()) {
                    Platform.ShareParams sp = new Platform.ShareParams();
                    sp.setTitle(activity.getResources().getString(R.string.share_title));
                    // Weibo gets no link field, so the URL is appended directly to the text.
                    sp.setText(App.getContext().getString(R.string.tv_share_promotioncode1) + "【" + promoCode + "】，" + activity.getResources().getString(R.string.share_content2) + shareUrl);
                    sp.setImageUrl(shareImageUrl);
                    Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
                    sina.setPlatformActionListener(SharePromotionActivity.this);
                    sina.share(sp);
                    shareType = "3";
                } else {
                    sharable = false;
                }
                break;
            default:
                sharable = false;
                break;
        }
        // When sharing starts, the dialog stays open until a platform callback or onResume closes
        // it; when it can't start, the dialog is closed at once.
        if (sharable) {
            StaticStateUtils.updateShare(shareType, activity);
        } else {
            dismissLoading();
            ToastUtils.showShortToast(App.getContext().getString(R.string.error_share_installlater));
        }
    }

    /**
     * Closing the dialog in each of the three callbacks makes sure that every share outcome ends
     * the loading state.
     */
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        dismissLoading();
        ToastUtils.showShortToast(App.getContext().getString(R.string.tv_share_sharesuccess));
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        dismissLoading();
        ToastUtils.showShortToast(App.getContext().getString(R.string.tv_share_sharefailed));
    }

    @Override
    public void onCancel(Platform platform, int action) {
        dismissLoading();
        ToastUtils.showShortToast(App.getContext().getString(R.string.tv_share_sharecancel));
    }

    /**
     * 广播接收器
     *
     */
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the bind-promo-code action causes a retry; any other action delivered here is
            // ignored.
            String action = intent.getAction();
            if (StaticStateUtils.interface_bind_promo_code.equals(action)) {
                bindPromoCode();
            }
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here keeps the receiver from calling bindPromoCode on a destroyed screen,
        // and resetting the field allows a fresh registration.
        if (null != localReceiver) {
            ReceiverManager.getInstance().unregisterReceiver(activity, localReceiver);
            localReceiver = null;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from a platform's app closes a leftover share dialog, even when no callback
        // has arrived.
        dismissLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //当为返回键的时候
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.activity_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
