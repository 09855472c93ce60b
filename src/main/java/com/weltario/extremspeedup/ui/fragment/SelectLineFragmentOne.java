/*
 * Shows the countries of one continent, each with its regions, as a two-level tree in a
 * RecyclerView, and starts a connection when a node is tapped. The continent arrives through the
 * fragment arguments. Once the view exists and the fragment is visible, loadData has bindContinent
 * turn it into TreeNodes, and initTreeAdapter wraps them in a new TreeViewAdapter kept in the
 * static treeAdapter. Taps read ids from the tapped node or its parent and pass them to
 * SelectLineActivity.connectToNode. Expand and collapse toggles change the nodes' expanded flags
 * and refresh the adapter over the shared nodes list.
 */
package com.weltario.extremspeedup.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.http.model.SpecifiesLineResponse;
import com.weltario.extremspeedup.ui.activity.SelectLineActivity;
import com.weltario.extremspeedup.ui.view.treerecyclerview.TreeViewAdapter;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.ContinentBinder;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.ContinentNode;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.ContinentNodeBinder;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.RegionNode;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.TreeNode;
import com.weltario.extremspeedup.ui.view.treerecyclerview.bean.TreeViewBinder;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;
import com.weltario.extremspeedup.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectLineFragmentOne extends BaseDelayFragment3 implements View.OnClickListener {

    private Activity activity;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SPUtils spUtils;
    private SpecifiesLineResponse.LinesBean.NodeContinentsBean continentBean;
    private List<TreeNode> nodes = new ArrayList<>();
    /**
     * Static, so it holds the adapter built by whichever instance bound its tree last; it is
     * replaced on every successful bind.
     */
    public static TreeViewAdapter treeAdapter;

    /**
     * The continent is stored as a Serializable argument so onCreate can read it back, including
     * after the fragment is recreated.
     */
    public static SelectLineFragmentOne newInstance(SpecifiesLineResponse.LinesBean.NodeContinentsBean continentBean) {
        SelectLineFragmentOne fragment = new SelectLineFragmentOne();
        Bundle args = new Bundle();
        args.putSerializable("NodeContinentsBean", continentBean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, continentBean stays null.
            continentBean = (SpecifiesLineResponse.LinesBean.NodeContinentsBean) args.getSerializable("NodeContinentsBean");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_selectline;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    protected void initViews() {
        recyclerView = (RecyclerView) getView().findViewById(R.id.rylv);
        // The layout manager is made here but attached to the view only when initTreeAdapter runs.
        layoutManager = new LinearLayoutManager(activity);
        spUtils = new SPUtils("config");
    }

    @Override
    public void onClick(View v) {

    }

    private void toggleNode(int level, boolean expandOrRetract, TreeNode rootNode) {
        // Only country nodes (level 0) change flags. Expanding first calls collapseAll on the
        // adapter and then marks this node expanded. Collapsing marks each child and the node
        // itself not expanded. A region toggle only refreshes.
        if (level == 0) {
            if (expandOrRetract) {
                treeAdapter.collapseAll();
            } else {
                if (rootNode.getChildren().size() > 0) {
                    List<TreeNode> children = rootNode.getChildren();
                    for (TreeNode node : children) {
                        node.setExpanded(expandOrRetract);
                    }
                }
            }
            rootNode.setExpanded(expandOrRetract);
        }
        treeAdapter.refresh(nodes);
    }

    private void initTreeAdapter() {
        treeAdapter = new TreeViewAdapter(nodes, Arrays.asList(new TreeViewBinder[]{new ContinentBinder(continentBean),
                new ContinentNodeBinder(continentBean)})) {
            @Override
            public void onNodeClick(TreeViewBinder.ViewHolder viewHolder, View view, final TreeNode rootNode) {
                //节点选中监听事件
                int countriesId = StaticStateUtils.countries_id;
                int regionId = StaticStateUtils.regions_id;
                String countriesName = "";
                String countriesAbbr = "";
                // Example: tapping a country sends that country's id, name and abbr with regionId
                // -1; tapping a region sends its parent country's id and abbr with the region's
                // own name and id.
                if (rootNode.getLevel() == 0) {
                    ContinentNode continentNode = (ContinentNode) rootNode.getContent();
                    countriesId = continentNode.getId();
                    countriesName = continentNode.getName();
                    countriesAbbr = continentNode.getAbbr();
                    regionId = -1;//地区没点击
                } else if (rootNode.getLevel() == 1) {
                    ContinentNode parent = (ContinentNode) rootNode.getParent().getContent();
                    RegionNode regionNode = (RegionNode) rootNode.getContent();
                    countriesId = parent.getId();
                    countriesName = regionNode.getRegionName();
                    countriesAbbr = parent.getAbbr();
                    regionId = regionNode.getRegionId();
                }
                SelectLineActivity.connectToNode(activity, false, countriesId, countriesName, countriesAbbr, regionId);
            }

            @Override
            public void onNodeToggle(TreeViewBinder.ViewHolder viewHolder, View view, boolean toExpand, final TreeNode rootNode) {
                toggleNode(rootNode.getLevel(), toExpand, rootNode);
            }

            @Override
            public void onNodeLongClick(TreeViewBinder.ViewHolder viewHolder, View view, boolean toLongClick, TreeNode rootNode) {

            }

            @Override
            public void onNodeCheck(TreeViewBinder.ViewHolder viewHolder, View view, boolean nowCheck, TreeNode rootNode) {

            }
        };
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(treeAdapter);
    }

    public void bindContinent(SpecifiesLineResponse.LinesBean.NodeContinentsBean continentItem) {
        // Rebuilt from scratch on each call; the same list object is shared with the adapter and
        // with toggleNode's refresh.
        nodes.clear();
        List<SpecifiesLineResponse.LinesBean.NodeContinentsBean.NodeCountriesBean> country = continentItem.getNode_countries();
        if (!StringUtils.isBlank(country) && country.size() > 0) {
            for (int i = 0; i < country.size(); i++) {
                //创建二级目录节点
                ContinentNode continentNode = new ContinentNode(country.get(i).getId(), country.get(i).getName(),
                        country.get(i).getAbbr(), country.get(i).isCountriescollectionflag(), country.get(i).getNode_type_id(), i);
                // The country's index i is also its position in nodes, and its regions keep i as
                // their parent index next to their own index j.
                TreeNode<ContinentNode> countryNode = new TreeNode<ContinentNode>(continentNode);
                List<SpecifiesLineResponse.LinesBean.NodeContinentsBean.NodeCountriesBean.NodeRegionsBean> region = country.get(i).getNode_regions();
                if (!StringUtils.isBlank(region) && region.size() > 0) {
                    for (int j = 0; j < region.size(); j++) {
                        //创建三级目录节点
                        RegionNode regionNode = new RegionNode(region.get(j).getId(), region.get(j).getName(), region.get(j).getAbbr(),
                                region.get(j).isRegionscollectionflag(), i, region.get(j).getNode_type_id(), j);
                        TreeNode regionTreeNode = new TreeNode(regionNode);
                        countryNode.addChild(regionTreeNode);
                    }
                } else {
                    LogUtils.e("没有地区区域信息数据");
                }
                nodes.add(countryNode);
            }
            // A new adapter is built only when there is at least one country; otherwise nodes is
            // left empty and the previous adapter is not refreshed.
            initTreeAdapter();
        } else {
            LogUtils.e("没有国家信息数据");
        }
    }

    @Override
    protected void loadData() {
        // Binds only after the view exists, since bindContinent ends by attaching an adapter to
        // recyclerView.
        if (visibleToUser && viewCreated) {
            bindContinent(continentBean);
        }
    }
}
