/*
 * Shows the user's transaction records in a pull-to-refresh list. onCreate finds the views, then
 * starts the first load with a progress dialog; pull-down clears the list and loads again without
 * the dialog. loadOrders sends the stored api_token with page and limit values, appends the
 * returned records to orders and rebuilds the adapter around them. Every failure shows the empty
 * layout; code 101 opens TokenErrorDialog, and code 777 starts the timeout controls and registers
 * a LocalReceiver whose broadcast reloads the records until onDestroy unregisters it.
 */
package com.weltario.extremspeedup.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.OnClick;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.OrderResponse;
import com.weltario.extremspeedup.ui.adapter.OrderAdapter;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 我的订单
 */
public class OrderActivity extends BaseActivity {

    private PullToRefreshListView listView;
    private RelativeLayout emptyLayout;
    private TextView titleView;
    private TextView subtitleView;

    private TextView emptyView;

    /**
     * Stays 1 in this class, so with pageSize 10 every load requests page 1 with a limit of 10.
     */
    private int page=1;
    private int pageSize=10;
    /**
     * Gathers the records of each response in arrival order; only pull-down clears it.
     */
    private List<OrderResponse.LogsBean> orders;
    private OrderAdapter adapter;
    private TextView promptView;
    private LocalReceiver receiver;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
    }


    private void initData() {
        orders = new ArrayList<>();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The list is cleared before reloading because the response is appended, not
                // swapped in; the list view is told at once.
                orders.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                loadOrders(page,false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });
        loadOrders(page,true);
    }

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.lv_order);
        emptyLayout = (RelativeLayout) findViewById(R.id.ll_empty);
        titleView = (TextView) findViewById(R.id.tv_include_title);
        subtitleView = (TextView) findViewById(R.id.tv_include_subtitle);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        promptView = (TextView) findViewById(R.id.tv_order_prompt);


        titleView.setText(App.getContext().getString(R.string.tv_buydiamond_price));
        subtitleView.setVisibility(View.GONE);
        emptyView.setText(App.getContext().getString(R.string.tv_empty1));
    }

    /**
     * The page parameter hides the field of the same name; the token falls back to an empty string
     * when none is stored.
     */
    private void loadOrders(int page,boolean showDialog) {
        SPUtils sp = new SPUtils("user");
        String token=sp.getString("api_token","");
        Map<String, Integer> params = new HashMap<String, Integer>();
        params.put("page",page);
        params.put("limit",pageSize);
        ApiClient.newInstance().getApiService().getTransactionLogs(token, params)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ProgressSubscriber(this, showDialog,true) {
            public void handleResponse(ApiResponse<OrderResponse> responseInfo) {
                // Records are appended to what orders already holds, so a load with no clear
                // before it adds to the rows already shown.
                List<OrderResponse.LogsBean>  logs= responseInfo.getData().getLogs();
                orders.addAll(logs);
                // At least one record shows the prompt and hides the empty layout; none shows the
                // empty layout and hides the prompt.
                if(orders.size()>0){
                    emptyLayout.setVisibility(View.GONE);
                    promptView.setVisibility(View.VISIBLE);
                }else{
                    emptyLayout.setVisibility(View.VISIBLE);
                    promptView.setVisibility(View.GONE);
                }
                // A new adapter holding the whole accumulated list is set on every response.
                adapter = new OrderAdapter(OrderActivity.this, orders);
                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            }
            @Override
            public void onFailure(String msg, int code) {
                listView.onRefreshComplete();
                // The empty layout is shown on any failure, even when earlier records are still in
                // the list.
                emptyLayout.setVisibility(View.VISIBLE);
                LogUtils.i("onFailure----->"+msg+" | "+code);
                // Code 101 opens TokenErrorDialog and returns early, so no toast appears and no
                // receiver is registered.
                if(code==101){
                    new TokenErrorDialog(OrderActivity.this); //登录失效，重新登录回到登录页完成登录
                    return;
                }
                // Code 777 sets up the timeout controls for this interface's action and registers
                // a receiver for it; the message is still shown as a toast.
                if(code==777){
                    StaticStateUtils.initNetworkTimeoutControls(OrderActivity.this, StaticStateUtils.interface_transaction_logs);
                    registerActionReceiver(StaticStateUtils.interface_transaction_logs);
                }
                ToastUtils.showLongToast(msg);
            }
            @Override
            public void onSuccess(Object o) {
                handleResponse((ApiResponse<OrderResponse>) o);
            }
        });
    }

    /**
     * Reloads page 1 with the dialog only for the transaction-logs action, without clearing the
     * list first.
     */
    public class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(StaticStateUtils.interface_transaction_logs.equals(intent.getAction())){
                loadOrders(page,true);
            }
        }
    }

    /**
     * 广播注册方法
     */
    public void registerActionReceiver(String action) {
        try {
            // Registering only while receiver is null keeps a single receiver however many 777
            // failures occur; errors are printed and logged, not rethrown.
            if(receiver==null){
                IntentFilter filter = new IntentFilter();
                filter.addAction(action);
                receiver = new LocalReceiver();
                ReceiverManager.getInstance().registerReceiver(this,receiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        //反注册广播
        if(receiver!=null){
            // The field is cleared after unregistering so a second destroy does nothing.
            ReceiverManager.getInstance().unregisterReceiver(this,receiver);
            receiver=null;
        }
    }


    /**
     * Bound to the back button by OrderActivity_ViewBinding; taps too close together show a toast
     * and are ignored instead of closing the screen.
     */
    @OnClick(R.id.iv_include_back)
    public void onViewClicked(View view) {
        if (PracticalUtil.isFastClick()) {
            //两次点击按钮之间的间隔过短
            ToastUtils.showLongToast(getResources().getString(R.string.error_norepeatedclick),1);
            return;
        }
        switch (view.getId()) {
            case R.id.iv_include_back:
                finish();
                break;
        }
    }
}
