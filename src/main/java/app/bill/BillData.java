/*
 * Keeps one bill's header, line lists, payment accounts and flags in a single Android Bundle.
 * Every typed getter and setter passes the name of one Kotlin property reference to the BillBase
 * helpers getBundleValue and setBundleValue. Factory.create builds a bill from a bundle of raw
 * string entries under Chinese keys. It converts those entries into typed properties and then
 * applies per-type overrides chosen by the bill type. copy builds a separate bill over a copied
 * bundle with fresh list and map containers. The account helpers pick accountList entries by
 * PayType 0 or 2 and return a single ID, name or summed amount, while bindLifecycle chains
 * database observations of list1 and then list2 to a lifecycle.
 */
package app.bill;

import app.order.AmountStore;
import app.order.ViewUtilsKt;
import app.util.AppUtils;

import android.os.Bundle;
import android.os.Parcelable;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every property accessor here works on dataBundle, because the constructor points all of the
 * per-property bundle fields at that one Bundle.
 */
public final class BillData extends BillBase {
  /**
   * Assigned only in the constructor, to the bundle the bill was built from. copyBundle,
   * getBundle, containsKey, isImageAllowed and hasImages read it directly, without going through a
   * property name.
   */
  private Bundle dataBundle;
  /**
   * Builds a new Bundle with the same mappings, so keys added or removed on the result leave this
   * bill alone. The Bundle copy constructor is shallow, so mutable values such as lists and maps
   * are still shared.
   */
  @Override
  @NotNull
  public Bundle copyBundle() {return new Bundle(dataBundle);}
  /**
   * Returns the live bundle, not a copy, so a put through it changes what this bill's getters
   * return.
   */
  @NotNull
  public final Bundle getBundle() {
    return dataBundle;
  }
  /**
   * Builds bills from bundles. The instance in the factory field is the only one made here.
   */
  public static final class Factory {
    /**
     * The marker argument is ignored and control goes to the private constructor; the factory
     * field passes null for it.
     */
    public Factory(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Reads raw entries from the bundle, mostly strings under Chinese keys, and writes them back
     * as typed properties of a bill that shares the same bundle. The closing switch on the bill
     * type then replaces some of those values.
     */
    @NotNull
    public final BillData create(@NotNull final Bundle dataBundle) {
      // The new bill wraps the caller's bundle itself, so every setter below hands that same
      // bundle to setBundleValue, and the caller's bundle ends up holding the typed values too.
      final BillData bill = new BillData(dataBundle);
      // Bundle.getString without a default returns null for a missing key, and that null goes
      // straight into AppUtils.toInt. The same holds for every ID key read this way below.
      bill.setOrderid(AppUtils.toInt(dataBundle.getString("单据ID")));
      // orderdatetime is stamped with the moment create runs, not read from the bundle; the bill
      // date text from 单据日期 goes to orderdate instead.
      bill.setOrderdatetime(new Date());
      bill.setPartnerid(AppUtils.toInt(dataBundle.getString("往来单位ID")));
      // Text keys use an empty-string default, so a missing name becomes "" rather than null for
      // the @NotNull setters.
      bill.setPartner(dataBundle.getString("往来单位名称", ""));
      bill.setOrderdate(dataBundle.getString("单据日期", ""));
      // getOrdertypeid is read here and has no setter, so the bundle must already yield the bill
      // type or the getter throws NullPointerException. Types 0, 1, 151 and 150 read 收款日期 and
      // every other type reads 到货/取货日期; for example, type 5 gets its arrivedate from 到货/取货日期.
      bill.setArrivedate(dataBundle.getString(
              ArraysKt.contains(new int[]{0, 1, 151, 150}, bill.getOrdertypeid()) ?
               "收款日期" : "到货/取货日期", ""
      ));
      bill.setOrderno(dataBundle.getString("单据编号", ""));
      // 库房1 and 库存1ID fill the out side and 库房2 and 库存2ID fill the in side; the switch below
      // rewires these for types 5 and 6.
      bill.setOutstock(dataBundle.getString("库房1", ""));
      bill.setOutstockid(AppUtils.toInt(dataBundle.getString("库存1ID")));
      bill.setStock(dataBundle.getString("库房2", ""));
      bill.setStoreid(AppUtils.toInt(dataBundle.getString("库存2ID")));
      bill.setStaff(dataBundle.getString("经手人", ""));
      bill.setStaffid(AppUtils.toInt(dataBundle.getString("经手人ID")));
      bill.setSettle(dataBundle.getString("结算单位名称", ""));
      bill.setSettleid(AppUtils.toInt(dataBundle.getString("结算单位ID")));
      // Amounts go through ViewUtilsKt.parseDecimal and are stored as BigDecimal properties. A
      // missing key hands it "".
      bill.setAlreadypay(ViewUtilsKt.parseDecimal(dataBundle.getString("此前应收/付", "")));
      bill.setAlreadyprepay(ViewUtilsKt.parseDecimal(dataBundle.getString("此前预收/付", "")));
      bill.setNotes(dataBundle.getString("摘要", ""));
      bill.setAdditional(dataBundle.getString("附加说明", ""));
      // Accounts are built only when the list is still empty, so a bundle that already carries
      // accounts keeps them and gets no second copy of these two entries.
      if (bill.getAccountList().isEmpty()) {
        // A cash/bank entry is added only when 收/付款账户id converts to a number above 0; an ID of "0"
        // adds nothing.
        if (AppUtils.toInt(dataBundle.getString("收/付款账户id", "")) > 0) {
          final HashMap<String, String> account = new HashMap<>();
          // 金额 starts at "0" and 账户编码 stays empty. The amount actually paid goes under 支付金额, which
          // is the key the account totals below add up.
          account.put("金额", "0");
          account.put("账户名称", dataBundle.getString("收/付款账户", ""));
          account.put("账户编码", "");
          account.put("账户ID", dataBundle.getString("收/付款账户id", ""));
          account.put("支付金额", dataBundle.getString("收/付款金额", ""));
          bill.getAccountList().add(account);
        }
        // The cost account follows the same rule: it is added only when its ID converts to a
        // number above 0.
        if (AppUtils.toInt(dataBundle.getString("成本费用收/付款账户ID", "")) > 0) {
          final HashMap<String, String> account = new HashMap<>();
          account.put("金额", "0");
          // PayType "2" marks this entry as a cost account, which getCostBankName and
          // getCostAccountTotal select.
          account.put("PayType", "2");
          account.put("账户名称", dataBundle.getString("成本费用收/付款账户", ""));
          account.put("账户编码", "");
          account.put("账户ID", dataBundle.getString("成本费用收/付款账户ID", ""));
          account.put("支付金额", dataBundle.getString("成本费用收/付款金额", ""));
          bill.getAccountList().add(account);
        }
      }
      bill.setMemcardno(dataBundle.getString("会员卡", ""));
      bill.setAudit(dataBundle.getString("审核人", ""));
      bill.setAuditid(AppUtils.toInt(dataBundle.getString("审核人ID")));
      bill.setDepartid(AppUtils.toInt(dataBundle.getString("部门ID")));
      bill.setDepart(dataBundle.getString("部门名称", ""));
      bill.setPointvalue(ViewUtilsKt.parseDecimal(dataBundle.getString("兑换积分", "")));
      bill.setPointmoney(ViewUtilsKt.parseDecimal(dataBundle.getString("积分抵现", "")));
      bill.setCardpayvalue(ViewUtilsKt.parseDecimal(dataBundle.getString("储值卡支付", "")));
      // Booleans arrive as strings and AppUtils.toBoolean converts them; here a missing key passes
      // null.
      bill.setPricetracked(AppUtils.toBoolean(dataBundle.getString("价格跟踪本单")));

      bill.setPreferential(ViewUtilsKt.parseDecimal(dataBundle.getString("整单折让", "")));
      bill.setDeliveryman(dataBundle.getString("送货联系人", ""));
      bill.setDeliveryMobile(dataBundle.getString("送货联系人手机", ""));
      bill.setDeliveryPhone(dataBundle.getString("送货联系人电话", ""));
      bill.setDeliveryadd(dataBundle.getString("送货地址", ""));

      // 货位管理2 belongs to the in side and 货位管理1 to the out side, matching 库房2 and 库房1 above.
      bill.setInTray(AppUtils.toBoolean(dataBundle.getString("货位管理2", "")));
      bill.setOutTray(AppUtils.toBoolean(dataBundle.getString("货位管理1", "")));

      bill.setCostsettleid(AppUtils.toInt(dataBundle.getString("费用结算单位ID", "")));
      bill.setCostsettle(dataBundle.getString("费用结算单位", ""));
      bill.setInvoice(AppUtils.toInt(dataBundle.getString("发票类型", "")));
      // Both totals are parsed as BigDecimal and then stored as double through doubleValue, so
      // they carry double precision from here on.
      bill.setTax_tatalmoney(AppUtils.toBigDecimal(dataBundle.getString("运费税金合计", "")).doubleValue());
      bill.setCost_tatalmoney(AppUtils.toBigDecimal(dataBundle.getString("成本费用合计", "")).doubleValue());

      // The branch is taken from the 要货机构 keys first; types 151, 154 and 155 replace it in the
      // switch.
      bill.setBranchid(AppUtils.toInt(dataBundle.getString("要货机构ID")));
      bill.setBranch(dataBundle.getString("要货机构名称", ""));

      // offline is read with getBoolean, not as a string. It must be set before the switch,
      // because case 1002 tests getOffmode.
      bill.setOffmode(dataBundle.getBoolean("offline", false));

      // The switch runs last so its per-type values replace the general ones set above. Types 5,
      // 6, 151, 154, 155 and 1002 never call setBussType here, so their bussType is whatever the
      // bundle already yields.
      switch (bill.getOrdertypeid()) {
        case 7: {
          // Type 7 always gets bussType 0 and ignores 业务类型.
          bill.setBussType(0);
          break;
        }
        case 5: {
          // Type 5 moves the 库房1 values to the in side: storeid, stock and inTray are overwritten
          // from 库存1ID, 库房1 and 货位管理1, replacing the 库房2 values set earlier.
          bill.setStoreid(AppUtils.toInt(dataBundle.getString("库存1ID")));
          bill.setStock(dataBundle.getString("库房1", ""));
          bill.setInTray(AppUtils.toBoolean(dataBundle.getString("货位管理1", "")));
          break;
        }
        case 6: {
          // Type 6 writes the 库房1 values to the out side again, together with 货位管理1 for outTray.
          bill.setOutstockid(AppUtils.toInt(dataBundle.getString("库存1ID")));
          bill.setOutstock(dataBundle.getString("库房1", ""));
          bill.setOutTray(AppUtils.toBoolean(dataBundle.getString("货位管理1", "")));
          break;
        }
        case 135: {
          // dataBundle.get returns the stored object whatever its type, and toInt converts it.
          // 出入库类型 equal to 1 gives bussType 4; any other value, including a missing one, gives 3.
          bill.setBussType(AppUtils.toInt(dataBundle.get("出入库类型")) == 1 ? 4 : 3);
          break;
        }
        case 136: {
          // Same test as type 135 with different codes: 出入库类型 1 gives bussType 2 and anything else
          // gives 1.
          bill.setBussType(AppUtils.toInt(dataBundle.get("出入库类型")) == 1 ? 2 : 1);
          break;
        }
        case 151: {
          // Type 151 replaces the 要货机构 branch with the 发货机构 ID and name.
          bill.setBranchid(AppUtils.toInt(dataBundle.get("发货机构ID")));
          bill.setBranch(dataBundle.getString("发货机构名称",""));
          break;
        }
        case 1002: {
          // Only an online type 1002 bill takes its out warehouse from 仓库ID and 仓库; an offline one
          // keeps the 库房1 values set above.
          if(!bill.getOffmode()){
            bill.setOutstockid(AppUtils.toInt(dataBundle.getString("仓库ID")));
            bill.setOutstock(dataBundle.getString("仓库", ""));
            // 备注 replaces 附加说明 whenever the key exists, even when its value is empty. Without the
            // key, the text set earlier is written back unchanged.
            bill.setAdditional(dataBundle
                    .containsKey("备注") ? dataBundle.getString("备注","")
                    : bill.getAdditional()
            );
          }
          break;
        }
        case 119: {
          // Type 119 replaces the date and address set earlier with 交货日期 and 交货地址.
          bill.setArrivedate(dataBundle.getString("交货日期", ""));
          bill.setDeliveryadd(dataBundle.getString("交货地址", ""));
          // bussType is 1 when the 业务类型 text contains 退货 anywhere and 0 otherwise, including when
          // the key is missing.
          bill.setBussType(dataBundle.getString("业务类型", "").contains("退货") ? 1 : 0);
          break;
        }
        case 154:
        case 155: {
          // Types 154 and 155 share one rule: the branch comes from the 往来机构 keys.
          bill.setBranchid(AppUtils.toInt(dataBundle.get("往来机构ID")));
          bill.setBranch(dataBundle.getString("往来机构名称",""));
          break;
        }
        default: {
          // Every other type takes bussType straight from 业务类型 as a number, so the text "3" gives
          // 3.
          bill.setBussType(AppUtils.toInt(dataBundle.getString("业务类型", "")));
          break;
        }
      }
      // The returned bill shares the caller's bundle. Later writes through the bill show up in
      // that bundle, and the reverse holds too.
      return bill;
    }

    /**
     * Private, so callers reach the factory only through the shared instance.
     */
    private Factory() {
    }
  }

