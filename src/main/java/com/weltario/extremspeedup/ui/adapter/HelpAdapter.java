/*
 * Shows an accordion of help questions with their answers, with at most one entry expanded at a
 * time. Entries come from the server help manuals when that list has items, and otherwise from
 * local maps keyed "problem" and "answer". The source is chosen once, in the constructor. Tapping
 * a question toggles selectedPosition and redraws the list. getView then expands only the row at
 * that position, turns its arrow downward and hides its divider.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.CommonProblemResponse;
import com.weltario.extremspeedup.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class HelpAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Map<String, String>> commonProblems;
    private Context context;
    /**
     * A value of -1 means no row is expanded.
     */
    private int selectedPosition = -1;// 选中的位置
    private List<CommonProblemResponse.HelpManualsBean> helpManuals;
    /**
     * Decides which list feeds the count, the items and the rows, and it does not change after
     * construction.
     */
    private boolean useHelpManuals = true;

    public HelpAdapter(List<Map<String, String>> commonProblems, Context context, List<CommonProblemResponse.HelpManualsBean> helpManuals) {
        inflater = LayoutInflater.from(context);
        this.commonProblems = commonProblems;
        this.context = context;
        this.helpManuals = helpManuals;
        // Falls back to the local problems when StringUtils reports the manual list as blank or
        // the list has no entries, for example an empty server response.
        if (StringUtils.isBlank(helpManuals) || helpManuals.size() <= 0) {
            useHelpManuals = false;
        } else {
            useHelpManuals = true;
        }
    }

    @Override
    public int getCount() {
        // When the manuals are not used, the fallback list must not be null.
        return useHelpManuals ? helpManuals.size() : commonProblems.size();
    }

    @Override
    public Object getItem(int i) {
        return useHelpManuals ? helpManuals.get(i) : commonProblems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        HelpViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_help, viewGroup, false);
            holder = new HelpViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_help_problem);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_help_answer);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_help_arrow);
            holder.questionLayout = (LinearLayout) convertView.findViewById(R.id.ll_help_problem);
            holder.answerLayout = (LinearLayout) convertView.findViewById(R.id.ll_help_answer);

            holder.divider = convertView.findViewById(R.id.v_help);

            convertView.setTag(holder);
        } else {
            holder = (HelpViewHolder) convertView.getTag();
        }

        String problem;//问题
        String answer;//答案

        if (useHelpManuals) {
            problem = helpManuals.get(position).getTitle();
            answer = helpManuals.get(position).getContent();
        } else {
            // Each local map must hold both keys, because a missing key makes toString throw on
            // null.
            problem = commonProblems.get(position).get("problem").toString();
            answer = commonProblems.get(position).get("answer").toString();
        }

        holder.titleView.setText(problem);
        holder.contentView.setText(answer);

        // Each bind sets either the expanded or the collapsed state, so a recycled row does not
        // keep an earlier expanded look.
        if (selectedPosition == position) {
            holder.answerLayout.setVisibility(View.VISIBLE);

            // From Lollipop on, the drawable is resolved against the context theme, and older
            // versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.arrowView.setImageDrawable(context.getResources().getDrawable(R.mipmap.arrow_down, context.getTheme()));
            } else {
                holder.arrowView.setImageDrawable(context.getResources().getDrawable(R.mipmap.arrow_down));
            }

            holder.divider.setVisibility(View.GONE);
        } else {
            holder.answerLayout.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.arrowView.setImageDrawable(context.getResources().getDrawable(R.mipmap.arrow_right, context.getTheme()));
            } else {
                holder.arrowView.setImageDrawable(context.getResources().getDrawable(R.mipmap.arrow_right));
            }

            holder.divider.setVisibility(View.VISIBLE);
        }

        // Each bind creates a new listener that captures this row's position. For example, with
        // row 2 open, tapping row 2 sets -1 and collapses everything, while tapping row 5 sets 5,
        // closing row 2 and opening row 5.
        holder.questionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = selectedPosition == position ? -1 : position;
                // Redraws every visible row, so the previous selection collapses as well.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    public class HelpViewHolder {
        public TextView titleView;
        public TextView contentView;
        public ImageView arrowView;
        public LinearLayout questionLayout;
        public LinearLayout answerLayout;
        public View divider;
    }
}
