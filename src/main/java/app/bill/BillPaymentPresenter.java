/*
 * Extends the bill presenter for bills whose detail rows are accounts rather than goods. It turns
 * accounts returned by a picker into detail items, applies default partner and account values, and
 * keeps the bill notes and the single cash account's pay amount in step with the totals of detail
 * list 0. Hooks registered in initBill and onFieldChanged react to edits of partnerid, notes,
 * paymoney and accountList, and the paymoney and accountList hooks end in subscribePayTotal, which
 * fetches detail 0's amounts and rewrites the notes. Asynchronous work runs through FlowWarp
 * subscriptions tied to the activity or a detail view's lifecycle, with errors sent to onError.
 */
package app.bill;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import com.fensatra.t1fxzyb.activity.BillActivity;

import entry.BillAmounts;

import flow.FlowConsume;
import flow.FlowConsumers;
import flow.FlowWarp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.TypeIntrinsics;
import kotlin.text.Regex;

import app.order.ViewUtilsKt;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ListParcelable;
import app.util.NumberFormatKt;

public abstract class BillPaymentPresenter extends BillPresenter {
  public BillPaymentPresenter(BillActivity billActivity, BillData billRecord, BillActionListener2 billMaster, BillDetailView... billDetailArr) {
    super(billActivity, billRecord, billMaster, (BillDetailView[]) Arrays.copyOf(billDetailArr, billDetailArr.length));
    Intrinsics.checkNotNullParameter(billActivity, "activity");
    Intrinsics.checkNotNullParameter(billRecord, "billData");
    Intrinsics.checkNotNullParameter(billMaster, "master");
    Intrinsics.checkNotNullParameter(billDetailArr, "detailList");
  }

  /**
   * Callback for bindSubItems: hands the amounts fetched for detail index i to the view at that
   * same index, so i must be a valid index into getDetailList().
   */
  private static final void showDetailSummary(BillPaymentPresenter billPaymentPresenter, int i, BillAmounts billAmounts) {
    Intrinsics.checkNotNullParameter(billPaymentPresenter, "this$0");
    BillDetailView billDetail = billPaymentPresenter.getDetailList()[i];
    Intrinsics.checkNotNullExpressionValue(billAmounts, "it");
    billDetail.showSummary(billAmounts);
  }

