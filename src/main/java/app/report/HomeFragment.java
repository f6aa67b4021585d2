/*
 * Shows the home screen as a four-column grid of shortcut items in five groups, types 0 to 4, each
 * with a title item and then its entry keys. The key order per group comes from `orderStore` under
 * `prefKey`, or from resource defaults. Mode and branch flags filter the keys in `buildItems`.
 * Users can drag items to reorder them or swipe them away, and `onDestroy` writes the resulting
 * order back. Groups 3 and 4 show counts fetched through `dataCapture`, on first build and on
 * pull-to-refresh. The permission map travels in the "permiss" extra and is handed to each
 * launched item.
 */
package app.report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import adapter.WarningListAdapter;

import data.DataCallback;
import app.network.PriceSourceFactory;
import app.ui.RectItemDecoration;
import app.ui.SwipeDragCallback;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.LoadingDialog;
import app.util.MapParcelable;
import app.util.ModeFlags;
import app.util.PrefsHelper;

import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.ShowItemKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * description:首页
 */
public class HomeFragment extends BaseFragment {
    /**
     * Created in `loadHomeData` and reused by `onDestroy` to save the order, so the view must have
     * been built before the fragment is destroyed.
     */
    protected LoadingDialog orderStore;
    protected String prefKey = "savehome";
    /**
     * Set from saved state in `onCreate`, then overwritten by the arguments in `onViewCreated`
     * when they carry one; passed to every item click.
     */
    protected BillLoader.PermissionMap permissionState;
    /**
     * Flat grid list of group titles and entries, handed to the adapter in `initViews`;
     * `buildItems` clears and refills it.
     */
    protected List items = new ArrayList<ShowItemKeys>();
    protected RecyclerView recyclerView;//recycler view
    protected WarningListAdapter adapter;
    protected GridLayoutManager layoutManager;
    protected SmartRefreshLayout refreshLayout;

    /**
     * Restores the permission map after recreation; arguments read later in `onViewCreated` take
     * priority when present.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            MapParcelable wrapper = savedInstanceState.getParcelable("permiss");
            if (wrapper != null)
                permissionState = new BillLoader.PermissionMap(wrapper.getMap());
        }
    }

    /**
     * Regroups the adapter's current items by type 0 to 4 into lists of model keys, keyed by the
     * type as a string, skipping empty groups. For example, items of types 0, 0 and 3 give
     * {"0":[k1,k2],"3":[k3]}. Items with a type outside 0 to 4 are not saved.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        List items = this.adapter.getItems();
        Map data = new LinkedHashMap();
        for (int h = 0; h < 5; h++) {
            List result = new ArrayList();
            for (Object item1 : items) {
                ShowItemKeys item = (ShowItemKeys) item1;
                if (item.getType() == h) {
                    result.add(item.getModelKey());
                }
            }
            if (!result.isEmpty()) {
                data.put(String.valueOf(h), result);
            }
        }
        this.orderStore.saveOrderMap(this.prefKey, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("permiss", new MapParcelable(permissionState));
    }

    /**
     * The arguments' permission map replaces any restored one. `initViews` must run before
     * `loadHomeData`, because `buildItems` uses the adapter and `refreshLayout` that it creates.
     */
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MapParcelable wrapper = null;
        if (getArguments() != null)
            wrapper = getArguments().getParcelable("permiss");
        if (wrapper != null)
            permissionState = new BillLoader.PermissionMap(wrapper.getMap());

