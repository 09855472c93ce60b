/*
 * Robolectric tests drive the VPN settings screens end to end: the per-app, global and smart-proxy
 * tabs and the mode they store, the domain rules kept in the merged route file, route merges and
 * downloads running at the same time, and the proxy log with its xls export and server submission.
 * Each test begins in setUp, which starts the stub server, points the static route paths at fresh
 * files in the external files dir and merges a built-in file with a downloaded one. Every rule
 * assertion therefore starts from google.com then youtube.com. Static fields on LocalVpnService
 * and StaticStateUtils carry settings between the activities and the VPN service, so tearDown
 * clears the running flag before it stops the server.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.AppInfoManager;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LogRepository;
import com.weltario.extremspeedup.entity.ProxyLogInfo;
import com.weltario.extremspeedup.http.model.AppInfoPassVPNResponse;
import com.weltario.extremspeedup.ss.core.LocalVpnService;
import com.weltario.extremspeedup.stub.ss.ShadowVpnServiceBuilder;
import com.weltario.extremspeedup.ui.view.SlipSwitch;
import com.weltario.extremspeedup.update.RouteUpdater;
import com.weltario.extremspeedup.utils.FileUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import jxl.Sheet;
import jxl.Workbook;

import static com.weltario.extremspeedup.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 18: per-app / global / smart mode, the rule list, the proxy log and its submission. */
@RunWith(RobolectricTestRunner.class)
public class VpnSettingsJobsTest {
    /**
     * Server path whose recorded requests the submission tests read back; the blank-input test
     * checks that nothing was recorded here.
     */
    private static final String LOGS = "/api/client/v1/users/proxy_connection_logs";
    /**
     * Path of the merged route file, set in setUp; every rule assertion reads this file back
     * through FileUtils.readFile2List.
     */
    private String target;

    @Before
    public void setUp() throws Exception {
        // The stub server must be up before any test connects the VPN or submits logs; tearDown
        // stops it.
        startServer();
        // Cleared so that a running flag left by an earlier test doesn't carry into this one.
        LocalVpnService.IsRunning = false;
        // Route files of the domestic (default) mode in this test's files dir: built-in + downloaded, merged
        String dir = App.getContext().getExternalFilesDir(null) + File.separator;
        // The app code reads these three static paths itself, so setting them here makes the
        // activities and mergeFiles work on the test files.
        StaticStateUtils.originalFilePath_d2o = dir + "androidd2o.txt";
        StaticStateUtils.usesFilePath_d2o = dir + "d2o.txt";
        StaticStateUtils.targetFilePath_d2o = target = dir + "route_d2o.txt";
        // The built-in list holds one rule and the downloaded list holds another; the merge puts
        // built-in lines first, giving [google.com, youtube.com].
        write(StaticStateUtils.originalFilePath_d2o, "google.com\r\n");
        write(StaticStateUtils.usesFilePath_d2o, "youtube.com\r\n");
        StaticStateUtils.mergeFiles(StaticStateUtils.originalFilePath_d2o, StaticStateUtils.usesFilePath_d2o, target);
    }

    @After
    public void tearDown() throws Exception {
        LocalVpnService.IsRunning = false;
        Thread.sleep(300);
        stopServer();
    }

