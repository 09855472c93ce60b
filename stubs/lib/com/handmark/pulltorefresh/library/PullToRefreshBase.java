// Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library), not the original:
// a small replacement written from this app's callers. A vertical layout holding a label above and below the
// wrapped view: pulling down at the top (or up at the bottom) past a threshold and releasing calls the
// OnRefreshListener2; onRefreshComplete() hides the label again. The layout attribute "ptrMode"
// (1 = pull from start, 2 = pull from end, 3 = both), when the app's resources declare it, sets the Mode.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** 可拉动的方向 */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH;
        }

        /**
         * Value 4 falls to the default and gives PULL_FROM_START here; the library gives it a
         * fifth mode, MANUAL_REFRESH_ONLY.
         */
        static Mode fromValue(int value) {
            switch (value) {
                case 0:
                    return DISABLED;
                case 2:
                    return PULL_FROM_END;
                case 3:
                    return BOTH;
                default:
                    return PULL_FROM_START;
            }
        }
    }

    /** 下拉与上拉的回调 */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2.0f;
    private static final int PULL_THRESHOLD_DP = 60;

    private final T refreshableView;
    private final LoadingLabel headerLabel;
    private final LoadingLabel footerLabel;
    private final int touchSlop;
    private final int pullThreshold;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> onRefreshListener;
    private boolean scrollingWhileRefreshingEnabled = false;
    private boolean refreshing = false;
    private boolean dragging = false;
    private LoadingLabel dragLabel;
    private float initialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("ptrMode".equals(attrs.getAttributeName(i))) {
                    mode = Mode.fromValue(attrs.getAttributeIntValue(i, 1));
                }
            }
        }
        headerLabel = new LoadingLabel(context, "下拉刷新", "释放立即刷新", "正在刷新...");
        footerLabel = new LoadingLabel(context, "上拉加载更多", "释放立即加载", "正在加载...");
        refreshableView = createRefreshableView(context, attrs);
        addView(headerLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(footerLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    /** 被包裹的列表 */
    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener = listener;
    }

    /** 刷新中是否仍可滚动列表 */
    public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        scrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    /** 取得头部和/或尾部的提示文字设置 */
    public final ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        return new ILoadingLayout() {
            @Override
            public void setPullLabel(CharSequence pullLabel) {
                if (includeStart) headerLabel.pullLabel = pullLabel;
                if (includeEnd) footerLabel.pullLabel = pullLabel;
            }

            @Override
            public void setRefreshingLabel(CharSequence refreshingLabel) {
                if (includeStart) headerLabel.refreshingLabel = refreshingLabel;
                if (includeEnd) footerLabel.refreshingLabel = refreshingLabel;
            }

            @Override
            public void setReleaseLabel(CharSequence releaseLabel) {
                if (includeStart) headerLabel.releaseLabel = releaseLabel;
                if (includeEnd) footerLabel.releaseLabel = releaseLabel;
            }
        };
    }

    /** 数据加载完毕，收起提示 */
    public final void onRefreshComplete() {
        // The labels vanish at once in this stub, whereas the library scrolls the header or footer
        // back with an animation.
        refreshing = false;
        dragging = false;
        headerLabel.hide();
        footerLabel.hide();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (refreshing) {
            return !scrollingWhileRefreshingEnabled;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(event.getY());
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (refreshing) {
            return !scrollingWhileRefreshingEnabled;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                dragging = false;
                return mode != Mode.DISABLED;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfPulled(event.getY());
                }
                if (dragging) {
                    // A pull shows here only as a text label growing in height, not as the
                    // library's sliding header with its arrow and progress indicator.
                    dragLabel.showPull((int) (Math.abs(event.getY() - initialY) / FRICTION), pullThreshold);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float distance = Math.abs(event.getY() - initialY) / FRICTION;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && distance >= pullThreshold) {
                        startRefreshing(dragLabel == headerLabel);
                    } else {
                        dragLabel.hide();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private void startDragIfPulled(float y) {
        float dy = y - initialY;
        if (Math.abs(dy) <= touchSlop) {
            return;
        }
        if (dy > 0 && mode.showHeaderLoadingLayout() && isReadyForPullStart()) {
            dragLabel = headerLabel;
            dragging = true;
        } else if (dy < 0 && mode.showFooterLoadingLayout() && isReadyForPullEnd()) {
            dragLabel = footerLabel;
            dragging = true;
        }
    }

    private void startRefreshing(boolean fromStart) {
        refreshing = true;
        (fromStart ? headerLabel : footerLabel).showRefreshing();
        if (onRefreshListener != null) {
            if (fromStart) {
                onRefreshListener.onPullDownToRefresh(this);
            } else {
                onRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    /** 头部/尾部提示文字 */
    private static class LoadingLabel extends TextView {
        CharSequence pullLabel;
        CharSequence releaseLabel;
        CharSequence refreshingLabel;

        LoadingLabel(Context context, CharSequence pullLabel, CharSequence releaseLabel, CharSequence refreshingLabel) {
            super(context);
            this.pullLabel = pullLabel;
            this.releaseLabel = releaseLabel;
            this.refreshingLabel = refreshingLabel;
            setGravity(Gravity.CENTER);
            setVisibility(GONE);
        }

        void showPull(int distance, int threshold) {
            setText(distance >= threshold ? releaseLabel : pullLabel);
            setMinHeight(distance);
            setVisibility(VISIBLE);
        }

        void showRefreshing() {
            setText(refreshingLabel);
            setVisibility(VISIBLE);
        }

        void hide() {
            setMinHeight(0);
            setVisibility(GONE);
        }
    }
}
