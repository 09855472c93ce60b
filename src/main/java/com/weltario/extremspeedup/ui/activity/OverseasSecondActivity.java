/*
 * Shows a banner of ads above a two-page pager of website lists. onCreate calls only initViews,
 * which itself runs initData and initListeners: the bar spacers are sized, the carousel request is
 * sent, and a navigation config cached as JSON is shown at once before a fresh one is requested.
 * Each request is added to SubscriptionManager under a tag that onDestroy cancels, and stores its
 * server update_at in the "config" preferences for the next call. On error code 777 one
 * LocalReceiver is registered for the request's action, and a matching broadcast repeats that
 * request. onDestroy also saves the banner position so the next applyAds starts from it.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.donkingliang.banner.CustomBanner;
import com.squareup.picasso.Picasso;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.NavigationConfig;
import com.weltario.extremspeedup.base.BaseActivity2;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.SubscriptionManager;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.NavigationCarouselResponse;
import com.weltario.extremspeedup.http.model.WebsitesResponse;
import com.weltario.extremspeedup.ui.adapter.WebsiteAdapter;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.BarUtils;
import com.weltario.extremspeedup.utils.DeviceUtils;
import com.weltario.extremspeedup.utils.JsonResolutionUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class OverseasSecondActivity extends BaseActivity2 implements View.OnClickListener {
    /**
     * Stays null until the first failure that needs a retry; the same object is reused for every
     * action so onDestroy has just one receiver to unregister.
     */
    private LocalReceiver receiver;
    /**
     * "user" holds the api_token, "config" holds the update_at stamps sent with each request, and
     * "json_cache" holds the last navigation config as JSON.
     */
    private SPUtils userPrefs, configPrefs, jsonCachePrefs;
    private Activity activity;
    private TextView statusBarTop, tab1Text, tab2Text, statusBarBottom;
    private CustomBanner<NavigationCarouselResponse.AdsBean> banner;
    private ImageView tabLine1, tabLine2;
    private RelativeLayout tab1Layout, tab2Layout, overseasLayout;
    private List<RelativeLayout> tabLayouts;
    private List<TextView> tabTextViews;
    /**
     * Kept across pager rebuilds; applyNavigationConfig opens the pager on this tab.
     */
    private int currentTab = 0;
    private final int tab1Index = 0, tab2Index = 1;
    private ViewPager viewPager;
    /**
     * Owned by the activity and read by OverseasFragmentPagerAdapter through the same reference.
     */
    private List<Fragment> fragments = new ArrayList<>();
    /**
     * configMissing is true when no cached config was found at start; it is then passed as
     * showErrorTip to loadWebsites and its retries.
     */
    private boolean signinRequired = false, configMissing = false;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Keeps currentTab and the tab highlight in step when the user swipes instead of
            // tapping a tab.
            switch (position) {
                case 0:
                    currentTab = 0;
                    selectTab(0);
                    break;
                case 1:
                    currentTab = 1;
                    selectTab(1);
                    break;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_overseas_second;
    }

    public void initViews() {
        activity = this;
        userPrefs = new SPUtils("user");
        configPrefs = new SPUtils("config");
        jsonCachePrefs = new SPUtils("json_cache");
        statusBarTop = findViewById(R.id.v_statusBar_top);
        statusBarBottom = findViewById(R.id.v_statusBar_bottom);
        banner = findViewById(R.id.custombanner);
        tab1Layout = findViewById(R.id.rl_tab1);
        tab2Layout = findViewById(R.id.rl_tab2);
        tab1Text = findViewById(R.id.tv_tab1);
        tab2Text = findViewById(R.id.tv_tab2);
        tabLine1 = findViewById(R.id.iv_oversea_tab_line1);
        tabLine2 = findViewById(R.id.iv_oversea_tab_line2);
        viewPager = findViewById(R.id.vp);
        overseasLayout = findViewById(R.id.rl_overseas);

        // initData and initListeners run from here, so they already have the views looked up
        // above.
        initData();
        initListeners();
    }

    public void initData() {
        adjustStatusBarHeight();
        adjustNavigationBarHeight();

        tabLayouts = new ArrayList<RelativeLayout>();
        tabLayouts.add(tab1Layout);
        tabLayouts.add(tab2Layout);
        tabTextViews = new ArrayList<TextView>();
        tabTextViews.add(tab1Text);
        tabTextViews.add(tab2Text);

        // The carousel request goes out before the cached navigation config is read.
        setupBanner();
        loadCachedConfig();
    }

    public void initListeners() {
        tab1Layout.setOnClickListener(this);
        tab2Layout.setOnClickListener(this);
        overseasLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_tab1:
                currentTab = 0;
                // setCurrentItem also triggers onPageSelected when the page changes, so selectTab
                // may run twice with the same index.
                viewPager.setCurrentItem(currentTab);
                selectTab(currentTab);
                break;
            case R.id.rl_tab2:
                currentTab = 1;
                viewPager.setCurrentItem(currentTab);
                selectTab(currentTab);
                break;
            case R.id.rl_overseas:
                this.finish();
                overridePendingTransition(0, R.anim.activity_down_out);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            ReceiverManager.getInstance().unregisterReceiver(activity, receiver);
            receiver = null;
        }
        // Stored in StaticStateUtils so that applyAds on the next visit opens the banner on this
        // page.
        StaticStateUtils.navigationcarousel_currentitem = banner.getCurrentItem();
        // These tags must match the ones used with SubscriptionManager.add in the two load
        // methods.
        SubscriptionManager.getInstance().cancel("navigationcarousel");
        SubscriptionManager.getInstance().cancel("websites2");
        // The pager adapter holds this same list, so once it is cleared getCount returns 0.
        fragments.clear();
        tabLayouts.clear();
        tabTextViews.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(0, R.anim.activity_down_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadNavigationCarousel(final boolean showErrorTip) {
        String uuid = DeviceUtils.getUUID();
        String api_token = userPrefs.getString("api_token", "");
        String app_channel = StaticStateUtils.getChannelName(activity);
        String app_version = StaticStateUtils.app_version;
        // 0 is sent when no stamp has been stored yet.
        long update_at = configPrefs.getLong("navigation_ad_update_at", 0);

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", uuid);
        params.put("app_channel", app_channel);
        params.put("app_version", app_version);
        // Appending "" turns the version name into a String value in the parameter map.
        params.put("app_version_number", AppUtils.getAppVersionName(activity) + "");
        params.put("update_at", update_at);
        SubscriptionManager.getInstance().add("navigationcarousel", ApiClient.newInstance().getApiService().getNavigationCarousel(api_token, params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, true, showErrorTip) {

                    public void handleResponse(ApiResponse<NavigationCarouselResponse> apiResponse) {
                        // A blank response or blank data leaves the stored stamp and the banner
                        // unchanged.
                        if (StringUtils.isBlank(apiResponse) || StringUtils.isBlank(apiResponse.getData())) {
                            return;
                        }

                        boolean hit_cache = apiResponse.getData().isHit_cache();
                        // The new stamp is saved and the ads are applied whether or not the server
                        // reports a cache hit.
                        configPrefs.put("navigation_ad_update_at", apiResponse.getData().getNavigation_ad_update_at());
                        applyAds(apiResponse.getData().getAds());
                    }

                    @Override
                    public void onFailure(String errorInfo, int errorCode) {
                        LogUtils.e("onFailure----->" + errorInfo + " | " + errorCode);
                        // Code 101 opens a TokenErrorDialog; code 777 may show the network-timeout
                        // controls and always registers the retry receiver.
                        if (errorCode == 101) {
                            new TokenErrorDialog(activity);
                        } else if (errorCode == 777) {
                            if (showErrorTip) {
                                StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_navigationcarousel);
                            }
                            registerLocalReceiver(StaticStateUtils.interface_navigationcarousel);
                        }
                    }

                    @Override
                    public void onSuccess(Object apiResponse) {
                        handleResponse((ApiResponse) apiResponse);
                    }
                }));
    }

    private void loadWebsites(final boolean showErrorTip) {
        String api_token = userPrefs.getString("api_token", "");
        long update_at = configPrefs.getLong("navigation_config_update_at", 0);

        HashMap<String, Object> params = new HashMap<>();
        params.put("update_at", update_at);
        SubscriptionManager.getInstance().add("websites2", ApiClient.newInstance().getApiService().getWebsitesV2(api_token, params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, true, showErrorTip) {

                    public void handleResponse(ApiResponse<NavigationConfig> apiResponse) {
                        if (StringUtils.isBlank(apiResponse) || StringUtils.isBlank(apiResponse.getData())) {
                            return;
                        }

                        boolean hit_cache = apiResponse.getData().isHit_cache();
                        configPrefs.put("navigation_config_update_at", apiResponse.getData().getNavigation_config_update_at());
                        // On a cache hit only the stamp is saved; the cached JSON and the pager
                        // stay as they are.
                        if (!hit_cache) {
                            JsonResolutionUtils.objectToJsonCache(apiResponse.getData(), NavigationConfig.class, jsonCachePrefs, "Websites2");
                            // Applied only when nothing was shown from the cache:
                            // applyNavigationConfig appends two fragments per call, so a second
                            // call would give the pager four pages.
                            if (showErrorTip) {
                                applyNavigationConfig(apiResponse.getData());
                            }
                        }
                    }

                    @Override
                    public void onFailure(String errorInfo, int errorCode) {
                        LogUtils.e("onFailure----->" + errorInfo + " | " + errorCode);
                        if (errorCode == 101) {
                            new TokenErrorDialog(activity);
                        } else if (errorCode == 777) {
                            // Here the timeout controls depend on signinRequired rather than
                            // showErrorTip; the receiver is registered in either case.
                            if (signinRequired) {
                                StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_websites2);
                            }
                            registerLocalReceiver(StaticStateUtils.interface_websites2);
                        }
                    }

                    @Override
                    public void onSuccess(Object apiResponse) {
                        handleResponse((ApiResponse) apiResponse);
                    }
                }));
    }

    /** 轮播图：点击打开广告链接，然后加载广告 */
    private void setupBanner() {
        banner.setOnPageClickListener(new CustomBanner.OnPageClickListener<NavigationCarouselResponse.AdsBean>() {
            @Override
            public void onPageClick(int position, NavigationCarouselResponse.AdsBean adsBean) {
                Intent intent = new Intent();
                // link_url is parsed into a URI and sent as an ACTION_VIEW intent, so the system
                // picks the app that opens it.
                intent.setData(Uri.parse(adsBean.getLink_url()));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }
        });
        // signinRequired is passed as showErrorTip for the carousel request and for its retries.
        loadNavigationCarousel(signinRequired);
    }

    /** 两个标签页：推荐网站 (website_type 1) 与全部网站 */
    private void applyNavigationConfig(NavigationConfig navigationConfig) {
        String api_token = userPrefs.getString("api_token", "");

        List<WebsitesResponse.WebsitesBean> recommended = new ArrayList<>();
        // Collects the sites whose website_type is 1 for the first tab.
        for (WebsitesResponse.WebsitesBean website : navigationConfig.getWebsites()) {
            if (website.getWebsite_type() == 1) {
                recommended.add(website);
            }
        }
        // Index 0 holds the filtered list and index 1 the full list, matching tab1 and tab2 and
        // the page numbers used by onClick and onPageSelected.
        fragments.add(websiteList(recommended));
        fragments.add(websiteList(navigationConfig.getWebsites()));
        // A new adapter is built on each call and takes the fragment count at construction.
        viewPager.setAdapter(new OverseasFragmentPagerAdapter());
        viewPager.addOnPageChangeListener(pageChangeListener);

        // With only two pages, an offscreen limit of 1 keeps both pages attached.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(currentTab);
        selectTab(currentTab);
        // The pager becomes visible only after a config has been applied, from the cache or from
        // the network.
        viewPager.setVisibility(View.VISIBLE);
    }

    /** 一个标签页的网站列表，点击一行打开该网站 */
    private ListFragment websiteList(List<WebsitesResponse.WebsitesBean> websites) {
        ListFragment fragment = new ListFragment();
        // Each tab gets its own WebsiteAdapter over the list passed in.
        fragment.setListAdapter(new WebsiteAdapter(activity, websites));
        return fragment;
    }

    /** 轮播图显示广告图片，回到上次离开时的那一页 */
    private void applyAds(List<NavigationCarouselResponse.AdsBean> adsBeans) {
        banner.setPages(new CustomBanner.ViewCreator<NavigationCarouselResponse.AdsBean>() {
            @Override
            public View createView(Context context, int position) {
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return imageView;
            }

            @Override
            public void updateUI(Context context, View view, int position, NavigationCarouselResponse.AdsBean adsBean) {
                // Picasso loads image_url asynchronously into the recycled ImageView for that
                // position.
                Picasso.with(context).load(adsBean.getImage_url()).into((ImageView) view);
            }
        }, adsBeans);
        // Restores the position that onDestroy saved on the previous visit.
        banner.setCurrentItem(StaticStateUtils.navigationcarousel_currentitem);
    }

    private void loadCachedConfig() {
        // Read under the same "Websites2" key that loadWebsites writes to after a fresh response.
        NavigationConfig navigationConfig = JsonResolutionUtils.jsonCacheToObject(NavigationConfig.class, jsonCachePrefs, "Websites2");
        if (StringUtils.isBlank(navigationConfig)) {
            configMissing = true;
        } else {
            applyNavigationConfig(navigationConfig);
            configMissing = false;
        }
        // A missing cache turns on showErrorTip, so the fresh response is applied and its errors
        // are shown.
        loadWebsites(configMissing);
    }

    private void adjustStatusBarHeight() {
        // The top spacer view is sized to the status bar height.
        int statusBarHeight = BarUtils.getStatusBarHeight(activity);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statusBarTop.getLayoutParams();
        layoutParams.height = statusBarHeight;
        statusBarTop.setLayoutParams(layoutParams);
    }

    private boolean hasNavigationBar() {
        boolean hasNavigationBar = false;
        // From API 17 the real display size, which includes the system bars, can be compared with
        // the usable size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            // Example: real height 1920 and usable height 1794 differ, so a navigation bar is
            // assumed.
            hasNavigationBar = realSize.y != size.y;
        } else {
            boolean menu = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // On older versions a bar is assumed only when the device has neither a permanent menu
            // key nor a back key.
            hasNavigationBar = !menu && !back;
        }
        return hasNavigationBar;

    }

    private void adjustNavigationBarHeight() {
        int navigationBarHeight = 0;
        int resourceId;
        Resources resources;
        if (!hasNavigationBar()) {
            // Without a navigation bar the bottom spacer gets the app's deimen_10x dimension
            // instead.
            navigationBarHeight = getResources().getDimensionPixelSize(R.dimen.deimen_10x);
        } else {
            resources = activity.getResources();
            // The bar height is read from the platform's own "navigation_bar_height" dimen
            // resource.
            resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) statusBarBottom.getLayoutParams();
        layoutParams.height = navigationBarHeight;
        statusBarBottom.setLayoutParams(layoutParams);
    }

    /**
     * The selected tab gets the first text colour and a visible underline; the other tab gets the
     * second colour and its underline is hidden.
     */
    public void selectTab(int index) {
        switch (index) {
            case 0:
                tab1Text.setTextColor(Color.parseColor("#ffffffff"));
                tabLine1.setVisibility(View.VISIBLE);
                tab2Text.setTextColor(Color.parseColor("#aeb5d3"));
                tabLine2.setVisibility(View.GONE);
                break;
            case 1:
                tab1Text.setTextColor(Color.parseColor("#aeb5d3"));
                tabLine1.setVisibility(View.GONE);
                tab2Text.setTextColor(Color.parseColor("#ffffffff"));
                tabLine2.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * One receiver, registered once for each action. Any exception during registration is printed.
     */
    public void registerLocalReceiver(String action) {
        try {
            // Created on first use and then reused, so each later call only adds one more action
            // to the same receiver.
            if (receiver == null) {
                receiver = new LocalReceiver();
            }
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            ReceiverManager.getInstance().registerReceiver(activity, receiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StaticStateUtils.interface_navigationcarousel.equals(intent.getAction())) {
                // Each retry repeats the request with the same flag the first call used.
                loadNavigationCarousel(signinRequired);
            } else if (StaticStateUtils.interface_websites2.equals(intent.getAction())) {
                loadWebsites(configMissing);
            }
        }
    }

    public class OverseasFragmentPagerAdapter extends FragmentPagerAdapter {
        private int pageCount;
        private List<Fragment> fragmentList;

        protected OverseasFragmentPagerAdapter() {
            // Uses the activity's support FragmentManager, so the pages are attached to this
            // activity.
            super(getSupportFragmentManager());
            // Shares the activity's list by reference, while pageCount is a snapshot taken at
            // construction.
            fragmentList = fragments;
            pageCount = fragments.size();
        }

        // Pages are kept alive instead of being destroyed
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public int getCount() {
            List<Fragment> list = this.fragmentList;
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        @Override
        public Fragment getItem(int position) {
            List<Fragment> list = this.fragmentList;
            // Returns null once the shared list has shrunk below the size it had at construction,
            // for example after onDestroy clears it.
            if (list != null && list.size() >= pageCount) {
                return this.fragmentList.get(position);
            }
            return null;
        }
    }

}
