/*
 * Shows a user's feedback entries, one of which at a time can be expanded to show its reply log
 * together with a reply box owned by the host screen. A title tap sets expandedPosition, opens or
 * hides the reply box through showReplyBox, clears the loaded logs, resets page and
 * lastScreenHeight, and rebinds. getView then calls loadLogs for the expanded row when
 * lastScreenHeight is 0, and otherwise reuses logAdapter. loadLogs fetches one page of replies and
 * appends it, and "load more" advances page and fetches again. After a 777 failure, a broadcast
 * receiver retries loadLogs until the owner calls unregisterReceiver; the log and paging state is
 * shared by all rows.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.GetFeedbacksDetailResponse;
import com.weltario.extremspeedup.http.model.GetFeedbacksResponseV2;
import com.weltario.extremspeedup.ui.activity.FeedbackSecondActivity2;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.ui.view.MyListview;
import com.weltario.extremspeedup.utils.DateUtil;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class RecordFeedbackAdapter3 extends BaseAdapter {
    private List<GetFeedbacksResponseV2.FeedbacksBean> feedbacks;// 所有故障反馈内容
    private LayoutInflater inflater;
    private Context context;
    private Activity activity;
    /**
     * The reply box views belong to the host screen and are shared by every row; showReplyBox
     * reattaches the submit listener for the current entry.
     */
    private LinearLayout replyLayout;
    private EditText replyInput;
    private Button replySubmit;
    /**
     * Called after every accepted title tap with the tapped position, once the list has been asked
     * to rebind.
     */
    private OnExpandListener expandListener;
    /**
     * Also serves as a load flag: 0 means the expanded row fetches logs on its next bind, and any
     * other value is the display height stored by a previous bind.
     */
    private int lastScreenHeight = 0;
    /**
     * Pages of replies for the expanded entry only; cleared whenever the expansion changes or a
     * reply is sent.
     */
    private List<GetFeedbacksDetailResponse.LogsBean> logs;
    private FeedbackDetailAdapter logAdapter;
    private LocalReceiver receiver;
    /**
     * Set by registerReceiver so LocalReceiver can reload logs into the same row.
     */
    private FeedbackViewHolder holder;
    private int feedbackId;
    /**
     * Replies requested per page, also used to work out the scroll position after later pages.
     */
    private int pageLimit = 10;
    /**
     * Whether the reply box is showing, tracked apart from expandedPosition so that tapping the
     * expanded row toggles the box.
     */
    private boolean expanded;
    /**
     * Page last requested; each title tap resets it to 1, and load-more advances it.
     */
    private int page;
    private int totalPages;
    private Handler handler = new Handler();
    /**
     * -1 means no entry is expanded.
     */
    private int expandedPosition = -1;

    public RecordFeedbackAdapter3(Context context, Activity activity,
                                  List<GetFeedbacksResponseV2.FeedbacksBean> feedbacks,
                                  LinearLayout replyLayout, EditText replyInput,
                                  Button replySubmit, OnExpandListener expandListener) {
        super();
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;
        this.feedbacks = feedbacks;
        logs = new ArrayList<>();
        this.replyLayout = replyLayout;
        this.replyInput = replyInput;
        this.replySubmit = replySubmit;
        this.expandListener = expandListener;
    }

    /**
     * Shows the box and replaces the submit listener, so a submission always goes to the feedback
     * id of the most recent call.
     */
    private void showReplyBox(final int feedbackId) {
        replyLayout.setVisibility(View.VISIBLE);
        expanded = true;
        replySubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(activity.getResources().getString(R.string.error_norepeatedclick), 1);
                } else {
                    // The trimmed text must be non-blank and at most 100 characters; 101
                    // characters shows the too-long toast and sends nothing.
                    String replyText = replyInput.getText().toString().trim();
                    if (StringUtils.isBlank(replyText)) {
                        ToastUtils.showLongToast(App.getContext().getString(R.string.tv_recordfeedback_nonull));
                    } else if (replyText.length() > 100) {
                        ToastUtils.showLongToast(App.getContext().getString(R.string.tv_recordfeedback_nomorethan));
                    } else {
                        // The token is read fresh from the "user" preferences on each submit,
                        // defaulting to an empty string.
                        String api_token = new SPUtils("user").getString("api_token", "");
                        Map<String, String> replyFields = new HashMap<>();
                        replyFields.put("feedback_id", feedbackId + "");
                        replyFields.put("content", replyText);
                        ApiClient.newInstance().getApiService().replyFeedback(api_token, replyFields)
                                .subscribeOn(Schedulers.io())
                                .unsubscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new ProgressSubscriber(context, true, true) {
                                    public void handleResponse(ApiResponse response) {
                                        // After a reply the logs are cleared, page goes back to 1
                                        // and lastScreenHeight to 0, so the rebind reloads page 1,
                                        // which now includes the new reply.
                                        replyInput.setText("");
                                        if (logs != null || logs.size() != 0) {
                                            logs.clear();
                                            page = 1;
                                            lastScreenHeight = 0;
                                        }
                                        notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onFailure(String error, int code) {
                                        LogUtils.i("onFailure----->: " + error);
                                        // Code 101 opens the token error dialog; any other failure
                                        // shows the error text.
                                        if (code == 101) {
                                            new TokenErrorDialog(activity);
                                        } else {
                                            ToastUtils.showLongToast(error);
                                        }
                                    }

                                    @Override
                                    public void onSuccess(Object o) {
                                        handleResponse((ApiResponse) o);
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Nulling the field makes repeat calls harmless and lets registerReceiver create a fresh
     * receiver later.
     */
    public void unregisterReceiver(){
        if(receiver!=null){
            ReceiverManager.getInstance().unregisterReceiver(activity,receiver);
            receiver=null;
        }
    }

    /**
     * Requests the page held in the field at call time, so callers set page first; results are
     * appended to logs.
     */
    public void loadLogs(final int feedbackId, final FeedbackViewHolder vHolder) {
        String api_token = new SPUtils("user").getString("api_token", "");
        Map<String, Integer> replyFields = new HashMap<>();
        replyFields.put("feedback_id", feedbackId);
        replyFields.put("page", page);
        replyFields.put("limit", pageLimit);
        ApiClient.newInstance().getApiService().getFeedbackReplies(api_token, replyFields)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(context, true, true) {
                    public void handleResponse(ApiResponse<GetFeedbacksDetailResponse> response) {
                        // More pages remain when totalPages exceeds page, e.g. 3 against 1; this
                        // only shows the link, while getView and load-more hide it.
                        totalPages = response.getData().getTotal_pages();
                        if (totalPages > page) {
                            vHolder.getMore.setVisibility(View.VISIBLE);
                        }

                        // The unread flag is stored in the "user" preferences, and the static
                        // updateRedDot call refreshes the indicator from it.
                        boolean newMessage = response.getData().isNew_message();
                        new SPUtils("user").put("new_message", newMessage);
                        FeedbackSecondActivity2.updateRedDot();

                        // A new FeedbackDetailAdapter is built over the same growing list on each
                        // load.
                        logs.addAll(response.getData().getLogs());
                        logAdapter = new FeedbackDetailAdapter(context, logs);
                        vHolder.descriptionList.setAdapter(logAdapter);
                        vHolder.descriptionList.setVisibility(View.VISIBLE);
                        logAdapter.notifyDataSetChanged();
                        // Later pages scroll to index page * pageLimit - 1, e.g. page 2 with limit
                        // 10 selects index 19, the twentieth log.
                        if (page != 1) {
                            vHolder.descriptionList.setSelection(page * pageLimit - 1);
                        }
                    }

                    @Override
                    public void onFailure(String error, int code) {
                        LogUtils.i("onFailure----->" + error + " | " + code);
                        if (code == 101) {
                            new TokenErrorDialog(activity);
                        } else {
                            // On code 777 the receiver is registered so a broadcast of
                            // interface_replies retries this load for the same entry and row; the
                            // error toast is still shown.
                            if (code == 777) {
                                StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_replies);
                                registerReceiver(activity, StaticStateUtils.interface_replies, feedbackId, vHolder);
                            }
                            ToastUtils.showLongToast(error);
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        handleResponse((ApiResponse) o);
                    }
                });
    }

    /**
     * holder and feedbackId are updated on every call, but the receiver is created only once, so a
     * later timeout retargets the existing receiver; any exception is printed and ignored.
     */
    public void registerReceiver(Activity activity, String action, int feedbackId, FeedbackViewHolder vHolder) {
        try {
            holder = vHolder;
            this.feedbackId = feedbackId;
            if (receiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(action);
                receiver = new LocalReceiver();
                ReceiverManager.getInstance().registerReceiver(activity,receiver,filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return feedbacks == null ? 0 : feedbacks.size();
    }

    @Override
    public Object getItem(int position) {
        return feedbacks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FeedbackViewHolder vHolder;
        // Views are looked up once per inflated row and kept in the tag; recycled rows reuse them.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_recordfeedback4, parent, false);
            vHolder = new FeedbackViewHolder();
            /*
            *    data:数据
            *    descriptionList:反馈记录条目列表
            *    getMore:加载更多
            *    dividingLine:分割线
            *
            * */
            vHolder.type = (TextView) convertView.findViewById(R.id.tv_recordfeedback_type);
            vHolder.content = (TextView) convertView.findViewById(R.id.tv_recordfeedback_content);
            vHolder.createdAt = (TextView) convertView.findViewById(R.id.tv_recordfeedback_created_at);
            vHolder.status = (TextView) convertView.findViewById(R.id.tv_recordfeedback_status);
            vHolder.points = (ImageView) convertView.findViewById(R.id.iv_recordfeedback_points);
            vHolder.guideline = convertView.findViewById(R.id.v_recordfeedback_guideline);
            vHolder.more = (ImageView) convertView.findViewById(R.id.iv_feedback_record_more);
            vHolder.titleLayout = (LinearLayout) convertView.findViewById(R.id.ll_recordfeedback_title);

            vHolder.descriptionList=(MyListview) convertView.findViewById(R.id.feedbackrecord_description_ll);
            vHolder.getMore=(TextView) convertView.findViewById(R.id.feedbackrecord_description_getmore);
            vHolder.dividingLine=convertView.findViewById(R.id.v_recordfeedback_dividingline);
            convertView.setTag(vHolder);
        } else {
            vHolder = (FeedbackViewHolder) convertView.getTag();
        }
        GetFeedbacksResponseV2.FeedbacksBean data = feedbacks.get(position);
        // Type 0, 1 and 2 map to connect, recharge and account labels; any other value, e.g. 5,
        // shows the "other" label.
        int feedbackType = data.getType();
        String typeLabel = "";
        switch (feedbackType) {
            case 0:
                typeLabel = App.getContext().getString(R.string.tv_myfeedback_connect);
                break;
            case 1:
                typeLabel = App.getContext().getString(R.string.tv_myfeedback_recharge);
                break;
            case 2:
                typeLabel = App.getContext().getString(R.string.tv_myfeedback_account);
                break;
            default:
                typeLabel = App.getContext().getString(R.string.tv_myfeedback_other);
                break;
        }
        vHolder.type.setText(typeLabel);
        vHolder.content.setText(data.getContent());
        // created_at is in seconds; multiplying by 1000L keeps the result in long, so values above
        // about 2,147,483 seconds do not overflow int.
        vHolder.createdAt.setText(DateUtil.format(data.getCreated_at() * 1000L));
        // Status 0 shows processing and status 1 shows replied, each in its own color; any other
        // status leaves the text and color the reused view already had.
        if (data.getStatus() == 0) {
            vHolder.status.setText("(" + App.getContext().getString(R.string.tv_recordfeedback_processing) + ")");
            vHolder.status.setTextColor(ContextCompat.getColor(context, R.color.nuts_fab51a));
        } else if (data.getStatus() == 1) {
            vHolder.status.setText("(" + App.getContext().getString(R.string.tv_recordfeedback_replied) + ")");
            vHolder.status.setTextColor(ContextCompat.getColor(context, R.color.nuts_01bf4d));
        }

        // Final copy so the load-more listener below can reach this row's views.
        final FeedbackViewHolder holderRef = vHolder;
        vHolder.titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(context.getResources().getString(R.string.error_norepeatedclick), 1);
                } else {
                    // Tapping the expanded row clears expandedPosition and hides the box
                    // (INVISIBLE keeps its space), or reopens the box if it was hidden; tapping
                    // another row expands it and opens the box for its id.
                    int feedbackId = feedbacks.get(position).getId();
                    if (expandedPosition == position) {
                        expandedPosition = -1;
                        if (expanded) {
                            replyLayout.setVisibility(View.INVISIBLE);
                            expanded = false;
                            lastScreenHeight = 0;
                        } else {
                            showReplyBox(feedbackId);
                        }
                    } else {
                        expandedPosition = position;
                        showReplyBox(feedbackId);
                    }
                    // Every accepted tap clears logs, sets page to 1 and lastScreenHeight to 0, so
                    // the rebound expanded row fetches page 1 afresh.
                    if (logs != null || logs.size() != 0) {
                        logs.clear();
                        page = 1;
                        lastScreenHeight = 0;
                    }

                    notifyDataSetChanged();
                    // The listener is told only after the rebind has been requested.
                    expandListener.onExpand(position);
                }
            }
        });

        // Only the expanded row shows the up arrow, the log list and the dividing line.
        if (expandedPosition == position) {
            int feedbackId = feedbacks.get(position).getId();
            vHolder.more.setImageResource(R.mipmap.arrow_up);

            // Logs load on the first bind after the entry is expanded or replied to, which
            // recorded height 0 marks; later binds (layout passes, scrolling, further pages) show
            // the logs already loaded.
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int screenHeight = dm.heightPixels;
            if (lastScreenHeight == 0) {
                if (logs != null && logs.size() != 0) {
                    logs.clear();
                }
                loadLogs(feedbackId, vHolder);
            } else {
                // Reuses logAdapter and logs already loaded, showing load-more only while
                // totalPages exceeds page.
                vHolder.descriptionList.setAdapter(logAdapter);
                vHolder.descriptionList.setVisibility(View.VISIBLE);
                vHolder.getMore.setVisibility(totalPages > page ? View.VISIBLE : View.GONE);
            }
            // A display height is never 0, so once stored here every later bind of the expanded
            // row takes the reuse branch.
            if (lastScreenHeight != screenHeight) {
                lastScreenHeight = screenHeight;
            }
            vHolder.dividingLine.setVisibility(View.VISIBLE);
        } else {
            // Collapsed rows hide the log list, load-more and divider, which recycled views may
            // still show.
            vHolder.descriptionList.setVisibility(View.GONE);
            vHolder.more.setImageResource(R.mipmap.arrow_down);
            vHolder.getMore.setVisibility(View.GONE);
            vHolder.dividingLine.setVisibility(View.GONE);
        }
        vHolder.getMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PracticalUtil.isFastClick()) {
                    ToastUtils.showLongToast(activity.getResources().getString(R.string.error_norepeatedclick), 1);
                } else {
                    // page is advanced before the check, e.g. with 3 total pages and page 3 it
                    // becomes 4, shows the all-records toast and hides the link, and page stays 4.
                    page++;
                    if (page > totalPages) {
                        ToastUtils.showLongToast(App.getContext().getString(R.string.tv_recordfeedback_allrecords));
                        holderRef.getMore.setVisibility(View.GONE);
                    } else {
                        int feedbackId = feedbacks.get(position).getId();
                        loadLogs(feedbackId, holderRef);
                    }
                }

            }
        });

        return convertView;
    }

    /**
     * Implemented by the host to react after a title tap; it receives the tapped position.
     */
    public interface OnExpandListener {
        void onExpand(int position);
    }
    /**
     * Row views cached in each convertView's tag.
     */
    public class FeedbackViewHolder {
        public TextView type;//反馈类型
        public TextView content;//简介
        public TextView createdAt;//反馈日期
        public TextView status;//反馈状态
        public ImageView points;//三个点提示
        public View guideline;//参考线
        public ImageView more;//三角符号
        public LinearLayout titleLayout;//反馈标题布局
        public MyListview descriptionList;//反馈记录条目列表
        public TextView getMore;//加载更多
        public View dividingLine;//分割线
    }
    /**
     * Registered only after a timeout; it reloads the saved entry into the saved row when the
     * interface_replies action arrives.
     */
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取网络请求状态
            if (StaticStateUtils.interface_replies.equals(intent.getAction())) {
                // Reloads the page held in the field, appending its replies to logs.
                loadLogs(feedbackId, holder);
            }
        }
    }
}
