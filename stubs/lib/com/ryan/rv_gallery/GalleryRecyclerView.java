// Stand-in for the rv-gallery library's GalleryRecyclerView (com.ryan.rv_gallery), not the original:
// a small replacement written from this app's callers. A horizontal RecyclerView that pages one card at a
// time (PagerSnapHelper): each card is the width less the page margins and the visible part of its
// neighbours, cards away from the centre are scaled down by the anim factor, fling speed is capped, and
// auto-play moves to the next card at the given interval.
package com.ryan.rv_gallery;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class GalleryRecyclerView extends RecyclerView {

    public static final int ANIM_TYPE_SCALE = 0;

    private final PagerSnapHelper mSnapHelper = new PagerSnapHelper();
    private int mFlingSpeed = 1000;
    private int mPageMargin;
    private int mLeftPageVisibleWidth;
    private float mAnimFactor = 0.2f;
    private int mAnimType = ANIM_TYPE_SCALE;
    private boolean mAutoPlay;
    private int mInterval = 1000;
    private int mInitPosition;
    private boolean mDecorationAdded;

    private final ItemDecoration mPageDecoration = new ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            // The first and last cards keep the neighbours' visible width beside them, so every card can be centred.
            int side = mLeftPageVisibleWidth + mPageMargin;
            int itemWidth = parent.getWidth() - 2 * side - 2 * mPageMargin;
            if (itemWidth > 0 && view.getLayoutParams().width != itemWidth) {
                view.getLayoutParams().width = itemWidth;
            }
            int position = parent.getChildAdapterPosition(view);
            outRect.set(mPageMargin + (position == 0 ? side : 0), 0, mPageMargin + (position == state.getItemCount() - 1 ? side : 0), 0);
        }
    };

    private final OnScrollListener mAnimListener = new OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            applyAnim();
        }
    };

    private final Runnable mAutoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (!mAutoPlay || getAdapter() == null || getAdapter().getItemCount() == 0) {
                return;
            }
            smoothScrollToPosition((getCurrentItem() + 1) % getAdapter().getItemCount());
            postDelayed(this, mInterval);
        }
    };

    public GalleryRecyclerView(Context context) {
        this(context, null);
    }

    public GalleryRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** 最大滑动速度 */
    public GalleryRecyclerView initFlingSpeed(int speed) {
        mFlingSpeed = speed;
        return this;
    }

    /** 卡片间距与两侧露出的宽度(dp) */
    public GalleryRecyclerView initPageParams(int pageMargin, int leftPageVisibleWidth) {
        mPageMargin = dpToPx(pageMargin);
        mLeftPageVisibleWidth = dpToPx(leftPageVisibleWidth);
        return this;
    }

    /** 缩放系数 */
    public GalleryRecyclerView setAnimFactor(float factor) {
        mAnimFactor = factor;
        return this;
    }

    /** 动画类型(ANIM_TYPE_SCALE) */
    public GalleryRecyclerView setAnimType(int type) {
        mAnimType = type;
        return this;
    }

    public GalleryRecyclerView autoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
        return this;
    }

    /** 自动轮播间隔(ms) */
    public GalleryRecyclerView intervalTime(int interval) {
        mInterval = interval;
        return this;
    }

    public GalleryRecyclerView initPosition(int position) {
        mInitPosition = position;
        return this;
    }

    /** 使设置生效 */
    public GalleryRecyclerView setUp() {
        mSnapHelper.attachToRecyclerView(this);
        if (!mDecorationAdded) {
            addItemDecoration(mPageDecoration);
            mDecorationAdded = true;
        } else {
            invalidateItemDecorations();
        }
        removeOnScrollListener(mAnimListener);
        addOnScrollListener(mAnimListener);
        if (getAdapter() != null && mInitPosition >= 0 && mInitPosition < getAdapter().getItemCount()) {
            scrollToPosition(mInitPosition);
        }
        removeCallbacks(mAutoPlayTask);
        if (mAutoPlay) {
            postDelayed(mAutoPlayTask, mInterval);
        }
        return this;
    }

    /** 停止轮播并移除监听 */
    public void release() {
        removeCallbacks(mAutoPlayTask);
        removeOnScrollListener(mAnimListener);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        velocityX = Math.max(-mFlingSpeed, Math.min(mFlingSpeed, velocityX));
        velocityY = Math.max(-mFlingSpeed, Math.min(mFlingSpeed, velocityY));
        return super.fling(velocityX, velocityY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        applyAnim();
    }

    /** 当前居中卡片的位置 */
    private int getCurrentItem() {
        View snapView = getLayoutManager() == null ? null : mSnapHelper.findSnapView(getLayoutManager());
        return snapView == null ? 0 : getChildAdapterPosition(snapView);
    }

    private void applyAnim() {
        if (mAnimType != ANIM_TYPE_SCALE) {
            return;
        }
        float center = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) {
                continue;
            }
            float childCenter = (child.getLeft() + child.getRight()) / 2f;
            float fraction = Math.min(1f, Math.abs(childCenter - center) / (child.getWidth() + 2f * mPageMargin));
            float scale = 1f - mAnimFactor * fraction;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
