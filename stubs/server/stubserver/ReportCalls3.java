// Stands in for the ERP server's branch report queries of app/report (StatisticsActivity, StockOrderFragment): each
// Call is a real query over the branch requisition confirmations (机构要货确认) and their lines (机构要货确认明细, erp.sql)
// that pages its rows and ends every page with one closing row with no figures, as these grids add up the rows themselves.
package stubserver;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** The branch report Calls, registered into Calls by {@link #register}. Parameters are bound as ?1, ?2, ... */
final class ReportCalls3 {
    private ReportCalls3() {
    }

    private static final String KNOWN_USER = "exists (select 1 from 用户 where id = ?%d and 停用 = 0)";

    /**
     * The page of rows (pageSize at ?size, 1-based page at ?page) of a query whose rows carry a leading 序 to sort by,
     * then the closing row, sent with every page (also an empty one).
     */
    private static String paged(String rows, String columns, String closing, int size, int page) {
        return "select " + columns + " from (select * from (" + rows + ") 报表行 order by 序 limit ?" + size
                + " offset (greatest(?" + page + ", 1) - 1) * ?" + size + ") 本页\n union all select " + closing + " from ("
                + rows + ") 报表行 having true";
    }

    /** The lines of the confirmations with their header, branch, goods and warehouse (the warehouse ships them). */
    private static final String LINES = """
            from 机构要货确认明细 m join 机构要货确认 c on c.id = m.确认ID join 机构 j on j.id = c.机构ID
              join 商品 g on g.id = m.商品ID left join 仓库 w on w.id = m.仓库ID left join 职员 e on e.id = c.经手人ID
              left join 部门 d on d.id = c.部门ID left join 用户 u on u.id = c.制单人ID left join 职员 z on z.id = u.职员ID
            """;

    static void register(BiConsumer<Integer, String> add, BiConsumer<Integer, Function<List<Object>, String>> addPick) {
        // 机构要货确认单 line detail (StatisticsActivity): [pageSize, page, AutoID (the confirmation), 0, userId] -> its
        // lines, the confirmed quantity as 商品数量
        add.accept(160, paged("""
                select m.行号 as 序, '机构要货确认单' as 单据类型, cast(c.单据日期 as varchar) as 单据日期, c.单据编号,
                  j.名称 as 往来机构, g.编码 as 商品编码, g.名称 as 商品名称, m.单位, m.确认数量 as 商品数量, e.名称 as 经手人,
                  z.名称 as 制单人, case c.审核状态 when 1 then z.名称 else '' end as 审核人,
                  case c.单据状态 when 1 then '已过账' else '草稿' end as 单据状态, w.编码 as 仓库编码, w.名称 as 仓库名称,
                  m.申请备注 as 单据备注, c.摘要
                """ + LINES + " where c.id = ?3 and " + KNOWN_USER.formatted(5),
                "单据类型, 单据日期, 单据编号, 往来机构, 商品编码, 商品名称, 单位, 商品数量, 经手人, 制单人, 审核人, 单据状态, 仓库编码,"
                        + " 仓库名称, 单据备注, 摘要",
                "'合计', null, null, null, null, null, null, 0, null, null, null, null, null, null, null, null", 1, 2));
        // 机构要货执行情况 (StatisticFragment2): [pageSize, page, startDate, endDate, goodsId (0 all), branchId (the shipping
        // branch, 0 all), departId, 0, userId, staffId, dateType (2: the dates are bill dates, else arrival dates), "", "",
        // "", userId] -> each requested line with what was confirmed, shipped (executed) and received
        add.accept(163, paged("""
                select row_number() over (order by c.单据日期, c.id, m.行号) as 序, cast(c.单据日期 as varchar) as 单据日期,
                  c.单据编号, g.编码 as 商品编码, g.名称 as 商品名称, m.单位, m.要货数量, m.要货数量 * m.单价 as 要货金额, m.确认数量,
                  m.确认数量 * m.单价 as 确认金额, m.执行数量 as 发货数量, m.执行数量 * m.单价 as 发货金额, m.已收货数量 as 收货数量,
                  m.已收货数量 * m.单价 as 收货金额, m.确认数量 - m.执行数量 as 未发货数量,
                  (m.确认数量 - m.执行数量) * m.单价 as 未发货金额, m.执行数量 - m.已收货数量 as 未收货数量,
                  (m.执行数量 - m.已收货数量) * m.单价 as 未收货金额,
                  coalesce((select sum(k.数量) from 库存 k where k.仓库ID = m.仓库ID and k.商品ID = m.商品ID), 0) as 库存数量,
                  case c.审核状态 when 1 then z.名称 else '' end as 审核人, z.名称 as 制单人, e.名称 as 经手人,
                  f.编码 as 发货机构编码, f.名称 as 发货机构, d.名称 as 部门名称, cast(m.到货日期 as varchar) as 到货日期
                """ + LINES + """
                 left join 机构 f on f.id = w.机构ID
                where c.单据状态 = 1 and case when ?11 = 2 then c.单据日期 else m.到货日期 end
                    between cast(coalesce(nullif(?3, ''), '1900-01-01') as date) and cast(coalesce(nullif(?4, ''), '9999-12-31') as date)
                  and (coalesce(?5, 0) = 0 or m.商品ID = ?5) and (coalesce(?6, 0) = 0 or w.机构ID = ?6)
                  and (coalesce(?7, 0) = 0 or c.部门ID = ?7) and (coalesce(?10, 0) = 0 or c.经手人ID = ?10) and""" + " "
                + KNOWN_USER.formatted(9),
                "单据日期, 单据编号, 商品编码, 商品名称, 单位, 要货数量, 要货金额, 确认数量, 确认金额, 发货数量, 发货金额, 收货数量,"
                        + " 收货金额, 未发货数量, 未发货金额, 未收货数量, 未收货金额, 库存数量, 审核人, 制单人, 经手人, 发货机构编码, 发货机构,"
                        + " 部门名称, 到货日期",
                "'合计', null, null, null, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, null, null, null",
                1, 2));
        // 赠品明细 (StatisticsFragment): [orderNo, goodsId, partnerId, stockId, staffId (0 all), startDate, endDate, userId,
        // pageSize, page, trayId (0 all), departId (0 all), keyword (goods code or name, bill number), bill types ("1,4";
        // empty all)] -> the gift lines of the posted bills, valued at the unit's sale price and costed at the goods'
        // purchase price, then the totals row
        add.accept(201, paged("""
                select row_number() over (order by b.单据日期, b.id, x.行号) as 序, cast(b.单据日期 as varchar) as 单据日期,
                  b.单据编号, t.名称 as 单据类型, p.名称 as 往来单位, g.编码 as 商品编码, g.名称 as 商品名称, x.单位 as 商品单位,
                  x.数量 as 赠送数量, x.数量 * coalesce(u.售价, g.售价) as 赠送金额, x.数量 * coalesce(u.换算率, 1) * g.进价 as 赠送成本,
                  x.数量 * coalesce(u.售价, g.售价) - x.数量 * coalesce(u.换算率, 1) * g.进价 as 赠送差价, e.名称 as 经手人,
                  z.名称 as 制单人, case b.审核状态 when 1 then z.名称 else '' end as 审核人, b.摘要 as 附加说明,
                  x.备注 as 单据明细备注, '' as 单据明细备注1, '' as 单据明细备注2, '' as 单据明细备注3
                from 单据赠品 x join 单据 b on b.id = x.单据ID join 商品 g on g.id = x.商品ID
                  left join 商品单位 u on u.商品ID = x.商品ID and u.单位名称 = x.单位 left join 单据类型 t on t.id = b.单据类型ID
                  left join 往来单位 p on p.id = b.往来单位ID left join 职员 e on e.id = b.经手人ID
                  left join 用户 us on us.id = b.制单人ID left join 职员 z on z.id = us.职员ID
                where b.单据状态 = 1 and b.单据日期 between cast(coalesce(nullif(?6, ''), '1900-01-01') as date)
                    and cast(coalesce(nullif(?7, ''), '9999-12-31') as date)
                  and (coalesce(?1, '') = '' or b.单据编号 like '%' || ?1 || '%') and (coalesce(?2, 0) = 0 or x.商品ID = ?2)
                  and (coalesce(?3, 0) = 0 or b.往来单位ID = ?3)
                  and (coalesce(?4, 0) = 0 or coalesce(b.出库仓库ID, b.入库仓库ID) = ?4) and (coalesce(?5, 0) = 0 or b.经手人ID = ?5)
                  and (coalesce(?11, 0) = 0 or exists (select 1 from 商品货位 h where h.商品ID = x.商品ID and h.货位ID = ?11))
                  and (coalesce(?12, 0) = 0 or b.部门ID = ?12)
                  and (coalesce(?13, '') = '' or g.编码 like '%' || ?13 || '%' or g.名称 like '%' || ?13 || '%'
                    or b.单据编号 like '%' || ?13 || '%')
                  and (coalesce(?14, '') = '' or ',' || ?14 || ',' like '%,' || b.单据类型ID || ',%') and""" + " "
                + KNOWN_USER.formatted(8),
                "单据日期, 单据编号, 单据类型, 往来单位, 商品编码, 商品名称, 商品单位, 赠送数量, 赠送金额, 赠送成本, 赠送差价, 经手人, 制单人,"
                        + " 审核人, 附加说明, 单据明细备注, 单据明细备注1, 单据明细备注2, 单据明细备注3",
                "'合计', null, null, null, null, null, null, sum(赠送数量), sum(赠送金额), sum(赠送成本), sum(赠送差价), null, null,"
                        + " null, null, null, null, null, null", 9, 10));
        // 机构往来对账 (StatisticFragment): [pageSize, page, 1, 1, startDate, endDate, -1, branchId (0 or -1: all; either end),
        // red-flush states ("0" the plain bills, "0,-1,-2" with the red-flushed ones: the stub's bills are all plain), orderNo,
        // staffId, departId, goodsId, "", "", "", 1 to keep the reconciled bills, 1 to keep the others, userId] -> the lines
        // of the posted branch documents as the sending branch sees them: shipping raises what it is owed, a return lowers it,
        // with the running balance per pair of branches, then a closing row
        add.accept(158, paged("""
                select row_number() over (order by b.单据日期, b.id, m.行号) as 序, cast(b.单据日期 as varchar) as 单据日期,
                  b.单据编号, o.名称 as 往来机构, g.编码 as 商品编码, case when b.单据类型ID in (150, 153) then m.金额 else 0 end as 应收增加,
                  case when b.单据类型ID in (151, 152) then m.金额 else 0 end as 应收减少,
                  sum(case when b.单据类型ID in (150, 153) then m.金额 else -m.金额 end)
                    over (partition by x.机构ID, x.往来机构ID order by b.单据日期, b.id, m.行号) as 应收余额,
                  g.名称 as 商品名称, g.条码, m.单位 as 商品单位, m.数量, m.单价, m.单价 as 折后单价, m.金额 as 折后金额, w.名称 as 仓库,
                  0 as 预收增加, 0 as 预收减少, 0 as 预付增加, 0 as 预付减少,
                  sum(case when b.单据类型ID in (150, 153) then m.金额 else -m.金额 end)
                    over (partition by x.机构ID, x.往来机构ID order by b.单据日期, b.id, m.行号) as 应收预收付余额,
                  case when r.单据ID is null then 'false' else 'true' end as 对账
                from 单据明细 m join 单据 b on b.id = m.单据ID join 机构单据 x on x.单据ID = b.id join 商品 g on g.id = m.商品ID
                  join 机构 o on o.id = x.往来机构ID left join 仓库 w on w.id = coalesce(b.出库仓库ID, b.入库仓库ID)
                  left join 机构对账 r on r.单据ID = b.id
                where b.单据类型ID in (150, 151, 152, 153) and b.单据状态 = 1 and ',' || ?9 || ',' like '%,0,%'
                  and b.单据日期 between cast(coalesce(nullif(?5, ''), '1900-01-01') as date)
                    and cast(coalesce(nullif(?6, ''), '9999-12-31') as date)
                  and (coalesce(?8, 0) <= 0 or x.机构ID = ?8 or x.往来机构ID = ?8)
                  and (coalesce(?10, '') = '' or b.单据编号 like '%' || ?10 || '%') and (coalesce(?11, 0) = 0 or b.经手人ID = ?11)
                  and (coalesce(?12, 0) = 0 or b.部门ID = ?12) and (coalesce(?13, 0) = 0 or m.商品ID = ?13)
                  and (r.单据ID is not null and ?17 = 1 or r.单据ID is null and ?18 = 1) and""" + " " + KNOWN_USER.formatted(19),
                "单据日期, 单据编号, 往来机构, 商品编码, 应收增加, 应收减少, 应收余额, 商品名称, 条码, 商品单位, 数量, 单价, 折后单价, 折后金额,"
                        + " 仓库, 预收增加, 预收减少, 预付增加, 预付减少, 应收预收付余额, 对账",
                "'合计', null, null, null, 0, 0, null, null, null, null, 0, null, null, 0, null, 0, 0, 0, 0, null, 'false'", 1, 2));
        // 机构要货确认单执行情况 (StockOrderFragment): [pageSize, page, startDate, endDate, goodsId (0 all), branchId (0 all:
        // either end), organizeIdTo (the requesting branch, 0 all), departId, 0, userId, staffId, "", "", "", "",
        // organizeIdFrom (the shipping branch, 0 all), userId] -> each confirmed line with what was executed and received
        add.accept(161, paged("""
                select row_number() over (order by c.单据日期, c.id, m.行号) as 序, cast(c.单据日期 as varchar) as 单据日期,
                  j.名称 as 要货机构, c.单据编号, g.编码 as 商品编码, g.名称 as 商品名称, m.单位, m.要货数量,
                  m.要货数量 * m.单价 as 要货金额, m.确认数量, m.确认数量 * m.单价 as 确认金额, m.执行数量 as 已执行数量,
                  m.执行数量 * m.单价 as 已执行金额, m.确认数量 - m.执行数量 as 未执行数量,
                  (m.确认数量 - m.执行数量) * m.单价 as 未执行金额, m.已收货数量, m.执行数量 - m.已收货数量 as 未收货数量,
                  coalesce((select sum(k.数量) from 库存 k where k.仓库ID = m.仓库ID and k.商品ID = m.商品ID), 0) as 库存数量,
                  e.名称 as 分管业务员, d.名称 as 分管部门, case c.审核状态 when 1 then z.名称 else '' end as 审核人, z.名称 as 制单人,
                  '' as 单据附加说明, c.摘要 as 单据摘要, m.申请备注 as 单据明细申请备注, m.确认备注 as 单据明细确认备注, g.规格, g.型号,
                  coalesce((select r.产地 from 商品资料 r where r.商品ID = g.id), '') as 产地, e.名称 as 联系人, e.手机 as 移动电话,
                  '' as 联系电话
                """ + LINES + """
                 where c.单据状态 = 1 and c.单据日期 between cast(coalesce(nullif(?3, ''), '1900-01-01') as date)
                    and cast(coalesce(nullif(?4, ''), '9999-12-31') as date)
                  and (coalesce(?5, 0) = 0 or m.商品ID = ?5) and (coalesce(?6, 0) = 0 or c.机构ID = ?6 or w.机构ID = ?6)
                  and (coalesce(?7, 0) = 0 or c.机构ID = ?7) and (coalesce(?8, 0) = 0 or c.部门ID = ?8)
                  and (coalesce(?11, 0) = 0 or c.经手人ID = ?11) and (coalesce(?16, 0) = 0 or w.机构ID = ?16) and""" + " "
                + KNOWN_USER.formatted(10),
                "单据日期, 要货机构, 单据编号, 商品编码, 商品名称, 单位, 要货数量, 要货金额, 确认数量, 确认金额, 已执行数量, 已执行金额,"
                        + " 未执行数量, 未执行金额, 已收货数量, 未收货数量, 库存数量, 分管业务员, 分管部门, 审核人, 制单人, 单据附加说明,"
                        + " 单据摘要, 单据明细申请备注, 单据明细确认备注, 规格, 型号, 产地, 联系人, 移动电话, 联系电话",
                "'合计', null, null, null, null, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, null, null, null,"
                        + " null, null, null, null, null, null, null", 1, 2));
    }
}
