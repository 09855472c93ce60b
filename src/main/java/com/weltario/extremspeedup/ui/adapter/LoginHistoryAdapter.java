/*
 * Lists usernames from login records in at most three rows, each with a divider line whose
 * visibility depends on its position.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.LoginRecordResponse;

import java.util.List;

/**
 * 登陆日志
 */

public class LoginHistoryAdapter extends BaseAdapter {

    /**
     * The list must be non-null, because getCount reads its size directly.
     */
    private List<LoginRecordResponse> loginRecords;
    private Context context;

    public LoginHistoryAdapter(Context context, List<LoginRecordResponse> loginRecords) {
        this.context = context;
        this.loginRecords = loginRecords;
    }

    @Override
    public int getCount() {
        int size = loginRecords.size();
        // The count is capped at three: five records show three rows, and two records show two.
        return size > 3 ? 3 : size;
    }

    @Override
    public Object getItem(int i) {
        return loginRecords.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        LoginHistoryViewHolder holder = null;
        if (view == null) {
            holder = new LoginHistoryViewHolder();
            // Inflating without a parent means the root's XML layout parameters are not applied
            // against the list.
            view = LayoutInflater.from(context).inflate(R.layout.item_login_history2, null);
            holder.usernameView = (TextView) view.findViewById(R.id.tv_username);
            holder.lineView = view.findViewById(R.id.line);
            view.setTag(holder);
        } else {
            holder = (LoginHistoryViewHolder) view.getTag();
        }

        // The position is compared against the full list size. With two records, the line shows on
        // row 1 only. Both branches set visibility, so a recycled row is reset.
        if (position == loginRecords.size() - 1) {
            holder.lineView.setVisibility(View.VISIBLE);
        } else {
            holder.lineView.setVisibility(View.GONE);
        }
        holder.usernameView.setText(loginRecords.get(position).getUsername());
        return view;
    }

    private static class LoginHistoryViewHolder {
        public TextView usernameView;
        public View lineView;
    }
}
