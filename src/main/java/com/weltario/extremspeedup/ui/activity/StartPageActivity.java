/*
 * Shows the splash layout, then on a background thread saves a server list and fetches two ads one
 * after the other. Only after both finish does it schedule the jump on the main thread. Ad
 * settings go to the ad preferences and the images to files in the app's files directory. jump
 * reads them back to choose between the guide screen, the full-screen ad and the main screen. Load
 * failures are logged and do not stop the jump.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.IpServerManager;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.DynamicServersResponse;
import com.weltario.extremspeedup.http.model.OpenScreenAdResponse;
import com.weltario.extremspeedup.http.model.PopUpAdResponse;
import com.weltario.extremspeedup.utils.FileUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;

import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 启动页：保存动态服务器，拉取开屏与弹窗广告，停留 startpage_time 秒后进入引导页、开屏广告或首页
 */
public class StartPageActivity extends Activity {

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startpage);
        activity = this;
        // Each launch shows the popup ad, the update prompt and the notice once; the splash ad
        // shown from here counts as this foreground session's.
        StaticStateUtils.popudadflag = true;
        StaticStateUtils.updateflag = true;
        StaticStateUtils.noticesflag = true;
        StaticStateUtils.isActive = true;
        // The loads use blocking toBlocking().first() calls, so they must stay off the main
        // thread. The delay starts only after both finish, so a slow network lengthens the splash.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadServers();
                loadAds();
                // The start page stays up for startpage_time seconds (stored at sign-in) when set
                String seconds = new SPUtils("config").getString("startpage_time", "");
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        jump();
                    }
                }, StringUtils.isBlank(seconds) ? 0 : Long.parseLong(seconds) * 1000);
            }
        }).start();
    }

    /**
     * 拉取动态服务器，供网络超时时切换
     */
    private void loadServers() {
        try {
            ApiResponse<DynamicServersResponse> response = ApiClient.newInstance().getApiService()
                    .getDynamicServers().toBlocking().first();
            // Servers are saved only for a successful response with data; otherwise this method
            // writes nothing.
            if (response.isSuccess() && response.getData() != null) {
                IpServerManager ipServerManager = new IpServerManager(new DatabaseHelper(activity));
                ipServerManager.saveServers(response.getData().getServers());
                ipServerManager.close();
            }
        } catch (Exception e) {
            LogUtils.e("dynamic servers: " + e.getMessage());
        }
    }

    /**
     * 拉取开屏广告与弹窗广告，图片下载到本地后写入 ad 配置
     */
    private void loadAds() {
        SPUtils adPrefs = new SPUtils("ad");
        Map<String, String> params = StaticStateUtils.baseParams(activity);
        try {
            // Both ads share one try block, so an exception while fetching the splash ad also
            // skips the popup ad request.
            OpenScreenAdResponse openAd = ApiClient.newInstance().getApiService()
                    .getSplashScreenAd(params).toBlocking().first().getData();
            if (openAd != null) {
                String path = download(openAd.getImage_url(), "openad");
                // The splash ad is enabled only if its image was downloaded, so jump never opens
                // the ad screen without a local file. The popup ad keeps enabled and image success
                // as separate flags.
                adPrefs.put("openad_enabled", openAd.isEnabled() && path != null);
                adPrefs.put("openad_imageurl", path == null ? "" : path);
                adPrefs.put("openad_linkurl", openAd.getLink_url());
                adPrefs.put("openad_duration", openAd.getDuration());
                adPrefs.put("openad_overtime", openAd.getOvertime());
            }
            PopUpAdResponse popupAd = ApiClient.newInstance().getApiService()
                    .getPopUpAd(params).toBlocking().first().getData();
            if (popupAd != null) {
                String path = download(popupAd.getImage_url(), "popupad");
                adPrefs.put("popup_enabled", popupAd.isEnabled());
                adPrefs.put("popup_imagesuccess", path != null);
                adPrefs.put("popup_imageurl", path == null ? "" : path);
                adPrefs.put("popup_linkurl", popupAd.getLink_url());
                adPrefs.put("popup_daytimes", popupAd.getDay_times());
            }
        } catch (Exception e) {
            LogUtils.e("ads: " + e.getMessage());
        }
    }

    /**
     * 下载图片到应用目录，返回文件路径，失败返回null
     */
    private String download(String url, String name) {
        if (StringUtils.isBlank(url)) {
            return null;
        }
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            // The same fixed file name is used on every launch, so each new download replaces the
            // previous image.
            String path = new File(getFilesDir(), name).getAbsolutePath();
            if (response.isSuccessful() && FileUtils.writeFileFromIS(path, response.body().byteStream(), false)) {
                return path;
            }
        } catch (Exception e) {
            LogUtils.e("download " + url + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * 首次启动进入引导页；有开屏广告时先播广告；否则直接进入首页
     */
    private void jump() {
        SPUtils adPrefs = new SPUtils("ad");
        // is_first defaults to true, so a fresh install always sees the guide first, even when a
        // splash ad is enabled.
        if (new SPUtils("config").getBoolean("is_first", true)) {
            StaticStateUtils.intentToJump(activity, GuidePagesActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (adPrefs.getBoolean("openad_enabled", false)) {
            Intent intent = new Intent(activity, OpenScreenAdActivity.class);
            // Tells the ad screen which screen opened it.
            intent.putExtra("classname", "StartPageActivity");
            startActivity(intent);
        } else {
            StaticStateUtils.intentToJump(activity, MainWisdomActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Removes the start page so pressing back does not return to it.
        finish();
    }
}
