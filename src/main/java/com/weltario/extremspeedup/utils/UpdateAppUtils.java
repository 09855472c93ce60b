/*
 * Downloads an update APK from a given URL with OkHttp, shows its progress in a dialog the user
 * cannot close by back or outside touch, and starts the system installer once the file is
 * complete. The constructor takes the target file path from the first settings entry.
 * showDownloadDialog builds the dialog views, then calls downloadAPK, whose background callback
 * reports progress, success or failure to mHandler as message codes. The handler updates the bar
 * and label, deletes partial files on failure, and calls installAPK, which schedules a delayed
 * kill of the own process. The shared cancelFlag, set from the dialog's button, decides whether a
 * finished transfer is kept.
 */
package com.weltario.extremspeedup.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.SigninResponseV2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 升级包
 */
public class UpdateAppUtils {

    private Activity mActivity;
    private OkHttpClient.Builder httpClientBuilder;
    private Request request;
    private OkHttpClient okHttpClient;
    private Call call;
    private ProgressBar mProgress;
    private AlertDialog alertDialog;
    private TextView tv_update_cancel;
    private TextView schedule;

    /**
     * Percentage from 0 to 100, written by the download thread and read by the handler on
     * DOWNLOADING.
     */
    private int progress;
    private float scrollDistance;
    /**
     * Measured bar width in pixels. It stays 0 until the first layout pass, so the label does not
     * move before then.
     */
    private int width;
    private int tvWidth;
    private float currentPosition;
    private boolean cancelFlag = false;
    private String update_url;
    private List<SigninResponseV2.SettingsBean> mlist;
    /**
     * Static, so it is shared by all instances. It stays empty when the version string has no '|'.
     */
    private static String saveFileName = "";
    private static final int DOWNLOADING = 1;
    private static final int DOWNLOADED = 2;
    private static final int DOWNLOAD_FAILED = 3;
    private static final int killProcess = 4;

    public UpdateAppUtils(Activity activity, List<SigninResponseV2.SettingsBean> mlist, String url) {
        this.mActivity = activity;
        this.mlist = mlist;
        this.update_url = url;
        // Only the first settings entry is read, so an empty list throws here.
        String android_version = mlist.get(0).getANDROID_VERSION();
        if (!StringUtils.isBlank(android_version)) {
            // For a version such as 2.1|x the split gives [2.1, x] and the name becomes
            // nuts2.1.apk.
            String[] split = android_version.split("\\|");
            if (split.length > 1) {
                StaticStateUtils.updateApkName = "nuts" + split[0] + ".apk";
                saveFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + StaticStateUtils.updateApkName;
            }
        }
    }

