/*
 * Shows the about page: the app version, a marker for a pending update, and contact entries read
 * from the "config" preferences. onCreate runs initViews, which binds the views and sets the
 * activity field, then initData, which fills them; initData reads both, so the order matters.
 * Website and weibo taps post a delayed message to the handler, which copies the URL to the
 * clipboard and opens it. The update marker and back button go through onViewClicked, which checks
 * the update state again using the settings rows loaded in initData.
 */
package com.weltario.extremspeedup.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.OnClick;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.SettingsDao;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.ui.dialog.UpdateDialog;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;
import com.weltario.extremspeedup.utils.UpdateAppUtils;

import java.util.List;

/**
 * 描述: 关于页
 */

public class AboutusSecondActivity extends BaseActivity {
    private ImageView backButton;
    private TextView versionText;
    private RelativeLayout newsLayout;
    private ImageView newsImage;
    private TextView qqText;
    private TextView weiboText;
    private TextView officialWebsiteText;
    private TextView potatoGroupText;
    private TextView titleText;
    private TextView subtitleText;
    private TextView weiboUrlText;
    private LinearLayout qqLayout;
    private LinearLayout weiboLayout;

    /**
     * Set to this in initViews and used as the Context for the DAO, dialogs and log calls, so it
     * is null until initViews has run.
     */
    private Activity activity;

