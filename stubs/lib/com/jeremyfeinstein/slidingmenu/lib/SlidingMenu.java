// Stand-in for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), not the original:
// a small replacement written from this app's callers. attachToActivity moves the activity's content view into
// this layout with the menu layout behind it; showing the menu slides the content aside (LEFT or RIGHT mode)
// and tells the OnOpenedListener. A tap on the uncovered content closes it; a swipe from the edge
// (TOUCHMODE_MARGIN) or anywhere (TOUCHMODE_FULLSCREEN) opens it. Menu and content move without animation.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    /** 菜单打开后的回调 */
    public interface OnOpenedListener {
        void onOpened();
    }

    private static final int MARGIN_DP = 48;

    private View menu;
    private View content;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindWidth = -1;
    private int behindOffset = 0;
    private int shadowWidth = 0;
    private Drawable shadowDrawable;
    private boolean menuShowing = false;
    private OnOpenedListener onOpenedListener;
    private final int touchSlop;
    private final int marginWidth;
    private float downX;
    private float downY;
    private boolean touchOnMargin;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (MARGIN_DP * context.getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /** 设置菜单布局 */
    public void setMenu(int res) {
        setMenu(LayoutInflater.from(getContext()).inflate(res, this, false));
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        menu.setVisibility(menuShowing ? VISIBLE : INVISIBLE);
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyMenuLayout();
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 把界面内容放进本控件，菜单放在其后 */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View activityContent = parent.getChildAt(0);
        parent.removeView(activityContent);
        setContent(activityContent);
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
        applyMenuLayout();
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    /** 菜单宽度 */
    public void setBehindWidth(int width) {
        behindWidth = width;
        applyMenuLayout();
    }

    /** 菜单打开后内容仍露出的宽度 */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        behindWidth = -1;
        applyMenuLayout();
    }

    public void setShadowWidth(int width) {
        shadowWidth = width;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getContext().getResources().getDrawable(resId);
        invalidate();
    }

    /** The menu does not scroll with the content here, so the scale has no effect. */
    public void setBehindScrollScale(float scale) {
    }

    /** The menu is not faded during a drag here (there is no drag animation), so the degree has no effect. */
    public void setFadeDegree(float degree) {
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        onOpenedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /** 打开菜单 */
    public void showMenu() {
        if (menu == null || content == null) {
            return;
        }
        menu.setVisibility(VISIBLE);
        int width = menu.getWidth() > 0 ? menu.getWidth() : menuWidth();
        content.setTranslationX(mode == RIGHT ? -width : width);
        boolean wasShowing = menuShowing;
        menuShowing = true;
        invalidate();
        if (!wasShowing && onOpenedListener != null) {
            onOpenedListener.onOpened();
        }
    }

    /** 收起菜单 */
    private void showContent() {
        if (content != null) {
            content.setTranslationX(0);
        }
        if (menu != null) {
            menu.setVisibility(INVISIBLE);
        }
        menuShowing = false;
        invalidate();
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    private int menuWidth() {
        if (behindWidth > 0) {
            return behindWidth;
        }
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return width - behindOffset;
    }

    private void applyMenuLayout() {
        if (menu == null) {
            return;
        }
        LayoutParams params = (LayoutParams) menu.getLayoutParams();
        params.gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        if (behindWidth > 0) {
            params.width = behindWidth;
            params.leftMargin = 0;
            params.rightMargin = 0;
        } else {
            params.width = LayoutParams.MATCH_PARENT;
            params.leftMargin = mode == RIGHT ? behindOffset : 0;
            params.rightMargin = mode == RIGHT ? 0 : behindOffset;
        }
        menu.setLayoutParams(params);
        if (menuShowing) {
            post(new Runnable() {
                @Override
                public void run() {
                    showMenu();
                }
            });
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (content == null || menu == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                touchOnMargin = mode == RIGHT ? downX >= getWidth() - marginWidth : downX <= marginWidth;
                // While the menu shows, a touch on the uncovered content belongs to this layout.
                return menuShowing && isOnContent(downX);
            case MotionEvent.ACTION_MOVE:
                return !menuShowing && isOpeningSwipe(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!menuShowing && isOpeningSwipe(event)) {
                    showMenu();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (menuShowing && isOnContent(downX) && isOnContent(event.getX())) {
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }

    private boolean isOnContent(float x) {
        return x >= content.getLeft() + content.getTranslationX()
                && x <= content.getRight() + content.getTranslationX();
    }

    private boolean isOpeningSwipe(MotionEvent event) {
        if (touchModeAbove == TOUCHMODE_NONE || (touchModeAbove == TOUCHMODE_MARGIN && !touchOnMargin)) {
            return false;
        }
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        boolean towardsMenu = mode == RIGHT ? dx < -touchSlop : dx > touchSlop;
        return towardsMenu && Math.abs(dx) > Math.abs(dy);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadowDrawable != null && shadowWidth > 0 && content != null) {
            int edge = (int) (mode == RIGHT ? content.getRight() + content.getTranslationX()
                    : content.getLeft() + content.getTranslationX());
            int left = mode == RIGHT ? edge : edge - shadowWidth;
            shadowDrawable.setBounds(left, 0, left + shadowWidth, getHeight());
            shadowDrawable.draw(canvas);
        }
    }
}
