/*
 * Feeds a list view with expense log rows, each showing a formatted creation time, a node type
 * name and a coin amount. The row count is capped at ten, and each row's views are looked up once
 * into a holder kept in the row's tag, so recycled rows skip the lookups.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.MyExpensesRecordResponse;
import com.weltario.extremspeedup.utils.DateUtil;
import com.weltario.extremspeedup.utils.StringUtils;

import java.util.List;

public class ExpensesRecordAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * The list is shared with the caller, and only its first ten entries are shown.
     */
    private List<MyExpensesRecordResponse.LogsBean> logs;

    public ExpensesRecordAdapter(Context context, List<MyExpensesRecordResponse.LogsBean> logs) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.logs = logs;
    }

    @Override
    public int getCount() {
        // A list that StringUtils.isBlank reports as blank yields no rows. Otherwise the count is
        // the smaller of the size and ten: 25 logs show 10 rows, and 4 logs show 4.
        if (StringUtils.isBlank(logs)) {
            return 0;
        }
        return logs.size() > 10 ? 10 : logs.size();
    }

    @Override
    public Object getItem(int i) {
        return logs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        ExpensesRecordViewHolder holder = null;
        if (convertView == null) {
            // The row is inflated against the parent but not attached, so it takes the list's
            // layout parameters.
            convertView = inflater.inflate(R.layout.adapter_expensesrecord2, viewGroup, false);
            holder = new ExpensesRecordViewHolder();
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_expensesrecord_time);
            holder.typeView = (TextView) convertView.findViewById(R.id.tv_expensesrecord_type);
            holder.costView = (TextView) convertView.findViewById(R.id.tv_expensesrecord_cost);
            convertView.setTag(holder);
        } else {
            holder = (ExpensesRecordViewHolder) convertView.getTag();
        }

        String time = DateUtil.getDateToString(logs.get(position).getCreated_at(), 10);
        holder.timeView.setText(time);
        holder.typeView.setText(logs.get(position).getNode_type_name());
        // Appending an empty string turns the coin value into text before it reaches setText.
        holder.costView.setText(logs.get(position).getCoins() + "");

        // Visibility is reset on every bind, so a recycled row shows all three fields.
        holder.timeView.setVisibility(View.VISIBLE);
        holder.typeView.setVisibility(View.VISIBLE);
        holder.costView.setVisibility(View.VISIBLE);
        return convertView;
    }

    private class ExpensesRecordViewHolder {
        public TextView timeView;
        public TextView typeView;
        public TextView costView;
    }
}
