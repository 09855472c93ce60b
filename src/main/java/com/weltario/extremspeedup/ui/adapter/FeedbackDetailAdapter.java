/*
 * Binds a feedback conversation to a ListView, one row per log entry, showing the sender label, a
 * formatted time and the message text. getView reuses recycled rows through a ViewHolder stored as
 * the view's tag, so findViewById runs only when a row is first inflated. The row count follows
 * the logs list passed to the constructor, and a null list shows as empty.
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
import com.weltario.extremspeedup.http.model.GetFeedbacksDetailResponse;
import com.weltario.extremspeedup.utils.DateUtil;

import java.util.List;

public class FeedbackDetailAdapter extends BaseAdapter {
    private Context context;
    private List<GetFeedbacksDetailResponse.LogsBean> logs;
    private final LayoutInflater inflater;
    /**
     * Scratch reference reassigned on every getView call; it only carries the holder from the
     * inflate-or-reuse branch to the binding steps of that same call.
     */
    private ViewHolder holder;

    public FeedbackDetailAdapter(Context context, List<GetFeedbacksDetailResponse.LogsBean> logs) {
        this.context = context;
        this.logs = logs;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return logs == null ? 0 : logs.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup viewGroup) {
        if (convertview == null) {
            convertview = inflater.inflate(R.layout.adapter_recordfeedback_detail2, viewGroup, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertview.findViewById(R.id.tv_recordfeedback_detail_name);
            holder.timeText = (TextView) convertview.findViewById(R.id.tv_recordfeedback_detail_time);
            holder.contentText = (TextView) convertview.findViewById(R.id.tv_recordfeedback_detail_content);
            convertview.setTag(holder);
        } else {
            holder = (ViewHolder) convertview.getTag();
        }
        GetFeedbacksDetailResponse.LogsBean logsBean = logs.get(position);
        String member = logsBean.getMember();
        // A log whose member is "我" (the user) gets the first name string in one colour, and
        // "客服回复" (a support reply) gets the second name string in another colour.
        if (member.equals("我")) {
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.nuts_35dbff));
            holder.nameText.setText(App.getContext().getString(R.string.tv_recordfeedback_detail_name1));
        } else if (member.equals("客服回复")) {
            holder.nameText.setTextColor(ContextCompat.getColor(context, R.color.nuts_01bf4d));
            holder.nameText.setText(App.getContext().getString(R.string.tv_recordfeedback_detail_name2));
        }
        // created_at is multiplied by 1000 to turn a seconds value into milliseconds before
        // formatting; the long literal keeps the product long, so 1500000000 becomes 1500000000000
        // without int overflow.
        holder.timeText.setText(DateUtil.format(logsBean.getCreated_at() * 1000l));
        holder.contentText.setText(logsBean.getContent());
        return convertview;
    }

    public class ViewHolder {
        private TextView nameText;
        private TextView timeText;
        private TextView contentText;
    }
}
