/*
 * Lists each stored node type with the time its validity ends. The constructor reads every row
 * through UserNodeTypeDao once and closes the DAO, and getView renders that in-memory list with a
 * reused ViewHolder.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.utils.TimeUtils;

import java.util.List;

public class ValidPeriodAdapter extends BaseAdapter {
    private Context context;
    private List<SigninResponseV2.UserNodeTypesBean> nodeTypes;

    public ValidPeriodAdapter(Context context) {
        this.context = context;
        UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(this.context));
        // nodeTypes is filled only here, so rows added to the database later appear only in a
        // newly built adapter.
        nodeTypes = userNodeTypeDao.queryAll();
        userNodeTypeDao.close();

    }

    @Override
    public int getCount() {
        return nodeTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with no parent when no recycled row is available; later calls reuse the
            // tagged holder instead of looking the views up again.
            view = View.inflate(context, R.layout.item_server_valid_period, null);
            holder.nameText = (TextView) view.findViewById(R.id.tv_name);
            holder.expiredText = (TextView) view.findViewById(R.id.tv_expired_at);
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (ViewHolder) convertView.getTag();
        }
        SigninResponseV2.UserNodeTypesBean userNodeTypesBean =nodeTypes.get(position);
        // The name is followed by "有效期至" ("valid until"), and the expiry timestamp is formatted by
        // TimeUtils with a full date-and-time pattern.
        holder.nameText.setText(userNodeTypesBean.getName() + "有效期至");
        holder.expiredText.setText(TimeUtils. unixTimeStampFormat(userNodeTypesBean.getExpired_at(),"yyyy-MM-dd HH:mm:ss"));
        return view;
    }

    private static class ViewHolder {
        public TextView nameText;
        public TextView expiredText;

    }
}
