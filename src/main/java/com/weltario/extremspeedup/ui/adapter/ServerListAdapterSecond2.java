/*
 * Lists node types as RecyclerView rows with price, expiry time, description and neighbouring type
 * names, and runs the connect flow when a row is tapped. A tap calls requestConnect. If the reply
 * says the user's node type expired and was not consumed, it posts a DebrisResponse to handler,
 * which calls consumeAndConnect with allow_consume on after 500 ms. Both success paths end in
 * finishWithNodeResult. That method stores the new coin balance and expiry, decrypts the node
 * details and returns them to the calling activity with result 1002 before finishing it. A 777
 * failure registers LocalReceiver, saving position, token and list in fields so a later broadcast
 * can retry.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.UserNodeTypeDao;
import com.weltario.extremspeedup.http.ApiClient;
import com.weltario.extremspeedup.http.ProgressSubscriber;
import com.weltario.extremspeedup.http.model.ApiResponse;
import com.weltario.extremspeedup.http.model.DebrisResponse;
import com.weltario.extremspeedup.http.model.NodesResponse;
import com.weltario.extremspeedup.http.model.ServerConnectSecondResponsev2;
import com.weltario.extremspeedup.ss.core.LocalVpnService;
import com.weltario.extremspeedup.ui.activity.BuyDiamondActivity2;
import com.weltario.extremspeedup.ui.activity.LoginSecondActivity;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.ui.view.AlignTextView;
import com.weltario.extremspeedup.utils.AESCrypt;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.TimeUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;

/**
 * ServerListAdapterSecond2 服务器列表适配器
 */
