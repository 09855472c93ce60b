/*
 * On/off switch view drawn from four bitmaps set in setImageResource: a track and a knob for each
 * state, all scaled by one factor. Its size follows the on-track bitmap, and until images are set
 * it measures as a plain View and draws nothing. A release runs performClick, which flips
 * switchOn, redraws and calls the listener. setSwitchState changes the shown state without a
 * callback. While a finger is down, an optional scrolling parent is kept from intercepting.
 */
package com.weltario.extremspeedup.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * On/off switch drawn from four images: the on/off track and the on/off knob. A tap flips it and
 * tells the listener; setSwitchState only sets what it shows.
 */
public class SlipSwitch extends View {

    /**
     * All four bitmaps are loaded together, so the null check on onBg stands for all of them.
     */
    private Bitmap onBg, offBg, round, roundOff;
    private boolean switchOn;
    private ViewGroup nestedParent;
    private OnSwitchListener onSwitchListener;
    /**
     * FILTER_BITMAP_FLAG smooths the bitmaps if they are drawn scaled.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public SlipSwitch(Context context) {
        super(context);
    }

    public SlipSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlipSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** 设置开关图片及缩放比例 */
    public void setImageResource(int onBgId, int offBgId, int roundId, int roundOffId, float scale) {
        onBg = loadBitmap(onBgId, scale);
        offBg = loadBitmap(offBgId, scale);
        round = loadBitmap(roundId, scale);
        roundOff = loadBitmap(roundOffId, scale);
        // requestLayout is needed because the measured size comes from the new on-track bitmap.
        requestLayout();
        invalidate();
    }

    private Bitmap loadBitmap(int resId, float scale) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        // A 120 px wide image at scale 0.5 becomes 60 px. Math.max keeps a tiny scale from
        // producing a zero size, which createScaledBitmap rejects.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** 设置开关状态 */
    public void setSwitchState(boolean switchOn) {
        this.switchOn = switchOn;
        invalidate();
    }

    /** 设置外层可滑动的父布局，触摸开关时不让其拦截 */
    public void setNestedpParent(ViewGroup nestedParent) {
        this.nestedParent = nestedParent;
    }

    public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
        this.onSwitchListener = onSwitchListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (onBg == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // resolveSize keeps the bitmap size under AT_MOST if it fits, and gives way to an EXACTLY
        // spec.
        setMeasuredDimension(resolveSize(onBg.getWidth(), widthMeasureSpec), resolveSize(onBg.getHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (onBg == null) {
            return;
        }
        canvas.drawBitmap(switchOn ? onBg : offBg, 0, 0, paint);
        Bitmap knob = switchOn ? round : roundOff;
        // The knob sits at the right edge when on and the left edge when off, centred vertically.
        // A 100×40 track with a 36×36 knob puts the on knob at x 64, y 2.
        float left = switchOn ? onBg.getWidth() - knob.getWidth() : 0;
        canvas.drawBitmap(knob, left, (onBg.getHeight() - knob.getHeight()) / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every action returns true, so this view consumes the whole gesture once it gets the
        // DOWN.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (nestedParent != null) {
                    nestedParent.requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (nestedParent != null) {
                    nestedParent.requestDisallowInterceptTouchEvent(false);
                }
                // The switch toggles on release, not on press. A CANCEL only frees the parent and
                // leaves the state unchanged.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (nestedParent != null) {
                    nestedParent.requestDisallowInterceptTouchEvent(false);
                }
                return true;
            default:
                return true;
        }
    }

    /** 点击切换开关并回调 */
    @Override
    public boolean performClick() {
        // The state is flipped before the callback, so the listener receives the new value.
        switchOn = !switchOn;
        invalidate();
        if (onSwitchListener != null) {
            onSwitchListener.onSwitchChanged(switchOn);
        }
        // super.performClick still runs any OnClickListener and sends the accessibility click
        // event.
        return super.performClick();
    }

    public interface OnSwitchListener {
        void onSwitchChanged(boolean switchOn);
    }
}
