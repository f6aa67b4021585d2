/*
 * Builds and checks an order bill from a Bundle of options. validate runs the shared bill checks
 * and, if the mergeGoods flag is set, looks for duplicate goods lines. It then requires every
 * payment account to have a positive id. createView builds a sign string from bundle integers and
 * gives JsonFactory a configurer that adds the call code, header fields, detail rows and the
 * builder's second list.
 */
package app.order;

import android.os.Bundle;

import app.util.AppUtils;
import app.util.BillUtils;

import app.bill.BillData;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public class OrderBuilder extends OrderSummary {



    @Override
    public void validate() {
        final BillData data=this.getData();
        BillUtils.validateBill(data);
        final  Bundle bundle=getBundle();
        // A missing key reads as false, so duplicate goods lines are only looked for when the
        // bundle asks for goods to be merged.
        final  boolean mergeGoods=bundle.getBoolean("mergeGoods",false);
        if (mergeGoods){
            final  List items=data.getList1();
            checkDuplicateItems(items,false);
        }
        final Iterable accounts=(Iterable)data.getAccountList();
        final  Iterator iterator=accounts.iterator();
        while (iterator.hasNext()){
            final Map item=(Map)iterator.next();
            final int accountId=AppUtils.toInt(item.get("账户ID"));
            // Validation stops at the first account whose id is 0 or below, with an error that
            // names that account.
            if (accountId<=0){
                IllegalArgumentException t=new IllegalArgumentException("账户" + item.get("账户名称")+ "发生异常，请重新选择收付款账户！");
                throw t;
            }
        }

    }

    public OrderBuilder(final Bundle bundle) {
        super(bundle);
        Intrinsics.checkNotNullParameter(bundle, "bundle");

    }

    @Override
    public JsonBuilder createView() {
        // The values are joined with no separator. For example, DZSign 1, TeamNo 2, stockNumConf
        // 0, the literal "1" and duplicate 1 give "12011". A missing key reads as 0.
        final  StringBuilder sign = new StringBuilder();
       sign.append(getBundle().getInt("DZSign"));
        sign.append(getBundle().getInt("TeamNo"));
        sign.append(getBundle().getInt("stockNumConf"));
        sign.append("1");
        sign.append(getBundle().getInt("duplicate"));
        final String signText = sign.toString();
        final class JsonConfigurer extends Lambda implements Function1 {
            JsonConfigurer() {
                super(1);
            }

            public final void configure(JsonBuilder $this$json) {
                Intrinsics.checkNotNullParameter($this$json, "$this$json");
                $this$json.addCall(DdCodeProvider.INSTANCE);
                $this$json.addMetaData(new OrderDataBuilder(OrderBuilder.this));
                // Detail rows receive the sign text computed above, which the local class
                // captures.
                $this$json.addDataArray(1, new ItemDataBuilder(OrderBuilder.this, signText));
                $this$json.addDataTwo(OrderBuilder.this.getListBuilder());
            }

            @Override
            public Object invoke(Object o) {
                configure((JsonBuilder) o);
                return Unit.INSTANCE;
            }
        }
        return JsonFactory.create(getBundle(), new JsonConfigurer());
    }
}