    @Test
    public void perAppChoiceIsSavedComesBackAndIsUsedOnTheNextConnect() throws Exception {
        // Two installed apps give the list more than one row; only the reader row is switched on,
        // so the saved set must hold exactly one entry.
        install("org.example.alpha", "Alpha");
        install("org.example.reader", "Reader");
        AppInfoPassVPNActivity screen = Robolectric.buildActivity(AppInfoPassVPNActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_appinfopassvpn);
        // The adapter is only set once the installed apps are loaded in the background, so rows
        // are looked up after it appears.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        // The per-app tab shows the app list and stores mode 2 under vpn_button_stauts, which is
        // checked below.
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
        // Gives the posted reconnect toast time to run before the test reads it.
        idle(100);
        assertEquals(string(R.string.prompt_appinfopassvpn_reconnection), ShadowToast.getTextOfLatestToast());
        // The tabs store these mode codes: 1 for smart proxy (also the default read here), 2 for
        // per-app and 3 for global.
        assertEquals(2, new SPUtils("config").getInt("vpn_button_stauts", 1));
        // Save shows a toast and closes the screen; the choice itself was already written to the
        // database by the switch click.
        tap(screen.findViewById(R.id.tv_appinfopassvpn_save));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals("org.example.reader", allowed().get(0).getPackageName());

        // Opened again: the allowed app comes first, under its group title
        screen = Robolectric.buildActivity(AppInfoPassVPNActivity.class).setup().get();
        apps = (RecyclerView) screen.findViewById(R.id.rv_appinfopassvpn);
        rowOf(apps, "org.example.reader");
        assertEquals("org.example.reader", text(apps.findViewHolderForAdapterPosition(0).itemView, R.id.tv_appinfopassvpn_packagename));

        // The next connect lets only that app through the VPN
        ShadowVpnServiceBuilder.allowedApplications.clear();
        startVpn();
        assertEquals("[org.example.reader]", ShadowVpnServiceBuilder.allowedApplications.toString());

        // Global switch, then back to smart proxy: each asks to reconnect and sets the mode the VPN reads
        screen.findViewById(R.id.slipswitch_appinfopassvpn_global).performClick();
        assertEquals(View.GONE, apps.getVisibility());
        assertEquals(3, new SPUtils("config").getInt("vpn_button_stauts", 1));
        tap(screen.findViewById(R.id.btn_appinfopassvpn_intelligentagent));
        idle(100);
        assertEquals(1, new SPUtils("config").getInt("vpn_button_stauts", 1));
        assertEquals(string(R.string.prompt_appinfopassvpn_reconnection), ShadowToast.getTextOfLatestToast());
        // Smart mode shows the rule list in place of the app list.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rv_vpnconfiguration).getVisibility());
    }