public class ServerListAdapterSecond2 extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<NodesResponse.NodeTypesBean> items;
    private Activity activity;
    /**
     * Style arrays indexed by each item's index. The index falls back to 0 only when it is past
     * normalBackgrounds, so the other arrays need at least as many entries.
     */
    private int[] normalBackgrounds;
    private int[] eliteBackgrounds;
    private int[] firstColors;
    private int[] secondColors;
    private String[] priceColors;
    private String[] expiredColors;
    /**
     * When true, every row uses eliteBackgrounds instead of normalBackgrounds.
     */
    private boolean elite;
    /**
     * Set by registerReceiver and set back to null by unregisterReceiver; null means nothing is
     * registered through this adapter.
     */
    private LocalReceiver receiver;
    /**
     * Retry state saved by registerReceiver and read by LocalReceiver. It is separate from the
     * position parameters of the bind and request methods.
     */
    private int position;
    private String token;
    private List<NodesResponse.NodeTypesBean> nodeTypes;

    public ServerListAdapterSecond2(boolean elite, Activity activity, List<NodesResponse.NodeTypesBean> items, int[] normalBackgrounds, int[] firstColors, int[] secondColors, String[] priceColors, String[] expiredColors, int[] eliteBackgrounds) {
        this.inflater = LayoutInflater.from(activity);
        this.items = items;
        this.activity = activity;
        this.normalBackgrounds = normalBackgrounds;
        this.eliteBackgrounds = eliteBackgrounds;
        this.firstColors = firstColors;
        this.secondColors = secondColors;
        this.priceColors = priceColors;
        this.expiredColors = expiredColors;
        this.elite = elite;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The constructor leaves the fields empty; inflateViewHolder fills them right after building
     * the holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout background;            //背景
        private TextView nameView;                  //服务器名字
        private TextView priceView;                 //价格
        private TextView expiredView;               //到期时间
        private AlignTextView descriptionView;      //描述
        TextView buttonView;                  //充值按钮
        private TextView serverName1View;           //服务器1名字
        private TextView serverName2View;           //服务器2名字
        private ImageView rechargeView;             //充值
        private ImageView readyToUseView;           //准备使用
        private TextView expiredDescriptionView;

        public ViewHolder(View view) {
            super(view);
        }
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = this.inflater.inflate(R.layout.adapter_serverlist3, parent, false);
        ViewHolder holder = new ViewHolder(view);
        holder.background = (LinearLayout) view.findViewById(R.id.ll_serverlist_bg);
        holder.nameView = (TextView) view.findViewById(R.id.tv_serverlist_name);
        holder.priceView = (TextView) view.findViewById(R.id.tv_serverlist_price);
        holder.expiredView = (TextView) view.findViewById(R.id.tv_serverlist_expired);
        holder.descriptionView = (AlignTextView) view.findViewById(R.id.tv_serverlist_descript);
        holder.buttonView = (TextView) view.findViewById(R.id.tv_serverlist_bt);
        holder.serverName1View = (TextView) view.findViewById(R.id.tv_serverlist_servername1);
        holder.serverName2View = (TextView) view.findViewById(R.id.tv_serverlist_servername2);
        holder.rechargeView = (ImageView) view.findViewById(R.id.iv_serverlist_recharge);
        holder.readyToUseView = (ImageView) view.findViewById(R.id.iv_serverlist_readytouse);
        holder.expiredDescriptionView = (TextView) view.findViewById(R.id.tv_serverlist_expired_decription);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder) holder, position);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter. It acts
     * only on what 1, which turns a DebrisResponse into a consuming connect.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1){
                DebrisResponse response = (DebrisResponse)msg.obj;
                int f = response.getFatherposition();
                List<NodesResponse.NodeTypesBean> nodeTypesBean = response.getNodeTypesBeanList();
                String token1 = response.getToken();
                // true sends allow_consume as "1", so this second request lets the server consume
                // coins.
                consumeAndConnect( f, nodeTypesBean, true, token1);
            }
        }
    };

    public void bindViewHolder(final ViewHolder holder, final int position) {
        // Coin cost of this node type, shown with a localized suffix.
        final int iPrice = items.get(position).getExpense_coins();
        // A new DAO is built on each bind to look up the stored expiry by the row's level.
        final UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(this.activity));
        // The expiry is a Unix timestamp that TimeUtils formats as yyyy-MM-dd HH:mm:ss.
        long expiredAt = userNodeTypeDao.queryByLevel(String.valueOf(items.get(position).getLevel())).getExpired_at();
        String timeExpired = TimeUtils.unixTimeStampFormat(expiredAt, "yyyy-MM-dd HH:mm:ss");
        // Pipe characters become line breaks, so a description "a|b" shows on two lines.
        final String serDescription = items.get(position).getDescription().replace("|","\n");
        int index = items.get(position).getIndex();
        // An out-of-range style index falls back to the first entry. With four backgrounds, index
        // 5 becomes 0, and that 0 then selects the background and every colour.
        if (index >= normalBackgrounds.length){
            index = 0;
        }
        // For English the name is mapped through serverNametoEnglish; other languages show the
        // name as sent.
        if ("en".equals(StaticStateUtils.judgmentLanguage())){
            holder.nameView.setText(StaticStateUtils.serverNametoEnglish(items.get(position).getName()));
        } else {
            holder.nameView.setText(items.get(position).getName());
        }
        if (elite) {
            holder.background.setBackgroundResource(eliteBackgrounds[index]);
        } else {
            holder.background.setBackgroundResource(normalBackgrounds[index]);
        }
        holder.priceView.setText(iPrice + App.getContext().getString(R.string.tv_serverlist_brickandstonedaily));
        holder.expiredView.setText(TimeUtils.unixTimeStampFormat(expiredAt, "yyyy-MM-dd HH:mm:ss"));
        // Color.parseColor throws IllegalArgumentException on a malformed string, so each
        // priceColors and expiredColors entry must be a colour such as "#RRGGBB".
        holder.priceView.setTextColor(Color.parseColor(priceColors[index]));
        holder.expiredView.setTextColor(Color.parseColor(expiredColors[index]));
        holder.expiredDescriptionView.setTextColor(Color.parseColor(expiredColors[index]));
        // English text is picked by matching the mapped name: two known names get fixed text, and
        // any other name gets a generic line. The sent description is shown only for other
        // languages.
        if ("en".equals(StaticStateUtils.judgmentLanguage())){
            if ("Elite Service".equals(StaticStateUtils.serverNametoEnglish(items.get(position).getName()))){
                holder.descriptionView.setText("Visit websites such as Youku and Bilibili");
            } else if ("King Service".equals(StaticStateUtils.serverNametoEnglish(items.get(position).getName()))){
                holder.descriptionView.setText("Enjoy all the content of \"Elite Service\"\n" + "Smoothly watch HD videos of Youku and Bilibili.");
            } else {
                holder.descriptionView.setText("This is a super server.");
            }
        } else {
            holder.descriptionView.setText(serDescription);
        }
        holder.buttonView.setTextColor(Color.parseColor(priceColors[index]));
        // Row 0 shows only the next node type's name, and the last row only the previous one's.
        // Middle rows show both neighbours. A single row has neither.
        if (items.size() > 1) {
            if (position == 0) { //第一个
                if ("en".equals(StaticStateUtils.judgmentLanguage())){
                    holder.serverName2View.setText(StaticStateUtils.serverNametoEnglish(items.get(position + 1).getName()));
                } else {
                    holder.serverName2View.setText(items.get(position + 1).getName());
                }
            } else if (position == items.size() - 1) { //最后一个
                if ("en".equals(StaticStateUtils.judgmentLanguage())){
                    holder.serverName1View.setText(StaticStateUtils.serverNametoEnglish(items.get(position - 1).getName()));
                } else {
                    holder.serverName1View.setText(items.get(position - 1).getName());
                }
            } else {
                // Example with three rows: position 1 shows item 2's name in serverName2View and
                // item 0's in serverName1View.
                if ("en".equals(StaticStateUtils.judgmentLanguage())){
                    holder.serverName2View.setText(StaticStateUtils.serverNametoEnglish(items.get(position + 1).getName()));
                } else {
                    holder.serverName2View.setText(items.get(position + 1).getName());
                }
                if ("en".equals(StaticStateUtils.judgmentLanguage())){
                    holder.serverName1View.setText(StaticStateUtils.serverNametoEnglish(items.get(position - 1).getName()));
                } else {
                    holder.serverName1View.setText(items.get(position - 1).getName());
                }
            }

        }

        /**
         * 跳转到充值界面
         */
        holder.rechargeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the purchase screen on this row's tab.
                openBuyDiamond(position);
            }
        });

        // Only row 0 gets the in-use image, and only while LocalVpnService reports that it is
        // running. Every other row shows the ready image, also on a holder that row 0 used.
        if (LocalVpnService.IsRunning && position == 0) {
            holder.readyToUseView.setImageResource(R.mipmap.serverlist_useing);
        } else {
            holder.readyToUseView.setImageResource(R.mipmap.serverlist_readytouse);
        }
        // The ready image, the row background and the description all start the same
        // requestConnect call for this row.
        holder.readyToUseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestConnect(position,items);
            }
        });
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestConnect(position,items);
            }
        });
        /**
         * 点击说明按钮
         */
        holder.descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestConnect(position,items);
            }
        });
    }

    public void openBuyDiamond(int position) {
        // Passes the row's tab id and a fixed classname extra. FLAG_ACTIVITY_CLEAR_TOP closes
        // activities above an existing instance of the target in the task.
        Intent intent = new Intent(this.activity, BuyDiamondActivity2.class);
        intent.putExtra("tab_id", items.get(position).getTab_id());
        intent.putExtra("classname", "MemberServiceActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
    /**
     * requestconnect
     */
    public void requestConnect(final int position, final List<NodesResponse.NodeTypesBean> nodeTypes) {
        // The token is read at call time from the "user" preferences, with "" when absent. The
        // same value is handed to the delayed consume call and to a later retry.
        final String token = new SPUtils("user").getString("api_token", "");
        Map<String, String> params = new HashMap<>();
        // Only the node type id is sent. Unlike consumeAndConnect, there is no allow_consume
        // parameter.
        params.put("node_type_id", "" + nodeTypes.get(position).getId());
        // The request runs on the io scheduler and its callbacks on the main thread, so the
        // activity and toast calls below run on the main thread.
        ApiClient.newInstance().getApiService().connectNode(token, params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<ServerConnectSecondResponsev2>>(activity,true,true) {
                    @Override
                    public void onSuccess(ApiResponse<ServerConnectSecondResponsev2> response) {
                        boolean isExpired = response.getData().isUser_node_type_is_expired();
                        boolean isConsumed = response.getData().isIs_consumed();
                        // An expired type that was not consumed is retried with consumption after
                        // 500 ms through handler. Every other combination, such as an unexpired
                        // type, uses this reply's node directly.
                        if (isExpired && !isConsumed){//如果服务器过期没有消耗过
                            DebrisResponse debrisResponse = new DebrisResponse();
                            debrisResponse.setFatherposition(position);
                            debrisResponse.setNodeTypesBeanList(nodeTypes);
                            debrisResponse.setToken(token);
                            // Message.obtain takes a pooled message; what 1 is the only value
                            // handler acts on.
                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = debrisResponse;
                            handler.sendMessageDelayed(message,500);
                        } else {
                            finishWithNodeResult(response, nodeTypes, position);
                        }
                    }
                    @Override
                    public void onFailure(String msg, int code){
                        // 102 opens the login screen and finishes this activity. 3 opens purchase.
                        // 101 shows TokenErrorDialog and returns before the toast. 777 starts the
                        // timeout controls and a retry receiver. Every code except 101 ends with
                        // the message toast.
                        if (code == 102) {
                            Intent intent = new Intent(activity, LoginSecondActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        } else if (code == 3){
                            openBuyDiamond(position);
                        } else if (code == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        } else if (code == 777){//服务器内部通信失败的时候,再向后台请求一次
                            StaticStateUtils.initNetworkTimeoutControls(activity,StaticStateUtils.interface_connect1);
                            // Saves position, token and list so LocalReceiver can repeat
                            // requestConnect when the interface_connect1 broadcast arrives.
                            registerReceiver(StaticStateUtils.interface_connect1,position,token, nodeTypes);
                        }
                        ToastUtils.showLongToast(msg);
                    }
                });
    }

    /**
     * 点击连接按钮，
     * 第一步：消耗砖石，并在本地记录
     * 第二步：根据返回的数据，连接服务器
     * @param position
     * @param nodeTypes
     */
    public void consumeAndConnect(final int position, final List<NodesResponse.NodeTypesBean> nodeTypes, boolean allow_consume, final String token) {
        int coins = nodeTypes.get(position).getExpense_coins();
        Map<String, String> params = new HashMap<>();
        params.put("node_type_id", "" + nodeTypes.get(position).getId());
        // allow_consume is sent as "1" or "0"; both shown callers pass true.
        params.put("allow_consume", allow_consume ? "1" : "0");
        ApiClient.newInstance().getApiService().connectNode(token, params)
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<ServerConnectSecondResponsev2>>(activity,false,true) {
                    @Override
                    public void onSuccess(ApiResponse<ServerConnectSecondResponsev2> response) {
                        finishWithNodeResult(response, nodeTypes, position);
                    }

                    @Override
                    public void onFailure(String msg, int code) {
                        if (code == 102) { // 登录失效，跳转到登录界面
                            Intent intent = new Intent(activity, LoginSecondActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        } else if (code == 3){
                            openBuyDiamond(position);
                        } else if (code == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        } else if (code == 777){//服务器内部通信失败的时候,再向后台请求一次
                            // This path also registers for interface_connect1, so its retry runs
                            // requestConnect again rather than this method.
                            StaticStateUtils.initNetworkTimeoutControls(activity,StaticStateUtils.interface_connect1);
                            registerReceiver(StaticStateUtils.interface_connect1,position,token, nodeTypes);
                        }
                        ToastUtils.showLongToast(msg);
                    }
                });
    }

    public void finishWithNodeResult(ApiResponse<ServerConnectSecondResponsev2> response, List<NodesResponse.NodeTypesBean> nodeTypes, int position) {
        // The returned coin balance is stored in the "user" preferences before the node data is
        // handled.
        SPUtils userSP =new SPUtils("user");
        userSP.put("current_coins",response.getData().getUser().getCurrent_coins());
        //刷新本地数据
        UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(activity));
        // Writes the returned expiry under this node type id, then closes the helper.
        userNodeTypeDao.updateExpiredAt(response.getData().getUser_node_type().getExpired_at(), "" + nodeTypes.get(position).getId());
        userNodeTypeDao.close();
        Intent intent = new Intent();
        intent.putExtra("node_types_name", nodeTypes.get(position).getName());
        //服务器名字，服务器ip，服务器端口，服务器密码，认证方式
        //数据加密  变量
        String nodes_name = response.getData().getNode().getName();
        String nodes_url = response.getData().getNode().getUrl();
        String nodes_port = response.getData().getNode().getPort();
        String nodes_password = response.getData().getNode().getPassword();
        String nodes_encrypt_method = response.getData().getNode().getEncrypt_method();
        // The node fields and the proxy session token arrive AES-encrypted and are decrypted with
        // StaticStateUtils.key.
        String proxy_session_token = response.getData().getProxy_session_token();
        /**
         * 数据解密   接收
         */
        try {
            // All six share one try block. If one throws GeneralSecurityException, it and every
            // value after it keep their received text, and the error is only printed.
            proxy_session_token = AESCrypt.decrypt(StaticStateUtils.key,proxy_session_token);
            nodes_encrypt_method = AESCrypt.decrypt(StaticStateUtils.key,nodes_encrypt_method);
            nodes_password = AESCrypt.decrypt(StaticStateUtils.key,nodes_password);
            nodes_url = AESCrypt.decrypt(StaticStateUtils.key,nodes_url);
            nodes_port = AESCrypt.decrypt(StaticStateUtils.key,nodes_port);
            nodes_name = AESCrypt.decrypt(StaticStateUtils.key,nodes_name);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        intent.putExtra("nodes_name", nodes_name);
        intent.putExtra("nodes_url", nodes_url);
        // The port is sent as an int, so nodes_port must decrypt to a decimal string, or parseInt
        // throws NumberFormatException.
        intent.putExtra("nodes_port", Integer.parseInt(nodes_port));
        intent.putExtra("nodes_password", nodes_password);
        intent.putExtra("nodes_encrypt_method", nodes_encrypt_method);
        intent.putExtra("proxy_session_token", proxy_session_token);
        intent.putExtra("current_coins", response.getData().getUser().getCurrent_coins());
        intent.putExtra("node_types_id", nodeTypes.get(position).getId());
        intent.putExtra("node_id", response.getData().getNode().getId());
        intent.putExtra("proxy_expense_coins",nodeTypes.get(position).getExpense_coins());
        // The calling activity receives result code 1002 with these extras in onActivityResult
        // once finish runs.
        activity.setResult(1002, intent);
        activity.finish();
    }
    public void registerReceiver(String action, int position, String token, List<NodesResponse.NodeTypesBean> nodeTypes) {
        // Any exception during registration is printed and swallowed, after the fields have
        // already been set.
        try {
            this.position = position;
            this.token = token;
            this.nodeTypes = nodeTypes;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            receiver = new LocalReceiver();
            // Registration goes through ReceiverManager with this adapter's activity.
            ReceiverManager.getInstance().registerReceiver(activity, receiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Handles two actions using the saved fields: interface_connect1 repeats requestConnect, and
     * interface_connecttype repeats consumeAndConnect with allow_consume on. The filter holds only
     * the action passed to registerReceiver, so only that action is delivered.
     */
    public class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (StaticStateUtils.interface_connect1.equals(intent.getAction())){
                requestConnect(position,nodeTypes);
            }
            else if (StaticStateUtils.interface_connecttype.equals(intent.getAction())){
                consumeAndConnect(position,nodeTypes,true,token);
            }
        }
    }
    public void unregisterReceiver() {
        // After the first call clears receiver, later calls do nothing.
        if (receiver != null){
            ReceiverManager.getInstance().unregisterReceiver(activity, receiver);
            receiver = null;
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every holder is built by inflateViewHolder; viewType is not used, since all rows share
        // one layout.
        return inflateViewHolder(parent, viewType);
    }
}