  /**
   * The single factory that the static create method delegates to.
   */
  public static final Factory factory = new Factory(null);
  /**
   * Parcelable support is delegated wholesale to BundleModel.CREATOR.
   */
  public static final Parcelable.Creator<BundleModel> CREATOR = BundleModel.CREATOR;

  /**
   * Wires every property to the given bundle, then fills in the user ID and, when needed, a UUID.
   */
  public BillData(@NotNull final Bundle bundle) {
    // super(bundle) runs before the fields below are assigned. Any BillData getter that BillBase's
    // constructor reached would therefore still see null bundle fields.
    super(bundle);
    dataBundle = bundle;
    // Every per-property field gets the same bundle. Giving one field a different bundle would
    // move only that property's storage.
    ordertypeidBundle = bundle;
    orderidBundle = bundle;
    ordernoBundle = bundle;
    orderdateBundle = bundle;
    partnerBundle = bundle;
    partneridBundle = bundle;
    departBundle = bundle;
    departidBundle = bundle;
    staffBundle = bundle;
    staffidBundle = bundle;
    settleBundle = bundle;
    settleidBundle = bundle;
    auditBundle = bundle;
    auditidBundle = bundle;
    stockBundle = bundle;
    storeidBundle = bundle;
    outstockBundle = bundle;
    outstockidBundle = bundle;
    inTrayBundle = bundle;
    inTrayIdBundle = bundle;
    outTrayBundle = bundle;
    outTrayIdBundle = bundle;
    notesBundle = bundle;
    additionalBundle = bundle;
    arrivedateBundle = bundle;
    alreadypayBundle = bundle;
    alreadyprepayBundle = bundle;
    memcardnoBundle = bundle;
    pointmoneyBundle = bundle;
    pointvalueBundle = bundle;
    cardpayvalueBundle = bundle;
    preferentialBundle = bundle;
    orderdatetimeBundle = bundle;
    pricetrackedBundle = bundle;
    useridBundle = bundle;
    deliverymanBundle = bundle;
    deliveryaddBundle = bundle;
    reGetNoBundle = bundle;
    deliveryMobileBundle = bundle;
    deliveryPhoneBundle = bundle;
    staffMobileBundle = bundle;
    staffPhoneBundle = bundle;
    list1Bundle = bundle;
    list2Bundle = bundle;
    deleteListBundle = bundle;
    vipCardBundle = bundle;
    deleteBundle = bundle;
    offmodeBundle = bundle;
    pricerateBundle = bundle;
    unitMobileBundle = bundle;
    unitPhoneBundle = bundle;
    accountListBundle = bundle;
    uuidBundle = bundle;
    submitBundle = bundle;
    isUseCheckBundle = bundle;
    beginBillBundle = bundle;
    dayOfBillBundle = bundle;
    detailColumnsBundle = bundle;
    billPhotosBundle = bundle;
    agentBundle = bundle;
    agentIdBundle = bundle;
    agentMoneyBundle = bundle;
    manifestBundle = bundle;
    flagBundle = bundle;
    branchidBundle = bundle;
    branchBundle = bundle;
    invoiceBundle = bundle;
    bussTypeBundle = bundle;
    costsettleidBundle = bundle;
    costsettleBundle = bundle;
    taxTotalBundle = bundle;
    costTotalBundle = bundle;
    importBllTypeBundle = bundle;
    costShareModeBundle = bundle;
    freightShareModeBundle = bundle;
    // Overwritten on every construction, copies included, with BaseApplication.getUserID(), so a
    // userid stored in the bundle never survives.
    setUserid(BaseApplication.getUserID());
    // 没有唯一标识时生成一个
    if (getUUID().length() == 0) setUUID(UUID.randomUUID().toString());
  }

