/*
 * Lists server node types on a screen that fetches them as soon as it is created. The fetch runs
 * with the API token stored in the "user" preferences and shows a loading dialog meanwhile. On
 * success it saves the user's node types into the local database and sets a ValidPeriodAdapter on
 * the list. On failure code 101 opens a token-error dialog and any other code shows the message as
 * a toast. The request's Subscription is kept so that onDestroy can drop it.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ApiSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.NodesResponse;
import com.weltario.extremspeedup.ui.adapter.ValidPeriodAdapter;
import com.weltario.extremspeedup.ui.dialog.LoadingDialog;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ServerValidPeriodActivity extends BaseActivity {

    @BindView(R.id.listview)
    ListView mListView;
    /**
     * When a response has at least one node type, that list replaces this one; the adapter set
     * afterwards is built from the activity alone.
     */
    List<NodesResponse.NodeTypesBean> nodeTypes = new ArrayList<>();
    private LoadingDialog loadingDialog;
    private Subscription subscription;
    /**
     * The dialog is reused while it exists, and its message is set only when it is created, so a
     * later call with different text keeps the old text. Nothing is shown while the activity is
     * finishing. The cast requires the context to be an Activity.
     */
    private void showLoading(Context context, String message) {
        if (!((Activity) context).isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.createLoadingDialog(context, true);
                loadingDialog.setMessage(message);
            }
            loadingDialog.show();
        }
    }

    /**
     * Dropping the reference makes the next showLoading build a new dialog that carries its own
     * message.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_server_valid_period;
    }
    /**
     * Assigned in onCreate before requestNodes runs; showLoading and the callbacks depend on it.
     */
    private Activity activity;
    public void requestNodes(){
        showLoading(activity,"加载中...");
        SPUtils userSPU = new SPUtils("user");
        // A missing token yields an empty string, and the request is still sent with it.
        String api_token = userSPU.getString("api_token", "");

        // The request runs on an IO thread and delivers to the main thread, so the callbacks can
        // touch the list view and dialogs directly.
        subscription = ApiClient.newInstance()
                .getApiService()
                .getNodes(api_token)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<ApiResponse<NodesResponse>>() {
                    @Override
                    public void onSuccess(ApiResponse<NodesResponse> nodesResponseApiResponse) {
                        ServerValidPeriodActivity.this.dismissLoading();
                        // The adapter is set only for a successful response with one or more node
                        // types; an empty list leaves the list view as it was and shows nothing.
                        if (nodesResponseApiResponse.isSuccess() && nodesResponseApiResponse.getData().getNode_types().size() > 0) {
                            ServerValidPeriodActivity.this.nodeTypes = nodesResponseApiResponse.getData().getNode_types();
                            List<NodesResponse.UserNodeTypesBean> user_node_types = nodesResponseApiResponse.getData().getUser_node_types();
                            // User node types are stored only when the list is present and
                            // non-empty; otherwise nothing is inserted.
                            if (!StringUtils.isBlank(user_node_types) && user_node_types.size() > 0) {
                                DatabaseHelper databaseHelper = new DatabaseHelper(activity);
                                UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(databaseHelper);
                                userNodeTypeDao.insertAll(user_node_types);
                                // The DAO is closed right after the insert, so each response opens
                                // and closes its own database helper.
                                userNodeTypeDao.close();
                            }
                            mListView.setAdapter(new ValidPeriodAdapter(ServerValidPeriodActivity.this.activity));
                        }

                    }

                    @Override
                    public void onFailure(String msg, int code) {
                        ServerValidPeriodActivity.this.dismissLoading();
                        // Code 101 gets the token-error dialog instead of a toast; every other
                        // failure code shows the server message.
                        if (code == 101) {
                            new TokenErrorDialog(activity);
                        } else {
                            ToastUtils.showLongToast(msg);
                        }
                    }
                });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before requestNodes, because showLoading casts this field to an Activity.
        activity = this;
        requestNodes();
    }

    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Every time the screen comes to the foreground, an operation record is logged with code 4
        // and this activity.
        StaticStateUtils.OperationLogRecord(4,this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running when the screen closes is dropped, so its answer no longer
        // reaches this screen's views and dialogs.
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
}
