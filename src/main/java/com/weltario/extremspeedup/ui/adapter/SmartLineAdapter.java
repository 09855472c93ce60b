/*
 * Shows the purchasable line types as cards, each coloured by its index, with price, local expiry
 * time, description and a use button, and turns a tap into either a connect request or a returned
 * selection depending on callerClassName. A tap from MainWisdomActivity goes to requestConnect,
 * which posts the node type id to the API. A usable answer flows into connectNode, which decrypts
 * the node settings, stores coins and expiry locally, and hands everything back to the activity
 * through setResult before finishing. An expired, unconsumed type is retried once through
 * messageHandler, and a timeout failure registers LocalReceiver to retry on a broadcast, using the
 * position and list kept in fields. release must be called when the activity goes away, to
 * unregister the receiver and drop queued retries.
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
import android.widget.RelativeLayout;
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
import com.weltario.extremspeedup.ui.activity.MyExpensesRecordActivity;
import com.weltario.extremspeedup.ui.dialog.TokenErrorDialog;
import com.weltario.extremspeedup.ui.receiver.ReceiverManager;
import com.weltario.extremspeedup.utils.AESCrypt;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.TimeUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SmartLineAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<NodesResponse.NodeTypesBean> nodeTypes;
    private Activity activity;
    private int[] bgResIds;
    private int[] rechargeBgResIds;
    private String[] titleColors;
    private String[] nameColors;
    private String[] expiredColors;
    private boolean showRecharge;
    private String callerClassName;
    /**
     * Preference stores named config and user; bindViewHolder reads them to mark which card is in
     * use.
     */
    private SPUtils configSp;
    private SPUtils userSp;

    /**
     * The four colour arrays and both background arrays are indexed by a node type's index, so
     * each needs at least as many entries as bgResIds; callerClassName decides what a tap does.
     */
    public SmartLineAdapter(boolean showRecharge, Activity activity, List<NodesResponse.NodeTypesBean> nodeTypes, int[] bgResIds, int[] rechargeBgResIds, String[] titleColors, String[] nameColors, String[] expiredColors, String callerClassName) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.nodeTypes = nodeTypes;
        this.bgResIds = bgResIds;
        this.rechargeBgResIds = rechargeBgResIds;
        this.titleColors = titleColors;
        this.nameColors = nameColors;
        this.expiredColors = expiredColors;
        this.showRecharge = showRecharge;
        this.callerClassName = callerClassName;
        this.configSp = new SPUtils("config");
        this.userSp = new SPUtils("user");

    }

    /**
     * Applies the backgrounds and text colours for one palette slot; Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    private void refreshLayoutColors(smartLineViewHolder holder, int position) {
        holder.rowLayout.setBackgroundResource(bgResIds[position]);
        holder.rechargeLayout.setBackgroundResource(rechargeBgResIds[position]);
        holder.rechargeDescView.setTextColor(Color.parseColor(titleColors[position]));
        holder.nameView.setTextColor(Color.parseColor(nameColors[position]));
        holder.priceView.setTextColor(Color.parseColor(nameColors[position]));
        holder.expiredView.setTextColor(Color.parseColor(expiredColors[position]));
    }

    public smartLineViewHolder createSmartLineViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.adapter_smartline, parent, false);
        return new smartLineViewHolder(view);
    }

    /**
     * Fills one card; the palette slot comes from the node type's index, not from the row
     * position.
     */
    public void bindViewHolder(final smartLineViewHolder holder, final int position) {
        int index = nodeTypes.get(position).getIndex();
        // Indexes past the end of the background array fall back to slot 0: with 4 backgrounds,
        // index 5 uses slot 0 and index 3 uses slot 3.
        refreshLayoutColors(holder, index >= bgResIds.length ? 0 : index);
        int expense_coins = nodeTypes.get(position).getExpense_coins();
        UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(activity));
        // Expiry comes from the local table, looked up by the type's level as a string, and is
        // shown as a formatted date.
        long expired_at = userNodeTypeDao.queryByLevel(String.valueOf(nodeTypes.get(position).getLevel())).getExpired_at();
        // Each | in the description starts a new line, so a|b shows as two lines.
        String descript = nodeTypes.get(position).getDescription().replace("|", "\n");
        final String name = nodeTypes.get(position).getName();
        holder.nameView.setText(name);
        // The price label is the coin count followed by a localized suffix, e.g. 30 followed by
        // the text of that string resource.
        holder.priceView.setText(expense_coins + App.getContext().getString(R.string.tv_serverlist_brickandstonedaily));
        holder.expiredView.setText(App.getContext().getString(R.string.tv_serverlist_validityperiod) + TimeUtils.unixTimeStampFormat(expired_at, "yyyy-MM-dd HH:mm:ss"));
        holder.descriptView.setText(descript);
        // showRecharge applies to every card alike.
        if (showRecharge) {
            holder.rechargeLayout.setVisibility(View.VISIBLE);
        } else {
            holder.rechargeLayout.setVisibility(View.GONE);
        }
        // Close finishes the hosting activity; the spending link opens the expense record with
        // CLEAR_TOP.
        holder.closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        holder.spendingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StaticStateUtils.intentToJump(activity, MyExpensesRecordActivity.class, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        });
        holder.rechargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toBuyDiamond(position);
            }
        });
        // The use button, the whole card and the description all do the same thing. From
        // MainWisdomActivity they make a first connect attempt without allow_consume. From
        // SelectLineActivity they return the type name as selectline_servername with result code
        // 1002 and finish. Any other callerClassName does nothing.
        holder.useView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerClassName.equals("MainWisdomActivity")) {
                    requestConnect(position, nodeTypes, false);
                } else if (callerClassName.equals("SelectLineActivity")) {
                    Intent intent = new Intent();
                    intent.putExtra("selectline_servername",nodeTypes.get(position).getName());
                    activity.setResult(1002, intent);
                    activity.finish();
                }
            }
        });
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerClassName.equals("MainWisdomActivity")) {
                    requestConnect(position, nodeTypes, false);
                } else if (callerClassName.equals("SelectLineActivity")) {
                    Intent intent = new Intent();
                    intent.putExtra("selectline_servername",nodeTypes.get(position).getName());
                    activity.setResult(1002, intent);
                    activity.finish();
                }
            }
        });
        holder.descriptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callerClassName.equals("MainWisdomActivity")) {
                    requestConnect(position, nodeTypes, false);
                } else if (callerClassName.equals("SelectLineActivity")) {
                    Intent intent = new Intent();
                    intent.putExtra("selectline_servername",nodeTypes.get(position).getName());
                    activity.setResult(1002, intent);
                    activity.finish();
                }
            }
        });
        // Labels are set only while the VPN service runs; otherwise the use label is not touched
        // here. user_mode picks the rule: 7771 (also the default) matches the stored proxy_name
        // against the card name, and 7772 matches the stored selectline_click_type against the row
        // position. Any other value sets nothing.
        if (LocalVpnService.IsRunning) {
            int connect_node_type = userSp.getInt("user_mode",7771);
            if (connect_node_type == 7771) {
                String connectTag = configSp.getString("proxy_name","");
                if (connectTag.equals(name)){
                    holder.useView.setText(R.string.tv_smartline_using);
                }else {
                    holder.useView.setText(R.string.tv_serverlist_bt);
                }
            }else if (connect_node_type == 7772){
                int connectType = configSp.getInt("selectline_click_type", 0);
                if (connectType == position) {
                    holder.useView.setText(R.string.tv_smartline_using);
                }else {
                    holder.useView.setText(R.string.tv_serverlist_bt);
                }
            }
        }
    }

    /**
     * Retry state, overwritten by each registerReceiver call; LocalReceiver reads position and
     * pendingNodeTypes when the broadcast arrives.
     */
    private String connectTag;
    private List<NodesResponse.NodeTypesBean> pendingNodeTypes;
    private int position;


    /**
     * A no-argument Handler binds to the Looper of the thread that builds the adapter. A message
     * with what 1 carries a DebrisResponse holding the position and list, and replays
     * requestConnect with is_bt true, which adds allow_consume=1.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1){
                DebrisResponse debrisResponse = (DebrisResponse) msg.obj;
                requestConnect(debrisResponse.getFatherposition(),debrisResponse.getNodeTypesBeanList(),true);
            }
        }
    };

    /**
     * Always stores the latest retry state but registers the receiver only the first time, so
     * later calls only change what the existing receiver will retry. Exceptions from registration
     * are logged and swallowed.
     */
    public void registerReceiver(String action, int position, String connectTag, List<NodesResponse.NodeTypesBean> pendingNodeTypes) {
        try {
            this.position = position;
            this.connectTag = connectTag;
            this.pendingNodeTypes = pendingNodeTypes;
            if (localReceiver == null) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(action);
                localReceiver = new LocalReceiver();
                ReceiverManager.getInstance().registerReceiver(activity, localReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage());
        }

    }

    private LocalReceiver localReceiver;

    public class LocalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only interface_connect1 triggers a retry, made as a first attempt without
            // allow_consume.
            if (StaticStateUtils.interface_connect1.equals(intent.getAction())) {
                requestConnect(position, pendingNodeTypes, false);
            }
        }
    }

    /**
     * Unregisters the receiver and drops queued handler messages, including a pending 500 ms
     * retry. Setting localReceiver to null lets a later registerReceiver register again.
     */
    public void release() {
        if (localReceiver != null) {
            ReceiverManager.getInstance().unregisterReceiver(activity, localReceiver);
            localReceiver = null;
        }
        if (!StringUtils.isBlank(messageHandler)) {
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Opens the purchase screen on this type's tab, passing SmartLineActivity as classname and the
     * caller as intent_classname, then finishes this activity.
     */
    public void toBuyDiamond(int position) {
        Intent intent = new Intent(activity, BuyDiamondActivity2.class);
        intent.putExtra("tab_id", nodeTypes.get(position).getTab_id());
        intent.putExtra("classname","SmartLineActivity");
        intent.putExtra("intent_classname",callerClassName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Posts a connect for the entry at position, using the stored api_token (empty if none). The
     * network call runs on the io scheduler and results arrive on the main thread. is_bt marks the
     * automatic retry: it adds allow_consume=1 and passes false as the subscriber's second
     * argument.
     */
    public void requestConnect(final int position, final List<NodesResponse.NodeTypesBean> nodeTypes, final boolean is_bt) {
        SPUtils userSp = new SPUtils("user");
        final String token = userSp.getString("api_token", "");
        Map map = new HashMap<>();
        if (is_bt){
            map.put("allow_consume","1");
        }
        map.put("node_type_id", nodeTypes.get(position).getId() + "");
        ApiClient.newInstance().getApiService().connectNode(token,map)
                .subscribeOn(Schedulers.io()).unsubscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProgressSubscriber<ApiResponse<ServerConnectSecondResponsev2>>(activity, !is_bt, true) {
                    @Override
                    public void onSuccess(ApiResponse<ServerConnectSecondResponsev2> response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onFailure(String msg, int flag) {
                        // Failure flags are handled by number. 102 opens LoginSecondActivity and
                        // finishes, 3 opens the purchase screen, 101 shows TokenErrorDialog and
                        // returns without a toast, and 777 starts the timeout controls and
                        // registers a receiver that retries on interface_connect1. Every flag
                        // except 101 ends with a toast of msg.
                        if (flag == 102) {
                            Intent intent = new Intent(activity, LoginSecondActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        } else if (flag == 3) {
                            toBuyDiamond(position);
                        } else if (flag == 101) {
                            new TokenErrorDialog(activity);
                            return;
                        } else if (flag == 777) {
                            StaticStateUtils.initNetworkTimeoutControls(activity, StaticStateUtils.interface_connect1);
                            registerReceiver(StaticStateUtils.interface_connect1, position, token, nodeTypes);
                        }
                        ToastUtils.showLongToast(msg);
                    }

                    public void handleResponse(ApiResponse<ServerConnectSecondResponsev2> data) {
                        // An expired type that was not consumed gets one retry after 500 ms with
                        // allow_consume=1; if that retry is still not consumed, it ends there.
                        // Otherwise the response is applied directly.
                        if (data.getData().isUser_node_type_is_expired() && !data.getData().isIs_consumed()) {
                            if (is_bt) {
                                return;
                            }
                            // Packs what the retry needs, because the delayed message runs after
                            // this callback has returned.
                            DebrisResponse debrisResponse = new DebrisResponse();
                            debrisResponse.setFatherposition(position);
                            debrisResponse.setNodeTypesBeanList(nodeTypes);
                            debrisResponse.setToken(token);
                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = debrisResponse;
                            messageHandler.sendMessageDelayed(message,500);
                        } else {
                            connectNode(data,nodeTypes,position);
                        }
                    }
                });
    }

    /**
     * Applies a successful connect: saves the coin balance and the type's new expiry, then returns
     * the node settings to the caller as extras with result code 1002 and finishes.
     */
    public void connectNode(ApiResponse<ServerConnectSecondResponsev2> data,List<NodesResponse.NodeTypesBean> nodeTypes,int position){
        SPUtils userSp = new SPUtils("user");
        userSp.put("current_coins", data.getData().getUser().getCurrent_coins());
        UserNodeTypeDao userNodeTypeDao = new UserNodeTypeDao(new DatabaseHelper(activity));
        // The expiry is stored under the type id as a string.
        userNodeTypeDao.updateExpiredAt(data.getData().getUser_node_type().getExpired_at(), nodeTypes.get(position).getId() + "");
        userNodeTypeDao.close();
        Intent intent = new Intent();
        intent.putExtra("node_types_name", nodeTypes.get(position).getName());
        String nodes_name = data.getData().getNode().getName();
        String nodes_url = data.getData().getNode().getUrl();
        String nodes_port = data.getData().getNode().getPort();
        String nodes_password = data.getData().getNode().getPassword();
        String proxy_session_token = data.getData().getProxy_session_token();
        String nodes_encrypt_method = data.getData().getNode().getEncrypt_method();
        // Fields are decrypted in this order with the shared key. If one throws
        // GeneralSecurityException, the fields before it are already decrypted and the rest stay
        // as received.
        try {
            proxy_session_token = AESCrypt.decrypt(StaticStateUtils.key, proxy_session_token);
            nodes_encrypt_method = AESCrypt.decrypt(StaticStateUtils.key, nodes_encrypt_method);
            nodes_password = AESCrypt.decrypt(StaticStateUtils.key, nodes_password);
            nodes_url = AESCrypt.decrypt(StaticStateUtils.key, nodes_url);
            nodes_port = AESCrypt.decrypt(StaticStateUtils.key, nodes_port);
            nodes_name = AESCrypt.decrypt(StaticStateUtils.key, nodes_name);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        intent.putExtra("nodes_name", nodes_name);
        intent.putExtra("nodes_url", nodes_url);
        // Integer.parseInt throws NumberFormatException when the port text is not a whole number,
        // for example when its decryption did not run.
        intent.putExtra("nodes_port", Integer.parseInt(nodes_port));
        intent.putExtra("nodes_password", nodes_password);
        intent.putExtra("nodes_encrypt_method", nodes_encrypt_method);
        intent.putExtra("proxy_session_token", proxy_session_token);
        intent.putExtra("current_coins", data.getData().getUser().getCurrent_coins());
        intent.putExtra("node_types_id", nodeTypes.get(position).getId());
        intent.putExtra("node_id", data.getData().getNode().getId());
        intent.putExtra("proxy_expense_coins", nodeTypes.get(position).getExpense_coins());
        intent.putExtra("proxy_level", nodeTypes.get(position).getLevel());
        // Uses the same result code 1002 as the selection path, which sends only
        // selectline_servername.
        activity.setResult(1002, intent);
        activity.finish();
    }

    @Override
    public int getItemCount() {
        // The count follows the list passed to the constructor; the adapter keeps that reference.
        return nodeTypes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((smartLineViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSmartLineViewHolder(parent, viewType);
    }

    /**
     * Looks up every card view once; closeImage is found but given no listener here.
     */
    public class smartLineViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout rowLayout;
        public TextView nameView;
        public TextView priceView;
        public TextView spendingView;
        public LinearLayout rechargeLayout;
        public TextView rechargeDescView;
        public TextView expiredView;
        public TextView descriptView;
        public TextView useView;
        public ImageView closeImage;
        public RelativeLayout closeLayout;

        public smartLineViewHolder(View itemView) {
            super(itemView);
            rowLayout = (RelativeLayout) itemView.findViewById(R.id.rl_smartline_row);
            nameView = (TextView) itemView.findViewById(R.id.tv_smartline_name);
            priceView = (TextView) itemView.findViewById(R.id.tv_smartline_price);
            spendingView = (TextView) itemView.findViewById(R.id.tv_smartline_spending);
            rechargeLayout = (LinearLayout) itemView.findViewById(R.id.ll_smartline_recharge);
            rechargeDescView = (TextView) itemView.findViewById(R.id.tv_smartline_rechargedescription);
            expiredView = (TextView) itemView.findViewById(R.id.tv_smartline_expired);
            descriptView = (TextView) itemView.findViewById(R.id.tv_smartline_descript);
            useView = (TextView) itemView.findViewById(R.id.tv_smartline_use);
            closeImage = (ImageView) itemView.findViewById(R.id.iv_smartline_close);
            closeLayout = (RelativeLayout) itemView.findViewById(R.id.rl_smartline_close);
        }

    }

}
