/*
 * Covers the whole screen with a waiting view that cannot be cancelled: a frame animation, a
 * progress ring cycling from 0 to 100, and a message tagged with the server address set in use.
 * onCreate builds the layout, works out the tag from preferences and the server table, then calls
 * startAnimation. startAnimation starts the drawable and a background loop. stopAnimation stops
 * the drawable and clears the running flag that the loop checks. The flag and the progress counter
 * are shared between the UI thread and that loop.
 */
package com.weltario.extremspeedup.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.IpServerManager;
import com.weltario.extremspeedup.http.model.DynamicServersResponse;
import com.weltario.extremspeedup.ui.view.TasksCompletedView;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;

import java.util.List;

public class NetworkTimeoutDialog extends Dialog {

    private ImageView animImage;
    private AnimationDrawable animation;
    private TasksCompletedView ringView;
    private Context context;
    private Thread thread;
    /**
     * The ring advances one step every 20 ms up to maxProgress, so a full cycle takes about two
     * seconds before wrapping to 0.
     */
    private int maxProgress = 100;
    private int progress = 0;    //当前进度
    /**
     * Volatile so the loop thread sees stopAnimation clear it.
     */
    private volatile boolean running = false;

    /**
     * Static, so it refers to the message view of the most recently created dialog.
     */
    public static TextView loadingMsgView;

    public NetworkTimeoutDialog(Context context) {
        super(context, R.style.dialog_style);
        this.context = context;
    }

    /**
     * Must run after onCreate, since animImage is only found there.
     */
    public void startAnimation() {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animImage.setImageDrawable(context.getResources().getDrawable(R.drawable.networktimeout_limaoanimation_two, context.getTheme()));
        } else {
            animImage.setImageDrawable(context.getResources().getDrawable(R.drawable.networktimeout_limaoanimation_two));
        }

        animation = (AnimationDrawable) animImage.getDrawable();
        animation.start();

        // The running flag keeps a second loop from starting while one is active; progress
        // restarts from zero. A thread starts only once, so one that has ended is replaced; one
        // still in its last sleep sees the flag set again and goes on.
        if (!running) {
            progress = 0;
            running = true;
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(new ProgressRunnable());
                thread.start();
            }
        }
    }

    /**
     * The loop ends at its next check rather than being interrupted, so the thread may finish one
     * more sleep first.
     */
    public void stopAnimation() {
        if (!StringUtils.isBlank(animation) && animation.isRunning()) {
            animation.stop();
        }
        running = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        setContentView(R.layout.dialog_networktimeout2);

        // context must be an Activity for this cast; the window is then sized to the full display
        // in pixels.
        WindowManager windowManager = ((Activity) context).getWindowManager();
        Display display = windowManager.getDefaultDisplay();  //为获取屏幕宽、高
        WindowManager.LayoutParams params = getWindow().getAttributes();  //获取对话框当前的参数值
        Point size = new Point();
        display.getSize(size);
        params.width = size.x;    //宽度设置为屏幕
        params.height = size.y; //高度设置为屏幕
        getWindow().setAttributes(params);     //设置生效
        setCanceledOnTouchOutside(false);
        setCancelable(false); // 点击返回键不消失

        loadingMsgView = (TextView) findViewById(R.id.tv_loadingmsg);
        animImage = (ImageView) findViewById(R.id.iv_animation2);
        ringView = (TasksCompletedView) findViewById(R.id.view_ringanimation);

        //设置当前是第几套IP
        SPUtils spUtils = new SPUtils("default");
        // The position type chooses the tag: "1" and "2" use defaultipposition, "3" uses
        // rescuefileipposition, and any other value leaves the message without a tag.
        String positionType = spUtils.getString("defaultippositiontype", "1");
        int defaultPosition = spUtils.getInt("defaultipposition", 0);
        int rescueFilePosition = spUtils.getInt("rescuefileipposition", 0);

        DatabaseHelper databaseHelper = new DatabaseHelper(App.getContext());
        IpServerManager ipServerManager = new IpServerManager(databaseHelper);
        List<DynamicServersResponse.ServersBean> ipList = ipServerManager.queryServers();
        ipServerManager.close();

        String msg = App.getContext().getString(R.string.tv_networktimeoutdialog_loadingmsg);
        if (positionType.equals("1")) {
            // For type 1, the stored position is shifted down by the number of database entries
            // beyond the ipArray length, then made one-based. With 10 stored servers, 4 array
            // entries and position 7, this gives 7 - 6 = 1, shown as (#12): the set digit followed
            // by the index.
            defaultPosition = defaultPosition - (ipList.size() - StaticStateUtils.ipArray.length);
            msg += "(#1" + (defaultPosition + 1) + ")";
        } else if (positionType.equals("2")) {
            msg += "(#2" + (defaultPosition + 1) + ")";
        } else if (positionType.equals("3")) {
            // The rescue position is shown as stored, without adding one.
            msg += "(#3" + rescueFilePosition + ")";
        }

        loadingMsgView.setText(msg);

        // Started last, once the image and ring views exist.
        startAnimation();
    }


    /**
     * Runs on its own thread while running is true. At 100 it resets to 0 instead of stepping, so
     * each cycle spends one extra tick at the top. Exceptions, including an interrupted sleep, are
     * printed and the loop continues.
     */
    class ProgressRunnable implements Runnable {

        @Override
        public void run() {
            while (running) {
                try {
                    if (progress < maxProgress) {
                        progress += 1;
                        ringView.setProgress(progress);
                    } else {
                        progress = 0;
                    }
                    Thread.sleep(20);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
