/*
 * Shows a full-screen image guide for the mode saved under user_mode, with one ImageView per
 * picture inside a ViewPager. onCreate calls initViews, which picks the image set and builds every
 * page view up front. It then hands the views to PageAdapter and sizes the top and bottom spacer
 * views to the status bar and navigation bar heights. Tapping any page but the last moves forward
 * one page using currentPage, which the page-change listener keeps current. Tapping the last page
 * records that the guide for that mode was seen and closes the activity.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.utils.BarUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 使⽤模式引导页 界面
 */



public class GuidePagesUseModeActivity extends BaseActivity {
    /**
     * Set to this in initViews; adjustStatusBarHeight and adjustNavigationBarHeight read it, so
     * they must run after that assignment.
     */
    private Activity activity;



    @BindView(R.id.viewpager_guidepages)
    ViewPager viewPager;


    private List<View> pageViews; // 页面视图
    private PageAdapter adapter; // 页面适配器
    /**
     * Starts at 0 to match setCurrentItem(0); onPageSelected overwrites it, and the click listener
     * on the non-last pages adds one to it.
     */
    private int currentPage = 0; // 当前页
    private SPUtils spUtils; // SharedPreferences封装

    private int[] smartImages = new int[]{// 智能模式 引导页图片
            R.mipmap.guidepages_smart_bg_1, // 引导页
            R.mipmap.guidepages_smart_bg_2, // 引导页
            R.mipmap.guidepages_smart_bg_3, // 引导页
            R.mipmap.guidepages_smart_bg_4}; // 引导页

    private int[] tailormadeImages = new int[]{// 定制模式 引导页图片
            R.mipmap.guidepages_tailormade_bg_1, // 引导页
            R.mipmap.guidepages_tailormade_bg_2, // 引导页
            R.mipmap.guidepages_tailormade_bg_3, // 引导页
            R.mipmap.guidepages_tailormade_bg_4}; // 引导页

    /**
     * Holds whichever image set loadPageImages chose; its length fixes the number of pages.
     */
    private int[] pageImages;

    private TextView statusBarTop;
    private TextView statusBarBottom;

    //加载引导图片
    private void loadPageImages() {
        // With the default 7771, a missing setting takes the first branch, so the smartImages set
        // is shown.
        int userMode = spUtils.getInt("user_mode", 7771);
        if (userMode == 7771) {
            pageImages = new int[smartImages.length];
            for (int i = 0; i < smartImages.length; i++) {
                pageImages[i] = smartImages[i];
            }
        } else if (userMode == 7772) {
            pageImages = new int[tailormadeImages.length];
            for (int i = 0; i < tailormadeImages.length; i++) {
                pageImages[i] = tailormadeImages[i];
            }
        }
        //创建每一页对应的View
        createPageViews();

    }
    // 适配顶部状态栏高度
    private void adjustStatusBarHeight() {
        //获取status_bar_height的值
        int statusBarHeight = BarUtils.getStatusBarHeight(activity);

        // The cast assumes statusBarTop sits in a RelativeLayout; its height is set to the status
        // bar height.
        RelativeLayout.LayoutParams topParam = (RelativeLayout.LayoutParams) statusBarTop.getLayoutParams();
        topParam.height = statusBarHeight;
        statusBarTop.setLayoutParams(topParam);

    }


