/*
 * Builds the JSON payload and the item summary string for a bill held in a Bundle. Factory.create
 * picks a concrete subclass from Bundle flags and the order type, and each subclass supplies its
 * JsonBuilder through createView. The first call to getView, toString or toJson runs setUp, which
 * recomputes totals, runs the subclass's validate and recomputes them again, then stamps the
 * builder with a version and the current user id. refreshTotals fills the BigDecimal totals,
 * payTotal and the output string from the BillData lists, and writes three totals back into the
 * Bundle. The nested Function1 and Function2 classes are value mappers, used by ListBuilder or
 * exposed through getters; several change their result when isFreeGiftEnabled is true.
 */
package app.order;

import android.os.Bundle;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.AppUtils;
import app.util.BillUtils;

import app.bill.BillData;
import app.bill.BillItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public abstract class OrderSummary {

    /**
     * Maps a list id to -1 when isFreeGiftEnabled is true and passes it through otherwise, so 4
     * becomes -1 or stays 4. ListBuilder attaches it to the "ListID" entry. The DataSupply
     * argument is only null-checked.
     */
    static final class ListIdSelector extends Lambda implements Function2 {
        final OrderSummary summary;

        ListIdSelector(OrderSummary orderSummary) {
            super(2);
            this.summary = orderSummary;
        }

        public final Integer resolveListId(int i, DataSupply unexpected) {
            Intrinsics.checkNotNullParameter(unexpected, "<anonymous parameter 1>");
            return this.summary.isFreeGiftEnabled() ? -1 : i;
        }

        @Override
        public Object invoke(Object o, Object o1) {
            // Bridge used through the Function2 interface: the first argument must be a Number,
            // otherwise the cast throws ClassCastException.
            return resolveListId(((Number) o).intValue(), (DataSupply) o1);
        }
    }

    /**
     * Zeroes the paid amount when isFreeGiftEnabled is true, so 25.5 becomes 0.0; otherwise the
     * amount is returned unchanged. ListBuilder uses it for "支付金额".
     */
    static final class ChargeAmountSelector extends Lambda implements Function2 {
        final OrderSummary summary;

        ChargeAmountSelector(OrderSummary orderSummary) {
            super(2);
            this.summary = orderSummary;
        }

        public final Double resolveAmount(double d, DataSupply unexpected) {
            Intrinsics.checkNotNullParameter(unexpected, "<anonymous parameter 1>");
            return this.summary.isFreeGiftEnabled() ? 0. : d;
        }

        @Override
        public Object invoke(Object o, Object o1) {
            return resolveAmount(((Number) o).doubleValue(), (DataSupply) o1);
        }
    }

    /**
     * Stateless shared mapper that ignores its receiver and returns BaseApplication's user id each
     * time it is invoked. ViewBuilder registers it through addUserId.
     */
    static final class UserIdProvider extends Lambda implements Function1 {
        public static final UserIdProvider INSTANCE = new UserIdProvider();

        UserIdProvider() {
            super(1);
        }

        public final Integer provideUserId(IntJsonField intJsonField) {
            Intrinsics.checkNotNullParameter(intJsonField, "$this$userId");
            return BaseApplication.getUserID();
        }

        @Override
        public Object invoke(Object o) {
            return provideUserId((IntJsonField) o);
        }
    }

    /**
     * Turns any count of zero or below into -1 and leaves positive counts alone: 0 and -3 give -1,
     * 5 gives 5. The constructor stores this single instance as countMapper.
     */
    static final class CountMapper extends Lambda implements Function2 {
        public static final CountMapper INSTANCE = new CountMapper();

        CountMapper() {
            super(2);
        }

        public final Integer toCountOrNegative(int i, DataSupply unexpected) {
            Intrinsics.checkNotNullParameter(unexpected, "<anonymous parameter 1>");
            return i <= 0 ? -1 : i;
        }

        @Override
        public Object invoke(Object o, Object o1) {
            return toCountOrNegative(((Number) o).intValue(), (DataSupply) o1);
        }
    }

    /**
     * Returns the same fixed literal whatever item it is applied to; ViewBuilder registers it
     * through addVersion.
     */
    static final class TitleProvider extends Lambda implements Function1 {
        public static final TitleProvider INSTANCE = new TitleProvider();

        TitleProvider() {
            super(1);
        }

        public final String provideTitle(TextJsonItem textJsonItem) {
            Intrinsics.checkNotNullParameter(textJsonItem, "$this$ver");
            return "U+FX";
        }

        @Override
        public Object invoke(Object o) {
            return provideTitle((TextJsonItem) o);
        }
    }

    /**
     * Returns true for the items appendItems must leave out: gift items, items with a quantity of
     * 0 or less, and items with a negative list id. It is used with filterNot, so true means
     * excluded; a line with quantity 0.0 never reaches the output string.
     */
    static final class ValidItemFilter extends Lambda implements Function1 {
        public static final ValidItemFilter INSTANCE = new ValidItemFilter();

        ValidItemFilter() {
            super(1);
        }

        public final Boolean isSkippable(BillItem billItem) {
            Intrinsics.checkNotNullParameter(billItem, "it");
            return billItem.get赠品() || billItem.get数量() <= 0.0 || billItem.getListID() < 0;
        }

        @Override
        public Object invoke(Object o) {
            return isSkippable((BillItem) o);
        }
    }

    public static final class Factory {
        private Factory() {
        }

        public /* synthetic */ Factory(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }

        /**
         * Chooses the subclass in a fixed priority order. The "yh" flag wins over the order type:
         * when it is set, "component" alone decides between BillFormPage and PromoOrderSubmit.
         * Otherwise ordertypeid, 1 when absent, is compared with the explicit ids first and only
         * then with the two BillUtils predicates, so an explicitly listed id never reaches those
         * predicates; an id matching nothing gets OrderSubmitTask.
         */
        public final OrderSummary create(Bundle postData) {
            Intrinsics.checkNotNullParameter(postData, "postData");
            boolean yh = postData.getBoolean("yh", false);
            int orderTypeId = postData.getInt("ordertypeid", 1);
            if (yh) {
                return postData.getBoolean("component", false) ? new BillFormPage(postData) : new PromoOrderSubmit(postData);
            }

            return (orderTypeId == 1002 ? new InstockRequest(postData) :
                    (ArraysKt.contains(new int[]{6, 5}, orderTypeId) ? new OrderBuilder(postData) :
                            (ArraysKt.contains(new int[]{101, 100, 103}, orderTypeId) ? new PaymentOrderSubmit(postData) :
                                    (ArraysKt.contains(new int[]{102, 105}, orderTypeId) ? new BillSubmitValidator(postData) :
                                            (158 == orderTypeId ? new OrderSubmitRequest(postData) :
                                                    (159 == orderTypeId ? new OrderSubmitParams(postData) :
                                                            (119 == orderTypeId ? new OutstockRequest(postData) :
                                                                    (BillUtils.isInstitutionGoodsBill(orderTypeId) ? new ProductOrderSubmit(postData) :
                                                                            (BillUtils.isInstitutionPaymentBill(orderTypeId) ? new SettlementOrderSubmit(postData) : new OrderSubmitTask(postData))))))))));
        }
    }



    public static final Factory factory = new Factory((DefaultConstructorMarker) null);
    /**
     * Sum of "cosmoney" over the first list; for order type 14 the second list's cost is
     * subtracted.
     */
    private BigDecimal costTotal;
    private BigDecimal costTotalMoney;
    /**
     * The Bundle the bill was built from; refreshTotals writes "totaldismoney", "incTaxmoney" and
     * "totalNum" back into it, so the caller's Bundle is changed.
     */
    private final Bundle bundle;
    private final BillData data;
    private final Function2 countMapper;
    /**
     * Holds the JsonBuilder made by ViewBuilder; building it runs setUp and createView, and a
     * successful build is kept for later calls.
     */
    private final Lazy viewLazy;
    private BigDecimal totalDisMoney;
    private BigDecimal incTaxMoney;
    private BigDecimal giftsMoney;
    private BigDecimal goodsCount;
    /**
     * totalNumber and number both come from the same "number" sum and get the same order type 14
     * adjustment, so they hold equal values after each refreshTotals.
     */
    private BigDecimal totalNumber;
    private BigDecimal number;
    /**
     * Sum of "支付金额" over the accounts whose "ListID" is 0 or more, set by refreshTotals.
     */
    private BigDecimal payTotal;
    private BigDecimal totalMoney;
    /**
     * Item summary string rebuilt by each refreshTotals from both lists, one record per kept item,
     * each record ending in ";".
     */
    private final StringBuilder output;
    private final int accountId;

    private final int orderType;
    private final int payChannel;
    private final Function2 signedAmountMapper;
    private BigDecimal freightTax;


    private final int sortMode;

    private final boolean freeGiftEnabled;


    private final Function2 listBuilder;


    /**
     * Reads the fixed settings from a BillData made from the Bundle and sets every total to zero,
     * so getters return ZERO rather than null before the first refreshTotals. accountId,
     * payChannel, sortMode and freeGiftEnabled are taken from getOrderid, getOutstockid,
     * getStoreid and getDelete respectively and never change afterwards.
     */
    public OrderSummary(Bundle bundle) {
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        this.bundle = bundle;
        this.data = new BillData(bundle);
        // Only registers the builder; nothing is computed or validated until getView is first
        // called.
        this.viewLazy = LazyKt.lazy(new ViewBuilder());
        this.orderType = this.data.getOrdertypeid();
        this.freeGiftEnabled = this.data.getDelete();
        this.accountId = this.data.getOrderid();
        this.payChannel = this.data.getOutstockid();
        this.sortMode = this.data.getStoreid();
        BigDecimal zERO = BigDecimal.ZERO;
        Intrinsics.checkNotNullExpressionValue(zERO, "ZERO");
        this.totalNumber = zERO;
        zERO = BigDecimal.ZERO;
        Intrinsics.checkNotNullExpressionValue(zERO, "ZERO");
        this.number = zERO;
        zERO = BigDecimal.ZERO;
        Intrinsics.checkNotNullExpressionValue(zERO, "ZERO");
        this.totalMoney = zERO;
        zERO = BigDecimal.ZERO;
        Intrinsics.checkNotNullExpressionValue(zERO, "ZERO");
        this.totalDisMoney = zERO;
        zERO = BigDecimal.ZERO;
        Intrinsics.checkNotNullExpressionValue(zERO, "ZERO");
        this.incTaxMoney = zERO;
        zERO = BigDecimal.ZERO;
        Intrinsics.checkNotNullExpressionValue(zERO, "ZERO");
        this.giftsMoney = zERO;
        zERO = BigDecimal.ZERO;
        Intrinsics.checkNotNullExpressionValue(zERO, "ZERO");
        this.goodsCount = zERO;
        zERO = BigDecimal.ZERO;
        Intrinsics.checkNotNullExpressionValue(zERO, "ZERO");
        this.costTotal = zERO;
        this.payTotal = zERO;
        zERO = BigDecimal.ZERO;
        Intrinsics.checkNotNullExpressionValue(zERO, "ZERO");
        this.costTotalMoney = zERO;
        this.freightTax = BigDecimal.ZERO;
        this.signedAmountMapper = new SignedAmountMapper();
        this.countMapper = OrderSummary.CountMapper.INSTANCE;
        this.output = new StringBuilder();
        this.listBuilder = new ListBuilder();
    }

    /**
     * Appends one record per kept item to output, in list order, with five comma-separated fields:
     * the "商品ID" value passed through nullToEmpty, "1" or "0" from "赠品", the tax-inclusive amount,
     * "1" or "0" for the special-price flag, and quantity times conversion rate.
     */
    private final void appendItems(List list) {
        // The sequence is lazy, so ValidItemFilter runs as the loop pulls each item.
        Sequence items = SequencesKt.filterNot(CollectionsKt.asSequence((Iterable) list), OrderSummary.ValidItemFilter.INSTANCE);
        StringBuilder sb = this.output;
        for (Iterator iterator = items.iterator(); iterator.hasNext();) {
            BillItem t = (BillItem) iterator.next();
            sb.append(BillUtils.nullToEmpty(t.get("商品ID")));
            sb.append(",");
            sb.append(AppUtils.toBoolean(t.get("赠品")) ? "1" : "0");
            sb.append(",");
            // Tax-inclusive amount is "折后金额" × (1 + "税率" / 100), with the rate rounded HALF_UP to
            // discountScale places before and after the division. An amount of 100 at a rate of 13
            // gives 100 × 1.13 = 113 before formatAmount and toDisplayValue format it.
            sb.append(
                    BillUtils.toDisplayValue(
                            AppUtils.formatAmount(
                                    AppUtils.toBigDecimal(
                                            t.get("折后金额")
                                    ).multiply(
                                            BigDecimal.ONE.add(
                                                    AppUtils.toBigDecimal(t.get("税率"))
                                                            .setScale(BillUtils.discountScale, RoundingMode.HALF_UP)
                                                            .divide(BillUtils.HUNDRED, BillUtils.discountScale, RoundingMode.HALF_UP)
                                            )
                                    )
                            )
                    )
            );
            sb.append(",");
            // "1" when get特价() contains the literal "特价", otherwise "0".
            sb.append(BillUtils.nullToEmpty(StringsKt.contains(t.get特价(), "特价", false) ? "1" : "0"));
            sb.append(",");
            // Quantity is scaled by the conversion rate, so 2 at a rate of 12 is written as 24.
            sb.append(t.get数量() * t.get换算率());
            sb.append(";");
        }
    }


    /**
     * Throws IllegalArgumentException when the list holds duplicate lines the settings do not
     * allow. Lines with a negative "ListID" are ignored; the rest are grouped by the ("商品ID",
     * "单位ID") pair. Without z, any group of two or more lines fails. With z, a group whose first
     * line passes checkRangeFive may hold several lines, but no two of them may share the key
     * built from "批号", "出厂日期", "成本价", "货位ID" and "批次单据编号_ID".
     */
    protected final void checkDuplicateItems(List list, boolean z) {
        Intrinsics.checkNotNullParameter(list, "list");
        Iterable iterable = (Iterable)list;
        List arrayList = new ArrayList();
        boolean z2 = false;
        Iterator it2 = iterable.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            if (AppUtils.toInt(((BillItem)next).get("ListID")) >= 0) {
                arrayList.add(next);
            }
        }
        // group items by goods id and unit id
        Map linkedHashMap = new LinkedHashMap();
        Iterator it3 = arrayList.iterator();
        while (it3.hasNext()) {
            Object next2 = it3.next();
            BillItem billItem = (BillItem)next2;
            Pair pair = TuplesKt.to(AppUtils.toInt(billItem.get("商品ID")), AppUtils.toInt(billItem.get("单位ID")));
            Object obj = linkedHashMap.get(pair);
            if (obj == null) {
                ArrayList arrayList2 = new ArrayList();
                linkedHashMap.put(pair, arrayList2);
                obj = arrayList2;
            }
            ((List)obj).add(next2);
        }
        Iterator it4 = linkedHashMap.entrySet().iterator();
        while (it4.hasNext()) {
            Map.Entry entry = (Map.Entry) it4.next();
            BillItem billItem2 = (BillItem) CollectionsKt.first((List) entry.getValue());
            // Only the first line of each group is tested, so its answer applies to the whole
            // group; checkRangeFive is called only when z is true.
            boolean z4 = z && billItem2.checkRangeFive(this.orderType, 0, false, this.data.getBussType());
            boolean z6 = true;
            if (!z4) {
                // z6 stays true only for a single-line group; two lines of the same goods in the
                // same unit make it false and lead to the throw below.
                z6 = true ^ (((List) entry.getValue()).size() > 1);
            }
            if (z6) {
                // A single-line group without the z exemption has nothing left to check.
                if (!z4) {
                    continue;
                }
                // same goods are only allowed when batch, dates, cost, location and batch bill differ
                Iterable iterable2 = (Iterable) entry.getValue();
                Map linkedHashMap2 = new LinkedHashMap();
                Iterator it5 = iterable2.iterator();
                while (it5.hasNext()) {
                    BillItem billItem3 = (BillItem)it5.next();
                    // A missing location or batch-bill id counts as -1, so two lines lacking both
                    // agree on those parts. Lines with batches "A1" and "A2" fall into different
                    // subgroups and pass; two lines with identical values fall together and cause
                    // the throw.
                    String str = "" + billItem3.get("批号") + billItem3.get("出厂日期") + billItem3.get("成本价") + AppUtils.toIntOr(billItem3.get("货位ID"), -1) + AppUtils.toIntOr(billItem3.get("批次单据编号_ID"), -1);
                    Object obj2 = linkedHashMap2.get(str);
                    if (obj2 == null) {
                        ArrayList arrayList3 = new ArrayList();
                        linkedHashMap2.put(str, arrayList3);
                        obj2 = arrayList3;
                    }
                    ((List)obj2).add(billItem3);
                }
                if (linkedHashMap2.isEmpty()) {
                    continue;
                }
                Iterator it6 = linkedHashMap2.entrySet().iterator();
                while (true) {
                    if (it6.hasNext()) {
                        // Stops at the first subgroup holding more than one line.
                        if (((List)((Map.Entry)it6.next()).getValue()).size() > 1) {
                            z2 = true;
                            break;
                        }
                    } else {
                        break;
                    }
                }
                if (z2) {
                    throw new IllegalArgumentException("当前设置不允许多条相同商品，请检查商品或修改设置".toString());
                }
            } else {
                throw new IllegalArgumentException("当前设置不允许多条相同商品，请检查商品或修改设置".toString());
            }
        }
    }

    /**
     * Recomputes every total and the output string from the current BillData, so it can be called
     * repeatedly; setUp calls it twice. Totals come from AppUtils.sumOrderTotals over the first
     * list, a missing key giving ZERO. For order type 14 with a non-empty second list, money
     * totals subtract that list's sums while counts add them. It then writes three totals into the
     * Bundle and sums the account payments into payTotal.
     */
    public void refreshTotals() {
        // Clearing first keeps records from an earlier call out of the new string; the first
        // list's records come before the second's.
        this.output.setLength(0);
        this.appendItems(this.data.getList1());
        this.appendItems(this.data.getList2());

        // Only the first list feeds these totals; the second list is used only in the order type
        // 14 branch below.
        Map sumMap = AppUtils.sumOrderTotals(this.data.getList1());

        BigDecimal number = (BigDecimal) sumMap.get("number");
        if (number == null) {
            number = BigDecimal.ZERO;
            Intrinsics.checkNotNullExpressionValue(number, "ZERO");
        }
        this.number = number;


        BigDecimal money = (BigDecimal) sumMap.get("totalmoney");
        if (money == null) {
            money = BigDecimal.ZERO;
            Intrinsics.checkNotNullExpressionValue(money, "ZERO");
        }
        this.totalMoney = money;


        BigDecimal gifsMoney = (BigDecimal) sumMap.get("gifsmoney");
        if (gifsMoney == null) {
            gifsMoney = BigDecimal.ZERO;
            Intrinsics.checkNotNullExpressionValue(gifsMoney, "ZERO");
        }
        this.giftsMoney = gifsMoney;


        BigDecimal disMoney = (BigDecimal) sumMap.get("totaldismoney");
        if (disMoney == null) {
            disMoney = BigDecimal.ZERO;
            Intrinsics.checkNotNullExpressionValue(disMoney, "ZERO");
        }
        this.totalDisMoney = disMoney;


        BigDecimal incTaxMoney = (BigDecimal) sumMap.get("incTaxmoney");
        if (incTaxMoney == null) {
            incTaxMoney = BigDecimal.ZERO;
            Intrinsics.checkNotNullExpressionValue(incTaxMoney, "ZERO");
        }
        this.incTaxMoney = incTaxMoney;


        BigDecimal goodscount = (BigDecimal) sumMap.get("goodscount");
        if (goodscount == null) {
            goodscount = BigDecimal.ZERO;
            Intrinsics.checkNotNullExpressionValue(goodscount, "ZERO");
        }
        this.goodsCount = goodscount;


        BigDecimal cosmoney = (BigDecimal) sumMap.get("cosmoney");
        if (cosmoney == null) {
            cosmoney = BigDecimal.ZERO;
            Intrinsics.checkNotNullExpressionValue(cosmoney, "ZERO");
        }
        this.costTotal = cosmoney;


        // Reads the same "number" key as above, so totalNumber starts equal to number.
        BigDecimal number2 = (BigDecimal) sumMap.get("number");
        if (number2 == null) {
            number2 = BigDecimal.ZERO;
            Intrinsics.checkNotNullExpressionValue(number2, "ZERO");
        }
        this.totalNumber = number2;


        BigDecimal costTotalMoney = (BigDecimal) sumMap.get("costTotalMoney");
        if (costTotalMoney == null) {
            costTotalMoney = BigDecimal.ZERO;
            Intrinsics.checkNotNullExpressionValue(costTotalMoney, "ZERO");
        }
        this.costTotalMoney = costTotalMoney;


        BigDecimal freightTax = (BigDecimal) sumMap.get("freightTax");
        if (freightTax == null) {
            freightTax = BigDecimal.ZERO;
        }
        this.freightTax = freightTax;


        // "totalmoney" of 500 in the first list and 120 in the second gives 380, while "number" of
        // 10 and 4 gives 14. costTotalMoney and freightTax keep the first list's values.
        if (this.orderType == 14 && !BillUtils.isEmptyValue(this.data.getList2())) {
            Map out = AppUtils.sumOrderTotals(this.data.getList2());

            BigDecimal moneyCount = this.totalMoney;
            BigDecimal outCalculate = (BigDecimal) out.get("totalmoney");
            moneyCount = moneyCount.subtract(outCalculate);
            Intrinsics.checkNotNullExpressionValue(moneyCount, "moneyCount.subtract(outCalculate[\"totalmoney\"])");
            this.totalMoney = moneyCount;


            BigDecimal totalDisMoney = this.totalDisMoney;
            BigDecimal outCalculate2 = (BigDecimal) out.get("totaldismoney");
            totalDisMoney = totalDisMoney.subtract(outCalculate2);
            Intrinsics.checkNotNullExpressionValue(totalDisMoney, "totalDisMoney.subtract(o…lculate[\"totaldismoney\"])");
            this.totalDisMoney = totalDisMoney;



            BigDecimal incTaxSum = this.incTaxMoney;
            BigDecimal outCalculate4 = (BigDecimal) out.get("incTaxmoney");
            incTaxSum = incTaxSum.subtract(outCalculate4);
            Intrinsics.checkNotNullExpressionValue(incTaxSum, "incTaxMoney.subtract(outCalculate[\"incTaxmoney\"])");
            this.incTaxMoney = incTaxSum;

            BigDecimal totalCostMoney = this.costTotal;
            BigDecimal outCalculate6 = (BigDecimal) out.get("cosmoney");
            totalCostMoney = totalCostMoney.subtract(outCalculate6);
            Intrinsics.checkNotNullExpressionValue(totalCostMoney, "totalCostMoney.subtract(outCalculate[\"cosmoney\"])");
            this.costTotal = totalCostMoney;

            BigDecimal giftsMoney = this.giftsMoney;
            BigDecimal outCalculate7 = (BigDecimal) out.get("gifsmoney");
            giftsMoney = giftsMoney.subtract(outCalculate7);
            Intrinsics.checkNotNullExpressionValue(giftsMoney, "giftsMoney.subtract(outCalculate[\"gifsmoney\"])");
            this.giftsMoney = giftsMoney;

            // Counts are added, unlike the money totals above.
            BigDecimal goodsCount = this.goodsCount;
            BigDecimal outCalculate8 = (BigDecimal) out.get("goodscount");
            goodsCount = goodsCount.add(outCalculate8);
            Intrinsics.checkNotNullExpressionValue(goodsCount, "goodsCount.add(outCalculate[\"goodscount\"])");
            this.goodsCount = goodsCount;

            BigDecimal numberSum = this.number;
            BigDecimal outCalculate9 = (BigDecimal) out.get("number");
            numberSum = numberSum.add(outCalculate9);
            Intrinsics.checkNotNullExpressionValue(numberSum, "number.add(outCalculate[\"number\"])");
            this.number = numberSum;

            BigDecimal totalNumber = this.totalNumber;
            BigDecimal outCalculate10 = (BigDecimal) out.get("number");
            totalNumber = totalNumber.add(outCalculate10);
            Intrinsics.checkNotNullExpressionValue(totalNumber, "totalNumber.add(outCalculate[\"number\"])");
            this.totalNumber = totalNumber;
        }
        // toPlainString avoids exponent notation, so 1E+3 is stored as "1000"; readers of the
        // Bundle get strings. "totalNum" carries number.
        this.bundle.putString("totaldismoney", this.totalDisMoney.toPlainString());
        this.bundle.putString("incTaxmoney", this.incTaxMoney.toPlainString());
        this.bundle.putString("totalNum", this.number.toPlainString());
        Iterable iterable = (Iterable)this.data.getAccountList();

        // keep accounts whose ListID is >= 0
        List filteredList = new ArrayList<>();
        Iterator it = iterable.iterator();
        while (it.hasNext()) {
            Object element = it.next();
            int listId = AppUtils.toInt(((Map<String, Object>) element).get("ListID"));
            if (listId >= 0) {
                filteredList.add(element);
            }
        }

        // sum the paid amounts of those accounts
        BigDecimal c = BigDecimal.ZERO;
        Iterator it2 = filteredList.iterator();
        while (it2.hasNext()) {
            Object next = it2.next();
            Map i = (Map) next;

            BigDecimal bigDecimal = AppUtils.toBigDecimal(i.get("支付金额"));
            Intrinsics.checkNotNullExpressionValue(bigDecimal, "parse(i[\"支付金额\"])");

            c = c.add(bigDecimal);
            Intrinsics.checkNotNullExpressionValue(c, "this.add(other)");
        }

        // Accounts paying 50 with ListID 0 and 30 with ListID -1 give a payTotal of 50.
        this.payTotal = c;


        String tt = this.data.getUUID();
        System.out.println(tt);
    }

    /**
     * ViewBuilder calls this before createView, so createView sees the second-pass totals.
     */
    protected void setUp() {
        // Totals are recomputed after validate so that they reflect any change it makes to
        // the data. validate itself sees the totals from the first pass.
        this.refreshTotals();
        this.validate();
        this.refreshTotals();
    }

    /**
     * Checks the bill before its payload is built and throws IllegalArgumentException with the
     * reason for the user. Each kind of bill brings its own checks; the base has none.
     */
    public void validate() {
    }

    /**
     * Builds the view on first use, so the first toString runs setUp and can throw validate's
     * IllegalArgumentException.
     */
    @Override
    public String toString() {
        return this.getView().toString();
    }

    public final BigDecimal getTotalNumber() {
        return this.totalNumber;
    }

    /**
     * Builds the view on first use, like toString.
     */
    public JSONObject toJson() {
        return this.getView().toJson();
    }

    /**
     * Supplies the subclass's JsonBuilder; ViewBuilder calls it after setUp, so the totals and
     * getters are already filled.
     */
    public abstract JsonBuilder createView();

    public final Function2 getCountMapper() {
        return this.countMapper;
    }

    public final Function2 getListBuilder() {
        return this.listBuilder;
    }

    public final BigDecimal getPayTotal() {
        return this.payTotal;
    }

    public final BillData getData() {
        return this.data;
    }

    public final Bundle getBundle() {
        return this.bundle;
    }

    public final BigDecimal getCostTotalMoney() {
        return this.costTotalMoney;
    }

    /**
     * When true, ListIdSelector, ChargeAmountSelector and SignedAmountMapper change their results.
     */
    public final boolean isFreeGiftEnabled() {
        return this.freeGiftEnabled;
    }

    public final BigDecimal getFreightTax() {
        return this.freightTax;
    }

    public final BigDecimal getGiftsMoney() {
        return this.giftsMoney;
    }

    public final BigDecimal getGoodsCount() {
        return this.goodsCount;
    }

    public final int getSortMode() {
        return this.sortMode;
    }

    public final BigDecimal getCostTotal() {
        return this.costTotal;
    }

    public final BigDecimal getIncTaxMoney() {
        return this.incTaxMoney;
    }

    public final BigDecimal getTotalDisMoney() {
        return this.totalDisMoney;
    }

    /**
     * The first call runs ViewBuilder. Kotlin's default lazy is synchronized, and if setUp throws
     * no value is stored, so the next call runs setUp again.
     */
    public final JsonBuilder getView() {
        return (JsonBuilder)this.viewLazy.getValue();

    }

    public final Function2 getSignedAmountMapper() {
        return this.signedAmountMapper;
    }

    public final BigDecimal getTotalMoney() {
        return this.totalMoney;
    }

    public final BigDecimal getNumber() {
        return this.number;
    }

    public final int getAccountId() {
        return this.accountId;
    }

    public final int getOrderType() {
        return this.orderType;
    }

    public final int getPayChannel() {
        return this.payChannel;
    }

    /**
     * Returns the live StringBuilder; each refreshTotals replaces its content, so copy it if it
     * must outlive the next refresh.
     */
    public final StringBuilder getOutput() {
        return this.output;
    }

    /**
     * Lazy initializer: runs setUp before createView so the subclass builds from validated,
     * recomputed totals, then adds the version and user-id entries to the builder it returns.
     */
    final class ViewBuilder extends Lambda implements Function0 {
        @Override
        public final JsonBuilder invoke() {
            OrderSummary.this.setUp();
            JsonBuilder jsonBuilder = OrderSummary.this.createView();
            JsonBuilder jsonBuilder2 = jsonBuilder;
            jsonBuilder2.addVersion(OrderSummary.TitleProvider.INSTANCE);
            jsonBuilder2.addUserId(OrderSummary.UserIdProvider.INSTANCE);
            return jsonBuilder;
        }

        ViewBuilder() {
            super(0);
        }
    }

    /**
     * Forces values negative when isFreeGiftEnabled is true, so 7 and -7 both become -7; otherwise
     * values pass unchanged.
     */
    final class SignedAmountMapper extends Lambda implements Function2 {
        public final Integer signAmount(int value, DataSupply unexpected) {
            Intrinsics.checkNotNullParameter(unexpected, "<anonymous parameter 1>");
            return OrderSummary.this.isFreeGiftEnabled() ? Math.abs(value) * -1 : value;
        }

        SignedAmountMapper() {
            super(2);
        }

        @Override
        public Object invoke(Object o, Object o1) {
            return signAmount(((Number) o).intValue(), (DataSupply) o1);
        }
    }

    /**
     * Fills one element of the account list: "ListID" through ListIdSelector, the account id and
     * "账户ID" through SignedAmountMapper, "支付金额" at rateScale through ChargeAmountSelector, then
     * the current user id. When isFreeGiftEnabled is true, list ids become -1, ids turn negative
     * and amounts zero.
     */
    final class ListBuilder extends Lambda implements Function2 {
        public final void buildList(JsonArrayElement jsonArrayElement, int index) {
            Intrinsics.checkNotNullParameter(jsonArrayElement, "$this$null");
            jsonArrayElement.addInt("ListID", new ListIdSelector(OrderSummary.this));
            jsonArrayElement.addValue(OrderSummary.this.getAccountId(), OrderSummary.this.getSignedAmountMapper());
            jsonArrayElement.addInt("账户ID", OrderSummary.this.getSignedAmountMapper());
            jsonArrayElement.addDouble("支付金额", BillUtils.rateScale, new ChargeAmountSelector(OrderSummary.this));
            jsonArrayElement.addValue(BaseApplication.getUserID());
            // PayType is added for every order type except 5, 6, 102, 103, 105, 150 and 158.
            if (!ArraysKt.contains(new int[]{5, 6, 158, 150, 102, 103, 105}, OrderSummary.this.getOrderType())) {
                jsonArrayElement.addAny("PayType");
            }
        }

        ListBuilder() {
            super(2);
        }

        @Override
        public Object invoke(Object o, Object o1) {
            // invoke returns Unit, as Kotlin expects from a function with no result.
            buildList((JsonArrayElement) o, ((Number) o1).intValue());
            return Unit.INSTANCE;
        }
    }



}
