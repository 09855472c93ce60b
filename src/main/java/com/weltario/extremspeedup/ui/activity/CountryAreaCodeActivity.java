/*
 * Shows a searchable list of country area codes read from the bundled country.json asset, with
 * sticky section headers and a side index bar. onCreate runs initViews, which binds the views and
 * sets the layout manager; setupList then builds the adapter and decoration before loadCountryData
 * fills them, and bindListeners attaches the search box and index bar handlers. After
 * loadCountryData hands the parsed list to the adapter, decoration and index bar, each search
 * empties and refills that same list object in place, then redraws the index bar and refreshes the
 * adapter.
 */
package com.weltario.extremspeedup.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mcxtzhang.indexlib.IndexBar.widget.IndexBar;
import com.mcxtzhang.indexlib.suspension.SuspensionDecoration;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.base.BaseActivity;
import com.weltario.extremspeedup.http.model.CountryCode;
import com.weltario.extremspeedup.ui.adapter.CityAdapter;
import com.weltario.extremspeedup.utils.KeyboardUtils;
import com.weltario.extremspeedup.utils.LocalJsonResolutionUtils;
import com.weltario.extremspeedup.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * =============================================
 *
 * 区号选择界面
 *
 * =============================================
 */
public class CountryAreaCodeActivity extends BaseActivity implements View.OnClickListener {
    private Activity activity;
    private TextView backButton;
    private TextView titleView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CityAdapter cityAdapter;
    /**
     * 悬停背景
     */
    private SuspensionDecoration suspensionDecoration;
    private IndexBar indexBar;
    private TextView sideBarHint;
    private EditText searchEditText;
    private LinearLayout searchIconLayout;
    private ImageView clearButton;
    /**
     * Starts empty so the adapter and decoration built in setupList have a list to hold;
     * loadCountryData replaces it with the parsed data, and onDestroy clears and nulls it.
     */
    private List<CountryCode.DataBean> countryList = new ArrayList<>();

    /**
     * ==========================
     * EditText禁止输入空格
     * ==========================
     */
    public static void blockSpaces(EditText editText) {
        // Drops an input chunk only when it is exactly one space, and returning null keeps any
        // other chunk unchanged; a typed space is removed, while a pasted chunk such as "a b" is
        // not exactly one space and is kept whole.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source.equals(" ")) {
                    return "";
                }
                return null;
            }
        };

        // setFilters replaces the whole filter array, so any filters set on this EditText earlier,
        // including ones from the layout, stop applying.
        editText.setFilters(new InputFilter[]{filter});
    }

    /**
     * ==========================
     * 初始化RecyleView
     * ==========================
     */
    private void setupList() {
        // The adapter is built over the initial empty list; loadCountryData fills it two steps
        // later.
        cityAdapter = new CityAdapter(activity, countryList);
        recyclerView.setAdapter(cityAdapter);
        // The decoration is added once here and pointed at the parsed list later through
        // setmDatas.
        recyclerView.addItemDecoration(suspensionDecoration = new SuspensionDecoration(this, countryList));
        // sideBarHint is given to the index bar as the view for the pressed letter, along with
        // layoutManager, so initViews must create and set that manager before this runs.
        indexBar.setmPressedShowTextView(sideBarHint)
                .setNeedRealIndex(true)
                .setmLayoutManager(layoutManager);

        // Must come after the adapter and decoration exist, because it calls into both.
        loadCountryData();
    }

    /**
     * ==========================
     * view的点击监听
     * ==========================
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // The space filter is installed before the watcher, so typed spaces never reach
        // filterCountries.
        blockSpaces(searchEditText);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The search icon and the clear button swap places: any text shows the clear
                // button, an empty box shows the icon.
                if (s.length() > 0) {
                    searchIconLayout.setVisibility(View.GONE);
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    searchIconLayout.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.GONE);
                }
                // Every change re-filters; the text is trimmed, so input made only of whitespace
                // lists every entry.
                filterCountries(s.toString().trim());
            }
        });

        indexBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moving focus onto the index bar takes it away from the search box, and the
                // keyboard is hidden so it does not cover the list while picking a letter.
                indexBar.setFocusable(true);
                indexBar.setFocusableInTouchMode(true);
                indexBar.requestFocus();
                KeyboardUtils.hideSoftInput(activity);
                // Returning false leaves the event to the index bar's own touch handling, so
                // letter selection still happens.
                return false;
            }
        });

    }

    /**
     * ==========================
     * 过滤搜索结果
     * ==========================
     */
    public void filterCountries(String filterText) {
        // Empties the shared list in place rather than assigning a new one, so the adapter,
        // decoration and index bar that were given this list object see the new contents.
        countryList.clear();
        // The asset is read and parsed again on every call, so each search starts from the full
        // set and an earlier filter never narrows a later one.
        CountryCode countryCode = LocalJsonResolutionUtils.JsonToObject(LocalJsonResolutionUtils.getJson(activity, "country.json"), CountryCode.class);
        if (filterText.length() > 0) {
            for (CountryCode.DataBean dataBean : countryCode.getData()) {
                // An entry matches when its zh text followed by its code contains the filter text;
                // a filter of "86" matches an entry whose code is 86 and any other whose combined
                // text contains those two digits.
                if ((dataBean.getZh() + dataBean.getCode()).contains(filterText)) {
                    countryList.add(dataBean);
                }
            }
        } else {
            // An empty filter copies every parsed entry back into the list.
            for (CountryCode.DataBean dataBean : countryCode.getData()) {
                countryList.add(dataBean);
            }
        }
        // The index bar is given the filtered list and redrawn before the adapter refreshes the
        // rows.
        indexBar.setmSourceDatas(countryList).invalidate();
        cityAdapter.notifyDataSetChanged();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_countryareacode;
    }

    /**
     * Order matters: the RecyclerView gets its layout manager before setupList passes that manager
     * to the index bar, and listeners are bound last, once the list is filled.
     */
    public void initViews() {
        activity = this;
        backButton = (TextView) findViewById(R.id.tv_include_return);
        titleView = (TextView) findViewById(R.id.tv_include_title);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        indexBar = (IndexBar) findViewById(R.id.indexBar);
        sideBarHint = (TextView) findViewById(R.id.tvSideBarHint);
        searchEditText = (EditText) findViewById(R.id.et_cac_search);
        searchIconLayout = (LinearLayout) findViewById(R.id.rl_cac_search_icon);
        clearButton = (ImageView) findViewById(R.id.et_cac_clear);

        titleView.setText(R.string.tv_cac_title);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        setupList();
        bindListeners();
    }


    /**
     * ==========================
     * 加载国家地区码数据
     * ==========================
     */
    public void loadCountryData() {
        String result = LocalJsonResolutionUtils.getJson(activity, "country.json");
        // countryList now refers to the parsed list, so the adapter, index bar and decoration,
        // which were created over the earlier empty list, are each handed it below.
        countryList = LocalJsonResolutionUtils.JsonToObject(result, CountryCode.class).getData();
        cityAdapter.setCountries(countryList);
        cityAdapter.notifyDataSetChanged();

        indexBar.setmSourceDatas(countryList).invalidate();
        suspensionDecoration.setmDatas(countryList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_include_return:
                finish();
                break;
            case R.id.et_cac_clear:
                searchEditText.setText("");
                break;
            default:
                // Any other view routed to this listener shows the no-such-click-event prompt.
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
        // onDestroy clears and drops the list only if it still exists.
        if (countryList != null) {
            countryList.clear();
            countryList = null;
        }
    }


}
