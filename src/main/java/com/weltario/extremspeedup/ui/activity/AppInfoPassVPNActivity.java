/*
 * Lets the user manage two things from one screen: which installed user apps are allowed through
 * the connection, and the lines of a per-mode configuration file. onCreate calls initViews, which
 * looks up the views and then runs initData and bindClickListeners in that order. initData shows
 * the tab stored under "vpntogglebutton" and starts LoadAppsTask. That task merges the
 * installed-app list with the rows saved in the database into allList, sorted into an allowed
 * group and a not-allowed group, and then shows it with section headers. The save button replaces
 * the saved rows with allList, and the add button appends a line to the target file and then
 * merges the configuration files. The tabs, the global switch and onDestroy share state through
 * the "config" preferences, mainly the keys "vpntogglebutton" and "vpn_global_button".
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.config.AppInfoManager;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.model.AppInfoPassVPNResponse;
import com.weltario.extremspeedup.http.model.AppInfoPassVPNTitleResponse;
import com.weltario.extremspeedup.ui.adapter.AppInfoPassVPNAdapter;
import com.weltario.extremspeedup.ui.adapter.VPNConfigurationDisplayAdapter;
import com.weltario.extremspeedup.ui.dialog.ConfigEditDialog;
import com.weltario.extremspeedup.ui.dialog.FunctionDescriptDialog;
import com.weltario.extremspeedup.ui.view.SectionCallback;
import com.weltario.extremspeedup.ui.view.SectionDecoration;
import com.weltario.extremspeedup.ui.view.SlipSwitch;
import com.weltario.extremspeedup.ui.view.SpacesItemDecoration3;
import com.weltario.extremspeedup.utils.AppUtils;
import com.weltario.extremspeedup.utils.FileUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.ScreenUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.io.ByteArrayInputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按应用走第三方或VPN及其模式配置界面
 */
