/*
 * Robolectric tests that drive the help, feedback, about and customer-service screens against a
 * local test server and check what the user would see. Each test signs in through the shared test
 * helpers, builds an activity, taps its views, then asserts on view state, toasts, dialogs,
 * started intents and what the server recorded. Setup starts the server and clears FileProvider's
 * static cache before every test, and teardown stops the server after it. Some tests replace the
 * server's seed and sign in again, so the app reads the changed data. The private helpers at the
 * end open screens the way a user reaches them and read the link a tap opens.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.SettingsDao;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.ui.fragment.MyFeedbackFragment2;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.weltario.extremspeedup.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 19: help manuals, feedback with replies, about (links, update) and customer service. */
@RunWith(RobolectricTestRunner.class)
public class HelpServiceJobsTest {

    /**
     * Runs before each test: the server has to be up before any sign-in, and the FileProvider
     * cache is emptied so that content URIs built later use the current test's folders.
     */
    @Before
    public void setUp() throws Exception {
        startServer();
        // FileProvider keeps the folders it found first, and each test has folders of its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is made accessible and read with a null
        // instance; the cast to Map only allows clear() and touches no entry types.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Runs even after a failing test, so the next test's startServer does not meet a server that
     * is still running.
     */
    @After
    public void tearDown() {
        stopServer();
    }

    /**
     * With the server's manuals the list has three rows, and each answer stays hidden until its
     * question header is tapped. After a reseed with an empty manual array, the list has five
     * rows, and one of them holds a question the server list did not hold.
     */
    @Test
    public void helpShowsTheServersManualsExpandableOrTheBuiltInOnes() throws Exception {
        signIn("13900000000");
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = (ListView) help.findViewById(R.id.lv_help_problem);
        View row = rowOf(list, "如何连接？");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, row.findViewById(R.id.ll_help_answer).getVisibility());
        tap(row.findViewById(R.id.ll_help_problem));
        // The row is looked up again after the tap, because the list may rebind or replace its row
        // views when an item expands.
        row = rowOf(list, "如何连接？");
        assertEquals(View.VISIBLE, row.findViewById(R.id.ll_help_answer).getVisibility());
        assertEquals("登录后点击主页中间的连接按钮即可。", text(row, R.id.tv_help_answer));

        JsonObject seed = seed();
        seed.add("help_manuals", new JsonArray());
        // The restart with the new seed must come before the sign-in, because here the sign-in is
        // what brings the changed data into the app.
        restartServer(seed);
        signIn("13900000000");
        help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        list = (ListView) help.findViewById(R.id.lv_help_problem);
        rowOf(list, "如何免费试用？");
        assertEquals(5, list.getAdapter().getCount());
    }

