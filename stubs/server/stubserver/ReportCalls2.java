// Stands in for the ERP server's branch report queries (report tables of app/report, second part): each Call is a real
// query over the stub's branch documents and sales bills (erp.sql) that pages its rows and ends every page with a closing
// row with no figures, as these grids drop the last row and add up the rows themselves.
package stubserver;

import java.util.function.BiConsumer;

/** The branch report Calls, registered into Calls by {@link #register}. Parameters are bound as ?1, ?2, ... */
final class ReportCalls2 {
    private ReportCalls2() {
    }

    private static final String KNOWN_USER = "exists (select 1 from 用户 where id = ?%d and 停用 = 0)";

    /** Bill dates between the start and end parameters at these positions (empty: open). */
    private static String dates(String column, int start, int end) {
        return " " + column + " between cast(coalesce(nullif(?" + start + ", ''), '1900-01-01') as date)"
                + " and cast(coalesce(nullif(?" + end + ", ''), '9999-12-31') as date) ";
    }

    /** The unit's rate to the goods' base unit. */
    private static final String RATE = "coalesce((select u.换算率 from 商品单位 u where u.商品ID = d.商品ID and u.单位名称 = d.单位), 1)";

    /** The page of rows (ordered by their 序) of a query, then a closing row, sent with every page (also an empty one). */
    private static String paged(String rows, String columns, String closing, int size, int page) {
        return "select " + columns + " from (select * from (" + rows + ") 报表行 order by 序 limit ?" + size
                + " offset (greatest(?" + page + ", 1) - 1) * ?" + size + ") 本页\n union all select " + closing + " from (" + rows
                + ") 报表行 having true";
    }

    /**
     * The lines of the branch requisition confirmations (159) and of the branch documents (150 机构发货单, 151 机构收货单,
     * 152 机构发货退货单, 153 机构收货退货单) dated between ?start and ?end, with the requesting branch (要货机构: the branch of a
     * confirmation or a receipt, the counterpart of a shipment) and the shipping branch (the warehouse's branch of a
     * confirmation line), the line's base quantity and amount (a confirmation's: asked for), and the confirmed ones.
     */
    private static String branchLines(int start, int end) {
        return "(select q.id as 单据ID, q.单据编号, q.单据日期, 159 as 单据类型ID, q.审核状态 as 单据状态, q.经手人ID, q.部门ID, d.行号,"
                + " d.商品ID, q.机构ID as 要货机构ID, w.机构ID as 发货机构ID, d.要货数量 * " + RATE + " as 数量, d.要货数量 * d.单价 as 金额,"
                + " d.确认数量 * " + RATE + " as 确认数量, d.确认数量 * d.单价 as 确认金额"
                + " from 机构要货确认 q join 机构要货确认明细 d on d.确认ID = q.id left join 仓库 w on w.id = d.仓库ID"
                + " where q.单据状态 = 1 and" + dates("q.单据日期", start, end)
                + " union all select b.id, b.单据编号, b.单据日期, b.单据类型ID, b.单据状态, b.经手人ID, b.部门ID, d.行号, d.商品ID,"
                + " case when b.单据类型ID in (150, 152) then o.往来机构ID else o.机构ID end,"
                + " case when b.单据类型ID in (150, 152) then o.机构ID else o.往来机构ID end,"
                + " d.数量 * " + RATE + ", d.金额, 0, 0"
                + " from 单据 b join 机构单据 o on o.单据ID = b.id join 单据明细 d on d.单据ID = b.id"
                + " where b.单据类型ID in (150, 151, 152, 153) and" + dates("b.单据日期", start, end) + ")";
    }

