// Stand-in for the CustomBanner library's CustomBanner (com.donkingliang.banner), not the original:
// a small replacement written from this app's callers, which only read the current page. A frame holding
// a ViewPager of pages of type T.
package com.donkingliang.banner;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CustomBanner<T> extends FrameLayout {

    private final ViewPager mBannerViewPager;

    public CustomBanner(Context context) {
        this(context, null);
    }

    public CustomBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBannerViewPager = new ViewPager(context);
        addView(mBannerViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 当前页的位置 */
    public int getCurrentItem() {
        return mBannerViewPager.getCurrentItem();
    }
}