    /**
     * Covers a category choice and send, the history row, a support reply that raises the red
     * dots, opening the reply, which clears them, the input filters, and a reply the user sends
     * back.
     */
    @Test
    public void feedbackIsSentListedRepliedToAndItsRedDotFollowsNewMessages() throws Exception {
        signIn("13900000000");
        FeedbackSecondActivity2 feedback = openFeedback();
        tap(feedback.findViewById(R.id.ll_myfeedback_recharge));
        type(feedback, R.id.et_feedback_content, "充值后没到账");
        tap(feedback.findViewById(R.id.btn_submit));
        // Sending is asynchronous, so the test polls until the server has recorded exactly one
        // feedback before it reads it.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return server.feedbacks().size() == 1;
            }
        });
        JsonObject sent = server.feedbacks().get(0);
        // Tapping the recharge category makes the server record type 1.
        assertEquals(1, sent.get("type").getAsInt());
        assertEquals("充值后没到账", sent.get("content").getAsString());
        untilToast(string(R.string.prompt_myfeedback_feedbacksuccess));
        // The history tab opens with it
        View row = rowOf(records(feedback), "充值后没到账");
        assertEquals(string(R.string.tv_myfeedback_recharge), text(row, R.id.tv_recordfeedback_type));
        assertEquals("(" + string(R.string.tv_recordfeedback_processing) + ")", text(row, R.id.tv_recordfeedback_status));

        // Support answers; the next sign-in brings new_message and the red dots show
        server.supportReply(sent.get("id").getAsInt(), "已补发");
        signIn("13900000000");
        feedback = openFeedback();
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.iv_feedback_red_dot).getVisibility());
        tap(feedback.findViewById(R.id.btn_feedback_record));
        ListView list = records(feedback);
        tap(rowOf(list, "充值后没到账").findViewById(R.id.ll_recordfeedback_title));
        row = rowOf(list, "已补发");
        assertEquals(string(R.string.tv_recordfeedback_detail_name2), text(row, R.id.tv_recordfeedback_detail_name));
        // Expanding the feedback that holds the new reply hides the feedback screen's red dot.
        assertEquals(View.GONE, feedback.findViewById(R.id.iv_feedback_red_dot).getVisibility());

        // An emoji typed mid-text is taken out, the rest stays
        type(feedback, R.id.et_recordfeedback_input, "收到了谢谢");
        ((EditText) feedback.findViewById(R.id.et_recordfeedback_input)).getText().insert(3, "\uD83D\uDE00");
        assertEquals("收到了谢谢", text(feedback, R.id.et_recordfeedback_input));
        // A paste past 100 keeps what fits, the cursor after it
        EditText reply = (EditText) feedback.findViewById(R.id.et_recordfeedback_input);
        reply.setText("ab");
        reply.setSelection(1);
        // Worked case with the limit of 100: "ab" already uses 2 characters, so only 98 of the 105
        // pasted characters fit between 'a' and 'b'. The text length becomes 100 and the cursor
        // sits at 1 + 98 = 99.
        reply.getText().insert(1, new String(new char[105]).replace('\0', 'c'));
        assertEquals("a" + new String(new char[98]).replace('\0', 'c') + "b", reply.getText().toString());
        assertEquals(99, reply.getSelectionEnd());
        type(feedback, R.id.et_recordfeedback_input, "收到了，谢谢");
        tap(feedback.findViewById(R.id.bt_recordfeedback_commit));
        row = rowOf(list, "收到了，谢谢");
        assertEquals(string(R.string.tv_recordfeedback_detail_name1), text(row, R.id.tv_recordfeedback_detail_name));
        // The server keeps the sent reply in the feedback's logs, and the entry at index 1 has
        // member "我".
        JsonArray logs = server.feedbacks().get(0).getAsJsonArray("logs");
        assertEquals("我", logs.get(1).getAsJsonObject().get("member").getAsString());
        // A successful commit clears the reply box.
        assertEquals("", text(feedback, R.id.et_recordfeedback_input));
    }

    /**
     * Posts eleven feedbacks straight over HTTP with the user's token, which skips the UI. It then
     * adds eleven replies to the eleventh feedback, "问题11". Loading more replies and loading more
     * feedback must each add to the open lists and must not reset them.
     */
    @Test
    public void furtherPagesOfFeedbackAndRepliesAddToWhatIsShown() throws Exception {
        signIn("13900000000");
        for (int i = 1; i <= 11; i++) {
            // feedback_type=0 is sent as the category, and the Chinese content is URL-encoded as
            // UTF-8 so it can go in the query string.
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/client/v1/feedbacks?feedback_type=0&content="
                    + URLEncoder.encode("问题" + i, "UTF-8")).openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Authorization", server.token("13900000000"));
            assertEquals(200, c.getResponseCode());
            c.disconnect();
        }
        for (int i = 1; i <= 11; i++) {
            server.supportReply(server.feedbacks().get(10).get("id").getAsInt(), "回复" + i);
        }
        FeedbackSecondActivity2 feedback = openFeedback();
        tap(feedback.findViewById(R.id.btn_feedback_record));
        final ListView list = records(feedback);
        tap(rowOf(list, "问题11").findViewById(R.id.ll_recordfeedback_title));
        // Replies sit in a ListView nested inside the outer row, so a reply row's parent is that
        // inner list. The loop walks up until the parent is the outer list, which gives the whole
        // expanded row that holds the get-more button.
        final ListView replies = (ListView) rowOf(list, "回复1").getParent();
        View expanded = replies;
        while (expanded.getParent() != list) {
            expanded = (View) expanded.getParent();
        }
        tap(expanded.findViewById(R.id.feedbackrecord_description_getmore));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return replies.getAdapter().getCount() == 11;
            }
        });

        // The next page of feedback fails: what is shown stays
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the page request fails. idle(500) lets the failure finish, and
        // the asserts check that the list stays visible and the empty view stays hidden. The saved
        // network is put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        scroll.onScroll(list, 0, 10, 10);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle(500);
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.ll_recordfeedback).getVisibility());
        assertEquals(View.GONE, feedback.findViewById(R.id.ll_empty).getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);

        // Stopping at the bottom twice before the answer asks for that page once; the open replies stay
        scroll.onScroll(list, 0, 10, 10);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // A second IDLE arrives while the first request is still pending, and only one page may be
        // added.
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() >= 11;
            }
        });
        // The test waits a further second so that a duplicate response would have time to arrive.
        // An exact count of 11 means the eleventh feedback was added once.
        final long end = System.currentTimeMillis() + 1000;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        assertEquals(11, list.getAdapter().getCount());
        // Loading the page left the open reply list of "问题11" at its eleven replies.
        assertEquals(11, ((ListView) rowOf(list, "回复11").getParent()).getAdapter().getCount());
    }

    /**
     * Recreates the feedback screen while the faked task list shows it on top, and counts the
     * MyFeedbackFragment2 instances afterwards.
     */
    @Test
    public void aRecreatedFeedbackScreenShowsItsFormOnce() throws Exception {
        signIn("13900000000");
        ActivityController<FeedbackSecondActivity2> controller = Robolectric.buildActivity(FeedbackSecondActivity2.class).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(controller.get(), FeedbackSecondActivity2.class);
        // The shadow ActivityManager then reports this activity as the top of the running task to
        // any code that asks for the task list.
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        controller.recreate();
        // A fragment restored by the framework together with a newly added one would make the
        // count 2.
        int forms = 0;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            forms += fragment instanceof MyFeedbackFragment2 ? 1 : 0;
        }
        assertEquals(1, forms);
    }

    @Test
    public void aboutShowsVersionOpensLinksAndDownloadsAnOptionalUpdate() throws Exception {
        // The seed's update link uses a {base} placeholder, and the expected links below are built
        // from StaticStateUtils.usebath, which is read after the sign-in.
        signInOfferingUpdate("{base}/files/page/official");
        String base = StaticStateUtils.usebath;
        AboutusSecondActivity about = Robolectric.buildActivity(AboutusSecondActivity.class).setup().get();
        // The build label suffix is stripped so that the version text alone is compared.
        assertEquals("V 1.0.0", text(about, R.id.aboutus_tv_version).replace("Debug版本2222222", ""));
        assertEquals("123456789", text(about, R.id.tv_aboutus_qq));
        // The new-version marker shows because the sign-in offered an optional update.
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutus_iv_news).getVisibility());

        tap(about.findViewById(R.id.tv_aboutus_officialwebsite));
        assertEquals(base + "/files/page/official", opened(about));
        // Tapping the official website both opens the link and copies it to the clipboard.
        ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(base + "/files/page/official", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(about.findViewById(R.id.tv_aboutus_weibo));
        assertEquals(base + "/files/page/weibo", opened(about));
        assertEquals(string(R.string.cde_potato_group), text(about, R.id.tv_aboutus_potatogroup));
        tap(about.findViewById(R.id.tv_aboutus_potatogroup));
        assertEquals(base + "/files/page/group", opened(about));

        // Optional update: later / update; update downloads with progress and hands the APK to the installer
        tap(about.findViewById(R.id.rl_aboutus_news));
        // getLatestAlertDialog returns the most recently shown dialog: first the update offer,
        // then, after the update tap, the progress dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tap(dialog.findViewById(R.id.tv_dailogac_update));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.cancel), text(progress.findViewById(android.R.id.content), R.id.tv_update_cancel));
        // untilStarted waits for the started intent. It carries the APK MIME type and a content
        // URI under the app's fileprovider authority, and the file name is built from version
        // 2.0.0.
        Intent install = untilStarted(about);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.weltario.extremspeedup.fileprovider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("nuts2.0.0.apk"));
        // After the installer intent starts, the test waits for the app to kill its own process,
        // which the shadow records.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowProcess.wasKilled(android.os.Process.myPid());
            }
        });
    }

    /**
     * Covers three cases: cancelling a download of unknown length, downloading again, and a link
     * whose response is an error page.
     */
    @Test
    public void anUpdateOfUnknownLengthCancelsQuietlyAndDownloadsAgainAndAMissingOneFails() throws Exception {
        signInOfferingUpdate("{base}/files/apk/nuts.apk");
        // The package file is deleted first, so that a length above zero proves this download has
        // started writing.
        final File apk = new File(Environment.getExternalStorageDirectory(), "nuts2.0.0.apk");
        apk.delete();
        AboutusSecondActivity about = Robolectric.buildActivity(AboutusSecondActivity.class).setup().get();
        tap(about.findViewById(R.id.rl_aboutus_news));
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dailogac_update));
        final View progress = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.content);
        // The server gives no length: half the package has come and the progress reads 0%, not a negative number
        until(new Callable<Boolean>() {
            public Boolean call() {
                return apk.length() > 0;
            }
        });
        // The idle lets progress updates posted to the main thread reach the view before the text
        // is read.
        idle(100);
        assertEquals("0%", text(progress, R.id.schedule));
        // Cancel: the partial file goes, and no failure is shown
        int toasts = ShadowToast.shownToastCount();
        tap(progress.findViewById(R.id.tv_update_cancel));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !apk.exists();
            }
        });
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Asked again, it downloads and hands the package to the installer
        tap(about.findViewById(R.id.rl_aboutus_news));
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dailogac_update));
        assertEquals("application/vnd.android.package-archive", untilStarted(about).getType());

        // A link the server doesn't have: its error page is neither kept nor installed
        new SPUtils("config").put("update_url", StaticStateUtils.usebath + "/files/page/nuts.apk");
        about = Robolectric.buildActivity(AboutusSecondActivity.class).setup().get();
        tap(about.findViewById(R.id.rl_aboutus_news));
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dailogac_update));
        untilToast(string(R.string.download_failure));
        assertEquals(null, shadowOf(about).getNextStartedActivity());
        // After the failure, the "default" preferences hold "0" under the package file name.
        assertEquals("0", new SPUtils("default").getString("nuts2.0.0.apk"));
    }

    /**
     * Both buttons open VIEW intents: contact goes to the link the server supplied, and join goes
     * to the group page.
     */
    @Test
    public void customerServiceOpensTheServersLinkAndTheGroup() throws Exception {
        signIn("13900000000");
        CustomerServiceActivity service = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        tap(service.findViewById(R.id.tv_customerservice_contactnow));
        assertEquals(StaticStateUtils.usebath + "/files/page/service", opened(service));
        tap(service.findViewById(R.id.tv_customerservice_joinnow));
        assertEquals(StaticStateUtils.usebath + "/files/page/group", opened(service));
    }

    @Test
    public void aServiceOrGroupLinkThatNoInstalledAppOpensSaysSo() throws Exception {
        signIn("13900000000");
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // matches a started intent, which brings up the no-app prompt.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        CustomerServiceActivity service = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        tap(service.findViewById(R.id.tv_customerservice_contactnow));
        // untilToast is used for the first tap, whose link comes from the server. After each reset
        // the latest-toast check can only see the toast from the next tap.
        untilToast(string(R.string.prompt_sharepromotion_noinstallapp));
        ShadowToast.reset();
        tap(service.findViewById(R.id.tv_customerservice_joinnow));
        assertEquals(string(R.string.prompt_sharepromotion_noinstallapp), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        AboutusSecondActivity about = Robolectric.buildActivity(AboutusSecondActivity.class).setup().get();
        tap(about.findViewById(R.id.tv_aboutus_potatogroup));
        assertEquals(string(R.string.prompt_sharepromotion_noinstallapp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankInputsAndBlankSettingsGiveTheirPrompts() throws Exception {
        signIn("13900000000");
        // Feedback: blank is refused and nothing is sent; typing past 200 keeps 200
        FeedbackSecondActivity2 feedback = openFeedback();
        tap(feedback.findViewById(R.id.btn_submit));
        assertEquals(string(R.string.tv_recordfeedback_nonull), ShadowToast.getTextOfLatestToast());
        assertTrue(server.feedbacks().isEmpty());
        EditText content = (EditText) feedback.findViewById(R.id.et_feedback_content);
        // Appending after 200 characters is refused: the length stays 200 and the counter reads
        // 200/200.
        content.setText(new String(new char[200]).replace('\0', 'a'));
        content.setSelection(200);
        content.getText().append("b");
        assertEquals(200, content.length());
        assertEquals("200/200", text(feedback, R.id.tv_feedback_count));
        // A paste past 200 keeps what fits, the cursor after it
        content.setText("ab");
        content.setSelection(1);
        // Worked case with the limit of 200: 2 characters exist, so 198 of the 205 pasted
        // characters fit, and the cursor lands at 1 + 198 = 199.
        content.getText().insert(1, new String(new char[205]).replace('\0', 'c'));
        assertEquals("a" + new String(new char[198]).replace('\0', 'c') + "b", content.getText().toString());
        assertEquals(199, content.getSelectionEnd());

        // About: no update says latest version; a forced one offers exit and, with no link, says so; a non-http Weibo link is refused
        new SPUtils("config").put("sina_weibo", "weibo.com/stub");
        AboutusSecondActivity about = Robolectric.buildActivity(AboutusSecondActivity.class).setup().get();
        // With no update offered, the marker is gone and a tap on the news row only says this is
        // the latest version.
        assertEquals(View.GONE, about.findViewById(R.id.aboutus_iv_news).getVisibility());
        tap(about.findViewById(R.id.rl_aboutus_news));
        assertEquals(string(R.string.tv_aboutus_latestversion), ShadowToast.getTextOfLatestToast());
        tap(about.findViewById(R.id.tv_aboutus_weibo));
        assertEquals(string(R.string.prompt_url_invalidation), ShadowToast.getTextOfLatestToast());
        // The settings table is emptied and one row is inserted, so the next About screen reads
        // this row. It offers 2.0.0 with an exit button, and an update tap reports that there is
        // no download link. The DAO is closed before the activity opens the database.
        SettingsDao dao = new SettingsDao(new DatabaseHelper(App.getContext()));
        dao.deleteAll();
        dao.insert(new SigninResponseV2.SettingsBean("", "", "2.0.0|200", "2", "<p>必须更新</p>", ""));
        dao.close();
        about = Robolectric.buildActivity(AboutusSecondActivity.class).setup().get();
        tap(about.findViewById(R.id.rl_aboutus_news));
        assertEquals(string(R.string.update_exit), text(ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.content), R.id.tv_dailogac_close));
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dailogac_update));
        assertEquals(string(R.string.tv_main_nodownloadlink), ShadowToast.getTextOfLatestToast());

        // Customer service: a blank group link and a blank server link say "stay tuned"
        new SPUtils("config").put("potato_group", "");
        CustomerServiceActivity service = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        tap(service.findViewById(R.id.tv_customerservice_joinnow));
        assertEquals(string(R.string.tv_aboutus_staytuned), ShadowToast.getTextOfLatestToast());
        JsonObject seed = seed();
        // A blank service link in the seed takes effect only through the restart and the new
        // sign-in that follows. The tap then shows stay tuned and starts no activity.
        seed.addProperty("potato_url", "");
        restartServer(seed);
        signIn("13900000000");
        service = Robolectric.buildActivity(CustomerServiceActivity.class).setup().get();
        tap(service.findViewById(R.id.tv_customerservice_contactnow));
        untilToast(string(R.string.tv_aboutus_staytuned));
        assertEquals(null, shadowOf(service).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Signs in with the server offering the optional update 2.0.0 from the given link. */
    private static void signInOfferingUpdate(String updateUrl) throws Exception {
        // Copies the shared seed and changes only its settings object, then restarts the server
        // and signs in, so the sign-in brings the update offer.
        JsonObject seed = seed();
        JsonObject settings = seed.getAsJsonObject("settings");
        settings.addProperty("IS_UPDATE", "1");
        settings.addProperty("ANDROID_VERSION", "2.0.0|200");
        settings.addProperty("UPDATE_CONTENT", "<p>新版本</p>");
        settings.addProperty("UPDATE_URL", updateUrl);
        restartServer(seed);
        signIn("13900000000");
    }

    /** Help, then its feedback button, as the user gets there. */
    private static FeedbackSecondActivity2 openFeedback() throws Exception {
        // Also checks that the help screen's red dot follows the new_message flag in the "user"
        // preferences. It then picks up the activity the feedback button started, and idles so its
        // first load can finish.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        boolean dot = new SPUtils("user").getBoolean("new_message", false);
        assertEquals(dot ? View.VISIBLE : View.GONE, help.findViewById(R.id.iv_help_red_dot).getVisibility());
        tap(help.findViewById(R.id.btn_help_feedback));
        FeedbackSecondActivity2 feedback = next(help);
        idle(100);
        return feedback;
    }

    private static ListView records(Activity feedback) {
        // PullToRefreshListView wraps a ListView, and getRefreshableView returns that inner list,
        // whose adapter and scroll listener the tests use.
        return ((PullToRefreshListView) feedback.findViewById(R.id.lv_recordfeedback)).getRefreshableView();
    }

    /** The URL of the VIEW intent the activity starts (waits for it). */
    private static String opened(Activity activity) throws Exception {
        // Waits for the next started intent, insists that it is ACTION_VIEW, and returns its data
        // URI as a string.
        Intent intent = untilStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