    /** The figure columns of branch lines: the quantity and amount of each kind of document. */
    private static final String KINDS = "sum(case x.单据类型ID when 159 then x.数量 else 0 end) as 要货数量,"
            + " sum(x.确认数量) as 确认数量,"
            + " sum(case x.单据类型ID when 150 then x.数量 else 0 end) as 发货数量,"
            + " sum(case x.单据类型ID when 151 then x.数量 else 0 end) as 收货数量,"
            + " sum(case x.单据类型ID when 159 then x.金额 else 0 end) as 要货金额, sum(x.确认金额) as 确认金额,"
            + " sum(case x.单据类型ID when 150 then x.金额 else 0 end) as 发货金额,"
            + " sum(case x.单据类型ID when 151 then x.金额 else 0 end) as 收货金额,"
            + " sum(case x.单据类型ID when 153 then x.数量 else 0 end) as 收货退货数量,"
            + " sum(case x.单据类型ID when 153 then x.金额 else 0 end) as 收货退货金额,"
            + " sum(case x.单据类型ID when 152 then x.数量 else 0 end) as 发货退货数量,"
            + " sum(case x.单据类型ID when 152 then x.金额 else 0 end) as 发货退货金额";

    static void register(BiConsumer<Integer, String> add) {
        // 机构收货明细统计 (BillStatisticFragment): [pageSize, page, startDate, endDate, orderNo, show reversals, branchId (往来机构, 0
        // all), stockId, "", departId, 0, userId, staffId, billTypes ("151,153"; empty: all branch documents), 1, 1, goodsId, "",
        // "", "", status, userId] -> the lines of the posted branch documents of those types, returns (152, 153) negative
        // (the book keeps no reversal bills, so the option changes nothing)
        add.accept(147, paged("""
                select row_number() over (order by b.单据日期, b.id, d.行号) as 序, b.单据日期, b.单据编号, b.单据类型ID, b.摘要,
                  t.名称 as 类型名称, j.名称 as 往来机构名称, w.名称 as 仓库名称, g.名称 as 商品名称, g.单位 as 基本单位, g.零售价,
                  g.进价, d.单位, d.单价,""" + " " + RATE + """
                 as rate, case when b.单据类型ID in (152, 153) then -1 else 1 end * d.数量 as 数量,
                  case when b.单据类型ID in (152, 153) then -1 else 1 end * d.金额 as 金额
                from 单据 b join 机构单据 o on o.单据ID = b.id join 机构 j on j.id = o.往来机构ID join 单据类型 t on t.id = b.单据类型ID
                  join 单据明细 d on d.单据ID = b.id join 商品 g on g.id = d.商品ID
                  left join 仓库 w on w.id = coalesce(b.入库仓库ID, b.出库仓库ID)
                where b.单据状态 = 1 and (coalesce(?14, '') = '' and b.单据类型ID in (150, 151, 152, 153)
                    or ',' || ?14 || ',' like '%,' || b.单据类型ID || ',%') and""" + dates("b.单据日期", 3, 4) + """
                  and (coalesce(?5, '') = '' or b.单据编号 like '%' || ?5 || '%') and (coalesce(?7, 0) = 0 or o.往来机构ID = ?7)
                  and (coalesce(?8, 0) = 0 or coalesce(b.入库仓库ID, b.出库仓库ID) = ?8) and (coalesce(?10, 0) = 0 or b.部门ID = ?10)
                  and (coalesce(?13, 0) = 0 or b.经手人ID = ?13) and (coalesce(?17, 0) = 0 or d.商品ID = ?17) and"""
                + " " + KNOWN_USER.formatted(12),
                """
                cast(单据日期 as varchar) as 审核日期, cast(单据日期 as varchar) as 单据日期, 单据编号, '' as 仓库货位,
                  case when 单据类型ID in (152, 153) then '退' else '收' end as 标记, 类型名称 as 单据类型, 往来机构名称,
                  coalesce(仓库名称, '') as 仓库名称, 商品名称, 数量 * rate as 数量, 基本单位 as 单位, rate as 单位换算率, 数量 as 单据数量,
                  单位 as 单据单位, 单价 as 单据价格, rate as 换算比率, 100 as "折扣(%)", 0 as 赠送数量, 0 as 赠送金额,
                  数量 * rate * 进价 as 成本金额, 金额 as 折后金额, 单价, 零售价, 单价 as 折后单价, 单价 as 含税单价, 金额 as 含税金额,
                  摘要 as 单据明细备注""",
                "'', '合计', " + String.join(", ", java.util.Collections.nCopies(25, "null")), 1, 2));
        // 机构要货明细统计 (DeliveryStatisticPage): [pageSize, page, startDate, endDate, goodsId, 要货机构 id, 发货机构 id, staffId,
        // departId, 0, userId] -> each line of the branch documents, its figures under its kind of document
        add.accept(145, paged("""
                select row_number() over (order by x.单据日期, x.单据ID, x.行号) as 序, cast(x.单据日期 as varchar) as 单据日期,
                  x.单据编号, g.编码 as 商品编码, g.名称 as 商品名称,
                  case x.单据状态 when 1 then '已审核' else '未审核' end as 审核状态, j.名称 as 要货机构,""" + " " + KINDS + """

                from""" + " " + branchLines(3, 4) + """
                 x join 商品 g on g.id = x.商品ID left join 机构 j on j.id = x.要货机构ID
                where (coalesce(?5, 0) = 0 or x.商品ID = ?5) and (coalesce(?6, 0) = 0 or x.要货机构ID = ?6)
                  and (coalesce(?7, 0) = 0 or x.发货机构ID = ?7) and (coalesce(?8, 0) = 0 or x.经手人ID = ?8)
                  and (coalesce(?9, 0) = 0 or x.部门ID = ?9) and""" + " " + KNOWN_USER.formatted(11) + """

                group by x.单据日期, x.单据ID, x.单据编号, x.行号, x.单据状态, g.编码, g.名称, j.名称""",
                "单据日期, 单据编号, 商品编码, 商品名称, 审核状态, 要货机构, 要货数量, 确认数量, 发货数量, 收货数量, 要货金额, 确认金额,"
                        + " 发货金额, 收货金额, 收货退货数量, 收货退货金额, 发货退货数量, 发货退货金额",
                "'合计', '', '', '', '', '', null, null, null, null, null, null, null, null, null, null, null, null", 1, 2));
        // 机构要货统计 (GoodsOrgStatFragment): [pageSize, page, startDate, endDate, goods name, barcode, shorthand code, "",
        // 要货机构 id, 发货机构 id, staffId, departId, 1, queryType, goods states kept ("1,2,3,0": 停用, 停购, 停销, 0 in use; the book
        // keeps 停用 alone), userId] -> per goods of the branch documents' lines, s_ID the goods id for its lines
        add.accept(144, paged("""
                select row_number() over (order by g.编码) as 序, g.编码 as 商品编码, g.名称 as 商品名称,""" + " " + KINDS + """
                , g.编码 as 速记码, g.单位, g.规格, g.型号, coalesce(z.产地, '') as 产地, g.条码, cast(g.id as varchar) as s_ID
                from""" + " " + branchLines(3, 4) + """
                 x join 商品 g on g.id = x.商品ID left join 商品资料 z on z.商品ID = g.id
                where (coalesce(?5, '') = '' or g.名称 like '%' || ?5 || '%') and (coalesce(?6, '') = '' or g.条码 like '%' || ?6 || '%')
                  and (coalesce(?7, '') = '' or g.编码 like '%' || ?7 || '%') and (coalesce(?9, 0) = 0 or x.要货机构ID = ?9)
                  and (coalesce(?10, 0) = 0 or x.发货机构ID = ?10) and (coalesce(?11, 0) = 0 or x.经手人ID = ?11)
                  and (coalesce(?12, 0) = 0 or x.部门ID = ?12)
                  and ',' || coalesce(nullif(?15, ''), '0') || ',' like '%,' || case when g.停用 = 1 then 1 else 0 end || ',%'
                  and""" + " " + KNOWN_USER.formatted(16) + """

                group by g.id, g.编码, g.名称, g.单位, g.规格, g.型号, z.产地, g.条码""",
                "商品编码, 商品名称, 要货数量, 确认数量, 发货数量, 收货数量, 发货退货数量, 发货退货金额, 收货退货数量, 收货退货金额, 速记码,"
                        + " 单位, 规格, 型号, 产地, 条码, 要货金额, 确认金额, 发货金额, 收货金额, s_ID",
                "'合计', '', null, null, null, null, null, null, null, null, '', '', '', '', '', '', null, null, null, null, ''", 1, 2));
        // 机构终端销售汇总表 (GoodsSalesFragment): [pageSize, page, startDate, endDate, goods name, branchId (0 all), 1, goodsId,
        // goods states kept ("1,2,3,0" as 144), queryType, 1, userId] -> per goods the posted sales (销售单, returns 销售退货单
        // negative) out of the warehouses of the branch, quantities in base units
        add.accept(152, paged("""
                select row_number() over (order by sum(x.金额) desc, g.编码) as 序, g.编码 as 商品编码, g.名称 as 商品名称,
                  sum(x.数量) as 销售数量, sum(x.金额) as 销售金额, round(sum(x.金额) / nullif(sum(x.数量), 0), 4) as 销售均价, g.单位,
                  g.规格, g.型号
                from (select d.商品ID, b.出库仓库ID, case b.单据类型ID when 4 then -1 else 1 end * d.数量 *""" + " " + RATE + """
                 as 数量, case b.单据类型ID when 4 then -1 else 1 end * d.金额 as 金额
                  from 单据 b join 单据明细 d on d.单据ID = b.id
                  where b.单据类型ID in (1, 4) and b.单据状态 = 1 and""" + dates("b.单据日期", 3, 4) + """
                ) x join 商品 g on g.id = x.商品ID left join 仓库 w on w.id = x.出库仓库ID
                where (coalesce(?5, '') = '' or g.名称 like '%' || ?5 || '%') and (coalesce(?6, 0) = 0 or w.机构ID = ?6)
                  and (coalesce(?8, 0) = 0 or g.id = ?8)
                  and ',' || coalesce(nullif(?9, ''), '0') || ',' like '%,' || case when g.停用 = 1 then 1 else 0 end || ',%'
                  and""" + " " + KNOWN_USER.formatted(12) + """

                group by g.id, g.编码, g.名称, g.单位, g.规格, g.型号""",
                "商品编码, 商品名称, 销售数量, 销售金额, 销售均价, 单位, 规格, 型号",
                "'合计', '', null, null, null, '', '', ''", 1, 2));
        // 机构往来款统计 (PaymentStatisticFragment): [pageSize, page, startDate, endDate, target type, date type, branch code,
        // branchId, 0, 1, staffId, "", 0, userId] -> per counterpart branch of the posted branch documents, before, in and to
        // the end of the period: receivable for what was shipped to it (机构发货单, returns 机构发货退货单 off), payable for what
        // was received from it (机构收货单, returns 机构收货退货单 off); the book keeps no prepayments between branches
        add.accept(153, paged("""
                select row_number() over (order by j.编码) as 序, j.编码, j.名称,
                  sum(case when x.期 = 0 then x.应收 else 0 end) as 期前应收, sum(case when x.期 = 0 then x.应付 else 0 end) as 期前应付,
                  sum(case when x.期 = 1 then x.应收 else 0 end) as 本期应收, sum(case when x.期 = 1 then x.应付 else 0 end) as 本期应付
                from (select o.往来机构ID as 机构ID, b.经手人ID,
                    case when b.单据日期 < cast(coalesce(nullif(?3, ''), '1900-01-01') as date) then 0 else 1 end as 期,
                    case b.单据类型ID when 150 then b.金额 when 152 then -b.金额 else 0 end as 应收,
                    case b.单据类型ID when 151 then b.金额 when 153 then -b.金额 else 0 end as 应付
                  from 单据 b join 机构单据 o on o.单据ID = b.id
                  where b.单据类型ID in (150, 151, 152, 153) and b.单据状态 = 1
                    and b.单据日期 <= cast(coalesce(nullif(?4, ''), '9999-12-31') as date)) x join 机构 j on j.id = x.机构ID
                where (coalesce(?7, '') = '' or j.编码 like ?7 || '%') and (coalesce(?8, 0) = 0 or j.id = ?8)
                  and (coalesce(?11, 0) = 0 or x.经手人ID = ?11) and""" + " " + KNOWN_USER.formatted(14) + """

                group by j.id, j.编码, j.名称""",
                """
                编码 as 机构编号, 名称 as 机构名称, 0 as 期前预收款, 0 as 期前预付款, 期前应收 as 期前应收款, 期前应付 as 期前应付款,
                  0 as 本期预收款, 0 as 本期预付款, 本期应收 as 本期应收款, 本期应付 as 本期应付款, 0 as 期末预收款, 0 as 期末预付款,
                  期前应收 + 本期应收 as 期末应收款, 期前应付 + 本期应付 as 期末应付款, 期前应收 as 期前应收预收合计,
                  期前应付 as 期前应付预付合计, 本期应收 as 本期应收预收合计, 本期应付 as 本期应付预付合计,
                  期前应收 + 本期应收 as 期末应收预收合计, 期前应付 + 本期应付 as 期末应付预付合计""",
                "'合计', '', " + String.join(", ", java.util.Collections.nCopies(18, "null")), 1, 2));
        // 机构要货单收货查询 (ReceiptOrderFragment): [pageSize, page, startDate, endDate, orderNo, branchId (要货机构, 0 all), 0,
        // departId, staffId, 0, 0, userId] -> the branches' requisition confirmations with what has been received of them
        add.accept(143, paged("""
                select row_number() over (order by q.单据日期, q.id) as 序, cast(q.单据日期 as varchar) as 单据日期, q.单据编号,
                  '机构要货确认单' as 单据类型, coalesce(f.名称, '') as 发货机构,
                  case when q.已收货数量 = 0 then '未收货' when q.已收货数量 < q.确认数量 then '部分收货' else '全部收货' end as 收货状态,
                  q.要货数量, q.要货金额, q.确认总额 as 含税金额, q.确认数量 as 要货确认数量, q.确认总额 as 要货确认金额,
                  q.已收货数量 as 收货数量, case q.审核状态 when 1 then '已审核' else '未审核' end as 要货确认单状态,
                  q.确认总额 as 未预付金额, 0 as 已预付金额,
                  coalesce((select cast(max(d.到货日期) as varchar) from 机构要货确认明细 d where d.确认ID = q.id), '') as 到货日期
                from 机构要货确认 q left join 部门 dp on dp.id = q.部门ID left join 机构 f on f.id = dp.机构ID
                where q.单据状态 = 1 and""" + dates("q.单据日期", 3, 4) + """
                  and (coalesce(?5, '') = '' or q.单据编号 like '%' || ?5 || '%') and (coalesce(?6, 0) = 0 or q.机构ID = ?6)
                  and (coalesce(?8, 0) = 0 or q.部门ID = ?8) and (coalesce(?9, 0) = 0 or q.经手人ID = ?9) and"""
                + " " + KNOWN_USER.formatted(12),
                "单据日期, 单据编号, 单据类型, 发货机构, 收货状态, 要货数量, 要货金额, 含税金额, 要货确认数量, 要货确认金额, 收货数量,"
                        + " 要货确认单状态, 未预付金额, 已预付金额, 到货日期",
                "'合计', '', '', '', '', null, null, null, null, null, null, '', null, null, ''", 1, 2));
    }
}
