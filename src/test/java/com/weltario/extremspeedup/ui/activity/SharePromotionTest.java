/*
 * Robolectric tests that drive the share-promotion screens against a local stub server, which is
 * started before each test and stopped after it. Each test signs in, opens a screen, taps its
 * views and then checks texts, toasts, the clipboard, started intents, poster files in the gallery
 * and the share reports the server recorded. Waiting is done by the TestSupport helpers (until,
 * waitUntil, idle), which let the app's requests and posted work run. Some tests point
 * StaticStateUtils.usebath at a closed local port so that one request fails; untilRetried then
 * waits for the app to go back to the server address and advances the clock so the timeout retry
 * fires.
 */
package com.weltario.extremspeedup.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.ui.dialog.PromptDialog;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.weltario.extremspeedup.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharePromotionTest {

    /**
     * Server path under which each share report is recorded; reports() reads the recorded requests
     * by this key.
     */
    private static final String SHARE = "/api/client/v2/users/share";
    private App app;

    @Before
    public void setUp() throws Exception {
        // The server is up before any activity is built, so requests sent during setup() reach it.
        startServer();
        app = App.getContext();
        // Phone-state and external-storage permissions are granted up front; the poster tests
        // write image files to the shared Pictures directory.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    // ---- helpers ----

    private SharePromotionNewActivity open() throws Exception {
        // setup() runs create, start and resume. The wait ends only when both the coin count has
        // text and the template grid has an adapter, meaning the profile load and the template
        // load have both landed.
        final SharePromotionNewActivity a = Robolectric.buildActivity(SharePromotionNewActivity.class).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(a, R.id.share_current).length() > 0 && grid(a) != null;
            }
        });
        return a;
    }

    private static RecyclerView.Adapter grid(Activity a) {
        // Returns null while no adapter is set; the offline test asserts exactly that.
        return ((RecyclerView) a.findViewById(R.id.rv_sharetemplate)).getAdapter();
    }

    private String clip() {
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private View popup(int id) {
        // Fails early if the latest popup has already closed, so a tap never goes to a stale
        // popup's view.
        PopupWindow pw = shadowOf(app).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        return pw.getContentView().findViewById(id);
    }

    /** Installs a stand-in for another app, with a launcher activity. */
    private void install(String pkg, String launcher) {
        // Registers the component with a MAIN/LAUNCHER filter in the shadow package manager, so a
        // lookup for pkg's launcher activity finds one. Packages not registered here take the
        // not-installed path, as the sina tap shows.
        ComponentName cn = new ComponentName(pkg, launcher);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    private static File[] gallery() {
        // listFiles returns null when the folder doesn't exist yet, so that case becomes an empty
        // array and a count of 0.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "extremspeedup").listFiles();
        return files == null ? new File[0] : files;
    }

    private static File newest() {
        File last = null;
        // Keeps the file whose name sorts last; of a.png and b.png it returns b.png, and null when
        // the folder is empty.
        for (File f : gallery()) {
            last = last == null || f.getName().compareTo(last.getName()) > 0 ? f : last;
        }
        return last;
    }

    private static String qr(Bitmap b) throws Exception {
        // Copies the ARGB pixels row by row, with the stride equal to the width, into an array of
        // width × height ints (300 × 300 gives 90000). ZXing then binarizes and decodes them, and
        // decode throws when no QR code is found.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /** Taps the template at this position in the grid; returns its row. */
    private static View pick(Activity a, int position) throws Exception {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.rv_sharetemplate);
        // Without a measure and layout pass the RecyclerView has no child rows and getChildAt
        // returns null. The position is a child index, so it is valid only while every row fits
        // inside the 1000 × 1000 area.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        tap(rv.getChildAt(position).findViewById(R.id.rl_title));
        // The row is read again after the tap so callers can check the texts the pick set.
        return rv.getChildAt(position);
    }

    private String promoCode() {
        // The promo code comes from the "user" preference file and is empty when none is stored.
        return new SPUtils("user").getString("promo_code", "");
    }

    /** The share reports the server got, once there are n of them. */
    /** The share types of the n share reports the server received (they arrive in any order). */
    private static List<String> reports(final int n) throws Exception {
        // Waits for at least n reports, then asserts exactly n, so an extra report fails the test.
        // Sorting makes the order of arrival irrelevant: reports arriving as 2, 0, 1 give ["0",
        // "1", "2"].
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.records(SHARE).size() >= n;
            }
        });
        assertEquals(n, server.records(SHARE).size());
        List<String> types = new ArrayList<>();
        for (Map<String, String> report : server.records(SHARE)) {
            types.add(report.get("share_type"));
        }
        Collections.sort(types);
        return types;
    }

    private Intent started() {
        // Pops the next started activity from the shadow's queue and returns null when the queue
        // is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    // ---- jobs ----

    @Test
    public void showsCodeAndLoadedCountsAndCopiesTheCode() throws Exception {
        // According to the existing note at the assertions, this number has 12 seeded invitees at
        // 10 coins each.
        signIn("13900000000");
        SharePromotionNewActivity a = open();
        assertEquals(promoCode(), text(a, R.id.tv_share_promotioncode));
        // 12 seeded invitees, 10 coins each.
        assertEquals("120", text(a, R.id.tv_share_information2));
        assertEquals("12", text(a, R.id.tv_share_information4));
        assertEquals("120", text(a, R.id.share_current));
        assertEquals("12", text(a, R.id.share_current_nut));
        // Copying puts the promo code on the clipboard and shows the already-shared toast.
        tap(a.findViewById(R.id.btn_share_copy));
        assertEquals(promoCode(), clip());
        assertEquals(string(R.string.tv_share_alreadyshared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindsAnotherUsersCodeAndHidesTheRowNextTime() throws Exception {
        signIn("13900000000");
        // The code belongs to the first user; binding it as the second user is the allowed case.
        String code = promoCode();
        signIn("13800000000");
        SharePromotionNewActivity a = open();
        type(a, R.id.ed_share_promotioncode, code);
        tap(a.findViewById(R.id.btn_share_bind));
        // The success toast appears only after the server's answer, so the test polls for it.
        untilToast("绑定成功，获得10坚果");
        // The bind row stays visible on the screen that did the bind.
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_share_recommended).getVisibility());
        // A fresh screen reads the bound state, and the row becomes INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, open().findViewById(R.id.ll_share_recommended).getVisibility());
    }

    @Test
    public void opensTheRulesAndProfitDialogs() throws Exception {
        signIn("13800000000");
        SharePromotionNewActivity a = open();
        // No share prompt is stored, so no blank prompt covers the screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof PromptDialog);
        }
        tap(a.findViewById(R.id.iv_rule));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The rules dialog's content view holds a single TextView as its first child, and that
        // view carries the rules text.
        ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertEquals(string(R.string.tv_sharepromotion_rule), ((TextView) content.getChildAt(0)).getText().toString());
        // Dismissed first so the next latest dialog is the profit dialog, not the rules one still
        // showing.
        ShadowDialog.getLatestDialog().dismiss();
        tap(a.findViewById(R.id.iv_profit));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tv_profit_content));
    }

    @Test
    public void templatesAreShownStoredAndPicked() throws Exception {
        signIn("13800000000");
        SharePromotionNewActivity a = open();
        // The server supplies two templates; this first, online load also gives the app its stored
        // copy.
        assertEquals(2, grid(a).getItemCount());
        // Offline: the stored templates fill the grid.
        stopServer();
        final SharePromotionNewActivity offline = Robolectric.buildActivity(SharePromotionNewActivity.class).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return grid(offline) != null;
            }
        });
        // Picking the second template sets its texts.
        assertEquals("QQ", text(pick(offline, 1), R.id.tv_title));
        tap(offline.findViewById(R.id.ll_textcopy));
        assertEquals("快来试试", clip());
        assertEquals(string(R.string.tv_textcopy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTextLinkThroughEachAppOrSaysItIsMissing() throws Exception {
        signIn("13800000000");
        SharePromotionNewActivity a = open();
        install("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        install("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
        // Drops the activities started so far, so started() returns only the share intents.
        shadowOf(app).clearNextStartedActivities();
        tap(a.findViewById(R.id.ll_textlink));
        // icons and apps are parallel arrays: tapping icons[i] must send to apps[i], and two of
        // the icons go to the same package.
        int[] icons = {R.id.weixin, R.id.friend_circl, R.id.qq};
        String[] apps = {"com.tencent.mm", "com.tencent.mm", "com.tencent.mobileqq"};
        for (int i = 0; i < icons.length; i++) {
            // popup() asserts the popup is still showing, so each share must leave the popup open
            // for the next icon.
            tap(popup(icons[i]));
            Intent send = started();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(apps[i], send.getPackage());
            assertEquals("推荐给你", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("注册即送坚果 " + server.baseUrl() + "/files/page/landing", send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(string(R.string.tv_share_sharesuccess), ShadowToast.getTextOfLatestToast());
        }
        // Nothing is registered for this icon, so no activity starts and the not-installed toast
        // appears.
        tap(popup(R.id.sina));
        assertNull(started());
        untilToast(string(R.string.prompt_sharepromotion_noinstallapp));
        // Three successful shares give report types 0, 1 and 2; the failed one sends none.
        assertEquals(Arrays.asList("0", "1", "2"), reports(3));
    }

    @Test
    public void sharesTheImagePosterSavedToTheGallery() throws Exception {
        signIn("13800000000");
        SharePromotionNewActivity a = open();
        install("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // The second template is picked so the poster carries that template's id in its QR link.
        pick(a, 1);
        // The count is taken before the tap, so the wait ends on the first new file; newest() then
        // picks it by name.
        final int saved = gallery().length;
        tap(a.findViewById(R.id.ll_textimage));
        // Picasso retries a cache miss after a delay on the (fake) clock.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return gallery().length != saved;
            }
        });
        File poster = newest();
        // The QR text must name template=2, which ties the picked row to the poster that was
        // drawn.
        assertEquals(server.baseUrl() + "/files/page/landing?template=2", qr(BitmapFactory.decodeFile(poster.getPath())));
        shadowOf(app).clearNextStartedActivities();
        tap(popup(R.id.weixin));
        assertEquals("com.tencent.mm", started().getPackage());
        tap(popup(R.id.friend_circl));
        // The moments share attaches the saved poster file itself as the stream extra.
        assertEquals(Uri.fromFile(poster), started().getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(string(R.string.tv_share_sharesuccess), ShadowToast.getTextOfLatestToast());
        // One report each for the two image shares, of types 5 and 6.
        assertEquals(Arrays.asList("5", "6"), reports(2));
    }

    @Test
    public void savesTheQrPosterAndForwardsTheLandingLink() throws Exception {
        signIn("13800000000");
        SharePromotionNewActivity a = open();
        // The landing URL is read from preferences; the QR poster and the forwarded link are both
        // checked against it.
        String landing = new SPUtils("user").getString("landing_page_url", "");
        tap(a.findViewById(R.id.share_save_qr_image));
        assertEquals(string(R.string.share_save_image), ShadowToast.getTextOfLatestToast());
        assertEquals(landing, qr(BitmapFactory.decodeFile(newest().getPath())));
        // From here on, startActivity fails for intents that no activity resolves, so the
        // not-installed toast shows for the first app.
        shadowOf(app).checkActivities(true);
        tap(a.findViewById(R.id.share_forware_share));
        assertEquals(landing, clip());
        assertEquals(string(R.string.share_text_link_copy), ShadowToast.getTextOfLatestToast());
        tap(popup(R.id.share_qq));
        assertEquals("您尚未安装该应用，请安装后分享", ShadowToast.getTextOfLatestToast());
        // Once the package is registered, a fresh popup launches its launcher activity by class
        // name.
        install("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(app).clearNextStartedActivities();
        tap(a.findViewById(R.id.share_forware_share));
        tap(popup(R.id.share_wechat));
        assertEquals("com.tencent.mm.ui.LauncherUI", started().getComponent().getClassName());
    }

    /** Drags the list up from its end past the threshold and lets go, as a user pulls for more. */
    private static void pullUp(PullToRefreshListView ptr) {
        ListView list = ptr.getRefreshableView();
        // Selecting the last row puts the list at its end, where an upward drag counts as a pull
        // for more; idle(100) lets the selection settle.
        list.setSelection(list.getCount() - 1);
        idle(100);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The finger goes 400 → 380 → 0: the short first move starts the drag and the total of 400
        // px passes the pull threshold. Events are spaced 50 ms apart.
        int[] ys = {400, 380, 0, 0};
        for (int i = 0; i < actions.length; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 100, ys[i], 0));
        }
        // Runs the work posted by the release, so the page request is sent before the method
        // returns.
        idle(0);
    }

    /** Signed in, opens the reward records from the share screen once their first page (10 rows) shows. */
    private PullToRefreshListView openRecords() throws Exception {
        signIn("13900000000");
        SharePromotionNewActivity a = open();
        tap(a.findViewById(R.id.share_record));
        // next(a) builds the activity that the record button started.
        ShareRecordActivity records = next(a);
        final PullToRefreshListView ptr = (PullToRefreshListView) records.findViewById(R.id.promo_share_record);
        until(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter adapter = ptr.getRefreshableView().getAdapter();
                // Ten rows is the size of a full first page.
                return adapter != null && adapter.getCount() == 10;
            }
        });
        return ptr;
    }

    @Test
    public void listsRewardRecordsPageByPage() throws Exception {
        final PullToRefreshListView ptr = openRecords();
        final ListView list = ptr.getRefreshableView();
        View row = list.getAdapter().getView(0, null, list);
        // Each row shows the masked phone number, today's date and the 10 coins credited.
        assertEquals("137****1000", text(row, R.id.tv_count_title));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(row, R.id.tv_count_time));
        assertEquals("10", text(row, R.id.tv_count_number));
        // The second page adds two rows, giving 12.
        pullUp(ptr);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 12;
            }
        });
        // A third pull finds no more rows: the all-records toast shows and the count stays at 12.
        pullUp(ptr);
        idle(500);
        assertEquals(string(R.string.tv_recordfeedback_allrecords), ShadowToast.getTextOfLatestToast());
        assertEquals(12, list.getAdapter().getCount());
    }

    /** Drags the list down from its top past the threshold and lets go, as a user pulls to reload. */
    private static void pullDown(PullToRefreshListView ptr) {
        // Selecting row 0 puts the list at its top, where a downward drag counts as a pull to
        // reload.
        ptr.getRefreshableView().setSelection(0);
        idle(100);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The finger moves 0 → 20 → 400 down. No idle follows, so callers act while the reload is
        // still running.
        int[] ys = {0, 20, 400, 400};
        for (int i = 0; i < actions.length; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 100, ys[i], 0));
        }
    }

    @Test
    public void aFailedPageLoadsOnTheNextPullAndTheListScrollsWhileReloading() throws Exception {
        final PullToRefreshListView ptr = openRecords();
        final ListView list = ptr.getRefreshableView();
        // The API host is unreachable for one request, then the app moves on to the live server.
        ServerSocket closed = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        // The next page fails; the next pull-up asks for it again.
        StaticStateUtils.usebath = dead;
        pullUp(ptr);
        untilRetried();
        // The page that failed is asked for again, so the count still reaches 12 and no rows are
        // skipped.
        pullUp(ptr);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 12;
            }
        });
        // A pull-down clears the rows for the reload; the user scrolls the list at once, the reload
        // fails, and a second pull reloads.
        StaticStateUtils.usebath = dead;
        pullDown(ptr);
        // An upward scroll (350 → 100) dispatched at once, while the reload has cleared the rows
        // and is still running.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        int[] ys = {350, 300, 100, 100};
        for (int i = 0; i < actions.length; i++) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 100, ys[i], 0));
        }
        untilRetried();
        // The list view's own count must match its adapter's; a mismatch would mean the list was
        // not told that the rows were cleared.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        pullDown(ptr);
        // After the second pull-down the first page is back with 10 rows, and the list has laid
        // out children to read.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 10 && list.getChildCount() > 0;
            }
        });
        assertEquals("137****1000", text(list.getChildAt(0), R.id.tv_count_title));
    }

    @Test
    public void olderShareScreenShowsCountsBindsAndSharesTheWebPage() throws Exception {
        signIn("13900000000");
        // The older screen is built directly, without waiting: it reports 12 and 120 in the
        // reverse fields from the newer screen.
        SharePromotionActivity a = Robolectric.buildActivity(SharePromotionActivity.class).setup().get();
        assertEquals(promoCode(), text(a, R.id.tv_share_promotioncode));
        assertEquals("12", text(a, R.id.tv_share_information2));
        assertEquals("120", text(a, R.id.tv_share_information4));
        // Binding one's own code is refused by the server.
        type(a, R.id.ed_share_promotioncode, promoCode());
        tap(a.findViewById(R.id.btn_share_bind));
        untilToast("不能绑定自己的推广码");
        install("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(app).clearNextStartedActivities();
        tap(a.findViewById(R.id.weixin));
        Intent send = started();
        assertEquals("com.tencent.mm", send.getPackage());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(promoCode()));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.baseUrl() + "/files/page/landing"));
        assertEquals(string(R.string.tv_share_sharesuccess), ShadowToast.getTextOfLatestToast());
        // With no package registered for this button, the older screen shows its own install-later
        // toast.
        tap(a.findViewById(R.id.qq));
        assertEquals(string(R.string.error_share_installlater), ShadowToast.getTextOfLatestToast());
        // Only the successful share is reported, with type 0.
        assertEquals(Arrays.asList("0"), reports(1));
    }

    // ---- rules and error paths ----

    @Test
    public void bindRefusalsKeepTheBindRow() throws Exception {
        signIn("13800000000");
        SharePromotionNewActivity a = open();
        EditText input = (EditText) a.findViewById(R.id.ed_share_promotioncode);
        // With an empty input the refusal toast appears at once, without waiting for the server.
        tap(a.findViewById(R.id.btn_share_bind));
        assertEquals(string(R.string.tv_share_promotioncodeisnull), ShadowToast.getTextOfLatestToast());
        input.setText(promoCode());
        tap(a.findViewById(R.id.btn_share_bind));
        untilToast("不能绑定自己的推广码");
        input.setText("NOSUCH");
        tap(a.findViewById(R.id.btn_share_bind));
        untilToast("推广码不存在");
        // After all three refusals a fresh screen still shows the bind row.
        assertEquals(View.VISIBLE, open().findViewById(R.id.ll_share_recommended).getVisibility());
    }

    @Test
    public void aSecondTimeoutIsRetriedForItsOwnRequest() throws Exception {
        signIn("13800000000");
        // Here the code belongs to the first user and the second signs in, the reverse order of
        // the earlier bind test.
        String code = promoCode();
        signIn("13900000000");
        // The API host is unreachable; after a failure the app moves on to the live server and the
        // timeout dialog's retry (3 s later) repeats the request: first the profile, then the bind.
        ServerSocket closed = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        // The profile load made by setup() fails first.
        StaticStateUtils.usebath = dead;
        final SharePromotionNewActivity a = Robolectric.buildActivity(SharePromotionNewActivity.class).setup().get();
        untilRetried();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return "120".equals(text(a, R.id.share_current));
            }
        });
        // The address is pointed at the dead port again, so the bind request fails too and is
        // retried on its own.
        StaticStateUtils.usebath = dead;
        type(a, R.id.ed_share_promotioncode, code);
        tap(a.findViewById(R.id.btn_share_bind));
        untilRetried();
        untilToast("绑定成功，获得10坚果");
    }

    /** Waits until the app has moved on to the live server, then lets the timeout retry run. */
    private static void untilRetried() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                // True once the app has switched back to the server's address; idle(3000) then
                // moves the clock forward so the delayed retry runs.
                return StaticStateUtils.usebath.equals(server.baseUrl());
            }
        });
        idle(3000);
    }

    @Test
    public void offlineWithNothingStoredLeavesTheGridEmpty() throws Exception {
        signIn("13800000000");
        // The server stops before the first open, so nothing has been stored to fall back on.
        stopServer();
        final SharePromotionNewActivity a = Robolectric.buildActivity(SharePromotionNewActivity.class).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // String.valueOf turns a missing toast into "null" instead of throwing, and
                // startsWith allows text after the busy-network message.
                return String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(string(R.string.tv_busynetwork));
            }
        });
        assertNull(grid(a));
    }
}
