/*
 * Item decoration that pads every RecyclerView item with horizontalSpace on both sides and
 * verticalSpace below, whatever its position.
 */
package com.weltario.extremspeedup.ui.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves space on the left and right of every item and below it.
 */
public class SpacesItemDecoration2 extends RecyclerView.ItemDecoration {
    private int horizontalSpace;
    private int verticalSpace;

    public SpacesItemDecoration2(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = horizontalSpace;
        outRect.right = horizontalSpace;
        // Top is never set, so the first item gets no gap above it, and neighbouring items are
        // separated only by the upper item's bottom space.
        outRect.bottom = verticalSpace;
    }
}
