/*
 * Shows a paged list of websites fetched from the API in a pull-to-refresh list. Pull-down starts
 * again from page 1, and pull-up or the floating "more" button asks for the next page. Each
 * request is posted 400 ms later and appends its rows to one shared list that the adapter reads.
 * The page and totalPages fields are shared by the listeners and the response callbacks. The
 * listeners advance page before loading, the success path reads it to choose between building the
 * adapter and scrolling to the new rows, and a failure steps it back.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.WebsitesResponse;
import com.weltario.extremspeedup.ui.adapter.WebsiteAdapter;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class OverseasActivity extends BaseActivity implements View.OnClickListener {

    private Activity activity;
    private ImageView backButton;
    private TextView titleView;
    private TextView subtitleView;
    private PullToRefreshListView pullToRefresh;
    private ImageView moreButton;

    /**
     * One list backs the adapter for the life of the screen: responses append to it and pull-down
     * clears it, so the adapter only sees changes once notifyDataSetChanged runs.
     */
    private List<WebsitesResponse.WebsitesBean> websites;
    private WebsiteAdapter adapter;
    /**
     * page is the last page requested (taken back when a later page fails) and starts at 1.
     * totalPages stays 0 until the first response arrives, so any earlier pull-up or "more" tap is
     * treated as already at the end.
     */
    private int page = 1, pageSize = 7, totalPages, currentPage;
    /**
     * Created on the main thread with the activity, so every delayed runnable here, including each
     * network start, runs on the UI thread.
     */
    private Handler handler = new Handler();
    private ListView listView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_overseas;
    }

    public void initViews() {
        activity = this;
        backButton = findViewById(R.id.iv_include_back);
        titleView = findViewById(R.id.tv_include_title);
        subtitleView = findViewById(R.id.tv_include_subtitle);
        pullToRefresh = findViewById(R.id.lv_overseas);
        moreButton = findViewById(R.id.iv_overseas_more);
        subtitleView.setVisibility(View.GONE);
    }

    public void initData() {
        titleView.setText(App.getContext().getString(R.string.tv_overseas_title));

        setLoadingLabels();

        websites = new ArrayList<>();
        listView = pullToRefresh.getRefreshableView();
        registerForContextMenu(listView);
        pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing the rows and resetting page before the load makes the response append
                // to an empty list and take the page == 1 path that rebuilds the adapter.
                websites.clear();
                page = 1;
                // No loading dialog here; the pull-down header stays in its refreshing state until
                // onRefreshComplete runs in the callback.
                loadPage(page, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: page 3 with totalPages 3 sends no request; the indicator is closed 400
                // ms later and the all-records toast is shown.
                if (page >= totalPages) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefresh.onRefreshComplete();
                            ToastUtils.showLongToast(App.getContext().getString(R.string.tv_recordfeedback_allrecords));
                        }
                    }, 400);
                } else {
                    // The page is advanced before the load; if that load fails, onFailure steps it
                    // back.
                    page++;
                    loadPage(page, true);
                }
            }
        });

        pullToRefresh.setScrollingWhileRefreshingEnabled(true);
        pullToRefresh.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: 10 rows, first visible 5, 5 visible gives 5 + 5 == 10, so the last row
                // is at least partly on screen.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    View lastVisibleItemView = absListView.getChildAt(absListView.getChildCount() - 1);
                    // The button hides only when the last child's bottom is flush with the list's
                    // bottom edge; a partly cut-off last row keeps it visible.
                    if (lastVisibleItemView != null && lastVisibleItemView.getBottom() == absListView.getHeight()) {
                        moreButton.setVisibility(View.GONE);
                    } else {
                        moreButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // The first page is loaded with the loading dialog, as nothing is on screen yet.
        loadPage(page, true);
    }

    public void initListeners() {
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_include_back:
                this.finish();
                overridePendingTransition(0, R.anim.activity_down_out);
                break;
            case R.id.iv_overseas_more:
                // Same end check and page advance as pull-up, so the button and the pull gesture
                // move through the same page sequence.
                if (page >= totalPages) {
                    listView.setSelection(pullToRefresh.getBottom());
                    moreButton.setVisibility(View.GONE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pullToRefresh.onRefreshComplete();
                            ToastUtils.showLongToast(App.getContext().getString(R.string.tv_recordfeedback_allrecords));
                        }
                    }, 400);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                    page++;
                    loadPage(page, true);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData uses the views found by initViews, so these calls must stay in this order.
        initViews();
        initData();
        initListeners();
    }

    private void loadPage(final int page, final boolean showLoadingDialog) {
        // The page parameter is the value at call time, while handleResponse reads the field,
        // which a later pull may already have changed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sends an empty token when no api_token is stored under "user".
                String authorization = new SPUtils("user").getString("api_token", "");
                Map<String, Integer> params = new HashMap<>();
                params.put("page", page);
                params.put("limit", pageSize);
                ApiClient.newInstance().getApiService().getWebsites(authorization, params)
                        .subscribeOn(Schedulers.io())
                        .unsubscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new ProgressSubscriber(activity, showLoadingDialog, true) {
                            public void handleResponse(ApiResponse<WebsitesResponse> apiResponse) {
                                // The server's total_pages is what the pull-up and "more" end
                                // checks compare page against.
                                totalPages = apiResponse.getData().getTotal_pages();
                                currentPage = apiResponse.getData().getCurrent_page();
                                websites.addAll(apiResponse.getData().getWebsites());
                                // Only the first page creates a new adapter over the same websites
                                // list; later pages just notify the existing one.
                                if (OverseasActivity.this.page == 1) {
                                    pullToRefresh.setOverScrollMode(View.OVER_SCROLL_NEVER);
                                    adapter = new WebsiteAdapter(activity, websites);
                                    pullToRefresh.setAdapter(adapter);
                                }
                                adapter.notifyDataSetChanged();
                                pullToRefresh.onRefreshComplete();
                                if (OverseasActivity.this.page != 1) {
                                    // Example: page 3 with pageSize 7 selects row 20, the last row
                                    // of page 3 when every page is full.
                                    pullToRefresh.getRefreshableView().setSelection(OverseasActivity.this.page * pageSize - 1);
                                }
                            }

                            @Override
                            public void onSuccess(Object apiResponse) {
                                handleResponse((ApiResponse) apiResponse);
                            }

                            @Override
                            public void onFailure(String errorInfo, int code) {
                                // A failure closes the refresh indicator and logs. Rows already
                                // loaded stay as they are, and a failed later page is asked for
                                // again by the next load.
                                pullToRefresh.onRefreshComplete();
                                // The step back happens only if no newer load has moved page;
                                // example: the request for page 3 fails while page is still 3, so
                                // page becomes 2 and the next pull-up asks for 3 again.
                                if (page > 1 && OverseasActivity.this.page == page) {
                                    OverseasActivity.this.page--;
                                }
                                LogUtils.i("onFailure----->" + errorInfo + " | " + code);
                            }
                        });
            }
        }, 400);
    }

    private void setLoadingLabels() {
        // Only the pull-down header gets these labels; the pull-up footer keeps the library's
        // default text.
        ILoadingLayout startLabels = pullToRefresh.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");// 刚下拉时，显示的提示
        startLabels.setRefreshingLabel("正在更新.....");// 刷新时
        startLabels.setReleaseLabel("释放立即更新");// 下来达到一定距离时，显示的提示
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes with the slide-down animation, and the event is still passed on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(0, R.anim.activity_down_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