  /**
   * Rebuilds the notes from the first list1 row whose ListID is zero or more and the detail-0
   * total. With the 录入单据时单据自动生成摘要 permission on and no such row, notes become "App提交单据"; with it
   * off, notes become an empty string whatever the rows are.
   */
  private static final void writeSummaryNotes(BillPaymentPresenter billPaymentPresenter, BillAmounts billAmounts) {
    String str;
    Object obj;
    Intrinsics.checkNotNullParameter(billPaymentPresenter, "this$0");
    // Linear search: obj keeps the first matching row, or stays null when list1 is empty or every
    // ListID is negative.
    Iterator it = billPaymentPresenter.getBillData().getList1().iterator();
    while (true) {
      if (!it.hasNext()) {
        obj = null;
        break;
      } else {
        obj = it.next();
        if (AppUtils.toInt(((Map) obj).get("ListID")) >= 0) {
          break;
        }
      }
    }
    BillItem billItem = (BillItem) obj;
    if (billItem == null || !AppUtils.toBoolean(((HashMap) billPaymentPresenter.getPermissions()).get("录入单据时单据自动生成摘要"))) {
      billPaymentPresenter.getBillData().setNotes(AppUtils.toBoolean(((HashMap) billPaymentPresenter.getPermissions()).get("录入单据时单据自动生成摘要")) ? "App提交单据" : "");
      return;
    }
    // Each order type builds its own text from the row's 名称, with 等 appended when list1 has more
    // than one row, and the formatted total replaced by *** without view-amount permission. For
    // example, type 100 with rows A and B and partner P gives 【A】等付给:[P] followed by the total.
    // Types not listed leave the notes unchanged.
    switch (billPaymentPresenter.getBillData().getOrdertypeid()) {
      case 100:
        BillData billData = billPaymentPresenter.getBillData();
        String partner2 = billPaymentPresenter.getBillData().getPartner();
        billData.setNotes("App提交单据:付款单:【" + billItem.get("名称") + "】" + (billPaymentPresenter.getBillData().getList1().size() > 1 ? "等" : "") + "付给:[" + partner2 + "]" + (billPaymentPresenter.isViewAmountPermission() ? NumberFormatKt.formatDecimalWithDefault(billAmounts.getTotalMoney(), 0, 1, null) : "***") + "元:" + billData.getStaff());
        return;
      case 101:
        BillData billData2 = billPaymentPresenter.getBillData();
        String partner22 = billPaymentPresenter.getBillData().getPartner();
        billData2.setNotes("App提交单据:收款单:【" + billItem.get("名称") + "】" + (billPaymentPresenter.getBillData().getList1().size() > 1 ? "等" : "") + "收到:[" + partner22 + "]" + (billPaymentPresenter.isViewAmountPermission() ? NumberFormatKt.formatDecimalWithDefault(billAmounts.getTotalMoney(), 0, 1, null) : "***") + "元:" + billData2.getStaff());
        return;
      case 102:
        // This type uses neither the row name nor the partner, only the total and the staff.
        BillData billData3 = billPaymentPresenter.getBillData();
        if (billPaymentPresenter.isViewAmountPermission()) {
          str = NumberFormatKt.formatDecimalWithDefault(billAmounts.getTotalMoney(), 0, 1, null);
        } else {
          str = "***";
        }
        billData3.setNotes("App提交单据:现金费用单:费用:【" + str + "】元:" + billPaymentPresenter.getBillData().getStaff());
        return;
      case 103:
        BillData billData4 = billPaymentPresenter.getBillData();
        String partner23 = billPaymentPresenter.getBillData().getPartner();
        billData4.setNotes("App提交单据:一般费用单:【" + billItem.get("名称") + "】" + (billPaymentPresenter.getBillData().getList1().size() > 1 ? "等" : "") + "付给:[" + partner23 + "]" + (billPaymentPresenter.isViewAmountPermission() ? NumberFormatKt.formatDecimalWithDefault(billAmounts.getTotalMoney(), 0, 1, null) : "***") + "元:" + billData4.getStaff());
        return;
      case 105:
        // Names getCashBankName() as the from-side and the first row's name as the to-side; the
        // partner is not used.
        BillData billData5 = billPaymentPresenter.getBillData();
        String cashBankName = billPaymentPresenter.getBillData().getCashBankName();
        billData5.setNotes("App提交单据:转款单:从【" + cashBankName + "】转款到:【" + billItem.get("名称") + "】" + (billPaymentPresenter.getBillData().getList1().size() > 1 ? "等" : "") + (billPaymentPresenter.isViewAmountPermission() ? NumberFormatKt.formatDecimalWithDefault(billAmounts.getTotalMoney(), 0, 1, null) : "***") + "元:" + billData5.getStaff());
        return;
      default:
        return;
    }
  }

  /**
   * Map step of calculateTotal: subtracts preferential, pointmoney and cardpayvalue from the total
   * and writes the remainder as 支付金额 of the single account in costAccounts. Example: total 100,
   * preferential 10, pointmoney 5, cardpayvalue 0 writes 85; if the deductions reach or pass the
   * total, 0 is written.
   */
  private static final BigDecimal fillAccountPayAmount(BillPaymentPresenter billPaymentPresenter, List list, BigDecimal bigDecimal) {
    BigDecimal bigDecimal2;
    Intrinsics.checkNotNullParameter(billPaymentPresenter, "this$0");
    Intrinsics.checkNotNullParameter(list, "$costAccounts");
    Intrinsics.checkNotNullExpressionValue(bigDecimal, "it");
    BigDecimal subtract = bigDecimal.subtract(billPaymentPresenter.getBillData().getPreferential());
    Intrinsics.checkNotNullExpressionValue(subtract, "this.subtract(other)");
    BigDecimal subtract2 = subtract.subtract(billPaymentPresenter.getBillData().getPointmoney());
    Intrinsics.checkNotNullExpressionValue(subtract2, "this.subtract(other)");
    BigDecimal subtract3 = subtract2.subtract(billPaymentPresenter.getBillData().getCardpayvalue());
    Intrinsics.checkNotNullExpressionValue(subtract3, "this.subtract(other)");
    // A positive remainder is formatted and parsed back, so the stored value is the formatted
    // figure rather than the raw difference; the list's first map is changed in place.
    if (subtract3.compareTo(BigDecimal.ZERO) > 0) {
      bigDecimal2 = ViewUtilsKt.parseDecimal(NumberFormatKt.formatDecimalWithDefault(subtract3, 0, 1, null));
    } else {
      bigDecimal2 = BigDecimal.ZERO;
    }
    ((Map) CollectionsKt.first(list)).put("支付金额", NumberFormatKt.formatDecimalWithDefault(bigDecimal2, 0, 1, null));
    // Returns the unchanged total, not the pay amount, so the flow from calculateTotal still emits
    // the bill total.
    return bigDecimal;
  }

