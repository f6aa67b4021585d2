/*
 * Describes the fields of each detail row written into the order JSON. For a row element it adds
 * columns in a fixed sequence: plain ints and strings, doubles scaled by the bill amount or price
 * scale, and fields run through mappers tied to the captured order builder. The builder's account
 * id, the current user id, the sign string and a literal 0 are added as fixed values. The index
 * argument is not read.
 */
package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

final class ItemDataBuilder extends Lambda implements Function2 {
    final OrderBuilder $this_createView;
    final String $sign;

    ItemDataBuilder(final OrderBuilder $receiver, final String sign) {
        super(2);
        this.$this_createView = $receiver;
        this.$sign = sign;
    }

    public final void fill(JsonArrayElement $this$dData1, int index) {
        Intrinsics.checkNotNullParameter($this$dData1, "$this$dData1");
        // The row id goes through the builder's signed amount mapper, as the header's orderid
        // does.
        $this$dData1.addInt("ListID", $this_createView.getSignedAmountMapper());
        $this$dData1.addValue($this_createView.getAccountId());
        // StoreIdResolver keeps a positive store id from the row and otherwise falls back to
        // values held by the builder.
        $this$dData1.addInt("仓库ID", new StoreIdResolver(this.$this_createView));
        $this$dData1.addInt("商品ID");
        $this$dData1.addDouble("数量", BillUtils.amountScale);
        $this$dData1.addInt("单位ID");
        $this$dData1.addDouble("单价", BillUtils.priceScale);
        $this$dData1.addDouble("金额");
        $this$dData1.addDouble("折后单价", BillUtils.priceScale);
        $this$dData1.addDouble("折扣");
        $this$dData1.addDouble("折后金额");
        $this$dData1.addDouble("含税单价", BillUtils.priceScale);
        $this$dData1.addDouble("税率");
        $this$dData1.addDouble("含税金额");
        $this$dData1.addKeyed("赠品");
        $this$dData1.addString("notes");
        $this$dData1.addInt("货位ID", LocationIdMapper.INSTANCE);
        $this$dData1.addValue(BaseApplication.getUserID());
        $this$dData1.addValue(this.$sign);
        $this$dData1.addString("批号");
        $this$dData1.addString("保质期截止日期");
        $this$dData1.addString("出厂日期");
        $this$dData1.addString("保质期单位");
        // Cost price and the cost and difference amounts below keep 8 decimal places instead of
        // the price scale.
        $this$dData1.addDouble("成本价", 8);
        $this$dData1.addString("备注1");
        $this$dData1.addString("备注2");
        $this$dData1.addString("备注3");
        $this$dData1.addValue(0);


        $this$dData1.addInt("商品属性");
        $this$dData1.addString("条码");
        $this$dData1.addDouble("成本金额", 8);
        $this$dData1.addDouble("金额-折后金额", 8);
        $this$dData1.addDouble("含税金额-折后金额", 8);
        $this$dData1.addString("特价");
    }

    @Override
    public Object invoke(Object element, Object index) {
        // Function2 bridge: it unboxes the index, fills the element, and returns Unit as the
        // Kotlin function type requires.
        this.fill((JsonArrayElement)element, ((Number)index).intValue());
        return Unit.INSTANCE;
    }
}
