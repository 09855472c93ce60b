/*
 * Shows a paged list of share records fetched ten at a time from getPromoDetails, with pull-down
 * to reload from page 1 and pull-up for the next page. loadPage sends the request for one page.
 * Its success handler appends the rows to the records list behind the adapter and stores the
 * server's page totals. The pull listeners in bindListeners move the pageNumber field, which both
 * the request and the success handler read, so it must already hold the requested page when a
 * response arrives. onCreate runs initViews before initData, because loading needs the views and
 * the activity field already set.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.OnClick;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ApiService;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.ShareRecordResponse;
import com.weltario.extremspeedup.ui.adapter.GenericAdapter;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class ShareRecordActivity extends BaseActivity implements View.OnClickListener {

    private Activity activity;
    private ImageView backIcon;
    private TextView titleView;
    private TextView subtitleView;
    private PullToRefreshListView refreshListView;
    private ListView listView;
    /**
     * Created on each successful page-1 response, so it stays null until the first load succeeds.
     */
    private GenericAdapter<ShareRecordResponse.ShareRecord> adapter;
    private int currentPage;
    /**
     * Taken from the last successful response; totalPages stays 0 until then, so a pull-up before
     * the first success is treated as having reached the end.
     */
    private int totalPages;
    private String logTag = "ShareRecordActivity";
    private int pageNumber = 1;// pageNumber用于控制分页页数
    /**
     * Backing list handed to the adapter. Rows are appended page by page and cleared only by a
     * pull-down, so with full pages its size is pageNumber times ten.
     */
    private ArrayList records = new ArrayList<>();

    /**
     * Requests one page with limit 10, using the api_token stored in the user preferences. The
     * call runs on the io scheduler and its callbacks run on the main thread, so they may touch
     * the views directly.
     */
    private void loadPage(int pageNumber) {
        String userToken = new SPUtils("user").getString("api_token", "");
        ApiService apiService = ApiClient.newInstance().getApiService();
        Map<String, Integer> params = new HashMap<>();
        params.put("page", pageNumber);
        params.put("limit", 10);
        apiService
                .getPromoDetails(userToken, params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, true, true) {
                    @Override
                    public void onSuccess(Object response) {
                        handleResponse((ApiResponse<ShareRecordResponse>) response);
                    }

                    private void handleResponse(ApiResponse<ShareRecordResponse> response) {

                        if (response.isSuccess()) {
                            // On success the totals are copied from the response and its logs are
                            // appended to records in arrival order.
                            ShareRecordActivity.this.totalPages = response.getData().getTotal_pages();
                            ShareRecordActivity.this.currentPage = response.getData().getCurrent_page();
                            ShareRecordActivity.this.records.addAll(response.getData().getLogs());
                            LogUtils.e("On Sucess--ShareRecordResponse--->" + ShareRecordActivity.this.records.toString());
                            new Exception().printStackTrace();
                            // Page 1 builds a fresh adapter over the same records list; later
                            // pages reuse it and only need the notify below.
                            if (ShareRecordActivity.this.pageNumber == 1) {
                                refreshListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
                                adapter = new GenericAdapter<>(ShareRecordActivity.this.records, activity, R.layout.count_record_item);
                                refreshListView.setAdapter(adapter);
                            }
                            adapter.notifyDataSetChanged();
                            refreshListView.onRefreshComplete();//告诉 PullToRefreshListView数据已经加载完毕
                            // After a later page the list jumps to position pageNumber * 10 - 1,
                            // matching the limit of 10; for page 3 that is 29, the last row of a
                            // full third page.
                            if (ShareRecordActivity.this.pageNumber != 1)
                                refreshListView.getRefreshableView()
                                        .setSelection(ShareRecordActivity.this.pageNumber * 10 - 1);//加载后的当前显示条目
                        } else
                            ToastUtils.showShortToast(response.getMessage(), 1);
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        // Rows already shown stay in place (a pull-down has cleared them). The indicator
                        // is reset, and a failed next page is asked for again on the next pull-up.
                        refreshListView.onRefreshComplete();//告诉 PullToRefreshListView数据已经加载完毕
                        if (ShareRecordActivity.this.pageNumber != 1)
                            ShareRecordActivity.this.pageNumber--;
                        LogUtils.e("onFailure----->" + message + " | " + code);
                    }
                });
    }

    private void bindListeners() {
        listView = refreshListView.getRefreshableView();
        registerForContextMenu(listView);
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                Log.i("onScrollStateChanged", "current_pages =" + currentPage);
                Log.i("onScrollStateChanged", "total_pages =" + totalPages);
                // The list is cleared before page 1 is requested, so a reload replaces the rows
                // instead of adding to them; the list view is told at once.
                records.clear();
                // adapter is still null if no page-1 response has succeeded yet.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                pageNumber = 1;
                loadPage(pageNumber);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // End of data: no request is sent, and a Handler posts the indicator reset and the
                // all-records toast 400 ms later. Example: with totalPages 3, a pull-up while
                // pageNumber is 3 lands here.
                if (pageNumber >= totalPages) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshListView.onRefreshComplete();//告诉 PullToRefreshListView数据已经加载完毕
                            ToastUtils.showShortToast(R.string.tv_recordfeedback_allrecords, 1);
                        }
                    }, 400);
                    //上拉加载更多超过总页数时，不再自动加载
                } else
                    loadPage(nextPage());

            }

            // Pre-increments pageNumber so the field already names the requested page when its
            // response arrives; onFailure steps it back.
            int nextPage() {
                return ++pageNumber;
            }

        });
        // Lets the list keep scrolling while a refresh is in progress.
        refreshListView.setScrollingWhileRefreshingEnabled(true);
        refreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    // 到达底部

                    View lastVisibleItemView = view.getChildAt(view.getChildCount() - 1);
                    if (lastVisibleItemView != null && lastVisibleItemView.getBottom() == view.getHeight()) {
                        return;
                    }


                }

            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_layout_sharerecord;
    }

    /**
     * activity must be set here before loadPage runs, since the ProgressSubscriber is built with
     * it.
     */
    public void initViews() {
        activity = this;
        backIcon = (ImageView) findViewById(R.id.iv_include_back);//返回键
        titleView = (TextView) findViewById(R.id.tv_include_title);//标题
        subtitleView = (TextView) findViewById(R.id.tv_include_subtitle);//尾部标题
        backIcon = (ImageView) findViewById(R.id.iv_include_back);//退出
        refreshListView = (PullToRefreshListView) findViewById(R.id.promo_share_record);//推广记录列表

        titleView.setText(App.getContext().getString(R.string.share_record));
        subtitleView.setVisibility(View.GONE);

        backIcon.setOnClickListener(this);
    }

    /**
     * The first page is requested before the pull listeners are attached; its callbacks run later
     * on the main thread, after this method has returned.
     */
    public void initData() {
        loadPage(pageNumber);
        bindListeners();
    }

    /**
     * Reached from the back icon because initViews sets this activity as its click listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_include_back:
                finish();
                this.overridePendingTransition(0, R.anim.activity_right_out);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }

    /**
     * Back-button handler wired by the Butter Knife binding. Unlike onClick it rejects rapid
     * repeat clicks with a toast, then closes with the right-out animation and no enter animation.
     */
    @OnClick(R.id.iv_include_back)
    public void onViewClicked(View v) {
        if (PracticalUtil.isFastClick()) {
            ToastUtils.showShortToast(R.string.error_norepeatedclick, 1);
            return;
        }
        switch (v.getId()) {
            case R.id.iv_include_back:
                finish();
                this.overridePendingTransition(0, R.anim.activity_right_out);
                break;
        }

    }
}