  /**
   * Static shortcut to factory.create with identical behaviour.
   */
  public static final BillData create(Bundle bundle) {
    return factory.create(bundle);
  }

  /**
   * Accessors refer to entries by position: each one uses propertyRefs[i] and passes getName() as
   * the stored property name. Inserting or removing an entry would therefore shift every later
   * accessor onto the wrong name. Entry 0 is the only read-only reference, matching the lack of
   * setOrdertypeid. Entries 73 and 74 carry Chinese names, and those names, not "costShareMode" or
   * "freightShareMode", are what their accessors pass.
   */
  static final KProperty[] propertyRefs = {
    Reflection.property1(new PropertyReference1Impl(BillData.class, "ordertypeid", "getOrdertypeid()I",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "orderid", "getOrderid()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "orderno", "getOrderno()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "orderdate", "getOrderdate()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "partner", "getPartner()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "partnerid", "getPartnerid()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "depart", "getDepart()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "departid", "getDepartid()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "staff", "getStaff()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "staffid", "getStaffid()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "settle", "getSettle()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "settleid", "getSettleid()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "audit", "getAudit()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "auditid", "getAuditid()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "stock", "getStock()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "storeid", "getStoreid()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "outstock", "getOutstock()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "outstockid", "getOutstockid()I",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "inTray", "getInTray()Z", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "inTrayId", "getInTrayId()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "outTray", "getOutTray()Z", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "outTrayId", "getOutTrayId()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "notes", "getNotes()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "additional", "getAdditional()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "arrivedate", "getArrivedate()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "alreadypay", "getAlreadypay()Ljava/math/BigDecimal;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "alreadyprepay", "getAlreadyprepay()Ljava/math/BigDecimal;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "memcardno", "getMemcardno()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "pointmoney", "getPointmoney()Ljava/math/BigDecimal;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "pointvalue", "getPointvalue()Ljava/math/BigDecimal;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "cardpayvalue", "getCardpayvalue()Ljava/math/BigDecimal;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "preferential", "getPreferential()Ljava/math/BigDecimal;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "orderdatetime", "getOrderdatetime()Ljava/util/Date;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "pricetracked", "getPricetracked()Z",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "userid", "getUserid()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "deliveryman", "getDeliveryman()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "deliveryadd", "getDeliveryadd()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "reGetNo", "getReGetNo()Z",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "deliveryMobile", "getDeliveryMobile()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "deliveryPhone", "getDeliveryPhone()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "staffMobile", "getStaffMobile()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "staffPhone", "getStaffPhone()Ljava/lang/String;",
            0)),

    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "list1",
            "getList1()Ljava/util/List;", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "list2",
            "getList2()Ljava/util/List;", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "deleteList",
            "getDeleteList()Ljava/util/List;", 0)),

    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "vipCard",
            "getVipCard()Ljava/util/Map;", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "delete",
            "getDelete()Z", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "offmode",
            "getOffmode()Z", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "pricerate",
            "getPricerate()I", 0)),

    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "unitMobile",
            "getUnitMobile()Ljava/lang/String;", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "unitPhone",
            "getUnitPhone()Ljava/lang/String;", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "accountList",
            "getAccountList()Ljava/util/List;", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "UUID", "getUUID()Ljava/lang/String;",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "submit", "getSubmit()Z",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "isUseCheck", "isUseCheck()Z",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "beginBill",
            "getBeginBill()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "dayOfBill",
            "getDayOfBill()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "detailColumns",
            "getDetailColumns()Ljava/util/List;", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "billPhotos",
            "getBillPhotos()Ljava/util/List;", 0)),

    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "agent",
            "getAgent()Ljava/lang/String;", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "agentId",
            "getAgentId()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "agentMoney",
            "getAgentMoney()D", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "manifest",
            "getManifest()Ljava/lang/String;", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "flag", "getFlag()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "branchid", "getBranchid()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "branch", "getBranch()Ljava/lang/String;", 0)),

    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "invoice", "getInvoice()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "bussType", "getBussType()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "costsettleid", "getCostsettleid()I", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "costsettle", "getCostsettle()Ljava/lang/String;", 0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "tax_tatalmoney", "getTax_tatalmoney()D",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "cost_tatalmoney", "getCost_tatalmoney()D",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "importBllType", "getImportBllType()I",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "成本费用分摊方式", "get成本费用分摊方式()I",
            0)),
    Reflection.mutableProperty1(new MutablePropertyReference1Impl(BillData.class, "运费税金分摊方式", "get运费税金分摊方式()I",
            0))
  };
  /**
   * Each of the fields below is the bundle its property lives in, and the constructor assigns the
   * same object as dataBundle to all of them.
   */
  private final Bundle ordertypeidBundle;             // 单据类型ID
  private final Bundle orderidBundle;             // 单据ID
  private final Bundle ordernoBundle;            // 单据编号
  private final Bundle orderdateBundle;            // 单据日期
  private final Bundle partnerBundle;          // 往来单位
  private final Bundle partneridBundle;            // 往来单位ID
  private final Bundle departBundle;            // 部门
  private final Bundle departidBundle;              // 部门ID
  private final Bundle staffBundle;              // 经手人
  private final Bundle staffidBundle;            // 经手人ID
  private final Bundle settleBundle;                 // 结算单位
  private final Bundle settleidBundle;          // 结算单位ID
  private final Bundle auditBundle;              // 审核人
  private final Bundle auditidBundle;            // 审核人ID
  private final Bundle stockBundle;               // 库房
  private final Bundle storeidBundle;         // 库存ID
  private final Bundle outstockBundle;          // 出库库房
  private final Bundle outstockidBundle;            // 出库库存ID
  private final Bundle inTrayBundle;           // 使用入货架
  private final Bundle inTrayIdBundle;              // 入货架ID
  private final Bundle outTrayBundle;          // 使用出货架
  private final Bundle outTrayIdBundle;             // 出货架ID
  private final Bundle notesBundle;              // 摘要
  private final Bundle additionalBundle;         // 附加说明
  private final Bundle arrivedateBundle;         // 交货时间
  private final Bundle alreadypayBundle;// 此前应收
  private final Bundle alreadyprepayBundle;//此前预收
  private final Bundle memcardnoBundle;          // 会员卡
  private final Bundle pointmoneyBundle;        // 积分抵现
  private final Bundle pointvalueBundle;          // 兑换积分
  private final Bundle cardpayvalueBundle;    // 储值卡支付
  private final Bundle preferentialBundle;        // 整单折让
  private final Bundle orderdatetimeBundle;        // 单据日期时间
  private final Bundle pricetrackedBundle;        // 价格跟踪
  private final Bundle useridBundle;        // 用户ID
  private final Bundle deliverymanBundle;        // 送货联系人
  private final Bundle deliveryaddBundle;        // 送货地址
  private final Bundle reGetNoBundle;        // 是否重新生成编号
  private final Bundle deliveryMobileBundle;        // 送货联系人手机
  private final Bundle deliveryPhoneBundle;        // 送货联系人电话
  private final Bundle staffMobileBundle;        // 经手人手机
  private final Bundle staffPhoneBundle;        // 经手人电话
  /**
   * list1 and list2 hold the bill's lines; copy rebuilds both, and bindLifecycle observes them as
   * types "0" and "1".
   */
  private final Bundle list1Bundle;
  private final Bundle list2Bundle;
  private final Bundle deleteListBundle;
  private final Bundle vipCardBundle;
  private final Bundle deleteBundle;//删除标志
  private final Bundle offmodeBundle;//离线单据标志
  private final Bundle pricerateBundle;//价格档级
  private final Bundle unitMobileBundle;//往来单位手机
  private final Bundle unitPhoneBundle;//往来单位电话
  private final Bundle accountListBundle;//收付款账户
  /**
   * Holds the UUID the constructor generates when the stored one is empty; copies keep it because
   * the copied bundle is no longer empty.
   */
  private final Bundle uuidBundle;
  private final Bundle submitBundle;//提交标志
  private final Bundle isUseCheckBundle;//是否启用验货
  private final Bundle beginBillBundle;//开始起单天数
  private final Bundle dayOfBillBundle;//起单天数
  /**
   * Paired with propertyRefs[57], which has no accessor in this class.
   */
  private final Bundle detailColumnsBundle;
  private final Bundle billPhotosBundle;

  private final Bundle agentBundle;//司机
  /**
   * Paired with propertyRefs[60], read and written as an int.
   */
  private final Bundle agentIdBundle;
  private final Bundle agentMoneyBundle;       // 运费
  private final Bundle manifestBundle;//回单号
  /**
   * Holds the bit set that addFlags and clearFlags change.
   */
  private final Bundle flagBundle;

  /**
   * Filled by create from 要货机构, 发货机构 or 往来机构, depending on the bill type.
   */
  private final Bundle branchidBundle;
  private final Bundle branchBundle;
  private final Bundle invoiceBundle;
  /**
   * Set per bill type by the switch in create.
   */
  private final Bundle bussTypeBundle;
  private final Bundle costsettleidBundle;
  private final Bundle costsettleBundle;
  /**
   * taxTotalBundle and costTotalBundle back the tax_tatalmoney and cost_tatalmoney properties,
   * both stored as double.
   */
  private final Bundle taxTotalBundle;
  private final Bundle costTotalBundle;
  private final Bundle importBllTypeBundle;
  private final Bundle costShareModeBundle;      //  成本费用分摊方式
  private final Bundle freightShareModeBundle;   //  运费税金分摊方式


  /**
   * Always answers with getDefaultDatabase, which bindLifecycle then null-checks.
   */
  @Override
  public AmountStore getDatabase() {
    return getDefaultDatabase();
  }

  /**
   * Checks the raw key in dataBundle, not a property name. It suits raw entries such as 备注, not
   * the typed properties.
   */
  @Override
  public boolean containsKey(@NotNull String key) {
    return dataBundle.containsKey(key);
  }

  /**
   * The lookup type is the runtime class of defaultValue, so getOrDefault("x", 0) looks for an
   * Integer. The default comes back whenever findValue returns null.
   */
  @Override
  public Object getOrDefault(@NotNull String key, @NotNull Object defaultValue) {
    final Object value = findValue(defaultValue.getClass(), null, key);
    return value != null ? value : defaultValue;
  }

  /**
   * Like every getter here, this asks getBundleValue for the property's name and throws
   * NullPointerException naming the key and type when nothing comes back. Int getters go through
   * Number.intValue, so a stored Long 7 or Double 7.9 comes back as 7.
   */
  @Override
  public int getOrdertypeid() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[0].getName();
    final Object value = getBundleValue(type,this.ordertypeidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  /**
   * Each setter passes its bundle, this bill and the property reference to setBundleValue. The
   * index, here 1, must match the one the getter reads.
   */
  public void setOrderid(
          int p) {
    setBundleValue(this.orderidBundle, this, propertyRefs[1], p);
  }


  /**
   * Filled from 单据ID by Factory.create.
   */
  @Override
  public int getOrderid() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[1].getName();
    final Object value = getBundleValue(type,this.orderidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setOrderno(
          @NotNull String p) {
    setBundleValue(this.ordernoBundle, this, propertyRefs[2], p);
  }


  /**
   * Filled from 单据编号; an empty string is a valid value, but a missing one throws.
   */
  @Override
  @NotNull
  public String getOrderno() {
    final Class<String> type =String.class;
    final String name = propertyRefs[2].getName();
    final Object value = getBundleValue(type,this.ordernoBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setOrderdate(
          @NotNull String p) {
    setBundleValue(this.orderdateBundle, this, propertyRefs[3], p);
  }


  /**
   * The bill date as text from 单据日期, separate from orderdatetime.
   */
  @Override
  @NotNull
  public String getOrderdate() {
    final Class<String> type =String.class;
    final String name = propertyRefs[3].getName();
    final Object value = getBundleValue(type,this.orderdateBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setPartner(
          @NotNull String p) {
    setBundleValue(this.partnerBundle, this, propertyRefs[4], p);
  }


  @Override
  @NotNull
  public String getPartner() {
    final Class<String> type =String.class;
    final String name = propertyRefs[4].getName();
    final Object value = getBundleValue(type,this.partnerBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setPartnerid(
          int p) {
    setBundleValue(this.partneridBundle, this, propertyRefs[5], p);
  }


  /**
   * Filled from 往来单位ID converted by AppUtils.toInt.
   */
  @Override
  public int getPartnerid() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[5].getName();
    final Object value = getBundleValue(type,this.partneridBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setDepart(
          @NotNull String p) {
    setBundleValue(this.departBundle, this, propertyRefs[6], p);
  }


  @Override
  @NotNull
  public String getDepart() {
    final Class<String> type =String.class;
    final String name = propertyRefs[6].getName();
    final Object value = getBundleValue(type,this.departBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setDepartid(
          int p) {
    setBundleValue(this.departidBundle, this, propertyRefs[7], p);
  }


  @Override
  public int getDepartid() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[7].getName();
    final Object value = getBundleValue(type,this.departidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setStaff(
          @NotNull String p) {
    setBundleValue(this.staffBundle, this, propertyRefs[8], p);
  }


  @Override
  @NotNull
  public String getStaff() {
    final Class<String> type =String.class;
    final String name = propertyRefs[8].getName();
    final Object value = getBundleValue(type,this.staffBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setStaffid(
          int p) {
    setBundleValue(this.staffidBundle, this, propertyRefs[9], p);
  }


  /**
   * Filled from 经手人ID.
   */
  @Override
  public int getStaffid() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[9].getName();
    final Object value = getBundleValue(type,this.staffidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setSettle(
          @NotNull String p) {
    setBundleValue(this.settleBundle, this, propertyRefs[10], p);
  }


  @Override
  @NotNull
  public String getSettle() {
    final Class<String> type =String.class;
    final String name = propertyRefs[10].getName();
    final Object value = getBundleValue(type,this.settleBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setSettleid(
          int p) {
    setBundleValue(this.settleidBundle, this, propertyRefs[11], p);
  }


  /**
   * Filled from 结算单位ID.
   */
  @Override
  public int getSettleid() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[11].getName();
    final Object value = getBundleValue(type,this.settleidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setAudit(
          @NotNull String p) {
    setBundleValue(this.auditBundle, this, propertyRefs[12], p);
  }


  @Override
  @NotNull
  public String getAudit() {
    final Class<String> type =String.class;
    final String name = propertyRefs[12].getName();
    final Object value = getBundleValue(type,this.auditBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setAuditid(
          int p) {
    setBundleValue(this.auditidBundle, this, propertyRefs[13], p);
  }


  @Override
  public int getAuditid() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[13].getName();
    final Object value = getBundleValue(type,this.auditidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setStock(
          @NotNull String p) {
    setBundleValue(this.stockBundle, this, propertyRefs[14], p);
  }


  /**
   * For type 5 this holds the 库房1 name, because create overwrites it; other types keep the 库房2
   * name.
   */
  @Override
  @NotNull
  public String getStock() {
    final Class<String> type =String.class;
    final String name = propertyRefs[14].getName();
    final Object value = getBundleValue(type,this.stockBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setStoreid(
          int p) {
    setBundleValue(this.storeidBundle, this, propertyRefs[15], p);
  }


  /**
   * Type 5 bills hold 库存1ID here instead of 库存2ID.
   */
  @Override
  public int getStoreid() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[15].getName();
    final Object value = getBundleValue(type,this.storeidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setOutstock(
          @NotNull String p) {
    setBundleValue(this.outstockBundle, this, propertyRefs[16], p);
  }


  @Override
  @NotNull
  public String getOutstock() {
    final Class<String> type =String.class;
    final String name = propertyRefs[16].getName();
    final Object value = getBundleValue(type,this.outstockBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setOutstockid(
          int p) {
    setBundleValue(this.outstockidBundle, this, propertyRefs[17], p);
  }


  /**
   * For type 1002 bills created online, this holds 仓库ID instead of 库存1ID.
   */
  @Override
  public int getOutstockid() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[17].getName();
    final Object value = getBundleValue(type,this.outstockidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setInTray(
          boolean p) {
    setBundleValue(this.inTrayBundle, this, propertyRefs[18], p);
  }


  /**
   * Boolean getters cast straight to Boolean, so a stored value of any other type throws
   * ClassCastException rather than converting.
   */
  @Override
  public boolean getInTray() {
    final Class<Boolean> type =Boolean.class;
    final String name = propertyRefs[18].getName();
    final Object value = getBundleValue(type,this.inTrayBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
    }
    return (Boolean)value;
  }

  public void setInTrayId(
          int p) {
    setBundleValue(this.inTrayIdBundle, this, propertyRefs[19], p);
  }


  /**
   * The shelf ID is never set by create; it holds whatever the bundle or a later setInTrayId call
   * gives.
   */
  @Override
  public int getInTrayId() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[19].getName();
    final Object value = getBundleValue(type,this.inTrayIdBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setOutTray(
          boolean p) {
    setBundleValue(this.outTrayBundle, this, propertyRefs[20], p);
  }


  @Override
  public boolean getOutTray() {
    final Class<Boolean> type =Boolean.class;
    final String name = propertyRefs[20].getName();
    final Object value = getBundleValue(type,this.outTrayBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
    }
    return (Boolean)value;
  }

  public void setOutTrayId(
          int p) {
    setBundleValue(this.outTrayIdBundle, this, propertyRefs[21], p);
  }


  @Override
  public int getOutTrayId() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[21].getName();
    final Object value = getBundleValue(type,this.outTrayIdBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setNotes(
          @NotNull String p) {
    setBundleValue(this.notesBundle, this, propertyRefs[22], p);
  }


  @Override
  @NotNull
  public String getNotes() {
    final Class<String> type =String.class;
    final String name = propertyRefs[22].getName();
    final Object value = getBundleValue(type,this.notesBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setAdditional(
          @NotNull String p) {
    setBundleValue(this.additionalBundle, this, propertyRefs[23], p);
  }


  /**
   * For type 1002 bills created online, this can hold the 备注 text.
   */
  @Override
  @NotNull
  public String getAdditional() {
    final Class<String> type =String.class;
    final String name = propertyRefs[23].getName();
    final Object value = getBundleValue(type,this.additionalBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setArrivedate(
          @NotNull String p) {
    setBundleValue(this.arrivedateBundle, this, propertyRefs[24], p);
  }


  /**
   * Which key fed this depends on the bill type in create: 收款日期, 到货/取货日期, or 交货日期 for type 119.
   */
  @Override
  @NotNull
  public String getArrivedate() {
    final Class<String> type =String.class;
    final String name = propertyRefs[24].getName();
    final Object value = getBundleValue(type,this.arrivedateBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setAlreadypay(
          @NotNull BigDecimal p) {
    setBundleValue(this.alreadypayBundle, this, propertyRefs[25], p);
  }


  /**
   * Holds the parsed 此前应收/付 amount as a BigDecimal.
   */
  @Override
  @NotNull
  public BigDecimal getAlreadypay() {
    final Class<BigDecimal> type =BigDecimal.class;
    final String name = propertyRefs[25].getName();
    final Object value = getBundleValue(type,this.alreadypayBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + BigDecimal.class.getSimpleName() + "类型的键值对");
    }
    return (BigDecimal)value;
  }

  public void setAlreadyprepay(
          @NotNull BigDecimal p) {
    setBundleValue(this.alreadyprepayBundle, this, propertyRefs[26], p);
  }


  @Override
  @NotNull
  public BigDecimal getAlreadyprepay() {
    final Class<BigDecimal> type =BigDecimal.class;
    final String name = propertyRefs[26].getName();
    final Object value = getBundleValue(type,this.alreadyprepayBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + BigDecimal.class.getSimpleName() + "类型的键值对");
    }
    return (BigDecimal)value;
  }

  public void setMemcardno(
          @NotNull String p) {
    setBundleValue(this.memcardnoBundle, this, propertyRefs[27], p);
  }


  @Override
  @NotNull
  public String getMemcardno() {
    final Class<String> type =String.class;
    final String name = propertyRefs[27].getName();
    final Object value = getBundleValue(type,this.memcardnoBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setPointmoney(
          @NotNull BigDecimal p) {
    setBundleValue(this.pointmoneyBundle, this, propertyRefs[28], p);
  }


  @Override
  @NotNull
  public BigDecimal getPointmoney() {
    final Class<BigDecimal> type =BigDecimal.class;
    final String name = propertyRefs[28].getName();
    final Object value = getBundleValue(type,this.pointmoneyBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + BigDecimal.class.getSimpleName() + "类型的键值对");
    }
    return (BigDecimal)value;
  }

  public void setPointvalue(
          @NotNull BigDecimal p) {
    setBundleValue(this.pointvalueBundle, this, propertyRefs[29], p);
  }


  @Override
  @NotNull
  public BigDecimal getPointvalue() {
    final Class<BigDecimal> type =BigDecimal.class;
    final String name = propertyRefs[29].getName();
    final Object value = getBundleValue(type,this.pointvalueBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + BigDecimal.class.getSimpleName() + "类型的键值对");
    }
    return (BigDecimal)value;
  }

  public void setCardpayvalue(
          @NotNull BigDecimal p) {
    setBundleValue(this.cardpayvalueBundle, this, propertyRefs[30], p);
  }


  @Override
  @NotNull
  public BigDecimal getCardpayvalue() {
    final Class<BigDecimal> type =BigDecimal.class;
    final String name = propertyRefs[30].getName();
    final Object value = getBundleValue(type,this.cardpayvalueBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + BigDecimal.class.getSimpleName() + "类型的键值对");
    }
    return (BigDecimal)value;
  }

  public void setPreferential(
          @NotNull BigDecimal p) {
    setBundleValue(this.preferentialBundle, this, propertyRefs[31], p);
  }


  @Override
  @NotNull
  public BigDecimal getPreferential() {
    final Class<BigDecimal> type =BigDecimal.class;
    final String name = propertyRefs[31].getName();
    final Object value = getBundleValue(type,this.preferentialBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + BigDecimal.class.getSimpleName() + "类型的键值对");
    }
    return (BigDecimal)value;
  }

  /**
   * Holds the moment Factory.create ran, as a Date, unless setOrderdatetime replaced it later.
   */
  public Date getOrderdatetime() {
    final Class<Date> type =Date.class;
    final String name = propertyRefs[32].getName();
    final Object value = getBundleValue(type,this.orderdatetimeBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Date.class.getSimpleName() + "类型的键值对");
    }
    return (Date)value;
  }

  public void setOrderdatetime(@NotNull final Date p) {
    setBundleValue(this.orderdatetimeBundle, this, propertyRefs[32], p);
  }

  @Override
  public boolean getPricetracked() {
    final Class<Boolean> type =Boolean.class;
    final String name = propertyRefs[33].getName();
    final Object value = getBundleValue(type,this.pricetrackedBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
    }
    return (Boolean)value;
  }

  public void setPricetracked(final boolean p) {
    setBundleValue(this.pricetrackedBundle, this, propertyRefs[33], p);
  }

  /**
   * Called by the constructor with BaseApplication.getUserID() every time a BillData is built.
   */
  public void setUserid(final int p) {
    setBundleValue(this.useridBundle, this, propertyRefs[34], p);
  }

  public void setDeliveryman(
          @NotNull String p) {
    setBundleValue(this.deliverymanBundle, this, propertyRefs[35], p);
  }


  @Override
  @NotNull
  public String getDeliveryman() {
    final Class<String> type =String.class;
    final String name = propertyRefs[35].getName();
    final Object value = getBundleValue(type,this.deliverymanBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setDeliveryadd(
          @NotNull String p) {
    setBundleValue(this.deliveryaddBundle, this, propertyRefs[36], p);
  }

  /**
   * Type 119 bills hold 交货地址 here; other types hold 送货地址.
   */
  @NotNull
  @Override
  public String getDeliveryadd() {
    final Class<String> type =String.class;
    final String name = propertyRefs[36].getName();
    final Object value = getBundleValue(type,this.deliveryaddBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  /**
   * Read the same way as the other Boolean getters, so a missing value throws rather than reading
   * as false.
   */
  public boolean getReGetNo() {
    final Class<Boolean> type =Boolean.class;
    final String name = propertyRefs[37].getName();
    final Object value = getBundleValue(type,this.reGetNoBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
    }
    return (Boolean)value;
  }

  public void setReGetNo(final boolean p) {
    setBundleValue(this.reGetNoBundle, this, propertyRefs[37], p);
  }

  public void setDeliveryMobile(
          @NotNull String p) {
    setBundleValue(this.deliveryMobileBundle, this, propertyRefs[38], p);
  }

  @NotNull
  @Override
  public String getDeliveryMobile() {
    final Class<String> type =String.class;
    final String name = propertyRefs[38].getName();
    final Object value = getBundleValue(type,this.deliveryMobileBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setDeliveryPhone(
          @NotNull String p) {
    setBundleValue(this.deliveryPhoneBundle, this, propertyRefs[39], p);
  }

  public void setStaffMobile(
          @NotNull String p) {
    setBundleValue(this.staffMobileBundle, this, propertyRefs[40], p);
  }

  public void setStaffPhone(
          @NotNull String p) {
    setBundleValue(this.staffPhoneBundle, this, propertyRefs[41], p);
  }

  /**
   * copy uses this to give the new bill its own list container.
   */
  public void setList1(
          @NotNull List p) {
    setBundleValue(this.list1Bundle, this, propertyRefs[42], p);
  }


  /**
   * Returns the stored list itself, so adding or removing lines through it changes the bill
   * directly.
   */
  @Override
  public List getList1() {
    final Class<List> type =List.class;
    final String name = propertyRefs[42].getName();
    final Object value = getBundleValue(type,this.list1Bundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + List.class.getSimpleName() + "类型的键值对");
    }
    return (List)value;
  }

  public void setList2(
          @NotNull List p) {
    setBundleValue(this.list2Bundle, this, propertyRefs[43], p);
  }


  @Override
  public List getList2() {
    final Class<List> type =List.class;
    final String name = propertyRefs[43].getName();
    final Object value = getBundleValue(type,this.list2Bundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + List.class.getSimpleName() + "类型的键值对");
    }
    return (List)value;
  }

  /**
   * copy gives the new bill a list of fresh BillItem copies through this setter.
   */
  public final void setDeleteList(
          @NotNull List p) {
    setBundleValue(this.deleteListBundle, this, propertyRefs[44], p);
  }


  public final List getDeleteList() {
    final Class<List> type =List.class;
    final String name = propertyRefs[44].getName();
    final Object value = getBundleValue(type,this.deleteListBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + List.class.getSimpleName() + "类型的键值对");
    }
    return (List)value;
  }

  public void setVipCard(
          @NotNull Map p) {
    setBundleValue(this.vipCardBundle, this, propertyRefs[45], p);
  }

  /**
   * A raw Map; copy wraps it in a new LinkedHashMap, which keeps the entry order.
   */
  @Override
  public Map getVipCard() {
    final Class<Map> type =Map.class;
    final String name = propertyRefs[45].getName();
    final Object value = getBundleValue(type,this.vipCardBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Map.class.getSimpleName() + "类型的键值对");
    }
    return (Map)value;
  }

  public boolean getDelete() {
    final Class<Boolean> type =Boolean.class;
    final String name = propertyRefs[46].getName();
    final Object value = getBundleValue(type,this.deleteBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
    }
    return (Boolean)value;
  }

  public void setDelete(final boolean p) {
    setBundleValue(this.deleteBundle, this, propertyRefs[46], p);
  }

  public void setOffmode(final boolean p) {
    setBundleValue(this.offmodeBundle, this, propertyRefs[47], p);
  }


  /**
   * Set by create from the boolean key offline, before the type switch reads it.
   */
  @Override
  public boolean getOffmode() {
    final Class<Boolean> type =Boolean.class;
    final String name = propertyRefs[47].getName();
    final Object value = getBundleValue(type,this.offmodeBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
    }
    return (Boolean)value;
  }

  public void setPricerate(final int p) {
    setBundleValue(this.pricerateBundle, this, propertyRefs[48], p);
  }


  @Override
  public int getPricerate() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[48].getName();
    final Object value = getBundleValue(type,this.pricerateBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setUnitMobile(
          @NotNull String p) {
    setBundleValue(this.unitMobileBundle, this, propertyRefs[49], p);
  }

  public void setUnitPhone(
          @NotNull String p) {
    setBundleValue(this.unitPhoneBundle, this, propertyRefs[50], p);
  }

  public void setAccountList(
          @NotNull List p) {
    setBundleValue(this.accountListBundle, this, propertyRefs[51], p);
  }

  /**
   * A raw List of maps. create appends to it in place, and the account helpers below filter it by
   * PayType.
   */
  @NotNull
  @Override
  public List getAccountList() {
    final Class<List> type =List.class;
    final String name = propertyRefs[51].getName();
    final Object value = getBundleValue(type,this.accountListBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + List.class.getSimpleName() + "类型的键值对");
    }
    return (List)value;
  }

  /**
   * The constructor calls this on every build, so the bundle must yield a String under this
   * property or construction throws.
   */
  @NotNull
  public String getUUID() {
    final Class<String> type =String.class;
    final String name = propertyRefs[52].getName();
    final Object value = getBundleValue(type,this.uuidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setUUID(@NotNull final String p) {
    setBundleValue(this.uuidBundle, this, propertyRefs[52], p);
  }

  public void setSubmit(final boolean p) {
    setBundleValue(this.submitBundle, this, propertyRefs[53], p);
  }

  @Override
  public boolean getSubmit() {
    final Class<Boolean> type =Boolean.class;
    final String name = propertyRefs[53].getName();
    final Object value = getBundleValue(type,this.submitBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
    }
    return (Boolean)value;
  }

  /**
   * The setter's name differs from the property name: entry 54 is named isUseCheck, and that is
   * the name both accessors pass.
   */
  public void setIsUseCheckFlag(final boolean p) {
    setBundleValue(this.isUseCheckBundle, this, propertyRefs[54], p);
  }

  public boolean isUseCheck() {
    final Class<Boolean> type =Boolean.class;
    final String name = propertyRefs[54].getName();
    final Object value = getBundleValue(type,this.isUseCheckBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Boolean.class.getSimpleName() + "类型的键值对");
    }
    return (Boolean)value;
  }

  public void setBeginBill(final int p) {
    setBundleValue(this.beginBillBundle, this, propertyRefs[55], p);
  }

  public int getBeginBill() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[55].getName();
    final Object value = getBundleValue(type,this.beginBillBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setDayOfBill(final int p) {
    setBundleValue(this.dayOfBillBundle, this, propertyRefs[56], p);
  }

  public int getDayOfBill() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[56].getName();
    final Object value = getBundleValue(type,this.dayOfBillBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  /**
   * Uses entry 58, skipping entry 57; hasImages calls this before checking 图片数量.
   */
  public List getBillPhotos() {
    final Class<List> type =List.class;
    final String name = propertyRefs[58].getName();
    final Object value = getBundleValue(type,this.billPhotosBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + List.class.getSimpleName() + "类型的键值对");
    }
    return (List)value;
  }

  public void setAgent(
          @NotNull String p) {
    setBundleValue(this.agentBundle, this, propertyRefs[59], p);
  }

  @NotNull
  @Override
  public String getAgent() {
    final Class<String> type =String.class;
    final String name = propertyRefs[59].getName();
    final Object value = getBundleValue(type,this.agentBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  public void setAgentId(int p) {
    setBundleValue(this.agentIdBundle, this, propertyRefs[60], p);
  }
  @Override
  public int getAgentId() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[60].getName();
    final Object value = getBundleValue(type,this.agentIdBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }


  public void setAgentMoney(double p) {
    setBundleValue(this.agentMoneyBundle, this, propertyRefs[61], p);
  }
  /**
   * Read through Number.doubleValue, so a stored Integer 12 comes back as 12.0.
   */
  @Override
  public double getAgentMoney() {
    final Class<Double> type =Double.class;
    final String name = propertyRefs[61].getName();
    final Object value = getBundleValue(type,this.agentMoneyBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Double.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).doubleValue();
  }

  public void setManifest(
          @NotNull String p) {
    setBundleValue(this.manifestBundle, this, propertyRefs[62], p);
  }
  @Override
  @NotNull
  public String getManifest() {
    final Class<String> type =String.class;
    final String name = propertyRefs[62].getName();
    final Object value = getBundleValue(type,this.manifestBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  /**
   * A bit set: addFlags ORs bits in and clearFlags masks them out, and both read the current value
   * through this getter.
   */
  @Override
  public int getFlag() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[63].getName();
    final Object value = getBundleValue(type,this.flagBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setFlag(int p) {
    setBundleValue(this.flagBundle, this, propertyRefs[63], p);
  }

  /**
   * Holds the 要货机构 ID unless create replaced it for types 151, 154 or 155.
   */
  @Override
  public int getBranchid() {
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[64].getName();
    final Object value = getBundleValue(type,this.branchidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }

  public void setBranchid(int p) {
    setBundleValue(this.branchidBundle, this, propertyRefs[64], p);
  }


  @Override
  @NotNull
  public String getBranch() {
    final Class<String> type =String.class;
    final String name = propertyRefs[65].getName();
    final Object value = getBundleValue(type,this.branchBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }

  /**
   * Filled from 发票类型 converted to an int.
   */
  @Override
  public int getInvoice(){
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[66].getName();
    final Object value = getBundleValue(type,this.invoiceBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }
  /**
   * Throws for bills whose type the create switch left without a bussType, unless the bundle
   * supplied one.
   */
  @Override
  public int getBussType(){
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[67].getName();
    final Object value = getBundleValue(type,this.bussTypeBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }
  public void setBussType(int p){
    setBundleValue(this.bussTypeBundle, this, propertyRefs[67], p);
  }
  @Override
  public int getCostsettleid(){
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[68].getName();
    final Object value = getBundleValue(type,this.costsettleidBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }
  public void setCostsettleid(int p){
    setBundleValue(this.costsettleidBundle, this, propertyRefs[68], p);
  }
  @Override
  @NotNull
  public String getCostsettle(){
    final Class<String> type =String.class;
    final String name = propertyRefs[69].getName();
    final Object value = getBundleValue(type,this.costsettleBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + String.class.getSimpleName() + "类型的键值对");
    }
    return (String)value;
  }
  public void setCostsettle(@NotNull String p){
    setBundleValue(this.costsettleBundle, this, propertyRefs[69], p);
  }
  /**
   * Backed by taxTotalBundle and filled from 运费税金合计.
   */
  @Override
  public double getTax_tatalmoney(){
    final Class<Double> type =Double.class;
    final String name = propertyRefs[70].getName();
    final Object value = getBundleValue(type,this.taxTotalBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Double.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).doubleValue();
  }
  public void setTax_tatalmoney(double p){
    setBundleValue(this.taxTotalBundle, this, propertyRefs[70], p);
  }
  @Override
  public double getCost_tatalmoney(){
    final Class<Double> type =Double.class;
    final String name = propertyRefs[71].getName();
    final Object value = getBundleValue(type,this.costTotalBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Double.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).doubleValue();
  }
  public void setCost_tatalmoney(double p){
    setBundleValue(this.costTotalBundle, this, propertyRefs[71], p);
  }
  @Override
  public int getImportBllType(){
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[72].getName();
    final Object value = getBundleValue(type,this.importBllTypeBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }
  public void setImportBllType(int p){
    setBundleValue(this.importBllTypeBundle, this, propertyRefs[72], p);
  }
  /**
   * Passes the Chinese name from entry 73, 成本费用分摊方式, as the property name.
   */
  @Override
  public int getCostShareMode(){
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[73].getName();
    final Object value = getBundleValue(type,this.costShareModeBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }
  public void setCostShareMode(int p){
    setBundleValue(this.costShareModeBundle, this, propertyRefs[73], p);
  }
  /**
   * Passes the Chinese name from entry 74, 运费税金分摊方式, as the property name.
   */
  @Override
  public int getFreightShareMode(){
    final Class<Integer> type =Integer.class;
    final String name = propertyRefs[74].getName();
    final Object value = getBundleValue(type,this.freightShareModeBundle, name);
    if (value == null) {
      throw new NullPointerException(
              "没有找到名称为" + name + "类型为" + Integer.class.getSimpleName() + "类型的键值对");
    }
    return ((Number)value).intValue();
  }
  public void setFreightShareMode(int p){
    setBundleValue(this.freightShareModeBundle, this, propertyRefs[74], p);
  }

  /**
   * Writes entry 65, the same entry getBranch reads.
   */
  public void setBranch(@NotNull String p) {
    setBundleValue(this.branchBundle, this, propertyRefs[65], p);
  }

  public void setInvoice(int p){
    setBundleValue(this.invoiceBundle, this, propertyRefs[66], p);
  }

  /**
   * Builds a second bill over a copy of the bundle, then replaces the list and map properties with
   * new containers, so adding or removing entries on one bill does not touch the other.
   */
  @NotNull
  public final BillData copy(){
    // The copied bundle still holds this bill's UUID, so the constructor keeps it. userid,
    // however, is reset.
    final BillData bill = new BillData(new Bundle(dataBundle));
    final List list1 = this.getList1();
    final Collection<Object> copiedList1 = new ArrayList<>(list1.size());
    for (Object element : list1) {
      // Every element must be a BillItem or the cast throws ClassCastException.
      final BillItem item = (BillItem) element;
      // The item objects are shared, not copied, so dropping illegal here also drops it from this
      // bill's lines.
      item.remove("illegal");
      copiedList1.add(item);
    }
    // Written through the new bill, so it lands in the copied bundle and leaves this bill's list1
    // in place.
    bill.setList1(new ArrayList<>(copiedList1));
    final List list2 = this.getList2();
    final Collection<Object> copiedList2 = new ArrayList<>(list2.size());
    for (Object element : list2) {
      final BillItem item = (BillItem) element;
      item.remove("illegal");
      copiedList2.add(item);
    }
    bill.setList2(new ArrayList<>(copiedList2));
    final List deleteList = this.getDeleteList();
    final Collection<Object> copiedDeleteList = new ArrayList<>(deleteList.size());
    for (Object element : deleteList) {
      // Unlike the two line lists, deleted lines are wrapped in new BillItem objects.
      copiedDeleteList.add(new BillItem((BillItem) element));
    }
    bill.setDeleteList(new ArrayList<>(copiedDeleteList));
    final List accountList = this.getAccountList();
    final Collection<Object> copiedAccountList = new ArrayList<>(accountList.size());
    for (Object element : accountList) {
      // Each account map becomes a new HashMap with the same entries. The entry values themselves
      // are shared.
      copiedAccountList.add(new HashMap<>((Map) element));
    }
    bill.setAccountList(new ArrayList<>(copiedAccountList));
    // Bundle values not replaced here, such as billPhotos, stay shared through the shallow bundle
    // copy.
    bill.setVipCard(
            new LinkedHashMap<>(this.getVipCard())
    );

    return bill;
  }
  /**
   * Clears only the given bits: with flags 6 (binary 110) and p 2, ~2 & 6 gives 4.
   */
  public void clearFlags(int p){
    setFlag(~p & getFlag());
  }

  /**
   * Sets the given bits and keeps the rest: with flags 6 and p 1, 1 | 6 gives 7.
   */
  @Override
  public void addFlags(int p){
    setFlag(p | getFlag());
  }

  // 现金银行账户(PayType 为 0)只有一个时返回其账户ID,多个时返回 -99999
  public int getSingleAccountId(){
    // Builds the PayType 0 subset first, so entries of other types never affect the count.
    final List<Map> records = new ArrayList<>();
    for (Object v : this.getAccountList()) {
      if (AppUtils.toInt(((Map) v).get("PayType")) == 0) records.add((Map) v);
    }
    // Returns 0 when there is no cash/bank account at all.
    if(records.isEmpty()) return 0;
    if(records.size()==1){
      return AppUtils.toInt(records.get(0).get("账户ID"));
    }else{
      // Any two or more cash/bank accounts give -99999 whatever their IDs, so callers must test
      // for it before using the value as a real ID.
      return -99999;
    }
  }

  @Override
  @NotNull
  public String getCashBankName(){
    final List<Map> records = new ArrayList<>();
    for (Object v : this.getAccountList()) {
      if (AppUtils.toInt(((Map) v).get("PayType")) == 0) records.add((Map) v);
    }
    if(records.isEmpty()) return "";
    if(records.size()==1){
      // The stored name must be a String or the cast throws. A missing name becomes "".
      final String accountName = (String) records.get(0).get("账户名称");
      return accountName != null ? accountName : "";
    }else{
      return "现金银行多账户";
    }
  }

  @Override
  @NotNull
  public String getCostBankName(){
    final List<Map> records = new ArrayList<>();
    for (Object v : this.getAccountList()) {
      if (AppUtils.toInt(((Map) v).get("PayType")) == 2) records.add((Map) v);
    }
    if(records.isEmpty()) return "";
    if(records.size()==1){
      final String accountName = (String) records.get(0).get("账户名称");
      return accountName != null ? accountName : "";
    }else{
      return "现金银行多账户";
    }
  }

  @Override
  @NotNull
  public BigDecimal getCashAccountTotal(){
    final List<Map> records = new ArrayList<>();
    for (Object v : this.getAccountList()) {
      if (AppUtils.toInt(((Map) v).get("PayType")) == 0) records.add((Map) v);
    }
    // Starts at BigDecimal.ZERO, so a bill with no cash/bank account totals 0.
    BigDecimal total = BigDecimal.ZERO;
    for(Map item:records){
      total = total.add(AppUtils.toBigDecimal(item.get("支付金额")));
    }
    return total;
  }
  @Override
  @NotNull
  public BigDecimal getCostAccountTotal(){
    final List<Map> records = new ArrayList<>();
    for (Object v : this.getAccountList()) {
      if (AppUtils.toInt(((Map) v).get("PayType")) == 2) records.add((Map) v);
    }
    BigDecimal total = BigDecimal.ZERO;
    for(Map item:records){
      total = total.add(AppUtils.toBigDecimal(item.get("支付金额")));
    }
    return total;
  }

  /**
   * The stock count bill (盘点采集单), whose lines carry no serials, notes or source bills.
   */
  public boolean isSpecial() {
    return getOrdertypeid() == 1002;
  }

  /**
   * Sales-side bills: 销售单, 销售退货单, 销售订单 and 销售换货单.
   */
  public boolean isSale() {
    // Type 4 is in both this list and isReturn's, so a bill can be a sale and a return at once.
    return ArraysKt.contains(new int[]{1, 4, 6, 14}, getOrdertypeid());
  }

  /**
   * Return bills: 进货退货单, 销售退货单 and the branch return bills 152 and 153.
   */
  public boolean isReturn() {
    return ArraysKt.contains(new int[]{3, 4, 152, 153}, getOrdertypeid());
  }

  /**
   * Purchase-side bills (进货单, 进货退货单, 进货订单), whose prices are purchase costs, so showing
   * them needs the cost permission too.
   */
  public boolean hasPrice() {
    // Type 3 appears here and in isReturn; type 5 is also the type whose in warehouse create moves
    // to 库房1.
    return ArraysKt.contains(new int[]{0, 3, 5}, getOrdertypeid());
  }

  /**
   * Images may be added to the bill: the 单据图片 right of its bill type (the same right that shows
   * the photo row of the bill entry), as the bill's viewer puts it into the bundle.
   */
  public boolean isImageAllowed() {
    // Reads the raw entry with get, so any stored type is accepted; a missing key hands null to
    // AppUtils.toBoolean.
    return AppUtils.toBoolean(dataBundle.get("单据图片"));
  }

  /**
   * The bill has images: photos taken with it, or an image count above 0 in its header row.
   */
  public boolean hasImages() {
    // getBillPhotos runs first and throws when no photo list is stored, so 图片数量 is never reached
    // in that case.
    return !getBillPhotos().isEmpty() || AppUtils.toInt(dataBundle.get("图片数量")) > 0;
  }

  /**
   * Whether the goods of one list (side 0 the main list, 1 the in list) leave the warehouse.
   */
  public boolean isOutbound(int side) {
    // Delegates with the stored bill type, so it throws when the bundle yields none.
    return isOutbound(getOrdertypeid(), side);
  }

  /**
   * Bill types whose main list takes goods out of a warehouse; the exchange bill (14) takes them
   * out on its first list only.
   */
  public static boolean isOutbound(int billType, int side) {
    // Type 14 is handled before the list, so its side 0 is outbound even though 14 is not in the
    // array.
    if (billType == 14) return side == 0;
    // Only side 0 can be outbound. Type 1 with side 0 gives true, type 1 with side 1 gives false,
    // and type 4 gives false on either side.
    return side == 0 && ArraysKt.contains(new int[]{1, 3, 6, 7, 136, 150, 152, 1002}, billType);
  }

  /**
   * Watches the amount store for this bill, with the subscription tied to the given lifecycle.
   * Nothing is observed when getDatabase returns null.
   */
  public final void bindLifecycle(@NotNull androidx.lifecycle.Lifecycle lifecycle) {
    final AmountStore db = getDatabase();
    if(db!=null){
      final BillData bill= this;
      // Each observeAll emission triggers the list1 observation, and each of its results triggers
      // the list2 observation. concatMap handles these one after another, and the emitted values
      // only act as triggers.
      db.observeAll()
        .concatMap(s->flowOfList1(db, bill, s))
        .concatMap((b)-> flowOfList2(db, bill,b))
        .subscribe(lifecycle);
    }
  }
  /**
   * Ignores s and reads list1 when called, so each emission observes the list the bill holds at
   * that moment.
   */
  private static Flow<Boolean> flowOfList1(AmountStore db,BillData bill,String s) {
    return db.observeByType(bill.getList1(),"0");
  }
  /**
   * Ignores b and observes the current list2 under type "1".
   */
  private static Flow<Boolean> flowOfList2(AmountStore db, BillData bill, Boolean b) {
    return db.observeByType(bill.getList2(),"1");
  }
}
