/*
 * Checks a goods-request document before submission and builds its JSON payload with call type
 * "YaoHuo". validate runs the header checks first, then line checks whose strictness depends on
 * the submit and in-tray flags. Each failure throws IllegalArgumentException with a user-facing
 * message. createView hands JsonFactory a handler that adds the call type, a header from
 * OutstockItemFiller and data array 1 from OutstockDetailFiller, and both fillers read inherited
 * OrderSummary getters.
 */
package app.order;

import android.os.Bundle;

import app.bill.BillItem;
import app.util.AppUtils;
import app.util.BillUtils;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * 要货单据的校验与提交数据
 */
public final class OutstockRequest extends OrderSummary {
    public OutstockRequest(Bundle args) {
        super(args);
    }

    @Override
    public void validate() {
        // Deleted documents skip all checks. The remaining checks run in order, so only the first
        // failing field is reported.
        if (getData().getDelete()) return;
        if (getData().getStaffid() <= 0) throw new IllegalArgumentException("请选择经手人");
        if (getData().getStoreid() <= 0) throw new IllegalArgumentException("请选择仓库");
        if (getData().getDepartid() <= 0) throw new IllegalArgumentException("请选择部门");
        if (getData().getList1().isEmpty()) throw new IllegalArgumentException("请先选择商品");
        // The quantity and warehouse-pair rules apply only when the document is being submitted.
        if (getData().getSubmit()) {
            BillItem invalidMaterial = null;
            for (Object element : getData().getList1()) {
                // Lines with a negative ListID are skipped. The first remaining line with a
                // quantity of 0 or less is named in the error: for example, 数量 "0" fails while
                // "0.5" passes.
                int listId = AppUtils.toInt(((BillItem) element).get("ListID"));
                if (listId >= 0 && AppUtils.toBigDecimal(((BillItem) element).get("数量")).doubleValue() <= 0.0) {
                    invalidMaterial = (BillItem) element;
                    break;
                }
            }
            if (invalidMaterial != null) throw new IllegalArgumentException("请录入" + invalidMaterial.get("名称") + "的要货数量");
            // The double negation throws exactly when outstockid equals storeid.
            if (!(getData().getOutstockid() != getData().getStoreid()))
                throw new IllegalArgumentException("本方仓库和对方仓库不能相同");
        }
        // When the in-tray flag is set, every line needs a 货位ID above 0, including lines with a
        // negative ListID. This check runs whether or not the document is being submitted.
        if (getData().getInTray()) {
            BillItem noPosition = null;
            for (Object element : getData().getList1()) {
                if (AppUtils.toInt(((BillItem) element).get("货位ID")) <= 0) {
                    noPosition = (BillItem) element;
                    break;
                }
            }
            if (noPosition != null) throw new IllegalArgumentException("请录入" + noPosition.get("名称") + "的货位");
        }
    }

