/*
 * Each test runs against a freshly started local server and is signed in as one account. It builds
 * a line screen with Robolectric, waits for the server-fed lists, clicks rows and reads the result
 * code and extras the screen finishes with. The row, page and connectedNode helpers turn those
 * waits into single calls. Some tests restart the server with altered seed data, point
 * StaticStateUtils.usebath at a closed port, or set the static LocalVpnService.IsRunning flag;
 * these are shared static state, and the VPN flag is reset in a finally block.
 */
package com.weltario.extremspeedup.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.ss.core.LocalVpnService;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.TimeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static com.weltario.extremspeedup.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Line jobs: node-type cards (SmartLine, ServerListSecond), line selection (SelectLine) and overseas
 * sites, then the rules they rest on: expiry and coins, the shop when coins run short, a rejected
 * token and retry, favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class LinesTest {

    @Before
    public void setUp() throws Exception {
        startServer();
        shadowOf(App.getContext()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // This is the account whose coins and expiry the tests read back from the server. Tests
        // that need another account sign in again.
        signIn("13900000000");
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /** Waits until the list shows at least n rows, laid out, and returns row i. */
    private static View row(final RecyclerView list, final int n, int i) throws Exception {
        // getChildCount() > 0 means layout has happened, so findViewHolderForAdapterPosition finds
        // a holder. Position i must be one of the laid-out rows.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() >= n && list.getChildCount() > 0;
            }
        });
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Waits until a laid-out row of the list shows the name and returns that row. */
    private static View row(final RecyclerView list, final int nameId, final String name) throws Exception {
        // A one-element array lets the anonymous Callable hand the matching row out, since
        // captured locals must be final.
        final View[] found = new View[1];
        // waitUntil returns a boolean here, so assertTrue takes the name as its message and
        // reports which row never appeared.
        assertTrue(name, waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Only laid-out children are searched, so a row scrolled out of view or inside a
                // collapsed country is not found.
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView t = (TextView) list.getChildAt(i).findViewById(nameId);
                    if (t != null && name.equals(t.getText().toString())) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        }));
        return found[0];
    }

    /** The tree of the continent page on show. */
    private static RecyclerView page(SelectLineActivity select, int pagerId) throws Exception {
        final ViewPager pager = (ViewPager) select.findViewById(pagerId);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the pager has pages and the fragment for the current index has
                // created its view.
                return pager.getAdapter() != null && pager.getAdapter().getCount() > 0 && currentPage(pager).getView() != null;
            }
        });
        return (RecyclerView) currentPage(pager).getView().findViewById(R.id.rylv);
    }

    private static Fragment currentPage(ViewPager pager) {
        // The cast requires the pager's adapter to be a FragmentStatePagerAdapter; the fragment
        // comes from getItem for the current index.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    /** Waits for the screen to finish with the line result and returns the node it gave. */
    private static int connectedNode(Activity select) throws Exception {
        // Every connect from the line-selection screen is expected to finish with result code 1003
        // and port 8388. The node_id is returned so callers can check which region was chosen.
        untilFinishing(select);
        assertEquals(1003, shadowOf(select).getResultCode());
        assertEquals(8388, shadowOf(select).getResultIntent().getIntExtra("nodes_port", 0));
        return shadowOf(select).getResultIntent().getIntExtra("node_id", 0);
    }

    private static SmartLineActivity smartLine(String caller) {
        Intent intent = new Intent(App.getContext(), SmartLineActivity.class);
        intent.putExtra("intent_classname", caller);
        // Click type 0 and the caller name are the only extras the card screen is given.
        intent.putExtra("intent_click_type", 0);
        return Robolectric.buildActivity(SmartLineActivity.class, intent).setup().get();
    }

    @Test
    public void smartLineCardFromTheMainScreenConnectsAndReturnsItsNode() throws Exception {
        SmartLineActivity smart = smartLine("MainWisdomActivity");
        // Waits for two cards and takes the first.
        View card = row((RecyclerView) smart.findViewById(R.id.galleryrv_smartline), 2, 0);
        assertEquals("普通线路", text(card, R.id.tv_smartline_name));
        assertTrue(text(card, R.id.tv_smartline_price).startsWith("10"));
        // The server's expiry for this account and node type 1 must appear at the end of the
        // card's expiry label, formatted as yyyy-MM-dd HH:mm:ss.
        long expiry = server.expiry("13900000000", 1);
        assertTrue(text(card, R.id.tv_smartline_expired).endsWith(TimeUtils.unixTimeStampFormat(expiry, "yyyy-MM-dd HH:mm:ss")));
        card.findViewById(R.id.tv_smartline_use).performClick();
        untilFinishing(smart);
        // The card screen finishes with code 1002, not the 1003 of the selection screen, and its
        // extras carry node type 1's connection settings.
        assertEquals(1002, shadowOf(smart).getResultCode());
        Intent result = shadowOf(smart).getResultIntent();
        assertEquals(8388, result.getIntExtra("nodes_port", 0));
        assertEquals("aes-256-cfb", result.getStringExtra("nodes_encrypt_method"));
        assertEquals("127.0.0.1", result.getStringExtra("nodes_url"));
        assertEquals(1, result.getIntExtra("node_types_id", 0));
    }

    @Test
    public void timedOutConnectsAreRetriedForTheirOwnActions() throws Exception {
        // The API host is unreachable; after a failure the app switches to the next server it knows,
        // and the timeout dialog's retry repeats the connect.
        final String live = server.baseUrl();
        // Binding to port 0 takes a free port from the OS; closing it leaves a port nothing
        // listens on, so connects to it are refused.
        ServerSocket closed = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        SmartLineActivity smart = smartLine("MainWisdomActivity");
        View card = row((RecyclerView) smart.findViewById(R.id.galleryrv_smartline), 2, 0);
        // The dead host is set only after the cards have loaded, so only the connect request meets
        // it.
        StaticStateUtils.usebath = dead;
        card.findViewById(R.id.tv_smartline_use).performClick();
        untilFinishing(smart);
        assertEquals(1002, shadowOf(smart).getResultCode());

        SelectLineActivity select = Robolectric.buildActivity(SelectLineActivity.class).setup().get();
        RecyclerView asia = page(select, R.id.viewpager);
        // The host is set again because the earlier failure switched usebath to the next known
        // server.
        StaticStateUtils.usebath = dead;
        row(asia, R.id.tv_branch_node_name, "Japan").performClick();
        connectedNode(select);
    }

    @Test
    public void selectLineShowsContinentPagesAndConnectsToARegion() throws Exception {
        SelectLineActivity select = Robolectric.buildActivity(SelectLineActivity.class).setup().get();
        RecyclerView asia = page(select, R.id.viewpager);
        // The seed data yields two continent pages.
        assertEquals(2, ((ViewPager) select.findViewById(R.id.viewpager)).getAdapter().getCount());
        // The continent titles, the chosen one white and the others grey, read on the bar
        ViewGroup bar = (ViewGroup) select.findViewById(R.id.bar);
        ViewGroup titles = (ViewGroup) bar.getChildAt(0);
        for (int i = 0; i < titles.getChildCount(); i++) {
            int color = ((TextView) titles.getChildAt(i)).getCurrentTextColor();
            // Each title's colour must reach a contrast ratio of at least 3 against the bar's
            // background. This requires the background to be a ColorDrawable.
            assertTrue(ColorUtils.calculateContrast(color, ((ColorDrawable) bar.getBackground()).getColor()) >= 3);
        }
        // Tapping Japan's status icon expands the country; the Tokyo lookup only waits for its
        // regions to appear.
        row(asia, R.id.tv_branch_node_name, "Japan").findViewById(R.id.iv_branch_node_status).performClick();
        row(asia, R.id.tv_branch_node_name, "Tokyo");
        row(asia, R.id.tv_branch_node_name, "Osaka").performClick();
        assertEquals(1003, connectedNode(select));
    }

    @Test
    public void selectLineSearchFindsARegionAndConnectsToIt() throws Exception {
        SelectLineActivity select = Robolectric.buildActivity(SelectLineActivity.class).setup().get();
        page(select, R.id.viewpager);
        EditText search = (EditText) select.findViewById(R.id.et_selectline_search);
        search.setText("Paris");
        assertEquals(select.getString(R.string.tv_selectline_search_null), text(select, R.id.tv_selectline_search_null));
        search.setText("Osa");
        RecyclerView results = (RecyclerView) select.findViewById(R.id.rylv_selectline_search);
        row(results, R.id.tv_branch_node_name, "Osaka").performClick();
        assertEquals(1003, connectedNode(select));
    }

    @Test
    public void selectLineFavouritesAreAddedBrowsedRemovedAndConnected() throws Exception {
        SelectLineActivity select = Robolectric.buildActivity(SelectLineActivity.class).setup().get();
        RecyclerView asia = page(select, R.id.viewpager);
        // Stars Japan, expands it, then stars Osaka. From the favourites list it unstars Osaka,
        // closes the panel and reopens it, so Japan is the one favourite left.
        row(asia, R.id.tv_branch_node_name, "Japan").findViewById(R.id.iv_branch_node_collection).performClick();
        row(asia, R.id.tv_branch_node_name, "Japan").findViewById(R.id.iv_branch_node_status).performClick();
        row(asia, R.id.tv_branch_node_name, "Osaka").findViewById(R.id.iv_branch_node_collection).performClick();
        select.findViewById(R.id.iv_selectline_collect).performClick();
        RecyclerView favourites = (RecyclerView) select.findViewById(R.id.rv_collection);
        row(favourites, R.id.tv_collection_name, "Osaka").findViewById(R.id.iv_collection).performClick();
        select.findViewById(R.id.ll_collection).performClick();
        select.findViewById(R.id.iv_selectline_collect).performClick();
        row(favourites, R.id.tv_collection_name, "Japan");
        assertEquals(1, favourites.getAdapter().getItemCount());
        row(favourites, R.id.tv_collection_name, "Japan").performClick();
        int node = connectedNode(select);
        // A country favourite connects to one of its regions. Any of the three node ids is
        // accepted, since the test does not pin down which one is picked.
        assertTrue(node == 1001 || node == 1002 || node == 1003);
    }

    @Test
    public void selectLineSwitchesToTheNodeTypePickedInSmartLine() throws Exception {
        SelectLineActivity select = Robolectric.buildActivity(SelectLineActivity.class).setup().get();
        page(select, R.id.viewpager);
        select.findViewById(R.id.ll_selectline_advanced).performClick();
        SmartLineActivity smart = next(select);
        // Tapping the second card's row finishes the card screen with the chosen type's name.
        row((RecyclerView) smart.findViewById(R.id.galleryrv_smartline), 2, 1).findViewById(R.id.rl_smartline_row).performClick();
        assertTrue(smart.isFinishing());
        assertEquals("高级线路", shadowOf(smart).getResultIntent().getStringExtra("selectline_servername"));
        // Robolectric does not deliver results by itself, so the card screen's result intent is
        // fed back with code 1002 against the pending request.
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivityForResult().intent, 1002, shadowOf(smart).getResultIntent());
        // After the switch, the continent pages are read from viewpager2.
        RecyclerView asia = page(select, R.id.viewpager2);
        // An expiry of 0 makes node type 2 expired, so this connect renews it and the stored row
        // for level "2" must then hold the server's new expiry.
        server.setExpiry("13900000000", 2, 0);
        row(asia, R.id.tv_branch_node_name, "Singapore").performClick();
        assertEquals(2001, connectedNode(select));
        // The renewed expiry is stored on the advanced line's row.
        assertEquals(server.expiry("13900000000", 2),
                new UserNodeTypeDao(new DatabaseHelper(App.getContext())).queryByLevel("2").getExpired_at());
    }

    @Test
    public void smartLineRechargeOpensTheShopAndSpendingOpensTheRecords() throws Exception {
        SmartLineActivity smart = smartLine("MainWisdomActivity");
        View card = row((RecyclerView) smart.findViewById(R.id.galleryrv_smartline), 2, 1);
        card.findViewById(R.id.tv_smartline_spending).performClick();
        assertTrue(next(smart) instanceof MyExpensesRecordActivity);
        // Recharge opens the shop on tab_id 2 and finishes the card screen; the spending link
        // before it leaves the card screen open.
        card.findViewById(R.id.ll_smartline_recharge).performClick();
        BuyDiamondActivity2 shop = next(smart);
        assertEquals(2, shop.getIntent().getIntExtra("tab_id", 0));
        assertTrue(smart.isFinishing());
    }

    @Test
    public void serverListShowsTheNodeTypeGalleryAndConnectsTheCentredOne() throws Exception {
        ServerListSecondActivity list = Robolectric.buildActivity(ServerListSecondActivity.class).setup().get();
        View card = row((RecyclerView) list.findViewById(R.id.rl_serverlist2), 2, 0);
        View names = list.findViewById(R.id.rl_serverlist1);
        assertEquals("普通线路", text(card, R.id.tv_serverlist_name));
        // The names strip shows the second type's name in its right-hand slot while the first card
        // is centred.
        assertEquals("高级线路", text(names, R.id.tv_serverlist_servername2));
        // Swiped to the second card: the first one's name shows on the left, and the screen's button connects the second.
        ((RecyclerView) list.findViewById(R.id.rl_serverlist2)).scrollBy(card.getWidth(), 0);
        idle(100);
        assertEquals(View.VISIBLE, names.findViewById(R.id.rl_serverlist_servername1).getVisibility());
        assertEquals("普通线路", text(names, R.id.tv_serverlist_servername1));
        names.findViewById(R.id.iv_serverlist_readytouse).performClick();
        untilFinishing(list);
        // The strip's button connects the centred card, so node_types_id is 2.
        assertEquals(1002, shadowOf(list).getResultCode());
        assertEquals(8388, shadowOf(list).getResultIntent().getIntExtra("nodes_port", 0));
        assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("node_types_id", 0));
    }

    @Test
    public void serverListMarksOnlyTheLineInUseWhileTheVpnRuns() throws Exception {
        // Eight node types make the gallery longer than its laid-out window, so card views are
        // recycled while scrolling.
        restartServer(withNodeTypes(8));
        signIn("13900000000");
        LocalVpnService.IsRunning = true;
        try {
            ServerListSecondActivity list = Robolectric.buildActivity(ServerListSecondActivity.class).setup().get();
            RecyclerView gallery = (RecyclerView) list.findViewById(R.id.rl_serverlist2);
            View card = row(gallery, 8, 0);
            // With the VPN flag on, card 0, the line in use, shows the in-use image.
            assertEquals(R.mipmap.serverlist_useing, imageOf(card, R.id.iv_serverlist_readytouse));
            // Swiped along the gallery, the first card's row is reused for a later one
            for (int i = 0; i < 5; i++) {
                gallery.scrollBy(card.getWidth(), 0);
                idle(100);
            }
            // Each laid-out card other than position 0 must show the ready-to-use image, so a
            // recycled holder must not keep the in-use image.
            for (int i = 0; i < gallery.getChildCount(); i++) {
                View shown = gallery.getChildAt(i);
                if (gallery.getChildAdapterPosition(shown) != 0) {
                    assertEquals(R.mipmap.serverlist_readytouse, imageOf(shown, R.id.iv_serverlist_readytouse));
                }
            }
        } finally {
            LocalVpnService.IsRunning = false;
        }
    }

    /** The seed data with node types up to n: copies of the advanced line under their own ids and names. */
    private static JsonObject withNodeTypes(int n) throws Exception {
        JsonObject data = seed();
        JsonArray types = data.getAsJsonArray("node_types");
        // Ids continue from the current size; with a seed of two types, n = 8 appends copies with
        // ids 3 to 8, and a smaller n appends nothing.
        for (int id = types.size() + 1; id <= n; id++) {
            // deepCopy keeps the edits off the advanced line's own object, which stays at index 1.
            JsonObject type = types.get(1).getAsJsonObject().deepCopy();
            type.addProperty("id", id);
            type.addProperty("name", "线路" + id);
            type.addProperty("level", id);
            types.add(type);
        }
        return data;
    }

    private static int imageOf(View root, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
        // compared with R.mipmap ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void serverListWithOneNodeTypeShowsItsCardAlone() throws Exception {
        JsonObject data = seed();
        // Removing index 1 leaves the first node type alone.
        data.getAsJsonArray("node_types").remove(1);
        restartServer(data);
        signIn("13900000000");
        ServerListSecondActivity list = Robolectric.buildActivity(ServerListSecondActivity.class).setup().get();
        View card = row((RecyclerView) list.findViewById(R.id.rl_serverlist2), 1, 0);
        idle(100);
        assertEquals("普通线路", text(card, R.id.tv_serverlist_name));
        // With no second type, the right-hand name slot stays empty.
        assertEquals("", text(list.findViewById(R.id.rl_serverlist1), R.id.tv_serverlist_servername2));
    }

    @Test
    public void overseasSitesLoadPageByPageRefreshAndOpen() throws Exception {
        OverseasActivity overseas = Robolectric.buildActivity(OverseasActivity.class).setup().get();
        final PullToRefreshListView pull = (PullToRefreshListView) overseas.findViewById(R.id.lv_overseas);
        final ListView list = pull.getRefreshableView();
        // The first page gives 7 rows and the first "more" makes 9. The second "more" adds nothing
        // and shows the all-records toast.
        until(rows(list, 7));
        overseas.findViewById(R.id.iv_overseas_more).performClick();
        until(rows(list, 9));
        overseas.findViewById(R.id.iv_overseas_more).performClick();
        untilToast(string(R.string.tv_recordfeedback_allrecords));
        // The list goes back to the top so the drag below, from y 10 down to y 600, counts as a
        // pull to refresh.
        list.setSelection(0);
        idle(0);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 600, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 600, 0));
        // A refresh reloads from the first page, so the count drops back to exactly 7.
        until(rows(list, 7));
        // getView with a null convertView builds a fresh row for position 1 to click. Its site
        // opens as an ACTION_VIEW intent with the site's URL.
        list.getAdapter().getView(1, null, list).findViewById(R.id.list_item).performClick();
        Intent site = shadowOf(overseas).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://github.com", site.getDataString());
    }

    @Test
    public void overseasPageThatFailedToLoadIsAskedForAgain() throws Exception {
        OverseasActivity overseas = Robolectric.buildActivity(OverseasActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) overseas.findViewById(R.id.lv_overseas)).getRefreshableView();
        until(rows(list, 7));
        // The second page meets an unreachable API host; after the failure the app moves on to the next server it knows.
        final String live = server.baseUrl();
        ServerSocket closed = new ServerSocket(0);
        StaticStateUtils.usebath = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        overseas.findViewById(R.id.iv_overseas_more).performClick();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return StaticStateUtils.usebath.equals(live);
            }
        });
        overseas.findViewById(R.id.iv_overseas_more).performClick();
        // After the switch, the repeated "more" loads the second page, so 9 rows show.
        until(rows(list, 9));
    }

    @Test
    public void overseasSecondShowsTheAdsAndTheSitesOfTheFetchedThenCachedConfig() throws Exception {
        // The carousel index is static and survives from earlier tests, so it is reset before the
        // screen is built.
        StaticStateUtils.navigationcarousel_currentitem = 0;
        OverseasSecondActivity nav = Robolectric.buildActivity(OverseasSecondActivity.class).setup().get();
        final ViewPager ads = (ViewPager) ((ViewGroup) nav.findViewById(R.id.custombanner)).getChildAt(0);
        final ViewPager pages = (ViewPager) nav.findViewById(R.id.vp);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for one ad page and for the second tab's list to hold 9 sites.
                return ads.getChildCount() == 1 && sites(pages, 1) != null && sites(pages, 1).getCount() == 9;
            }
        });
        ads.getChildAt(0).performClick();
        assertTrue(shadowOf(nav).getNextStartedActivity().getDataString().endsWith("/files/page/ad"));
        assertEquals(3, sites(pages, 0).getCount()); // the recommended sites
        nav.findViewById(R.id.rl_tab2).performClick();
        assertEquals(1, pages.getCurrentItem());
        ListView all = sites(pages, 1);
        all.getAdapter().getView(4, null, all).findViewById(R.id.list_item).performClick();
        Intent site = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://www.google.com", site.getDataString());
        // The next launch shows the cached config at once; the refresh that follows leaves it.
        OverseasSecondActivity again = Robolectric.buildActivity(OverseasSecondActivity.class).setup().get();
        idle(0);
        // A single idle is enough for 9 sites to show on the second launch, because the config
        // cached by the first launch is used at once.
        assertEquals(9, sites((ViewPager) again.findViewById(R.id.vp), 1).getCount());
    }

    @Test
    public void aSiteRowReusedForASiteWithoutABadgeShowsNone() throws Exception {
        OverseasActivity overseas = Robolectric.buildActivity(OverseasActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) overseas.findViewById(R.id.lv_overseas)).getRefreshableView();
        until(rows(list, 7));
        View recommended = list.getAdapter().getView(0, null, list);
        // Row 0's view is passed as convertView, so the adapter reuses it for Twitter at position
        // 5, which must show no badge drawable.
        View twitter = list.getAdapter().getView(5, recommended, list);
        assertEquals("Twitter", text(twitter, R.id.web_name));
        assertEquals(null, ((ImageView) twitter.findViewById(R.id.web_state)).getDrawable());
    }

    /** The site list of one tab, once its page is built. */
    private static ListView sites(ViewPager pages, int tab) {
        // Returns null until the adapter and the page's view exist, so polling callers can ask
        // early. It requires a FragmentPagerAdapter.
        View page = pages.getAdapter() == null ? null : ((FragmentPagerAdapter) pages.getAdapter()).getItem(tab).getView();
        return page == null ? null : (ListView) page.findViewById(android.R.id.list);
    }

    private static Callable<Boolean> rows(final ListView list, final int n) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Matches an exact count, not a minimum, so the condition also fails while a
                // refresh still shows more rows than expected.
                return list.getAdapter() != null && list.getAdapter().getCount() == n;
            }
        };
    }

    // ---- rules and error paths ----

    @Test
    public void anExpiredNodeTypeIsRenewedWithCoinsOnConnect() throws Exception {
        // An expiry of 0 marks node type 1 as expired for this account.
        server.setExpiry("13900000000", 1, 0);
        SmartLineActivity smart = smartLine("MainWisdomActivity");
        row((RecyclerView) smart.findViewById(R.id.galleryrv_smartline), 2, 0).findViewById(R.id.tv_smartline_use).performClick();
        untilFinishing(smart);
        // The two renewals leave 190 and then 180 coins, 10 apart, matching the card price that
        // starts with 10. The server and the "user" preferences must agree on the final amount.
        assertEquals(190, shadowOf(smart).getResultIntent().getIntExtra("current_coins", 0));
        server.setExpiry("13900000000", 1, 0);
        SelectLineActivity select = Robolectric.buildActivity(SelectLineActivity.class).setup().get();
        row(page(select, R.id.viewpager), R.id.tv_branch_node_name, "Japan").performClick();
        connectedNode(select);
        assertEquals(180, server.coins("13900000000"));
        assertEquals(180, new SPUtils("user").getInt("current_coins", 0));
    }

    @Test
    public void withoutCoinsAConnectOpensTheShop() throws Exception {
        // The account without coins; the card and selection screens finish before the shop opens,
        // while the server list stays open.
        signIn("13800000000");
        SmartLineActivity smart = smartLine("MainWisdomActivity");
        row((RecyclerView) smart.findViewById(R.id.galleryrv_smartline), 2, 0).findViewById(R.id.tv_smartline_use).performClick();
        untilFinishing(smart);
        assertTrue(next(smart) instanceof BuyDiamondActivity2);
        SelectLineActivity select = Robolectric.buildActivity(SelectLineActivity.class).setup().get();
        row(page(select, R.id.viewpager), R.id.tv_branch_node_name, "Japan").performClick();
        untilFinishing(select);
        assertTrue(next(select) instanceof BuyDiamondActivity2);
        ServerListSecondActivity list = Robolectric.buildActivity(ServerListSecondActivity.class).setup().get();
        row((RecyclerView) list.findViewById(R.id.rl_serverlist2), 2, 0);
        list.findViewById(R.id.iv_serverlist_readytouse).performClick();
        assertTrue(next(list) instanceof BuyDiamondActivity2);
        assertTrue(!list.isFinishing());
    }

    @Test
    public void aRejectedTokenShowsTheErrorPageAndRetryLoadsAfterSignIn() throws Exception {
        // The restart makes the server reject the token from setUp's sign-in, so each of the three
        // screens shows its error view.
        stopServer();
        startServer();
        SmartLineActivity smart = smartLine("MainWisdomActivity");
        SelectLineActivity select = Robolectric.buildActivity(SelectLineActivity.class).setup().get();
        ServerListSecondActivity list = Robolectric.buildActivity(ServerListSecondActivity.class).setup().get();
        until(shown(smart.findViewById(R.id.rl_error)));
        until(shown(select.findViewById(R.id.rl_error)));
        until(shown(list.findViewById(R.id.serverlist_blank)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After signing in again, each screen's retry control must reload its list.
        signIn("13900000000");
        smart.findViewById(R.id.tv_error_reset).performClick();
        row((RecyclerView) smart.findViewById(R.id.galleryrv_smartline), 2, 0);
        select.findViewById(R.id.tv_error_reset).performClick();
        row(page(select, R.id.viewpager), R.id.tv_branch_node_name, "Japan");
        list.findViewById(R.id.serverlist_reset).performClick();
        row((RecyclerView) list.findViewById(R.id.rl_serverlist2), 2, 0);
    }

    @Test
    public void favouritesKeepEachRegionApartFromItsCountry() throws Exception {
        SelectLineActivity select = Robolectric.buildActivity(SelectLineActivity.class).setup().get();
        // One tap stars Osaka in the search results. Japan's star is then tapped twice, on and
        // then off, so only Osaka stays in the favourites.
        RecyclerView asia = starOsakaInSearch(select, 1);
        row(asia, R.id.tv_branch_node_name, "Japan").findViewById(R.id.iv_branch_node_status).performClick();
        assertTrue(starred(row(asia, R.id.tv_branch_node_name, "Osaka")));
        assertTrue(!starred(row(asia, R.id.tv_branch_node_name, "Tokyo")));
        row(asia, R.id.tv_branch_node_name, "Japan").findViewById(R.id.iv_branch_node_collection).performClick();
        row(asia, R.id.tv_branch_node_name, "Japan").findViewById(R.id.iv_branch_node_collection).performClick();
        select.findViewById(R.id.iv_selectline_collect).performClick();
        RecyclerView favourites = (RecyclerView) select.findViewById(R.id.rv_collection);
        row(favourites, R.id.tv_collection_name, "Osaka");
        assertEquals(1, favourites.getAdapter().getItemCount());
    }

    @Test
    public void aRegionUnstarredInTheSearchIsNoLongerAFavourite() throws Exception {
        SelectLineActivity select = Robolectric.buildActivity(SelectLineActivity.class).setup().get();
        // Two taps star Osaka and then unstar it, so neither region is starred on the Asia page.
        RecyclerView asia = starOsakaInSearch(select, 2);
        row(asia, R.id.tv_branch_node_name, "Japan").findViewById(R.id.iv_branch_node_status).performClick();
        assertTrue(!starred(row(asia, R.id.tv_branch_node_name, "Osaka")));
        assertTrue(!starred(row(asia, R.id.tv_branch_node_name, "Tokyo")));
    }

    /** Taps Osaka's star in the search results the given number of times, clears the search and gives the Asia page. */
    private static RecyclerView starOsakaInSearch(SelectLineActivity select, int taps) throws Exception {
        // Waits for the pages before typing. The clear button at the end brings the continent
        // pages back.
        page(select, R.id.viewpager);
        type(select, R.id.et_selectline_search, "Osa");
        RecyclerView results = (RecyclerView) select.findViewById(R.id.rylv_selectline_search);
        for (int i = 0; i < taps; i++) {
            row(results, R.id.tv_branch_node_name, "Osaka").findViewById(R.id.iv_branch_node_collection).performClick();
        }
        select.findViewById(R.id.iv_selectline_clear).performClick();
        return page(select, R.id.viewpager);
    }

    private static boolean starred(View row) {
        Drawable star = ((ImageView) row.findViewById(R.id.iv_branch_node_collection)).getDrawable();
        // A row counts as starred when its star image was loaded from the "yes" mipmap.
        return shadowOf(star).getCreatedFromResId() == R.mipmap.branch_node_collection_yes;
    }

    private static Callable<Boolean> shown(final View view) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        };
    }
}
