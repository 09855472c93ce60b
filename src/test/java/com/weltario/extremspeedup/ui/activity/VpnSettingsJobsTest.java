package com.weltario.extremspeedup.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.TestSupport;
import com.weltario.extremspeedup.config.AppInfoManager;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LogRepository;
import com.weltario.extremspeedup.entity.ProxyLogInfo;
import com.weltario.extremspeedup.ss.core.LocalVpnService;
import com.weltario.extremspeedup.stub.ss.ShadowVpnServiceBuilder;
import com.weltario.extremspeedup.utils.FileUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jxl.Sheet;
import jxl.Workbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 18: per-app / global / smart mode, the rule list, the proxy log and its submission. */
@RunWith(RobolectricTestRunner.class)
public class VpnSettingsJobsTest {
    private static final String LOGS = "/api/client/v1/users/proxy_connection_logs";
    private String target;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        LocalVpnService.IsRunning = false;
        // Route files of the domestic (default) mode in this test's files dir: built-in + downloaded, merged
        String dir = App.getInstance().getExternalFilesDir(null) + File.separator;
        StaticStateUtils.originalFilePath_d2o = dir + "androidd2o.txt";
        StaticStateUtils.usesFilePath_d2o = dir + "d2o.txt";
        StaticStateUtils.targetFilePath_d2o = target = dir + "route_d2o.txt";
        write(StaticStateUtils.originalFilePath_d2o, "google.com\r\n");
        write(StaticStateUtils.usesFilePath_d2o, "youtube.com\r\n");
        StaticStateUtils.mergeFiles(StaticStateUtils.originalFilePath_d2o, StaticStateUtils.usesFilePath_d2o, target);
    }

    @After
    public void tearDown() throws Exception {
        LocalVpnService.IsRunning = false;
        Thread.sleep(300);
        TestSupport.stopServer();
    }

    @Test
    public void perAppChoiceIsSavedComesBackAndIsUsedOnTheNextConnect() throws Exception {
        install("org.example.alpha", "Alpha");
        install("org.example.reader", "Reader");
        AppInfoPassVPNActivity screen = Robolectric.buildActivity(AppInfoPassVPNActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_appinfopassvpn);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        tap(screen.findViewById(R.id.btn_appinfopassvpn_modeconfiguration));
        RecyclerView apps = list;
        assertEquals(View.VISIBLE, apps.getVisibility());
        rowOf(apps, "org.example.reader").findViewById(R.id.slipswitch_appinfopassvpn).performClick();
        // The row's choice is stored at once (before the next frame shows the reconnect prompt)
        until(new Callable<Boolean>() {
            public Boolean call() {
                return allowed().size() == 1;
            }
        });
        idle();
        assertEquals(text(R.string.prompt_appinfopassvpn_reconnection), ShadowToast.getTextOfLatestToast());
        assertEquals(2, new SPUtils("config").getInt("vpn_button_stauts", 1));
        tap(screen.findViewById(R.id.tv_appinfopassvpn_save));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("org.example.reader", allowed().get(0).getPackageName());

        // Opened again: the allowed app comes first, under its group title
        screen = Robolectric.buildActivity(AppInfoPassVPNActivity.class).setup().get();
        apps = (RecyclerView) screen.findViewById(R.id.rv_appinfopassvpn);
        rowOf(apps, "org.example.reader");
        assertEquals("org.example.reader", label(apps.findViewHolderForAdapterPosition(0).itemView, R.id.tv_appinfopassvpn_packagename));

        // The next connect lets only that app through the VPN
        ShadowVpnServiceBuilder.allowedApplications.clear();
        startVpn();
        assertEquals("[org.example.reader]", ShadowVpnServiceBuilder.allowedApplications.toString());

        // Global switch, then back to smart proxy: each asks to reconnect and sets the mode the VPN reads
        screen.findViewById(R.id.slipswitch_appinfopassvpn_global).performClick();
        assertEquals(View.GONE, apps.getVisibility());
        assertEquals(3, new SPUtils("config").getInt("vpn_button_stauts", 1));
        tap(screen.findViewById(R.id.btn_appinfopassvpn_intelligentagent));
        idle();
        assertEquals(1, new SPUtils("config").getInt("vpn_button_stauts", 1));
        assertEquals(text(R.string.prompt_appinfopassvpn_reconnection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rv_vpnconfiguration).getVisibility());
    }

    @Test
    public void rulesAreAddedEditedAndDeletedInTheRouteFile() throws Exception {
        AppInfoPassVPNActivity screen = Robolectric.buildActivity(AppInfoPassVPNActivity.class).setup().get();
        RecyclerView rules = (RecyclerView) screen.findViewById(R.id.rv_vpnconfiguration);
        rowOf(rules, "youtube.com");
        tap(screen.findViewById(R.id.iv_vpnconfiguration_add));
        saveInDialog("Example.ORG");
        assertEquals(text(R.string.error_vpneditconfiguration_success), ShadowToast.getTextOfLatestToast());
        assertEquals("[google.com, youtube.com, example.org]", FileUtils.readFile2List(target, "utf-8").toString());

        tap(rowOf(rules, "example.org").findViewById(R.id.rl_vpnconfigurationdisplay));
        assertEquals("example.org", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_vpneditconfiguration_content)).getText().toString());
        saveInDialog("example.net");
        assertEquals("[google.com, youtube.com, example.net]", FileUtils.readFile2List(target, "utf-8").toString());

        tap(rowOf(rules, "example.net").findViewById(R.id.iv_vpnconfigurationdisplay_delete));
        assertEquals("[google.com, youtube.com]", FileUtils.readFile2List(target, "utf-8").toString());
        assertEquals(2, rules.getAdapter().getItemCount());

        // The stand-alone rule screen adds to the same file
        VPNConfigurationDisplayActivity display = Robolectric.buildActivity(VPNConfigurationDisplayActivity.class).setup().get();
        rowOf((RecyclerView) display.findViewById(R.id.rv_vpnconfiguration), "google.com");
        tap(display.findViewById(R.id.iv_vpnconfiguration_add));
        saveInDialog("91.108.4.6/32");
        assertEquals("[google.com, youtube.com, 91.108.4.6/32]", FileUtils.readFile2List(target, "utf-8").toString());
    }

    @Test
    public void proxyLogShowsTheVpnsConnectionsTheRouteFileDateAndExportsXls() throws Exception {
        startVpn();
        HttpURLConnection c = (HttpURLConnection) new URL(StaticStateUtils.usebath + "/files/page/official").openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", LocalVpnService.ProxyPort)));
        assertEquals(200, c.getResponseCode());
        // As the route download leaves them: the active file and its server time (seconds)
        StaticStateUtils.configName = StaticStateUtils.usesFilePath_d2o;
        new SPUtils("config").put("routes_updated_at", 1700000000);

        ProxyLogActivity log = Robolectric.buildActivity(ProxyLogActivity.class).setup().get();
        ListView list = (ListView) log.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("127.0.0.1", label(row, R.id.tv_host));
        assertEquals("direct", label(row, R.id.tv_is_proxy));
        assertTrue(label(row, R.id.tv_time).startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
        assertEquals("【国内】域名的配置文件", label(log.getWindow().getDecorView(), R.id.tv_domain_prompt));
        assertTrue(label(log.getWindow().getDecorView(), R.id.tv_domain_time_prompt).startsWith("2023-11-1"));

        tap(log.findViewById(R.id.tv_submit));
        File[] files = new File(App.getInstance().getExternalFilesDir(null), "record").listFiles();
        assertEquals(1, files.length);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导出成功"));
        Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
        assertEquals("域名", sheet.getCell(1, 0).getContents());
        assertEquals("127.0.0.1", sheet.getCell(1, 1).getContents());
        assertEquals("direct", sheet.getCell(3, 1).getContents());
    }

    @Test
    public void submittedLogGoesToTheServerIsClearedAndTheLogScreenShows() throws Exception {
        signIn();
        new LogRepository(new DatabaseHelper(App.getInstance())).saveLogs(new ProxyLogInfo(0, "www.google.com", "1.2.3.4", 443, 1, 1700000000));
        ProxyLogSubmitActivity submit = Robolectric.buildActivity(ProxyLogSubmitActivity.class).setup().get();
        ((EditText) submit.findViewById(R.id.et_content)).setText("打不开");
        tap(submit.findViewById(R.id.btn_commit));
        until(finished(submit));
        Map<String, String> sent = TestSupport.server.records(LOGS).get(0);
        assertTrue(sent.get("data").startsWith("www.google.com,proxy,2023-11-1"));
        assertTrue(sent.get("description").startsWith("【国内】"));
        assertTrue(sent.get("description").endsWith("---:---打不开"));
        assertEquals(TestSupport.server.token("13900000000"), sent.get("Authorization"));
        assertEquals("提交日志成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(new LogRepository(new DatabaseHelper(App.getInstance())).queryAll(null).isEmpty());
        assertTrue(TestSupport.next(submit) instanceof ProxyLogActivity);
    }

    @Test
    public void blankInputsAndMissingDataAreRefused() throws Exception {
        // Log submission: no text, then no log; nothing is sent
        ProxyLogSubmitActivity submit = Robolectric.buildActivity(ProxyLogSubmitActivity.class).setup().get();
        tap(submit.findViewById(R.id.btn_commit));
        assertEquals("提交内容不能为空!", ShadowToast.getTextOfLatestToast());
        ((EditText) submit.findViewById(R.id.et_content)).setText("x");
        tap(submit.findViewById(R.id.btn_commit));
        assertEquals("提交日志内容不能为空!", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.server.records(LOGS).isEmpty());
        // An empty log shows the empty view
        ProxyLogActivity log = Robolectric.buildActivity(ProxyLogActivity.class).setup().get();
        assertEquals(View.VISIBLE, log.findViewById(R.id.ll_empty).getVisibility());
        // A blank rule is refused and the dialog stays
        AppInfoPassVPNActivity screen = Robolectric.buildActivity(AppInfoPassVPNActivity.class).setup().get();
        tap(screen.findViewById(R.id.iv_vpnconfiguration_add));
        saveInDialog(" ");
        assertEquals(text(R.string.et_vpneditconfiguration_content), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("[google.com, youtube.com]", FileUtils.readFile2List(target, "utf-8").toString());
        // No route file yet: the rule screen says so
        new File(target).delete();
        Robolectric.buildActivity(VPNConfigurationDisplayActivity.class).setup();
        idle();
        assertEquals(text(R.string.error_vpneditconfiguration_null), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private static void write(String path, String text) {
        FileUtils.writeFileFromIS(path, new ByteArrayInputStream(text.getBytes()), false);
    }

    private static String text(int id) {
        return App.getInstance().getString(id);
    }

    private static String label(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<com.weltario.extremspeedup.http.model.AppInfoPassVPNResponse.BaseBean> allowed() {
        AppInfoManager manager = new AppInfoManager(new DatabaseHelper(App.getInstance()));
        try {
            return manager.queryAll();
        } finally {
            manager.close();
        }
    }

    /** Installs a user app and reloads the app's list of installed apps. */
    private static void install(String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
        shadowOf(App.getInstance().getPackageManager()).installPackage(info);
        Method load = StaticStateUtils.class.getDeclaredMethod("loadAppInfoList", Context.class);
        load.setAccessible(true);
        StaticStateUtils.appinfolist = (List<StaticStateUtils.AppInfo>) load.invoke(null, App.getInstance());
    }

    /** Types into the open rule dialog and taps save. */
    private static void saveInDialog(String rule) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_vpneditconfiguration_content)).setText(rule);
        tap(dialog.findViewById(R.id.tv_vpneditconfiguration_save));
    }

    /** Signs in through the login screen, as a user would. */
    private static void signIn() throws Exception {
        final LoginSecondActivity login = Robolectric.buildActivity(LoginSecondActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_phonenumber)).setText("13900000000");
        ((EditText) login.findViewById(R.id.et_login_newpassword)).setText("123456");
        tap(login.findViewById(R.id.btn_login_commit));
        until(finished(login));
        // what the sign-in started is not under test here
        while (shadowOf(login).getNextStartedActivity() != null) {
        }
    }

    private static void startVpn() throws Exception {
        ShadowVpnServiceBuilder.peer = null;
        LocalVpnService.ProxyUrl = "aes-256-cfb:stub-node-pass@127.0.0.1:8388";
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowVpnServiceBuilder.peer != null;
            }
        });
    }

    /** Taps a view as a user would, not within a second of the last tap (the app ignores those). */
    private static void tap(View view) throws Exception {
        Field last = PracticalUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        view.performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void until(final Callable<Boolean> condition) throws Exception {
        assertTrue(TestSupport.waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return condition.call();
            }
        }));
    }

    private static Callable<Boolean> finished(final android.app.Activity activity) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        };
    }

    /** Waits until the list shows a row holding the text, and returns that row. */
    private static View rowOf(final RecyclerView list, final String text) throws Exception {
        final View[] found = new View[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    ArrayList<View> out = new ArrayList<>();
                    list.getChildAt(i).findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
                    if (!out.isEmpty()) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }
}
