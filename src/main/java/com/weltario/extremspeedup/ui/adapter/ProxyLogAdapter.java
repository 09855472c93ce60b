/*
 * Lists proxy log entries, showing each entry's row id, host, a direct or proxy label and a
 * formatted time. Each row's views are looked up once into a holder kept in the tag.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.entity.ProxyLogInfo;
import com.weltario.extremspeedup.utils.DateUtil;

import java.util.List;

public class ProxyLogAdapter extends BaseAdapter {

    private Context context;
    /**
     * The list must be non-null, because getCount reads its size directly.
     */
    private List<ProxyLogInfo> items;

    public ProxyLogAdapter(Context context, List<ProxyLogInfo> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, boxed, rather than the log entry.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ProxyLogViewHolder holder;

        if (view == null) {
            holder = new ProxyLogViewHolder();
            // View.inflate with a null parent builds the row without the list's layout parameters.
            view = View.inflate(context, R.layout.item_proxy_log, null);
            holder.idView = (TextView) view.findViewById(R.id.tv_id);
            holder.hostView = (TextView) view.findViewById(R.id.tv_host);
            holder.proxyStateView = (TextView) view.findViewById(R.id.tv_is_proxy);
            holder.timeView = (TextView) view.findViewById(R.id.tv_time);
            view.setTag(holder);
        } else {
            holder = (ProxyLogViewHolder) view.getTag();
        }

        // 设置数据
        ProxyLogInfo item = items.get(position);
        holder.idView.setText(String.valueOf(item.rowId));
        holder.hostView.setText(item.host);
        // A proxy value of 0 reads as direct, and any other value, such as 1, reads as proxy.
        holder.proxyStateView.setText(item.proxy == 0 ? "direct" : "proxy");
        // The timestamp is in seconds, and the long literal makes the product a long: 1700000000 *
        // 1000L gives 1700000000000 ms, which an int could not hold.
        holder.timeView.setText(DateUtil.format(item.timestamp * 1000L));

        return view;
    }

    private static class ProxyLogViewHolder {
        public TextView idView;
        public TextView hostView;
        public TextView proxyStateView;
        public TextView timeView;
    }
}