    @Override
    public JsonBuilder createView() {
        Bundle arguments = getBundle();

        // Adds the call type, then the header object, then detail array 1, in that order.
        final class JsonHandler extends Lambda implements Function1 {

            public final void invoke(JsonBuilder json) {
                Intrinsics.checkNotNullParameter(json, "$this$json");
                json.addCall(OrderTypeCode.INSTANCE);
                json.addMetaData(OutstockRequest.this.new OutstockItemFiller());
                json.addDataArray(1, OutstockRequest.this.new OutstockDetailFiller());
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
        // JsonFactory receives the request's Bundle together with the handler.
        return JsonFactory.create(arguments, new JsonHandler());
    }

    /**
     * Fills one detail row per line. Quantity and quantity times rate use amountScale, price uses
     * priceScale, and rate and discounted amount use the default addDouble. The addValue entries
     * insert fixed values rather than line fields.
     */
    final class OutstockDetailFiller extends Lambda implements Function2 {

        public final void invoke(JsonArrayElement $this$dData1, int index) {
            Intrinsics.checkNotNullParameter($this$dData1, "$this$dData1");
            $this$dData1.addInt("ListID", OutstockRequest.this.getSignedAmountMapper());
            $this$dData1.addValue(OutstockRequest.this.getAccountId());
            $this$dData1.addInt("商品ID");
            $this$dData1.addDouble("数量", BillUtils.amountScale);
            $this$dData1.addInt("单位ID");
            $this$dData1.addDouble("换算率");
            $this$dData1.addDouble("数量*换算率", BillUtils.amountScale);
            $this$dData1.addString("notes");
            $this$dData1.addString("条码");
            $this$dData1.addDouble("单价", BillUtils.priceScale);
            $this$dData1.addDouble("折后金额");
            $this$dData1.addValue(0);
            $this$dData1.addValue(0);
            $this$dData1.addValue("");
            $this$dData1.addValue("0000");
            $this$dData1.addInt("货位ID");
            $this$dData1.addValue(BaseApplication.getUserID());
        }

        OutstockDetailFiller() {
            super(2);
        }

        @Override
        public Object invoke(Object o, Object o1) {
            invoke((JsonArrayElement) o, ((Number) o1).intValue());
            return Unit.INSTANCE;
        }
    }

    /**
     * Fills the header. orderid goes through the signed-amount mapper, bussType goes through
     * BussTypeMapper, and both storeid and outstockid go through the count mapper. The addValue
     * entries supply the app's id, -1, the goods count, the total number, the user id and
     * "Android".
     */
    final class OutstockItemFiller extends Lambda implements Function1 {

        public final void invoke(JsonArrayElement $this$mData) {
            Intrinsics.checkNotNullParameter($this$mData, "$this$mData");
            $this$mData.addInt("orderid", OutstockRequest.this.getSignedAmountMapper());
            $this$mData.addString("orderdate");
            $this$mData.addAny("orderdatetime", TimeFormatter.INSTANCE);
            $this$mData.addString("orderno");
            $this$mData.addValue(BaseApplication.getID());
            $this$mData.addInt("auditid");
            $this$mData.addInt("departid");
            $this$mData.addInt("staffid");
            $this$mData.addInt("bussType", BussTypeMapper.INSTANCE);
            $this$mData.addInt("storeid", OutstockRequest.this.getCountMapper());
            $this$mData.addString("arrivedate");
            $this$mData.addString("deliveryadd");
            $this$mData.addString("notes");
            $this$mData.addString("additional");
            $this$mData.addValue(-1);
            $this$mData.addKeyed("submit");
            $this$mData.addValue(OutstockRequest.this.getGoodsCount());
            $this$mData.addValue(OutstockRequest.this.getTotalNumber());
            $this$mData.addInt("outstockid", OutstockRequest.this.getCountMapper());
            $this$mData.addValue(BaseApplication.getUserID());
            $this$mData.addValue("Android");
        }

        OutstockItemFiller() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            invoke((JsonArrayElement) o);
            return Unit.INSTANCE;
        }
    }

    /**
     * Applies the same HH:mm:ss China-locale formatting as InstockRequest.TimeFormatter, creating
     * a fresh SimpleDateFormat on each call.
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
     * Maps bussType to its distance from 2: 0 gives 2, 1 gives 1, 2 gives 0 and 3 gives 1.
     */
    static final class BussTypeMapper extends Lambda implements Function2 {
        public static final BussTypeMapper INSTANCE = new BussTypeMapper();

        public final Integer invoke(int value, DataSupply dataSupply) {
            return Math.abs(value - 2);
        }

        BussTypeMapper() {
            super(2);
        }

        @Override
        public Object invoke(Object o, Object o1) {
            // Unboxes the Number argument; a value that is not a Number raises ClassCastException.
            return invoke(((Number) o).intValue(), (DataSupply) o1);
        }
    }

    /**
     * Supplies the call type and returns "YaoHuo" for any item.
     */
    static final class OrderTypeCode extends Lambda implements Function1 {
        public static final OrderTypeCode INSTANCE = new OrderTypeCode();

        public final String typeName(TextJsonItem $this$call) {
            Intrinsics.checkNotNullParameter($this$call, "$this$call");
            return "YaoHuo";
        }

        OrderTypeCode() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            return typeName((TextJsonItem) o);
        }
    }
}
