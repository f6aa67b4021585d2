package app.order;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

import l6.Function2;

import m6.Intrinsics;
import m6.Lambda;

import z5.Unit;

final class ItemDataBuilder extends Lambda implements Function2 {
    final OrderBuilder $this_createView;
    final String $sign;

    ItemDataBuilder(final OrderBuilder $receiver, final String sign) {
        super(2);
        this.$this_createView = $receiver;
        this.$sign = sign;
    }

    /**
     * Fills one detail row. The index argument is accepted but not used.
     */
    public final void fill(JsonArrayElement $this$dData1, int index) {
        Intrinsics.checkNotNullParameter($this$dData1, "$this$dData1");
        // ListID uses the same mapper as orderid in the header.
        $this$dData1.addInt("ListID", $this_createView.getSignedAmountMapper());
        JsonArrayElement.addAnyDefault($this$dData1,$this_createView.getAccountId(), null, 2, null);
        // The warehouse ID goes through StoreIdResolver. An unset ID falls back by order type and
        // ends at -1 if nothing positive is found.
        $this$dData1.addInt("仓库ID", new StoreIdResolver(this.$this_createView));
        JsonArrayElement.addIntDefault$default($this$dData1, "商品ID", null, 2, null);
        // Quantity takes its scale from BillUtils.amountScale. The unit, discounted and
        // tax-inclusive prices below take BillUtils.priceScale.
        JsonArrayElement.addDoubleDefault$default($this$dData1, "数量", BillUtils.amountScale, null, 4, null);
        JsonArrayElement.addIntDefault$default($this$dData1, "单位ID", null, 2, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "单价", BillUtils.priceScale, null, 4, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "金额", 0, null, 6, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "折后单价", BillUtils.priceScale, null, 4, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "折扣", 0, null, 6, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "折后金额", 0, null, 6, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "含税单价", BillUtils.priceScale, null, 4, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "税率", 0, null, 6, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "含税金额", 0, null, 6, null);
        JsonArrayElement.addFlagDefault$default($this$dData1, "赠品", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$dData1, "notes", null, 2, null);
        // The location ID is clamped so negatives become 0.
        $this$dData1.addInt("货位ID", LocationIdMapper.INSTANCE);
        JsonArrayElement.addAnyDefault($this$dData1, BaseApplication.getUserID(), null, 2, null);
        // The sign string is identical for every row of one order.
        JsonArrayElement.addAnyDefault($this$dData1, this.$sign, null, 2, null);
        JsonArrayElement.addStringDefault$default($this$dData1, "批号", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$dData1, "保质期截止日期", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$dData1, "出厂日期", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$dData1, "保质期单位", null, 2, null);
        // The cost fields pass a fixed 8 where quantity and prices pass the BillUtils scales.
        JsonArrayElement.addDoubleDefault$default($this$dData1, "成本价", 8, null, 4, null);
        JsonArrayElement.addStringDefault$default($this$dData1, "备注1", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$dData1, "备注2", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$dData1, "备注3", null, 2, null);
        JsonArrayElement.addAnyDefault($this$dData1, 0, null, 2, null);


        JsonArrayElement.addIntDefault$default($this$dData1, "商品属性", null, 2, null);
        JsonArrayElement.addStringDefault$default($this$dData1, "条码", null, 2, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "成本金额", 8, null, 4, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "金额-折后金额", 8, null, 4, null);
        JsonArrayElement.addDoubleDefault$default($this$dData1, "含税金额-折后金额", 8, null, 4, null);
        JsonArrayElement.addStringDefault$default($this$dData1, "特价", null, 2, null);
    }

    @Override
    public Object invoke(Object element, Object index) {
        this.fill((JsonArrayElement)element, ((Number)index).intValue());
        return Unit.INSTANCE;
    }
}
