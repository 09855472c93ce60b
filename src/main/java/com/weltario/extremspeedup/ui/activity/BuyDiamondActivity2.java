/*
 * Shows a header strip of five tab slots above a ViewPager of plan pages, and fills both from a
 * plans request sent when the screen is created. onCreate binds the views. initData then reads the
 * starting tab id and caller names from the intent, groups the header views into index-parallel
 * lists, sets up the billing helper on the google channel and calls loadPlans. A successful reply
 * builds one fragment per tab and opens the page whose tab id matches the intent. A failure with
 * code 777 registers a receiver whose broadcast repeats the request. Header clicks and page swipes
 * both go through updateTabStyles, and the back key and the return button share one exit path.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.Plansv2Response;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.fragment.BuyDiamondFragmentOne;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;
import com.weltario.extremspeedup.utils.googleplayutils.CustomizeGooglePayUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class BuyDiamondActivity2 extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;

    private LocalReceiver localReceiver;
    /**
     * Soft reference to this activity, read in onDestroy so the receiver is unregistered with the
     * same activity it was registered with.
     */
    private SoftReference<Activity> activityRef;
    private Activity activity;
    /**
     * Static, so one billing helper is shared by every instance of this screen. It is created only
     * in initData on the google channel; onActivityResult and onDestroy read it.
     */
    public static CustomizeGooglePayUtils googlePay;

    private RelativeLayout module1Layout;
    private RelativeLayout module2Layout;
    private RelativeLayout module3Layout;
    private RelativeLayout module4Layout;
    private RelativeLayout module5Layout;

    private TextView module1Title;
    private TextView module2Title;
    private TextView module3Title;
    private TextView module4Title;
    private TextView module5Title;

    /**
     * Backgrounds behind each header title; updateTabStyles switches each one between the selected
     * and the unselected drawable.
     */
    private RelativeLayout blockingLayout1;
    private RelativeLayout blockingLayout2;
    private RelativeLayout blockingLayout3;
    private RelativeLayout blockingLayout4;
    private RelativeLayout blockingLayout5;

    /**
     * Each icon is shown only when the server marks its tab as recommended.
     */
    private ImageView recommendIcon1;
    private ImageView recommendIcon2;
    private ImageView recommendIcon3;
    private ImageView recommendIcon4;
    private ImageView recommendIcon5;

    private TextView rechargeDescription;
    private LinearLayout tabContainer;
    private ImageView returnButton;
    private TextView payPriceView;

    /**
     * These lists hold the numbered header views in order, so list index i matches pager position
     * i and tab i of the plans reply.
     */
    private List<TextView> tabTitles;
    private List<RelativeLayout> moduleLayouts;
    private List<ImageView> recommendIcons;

    private DiamondPagerAdapter pagerAdapter;
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Server-side tab ids in the form used by the tab_id extra; only TAB_ID_1 is read, as the
     * default.
     */
    private final int TAB_ID_0 = 0;
    private final int TAB_ID_1 = 1;
    private final int TAB_ID_2 = 2;
    private final int TAB_ID_3 = 3;
    private final int TAB_ID_4 = 4;

    /**
     * Server tab id asked for by the caller, not a pager position; handleTabsResponse turns it
     * into selectedIndex.
     */
    private int selectedTabId = TAB_ID_1;
    /**
     * Pager position to open. It stays 0 when no returned tab has the requested id.
     */
    private int selectedIndex = 0;

    /**
     * Caller names taken from the intent extras. When className is SmartLineActivity, the exit
     * path reopens that screen and hands intentClassName back to it.
     */
    private String className = "";
    private String intentClassName = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_buydiamond_two2;
    }

    /**
     * Binds every view by id first and only then runs initData and setClickListeners. initData
     * needs activity to be assigned and the header views to be found before it builds its lists
     * and starts the request.
     */
    public void initViews() {
        activity = this;
        // The soft reference is taken here because onDestroy relies on it being set.
        activityRef = new SoftReference<>(activity);
        module1Layout = (RelativeLayout) findViewById(R.id.rl_buydiamond_modules1);
        module2Layout = (RelativeLayout) findViewById(R.id.rl_buydiamond_modules2);
        module3Layout = (RelativeLayout) findViewById(R.id.rl_buydiamond_modules3);
        module4Layout = (RelativeLayout) findViewById(R.id.rl_buydiamond_modules4);
        module5Layout = (RelativeLayout) findViewById(R.id.rl_buydiamond_modules5);
        module1Title = (TextView) findViewById(R.id.tv_buydiamond_modules1);
        module2Title = (TextView) findViewById(R.id.tv_buydiamond_modules2);
        module3Title = (TextView) findViewById(R.id.tv_buydiamond_modules3);
        module4Title = (TextView) findViewById(R.id.tv_buydiamond_modules4);
        module5Title = (TextView) findViewById(R.id.tv_buydiamond_modules5);
        blockingLayout1 = (RelativeLayout) findViewById(R.id.rl_buydiamond_blocking1);
        blockingLayout2 = (RelativeLayout) findViewById(R.id.rl_buydiamond_blocking2);
        blockingLayout3 = (RelativeLayout) findViewById(R.id.rl_buydiamond_blocking3);
        blockingLayout4 = (RelativeLayout) findViewById(R.id.rl_buydiamond_blocking4);
        blockingLayout5 = (RelativeLayout) findViewById(R.id.rl_buydiamond_blocking5);
        recommendIcon1 = (ImageView) findViewById(R.id.iv_buydiamond_recommend1);
        recommendIcon2 = (ImageView) findViewById(R.id.iv_buydiamond_recommend2);
        recommendIcon3 = (ImageView) findViewById(R.id.iv_buydiamond_recommend3);
        recommendIcon4 = (ImageView) findViewById(R.id.iv_buydiamond_recommend4);
        recommendIcon5 = (ImageView) findViewById(R.id.iv_buydiamond_recommend5);
        tabContainer = (LinearLayout) findViewById(R.id.ll_buydiamond1);
        viewPager = (ViewPager) findViewById(R.id.vp_buydiamond);
        returnButton = (ImageView) findViewById(R.id.iv_buydiamond_return);
        rechargeDescription = (TextView) findViewById(R.id.tv_buydiamond_rechargedescription);
        payPriceView = (TextView) findViewById(R.id.tv_buy_price);
        initData();
        setClickListeners();
    }

    public void initData() {
        Intent intent = getIntent();
        // A missing tab_id falls back to TAB_ID_1. The string extras can come back null, and the
        // literal-first equals checks on className simply return false then.
        selectedTabId = intent.getIntExtra("tab_id", TAB_ID_1);
        className = intent.getStringExtra("classname");
        intentClassName = intent.getStringExtra("intent_classname");

        // Filled after the views were bound, so each list holds the found header views in slot
        // order 1 to 5.
        tabTitles = new ArrayList<>();
        tabTitles.add(module1Title);
        tabTitles.add(module2Title);
        tabTitles.add(module3Title);
        tabTitles.add(module4Title);
        tabTitles.add(module5Title);

        moduleLayouts = new ArrayList<>();
        moduleLayouts.add(module1Layout);
        moduleLayouts.add(module2Layout);
        moduleLayouts.add(module3Layout);
        moduleLayouts.add(module4Layout);
        moduleLayouts.add(module5Layout);

        recommendIcons = new ArrayList<>();
        recommendIcons.add(recommendIcon1);
        recommendIcons.add(recommendIcon2);
        recommendIcons.add(recommendIcon3);
        recommendIcons.add(recommendIcon4);
        recommendIcons.add(recommendIcon5);

        // Only the google channel builds and initializes the billing helper; on other channels the
        // static googlePay keeps whatever value it already had.
        if ("google".equals(StaticStateUtils.getChannelName(activity))) {
            googlePay = new CustomizeGooglePayUtils(activity);
            googlePay.initPay();
        }
        loadPlans();
    }

    public void setClickListeners() {
        module1Layout.setOnClickListener(this);
        module2Layout.setOnClickListener(this);
        module3Layout.setOnClickListener(this);
        module4Layout.setOnClickListener(this);
        module5Layout.setOnClickListener(this);
        returnButton.setOnClickListener(this);
        payPriceView.setOnClickListener(this);
    }

    /**
     * Requests the plan tabs with the saved token and a map of platform, channel and app version.
     * The call runs on the io scheduler and its callbacks run on the main thread, where they
     * change views.
     */
    public void loadPlans() {
        // An absent token is sent as an empty string; the same token is passed on to every plan
        // fragment.
        String token = new SPUtils("user").getString("api_token", "");
        Map map = new HashMap();
        map.put("platform", "android");
        map.put("app_channel", StaticStateUtils.getChannelName(activity));
        map.put("app_version", StaticStateUtils.app_version);
        // The version name is concatenated with an empty string, so a null name is sent as the
        // text null instead of a null value.
        map.put("app_version_number", AppUtils.getAppVersionName(activity) + "");
        ApiClient.newInstance().getApiService().getPlansV2(token, map)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<Plansv2Response>>(activity, true, true) {
                    @Override
                    public void onSuccess(ApiResponse<Plansv2Response> response) {
                        // handleTabsResponse checks isSuccess itself and hides the tab area when
                        // the reply is not usable.
                        handleTabsResponse(response, token);
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        // Every failure first hides the header strip and the pager, then handles
                        // the specific code.
                        tabContainer.setVisibility(View.GONE);
                        viewPager.setVisibility(View.GONE);
                        LogUtils.i("onFailuremessage----->" + message);
                        // Code 101 opens the token error dialog and returns early, so no toast
                        // appears. Code 777 sets up the timeout controls and registers a receiver
                        // for the plans action so a later broadcast reruns loadPlans. Code 777 and
                        // all other codes end with a long toast of the message.
                        if (code == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        } else if (code == 777) {
                            StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_plans);
                            registerLocalReceiver(StaticStateUtils.interface_plans);
                        }
                        ToastUtils.showLongToast(message);
                    }
                });
    }

    private void handleTabsResponse(ApiResponse<Plansv2Response> response, String token) {
        // Tabs are shown only for a successful reply with at least one tab; anything else hides
        // the header strip and the pager.
        if (response.isSuccess() && response.getData().getTabs().size() > 0) {
            // Keeps one page on each side of the current page alive.
            viewPager.setOffscreenPageLimit(1);

            // Tab i gets fragment i, header title i, slot layout i and recommend icon i, so a
            // tab's position in the reply decides its header slot. Each slot that receives a tab
            // is made visible.
            for (int i = 0; i < response.getData().getTabs().size(); i++) {
                fragments.add(BuyDiamondFragmentOne.newInstance(response.getData().getTabs().get(i), token));
                // When the app language is English, the tab name goes through
                // diamondMealtoEnglish; otherwise the server's name is shown as is.
                if ("en".equals(StaticStateUtils.judgmentLanguage()))
                    tabTitles.get(i).setText(StaticStateUtils.diamondMealtoEnglish(response.getData().getTabs().get(i).getName()));
                else
                    tabTitles.get(i).setText(response.getData().getTabs().get(i).getName());
                moduleLayouts.get(i).setVisibility(View.VISIBLE);

                if (response.getData().getTabs().get(i).isIs_recommend())
                    recommendIcons.get(i).setVisibility(View.VISIBLE);
                else
                    recommendIcons.get(i).setVisibility(View.GONE);

                // Example: tab_id 1 with reply tab ids 3, 1, 2 gives selectedIndex 1. If no id
                // matches, the index stays 0 and the first page opens; if several match, the last
                // one wins.
                if (selectedTabId == response.getData().getTabs().get(i).getId())
                    selectedIndex = i;
            }

            // count is the fragment list's size at this moment; for example, four tabs give count
            // 4.
            pagerAdapter = new DiamondPagerAdapter(getSupportFragmentManager(), fragments, fragments.size());
            viewPager.setAdapter(pagerAdapter);
            // The listener is attached before setCurrentItem, so moving to a nonzero index also
            // restyles the headers through onPageSelected.
            viewPager.addOnPageChangeListener(pageChangeListener);

            // With selectedIndex 0 the pager is already on page 0 and reports no page change, so
            // the next line styles the headers directly.
            viewPager.setCurrentItem(selectedIndex);
            updateTabStyles(selectedIndex);
            // The recharge text comes from the pay_desc value saved in the config preferences, and
            // is empty when that value is absent.
            rechargeDescription.setText(new SPUtils("config").getString("pay_desc", ""));

            tabContainer.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
        } else {
            tabContainer.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the header styling in step with swipes; the scroll callbacks are left empty.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            updateTabStyles(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * Each case styles one header with the selected color, bold type and selected background, and
     * resets the other four to the unselected color, normal type and unselected background.
     * Positions outside 0 to 4 change nothing.
     */
    public void updateTabStyles(int currentTab) {
        switch (currentTab) {
            case 0:
                module1Title.setTextColor(Color.parseColor("#372100"));
                module1Title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                blockingLayout1.setBackgroundResource(R.drawable.buydiamond_selected_bg);

                module2Title.setTextColor(Color.parseColor("#e59401"));
                module2Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout2.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module3Title.setTextColor(Color.parseColor("#e59401"));
                module3Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout3.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module4Title.setTextColor(Color.parseColor("#e59401"));
                module4Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout4.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module5Title.setTextColor(Color.parseColor("#e59401"));
                module5Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout5.setBackgroundResource(R.drawable.buydiamond_unselected_bg);
                break;
            case 1:
                module2Title.setTextColor(Color.parseColor("#372100"));
                module2Title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                blockingLayout2.setBackgroundResource(R.drawable.buydiamond_selected_bg);

                module1Title.setTextColor(Color.parseColor("#e59401"));
                module1Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout1.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module3Title.setTextColor(Color.parseColor("#e59401"));
                module3Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout3.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module4Title.setTextColor(Color.parseColor("#e59401"));
                module4Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout4.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module5Title.setTextColor(Color.parseColor("#e59401"));
                module5Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout5.setBackgroundResource(R.drawable.buydiamond_unselected_bg);
                break;
            case 2:
                module3Title.setTextColor(Color.parseColor("#372100"));
                module3Title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                blockingLayout3.setBackgroundResource(R.drawable.buydiamond_selected_bg);

                module1Title.setTextColor(Color.parseColor("#e59401"));
                module1Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout1.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module2Title.setTextColor(Color.parseColor("#e59401"));
                module2Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout2.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module4Title.setTextColor(Color.parseColor("#e59401"));
                module4Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout4.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module5Title.setTextColor(Color.parseColor("#e59401"));
                module5Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout5.setBackgroundResource(R.drawable.buydiamond_unselected_bg);
                break;
            case 3:
                module4Title.setTextColor(Color.parseColor("#372100"));
                module4Title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                blockingLayout4.setBackgroundResource(R.drawable.buydiamond_selected_bg);

                module1Title.setTextColor(Color.parseColor("#e59401"));
                module1Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout1.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module2Title.setTextColor(Color.parseColor("#e59401"));
                module2Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout2.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module3Title.setTextColor(Color.parseColor("#e59401"));
                module3Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout3.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module5Title.setTextColor(Color.parseColor("#e59401"));
                module5Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout5.setBackgroundResource(R.drawable.buydiamond_unselected_bg);
                break;
            case 4:
                module5Title.setTextColor(Color.parseColor("#372100"));
                module5Title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                blockingLayout5.setBackgroundResource(R.drawable.buydiamond_selected_bg);

                module1Title.setTextColor(Color.parseColor("#e59401"));
                module1Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout1.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module2Title.setTextColor(Color.parseColor("#e59401"));
                module2Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout2.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module3Title.setTextColor(Color.parseColor("#e59401"));
                module3Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout3.setBackgroundResource(R.drawable.buydiamond_unselected_bg);

                module4Title.setTextColor(Color.parseColor("#e59401"));
                module4Title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                blockingLayout4.setBackgroundResource(R.drawable.buydiamond_unselected_bg);
                break;
        }
    }

    /**
     * Registers at most once. After the first call localReceiver is set, so later calls do
     * nothing, even with another action, until onDestroy clears it. Exceptions are printed and
     * logged, not rethrown.
     */
    public void registerLocalReceiver(String action) {
        try {
            if (localReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(action);
                localReceiver = new LocalReceiver();
                ReceiverManager.getInstance().registerReceiver(activity, localReceiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.i("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (googlePay.mHelper == null) {
            LogUtils.e("mHelper为空");
            return;
        }
        if (!googlePay.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else
            LogUtils.i("onActivityResult handled by IABUtil.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ("SmartLineActivity".equals(className)) {
                // Clears the shared classname before the caller screen is reopened.
                StaticStateUtils.classname = "";
                Intent intent = new Intent(activity, SmartLineActivity.class);
                intent.putExtra("intent_classname", intentClassName);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
            finish();
            // Applied right after finish, so there is no enter animation and the exit uses the
            // slide-down animation.
            overridePendingTransition(0, R.anim.activity_down_out);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // setCurrentItem also triggers onPageSelected, so the headers are styled twice.
            case R.id.rl_buydiamond_modules1:
                viewPager.setCurrentItem(0);
                updateTabStyles(0);
                break;
            case R.id.rl_buydiamond_modules2:
                viewPager.setCurrentItem(1);
                updateTabStyles(1);
                break;
            case R.id.rl_buydiamond_modules3:
                viewPager.setCurrentItem(2);
                updateTabStyles(2);
                break;
            case R.id.rl_buydiamond_modules4:
                viewPager.setCurrentItem(3);
                updateTabStyles(3);
                break;
            case R.id.rl_buydiamond_modules5:
                viewPager.setCurrentItem(4);
                updateTabStyles(4);
                break;
            case R.id.iv_buydiamond_return:
                if ("SmartLineActivity".equals(className)) {
                    StaticStateUtils.classname = "";
                    Intent intent = new Intent(activity, SmartLineActivity.class);
                    intent.putExtra("intent_classname", intentClassName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
                finish();
                overridePendingTransition(0, R.anim.activity_down_out);
                break;
            case R.id.tv_buy_price:
                // This screen is not finished here, only the order screen is opened.
                StaticStateUtils.intentToJump(activity, OrderActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
        }
    }

    /**
     * Serves the plan fragments to the pager. getCount follows the list's current size, while
     * count only controls getItem.
     */
    class DiamondPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragmentList;
        private int count = 3;

        public DiamondPagerAdapter(FragmentManager fm, List<Fragment> list, int count) {
            super(fm);
            this.fragmentList = list;
            if (StringUtils.isBlank(count) && count == 0) {
            } else
                this.count = count;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a fragment only while the list holds at least count entries. Because count
            // is the list size taken at construction, the list built in handleTabsResponse meets
            // this.
            return (fragmentList != null && fragmentList.size() >= count) ? fragmentList.get(position) : null;
        }

        @Override
        public int getCount() {
            return fragmentList == null ? 0 : fragmentList.size();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (localReceiver != null && activityRef.get() != null) {
            ReceiverManager.getInstance().unregisterReceiver(activityRef.get(), localReceiver);
            localReceiver = null;
        }
        if (!StringUtils.isBlank(googlePay))
            googlePay.onDestroy();
    }

    /**
     * Reruns loadPlans when the plans broadcast arrives after a 777 failure; other actions are
     * ignored.
     */
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (StaticStateUtils.interface_plans.equals(intent.getAction()))
                loadPlans();
        }
    }
}
