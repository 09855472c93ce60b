/*
 * Shows the plans of one purchase tab in a vertical list. newInstance stores the tab bean and user
 * token as arguments, onCreate reads them back, and the base class's onViewCreated then calls
 * initViews, which builds the adapter from the tab's plans and fills the description. A scroll
 * listener hides the down-arrow hint once the list is scrolled far enough or holds more than three
 * plans.
 */
package com.weltario.extremspeedup.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.Plansv2Response;
import com.weltario.extremspeedup.ui.adapter.BuyDiamondRecyclerAdapter;
import com.weltario.extremspeedup.ui.view.SpacesItemDecoration2;
import com.weltario.extremspeedup.utils.StaticStateUtils;

public class BuyDiamondFragmentOne extends BaseDelayFragment3 implements View.OnClickListener {
    private RecyclerView recyclerView;
    private ImageView arrowView;
    private TextView descriptionView;
    private LinearLayoutManager layoutManager;
    private BuyDiamondRecyclerAdapter adapter;
    private Plansv2Response.TabsBean tabsBean;
    private String token;
    private Activity activity;
    boolean loaded = false;

    /**
     * The keys "tabsBean" and "mtoken" must match those read in onCreate; keeping them in
     * arguments lets the framework restore them when it recreates the fragment.
     */
    public static BuyDiamondFragmentOne newInstance(Plansv2Response.TabsBean tabsBean, String token) {
        BuyDiamondFragmentOne fragmentOne = new BuyDiamondFragmentOne();
        Bundle bundle = new Bundle();
        bundle.putSerializable("tabsBean", tabsBean);
        bundle.putString("mtoken", token);
        fragmentOne.setArguments(bundle);
        return fragmentOne;
    }

    @Override
    protected void loadData() {
        if (visibleToUser && !viewCreated) {
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_buydiamondone2;
    }

    @Override
    protected void initViews() {
        // initViews runs from onViewCreated, after onCreate, so the view, activity, tabsBean and
        // token are already in place.
        recyclerView = (RecyclerView) getView().findViewById(R.id.rl_buydiamond_taocanlist);
        arrowView = (ImageView) getView().findViewById(R.id.iv_buydiamond_downarrow);
        descriptionView = (TextView) getView().findViewById(R.id.tv_buydiamond_description);
        layoutManager = new LinearLayoutManager(activity);
        adapter = new BuyDiamondRecyclerAdapter(activity, tabsBean.getPlans(), token);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(new SpacesItemDecoration2(0, 20));
        recyclerView.setAdapter(adapter);
        updateDescription();
        setupScrollListener();
    }

    /**
     * Under an English locale the tab name is mapped through diamondMealtoEnglish and matched
     * against three plan names, each with fixed English text, and any other name gets a generic
     * line; for example, a tab mapping to "King Plan" shows the King text. Other languages show
     * the server's description as is.
     */
    public void updateDescription() {
        //套餐描述
        if("en".equals(StaticStateUtils.judgmentLanguage())) {
            if("Elite Plan".equals(StaticStateUtils.diamondMealtoEnglish(tabsBean.getName()))) {
                descriptionView.setText("Visit websites such as Youku and Bilibili.");
            } else if("King Plan".equals(StaticStateUtils.diamondMealtoEnglish(tabsBean.getName()))) {
                descriptionView.setText("Enjoy all the content of \"Elite Server\"; smoothly watch HD videos of Youku and Bilibili.");
            } else if("Diamond Plan".equals(StaticStateUtils.diamondMealtoEnglish(tabsBean.getName()))) {
                descriptionView.setText("Settle by the day, you can freely use \"Elite\" or \"King\" Server.");
            } else {
                descriptionView.setText("This is a super package.");
            }
        } else {
            descriptionView.setText(tabsBean.getDescription());
        }
    }

    public void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The arrow is hidden on the first scroll event where the last item is fully
                // visible, or on any scroll when there are more than three plans; with five plans,
                // scrolling one pixel hides it. Nothing here shows it again.
                if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1
                        || tabsBean.getPlans().size() > 3) {
                    arrowView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is cached here because initViews needs it for the layout manager and
        // the adapter.
        activity = getActivity();
        Bundle bundle = getArguments();
        if (null != bundle) {
            token = bundle.getString("mtoken");
            tabsBean = (Plansv2Response.TabsBean) bundle.getSerializable("tabsBean");
        }
    }

}
