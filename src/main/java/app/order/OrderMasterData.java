/*
 * Lays out the order header for the request JSON; createView builds one per request and passes it
 * to addMetaData. It registers fields on the JsonArrayElement in a fixed sequence. Some fields go
 * through mappers that read OrderSubmitTask state, and computed totals are appended as keyless
 * values. The closing amounts come from BigDecimal arithmetic on the task's totals and page data.
 */
package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

import java.math.BigDecimal;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/** Fills the order header fields. */
final class OrderMasterData extends Lambda implements Function1 {
    final OrderSubmitTask orderSubmitTask;

    OrderMasterData(OrderSubmitTask orderSubmitTask) {
        super(1);
        this.orderSubmitTask = orderSubmitTask;
    }

    public final void invoke2(JsonArrayElement mData) {
        Intrinsics.checkNotNullParameter(mData, "$this$mData");
        mData.addInt("orderid", orderSubmitTask.getSignedAmountMapper());
        mData.addString("orderno");
        mData.addValue(orderSubmitTask.getOrderType());
        mData.addString("orderdate");
        // orderdatetime goes through TimeFormatter, so only its HH:mm:ss time of day is sent.
        mData.addAny("orderdatetime", TimeFormatter.INSTANCE);
        mData.addKeyed("submit");
        mData.addDouble("preferential");
        // Institution goods bills send branchid instead of partnerid. Order type 7 places settleid
        // before partnerid, and every other type places partnerid first.
        if (BillUtils.isInstitutionGoodsBill(orderSubmitTask.getOrderType())) {
            mData.addInt("branchid");
            mData.addInt("settleid");
        } else if (orderSubmitTask.getOrderType() != 7) {
            mData.addInt("partnerid");
            mData.addInt("settleid");
        } else {
            mData.addInt("settleid");
            mData.addInt("partnerid");
        }
        mData.addInt("storeid", orderSubmitTask.getCountMapper());
        mData.addInt("outstockid", orderSubmitTask.getCountMapper());
        mData.addInt("staffid");
        mData.addInt("departid");
        mData.addString("additional");
        mData.addString("notes");
        mData.addValue(BaseApplication.getUserID());
        mData.addKeyed("pricetracked");
        mData.addString("memcardno");
        mData.addDouble("cardpayvalue");
        mData.addDouble("pointvalue");
        mData.addDouble("pointmoney");
        // This second preferential entry is mapped by PreferentialMapper to the tax-included total
        // minus the incoming value, e.g. 100 and 15 give 85.
        mData.addDouble("preferential", BillUtils.rateScale, new PreferentialMapper(orderSubmitTask));
        // This second memcardno entry goes through MemCardNoMapper, so a non-empty card number is
        // replaced by the task's getOutput() text.
        mData.addString("memcardno", new MemCardNoMapper(orderSubmitTask));
        mData.addInt("invoice", InvoiceTypeMapper.INSTANCE);
        mData.addInt("ordersource", OrderSourceMapper.INSTANCE);
        mData.addDouble("alreadypay");
        mData.addDouble("alreadyprepay");
        mData.addString("arrivedate");
        mData.addString("deliveryadd");
        mData.addString("deliveryman");
        mData.addString("deliveryPhone");
        mData.addString("deliveryMobile");
        mData.addString("UUID");
        // s_checkEdit is forced to 0 while the task's account id is 0.
        mData.addLong("s_checkEdit", new CheckEditMapper(orderSubmitTask));
        mData.addValue(orderSubmitTask.getGoodsCount());
        mData.addValue(orderSubmitTask.getNumber());
        mData.addInt("costsettleid");
        // bussType is registered twice: here the value becomes -1 unless the mode flag holds and
        // the value is positive, and further down BussTypeFallbackMapper gives 3 unless the flag
        // holds.
        mData.addInt("bussType", BussTypeMapper.INSTANCE);
        mData.addInt("成本费用分摊方式");
        mData.addInt("运费税金分摊方式");
        mData.addInt("bussType", BussTypeFallbackMapper.INSTANCE);
        mData.addValue(orderSubmitTask.getTotalNumber());
        mData.addValue(orderSubmitTask.getTotalMoney());
        mData.addValue(orderSubmitTask.getCostTotal());
        mData.addValue(orderSubmitTask.getTotalDisMoney());
        mData.addValue(orderSubmitTask.getIncTaxMoney());
        mData.addValue(orderSubmitTask.getGiftsMoney());
        mData.addValue(orderSubmitTask.getPayTotal());
        // Payable equals the tax-included total minus the preferential, e.g. 100 - 15 = 85.
        BigDecimal payable = orderSubmitTask.getIncTaxMoney().subtract(orderSubmitTask.getData().getPreferential());
        Intrinsics.checkNotNullExpressionValue(payable, "this.subtract(other)");
        mData.addValue(payable);
        // Recomputes the same difference, then subtracts the account payments, the card payment
        // and the point money in turn. For example, 85 - 50 - 20 - 5 leaves 10, which becomes the
        // next keyless value; the result goes negative if the payments exceed it.
        BigDecimal remaining = orderSubmitTask.getIncTaxMoney().subtract(orderSubmitTask.getData().getPreferential());
        Intrinsics.checkNotNullExpressionValue(remaining, "this.subtract(other)");
        BigDecimal payTotal = orderSubmitTask.getPayTotal();
        Intrinsics.checkNotNullExpressionValue(payTotal, "accountMoney");
        BigDecimal afterAccount = remaining.subtract(payTotal);
        Intrinsics.checkNotNullExpressionValue(afterAccount, "this.subtract(other)");
        BigDecimal afterCard = afterAccount.subtract(orderSubmitTask.getData().getCardpayvalue());
        Intrinsics.checkNotNullExpressionValue(afterCard, "this.subtract(other)");
        BigDecimal afterPoints = afterCard.subtract(orderSubmitTask.getData().getPointmoney());
        Intrinsics.checkNotNullExpressionValue(afterPoints, "this.subtract(other)");
        mData.addValue(afterPoints);
        mData.addDouble("tax_tatalmoney");
        mData.addValue(0);
        mData.addDouble("cost_tatalmoney");
        mData.addDouble("costpaymoney");
        // The literal "Android" is the last keyless value of the header.
        mData.addValue("Android");
    }

    @Override
    public Object invoke(Object o) {
        // Runs invoke2 and returns Unit, as the Function1 contract requires.
        invoke2((JsonArrayElement) o);
        return Unit.INSTANCE;
    }
}
