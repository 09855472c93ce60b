/*
 * Renders one share record row for GenericAdapter. render looks up the three text views once per
 * inflated row and keeps them, and bind then fills them with the username, the formatted creation
 * time and the reward coins. render must run before bind on the same instance, or the view fields
 * are still null.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.ShareRecordResponse;
import com.weltario.extremspeedup.utils.DateUtil;

public class ShareRecordItem extends ItemRenderer<ShareRecordResponse.ShareRecord> {

    private GenericAdapter.ItemBinder binder;
    private Context context;

    private TextView titleView;
    private TextView timeView;
    private TextView countView;

    @Override
    public void render(Context context, View view, GenericAdapter.ItemBinder binder) {
        this.context = context;
        this.binder = binder;
        titleView = (TextView) view.findViewById(R.id.tv_count_title);
        timeView = (TextView) view.findViewById(R.id.tv_count_time);
        countView = (TextView) view.findViewById(R.id.tv_count_number);

    }

    public void bind(ShareRecordResponse.ShareRecord item, int position) {
        // A null record leaves the previous text in place.
        if (item != null) {
            titleView.setText(item.getUsername());
            timeView.setText(DateUtil.getDateToString(item.getCreated_at(), 2));
            // Appending an empty string turns the coin value into text for setText.
            countView.setText(item.getReward_coins() + "");
        }
    }
}
