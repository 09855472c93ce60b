/*
 * Binds order history rows: plan name, price, a prefixed order number, a paid or cancelled status
 * in its own color, and a creation time. Each row's views are looked up once into a holder kept in
 * the tag, and every bind rewrites all five fields, so recycled rows show no stale data.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.OrderResponse;
import com.weltario.extremspeedup.utils.DateUtil;

import java.util.List;

public class OrderAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private Context context;

    /**
     * The list may be null, which getCount treats as no orders.
     */
    private List<OrderResponse.LogsBean> orders;


    public OrderAdapter(Context context, List<OrderResponse.LogsBean> orders) {
        this.context = context;
        this.orders = orders;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return orders == null ? 0 : orders.size();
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
    public View getView(int i, View view, ViewGroup viewGroup) {

        OrderViewHolder viewHolder;
        if (view == null) {
            viewHolder = new OrderViewHolder();
            view = inflater.inflate(R.layout.item_order2, viewGroup, false);
            viewHolder.timeView = (TextView) view.findViewById(R.id.order_time);
            viewHolder.nameView = (TextView) view.findViewById(R.id.order_name);
            viewHolder.statusView = (TextView) view.findViewById(R.id.order_statu);
            viewHolder.priceView = (TextView) view.findViewById(R.id.order_package_price);
            viewHolder.numberView = (TextView) view.findViewById(R.id.order_number);
            view.setTag(viewHolder);

        } else {
            viewHolder = (OrderViewHolder) view.getTag();
        }

        // All five fields are read from the entry at position i on each bind.
        String orderNumber = orders.get(i).getOrder_number();
        int createdAt = orders.get(i).getCreated_at();
        String planName = orders.get(i).getPlan_name();
        String price = orders.get(i).getPrice();
        boolean paid = orders.get(i).isHas_paid();

        viewHolder.nameView.setText(planName);
        viewHolder.priceView.setText(price);
        // The label comes from the application context's string resources, not from the adapter's
        // context.
        viewHolder.numberView.setText(App.getContext().getString(R.string.order_number) + orderNumber);

        // Paid orders show 已完成 (completed) in one color, and every other order shows 已取消
        // (cancelled) in another.
        if (paid) {
            viewHolder.statusView.setText("已完成");
            viewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.nuts_01bf4d));
        } else {
            viewHolder.statusView.setText("已取消");
            viewHolder.statusView.setTextColor(ContextCompat.getColor(context, R.color.nuts_fab51a));
        }

        // created_at is in seconds. Casting to long before multiplying by 1000 keeps the product
        // from overflowing: 1500000000 * 1000 would exceed int's limit of about 2.1e9, but as a
        // long it gives 1500000000000 ms.
        String orderTime = DateUtil.getDateToString((long) createdAt * 1000, 3);
        viewHolder.timeView.setText(orderTime);

        return view;
    }

    private class OrderViewHolder {

        private TextView timeView;
        private TextView nameView;
        private TextView statusView;
        private TextView priceView;
        private TextView numberView;
    }
}
