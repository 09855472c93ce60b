/*
 * Holds the app's process-wide mutable state in static fields, along with the shared helpers that
 * use it. Several fields are filled from App.getContext() while the class loads, so the
 * application context must exist before this class is first touched. The route helpers write
 * original files from raw resources and then merge them with downloaded and user-edited lines into
 * target files. The server helpers probe usebath and rotate it through built-in and stored
 * addresses. The report helpers send baseParams through an ApiClient call to report, and a
 * main-thread Handler plus one dialog reference drive the timeout-retry flow.
 */
package com.weltario.extremspeedup.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.IpServerManager;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.CountryCode;
import com.weltario.extremspeedup.http.model.DynamicServersResponse;
import com.weltario.extremspeedup.ui.dialog.NetworkTimeoutDialog;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 全局状态、广播动作、路由文件路径与公共上报方法
 */
public class StaticStateUtils {

    /** API 服务器地址(不带结尾斜杠)，指向本机 */
    public static String usebath = "http://127.0.0.1:8080";
    /** 内置服务器地址列表 */
    public static String[] ipArray = {usebath};
    /** 节点字段AES密钥 */
    public static String key = "extremspeedup-node-key";
    /** App版本号 */
    public static String app_version = getAppVersionCode(App.getContext());

    public static boolean isActive = false;
    public static boolean signinflag = false;
    public static boolean popudadflag = true;
    public static boolean updateflag = true;
    public static boolean noticesflag = true;

    public static String classname = "";
    public static String history_node_type_id = "";
    public static String updateApkName = "";
    /**
     * Start of the current connection in milliseconds from System.currentTimeMillis.
     * updateConnectionLog subtracts it from the current time to get the duration.
     */
    public static long connectiontime_start = 0;
    public static int retryCount = 0;
    public static int navigationcarousel_currentitem = 0;

    /** 未指定国家/区域/洲时的id */
    public static int countries_id = -1;
    public static int regions_id = -1;
    public static int continents_id = -1;

    /** 验证码倒计时：displayflag 为false表示倒计时进行中 */
    public static boolean registereddisplayflag = true;
    public static boolean findpassworddisplayflag = true;
    public static boolean changepassworddisplayflag = true;
    public static boolean modifyaccountdisplayflag = true;
    public static int registeredcountdown = 60;
    public static int changepasswordcountdown = 60;
    public static int modifyaccountcountdown = 60;

    /** 网络超时重试广播 */
    public static final String interface_signin = "interface_signin";
    /**
     * Each action string is passed to initNetworkTimeoutControls and broadcast once the timeout
     * dialog closes.
     */
    public static final String interface_connect1 = "interface_connect1";
    public static final String interface_selectline_connect1 = "interface_selectline_connect1";
    public static final String interface_checkin = "interface_checkin";
    public static final String interface_profile = "interface_profile";
    public static final String interface_connecttype = "interface_connecttype";
    public static final String interface_serverlistdata = "interface_serverlistdata";
    public static final String interface_navigationcarousel = "interface_navigationcarousel";
    public static final String interface_websites2 = "interface_websites2";
    public static final String interface_bind_promo_code = "interface_bind_promo_code";
    public static final String interface_sharestemplates = "interface_sharestemplates";
    public static final String interface_plans = "interface_plans";
    public static final String interface_transaction_logs = "interface_transaction_logs";
    public static final String interface_consumption_logs = "interface_consumption_logs";
    public static final String interface_help_manuals = "interface_help_manuals";
    public static final String interface_feedbacks = "interface_feedbacks";
    public static final String interface_replies = "interface_replies";
    public static final String interface_send_verification_code = "interface_send_verification_code";
    public static final String interface_reset_password = "interface_reset_password";
    public static final String interface_update_password = "interface_update_password";
    public static final String interface_update_username = "interface_update_username";

