/*
 * Lists the proxy log records stored in the local database and shows which routing config files
 * are in use and when they were updated. The records can also be exported to an .xls file.
 * refreshViews runs in onCreate and loads the records list. buildExcelRows reads that same list
 * when an export is requested, so an export writes what was loaded at creation. exportTimestamp is
 * fixed when the activity is created, so each export from one instance goes to the same file name
 * under the "record" folder in the app's external files directory.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LogRepository;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.entity.ProxyLogInfo;
import com.weltario.extremspeedup.ui.adapter.ProxyLogAdapter;
import com.weltario.extremspeedup.utils.DateUtil;
import com.weltario.extremspeedup.utils.ExcelUtils;
import com.weltario.extremspeedup.utils.FileUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProxyLogActivity extends BaseActivity {
    /**
     * The column order matches the order in which buildExcelRows adds each row's values.
     */
    private static String[] columnTitles = new String[]{"编号", "域名", "ip", "代理方式", "时间"};
    private Activity activity;
    @BindView(R.id.listview)
    ListView listView;
    @BindView(R.id.ll_empty)
    LinearLayout llEmpty;
    @BindView(R.id.ll_domain_prompt)
    LinearLayout ll_domain_prompt;
    @BindView(R.id.ll_ip_prompt)
    LinearLayout ll_ip_prompt;
    private List<ProxyLogInfo> records;
    private File exportDir;
    private String excelFilePath;
    /**
     * Computed once during field setup, so it names every export made by this instance.
     */
    long exportTimestamp = parseTimestamp(DateUtil.getCurrentDateTime());
    private String recordDir = App.getContext().getExternalFilesDir(null) + File.separator + "record";
    private ArrayList<ArrayList<String>> excelRows;
    @BindView(R.id.tv_domain_prompt)
    TextView tv_domain_prompt;
    @BindView(R.id.tv_domain_time_prompt)
    TextView tv_domain_time_prompt;
    @BindView(R.id.tv_ip_prompt)
    TextView tv_ip_prompt;
    @BindView(R.id.tv_ip_time_prompt)
    TextView tv_ip_time_prompt;

    private void refreshViews() {
        this.activity = this;
        // A null argument to queryLogs is passed as the query filter.
        this.records = new LogRepository(new DatabaseHelper(this)).queryLogs(null);
        if (this.records.isEmpty()) {
            this.llEmpty.setVisibility(View.VISIBLE);
        } else {
            this.llEmpty.setVisibility(View.INVISIBLE);
            this.listView.setAdapter(new ProxyLogAdapter(this, new LogRepository(new DatabaseHelper(this)).queryLogs(null)));
        }
        SPUtils config = new SPUtils("config");
        // The update times are stored in seconds, and 0 is used when a key is missing.
        int routesUpdatedAt = config.getInt("routes_updated_at", 0);
        int chinaIpUpdatedAt = config.getInt("routes_china_ip_updated_at", 0);
        String dateToString;
        // When no config name is set, the domain row is hidden and its texts are cleared.
        if (StringUtils.isBlank(StaticStateUtils.configName)) {
            this.ll_domain_prompt.setVisibility(View.GONE);
            this.tv_domain_prompt.setText("");
            this.tv_domain_time_prompt.setText("");
        } else {
            this.ll_domain_prompt.setVisibility(View.VISIBLE);
            if (StaticStateUtils.usesFilePath_d2o.equals(StaticStateUtils.configName)) {
                this.tv_domain_prompt.setText("【国内】域名的配置文件");
            } else if (StaticStateUtils.usesFilePath_o2d.equals(StaticStateUtils.configName)) {
                this.tv_domain_prompt.setText("【国外】域名的配置文件");
            } else {
                this.tv_domain_prompt.setText("正在使用：【XXX】的配置文件");
            }
            // The 1000L makes this long arithmetic; a seconds value such as 1,700,000,000 times an
            // int 1000 would overflow int.
            dateToString = DateUtil.getDateToString(routesUpdatedAt * 1000L, 0);
            this.tv_domain_time_prompt.setText(dateToString);
        }
        // The IP row depends only on china_ip_list.txt existing in the external files directory.
        // The return skips the code below that hides the row.
        if (new File(getExternalFilesDir(null) + File.separator + "china_ip_list.txt").exists()) {
            this.ll_ip_prompt.setVisibility(View.VISIBLE);
            this.tv_ip_prompt.setText("【国内】ip的配置文件");
            dateToString = DateUtil.getDateToString(chinaIpUpdatedAt * 1000L, 0);
            this.tv_ip_time_prompt.setText(dateToString);
            return;
        }
        this.ll_ip_prompt.setVisibility(View.GONE);
        this.tv_ip_prompt.setText("");
        this.tv_ip_time_prompt.setText("");
    }

    /**
     * Rebuilds excelRows from records on every call, one row per record in columnTitles order. For
     * example, a record with proxy 0 gives "direct", and any other value gives "proxy".
     */
    private ArrayList<ArrayList<String>> buildExcelRows() {
        this.excelRows = new ArrayList<>();
        for (int i = 0; i < this.records.size(); i++) {
            ProxyLogInfo proxyLogInfo = this.records.get(i);
            ArrayList<String> row = new ArrayList<>();
            row.add("" + proxyLogInfo.rowId);
            row.add(proxyLogInfo.host);
            row.add(proxyLogInfo.ip);
            row.add(proxyLogInfo.proxy == 0 ? "direct" : "proxy");
            row.add(DateUtil.getDateToString(proxyLogInfo.timestamp * 1000L, 3));
            this.excelRows.add(row);
        }
        return this.excelRows;
    }

    // Turns "yyyy-MM-dd HH:mm:ss" into a number such as yyyyMMddHHmmss
    public Long parseTimestamp(String dateTime) {
        // Only '-', ':' and ' ' are stripped, so any other character makes Long.parseLong throw
        // NumberFormatException.
        return Long.parseLong(dateTime.replaceAll("-", "").replaceAll(":", "").replaceAll(" ", ""));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_proxy_log;
    }

    @OnClick({R.id.iv_back})
    void back() {
        finish();
    }

    /**
     * When the folder can't be made or found, nothing is written and the failure is only logged.
     */
    public void exportExcel() {
        this.exportDir = new File(this.recordDir);
        if (FileUtils.createOrExistsDir(this.exportDir)) {
            // initExcel creates the file with the header row at the same path that
            // writeObjListToExcel then fills with the data rows.
            ExcelUtils.initExcel(this.exportDir.toString() + File.separator + this.exportTimestamp + ".xls", columnTitles);
            this.excelFilePath = this.recordDir + File.separator + this.exportTimestamp + ".xls";
            ExcelUtils.writeObjListToExcel(buildExcelRows(), this.excelFilePath, this);
            return;
        }
        LogUtils.i("exportExcel----->文件不存在");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshViews();
    }

    @OnClick({R.id.tv_submit})
    public void submitCommitLog() {
        exportExcel();
    }
}
