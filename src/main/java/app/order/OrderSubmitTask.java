/*
 * Checks and builds the order submit request. When the submit flag is set, validate fills empty
 * out- and in-warehouse ids from the first bill row and checks the cost and freight-tax totals of
 * types 0 and 3. It then runs BillUtils.validateBill, checks for duplicate rows when mergeGoods is
 * set, and rejects any account whose id is not positive. createView puts the JSON together from
 * the call code, the user id, the OrderMasterData header, the OrderDetailData rows and the list
 * builder, all of which read this task's state.
 */
package app.order;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import android.os.Bundle;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.NumberFormatKt;

import app.bill.BillItem;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

/**
 * Submit page for an order. validate rejects bad input by throwing
 * IllegalArgumentException; createView then builds the request from the bundle and the page data.
 */
public class OrderSubmitTask extends OrderSummary {
    public OrderSubmitTask(Bundle bundle) {
        super(bundle);
        Intrinsics.checkNotNullParameter(bundle, "bundle");
    }

    @Override
    public void validate() {
        Object next;
        // Warehouse ids are back-filled and cost checks run only when the page's submit flag is
        // set.
        if (getData().getSubmit()) {
            if (getData().isOutbound(0)) {
                int outstockId = getData().getOutstockid();
                BillItem billItem = (BillItem) CollectionsKt.firstOrNull(getData().getList1());
                // An out-warehouse id of 0 or less takes the first list1 row's 仓库ID, name and
                // tray, but only if that id is positive. An empty list leaves it unchanged.
                if (outstockId <= 0 && (billItem == null ? 0 : billItem.get仓库ID()) > 0) {
                    getData().setOutstockid(billItem.get仓库ID());
                    getData().setOutstock(billItem.get仓库名称());
                    getData().setOutTray(billItem.getOutTray());
                }
            }
            // Inbound pages, and type 14 even when outbound, fill storeid the same way; type 14
            // reads the first row of list2, while other types read list1.
            if (!getData().isOutbound(0) || getData().getOrdertypeid() == 14) {
                int storeId = getData().getStoreid();
                BillItem billItem2 = (BillItem) CollectionsKt.firstOrNull(getData().getOrdertypeid() == 14 ? getData().getList2() : getData().getList1());
                if (storeId <= 0 && (billItem2 == null ? 0 : billItem2.get仓库ID()) > 0) {
                    getData().setStoreid(billItem2.get仓库ID());
                    getData().setStock(billItem2.get仓库名称());
                    getData().setInTray(billItem2.getOutTray());
                }
            }
            // Cost and freight-tax checks apply only to order types 0 and 3.
            if (ArraysKt.contains(new int[]{0, 3}, getData().getOrdertypeid())) {
                boolean costValid = true;
                // A positive cost-account total against a row cost sum of 0 or less is rejected,
                // e.g. 50 against 0 throws.
                if (getData().getCostAccountTotal().doubleValue() > 0.0d && getCostTotalMoney().doubleValue() <= 0.0d) {
                    costValid = false;
                }
                if (!costValid) {
                    throw new IllegalArgumentException("成本费用合计为0，不能对成本费用收付款".toString());
                }
                // The row cost sum is formatted to BillUtils.rateScale and parsed back, then
                // compared by exact double equality with the header's cost_tatalmoney.
                boolean costMatches = Double.parseDouble(NumberFormatKt.formatDecimal(getCostTotalMoney(), BillUtils.rateScale)) == (getData().getCost_tatalmoney());
                if (!costMatches) {
                    throw new IllegalArgumentException("商品明细合计应计成本费用不等于应计成本费用合计金额！".toString());
                }
                BigDecimal freightTax = getFreightTax();
                Intrinsics.checkNotNullExpressionValue(freightTax, "freightTax");
                // The freight tax is compared the same way against tax_tatalmoney.
                boolean taxMatches = Double.parseDouble(NumberFormatKt.formatDecimal(freightTax, BillUtils.rateScale)) == getData().getTax_tatalmoney();
                if (!taxMatches) {
                    throw new IllegalArgumentException("商品明细合计运费税金不等于运费税金合计金额！".toString());
                }
            }
        }
        // The shared bill checks run whether or not the submit flag is set.
        BillUtils.validateBill(getData());
        if (getBundle().getBoolean("mergeGoods", false)) {
            // With mergeGoods set, both lists are checked. The second argument is true only for
            // list1 on types 1, 7, 14 and 3.
            checkDuplicateItems(getData().getList1(), ArraysKt.contains(new int[]{1, 7, 14, 3}, getData().getOrdertypeid()));
            checkDuplicateItems(getData().getList2(), false);
        }
        // Finds the first account whose 账户ID does not convert to a positive int. next stays null
        // when every id is positive or the list is empty.
        Iterator<?> it = getData().getAccountList().iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            } else {
                next = it.next();
                if (!(AppUtils.toInt(((Map) next).get("账户ID")) > 0)) {
                    break;
                }
            }
        }
        Map map = (Map) next;
        if (map != null) {
            // The message names that account, and a single bad account blocks the whole submit.
            throw new IllegalArgumentException(("账户" + map.get("账户名称") + "发生异常，请重新选择收付款账户！").toString());
        }
    }

    @Override
    public JsonBuilder createView() {
        // Concatenates bundle ints as text; the "" after the first one forces string
        // concatenation. The literal 1 goes in as a digit, so 1, 2, 0, 0 and 0 give "120100", and
        // missing keys read as 0.
        final String configKey = getBundle().getInt("DZSign") + "" + getBundle().getInt("TeamNo") + getBundle().getInt("stockNumConf") + 1 + getBundle().getInt("duplicate") + getBundle().getInt("stockIllegal", 0);
        // Local Function1 that fills the JsonBuilder; it captures this task and configKey.
        final class JsonContent extends Lambda implements Function1 {
            JsonContent() {
                super(1);
            }

            public final void invoke2(JsonBuilder json) {
                Intrinsics.checkNotNullParameter(json, "$this$json");
                json.addCall(ChannelCodeMapper.INSTANCE);
                json.addUserId(UserIdProvider.INSTANCE);
                json.addMetaData(new OrderMasterData(OrderSubmitTask.this));
                // The detail filler receives each row's element and index; 2 is passed along to
                // addDataArray.
                json.addDataArray(2, new OrderDetailData(OrderSubmitTask.this, configKey));
                json.addDataTwo(OrderSubmitTask.this.getListBuilder());
            }

            @Override
            public Object invoke(Object o) {
                invoke2((JsonBuilder) o);
                return Unit.INSTANCE;
            }
        }
        // JsonFactory.create receives the bundle and this filler and returns the built request.
        return JsonFactory.create(getBundle(), new JsonContent());
    }
}
