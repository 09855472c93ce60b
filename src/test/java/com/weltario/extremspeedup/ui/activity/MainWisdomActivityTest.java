/*
 * Robolectric tests that drive the main screen against a local stub API server. They cover
 * sign-in, connecting and disconnecting, line and mode pickers, check-in, dialogs, ads, exit, and
 * the failure paths. setUp starts the server and resets the static flags the app reads, and
 * tearDown stops it. signedIn stores credentials, builds the activity, waits for its automatic
 * sign-in and sets the shared controller field, so every screen helper must run after it. Helpers
 * poll with until, because the app's network work finishes on other threads. They also replay what
 * Android would do around results: the consent reply, a picker's result, and service start.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.ss.core.LocalVpnService;
import com.weltario.extremspeedup.stub.StubServer;
import com.weltario.extremspeedup.stub.ss.ShadowsocksNode;
import com.weltario.extremspeedup.ui.dialog.CheckinDialog;
import com.weltario.extremspeedup.ui.webview.PublicpageWebView;
import com.weltario.extremspeedup.utils.AESCrypt;
import com.weltario.extremspeedup.utils.DateUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.TimeUtils;
import com.weltario.extremspeedup.widgets.sign_calender.SignCalendarManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static com.weltario.extremspeedup.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs against the stub API server, then the rules and error paths they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainWisdomActivityTest {
    /**
     * Two accounts in the stub's seed data: RICH has enough coins for an expired line to be
     * renewed, while POOR's connect opens the shop and leaves its server balance at 0.
     */
    private static final String RICH = "13900000000", POOR = "13800000000";

    /**
     * Holds per-test files (edited seed data, the popup image); the rule deletes them after each
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Replaced by serveWith, so tests read it through this field rather than caching it.
     */
    private StubServer server;
    /**
     * Set by signedIn (or directly in failedSigninNoLongerBlocksALaterConnect); status,
     * startedForResult, nextStarted and returnFrom all read it.
     */
    private ActivityController<MainWisdomActivity> controller;
    /**
     * Set by grantVpnAndRun so a later disconnect can be checked with isStoppedBySelf.
     */
    private LocalVpnService vpnService;

    @Before
    public void setUp() throws Exception {
        // The stub server must be up before any activity is built, because the activity signs in
        // as soon as it starts.
        server = startServer();
        // Static fields keep their values between tests; resetting them here makes each test start
        // from a disconnected, signed-out, foreground state with no pending ad, update or notice.
        LocalVpnService.IsRunning = false;
        MainWisdomActivity.isLoggingIn = false;
        StaticStateUtils.classname = "";
        StaticStateUtils.isActive = true;
        StaticStateUtils.popudadflag = false;
        StaticStateUtils.updateflag = false;
        StaticStateUtils.noticesflag = false;
    }

    @After
    public void tearDown() {
        // Cleared again so a test that fails mid-connect leaves no running flag behind, and the
        // server is stopped so the next setUp can start one.
        LocalVpnService.IsRunning = false;
        stopServer();
    }

    // ---------------------------------------------------------------- helpers

    /** Main screen with a saved account, as a sign-in stores it; waits for the automatic sign-in. */
    private MainWisdomActivity signedIn(String phone) throws Exception {
        // The password is stored encrypted under StaticStateUtils.key, the form the automatic
        // sign-in decrypts; automaticSigninFillsTheSideMenu checks it comes back as "123456".
        new SPUtils("user").put("username", phone);
        new SPUtils("user").put("password", AESCrypt.encrypt(StaticStateUtils.key, "123456"));
        // setup() runs the activity through create, start and resume, which is what starts the
        // automatic sign-in.
        controller = Robolectric.buildActivity(MainWisdomActivity.class).setup();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are needed: a finished attempt alone could be a failed one, and
                // a token alone could be there before the flag is cleared.
                return !MainWisdomActivity.isLoggingIn && new SPUtils("user").getString("api_token", "").length() > 0;
            }
        });
        return controller.get();
    }

    private String status() {
        return text(controller.get(), R.id.tv_connect_status);
    }

    /** The next activity the main screen started for a result with this request code. */
    private ShadowActivity.IntentForResult startedForResult(final int requestCode) throws Exception {
        // A one-element array lets the anonymous Callable write the result back, since captured
        // locals must be final.
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                ShadowActivity.IntentForResult next;
                // Drains the queue of results-requested starts; intents with other request codes
                // are consumed and dropped, so a caller waiting for 1000 discards any 1985 start
                // queued before it.
                while (found[0] == null && (next = shadowOf(controller.get()).getNextStartedActivityForResult()) != null) {
                    found[0] = next.requestCode == requestCode ? next : null;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The system's VPN consent comes back granted, the service the app starts runs, the screen shows connected. */
    private void grantVpnAndRun() throws Exception {
        final MainWisdomActivity main = controller.get();
        // Request 1985 is the one this helper answers as the VPN consent, with RESULT_OK and no
        // data.
        shadowOf(main).receiveResult(startedForResult(1985).intent, Activity.RESULT_OK, null);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedService() != null;
            }
        });
        // Builds the service from the exact intent the screen started, then runs onCreate and
        // onStartCommand (flags 0, startId 1), as the system would.
        vpnService = Robolectric.buildService(LocalVpnService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1).get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Connected means the status text shows tv_main_connect_status3; tests that
                // disconnect wait for tv_main_connect_status1.
                return status().equals(string(R.string.tv_main_connect_status3));
            }
        });
    }

    /** Builds the activity the main screen started for request 1000. */
    private <T extends Activity> T picker(Class<T> cls) throws Exception {
        // Request 1000 is used for both pickers (SmartLineActivity and SelectLineActivity), so the
        // component check tells which one was opened.
        Intent intent = startedForResult(1000).intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Built from the started intent so the picker sees the same extras the main screen sent.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The picker has finished with its result: the main screen gets it and comes back to the front. */
    private void returnFrom(Activity picker) throws Exception {
        // The picker must have called finish first; its result code and data are only final then.
        untilFinishing(picker);
        // Pausing and stopping first puts the main screen in the state it is in while the picker
        // covers it, so the result arrives before restart and resume, as on a device.
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.restart().resume();
    }

    private String nextStarted() {
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // Consumes one started activity; returns null when the screen started none.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The last shown dialog that holds this view. */
    private static Dialog dialogWith(final int viewId) throws Exception {
        final Dialog[] found = new Dialog[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    // Every shown dialog is checked and the last one that is showing and holds the
                    // view wins, so a newer dialog takes precedence; found[0] keeps its value
                    // across polls once set.
                    found[0] = dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : found[0];
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Taps through the mode guide (opened once the main screen's flip animation ended) to its end. */
    private static void throughGuide(Activity guide) {
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager_guidepages);
        // At most 10 rounds; each clicks every page the pager currently holds and then lets the
        // main looper run, so a guide that never finishes fails the assert instead of looping
        // forever.
        for (int turn = 0; turn < 10 && !guide.isFinishing(); turn++) {
            for (int i = 0; i < pager.getChildCount() && !guide.isFinishing(); i++) {
                pager.getChildAt(i).performClick();
            }
            idle(0);
        }
        assertTrue(guide.isFinishing());
    }

    /** A fresh stub server on the same port, its seed data with each `from` replaced by the `to` after it. */
    private void serveWith(String... fromTo) throws Exception {
        // Reads the stub's default seed file as UTF-8 text.
        String data = new String(Files.readAllBytes(new File(StubServer.DEFAULT_DATA).toPath()), StandardCharsets.UTF_8);
        // Arguments come in pairs; each pair replaces every occurrence over the whole text in
        // order, so later pairs see earlier replacements, and an odd count fails at fromTo[i + 1].
        for (int i = 0; i < fromTo.length; i += 2) {
            data = data.replace(fromTo[i], fromTo[i + 1]);
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        // The old server is stopped before the new one starts on its port.
        stopServer();
        server = startServer(file.getPath());
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void automaticSigninFillsTheSideMenu() throws Exception {
        MainWisdomActivity main = signedIn(RICH);
        // The side menu shows the saved username and the decrypted password in clear.
        assertEquals(RICH, text(main, R.id.tv_user_username));
        assertEquals("123456", text(main, R.id.tv_user_password));
        // Opening the menu reloads the profile.
        server.setCoins(RICH, 250);
        server.setExpiry(RICH, 2, 1900000000L);
        tap(main, R.id.iv_user);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(controller.get(), R.id.tv_user_coins).equals("250");
            }
        });
        assertEquals("普通线路", text(main, R.id.tv_user_commonexpired));
        // The common line (level 1) keeps the seed expiry and the advanced line (level 2) shows
        // the value set above, both formatted from Unix seconds.
        assertEquals(TimeUtils.unixTimeStampFormat(server.expiry(RICH, 1), "yyyy-MM-dd HH:mm:ss"), text(main, R.id.tv_user_commonexpired1));
        assertEquals("高级线路", text(main, R.id.tv_user_advancedexpired));
        assertEquals(TimeUtils.unixTimeStampFormat(1900000000L, "yyyy-MM-dd HH:mm:ss"), text(main, R.id.tv_user_advancedexpired1));
    }

    @Test
    public void connectsInSmartModeAndDisconnects() throws Exception {
        // Port 0 lets the node take any free port; getPort then gives the one actually bound.
        ShadowsocksNode node = new ShadowsocksNode(0, "aes-256-cfb", "stub-node-pass").start();
        try {
            // Points the stub's node list at the local node, so the app's proxy really connects to
            // it.
            server.setNode("127.0.0.1", node.getPort());
            MainWisdomActivity main = signedIn(RICH);
            // With show_navigation set, a successful connect opens OverseasSecondActivity; the
            // assert after grantVpnAndRun checks for it.
            new SPUtils("config").put("show_navigation", true);
            tap(main, R.id.iv_connect);
            // Connected more than a second after the tap, as on a phone: the navigation page opens.
            resetClickGuards();
            grantVpnAndRun();
            assertTrue(LocalVpnService.IsRunning);
            assertEquals("aes-256-cfb:stub-node-pass@127.0.0.1:" + node.getPort(), LocalVpnService.ProxyUrl);
            assertEquals(OverseasSecondActivity.class.getName(), nextStarted());

            // A second tap on the same button disconnects.
            tap(main, R.id.iv_connect);
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return status().equals(string(R.string.tv_main_connect_status1));
                }
            });
            assertFalse(LocalVpnService.IsRunning);
            // The session ends on its own thread, and the screen then takes the stop in (500 ms)
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(vpnService).isStoppedBySelf();
                }
            });
            // Gives the screen time to process the stop, which the comment above says takes 500
            // ms.
            idle(1000);

            // Every round of route downloads records the routes' date, not only the first.
            until(routesUpdatedAt(1700000000));
            // Clearing the stored date and connecting again shows that the second round of
            // downloads writes it too.
            new SPUtils("config").put("routes_updated_at", 0);
            tap(main, R.id.iv_connect);
            until(routesUpdatedAt(1700000000));
        } finally {
            // Stops the node even when an assertion fails, so its port and threads do not outlive
            // the test.
            node.stop();
        }
    }

    private static Callable<Boolean> groupLevel(final int level) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Defaults to 1 when unset, so waiting for level 1 would pass before any write;
                // only other levels prove the sign-in stored one.
                return new SPUtils("user").getInt("group_level", 1) == level;
            }
        };
    }

    @Test
    public void theGroupLevelIsKnownAfterSigninSoTheAdvancedLineConnects() throws Exception {
        MainWisdomActivity main = signedIn(RICH);
        // Waiting for level 2 first matters: connecting before the level is stored would be
        // checked against the default.
        until(groupLevel(2));
        new SPUtils("config").put("proxy_level", 2);
        new SPUtils("config").put("proxy_node_type_id", 2);
        tap(main, R.id.iv_connect);
        // Reaching the consent request is the proof; a failed level check would stop before it.
        startedForResult(1985);
    }

    @Test
    public void choosesTheAdvancedLineTypeAndConnectsWithIt() throws Exception {
        MainWisdomActivity main = signedIn(RICH);
        tap(main, R.id.ll_main_server_advanced);
        final SmartLineActivity smart = picker(SmartLineActivity.class);
        final RecyclerView cards = (RecyclerView) smart.findViewById(R.id.galleryrv_smartline);
        final View[] advanced = new View[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < cards.getChildCount(); i++) {
                    // Cards are matched by their displayed name and the last match is kept; the
                    // loop keeps polling until the recycler has laid out that card.
                    if ("高级线路".equals(text(cards.getChildAt(i), R.id.tv_smartline_name))) {
                        advanced[0] = cards.getChildAt(i);
                    }
                }
                return advanced[0] != null;
            }
        });
        tap(advanced[0].findViewById(R.id.tv_smartline_use));
        returnFrom(smart);
        grantVpnAndRun();
        // Both the node type and the level used by the pre-connect check must follow the chosen
        // card; the server box's background shows the advanced drawable.
        assertEquals(2, new SPUtils("config").getInt("proxy_node_type_id", 0));
        // The level check before a connect and the expiry update follow the chosen type.
        assertEquals(2, new SPUtils("config").getInt("proxy_level", 0));
        assertEquals(R.drawable.main_server_bg2, shadowOf(main.findViewById(R.id.ll_main_server_advanced).getBackground()).getCreatedFromResId());
    }

    @Test
    public void switchesModesShowingEachModesGuideOnItsFirstUse() throws Exception {
        MainWisdomActivity main = signedIn(RICH);
        tap(main, R.id.iv_main_switch);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().findViewById(R.id.ll_main_server2).getVisibility() == View.VISIBLE;
            }
        });
        // The mode label changes and the smart-mode server box is hidden while the tailor-made one
        // shows.
        assertEquals(string(R.string.tv_main_mode2), text(main, R.id.tv_main_mode));
        assertEquals(View.GONE, main.findViewById(R.id.ll_main_server).getVisibility());
        throughGuide(next(main));
        // The flag defaults to true, so only an explicit false written after the guide passes.
        assertFalse(new SPUtils("user").getBoolean("tailormade_is_first", true));

        // Back to smart mode, never used before: its guide opens.
        tap(main, R.id.iv_main_switch);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().findViewById(R.id.ll_main_server).getVisibility() == View.VISIBLE;
            }
        });
        throughGuide(next(main));
        assertFalse(new SPUtils("user").getBoolean("smart_is_first", true));
    }

    @Test
    public void connectsInTailorMadeModeToTheChosenCountry() throws Exception {
        // A user_mode set before the activity is built; the other tailor-made tests set the same
        // value.
        new SPUtils("user").put("user_mode", 7772);
        MainWisdomActivity main = signedIn(RICH);
        tap(main, R.id.ll_main_server2);
        SelectLineActivity select = picker(SelectLineActivity.class);
        final RecyclerView countries = (RecyclerView) select.findViewById(R.id.rylv);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return countries.getChildCount() > 0;
            }
        });
        tap(countries.getChildAt(0));
        returnFrom(select);
        grantVpnAndRun();
        // The first country card in the seed data has id 11 and shows "Japan"; the choice is
        // stored and shown on the main screen.
        assertEquals(11, new SPUtils("config").getInt("selectline_country_id", 0));
        assertEquals("Japan", text(main, R.id.tv_main_countryserver_name));
    }

    @Test
    public void tailorMadeConnectRenewsTheChosenLinesTypeOnly() throws Exception {
        new SPUtils("user").put("user_mode", 7772);
        MainWisdomActivity main = signedIn(RICH);
        // Expires the level-2 line on the server after sign-in, so only the chosen type needs
        // renewing at connect time.
        server.setExpiry(RICH, 2, 0);
        new SPUtils("config").put("selectline_node_type_id", 2);
        new SPUtils("config").put("selectline_country_id", 21);
        tap(main, R.id.iv_connect);
        startedForResult(1985);
        // Reads the local line-type table; queryByLevel takes the level as a string.
        UserNodeTypeDao dao = new UserNodeTypeDao(new DatabaseHelper(App.getContext()));
        assertEquals(server.expiry(RICH, 1), dao.queryByLevel("1").getExpired_at());
        // Level 1 still equals the server's untouched value and level 2 equals its renewed value,
        // so the connect renewed only the chosen type and copied the result locally.
        assertEquals(server.expiry(RICH, 2), dao.queryByLevel("2").getExpired_at());
    }

    @Test
    public void anExpiredLineTypeIsRenewedWithCoins() throws Exception {
        // Set before sign-in so the app starts with an expired level-1 line.
        server.setExpiry(RICH, 1, 0);
        MainWisdomActivity main = signedIn(RICH);
        tap(main, R.id.iv_connect);
        startedForResult(1985);
        assertEquals(190, server.coins(RICH));
        // The coin balance after renewal agrees between the server and the locally stored
        // current_coins.
        assertEquals(190, new SPUtils("user").getInt("current_coins", 0));
        // The server stores expiry in Unix seconds, hence the division of the current time by
        // 1000.
        assertTrue(server.expiry(RICH, 1) > System.currentTimeMillis() / 1000);
    }

    @Test
    public void outOfCoinsOpensTheShop() throws Exception {
        MainWisdomActivity main = signedIn(POOR);
        tap(main, R.id.iv_connect);
        Intent shop = untilStarted(main);
        assertEquals(BuyDiamondActivity2.class.getName(), shop.getComponent().getClassName());
        // getIntExtra defaults to 0 here, so 1 proves the extra was set to select the shop's tab.
        assertEquals(1, shop.getIntExtra("tab_id", 0));
        assertEquals(string(R.string.tv_main_connect_status1), status());
        // The failed renewal leaves the screen disconnected and spends nothing.
        assertEquals(0, server.coins(POOR));
    }

    @Test
    public void dailyCheckinMarksTodayAndMovesTheExpiry() throws Exception {
        MainWisdomActivity main = signedIn(RICH);
        long before = server.expiry(RICH, 1);
        tap(main, R.id.rl_user_signin);
        Dialog dialog = dialogWith(R.id.main_dp);
        assertTrue(dialog instanceof CheckinDialog);
        assertEquals(string(R.string.tv_checkin_signsuccess), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        Calendar today = Calendar.getInstance();
        assertTrue(SignCalendarManager.getInstance().isSigned(
                today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH)));
        // One check-in adds 86400 seconds, one day, to the level-1 expiry, and the side menu shows
        // the new date.
        assertEquals(before + 86400, server.expiry(RICH, 1));
        assertEquals(TimeUtils.unixTimeStampFormat(before + 86400, "yyyy-MM-dd HH:mm:ss"), text(main, R.id.tv_user_commonexpired1));
        assertEquals(string(R.string.checkin_today_yes), text(main, R.id.tv_user_signin));
        dialog.dismiss();

        tap(main, R.id.rl_user_signin);
        dialog = dialogWith(R.id.main_dp);
        // A second check-in the same day shows the already-checked title and leaves the expiry as
        // it was, so a day is credited only once.
        assertEquals(string(R.string.tv_checkin_checked), ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(before + 86400, server.expiry(RICH, 1));
    }

    @Test
    public void sideMenuAndMainScreenLinksOpenTheirScreens() throws Exception {
        MainWisdomActivity main = signedIn(RICH);
        tap(main, R.id.ll_user_password);
        // The password row toggles between the masked form and clear text on each tap.
        assertEquals("* * * * * *", text(main, R.id.tv_user_password));
        tap(main, R.id.ll_user_password);
        assertEquals("123456", text(main, R.id.tv_user_password));

        // The two arrays are parallel: the view at each index must open the screen at the same
        // index, so both must keep the same length and order.
        int[] ids = {R.id.rl_user_account, R.id.rl_user_password, R.id.rl_user_helpcenter, R.id.rl_user_sharepromotion,
                R.id.rl_user_aboutus, R.id.rl_main_row2, R.id.tv_proxy_log, R.id.iv_main_customerservice, R.id.iv_main_shop,
                R.id.iv_main_overseas, R.id.rl_user_change};
        Class<?>[] screens = {ModifyAccountSecondActivity.class, ChangePasswordSecondActivity.class, HelpActivity.class,
                SharePromotionNewActivity.class, AboutusSecondActivity.class, AppInfoPassVPNActivity.class, ProxyLogActivity.class,
                CustomerServiceActivity.class, BuyDiamondActivity2.class, OverseasActivity.class, LoginSecondActivity.class};
        for (int i = 0; i < ids.length; i++) {
            tap(main, ids[i]);
            assertEquals(screens[i].getName(), nextStarted());
        }
        // Set by the last tap, on the account-change row.
        assertEquals("UserActivity", StaticStateUtils.classname);
        // Back from the per-app screen in per-app mode: the label names that mode.
        new SPUtils("config").put("vpn_button_stauts", 2);
        controller.pause().resume();
        assertEquals(string(R.string.tv_main_vpn_type2), text(main, R.id.tv_main_vpntype));
    }

    @Test
    public void continueUsingDialogOffersBothAnswers() throws Exception {
        new SPUtils("config").put("use_interrupted", true);
        signedIn(RICH);
        // android.R.id.button1 is the positive button of an AlertDialog, which is how the confirm
        // dialog is found.
        AlertDialog dialog = (AlertDialog) dialogWith(android.R.id.button1);
        assertEquals(string(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming continues straight into a connect, reaching the consent request.
        startedForResult(1985);

        // Set again before the next resume, which is what makes the dialog appear a second time.
        new SPUtils("config").put("use_interrupted", true);
        controller.pause().resume();
        dialog = (AlertDialog) dialogWith(android.R.id.button1);
        tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        // Cancelling leaves the screen disconnected and closes the dialog.
        assertEquals(string(R.string.tv_main_connect_status1), status());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void popupAdOptionalUpdateAndAnnouncementFollowSignin() throws Exception {
        // Edits the seed so the server reports IS_UPDATE "1", which the test treats as an optional
        // update.
        serveWith("\"IS_UPDATE\": \"0\"", "\"IS_UPDATE\": \"1\"");
        // An empty file is enough as the image path, since popup_imagesuccess already marks the
        // image as downloaded.
        File image = tmp.newFile("popup.png");
        SPUtils ad = new SPUtils("ad");
        ad.put("popup_enabled", true);
        ad.put("popup_imagesuccess", true);
        ad.put("popup_imageurl", image.getPath());
        ad.put("popup_linkurl", server.baseUrl() + "/files/page/ad");
        // All three flags allow the popup ad, the update check and the announcement in this run;
        // setUp leaves them off for other tests.
        StaticStateUtils.popudadflag = true;
        StaticStateUtils.updateflag = true;
        StaticStateUtils.noticesflag = true;
        MainWisdomActivity main = signedIn(RICH);

        tap(dialogWith(R.id.iv_popupad).findViewById(R.id.iv_popupad));
        // The showing counts toward the server's daily cap.
        assertEquals(DateUtil.getCurrentDate(), ad.getString("popup_playtimes"));
        assertEquals(1, ad.getInt("popup_playnumbers"));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(PublicpageWebView.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/files/page/ad", web.getStringExtra("linkurl"));

        Dialog update = dialogWith(R.id.tv_dailogac_update);
        assertEquals(View.VISIBLE, update.findViewById(R.id.tv_dailogac_update).getVisibility());
        tap(update.findViewById(R.id.tv_dailogac_close));
        // Closing the update dialog brings a different dialog with its own close button, the
        // announcement; closing that opens the mode guide, so the order is ad, update,
        // announcement, guide.
        Dialog notice = dialogWith(R.id.tv_dailogac_close);
        assertTrue(notice != update);
        tap(notice.findViewById(R.id.tv_dailogac_close));
        assertFalse(notice.isShowing());
        assertEquals(GuidePagesUseModeActivity.class.getName(), nextStarted());
    }

    @Test
    public void forcedUpdateOffersTheDownload() throws Exception {
        // The download fails (nothing listens there): a finished forced update would end the process.
        serveWith("\"IS_UPDATE\": \"0\"", "\"IS_UPDATE\": \"2\"", "\"UPDATE_URL\": \"\"", "\"UPDATE_URL\": \"http://127.0.0.1:1/app.apk\"");
        StaticStateUtils.popudadflag = true;
        StaticStateUtils.updateflag = true;
        signedIn(RICH);
        Dialog update = dialogWith(R.id.tv_dailogac_update);
        // A forced update labels the close button with tv_dailogac_close2 instead of the
        // optional-update text.
        assertEquals(string(R.string.tv_dailogac_close2), ((TextView) update.findViewById(R.id.tv_dailogac_close)).getText().toString());
        update.findViewById(R.id.tv_dailogac_update).performClick();
        assertEquals(string(R.string.update_exit), ((TextView) dialogWith(R.id.tv_update_cancel).findViewById(R.id.tv_update_cancel)).getText().toString());
        // The failed download is reported by a toast, which untilToast waits for.
        untilToast(string(R.string.download_failure));
    }

    @Test
    public void splashAdShowsOnReturnToTheForeground() throws Exception {
        MainWisdomActivity main = signedIn(RICH);
        SPUtils ad = new SPUtils("ad");
        // The minimum interval between splash ads, compared with the last showing stored just
        // below as a millisecond time one minute ago.
        ad.put("openad_overtime", 30L);
        long played = System.currentTimeMillis() - 60000;
        ad.put("openad_playtimes", played);
        ActivityManager am = (ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // A fake process entry for the app; the same object is handed to the shadow, so changing
        // its importance later changes what the app sees.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(App.getContext().getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Arrays.asList(process));
        // Stopping while the process reports IMPORTANCE_CACHED makes the app treat itself as in
        // the background.
        controller.pause().stop();
        assertFalse(StaticStateUtils.isActive);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // Returning with IMPORTANCE_FOREGROUND and the interval passed makes the main screen open
        // OpenScreenAdActivity.
        controller.restart().resume();
        assertTrue(next(main) instanceof OpenScreenAdActivity);
        // The showing is recorded, so the interval counts from now.
        assertTrue(ad.getLong("openad_playtimes", 0) > played);
    }

    @Test
    public void doubleBackExits() throws Exception {
        MainWisdomActivity main = signedIn(RICH);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        tap(main, R.id.iv_user);
        assertTrue(main.findViewById(R.id.tv_user_username).isShown());
        // With the side menu open, the first back closes the menu instead of counting toward exit.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.findViewById(R.id.tv_user_username).isShown());
        // The next back only shows the press-again toast.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(string(R.string.toast_double_exit), ShadowToast.getTextOfLatestToast());
        // A security manager that refuses exitVM turns the app's System.exit into a
        // SecurityException, so the test JVM survives and the exit can be asserted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                if (permission.getName().startsWith("exitVM")) {
                    throw new SecurityException("exit");
                }
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("no exit");
        } catch (SecurityException expected) {
            // System.exit(0)
        } finally {
            // Removed in finally so later tests run without the manager even if the assert fails.
            System.setSecurityManager(null);
        }
        assertTrue(main.isFinishing());
        // Exiting reports the user offline to the server, on another thread, hence the wait.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !server.records("/api/client/v1/users/offline").isEmpty();
            }
        });
    }

    @Test
    public void channelPromoCodeIsBoundAfterSignin() throws Exception {
        signedIn(POOR);
        String code = new SPUtils("user").getString("promo_code", "");
        App app = App.getContext();
        // Puts POOR's promo code into the CHANNEL meta-data of the app's own package info, the
        // value getChannelName reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("CHANNEL", code);
        assertEquals(code, StaticStateUtils.getChannelName(app));
        // Signing in as RICH under that channel binds the code; the stub then credits both
        // accounts, RICH to 210 and POOR to 10.
        signedIn(RICH);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return server.coins(RICH) == 210;
            }
        });
        assertEquals(10, server.coins(POOR));
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void failedSigninNoLongerBlocksALaterConnect() throws Exception {
        new SPUtils("user").put("username", RICH);
        new SPUtils("user").put("password", AESCrypt.encrypt(StaticStateUtils.key, "wrong"));
        controller = Robolectric.buildActivity(MainWisdomActivity.class).setup();
        // A wrong password makes the main screen finish and open the login screen.
        untilFinishing(controller.get());
        LoginSecondActivity login = next(controller.get());
        type(login, R.id.et_login_phonenumber, RICH);
        type(login, R.id.et_login_newpassword, "123456");
        tap(login, R.id.btn_login_commit);
        untilFinishing(login);
        // The next main screen is built from the intent the login screen started.
        controller = Robolectric.buildActivity(MainWisdomActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // The login screen's sign-in makes the group level known too.
        until(groupLevel(2));
        tap(controller.get(), R.id.iv_connect);
        startedForResult(1985);
    }

    @Test
    public void timedOutRequestsAreRetriedForTheirOwnActions() throws Exception {
        new SPUtils("user").put("user_mode", 7772);
        MainWisdomActivity main = signedIn(RICH);
        long before = server.expiry(RICH, 1);
        // The API host is unreachable; after a failure the app switches to the next server it knows.
        final String live = server.baseUrl();
        // Binds a free port and closes it at once, giving a local address where nothing listens.
        ServerSocket closed = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        // For each action the API base is pointed at the dead host, then the test waits until the
        // app's failure handling has switched back to the live server.
        for (int id : new int[]{R.id.rl_user_signin, R.id.iv_connect}) {
            StaticStateUtils.usebath = dead;
            tap(main, id);
            until(new Callable<Boolean>() {
                public Boolean call() {
                    return StaticStateUtils.usebath.equals(live);
                }
            });
        }
        // After the timeout dialog both requests run again.
        startedForResult(1985);
        assertEquals(before + 86400, server.expiry(RICH, 1));
    }

    @Test
    public void refusedConnectsAreReportedAndResetTheScreen() throws Exception {
        MainWisdomActivity main = signedIn(RICH);
        // A line type the server doesn't have: recorded as failed (type 3), screen reset.
        new SPUtils("config").put("proxy_node_type_id", 99);
        tap(main, R.id.iv_connect);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !server.records("/api/client/v1/failed_logs/connection_failed").isEmpty();
            }
        });
        // The stub records each posted failure log; the first one carries failed_type "3".
        assertEquals("3", server.records("/api/client/v1/failed_logs/connection_failed").get(0).get("failed_type"));
        assertEquals(string(R.string.tv_main_connect_status1), status());

        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network makes the connect stop at a toast; the original network is restored
        // afterwards so the next step can reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(main, R.id.iv_connect);
        assertEquals(string(R.string.toast_no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // A stale token: the app asks to sign in again.
        new SPUtils("user").put("api_token", "stale");
        tap(main, R.id.iv_connect);
        AlertDialog dialog = (AlertDialog) dialogWith(android.R.id.button1);
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(LoginSecondActivity.class.getName(), nextStarted());
    }
}
