// Stands in for the ERP server's side of the goods payloads behind Bill2.api other than "WL": the "DD" orders
// (OrderBuilder for 进货订单 5 / 销售订单 6, OrderSubmitRequest for 机构要货单 158, OrderSubmitParams), the "PDCJ"
// stock-take collection (InstockRequest, 1002) and the "YaoHuo" warehouse requisition (OutstockRequest, 119): where
// each builder puts the header and row fields. ErpServer.bill2 stores them in 单据 / 单据明细 like the goods bills (a
// processed 机构要货确认单 159 also in the confirmation it processes, 机构要货确认); none of them moves stock.
package stubserver;

import static stubserver.ErpServer.dec;
import static stubserver.ErpServer.num;
import static stubserver.ErpServer.str;
import static stubserver.ErpServer.update;

import com.google.gson.JsonArray;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

final class Orders {
    private Orders() {
    }

    /**
     * The header of a DD, PDCJ or YaoHuo M_Data, or null for another code. DD: [orderid, orderno, 0, type, date, time,
     * arrivedate, partner (branch for 158/159), settle, store (a sales order's out store, the others' in store), staff,
     * depart, additional, notes, number, money, discounted, with tax, gifts, user, source, submit, ...]. PDCJ: [orderid,
     * orderno, date, time, store, staff, additional, user, UUID, notes, ...], sent by 提交 only. YaoHuo: [orderid, date,
     * time, orderno, employee, auditor, depart, staff, kind, own store (本方, in), arrivedate, deliveryadd, notes,
     * additional, -1, submit, goods count, quantity, other store (对方, out), user, ...].
     */
    static ErpServer.BillHead head(String code, JsonArray m) {
        return switch (code) {
            case "DD" -> {
                int type = num(m, 3);
                yield new ErpServer.BillHead(type, num(m, 0), str(m, 1), str(m, 4), num(m, 21) == 1,
                        type >= 158 ? -1 : num(m, 7), type == 6 ? -1 : num(m, 9), type == 6 ? num(m, 9) : -1,
                        num(m, 10), num(m, 11), num(m, 19), dec(m, 17), str(m, 13));
            }
            case "PDCJ" -> new ErpServer.BillHead(1002, num(m, 0), str(m, 1), str(m, 2), true, -1, num(m, 4), -1,
                    num(m, 5), -1, num(m, 7), BigDecimal.ZERO, str(m, 9));
            case "YaoHuo" -> new ErpServer.BillHead(119, num(m, 0), str(m, 3), str(m, 1), num(m, 15) == 1, -1,
                    num(m, 9), num(m, 18), num(m, 7), num(m, 6), num(m, 19), BigDecimal.ZERO, str(m, 12));
            default -> null;
        };
    }

    /**
     * Where a goods row of this code holds goods id, unit id, quantity, price and amount (DD: ItemDataBuilder and its
     * kin, PDCJ: InstockDetailFiller, YaoHuo: OutstockDetailFiller, WL: OrderDetailData, whose 金额 is its 41st field);
     * -1: not sent (a collection's rows count in the base unit at their cost).
     */
    static int[] row(String code) {
        return switch (code) {
            case "DD" -> new int[] {3, 5, 4, 6, 7};
            case "PDCJ" -> new int[] {2, -1, 8, 6, -1};
            case "YaoHuo" -> new int[] {2, 4, 3, 9, 10};
            default -> new int[] {3, 4, 7, 8, 40};
        };
    }

    /** What the header carries besides 单据: the delivery date, a requisition's kind, a branch order's branch. */
    static void saveExtras(Connection c, String code, int id, JsonArray m) throws SQLException {
        if (code.equals("DD") || code.equals("YaoHuo")) {
            update(c, "update 单据 set 交货日期 = cast(nullif(?, '') as date) where id = ?",
                    str(m, code.equals("DD") ? 6 : 10), id);
        }
        // the kind goes out as |bussType - 2|: 要货 (bussType 0) as 2, 退货 (1) as 1; 仓库要货 keeps 1 要货, 2 退货
        if (code.equals("YaoHuo")) {
            update(c, "merge into 仓库要货 (单据ID, 业务类型) key (单据ID) values (?, ?)", id, num(m, 8) == 1 ? 2 : 1);
        }
        // a processed branch requisition confirmation (159, its id the confirmation's) is kept where its lists read it
        if (code.equals("DD") && num(m, 3) == 159) {
            update(c, "update 机构要货确认明细 x set 确认数量 = coalesce((select sum(d.数量) from 单据明细 d where d.单据ID = ?"
                    + " and d.商品ID = x.商品ID), 0) where 确认ID = ?", id, num(m, 0));
            update(c, "update 机构要货确认 c set 确认数量 = (select sum(确认数量) from 机构要货确认明细 where 确认ID = c.id), 确认总额 ="
                    + " (select sum(确认数量 * 单价) from 机构要货确认明细 where 确认ID = c.id), 经手人ID = ?, 部门ID = ?, 摘要 = ?"
                    + " where id = ?", num(m, 10), num(m, 11), str(m, 13), num(m, 0));
        }
        if (code.equals("DD") && num(m, 3) >= 158) {
            update(c, "merge into 机构单据 (单据ID, 机构ID, 往来机构ID) key (单据ID) values (?, (select 机构ID from 用户 where id = ?), ?)",
                    id, num(m, 19), num(m, 7));
        }
    }
}
