/*
 * Shows the lines of the VPN target configuration file for the current mode as a vertical list and
 * lets the user add an entry through a dialog. On every read and save, App.isDomesticMode() picks
 * between the d2o and o2d path sets in StaticStateUtils. onCreate runs initViews, which finds the
 * views, fills the list through setupList and readConfigLines, and then wires the two buttons to
 * onClick. A save goes through saveConfig, which rewrites the target file with the new text as its
 * last line and stores the result in the static fileWritten flag. If the write succeeded, it calls
 * StaticStateUtils.mergeFiles with that mode's original, uses and target paths.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.ui.adapter.VPNConfigurationDisplayAdapter;
import com.weltario.extremspeedup.ui.dialog.ConfigEditDialog;
import com.weltario.extremspeedup.ui.view.SpacesItemDecoration3;
import com.weltario.extremspeedup.utils.FileUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.io.ByteArrayInputStream;
import java.util.List;

/*
 * VPN配置查看和编辑相应的Activity
 *
 */
public class VPNConfigurationDisplayActivity extends BaseActivity implements View.OnClickListener{

    //返回按钮
    private ImageView returnButton;
    private ImageView addButton;
    private RecyclerView configList;
    private LinearLayoutManager layoutManager;
    /**
     * Holds this instance, which serves as the context for the layout manager, the adapter and the
     * dialog.
     */
    private Activity activity;
    //读取VPN配置文件
    private List<String> configLines = null;
    //适配器
    private VPNConfigurationDisplayAdapter adapter;
    //是否写入文件的记录
    public static boolean fileWritten = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vpnconfigurationdisplay;
    }

    /**
     * Order matters: setupList needs configList and layoutManager already set, and bindListeners
     * needs both buttons found.
     */
    public void initViews(){
        this.activity = VPNConfigurationDisplayActivity.this;
        returnButton = (ImageView)findViewById(R.id.iv_vpnconfiguration_return);
        addButton = (ImageView)findViewById(R.id.iv_vpnconfiguration_add);
        //RecyclerView，用于显示VPN配置的行
        configList = (RecyclerView)findViewById(R.id.rv_vpnconfiguration);
        layoutManager = new LinearLayoutManager(activity);
        //加载列表
        setupList();
        //绑定点击事件
        bindListeners();
    }

    /**
     * If the file is missing or gives no lines, adapter stays unset and only a toast appears. The
     * add handler in onClick checks for that case and builds the list itself after the first
     * successful save.
     */
    public void setupList(){
        //读取VPN配置文件的所有行
        configLines = readConfigLines();
        //判断，如果为空，则提示
        if (!StringUtils.isBlank(configLines) && configLines.size() > 0){
            adapter = new VPNConfigurationDisplayAdapter(activity,configLines);
            configList.setLayoutManager(layoutManager);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            //设置item之间的间隔
            SpacesItemDecoration3 decoration3 = new SpacesItemDecoration3(0,
                    getResources().getDimensionPixelSize(R.dimen.deimen_10x));
            configList.addItemDecoration(decoration3);
            //设置Adapter
            configList.setAdapter(adapter);
        }else{
            ToastUtils.showLongToastSafe(App.getContext().getString(R.string.error_vpneditconfiguration_null));
        }
    }

    public void bindListeners(){
        returnButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    //读取VPN配置文件
    public List<String> readConfigLines(){
        // Returns null when the mode's target file does not exist, so callers must handle null as
        // well as an empty list. Otherwise the file is read as UTF-8.
        if (App.isDomesticMode()){
            if (!FileUtils.isFileExists(StaticStateUtils.targetFilePath_d2o)) return null;
            return FileUtils.readFile2List(StaticStateUtils.targetFilePath_d2o,"utf-8");
        }else{
            if (!FileUtils.isFileExists(StaticStateUtils.targetFilePath_o2d)) return null;
            return FileUtils.readFile2List(StaticStateUtils.targetFilePath_o2d,"utf-8");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化
        initViews();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Only the return and add buttons are registered by bindListeners, so other ids fall
        // through to default.
        switch (v.getId()){

            case R.id.iv_vpnconfiguration_return:
                // Closes this screen without saving anything.
                finish();
                break;

            case R.id.iv_vpnconfiguration_add:

                ToastUtils.cancelToast(); //取消当前显示的Toast
                //显示新增配置的Dialog
                ConfigEditDialog dialog = new ConfigEditDialog(activity);
                // A fresh dialog is created on every tap of the add button. Its close and save
                // buttons get their listeners here.
                dialog.closeDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss(); //关闭Dialog
                    }
                });
                dialog.save(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blank input is rejected with a prompt, and the dialog stays open so the
                        // user can correct it.
                        if (!StringUtils.isBlank(dialog.getContent())){
                            //根据文件路径保存
                            boolean written = false;
                            // Uses the same mode check as readConfigLines, so the file written is
                            // the one the list was read from.
                            if (App.isDomesticMode()){
                                written = saveConfig(StaticStateUtils.targetFilePath_d2o,dialog.getContent());
                            }else{
                                written = saveConfig(StaticStateUtils.targetFilePath_o2d,dialog.getContent());
                            }
                            // When the write fails, an error toast is shown and the dialog stays
                            // open.
                            if (written){
                                // When StringUtils.isBlank reports the adapter as blank, as after
                                // setupList found no lines, the list is built from a fresh read of
                                // the file, which now holds the saved text. Otherwise only the new
                                // text is passed to the existing adapter's addItem.
                                if (StringUtils.isBlank(adapter)){
                                    //更新列表
                                    configLines = readConfigLines();
                                    //重新加载列表
                                    adapter = new VPNConfigurationDisplayAdapter(activity,configLines);
                                    configList.setLayoutManager(layoutManager);
                                    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                    //设置item之间的间隔
                                    SpacesItemDecoration3 decoration3 = new SpacesItemDecoration3(0,
                                            getResources().getDimensionPixelSize(R.dimen.deimen_10x));
                                    configList.addItemDecoration(decoration3);
                                    //设置Adapter
                                    configList.setAdapter(adapter);
                                }else{
                                    //更新列表数据，并刷新
                                    adapter.addItem(dialog.getContent());
                                }
                                //关闭对话框
                                dialog.dismiss();
                                //弹出提示
                                ToastUtils.showLongToast(App.getContext().getString(R.string.error_vpneditconfiguration_success));
                            }else{
                                //弹出对应提示
                                ToastUtils.showLongToast(App.getContext().
                                        getString(R.string.error_vpneditconfiguration_content));
                            }
                        }else{
                            //弹出对应提示
                            ToastUtils.showLongToast(App.getContext().
                                    getString(R.string.et_vpneditconfiguration_content));
                        }
                    }
                });

                break;

            default:
                break;
        }
    }

   //保存配置内容
    public boolean saveConfig(String filePath,String content){
        // Appends content as a new last line by joining the existing lines with CRLF and
        // overwriting the whole file, not by appending to it. Example: lines [a, b] and content c
        // give a\r\nb\r\nc with no trailing line break. An empty or unread file gives just c.
        boolean written = false;
        if (FileUtils.isFileExists(filePath)){
            List<String> lines = FileUtils.readFile2List(filePath,"utf-8");
            StringBuilder builder = new StringBuilder();
            if (!StringUtils.isBlank(lines) && lines.size() > 0){
                for(int i=0;i<lines.size();i++){
                    //在末尾处添加对话框中输入的内容
                    if (i == lines.size() - 1){
                        builder.append(lines.get(i) + "\r\n" + content);
                    }else{
                        builder.append(lines.get(i) + "\r\n");
                    }
                }
            }else{
                builder.append(content);
            }
            content = builder.toString();
            written = writeFileContent(filePath,content,false);
        }else{
            // A missing file is created first. If creation fails, nothing is written and written
            // stays false.
            if (!FileUtils.createOrExistsFile(filePath)){
                LogUtils.i("----->创建文件失败！");
            }else{
                written = writeFileContent(filePath,content,false);
            }
        }
        // fileWritten is static, so it keeps the outcome of the most recent save for the rest of
        // the process.
        if (written){
            fileWritten = true;
        }else{
            fileWritten = false;
        }
        //构建新的配置文件
        if (fileWritten){
            String vpnOriginConfigurationPath = "" ;
            String vpnUsesConfigurationPath = "";
            String vpnTargetConfigurationPath = "";
            // The merge runs only after a successful write, using the three paths of the current
            // mode.
            if (App.isDomesticMode()){
                vpnOriginConfigurationPath = StaticStateUtils.originalFilePath_d2o;
                vpnUsesConfigurationPath = StaticStateUtils.usesFilePath_d2o;
                vpnTargetConfigurationPath = StaticStateUtils.targetFilePath_d2o;
            }else{
                vpnOriginConfigurationPath = StaticStateUtils.originalFilePath_o2d;
                vpnUsesConfigurationPath = StaticStateUtils.usesFilePath_o2d;
                vpnTargetConfigurationPath = StaticStateUtils.targetFilePath_o2d;
            }

            //合并文件内容
            StaticStateUtils.mergeFiles(vpnOriginConfigurationPath,vpnUsesConfigurationPath,vpnTargetConfigurationPath);
        }

        // Returns only the write result; mergeFiles does not affect it.
        return written;
    }

    /**
     * Wraps content in a ByteArrayInputStream for FileUtils.writeFileFromIS, logs the outcome and
     * returns that call's flag.
     */
    public static boolean writeFileContent(String filePath,String content,boolean append){
        boolean writeFlag = true;
        // getBytes() uses the platform default charset, which is UTF-8 on Android and matches the
        // "utf-8" used when reading. Both callers here pass append as false.
        boolean flag = FileUtils.writeFileFromIS(filePath,new ByteArrayInputStream(content.getBytes()),append);
        if (flag){
            writeFlag = true;
            LogUtils.i("----->文件写入成功！");
        }else{
            writeFlag = false;
            LogUtils.i("----->文件写入失败！");
        }
        return writeFlag;
    }

}
