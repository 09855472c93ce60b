// Stand-in for the CustomBanner library's CustomBanner (com.donkingliang.banner), not the original:
// a small replacement written from this app's callers, which set the pages, listen for page taps and
// read or set the current page. A frame holding a ViewPager of pages of type T.
package com.donkingliang.banner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public class CustomBanner<T> extends FrameLayout {

    private final ViewPager mBannerViewPager;
    private OnPageClickListener<T> mOnPageClickListener;

    public CustomBanner(Context context) {
        this(context, null);
    }

    public CustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBannerViewPager = new ViewPager(context);
        addView(mBannerViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 设置页面：creator 为每条数据建一个页面并填入数据 */
    public CustomBanner<T> setPages(final ViewCreator<T> creator, final List<T> data) {
        // This stub's pager neither wraps from the last page to the first nor draws a page
        // indicator, unlike the library's banner, which can turn endlessly and show indicator
        // dots.
        mBannerViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return data == null ? 0 : data.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                View view = creator.createView(getContext(), position);
                creator.updateUI(getContext(), view, position, data.get(position));
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnPageClickListener != null) {
                            mOnPageClickListener.onPageClick(position, data.get(position));
                        }
                    }
                });
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        return this;
    }

    /** 页面点击监听 */
    public CustomBanner<T> setOnPageClickListener(OnPageClickListener<T> listener) {
        mOnPageClickListener = listener;
        return this;
    }

    /** 当前页的位置 */
    public int getCurrentItem() {
        return mBannerViewPager.getCurrentItem();
    }

    /** 跳到某一页 */
    public CustomBanner<T> setCurrentItem(int position) {
        mBannerViewPager.setCurrentItem(position);
        return this;
    }

    /** 页面的创建与数据填充 */
    public interface ViewCreator<T> {
        View createView(Context context, int position);

        void updateUI(Context context, View view, int position, T t);
    }

    /** 页面点击回调 */
    public interface OnPageClickListener<T> {
        void onPageClick(int position, T t);
    }
}
