/*
 * Shows the available node types as a horizontally paged gallery, lets the user pick one, asks the
 * server to connect to it, and returns the decrypted node connection details to the caller as
 * activity result 1002. onCreate runs initViews (views, scroll tracking of currentPosition, click
 * handlers) and then initResources, which builds the style arrays and calls loadServerList to
 * fetch, reorder, display and store the node types. A click on the ready button goes through
 * connectNode, which may post a delayed Handler message that calls connectNodeType with
 * allow_consume set; both reach finishWithNodeResult on success. On error 777 the call's arguments
 * are stored in the pending fields and a LocalReceiver is registered, so a later broadcast repeats
 * the request.
 */
package com.weltario.extremspeedup.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.NodeDao;
import com.weltario.extremspeedup.config.NodeRegionDao;
import com.weltario.extremspeedup.config.NodeTypeDao;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ApiSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.DebrisResponse;
import com.weltario.extremspeedup.http.model.NodesResponse;
import com.weltario.extremspeedup.http.model.ServerConnectSecondResponsev2;
import com.weltario.extremspeedup.ss.core.LocalVpnService;
import com.weltario.extremspeedup.ui.dialog.LoadingDialog;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.adapter.ServerListAdapterSecond2;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.AESCrypt;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.ScreenUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;
import com.ryan.rv_gallery.GalleryRecyclerView;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

public class ServerListSecondActivity extends BaseActivity {

    /**
     * Built in loadServerList; replaced on every load except when returning from
     * BuyDiamondActivity2 with an adapter already present. It is unregistered in onDestroy.
     */
    ServerListAdapterSecond2 adapter;

    @BindView(R.id.iv_include_back)
    ImageView iv_include_back;
    @BindView(R.id.tv_include_title)
    TextView tv_include_title;
    @BindView(R.id.tv_include_subtitle)
    TextView tv_include_subtitle;

    @BindView(R.id.rl_serverlist2)
    GalleryRecyclerView rlServerlist2;

    @BindView(R.id.serverlist_blank)
    LinearLayout serverlistBlank;

    @BindView(R.id.tv_serverlist_currentname)
    TextView serverlistCurrentName;//当前节点名

    /**
     * Set to this in initViews, which onCreate runs before anything that reads it.
     */
    private ServerListSecondActivity activity;
    /**
     * Shared by the adapter, the scroll listener and the connect and recharge clicks;
     * loadServerList clears it and refills it, and currentPosition indexes into it.
     */
    List<NodesResponse.NodeTypesBean> nodeTypes = new ArrayList<>();

    private String proxyName;//当前节点名

    private float scale;//各分辨率间宽度间隔取得一致性

    /**
     * Arguments of the request that timed out, stored by registerActionReceiver so LocalReceiver
     * can repeat that request.
     */
    private String pendingToken;
    private int pendingPosition;
    private List<NodesResponse.NodeTypesBean> pendingNodeTypes;
    /**
     * At most one receiver is kept registered; registerActionReceiver drops the old one before
     * adding a new one.
     */
    private LocalReceiver localReceiver;

    private String[] firstColors;
    private String[] secondColors;

    private int[] serverIcons;
    private int[] eliteBackgrounds;
    private int[] pressedBackgrounds;
    private int[] elite;
    /**
     * Taken from the node list response and passed to each new adapter.
     */
    private boolean showIcon = false;


    private RelativeLayout rootLayout;
    private RelativeLayout leftNameLayout;
    private RelativeLayout rightNameLayout;
    private TextView leftNameView;
    private TextView rightNameView;
    private ImageView readyToUseView;
    private ImageView rechargeView;
    private int currentPosition = 0;//当前项位置

    /**
     * Created lazily; hideLoading sets it back to null, so the next show builds a new dialog that
     * carries the new message.
     */
    private LoadingDialog loadingDialog;