    /**
     * 路由文件(每行一个域名后缀或IP段)：original 为内置(raw)文件，uses 为服务器下载的文件
     * (RouteUpdater 按下载地址最后一段命名，d2o.txt / o2d.txt)，target 为合并结果，供规则页面与VPN读取
     */
    private static final String routesDir = App.getContext().getExternalFilesDir(null) + File.separator;
    public static String originalFilePath_d2o = routesDir + "androidd2o.txt";
    public static String originalFilePath_o2d = routesDir + "androido2d.txt";
    public static String usesFilePath_d2o = routesDir + "d2o.txt";
    public static String usesFilePath_o2d = routesDir + "o2d.txt";
    public static String targetFilePath_d2o = routesDir + "route_d2o.txt";
    public static String targetFilePath_o2d = routesDir + "route_o2d.txt";
    /** 当前使用的路由配置文件(uses路径) */
    public static String configName = "";

    /** 已安装应用列表 */
    public static List<AppInfo> appinfolist = loadAppInfoList(App.getContext());

    /** 用户请求头信息 */
    public static Map<String, String> userhttpheaddatasource = new HashMap<>();

    /**
     * At most one dialog is tracked. It is reset to null on dismissal, so the next timeout builds
     * a new one.
     */
    private static NetworkTimeoutDialog networkTimeoutDialog;
    /**
     * Bound to the main looper, so delayed retries run on the UI thread, where the dialog can be
     * dismissed.
     */
    private static Handler networkTimeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * 已安装应用信息，名称与图标在首次读取时加载
     */
    public static class AppInfo {
        /**
         * The PackageManager is kept so that the label and icon load on first use rather than for
         * every installed package up front.
         */
        private PackageManager packageManager;
        private PackageInfo packageInfo;
        private String name;
        private Drawable icon;

        AppInfo(PackageManager packageManager, PackageInfo packageInfo) {
            this.packageManager = packageManager;
            this.packageInfo = packageInfo;
        }

        public String getName() {
            if (name == null) {
                // Cached after the first call. loadLabel falls back to the package name when the
                // app has no label.
                name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
            }
            return name;
        }

        public String getPackageName() {
            return packageInfo.packageName;
        }

        public String getPackagePath() {
            return packageInfo.applicationInfo.sourceDir;
        }

        public String getVersionName() {
            return packageInfo.versionName;
        }

        public int getVersionCode() {
            return packageInfo.versionCode;
        }

        public boolean isSystem() {
            return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }

        public Drawable getIcon() {
            if (icon == null) {
                icon = packageInfo.applicationInfo.loadIcon(packageManager);
            }
            return icon;
        }
    }

