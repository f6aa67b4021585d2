package app.order;

import android.os.Bundle;

import bill.BillItem;
import app.util.AppUtils;
import app.util.BillUtils;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.Locale;

import l6.l_2;
import l6.p_2;

import m6.m_2;
import m6.n_2;

/**
 * 要货单据的校验与提交数据
 */
public final class OutstockRequest extends OrderSummary {
    public OutstockRequest(Bundle args) {
        super(args);
    }

    /**
     * Checks run in this order and the first failure throws IllegalArgumentException with a
     * message meant for the user. When the skip flag is set, none of the checks run, not even the
     * empty-goods check.
     */
    @Override
    public void validate() {
        if (getData().isSkipValidation()) return;
        if (getData().getHandlerId() <= 0) throw new IllegalArgumentException("请选择经手人");
        if (getData().getStoreId() <= 0) throw new IllegalArgumentException("请选择仓库");
        if (getData().getDepartId() <= 0) throw new IllegalArgumentException("请选择部门");
        if (getData().getGoodsList().isEmpty()) throw new IllegalArgumentException("请先选择商品");
        // Only transfer bills go through these checks. Rows with a negative ListID are not checked
        // for quantity, and the first other row whose quantity is not above zero is the one named
        // in the message.
        if (getData().isTransfer()) {
            BillItem invalidMaterial = null;
            for (Object element : getData().getGoodsList()) {
                int listId = AppUtils.toInt(((BillItem) element).get("ListID"));
                if (listId >= 0 && AppUtils.toBigDecimal(((BillItem) element).get("数量")).doubleValue() <= 0.0) {
                    invalidMaterial = (BillItem) element;
                    break;
                }
            }
            if (invalidMaterial != null) throw new IllegalArgumentException("请录入" + invalidMaterial.get("名称") + "的要货数量");
            // The target store must differ from the own store. If both are unset they are equal
            // and this throws, but the store check above already rejects an own store of zero or
            // below.
            if (!(getData().getTargetStoreId() != getData().getStoreId()))
                throw new IllegalArgumentException("本方仓库和对方仓库不能相同");
        }
        // Every row needs a position above zero here, including rows with a negative ListID.
        if (getData().isPositionEnabled()) {
            BillItem noPosition = null;
            for (Object element : getData().getGoodsList()) {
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

        final class JsonHandler extends n_2 implements l_2 {

            public final void invoke(JsonBuilder json) {
                m_2.ˈ(json, "$this$json");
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
                return z5.p_2.ʻ;
            }
        }
        return JsonFactory.create(arguments, new JsonHandler());
    }

    /**
     * Entries are appended in call order. The bare values (account id, two zeros, an empty string,
     * "0000", user id) carry no field name here, so they hold their slot only by position.
     */
    final class OutstockDetailFiller extends n_2 implements p_2 {

        public final void invoke(JsonArrayElement $this$dData1, int index) {
            m_2.ˈ($this$dData1, "$this$dData1");
            $this$dData1.addInt("ListID", OutstockRequest.this.getSignedAmountMapper());
            JsonArrayElement.addValue$default($this$dData1, OutstockRequest.this.getAccountId(), null, 2, null);
            JsonArrayElement.addId$default($this$dData1, "商品ID", null, 2, null);
            JsonArrayElement.addDecimal$default($this$dData1, "数量", BillUtils.amountScale, null, 4, null);
            JsonArrayElement.addId$default($this$dData1, "单位ID", null, 2, null);
            // The conversion rate and the discounted amount use scale 0, while quantities use
            // amountScale.
            JsonArrayElement.addDecimal$default($this$dData1, "换算率", 0, null, 6, null);
            JsonArrayElement.addDecimal$default($this$dData1, "数量*换算率", BillUtils.amountScale, null, 4, null);
            JsonArrayElement.addString$default($this$dData1, "notes", null, 2, null);
            JsonArrayElement.addString$default($this$dData1, "条码", null, 2, null);
            JsonArrayElement.addDecimal$default($this$dData1, "单价", BillUtils.priceScale, null, 4, null);
            JsonArrayElement.addDecimal$default($this$dData1, "折后金额", 0, null, 6, null);
            JsonArrayElement.addValue$default($this$dData1, 0, null, 2, null);
            JsonArrayElement.addValue$default($this$dData1, 0, null, 2, null);
            JsonArrayElement.addValue$default($this$dData1, "", null, 2, null);
            JsonArrayElement.addValue$default($this$dData1, "0000", null, 2, null);
            JsonArrayElement.addId$default($this$dData1, "货位ID", null, 2, null);
            JsonArrayElement.addValue$default($this$dData1, BaseApplication.getUserID(), null, 2, null);
        }

        OutstockDetailFiller() {
            super(2);
        }

        @Override
        public Object invoke(Object o, Object o1) {
            invoke((JsonArrayElement) o, ((Number) o1).intValue());
            return z5.p_2.ʻ;
        }
    }

    /**
     * Header fields in call order. storeid and outstockid are both filled through getCountMapper.
     */
    final class OutstockItemFiller extends n_2 implements l_2 {

        public final void invoke(JsonArrayElement $this$mData) {
            m_2.ˈ($this$mData, "$this$mData");
            $this$mData.addInt("orderid", OutstockRequest.this.getSignedAmountMapper());
            JsonArrayElement.addString$default($this$mData, "orderdate", null, 2, null);
            $this$mData.addAny("orderdatetime", TimeFormatter.INSTANCE);
            JsonArrayElement.addString$default($this$mData, "orderno", null, 2, null);
            JsonArrayElement.addValue$default($this$mData, BaseApplication.getID(), null, 2, null);
            JsonArrayElement.addId$default($this$mData, "auditid", null, 2, null);
            JsonArrayElement.addId$default($this$mData, "departid", null, 2, null);
            JsonArrayElement.addId$default($this$mData, "staffid", null, 2, null);
            $this$mData.addInt("bussType", BussTypeMapper.INSTANCE);
            $this$mData.addInt("storeid", OutstockRequest.this.getCountMapper());
            JsonArrayElement.addString$default($this$mData, "arrivedate", null, 2, null);
            JsonArrayElement.addString$default($this$mData, "deliveryadd", null, 2, null);
            JsonArrayElement.addString$default($this$mData, "notes", null, 2, null);
            JsonArrayElement.addString$default($this$mData, "additional", null, 2, null);
            // This bare -1 holds its slot by position, like the other unnamed values.
            JsonArrayElement.addValue$default($this$mData, -1, null, 2, null);
            JsonArrayElement.addFlag$default($this$mData, "submit", null, 2, null);
            JsonArrayElement.addValue$default($this$mData, OutstockRequest.this.getGoodsCount(), null, 2, null);
            JsonArrayElement.addValue$default($this$mData, OutstockRequest.this.getTotalNumber(), null, 2, null);
            $this$mData.addInt("outstockid", OutstockRequest.this.getCountMapper());
            JsonArrayElement.addValue$default($this$mData, BaseApplication.getUserID(), null, 2, null);
            JsonArrayElement.addValue$default($this$mData, "Android", null, 2, null);
        }

        OutstockItemFiller() {
            super(1);
        }

        @Override
        public Object invoke(Object o) {
            invoke((JsonArrayElement) o);
            return z5.p_2.ʻ;
        }
    }

    /**
     * Only the time of day is sent, for example 14:05:09, and the date part is dropped. A new
     * SimpleDateFormat is built on each call because that class is not thread-safe to share.
     */
    static final class TimeFormatter extends n_2 implements p_2 {
        public static final TimeFormatter INSTANCE = new TimeFormatter();

        public final Object invoke(Object it, DataSupply dataSupply) {
            m_2.ˈ(it, "it");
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
     * This mirrors the value around 2: 0 becomes 2, 1 stays 1, 2 becomes 0 and 3 becomes 1.
     * Results are never negative.
     */
    static final class BussTypeMapper extends n_2 implements p_2 {
        public static final BussTypeMapper INSTANCE = new BussTypeMapper();

        public final Integer invoke(int value, DataSupply dataSupply) {
            return Math.abs(value - 2);
        }

        BussTypeMapper() {
            super(2);
        }

        @Override
        public Object invoke(Object o, Object o1) {
            return invoke(((Number) o).intValue(), (DataSupply) o1);
        }
    }

    /**
     * Always yields the same type name, whatever item it is given.
     */
    static final class OrderTypeCode extends n_2 implements l_2 {
        public static final OrderTypeCode INSTANCE = new OrderTypeCode();

        public final String typeName(TextJsonItem $this$call) {
            m_2.ˈ($this$call, "$this$call");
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
