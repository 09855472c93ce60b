/*
 * Shows a full-screen splash ad with a seconds countdown, then closes itself. initData loads the
 * saved ad image, reads the duration from the "ad" preferences and starts a Timer whose task posts
 * a message to uiHandler every second, so the countdown text changes on the main thread. The
 * countdown ending, or a tap on the layout, closes the screen, first opening MainWisdomActivity
 * only when the caller was StartPageActivity. A tap on the image instead reports the click and
 * opens the ad link in a web view.
 */
package com.weltario.extremspeedup.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.ui.webview.PublicpageWebView;
import com.weltario.extremspeedup.utils.BarUtils;
import com.weltario.extremspeedup.utils.PicassoUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 开机页广告（进入app第一页）
 */
public class OpenScreenAdActivity extends BaseActivity implements View.OnClickListener {
    private Activity activity;
    private ImageView adImageView;private TextView countdownView;
    private TextView skipView;
    private LinearLayout adLayout;
    /**
     * Taken from the "classname" extra; it decides whether closing also opens the main screen.
     */
    private String sourceClassName;
    private boolean adEnabled=true;
    private SPUtils adPrefs;private String adImageUrl = "http://cdn.example/splash_screen_01.jpg";
    private int remainingSeconds;
    private TextView statusBarView;

    private Timer timer;
    /**
     * Runs on the Timer's background thread and only posts message 1, because views must be
     * changed on the main thread; a TimerTask can be scheduled only once, which initData does.
     */
    TimerTask countdownTask = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            uiHandler.sendMessage(message);
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // 更新广告的剩余时长
                countdownView.setText("" + remainingSeconds);
                // Example with the default duration 5: ticks at 0 to 5 seconds show 5, 4, 3, 2, 1
                // and 0, and after 0 the counter drops to -1, so the screen closes about five
                // seconds after opening.
                remainingSeconds--;
                if (remainingSeconds < 0) {
                    //判断是从哪个页面跳转来的
                    if ("StartPageActivity".equals(sourceClassName)) {
                        StaticStateUtils.intentToJump(activity, MainWisdomActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                    finish();
                    timer.cancel();
                }
            }
        }
    };

    /**
     * 设置状态栏高度
     */
    private void applyStatusBarHeight(){
        int statusBarHeight = BarUtils.getStatusBarHeight(activity);
        // The cast requires the status-bar view to sit in a RelativeLayout; its height is set to
        // the device's status bar height.
        RelativeLayout.LayoutParams params= (RelativeLayout.LayoutParams) statusBarView.getLayoutParams();
        params.height=statusBarHeight;
        statusBarView.setLayoutParams(params);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_openscreenad;
    }


    public void initViews() {
        activity = this;
        adImageView = (ImageView) findViewById(R.id.iv_openscreenad);
        countdownView = (TextView) findViewById(R.id.tv_openscreenad);
        skipView = (TextView) findViewById(R.id.tv_openscreenad_jumpover);
        adLayout = (LinearLayout)findViewById(R.id.ll_openscreenad);
        statusBarView=(TextView)findViewById(R.id.v_statusBar_top);
        adPrefs = new SPUtils("ad");
        skipView.setText(R.string.tv_openscreenad_description);
    }

    public void initData() {

        sourceClassName=getIntent().getStringExtra("classname");

        // The image path saved under openad_imageurl is loaded before the countdown starts.
        PicassoUtils.loadOpenPicFromFile(adPrefs.getString("openad_imageurl"), adImageView);  //先设置初始图片

        remainingSeconds = adPrefs.getInt("openad_duration",5);//时长
        timer = new Timer();
        // The first tick fires at once, then one every 1000 ms.
        timer.schedule(countdownTask, 0, 1000);
        applyStatusBarHeight();
    }

    public void initListeners() {
        adImageView.setOnClickListener(this);
        adLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_openscreenad:

                // These ad preferences go to PicassoUtils.splashscreenclicklog for the click
                // report and also supply the openad_linkurl target.
                SPUtils prefs = new SPUtils("ad");

                //下面开始做log上报
                PicassoUtils.splashscreenclicklog(prefs);

                Intent intent = new Intent(activity, PublicpageWebView.class);
                intent.putExtra("classname", "OpenScreenAdActivity");
                intent.putExtra("linkurl", prefs.getString("openad_linkurl"));
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);

                timer.cancel();

                finish();
                break;
            case R.id.ll_openscreenad:
                if ("StartPageActivity".equals(sourceClassName)) {
                    StaticStateUtils.intentToJump(activity, MainWisdomActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                finish();
                timer.cancel();
                break;
            default:
                break;
        }
    }

    @Override
    // 禁止back键;
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key, back included, returns false without calling the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer stops and ticks already queued are dropped, so handleMessage does not run on a
        // destroyed activity.
        timer.cancel();
        uiHandler.removeCallbacksAndMessages(null);
    }

}