public class AppInfoPassVPNActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Offset, in button widths, at which the visible indicator currently sits; both slide methods
     * use it as the start of their animation and then overwrite it.
     */
    private int selectedIndex = 0;
    private RecyclerView appRecyclerView;
    private ImageView returnButton;
    private TextView saveButton;
    private SlipSwitch globalSwitch;
    /**
     * Snapshot of the "vpn_global_button" preference, taken each time refreshModeView draws the
     * app-list tab.
     */
    private boolean globalEnabled;
    private ImageView descriptionButton;
    private Button intelligentAgentButton;
    private Button modeButton;
    private AppInfoPassVPNAdapter appAdapter;
    private TextView connectionPrompt;
    private LinearLayoutManager appLayoutManager;
    /**
     * Holds one entry per allList position, at the same index, with the header text of the group
     * that row belongs to; the section decoration looks titles up by adapter position.
     */
    private List<AppInfoPassVPNTitleResponse> titleList;
    private List<AppInfoPassVPNResponse.FirstBean> allowedList;
    private List<AppInfoPassVPNResponse.SecondBean> notAllowedList;
    /**
     * Allowed entries first, then not-allowed entries; this is what the adapter shows and what the
     * save button writes to the database.
     */
    private List<AppInfoPassVPNResponse.BaseBean> allList;
    private Activity activity;
    private SPUtils spUtils;
    /**
     * Kept so that onDestroy can cancel the load while it is still running.
     */
    private LoadAppsTask loadTask;
    private ImageView navIndicator;
    private ImageView navIndicatorSecond;
    private int previousIndex0 = 0;
    /**
     * Read once in initData and not reassigned by the tab clicks, so selectTab keeps animating
     * whichever indicator was chosen when the screen opened.
     */
    private boolean vpnToggleOn;
    /**
     * Re-read from the first tab button on every slide, because the width is only known after
     * layout; all indicator offsets are multiples of it.
     */
    private int buttonWidth;
    private RelativeLayout globalLayout;
    private View dividingLine;
    private RelativeLayout titleLayout;
    private RecyclerView vpnConfigRecyclerView;
    private LinearLayoutManager vpnConfigLayoutManager;
    private ImageView addButton;

    private int bonusIndex = 0;
    private int bonusCount = 0;
    private VPNConfigurationDisplayAdapter vpnConfigAdapter;
    /**
     * Static, and overwritten by each write helper with the outcome of its last write; it decides
     * whether the configuration files get merged.
     */
    public static boolean writeSucceeded = false;
    /**
     * Stays null until showVpnConfigList loads the target file, and the blank check there keeps
     * that load from happening more than once.
     */
    private List<String> configLines = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appinfopassvpn;
    }

    /**
     * Encodes str with the platform default charset through String.getBytes, then hands it to
     * FileUtils, which either replaces the file or appends to it according to the append flag; the
     * boolean result is only logged and returned.
     */
    public static boolean writeStringToFile(String filePath, String str, boolean append) {
        boolean isSuccess = false;
        if (FileUtils.writeFileFromIS(filePath, new ByteArrayInputStream(str.getBytes()), append)) {
            LogUtils.i("----->文件写入成功！");
            isSuccess = true;
        } else {
            LogUtils.i("----->文件写入失败！");
        }
        return isSuccess;
    }

    /**
     * Writes each line followed by "\r\n", the last one included, so ["a","b"] becomes
     * "a\r\nb\r\n" and replaces the whole file. It writes nothing and returns false if the file
     * does not already exist.
     */
    public static boolean writeLinesToFile(String filePath, List<String> lines) {
        StringBuilder builder = new StringBuilder();
        boolean isSuccess = false;
        if (FileUtils.isFileExists(filePath)) {
            for (int i = 0; i < lines.size(); i++) {
                builder.append(lines.get(i) + "\r\n");
            }
            isSuccess = writeStringToFile(filePath, builder.toString(), false);
        }
        if (isSuccess) {
            writeSucceeded = true;
        } else {
            writeSucceeded = false;
        }
        // Merging only happens after a successful write, so a failed write never triggers a merge.
        if (writeSucceeded) {
            String originalFilePath;
            String usesFilePath;
            String targetFilePath;
            // Domestic mode merges the d2o set of paths and any other mode merges the o2d set;
            // each set names an original, a uses and a target file.
            if (App.isDomesticMode()) {
                originalFilePath = StaticStateUtils.originalFilePath_d2o;
                usesFilePath = StaticStateUtils.usesFilePath_d2o;
                targetFilePath = StaticStateUtils.targetFilePath_d2o;
            } else {
                originalFilePath = StaticStateUtils.originalFilePath_o2d;
                usesFilePath = StaticStateUtils.usesFilePath_o2d;
                targetFilePath = StaticStateUtils.targetFilePath_o2d;
            }
            StaticStateUtils.mergeFiles(originalFilePath, usesFilePath, targetFilePath);
        }
        return isSuccess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    /**
     * Order matters here: spUtils and appAdapter must exist before refreshModeView(-1), which
     * reads preferences and registers a switch listener that calls the adapter.
     */
    private void initData() {
        allowedList = new ArrayList<AppInfoPassVPNResponse.FirstBean>();
        notAllowedList = new ArrayList<AppInfoPassVPNResponse.SecondBean>();
        allList = new ArrayList<AppInfoPassVPNResponse.BaseBean>();
        // The tabs and the global switch prompt for a reconnection through this adapter until the
        // load replaces it with the one the list shows.
        appAdapter = new AppInfoPassVPNAdapter(activity, allList);
        // All preference reads and writes in this screen go through this "config" store.
        spUtils = new SPUtils("config");
        vpnToggleOn = spUtils.getBoolean("vpntogglebutton", false);
        // Passing -1 marks the first draw, the only case in which refreshModeView also chooses
        // which of the two indicators is visible.
        refreshModeView(-1);
        // Runs on a new cached thread pool rather than AsyncTask's default serial executor; the
        // returned task is kept for cancellation.
        loadTask = (LoadAppsTask) new LoadAppsTask().executeOnExecutor(Executors.newCachedThreadPool());
        // Starts empty; the global switch listener fills in the reconnection prompt text once the
        // user toggles it.
        connectionPrompt.setText("");
    }

    private void bindClickListeners() {
        returnButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        descriptionButton.setOnClickListener(this);
        intelligentAgentButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    /**
     * Rebuilt from allList, with one title per row whose text is the size of that row's group plus
     * a label. With 2 allowed and 3 not-allowed apps, the result is two copies of "2"+allowed
     * followed by three copies of "3"+not-allowed. An empty or null allList leaves titleList
     * empty.
     */
    private void buildTitles() {
        titleList = new ArrayList<AppInfoPassVPNTitleResponse>();
        if (allList != null && allList.size() > 0) {
            for (int index = 0; index < allList.size(); index++) {
                AppInfoPassVPNTitleResponse titleResponse = new AppInfoPassVPNTitleResponse();
                //标记为允许通过
                if (allList.get(index) instanceof AppInfoPassVPNResponse.FirstBean) {
                    titleResponse.setName(allowedList.size() + App.getContext().getString(R.string.prompt_appinfopassvpn_allowed));
                    //标记为不允许通过
                } else if (allList.get(index) instanceof AppInfoPassVPNResponse.SecondBean) {
                    titleResponse.setName(notAllowedList.size() + App.getContext().getString(R.string.prompt_appinfopassvpn_noallowed));
                }
                titleList.add(titleResponse);
            }
        }
    }

    /**
     * Attaches header decoration to the app list; both callbacks read titleList by position when
     * the decoration asks, so titleList must already exist.
     */
    private void addSectionDecoration() {
        SectionDecoration decoration = SectionDecoration.Builder.create(new SectionCallback() {
            @Override
            public String getSectionTitle(int position) {
                // Positions past the end of titleList get a null title.
                return (titleList.size() > position) ? titleList.get(position).getName() : null;
            }

            @Override
            public View getSectionView(int position) {
                View view = null;
                if (titleList.size() > position) {
                    // Inflates a fresh item_group view, with no parent, every time a header view
                    // is requested for a position.
                    view = getLayoutInflater().inflate(R.layout.item_group, null, false);
                    TextView tv = (TextView) view.findViewById(R.id.tv);
                    tv.setText(titleList.get(position).getName());
                }
                return view;
            }
        }).setHeight(getResources().getDimensionPixelSize(R.dimen.deimen_40x)).build();

        // Header height comes from the deimen_40x dimension resource.
        appRecyclerView.addItemDecoration(decoration);
    }

    /**
     * Clears "vpntogglebutton" when the database holds no saved apps and the global switch
     * preference is off, so that the next launch opens on the configuration-file tab. The database
     * helper it opens is closed right after the query.
     */
    private void resetToggleIfNoApps() {
        boolean globalMode = spUtils.getBoolean("vpn_global_button", false);
        AppInfoManager manager = new AppInfoManager(new DatabaseHelper(App.getContext()));
        List<AppInfoPassVPNResponse.BaseBean> list = manager.queryAll();
        manager.close();
        if (list.size() == 0 && (globalMode == false)) {
            spUtils.put("vpntogglebutton", false);
        }
    }

    /**
     * Ids other than 0 and 1 do nothing; the indicator that moves depends on vpnToggleOn, not on
     * the tab being selected.
     */
    public void selectTab(int id) {
        switch (id) {
            case 0:
                if (this.vpnToggleOn) {
                    slideSecondIndicatorTo(0);
                } else {
                    slideIndicatorTo(0);
                }
                break;

            case 1:
                if (this.vpnToggleOn) {
                    slideSecondIndicatorTo(1);
                } else {
                    slideIndicatorTo(1);
                }
                break;
        }
    }

    /**
     * Sorts the list in place by splitting it on containsChinese. Non-Chinese names are ordered by
     * String.compareTo, which compares UTF-16 code units, so "Zoom" sorts before "apple". Chinese
     * names are ordered by a Collator for Locale.CHINA. The list is then refilled with the
     * non-Chinese group first, and every name must be non-null.
     */
    public void sortAllowedList(List<AppInfoPassVPNResponse.FirstBean> unsortedList) {
        List<AppInfoPassVPNResponse.FirstBean> charset = new ArrayList<AppInfoPassVPNResponse.FirstBean>();//汉字
        List<AppInfoPassVPNResponse.FirstBean> noCharset = new ArrayList<AppInfoPassVPNResponse.FirstBean>();//非汉字
        Comparator<AppInfoPassVPNResponse.FirstBean> comparator = new Comparator<AppInfoPassVPNResponse.FirstBean>() {
            @Override
            public int compare(AppInfoPassVPNResponse.FirstBean firstBean, AppInfoPassVPNResponse.FirstBean t1) {
                //升序
                return firstBean.getName().compareTo(t1.getName());
            }
        };

        Comparator<AppInfoPassVPNResponse.FirstBean> compare = new Comparator<AppInfoPassVPNResponse.FirstBean>() {
            @Override
            public int compare(AppInfoPassVPNResponse.FirstBean firstBean, AppInfoPassVPNResponse.FirstBean t1) {
                Comparator cmp = Collator.getInstance(java.util.Locale.CHINA);
                //根据拼音进行排序
                return cmp.compare(firstBean.getName(), t1.getName());
            }
        };

        // An empty list passes through unchanged, because both groups stay empty.
        if (unsortedList.size() > 0) {
            for (int index = 0; index < unsortedList.size(); index++) {
                if (containsChinese(unsortedList.get(index).getName())) {
                    //存储带汉字的集合
                    charset.add(unsortedList.get(index));
                } else {
                    //存储不带汉字的集合
                    noCharset.add(unsortedList.get(index));
                }
            }
        }
        //对英文集合排序
        Collections.sort(noCharset, comparator);
        //对汉字集合按拼音排序
        Collections.sort(charset, compare);

        //清空要排序的集合
        unsortedList.clear();
        //排序后的集合 添加英文集合+汉字集合，英文字母在前 汉字在后
        unsortedList.addAll(noCharset);
        unsortedList.addAll(charset);
    }

    /**
     * Returns true if at least one character anywhere in str falls in U+4E00..U+9FA5, so a mixed
     * name such as "QQ音乐" counts as Chinese. The pattern is compiled again on every call.
     */
    public boolean containsChinese(String str) {

        Pattern ch = Pattern.compile("[\\u4e00-\\u9fa5]+");
        Matcher m = ch.matcher(str);
        if (m.find()) {//包含汉字
            return true;
        } else {//不含汉字
            return false;
        }
    }

    /**
     * Sorts the not-allowed list the same way as sortAllowedList and also drops entries whose
     * package is this app's own package or the hard-coded package name. Which group is filtered
     * depends on the language: under "en", only non-Chinese names are checked; under any other
     * language, only Chinese names are checked. A name in the other script is kept even if its
     * package matches.
     */
    public void sortNotAllowedList(List<AppInfoPassVPNResponse.SecondBean> unsortedList) {
        List<AppInfoPassVPNResponse.SecondBean> charset = new ArrayList<AppInfoPassVPNResponse.SecondBean>();//汉字
        List<AppInfoPassVPNResponse.SecondBean> noCharset = new ArrayList<AppInfoPassVPNResponse.SecondBean>();//非汉字
        Comparator<AppInfoPassVPNResponse.SecondBean> comparator = new Comparator<AppInfoPassVPNResponse.SecondBean>() {
            @Override
            public int compare(AppInfoPassVPNResponse.SecondBean secondBean, AppInfoPassVPNResponse.SecondBean t1) {
                //升序
                return secondBean.getName().compareTo(t1.getName());
            }
        };

        Comparator<AppInfoPassVPNResponse.SecondBean> compare = new Comparator<AppInfoPassVPNResponse.SecondBean>() {
            @Override
            public int compare(AppInfoPassVPNResponse.SecondBean firstBean, AppInfoPassVPNResponse.SecondBean t1) {
                Comparator cmp = Collator.getInstance(java.util.Locale.CHINA);
                //根据拼音进行排序
                return cmp.compare(firstBean.getName(), t1.getName());
            }
        };

        if (unsortedList.size() > 0) {
            for (int index = 0; index < unsortedList.size(); index++) {
                // The language is queried again for every element.
                if ("en".equals(StaticStateUtils.judgmentLanguage())) {
                    if (containsChinese(unsortedList.get(index).getName())) {
                        //存储带汉字的集合
                        charset.add(unsortedList.get(index));
                    } else if (!(AppUtils.getAppPackageName(App.getContext()).equals(unsortedList.get(index).getPackageName()))) {
                        if (!("com.example.english.accelerator".equals(unsortedList.get(index).getPackageName()))) {
                            //存储不带汉字的集合(过滤自身应用)
                            noCharset.add(unsortedList.get(index));
                        }
                    }
                } else {
                    if (containsChinese(unsortedList.get(index).getName())) {
                        //存储带汉字的集合(过滤自身应用)
                        if (AppUtils.getAppPackageName(App.getContext()).equals(unsortedList.get(index).getPackageName())) {
                            continue;
                        }
                        if ("com.example.english.accelerator".equals(unsortedList.get(index).getPackageName())) {
                            continue;
                        }
                        charset.add(unsortedList.get(index));
                    } else {
                        //存储不带汉字的集合
                        noCharset.add(unsortedList.get(index));
                    }
                }
            }
        }
        //对英文集合排序
        Collections.sort(noCharset, comparator);
        //对汉字集合按拼音排序
        Collections.sort(charset, compare);
        //清空要排序的集合
        unsortedList.clear();
        //排序后的集合 添加英文集合+汉字集合，英文字母在前 汉字在后
        unsortedList.addAll(noCharset);
        unsortedList.addAll(charset);
    }

    /**
     * Moves navIndicator from selectedIndex*width to selectedMenuIndex*width over 200 ms. With a
     * 180 px button, going from tab 0 to tab 1 animates from 0 to 180. setFillAfter keeps the
     * image at the end position, since a TranslateAnimation does not move the view's layout.
     */
    public void slideIndicatorTo(int selectedMenuIndex) {
        buttonWidth = intelligentAgentButton.getWidth();

        float currentMenuX = buttonWidth * (float) selectedIndex;
        float selectedMenuX = buttonWidth * (float) selectedMenuIndex;

        Animation transAnimation = new TranslateAnimation(
                currentMenuX, selectedMenuX, 0f, 0f);
        transAnimation.setFillAfter(true);
        transAnimation.setDuration(200);
        navIndicator.startAnimation(transAnimation);

        selectedIndex = selectedMenuIndex;
    }

    /**
     * 追加一行内容至文件(先将原内容读入内存，拼接后整体写回)，写入成功后合并配置文件
     */
    public boolean appendLineToFile(String filePath, String str) {
        boolean isSuccess = false;
        if (FileUtils.isFileExists(filePath)) {
            // Rebuilds the file as existing lines joined by "\r\n" with str placed after the last
            // line and no trailing newline. ["a","b"] plus "c" gives "a\r\nb\r\nc", and the result
            // replaces the whole file.
            List<String> list = FileUtils.readFile2List(filePath, "utf-8");
            StringBuilder builder = new StringBuilder();
            if (!StringUtils.isBlank(list) && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.size() - 1) {
                        builder.append(list.get(i) + "\r\n" + str);
                    } else {
                        builder.append(list.get(i) + "\r\n");
                    }
                }
            } else {
                builder.append(str);
            }
            str = builder.toString();
            isSuccess = writeStringToFile(filePath, str, false);
        } else {
            // A missing file is created first; if creation fails, isSuccess stays false and no
            // merge runs.
            if (!FileUtils.createOrExistsFile(filePath)) {
                LogUtils.i("----->创建文件失败！");
            } else {
                isSuccess = writeStringToFile(filePath, str, false);
            }
        }
        if (isSuccess) {
            writeSucceeded = true;
        } else {
            writeSucceeded = false;
        }
        // Same merge step as writeLinesToFile, using the path set chosen by App.isDomesticMode at
        // the moment of the call.
        if (writeSucceeded) {
            String originalFilePath;
            String usesFilePath;
            String targetFilePath;
            if (App.isDomesticMode()) {
                originalFilePath = StaticStateUtils.originalFilePath_d2o;
                usesFilePath = StaticStateUtils.usesFilePath_d2o;
                targetFilePath = StaticStateUtils.targetFilePath_d2o;
            } else {
                originalFilePath = StaticStateUtils.originalFilePath_o2d;
                usesFilePath = StaticStateUtils.usesFilePath_o2d;
                targetFilePath = StaticStateUtils.targetFilePath_o2d;
            }
            StaticStateUtils.mergeFiles(originalFilePath, usesFilePath, targetFilePath);
        }
        return isSuccess;
    }

    /**
     * When "vpntogglebutton" is true, shows the app list with the global switch and bolds the mode
     * button; otherwise shows the configuration-file list and bolds the first button. The id only
     * matters when it is -1, which also swaps indicator visibility; for 0 and 1, the visibility
     * set at startup is left alone.
     */
    public void refreshModeView(int id) {
        if (spUtils.getBoolean("vpntogglebutton", false)) {
            if (-1 == id) {
                navIndicator.setVisibility(View.GONE);
                navIndicatorSecond.setVisibility(View.VISIBLE);
            }
            modeButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            intelligentAgentButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            globalLayout.setVisibility(View.VISIBLE);
            appRecyclerView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            vpnConfigRecyclerView.setVisibility(View.GONE);
            dividingLine.setVisibility(View.GONE);
            globalEnabled = spUtils.getBoolean("vpn_global_button", false);
            // Scales the switch against a 360 dp design width; on a 411 dp screen, scale is
            // 411/360, about 1.14.
            float designWidthDp = 360f;
            float screenWidthDp = ScreenUtils.getScreenWidthDP(activity);
            float scale = screenWidthDp / designWidthDp;
            globalSwitch.setImageResource(R.mipmap.slipswitch_on_bg, R.mipmap.slipswitch_off_bg, R.mipmap.slipswitch_round, R.mipmap.slipswitch_round_off, scale);
            globalSwitch.setSwitchState(globalEnabled);
            // With the global switch on, the per-app list is hidden.
            if (globalEnabled) {
                appRecyclerView.setVisibility(View.GONE);
            } else {
                appRecyclerView.setVisibility(View.VISIBLE);
            }

            // Replaces the listener on every call. Its appAdapter field is read only when the
            // switch changes, so it reaches whichever adapter is current at that time, which after
            // loading is the one LoadAppsTask created.
            globalSwitch.setOnSwitchListener(new SlipSwitch.OnSwitchListener() {
                @Override
                public void onSwitchChanged(boolean switchOn) {
                    connectionPrompt.setText(App.getContext().getString(R.string.tv_appinfopassvpn_connectionprompt));
                    if (switchOn) {
                        appRecyclerView.setVisibility(View.GONE);
                    } else {
                        appRecyclerView.setVisibility(View.VISIBLE);
                        resetToggleIfNoApps();
                    }
                    // Stored after resetToggleIfNoApps has run, so that check still sees the
                    // previous global value.
                    spUtils.put("vpn_global_button", switchOn);
                    appAdapter.promptReconnection();
                }
            });
        } else {
            if (-1 == id) {
                navIndicator.setVisibility(View.VISIBLE);
                navIndicatorSecond.setVisibility(View.GONE);
            }
            intelligentAgentButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            modeButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            globalLayout.setVisibility(View.GONE);
            appRecyclerView.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
            vpnConfigRecyclerView.setVisibility(View.VISIBLE);
            dividingLine.setVisibility(View.VISIBLE);
            // Loads the file lines lazily, the first time this tab is shown.
            showVpnConfigList();
        }
    }

    /**
     * Looks up every view before initData runs, because initData goes through refreshModeView,
     * which touches most of them; bindClickListeners comes last.
     */
    public void initViews() {
        activity = this;
        appLayoutManager = new LinearLayoutManager(activity);
        appRecyclerView = (RecyclerView) findViewById(R.id.rv_appinfopassvpn);
        returnButton = (ImageView) findViewById(R.id.iv_appinfopassvpn_return);
        saveButton = (TextView) findViewById(R.id.tv_appinfopassvpn_save);
        globalSwitch = (SlipSwitch) findViewById(R.id.slipswitch_appinfopassvpn_global);
        descriptionButton = (ImageView) findViewById(R.id.iv_appinfopassvpn_function_description);
        connectionPrompt = (TextView) findViewById(R.id.tv_appinfopassvpn_connectionprompt);
        intelligentAgentButton = (Button) findViewById(R.id.btn_appinfopassvpn_intelligentagent);
        modeButton = (Button) findViewById(R.id.btn_appinfopassvpn_modeconfiguration);
        navIndicator = (ImageView) findViewById(R.id.iv_appinfopassvpn_navigationselected);
        navIndicatorSecond = (ImageView) findViewById(R.id.iv_appinfopassvpn_navigationselected1);
        globalLayout = (RelativeLayout) findViewById(R.id.rl_appinfopassvpn_global);
        dividingLine = findViewById(R.id.v_vpnconfiguration_dividingline);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_vpnconfiguration_title);
        vpnConfigRecyclerView = (RecyclerView) findViewById(R.id.rv_vpnconfiguration);
        addButton = (ImageView) findViewById(R.id.iv_vpnconfiguration_add);
        vpnConfigLayoutManager = new LinearLayoutManager(activity);
        // Under English, the prompt text uses the smaller deimen_11x size, set in pixels.
        if ("en".equals(StaticStateUtils.judgmentLanguage())) {
            connectionPrompt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.deimen_11x));
        }
        initData();
        bindClickListeners();
    }

    /**
     * The second indicator's positions are shifted by one button: tab 1 maps to offset 0 and tab 0
     * to -width. With a 180 px width, moving from offset 0 to tab 0 animates from 0 to -180 and
     * stores -1 in selectedIndex.
     */
    public void slideSecondIndicatorTo(int selectedMenuIndex) {
        buttonWidth = intelligentAgentButton.getWidth();
        float currentMenuX = buttonWidth * (float) selectedIndex;
        float selectedMenuX = buttonWidth * (float) (selectedMenuIndex - 1);

        Animation transAnimation = new TranslateAnimation(
                currentMenuX, selectedMenuX, 0f, 0f);
        transAnimation.setFillAfter(true);
        transAnimation.setDuration(200);
        navIndicatorSecond.startAnimation(transAnimation);

        selectedIndex = selectedMenuIndex - 1;
    }

    /**
     * Does nothing once configLines holds data. If readTargetFile returns null because the file is
     * missing, configLines stays blank, no adapter is set, and the next call tries again.
     */
    public void showVpnConfigList() {
        if (StringUtils.isBlank(configLines)) {
            configLines = new ArrayList<String>();
            configLines = readTargetFile();
            if (!StringUtils.isBlank(configLines) && (configLines.size() > 0)) {
                vpnConfigAdapter = new VPNConfigurationDisplayAdapter(activity, configLines);
                vpnConfigRecyclerView.setLayoutManager(vpnConfigLayoutManager);
                vpnConfigLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                // The spacing decoration is added together with the adapter, once per successful
                // load.
                SpacesItemDecoration3 itemDecoration = new SpacesItemDecoration3(0, getResources().getDimensionPixelSize(R.dimen.deimen_1x));
                vpnConfigRecyclerView.addItemDecoration(itemDecoration);
                vpnConfigRecyclerView.setAdapter(vpnConfigAdapter);
            }
        }
    }

    /**
     * Returns null when the current mode's target file does not exist; otherwise returns its lines
     * read as UTF-8.
     */
    public List<String> readTargetFile() {
        String filePath;
        if (App.isDomesticMode()) {
            if (!FileUtils.isFileExists(StaticStateUtils.targetFilePath_d2o)) {
                return null;
            }
            filePath = StaticStateUtils.targetFilePath_d2o;
        } else {
            if (!FileUtils.isFileExists(StaticStateUtils.targetFilePath_o2d)) {
                return null;
            }
            filePath = StaticStateUtils.targetFilePath_o2d;
        }
        List<String> list = FileUtils.readFile2List(filePath, "utf-8");
        return list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_appinfopassvpn_return:
                //返回
                finish();
                overridePendingTransition(0, R.anim.activity_top_out);
                break;
            // deleteAll runs before any check, so the table is already empty when allList is blank
            // or saveAll fails.
            case R.id.tv_appinfopassvpn_save:
                AppInfoManager manager = new AppInfoManager(new DatabaseHelper(App.getContext()));
                manager.deleteAll();
                if (!StringUtils.isBlank(allList)) {
                    if (manager.saveAll(allList)) {
                        ToastUtils.showLongToast("保存成功");
                        finish();
                        overridePendingTransition(0, R.anim.activity_right_out);
                    } else {
                        ToastUtils.showLongToast("保存失败");
                    }
                } else {
                    // Shown when allList is blank, for example when saving before anything has
                    // been loaded.
                    ToastUtils.showLongToast("内部错误：00001");
                }
                manager.close();
                break;
            case R.id.iv_appinfopassvpn_function_description:
                //功能描述
                new FunctionDescriptDialog(activity);
                break;
            // Switches to the configuration-file tab and clears both the toggle and the global
            // preferences before redrawing. The reconnection prompt is only shown when
            // "vpn_button_stauts" is not 1; 1 is also the default when the key is unset.
            case R.id.btn_appinfopassvpn_intelligentagent:
                selectTab(0);
                spUtils.put("vpntogglebutton", false);
                spUtils.put("vpn_global_button", false);
                refreshModeView(0);
                if (spUtils.getInt("vpn_button_stauts", 1) != 1) {
                    appAdapter.promptReconnection();
                }
                break;
            case R.id.btn_appinfopassvpn_modeconfiguration:
                // The preference is set first so that refreshModeView(1) takes the app-list
                // branch.
                spUtils.put("vpntogglebutton", true);
                selectTab(1);
                refreshModeView(1);
                AppInfoManager appInfoManager = new AppInfoManager(new DatabaseHelper(App.getContext()));
                List<AppInfoPassVPNResponse.BaseBean> list = appInfoManager.queryAll();
                // Prompts only when at least one app is saved and "vpn_button_stauts" equals 1.
                if (list.size() > 0 && spUtils.getInt("vpn_button_stauts", 1) == 1) {
                    appAdapter.promptReconnection();
                }
                appInfoManager.close();
                break;
            case R.id.iv_vpnconfiguration_add:
                // Any toast still on screen is cancelled before the dialog opens.
                ToastUtils.cancelToast();
                final ConfigEditDialog configDialog = new ConfigEditDialog(activity);
                configDialog.closeDialog(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        configDialog.dismiss();
                    }
                });
                configDialog.save(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Blank content only shows a hint toast and leaves the dialog open.
                        if (!StringUtils.isBlank(configDialog.getContent())) {
                            String file;
                            if (App.isDomesticMode()) {
                                file = StaticStateUtils.targetFilePath_d2o;
                            } else {
                                file = StaticStateUtils.targetFilePath_o2d;
                            }
                            // A successful append adds the line to the existing list. If no
                            // adapter was ever built, for example because the file was missing
                            // before the append created it, the adapter is built from a fresh read
                            // of the file.
                            if (appendLineToFile(file, configDialog.getContent())) {
                                if (!StringUtils.isBlank(vpnConfigAdapter)) {
                                    vpnConfigAdapter.addItem(configDialog.getContent());
                                } else {
                                    configLines = readTargetFile();
                                    vpnConfigAdapter = new VPNConfigurationDisplayAdapter(activity, configLines);
                                    vpnConfigRecyclerView.setLayoutManager(vpnConfigLayoutManager);
                                    vpnConfigLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                                    SpacesItemDecoration3 itemDecoration = new SpacesItemDecoration3(0, getResources().getDimensionPixelSize(R.dimen.deimen_1x));
                                    vpnConfigRecyclerView.addItemDecoration(itemDecoration);
                                    vpnConfigRecyclerView.setAdapter(vpnConfigAdapter);
                                }
                                configDialog.dismiss();
                                ToastUtils.showLongToast(App.getContext().getString(R.string.error_vpneditconfiguration_success));
                            } else {
                                // A failed append keeps the dialog open and shows an error toast.
                                ToastUtils.showLongToast(App.getContext().getString(R.string.error_vpneditconfiguration_content));
                            }
                        } else {
                            ToastUtils.showLongToast(App.getContext().getString(R.string.et_vpneditconfiguration_content));
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a RUNNING task is cancelled, with interruption allowed; a task that has already
        // finished is left alone.
        if (!StringUtils.isBlank(loadTask)) {
            if (loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
            }
        }
        // Runs on every destroy, so leaving the app tab with no saved apps and the global switch
        // off turns the toggle back off.
        resetToggleIfNoApps();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the top-out transition and still passes the event on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.activity_top_out);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the grouped app list off the main thread and then installs it on the main thread.
     * Results go into the activity's shared list fields rather than through the return value.
     */
    public class LoadAppsTask extends AsyncTask<Void, Void, List<AppInfoPassVPNResponse.BaseBean>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<AppInfoPassVPNResponse.BaseBean> doInBackground(Void... voids) {
            //查询数据库中已保存的应用
            AppInfoManager manager = new AppInfoManager(new DatabaseHelper(App.getContext()));
            // Saved rows are read once and then matched to the installed apps by package name.
            List<AppInfoPassVPNResponse.BaseBean> list = manager.queryAll();
            manager.close();

            // Walks the installed-app list held in StaticStateUtils, so saved apps that are no
            // longer in that list never show up.
            for (int index = 0; index < StaticStateUtils.appinfolist.size(); index++) {
                //过滤系统应用
                if (!StaticStateUtils.appinfolist.get(index).isSystem()) {
                    AppInfoPassVPNResponse.SecondBean secondBean = new AppInfoPassVPNResponse.SecondBean();
                    secondBean.setName(StaticStateUtils.appinfolist.get(index).getName());
                    secondBean.setPackageName(StaticStateUtils.appinfolist.get(index).getPackageName());
                    secondBean.setPackagePath(StaticStateUtils.appinfolist.get(index).getPackagePath());
                    secondBean.setVersionName(StaticStateUtils.appinfolist.get(index).getVersionName());
                    secondBean.setVersionCode(StaticStateUtils.appinfolist.get(index).getVersionCode() + "");
                    secondBean.setIcon(StaticStateUtils.appinfolist.get(index).getIcon());
                    secondBean.setIsSystem(StaticStateUtils.appinfolist.get(index).isSystem() ? 1 : 0);
                    //默认标记为0（不允许通过）
                    secondBean.setIsAllowed(0);

                    // Every saved row with a matching package adds its own FirstBean, so two rows
                    // with the same package add two allowed entries.
                    if (list.size() > 0) {
                        for (int j = 0; j < list.size(); j++) {
                            if (!StaticStateUtils.appinfolist.get(index).isSystem() && StaticStateUtils.appinfolist.get(index).getPackageName().equals(list.get(j).getPackageName())) {
                                AppInfoPassVPNResponse.FirstBean firstBean = new AppInfoPassVPNResponse.FirstBean();
                                firstBean.setName(StaticStateUtils.appinfolist.get(index).getName());
                                firstBean.setPackageName(StaticStateUtils.appinfolist.get(index).getPackageName());
                                firstBean.setPackagePath(StaticStateUtils.appinfolist.get(index).getPackagePath());
                                firstBean.setVersionName(StaticStateUtils.appinfolist.get(index).getVersionName());
                                firstBean.setVersionCode(StaticStateUtils.appinfolist.get(index).getVersionCode() + "");
                                //非系统应用
                                firstBean.setIsSystem(StaticStateUtils.appinfolist.get(index).isSystem() ? 1 : 0);
                                //标记为1（允许通过）
                                firstBean.setIsAllowed(1);
                                //更改（标记为1允许通过）
                                secondBean.setIsAllowed(1);
                                firstBean.setIcon(StaticStateUtils.appinfolist.get(index).getIcon());
                                allowedList.add(firstBean);
                            }
                        }
                    }
                    // Only installed apps that matched no saved row go to the not-allowed group.
                    if (secondBean.getIsAllowed() == 0) {
                        notAllowedList.add(secondBean);
                    }
                }
            }
            // Both groups are sorted before being concatenated, which keeps allowed entries ahead
            // of not-allowed ones in allList.
            sortAllowedList(allowedList);
            sortNotAllowedList(notAllowedList);
            allList.addAll(allowedList);
            allList.addAll(notAllowedList);
            // Returns the allList field itself; onPostExecute reads the fields rather than this
            // value.
            return allList;
        }

        @Override
        protected void onPostExecute(List<AppInfoPassVPNResponse.BaseBean> list) {
            super.onPostExecute(list);
            // titleList has to be built before the decoration is added, because the decoration's
            // callbacks read it by position.
            buildTitles();
            // Replaces the placeholder adapter from initData, so the global switch listener, which
            // reads the field when the switch changes, now reaches this adapter.
            appAdapter = new AppInfoPassVPNAdapter(activity, allList);
            appRecyclerView.setLayoutManager(appLayoutManager);
            appRecyclerView.setAdapter(appAdapter);
            addSectionDecoration();
        }
    }
}
