/*
 * Shows the goods rows of one bill in a list, and concrete subclasses supply the adapter and the
 * item-click behaviour. The static create maps the "ordertypeid" argument to a detail subclass.
 * onViewCreated then reads the arguments, picks an online or offline data source, builds the list
 * and requests permissions. When permissions arrive, onPermissionsLoaded sets the amount and cost
 * flags; if the adapter is still empty, loadData queries the rows, convertResponse turns them into
 * BillItem objects through toGoodsItem, and showResult fills the adapter.
 */
package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import adapter.BaseListAdapter;

import app.bill.BillItem;
import app.bill.BillData;
import app.network.ApiQueryParams;
import app.network.PriceSourceFactory;
import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

import billdetail.BatchDetailFragment;
import billdetail.DefaultDetailFragment;
import billdetail.GoodsDetailFragment;
import billdetail.OrderDetailFragment;
import billdetail.ReturnDetailFragment;
import billdetail.SerialDetailFragment;
import billdetail.TransferDetailFragment;
import billdetail.WriteOffDetailFragment;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.SqlDataResponse;

import views.XListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class BaseOrderListFragment extends BaseFragment {
    /**
     * Read from the "ordertypeid" argument; it switches on the type-14 tray handling and the
     * type-specific permission rules.
     */
    protected int orderType;
    protected BillData bundleHelper;
    protected BaseListAdapter adapter;
    protected boolean canViewAmount;
    protected boolean canViewCost;
    /**
     * Sent as the bill state in the query; onViewCreated overwrites it from the "billState"
     * argument and keeps 2 when that argument is absent.
     */
    private int billState = 2;
    /**
     * Parsed from the "单据ID" argument and sent as the bill id in the query.
     */
    private int billId = 0;

    public abstract BaseListAdapter createAdapter();

    public boolean canSelect() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.single_listview, viewGroup, false);
    }

    /**
     * Runs in the query's map step, so the adapter labels are set before showResult adds any rows.
     */
    private List convertResponse(SqlDataResponse response) {
        adapter.setLabels(response.getKeywords());
        List<Map<String, String>> maps = response.toMapList();
        List<BillItem> items = new ArrayList<>();
        // For type 14 each row is tagged with an outTray or inTray flag: "1" when the matching
        // tray-management column equals 已启用货位管理, otherwise null.
        if (orderType == 14) {
            // outbound rows are moved to the front, keeping their order
            int tranInIndex = 0;
            int outIndex = 0;
            for (Map<String, String> item : maps) {
                if (BillUtils.nullToEmpty(item.get("显示类型")).contains("出库")) {
                    item.put("outTray", "已启用货位管理".equals(item.get("货位管理名称2")) ? "1" : null);
                    // Swapping with the next front slot moves outbound rows forward but can
                    // reorder inbound ones: [in A, out B, in C, out D] becomes [B, D, C, A].
                    Collections.swap(maps, tranInIndex, outIndex);
                    tranInIndex++;
                } else {
                    item.put("inTray", "已启用货位管理".equals(item.get("货位管理名称")) ? "1" : null);
                }
                outIndex++;
            }
        }
        // toGoodsItem rewrites each map in place before wrapping it.
        for (Map<String, String> map : maps) {
            items.add(toGoodsItem(map));
        }
        return items;
    }

    private void showResult(List items){
        // Rows are added only to an empty adapter, so a later non-empty result for a filled list
        // is ignored; an empty result shows a "no matching data" toast instead.
        if (!items.isEmpty() && adapter.getItems().isEmpty()) {
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
        } else if (items.isEmpty()) {
            DialogUtils.showToast(getActivity(), "没有找到匹配的数据");
        }
    }

    private void showError(Throwable e) {
        DialogUtils.showError(getContext(), e);
    }

    /**
     * dataCapture must already be set by onViewCreated. Rows are converted in map() before
     * showResult sees them, and delivery is bound to this fragment's lifecycle.
     */
    private void loadData() {
        // The query target joins the user id and book name with "/"; the request carries the order
        // type, bill state, bill id and user id.
        dataCapture.query(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                58, new ApiQueryParams(
                        orderType,
                        billState,
                        billId,
                        BaseApplication.getUserID())
                , true)
                .map(this::convertResponse)
                .subscribe(getLifecycle(), this::showResult, this::showError);
    }

    /*
     * Creates the detail fragment that matches the bill's order type
     */
    public static BaseOrderListFragment create(Bundle bundle) {
        BaseOrderListFragment fragment;
        // A missing "ordertypeid" reads as 0 and, like any unlisted type, yields
        // DefaultDetailFragment; for example 155 yields ReturnDetailFragment. The bundle then
        // becomes the fragment's arguments for onViewCreated to read.
        switch (bundle.getInt("ordertypeid")) {
            case 2:
                fragment = new OrderDetailFragment();
                break;
            case 7:
                fragment = new SerialDetailFragment();
                break;
            case 119:
                fragment = new GoodsDetailFragment();
                break;
            case 100:
            case 101:
            case 154:
            case 155:
                fragment = new ReturnDetailFragment();
                break;
            case 128:
            case 129:
            case 102:
            case 103:
            case 104:
            case 105:
            case 112:
            case 113:
            case 114:
                fragment = new WriteOffDetailFragment();
                break;
            case 159:
                fragment = new TransferDetailFragment();
                break;

            case 1002:
                fragment = new BatchDetailFragment();
                break;
            default:
                fragment = new DefaultDetailFragment();
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    private void onPermissionsLoaded(BillLoader.PermissionMap permissions){
        canViewAmount = permissions.get("查看金额权限");
        canViewCost = permissions.get("查看成本权限");
        // For order types 5, 0 and 3, amounts show only if the cost permission is also granted;
        // type 119 instead takes the amount flag from the "商品零售价" permission.
        if (canViewAmount && Arrays.asList(5, 0, 3).contains(orderType)) {
            canViewAmount = canViewCost;
        } else if (orderType == 119) {
            canViewAmount = permissions.get("商品零售价");
        }

        // The adapter's multi-select mode follows the final amount flag.
        adapter.setMultiSelect(canViewAmount);
        adapter.notifyDataSetChanged();
        // Data is requested only after permissions are known and only while the list is empty, so
        // a repeated callback does not reload filled rows.
        if (adapter.isEmpty()) {
            loadData();
        }
    }

    private void initListView(View view) {
        XListView goodsListView = (XListView) view.findViewById(R.id.listView);
        // Pull-to-refresh and load-more are both disabled; rows come only from loadData.
        goodsListView.setPullRefreshEnable(false);
        goodsListView.setPullLoadEnable(false);
        // The adapter field is assigned here, so convertResponse and onPermissionsLoaded depend on
        // initListView having run first.
        goodsListView.setAdapter(adapter = createAdapter());
        goodsListView.setOnItemClickListener((parent, v, pos, id)
                -> onItemClick(goodsListView, parent, v, pos, id));
    }

    private void onItemClick(XListView goodsListView, AdapterView parent, View view, int pos, long l) {
        // Header rows are subtracted so that 0 is the first data row; with one header, a tap at
        // position 1 reports 0.
        onItemSelected(pos - goodsListView.getHeaderViewsCount());
    }

    /**
     * Empty hook that subclasses override to react to a data-row tap.
     */
    public void onItemSelected(int pos) {

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Bundle args = getArguments();
        // Without arguments nothing is set up: no data source, no adapter and no load.
        if (args != null) {
            // The "offline" flag selects data source kind 2; otherwise kind 3 is used.
            if (getArguments().getBoolean("offline", false)) {
                dataCapture = PriceSourceFactory.create(this, 2);
            } else {
                dataCapture = PriceSourceFactory.create(this, 3);
            }
            orderType = args.getInt("ordertypeid");
            billState = args.getInt("billState", 2);

            billId = AppUtils.toInt(args.get("单据ID"));
            bundleHelper = new BillData(args);
            initListView(view);
            // Permissions are requested last because their callback uses the adapter and the query
            // fields set above.
            loadPermissions();
        }
    }

    public List<BillItem> getItems() {
        return adapter.getItems();
    }

    /**
     * Copies the server's column values into the keys that BillItem reads, writing into the given
     * map itself.
     */
    public BillItem toGoodsItem(Map map) {
        map.put("名称", (String) map.get("商品名称"));
        map.put("单位名称", (String) map.get("单位"));
        map.put("notes", (String) map.get("商品备注"));

        map.put("金额", (String) map.get("发生金额"));
        // The serial-management id comes from SN_Syb when present, otherwise from 序列号管理方式, and is
        // left unset when neither key exists.
        if (map.containsKey("SN_Syb"))
            map.put("序列号管理ID", (String) map.get("SN_Syb"));
        else if (map.containsKey("序列号管理方式"))
            map.put("序列号管理ID", (String) map.get("序列号管理方式"));

        /**
         * 货位对象
         */
        if (orderType != 14) {
            map.put("inTray", (String) map.get("货位管理"));
            map.put("outTray", (String) map.get("货位管理_2"));
        }

        // The second tray's name and id are copied into the keys ending in "1".
        map.put("货位名称1", (String) map.get("货位名称_2"));
        map.put("货位ID1", (String) map.get("货位ID_2"));

        return new BillItem(map);
    }

    public void loadPermissions() {
        new BillLoader(this, "ordergoods").load(this::onPermissionsLoaded);
    }
}
