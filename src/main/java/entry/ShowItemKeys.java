/*
 * A menu entry, identified by a group type and a module key, that works out its icon and display
 * title lazily, tracks checkbox selection up a parent chain, and opens the matching screen when
 * tapped. getDrawableId and getTitleName resolve values from BillUtils maps and cache them.
 * setChoice changes a child count on the parent, so call setChildSize on the parent and setParent
 * on each child before any selection changes. startActivity checks the permission map, loads
 * settings through BillLoader and then either starts an activity or shows a toast. Parceling keeps
 * only type and modelKey.
 */
package entry;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.CheckBox;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.CommonAuditList;

import fragments.PartnerCostList;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.report.HomeFragment;
import app.report.BranchSalesQueryFragment;
import app.report.PayableQueryFragment;
import app.report.WarehouseDeliveryFragment;
import app.report.BranchReconcileFragment;
import app.report.OrderSearchFragment;
import app.report.BillMenuFragment;
import app.report.SalesCollectionSummaryFragment;
import app.report.GiftDetailQueryFragment;
import app.report.BranchSalesFragment;
import app.report.BranchDeliveryFragment;
import app.report.SalesReconcileFragment;
import app.report.OrderFilterFragment;
import app.report.BillSearchFragment;
import app.report.BranchReceiveStatFragment;
import app.report.ShipmentDetailFragment;
import app.report.OrderListFragment3;
import app.report.BranchGoodsFragment;
import app.report.BillFilterFragment2;
import app.report.BillSearchFragment2;
import app.report.BranchOrderConfirmFragment;
import app.report.SalesOrderExecFragment;
import app.report.OverdueStatFragment;
import app.report.OrderUpdateFragment;
import app.report.OrderGoodsSearchFragment;
import app.report.OrganizeFilterFragment;
import app.report.OrderTrackFragment;
import app.report.BillSearchFragment3;
import app.report.BranchStockFragment;
import app.report.BillFilterFragment3;
import app.report.SerialStatusFragment;
import app.report.BillTypeFragment;
import app.report.BillFilterFragment4;
import app.report.OrderFilterFragment2;
import app.report.BranchConfirmQueryFragment;
import app.report.CustomerAlertPage;

/**
 * Entries are equal when type and modelKey match; resId, title, index and selection state take no
 * part in equality.
 */
public class ShowItemKeys implements Parcelable, Serializable {
	// 标题
	public static final int TITLE = -1;
	// 新增单据
	public static final int NEW_ORDER = 0;
	// 查询组
	public static final int ORDER_QUERY = 1;
	// 报表组
	public static final int REPORT = 2;
	// 预警组
	public static final int WARNING = 3;
	// 审核组
	public static final int AUDIT = 4;

	/**
	 * Labels for the groups NEW_ORDER through AUDIT, in the same order as the constants 0 to 4;
	 * TITLE (-1) has no label here.
	 */
	public static final String[] CATEGORIES = { "单据新增", "业务查询", "其它信息", "预警", "审核" };
	/**
	 * Rebuilds an entry through the Parcel constructor, which must read fields in the order
	 * writeToParcel writes them.
	 */
	public static final Creator<ShowItemKeys> CREATOR = new Creator<ShowItemKeys>() {
		@Override
		public ShowItemKeys createFromParcel(Parcel in) {
			return new ShowItemKeys(in);
		}

		@Override
		public ShowItemKeys[] newArray(int size) {
			return new ShowItemKeys[size];
		}
	};

	/**
	 * Zero means not resolved yet; getDrawableId fills it in on first use and caches it.
	 */
	private int resId;
	private int type;
	/**
	 * Cached display text, filled by getTitleName or setTitle.
	 */
	private String title;
	/**
	 * For types below WARNING this is a module key that is looked up in the module name map; for
	 * warning and audit entries it is the display name itself.
	 */
	private final String modelKey;

	/**
	 * Position of modelKey in the titles list, set only for WARNING and AUDIT entries; it picks
	 * the numbered fallback raw resource in getDrawableId.
	 */
	private int index;