    /**
     * From API 17 on, compares the display's real height with its usable height, for example real
     * 1920 and usable 1794 differ, so a bar is assumed. Older devices count as having a bar only
     * when they report neither a permanent menu key nor a back key.
     */
    public boolean hasNavigationBar() {
        boolean hasNavigationBar = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            hasNavigationBar = realSize.y != size.y;
        } else {
            boolean menu = ViewConfiguration.get(this).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (menu || back) {
                hasNavigationBar = false;
            } else {
                hasNavigationBar = true;
            }
        }
    return hasNavigationBar;
    }

    // 适配底部导航栏高度
    private void adjustNavigationBarHeight() {
        int navigationBarHeight;
        if (!hasNavigationBar()) {
            // Without a navigation bar, the bottom spacer still gets the fixed deimen_20x height
            // rather than zero.
            navigationBarHeight = getResources().getDimensionPixelSize(R.dimen.deimen_20x);
        } else {
            // Looks up the platform dimension navigation_bar_height by name in the android package
            // and converts it to pixels.
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
            //设置statusBarBottom的高度
            RelativeLayout.LayoutParams bottomParam = (RelativeLayout.LayoutParams) statusBarBottom.getLayoutParams();
            bottomParam.height = navigationBarHeight;
            statusBarBottom.setLayoutParams(bottomParam);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guidepagesusemode;
    }

    /**
     * 初始化界面控件
     */
    public void initViews() {
        // Order matters here: spUtils, pageViews and adapter must exist before loadPageImages,
        // because it reads user_mode and createPageViews fills pageViews. The adapter is attached
        // afterwards, so getCount already sees every page.
        activity = this;
        statusBarTop=findViewById(R.id.v_statusBar_top);
        statusBarBottom=findViewById(R.id.v_statusBar_bottom);
        spUtils = new SPUtils("user");
        pageViews = new ArrayList<>();
        adapter = new PageAdapter();
        loadPageImages(); // 加载引导页图片

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        // 设置页面切换监听器
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // 适配顶部状态栏高度
        adjustStatusBarHeight();
        // 适配底部导航栏高度
        adjustNavigationBarHeight();


    }

    /**
     * 创建每一页引导图片
     */
    public void createPageViews() {
        // A single LayoutParams instance is shared by every page, and each ImageView fills the
        // pager and scales its picture with FIT_CENTER.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < pageImages.length; i++) {
            ImageView iv = new ImageView(GuidePagesUseModeActivity.this);
            iv.setLayoutParams(params);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                iv.setImageDrawable(getResources().getDrawable(pageImages[i],getTheme()));
            } else {
                iv.setImageDrawable(getResources().getDrawable(pageImages[i]));
            }
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // With four images, pages 0 to 2 get the advancing listener and page 3 gets the
            // finishing one.
            if (i == pageImages.length - 1) {
                iv.setOnClickListener(new View.OnClickListener() { // 如果是最后一页引导图片，需设置监听
                    @Override
                    public void onClick(View v) {
                        // Reads user_mode again with the same 7771 default, so the flag it clears
                        // matches the image set that was shown.
                        int userMode = spUtils.getInt("user_mode", 7771);
                        // 隐藏引导页,保存使用过应用
                        if (userMode == 7771) {
                            spUtils.put("smart_is_first", false);
                        } else if (userMode == 7772) {
                            spUtils.put("tailormade_is_first", false);
                        }
                        finish();
                    }
                });
            } else {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moves on from the position last reported by onPageSelected, not from
                        // this view's own index.
                        viewPager.setCurrentItem(currentPage + 1);
                    }
                });
            }
            pageViews.add(iv);
        }
    }





    /**
     * 引导页 适配器
     */
    class PageAdapter extends PagerAdapter {
        /**
         * Each page view is its own key, because instantiateItem returns the view it adds, so an
         * identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Returns 0 when pageViews is blank or empty; otherwise it returns the number of views
            // built from the loaded images.
            if (!StringUtils.isBlank(pageViews) && pageViews.size() > 0) {
                return pageViews.size();
            }
            return 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        /**
         * Adds the prebuilt view for this position to the pager at child index 0 and returns it as
         * the page key; destroyItem later removes that same view.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pageViews.get(position), 0);
            return pageViews.get(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After super.onDestroy, drops the image array and then empties and releases the page
        // list; the guards skip each step when the value is already blank or empty.
        if (!StringUtils.isBlank(pageImages) && pageImages.length != 0) {
            pageImages = null;
        }
        if (!StringUtils.isBlank(pageViews) && pageViews.size() > 0) {
            pageViews.clear();
            pageViews = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super, so the default key handling,
        // including back, is bypassed and the guide is left by tapping its last page.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