    /**
     * Read from the "update_url" preference at the end of initData and passed to showUpdateDialog.
     */
    private String updateUrl;
    /**
     * Rows loaded from SettingsDao in initData; only the first row's IS_UPDATE and UPDATE_CONTENT
     * are ever consulted.
     */
    private List<SigninResponseV2.SettingsBean> settings;
    /**
     * Created lazily by showUpdateDialog and released in onDestroy only if it was created.
     */
    private UpdateAppUtils updateAppUtils;
    /*展示升级框 根据服务器返回的数据*/
    public void showUpdateDialog(List<SigninResponseV2.SettingsBean> settings, String updateUrl) {
        // Built once; later calls reuse it with the settings and URL from the first call, even if
        // different arguments are passed.
        if (StringUtils.isBlank(updateAppUtils)) {
            updateAppUtils = new UpdateAppUtils(activity, settings, updateUrl);
        }

        UpdateDialog dialog;
        if (!StringUtils.isBlank(settings) && settings.size() > 0) {

            if ("1".equals(settings.get(0).getIS_UPDATE())) {//可选择是否升级 1
                dialog = new UpdateDialog(activity);
                dialog.loadContent(settings.get(0).getUPDATE_CONTENT());
                dialog.closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.updateView.setOnClickListener(new View.OnClickListener() {
                    //下载更新app
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        updateAppUtils.showDownloadDialog();
                    }
                });

            } else if ("2".equals(settings.get(0).getIS_UPDATE())) {//强制升级 2
                dialog = new UpdateDialog(activity);
                dialog.loadContent(settings.get(0).getUPDATE_CONTENT());
                dialog.closeView.setText(App.getContext().getString(R.string.update_exit));
                dialog.closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Finishing alone would leave the process running; System.exit(0) then
                        // ends it, so declining a forced update closes the app.
                        activity.finish();
                        System.exit(0);
                    }
                });

                dialog.updateView.setOnClickListener(new View.OnClickListener() {
                    //下载更新app
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        updateAppUtils.showDownloadDialog();
                    }
                });
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_aboutus_second2;
    }

    public void initViews() {
        activity = this;

        backButton = (ImageView) this.findViewById(R.id.iv_include_back);
        versionText = (TextView) this.findViewById(R.id.aboutus_tv_version);
        newsLayout = (RelativeLayout) this.findViewById(R.id.rl_aboutus_news);
        newsImage = (ImageView) this.findViewById(R.id.aboutus_iv_news);

        qqText = (TextView) this.findViewById(R.id.tv_aboutus_qq);
        weiboText = (TextView) this.findViewById(R.id.tv_aboutus_weibo);
        officialWebsiteText = (TextView) this.findViewById(R.id.tv_aboutus_officialwebsite);
        potatoGroupText = (TextView) this.findViewById(R.id.tv_aboutus_potatogroup);

        titleText = (TextView) this.findViewById(R.id.tv_include_title);
        subtitleText = (TextView) this.findViewById(R.id.tv_include_subtitle);
        weiboUrlText = (TextView) this.findViewById(R.id.tv_aboutus_weibo_url);
        qqLayout = (LinearLayout)this.findViewById(R.id.ll_aboutus_qq);
        weiboLayout = (LinearLayout)this.findViewById(R.id.ll_aboutus_weibo);

        titleText.setText(App.getContext().getString(R.string.tv_aboutus_back));
        subtitleText.setVisibility(View.GONE);
    }

    /**
     * Filled from preferences in initData and read later by the handler, so they are kept as
     * fields rather than locals.
     */
    private String officialWebsite = "";
    private String weiboUrl = "";
    public void initData() {
        // Debug builds get an extra suffix after the version name.
        if (AppUtils.isAppDebug(activity)) {
            versionText.setText("V " + AppUtils.getAppVersionName(AboutusSecondActivity.this) + "Debug版本2222222");
        } else {
            versionText.setText("V " + AppUtils.getAppVersionName(AboutusSecondActivity.this));
        }

        // The DAO is closed right after the single query; the returned list stays in settings for
        // later clicks.
        SettingsDao settingsDao = new SettingsDao(new DatabaseHelper(activity));
        settings = settingsDao.queryAll();
        settingsDao.close();
        // With rows present, the marker is shown for IS_UPDATE "1" or "2" and otherwise keeps its
        // layout visibility; with no rows it is hidden.
        if (!StringUtils.isBlank(settings) && settings.size() > 0) {
            if ("1".equals(settings.get(0).getIS_UPDATE()) || "2".equals(settings.get(0).getIS_UPDATE())) {
                newsImage.setVisibility(View.VISIBLE);
            }
        } else {
            newsImage.setVisibility(View.GONE);
        }

        SPUtils sp = new SPUtils("config");
        String qq_group = sp.getString("qq_group", "");
        weiboUrl = sp.getString("sina_weibo", "");
        officialWebsite = sp.getString("official_website", "");
        String potato_group = sp.getString("potato_group", "");

        // An empty QQ group hides both the row and its text; the staytuned text is still set, but
        // it is not visible.
        if (StringUtils.isBlank(qq_group)) {
            qqLayout.setVisibility(View.GONE);
            qqText.setText(App.getContext().getString(R.string.tv_aboutus_staytuned));
            qqText.setVisibility(View.GONE);
        } else {
            qqText.setText(sp.getString("qq_group"));
        }

        // A blank weibo URL hides the whole row; otherwise the URL is displayed and the
        // copy-and-open label becomes tappable.
        if (StringUtils.isBlank(weiboUrl)) {
            weiboLayout.setVisibility(View.GONE);
            weiboUrlText.setVisibility(View.GONE);
            weiboText.setVisibility(View.GONE);
            weiboText.setText(App.getContext().getString(R.string.tv_aboutus_staytuned));
        } else {
            weiboUrlText.setText(weiboUrl);
            weiboText.setText(App.getContext().getString(R.string.tv_aboutus_copyandopen));
            weiboText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!(weiboUrl.startsWith("http") || weiboUrl.startsWith("https"))) {
                        ToastUtils.showLongToast(R.string.prompt_url_invalidation);
                    } else {
                        ToastUtils.showLongToast(App.getContext().getString(R.string.tv_aboutus_successfullycopied));
                        // The toast appears at once; the copy and launch happen 500 ms later, when
                        // the handler receives what = 2.
                        Message msg = Message.obtain();
                        msg.what = 2;
                        handler.sendMessageDelayed(msg, 500);
                    }
                }
            });
        }

        if (StringUtils.isBlank(officialWebsite)) {
            officialWebsiteText.setText(App.getContext().getString(R.string.tv_aboutus_staytuned));
        } else {
            officialWebsiteText.setText(App.getContext().getString(R.string.tv_aboutus_officialwebsite));
            officialWebsiteText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToastUtils.showLongToast(App.getContext().getString(R.string.tv_aboutus_successfullycopied));
                    // Same delayed path as the weibo label, but with what = 1, which makes the
                    // handler copy and open officialWebsite.
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessageDelayed(msg, 500);
                }
            });
        }

        if (StringUtils.isBlank(potato_group)) {
            potatoGroupText.setText(App.getContext().getString(R.string.tv_aboutus_staytuned));
        } else {
            // The preference value is used directly as a VIEW URI; if no app can handle it, the
            // ActivityNotFoundException is caught and a toast is shown instead.
            potatoGroupText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(potato_group);
                    intent.setData(content_url);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ToastUtils.showLongToast(R.string.prompt_sharepromotion_noinstallapp);
                    }
                }
            });
        }
        // Read last; unlike the other keys, this call passes no default value.
        updateUrl = sp.getString("update_url");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must come first, because initData uses the bound views and the activity field.
        initViews();
        initData();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // 得到剪贴板管理器
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    assert cmb != null;
                    cmb.setPrimaryClip(ClipData.newPlainText(null, officialWebsite));//更改剪贴板
                    if (cmb.hasPrimaryClip()) {
                        cmb.getPrimaryClip().getItemAt(0).getText();
                    }

                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(officialWebsite);
                    intent.setData(content_url);
                    AboutusSecondActivity.this.startActivity(intent);
                    break;
                case 2:
                    ClipboardManager cmb2 = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    assert cmb2 != null;
                    cmb2.setPrimaryClip(ClipData.newPlainText(null, weiboUrl));//更改剪贴板
                    if (cmb2.hasPrimaryClip()) {
                        cmb2.getPrimaryClip().getItemAt(0).getText();
                    }
                    Intent intent2 = new Intent();
                    intent2.setAction("android.intent.action.VIEW");
                    Uri content_url2 = Uri.parse(weiboUrl);
                    intent2.setData(content_url2);
                    AboutusSecondActivity.this.startActivity(intent2);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending delayed messages, so a copy-and-open posted less than 500 ms before
        // leaving does not launch after destroy.
        handler.removeCallbacksAndMessages(null);
        if(!StringUtils.isBlank(updateAppUtils)) {
            updateAppUtils.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity with the right-slide exit animation; the event is then still
        // passed to the superclass, whose result is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.activity_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StaticStateUtils.OperationLogRecord(14, activity);
    }

    @OnClick({R.id.iv_include_back, R.id.rl_aboutus_news})
    public void onViewClicked(View view) {
        // Taps that PracticalUtil.isFastClick flags only show the no-repeated-click toast and
        // return without acting.
        if (PracticalUtil.isFastClick()) {
            ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick), 1);
            return;
        }

        switch (view.getId()) {
            case R.id.iv_include_back:
                finish();
                overridePendingTransition(0, R.anim.activity_right_out);
                break;
            case R.id.rl_aboutus_news:
                // If no settings rows were loaded, a tap on the news row does nothing, not even
                // the latest-version toast.
                if (!StringUtils.isBlank(settings) && settings.size() > 0) {
                    if ("1".equals(settings.get(0).getIS_UPDATE()) || "2".equals(settings.get(0).getIS_UPDATE())) {//是否更新 1可选择 2强制更新
                        showUpdateDialog(settings, updateUrl);
                    } else {
                        ToastUtils.showLongToast(App.getContext().getString(R.string.tv_aboutus_latestversion));
                    }
                }
                break;
        }
    }
}
