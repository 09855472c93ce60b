/*
 * Horizontal scroll strip of title TextViews tied to a ViewPager. setViewPager builds one title
 * per string inside a single LinearLayout child and wires each title's click to setCurrentItem. It
 * also moves its page-change listener from any earlier pager to the new one. onPageSelected
 * restyles the titles and scrolls the chosen one toward the centre, while onPageScrolled stores
 * the position and offset that dispatchDraw uses for the nav line. Before setViewPager there are
 * no titles, and the lines appear only once setBgLine or setNavLine gives them a height.
 */
package com.weltario.extremspeedup.ui.view.navigationbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of titles bound to a ViewPager: a tap on a title turns to its page, the selected
 * title takes the selected colour and size and is scrolled into view, and the nav line under the
 * titles follows the pager as it scrolls. Optional dividers between titles and a background line
 * along the bottom.
 */
public class NavitationFollowScrollLayout extends HorizontalScrollView {
    private LinearLayout titleLayout;
    /**
     * Starts empty so selectTitle and dispatchDraw loop over nothing before setViewPager runs.
     */
    private TextView[] textViews = new TextView[0];
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int unselectedColor, selectedColor;
    private int txtUnselectedSize, txtSelectedSize;
    private int dividerColor;
    private float dividerWidth, dividerMarginTop, dividerMarginBottom;
    private int bgLineHeight, bgLineColor;
    private int navLineHeight, navLineColor;
    /**
     * scrollPosition is the page at the left of the current scroll, and scrollOffset is the
     * fraction (0..1) moved toward the next page.
     */
    private int scrollPosition;
    private float scrollOffset;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NavitationFollowScrollLayout(Context context) {
        this(context, null);
    }

    public NavitationFollowScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
    }

    /**
     * 绑定ViewPager
     * titleWidth: width of each title in dp (0 = as wide as its text).
     * Divider width and margins are in dp; a width of 0 draws no dividers.
     */
    public void setViewPager(Context context, String[] titles, ViewPager viewPager, int unselectedColor, int selectedColor,
                             int txtUnselectedSize, int txtSelectedSize, int currentPosition, final boolean smoothScroll,
                             int dividerColor, float dividerWidth, float dividerMarginTop, float dividerMarginBottom,
                             int titleWidth) {
        // The colour arguments are resource ids, resolved here. The two text sizes are later
        // passed to setTextSize, which reads them as sp.
        this.unselectedColor = ContextCompat.getColor(context, unselectedColor);
        this.selectedColor = ContextCompat.getColor(context, selectedColor);
        this.txtUnselectedSize = txtUnselectedSize;
        this.txtSelectedSize = txtSelectedSize;
        this.dividerColor = ContextCompat.getColor(context, dividerColor);
        // Divider width and margins are stored in pixels, and dispatchDraw uses them directly.
        this.dividerWidth = dp2px(dividerWidth);
        this.dividerMarginTop = dp2px(dividerMarginTop);
        this.dividerMarginBottom = dp2px(dividerMarginBottom);

        // Clearing the children first lets a repeat call replace the titles, since
        // HorizontalScrollView holds a single child.
        removeAllViews();
        titleLayout = new LinearLayout(context);
        addView(titleLayout, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textViews = new TextView[titles.length];
        for (int i = 0; i < titles.length; i++) {
            TextView textView = new TextView(context);
            textView.setText(titles[i]);
            textView.setGravity(Gravity.CENTER);
            textView.setSingleLine();
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // A positive titleWidth gives every title that fixed width. Otherwise each title wraps
            // its text with 10 dp of padding on both sides.
            if (titleWidth > 0) {
                width = (int) dp2px(titleWidth);
            } else {
                int padding = (int) dp2px(10);
                textView.setPadding(padding, 0, padding, 0);
            }
            final int index = i;
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at click time, so after a rebind the clicks turn the newest
                    // pager.
                    NavitationFollowScrollLayout.this.viewPager.setCurrentItem(index, smoothScroll);
                }
            });
            titleLayout.addView(textView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            textViews[i] = textView;
        }

        // Detaches the listener from the previous pager so it can no longer move this strip.
        if (this.viewPager != null && pageChangeListener != null) {
            this.viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        this.viewPager = viewPager;
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                scrollPosition = position;
                scrollOffset = positionOffset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                selectTitle(position);
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
        // selectTitle and the scroll state are set directly, in case the pager is already on that
        // page and sends no selection event.
        viewPager.setCurrentItem(currentPosition);
        scrollPosition = currentPosition;
        scrollOffset = 0;
        selectTitle(currentPosition);
    }

    /** 设置底部背景线，高度单位dp */
    public void setBgLine(Context context, int height, int color) {
        // Truncated to whole pixels: 1 dp at density 2.75 gives 2 px. A height of 0 hides the
        // line.
        bgLineHeight = (int) dp2px(height);
        bgLineColor = ContextCompat.getColor(context, color);
        invalidate();
    }

    /** 设置跟随滑动的导航线，高度单位dp */
    public void setNavLine(Context context, int height, int color) {
        navLineHeight = (int) dp2px(height);
        navLineColor = ContextCompat.getColor(context, color);
        invalidate();
    }

    private void selectTitle(int position) {
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(i == position ? selectedColor : unselectedColor);
            textViews[i].setTextSize(i == position ? txtSelectedSize : txtUnselectedSize);
        }
        // An out-of-range position leaves every title unselected and skips the scroll.
        if (position >= 0 && position < textViews.length) {
            TextView selected = textViews[position];
            // Centres the title: with left 300, width 100 and a strip 400 wide, the target is 150,
            // which puts the title at 150..250. Before layout every width is 0, so the target is
            // 0.
            smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The lines are drawn after the children so they sit on top of the titles.
        super.dispatchDraw(canvas);
        int height = getHeight();
        if (dividerWidth > 0) {
            paint.setColor(dividerColor);
            for (int i = 0; i < textViews.length - 1; i++) {
                // Each divider is centred on a title's right edge, except after the last title, so
                // n titles get n−1 dividers.
                float x = textViews[i].getRight();
                canvas.drawRect(x - dividerWidth / 2, dividerMarginTop, x + dividerWidth / 2, height - dividerMarginBottom, paint);
            }
        }
        if (bgLineHeight > 0) {
            paint.setColor(bgLineColor);
            // Drawn in content coordinates, so the line spans the whole title row even when it is
            // wider than the strip.
            int width = Math.max(getWidth(), titleLayout == null ? 0 : titleLayout.getWidth());
            canvas.drawRect(0, height - bgLineHeight, width, height, paint);
        }
        if (navLineHeight > 0 && scrollPosition >= 0 && scrollPosition < textViews.length) {
            TextView current = textViews[scrollPosition];
            float left = current.getLeft();
            float right = current.getRight();
            if (scrollOffset > 0 && scrollPosition + 1 < textViews.length) {
                TextView next = textViews[scrollPosition + 1];
                // Interpolates toward the next title: with the current title at 0..100, the next
                // at 100..260 and offset 0.5, the line spans 50..180.
                left += (next.getLeft() - left) * scrollOffset;
                right += (next.getRight() - right) * scrollOffset;
            }
            paint.setColor(navLineColor);
            canvas.drawRect(left, height - navLineHeight, right, height, paint);
        }
    }

    private float dp2px(float dp) {
        // Multiplies by the display density, so 10 dp is 30 px at density 3.
        return dp * getResources().getDisplayMetrics().density;
    }
}
