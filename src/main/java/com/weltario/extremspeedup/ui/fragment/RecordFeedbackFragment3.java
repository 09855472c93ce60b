/*
 * Shows the user's feedback records in a pull-to-refresh list, loaded page by page from the
 * feedback API, with an input row below the list that rejects emoji and is held to maxLength
 * characters. Every request goes through loadFeedbacks: it clears canLoadMore, waits 400 ms on the
 * handler, then appends the page to feedbacks, increments page and sets canLoadMore again. The
 * first page builds the adapter over the shared feedbacks list, and later pages only notify it.
 * Pull-down and loadData both clear the list and restart at page 1, while settling the scroll at
 * the bottom asks for the next page.
 */
package com.weltario.extremspeedup.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.GetFeedbacksResponseV2;
import com.weltario.extremspeedup.ui.adapter.RecordFeedbackAdapter3;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.ToastUtils;
import com.weltario.extremspeedup.utils.ToolUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class RecordFeedbackFragment3 extends BaseDelayFragment2 implements RecordFeedbackAdapter3.OnExpandListener{

    private Activity activity;
    private FragmentManager fragmentManager;
    private PullToRefreshListView refreshListView;
    private RelativeLayout emptyLayout;
    private LinearLayout bottomLayout;
    private EditText inputEditText;
    private Button commitButton;
    private LinearLayout contentLayout;
    private TextView emptyText;

    /**
     * page is the number of the next page to request: it starts at 1, is reset to 1 on refresh and
     * goes up by one after each page arrives; pageSize is sent as the limit.
     */
    private int page = 1,pageSize = 10;
    /**
     * atBottom is written in onScroll and read when scrolling settles. canLoadMore is false while a
     * request is on its way, so a page is asked for once.
     */
    private boolean canLoadMore,atBottom;
    private List<GetFeedbacksResponseV2.FeedbacksBean> feedbacks;
    /**
     * Record count the server reports, refreshed with each response; the list counts as complete
     * when feedbacks.size() equals it.
     */
    private int totalCount;
    private RecordFeedbackAdapter3 adapter;
    private ListView listView;
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, and loadFeedbacks
     * posts its delayed requests here.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recordfeedback4, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initListView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is built only once the first page arrives, so it can still be null if the
        // fragment is destroyed before that.
        if (adapter != null){
            adapter.unregisterReceiver();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // getView() is non-null here because initViews runs from onActivityCreated, after
        // onCreateView has returned the inflated layout.
        fragmentManager = getChildFragmentManager();
        refreshListView = (PullToRefreshListView) getView().findViewById(R.id.lv_recordfeedback);
        emptyLayout = (RelativeLayout) getView().findViewById(R.id.ll_empty);
        bottomLayout = (LinearLayout) getView().findViewById(R.id.lv_recordfeedback_bottom);
        inputEditText = (EditText) getView().findViewById(R.id.et_recordfeedback_input);
        commitButton = (Button) getView().findViewById(R.id.bt_recordfeedback_commit);
        contentLayout = (LinearLayout) getView().findViewById(R.id.ll_recordfeedback);
        inputEditText.addTextChangedListener(new TextWatcher() {
            private CharSequence lastText;
            private int selectionStart,selectionEnd;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastText = s;
                // Only insertions of two or more chars are checked, because many emoji are stored
                // as a surrogate pair of two chars; the inserted run spans start to start + count.
                // Example: pasting four chars whose last two form an emoji deletes all four.
                if (count >= 2) {
                    CharSequence inputStr = s.subSequence(start, count + start);
                    Log.i("onTextChanged------>", "input = " + inputStr);
                    if (ToolUtils.containsEmoji(inputStr.toString())) {
                        inputEditText.getText().delete(start, start + count);
                        ToastUtils.showShortToast("不支持输入Emoji表情符号");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                selectionStart = inputEditText.getSelectionStart();
                selectionEnd = inputEditText.getSelectionEnd();
                // lastText was set in onTextChanged, which runs first. Over maxLength, the chars
                // past it before the cursor are removed and the cursor stays after what is kept.
                if (lastText.length() > maxLength) {
                    // Example with maxLength 100: typing 3 chars at the end of a 100-char text
                    // gives length 103 and cursor 103, so tempSelection = 103 - 3 = 100, chars 100
                    // to 103 are deleted and the cursor goes back to 100.
                    int tempSelection = selectionStart - (lastText.length() - maxLength);
                    s.delete(tempSelection, selectionEnd);
                    inputEditText.setText(s);
                    inputEditText.setSelection(tempSelection);
                }
            }
        });

        emptyText = (TextView) getView().findViewById(R.id.tv_empty);
        emptyText.setText(App.getContext().getString(R.string.tv_empty));
    }

    /**
     * 初始化列表控件
     */
    private void initListView() {
        initLoadingLabels();
        feedbacks = new ArrayList<>();
        listView = refreshListView.getRefreshableView();
        registerForContextMenu(listView);

        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts from page 1 with an emptied list and passes showLoading
                // false, since the pull header already shows progress.
                bottomLayout.setVisibility(View.INVISIBLE);
                canLoadMore = false;
                feedbacks.clear();
                page = 1;
                loadFeedbacks(page,false);
            }

            // Left empty because further pages are loaded from the scroll listener instead.
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Example with totalCount 23 and pageSize 10: after pages 1 and 2 the list holds
                // 20, so settling at the bottom asks for page 3; once it holds 23, the same
                // gesture only shows the all-records toast.
                if (atBottom && canLoadMore && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    if (feedbacks.size() != totalCount){
                        loadFeedbacks(page,true);
                    }else {
                        ToastUtils.showLongToast(App.getContext().getString(R.string.tv_recordfeedback_allrecords));
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row the list counts is on screen.
                atBottom = firstVisibleItem + visibleItemCount == totalItemCount;
            }
        });
        // First load, shown with the loading indicator, once the list and its listeners are set
        // up.
        loadFeedbacks(page,true);
    }

    /**
     * 初始化下拉刷新标签
     */
    private void initLoadingLabels() {
        // Labels are set only for pulling from the start, because pull-up does nothing here.
        ILoadingLayout startLabels = refreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");
        startLabels.setRefreshingLabel("正在更新.....");
        startLabels.setReleaseLabel("释放立即更新");
    }

    @Override
    public void onExpand(int position) {
        // Called back by the adapter, which receives this fragment as its OnExpandListener, to
        // move the list to the expanded row.
        refreshListView.getRefreshableView().setSelection(position);
    }

    public void loadFeedbacks(final int pager,final boolean showLoading){
        // Cleared before the 400 ms delay rather than inside it, so scroll-settle events during
        // the wait cannot queue a second request for the same page.
        canLoadMore = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String apiToken = new SPUtils("user").getString("api_token", "");
                Map<String,Integer> params = new HashMap<String, Integer>();
                params.put("page", pager);
                params.put("limit", pageSize);
                ApiClient.newInstance().getApiService().getFeedbacksV2(apiToken, params)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ProgressSubscriber<ApiResponse<GetFeedbacksResponseV2>>(activity, showLoading, true) {
                            public void handleResponse(ApiResponse<GetFeedbacksResponseV2> response) {
                                // totalCount is taken from every response, so a refresh picks up
                                // records added in the meantime.
                                totalCount = response.getData().getTotal_count();
                                feedbacks.addAll(response.getData().getFeedbacks());
                                if (feedbacks.size() > 0) {
                                    emptyLayout.setVisibility(View.GONE);
                                    contentLayout.setVisibility(View.VISIBLE);
                                } else {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    contentLayout.setVisibility(View.GONE);
                                }
                                // The field page, not pager, decides this. On page 1 a fresh
                                // adapter is built over the shared feedbacks list and given the
                                // input row views, so later pages only need notifyDataSetChanged.
                                if (page == 1) {
                                    listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                                    adapter = new RecordFeedbackAdapter3(getContext(), activity, feedbacks, bottomLayout, inputEditText, commitButton, RecordFeedbackFragment3.this);
                                    listView.setAdapter(adapter);
                                }
                                // Incremented only on success, so a page that failed is requested
                                // again on the next settle at the bottom.
                                page++;
                                adapter.notifyDataSetChanged();
                                refreshListView.onRefreshComplete();
                                canLoadMore = true;
                            }

                            @Override
                            public void onFailure(String message, int code) {
                                refreshListView.onRefreshComplete();
                                // Loading is enabled again after a failure too, so the user can
                                // retry by scrolling or pulling.
                                canLoadMore = true;
                                // The list stays when a further page fails; only an empty one gives way.
                                if (feedbacks.size() == 0) {
                                    emptyLayout.setVisibility(View.VISIBLE);
                                    contentLayout.setVisibility(View.GONE);
                                }
                                LogUtils.i("onFailure----->" + message + " | " + code);
                                // Code 101 opens the token error dialog instead of a toast; every
                                // other code shows the server's message.
                                if (code == 101) {
                                    new TokenErrorDialog(activity);
                                } else {
                                    ToastUtils.showLongToast(message);
                                }
                            }

                            @Override
                            public void onSuccess(ApiResponse<GetFeedbacksResponseV2> response) {
                                handleResponse(response);
                            }

                        });
            }
        },400);
    }

    /**
     * Set in onResume; loadData waits for it so the views and list exist before it reloads.
     */
    private boolean resumed = false;
    /**
     * 加载数据
     */
    @Override
    protected void loadData() {
        // Both resumed and the base class's visibleToUser must be true; the reload empties the
        // list, starts over at page 1 and records operation 9 through StaticStateUtils.
        if (resumed && visibleToUser == true) {
            bottomLayout.setVisibility(View.INVISIBLE);
            feedbacks.clear();
            page = 1;
            loadFeedbacks(page,true);

            StaticStateUtils.OperationLogRecord(9,activity);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Operation 9 is recorded on every resume as well as on each visible reload.
        StaticStateUtils.OperationLogRecord(9,activity);
    }

    private int selectedIndex = -1;
    /**
     * Upper bound on the input length, enforced in afterTextChanged.
     */
    private int maxLength = 100;
}
