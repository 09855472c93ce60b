// Stand-in for the SlidingMenu library's SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), not the original:
// a small replacement written from this app's callers, with only the modes the app sets: the menu on the right
// (mode 1), opened by a swipe from the right edge (touch mode 0), behind the content view (slide style 1).
// attachToActivity moves the activity's content view into this layout with the menu layout behind it; showing
// the menu slides the content to the left and tells the OnOpenedListener. A tap on the uncovered content
// closes it. Menu and content move without animation.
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

    /** 菜单打开后的回调 */
    public interface OnOpenedListener {
        void onOpened();
    }

    private static final int MARGIN_DP = 48;

    private View menu;
    private View content;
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
        menu = LayoutInflater.from(getContext()).inflate(res, this, false);
        menu.setVisibility(INVISIBLE);
        addView(menu, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        applyMenuLayout();
    }

    /** 把界面内容放进本控件，菜单放在其后 */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = parent.getChildAt(0);
        parent.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The menu is always on the right here (the mode the app sets). */
    public void setMode(int mode) {
    }

    /** Only a swipe from the edge opens the menu here (the touch mode the app sets). */
    public void setTouchModeAbove(int touchModeAbove) {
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
        content.setTranslationX(-width);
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
        params.gravity = Gravity.RIGHT;
        if (behindWidth > 0) {
            params.width = behindWidth;
            params.leftMargin = 0;
        } else {
            params.width = LayoutParams.MATCH_PARENT;
            params.leftMargin = behindOffset;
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
                touchOnMargin = downX >= getWidth() - marginWidth;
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
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        return touchOnMargin && dx < -touchSlop && Math.abs(dx) > Math.abs(dy);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (menuShowing && shadowDrawable != null && shadowWidth > 0 && content != null) {
            int left = (int) (content.getRight() + content.getTranslationX());
            shadowDrawable.setBounds(left, 0, left + shadowWidth, getHeight());
            shadowDrawable.draw(canvas);
        }
    }
}
