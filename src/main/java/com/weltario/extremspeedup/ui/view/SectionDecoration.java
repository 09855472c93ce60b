/*
 * RecyclerView decoration that groups consecutive items by the title from a SectionCallback.
 * getItemOffsets reserves header space above each group's first item, and onDrawOver draws the
 * headers on top of the list. Instances come only from Builder, where setHeight fixes the header
 * height. Without setHeight that height is 0, so no space is reserved and headers are laid out
 * zero tall.
 */
package com.weltario.extremspeedup.ui.view;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Group headers for a RecyclerView: a header of the given height above the first item of each
 * group (items with equal section titles), and the current group's header kept at the top while
 * its items scroll by, pushed up by the next group.
 */
public class SectionDecoration extends RecyclerView.ItemDecoration {
    private SectionCallback callback;
    /**
     * Header height in pixels, shared by the reserved offset and the header's measure and layout.
     */
    private int height;

    private SectionDecoration(SectionCallback callback) {
        this.callback = callback;
    }

    /**
     * A null title never starts a group. Otherwise position 0 starts one, as does any item whose
     * title differs from the previous item's. For titles A, A, B, positions 0 and 2 qualify.
     */
    private boolean isFirstInSection(int position) {
        String title = callback.getSectionTitle(position);
        if (title == null) {
            return false;
        }
        return position == 0 || !title.equals(callback.getSectionTitle(position - 1));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && isFirstInSection(position)) {
            // Only the top offset is set, and the other sides keep whatever the Rect already held.
            outRect.top = height;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            String title = callback.getSectionTitle(position);
            // Children below the top draw a header only when they start a group. The top child
            // draws one regardless, which keeps its group's header pinned.
            if (title == null || (i != 0 && !isFirstInSection(position))) {
                continue;
            }
            int bottom = child.getTop();
            if (i == 0) {
                // The top row's group header sticks to the top until the next group pushes it up.
                bottom = Math.max(height, child.getTop());
                if (position + 1 < state.getItemCount() && !title.equals(callback.getSectionTitle(position + 1))
                        && child.getBottom() < bottom) {
                    bottom = child.getBottom();
                }
            }
            View header = callback.getSectionView(position);
            if (header == null) {
                continue;
            }
            // Measured exactly to the padded content width and the header height, then laid out at
            // the origin. The canvas translation below places its bottom at the computed y.
            header.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            header.layout(left, 0, right, height);
            // Save and restore keep one header's translation from shifting the headers drawn after
            // it.
            c.save();
            c.translate(left, bottom - height);
            header.draw(c);
            c.restore();
        }
    }

    /**
     * The only way to obtain a SectionDecoration, since its constructor is private. build returns
     * the same instance every time it is called.
     */
    public static class Builder {
        private SectionDecoration decoration;

        private Builder(SectionCallback callback) {
            decoration = new SectionDecoration(callback);
        }

        public static Builder create(SectionCallback callback) {
            return new Builder(callback);
        }

        /** 设置分组头高度 */
        public Builder setHeight(int height) {
            decoration.height = height;
            return this;
        }

        public SectionDecoration build() {
            return decoration;
        }
    }
}
