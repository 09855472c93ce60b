/*
 * Shows node types as horizontally paging cards and caches the full node tree in the local
 * database. initViews creates the shared state and calls initData. initData reads the intent
 * extras, computes the screen scale and the style tables, and then calls loadNodes. loadNodes
 * fetches nodes from getNodesV3, fills the nodeTypes list shown by the adapter, and builds the
 * adapter and gallery on the first success. It then passes the response to handleNodeResponse,
 * which saves user node types, node types, regions and nodes through their DAOs. Failures show the
 * error layout, whose reset button runs loadNodes again.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.NodeTypeDao;
import com.weltario.extremspeedup.config.NodeDao;
import com.weltario.extremspeedup.config.NodeRegionDao;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.base.BaseActivity2;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.NodesResponse;
import com.weltario.extremspeedup.ui.adapter.SmartLineAdapter;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.ScreenUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;
import com.ryan.rv_gallery.GalleryRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 智能线路页面: SmartLineActivity
 */

public class SmartLineActivity extends BaseActivity2 implements View.OnClickListener {


    private Activity activity;
    private GalleryRecyclerView galleryView;
    /**
     * error页参数
     */
    private RelativeLayout errorLayout;
    private TextView resetView;
    private TextView returnView;

    /**
     * Outer layout; a click on it closes the activity, like the return button.
     */
    private RelativeLayout smartLineLayout;

    /**
     * 卡片列表
     */
    // 适配器列表
    private SmartLineAdapter lineAdapter;
    // App配置文件
    private SPUtils configPrefs;
    // App用户缓存
    private SPUtils userPrefs;
    // 请求成功时的节点信息
    List<NodesResponse.NodeTypesBean> nodeTypes;
    // 显示图标开关
    private boolean showIcon = false;
    // 当前所选的节点
    private String selectedServerName;
    // 图标
    private int[] iconResIds;
    // 背景图
    private int[] backgroundResIds;
    // 背景颜色
    private String[] backgroundColors;
    // 标题文字颜色
    private String[] titleColors;
    // 节点名字颜色
    private String[] subtitleColors;

    // 类名
    private String className = "MainWisdomActivity";
    // 初始显示的卡片位置
    private int clickType = 0;
    // 屏幕比例
    private float screenScale;

    /**
     * Writes the response to the database from parent to child: user node types, then node types,
     * then each type's regions saved under that type's id, then each region's nodes saved under
     * that region's id. Each DAO gets its own DatabaseHelper and is closed right after its save. A
     * blank or empty list at one level skips that level and everything below it.
     */
    private void handleNodeResponse(ApiResponse<NodesResponse> response) {
        List<NodesResponse.UserNodeTypesBean> userNodeTypesBeans = response.getData().getUser_node_types();
        if (!StringUtils.isBlank(userNodeTypesBeans) && userNodeTypesBeans.size() > 0) {
            UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(App.getContext()));
            userNodeTypeDao.insertAll(userNodeTypesBeans);
            userNodeTypeDao.close();
        }// 操作根据用户当前节点类型的区域相关的数据

