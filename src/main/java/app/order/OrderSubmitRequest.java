/*
 * Builds an order submission from a Bundle. validate always requires a non-empty goods list; when
 * submit is set it also requires an order number, a positive branch and a positive department,
 * throwing IllegalArgumentException at the first failure. createView then assembles the JSON from
 * the call code "DD", the header, the detail rows and a second list from getListBuilder.
 */
package app.order;

import android.os.Bundle;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class OrderSubmitRequest extends OrderBuilder {

    public OrderSubmitRequest(Bundle postData) {
        // Java requires the superclass constructor call first, so the null check can only run
        // after it.
        super(postData);
        Intrinsics.checkNotNullParameter(postData, "postData");
    }

    @Override
    public void validate() {
        super.validate();
        // The goods-list check runs for every save, while the header checks apply only to
        // submissions.
        if (getData().getList1().isEmpty()) {
            throw new IllegalArgumentException("商品信息不能为空");
        } else if (getData().getSubmit()) {
            String singleAction = getData().getOrderno();
            if (singleAction.length() == 0) {
                throw new IllegalArgumentException("请录入单据编号");
            } else if (getData().getBranchid() <= 0) {
                throw new IllegalArgumentException("请录入往来机构信息");
            } else if (getData().getDepartid() <= 0) {
                throw new IllegalArgumentException("请录入部门信息");
            }
        }
    }

    @Override
    public JsonBuilder createView() {
        // Joins five values with no separator. For example, DZSign 1, TeamNo 2, stockNumConf 0,
        // the literal 1 and duplicate 0 give "12010". Different inputs can yield the same string.
        String dataKey = "" + getBundle().getInt("DZSign") + getBundle().getInt("TeamNo") + getBundle().getInt("stockNumConf") + "1" + getBundle().getInt("duplicate");
        final class OrderJson extends Lambda implements Function1 {
            public final void build(JsonBuilder json) {
                Intrinsics.checkNotNullParameter(json, "$this$json");
                json.addCall(OrderTypeCode.INSTANCE);
                json.addMetaData(new OrderHeaderBuilder(OrderSubmitRequest.this));
                // Each detail row receives the key string computed above.
                json.addDataArray(1, new OrderDetailBuilder(OrderSubmitRequest.this, dataKey));
                json.addDataTwo(OrderSubmitRequest.this.getListBuilder());
            }

            OrderJson() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                build((JsonBuilder) o);
                return Unit.INSTANCE;
            }
        }
        return JsonFactory.create(getBundle(), new OrderJson());
    }
}