  /**
   * Clamps a negative tax to zero: tax -3.5 gives 0, while tax 2 stays 2.
   */
  private static final BigDecimal nonNegativeTax(BillAmounts amounts) {
    return amounts.getTaxMoney().compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : amounts.getTaxMoney();
  }

  @Override
  public void bindSubItems(MapBackedItem holder, int i) {
    // After the base binding, detail i's amounts are shown on its own view, bound to that view's
    // lifecycle; the notes are then rebuilt from detail 0 whatever i is.
    super.bindSubItems(holder, i);
    FlowWarp<BillAmounts> queryItems = fetchItems(i);
    BillDetailView billDetail = getDetailList()[i];
    queryItems.subscribe(billDetail.getLifecycle2(), amounts -> showDetailSummary(this, i, amounts), this::onError);
    subscribePayTotal();
  }

  @Override
  public void applyDefaultContacts(List list) {
    Intrinsics.checkNotNullParameter(list, "defaultList");
    super.applyDefaultContacts(list);
    // Precondition: the defaults list has at least seven entries. Index 2 holds the partner
    // default and index 6 the account default, each a map with 基本信息ID and 名称.
    Map map = (Map) list.get(2);
    int i = AppUtils.toInt(map.get("基本信息ID"));
    String str = "";
    // The partner is replaced only for a positive id that differs from the current one, and never
    // for order type 102, whose notes carry no partner.
    if (i > 0 && i != getBillData().getPartnerid() && getBillData().getOrdertypeid() != 102) {
      getBillData().setPartnerid(i);
      BillData billData = getBillData();
      String str2 = (String) map.get("名称");
      billData.setPartner(str2 == null ? "" : str2);
      getBillData().getBundle().putString("往来单位地址", (String) map.get("add"));
    }
    Map map2 = (Map) list.get(6);
    int i2 = AppUtils.toInt(map2.get("基本信息ID"));
    // An account default is applied only when no account is chosen yet, the order type is 103, 102
    // or 105, and the id is positive and not 56 or 57. Flag 8 then marks it, so initEditFlags will
    // not apply the cash default over it.
    if (i2 > 0 && !ArraysKt.contains(new int[]{56, 57}, i2) && getBillData().getAccountList().isEmpty()
        && ArraysKt.contains(new int[]{103, 102, 105}, getBillData().getOrdertypeid())) {
      BillData billData2 = getBillData();
      Map[] mapArr = new Map[1];
      Pair[] pairArr = new Pair[2];
      pairArr[0] = TuplesKt.to("账户ID", String.valueOf(i2));
      String str4 = (String) map2.get("名称");
      pairArr[1] = TuplesKt.to("账户名称", str4 != null ? str4 : str);
      mapArr[0] = MapsKt.mutableMapOf(pairArr);
      billData2.setAccountList(CollectionsKt.listOf(mapArr));
      getBillData().addFlags(8);
    }
  }

  @Override
  public FlowWarp calculateTotal() {
    // Only accounts with PayType 0 count. The pay amount is filled when amount editing is allowed,
    // flag 64 is set and exactly one such account exists; otherwise a flow of zero is returned and
    // no account is touched.
    List list = getBillData().getAccountList();
    ArrayList arrayList = new ArrayList();
    Iterator it = list.iterator();
    while (it.hasNext()) {
      Object next = it.next();
      if (AppUtils.toInt(((Map) next).get("PayType")) == 0) {
        arrayList.add(next);
      }
    }
    if (isEditAmountAllowed() && AppUtils.hasFlag(getBillData().getFlag(), 64) && arrayList.size() == 1) {
      return fetchItems(0).map(amounts -> amounts.getTotalMoney()).map(total -> fillAccountPayAmount(this, arrayList, total));
    }
    return FlowWarp.Companion.just(BigDecimal.ZERO);
  }