	/**
	 * Reads an int then a string, matching writeToParcel; resId, title and index stay at their
	 * defaults and are resolved again later.
	 */
	public ShowItemKeys(Parcel in) {
		type = in.readInt();
		modelKey = in.readString();
	}
	/**
	 * The checkbox currently showing this entry; setChoice keeps it in step.
	 */
	private CheckBox box;
	/**
	 * Used on a parent: the number of children currently chosen, changed by each child's
	 * setChoice.
	 */
	private int count;
	/**
	 * Used on a parent: how many children must be chosen before it counts as chosen.
	 */
	private int childSize;
	private ShowItemKeys parent = null;
	/**
	 * Raw flag; isChoice() also requires count == childSize.
	 */
	private boolean isChoice;

	/**
	 * Keeps the box so later setChoice calls update it. A leaf has count and childSize both 0, so
	 * its box shows the raw flag. A parent shows checked only when all its children are chosen.
	 */
	public void bindCheckBox(CheckBox box) {
		this.box = box;
		box.setChecked(isChoice());
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ShowItemKeys) {
			ShowItemKeys data = (ShowItemKeys) o;
			return data.getType() == type && data.getModelKey().equals(modelKey);
		}
		return false;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Lookups that find nothing return 0 from getIdentifier, leaving resId at 0, so a miss is
	 * retried on every call. Types below WARNING, including TITLE, use a drawable named after the
	 * lowercased modelKey.
	 */
	public int getDrawableId(Context context) {
		if (resId == 0) {
			if (type < WARNING) {
				resId = context.getResources().getIdentifier(modelKey.toLowerCase(Locale.CHINA), "drawable",
						context.getPackageName());
			} else {
				String name = type == AUDIT ? "audit" : "warn";
				if (type == AUDIT) {
					// The loop does not break, so when several module names equal modelKey, the
					// last matching key wins.
					for (Map.Entry<String, String> entry : BillUtils.getModuleNameMap().entrySet()) {
						if (modelKey.equals(entry.getValue())) resId = context.getResources().getIdentifier(entry.getKey(), "drawable", context.getPackageName());
					}
					// Falls back to a raw resource built from "audit" and index + 1; for example,
					// index 2 passes "audit" and 3.
					if (resId <= 0) resId = context.getResources().getIdentifier(BillUtils.concatObjects(name, index + 1), "raw", context.getPackageName());
				} else {
					// Warning entries use index without the +1 offset that audit entries apply.
					resId = context.getResources().getIdentifier(BillUtils.concatObjects(name, index), "raw", context.getPackageName());
				}
			}
		}
		return resId;
	}
	public String getModelKey() {
		return modelKey;
	}
	public String getTitle() {
		return title;
	}
	/**
	 * A null result from the module map leaves title null, so the lookup runs again on the next
	 * call. Title rows and warning or audit entries show modelKey directly.
	 */
	public String getTitleName() {
		if (title == null) {
			if (type < WARNING && !isTitle()) {
				title = BillUtils.getModuleNameMap().get(modelKey);
			} else {
				title = modelKey;
			}
		}
		return title;
	}
	public int getType() {
		return type;
	}
	/**
	 * A parent reports chosen only when its flag is set and every child is counted.
	 */
	public boolean isChoice() {
		return isChoice && count == childSize;
	}
	public boolean isTitle() {
		return type < 0;
	}

	public void setChildSize(int childSize) {
		this.childSize = childSize;
	}
	/**
	 * Returns this so the call can be chained where the entry is built.
	 */
	public ShowItemKeys setParent(ShowItemKeys parent) {
		this.parent = parent;
		return this;
	}

