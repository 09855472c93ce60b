/*
 * Base for the app's activities: onCreate locks portrait, drops the title bar, makes the system
 * bars transparent, then runs the subclass hooks around inflating getLayoutId() and binding views.
 * onResume and onStop share the static StaticStateUtils.isActive flag, so the open-screen ad check
 * runs once per return to the foreground. onDestroy releases the binding and ends the process when
 * the task's top activity is a launcher.
 */
package com.weltario.extremspeedup.base;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.ui.activity.OpenScreenAdActivity;
import com.weltario.extremspeedup.update.RouteUpdater;
import com.weltario.extremspeedup.utils.ConvertUtils;
import com.weltario.extremspeedup.utils.LocalManageUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

public abstract class BaseActivity extends AppCompatActivity {
    private Unbinder unbinder;


    protected abstract int getLayoutId();

    /**
     * Runs after window setup but before setContentView, so window features and flags can still be
     * changed here.
     */
    protected void initBeforeView() {
    }

    /**
     * Runs last, after views are bound; savedInstanceState is null on a fresh start.
     */
    protected void initData(Bundle savedInstanceState) {
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new LocalManageUtil(newBase).setLocal(newBase));//绑定语言
    }

    /**
     * On API 19 and 20 only the translucent flags stay set; on API 21 and later both blocks run,
     * and the second clears those flags and lays content out behind both bars with transparent
     * colors instead.
     */
    public void setTransparentStatusBar(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            // 设置状态栏为透明
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 设置导航栏为透明
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 取消状态栏和导航栏透明
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // 添加Flag把状态栏设为可绘制模式
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置状态栏颜色为透明
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Must precede setContentView, since Android rejects feature requests once content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setTransparentStatusBar();
        initBeforeView();//父类开放方法
        setContentView(getLayoutId());//布局
        // Needs the inflated views, so it follows setContentView; the Unbinder is released in
        // onDestroy.
        unbinder = ButterKnife.bind(this);
        //弹出软键盘时平移布局避免遮挡
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initData(savedInstanceState);//处理数据
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        String className = cn.getShortClassName();
        // A short class name containing "Launcher" means the user has gone back to the home
        // screen, so the update service is stopped and the process exits.
        if (className.contains("Launcher")) {
            RouteUpdater.stopUpdateService(App.getContext());
            finish();
            System.exit(0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //关闭开屏广告判断
        if(!StaticStateUtils.isActive){
            StaticStateUtils.isActive = true;
            long overtime = new SPUtils("ad").getLong("openad_overtime",0);
            long playtimes = new SPUtils("ad").getLong("openad_playtimes",0);
            boolean isEnabled = new SPUtils("ad").getBoolean("openad_enabled",true);
            // A playtimes of 0 means no play time is stored, so no ad is shown; openad_enabled
            // defaults to true.
            if(0 != playtimes && isEnabled){
                //判断是否显示open屏广告
                long millis = System.currentTimeMillis()-playtimes;
                // The stored play time is subtracted from the current time in milliseconds, and
                // the span text from ConvertUtils is parsed as a long and compared with
                // openad_overtime.
                long elapsedSeconds = Long.parseLong(ConvertUtils.Mymillis2FitTimeSpan(millis));
                if(elapsedSeconds>overtime) {
                    Intent openScreenAdIntent = new Intent(this, OpenScreenAdActivity.class);
                    openScreenAdIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(openScreenAdIntent);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the flag only when isForeground reports false, so moving between the app's own
        // activities does not trigger the ad again.
        if(!StaticStateUtils.isForeground(this))
            StaticStateUtils.isActive = false;
    }
}
