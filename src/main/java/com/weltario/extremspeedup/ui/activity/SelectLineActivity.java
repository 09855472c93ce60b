/*
 * Lets the user pick a proxy line: it fetches the server groups from the API, shows the continents
 * of the saved group as swipeable pages, rebuilds a country and region tree from a search keyword,
 * and lists saved favourites in a sorted panel. Startup runs onCreate, initViews, initState and
 * initData, which restores the saved server type before fetchLines filters the response by that
 * type's name through applyServerFilter, markCollected and setupContinentPagers. A tree click ends
 * in the static connectToNode. It posts the connect request and retries on expiry through a
 * delayed message, or on error 777 through a broadcast. On success it decrypts the node settings
 * and returns them with result code 1003. State is shared through the static user and config
 * preference stores, the static connect parameters, and the lines list with its deep-copied
 * backup.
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
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LineCollectionDao;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.DebrisResponse;
import com.weltario.extremspeedup.http.model.SelectedLinesServerConnectResponse;
import com.weltario.extremspeedup.http.model.SigninResponseV2;
import com.weltario.extremspeedup.http.model.SpecifiesLineCollectionResponse;
import com.weltario.extremspeedup.http.model.SpecifiesLineResponse;
import com.weltario.extremspeedup.ui.adapter.SelectLineCollectionAdapter;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.fragment.SelectLineFragmentOne;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.ui.view.navigationbar.NavitationFollowScrollLayout;
import com.weltario.extremspeedup.ui.view.navigationbar.ViewPagerAdapter;
import com.weltario.extremspeedup.ui.view.treerecyclerview.TreeViewAdapter;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.ContinentChildNode;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.CountryNode;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.CountryNodeBinder;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.RegionNodeBinder;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.TreeNode;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.TreeViewBinder;
import com.weltario.extremspeedup.utils.AESCrypt;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.ScreenUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Every clickable view is routed to the single onClick below, which dispatches on view id; an id
 * without a case there falls through to a toast.
 */
