/*
 * Shows app entries, each a FirstBean or SecondBean, as rows with name, package name, icon and a
 * SlipSwitch for the isAllowed flag. Toggling a switch sets the flag on the bean, calls
 * notifyItemChanged with payload 0 and queues a SaveAllowedTask, which rewrites the whole list to
 * the database on the serial executor. The payload bind records the row in connectingPositions,
 * shows a connection prompt and calls promptReconnection. promptReconnection derives
 * vpn_button_stauts in the config SPUtils store and shows a reconnect toast. Full binds show the
 * prompt again for any recorded position.
 */
package com.weltario.extremspeedup.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.AppInfoManager;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.http.model.AppInfoPassVPNResponse;
import com.weltario.extremspeedup.ui.view.SlipSwitch;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.ScreenUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AppInfoPassVPNAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * The same list object is saved by SaveAllowedTask, so the flags set on these beans by the
     * switches are what get stored.
     */
    private List<AppInfoPassVPNResponse.BaseBean> appInfoList;
    /**
     * Layout positions whose switch has been toggled. Entries are only ever added, so a position
     * can appear more than once, and its prompt stays on later binds.
     */
    private List<Integer> connectingPositions;
    private LayoutInflater inflater;
    private Context context;
    /**
     * When null, every row has view type 1.
     */
    private View headerView;

    /**
     * The list is kept by reference, not copied. The context and inflater come from the given
     * activity.
     */
    public AppInfoPassVPNAdapter(Activity activity,List<AppInfoPassVPNResponse.BaseBean> list){
        this.context = activity;
        this.appInfoList = list;
        this.inflater = LayoutInflater.from(activity);
        //用于存放显示连接提示的position
        this.connectingPositions = new ArrayList<Integer>();
    }

    //HeaderHolder,目前暂未使用
    public class HeaderViewHolder extends  RecyclerView.ViewHolder{
        public HeaderViewHolder(View view){
            super(view);
        }
    }

    /**
     * Gives the layout position instead of the position argument passed to onBindViewHolder.
     */
    public int getHolderPosition(RecyclerView.ViewHolder holder){
       return holder.getLayoutPosition();
    }

    @Override
    public int getItemCount() {
        return appInfoList == null ? 0 : appInfoList.size();
    }


    /**
     * Type 0 marks a header and applies only to position 0 while headerView is set. All other rows
     * are type 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.headerView == null) return 1;
        if (position == 0) return 0;
        return 1;
    }

    /**
     * Left empty because the payload overload below does all the binding, and RecyclerView calls
     * that overload with an empty payload list for full binds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        // An empty payload list means a full bind. A non-empty one comes from
        // notifyItemChanged(position, 0) in the switch listeners.
        if (payloads.isEmpty()){
            //初次加载时
            if (getItemViewType(position) == 0) return;
            int pos = getHolderPosition(holder);
            if (holder instanceof HomeRecyclerViewHolder){
                ((HomeRecyclerViewHolder)holder).bind(pos);
            }
        }else{
            if (getItemViewType(position) == 0) return;
            // Only the first payload is read, and only the value 0 sent by the switch listeners
            // sets the prompt and records the position.
            int type = (int)payloads.get(0);
            if (type == 0){
                int pos = getHolderPosition(holder);
                if (holder instanceof HomeRecyclerViewHolder){
                    //开关切换后，显示连接等待的提示
                    ((HomeRecyclerViewHolder)holder).connectionPromptView.
                            setText(App.getContext().getString(R.string.tv_appinfopassvpn_connectionprompt));
                    //存入池中
                    connectingPositions.add(pos);
                    //根据App的存储，提示启动
                    promptReconnection();
                }
            }
        }
    }

    //提示连接
    public void promptReconnection(){
        //存放VPN的开关状态
        SPUtils spUtils = new SPUtils("config");
        //读取数据库中的应用信息
        AppInfoManager manager = new AppInfoManager(new DatabaseHelper(App.getContext()));
        // Reads every saved app row. If there are none, the single-app switch flag is forced off
        // before the status is derived.
        List<AppInfoPassVPNResponse.BaseBean> appInfoList = manager.queryAll();
        //关流
        manager.close();
        if (appInfoList.size() == 0){
            //关闭单个应用穿透VPN的开关
            spUtils.put("vpntogglebutton",false);
        }
        boolean globalStatus = spUtils.getBoolean("vpn_global_button", false); //true，开启全局加速
        boolean singleStatus = spUtils.getBoolean("vpntogglebutton", false); //true，开启单独穿透
        // Priority: if global is on, the status is 3; else if single is on, it is 2; otherwise it
        // is 1. Example: global false and vpntogglebutton true give 2. If the table was empty,
        // vpntogglebutton has just been reset, so the result is 1.
        if (globalStatus){
            spUtils.put("vpn_button_stauts",3);
        }else {
            if (singleStatus) {
                spUtils.put("vpn_button_stauts",2);
            }else{
                spUtils.put("vpn_button_stauts",1);
            }
        }

        // Shown on every call, so each bind of a recorded row shows the toast again.
        ToastUtils.showCenterLongToastSafe(context.getResources().
                getString(R.string.prompt_appinfopassvpn_reconnection));

    }
    /**
     * 带有Header且viewType为0时创建HeaderHolder,否则创建HomeRecyclerViewHolder
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (headerView != null && viewType == 0){
           //HeaderHolder,目前尚未使用
            return new HeaderViewHolder(headerView);
        }
        //加载Item
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_appinfopassvpn,parent,false);
        return new HomeRecyclerViewHolder(view);
    }

    /*
	 * HomeRecyclerViewHolder,对应列表的单个app信息模块
	 */
    public class HomeRecyclerViewHolder extends RecyclerView.ViewHolder{

        //应用名称
        public TextView nameView;
        //包名
        public TextView packageNameView;
        //应用图标
        public ImageView iconView;
        //Item的容器
        public RelativeLayout itemLayout;
        //连接提示
        public TextView connectionPromptView;
        //滑动开关
        public SlipSwitch switchView;

        /**
         * Finds the row views once per holder. The language-based text size and the switch scaling
         * below are fixed for the holder's lifetime.
         */
        public HomeRecyclerViewHolder(View itemView) {
            super(itemView);
            nameView  = (TextView)itemView.findViewById(R.id.tv_appinfopassvpn_name);
            packageNameView = (TextView)itemView.findViewById(R.id.tv_appinfopassvpn_packagename);
            iconView = (ImageView)itemView.findViewById(R.id.iv_appinfopassvpn_icon);
            itemLayout = (RelativeLayout)itemView.findViewById(R.id.rl_appinfopassvpn);
            connectionPromptView = (TextView)itemView.findViewById(R.id.tv_appinfopassvpn_connectionprompt);
            switchView = (SlipSwitch)itemView.findViewById(R.id.slipswitch_appinfopassvpn);

            //英文配置为特殊处理
            if ("en".equals(StaticStateUtils.judgmentLanguage())){
                // With English, the prompt text size is set in pixels from the 11x dimension
                // resource.
                connectionPromptView.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().
                        getDimension(R.dimen.deimen_11x));
            }

            // The screen width in dp divided by 360 scales the switch images. For example, a 411
            // dp wide screen gives about 1.14.
            float scaleFactor = (float)ScreenUtils.getScreenWidthDP(context) / 360.0F;
            //设置切换开关的设置
            switchView.setImageResource(R.mipmap.slipswitch_on_bg,
                    R.mipmap.slipswitch_off_bg,
                    R.mipmap.slipswitch_round,
                    R.mipmap.slipswitch_round_off,
                    scaleFactor);
            //设置父布局
            switchView.setNestedpParent((ViewGroup)switchView.getParent());

        }

        public void bind(int position){
            // Captured by the listeners and by the prompt check below. It is the layout position
            // at bind time, so a listener reports the position its row had when it was bound.
            final int pos = position;
            if (appInfoList.get(position) instanceof AppInfoPassVPNResponse.FirstBean) {
                //首先获取这一项的状态,判定开关最初是否开启或者关闭
                final AppInfoPassVPNResponse.FirstBean firstBean = ((AppInfoPassVPNResponse.FirstBean)(appInfoList.get(position)));
                nameView.setText(firstBean.getName());
                packageNameView.setText(firstBean.getPackageName());
                iconView.setImageDrawable(firstBean.getIcon());
                // The switch is set from data on every bind, as for SecondBean rows: a toggle
                // updates the bean itself, and a recycled holder would otherwise show the state
                // of the row it held before.
                if (firstBean.getIsAllowed() == 1){
                    switchView.setSwitchState(true);
                }else{
                    switchView.setSwitchState(false);
                }
                //开关回调
                switchView.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
                    @Override
                    public void onSwitchChanged(boolean on) {
                        if (on) {
                            firstBean.setIsAllowed(1);
                        } else {
                            firstBean.setIsAllowed(0);
                        }
                        // Each toggle saves the full list; the saves run one after another, so
                        // those of quick successive toggles don't interleave.
                        notifyItemChanged(position,0);
                        //保存VPN状态
                        new SaveAllowedTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,pos);
                    }
                });

            }else if(appInfoList.get(position) instanceof AppInfoPassVPNResponse.SecondBean){
                //首先获取这一项的状态,判定开关最初是否开启或者关闭
                final AppInfoPassVPNResponse.SecondBean secondBean = ((AppInfoPassVPNResponse.SecondBean)(appInfoList.get(position)));
                nameView.setText(secondBean.getName());
                packageNameView.setText(secondBean.getPackageName());
                iconView.setImageDrawable(secondBean.getIcon());
                //判定开关最初是否开启或者关闭
                if (secondBean.getIsAllowed() == 1) {
                    switchView.setSwitchState(true);
                }else{
                    switchView.setSwitchState(false);
                }
                //开关回调
                switchView.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
                    @Override
                    public void onSwitchChanged(boolean on) {
                        if (on) {
                            secondBean.setIsAllowed(1);
                        } else {
                            secondBean.setIsAllowed(0);
                        }
                        // Triggers the payload bind for this row, which records it as connecting
                        // and runs promptReconnection.
                        notifyItemChanged(position,0);
                        //保存VPN状态
                        new SaveAllowedTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,pos);
                    }
                });
            }
            //判定当前应该显示状态（有连接提示或者无连接提示）
            if (connectingPositions.size() > 0){
                //初始化状态
                connectionPromptView.setText("");
                // The prompt was cleared first and is set again only if pos is recorded. A
                // duplicate entry makes promptReconnection and its toast run once per match.
                for (int i = 0; i < connectingPositions.size(); i++) {
                    if (pos == connectingPositions.get(i)){
                        connectionPromptView.setText(App.getContext().getString(R.string.tv_appinfopassvpn_connectionprompt));
                        //根据App的存储，提示启动
                        promptReconnection();
                    }
                }

            }else{
                // No toggles are recorded yet, so any prompt left on a recycled holder must be
                // cleared.
                connectionPromptView.setText("");
            }
        }
    }


    /***
     * 应用信息保存任务
     */
    public class SaveAllowedTask extends AsyncTask<Integer,Integer,Boolean>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // The table is emptied and the list saved in one transaction, so a read between
            // these calls still sees the old rows. The position parameter is not used; the whole
            // list is written and the result is not acted on.
            DatabaseHelper helper = new DatabaseHelper(App.getContext());
            AppInfoManager manager = new AppInfoManager(helper);
            SQLiteDatabase database = helper.getWritableDatabase();
            database.beginTransaction();
            try {
                //删除表中原来的内容
                manager.deleteAll();
                //保存修改后的数据
                boolean isAccomplished = manager.saveAll(appInfoList);
                // An exception before this line leaves the transaction unmarked, so endTransaction
                // rolls it back. The boolean from saveAll does not affect whether it commits.
                database.setTransactionSuccessful();
                return isAccomplished;
            } finally {
                // Runs on success and on exception, so the transaction is ended and the manager
                // closed either way.
                database.endTransaction();
                manager.close();
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
        }

    }



}