    /**
     * The message is only applied when the dialog is created, so a second call before hideLoading
     * shows the first message again. Nothing is shown once the activity is finishing.
     */
    private void showLoadingDialog(Context context, String msg) {

        if (!((Activity) context).isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.createLoadingDialog(context, true);
                loadingDialog.setMessage(msg);
            }
            loadingDialog.show();
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                DebrisResponse debrisResponse = (DebrisResponse) msg.obj;
                connectNodeType(debrisResponse.getFatherposition(), debrisResponse.getNodeTypesBeanList(), true, debrisResponse.getToken());
            }
        }
    };

    /**
     * 将节点数据存入本地数据库
     */
    private void saveNodes(ApiResponse<NodesResponse> response) {
        // User node types are stored with insertAll; node types, their regions (keyed by node type
        // id) and each region's nodes (keyed by region id) are stored with saveAll. Each DAO gets
        // a new DatabaseHelper and is closed right after use, and blank or empty lists are
        // skipped.
        List<NodesResponse.UserNodeTypesBean> userNodeTypes = response.getData().getUser_node_types();
        if (StringUtils.isBlank(userNodeTypes) == false && userNodeTypes.size() > 0) {
            UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(activity));
            userNodeTypeDao.insertAll(userNodeTypes);
            userNodeTypeDao.close();
        }

        List<NodesResponse.NodeTypesBean> nodeTypeList = response.getData().getNode_types();
        if (StringUtils.isBlank(nodeTypeList) == false && nodeTypeList.size() > 0) {
            NodeTypeDao nodeTypeDao = new NodeTypeDao(new DatabaseHelper(activity));
            nodeTypeDao.saveAll(nodeTypeList);
            nodeTypeDao.close();

            for (int i = 0; i < nodeTypeList.size(); i++) {
                // getNode_types() is re-read here, so index i refers to the same element as
                // nodeTypeList.get(i).
                List<NodesResponse.NodeTypesBean.NodeRegionsBean> nodeRegionsBeans = response.getData().getNode_types().get(i).getNode_regions();
                if (StringUtils.isBlank(nodeRegionsBeans) == false && nodeRegionsBeans.size() > 0) {

                    NodeRegionDao nodeRegionDao = new NodeRegionDao(new DatabaseHelper(activity));
                    nodeRegionDao.saveAll(nodeRegionsBeans, response.getData().getNode_types().get(i).getId());
                    nodeRegionDao.close();
                    // A separate NodeDao is opened and closed for each region of this node type.
                    for (int j = 0; j < nodeRegionsBeans.size(); j++) {
                        List<NodesResponse.NodeTypesBean.NodeRegionsBean.NodesBean> nodesBeans = response.getData().getNode_types().get(i).getNode_regions().get(j).getNodes();//地区下的节点
                        NodeDao nodeDao = new NodeDao(new DatabaseHelper(activity));
                        nodeDao.saveAll(nodesBeans, nodeRegionsBeans.get(j).getId());
                        nodeDao.close();
                    }
                }
            }
        }
    }

    /**
     * 套餐数据获取
     */
    private void loadServerList(final int[] serverIcons, final int[] eliteBackgrounds, final int[] pressedBackgrounds, final String[] firstColors, final String[] secondColors, final int[] elite) {

        // Cleared before the request, so repeated loads (reset click, resume, timeout broadcast)
        // do not add duplicates; the list stays empty until the response arrives.
        nodeTypes.clear();
        showLoadingDialog(activity,"加载中...");
        final String apiToken = new SPUtils("user").getString("api_token", "");
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("platform", "android");
        parameterMap.put("app_channel", StaticStateUtils.getChannelName(activity));
        parameterMap.put("app_version", StaticStateUtils.app_version);
        parameterMap.put("app_version_number", AppUtils.getAppVersionName(activity) + "");

        // The request runs on an io thread and the callbacks run on the main thread, which lets
        // them change views directly.
        ApiClient.newInstance().getApiService().getNodesV3(apiToken, parameterMap)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<ApiResponse<NodesResponse>>() {
                    @Override
                    public void onSuccess(ApiResponse<NodesResponse> response) {

                        hideLoading();
                        List<NodesResponse.NodeTypesBean> nodelist = response.getData().getNode_types();

                        // The gallery is shown only for a successful response with at least one
                        // node type; anything else shows the blank view.
                        if (response.isSuccess() && nodelist.size() > 0) {

                            serverlistBlank.setVisibility(View.GONE);
                            rlServerlist2.setVisibility(View.VISIBLE);

                            for (int i = 0; i < nodelist.size(); i++) {
                                // setIndex keeps the server order before reordering. Example:
                                // server order A, B, C with proxyName B gives nodeTypes B, A, C,
                                // with B still holding index 1. If several names match, the last
                                // match ends up first.
                                nodelist.get(i).setIndex(i);

                                //当前使用的节点类型排在首位
                                if (StringUtils.isBlank(proxyName) || (nodelist.get(i).getName().equals(proxyName) == false)) {
                                    nodeTypes.add(nodelist.get(i));
                                } else {
                                    nodeTypes.add(0, nodelist.get(i));
                                }
                            }

                            showIcon = response.getData().isShow_icon();

                            // After a purchase, an existing adapter is only notified and the
                            // classname marker is cleared. Without an adapter, a new one is built
                            // with zero page margin, while the normal path uses 45 * scale.
                            if (("BuyDiamondActivity2").equals(StaticStateUtils.classname) == true) {
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    StaticStateUtils.classname = "";
                                } else {
                                    adapter = new ServerListAdapterSecond2(showIcon, activity, nodeTypes, serverIcons, eliteBackgrounds, pressedBackgrounds, firstColors, secondColors, eliteBackgrounds);
                                    rlServerlist2.setAdapter(adapter);
                                    rlServerlist2.initFlingSpeed(5000).initPageParams(0, 0).setAnimFactor(0.10f).setAnimType(0).autoPlay(false).intervalTime(2000).initPosition(0).setUp();
                                }
                            } else {
                                adapter = new ServerListAdapterSecond2(showIcon, activity, nodeTypes, serverIcons, eliteBackgrounds, pressedBackgrounds, firstColors, secondColors, eliteBackgrounds);
                                rlServerlist2.setAdapter(adapter);
                                rlServerlist2.initFlingSpeed(5000).initPageParams(0, (int) (45 * scale)).setAnimFactor(0.10f).setAnimType(0).autoPlay(false).intervalTime(2000).initPosition(0).setUp();
                            }

                            saveNodes(response);

                            // The gallery restarts at item 0, so the right label shows item 1.
                            // With a single node type the labels are left unchanged.
                            currentPosition = 0;//重新加载节点List时，初始化当前项位置
                            if (nodeTypes.size() > 1) {
                                rightNameView.setText(nodeTypes.get(currentPosition + 1).getName());
                                leftNameLayout.setVisibility(View.GONE);
                                rightNameLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            serverlistBlank.setVisibility(View.VISIBLE);
                            rlServerlist2.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(String msg, int errorCode) {
                        hideLoading();
                        serverlistBlank.setVisibility(View.VISIBLE);
                        rlServerlist2.setVisibility(View.GONE);
                        // Code 101 shows the token dialog and returns before the toast. Code 777
                        // registers a retry for interface_serverlistdata with position 0 and no
                        // token or list, whose broadcast runs loadServerList again. All other
                        // codes, and 777, end with a toast.
                        if (errorCode == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        } else if (errorCode == 777) {//网络超时

                            StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_serverlistdata);
                            registerActionReceiver(StaticStateUtils.interface_serverlistdata, 0, null, null);
                        }
                        ToastUtils.showLongToast(msg);
                    }
                });
    }

    private void initResources() {

        // Scales spacing to a 360dp-wide design. Example: a 411dp screen gives 1.1417, so the page
        // margin is (int) (45 * 1.1417) = 51.
        scale = ScreenUtils.getScreenWidthDP(activity) / 360f;

        // The saved proxy name decides which node type is moved to the front in loadServerList. In
        // English it is shown through serverNametoEnglish.
        proxyName = new SPUtils("config").getString("proxy_name");
        if (StringUtils.isBlank(proxyName) == false) {
            if (("en").equals(StaticStateUtils.judgmentLanguage()) == true) {
                serverlistCurrentName.setText(App.getContext().getString(R.string.tv_serverlist_currentname) + StaticStateUtils.serverNametoEnglish(proxyName));
            } else {
                serverlistCurrentName.setText(App.getContext().getString(R.string.tv_serverlist_currentname) + proxyName);
            }
        }

        //icon
        serverIcons = new int[5];
        // The five icon and colour entries alternate between two values, with even slots sharing
        // one and odd slots the other. The button backgrounds use five distinct drawables.
        serverIcons[0] = R.mipmap.serverlist_one;
        serverIcons[1] = R.mipmap.serverlist_two;
        serverIcons[2] = R.mipmap.serverlist_one;
        serverIcons[3] = R.mipmap.serverlist_two;
        serverIcons[4] = R.mipmap.serverlist_one;

        //按钮背景图
        eliteBackgrounds = new int[5];
        eliteBackgrounds[0] = R.drawable.server_button_nor_orange;
        eliteBackgrounds[1] = R.drawable.server_button_nor_blue;
        eliteBackgrounds[2] = R.drawable.server_button_nor_pink;
        eliteBackgrounds[3] = R.drawable.server_button_nor_purple;
        eliteBackgrounds[4] = R.drawable.server_button_nor_green;

        //按钮按下背景图
        pressedBackgrounds = new int[5];
        pressedBackgrounds[0] = R.drawable.server_button_pre_orange;
        pressedBackgrounds[1] = R.drawable.server_button_pre_blue;
        pressedBackgrounds[2] = R.drawable.server_button_pre_pink;
        pressedBackgrounds[3] = R.drawable.server_button_pre_purple;
        pressedBackgrounds[4] = R.drawable.server_button_pre_green;

        //第一种颜色
        firstColors = new String[5];
        firstColors[0] = "#cdb3f9";
        firstColors[1] = "#fee9cb";
        firstColors[2] = "#cdb3f9";
        firstColors[3] = "#fee9cb";
        firstColors[4] = "#cdb3f9";


        //第二种颜色
        secondColors = new String[5];
        secondColors[0] = "#aab3e8";
        secondColors[1] = "#fbd9c4";
        secondColors[2] = "#aab3e8";
        secondColors[3] = "#fbd9c4";
        secondColors[4] = "#aab3e8";

        //第一次加载服务器列表
        loadServerList(serverIcons, eliteBackgrounds, pressedBackgrounds, firstColors, secondColors, elite);

    }

    private void initViews() {

        activity = this;

        // Horizontal layout, which the position arithmetic in onScrolled relies on.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        rlServerlist2.setLayoutManager(layoutManager);

        rlServerlist2.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                View firstView = layoutManager.findViewByPosition(firstVisibleItem);
                int itemWidth = firstView.getWidth();
                int right = firstView.getRight();

                // Example with itemWidth 300: item 0 with right 350 gives deltaX 0 - 350 + 300 =
                // -50, so position 0. Item 1 with right 200 gives deltaX 300 - 200 + 300 = 400, so
                // (400 + 200) / 300 = 2.
                int deltaX = (firstVisibleItem * itemWidth) - right + itemWidth;

                if (deltaX < 0) {
                    currentPosition = 0;
                    if (nodeTypes.size() > 1) {
                        rightNameView.setText(nodeTypes.get(currentPosition + 1).getName());
                    }
                    leftNameLayout.setVisibility(View.GONE);
                    rightNameLayout.setVisibility(View.VISIBLE);
                    // At position 0 with the VPN running, returning here keeps the in-use image
                    // instead of reaching the ready image below.
                    if (LocalVpnService.IsRunning) {
                        readyToUseView.setImageResource(R.mipmap.serverlist_useing);
                        return;
                    }
                } else {
                    // This always works out to firstVisibleItem + 1, so currentPosition is at
                    // least 1 here and index currentPosition - 1 is valid.
                    currentPosition = (deltaX + right) / itemWidth;
                    // The last item has no right neighbour, so only the left name is shown.
                    if (currentPosition == nodeTypes.size() - 1) {//来到最后一条数据
                        leftNameView.setText(nodeTypes.get(currentPosition - 1).getName());
                        leftNameLayout.setVisibility(View.VISIBLE);
                        rightNameLayout.setVisibility(View.GONE);
                    } else {
                        leftNameView.setText(nodeTypes.get(currentPosition - 1).getName());
                        rightNameView.setText(nodeTypes.get(currentPosition + 1).getName());
                        leftNameLayout.setVisibility(View.VISIBLE);
                        rightNameLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Every position other than 0 with a running VPN shows the ready image.
                readyToUseView.setImageResource(R.mipmap.serverlist_readytouse);

            }

        });

        rootLayout = findViewById(R.id.rl_serverlist1);
        leftNameLayout = findViewById(R.id.rl_serverlist_servername1);
        rightNameLayout = findViewById(R.id.rl_serverlist_servername2);
        leftNameView = findViewById(R.id.tv_serverlist_servername1);
        rightNameView = findViewById(R.id.tv_serverlist_servername2);
        readyToUseView = findViewById(R.id.iv_serverlist_readytouse);
        readyToUseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                    // Connects the node type the scroll listener last marked as current.
                    connectNode(currentPosition, nodeTypes);
            }
        });
        rechargeView = findViewById(R.id.iv_serverlist_recharge);
        rechargeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBuyDiamond();
            }
        });

        // currentPosition is still 0 here, so this only checks whether the VPN is running.
        if (LocalVpnService.IsRunning && currentPosition == 0) {
            readyToUseView.setImageResource(R.mipmap.serverlist_useing);
        }
        tv_include_title.setText(App.getContext().getString(R.string.tv_serverlist_back));
        tv_include_subtitle.setText(App.getContext().getString(R.string.tv_serverlist_spending));

        //英页适配
        if (("en").equals(StaticStateUtils.judgmentLanguage()) == true) {
            tv_include_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_16x));
            tv_include_subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_14x));
            serverlistCurrentName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_14x));
        }


    }

    /**
     * Nulling the field makes a second call a no-op and makes the next show create a fresh dialog.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }


    /**
     * 连接所选的套餐类型 点击准备就绪
     * @param position
     * @param nodeTypes
     */

    public void connectNode(final int position, final List<NodesResponse.NodeTypesBean> nodeTypes) {
        // Sends only node_type_id, without allow_consume. The position and list are captured so
        // the delayed retry and the result use the same node type.
        showLoadingDialog(activity,"连接中");
        final String token = new SPUtils("user").getString("api_token", "");
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("node_type_id", nodeTypes.get(position).getId() + "");

        ApiClient.newInstance().getApiService().connectNode(token, parameterMap)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<ApiResponse<ServerConnectSecondResponsev2>>() {
                    @Override
                    public void onSuccess(ApiResponse<ServerConnectSecondResponsev2> response) {

                        hideLoading();

                        // If the server reports the node type as expired and not charged, the same
                        // node type is retried 500 ms later through the Handler with allow_consume
                        // 1. Otherwise the response is used directly.
                        if (response.getData().isUser_node_type_is_expired() == true && response.getData().isIs_consumed() == false) {

                            //已过期且未扣费时，延迟后以允许扣费重新连接
                            DebrisResponse debrisResponse = new DebrisResponse();
                            debrisResponse.setFatherposition(position);
                            debrisResponse.setNodeTypesBeanList(nodeTypes);
                            debrisResponse.setToken(token);
                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = debrisResponse;
                            handler.sendMessageDelayed(message, 500);
                        } else {
                            finishWithNodeResult(response, nodeTypes, position);
                        }
                    }

                    @Override
                    public void onFailure(String msg, int errorCode) {

                        hideLoading();

                        hideLoading();
                        // Code 102 opens LoginSecondActivity with CLEAR_TOP and finishes. Code 3
                        // opens the recharge page. Code 101 shows the token dialog and returns
                        // before the toast. Code 777 stores position, token and list and waits for
                        // the interface_connect1 broadcast.
                        if (errorCode == 102) {//去登陆
                            Intent intent = new Intent(activity, LoginSecondActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        } else if (errorCode == 3) {//跳转充值页面
                            openBuyDiamond();
                        } else if (errorCode == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        } else if (errorCode == 777) {//网络超时

                            StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_connect1);
                            registerActionReceiver(StaticStateUtils.interface_connect1, position, token, nodeTypes);
                        }
                        ToastUtils.showLongToast(msg);
                    }
                });
    }



    /**
     * 连接套餐类型，allow_consume 为是否允许扣费
     */
    public void connectNodeType(final int position, final List<NodesResponse.NodeTypesBean> nodeTypes, final boolean allow_consume, final String token) {

        // Shows no loading dialog and puts allow_consume into the request as 1 or 0. On 777 it
        // registers interface_connect1, so the retry broadcast runs connectNode rather than this
        // method.
        nodeTypes.get(position).getExpense_coins();
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("node_type_id", nodeTypes.get(position).getId() + "");
        parameterMap.put("allow_consume", allow_consume == true ? "1" : "0");

        ApiClient.newInstance().getApiService().connectNode(token, parameterMap)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiSubscriber<ApiResponse<ServerConnectSecondResponsev2>>() {
                    @Override
                    public void onSuccess(ApiResponse<ServerConnectSecondResponsev2> response) {
                        finishWithNodeResult(response, nodeTypes, position);
                    }

                    @Override
                    public void onFailure(String msg, int errorCode) {
                        if (errorCode == 102) {//去登陆
                            Intent intent = new Intent(activity, LoginSecondActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        } else if (errorCode == 3) {//跳转充值页面
                            openBuyDiamond();
                        } else if (errorCode == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        } else if (errorCode == 777) {//网络超时

                            StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_connect1);
                            registerActionReceiver(StaticStateUtils.interface_connect1, position, token, nodeTypes);
                        }
                        ToastUtils.showLongToast(msg);
                    }
                });
    }


    public void finishWithNodeResult(ApiResponse<ServerConnectSecondResponsev2> response, List<NodesResponse.NodeTypesBean> nodeTypes, int position) {
        //存账户余额
        new SPUtils("user").put("current_coins", response.getData().getUser().getCurrent_coins());

        //保存套餐过期时间
        final UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(activity));
        // The new expiry time is stored under the id of the chosen node type.
        userNodeTypeDao.updateExpiredAt(response.getData().getUser_node_type().getExpired_at(), nodeTypes.get(position).getId() + "");
        userNodeTypeDao.close();

        Intent intent = new Intent();
        intent.putExtra("node_types_name", nodeTypes.get(position).getName());

        //解密
        String name = response.getData().getNode().getName();
        String url = response.getData().getNode().getUrl();
        String port = response.getData().getNode().getPort();
        String password = response.getData().getNode().getPassword();
        String encrypt_method = response.getData().getNode().getEncrypt_method();
        String token = response.getData().getProxy_session_token();

        try {

            // All six fields use the same key, in this order. If one throws
            // GeneralSecurityException, the fields before it stay decrypted and the rest keep
            // their received values.
            token = AESCrypt.decrypt(StaticStateUtils.key, token);
            encrypt_method = AESCrypt.decrypt(StaticStateUtils.key, encrypt_method);
            password = AESCrypt.decrypt(StaticStateUtils.key, password);
            url = AESCrypt.decrypt(StaticStateUtils.key, url);
            port = AESCrypt.decrypt(StaticStateUtils.key, port);
            name = AESCrypt.decrypt(StaticStateUtils.key, name);

        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        intent.putExtra("nodes_name", name);
        intent.putExtra("nodes_url", url);
        // Integer.parseInt throws NumberFormatException when the port text is not a whole number.
        intent.putExtra("nodes_port", Integer.parseInt(port));
        intent.putExtra("nodes_password", password);
        intent.putExtra("nodes_encrypt_method", encrypt_method);
        intent.putExtra("proxy_session_token", token);
        intent.putExtra("current_coins", response.getData().getUser().getCurrent_coins());

        intent.putExtra("node_types_id", nodeTypes.get(position).getId());
        intent.putExtra("node_id", response.getData().getNode().getId());
        intent.putExtra("proxy_expense_coins", nodeTypes.get(position).getExpense_coins());

        // Result code 1002 hands the node connection details, balance and node type data back to
        // the calling activity.
        activity.setResult(1002, intent);
        activity.finish();
    }

    /**
     * Picks the retry by broadcast action and uses the pending fields. interface_connecttype runs
     * connectNodeType with allow_consume true.
     */
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ((StaticStateUtils.interface_connect1).equals(intent.getAction())) {
                connectNode(pendingPosition, pendingNodeTypes);
            } else if ((StaticStateUtils.interface_connecttype).equals(intent.getAction())) {
                connectNodeType(pendingPosition, pendingNodeTypes, true, pendingToken);
            } else if ((StaticStateUtils.interface_serverlistdata).equals(intent.getAction())) {
                loadServerList(serverIcons, eliteBackgrounds, pressedBackgrounds, firstColors, secondColors, elite);
            }
        }
    }


    public void registerActionReceiver(String action, int position, String token, List<NodesResponse.NodeTypesBean> nodeTypes) {
        // The pending values are stored before registering, so a broadcast always sees the
        // arguments of the latest timeout. Any previous receiver is unregistered first, and
        // exceptions are printed and swallowed.
        try {
            pendingPosition = position;
            pendingToken = token;
            pendingNodeTypes = nodeTypes;
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            if (localReceiver != null) {
                ReceiverManager.getInstance().unregisterReceiver(activity, localReceiver);
            }
            localReceiver = new LocalReceiver();
            ReceiverManager.getInstance().registerReceiver(activity, localReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_server_valid_period3;
    }

    @OnClick(R.id.iv_include_back)
    void closeActivity(View view) {
        finish();
    }

    public void openBuyDiamond() {
        Intent intent = new Intent(activity, BuyDiamondActivity2.class);
        // Uses the tab id of the current node type, so nodeTypes must not be empty here.
        intent.putExtra("tab_id", nodeTypes.get(currentPosition).getTab_id());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run first: it sets activity and the label views that initResources and
        // loadServerList use.
        initViews();
        initResources();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clean-up covers the adapter's receiver, the timeout receiver, the gallery, and any
        // delayed connect message, so no retry runs after destroy.
        if (StringUtils.isBlank(adapter) == false) {
            adapter.unregisterReceiver();
        }
        if (localReceiver != null) {
            ReceiverManager.getInstance().unregisterReceiver(activity, localReceiver);
            localReceiver = null;
        }
        if (rlServerlist2 != null) {
            rlServerlist2.release();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StaticStateUtils.OperationLogRecord(3, activity);//操作事件日志
        // When the BuyDiamondActivity2 marker is set, the list is reloaded to pick up the
        // purchase.
        if (("BuyDiamondActivity2").equals(StaticStateUtils.classname) == true) {
            loadServerList(serverIcons, eliteBackgrounds, pressedBackgrounds, firstColors, secondColors, elite);
        }
    }

    @OnClick(R.id.serverlist_reset)
    void requestServer(View view) {
        // The reset button on the blank view fetches the list again.
        loadServerList(serverIcons, eliteBackgrounds, pressedBackgrounds, firstColors, secondColors, elite);
    }

    @OnClick(R.id.tv_include_subtitle)
    void toMyExpensesRecord(View view) {
        // The subtitle opens the expense record screen with CLEAR_TOP.
        StaticStateUtils.intentToJump(activity, MyExpensesRecordActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

}
