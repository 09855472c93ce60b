/*
 * Generic list adapter that inflates one layout per row and hands the filling of each row to a
 * ShareRecordItem renderer. On a fresh row the renderer looks up the row's views and is stored in
 * the tag. On every call, the item at the position is cast to a share record and bound. Items must
 * therefore be share records, and the list must be non-empty whenever rows are drawn.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.weltario.extremspeedup.http.model.ShareRecordResponse;

import java.util.ArrayList;

public class GenericAdapter<T> extends BaseAdapter {

    /**
     * This is the single view type that every row reports.
     */
    private final int viewType = 1;
    private Context context;
    private ArrayList<T> items;
    private LayoutInflater inflater;
    /**
     * It is passed to each renderer as it is.
     */
    private ItemBinder<T> binder;
    private int layoutResId;

    public GenericAdapter(ArrayList<T> items, Context context, int layoutResId) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(this.context);
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {

        // Both branches return viewType, so every row has view type 1. Reading items.get(0) means
        // the list must be non-empty when this is called.
        T item = items.get(0);
        return (item instanceof ShareRecordResponse.ShareRecord) ? viewType : viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ItemRenderer itemRenderer = null;
        if (convertView == null) {
            convertView = inflater.inflate(layoutResId, viewGroup, false);

            // The renderer is created, wired to the freshly inflated views and kept in the tag, so
            // recycled rows reuse it without new lookups.
            if (viewType == getItemViewType(position)) {
                itemRenderer = new ShareRecordItem();
                itemRenderer.render(context, convertView, binder);
                convertView.setTag(itemRenderer);
            }
        } else {
            // recycled rows carry their renderer in the tag
            itemRenderer = (ItemRenderer) convertView.getTag();
        }

        // The cast relies on items holding share records, and another element type throws a
        // ClassCastException here.
        if (itemRenderer != null) {
            if (viewType == getItemViewType(position)) {
                ((ShareRecordItem) itemRenderer).bind((ShareRecordResponse.ShareRecord) items.get(position), position);
            }
        }

        return convertView;
    }

    public interface ItemBinder<T> {

    }
}
