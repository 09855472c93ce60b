/*
 * Shows the signed-in user's consumption records in a pull-to-refresh list. onCreate runs
 * initViews, initData and initListeners in that order, since initData reads views that initViews
 * finds and initListeners needs the back button. loadLogs sends the stored api_token to the
 * consumption-logs call on an IO thread and handles the result on the main thread, either filling
 * the list or showing the empty layout. A failure with code 777 starts the timeout controls and
 * registers a LocalReceiver, whose broadcast with the same action reloads the list; onDestroy
 * unregisters it.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.MyExpensesRecordResponse;
import com.weltario.extremspeedup.ui.adapter.ExpensesRecordAdapter;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.LogUtils;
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

/**
 * 消费记录
 */
public class MyExpensesRecordActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;
    private TextView subtitleView;
    private ListView listViewContent;
    private TextView emptyView;
    private PullToRefreshListView listView;

    private LocalReceiver receiver;
    /**
     * Holds this activity so the inner callbacks and the receiver helpers can pass it as a
     * context.
     */
    private Activity activity;

    private RelativeLayout emptyLayout;
    private TextView  typeView;
    private TextView typeNameView;
    private TextView costNameView;

    /**
     * Starts as an empty list in initData, is cleared on pull-down and is replaced by the list
     * from each successful response.
     */
    List<MyExpensesRecordResponse.LogsBean> logs;
    private ExpensesRecordAdapter adapter;

    private String[] sampleTimes = {"2017-09-18 16:06:05", "2017-09-18 17:06:05"};
    private String[] serviceNames = {"精英服务", "王者服务"};
    private String[] serviceCodes = {"8", "10"};

    @Override
    protected int getLayoutId() {
        return R.layout.activity_myexpensesrecord2;
    }

    public void initViews() {
        activity = this;

        typeView = (TextView) findViewById(R.id.tv_expensesrecord_type);
        listView = (PullToRefreshListView) findViewById(R.id.lv_expensesrecord);
        backButton = (ImageView) findViewById(R.id.iv_include_back);
        emptyLayout = (RelativeLayout) findViewById(R.id.ll_empty);
        titleView = (TextView) findViewById(R.id.tv_include_title);
        subtitleView = (TextView) findViewById(R.id.tv_include_subtitle);
        typeNameView=(TextView)findViewById(R.id.tv_expensesrecord_type_name);
        costNameView=(TextView)findViewById(R.id.tv_expensesrecord_cost_name);
        emptyView = (TextView) findViewById(R.id.tv_empty);
        titleView.setText(App.getContext().getString(R.string.tv_expensesrecord_back));
        subtitleView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);

        // When the language check returns "en", both column headers are sized from the deimen_13x
        // dimension; getDimension already yields pixels, hence COMPLEX_UNIT_PX.
        if("en".equals(StaticStateUtils.judgmentLanguage())){
            typeNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.deimen_13x));
            costNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.deimen_13x));
        }

        emptyView.setText(App.getContext().getString(R.string.tv_empty1));
    }

    public void initData() {
        typeView.setText(App.getContext().getString(R.string.tv_expensesrecord_type));
        //开始获取记录
        logs=new ArrayList<MyExpensesRecordResponse.LogsBean>();
        // The inner ListView is kept because loadLogs sets each new adapter on it directly.
        listViewContent = listView.getRefreshableView();
        registerForContextMenu(listViewContent);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {
                // Pull-down empties the current rows and tells the adapter at once, then reloads
                // without the progress dialog because the pull indicator is already showing.
                logs.clear();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                loadLogs(false);   //刷新数据
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> listViewPullToRefreshBase) {

            }
        });
        // The first load shows the progress dialog.
        loadLogs(true);
    }

    public void initListeners() {
        backButton.setOnClickListener(this);
    }

    /**
     * Reloads with the dialog only for the consumption-logs action, which registerActionReceiver
     * subscribes it to after a 777 failure.
     */
    public class LocalReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(StaticStateUtils.interface_consumption_logs.equals(intent.getAction())){
                loadLogs(true);
            }
        }
    }

    /**
     * 广播注册方法
     */
    public void registerActionReceiver(String action) {
        try {
            // The null check keeps repeated 777 failures from registering more than one receiver;
            // an exception here is printed and logged, then ignored.
            if(receiver==null){
                IntentFilter filter = new IntentFilter();
                filter.addAction(action);
                receiver = new LocalReceiver();
                ReceiverManager.getInstance().registerReceiver(activity,receiver, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }
    }

    public void loadLogs(boolean showDialog) {
        // The token is read from the "user" preferences on every call, so the next load uses
        // whatever token is stored by then.
        SPUtils sp = new SPUtils("user");
        String token=sp.getString("api_token");
        Map<String, String> params = new HashMap<String, String>();
        params.put("page","");
        params.put("limit","");

        ApiClient.newInstance().getApiService().getConsumptionLogs(token, params)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ProgressSubscriber(activity, showDialog,true) {
            public void handleResponse(ApiResponse<MyExpensesRecordResponse> responseInfo) {
                // Only a success response updates the list and the empty layout.
                if(responseInfo.isSuccess()){
                    // A new adapter is built around the returned list each time, so the rows shown
                    // are exactly this response's records.
                    logs= responseInfo.getData().getLogs();
                    // An empty or blank list hides the type header and shows the empty layout
                    // instead.
                    if(!StringUtils.isBlank(logs)&&logs.size()>0){
                        emptyLayout.setVisibility(View.GONE);
                        typeView.setVisibility(View.VISIBLE);
                        adapter = new ExpensesRecordAdapter(activity, logs);
                        listViewContent.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }else{
                        emptyLayout.setVisibility(View.VISIBLE);
                        typeView.setVisibility(View.GONE);
                    }
                    // Ends the refresh animation that a pull-down started.
                    listView.onRefreshComplete();
                }
            }
            @Override
            public void onFailure(String msg, int code) {
                // The refresh indicator stops first so a failed pull-down does not keep spinning.
                listView.onRefreshComplete();
                LogUtils.i("onFailure----->"+msg+" | "+code);
                // Code 777 hands this interface's action to the timeout controls and listens for
                // the same action, so a later broadcast retries loadLogs(true); every failure
                // still shows its message as a toast.
                if(code==777){
                    StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_consumption_logs);
                    registerActionReceiver(StaticStateUtils.interface_consumption_logs);
                }
                ToastUtils.showLongToast(msg);
            }
            @Override
            public void onSuccess(Object o) {
                // The raw result is cast to the consumption-records response type and handed to
                // handleResponse.
                handleResponse((ApiResponse<MyExpensesRecordResponse>) o);

            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_include_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //反注册广播
        if(receiver!=null){
            // Runs only when a receiver was registered, and the field is cleared afterwards so
            // nothing is unregistered twice.
            ReceiverManager.getInstance().unregisterReceiver(activity,receiver);
            receiver=null;
        }
    }
}