	/**
	 * Example: a parent has childSize 3 and count 2. Checking a third child raises count to 3,
	 * which reaches childSize, so the parent is set chosen, and that recurses to the grandparent.
	 * Unchecking a child then drops count to 2, and the parent is unchecked only if it was fully
	 * chosen before.
	 */
	public void setChoice(boolean choice) {
		boolean parentChoice;
		isChoice = choice;
		if (parent != null) {
			// This is read before count changes, because isChoice() depends on count.
			parentChoice = parent.isChoice();
			parent.count += choice ? 1 : -1;
			if (parent.count < parent.childSize) {
				if (parentChoice) {
					parent.setChoice(false);
				}
			} else {
				// Clamps count so that checking an already counted child again cannot push it past
				// childSize.
				parent.count = parent.childSize;
				parent.setChoice(true);
			}
		}
		// The box is updated last, after the parents have been adjusted.
		if (box != null) box.setChecked(choice);
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Title rows do nothing. An empty permission map stops here with a request to log in again.
	 */
	public void startActivity(HomeFragment fragment, BillLoader.PermissionMap map) {
		if (isTitle()) return;

		if (BillUtils.isEmptyValue(map)) {
			DialogUtils.showToast(fragment.getContext(), "权限失败，请退出重登陆");
			return;
		}

		final String modelKey = this.modelKey;
		Intent intent = new Intent();
		// The bill type id is looked up by this display title, so for types below WARNING an
		// unknown module gives an empty title.
		String title = type < WARNING ? BillUtils.nullToEmpty(BillUtils.getModuleNameMap().get(modelKey)) : modelKey;
		int ordertypeid = AppUtils.toInt(BillUtils.getBillTypes().get(title));

		BillLoader loader;
		switch (type) {
		case AUDIT:
			// Audit lists require the "sh" permission.
			if (AppUtils.toBoolean(map.get("sh"))) {
				intent.setClass(fragment.requireContext(), CommonAuditList.class);
				intent.putExtra("title", title);
				intent.putExtra("ordertypeid", ordertypeid);
				fragment.startActivityForCode(intent, 0);
			} else {
				DialogUtils.showToast(fragment.getContext(), fragment.getString(R.string.author_forbidden));
			}
			break;
		// Loads order type, system and goods settings one after another into the first map. Keys
		// loaded later overwrite earlier ones with the same name.
		case ORDER_QUERY:
			intent.putExtra("name", title);
			intent.putExtra("ordertypeid", ordertypeid);
			intent.putExtra("inspector", title.contains("验货"));
			loader = new BillLoader(fragment, "order_type_conf");
			loader.setOrderType(ordertypeid);
			// merge the order type, system and goods settings before choosing the page
			loader.fetchFlow()
				.concatMap(maps -> new BillLoader(fragment, "systemconfig").setOrderType(ordertypeid).fetchFlow().map(m -> {maps.putAll(m);return maps;}))
				.concatMap(maps -> new BillLoader(fragment, "ordergoods").fetchFlow().map(m -> {maps.putAll(m);return maps;}))
				.subscribe(fragment.getLifecycle(), maps -> {
					// Falls back to BaseFragmentActivity when modelKey has no registered activity.
					Class<?> clz = AppUtils.getMenuActivities().get(modelKey);
					if (clz == null) clz = BaseFragmentActivity.class;
					intent.setClass(fragment.requireContext(), clz);
					// Permission comes from the module's own key, except for "lx", which is forced
					// true below.
					boolean p = AppUtils.toBoolean(map.get(modelKey));
					switch (modelKey) {
						case "xsddqcgzb":
							intent.putExtra("className", OrderTrackFragment.class.getCanonicalName());
							break;
						case "lx":
							intent.putExtra("className", OrderUpdateFragment.class.getCanonicalName());
							p = true;
							break;
						case "ckyhd":
							intent.putExtra("className", WarehouseDeliveryFragment.class.getCanonicalName());
							break;
						case "flyhd":
							intent.putExtra("className", BillSearchFragment3.class.getCanonicalName());
							break;
						case "pdcjd":
							intent.putExtra("className", BillFilterFragment3.class.getCanonicalName());
							break;
						case "xsdyh":
							// Replaces the ordertypeid extra with 136 or 1, depending on the sales
							// posting setting.
							if (AppUtils.toBoolean(maps.get("销售立账方式"))) {
								intent.putExtra("ordertypeid", 136);
							} else {
								intent.putExtra("ordertypeid", 1);
							}
							intent.putExtra("className", OrderGoodsSearchFragment.class.getCanonicalName());
							break;
						case "xsddzxqk":
							intent.putExtra("className", SalesOrderExecFragment.class.getCanonicalName());
							break;
						default:
							// These checks throw, so the error callback shows the message and
							// nothing is started: type 14 is blocked when the sales split is on,
							// and 136 and 135 are blocked when neither split setting is on.
							if (maps.get("销售立账方式") && ordertypeid == 14) {
								throw new IllegalAccessException("已启用销售业务与仓库分开管理，不能使用此单据");
							}
							if (!AppUtils.toBoolean(maps.get("销售立账方式")) && !AppUtils.toBoolean(maps.get("进货立账方式")) && ordertypeid == 136) {
								throw new IllegalAccessException("未启用销售业务与仓库分开管理，不能使用此单据");
							}
							if (!AppUtils.toBoolean(maps.get("销售立账方式")) && !AppUtils.toBoolean(maps.get("进货立账方式")) && ordertypeid == 135) {
								throw new IllegalAccessException("未启用进货业务与仓库分开管理，不能使用此单据");
							}
							// The first matching predicate picks the fragment; OrderListFragment3
							// is used when none match.
							if (BillUtils.usesOrderSearch(ordertypeid)) {
								intent.putExtra("className", OrderSearchFragment.class.getCanonicalName());
							} else if (BillUtils.isOrderBill(ordertypeid)) {
								intent.putExtra("className", OrderFilterFragment.class.getCanonicalName());
							} else if (BillUtils.usesBillSearch(ordertypeid)) {
								intent.putExtra("className", BillSearchFragment.class.getCanonicalName());
							} else if (BillUtils.usesBillMenu(ordertypeid)) {
								intent.putExtra("className", BillMenuFragment.class.getCanonicalName());
							} else {
								intent.putExtra("className", OrderListFragment3.class.getCanonicalName());
							}
							break;
					}

					// The permission check comes after the intent is fully built, so a denied
					// module still runs the settings load.
					if (p) {
						fragment.startActivity(intent);
					} else {
						DialogUtils.showToast(fragment.getContext(), fragment.getString(R.string.author_forbidden));
					}
				}, e -> DialogUtils.showError(fragment.getContext(), e));
			break;
		case NEW_ORDER:
			// Needs the module permission plus "dd" for order bills, or "yw" for other bills.
			if ((AppUtils.toBoolean(map.get(modelKey)) && ((BillUtils.isOrderBill(ordertypeid) && AppUtils.toBoolean(map.get("dd"))) || (!BillUtils.isOrderBill(ordertypeid) && AppUtils.toBoolean(map.get("yw")))))) {
				loader = new BillLoader(fragment, "systemconfig");
				loader.setOrderType(ordertypeid);
				loader.load(keymap -> {
					// Types 135 and 136 need either split setting. Type 14 is refused when the
					// sales split or the posting type setting is on; otherwise the bill editor is
					// started on the hosting activity.
					if ((ordertypeid == 136 || ordertypeid == 135) && !(AppUtils.toBoolean(keymap.get("销售立账方式")) || AppUtils.toBoolean(keymap.get("进货立账方式")))) {
						DialogUtils.showToast(fragment.getContext(), "未启用业务与仓库分开管理，不能使用此单据");
					} else if (ordertypeid == 14 && AppUtils.toBoolean(keymap.get("销售立账方式"))) {
						DialogUtils.showToast(fragment.getContext(), "已启用业务与仓库分开管理，不能使用此单据");
					} else if (ordertypeid == 14 && AppUtils.toBoolean(keymap.get("销售立账类型"))) {
						DialogUtils.showToast(fragment.getContext(), "已启用发票立账，不能使用此单据");
					} else {
						BillLoader.startBill((BaseActivity) fragment.getContext(), ordertypeid, title, null);
					}
				});
				return;
			} else {
				DialogUtils.showToast(fragment.getContext(), fragment.getString(R.string.author_forbidden));
			}
			break;
		// Each case sets a goods setting flag. At the end the screen opens only if that flag and
		// the "yj" permission are both true.
		case WARNING:
			loader = new BillLoader(fragment, "ordergoods");
			loader.load(keys -> {
				Class<?> clz = AppUtils.getMenuActivities().get(modelKey);
				if (clz == null) clz = BaseFragmentActivity.class;
				intent.setClass(fragment.requireContext(), clz);
				intent.putExtra("title", title);
				boolean warning = false;
				switch (modelKey) {
					case "客户无交易预警":
						intent.putExtra("className", CustomerAlertPage.class.getCanonicalName());
						warning = keys.get("客户无交易提醒");
						break;
					case "进货订单报警":
						intent.putExtra("ordertypeid", 5);
						intent.putExtra("isorder", 2);
						intent.putExtra("callno", 5);
						warning = keys.get("进货订单报警");
						break;
					case "交货日期报警":
						// Delivery date alerts run a second goods settings load and decide inside
						// it. They return early, so the shared check below is skipped.
						new BillLoader(fragment, "ordergoods").load(ls -> {
							if (keys.get("交货日期报警") && AppUtils.toBoolean(ls.get("订单查询")) && AppUtils.toBoolean(map.get("yj"))) {
								intent.putExtra("className", OverdueStatFragment.class.getCanonicalName());
								fragment.startActivity(intent);
							} else {
								DialogUtils.showToast(fragment.getContext(), fragment.getString(R.string.author_forbidden));
							}
						});
						return;
					case "销售订单报警":
						intent.putExtra("ordertypeid", 6);

						intent.putExtra("isorder", 2);
						intent.putExtra("callno", 6);
						warning = keys.get("销售订单报警");
						break;
					default:
						// the first setting whose name contains the key decides
						for (Map.Entry<String, Boolean> e : keys.entrySet()) {
							if (e.getKey().contains(modelKey)) {
								warning = e.getValue();
								break;
							}
						}
						break;
				}
				if (warning && AppUtils.toBoolean(map.get("yj"))) {
					fragment.startActivity(intent);
				} else {
					DialogUtils.showToast(fragment.getContext(), fragment.getString(R.string.author_forbidden));
				}
			});
			break;
		// b starts from the module permission, and some cases AND in a goods setting. Cases
		// without a className extra (kc, sp, kh, vip) depend only on the registered activity.
		case REPORT:
			new BillLoader(fragment, "ordergoods").load(keys -> {
				Class<?> clz = AppUtils.getMenuActivities().get(modelKey);
				if (clz == null) clz = BaseFragmentActivity.class;
				intent.putExtra("name", getTitleName());
				intent.setClass(fragment.requireContext(), clz);

				boolean b = AppUtils.toBoolean(map.get(modelKey));
				switch (modelKey) {
					case "spjgyhtj":
						intent.putExtra("className", BranchGoodsFragment.class.getCanonicalName());
						break;
					case "zycgjh": // 职员进货统计
						intent.putExtra("className", BillTypeFragment.class.getCanonicalName());
						b &= keys.get("职员进货统计");
						break;
					case "jgwldz":
						intent.putExtra("className", BranchReconcileFragment.class.getCanonicalName());
						break;
					case "jgfhmxtj":
						intent.putExtra("className", ShipmentDetailFragment.class.getCanonicalName());
						break;
					case "jgyhdcx":
						intent.putExtra("className", OrderFilterFragment2.class.getCanonicalName());
						break;
					case "jgxsfb":
						intent.putExtra("className", BranchSalesFragment.class.getCanonicalName());
						break;
					case "jgfhphb":
						intent.putExtra("className", BillFilterFragment4.class.getCanonicalName());
						break;
					case "jgkcfb":
						intent.putExtra("className", BranchStockFragment.class.getCanonicalName());
						break;
					case "xsskhz":
						intent.putExtra("className", SalesCollectionSummaryFragment.class.getCanonicalName());
						break;
					case "dwysyf": // 单位应收应付
						intent.putExtra("className", PayableQueryFragment.class.getCanonicalName());
						b &= keys.get("单位应收应付");
						break;
					case "wldwfytj": // 往来单位费用统计
						intent.putExtra("className", PartnerCostList.class.getCanonicalName());
						intent.putExtra("title", "往来单位费用统计");
						b &= keys.get("往来单位费用统计");
						break;
					case "kc": // 库存
						b &= AppUtils.toBoolean(keys.get("库存状况表"));
						break;
					case "sp": // 商品
						intent.putExtra("title", "商品信息列表");
						b &= AppUtils.toBoolean(keys.get("商品信息查看")) || AppUtils.toBoolean(keys.get("商品信息"));
						break;
					case "kh": // 往来单位
						intent.putExtra("title", "往来单位列表");
						b &= AppUtils.toBoolean(keys.get("往来单位"));
						break;
					case "xs":
						intent.putExtra("className", BillFilterFragment2.class.getCanonicalName());
						intent.putExtra("title", "销售明细");
						intent.putExtra("name", "销售明细");
						b &= AppUtils.toBoolean(keys.get("销售明细统计"));
						break;
					case "vip":
						b &= AppUtils.toBoolean(keys.get("会员卡信息"));
						break;
					case "jgshmxtj":
						intent.putExtra("className", BranchReceiveStatFragment.class.getCanonicalName());
						break;
					case "jgzdxshzb":
						intent.putExtra("className", BranchSalesQueryFragment.class.getCanonicalName());
						break;
					case "jgyhqrdzxqk":
						intent.putExtra("className", BranchDeliveryFragment.class.getCanonicalName());
						break;
					case "jgyhqrdcx":
						intent.putExtra("className", BranchConfirmQueryFragment.class.getCanonicalName());
						break;
					case "jgyhqrdcl":
						intent.putExtra("className", BranchOrderConfirmFragment.class.getCanonicalName());
						break;
					case "xlhztb":
						intent.putExtra("className", SerialStatusFragment.class.getCanonicalName());
						b &= keys.get("序列号状态表");
						break;
					case "xsdzcx":
						intent.putExtra("className", SalesReconcileFragment.class.getCanonicalName());
						intent.putExtra("title", getTitleName());
						b &= keys.get("销售对账查询");
						break;
					case "zpamxcx":
						intent.putExtra("className", GiftDetailQueryFragment.class.getCanonicalName());
						b &= keys.get("赠品按商品查询");
						break;
					case "jgyhzxqk":
						intent.putExtra("className", BillSearchFragment2.class.getCanonicalName());
						break;
					case "jgysyfcx":
						intent.putExtra("className", OrganizeFilterFragment.class.getCanonicalName());
						break;
				}
				if (b) {
					fragment.startActivity(intent);
				} else {
					DialogUtils.showToast(fragment.getContext(), fragment.getString(R.string.author_forbidden));
				}
			});
			break;
		}
	}

	/**
	 * Only type and modelKey are written; resId, title, index, parent and selection are not
	 * carried across.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(modelKey);
	}

	/**
	 * A nonzero resId skips the resource lookup in getDrawableId.
	 */
	public ShowItemKeys(int resId, int type, String modelKey) {
		this.resId = resId;
		this.type = type;
		this.modelKey = modelKey;
	}

	public ShowItemKeys(int type, String modelKey) {
		this.type = type;
		this.modelKey = modelKey;
	}

	/**
	 * Only WARNING and AUDIT entries (type > REPORT) get an index. indexOf gives -1 when modelKey
	 * is not in titles, and other types keep 0.
	 */
	public ShowItemKeys(List<String> titles, int type, String modelKey) {
		this.type = type;
		this.modelKey = modelKey;
		if (type > REPORT) this.index = titles.indexOf(modelKey);
	}

	@Override
	public String toString() {
		return "ShowItemKeys{" +
			"resId=" + resId +
			", type=" + type +
			", modelKey='" + modelKey + '\'' +
			'}';
	}
}
