/*
 * Abstract step subclasses implement to fill a view using a binder.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.content.Context;
import android.view.View;

public abstract class ItemRenderer<T> {
    public abstract void render(Context context, View view, GenericAdapter.ItemBinder binder);
}