    @Test
    public void theTabsWorkBeforeTheAppsHaveLoadedAndAScrolledBackRowShowsItsChoice() throws Exception {
        // Thirty apps, every one chosen earlier, in per-app mode
        List<AppInfoPassVPNResponse.BaseBean> chosen = new ArrayList<>();
        // Thirty rows are more than one screen, so scrolling recycles row views; the final loop
        // checks that recycling.
        for (int i = 0; i < 30; i++) {
            AppInfoPassVPNResponse.FirstBean app = new AppInfoPassVPNResponse.FirstBean();
            app.setName(String.format("App %02d", i));
            app.setPackageName(String.format("org.example.app%02d", i));
            app.setIsAllowed(1);
            chosen.add(app);
            install(app.getPackageName(), app.getName());
        }
        // The choices are saved straight through AppInfoManager, as if they were made in an
        // earlier session; the toggle and mode 2 make the screen open in per-app mode.
        AppInfoManager manager = new AppInfoManager(new DatabaseHelper(App.getContext()));
        manager.saveAll(chosen);
        manager.close();
        new SPUtils("config").put("vpntogglebutton", true);
        new SPUtils("config").put("vpn_button_stauts", 2);

        // The smart-proxy tab, tapped while the installed apps are still loading
        final List<Runnable> loads = new ArrayList<>();
        // The AsyncTask runnables are held instead of run, so the installed-app load is still
        // pending when the smart tab is tapped.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable command) {
                loads.add(command);
            }
        });
        AppInfoPassVPNActivity screen = Robolectric.buildActivity(AppInfoPassVPNActivity.class).setup().get();
        // Restores the default executor so that later AsyncTasks in this test run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        tap(screen.findViewById(R.id.btn_appinfopassvpn_intelligentagent));
        assertEquals(1, new SPUtils("config").getInt("vpn_button_stauts", 1));
        assertEquals(string(R.string.prompt_appinfopassvpn_reconnection), ShadowToast.getTextOfLatestToast());
        // Running the held loads now fills the list after the mode has already changed.
        for (Runnable load : loads) {
            load.run();
        }

        // Back to per-app, the last app turned off at the foot of the list, then up again: each row shows its own choice
        tap(screen.findViewById(R.id.btn_appinfopassvpn_modeconfiguration));
        RecyclerView apps = (RecyclerView) screen.findViewById(R.id.rv_appinfopassvpn);
        rowOf(apps, "org.example.app00");
        // Sixty scrolls of 100 pixels, 6000 in all, move to the foot of the list, where the row
        // for app29 is bound.
        for (int i = 0; i < 60; i++) {
            apps.scrollBy(0, 100);
        }
        rowOf(apps, "org.example.app29").findViewById(R.id.slipswitch_appinfopassvpn).performClick();
        idle(100);
        // switchOn is private on SlipSwitch, so reflection reads the state that each bound row
        // actually shows.
        Field on = SlipSwitch.class.getDeclaredField("switchOn");
        on.setAccessible(true);
        // Scrolling back up rebinds recycled views. Every visible row must show on, except app29,
        // which was just turned off.
        for (int i = 0; i < 60; i++) {
            apps.scrollBy(0, -100);
            for (int j = 0; j < apps.getChildCount(); j++) {
                String app = text(apps.getChildAt(j), R.id.tv_appinfopassvpn_packagename);
                // The package name is the failure message, so a failing run names the row that
                // shows the wrong state.
                assertEquals(app, !app.equals("org.example.app29"), on.getBoolean(apps.getChildAt(j).findViewById(R.id.slipswitch_appinfopassvpn)));
            }
        }
    }

    @Test
    public void rulesAreAddedEditedAndDeletedInTheRouteFile() throws Exception {
        AppInfoPassVPNActivity screen = Robolectric.buildActivity(AppInfoPassVPNActivity.class).setup().get();
        RecyclerView rules = (RecyclerView) screen.findViewById(R.id.rv_vpnconfiguration);
        rowOf(rules, "youtube.com");
        tap(screen.findViewById(R.id.iv_vpnconfiguration_add));
        // Mixed-case input is stored lower-cased and appended after the existing rules.
        saveInDialog("Example.ORG");
        assertEquals(string(R.string.error_vpneditconfiguration_success), ShadowToast.getTextOfLatestToast());
        assertEquals("[google.com, youtube.com, example.org]", FileUtils.readFile2List(target, "utf-8").toString());

        // Tapping a row opens the same dialog filled with its rule; saving replaces that line in
        // place instead of appending a new one.
        tap(rowOf(rules, "example.org").findViewById(R.id.rl_vpnconfigurationdisplay));
        assertEquals("example.org", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_vpneditconfiguration_content)).getText().toString());
        saveInDialog("example.net");
        assertEquals("[google.com, youtube.com, example.net]", FileUtils.readFile2List(target, "utf-8").toString());

        tap(rowOf(rules, "example.net").findViewById(R.id.iv_vpnconfigurationdisplay_delete));
        assertEquals("[google.com, youtube.com]", FileUtils.readFile2List(target, "utf-8").toString());
        // The adapter shrinks along with the file, so the list and the file stay in step.
        assertEquals(2, rules.getAdapter().getItemCount());

        // The stand-alone rule screen adds to the same file
        VPNConfigurationDisplayActivity display = Robolectric.buildActivity(VPNConfigurationDisplayActivity.class).setup().get();
        rowOf((RecyclerView) display.findViewById(R.id.rv_vpnconfiguration), "google.com");
        tap(display.findViewById(R.id.iv_vpnconfiguration_add));
        saveInDialog("91.108.4.6/32");
        assertEquals("[google.com, youtube.com, 91.108.4.6/32]", FileUtils.readFile2List(target, "utf-8").toString());

        // On a Turkish phone a capital I is still stored as i
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            tap(display.findViewById(R.id.iv_vpnconfiguration_add));
            saveInDialog("WIKI.ORG");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("[google.com, youtube.com, 91.108.4.6/32, wiki.org]", FileUtils.readFile2List(target, "utf-8").toString());

        // A quick second tap on a delete button, before the list is laid out again, deletes no other rule
        RecyclerView displayed = (RecyclerView) display.findViewById(R.id.rv_vpnconfiguration);
        // The delete view is captured once. It is clicked directly, then again through tap, so the
        // same stale view is hit twice, and only google.com may go.
        View delete = rowOf(displayed, "google.com").findViewById(R.id.iv_vpnconfigurationdisplay_delete);
        delete.performClick();
        tap(delete);
        assertEquals("[youtube.com, 91.108.4.6/32, wiki.org]", FileUtils.readFile2List(target, "utf-8").toString());

        // A delete that can't be written says so and keeps its row
        new File(target).delete();
        tap(rowOf(displayed, "youtube.com").findViewById(R.id.iv_vpnconfigurationdisplay_delete));
        assertEquals(string(R.string.error_vpneditconfiguration_content), ShadowToast.getTextOfLatestToast());
        assertEquals(3, displayed.getAdapter().getItemCount());
    }

    @Test
    public void mergesRunningAtOnceAsTheRouteDownloadsDoLoseNoLine() throws Exception {
        write(StaticStateUtils.originalFilePath_d2o, "a.com\r\nb.com\r\nc.com\r\nd.com\r\ne.com\r\nf.com\r\ng.com\r\n");
        write(StaticStateUtils.usesFilePath_d2o, "h.com\r\ni.com\r\nj.com\r\nk.com\r\nl.com\r\n");
        // Fifty rounds of four concurrent merges give the writes many chances to overlap. After
        // each round the file must list both sources in order, then the lines from setUp that the
        // new sources lack, each line exactly once.
        for (int round = 0; round < 50; round++) {
            Thread[] merges = new Thread[4];
            for (int i = 0; i < merges.length; i++) {
                merges[i] = new Thread(new Runnable() {
                    public void run() {
                        StaticStateUtils.mergeFiles(StaticStateUtils.originalFilePath_d2o, StaticStateUtils.usesFilePath_d2o, target);
                    }
                });
                merges[i].start();
            }
            for (Thread merge : merges) {
                merge.join();
            }
            assertEquals("[a.com, b.com, c.com, d.com, e.com, f.com, g.com, h.com, i.com, j.com, k.com, l.com, google.com, youtube.com]",
                    FileUtils.readFile2List(target, "utf-8").toString());
        }
    }

    @Test
    public void routeDownloadsAnsweringAtOnceRecordTheRoutesDateEveryRound() throws Exception {
        List<String> urls = new ArrayList<>();
        // Four route files on the stub server are downloaded together in each round.
        for (String name : new String[]{"d2o.txt", "o2d.txt", "glo_d2o.txt", "glo_o2d.txt"}) {
            urls.add(StaticStateUtils.usebath + "/files/routes/" + name);
        }
        // Each round passes its own number to downloadRoutes, and waitUntil must see
        // routesUpdatedAt for that number before the next round starts.
        for (int round = 1; round <= 200; round++) {
            RouteUpdater.getInstance().downloadRoutes(urls, App.getContext(), round);
            assertTrue("round " + round, waitUntil(routesUpdatedAt(round)));
        }
    }

    @Test
    public void aDeletedBuiltInRuleStaysDeletedAndTheVpnNoLongerProxiesIt() throws Exception {
        // A built-in rule for the stub server's address
        write(StaticStateUtils.originalFilePath_d2o, "google.com\r\n127.0.0.1/32\r\n");
        StaticStateUtils.mergeFiles(StaticStateUtils.originalFilePath_d2o, StaticStateUtils.usesFilePath_d2o, target);
        AppInfoPassVPNActivity screen = Robolectric.buildActivity(AppInfoPassVPNActivity.class).setup().get();
        tap(rowOf((RecyclerView) screen.findViewById(R.id.rv_vpnconfiguration), "127.0.0.1/32").findViewById(R.id.iv_vpnconfigurationdisplay_delete));
        // Back on the main screen (and after a route download) the route files are merged again
        StaticStateUtils.mergeFiles(StaticStateUtils.originalFilePath_d2o, StaticStateUtils.usesFilePath_d2o, target);
        assertEquals("[google.com, youtube.com]", FileUtils.readFile2List(target, "utf-8").toString());

        startVpn();
        // The request goes through the VPN's local HTTP proxy port, so the service logs the
        // connection.
        HttpURLConnection c = (HttpURLConnection) new URL(StaticStateUtils.usebath + "/files/page/official").openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", LocalVpnService.ProxyPort)));
        assertEquals(200, c.getResponseCode());
        // A proxy value of 0 in the first log entry means direct: without the rule, the stub
        // server's address is not proxied.
        assertEquals(0, new LogRepository(new DatabaseHelper(App.getContext())).queryLogs(null).get(0).proxy);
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
        // getView builds row 0 straight from the adapter, without laying out the ListView.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("127.0.0.1", text(row, R.id.tv_host));
        assertEquals("direct", text(row, R.id.tv_is_proxy));
        assertTrue(text(row, R.id.tv_time).startsWith(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
        assertEquals("【国内】域名的配置文件", text(log, R.id.tv_domain_prompt));
        assertTrue(text(log, R.id.tv_domain_time_prompt).startsWith("2023-11-1"));

        // Export writes one xls file into the record folder; under a header row, column 1 holds
        // the host and column 3 the direct or proxy mark.
        tap(log.findViewById(R.id.tv_submit));
        File[] files = new File(App.getContext().getExternalFilesDir(null), "record").listFiles();
        assertEquals(1, files.length);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("导出成功"));
        Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
        assertEquals("域名", sheet.getCell(1, 0).getContents());
        assertEquals("127.0.0.1", sheet.getCell(1, 1).getContents());
        assertEquals("direct", sheet.getCell(3, 1).getContents());
    }

    @Test
    public void submittedLogGoesToTheServerIsClearedAndTheLogScreenShows() throws Exception {
        // Signing in gives the session a token, and the Authorization header sent later must match
        // the server's token for the same number.
        signIn("13900000000");
        // One proxied entry (flag 1) with a server time of 1700000000 seconds; the sent data shows
        // it as the host, then proxy, then the formatted date.
        new LogRepository(new DatabaseHelper(App.getContext())).saveLogs(new ProxyLogInfo(0, "www.google.com", "1.2.3.4", 443, 1, 1700000000));
        ProxyLogSubmitActivity submit = Robolectric.buildActivity(ProxyLogSubmitActivity.class).setup().get();
        type(submit, R.id.et_content, "打不开");
        tap(submit.findViewById(R.id.btn_commit));
        untilFinishing(submit);
        Map<String, String> sent = server.records(LOGS).get(0);
        assertTrue(sent.get("data").startsWith("www.google.com,proxy,2023-11-1"));
        assertTrue(sent.get("description").startsWith("【国内】"));
        // The description joins the route-file prefix and the typed text with ---:---.
        assertTrue(sent.get("description").endsWith("---:---打不开"));
        assertEquals(server.token("13900000000"), sent.get("Authorization"));
        assertEquals("提交日志成功！", ShadowToast.getTextOfLatestToast());
        // After a successful send the local log is emptied and the log screen opens next.
        assertTrue(new LogRepository(new DatabaseHelper(App.getContext())).queryLogs(null).isEmpty());
        assertTrue(next(submit) instanceof ProxyLogActivity);
    }

    @Test
    public void blankInputsAndMissingDataAreRefused() throws Exception {
        // Log submission: no text, then no log; nothing is sent
        ProxyLogSubmitActivity submit = Robolectric.buildActivity(ProxyLogSubmitActivity.class).setup().get();
        // The checks run in order: empty text is refused first, then an empty log even when text
        // is present; neither case reaches the server.
        tap(submit.findViewById(R.id.btn_commit));
        assertEquals("提交内容不能为空!", ShadowToast.getTextOfLatestToast());
        type(submit, R.id.et_content, "x");
        tap(submit.findViewById(R.id.btn_commit));
        assertEquals("提交日志内容不能为空!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.records(LOGS).isEmpty());
        // An empty log shows the empty view
        ProxyLogActivity log = Robolectric.buildActivity(ProxyLogActivity.class).setup().get();
        assertEquals(View.VISIBLE, log.findViewById(R.id.ll_empty).getVisibility());
        // A blank rule is refused and the dialog stays
        AppInfoPassVPNActivity screen = Robolectric.buildActivity(AppInfoPassVPNActivity.class).setup().get();
        tap(screen.findViewById(R.id.iv_vpnconfiguration_add));
        // A rule made only of a space counts as blank, so the dialog stays open and the file keeps
        // its two rules.
        saveInDialog(" ");
        assertEquals(string(R.string.et_vpneditconfiguration_content), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("[google.com, youtube.com]", FileUtils.readFile2List(target, "utf-8").toString());
        // No route file yet: the rule screen says so
        new File(target).delete();
        Robolectric.buildActivity(VPNConfigurationDisplayActivity.class).setup();
        idle(100);
        assertEquals(string(R.string.error_vpneditconfiguration_null), ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private static void write(String path, String text) {
        // Overwrites the file (append is false) with the text's bytes in the platform's default
        // charset.
        FileUtils.writeFileFromIS(path, new ByteArrayInputStream(text.getBytes()), false);
    }

    private static List<com.weltario.extremspeedup.http.model.AppInfoPassVPNResponse.BaseBean> allowed() {
        // Reads the saved per-app choices; the finally block closes the manager even if the query
        // throws.
        AppInfoManager manager = new AppInfoManager(new DatabaseHelper(App.getContext()));
        try {
            return manager.queryAll();
        } finally {
            manager.close();
        }
    }

    /** Installs a user app and reloads the app's list of installed apps. */
    private static void install(String packageName, String label) throws Exception {
        // ApplicationInfo flags stay zero, so the package is not marked as a system app.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
        shadowOf(App.getContext().getPackageManager()).installPackage(info);
        // loadAppInfoList is private, so reflection calls it. Its result replaces the static
        // appinfolist that the screens build their rows from, and without this step the new
        // package would not appear.
        Method load = StaticStateUtils.class.getDeclaredMethod("loadAppInfoList", Context.class);
        load.setAccessible(true);
        StaticStateUtils.appinfolist = (List<StaticStateUtils.AppInfo>) load.invoke(null, App.getContext());
    }

    /** Types into the open rule dialog and taps save. */
    private static void saveInDialog(String rule) throws Exception {
        // Uses the most recently shown dialog, so the caller must have opened the rule dialog just
        // before.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_vpneditconfiguration_content)).setText(rule);
        tap(dialog.findViewById(R.id.tv_vpneditconfiguration_save));
    }

    private static void startVpn() throws Exception {
        // peer is cleared first, so the wait below ends only once this start sets it again.
        ShadowVpnServiceBuilder.peer = null;
        // Points the service at the stub node, giving the cipher, password, host and port in one
        // string.
        LocalVpnService.ProxyUrl = "aes-256-cfb:stub-node-pass@127.0.0.1:8388";
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowVpnServiceBuilder.peer != null;
            }
        });
    }
}
