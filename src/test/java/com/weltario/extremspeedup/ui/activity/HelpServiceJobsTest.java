package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.TestSupport;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.SettingsDao;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.stub.StubServer;
import com.weltario.extremspeedup.utils.AppUtils;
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
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 19: help manuals, feedback with replies, about (links, update) and customer service. */
@RunWith(RobolectricTestRunner.class)
public class HelpServiceJobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void helpShowsTheServersManualsExpandableOrTheBuiltInOnes() throws Exception {
        signIn();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = (ListView) help.findViewById(R.id.lv_help_problem);
        View row = rowOf(list, "如何连接？");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, row.findViewById(R.id.ll_help_answer).getVisibility());
        tap(row.findViewById(R.id.ll_help_problem));
        row = rowOf(list, "如何连接？");
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_help_answer).getVisibility());
        assertEquals("登录后点击主页中间的连接按钮即可。", label(row, R.id.tv_help_answer));

        JsonObject seed = seed();
        seed.add("help_manuals", new JsonArray());
        restartServer(seed);
        signIn();
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        list = (ListView) help.findViewById(R.id.lv_help_problem);
        rowOf(list, "如何免费试用？");
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void feedbackIsSentListedRepliedToAndItsRedDotFollowsNewMessages() throws Exception {
        signIn();
        FeedbackSecondActivity2 feedback = openFeedback();
        tap(feedback.findViewById(R.id.ll_myfeedback_recharge));
        ((EditText) feedback.findViewById(R.id.et_feedback_content)).setText("充值后没到账");
        tap(feedback.findViewById(R.id.btn_submit));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return TestSupport.server.feedbacks().size() == 1;
            }
        });
        JsonObject sent = TestSupport.server.feedbacks().get(0);
        assertEquals(1, sent.get("type").getAsInt());
        assertEquals("充值后没到账", sent.get("content").getAsString());
        assertEquals(text(R.string.prompt_myfeedback_feedbacksuccess), ShadowToast.getTextOfLatestToast());
        // The history tab opens with it
        View row = rowOf(records(feedback), "充值后没到账");
        assertEquals(text(R.string.tv_myfeedback_recharge), label(row, R.id.tv_recordfeedback_type));
        assertEquals("(" + text(R.string.tv_recordfeedback_processing) + ")", label(row, R.id.tv_recordfeedback_status));

        // Support answers; the next sign-in brings new_message and the red dots show
        TestSupport.server.supportReply(sent.get("id").getAsInt(), "已补发");
        signIn();
        feedback = openFeedback();
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.iv_feedback_red_dot).getVisibility());
        tap(feedback.findViewById(R.id.btn_feedback_record));
        ListView list = records(feedback);
        tap(rowOf(list, "充值后没到账").findViewById(R.id.ll_recordfeedback_title));
        row = rowOf(list, "已补发");
        assertEquals(text(R.string.tv_recordfeedback_detail_name2), label(row, R.id.tv_recordfeedback_detail_name));
        assertEquals(View.GONE, feedback.findViewById(R.id.iv_feedback_red_dot).getVisibility());

        ((EditText) feedback.findViewById(R.id.et_recordfeedback_input)).setText("收到了，谢谢");
        tap(feedback.findViewById(R.id.bt_recordfeedback_commit));
        row = rowOf(list, "收到了，谢谢");
        assertEquals(text(R.string.tv_recordfeedback_detail_name1), label(row, R.id.tv_recordfeedback_detail_name));
        JsonArray logs = TestSupport.server.feedbacks().get(0).getAsJsonArray("logs");
        assertEquals("我", logs.get(1).getAsJsonObject().get("member").getAsString());
        assertEquals("", ((EditText) feedback.findViewById(R.id.et_recordfeedback_input)).getText().toString());
    }

    @Test
    public void aboutShowsVersionOpensLinksAndDownloadsAnOptionalUpdate() throws Exception {
        JsonObject seed = seed();
        JsonObject settings = seed.getAsJsonObject("settings");
        settings.addProperty("IS_UPDATE", "1");
        settings.addProperty("ANDROID_VERSION", "2.0.0|200");
        settings.addProperty("UPDATE_CONTENT", "<p>新版本</p>");
        settings.addProperty("UPDATE_URL", "{base}/files/page/official");
        restartServer(seed);
        signIn();
        String base = StaticStateUtils.usebath;
        AboutusSecondActivity about = Robolectric.buildActivity(AboutusSecondActivity.class).setup().get();
        assertEquals("V " + AppUtils.getAppVersionName(about), label(about, R.id.aboutus_tv_version).replace("Debug版本2222222", ""));
        assertEquals("123456789", label(about, R.id.tv_aboutus_qq));
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutus_iv_news).getVisibility());

        tap(about.findViewById(R.id.tv_aboutus_officialwebsite));
        assertEquals(base + "/files/page/official", opened(about));
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(base + "/files/page/official", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(about.findViewById(R.id.tv_aboutus_weibo));
        assertEquals(base + "/files/page/weibo", opened(about));
        tap(about.findViewById(R.id.tv_aboutus_potatogroup));
        assertEquals(base + "/files/page/group", opened(about));

        // Optional update: later / update; update downloads with progress and hands the APK to the installer
        tap(about.findViewById(R.id.rl_aboutus_news));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tap(dialog.findViewById(R.id.tv_dailogac_update));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.cancel), label(progress.findViewById(android.R.id.content), R.id.tv_update_cancel));
        final Activity screen = about;
        final Intent[] install = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                install[0] = shadowOf(screen).getNextStartedActivity();
                return install[0] != null;
            }
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.weltario.extremspeedup.fileprovider", install[0].getData().getAuthority());
        assertTrue(install[0].getData().getPath().endsWith("nuts2.0.0.apk"));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowProcess.wasKilled(android.os.Process.myPid());
            }
        });
    }

    @Test
    public void customerServiceOpensTheServersLinkAndTheGroup() throws Exception {
        signIn();
        CustomerServiceActivity service = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        tap(service.findViewById(R.id.tv_customerservice_contactnow));
        assertEquals(StaticStateUtils.usebath + "/files/page/service", opened(service));
        tap(service.findViewById(R.id.tv_customerservice_joinnow));
        assertEquals(StaticStateUtils.usebath + "/files/page/group", opened(service));
    }

    @Test
    public void blankInputsAndBlankSettingsGiveTheirPrompts() throws Exception {
        signIn();
        // Feedback: blank is refused and nothing is sent; typing past 200 keeps 200
        FeedbackSecondActivity2 feedback = openFeedback();
        tap(feedback.findViewById(R.id.btn_submit));
        assertEquals(text(R.string.tv_recordfeedback_nonull), ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.server.feedbacks().isEmpty());
        EditText content = (EditText) feedback.findViewById(R.id.et_feedback_content);
        content.setText(new String(new char[200]).replace('\0', 'a'));
        content.setSelection(200);
        content.getText().append("b");
        assertEquals(200, content.length());
        assertEquals("200/200", label(feedback, R.id.tv_feedback_count));

        // About: no update says latest version; a forced one offers exit; a non-http Weibo link is refused
        new SPUtils("config").put("sina_weibo", "weibo.com/stub");
        AboutusSecondActivity about = Robolectric.buildActivity(AboutusSecondActivity.class).setup().get();
        tap(about.findViewById(R.id.rl_aboutus_news));
        assertEquals(text(R.string.tv_aboutus_latestversion), ShadowToast.getTextOfLatestToast());
        tap(about.findViewById(R.id.tv_aboutus_weibo));
        assertEquals(text(R.string.prompt_url_invalidation), ShadowToast.getTextOfLatestToast());
        SettingsDao dao = new SettingsDao(new DatabaseHelper(App.getInstance()));
        dao.deleteAll();
        dao.insert(new SigninResponseV2.SettingsBean("", "", "2.0.0|200", "2", "<p>必须更新</p>", ""));
        dao.close();
        about = Robolectric.buildActivity(AboutusSecondActivity.class).setup().get();
        tap(about.findViewById(R.id.rl_aboutus_news));
        assertEquals(text(R.string.update_exit), label(ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.content), R.id.tv_dailogac_close));

        // Customer service: a blank group link and a blank server link say "stay tuned"
        new SPUtils("config").put("potato_group", "");
        CustomerServiceActivity service = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        tap(service.findViewById(R.id.tv_customerservice_joinnow));
        assertEquals(text(R.string.tv_aboutus_staytuned), ShadowToast.getTextOfLatestToast());
        JsonObject seed = seed();
        seed.addProperty("potato_url", "");
        restartServer(seed);
        signIn();
        service = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        tap(service.findViewById(R.id.tv_customerservice_contactnow));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(R.string.tv_aboutus_staytuned).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(null, shadowOf(service).getNextStartedActivity());
    }

    // ---- helpers ----

    private static String text(int id) {
        return App.getInstance().getString(id);
    }

    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String label(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JsonObject seed() throws Exception {
        return new JsonParser().parse(new FileReader(StubServer.DEFAULT_DATA)).getAsJsonObject();
    }

    /** Replaces the stub server (same address) by one seeded with the given data. */
    private static void restartServer(JsonObject seed) throws Exception {
        File data = File.createTempFile("stub-data", ".json");
        Files.write(data.toPath(), seed.toString().getBytes("UTF-8"));
        TestSupport.stopServer();
        TestSupport.server = new StubServer(URI.create(StaticStateUtils.usebath).getPort(), data.getPath());
        TestSupport.server.start();
    }

    /** Signs in through the login screen, as a user would. */
    private static void signIn() throws Exception {
        final LoginSecondActivity login = Robolectric.buildActivity(LoginSecondActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_phonenumber)).setText("13900000000");
        ((EditText) login.findViewById(R.id.et_login_newpassword)).setText("123456");
        tap(login.findViewById(R.id.btn_login_commit));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // what the sign-in started is not under test here
        while (shadowOf(login).getNextStartedActivity() != null) {
        }
    }

    /** Help, then its feedback button, as the user gets there. */
    private static FeedbackSecondActivity2 openFeedback() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        boolean dot = new SPUtils("user").getBoolean("new_message", false);
        assertEquals(dot ? View.VISIBLE : View.GONE, help.findViewById(R.id.iv_help_red_dot).getVisibility());
        tap(help.findViewById(R.id.btn_help_feedback));
        FeedbackSecondActivity2 feedback = TestSupport.next(help);
        idle();
        return feedback;
    }

    private static ListView records(Activity feedback) {
        return ((PullToRefreshListView) feedback.findViewById(R.id.lv_recordfeedback)).getRefreshableView();
    }

    /** The URL of the VIEW intent the activity starts (waits for it). */
    private static String opened(final Activity activity) throws Exception {
        final Intent[] intent = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                intent[0] = shadowOf(activity).getNextStartedActivity();
                return intent[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, intent[0].getAction());
        return intent[0].getDataString();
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

    /** Waits until a shown row of the list (at any depth) holds the text, and returns that row. */
    private static View rowOf(final ViewGroup list, final String text) throws Exception {
        final View[] found = new View[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = find(list, text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                View inner = find((ViewGroup) child, text);
                if (inner != null) {
                    return inner;
                }
            }
            ArrayList<View> out = new ArrayList<>();
            child.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
            if (!out.isEmpty() && group instanceof ListView) {
                return child;
            }
        }
        return null;
    }
}
