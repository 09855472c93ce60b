/*
 * Shows a header that reveals or hides a content area with a height animation. init inflates a
 * two-frame shell and places the header and content layouts named by XML attributes into those
 * frames. It hides the content and tags the view with the class name, so ExpandableLayoutListView
 * can find it with findViewWithTag. show and hide animate, and they are ignored while an earlier
 * animation's duration has not yet passed; showNow and hideNow change the state at once.
 * closeByUser records whether the last close came from a header tap, and the list reads it while
 * scrolling.
 */
package com.weltario.extremspeedup.widgets.expandablelayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weltario.extremspeedup.R;

/**
 * 可展开布局的项目视图.
 * 不应直接使用此视图，它由可展开的ListView使用.
 */

public class ExpandableLayoutItem extends RelativeLayout {

    /**
     * Set at the start of expand and collapse, so while an animation runs it already reports the
     * target state.
     */
    private Boolean isOpened = false;
    private FrameLayout headerLayout;
    private FrameLayout contentLayout;
    /**
     * Guards show and hide. A Handler clears it after duration milliseconds, independently of the
     * animation itself.
     */
    private Boolean isAnimationRunning = false;
    private Integer duration;
    private ImageView ivArrow;
    /**
     * Starts true. hide sets it false, and the header touch listener sets it back to true right
     * after its own hide call.
     */
    private Boolean closeByUser = true;

    public ExpandableLayoutItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public ExpandableLayoutItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    public ExpandableLayoutItem(Context context) {
        super(context);
    }

    private void collapse(final View view) {
        isOpened = false;
        // The current measured height is the starting point: with a height of 200 and
        // interpolatedTime 0.25, the content is set to 200 - 50 = 150 pixels.
        final int height = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view with GONE instead of leaving it at a computed
                // height.
                if (interpolatedTime == 1) {
                    view.setVisibility(GONE);
                    isOpened = false;
                }
                else {
                    view.getLayoutParams().height = height - (int)(height * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    private void expand(final View view) {
        isOpened = true;
        // The content's full height at the width of its parent
        view.measure(MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int height = view.getMeasuredHeight();

        // Height is zeroed before the view becomes visible, so the first drawn frame starts from
        // nothing.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Frames grow linearly, for example 200 * 0.5 = 100 pixels; the last frame
                // switches to WRAP_CONTENT so the content can later resize with what it holds.
                view.getLayoutParams().height = interpolatedTime == 1 ? RelativeLayout.LayoutParams.WRAP_CONTENT : (int)(height * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    private void init(Context context, AttributeSet attrs) {

        // Inflates the shell into this view, so its two frames become children of the item.
        View view = View.inflate(context, R.layout.view_expandable, this);

        headerLayout = view.findViewById(R.id.view_expandable_headerlayout);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
        int headerLayoutId = attributes.getResourceId(R.styleable.ExpandableLayout_el_headerLayout, -1);
        int contentLayoutId = attributes.getResourceId(R.styleable.ExpandableLayout_el_contentLayout, -1);
        contentLayout = view.findViewById(R.id.view_expandable_contentLayout);

        // Both attributes are required, and a missing one makes the constructor throw.
        if (headerLayoutId == -1 || contentLayoutId == -1) {
            throw new IllegalArgumentException("HeaderLayout and ContentLayout cannot be null!");
        }
        // In the layout editor init stops here, which leaves the frames empty and duration unset.
        if (isInEditMode()) {
            return;
        }

        // Falls back to the platform's short animation time when el_duration is absent.
        duration = attributes.getInt(R.styleable.ExpandableLayout_el_duration, getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));

        // Header
        View headerView = View.inflate(context, headerLayoutId, null);

        // The arrow is optional: a header without iv_arrow leaves it null, and show and hide then
        // skip the icon change.
        ivArrow = headerView.findViewById(R.id.iv_arrow);

        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerLayout.addView(headerView);
        setTag(ExpandableLayoutItem.class.getName());

        // Content
        View contentView = View.inflate(context, contentLayoutId, null);

        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout.addView(contentView);
        // Content starts GONE, which matches isOpened starting false.
        contentLayout.setVisibility(View.GONE);

        headerLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true on ACTION_DOWN while open keeps the gesture with this listener,
                // so its ACTION_UP closes the item here. While the item is closed the listener
                // returns false and leaves the tap to the list.
                if (isOpened() && event.getAction() == MotionEvent.ACTION_UP) {
                    hide();
                    // Set after hide, which has just cleared it, to mark this close as a header
                    // tap.
                    closeByUser = true;
                }
                return isOpened() && event.getAction() == MotionEvent.ACTION_DOWN;
            }
        });
    }

    public Boolean getCloseByUser() {
        return closeByUser;
    }

    public FrameLayout getContentLayout() {
        return contentLayout;
    }

    public FrameLayout getHeaderLayout() {
        return headerLayout;
    }

    public void hide() {
        // A call made while an animation is running does nothing except clear closeByUser below.
        if (!isAnimationRunning) {

            if (ivArrow != null) {
                ivArrow.setImageResource(R.mipmap.arrow_right);
            }
            collapse(contentLayout);

            isAnimationRunning = true;
            // A Handler created with no arguments posts to the current thread's looper, so hide
            // and show must be called on a looper thread such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimationRunning = false;
                }
            }, duration);
        }
        closeByUser = false;
    }

    public void hideNow() {
        // Skips the animation, the arrow change and the isAnimationRunning check; the list calls
        // it while scrolling.
        contentLayout.getLayoutParams().height = 0;
        contentLayout.invalidate();
        contentLayout.setVisibility(View.GONE);
        isOpened = false;
    }

    public Boolean isOpened() {
        return isOpened;
    }

    public void show() {
        if (!isAnimationRunning) {

            if (ivArrow != null) {
                ivArrow.setImageResource(R.mipmap.arrow_down);
            }
            expand(contentLayout);

            isAnimationRunning = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimationRunning = false;
                }
            }, duration);
        }
    }

    public void showNow() {
        // Does nothing if the item is already open; otherwise WRAP_CONTENT gives the content its
        // natural height at once.
        if (!isOpened()) {
            contentLayout.setVisibility(View.VISIBLE);
            isOpened = true;
            contentLayout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            contentLayout.invalidate();
        }
    }
}