        List<NodesResponse.NodeTypesBean> nodeTypesBeans = response.getData().getNode_types();
        if (!StringUtils.isBlank(nodeTypesBeans) && nodeTypesBeans.size() > 0) {
            NodeTypeDao nodeTypeDao = new NodeTypeDao(new DatabaseHelper(App.getContext()));
            nodeTypeDao.saveAll(nodeTypesBeans);
            nodeTypeDao.close();
            for (int i = 0; i < nodeTypesBeans.size(); i++) {
                List<NodesResponse.NodeTypesBean.NodeRegionsBean> nodeRegionsBeans = response.getData().getNode_types().get(i).getNode_regions();
                if (!StringUtils.isBlank(nodeRegionsBeans) && nodeRegionsBeans.size() > 0) {
                    NodeRegionDao nodeRegionDao = new NodeRegionDao(new DatabaseHelper(App.getContext()));
                    nodeRegionDao.saveAll(nodeRegionsBeans, response.getData().getNode_types().get(i).getId());
                    nodeRegionDao.close();
                    for (int k = 0; k < nodeRegionsBeans.size(); k++) {
                        List<NodesResponse.NodeTypesBean.NodeRegionsBean.NodesBean> nodesBeans = response.getData().getNode_types().get(i).getNode_regions().get(k).getNodes();
                        NodeDao nodeDao = new NodeDao(new DatabaseHelper(App.getContext()));
                        nodeDao.saveAll(nodesBeans, nodeRegionsBeans.get(k).getId());
                        nodeDao.close();
                    }
                }
            }
        }
    }

    /**
     * Clearing nodeTypes first means a retry from the reset button replaces the cards rather than
     * adding to them. The request carries the user's api_token plus platform, channel and version
     * fields.
     */
    private void loadNodes(int[] iconResIds, int[] backgroundResIds, String[] backgroundColors, String[] titleColors, String[] subtitleColors, String className) {

        // 每次进入该页面, 移除上一次的数据
        nodeTypes.clear();
        String userToken = userPrefs.getString("api_token", "");
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        params.put("app_channel", StaticStateUtils.getChannelName(App.getContext()));
        params.put("app_version", StaticStateUtils.app_version);
        params.put("app_version_number", AppUtils.getAppVersionName(App.getContext()) + "");

        ApiClient.newInstance().getApiService().getNodesV3(userToken, params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, true, true) {

                    @Override
                    public void onSuccess(Object response) {
                        handleResponse((ApiResponse<NodesResponse>) response);
                    }

                    private void handleResponse(ApiResponse<NodesResponse> response) {
                        // 获取后台线路地址
                        List<NodesResponse.NodeTypesBean> nodeTypesBeans = response.getData().getNode_types();

                        // Cards are shown only for a successful response with at least one node
                        // type; anything else switches to the error layout.
                        if (response.isSuccess() && nodeTypesBeans.size() > 0) {
                            // 显示列表视图
                            errorLayout.setVisibility(View.GONE);
                            galleryView.setVisibility(View.VISIBLE);

                            // 加入布局里面
                            for (int i = 0; i < nodeTypesBeans.size(); i++) {
                                nodeTypesBeans.get(i).setIndex(i);
                                nodeTypes.add(nodeTypesBeans.get(i));
                            }
                            // 获取控件比例开关
                            showIcon = response.getData().isShow_icon();
                            // 适配器已存在时只刷新数据
                            if (!StringUtils.isBlank(lineAdapter)) {
                                lineAdapter.notifyDataSetChanged();
                                // On this refresh path the shared classname in StaticStateUtils is
                                // also reset to empty.
                                StaticStateUtils.classname = "";
                            } else {
                                // Page width is 45 on screens wider than 500 dp, else 35,
                                // multiplied by screenScale. Example: a 600 dp screen gives 45 ×
                                // (600 / 360) = 75, and a 360 dp screen gives 35 × 1 = 35.
                                float eachPageWidth = ScreenUtils.getScreenWidthDP(App.getContext()) > 500 ? 45 : 35;
                                float finalEachPage = screenScale * eachPageWidth;
                                lineAdapter = new SmartLineAdapter(showIcon, activity, nodeTypes,
                                        iconResIds, backgroundResIds, backgroundColors, titleColors,
                                        subtitleColors, className);
                                // The gallery is configured only when the adapter is first
                                // created; a later refresh does not reapply these settings.
                                galleryView.setAdapter(lineAdapter);
                                galleryView.initFlingSpeed(5000)
                                        // 参数说明2:设置每一页的宽度
                                        .initPageParams(0, (int) finalEachPage)
                                        // 参数说明:设置缩放系数
                                        .setAnimFactor(0.1f)
                                        // 参数说明:设置缩放动画的类型
                                        .setAnimType(0)
                                        // 参数说明:设置自动轮播开关,传false关闭
                                        .autoPlay(false)
                                        // 参数说明:设置轮播的时间间隔
                                        .intervalTime(2_000)
                                        // 参数说明:设置初始化位置,从第几条开始
                                        .initPosition(clickType)
                                        .setUp();
                            }
                            // Caching runs after the cards are set up, on the main thread where
                            // this callback is delivered.
                            handleNodeResponse(response);
                        } else {
                            errorLayout.setVisibility(View.VISIBLE);
                            galleryView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(String message, int code) {
                        LogUtils.i("onFailuremessage----->" + message + "|" + code);
                        errorLayout.setVisibility(View.VISIBLE);
                        galleryView.setVisibility(View.GONE);

                        // Besides showing the error layout, failure code 101 also opens a
                        // TokenErrorDialog.
                        if (code == 101) {
                            new TokenErrorDialog(activity);
                        }
                    }
                });
    }

    /**
     * The prefs and nodeTypes must exist before initData runs, because initData calls loadNodes,
     * which clears nodeTypes and reads userPrefs.
     */
    private void initViews() {
        activity = this;
        configPrefs = new SPUtils("config");
        userPrefs = new SPUtils("user");
        // 卡片信息
        nodeTypes = new ArrayList<>();
        // 列表 + 布局manager
        galleryView = (GalleryRecyclerView) findViewById(R.id.galleryrv_smartline);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(App.getContext(), LinearLayoutManager.HORIZONTAL, false);
        galleryView.setLayoutManager(linearLayoutManager);
        // 提示错误布局
        errorLayout = (RelativeLayout) findViewById(R.id.rl_error);
        resetView = (TextView) findViewById(R.id.tv_error_reset);
        returnView = (TextView) findViewById(R.id.tv_error_return);

        smartLineLayout = (RelativeLayout) findViewById(R.id.rl_smartline);

        initData();
        // Listeners are bound after the request starts; its callbacks are delivered later on the
        // main thread, so they cannot run before this returns.
        bindListeners();
    }

    private void bindListeners() {
        resetView.setOnClickListener(this);
        returnView.setOnClickListener(this);
        smartLineLayout.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_smartline;
    }

    /**
     * Reads intent_classname and intent_click_type, falling back to MainWisdomActivity and card 0.
     * screenScale is the screen width in dp divided by 360, computed in float; for example, 411 dp
     * gives about 1.14.
     */
    public void initData() {
        Intent intent = getIntent();
        className = intent.getStringExtra("intent_classname");
        clickType = intent.getIntExtra("intent_click_type", 0);
        if (StringUtils.isBlank(className)) {
            className = "MainWisdomActivity";
        }
        // 获取当前屏幕的比例
        int screenWidth = ScreenUtils.getScreenWidthDP(App.getContext());
        float standardWidth = 360;
        screenScale = screenWidth / standardWidth;
        // 匹配图标
        {
            // The five icons and the seven background and color entries alternate between two
            // styles and are passed to the adapter unchanged.
            iconResIds = new int[]{
                    R.mipmap.serverlist_one, R.mipmap.serverlist_two, R.mipmap.serverlist_one,
                    R.mipmap.serverlist_two, R.mipmap.serverlist_one
            };
            backgroundResIds = new int[]{
                    R.drawable.smartline_rechargedescription_bg1, R.drawable.smartline_rechargedescription_bg2,
                    R.drawable.smartline_rechargedescription_bg1, R.drawable.smartline_rechargedescription_bg2,
                    R.drawable.smartline_rechargedescription_bg1, R.drawable.smartline_rechargedescription_bg2,
                    R.drawable.smartline_rechargedescription_bg1
            };
            backgroundColors = new String[]{
                    "#e1dbfb", "#ffdf9a", "#e1dbfb",
                    "#ffdf9a", "#e1dbfb", "#ffdf9a", "#e1dbfb"
            };
            titleColors = new String[]{
                    "#aba2c6", "#a46909", "#aba2c6",
                    "#a46909", "#aba2c6", "#a46909", "#aba2c6"
            };
            subtitleColors = new String[]{
                    "#7c7c83", "#99ffffff", "#7c7c83",
                    "#99ffffff", "#7c7c83", "#99ffffff", "#7c7c83"
            };
        }
        // selectedServerName comes from proxy_name or selectline_servername depending on the
        // caller; for any other class name it stays null.
        if (className.equals("MainWisdomActivity")) {
            selectedServerName = configPrefs.getString("proxy_name", "");
        } else if (className.equals("SelectLineActivity")) {
            selectedServerName = configPrefs.getString("selectline_servername", "");
        }
        // 加载节点信息
        loadNodes(iconResIds, backgroundResIds, backgroundColors, titleColors, subtitleColors, className);
    }

    /**
     * Reset runs loadNodes again with the same tables; the return button and the outer
     * rl_smartline layout close the activity; any other view shows a toast.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_error_reset:
                loadNodes(iconResIds, backgroundResIds, backgroundColors, titleColors, subtitleColors, className);
                break;
            case R.id.tv_error_return:
            case R.id.rl_smartline:
                finish();
                break;
            default:
                ToastUtils.showLongToast(R.string.prompt_no_such_click_event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the window to full width and height before the views are looked up.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        initViews();
    }

    /**
     * Releases the adapter and the gallery, and drops nodeTypes and the activity reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        activity = null;
        if (!StringUtils.isBlank(lineAdapter)) {
            lineAdapter.release();
        }
        if (!StringUtils.isBlank(nodeTypes)) {
            nodeTypes.clear();
            nodeTypes = null;
        }
        if (galleryView != null) {
            galleryView.release();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs an operation record with code 3 each time the screen comes to the front.
        StaticStateUtils.OperationLogRecord(3, activity);
    }
}