  @Override
  public void initBill() {
    super.initBill();
    final class PartnerIdListener extends Lambda implements Function2 {
      PartnerIdListener() {
        super(2);
      }

      public final void onChanged(Integer num, int i) {
        // Loads partner history only for a positive id while the bill has no settle id and is not
        // loading, with the query bound to the activity lifecycle.
        if (i > 0 && BillPaymentPresenter.this.getBillData().getSettleid() <= 0 && !BillPaymentPresenter.this.isLoading()) {
          FlowWarp queryPartnerHistory = BillPaymentPresenter.this.queryPartnerHistory();
          Lifecycle lifecycle = BillPaymentPresenter.this.getActivity().getLifecycle();
          Intrinsics.checkNotNullExpressionValue(lifecycle, "activity.lifecycle");
          queryPartnerHistory.subscribe(lifecycle);
        }
      }

      @Override
      public Object invoke(Object obj, Object obj2) {
        onChanged((Integer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
      }
    }
    getBillData().after("partnerid", new PartnerIdListener());
  }

  @Override
  public void initEditFlags() {
    super.initEditFlags();
    // The bundle's 摘要 value wins over the existing notes; when the key is absent, the current
    // notes are kept.
    getBillData().setNotes(getBillData().getBundle().getString("摘要", getBillData().getNotes()));
    // true while no chosen account has PayType 0
    boolean noPayTypeZero = true;
    Iterable iterable = getBillData().getAccountList();
    // An empty account list skips the loop and leaves noPayTypeZero true.
    if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
      Iterator iterator = iterable.iterator();
      while (iterator.hasNext()) {
        if (AppUtils.toInt(((Map) iterator.next()).get("PayType")) == 0) {
          noPayTypeZero = false;
          break;
        }
      }
    }
    // The cash default applies only when no PayType 0 account exists and flag 8, set by
    // applyDefaultContacts, is absent. The permission entry must exist and hold a Boolean, or the
    // null check or the cast throws.
    if (noPayTypeZero && !AppUtils.hasFlag(getBillData().getFlag(), 8)) {
      Object cashDefault = ((HashMap) getPermissions()).get("录入单据时默认单据收付款账户为现金账户");
      Intrinsics.checkNotNullExpressionValue(cashDefault, "permiss[\"录入单据时默认单据收付款账户为现金账户\"]");
      if ((Boolean) cashDefault) {
        BigDecimal bigDecimal = BigDecimal.ZERO;
        Intrinsics.checkNotNullExpressionValue(bigDecimal, "ZERO");
        onCashPaid(bigDecimal);
      }
    }
  }

  @Override
  public boolean onResultReceived(int i, int i2, int i3, Bundle bundle) {
    ListParcelable listParcelable;
    Intrinsics.checkNotNullParameter(bundle, "extraData");
    // Only request code 75 is handled here; other codes return the superclass result. Code 75
    // always returns true, even when it delegates for a negative position or the accounts are
    // empty.
    if (i2 == 75) {
      listParcelable = (ListParcelable) bundle.getParcelable("accounts");
      if (BillUtils.isEmptyValue(listParcelable)) {
        return true;
      }
      // For a non-negative position, each picked account map is rewritten in place as item fields:
      // quantity 1, discount 100, the account id and code as the item id and code, the row's own
      // 金额 as 成本价, and the bundle's 金额 as 成本金额 on every row.
      if (i3 >= 0) {
        BillActivity billActivity = getActivity();
        Intrinsics.checkNotNull(listParcelable);
        List list = listParcelable.getList();
        Intrinsics.checkNotNullExpressionValue(list, "container!!.list");
        Collection arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
        for (Map map : (Iterable<Map>) list) {
          Intrinsics.checkNotNullExpressionValue(map, "it");
          map.put("数量", "1");
          map.put("折扣", "100");
          String accountId = (String) map.get("账户ID");
          map.put("商品ID", accountId != null ? accountId : "0");
          String accountCode = (String) map.get("账户编码");
          map.put("商品编码", accountCode != null ? accountCode : "");
          String amount = (String) map.get("金额");
          map.put("成本价", amount != null ? amount : "");
          String string = bundle.getString("金额", "");
          Intrinsics.checkNotNullExpressionValue(string, "extraData.getString(\"金额\", \"\")");
          map.put("成本金额", string);
          // 金额 is removed after being copied, so the item keeps only the renamed fields.
          map.remove("金额");
          String accountName = (String) map.get("账户名称");
          map.put("名称", accountName != null ? accountName : "");
          BillItem billItem = new BillItem(TypeIntrinsics.asMutableMap(map));
          billItem.setDelegate(getSqlQuery());
          billItem.setPos(i3);
          // Every item gets the same position i3 and is inserted under that key; insert errors go
          // to onError and the result is discarded.
          billItem.bindCalculations(billActivity, 10000.0, getBillData(), getPermissions());
          FlowWarp insertItem = getSqlQuery().createFlow(billItem, String.valueOf(i3));
          Lifecycle lifecycle = getActivity().getLifecycle();
          Intrinsics.checkNotNullExpressionValue(lifecycle, "activity.lifecycle");
          insertItem.subscribe(lifecycle, FlowConsumers.getEmptyConsume(), (FlowConsume<Throwable>) this::onError);
          arrayList.add(billItem);
        }
        // New items are prepended in picker order ahead of the existing rows; detail 0 then
        // reloads, and its summary and the notes are refreshed.
        getBillData().getList1().addAll(0, arrayList);
        getDetailList()[0].reloadList();
        bindSubItems(null, 0);
      } else {
        super.onResultReceived(i, i2, i3, bundle);
      }
    } else {
      return super.onResultReceived(i, i2, i3, bundle);
    }
    return true;
  }

  @Override
  public void onFieldChanged(String str) {
    Intrinsics.checkNotNullParameter(str, "key");
    super.onFieldChanged(str);
    // Each listed key adds its own hook on the bill data; other keys get only the superclass
    // handling.
    switch (str) {
      case "notes":
        final class NotesInterceptor extends Lambda implements Function2 {
          NotesInterceptor() {
            super(2);
          }

          public final String intercept(String s, String n) {
            Intrinsics.checkNotNullParameter(n, "n");
            // Without view-amount permission every character, including \r and \n, becomes *, so
            // "a\nb" turns into "***"; with permission the notes pass through unchanged.
            return !BillPaymentPresenter.this.isViewAmountPermission() ? new Regex("(.|\\r|\\n)").replace(n, "*") : n;
          }

          @Override
          public Object invoke(Object obj, Object obj2) {
            return intercept((String) obj, (String) obj2);
          }
        }
        getBillData().intercept("notes", new NotesInterceptor());
        return;
      case "paymoney":
        final class PayMoneyListener extends Lambda implements Function2 {
          PayMoneyListener() {
            super(2);
          }

          public final void onChanged(Object obj, Object obj2) {
            Intrinsics.checkNotNullParameter(obj2, "<anonymous parameter 1>");
            // A pay-amount change rebuilds the notes from the detail-0 total.
            BillPaymentPresenter.this.subscribePayTotal();
          }

          @Override
          public Object invoke(Object obj, Object obj2) {
            onChanged(obj, obj2);
            return Unit.INSTANCE;
          }
        }
        getBillData().after("paymoney", new PayMoneyListener());
        final class PayMoneyInterceptor extends Lambda implements Function2 {
          PayMoneyInterceptor() {
            super(2);
          }

          private static void warnIfPayMoneyDiffers(BigDecimal bigDecimal, BillPaymentPresenter billPaymentPresenter, BillAmounts billAmounts) {
            Intrinsics.checkNotNullParameter(billPaymentPresenter, "this$0");
            // Compares as doubles, so 10 and 10.00 count as equal; any other difference only
            // raises a toast.
            if (!(AppUtils.toBigDecimal(bigDecimal).doubleValue() == billAmounts.getTotalMoney().doubleValue())) {
              DialogUtils.showToast(billPaymentPresenter.getActivity(), "付款金额不等于合计金额");
            }
          }

          @Override
          public final Object invoke(Object obj, Object obj2) {
            Intrinsics.checkNotNullParameter(obj2, "any");
            BigDecimal bigDecimal = AppUtils.toBigDecimal(obj2);
            BigDecimal aft;
            // If the scale exceeds BillUtils.rateScale, a toast is shown and the value is replaced
            // by its formatted, reparsed form. If it is over the maximum, a toast is shown and the
            // value resets to zero. Otherwise the input is kept.
            if (bigDecimal.scale() > BillUtils.rateScale) {
              DialogUtils.showToast(BillPaymentPresenter.this.getActivity(), "超过金额位数限制");
              aft = ViewUtilsKt.parseDecimal(NumberFormatKt.formatDecimalWithDefault(bigDecimal, 0, 1, null));
            } else if (AppUtils.checkMaxNumber(bigDecimal, BillPaymentPresenter.this.getActivity(), true)) {
              DialogUtils.showToast(BillPaymentPresenter.this.getActivity(), "超过金额上限");
              aft = BigDecimal.ZERO;
            } else {
              aft = bigDecimal;
            }
            // For order type 105, the raw input, not the adjusted value, is checked asynchronously
            // against detail 0's total; it only warns and never changes the value returned.
            if (BillPaymentPresenter.this.getBillData().getOrdertypeid() == 105) {
              FlowWarp<BillAmounts> fetchItems = BillPaymentPresenter.this.fetchItems(0);
              Lifecycle lifecycle = BillPaymentPresenter.this.getActivity().getLifecycle();
              Intrinsics.checkNotNullExpressionValue(lifecycle, "activity.lifecycle");
              BillPaymentPresenter presenter = BillPaymentPresenter.this;
              fetchItems.subscribe(lifecycle,
                  (FlowConsume<BillAmounts>) amounts -> warnIfPayMoneyDiffers(bigDecimal, presenter, amounts),
                  (FlowConsume<Throwable>) BillPaymentPresenter.this::onError);
            }
            Intrinsics.checkNotNullExpressionValue(aft, "aft");
            return aft;
          }
        }
        getBillData().intercept("paymoney", new PayMoneyInterceptor());
        return;
      case "accountList":
        final class AccountListListener extends Lambda implements Function2 {
          AccountListListener() {
            super(2);
          }

          public final void onChanged(List list, List list2) {
            Intrinsics.checkNotNullParameter(list2, "<anonymous parameter 1>");
            // Changing the account list also rebuilds the notes.
            BillPaymentPresenter.this.subscribePayTotal();
          }

          @Override
          public Object invoke(Object obj, Object obj2) {
            onChanged((List) obj, (List) obj2);
            return Unit.INSTANCE;
          }
        }
        getBillData().after("accountList", new AccountListListener());
        return;
      default:
        break;
    }
  }

  @Override
  public void loadFromSnapshot(BillData billDataSet) {
    Intrinsics.checkNotNullParameter(billDataSet, "data");
    super.loadFromSnapshot(billDataSet);
    // The lifecycle is bound only when detail 0 already has items; the summary refresh runs either
    // way.
    if (!((Collection) getItems(0)).isEmpty()) {
      BillData billData = getBillData();
      Lifecycle lifecycle = getActivity().getLifecycle();
      Intrinsics.checkNotNullExpressionValue(lifecycle, "activity.lifecycle");
      billData.bindLifecycle(lifecycle);
    }
    bindSubItems(null, 0);
  }

  @Override
  public FlowWarp reChoose(List list) {
    Intrinsics.checkNotNullParameter(list, "reChooseList");
    // Always throws, so callers must not offer re-choosing for these bills.
    throw new kotlin.NotImplementedError("钱流单据不支持该操作");
  }

  /**
   * Fetches detail 0's amounts and rewrites the notes through writeSummaryNotes. It is called from
   * bindSubItems and the paymoney and accountList hooks, and it never reads any detail index other
   * than 0.
   */
  public void subscribePayTotal() {
    FlowWarp<BillAmounts> fetchItems = fetchItems(0);
    Lifecycle lifecycle = getActivity().getLifecycle();
    Intrinsics.checkNotNullExpressionValue(lifecycle, "activity.lifecycle");
    fetchItems.subscribe(lifecycle, (FlowConsume<BillAmounts>) amounts -> writeSummaryNotes(this, amounts),
        (FlowConsume<Throwable>) this::onError);
  }
}
