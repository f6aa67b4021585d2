package app.order;

import android.os.Bundle;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import app.util.BillUtils;

import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Payload of a sales inspection (验货) in the modes other than 分量销售: the same header and rows
 * as BillFormPage under the "YH" call, with the inspection state (inspecation: 1 inspected, 2
 * finished) in the slot where BillFormPage sends 1.
 */
public final class PromoOrderSubmit extends BillFormPage {
    public PromoOrderSubmit(Bundle bundle) {
        super(bundle);
        Intrinsics.checkNotNullParameter(bundle, "bundle");
    }

    @Override
    public JsonBuilder createView() {
        return JsonFactory.create(this.getBundle(), json -> {
            json.addCall(YhCode.INSTANCE);
            json.addMetaData(new HeaderBuilder());
            json.addDataArray(1, new ListDataBuilder(this));
            return Unit.INSTANCE;
        });
    }

    /**
     * Always "YH", whatever item it is given.
     */
    static final class YhCode extends Lambda implements Function1 {
        public static final YhCode INSTANCE = new YhCode();

        YhCode() {
            super(1);
        }

        @Override
        public Object invoke(Object call) {
            Intrinsics.checkNotNullParameter(call, "$this$call");
            return "YH";
        }
    }

    /**
     * Header fields in BillDataBuilder's order.
     */
    final class HeaderBuilder extends Lambda implements Function1 {
        HeaderBuilder() {
            super(1);
        }

        @Override
        public Object invoke(Object element) {
            JsonArrayElement mData = (JsonArrayElement) element;
            mData.addValue(getAutoId(), getSignedAmountMapper());
            mData.addString("fl_BillSn");
            mData.addString("fl_order_date");
            mData.addAny("orderdatetime", TimeFormatter.INSTANCE);
            mData.addString("fl_notes");
            mData.addValue(getOrderType());
            mData.addInt("inspecation");
            mData.addInt("fl_staffid");
            mData.addValue(BaseApplication.getID());
            mData.addValue(BillUtils.dateFormat.format(new Date()));
            mData.addInt("confim");
            mData.addValue(BaseApplication.getUserID());
            mData.addValue("Android");
            return Unit.INSTANCE;
        }
    }
}