    /**
     * Runs when appinfolist is initialised at class load, so installs or removals after that are
     * not reflected unless the field is reassigned.
     */
    private static List<AppInfo> loadAppInfoList(Context context) {
        List<AppInfo> list = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 requests only basic package data, without activities or permissions.
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            // Entries without applicationInfo are skipped, because getName, getIcon,
            // getPackagePath and isSystem all read it.
            if (packageInfo.applicationInfo != null) {
                list.add(new AppInfo(packageManager, packageInfo));
            }
        }
        return list;
    }

    private static String getAppVersionCode(Context context) {
        try {
            // Returns the version code as text, or "" if the package is not found.
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 渠道名：manifest meta-data CHANNEL
     */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData.get can return an Integer for a numeric value, so String.valueOf is used to
            // turn any value type into text.
            if (metaData != null && metaData.get("CHANNEL") != null) {
                return String.valueOf(metaData.get("CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(e.getMessage());
        }
        return "";
    }

    /**
     * 当前语言，如 "en"、"zh"
     */
    public static String judgmentLanguage() {
        // Returns only the language part of the default locale, without the region.
        return Locale.getDefault().getLanguage();
    }

    /**
     * 线路类型名称转英文
     */
    public static String serverNametoEnglish(String name) {
        if (name == null) {
            return "";
        }
        // Keywords are checked in order and the first match wins. Names containing neither keyword
        // come back unchanged.
        if (name.contains("精英")) {
            return "Elite Service";
        } else if (name.contains("王者")) {
            return "King Service";
        }
        return name;
    }

    /**
     * 套餐名称转英文
     */
    public static String diamondMealtoEnglish(String name) {
        if (name == null) {
            return "";
        }
        // Same rule as serverNametoEnglish, with three keywords checked in the order shown.
        if (name.contains("精英")) {
            return "Elite Plan";
        } else if (name.contains("王者")) {
            return "King Plan";
        } else if (name.contains("钻石")) {
            return "Diamond Plan";
        }
        return name;
    }

    /**
     * 已选区号对应的国家名称与区号，如 "中国(+86)"；未选择时取IP所在国家(current_country)的区号作为已选区号，都没有时返回""
     */
    public static String getCodeFromCountryName(Context context) {
        // The stored selection wins. When none is stored (-1), the first entry whose Chinese name
        // equals current_country supplies the code, which is saved back. For example, a stored 86
        // with an entry of code 86 gives that entry's name plus "(+86)". A code with no entry in
        // country.json gives just "(+86)", and no selection and no match gives "".
        SPUtils config = new SPUtils("config");
        int selectedCode = config.getInt("country_code_selected", -1);
        String currentCountry = config.getString("current_country", "");
        CountryCode countryCode = LocalJsonResolutionUtils.JsonToObject(LocalJsonResolutionUtils.getJson(context, "country.json"), CountryCode.class);
        if (countryCode != null && countryCode.getData() != null) {
            for (CountryCode.DataBean dataBean : countryCode.getData()) {
                // The code is adopted and saved in the same pass, so the matching entry then
                // returns through the check below.
                if (selectedCode == -1 && currentCountry.equals(dataBean.getZh())) {
                    selectedCode = dataBean.getCode();
                    config.put("country_code_selected", selectedCode);
                }
                if (dataBean.getCode() == selectedCode) {
                    return dataBean.getZh() + "(+" + selectedCode + ")";
                }
            }
        }
        return selectedCode == -1 ? "" : "(+" + selectedCode + ")";
    }

    /**
     * 跳转页面
     */
    public static void intentToJump(Context context, Class<?> cls, int flags) {
        Intent intent = new Intent(context, cls);
        intent.setFlags(flags);
        // NEW_TASK is added after setFlags because setFlags replaces every flag. Starting an
        // activity from a non-Activity context requires that flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 应用是否在前台
     */
    public static boolean isForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named exactly like the package, the main process, is checked. If
            // none is found the result is false.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * 合并路由文件：target = original + uses + target 中原有的行(去空行、去重，保持顺序)，
     * 用户在 target 中添加的规则得以保留；用户从 target 中删去的行不再从 original/uses 加回
     */
    public static synchronized void mergeFiles(String originalFilePath, String usesFilePath, String targetFilePath) {
        // Beside the target: the lines the last merge wrote plus those taken out before it
        String knownFilePath = targetFilePath + ".known";
        // Worked case: original holds a,b, uses holds c, and the last merge wrote a,b,c to both
        // target and .known. The user then deletes b from target and adds d. removed = {a,b,c}
        // minus {a,c,d} = {b}. lines = {a,b,c} minus {b} = {a,c}, and adding target gives a,c,d.
        // .known becomes a,c,d,b. On a first run neither file exists, so target becomes original
        // plus uses. synchronized keeps two merges from interleaving reads and writes of the same
        // files.
        Set<String> target = new LinkedHashSet<>();
        addLines(target, targetFilePath);
        Set<String> removed = new LinkedHashSet<>();
        addLines(removed, knownFilePath);
        // A line the user puts back into target drops out of removed here, so it is no longer
        // suppressed.
        removed.removeAll(target);
        Set<String> lines = new LinkedHashSet<>();
        addLines(lines, originalFilePath);
        addLines(lines, usesFilePath);
        // LinkedHashSet keeps first-insertion order, so lines from original and uses come first in
        // file order and additions found only in target follow.
        lines.removeAll(removed);
        lines.addAll(target);
        writeLines(targetFilePath, lines);
        lines.addAll(removed);
        // .known records everything now written plus the removed lines, so a deletion stays
        // remembered across later merges.
        writeLines(knownFilePath, lines);
    }

    private static void writeLines(String filePath, Set<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            // Every line, including the last, ends with CRLF. An empty set writes an empty file.
            builder.append(line).append("\r\n");
        }
        // append false overwrites the file.
        FileUtils.writeFileFromIS(filePath, new ByteArrayInputStream(builder.toString().getBytes(Charset.forName("UTF-8"))), false);
    }

    private static void addLines(Set<String> lines, String filePath) {
        // A missing or unreadable file adds nothing.
        List<String> list = FileUtils.readFile2List(filePath, "utf-8");
        if (list != null) {
            for (String line : list) {
                if (!StringUtils.isBlank(line)) {
                    // Lines are trimmed before insertion, so " a" and "a" count as one entry.
                    lines.add(line.trim());
                }
            }
        }
    }

    /**
     * 由内置路由(raw)生成 original 文件，记录当前配置文件，并合并出当前模式的 target 文件
     */
    public static void createNewRoutesConfig(String originalFilePath, String usesFilePath, int rawId) {
        // The raw resource overwrites the original file on each call, so edits made there do not
        // last.
        InputStream is = App.getContext().getResources().openRawResource(rawId);
        FileUtils.writeFileFromIS(originalFilePath, is, false);
        configName = usesFilePath;
        // Any path other than the d2o original selects the o2d target.
        String targetFilePath = originalFilePath.equals(originalFilePath_d2o) ? targetFilePath_d2o : targetFilePath_o2d;
        mergeFiles(originalFilePath, usesFilePath, targetFilePath);
    }

    /**
     * 网络超时：显示超时对话框，3秒后关闭并广播 action 以重试请求
     */
    public static void initNetworkTimeoutControls(final Activity activity, final String action) {
        // Showing a dialog on a finishing activity would fail, so the call does nothing then.
        if (activity.isFinishing()) {
            return;
        }
        // A dialog that is already showing is reused, so repeated timeouts do not stack dialogs.
        if (networkTimeoutDialog == null || !networkTimeoutDialog.isShowing()) {
            networkTimeoutDialog = new NetworkTimeoutDialog(activity);
            networkTimeoutDialog.show();
        }
        // Every call posts its own retry. Two calls within 3 s send two broadcasts, and the first
        // one to run closes the dialog.
        networkTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissNetworkTimeoutDialog();
                ReceiverManager.getInstance().sendBroadcast(activity, new Intent(action));
            }
        }, 3000);
    }

    /**
     * 取消未执行的超时重试并关闭超时对话框
     */
    public static void unregisterNetworkTimeoutReceiver(Activity activity) {
        // Clears every pending retry on the shared handler, not only those posted for this
        // activity.
        networkTimeoutHandler.removeCallbacksAndMessages(null);
        dismissNetworkTimeoutDialog();
    }

    private static void dismissNetworkTimeoutDialog() {
        if (networkTimeoutDialog != null && networkTimeoutDialog.isShowing()) {
            // The animation is stopped before dismissing. The reference is cleared afterwards even
            // when the dialog was already hidden.
            networkTimeoutDialog.stopAnimation();
            networkTimeoutDialog.dismiss();
        }
        networkTimeoutDialog = null;
    }

    /**
     * 检测当前服务器是否可访问，不可访问时切换服务器
     */
    public static void detectDomainWhetherNormal(final Context context) {
        // Captures the address at call time. The later check compares usebath against it, so a
        // switch made by another thread during the request is not followed by a second switch.
        final String baseUrl = usebath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 5 s limits make an unreachable server fail quickly on this background thread.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(5, TimeUnit.SECONDS)
                        .build();
                try {
                    // Any HTTP response, even an error status, counts as reachable; only a failure
                    // to connect or read throws. Closing the response releases the connection.
                    Response response = client.newCall(new Request.Builder().url(baseUrl + "/").build()).execute();
                    response.close();
                } catch (Exception e) {
                    LogUtils.e("detectDomainWhetherNormal----->" + baseUrl + " " + e.getMessage());
                    if (baseUrl.equals(usebath)) {
                        changeIp(context);
                    }
                }
            }
        }).start();
    }

    /**
     * 切换到下一个服务器(内置地址 + 动态服务器表)，位置记录在 default 配置中
     */
    public static synchronized void changeIp(Context context) {
        // Built-in addresses come first, then stored dynamic servers, with blank and duplicate
        // URLs skipped. Positions therefore stay stable while the database is unchanged.
        List<String> urls = new ArrayList<>(Arrays.asList(ipArray));
        IpServerManager ipServerManager = new IpServerManager(new DatabaseHelper(context));
        List<DynamicServersResponse.ServersBean> servers = ipServerManager.queryServers();
        ipServerManager.close();
        if (servers != null) {
            for (DynamicServersResponse.ServersBean server : servers) {
                if (!StringUtils.isBlank(server.getUrl()) && !urls.contains(server.getUrl())) {
                    urls.add(server.getUrl());
                }
            }
        }
        SPUtils spUtils = new SPUtils("default");
        // Advances and wraps around: with 3 addresses a stored 2 becomes 0. On first use the
        // default 0 moves to 1, or stays 0 when there is a single address.
        int position = (spUtils.getInt("defaultipposition", 0) + 1) % urls.size();
        spUtils.put("defaultippositiontype", "1");
        spUtils.put("defaultipposition", position);
        usebath = urls.get(position);
        LogUtils.i("changeIp----->" + usebath);
    }

    /**
     * 上报公共参数
     */
    public static Map<String, String> baseParams(Context context) {
        SPUtils userPrefs = new SPUtils("user");
        // A new HashMap is built on each call, so callers can add or replace keys without
        // affecting other requests.
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("app_version", app_version);
        params.put("app_version_number", AppUtils.getAppVersionName(context));
        params.put("app_channel", getChannelName(context));
        params.put("device_uuid", DeviceUtils.getUUID());
        // A signed-out state shows as user_id "0" and username "".
        params.put("user_id", userPrefs.getInt("userid", 0) + "");
        params.put("username", userPrefs.getString("username", ""));
        return params;
    }

    /**
     * 后台上报，结果只记日志
     */
    static void report(Observable<ApiResponse> observable, final String name) {
        // The request runs on the IO scheduler and the callbacks on the main thread. Results are
        // only logged and nothing is returned to the caller. The method is package-private so that
        // helpers in this package, such as PicassoUtils, can use it.
        observable.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse>(App.getContext(), false, true) {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        LogUtils.i(name + "----->" + response.isSuccess());
                    }

                    @Override
                    public void onFailure(String message, int errorCode) {
                        LogUtils.e(name + "----->" + message + "|" + errorCode);
                    }
                });
    }

    /**
     * 操作日志上报
     */
    public static void OperationLogRecord(int operationId, Context context) {
        Map<String, String> params = baseParams(context);
        params.put("operation_id", operationId + "");
        // Unix time in whole seconds: milliseconds divided by 1000 and truncated.
        params.put("operation_time", System.currentTimeMillis() / 1000 + "");
        report(ApiClient.newInstance().getApiService().reportOperationLog(params), "OperationLogRecord");
    }

    /**
     * 登录失败上报，type：1 账号或密码错误，2 其他错误
     */
    public static void LoginFailedRecord(String uuid, String type, Context context) {
        Map<String, String> params = baseParams(context);
        // Replaces the device_uuid from baseParams with the caller's value.
        params.put("device_uuid", uuid);
        params.put("failed_type", type);
        report(ApiClient.newInstance().getApiService().reportSigninFailed(params), "LoginFailedRecord");
    }

    /**
     * 连接失败上报，mode：7771 智能模式，7772 定制模式
     */
    public static void connectionFailedRecord(String type, Context context, int mode) {
        SPUtils configPrefs = new SPUtils("config");
        Map<String, String> params = baseParams(context);
        params.put("failed_type", type);
        params.put("user_mode", mode + "");
        // Mode 7772 sends the selected line name. Any other mode, 7771 included, sends proxy_name.
        params.put("server_name", mode == 7772 ? configPrefs.getString("selectline_name", "") : configPrefs.getString("proxy_name", ""));
        report(ApiClient.newInstance().getApiService().reportConnectionFailed(params), "connectionFailedRecord");
    }

    /**
     * 连接日志上报，duration 为开始连接至今的秒数
     */
    public static void updateConnectionLog(int status) {
        Map<String, String> params = baseParams(App.getContext());
        params.put("status", status + "");
        params.put("node_id", new SPUtils("config").getInt("proxy_node_id", 0) + "");
        params.put("proxy_session_token", new SPUtils("user").getString("socks_session_token", ""));
        // Whole seconds since connectiontime_start, so 90500 ms gives "90".
        params.put("duration", (System.currentTimeMillis() - connectiontime_start) / 1000 + "");
        String token = new SPUtils("user").getString("api_token", "");
        // The API token is passed as a separate argument, not in params.
        report(ApiClient.newInstance().getApiService().reportConnectionLog(token, params), "updateConnectionLog");
    }

    /**
     * 下线上报
     */
    public static void offline(int userid) {
        // Sends only the user id, without baseParams.
        report(ApiClient.newInstance().getApiService().logOffline(userid + ""), "offline");
    }

    /**
     * 分享上报
     */
    public static void updateShare(String shareType, Context context) {
        // Built by hand instead of from baseParams, so no device or user fields are sent. The user
        // is identified by the token.
        Map<String, String> params = new HashMap<>();
        params.put("app_channel", getChannelName(context));
        params.put("app_version", app_version);
        params.put("app_version_number", AppUtils.getAppVersionName(context));
        params.put("share_type", shareType);
        String token = new SPUtils("user").getString("api_token", "");
        report(ApiClient.newInstance().getApiService().shareAccountV2(token, params), "updateShare");
    }

    /**
     * 更新用户请求头信息(用户与设备)并保存到 spUtils
     */
    public static void toUpdateUserhttpheadData(SPUtils spUtils, Map<String, String> datasource) {
        SPUtils userPrefs = new SPUtils("user");
        // Writes into the caller's map and replaces these keys, so the same map also ends up
        // holding the new values.
        datasource.put("uid", userPrefs.getInt("userid", 0) + "");
        datasource.put("unm", userPrefs.getString("username", ""));
        datasource.put("uuid", DeviceUtils.getUUID());
        datasource.put("nte", NetworkUtils.getNetworkType());
        datasource.put("cc", getChannelName(App.getContext()));
        datasource.put("cvn", AppUtils.getAppVersionName(App.getContext()));
        datasource.put("cv", app_version);
        datasource.put("dm", DeviceUtils.getModel());
        datasource.put("dos", "android");
        datasource.put("dosv", android.os.Build.VERSION.RELEASE);
        // Every entry is copied, including keys the caller put in beforehand, and each one is
        // saved as a String preference in spUtils.
        for (Map.Entry<String, String> entry : datasource.entrySet()) {
            spUtils.put(entry.getKey(), entry.getValue());
        }
    }
}
