/*
 * Checks a stock document before submission and describes its JSON payload. validate tests the
 * header fields and the goods total, then hands the goods list to validateItems for per-line
 * serial, digit-length and position rules. Every failure is an IllegalArgumentException carrying a
 * user-facing message. createView gives JsonFactory a handler that sets the call type to "PDCJ",
 * fills the header from InstockHeaderFiller and fills data array 1 from InstockDetailFiller. Both
 * fillers read shared state through inherited OrderSummary getters.
 */
package app.order;

import android.os.Bundle;

import app.bill.BillItem;
import app.util.AppUtils;
import app.util.BillUtils;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/**
 * PDCJ 单据的校验与提交数据
 */
public final class InstockRequest extends OrderSummary {
    public InstockRequest(Bundle args) {
        super(args);
    }

    /**
     * Lines whose ListID is below 0 are dropped first and never checked. positionRequired is the
     * header's out-tray flag, and it applies only to lines that have no warehouse of their own.
     */
    private void validateItems(List goodsList, boolean positionRequired) {
        Iterable source = (Iterable) goodsList;
        List filtered = new ArrayList();
        Iterator iterator = source.iterator();
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (AppUtils.toInt(((BillItem) element).get("ListID")) >= 0) {
                filtered.add(element);
            }
        }
        // 按商品ID分组，同一商品内的序列号不能重复
        Map grouped = new LinkedHashMap();
        // LinkedHashMap keeps the groups in first-seen product order, so errors are reported for
        // the earliest product first.
        Iterator filteredIterator = filtered.iterator();
        while (filteredIterator.hasNext()) {
            Object element = filteredIterator.next();
            Object key = ((BillItem) element).get("商品ID");
            Object group = grouped.get(key);
            if (group == null) {
                group = new ArrayList();
                grouped.put(key, group);
            }
            ((List) group).add(element);
        }
        for (Map.Entry entry : (Set<Map.Entry>) grouped.entrySet()) {
            Iterable items = (Iterable) entry.getValue();
            // Holds only serials from earlier lines of this product. Each product group starts
            // empty, so the same serial under two different products passes.
            List usedSerials = new ArrayList();
            for (BillItem billItem : (Iterable<BillItem>) items) {
                // Splits on commas and drops empty pieces, so "S1,,S2" gives S1 and S2, and an
                // empty field gives none.
                Iterable parts = (Iterable) StringsKt.split(billItem.get序列号(), new char[]{','}, false, 0);
                List serials = new ArrayList();
                for (Object part : parts) {
                    if (((String) part).length() != 0) {
                        serials.add(part);
                    }
                }
                boolean duplicate = false;
                if (!serials.isEmpty()) {
                    // If line A holds "S1,S2" and a later line B of the same product holds "S2",
                    // then S2 is already in usedSerials and B throws.
                    for (Object serial : serials) {
                        if (usedSerials.contains((String) serial)) {
                            duplicate = true;
                            break;
                        }
                    }
                }
                if (duplicate) {
                    throw new IllegalArgumentException("商品" + billItem.get("名称") + "的序列号重复！");
                }
                // Added only after the check, so later lines of this product are compared against
                // these serials.
                usedSerials.addAll(serials);
                Object name = billItem.get("名称");
                // The display name falls back to 商品名称 when 名称 is null. The serial message above
                // uses 名称 only.
                if (name == null) {
                    name = billItem.get("商品名称");
                }
                // Quantity and price pass through String.valueOf into BigDecimal so the helper can
                // inspect their digits. Either one failing throws with the line's name.
                if (ViewUtilsKt.hasMoreThan14Digits(new BigDecimal(String.valueOf(billItem.get数量())))) {
                    throw new IllegalArgumentException("商品" + name + "的数量数值大于15位！");
                }
                if (ViewUtilsKt.hasMoreThan14Digits(new BigDecimal(String.valueOf(billItem.get单价())))) {
                    throw new IllegalArgumentException("商品" + name + "的单价数值大于15位！");
                }
                // A line with its own warehouse needs a position only when checkRangeOne accepts
                // the order type. The continue then skips the header-level rule. Example: 仓库ID 5
                // with checkRangeOne false passes even with 货位ID 0 and positionRequired true.
                if (AppUtils.toInt(billItem.get("仓库ID")) > 0) {
                    if (billItem.checkRangeOne(getOrderType(), 0) && AppUtils.toInt(billItem.get("货位ID")) <= 0) {
                        throw new IllegalArgumentException("商品" + name + "仓库必须录入货位信息！");
                    }
                    continue;
                }
                // A line without its own warehouse needs a 货位ID above 0 only when the header's
                // out-tray flag is set.
                if (positionRequired && AppUtils.toInt(billItem.get("货位ID")) <= 0) {
                    throw new IllegalArgumentException("商品" + name + "仓库必须录入货位信息！");
                }
            }
        }
    }

    @Override
    public void validate() {
        List goods = getData().getList1();
        // A document marked for deletion skips every check.
        if (getData().getDelete()) return;
        // The goods total is read from the "exist" entry. A missing entry counts as 0, and any
        // total at or below 0 fails the goods check.
        Map totals = AppUtils.sumOrderTotals(goods);
        // The header checks run in order, so only the first missing field is reported: order
        // number, then warehouse, then handler.
        if (BillUtils.isEmptyValue(getData().getOrderno()))
            throw new IllegalArgumentException("单据编号不能为空！");
        if (getData().getOutstockid() <= 0) throw new IllegalArgumentException("请先选择仓库！");
        if (getData().getStaffid() <= 0) throw new IllegalArgumentException("请先选择经手人信息！");
        BigDecimal num = (BigDecimal) totals.get("exist");
        double total = num == null ? 0.0 : num.doubleValue();
        if (total <= 0) throw new IllegalArgumentException("请先选择商品！");
        validateItems(goods, getData().getOutTray());
    }

    @Override
    public JsonBuilder createView() {
        Bundle arguments = getBundle();

        // Runs against the JsonBuilder that JsonFactory creates and adds the call type, the header
        // row and detail array 1, in that order.
        final class JsonHandler extends Lambda implements Function1 {

            public final void invoke(JsonBuilder json) {
                Intrinsics.checkNotNullParameter(json, "$this$json");
                json.addCall(PdcjTypeCode.INSTANCE);
                json.addMetaData(InstockRequest.this.new InstockHeaderFiller());
                json.addDataArray(1, InstockRequest.this.new InstockDetailFiller());
            }

            JsonHandler() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                invoke((JsonBuilder) o);
                return Unit.INSTANCE;
            }
        }
        return JsonFactory.create(arguments, new JsonHandler());
    }

    /**
     * Fills one detail row per goods line. Named fields are copied from the line, with ListID
     * going through the signed-amount mapper and 数量 written at amountScale. addValue supplies the
     * account id instead of a line field.
     */
    final class InstockDetailFiller extends Lambda implements Function2 {

        public final void invoke(JsonArrayElement $this$dData1, int index) {
            Intrinsics.checkNotNullParameter($this$dData1, "$this$dData1");
            $this$dData1.addInt("ListID", InstockRequest.this.getSignedAmountMapper());
            $this$dData1.addValue(InstockRequest.this.getAccountId());
            $this$dData1.addInt("商品ID");
            $this$dData1.addString("批号");
            $this$dData1.addString("出厂日期");
            $this$dData1.addString("保质期截止日期");
            $this$dData1.addString("成本价");
            $this$dData1.addInt("批次");
            $this$dData1.addDouble("数量", BillUtils.amountScale);
            $this$dData1.addInt("批次单据编号_ID");
            $this$dData1.addInt("货位ID");
            $this$dData1.addString("notes");
            $this$dData1.addString("序列号");
            $this$dData1.addKeyed("批次赠送标识");
        }

        InstockDetailFiller() {
            super(2);
        }

        @Override
        public Object invoke(Object o, Object o1) {
            invoke((JsonArrayElement) o, ((Number) o1).intValue());
            return Unit.INSTANCE;
        }
    }

    /**
     * Fills the header object from the document fields, with orderdatetime reformatted by
     * TimeFormatter. addValue supplies the user id, goods count, number and "Android".
     */
    final class InstockHeaderFiller extends Lambda implements Function1 {

        public final void invoke(JsonArrayElement $this$mData) {
            Intrinsics.checkNotNullParameter($this$mData, "$this$mData");
            $this$mData.addInt("orderid", InstockRequest.this.getSignedAmountMapper());
            $this$mData.addString("orderno");
            $this$mData.addString("orderdate");
            $this$mData.addAny("orderdatetime", TimeFormatter.INSTANCE);
            $this$mData.addInt("outstockid");
            $this$mData.addInt("staffid");
            $this$mData.addString("additional");
            $this$mData.addValue(BaseApplication.getUserID());
            $this$mData.addString("UUID");
            $this$mData.addString("notes");
            $this$mData.addValue(InstockRequest.this.getGoodsCount());
            $this$mData.addValue(InstockRequest.this.getNumber());
            $this$mData.addValue("Android");
        }

        InstockHeaderFiller() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            invoke((JsonArrayElement) o);
            return Unit.INSTANCE;
        }
    }

    /**
     * Formats the orderdatetime value as HH:mm:ss in the China locale. A new SimpleDateFormat is
     * made on each call, so instances of that non-thread-safe class are never shared. format
     * throws IllegalArgumentException unless the value is a Date or a Number.
     */
    static final class TimeFormatter extends Lambda implements Function2 {
        public static final TimeFormatter INSTANCE = new TimeFormatter();

        public final Object invoke(Object it, DataSupply dataSupply) {
            Intrinsics.checkNotNullParameter(it, "it");
            return new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(it);
        }

        TimeFormatter() {
            super(2);
        }

        @Override
        public Object invoke(Object o, Object o1) {
            return invoke(o, (DataSupply) o1);
        }
    }

    /**
     * Supplies the call type and returns "PDCJ" for any item.
     */
    static final class PdcjTypeCode extends Lambda implements Function1 {
        public static final PdcjTypeCode INSTANCE = new PdcjTypeCode();

        public final String typeName(TextJsonItem $this$call) {
            Intrinsics.checkNotNullParameter($this$call, "$this$call");
            return "PDCJ";
        }

        PdcjTypeCode() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            return typeName((TextJsonItem) o);
        }
    }
}