public class SelectLineActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to this in initViews and used as the Context for layout managers, subscribers, adapters
     * and the tree's connect call, so it must be assigned before initState runs.
     */
    private Activity activity;
    /**
     * Static because the static connectToNode and its callbacks read it; both stores are created
     * in initState, so connectToNode depends on an instance having gone through initState first.
     * The user store holds api_token and current_coins.
     */
    public static SPUtils userPrefs;
    /**
     * Config store for the selection: selectline_servername, selectline_type,
     * selectline_node_type_id and the last connected country, name, abbreviation and region.
     */
    public static SPUtils configPrefs;

    private TextView titleView;
    private TextView subtitleView;

    private LinearLayout serverLayout;
    private ImageView backIcon;
    private TextView commonTab,advancedTab;
    private LinearLayout advancedLayout;

    /**
     * Two pager and bar pairs let two server groups' continent pages exist at once;
     * setupContinentPagers shows one pair and hides the other.
     */
    private ViewPager viewPager,viewPager2;
    private ViewPagerAdapter pagerAdapter,pagerAdapter2;
    //根据list集合width来屏幕自适应
    private NavitationFollowScrollLayout navBar,navBar2;
    /**
     * One fragment per continent of the shown line; the same list instance is handed to both pager
     * adapters and is cleared and refilled on each rebuild.
     */
    private List<Fragment> fragments;
    /**
     * Tab titles for the nav bar, parallel to fragments; left null when the chosen line has no
     * continents.
     */
    private String[] continentNames;

    private RelativeLayout rowLayout;
    private ImageView collectIcon;
    private RecyclerView collectRecycler;
    private SelectLineCollectionAdapter collectionAdapter;
    private LinearLayoutManager collectLayoutManager;
    private LinearLayout collectionLayout;
    private RelativeLayout collectionPanel;
    private RelativeLayout collectionEmptyLayout;

    private EditText searchEdit;
    private ImageView clearIcon;
    private LinearLayout iconLayout;
    private RecyclerView searchRecycler;
    /**
     * lines is the working copy that markCollected writes favourite flags into; linesBackup is a
     * serialised deep copy taken at fetch time, so the flags can be reset by copying it back.
     */
    private List<SpecifiesLineResponse.LinesBean> lines,linesBackup;
    private RelativeLayout searchLayout;
    private TextView searchNullView;

    private RelativeLayout errorLayout;
    private TextView errorResetView, errorReturnView;

    /**
     * Nav bar widths in dp, measured once in initState's layout listener and 0 until then;
     * indicatorWidth divides a width by the continent count, e.g. 360 dp over 6 continents gives
     * 60.
     */
    private  int navWidthDp = 0,navWidth2Dp = 0, indicatorWidth = 0;
    /**
     * Index into lines shown by each pager pair, with -99 meaning that pair has not been built
     * yet.
     */
    private  int lastPagerPos = -99,lastPagerPos2 = -99;
    /**
     * Static tab id from the latest connect response; handed to the purchase page when a connect
     * fails with code 3, and 1 until a response sets it.
     */
    private static int selectedTabId = 1;

    /**
     * Static so the static register helper can create it once and onDestroy can unregister it and
     * reset it to null.
     */
    private static ConnectActionReceiver connectReceiver; //连接结果广播接收器
    /**
     * Static and public, holding whichever adapter the last search pass built.
     */
    public static TreeViewAdapter treeAdapter;
    private LinearLayoutManager treeLayoutManager;
    /**
     * Top-level nodes of the search tree, cleared and refilled by buildFilteredTree and passed
     * again to refresh after each expand or collapse.
     */
    private List<TreeNode> treeNodes = new ArrayList<>();//树节点集合，首层分组名、底层服务器名集合

    @SuppressLint("HandlerLeak")
    private static Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 carries a DebrisResponse holding the line and its Activity; the retry passes
            // true, which adds allow_consume to the request and stops any further expiry retry.
            if (msg.what == 1) {
                DebrisResponse debrisResponse = (DebrisResponse) msg.obj;
                connectToNode(debrisResponse.getActivity(),true, debrisResponse.getSelectline_country_id(), debrisResponse.getSelectline_name(), debrisResponse.getSelectline_abbr(), debrisResponse.getSelectline_region_id());
            }
        }
    };

    /**
     * Parameters of the last connect that failed with code 777, saved so ConnectActionReceiver can
     * repeat it; they start from the StaticStateUtils defaults and empty strings.
     */
    private static int connectCountryId =      StaticStateUtils.countries_id;
    private static String connectName  =       "";
    private static String connectAbbr  =       "";
    private static int connectRegionId =       StaticStateUtils.regions_id;

    /**
     * Creates and registers the receiver only on the first call, rebinds the given Activity on
     * every call, then broadcasts the action at once, so the reconnect starts right after
     * registration. Any exception is printed and swallowed, and then no reconnect happens.
     */
    private static void  registerConnectReceiver(String myAction, Activity pActivity){
        try{
            if (connectReceiver == null){
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(myAction);

                connectReceiver = new ConnectActionReceiver();

                ReceiverManager.getInstance().registerReceiver(pActivity, connectReceiver, intentFilter);
            }
            ReceiverManager.getInstance().bindActivity(pActivity);
            Intent intent = new Intent();
            intent.setAction(myAction);  //发送一个广播
            // Sent through the App context; the receiver picks the Activity back up from
            // ReceiverManager, which is why bindActivity runs before this.
            ReceiverManager.getInstance().sendBroadcast(App.getContext(),intent);

        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the reconnect broadcast sent by registerConnectReceiver.
     */
    private static class ConnectActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only interface_selectline_connect1 triggers the reconnect, using the parameters
            // saved on the last 777 failure and false for isInterfaceConnect, so allow_consume is
            // left out.
            if (StaticStateUtils.interface_selectline_connect1.equals(action)) {
                //用保存的线路参数重新连接
                connectToNode(ReceiverManager.getInstance().getActivity(),false, connectCountryId, connectName, connectAbbr, connectRegionId);
            }
        }
    }

    /**
     * Opens the purchase page on the given tab with this screen's name in both class extras, then
     * finishes the calling Activity.
     */
    public static void startBuyDiamondTab(int pTab_id, Activity pActivity){
        Intent intent = new Intent(pActivity, BuyDiamondActivity2.class);
        intent.putExtra("tab_id", pTab_id);
        intent.putExtra("classname", "SelectLineActivity");
        intent.putExtra("intent_classname", "SelectLineActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 如果该Activity在栈中已存，则之前的activity都移除栈
        pActivity.startActivity(intent);
        pActivity.finish();
    }

    /**
     * Only level 0 nodes change state: expanding first collapses the whole tree, so one country
     * stays open at a time, and collapsing also collapses each child. Other levels only refresh.
     * The adapter is refreshed from treeNodes in every case.
     */
    private void updateCheckState(int position, boolean checked, TreeNode checkedTreeNode){
        switch (position) {
            case 0://顶层分组的展开、折叠
                if (checked) {
                    treeAdapter.collapseAll();//全折叠
                }else {
                    List<TreeNode> children = checkedTreeNode.getChildren();
                    if (children.size() > 0) {
                        for (TreeNode childTree : children) {
                            // checked is false on this path, so every child is collapsed along
                            // with its parent.
                            childTree.setExpanded(checked);
                        }
                    }
                }
                checkedTreeNode.setExpanded(checked);
                break;
            default:
                break;
        }
        treeAdapter.refresh(treeNodes);
    }

    /**
     * Posts a connect request for the chosen country and optional region and, on success, ends
     * pActivity with the decrypted node settings. isInterfaceConnect marks the retry that may
     * consume credit: it adds allow_consume=1, is passed negated as the subscriber's second flag,
     * and ends the flow on a second expiry result. The parameters run country id, name,
     * abbreviation, region id.
     */
    public static void connectToNode(final Activity pActivity, final boolean isInterfaceConnect,
                                      final int connect_countries_id,
                                      final String connect_countries_name,
                                      final String connect_countries_abbr,
                                      final int connect_regions_id
    ){
        // Cleared before the request is sent, so it is false even when the request fails.
        configPrefs.put("selectline_first_connect", false);

        String api_token = userPrefs.getString("api_token", "");
        // Node type saved by restoreSelectedType; -1 when none was saved, and then sent as the
        // string "-1".
        int node_type_id = configPrefs.getInt("selectline_node_type_id",-1);//记录当前选择的服务器

        Map<String, String> params = new HashMap<>();
        if (isInterfaceConnect){//允许扣费连接
            params.put("allow_consume", "1");
        }

        // -1 asks for the whole country: a country-level click passes -1, so only node_type_id and
        // node_country_id are sent, e.g. {node_type_id=2, node_country_id=15}.
        if(connect_regions_id != -1 ) {
            params.put("node_region_id", "" + connect_regions_id);
        }
        params.put("node_type_id", "" + node_type_id);
        params.put("node_country_id", "" + connect_countries_id);

        // The request runs on the io scheduler and the callbacks run on the main thread, since
        // they show dialogs and toasts and start Activities.
        ApiClient.newInstance().getApiService().connectCustomLine(api_token, params)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(pActivity, !isInterfaceConnect, true) {
                    @Override
                    public void onFailure(String message, int code) {
                        LogUtils.i("onFailure----->"+message+" | "+code);
                        // 101 opens the token dialog and returns before the toast; every other
                        // code ends with the server message shown as a long toast.
                        if (code == 101) {
                            new TokenErrorDialog(pActivity);
                            return;
                        }else {
                            if (code == 3) {
                                // 3 sends the user to the purchase page on the last known tab and
                                // finishes this screen.
                                startBuyDiamondTab(selectedTabId, pActivity);//跳转到购买套餐页面
                            } else if (code == 777) {
                                // 777 stores this line, arms the network-timeout check for this
                                // action, then registers the receiver, whose immediate broadcast
                                // repeats the request with these values.
                                connectCountryId = connect_countries_id;
                                connectName = connect_countries_name;
                                connectAbbr = connect_countries_abbr;
                                connectRegionId = connect_regions_id;
                                //启用网络超时检测
                                StaticStateUtils.initNetworkTimeoutControls(pActivity, StaticStateUtils.interface_selectline_connect1);
                                //注册重连广播接收器并发送广播
                                registerConnectReceiver(StaticStateUtils.interface_selectline_connect1, pActivity);
                            } else {
                                // Any other code is recorded as a failed connect: 404 records
                                // status "3" and everything else "1", e.g. code 500 gives "1".
                                int status = ((code == 404)?3:1);
                                StaticStateUtils.connectionFailedRecord(status+"", pActivity, 7772);//记录连接失败
                            }
                        }
                        ToastUtils.showLongToast(message);
                    }

                    @Override
                    public void onSuccess(Object response) {
                        // The subscriber hands back an untyped Object, which is cast to the
                        // connect response shape here.
                        handleConnectResponse((ApiResponse<SelectedLinesServerConnectResponse>) response);
                    }

                    public void handleConnectResponse(ApiResponse<SelectedLinesServerConnectResponse> pResponse) {
                        // A missing body or data field ends the flow silently and leaves this
                        // screen open.
                        if (pResponse == null || pResponse.getData() == null) {
                            return;
                        }
                        SelectedLinesServerConnectResponse connectResponse = pResponse.getData();
                        // Stored before branching, so a later code 3 failure opens the tab named
                        // by this response.
                        selectedTabId = connectResponse.getTab_id();
                        // Expired and not yet charged: retry once after 300 ms with allow_consume.
                        // A retry still not consumed ends there.
                        if (pResponse.getData().isUser_node_type_is_expired() && pResponse.getData().isIs_consumed() == false) {
                            if (isInterfaceConnect) {
                                return;
                            }
                            //服务已过期且未扣费：延时后以允许扣费的方式重新连接
                            DebrisResponse debrisResponse = new DebrisResponse();
                            debrisResponse.setSelectline_country_id(connect_countries_id);
                            debrisResponse.setSelectline_name(connect_countries_name);
                            debrisResponse.setSelectline_abbr(connect_countries_abbr);
                            debrisResponse.setSelectline_region_id(connect_regions_id);
                            debrisResponse.setActivity(pActivity);
                            // 创建一个Message类
                            final Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = debrisResponse;
                            // The same line is retried through delayHandler, whose what 1 case
                            // calls connectToNode with isInterfaceConnect true; onDestroy removes
                            // the message if it is still queued.
                            delayHandler.sendMessageDelayed(msg, 300);

                        } else {
                            // The server type active at connect time is copied to
                            // selectline_click_type, and the line just connected becomes the saved
                            // country, name, abbreviation and region.
                            configPrefs.put("selectline_click_type", configPrefs.getInt("selectline_type"));//记录当前选择的服务器
                            //保存选中的国家id、名称、缩写、地区ID
                            configPrefs.put("selectline_country_id", connect_countries_id);
                            configPrefs.put("selectline_name", connect_countries_name);
                            configPrefs.put("selectline_abbr", connect_countries_abbr);
                            configPrefs.put("selectline_region_id", connect_regions_id);

                            // Coin balance after the connect, taken from the response's user
                            // object.
                            userPrefs.put("current_coins", pResponse.getData().getUser().getCurrent_coins());

                            //更新该服务类别的到期时间
                            UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(App.getContext()));
                            // The expiry date is written under the chosen line's node type id as a
                            // string, and the DAO is closed straight away.
                            userNodeTypeDao.updateExpiredAt(pResponse.getData().getUser_node_type().getExpired_at(), "" + node_type_id);
                            userNodeTypeDao.close();

                            // These five node fields arrive encrypted; each is decrypted with the
                            // same StaticStateUtils key before use.
                            String proxy_session_token = connectResponse.getProxy_session_token();
                            String encrypt_method = connectResponse.getNode().getEncrypt_method();
                            String password = connectResponse.getNode().getPassword();
                            String url = connectResponse.getNode().getUrl();
                            String port = connectResponse.getNode().getPort();

                            try {//解密
                                proxy_session_token = AESCrypt.decrypt(StaticStateUtils.key, proxy_session_token);
                                encrypt_method = AESCrypt.decrypt(StaticStateUtils.key, encrypt_method);
                                password = AESCrypt.decrypt(StaticStateUtils.key, password);
                                url = AESCrypt.decrypt(StaticStateUtils.key, url);
                                port = AESCrypt.decrypt(StaticStateUtils.key, port);

                                //返回连接参数
                                Intent intent = new Intent();
                                intent.putExtra("nodes_url", url);
                                // The decrypted port becomes an int extra; a non-numeric value
                                // throws here and lands in the catch below.
                                intent.putExtra("nodes_port", Integer.parseInt(port));
                                intent.putExtra("nodes_password", password);
                                intent.putExtra("nodes_encrypt_method", encrypt_method);
                                intent.putExtra("proxy_session_token", proxy_session_token);

                                // node_id is read from the response as it is, without decryption.
                                intent.putExtra("node_id", pResponse.getData().getNode().getId());
                                // The result is set and the screen finished only when every
                                // decryption and the port parse have succeeded.
                                pActivity.setResult(1003, intent);
                                pActivity.finish();
                            } catch (Exception e) {
                                // On any failure the message is logged and pActivity stays open
                                // without a result, while the prefs, coins and expiry written
                                // above stay as they are.
                                LogUtils.e(e.getMessage());
                            }
                        }
                    }
                });
    }

    //禁止EditText输入空格
    public static void disableSpaceInput(EditText editText) {
        // Only an insertion that is exactly one space is replaced by empty text; returning null
        // keeps any other input as typed.
        editText.setFilters(new InputFilter[] { new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
                if(source.equals(" ")){
                    return "";
                }
                return null;
            }
        } });
    }

    /**
     * Loads all node types from the database: the first names the common tab and the second the
     * advanced tab. If no server name is saved, the first type becomes the default and is stored.
     * The entry whose name matches gets the highlight, selectline_type 0 or 1, and its
     * node_type_id stored. For example, with types [A, B] and "B" saved, the advanced layout is
     * highlighted and type 1 stored. An empty list changes nothing.
     */
    private void restoreSelectedType(SPUtils sp) {
        String servername = sp.getString("selectline_servername", "");//记录当前选择的服务器
        UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(this));
        List<SigninResponseV2.UserNodeTypesBean> list = userNodeTypeDao.queryAll();
        // The DAO is closed as soon as the list is read; the loop below only uses the returned
        // beans.
        userNodeTypeDao.close();

        for (int i = 0; i < list.size(); i++) {
            if (i == 0) {
                commonTab.setText(list.get(i).getName());
                if (StringUtils.isBlank(servername)) {
                    servername = list.get(i).getName();
                    sp.put("selectline_servername", list.get(i).getName());
                    sp.put("selectline_node_type_id", list.get(i).getNode_type_id());
                }
            } else if (i == 1) {
                advancedTab.setText(list.get(i).getName());
            }
            if (servername.equals(list.get(i).getName())) {
                if (i == 0) {
                    commonTab.setBackgroundResource(R.drawable.selectline_server_bg2);
                    advancedLayout.setBackgroundResource(0);
                    sp.put("selectline_type", 0);
                } else if (i == 1) {
                    commonTab.setBackgroundResource(0);
                    advancedLayout.setBackgroundResource(R.drawable.selectline_server_bg2);
                    sp.put("selectline_type", 1);
                } else {
                    // A match beyond the second entry has no tab, so it is skipped and no
                    // node_type_id is stored for it.
                    continue;
                }
                sp.put("selectline_node_type_id", list.get(i).getNode_type_id());//记录当前选择的id
            }
        }
    }

    /**
     * Rebuilds treeNodes from one server's continents. Matching uses case-sensitive contains, and
     * an empty keyword matches every name.
     */
    private void buildFilteredTree(String keyword, List<SpecifiesLineResponse.LinesBean.NodeContinentsBean> continents)
    {
        treeNodes.clear();
        for (int i = 0; i < continents.size(); i++) {
            List<SpecifiesLineResponse.LinesBean.NodeContinentsBean.NodeCountriesBean> countries = continents.get(i).getNode_countries();
            // Continents with no countries add no nodes.
            if (StringUtils.isBlank(countries) || countries.size() <= 0) {
                continue;
            }
            for (int j = 0; j < countries.size(); j++) {
                // A matching country becomes a top-level node whose children are only those of its
                // regions that also match; a country with no matching region still shows, without
                // children.
                if (countries.get(j).getName().contains(keyword)) {
                    //首层国家名list集合
                    CountryNode country = new CountryNode(countries.get(j).getId(), countries.get(j).getName(), countries.get(j).getAbbr(), countries.get(j).isCountriescollectionflag(), false,  StaticStateUtils.countries_id, "", "", i, j, countries.get(j).getNode_type_id());
                    TreeNode countryParent = new TreeNode<>(country);

                    List<SpecifiesLineResponse.LinesBean.NodeContinentsBean.NodeCountriesBean.NodeRegionsBean> regions = countries.get(j).getNode_regions();
                    if (!StringUtils.isBlank(regions) && regions.size() > 0) {
                        //次层城市名list集合
                        for (int m = 0; m < regions.size(); m++) {
                            if (regions.get(m).getName().contains(keyword)) {
                                ContinentChildNode region = new ContinentChildNode(regions.get(m).getId(),  regions.get(m).getName(), regions.get(m).getAbbr(), regions.get(m).isRegionscollectionflag(),countries.get(j).getId(), countries.get(j).getName(), countries.get(j).getAbbr(), i, j, regions.get(m).getNode_type_id(), m );
                                TreeNode regionChild = new TreeNode<>(region);
                                countryParent.addChild(regionChild);
                            }
                        }
                    }
                    treeNodes.add(countryParent);
                }else {
                    // The country name did not match, so each matching region is promoted to a
                    // top-level node flagged as a region and carrying its parent country's id,
                    // name and abbreviation. For example, keyword "Tok" with country "Japan" and
                    // region "Tokyo" gives one top-level node for Tokyo.
                    List<SpecifiesLineResponse.LinesBean.NodeContinentsBean.NodeCountriesBean.NodeRegionsBean> regions = countries.get(j).getNode_regions();
                    if (StringUtils.isBlank(regions) || regions.size() <= 0) {
                        continue;
                    }
                    for (int m = 0; m < regions.size(); m++) {
                        if (regions.get(m).getName().contains(keyword)) {
                            //仅城市名匹配时，城市作为顶层节点
                            CountryNode country = new CountryNode(regions.get(m).getId(), regions.get(m).getName(), regions.get(m).getAbbr(), regions.get(m).isRegionscollectionflag(), true, countries.get(j).getId(), countries.get(j).getName(), countries.get(j).getAbbr(),i, j, regions.get(m).getNode_type_id());
                            // The region index m is set separately because this constructor takes
                            // only the continent and country indexes.
                            country.setRegionIndex(m);
                            TreeNode countryParent = new TreeNode<>(country);

                            treeNodes.add(countryParent);
                        }
                    }
                }
            }
        }
        // A new adapter is built on every pass, with continents passed on to the binders.
        setupTreeAdapter(continents);
    }

    /**
     * Sorts favourites in place by the name shown for each: the country name when regions_id
     * equals StaticStateUtils.regions_id, otherwise the region name, stored in reserve_field1.
     * Names without Han characters come first in plain String order, then Han names in Chinese
     * collation. For example, "amsterdam", "东京" and "Zurich" end as "Zurich", "amsterdam", "东京",
     * since compareTo puts upper case before lower case. A blank or empty list returns unchanged.
     */
    private void sortCollections(List<SpecifiesLineCollectionResponse> pCollections){
        if(StringUtils.isBlank(pCollections) || pCollections.size() <= 0){
            return;
        }
        for (SpecifiesLineCollectionResponse collection : pCollections) {
            collection.setReserve_field1(collection.getRegions_id() == StaticStateUtils.regions_id ? collection.getCountries_name() : collection.getRegions_name());
        }
        List<SpecifiesLineCollectionResponse> listEnglish = new ArrayList<>();
        List<SpecifiesLineCollectionResponse> listChinese = new ArrayList<>();

        //按照名称进行排序
        Comparator comparatorEnglish = new Comparator<SpecifiesLineCollectionResponse>() {
            //重写compare方法进行排序
            public int compare(SpecifiesLineCollectionResponse first,  SpecifiesLineCollectionResponse second)
            {
                //返回 名称比较的结果
                return first.getReserve_field1().compareTo(second.getReserve_field1());
            }
        };

        //按照名称中文拼音进行排序
        Comparator comparatorChinese = new Comparator<SpecifiesLineCollectionResponse>() {
            //重写compare方法进行排序
            public int compare(SpecifiesLineCollectionResponse first,  SpecifiesLineCollectionResponse second)
            {
                //返回 名称比较的结果
                Collator stringCompare = Collator.getInstance(Locale.CHINA);
                return stringCompare.compare(first.getReserve_field1(), second.getReserve_field1());
            }
        };

        for (int i = 0; i < pCollections.size(); i++) {
            // The split uses the same country-or-region choice as reserve_field1, tested with
            // containsChinese.
            if ( (pCollections.get(i).getRegions_id() == StaticStateUtils.regions_id ? containsChinese(pCollections.get(i).getCountries_name()) : containsChinese(pCollections.get(i).getRegions_name())) == true) {
                listChinese.add(pCollections.get(i));
            } else {
                listEnglish.add(pCollections.get(i));
            }
        }

        Collections.sort(listEnglish, comparatorEnglish);
        Collections.sort(listChinese, comparatorChinese);

        // The list is cleared and refilled rather than replaced, so the caller's list object holds
        // the new order.
        pCollections.clear(); //清空集合

        pCollections.addAll(listEnglish);
        pCollections.addAll(listChinese);
    }

    /**
     * Enabled: the field takes focus and a pass-through filter keeps every edit. Disabled: the
     * field cannot take focus, insertions are replaced by empty text and deletions are answered
     * with the deleted text itself, so the content stays unchanged. The filter also applies to
     * setText, which is why callers clear the text before disabling and enable before clearing.
     */
    private void setSearchEnabled(boolean pEnable, EditText editText){
        InputFilter[] inputFilters;
        if (pEnable) {
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);

            inputFilters = new InputFilter[1];
            InputFilter filter = new InputFilter() {
                public CharSequence filter(CharSequence source,
                                           int start, int end, android.text.Spanned dest,
                                           int dstart, int dend) {
                    return null;
                }
            };
            inputFilters[0] = filter;
        }else {
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);

            inputFilters = new InputFilter[1];
            InputFilter filter = new InputFilter() {
                public CharSequence filter(CharSequence source,
                                           int start, int end, android.text.Spanned dest,
                                           int dstart, int dend) {
                    // Example: deleting "ab" gives an empty source, so dest.subSequence returns
                    // "ab" and it is put back.
                    return (source.length() < 1)
                            ? dest.subSequence(dstart, dend) // 删除操作
                            : "";
                }
            };
            inputFilters[0] = filter;
        }
        editText.setFilters(inputFilters);
    }

    private void setupTreeAdapter(List<SpecifiesLineResponse.LinesBean.NodeContinentsBean> continents)
    {
        treeAdapter = new TreeViewAdapter(treeNodes,  Arrays.asList(new CountryNodeBinder(continents), new RegionNodeBinder(continents))) {
            @SuppressWarnings("unchecked")
            @Override
            public void onNodeClick(TreeViewBinder.ViewHolder holder, View view, TreeNode node) {
                // These defaults and the empty strings are sent only for a node deeper than level
                // 1.
                int country_id = StaticStateUtils.countries_id;//国家ID
                int region_id = StaticStateUtils.regions_id;//城市
                String country_name = "";
                String country_abbr = "";

                if (node.getLevel() == 0) {//国家层级
                    CountryNode countryNode = (CountryNode) node.getContent();
                    // A promoted region at the top level: the country id and flag come from the
                    // parent country stored in the node, and the name and id from the region
                    // itself.
                    if (countryNode.isRegion()) {//若是城市名层级
                        country_id = countryNode.getCountryId();
                        country_name = countryNode.getName();
                        country_abbr = countryNode.getCountryPicUrl();
                        region_id = countryNode.getId();
                    } else {//在国家层级
                        country_id = countryNode.getId();
                        country_name = countryNode.getName();
                        country_abbr = countryNode.getPicUrl();
                        // -1 makes connectToNode leave out node_region_id and connect to the
                        // country as a whole.
                        region_id = -1;
                    }
                }else if(node.getLevel() == 1) {//城市层级
                    // A region child under a country: the parent supplies the country id and flag,
                    // the child its name and region id, so the name sent is the region's, as in
                    // the promoted case.
                    CountryNode countryNode = (CountryNode) node.getParent().getContent();//获取上级节点的国家参数
                    ContinentChildNode regionNode = ( ContinentChildNode) node.getContent();//本级节点的城市参数

                    country_id = countryNode.getId();
                    country_name = regionNode.getName();
                    country_abbr = countryNode.getPicUrl();
                    region_id = regionNode.getId();//本级节点的城市参数
                }
                // false leaves out allow_consume; an expired, unconsumed result is then retried
                // once by connectToNode.
                connectToNode(activity,false,country_id,country_name, country_abbr,region_id);
            }

            @Override
            public void onNodeToggle(TreeViewBinder.ViewHolder holder, View view, boolean toExpand, TreeNode node) {
                // Expand and collapse go to updateCheckState, with the node's level as the case.
                updateCheckState(node.getLevel(), toExpand, node);
            }

            @Override
            public void onNodeLongClick(TreeViewBinder.ViewHolder holder, View view, boolean toLongClick, TreeNode node) {

            }

            @Override
            public void onNodeCheck(TreeViewBinder.ViewHolder holder, View view, boolean nowCheck, TreeNode node) {

            }
        };

        searchRecycler.setLayoutManager( treeLayoutManager);
        searchRecycler.setAdapter(treeAdapter);
        // An empty tree shows the no-result text; otherwise that text is cleared.
        if (treeNodes.size() == 0) {
            searchNullView.setText(R.string.tv_selectline_search_null);
        }else {
            searchNullView.setText("");
        }
    }

    /**
     * Refills fragments and titles from the continents of lines[pPosition]. The first call builds
     * the first pager pair; later calls reuse whichever pair already shows that line, or rebuild
     * the second pair for a new line, so a third group replaces the second pair. With no
     * continents the lists are emptied and no pager changes.
     */
    private void setupContinentPagers(List<SpecifiesLineResponse.LinesBean> pLines, int pPosition) {

        continentNames = null;
        fragments.clear();

        List<SpecifiesLineResponse.LinesBean.NodeContinentsBean> continents = pLines.get(pPosition).getNode_continents();
        if (!StringUtils.isBlank(continents) && continents.size() > 0) {

            continentNames = new String[continents.size()];

            for (int i = 0; i < continents.size(); i++) {
                fragments.add(SelectLineFragmentOne.newInstance(continents.get(i)));
                continentNames[i] = String.valueOf(continents.get(i).getName());
            }

            if (lastPagerPos == -99 && lastPagerPos2 == -99) {
                // The tab indicator width is the bar width split evenly, e.g. 360 dp with 5
                // continents gives 72; if layout has not happened yet navWidthDp is still 0, and
                // so is the width.
                indicatorWidth = navWidthDp / continents.size();

                //适配器
                pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
                viewPager.setAdapter(pagerAdapter);

                //导航栏与ViewPager绑定
                navBar.setViewPager(this, continentNames, viewPager,
                        R.color.button_pre, R.color.appwhite, 15, 15, 0, true,
                        R.color.button_clickable , 0f, 0f, 0f, indicatorWidth);

                navBar.setBgLine(this, 0, R.color.colorAccent);
                navBar.setNavLine(this, 0, R.color.nuts_f70046);
//显示切换
                viewPager.setVisibility(View.VISIBLE);
                navBar.setVisibility(View.VISIBLE);
                // Recording the index sends all later calls into the else branch.
                lastPagerPos = pPosition;
            } else {
                if (pPosition == lastPagerPos) {
                    // Same line as the first pager: its adapter is told the fragment list changed,
                    // and the first pair is shown over the second.
                    pagerAdapter.notifyDataSetChanged();
//显示切换
                    viewPager.setVisibility(View.VISIBLE);
                    navBar.setVisibility(View.VISIBLE);

                    viewPager2.setVisibility(View.GONE);
                    navBar2.setVisibility(View.INVISIBLE);
                } else if (pPosition == lastPagerPos2) {
                    pagerAdapter2.notifyDataSetChanged();
//显示切换
                    viewPager2.setVisibility(View.VISIBLE);
                    navBar2.setVisibility(View.VISIBLE);

                    viewPager.setVisibility(View.GONE);
                    navBar.setVisibility(View.INVISIBLE);
                } else {
                    // A line held by neither pair rebuilds the second pair with the second bar's
                    // width, overwriting whatever line it showed before.
                    indicatorWidth = navWidth2Dp / continents.size();
                    //适配器
                    pagerAdapter2 = new ViewPagerAdapter(getSupportFragmentManager(), fragments);
                    viewPager2.setAdapter(pagerAdapter2);

                    //导航栏与ViewPager绑定
                    navBar2.setViewPager(this, continentNames, viewPager2,
                            R.color.button_pre, R.color.appwhite, 15, 15, 0, true,
                            R.color.button_clickable , 0f, 15f, 15f, indicatorWidth);

                    navBar2.setBgLine(this, 0, R.color.colorAccent);
                    navBar2.setNavLine(this, 0, R.color.nuts_f70046);
//显示切换
                    viewPager2.setVisibility(View.VISIBLE);
                    navBar2.setVisibility(View.VISIBLE);

                    viewPager.setVisibility(View.GONE);
                    navBar.setVisibility(View.INVISIBLE);

                    // From now on this line is reused from the second pair until another new line
                    // replaces it.
                    lastPagerPos2 = pPosition;
                }
            }
        }
    }

    /**
     * True when at least one character lies in the Han range U+4E00 to U+9FA5, e.g. "Tokyo 东京"
     * gives true and "Tokyo" gives false.
     */
    public boolean containsChinese(String text)
    {
        String regEx = "[\\u4e00-\\u9fa5]+";// 表达式
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(text);
        if (m.find())// 判断是否有中文
            return true;
        else
            return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_selectline;
    }

    /**
     * Must run after initViews has found the views, since it attaches to navBar; it ends by
     * calling initData, which starts the network fetch.
     */
    public void initState() {
        userPrefs = new SPUtils("user");
        configPrefs = new SPUtils("config");
        fragments = new ArrayList<>();
        lines = new ArrayList<>();
        linesBackup = new ArrayList<>();
        collectLayoutManager = new LinearLayoutManager(activity);
        treeLayoutManager = new LinearLayoutManager(activity);
        // Widths are only known after the first layout pass; the listener removes itself so it
        // runs once, and converts both bars' pixel widths to dp.
        navBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                navBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                navWidthDp = ScreenUtils.px2dip(activity, navBar.getWidth());
                navWidth2Dp = ScreenUtils.px2dip(activity, navBar2.getWidth());
            }
        });
        initData();
    }

    /**
     * Binds every view and sets the title, then runs initState and bindListeners; activity is set
     * first because initState uses it.
     */
    private void initViews() {
        activity = this;
        titleView = findViewById(R.id.tv_include_title);
        subtitleView = findViewById(R.id.tv_include_subtitle);

        serverLayout = findViewById(R.id.ll_selectline_server);
        backIcon = findViewById(R.id.iv_include_back);
        commonTab = findViewById(R.id.tv_selectline_common);
        advancedTab = findViewById(R.id.tv_selectline_advanced);
        advancedLayout = findViewById(R.id.ll_selectline_advanced);

        viewPager = findViewById(R.id.viewpager);
        viewPager2 = findViewById(R.id.viewpager2);
        navBar = findViewById(R.id.bar);
        navBar2 = findViewById(R.id.bar2);

        collectRecycler = findViewById(R.id.rv_collection);collectIcon = findViewById(R.id.iv_selectline_collect);
        collectionLayout = findViewById(R.id.ll_collection);
        collectionPanel = findViewById(R.id.rl_collection);
        collectionEmptyLayout = findViewById(R.id.rl_collection_empty);

        searchEdit = findViewById(R.id.et_selectline_search);
        clearIcon = findViewById(R.id.iv_selectline_clear);
        iconLayout = findViewById(R.id.ll_selectline_icon);
        searchRecycler = findViewById(R.id.rylv_selectline_search);
        searchLayout = findViewById(R.id.rl_selectline_search);
        searchNullView = findViewById(R.id.tv_selectline_search_null);

        rowLayout = findViewById(R.id.rl_selectline_row);

        errorLayout = findViewById(R.id.rl_error);
        errorResetView = findViewById(R.id.tv_error_reset);
        errorReturnView = findViewById(R.id.tv_error_return);

        titleView.setText(R.string.tv_selectline_title);
        subtitleView.setVisibility(View.GONE);

        // initState comes before bindListeners because the watcher and click handlers read
        // configPrefs and lines, which initState creates.
        initState();
        bindListeners();
    }

    /**
     * restoreSelectedType runs first, so a default server name and node type are stored before
     * fetchLines filters the response by that name.
     */
    private void initData() {
        restoreSelectedType(configPrefs);
        fetchLines();
    }

    private void fetchLines() {
        // Lines are requested with the stored token; an empty string is sent if none is stored.
        String access_token = userPrefs.getString("api_token", "");
        ApiClient.newInstance().getApiService().getCustomLines(access_token)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber(activity, true, true) {
                    @Override
                    public void onFailure(String message, int code) {
                        // Every failure shows the error layout, whose reset and return views call
                        // fetchLines or finish.
                        errorLayout.setVisibility(View.VISIBLE);
                        LogUtils.i("onFailuremessage----->"+message+"|"+code);
                        if (code == 4) {
                            errorLayout.setVisibility(View.VISIBLE);
                        }else if (code == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        }
                        ToastUtils.showLongToast(message);
                    }

                    @Override
                    public void onSuccess(Object response) {
                        handleLinesResponse((ApiResponse<SpecifiesLineResponse>) response);
                    }

                    public void handleLinesResponse(ApiResponse<SpecifiesLineResponse> pResponse) {
                        // Success needs the success flag and at least one line; anything else
                        // shows the error layout and an empty-data toast.
                        if (pResponse.isSuccess() && (pResponse.getData().getLines().size() > 0)) {
                            errorLayout.setVisibility(View.GONE);
                            lines = pResponse.getData().getLines();

                            try {
                                // If the copy throws, linesBackup keeps its previous contents.
                                linesBackup = PracticalUtil.deepCopy(lines);//序列化后深度复制
                            } catch (Exception e) {
                                e.printStackTrace();
                                LogUtils.e(e.getMessage());
                            }

                            String servername = configPrefs.getString("selectline_servername", "");//记录当前选择的服务器组
                            // Only the group named in selectline_servername is marked and
                            // displayed.
                            applyServerFilter(lines, configPrefs, servername);
                        } else {
                            errorLayout.setVisibility(View.VISIBLE);
                            ToastUtils.showLongToast(R.string.prompt_server_data_null);
                        }
                    }
                });
    }

    /**
     * Reads the favourites for the current selectline_type, 0 if unset, into a fresh list that the
     * caller then sorts.
     */
    private List<SpecifiesLineCollectionResponse> loadCollections(){
        List<SpecifiesLineCollectionResponse> collections = new ArrayList<>();
        int server_type = configPrefs.getInt("selectline_type",0);
        LineCollectionDao lineCollectionDao = new LineCollectionDao(new DatabaseHelper(App.getContext()));
        collections.addAll(lineCollectionDao.queryAllRegions( server_type));
        lineCollectionDao.close();
        return collections;
    }

    /**
     * Sets the favourite flags of lines[pPosition] from the database, then always builds its
     * pagers. Rows from the first query are matched to countries by id and server type, rows from
     * the second to regions by id and by node_type_id equal to lines_id. Each match sets the flag
     * and rewrites the stored row with the current names and abbreviation. Flags are only set,
     * never cleared, so resetting them means restoring lines from linesBackup.
     */
    public void markCollected(List<SpecifiesLineResponse.LinesBean> pLines, int pPosition) {
        LineCollectionDao lineCollectionDao = new LineCollectionDao(new DatabaseHelper(App.getContext()));
        int server_type = configPrefs.getInt("selectline_type",0);
        List<SpecifiesLineCollectionResponse> currentCountries = lineCollectionDao.queryCurrentRegion( server_type);
        List<SpecifiesLineCollectionResponse> currentRegions = lineCollectionDao.queryOtherRegions( server_type);

        // With no favourites at all the marking is skipped, but the pagers below are still built.
        if(currentCountries.size() <= 0 && currentRegions.size() <= 0){
            LogUtils.i("=-= 没有收藏数据");
        } else {

            List<SpecifiesLineResponse.LinesBean.NodeContinentsBean> continents = pLines.get(pPosition).getNode_continents();

            if(!StringUtils.isBlank(continents) && continents.size() > 0){
                for (int i = 0; i < continents.size(); i++) {
                    List<SpecifiesLineResponse.LinesBean.NodeContinentsBean.NodeCountriesBean> nodeCountries = continents.get(i).getNode_countries();
                    if(!StringUtils.isBlank(nodeCountries) && nodeCountries.size() > 0){
                        for (int j = 0; j < nodeCountries.size(); j++) {

                            if(currentCountries.size() > 0) {
                                for (int m = 0; m < currentCountries.size(); m++) {

                                    if (nodeCountries.get(j).getId() == currentCountries.get(m).getCountries_id()
                                            && server_type == currentCountries.get(m).getServer_type())
                                    {
                                        nodeCountries.get(j).setCountriescollectionflag(true);

                                        // Country rows are written with
                                        // StaticStateUtils.continents_id and regions_id, and with
                                        // empty strings in the fields the country level leaves
                                        // unfilled.
                                        lineCollectionDao.updateCountry(new SpecifiesLineCollectionResponse(
                                                nodeCountries.get(j).getNode_type_id(),
                                                "",
                                                StaticStateUtils.continents_id,
                                                "",
                                                "",
                                                nodeCountries.get(j).getId(),
                                                nodeCountries.get(j).getName(),
                                                nodeCountries.get(j).getAbbr(),
                                                StaticStateUtils.regions_id,
                                                "",
                                                "",
                                                server_type,
                                                "",
                                                "",
                                                ""));

                                    }
                                }
                            }

                            List<SpecifiesLineResponse.LinesBean.NodeContinentsBean.NodeCountriesBean.NodeRegionsBean> regions = nodeCountries.get(j).getNode_regions();
                            if(!StringUtils.isBlank(regions) && regions.size() > 0){
                                for (int k = 0; k < regions.size(); k++) {
                                    if(currentRegions.size() > 0) {
                                        for (int m = 0; m < currentRegions.size(); m++) {

                                            if (regions.get(k).getId() == currentRegions.get(m).getRegions_id()
                                                    && regions.get(k).getNode_type_id() == currentRegions.get(m).getLines_id())
                                            {
                                                regions.get(k).setRegionscollectionflag(true);

                                                // Region rows also carry the parent country's id,
                                                // name and abbreviation.
                                                lineCollectionDao.updateRegion(new SpecifiesLineCollectionResponse(
                                                        regions.get(k).getNode_type_id(),
                                                        "",
                                                        StaticStateUtils.continents_id,
                                                        "",
                                                        "",
                                                        nodeCountries.get(j).getId(),
                                                        nodeCountries.get(j).getName(),
                                                        nodeCountries.get(j).getAbbr(),
                                                        regions.get(k).getId(),
                                                        regions.get(k).getName(),
                                                        regions.get(k).getAbbr(),
                                                        server_type,
                                                        "",
                                                        "",
                                                        ""));

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The DAO is closed before the pagers are built, and every path reaches both lines.
        lineCollectionDao.close();
        setupContinentPagers(pLines, pPosition);
    }

    /**
     * Marks and displays every line whose name equals pServername; with no match nothing is
     * rebuilt and the previous pagers stay as they were.
     */
    public void applyServerFilter(List<SpecifiesLineResponse.LinesBean> pLines, SPUtils pSPUtils, String pServername) {
        //标记当前服务器组的收藏线路
        if (pLines.size() > 0) {
            for (int pos = 0; pos < pLines.size(); pos++) {
                if (pServername.equals(pLines.get(pos).getName())) {
                    markCollected(pLines, pos);
                }
            }
        }
    }

    /**
     * Also installs the text watcher that switches between the pager view and the search tree.
     */
    public void bindListeners() {
        commonTab.setOnClickListener(this);
        advancedLayout.setOnClickListener(this);

        backIcon.setOnClickListener(this);
        collectIcon.setOnClickListener(this);
        collectionLayout.setOnClickListener(this);

        errorResetView.setOnClickListener(this);
        errorReturnView.setOnClickListener(this);

        clearIcon.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Read on each change, so a server switched through onActivityResult applies to
                // the next keystroke.
                String servername = configPrefs.getString("selectline_servername", "");//记录当前选择的服务器组
                // Non-empty text hides the icon row, shows the search list and rebuilds the tree
                // from the chosen group, using the trimmed text as the keyword; if no group
                // matches, the previous tree stays.
                if (s.length() > 0) {
                    iconLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);
                    clearIcon.setVisibility(View.VISIBLE);
                    for (int i = 0; i < lines.size(); i++) {
                        if (servername.equals(lines.get(i).getName())) {
                            List<SpecifiesLineResponse.LinesBean.NodeContinentsBean> continents = lines.get(i).getNode_continents();
                            if (!StringUtils.isBlank(continents) && continents.size() > 0) {
                                buildFilteredTree(s.toString().trim(), continents);
                            }
                        }
                    }

                }else {
                    // Emptied text restores the normal view and rebuilds the pagers for the saved
                    // group, which also re-reads favourites.
                    iconLayout.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);
                    clearIcon.setVisibility(View.GONE);
                    applyServerFilter(lines, configPrefs, servername);
                }

            }
        });
        //禁止EditText输入空格
        disableSpaceInput(searchEdit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code used for SmartLineActivity, and 1002 its result carrying the
        // newly chosen server name.
        if (requestCode == 1000 && resultCode == 1002) {
            String servername = data.getStringExtra("selectline_servername");
            configPrefs.put("selectline_servername", servername);
            restoreSelectedType(configPrefs);  //获取存储中的服务器类别
            // With the favourites panel open, its list is reloaded for the new server type;
            // otherwise search is enabled first and then cleared, and the empty text makes the
            // watcher rebuild the pagers for the new group.
            if (collectionPanel.getVisibility() == View.VISIBLE) {
                List<SpecifiesLineCollectionResponse> collections = new ArrayList<>();
                collections.addAll(loadCollections());
                sortCollections(collections);

                // The adapter is created on first use with a vertical layout manager; later loads
                // swap its items and refresh it.
                if (StringUtils.isBlank(collectionAdapter)) {
                    collectionAdapter = new SelectLineCollectionAdapter(activity, collections);
                    collectRecycler.setLayoutManager(collectLayoutManager);
                    collectLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    collectRecycler.setAdapter(collectionAdapter);
                } else {
                    collectionAdapter.setItems(collections);
                    collectionAdapter.notifyDataSetChanged();  // 刷新
                }
                // The empty placeholder shows only when the current type has no favourites.
                if (collections.size() > 0) {
                    collectionEmptyLayout.setVisibility(View.GONE);
                } else {
                    collectionEmptyLayout.setVisibility(View.VISIBLE);
                }
            } else {
                setSearchEnabled(true,searchEdit);
                rowLayout.setVisibility(View.VISIBLE);

                searchEdit.setText("");
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.tv_error_return:
                finish();
                return;
            case R.id.tv_error_reset:
                fetchLines();
                return;

            // Both server tabs open the same chooser for request 1000; intent_click_type tells it
            // which tab was tapped, 1 for advanced and 0 for common.
            case R.id.ll_selectline_advanced:
                intent = new Intent(activity, SmartLineActivity.class);
                intent.putExtra("intent_classname", "SelectLineActivity");
                intent.putExtra("intent_click_type", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 如果该Activity在栈中已存，则之前的activity都移除栈
                startActivityForResult(intent, 1000);
                return;
            case R.id.tv_selectline_common:
                intent = new Intent(activity, SmartLineActivity.class);
                intent.putExtra("intent_classname", "SelectLineActivity");
                intent.putExtra("intent_click_type", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 如果该Activity在栈中已存，则之前的activity都移除栈
                startActivityForResult(intent, 1000);
                return;
            case R.id.iv_include_back:
                finish();
                overridePendingTransition(0, R.anim.activity_down_out);
                return;

            // Opens the favourites panel: loads and sorts favourites for the current type, hides
            // any search results, then clears and locks the search field and hides the row.
            case R.id.iv_selectline_collect:
                List<SpecifiesLineCollectionResponse> collections = new ArrayList<>();
                collections.addAll(loadCollections());
                sortCollections(collections);

                if (StringUtils.isBlank(collectionAdapter)) {
                    collectionAdapter = new SelectLineCollectionAdapter(activity, collections);
                    collectRecycler.setLayoutManager(collectLayoutManager);
                    collectLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                    collectRecycler.setAdapter(collectionAdapter);
                } else {
                    collectionAdapter.setItems(collections);
                    collectionAdapter.notifyDataSetChanged();  // 刷新
                }
                if (collections.size() > 0) {
                    collectionEmptyLayout.setVisibility(View.GONE);
                }else {
                    collectionEmptyLayout.setVisibility(View.VISIBLE);
                }
                collectionPanel.setVisibility(View.VISIBLE);

                if (searchLayout.getVisibility() == View.VISIBLE) {
                    searchLayout.setVisibility(View.GONE);
                }
                // Cleared before locking, because once disabled the filter would put the old text
                // back.
                searchEdit.setText("");
                setSearchEnabled( false ,searchEdit );
                rowLayout.setVisibility(View.GONE);
                return;
            case R.id.ll_collection:
                try {
                    // Closing the panel copies the backup over lines, so flags set earlier are
                    // reset before the saved group is marked again and redrawn; copying deeply
                    // leaves the backup untouched for the next time.
                    lines.clear();
                    lines = PracticalUtil.deepCopy(linesBackup);

                    String servername = configPrefs.getString("selectline_servername", "");//记录当前选择的服务器
                    applyServerFilter(lines, configPrefs, servername);

                    collectionPanel.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(e.getMessage());
                }
                // Runs even if the copy failed, in which case the panel stays visible.
                setSearchEnabled(true,searchEdit);
                rowLayout.setVisibility(View.VISIBLE);
                return;

            case R.id.iv_selectline_clear:
                searchEdit.setText(""); //清空搜索框
                return;

            default:
                // An id without a case shows a toast and does nothing else.
                ToastUtils.showLongToast(R.string.prompt_no_such_click_event);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Lists are emptied and set to null.
        if (!StringUtils.isBlank(lines)) {
            lines.clear();
            lines = null;
        }
        if (!StringUtils.isBlank(linesBackup)) {
            linesBackup.clear();
            linesBackup = null;
        }
        if (!StringUtils.isBlank(fragments)) {
            fragments.clear();
            fragments = null;
        }

        // The static receiver is unregistered and reset, so the next instance registers a new one
        // on its first 777 failure.
        if (connectReceiver != null){
            ReceiverManager.getInstance().unregisterReceiver(activity, connectReceiver);
            connectReceiver = null;
        }
        // Drops a pending expiry retry so it cannot call connectToNode after this screen is gone.
        delayHandler.removeCallbacksAndMessages(null);
    }

    /**按键事件监听**/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the slide-down exit animation, and the event is still passed on to
        // super.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(0, R.anim.activity_down_out);
        }
        return super.onKeyDown(keyCode, event);
    }
}
