/*
 * Shows a fixed set of full-screen guide images in a ViewPager, one page per entry in bgResIds.
 * initPager builds every page view up front with createPages and hands them to PagesAdapter, which
 * only attaches and detaches those prebuilt views. Tapping a page moves to the next one; tapping
 * the last page stores in the config preferences that the guide has been seen, opens
 * MainWisdomActivity and finishes. currentPage follows both swipes and taps, so a tap advances
 * from the page on screen.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ============================================================================
 *
 * 引导界面
 *
 * ============================================================================
 */
public class GuidePagesActivity extends BaseActivity {
    private Activity activity;
    /**
     * Filled once by createPages; the adapter serves pages from this list by position.
     */
    private List<View> pageViews;
    @BindView(R.id.viewpager_guidepages)
    ViewPager viewPager;
    private PagesAdapter pageAdapter;
    /**
     * The order here is the page order, and the last entry is the page whose tap leaves the guide.
     */
    private int[] bgResIds = new int[]{R.mipmap.guidepages_bg_1, R.mipmap.guidepages_bg_2, R.mipmap.guidepages_bg_3};
    private int currentPage = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guidepages;
    }

    /**
     * ==========================
     * 初始化引导页面
     * ==========================
     */
    public void initPager() {
        activity = this;
        pageViews = new ArrayList<>();

        pageAdapter = new PagesAdapter();
        // createPages runs before setAdapter, so getCount already sees every page when the pager
        // first asks.
        createPages();
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(currentPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Kept in step with the visible page so the tap handler advances from where the
                // user is.
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }


    /**
     * ==========================
     * 创建页面、设置监听
     * ==========================
     */
    public void createPages() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView pageView;
        for (int i = 0; i < bgResIds.length; i++) {
            pageView = new ImageView(this);
            pageView.setLayoutParams(params);
            // The getDrawable overload taking a theme exists from Lollipop on; older versions use
            // the one without a theme.
            pageView.setImageDrawable(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(bgResIds[i], getTheme()) : getResources().getDrawable(bgResIds[i]));
            pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            //在最后一页添加点击事件
            pageView.setOnClickListener((i == bgResIds.length - 1) ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //固定名称命名，用以区分是否是第一次启动
                    SPUtils prefs = new SPUtils("config");
                    // Stored before leaving, so is_first reads false on later starts.
                    prefs.put("is_first", false);
                    Intent intent = new Intent(activity, MainWisdomActivity.class);
                    intent.putExtra("classname", "GuidePagesActivity");
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                    // MainWisdomActivity in the task rather than stacking a new copy over them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(currentPage + 1);
                }
            });
            pageViews.add(pageView);//添加页面
        }
    }


    class PagesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Returns 0 when pageViews fails the StringUtils.isBlank check or is empty, otherwise
            // its size.
            return (!StringUtils.isBlank(pageViews) && pageViews.size() > 0) ? pageViews.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, because instantiateItem returns the view.
            return view == object;
        }

        /**
         * Only detaches the view from the pager; it stays in pageViews and is added again when its
         * page comes back.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        /**
         * Adds the prebuilt view for this position and returns that same view as the page key.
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
        initPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears and drops the page views when the activity is destroyed.
        if (!StringUtils.isBlank(pageViews) && pageViews.size() > 0) {
            pageViews.clear();
            pageViews = null;
        }
    }
}