        initViews(view);
        loadHomeData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_frag_home, container, false);
    }

    /**
     * Only request code 1 is handled: a "picked" map in the result rebuilds the whole grid from
     * it, and any other result is ignored.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle result;
        if (data != null && (result = data.getExtras()) != null) {
            switch (requestCode) {
                case 0x1: {
                    MapParcelable wrapper = result.getParcelable("picked");
                    if (wrapper != null) {
                        this.buildItems(wrapper.getMap());
                    }
                }
            }
        }
    }

    /**
     * When nothing usable is saved, only types 0 and 1 get groups, both from the default order
     * array; types 2 to 4 stay absent and show no group.
     */
    protected void loadHomeData() {
        this.orderStore = new LoadingDialog(getActivity());
        Map saved = this.orderStore.loadOrderMap(this.prefKey);
        if (BillUtils.isEmptyValue(saved)) {
            saved = new LinkedHashMap();
            // Both type entries hold this one set instance, and `buildItems` filters collections
            // in place with identical rules for 0 and 1, so both groups show the same keys.
            Set orders = new LinkedHashSet(Arrays.asList(this.getResources().getStringArray(R.array.default_order)));
            saved.put(0, orders);
            saved.put(1, orders);
        }
        this.buildItems((Map) saved);
    }

    /**
     * `position` indexes the adapter's list; the item starts its own screen and receives the
     * permission map.
     */
    private void onItemClick(View view, int position) {
        ShowItemKeys item = (ShowItemKeys) this.adapter.getItems().get(position);
        item.startActivity(this, this.permissionState);
    }

    private void onRefresh(RefreshLayout refreshLayout) {
        this.reloadData();
    }

    /**
     * @param map {type:key}
     */
    private void buildItems(Map map) {
        // Groups are looked up with the boxed int 0 to 4, so the map must be keyed by `Integer`;
        // `CATEGORIES` needs at least five entries for the title items.
        this.items.clear();
        String[] orderIds = ShowItemKeys.CATEGORIES;
        List warns = Arrays.asList(this.getResources().getStringArray(R.array.warn_item));
        // Built as a mutable copy so the branch approval list can be appended; type 4 entries
        // receive this list and type 3 entries receive `warns`.
        List audits = new ArrayList(Arrays.asList(this.getResources().getStringArray(R.array.audit_list)));
        if (BaseApplication.isBranchSupport())
            audits.addAll(Arrays.asList(this.getResources().getStringArray(R.array.jg_audit_list)));
        for (int i = 0; i < 5; ++i) {
            Object data = map.get(i);
            // An empty or missing group adds nothing, not even its title.
            if (BillUtils.isEmptyValue(data)) {
                continue;
            }
            this.items.add(new ShowItemKeys(-1, -1, orderIds[i]));
            // Filtering below removes from the caller's collection itself, so the passed map
            // changes too.
            Collection subKeys = ((Collection) data);
            switch (i) {
                case 2: {//报表
                    if (ModeFlags.isModeOther()) {
                        subKeys.remove("xsdzcx");
                    }
                    if (ModeFlags.isEnabled()) {
                        subKeys.removeAll(Arrays.asList(new String[]{"ddqd", "pzgl"}));
                    }
                    if (!BaseApplication.isBranchSupport())
                        subKeys.removeAll(Arrays.asList(this.getResources().getStringArray(R.array.jg_report_order)));
                    if (!ModeFlags.isModeTwo())
                        subKeys.remove("xlhztb");
                    break;
                }
                case 3://预警
                    if (ModeFlags.isModeOther())
                        subKeys.removeAll(Arrays.asList(new String[]{"超期应收款", "超期应付款", "客户无交易预警", "交货日期报警"}));
                    if (!ModeFlags.isModeTwo())
                        subKeys.remove("保质期报警");
                    // falls through: warnings share the approval filters below
                case 4://审批
                    if (!BaseApplication.isBranchSupport())
                        subKeys.removeAll(Arrays.asList(this.getResources().getStringArray(R.array.jg_audit_list)));
                    if (ModeFlags.isStrictMode())
                        subKeys.removeAll(Arrays.asList(new String[]{"仓库出库单", "仓库入库单"}));
                    break;
                // Types 0 and 1 share one filter. Without mode two, four keys are dropped; with
                // mode two plus strict mode, only the two warehouse keys are dropped.
                case 0:
                case 1://订单
                    if (!BaseApplication.isBranchSupport())
                        subKeys.removeAll(Arrays.asList(this.getResources().getStringArray(R.array.jg_all_orders)));
                    if (ModeFlags.isModeOther()) {
                        subKeys.removeAll(Arrays.asList(new String[]{"ywxshh", "ddjh", "ddxs", "ckyhd", "xsddzxqk", "xsdyh", "flyhd"}));
                    }
                    if (!ModeFlags.isModeTwo()) {
                        subKeys.removeAll(Arrays.asList(new String[]{"ckrkd", "ckckd", "xsddqcgzb", "lx"}));
                    } else if (ModeFlags.isStrictMode()) {
                        subKeys.removeAll(Arrays.asList(new String[]{"ckrkd", "ckckd"}));
                    }
                    break;
            }
            Iterator iterator = subKeys.iterator();
            while (iterator.hasNext()) {
                String key1 = (String) iterator.next();
                // Types 0 to 2 need only the key; type 3 entries also get the warning name list,
                // and type 4 entries get the approval list.
                if (i < 3) {
                    this.items.add(new ShowItemKeys(i, key1));
                } else if (i == 3) {
                    this.items.add(new ShowItemKeys(warns, i, key1));
                } else {
                    this.items.add(new ShowItemKeys(audits, i, key1));
                }
            }
        }
        // `computeAlerted` decides whether any item needs remote counts. Pull-to-refresh is
        // enabled only then, and an immediate fetch runs unless the app is in off mode.
        this.adapter.notifyDataSetChanged();
        this.adapter.computeAlerted();
        this.refreshLayout.setEnabled(this.adapter.getAlerted());
        if (this.adapter.getAlerted() && !BaseApplication.isOffMode()) this.reloadData();
    }

    /**
     * Sends at most one warning request and one approval request, each only when at least one item
     * of that type is present.
     */
    protected void reloadData() {
        for (Object item : this.adapter.getItems()) {
            if (((ShowItemKeys) item).getType() == 0x3) {
                //加载预警数据
                this.loadWarningData();
                break;
            }
        }
        for (Object item : this.adapter.getItems()) {
            if (((ShowItemKeys) item).getType() == 0x4) {
                //加载单据审批
                this.loadOrders();
                break;
            }
        }

    }

    /**
     * Positional query parameters, whose order the query relies on; the last is the "dayOutTime"
     * preference, "5" when unset.
     */
    private void loadWarningData() {
        List p = new ArrayList();
        p.add(0);
        p.add(BaseApplication.getUserID());
        p.add(new Date());
        p.add(PrefsHelper.getPrefs(this.requireContext()).getString("dayOutTime", "5"));
        this.dataCapture.queryWarnings(new DataCallback() {
            @Override
            public void onDataLoaded(List data, String[] fields, boolean isEmpty) {
                String[] warnItems = HomeFragment.this.getResources().getStringArray(R.array.warn_item);
                applyWarnItems(HomeFragment.this, warnItems);
                if (!isEmpty) {
                    HomeFragment.this.adapter.setKeyNames(fields);

                    for (Object showItem : data) {
                        Map item = (Map) showItem;
                        HomeFragment.this.adapter.recordWarning(item);
                    }
                }
                HomeFragment.this.refreshLayout.finishRefresh();
                HomeFragment.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String message, @Nullable Exception e) {
                DialogUtils.showToast(HomeFragment.this.getContext(), message);
                HomeFragment.this.refreshLayout.finishRefresh();
            }
        }, p, false);
    }

    /**
     * Eight positional parameters passed as they are; a different order or count changes the
     * query.
     */
    private void loadOrders() {
        List p = new ArrayList<>();
        p.add(74);
        p.add(-1);
        p.add(4);
        p.add("");
        p.add(BaseApplication.getUserID());
        p.add(1);
        p.add(0);
        p.add(20);
        this.dataCapture.queryOrders(new DataCallback() {
            @Override
            public void onDataLoaded(List data, String[] fields, boolean isEmpty) {
                // Approval counts reset to "0" first; each row then supplies its name from
                // `fields[1]` and its count from `fields[2]`.
                String[] auditItems = HomeFragment.this.getResources().getStringArray(R.array.audit_list);
                HomeFragment.applyWarnItems(HomeFragment.this, auditItems);
                if (!isEmpty) {
                    Iterator iterator = data.iterator();
                    while (iterator.hasNext()) {
                        Object showItem = iterator.next();
                        Map item = (Map) showItem;
                        HomeFragment.this.adapter.putCount((String) item.get(fields[1]), (String) item.get(fields[2]));
                    }
                }
                HomeFragment.this.refreshLayout.finishRefresh();
                HomeFragment.this.adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(String message, @Nullable Exception e) {
                DialogUtils.showToast(HomeFragment.this.getContext(), message);
                HomeFragment.this.refreshLayout.finishRefresh();
            }
        }, p);
    }

    private void initViews(View view) {
        // The data source is bound to this fragment and used by both loaders; it must exist before
        // `buildItems` can trigger `reloadData`.
        this.dataCapture = PriceSourceFactory.create(this, 3);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        this.refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refresh);
        ClassicsHeader header = new ClassicsHeader(this.requireContext());
        this.refreshLayout.setRefreshHeader(header);
        this.recyclerView.addItemDecoration(new RectItemDecoration(new Rect(-1, -1, -1, -1)));
        this.layoutManager = new GridLayoutManager(this.getActivity(), 4);
        // Runs the configuration handler once for the current configuration, after the layout
        // manager exists.
        this.onConfigurationChanged(getResources().getConfiguration());
        this.layoutManager.setUsingSpansToEstimateScrollbarDimensions(true);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.adapter = new WarningListAdapter();
        this.adapter.loadItems(this.items);
        this.recyclerView.setAdapter(this.adapter);
        // While an item is held, the phone vibrates and both pull-to-refresh and the pager's
        // paging are disabled; releasing (direction 0) re-enables them.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new SwipeDragCallback(15, 0) {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int direction) {
                super.onSelectedChanged(viewHolder, direction);
                if (direction != 0) {
                    Vibrator vibrator = (Vibrator) HomeFragment.this.requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) vibrator.vibrate(100L);
                }
                setSwipeEnabledFor(HomeFragment.this, direction == 0);
            }

            @Override
            public boolean canMoveTo(@NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // The adapter decides whether the move is allowed and performs it; its result
                // tells the helper whether the drag succeeded.
                return HomeFragment.this.adapter.moveItem(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            }

            @Override
            public void onItemDismissed(@NonNull RecyclerView.ViewHolder viewHolder) {
                // Removing an item here drops it from the saved order the next time `onDestroy`
                // runs.
                HomeFragment.this.adapter.removeItemAt(viewHolder.getBindingAdapterPosition());
            }
        });
        touchHelper.attachToRecyclerView(this.recyclerView);
        this.adapter.setOnItemClickListener((v, position) -> this.onItemClick(v, position));
        this.refreshLayout.setOnRefreshListener((refreshLayout) -> this.onRefresh(refreshLayout));
        this.refreshLayout.setEnableLoadMore(false);
    }

    /**
     * Refresh stays off whenever no item needs remote counts, whatever `enable` is. Disallowing
     * intercept keeps the activity's ViewPager2 from taking over a drag.
     */
    private void setListEnabled(boolean enable) {
        this.refreshLayout.setEnabled(this.adapter.getAlerted() && enable);
        ViewPager2 viewPager2 = (ViewPager2) this.requireActivity().findViewById(R.id.view_pager);
        viewPager2.requestDisallowInterceptTouchEvent(!enable);
    }

    /**
     * Makes `fields` the adapter's key names and sets each count to "0", then redraws.
     */
    private void resetCounts(String[] fields) {
        this.adapter.setKeyNames(fields);
        String[] keys = fields;
        int count = fields.length;

        for (int index = 0; index < count; ++index) {
            String f = keys[index];
            this.adapter.putCount(f, "0");
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Static entry points that the anonymous callbacks use to reach the private helpers.
     */
    static void applyWarnItems(HomeFragment fragment, String[] fields) {
        fragment.resetCounts(fields);
    }

    static void setSwipeEnabledFor(HomeFragment fragment, boolean enable) {
        fragment.setListEnabled(enable);
    }

    /**
     * Returns the live list, not a copy; callers that change it change the grid's source.
     */
    public List getItems() {
        return this.items;
    }
}
