/*
 * Robolectric tests for the shop, the H5 payment page, order history, spending records and
 * validity periods, run against a StubServer whose handle lets them read orders, coins and
 * recorded requests and set expiry times. Most tests call signIn before building a screen.
 * shop(tabId) opens the shop and waits for its pager, and planRow returns a plan row on the
 * current tab. buyByH5 taps buy, builds the payment activity the shop started and checks that it
 * loaded the new order's page; checkedOnLeaving then backs out, destroys that activity and returns
 * the one transaction-status request it sent. For that reason buyByH5 has to run before
 * checkedOnLeaving on the same controller.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.stub.StubServer;
import com.weltario.extremspeedup.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.weltario.extremspeedup.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shop, payment and records jobs (notes D §1 jobs 13-18), each through its own screens. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private static final String PHONE = "13900000000";
    /**
     * Reassigned when a test restarts the server, so later lookups go to the running instance.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    @Test
    public void shopShowsTheServerTabsAndPlansOnTheAskedTabWithThePayNote() throws Exception {
        signIn(PHONE);
        // Tab id 2 puts the pager on item 1, as the current-item assertion below checks.
        BuyDiamondActivity2 shop = shop(2);
        assertEquals("Elite Plan King Plan Diamond Plan", text(shop, R.id.tv_buydiamond_modules1) + " "
                + text(shop, R.id.tv_buydiamond_modules2) + " " + text(shop, R.id.tv_buydiamond_modules3));
        // With four tabs from the server, the fifth header stays GONE.
        assertEquals(View.GONE, shop.findViewById(R.id.rl_buydiamond_modules5).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.iv_buydiamond_recommend2).getVisibility());
        assertEquals(1, ((ViewPager) shop.findViewById(R.id.vp_buydiamond)).getCurrentItem());
        // The selected header uses 0xff372100 and the others 0xffe59401.
        assertEquals(0xff372100, ((TextView) shop.findViewById(R.id.tv_buydiamond_modules2)).getCurrentTextColor());
        assertEquals(0xffe59401, ((TextView) shop.findViewById(R.id.tv_buydiamond_modules1)).getCurrentTextColor());
        View row = planRow(shop, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_buydiamond_hot).getVisibility());
        // The last field is the price per coin: 50.00 / 600 ≈ 0.083, shown as 0.08.
        assertEquals("600坚果 ¥ 50.00 原价90.00 高级线路约30天 ¥0.08/坚果", text(row, R.id.tv_buydiamond_name) + " "
                + text(row, R.id.tv_buydiamond_mark) + " " + text(row, R.id.tv_buydiamond_price) + " "
                + text(row, R.id.tv_buydiamond_description1) + " " + text(row, R.id.tv_buydiamond_description2) + " "
                + text(row, R.id.tv_buydiamond_description3));
        assertEquals("支付完成后坚果自动到账", text(shop, R.id.tv_buydiamond_rechargedescription));
        // Swiped to the fourth tab: its header alone is marked.
        ((ViewPager) shop.findViewById(R.id.vp_buydiamond)).setCurrentItem(3);
        assertEquals(0xff372100, ((TextView) shop.findViewById(R.id.tv_buydiamond_modules4)).getCurrentTextColor());
        assertEquals(0xffe59401, ((TextView) shop.findViewById(R.id.tv_buydiamond_modules2)).getCurrentTextColor());
    }

    @Test
    public void h5PayCreatesAnOrderShowsThePaymentPageAndStaysUnpaidOnLeaving() throws Exception {
        signIn(PHONE);
        ActivityController<PayCSH5Activity> pay = buyByH5(shop(0));
        Map<String, String> status = checkedOnLeaving(pay);
        // The status check on leaving names the order that the buy just created.
        assertEquals(server.orders().get(0).get("order_number").getAsString(), status.get("order_number"));
        assertFalse(server.orders().get(0).get("has_paid").getAsBoolean());
        // The unpaid order credits nothing: the server and the stored balance both stay at 200,
        // and no group id is stored.
        assertEquals(200, server.coins(PHONE));
        assertEquals(200, new SPUtils("user").getInt("current_coins", -1));
        assertEquals(-1, new SPUtils("user").getInt("group_id", -1));
    }

    @Test
    public void thePaymentPageHandsOnlyPayAppLinksOnAndSaysWhenThatAppIsMissing() throws Exception {
        signIn(PHONE);
        WebView page = (WebView) buyByH5(shop(0)).get().findViewById(R.id.pay_csh5);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A gateway address that merely names a pay app loads in the page
        assertFalse(client.shouldOverrideUrlLoading(page, server.baseUrl() + "/pay/return?from=alipays"));
        // The pay app's own link goes to that app; with none installed the user is told
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, "weixin://wap/pay?prepayid=1"));
        assertEquals(string(R.string.prompt_sharepromotion_noinstallapp), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googlePlayAnswersUnpaidAndNothingIsCredited() throws Exception {
        Context app = App.getContext();
        // The CHANNEL meta-data is changed before sign-in, so the shop takes that channel's path:
        // no activity starts, no order is made, no verify request is sent and no coins are added.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("CHANNEL", "google");
        signIn(PHONE);
        BuyDiamondActivity2 shop = shop(0);
        tap(planRow(shop, 0).findViewById(R.id.tv_buydiamond_buy));
        // settle() gives any late background call a second to show up before the negative checks
        // run.
        settle();
        assertNull(shadowOf(shop).getNextStartedActivity());
        assertTrue(server.orders().isEmpty());
        assertTrue(server.records("/api/client/v1/plans/verify_google_pay").isEmpty());
        assertEquals(200, server.coins(PHONE));
        assertEquals(200, new SPUtils("user").getInt("current_coins", -1));
    }

    @Test
    public void orderHistoryListsTheOrdersAndReloadsOnPullDown() throws Exception {
        signIn(PHONE);
        BuyDiamondActivity2 shop = shop(0);
        // Tapping the price text opens the order history.
        tap(shop.findViewById(R.id.tv_buy_price));
        final OrderActivity orders = next(shop);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return orders.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(string(R.string.tv_empty1), text(orders, R.id.tv_empty));
        // A pull-down without network ends, so the next one reloads
        pullDownOffline(orders.findViewById(R.id.lv_order));
        buyByH5(shop);
        pullDown(orders.findViewById(R.id.lv_order));
        View row = row(orders, R.id.lv_order, 1, 0);
        String number = server.orders().get(0).get("order_number").getAsString();
        // The unpaid order shows its name, price, number and the status text the app uses for it.
        assertEquals("100坚果 10.00 " + string(R.string.order_number) + number + " 已取消", text(row, R.id.order_name) + " "
                + text(row, R.id.order_package_price) + " " + text(row, R.id.order_number) + " " + text(row, R.id.order_statu));
        assertEquals(View.GONE, orders.findViewById(R.id.ll_empty).getVisibility());
        // A pull-down clears the rows for the reload, and the list view is told at once
        pullDownOffline(orders.findViewById(R.id.lv_order));
        ListView shown = ((PullToRefreshListView) orders.findViewById(R.id.lv_order)).getRefreshableView();
        assertEquals(shown.getAdapter().getCount(), shown.getCount());
    }

    @Test
    public void spendingRecordsListTheCoinsSpentPerNodeType() throws Exception {
        signIn(PHONE);
        // Sets the user's expiry for node type 2 to 0; the connect post that follows then produces
        // a spending of 20 coins.
        server.setExpiry(PHONE, 2, 0);
        post("/api/client/v2/nodes/connect?node_type_id=2&allow_consume=1");
        MyExpensesRecordActivity records = Robolectric.buildActivity(MyExpensesRecordActivity.class).setup().get();
        View row = row(records, R.id.lv_expensesrecord, 1, 0);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 高级线路 20",
                text(row, R.id.tv_expensesrecord_time).substring(0, 10) + " " + text(row, R.id.tv_expensesrecord_type) + " "
                        + text(row, R.id.tv_expensesrecord_cost));
        assertEquals(View.GONE, records.findViewById(R.id.ll_empty).getVisibility());
        // A pull-down without network ends, so the next one shows the new spending
        pullDownOffline(records.findViewById(R.id.lv_expensesrecord));
        ListView shown = ((PullToRefreshListView) records.findViewById(R.id.lv_expensesrecord)).getRefreshableView();
        assertEquals(shown.getAdapter().getCount(), shown.getCount());
        server.setExpiry(PHONE, 2, 0);
        post("/api/client/v2/nodes/connect?node_type_id=2&allow_consume=1");
        pullDown(records.findViewById(R.id.lv_expensesrecord));
        // A second spending gives two rows once the pull-down reload has run.
        row(records, R.id.lv_expensesrecord, 2, 0);
    }

    @Test
    public void validityPeriodShowsTheExpiryOfEachNodeType() throws Exception {
        signIn(PHONE);
        // 1900000000 is a Unix time in seconds; the expected text formats it as 1900000000000 ms.
        server.setExpiry(PHONE, 2, 1900000000L);
        // Left before the server answers (it is held busy): the answer doesn't reach the closed screen.
        int toasts = ShadowToast.shownToastCount();
        synchronized (server) {
            ActivityController<ServerValidPeriodActivity> left = Robolectric.buildActivity(ServerValidPeriodActivity.class).setup();
            tap(left.get(), R.id.iv_back);
            // Marks MainWisdomActivity as the top task before the screen is destroyed, the same
            // state that checkedOnLeaving sets up for the shop.
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(left.get(), MainWisdomActivity.class);
            shadowOf((ActivityManager) left.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
            left.pause().stop().destroy();
        }
        ServerValidPeriodActivity valid = Robolectric.buildActivity(ServerValidPeriodActivity.class,
                new Intent(App.getContext(), ServerValidPeriodActivity.class)).setup().get();
        View first = row(valid, R.id.listview, 2, 0), second = row(valid, R.id.listview, 2, 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("普通线路有效期至 " + format.format(new Date(server.expiry(PHONE, 1) * 1000)),
                text(first, R.id.tv_name) + " " + text(first, R.id.tv_expired_at));
        assertEquals("高级线路有效期至 " + format.format(new Date(1900000000000L)), text(second, R.id.tv_name) + " " + text(second, R.id.tv_expired_at));
        // The string is padded with spaces so contains(" 4 ") matches only a whole id: " 14 "
        // would not match.
        String operations = " ";
        for (Map<String, String> record : server.records("/api/client/v1/users/operation_log")) {
            operations += record.get("operation_id") + " ";
        }
        assertTrue(operations, operations.contains(" 4 "));
        // An unchanged toast count shows that the closed screen reported nothing.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // ---- rules and error paths ----

    @Test
    public void aRejectedTokenOnTheShopScreensAsksToSignInAgain() throws Exception {
        // No sign-in happens first, so each screen's request is refused and the token-error dialog
        // appears; it is dismissed before the next screen is built.
        for (Class<? extends Activity> cls : new Class[]{BuyDiamondActivity2.class, OrderActivity.class, ServerValidPeriodActivity.class}) {
            Robolectric.buildActivity(cls).setup();
            AlertDialog dialog = untilAlertDialog();
            assertEquals(string(R.string.token_error), shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
        }
    }

    @Test
    public void plansUnreachableAreAskedForAgainWhenTheTimeoutRetryFires() throws Exception {
        stopServer();
        final BuyDiamondActivity2 shop = Robolectric.buildActivity(BuyDiamondActivity2.class).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // A failed plans load hides the pager.
                return shop.findViewById(R.id.vp_buydiamond).getVisibility() == View.GONE;
            }
        });
        // A new server instance is started, so the field is updated before signIn and the later
        // checks.
        server = startServer();
        signIn(PHONE);
        // Moves the clock forward so the shop's timeout retry requests the plans again.
        idle(3000);
        until(new Callable<Boolean>() {
            public Boolean call() {
                ViewPager pager = (ViewPager) shop.findViewById(R.id.vp_buydiamond);
                return pager.getAdapter() != null && pager.getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void aPaymentCompletedAtTheGatewayIsStoredOnLeavingAndListedAsCompleted() throws Exception {
        signIn(PHONE);
        BuyDiamondActivity2 shop = shop(0);
        ActivityController<PayCSH5Activity> pay = buyByH5(shop);
        // Test code only: the gateway stand-in never pays, so the order is marked paid here.
        server.orders().get(0).addProperty("has_paid", true);
        checkedOnLeaving(pay);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // A paid status leads the app to store the new group id (2) and group name.
                return new SPUtils("user").getInt("group_id", -1) == 2;
            }
        });
        assertEquals("白银会员", new SPUtils("user").getString("group_name", ""));
        tap(shop.findViewById(R.id.tv_buy_price));
        assertEquals("已完成", text(row(next(shop), R.id.lv_order, 1, 0), R.id.order_statu));
    }

    // ---- helpers ----

    /** Opens the shop as MainWisdomActivity.openDiamondShop(tab_id) does (0 = no tab asked for). */
    private BuyDiamondActivity2 shop(int tabId) throws Exception {
        Intent intent = new Intent(App.getContext(), BuyDiamondActivity2.class);
        // Leaving the extra out for 0 matches a shop opened with no tab asked for.
        if (tabId > 0) {
            intent.putExtra("tab_id", tabId);
        }
        final BuyDiamondActivity2 shop = Robolectric.buildActivity(BuyDiamondActivity2.class, intent).setup().get();
        until(new Callable<Boolean>() {
            public Boolean call() {
                ViewPager pager = (ViewPager) shop.findViewById(R.id.vp_buydiamond);
                return pager.getAdapter() != null && pager.getVisibility() == View.VISIBLE;
            }
        });
        return shop;
    }

    /** The row of a plan on the shop's current tab. */
    private View planRow(BuyDiamondActivity2 shop, final int index) throws Exception {
        ViewPager pager = (ViewPager) shop.findViewById(R.id.vp_buydiamond);
        android.support.v4.app.Fragment page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter())
                .getItem(pager.getCurrentItem());
        // page.getView() must be non-null here, so the fragment returned for the current item has
        // to be attached already.
        final RecyclerView plans = (RecyclerView) page.getView().findViewById(R.id.rl_buydiamond_taocanlist);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the row at index is bound, since the plans load after the page is
                // shown.
                return plans.findViewHolderForAdapterPosition(index) != null;
            }
        });
        return plans.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Taps buy on the first plan (official channel) and opens the payment page the shop starts. */
    private ActivityController<PayCSH5Activity> buyByH5(BuyDiamondActivity2 shop) throws Exception {
        tap(planRow(shop, 0).findViewById(R.id.tv_buydiamond_buy));
        // untilStarted returns the intent the shop started, and the payment activity is built with
        // it.
        ActivityController<PayCSH5Activity> pay = Robolectric.buildActivity(PayCSH5Activity.class, untilStarted(shop)).setup();
        // The last order in the list is the one this buy created; the page must load /pay/
        // followed by its number.
        String number = server.orders().get(server.orders().size() - 1).get("order_number").getAsString();
        assertEquals(server.baseUrl() + "/pay/" + number, shadowOf((WebView) pay.get().findViewById(R.id.pay_csh5)).getLastLoadedUrl());
        return pay;
    }

    /** Taps back on the payment page, lets it be destroyed and returns the status check it made. */
    private Map<String, String> checkedOnLeaving(ActivityController<PayCSH5Activity> controller) throws Exception {
        PayCSH5Activity pay = controller.get();
        tap(pay.findViewById(R.id.tv_pay_csh5_back));
        // The back tap finishes the activity; the controller still has to destroy it.
        assertTrue(pay.isFinishing());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pay, BuyDiamondActivity2.class);
        // Puts the shop on top of the running tasks before destroy, which is the state in which
        // leaving the payment page sends the status check.
        shadowOf((ActivityManager) pay.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        controller.pause().stop().destroy();
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Exactly one status request is expected; settle() then lets its answer be applied
                // before the record is returned.
                return server.records("/api/client/v1/plans/transaction_status").size() == 1;
            }
        });
        settle();
        return server.records("/api/client/v1/plans/transaction_status").get(0);
    }

    /** Waits until the list (or pull-to-refresh list) holds count rows and returns the row at index. */
    private View row(Activity activity, int id, final int count, int index) throws Exception {
        View view = activity.findViewById(id);
        // A PullToRefreshListView is unwrapped to the ListView it holds; any other view must be a
        // ListView.
        final ListView list = view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        // Passing a null convertView makes the adapter inflate a new row for reading.
        return list.getAdapter().getView(index, null, list);
    }

    /** Lets the app's background calls and their answers run for a second. */
    private void settle() throws Exception {
        // Uses wall-clock time rather than the looper clock, so about a real second passes.
        final long end = System.currentTimeMillis() + 1000;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
    }

    private void pullDown(View view) {
        // The drag goes from y 5 to 400, 395 px down, with events 50 ms apart starting at the
        // current uptime.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /** Pulls down with no network, then gives the network back. */
    private void pullDownOffline(View view) {
        ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clearing the active network makes the screen see no connection for this pull only; the
        // saved info is put back so later requests go out.
        shadowOf(cm).setActiveNetworkInfo(null);
        pullDown(view);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    private void post(String pathAndQuery) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + pathAndQuery).openConnection();
        c.setRequestMethod("POST");
        // The request is sent straight to the server with the user's token, outside the app; a 200
        // confirms the spending was recorded.
        c.setRequestProperty("Authorization", server.token(PHONE));
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }
}
