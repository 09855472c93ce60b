package com.weltario.extremspeedup.ui.view;

import android.view.View;

/**
 * Supplies SectionDecoration with each position's group title (null for none) and the header view
 * drawn for that group.
 */
public interface SectionCallback {
    String getSectionTitle(int position);

    View getSectionView(int position);
}