    /**
     * Runs on the looper of the thread that created this object, so the network callback sends
     * codes here instead of touching views itself.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case DOWNLOADED:
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    installAPK();
                    break;
                case DOWNLOADING:
                    mProgress.setProgress(progress);
                    schedule.setText(progress + "%");
                    // One progress step in pixels: with max 100 and width 600 this is 6, so
                    // progress 40 shifts the label by 240.
                    scrollDistance = (float) ((1.0 / mProgress.getMax()) * width);
                    tvWidth = schedule.getWidth();
                    currentPosition = BigDecimal.valueOf(scrollDistance).multiply(BigDecimal.valueOf(progress)).floatValue();
                    schedule.setTranslationX(currentPosition);
                    break;
                case DOWNLOAD_FAILED:
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    // Removes any half-written file so a later install never picks it up.
                    File file = new File(saveFileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    //用户取消下载时不提示下载失败
                    if (!cancelFlag) {
                        ToastUtils.showLongToast(mActivity.getResources().getString(R.string.download_failure));
                    }
                    break;
                // Sent by installAPK 500 ms after the installer intent.
                case killProcess:
                    int pid = android.os.Process.myPid();
                    android.os.Process.killProcess(pid);
                    break;

            }
        }
    };

    public void downloadAPK() {
        // Records the file as incomplete before starting, so an interrupted download is not later
        // taken as finished.
        new SPUtils("default").put(StaticStateUtils.updateApkName, "0");
        // A new builder is made on each call, and buildHttpClient needs it set first.
        httpClientBuilder = new OkHttpClient.Builder();
        okHttpClient = buildHttpClient();
        request = new Request.Builder().url(update_url).build();
        call = okHttpClient.newCall(request);
        // enqueue runs the callbacks on an OkHttp worker thread, so they only send codes to
        // mHandler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.e(e.getMessage());
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                try {
                    is = response.body().byteStream();
                    if (!response.isSuccessful()) {
                        //服务器返回错误时不保存也不安装
                        throw new IOException("HTTP " + response.code());
                    }
                    // contentLength is -1 when the server sends no length.
                    long total = response.body().contentLength();
                    File file = new File(saveFileName);
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        //长度未知（-1）时不计算进度
                        if (total > 0) {
                            // With total 1000 and sum 250, progress is 25.
                            progress = (int) (sum * 1.0f / total * 100);
                        }
                        mHandler.sendEmptyMessage(DOWNLOADING);
                    }
                    fos.flush();
                    // A cancel that lands after the last chunk still discards the complete file.
                    if (cancelFlag) {
                        //如果点击取消文件下载则删除文件
                        if (file.exists()) {
                            file.delete();
                        }
                    } else {
                        //只有下载完成下次可以直接调用同一份文件
                        new SPUtils("default").put(StaticStateUtils.updateApkName, "1");
                        mHandler.sendEmptyMessage(DOWNLOADED);
                    }
                } catch (Exception e) {
                    LogUtils.e(e.getMessage());
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        });
    }

    /**
     * Called by the handler on DOWNLOADED. It returns without action if the file is missing.
     */
    public void installAPK() {
        File file = new File(saveFileName);
        if (!file.exists()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK;
            intent.addFlags(flags);
            Uri uri = FileProvider.getUriForFile(mActivity, "com.weltario.extremspeedup.fileprovider", file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            mActivity.startActivityForResult(intent, 0);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
            mActivity.startActivity(intent);
        }
        // The process kills itself 500 ms after the installer intent is sent.
        android.os.Message msg = android.os.Message.obtain();
        msg.what = killProcess;
        mHandler.sendMessageDelayed(msg, 500);
        // When IS_UPDATE is 2, the app exits at once instead of waiting for the delayed kill.
        if ("2".equals(mlist.get(0).getIS_UPDATE())) {
            //强制更新时结束应用
            mActivity.finish();
            System.exit(0);
        }

    }

    /**
     * Expects httpClientBuilder to be set, as downloadAPK does first, and also stores the client
     * in the field.
     */
    public OkHttpClient buildHttpClient() {
        // 使用系统默认的证书与主机名校验
        okHttpClient = httpClientBuilder.build();
        return okHttpClient;
    }

    /**
     * Drops pending messages, including a scheduled kill, so the handler stops touching views once
     * the owner is destroyed.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    public void showDownloadDialog() {
        // Without a URL, neither the dialog nor the download starts.
        if (StringUtils.isBlank(update_url)) {
            ToastUtils.showLongToast(mActivity.getResources().getString(R.string.tv_main_nodownloadlink));
            return;
        }
        alertDialog = new AlertDialog.Builder(mActivity).create();
        // Only the label's listener can close the dialog, and that listener is set only when
        // IS_UPDATE is 1 or 2.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // Shown first, so the custom content view set below replaces the default dialog layout
        // rather than being overwritten when the dialog is created.
        alertDialog.show();
        WindowManager.LayoutParams attributes = alertDialog.getWindow().getAttributes();
        attributes.width = (int) mActivity.getResources().getDimension(R.dimen.deimen_300x);
        Window window = alertDialog.getWindow();
        window.setAttributes(attributes);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setContentView(R.layout.softupdate_progress);
        mProgress = (ProgressBar) window.findViewById(R.id.update_progress);
        schedule = (TextView) window.findViewById(R.id.schedule);
        tv_update_cancel = (TextView) window.findViewById(R.id.tv_update_cancel);

        // The bar has no width until it is laid out. The listener removes itself after the first
        // pass and records the width for the label offset.
        mProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mProgress.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                width = mProgress.getWidth();
            }
        });
        // When IS_UPDATE is 1, the label cancels and stays in the app. When it is 2, the label
        // cancels and exits the process. Other values leave the label without a click action.
        if ("1".equals(mlist.get(0).getIS_UPDATE())) {
            tv_update_cancel.setText(mActivity.getResources().getString(R.string.cancel));
            tv_update_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    // Set before cancel, so the failure that the cancel triggers shows no toast
                    // and the file is deleted.
                    cancelFlag = true;
                    call.cancel();
                }
            });
        } else if ("2".equals(mlist.get(0).getIS_UPDATE())) {
            tv_update_cancel.setText(mActivity.getResources().getString(R.string.update_exit));
            tv_update_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    cancelFlag = true;
                    call.cancel();
                    mActivity.finish();
                    System.exit(0);
                }
            });
        }
        // Reset on each call, so an earlier cancel does not discard the new download.
        currentPosition = 0;
        cancelFlag = false;
        mProgress.setProgress(0);
        downloadAPK();
    }
}
