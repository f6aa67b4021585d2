package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import java.math.BigDecimal;

import l6.Function1;

import m6.Intrinsics;
import m6.Lambda;

import z5.Unit;

/** Fills the order header fields. */
final class OrderMasterData extends Lambda implements Function1 {
    final OrderSubmitTask orderSubmitTask;

    OrderMasterData(OrderSubmitTask orderSubmitTask) {
        super(1);
        this.orderSubmitTask = orderSubmitTask;
    }

    /**
     * Entries are appended in the order written, and the keyless addValue entries carry meaning
     * only by position. Inserting or moving a line shifts everything after it.
     */
    public final void invoke2(JsonArrayElement mData) {
        Intrinsics.checkNotNullParameter(mData, "$this$mData");
        mData.addSameAs("orderid", orderSubmitTask.getSignedAmountMapper());
        JsonArrayElement.addString$default(mData, "orderno", null, 2, null);
        JsonArrayElement.addValue$default(mData, orderSubmitTask.getOrderType(), null, 2, null);
        JsonArrayElement.addString$default(mData, "orderdate", null, 2, null);
        mData.addCustomValue("orderdatetime", TimeFormatter.INSTANCE);
        JsonArrayElement.addBoolean$default(mData, "submit", null, 2, null);
        // preferential is sent twice: here as entered, and later through PreferentialMapper as
        // tax-inclusive money minus it.
        JsonArrayElement.addDouble$default(mData, "preferential", 0, null, 6, null);
        // Branch bills send branchid instead of partnerid. Type 7 puts settleid before partnerid;
        // other types send the same keys in reverse order.
        if (orderSubmitTask.getData().isBranchBill()) {
            JsonArrayElement.addInt$default(mData, "branchid", null, 2, null);
            JsonArrayElement.addInt$default(mData, "settleid", null, 2, null);
        } else if (orderSubmitTask.getOrderType() != 7) {
            JsonArrayElement.addInt$default(mData, "partnerid", null, 2, null);
            JsonArrayElement.addInt$default(mData, "settleid", null, 2, null);
        } else {
            JsonArrayElement.addInt$default(mData, "settleid", null, 2, null);
            JsonArrayElement.addInt$default(mData, "partnerid", null, 2, null);
        }
        mData.addSameAs("storeid", orderSubmitTask.getCountMapper());
        mData.addSameAs("outstockid", orderSubmitTask.getCountMapper());
        JsonArrayElement.addInt$default(mData, "staffid", null, 2, null);
        JsonArrayElement.addInt$default(mData, "departid", null, 2, null);
        JsonArrayElement.addString$default(mData, "additional", null, 2, null);
        JsonArrayElement.addString$default(mData, "notes", null, 2, null);
        // User ID is read again here, separately from the top-level userId field.
        JsonArrayElement.addValue$default(mData, BaseApplication.getUserID(), null, 2, null);
        JsonArrayElement.addBoolean$default(mData, "pricetracked", null, 2, null);
        // memcardno is also sent twice; the later copy goes through MemCardNoMapper.
        JsonArrayElement.addString$default(mData, "memcardno", null, 2, null);
        JsonArrayElement.addDouble$default(mData, "cardpayvalue", 0, null, 6, null);
        JsonArrayElement.addDouble$default(mData, "pointvalue", 0, null, 6, null);
        JsonArrayElement.addDouble$default(mData, "pointmoney", 0, null, 6, null);
        JsonArrayElement.addDouble$default(mData, "preferential", 0, new PreferentialMapper(orderSubmitTask), 2, null);
        mData.addSameAsString("memcardno", new MemCardNoMapper(orderSubmitTask));
        mData.addSameAs("invoice", InvoiceTypeMapper.INSTANCE);
        mData.addSameAs("ordersource", OrderSourceMapper.INSTANCE);
        JsonArrayElement.addDouble$default(mData, "alreadypay", 0, null, 6, null);
        JsonArrayElement.addDouble$default(mData, "alreadyprepay", 0, null, 6, null);
        JsonArrayElement.addString$default(mData, "arrivedate", null, 2, null);
        JsonArrayElement.addString$default(mData, "deliveryadd", null, 2, null);
        JsonArrayElement.addString$default(mData, "deliveryman", null, 2, null);
        JsonArrayElement.addString$default(mData, "deliveryPhone", null, 2, null);
        JsonArrayElement.addString$default(mData, "deliveryMobile", null, 2, null);
        JsonArrayElement.addString$default(mData, "UUID", null, 2, null);
        mData.addSameAsLong("s_checkEdit", new CheckEditMapper(orderSubmitTask));
        JsonArrayElement.addValue$default(mData, orderSubmitTask.getGoodsCount(), null, 2, null);
        JsonArrayElement.addValue$default(mData, orderSubmitTask.getNumber(), null, 2, null);
        JsonArrayElement.addInt$default(mData, "costsettleid", null, 2, null);
        // bussType appears twice with different mappers. This one yields -1 outside mode two, and
        // the later one yields 3.
        mData.addSameAs("bussType", BussTypeMapper.INSTANCE);
        JsonArrayElement.addInt$default(mData, "成本费用分摊方式", null, 2, null);
        JsonArrayElement.addInt$default(mData, "运费税金分摊方式", null, 2, null);
        mData.addSameAs("bussType", BussTypeFallbackMapper.INSTANCE);
        JsonArrayElement.addValue$default(mData, orderSubmitTask.getTotalNumber(), null, 2, null);
        JsonArrayElement.addValue$default(mData, orderSubmitTask.getTotalMoney(), null, 2, null);
        JsonArrayElement.addValue$default(mData, orderSubmitTask.getCostTotal(), null, 2, null);
        JsonArrayElement.addValue$default(mData, orderSubmitTask.getTotalDisMoney(), null, 2, null);
        JsonArrayElement.addValue$default(mData, orderSubmitTask.getIncTaxMoney(), null, 2, null);
        JsonArrayElement.addValue$default(mData, orderSubmitTask.getGiftsMoney(), null, 2, null);
        JsonArrayElement.addValue$default(mData, orderSubmitTask.getPayTotal(), null, 2, null);
        // Payable = tax-inclusive money minus preferential2, e.g. 100 - 5 = 95.
        BigDecimal payable = orderSubmitTask.getIncTaxMoney().subtract(orderSubmitTask.getData().getPreferential2());
        Intrinsics.checkNotNullExpressionValue(payable, "this.subtract(other)");
        JsonArrayElement.addValue$default(mData, payable, null, 2, null);
        // Balance = tax-inclusive money - preferential - account payments - card pay - point
        // money, e.g. 100 - 5 - 60 - 20 - 10 = 5. Nothing clamps it, so overpayment goes out
        // negative.
        BigDecimal remaining = orderSubmitTask.getIncTaxMoney().subtract(orderSubmitTask.getData().getPreferential2());
        Intrinsics.checkNotNullExpressionValue(remaining, "this.subtract(other)");
        BigDecimal payTotal = orderSubmitTask.getPayTotal();
        Intrinsics.checkNotNullExpressionValue(payTotal, "accountMoney");
        BigDecimal afterAccount = remaining.subtract(payTotal);
        Intrinsics.checkNotNullExpressionValue(afterAccount, "this.subtract(other)");
        BigDecimal afterCard = afterAccount.subtract(orderSubmitTask.getData().getCardpayvalue2());
        Intrinsics.checkNotNullExpressionValue(afterCard, "this.subtract(other)");
        BigDecimal afterPoints = afterCard.subtract(orderSubmitTask.getData().getPointmoney2());
        Intrinsics.checkNotNullExpressionValue(afterPoints, "this.subtract(other)");
        JsonArrayElement.addValue$default(mData, afterPoints, null, 2, null);
        JsonArrayElement.addDouble$default(mData, "tax_tatalmoney", 0, null, 6, null);
        JsonArrayElement.addValue$default(mData, 0, null, 2, null);
        JsonArrayElement.addDouble$default(mData, "cost_tatalmoney", 0, null, 6, null);
        JsonArrayElement.addDouble$default(mData, "costpaymoney", 0, null, 6, null);
        JsonArrayElement.addValue$default(mData, "Android", null, 2, null);
    }

    @Override
    public Object invoke(Object o) {
        invoke2((JsonArrayElement) o);
        return Unit.INSTANCE;
    }
}
