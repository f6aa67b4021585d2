// Stands in for the ERP server's report queries (the report tables of app/report): each Call is a real query
// over the stub's bills (erp.sql) that pages its rows and ends every page with one more row, as the report
// grids read it: the totals row they show as the footer, or, for the reports that add up the rows themselves
// (150, 151, 146), a closing row with no figures. 174 sends its totals row first (the list drops it).
package stubserver;

import java.util.function.BiConsumer;

/** The report Calls, registered into Calls by {@link #register}. Parameters are bound as ?1, ?2, ... */
final class ReportCalls {
    private ReportCalls() {
    }

    private static final String KNOWN_USER = "exists (select 1 from 用户 where id = ?%d and 停用 = 0)";

    /** Bill dates between the start and end parameters at these positions (empty: open). */
    private static String dates(String column, int start, int end) {
        return " " + column + " between cast(coalesce(nullif(?" + start + ", ''), '1900-01-01') as date)"
                + " and cast(coalesce(nullif(?" + end + ", ''), '9999-12-31') as date) ";
    }

    /** A line's quantity in base units. */
    private static final String BASE_QTY = "d.数量 * coalesce((select u.换算率 from 商品单位 u where u.商品ID = d.商品ID"
            + " and u.单位名称 = d.单位), 1)";

    /**
     * The page of rows (pageSize at ?size, 1-based page at ?page) of a query whose rows carry a leading 序 to sort by,
     * then one totals row made by the totals select over all rows, sent with every page (also an empty one: with its having
     * the totals select is one group, one row even over no rows), as the report pages take their last row off as the totals.
     */
    private static String paged(String rows, String columns, String totals, int size, int page) {
        return "select " + columns + " from (select * from (" + rows + ") 报表行 order by 序 limit ?" + size
                + " offset (greatest(?" + page + ", 1) - 1) * ?" + size + ") 本页\n union all select " + totals + " from (" + rows
                + ") 报表行 having true";
    }

    /**
     * The lines of the posted sales bills of the types at ?types ("1,4,..."; empty: 销售单, 销售退货单, 销售换货单) dated between
     * ?start and ?end: bill and goods ids with the line's base quantity, amount and cost at the goods' purchase price, returns
     * negative.
     */
    private static String salesLines(int types, int start, int end) {
        return "(select b.id as 单据ID, b.往来单位ID, b.经手人ID, b.部门ID, b.出库仓库ID, d.商品ID,"
                + " case b.单据类型ID when 4 then -1 else 1 end * " + BASE_QTY + " as 数量,"
                + " case b.单据类型ID when 4 then -1 else 1 end * d.金额 as 金额,"
                + " case b.单据类型ID when 4 then -1 else 1 end * " + BASE_QTY + " * g.进价 as 成本"
                + " from 单据 b join 单据明细 d on d.单据ID = b.id join 商品 g on g.id = d.商品ID"
                + " where b.单据状态 = 1 and (coalesce(?" + types + ", '') = '' and b.单据类型ID in (1, 4, 14)"
                + " or ',' || ?" + types + " || ',' like '%,' || b.单据类型ID || ',%') and" + dates("b.单据日期", start, end) + ")";
    }

    /** The days between ?start and ?end, both counted (an open start counts from the first bill, an open end to today). */
    private static String days(int start, int end) {
        return "greatest(1, datediff(day, coalesce(cast(nullif(?" + start + ", '') as date), (select min(单据日期) from 单据)),"
                + " coalesce(cast(nullif(?" + end + ", '') as date), current_date)) + 1)";
    }

    static void register(BiConsumer<Integer, String> add) {
        // 销售订单全程跟踪表 (BillStatisticFragment2): [pageSize, page, startDate, endDate, partnerId (0 all), staffId (0 all),
        // status bits ("1" at position i+1 keeps status i of cs_dd_track_status: 草稿, 待审核, 已审核, 未执行, 部分执行, 全部执行,
        // 已终止; an order is kept when its audit status and its execution status are both kept), userId]. An order is
        // executed by the posted sales bills that name it in 订单执行; quantities are in base units, the gross profit is
        // the executed amount less the goods' purchase price.
        add.accept(132, paged("""
                select row_number() over (order by t.单据日期, t.id) as 序, t.* from (
                select o.*, case when o.单据状态 = 0 then 1 when o.审核状态 = 4 then 2 else 3 end as 审核序,
                  case when o.已执行数量 = 0 and o.订单完成 = 0 then 4 when o.已执行数量 < o.订单数量 and o.订单完成 = 0 then 5
                    when o.已执行数量 >= o.订单数量 then 6 else 7 end as 执行序
                from (select b.id, b.单据编号, b.单据日期, b.单据状态, b.审核状态, b.订单完成, b.摘要, b.金额,
                    p.名称 as 单位名称, e.名称 as 经手人,
                    (select sum(""" + BASE_QTY + """
                ) from 单据明细 d where d.单据ID = b.id) as 订单数量,
                    coalesce((select sum(""" + BASE_QTY + """
                ) from 订单执行 x join 单据 s on s.id = x.单据ID and s.单据状态 = 1
                      join 单据明细 d on d.单据ID = s.id where x.订单ID = b.id), 0) as 已执行数量,
                    coalesce((select sum(s.金额) from 订单执行 x join 单据 s on s.id = x.单据ID and s.单据状态 = 1
                      where x.订单ID = b.id), 0) as 已执行金额,
                    coalesce((select sum(s.已结金额) from 订单执行 x join 单据 s on s.id = x.单据ID and s.单据状态 = 1
                      where x.订单ID = b.id), 0) as 已回款金额,
                    coalesce((select sum(""" + BASE_QTY + """
                 * g.进价) from 订单执行 x join 单据 s on s.id = x.单据ID and s.单据状态 = 1
                      join 单据明细 d on d.单据ID = s.id join 商品 g on g.id = d.商品ID where x.订单ID = b.id), 0) as 已执行成本
                  from 单据 b left join 往来单位 p on p.id = b.往来单位ID left join 职员 e on e.id = b.经手人ID
                  where b.单据类型ID = 6 and """ + dates("b.单据日期", 3, 4) + """
                    and (coalesce(?5, 0) = 0 or b.往来单位ID = ?5) and (coalesce(?6, 0) = 0 or b.经手人ID = ?6) and"""
                + " " + KNOWN_USER.formatted(8) + """
                ) o) t where substring(coalesce(?7, ''), t.审核序, 1) = '1' and substring(coalesce(?7, ''), t.执行序, 1) = '1'""",
                """
                单据编号 as 单据编码, cast(单据日期 as varchar) as 单据日期, cast(单据日期 as varchar) || ' 00:00:00' as 单据时间, 单位名称, 经手人,
                  case 审核序 when 1 then '草稿' when 2 then '待审核' else '已审核' end as 单据状态,
                  case 执行序 when 4 then '未执行' when 5 then '部分执行' when 6 then '全部执行' else '已终止' end as 执行情况,
                  订单数量, 已执行数量, 金额 as 合计金额, 金额 as 折后金额, 已执行金额, 已回款金额, 已执行金额 - 已回款金额 as 未回款金额,
                  已执行金额 - 已执行成本 as 已执行金额毛利,
                  case when 已执行金额 = 0 then 0 else round((已执行金额 - 已执行成本) * 100 / 已执行金额, 2) end as 已执行金额毛利率,
                  case when 订单数量 = 0 then 0 else round(已执行数量 * 100 / 订单数量, 2) end as 订单成交率, 摘要, '' as 附加说明""",
                """
                '合计', '', '', '', '', '', '', sum(订单数量), sum(已执行数量), sum(金额), sum(金额), sum(已执行金额), sum(已回款金额),
                  sum(已执行金额 - 已回款金额), sum(已执行金额 - 已执行成本),
                  case when sum(已执行金额) = 0 then 0 else round(sum(已执行金额 - 已执行成本) * 100 / sum(已执行金额), 2) end,
                  case when sum(订单数量) = 0 then 0 else round(sum(已执行数量) * 100 / sum(订单数量), 2) end, '', ''""", 1, 2));

        // 销售收款汇总 (ReportFragment): [pageSize, page, startDate, endDate, staffId, partnerId, stockId (0 all), userId] -> per
        // customer of the posted sales bills: sales less returns, received, owed
        add.accept(180, paged("""
                select row_number() over (order by p.编码) as 序, p.名称 as 客户名称, p.编码 as 客户编码,
                  sum(case b.单据类型ID when 4 then -b.金额 else b.金额 end) as 销售金额,
                  sum(case b.单据类型ID when 4 then -b.已结金额 else b.已结金额 end) as 实收金额
                from 单据 b join 往来单位 p on p.id = b.往来单位ID
                where b.单据类型ID in (1, 4) and b.单据状态 = 1 and""" + dates("b.单据日期", 3, 4) + """
                  and (coalesce(?5, 0) = 0 or b.经手人ID = ?5) and (coalesce(?6, 0) = 0 or b.往来单位ID = ?6)
                  and (coalesce(?7, 0) = 0 or b.出库仓库ID = ?7) and""" + " " + KNOWN_USER.formatted(8) + """

                group by p.id, p.编码, p.名称""",
                "cast(序 as varchar) as 序号, 客户名称, 客户编码, 销售金额, 实收金额, 销售金额 - 实收金额 as 欠款金额, 0 as 整单优惠, 销售金额 as 含税金额",
                "'合计', '', '', sum(销售金额), sum(实收金额), sum(销售金额 - 实收金额), 0, sum(销售金额)", 1, 2));
        // 交货日期报警 (OverdueStatFragment): [pageSize, page, days, 0, "", userId, 0] -> the posted open orders (sales and
        // purchase) due within the days from today or overdue; 超期天数 is the days past the delivery date (below 0: left)
        add.accept(184, paged("""
                select row_number() over (order by b.交货日期, b.id) as 序, b.*, t.名称 as 类型名称, p.名称 as 单位名称,
                  w.名称 as 仓库名称, e.名称 as 经手人名称, z.名称 as 制单人名称, dp.名称 as 部门名称, a.名称 as 地区名称,
                  (select sum(""" + BASE_QTY + """
                ) from 单据明细 d where d.单据ID = b.id) as 订单数量
                from 单据 b join 单据类型 t on t.id = b.单据类型ID left join 往来单位 p on p.id = b.往来单位ID
                  left join 仓库 w on w.id = b.出库仓库ID left join 职员 e on e.id = b.经手人ID left join 职员 z on z.id = b.制单人ID
                  left join 部门 dp on dp.id = b.部门ID left join 地区 a on a.id = p.所属地区ID
                where b.单据类型ID in (5, 6) and b.单据状态 = 1 and b.订单完成 = 0 and b.交货日期 is not null
                  and b.交货日期 <= dateadd(day, cast(coalesce(nullif(?3, ''), '0') as int), current_date) and"""
                + " " + KNOWN_USER.formatted(6),
                """
                cast(单据日期 as varchar) as 单据日期, 类型名称 as 单据类型, 单据编号, '已过账' as 单据状态, 单位名称 as 往来单位,
                  coalesce(仓库名称, '') as 出库仓库, 经手人名称 as 经手人, 订单数量, 金额 as 订单金额, cast(交货日期 as varchar) as 交货日期,
                  '未执行' as 执行情况, datediff(day, 交货日期, current_date) as 超期天数, 部门名称 as 部门, 制单人名称 as 制单人,
                  '' as 审核人, 摘要 as 单据摘要, coalesce(地区名称, '') as 地区, '' as 备注""",
                "'合计', '', '', '', '', '', '', sum(订单数量), sum(金额), '', '', null, '', '', '', '', '', ''", 1, 2));
        // 销售订单执行情况 (BasicStatisticFragment): [pageSize, page, startDate, endDate, partnerId, departId, staffId, userId, goodsId,
        // gifts only (1: lines priced 0), orderNo, 1] -> one row per line of the posted sales orders, in the line's unit: what the
        // sales bills executing the order (订单执行) sold of its goods, and the part of that paid
        add.accept(135, paged("""
                select row_number() over (order by b.单据日期, b.id, d.行号) as 序, b.单据日期, b.单据编号, b.交货日期, b.摘要,
                  p.编码 as 单位编码, p.名称 as 单位名称, p.联系人, p.手机, p.电话, p.收货地址, a.名称 as 地区, dp.名称 as 部门,
                  g.编码 as 商品编码, g.名称 as 商品名称, g.规格, g.型号, z.产地, d.单位, d.数量, d.单价, d.金额,
                  e.名称 as 经手人名称, m.名称 as 制单人名称, d.rate,
                  least(d.数量, coalesce((select sum(""" + BASE_QTY + """
                ) from 订单执行 x join 单据 s on s.id = x.单据ID and s.单据状态 = 1
                    join 单据明细 d on d.单据ID = s.id where x.订单ID = b.id and d.商品ID = g.id), 0) / d.rate) as 已销售数量,
                  coalesce((select sum(s.已结金额) / nullif(sum(s.金额), 0) from 订单执行 x join 单据 s on s.id = x.单据ID
                    and s.单据状态 = 1 where x.订单ID = b.id), 0) as 结款比例,
                  coalesce((select sum(k.数量) from 库存 k where k.商品ID = g.id), 0) / d.rate as 库存数量
                from 单据 b join (select d.*, coalesce((select u.换算率 from 商品单位 u where u.商品ID = d.商品ID
                    and u.单位名称 = d.单位), 1) as rate from 单据明细 d) d on d.单据ID = b.id join 商品 g on g.id = d.商品ID left join 商品资料 z on z.商品ID = g.id
                  left join 往来单位 p on p.id = b.往来单位ID left join 地区 a on a.id = p.所属地区ID left join 部门 dp on dp.id = b.部门ID
                  left join 职员 e on e.id = b.经手人ID left join 职员 m on m.id = b.制单人ID
                where b.单据类型ID = 6 and b.单据状态 = 1 and""" + dates("b.单据日期", 3, 4) + """
                  and (coalesce(?5, 0) = 0 or b.往来单位ID = ?5) and (coalesce(?6, 0) = 0 or b.部门ID = ?6)
                  and (coalesce(?7, 0) = 0 or b.经手人ID = ?7) and (coalesce(?9, 0) = 0 or d.商品ID = ?9)
                  and (coalesce(?10, 0) = 0 or d.单价 = 0) and (coalesce(?11, '') = '' or b.单据编号 like '%' || ?11 || '%') and"""
                + " " + KNOWN_USER.formatted(8),
                """
                cast(单据日期 as varchar) as 单据日期, 单据编号, 单位编码 as 往来单位编码, 单位名称 as 往来单位, coalesce(地区, '') as 地区名称,
                  部门 as 部门名称, 商品编码, 商品名称, 规格, 型号, coalesce(产地, '') as 产地, 单位, coalesce(cast(交货日期 as varchar), '') as 交货日期,
                  已销售数量 * 单价 as 已销售金额, 金额 - 已销售数量 * 单价 as 未销售金额, 0 as 已开票金额, 金额 as 未开票金额,
                  round(已销售数量 * 单价 * 结款比例, 2) as 已结款金额, 金额 - round(已销售数量 * 单价 * 结款比例, 2) as 未结款金额,
                  金额 as 订单含税金额, 数量 as 订单数量, 已销售数量, 数量 - 已销售数量 as 未销售数量, 已销售数量 as 已出库数量,
                  数量 - 已销售数量 as 未出库数量, 0 as 已开票数量, 数量 as 未开票数量, round(库存数量, 2) as 库存数量, 联系人,
                  手机 as 移动电话, 电话 as 联系电话, 收货地址 as 送货地址, 经手人名称 as 经手人, 制单人名称 as 制单人, '' as 审核人,
                  '' as 审核日期, 摘要 as 单据摘要, '' as 单据明细备注, '' as 单据附加说明""",
                """
                '合计', '', '', '', '', '', '', '', '', '', '', '', '', sum(已销售数量 * 单价), sum(金额 - 已销售数量 * 单价), 0, sum(金额),
                  sum(round(已销售数量 * 单价 * 结款比例, 2)), sum(金额 - round(已销售数量 * 单价 * 结款比例, 2)), sum(金额), sum(数量),
                  sum(已销售数量), sum(数量 - 已销售数量), sum(已销售数量), sum(数量 - 已销售数量), 0, sum(数量), null, '', '', '', '', '',
                  '', '', '', '', '', ''""", 1, 2));
        // 销售明细 (StatisticsFragment2): [orderNo, goodsId, partnerId, stockId, staffId, startDate, endDate, userId, pageSize, page,
        // trayId, departId, branchIds, bill type ids "1,4,..." (empty: 销售单, 销售退货单, 销售换货单)] -> the lines of the posted
        // sales bills, returns negative; 销售成本 at the goods' purchase price per base unit, 毛利率 in percent
        add.accept(93, paged("""
                select row_number() over (order by b.单据日期, b.id, d.行号) as 序, b.单据日期, b.单据编号, t.名称 as 类型名称,
                  p.名称 as 单位名称, w.名称 as 仓库名称, g.名称 as 商品名称, g.编码 as 商品编码, g.规格, g.型号, d.单价,
                  case b.单据类型ID when 4 then -1 else 1 end * d.数量 as 数量,
                  case b.单据类型ID when 4 then -1 else 1 end * d.金额 as 金额,
                  case b.单据类型ID when 4 then -1 else 1 end * """ + BASE_QTY + """
                 * g.进价 as 销售成本
                from 单据 b join 单据明细 d on d.单据ID = b.id join 单据类型 t on t.id = b.单据类型ID join 商品 g on g.id = d.商品ID
                  left join 往来单位 p on p.id = b.往来单位ID left join 仓库 w on w.id = coalesce(b.出库仓库ID, b.入库仓库ID)
                where b.单据状态 = 1 and (coalesce(?14, '') = '' and b.单据类型ID in (1, 4, 14)
                    or ',' || ?14 || ',' like '%,' || b.单据类型ID || ',%') and""" + dates("b.单据日期", 6, 7) + """
                  and (coalesce(?1, '') = '' or b.单据编号 like '%' || ?1 || '%') and (coalesce(?2, 0) = 0 or d.商品ID = ?2)
                  and (coalesce(?3, 0) = 0 or b.往来单位ID = ?3) and (coalesce(?4, 0) = 0 or b.出库仓库ID = ?4)
                  and (coalesce(?5, 0) = 0 or b.经手人ID = ?5) and (coalesce(?12, 0) = 0 or b.部门ID = ?12) and"""
                + " " + KNOWN_USER.formatted(8),
                """
                cast(单据日期 as varchar) as 单据日期, 单据编号, 类型名称 as 单据类型, 单位名称 as 往来单位, coalesce(仓库名称, '') as 仓库,
                  商品名称, 商品编码, 规格, 型号, 数量, 0 as 赠送数量, 单价, 单价 as 折后单价, 100 as 折扣, 金额, 销售成本,
                  金额 - 销售成本 as 毛利, case when 金额 = 0 then 0 else round((金额 - 销售成本) * 100 / 金额, 2) end as 毛利率""",
                """
                '合计', '', '', '', '', '', '', '', '', sum(数量), 0, null, null, null, sum(金额), sum(销售成本), sum(金额 - 销售成本),
                  case when sum(金额) = 0 then 0 else round(sum(金额 - 销售成本) * 100 / sum(金额), 2) end""", 9, 10));
        // 往来单位排行榜 (BillStatsFragment): [pageSize, page, startDate, endDate, staffId, stockId, goodsId, with disabled partners,
        // userId, gifts in cost, target (1 客户, 2 供应商, 3 全部), date type, bill type ids] -> per partner of the sales lines,
        // by sales amount; 比重 in percent of all partners' sales and gross profit, 日销量 per day of the period
        add.accept(134, paged("""
                select row_number() over (order by x.金额 desc, p.编码) as 序, p.*, a.名称 as 地区名称, x.数量, x.金额, x.成本, x.次数,
                  x.金额 * 100 / nullif(sum(x.金额) over (), 0) as 销售比重, (x.金额 - x.成本) * 100 / nullif(sum(x.金额 - x.成本) over (), 0) as 利润比重,
                  x.数量 /""" + " " + days(3, 4) + """
                 as 日销量
                from (select l.往来单位ID, sum(l.数量) as 数量, sum(l.金额) as 金额, sum(l.成本) as 成本, count(distinct l.单据ID) as 次数
                  from""" + " " + salesLines(13, 3, 4) + """
                 l where (coalesce(?5, 0) = 0 or l.经手人ID = ?5) and (coalesce(?6, 0) = 0 or l.出库仓库ID = ?6)
                    and (coalesce(?7, 0) = 0 or l.商品ID = ?7) group by l.往来单位ID) x
                  join 往来单位 p on p.id = x.往来单位ID left join 地区 a on a.id = p.所属地区ID
                where (coalesce(?8, 0) = 1 or p.停用 = 0) and (coalesce(?11, 3) = 3 or p.类型 = ?11) and"""
                + " " + KNOWN_USER.formatted(9),
                """
                编码 as 往来单位编码, 名称 as 往来单位名称, round(销售比重, 2) as 销售比重, round(利润比重, 2) as 利润比重, 0 as 一般费用,
                  0 as 其它收入, 0 as 赠送数量, 数量 as 销售数量, round(日销量, 2) as 日销量, 0 as 赠送成本金额, 次数 as 销售次数,
                  0 as 赠送折后金额, 金额 as 销售金额, 0 as 税额, 金额 as 价税合计, 金额 - 成本 as 毛利,
                  case when 金额 = 0 then 0 else round((金额 - 成本) * 100 / 金额, 2) end as 毛利率, 0 as 整单优惠额, 拼音码 as 速记码,
                  '' as 别名, 联系人, 电话 as 联系电话, coalesce(地区名称, '') as 地区, round(金额 / nullif(数量, 0), 4) as 销售均价,
                  round(成本 / nullif(数量, 0), 4) as 成本均价, 成本 as 成本金额, round(金额 / nullif(数量, 0), 4) as 折前均价,
                  金额 as 折前金额, 0 as 折扣金额""",
                """
                '合计', '', 100, 100, 0, 0, 0, sum(数量), round(sum(日销量), 2), 0, sum(次数), 0, sum(金额), 0, sum(金额), sum(金额 - 成本),
                  case when sum(金额) = 0 then 0 else round(sum(金额 - 成本) * 100 / sum(金额), 2) end, 0, '', '', '', '', '',
                  round(sum(金额) / nullif(sum(数量), 0), 4), round(sum(成本) / nullif(sum(数量), 0), 4), sum(成本),
                  round(sum(金额) / nullif(sum(数量), 0), 4), sum(金额), 0""", 1, 2));
        // 业务员销售排行榜 (StaffSalesStats): [pageSize, page, startDate, endDate, goodsId, departId, partnerId, "", stockId, "", "",
        // bill type ids, "", "", "", "", gifts in cost, with disabled staff, userId, target, date type] -> per staff member of
        // the sales lines, by sales amount
        add.accept(139, paged("""
                select row_number() over (order by x.金额 desc, e.编码) as 序, e.编码 as 职员编码, e.名称 as 职员名称, dp.名称 as 部门名称,
                  x.数量, x.金额, x.成本, x.金额 * 100 / nullif(sum(x.金额) over (), 0) as 销售比重,
                  (x.金额 - x.成本) * 100 / nullif(sum(x.金额 - x.成本) over (), 0) as 利润比重, x.数量 /""" + " " + days(3, 4) + """
                 as 日销量
                from (select l.经手人ID, sum(l.数量) as 数量, sum(l.金额) as 金额, sum(l.成本) as 成本
                  from""" + " " + salesLines(12, 3, 4) + """
                 l where (coalesce(?5, 0) = 0 or l.商品ID = ?5) and (coalesce(?6, 0) = 0 or l.部门ID = ?6)
                    and (coalesce(?7, 0) = 0 or l.往来单位ID = ?7) and (coalesce(?9, 0) = 0 or l.出库仓库ID = ?9)
                  group by l.经手人ID) x
                  join 职员 e on e.id = x.经手人ID left join 部门 dp on dp.id = e.部门ID
                where""" + " " + KNOWN_USER.formatted(19),
                """
                职员名称, coalesce(部门名称, '') as 部门, round(销售比重, 2) as 销售比重, round(利润比重, 2) as 利润比重, 数量 as 销售数量,
                  0 as 一般费用, 0 as 其它收入, 0 as 赠送数量, 金额 as 销售金额, 0 as 赠送成本金额, 0 as 赠送折后金额, 金额 as 价税合计,
                  成本 as 成本金额, 金额 - 成本 as 毛利, case when 金额 = 0 then 0 else round((金额 - 成本) * 100 / 金额, 2) end as 毛利率,
                  0 as 整单优惠金额, 0 as 折扣金额, 金额 as 折前金额, round(金额 / nullif(数量, 0), 4) as 折前均价,
                  round(成本 / nullif(数量, 0), 4) as 成本均价, 0 as 税额, round(金额 / nullif(数量, 0), 4) as 销售均价,
                  round(日销量, 2) as 日销量, '' as 速记码, '' as 别名, 职员编码""",
                """
                '合计', '', 100, 100, sum(数量), 0, 0, 0, sum(金额), 0, 0, sum(金额), sum(成本), sum(金额 - 成本),
                  case when sum(金额) = 0 then 0 else round(sum(金额 - 成本) * 100 / sum(金额), 2) end, 0, 0, sum(金额),
                  round(sum(金额) / nullif(sum(数量), 0), 4), round(sum(成本) / nullif(sum(数量), 0), 4), 0,
                  round(sum(金额) / nullif(sum(数量), 0), 4), round(sum(日销量), 2), '', '', ''""", 1, 2));
        // 商品销售排行榜 (GoodsSalesRankingFragment): [pageSize, page, startDate, endDate, partnerId, branchId, departId, staffId,
        // userId, gifts in cost, only goods with a quantity, filter field (0 名称, 1 编码, 2 规格, 3 型号), keyword, target, date
        // type, stop states "1,2,3" (1 停用 shown), "", bill type ids, stockId] -> per goods of the sales lines, by amount; ProdId
        // for the goods' price history
        add.accept(131, paged("""
                select row_number() over (order by x.金额 desc, g.编码) as 序, g.id as ProdId, g.名称, g.编码, g.规格, g.型号, g.单位,
                  x.数量, x.金额, x.成本
                from (select l.商品ID, sum(l.数量) as 数量, sum(l.金额) as 金额, sum(l.成本) as 成本
                  from""" + " " + salesLines(18, 3, 4) + """
                 l where (coalesce(?5, 0) = 0 or l.往来单位ID = ?5) and (coalesce(?7, 0) = 0 or l.部门ID = ?7)
                    and (coalesce(?8, 0) = 0 or l.经手人ID = ?8) and (coalesce(?19, 0) = 0 or l.出库仓库ID = ?19)
                  group by l.商品ID) x join 商品 g on g.id = x.商品ID
                where (g.停用 = 0 or ',' || coalesce(?16, '') || ',' like '%,1,%') and (coalesce(?11, 0) = 0 or x.数量 <> 0)
                  and (coalesce(?13, '') = '' or case coalesce(?12, 0) when 1 then g.编码 when 2 then g.规格 when 3 then g.型号
                    else g.名称 end like '%' || ?13 || '%') and""" + " " + KNOWN_USER.formatted(9),
                """
                名称 as 商品名称, 编码 as 商品编码, 规格, 型号, 数量, 0 as 赠送数量, round(成本 / nullif(数量, 0), 4) as 成本均价,
                  round(金额 / nullif(数量, 0), 4) as 平均售价, 金额, 0 as 赠送金额, 金额 - 成本 as 毛利,
                  case when 金额 = 0 then 0 else round((金额 - 成本) * 100 / 金额, 2) end as 毛利率, cast(ProdId as varchar) as ProdId""",
                """
                '合计', '', '', '', sum(数量), 0, round(sum(成本) / nullif(sum(数量), 0), 4), round(sum(金额) / nullif(sum(数量), 0), 4),
                  sum(金额), 0, sum(金额 - 成本), case when sum(金额) = 0 then 0 else round(sum(金额 - 成本) * 100 / sum(金额), 2) end,
                  ''""", 1, 2));
        // 职员进货统计 (PurchaseStatsFragment): [pageSize, page, startDate, endDate, goodsId, stockId, partnerId, departId, 0, 0, 0,
        // staffId, with disabled, bill type ids "0,3,61,...", search, userId] -> per staff member of the posted purchase lines
        // (returns negative), with 职员ID for the member's detail
        add.accept(192, paged("""
                select row_number() over (order by e.编码) as 序, e.id as 职员ID, e.编码 as 职员编码, e.名称 as 职员名称, x.*
                from (select b.经手人ID, count(distinct b.id) as 次数,
                    sum(case b.单据类型ID when 3 then -1 else 1 end * """ + BASE_QTY + """
                ) as 数量, sum(case b.单据类型ID when 3 then -1 else 1 end * d.金额) as 金额
                  from 单据 b join 单据明细 d on d.单据ID = b.id
                  where b.单据状态 = 1 and ',' || coalesce(?14, '') || ',' like '%,' || b.单据类型ID || ',%' and"""
                + dates("b.单据日期", 3, 4) + """
                    and (coalesce(?5, 0) = 0 or d.商品ID = ?5) and (coalesce(?6, 0) = 0 or b.入库仓库ID = ?6)
                    and (coalesce(?7, 0) = 0 or b.往来单位ID = ?7) and (coalesce(?8, 0) = 0 or b.部门ID = ?8)
                    and (coalesce(?12, 0) = 0 or b.经手人ID = ?12)
                  group by b.经手人ID) x join 职员 e on e.id = x.经手人ID
                where (coalesce(?15, '') = '' or e.名称 like '%' || ?15 || '%' or e.编码 like '%' || ?15 || '%') and"""
                + " " + KNOWN_USER.formatted(16),
                """
                cast(职员ID as varchar) as 职员ID, 职员编码, 职员名称, 次数 as 进货次数, 数量 as 入库数量, 金额 as 入库金额, 数量 as 进货数量,
                  round(金额 / nullif(数量, 0), 4) as 进货均价, 金额 as 进货金额, round(金额 / nullif(数量, 0), 4) as 含税均价,
                  金额 as 价税合计, 0 as 获赠数量, 0 as 获赠金额, 0 as 税额, round(金额 / nullif(数量, 0), 4) as 成本均价,
                  金额 as 成本金额, '' as 速记码""",
                """
                '', '合计', '', sum(次数), sum(数量), sum(金额), sum(数量), round(sum(金额) / nullif(sum(数量), 0), 4), sum(金额),
                  round(sum(金额) / nullif(sum(数量), 0), 4), sum(金额), 0, 0, 0, round(sum(金额) / nullif(sum(数量), 0), 4), sum(金额),
                  ''""", 1, 2));
        // 采购统计明细 of a staff member (BillTypeStatFragment): [pageSize, page, startDate, endDate, staffId, goodsId, stockId,
        // departId, 0, 0, partnerId, 0, 0, bill type ids, red-flush states ("0" or "-2,-1,0"), userId] -> the posted purchase
        // lines, returns negative
        add.accept(193, paged("""
                select row_number() over (order by b.单据日期, b.id, d.行号) as 序, b.单据日期, b.单据编号, b.摘要, g.编码 as 商品编码,
                  g.名称 as 商品名称, g.规格, g.型号, g.单位 as 基本单位, d.单位, d.单价, coalesce(r.rate, 1) as rate,
                  case b.单据类型ID when 3 then -1 else 1 end * d.数量 as 数量,
                  case b.单据类型ID when 3 then -1 else 1 end * d.金额 as 金额, p.编码 as 单位编码, p.名称 as 单位名称,
                  w.编码 as 仓库编码, w.名称 as 仓库名称
                from 单据 b join 单据明细 d on d.单据ID = b.id join 商品 g on g.id = d.商品ID
                  left join (select 商品ID, 单位名称, 换算率 as rate from 商品单位) r on r.商品ID = d.商品ID and r.单位名称 = d.单位
                  left join 往来单位 p on p.id = b.往来单位ID left join 仓库 w on w.id = b.入库仓库ID
                where b.单据状态 = 1 and ',' || coalesce(?14, '') || ',' like '%,' || b.单据类型ID || ',%' and"""
                + dates("b.单据日期", 3, 4) + """
                  and (coalesce(?5, 0) = 0 or b.经手人ID = ?5) and (coalesce(?6, 0) = 0 or d.商品ID = ?6)
                  and (coalesce(?7, 0) = 0 or b.入库仓库ID = ?7) and (coalesce(?8, 0) = 0 or b.部门ID = ?8)
                  and (coalesce(?11, 0) = 0 or b.往来单位ID = ?11) and""" + " " + KNOWN_USER.formatted(16),
                """
                cast(单据日期 as varchar) as 单据日期, 单据编号, 商品编码, 商品名称, 单价, 数量 * rate as 数量, 数量 as 单据数量,
                  金额 as 折后金额, 单位名称 as 往来单位名称, coalesce(仓库名称, '') as 仓库名称, '' as 货位名称, 单位编码 as 往来单位编码,
                  基本单位 as 商品基本单位, 数量 as 单位数量, rate as 换算比率, 摘要 as 单据摘要, '' as 单据备注, 单位 as 单据单位,
                  规格 as 商品规格, 型号 as 商品型号, '' as 商品备注, coalesce(仓库编码, '') as 仓库编码""",
                """
                '合计', '', '', '', null, sum(数量 * rate), sum(数量), sum(金额), '', '', '', '', '', sum(数量), null, '', '', '', '', '', '',
                  ''""", 1, 2));
        // 单位应收应付 (SettlementStatisticPage): [pageSize, page, startDate, endDate, partnerId, staffId, "-1", with disabled, target
        // (1 客户, 2 供应商, 3 全部), date type, 1, with zero balances, userId, 0, 0, branchId] -> per partner of its posted bills:
        // sales less returns owed to us (应收) and what was received on them or by receipts (已收), purchases less returns owed by
        // us (应付) and what was paid; 期前 before the period, 本期 within, 期末 both
        add.accept(173, paged("""
                select row_number() over (order by p.编码) as 序, p.*, a.名称 as 地区名称,
                  x.前应收 - x.前已收 as 期前应收, x.前应付 - x.前已付 as 期前应付, x.本应收, x.本已收, x.本应付, x.本已付
                from (select b.往来单位ID,
                    sum(case when b.单据日期 < c.s then case b.单据类型ID when 1 then b.金额 when 4 then -b.金额 else 0 end else 0 end) as 前应收,
                    sum(case when b.单据日期 < c.s then case b.单据类型ID when 1 then b.已结金额 when 4 then -b.已结金额 when 101 then b.金额
                      else 0 end else 0 end) as 前已收,
                    sum(case when b.单据日期 < c.s then case b.单据类型ID when 0 then b.金额 when 3 then -b.金额 else 0 end else 0 end) as 前应付,
                    sum(case when b.单据日期 < c.s then case b.单据类型ID when 0 then b.已结金额 when 3 then -b.已结金额 when 100 then b.金额
                      else 0 end else 0 end) as 前已付,
                    sum(case when b.单据日期 >= c.s then case b.单据类型ID when 1 then b.金额 when 4 then -b.金额 else 0 end else 0 end) as 本应收,
                    sum(case when b.单据日期 >= c.s then case b.单据类型ID when 1 then b.已结金额 when 4 then -b.已结金额 when 101 then b.金额
                      else 0 end else 0 end) as 本已收,
                    sum(case when b.单据日期 >= c.s then case b.单据类型ID when 0 then b.金额 when 3 then -b.金额 else 0 end else 0 end) as 本应付,
                    sum(case when b.单据日期 >= c.s then case b.单据类型ID when 0 then b.已结金额 when 3 then -b.已结金额 when 100 then b.金额
                      else 0 end else 0 end) as 本已付
                  from 单据 b cross join (select cast(coalesce(nullif(?3, ''), '1900-01-01') as date) as s,
                    cast(coalesce(nullif(?4, ''), '9999-12-31') as date) as e) c
                  where b.单据状态 = 1 and b.单据类型ID in (0, 1, 3, 4, 100, 101) and b.单据日期 <= c.e
                    and (coalesce(?6, 0) = 0 or b.经手人ID = ?6)
                  group by b.往来单位ID) x
                  right join 往来单位 p on p.id = x.往来单位ID left join 地区 a on a.id = p.所属地区ID
                where (coalesce(?5, 0) = 0 or p.id = ?5) and (coalesce(?8, 0) = 1 or p.停用 = 0)
                  and (coalesce(?9, 3) = 3 or p.类型 = ?9) and""" + " " + KNOWN_USER.formatted(13) + """

                  and (coalesce(?12, 1) = 1 or coalesce(x.前应收 - x.前已收, 0) <> 0 or coalesce(x.前应付 - x.前已付, 0) <> 0
                    or coalesce(x.本应收, 0) <> 0 or coalesce(x.本已收, 0) <> 0 or coalesce(x.本应付, 0) <> 0 or coalesce(x.本已付, 0) <> 0)""",
                """
                编码 as 结算单位编码, 名称 as 结算单位名称, 0 as 期前预收款, 0 as 期前预付款, coalesce(期前应收, 0) as 期前应收款,
                  coalesce(期前应付, 0) as 期前应付款, coalesce(本应收, 0) as 本期应收款, coalesce(本已收, 0) as 本期已收款,
                  coalesce(本已付, 0) as 本期已付款, coalesce(本应付, 0) as 本期应付款, 0 as 本期预收款, 0 as 本期预付款,
                  coalesce(期前应收 + 本应收 - 本已收, 0) as 期末应收款, coalesce(期前应付 + 本应付 - 本已付, 0) as 期末应付款, 0 as 期末预收款,
                  0 as 期末预付款, coalesce(期前应收, 0) as 期前应收预收合计, coalesce(期前应付, 0) as 期前应付预付合计,
                  coalesce(本应收, 0) as 本期应收预收合计, coalesce(本应付, 0) as 本期应付预付合计,
                  coalesce(期前应收 + 本应收 - 本已收, 0) as 期末应收预收合计, coalesce(期前应付 + 本应付 - 本已付, 0) as 期末应付预付合计,
                  编码, 拼音码 as 速记码, '' as 别名, coalesce(地区名称, '') as 所属地区, '' as 单位税号, '' as 开户账号, '' as 对口联系人,
                  联系人, '' as 电子邮件, 手机 as 移动电话, 电话 as 联系电话, '' as 传真, 邮编 as 邮政编码, 地址""",
                """
                '合计', '', 0, 0, sum(coalesce(期前应收, 0)), sum(coalesce(期前应付, 0)), sum(coalesce(本应收, 0)), sum(coalesce(本已收, 0)),
                  sum(coalesce(本已付, 0)), sum(coalesce(本应付, 0)), 0, 0, sum(coalesce(期前应收 + 本应收 - 本已收, 0)),
                  sum(coalesce(期前应付 + 本应付 - 本已付, 0)), 0, 0, sum(coalesce(期前应收, 0)), sum(coalesce(期前应付, 0)),
                  sum(coalesce(本应收, 0)), sum(coalesce(本应付, 0)), sum(coalesce(期前应收 + 本应收 - 本已收, 0)),
                  sum(coalesce(期前应付 + 本应付 - 本已付, 0)), '', '', '', '', '', '', '', '', '', '', '', '', '', ''""", 1, 2));
        // 往来单位费用统计 (PartnerCostList): [pageSize, page, startDate, endDate, search, category id (0 all), 0, 0, userId] -> a
        // totals row first (the list drops it), then per partner with fees or income in the period: the posted fee bills
        // (现金费用单, 一般费用单) charged to it; no bill type of the book records other income, so 合计收入 stays 0
        String costs = """
                select p.id, p.编码, p.名称, p.联系人, x.费用, 0 as 收入, row_number() over (order by p.编码) as 序
                from (select b.往来单位ID, sum(b.金额) as 费用 from 单据 b
                  where b.单据状态 = 1 and b.单据类型ID in (102, 103) and""" + dates("b.单据日期", 3, 4) + """
                  group by b.往来单位ID) x join 往来单位 p on p.id = x.往来单位ID
                where (coalesce(?5, '') = '' or p.名称 like '%' || ?5 || '%' or p.编码 like '%' || ?5 || '%')
                  and (coalesce(?6, 0) = 0 or p.类别ID in (select c.id from 往来单位类别 c where c.id = ?6 or c.上级ID = ?6)) and"""
                + " " + KNOWN_USER.formatted(9);
        add.accept(174, "select '' as 往来单位编码, '合计' as 往来单位名称, '' as 联系人, sum(费用) as 合计费用, sum(收入) as 合计收入,"
                + " '' as s_id from (" + costs + ") r having true\n union all select 编码, 名称,"
                + " 联系人, 费用, 收入, cast(id as varchar) from (select * from (" + costs + ") r order by 序 limit ?1"
                + " offset (greatest(?2, 1) - 1) * ?1) p");
        // a partner's fee and income bills (BillReportFragment): [pageSize, page, startDate, endDate, 1, trade types "45,23" (45
        // fees, 23 income), 0, partnerId, userId] -> the posted fee bills charged to the partner, with the running total
        add.accept(175, paged("""
                select row_number() over (order by b.单据日期, b.id) as 序, b.*, t.名称 as 类型名称, e.名称 as 经手人名称,
                  m.名称 as 制单人名称, p.名称 as 单位名称, coalesce((select listagg(a.名称, ',') from 单据账户 k join 账户 a
                    on a.id = k.账户ID where k.单据ID = b.id), case b.单据类型ID when 102 then '现金' else '' end) as 账户名称,
                  sum(b.金额) over (order by b.单据日期, b.id) as 累计
                from 单据 b join 单据类型 t on t.id = b.单据类型ID left join 职员 e on e.id = b.经手人ID
                  left join 职员 m on m.id = b.制单人ID left join 往来单位 p on p.id = b.往来单位ID
                where b.单据状态 = 1 and b.单据类型ID in (102, 103) and ',' || coalesce(?6, '') || ',' like '%,45,%'
                  and b.往来单位ID = ?8 and""" + dates("b.单据日期", 3, 4) + " and " + KNOWN_USER.formatted(9),
                """
                cast(单据日期 as varchar) as 单据日期, 单据编号, 类型名称 as 单据类型, '费用' as 标记, 账户名称, 金额 as 金额增加,
                  0 as 金额减少, 累计 as 合计金额, 摘要, '' as 附加说明, 经手人名称 as 经手人, '' as 审核人, 制单人名称 as 制单人,
                  单位名称, 0 as 数量, 金额 as 成交金额""",
                "'合计', '', '', '', '', sum(金额), 0, sum(金额), '', '', '', '', '', '', 0, sum(金额)", 1, 2));
        // 机构发货排行榜 (DeliveryRankFragment): [pageSize, page, startDate, endDate, state (1 全部, 2 已审核: posted, 3 未审核),
        // date type, 1, with disabled branches, goodsId, departId, staffId, -1, branchId, gifts in cost, 0, userId] -> per branch
        // of its shipping documents (机构发货单 150, returns 152 negative), by amount, with S_id for the branch's lines; the last
        // row closes the page with no figures (the report adds up the rows itself)
        add.accept(150, paged("""
                select row_number() over (order by x.金额 desc, j.编码) as 序, j.id as S_id, j.编码, j.名称, x.数量, x.金额, x.成本,
                  x.金额 * 100 / nullif(sum(x.金额) over (), 0) as 比重, (x.金额 - x.成本) * 100 / nullif(sum(x.金额 - x.成本) over (), 0)
                    as 利润比重, x.数量 /""" + " " + days(3, 4) + """
                 as 日销量
                from (select o.机构ID, sum(case b.单据类型ID when 152 then -1 else 1 end * """ + BASE_QTY + """
                ) as 数量, sum(case b.单据类型ID when 152 then -1 else 1 end * d.金额) as 金额,
                    sum(case b.单据类型ID when 152 then -1 else 1 end * """ + BASE_QTY + """
                 * g.进价) as 成本
                  from 单据 b join 机构单据 o on o.单据ID = b.id join 单据明细 d on d.单据ID = b.id join 商品 g on g.id = d.商品ID
                  where b.单据类型ID in (150, 152) and (coalesce(?5, 1) = 1 or ?5 = 2 and b.单据状态 = 1 or ?5 = 3 and b.单据状态 = 0)
                    and""" + dates("b.单据日期", 3, 4) + """
                    and (coalesce(?9, 0) = 0 or d.商品ID = ?9) and (coalesce(?10, 0) = 0 or b.部门ID = ?10)
                    and (coalesce(?11, 0) = 0 or b.经手人ID = ?11) and (coalesce(?13, 0) = 0 or o.机构ID = ?13)
                  group by o.机构ID) x join 机构 j on j.id = x.机构ID
                where (coalesce(?8, 0) = 1 or j.停用 = 0) and""" + " " + KNOWN_USER.formatted(16),
                """
                编码 as 机构编码, 名称 as 机构名称, 数量 as 发货数量, 金额 as 发货金额, round(金额 / nullif(数量, 0), 4) as 销售均价,
                  round(成本 / nullif(数量, 0), 4) as 成本均价, round(金额 / nullif(数量, 0), 4) as 折前均价, 金额 as 折前金额,
                  0 as 折扣金额, 0 as 赠送数量, 0 as 赠送成本金额, 0 as 赠送折后金额, 0 as 税额, 金额 as 价税合计, 成本 as 成本金额,
                  round(比重, 2) as "发货比重(%)", round(利润比重, 2) as "利润比重(%)", round(日销量, 2) as 日销量, 金额 - 成本 as 毛利,
                  case when 金额 = 0 then 0 else round((金额 - 成本) * 100 / 金额, 2) end as "毛利率(%)", 0 as 整单优惠额,
                  cast(S_id as varchar) as S_id""",
"'合计', '', null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, ''",
                1, 2));
        // 机构发货排行榜明细 of a branch (SalesStatisticFragment): [pageSize, page, startDate, endDate, state, date type, branch id,
        // goodsId, departId, staffId, 0, 0, userId] -> the lines of the branch's shipping documents, then a closing row with no
        // figures (the report adds up the rows itself)
        add.accept(151, paged("""
                select row_number() over (order by b.单据日期, b.id, d.行号) as 序, b.单据日期, b.单据编号, j.编码 as 机构编码,
                  j.名称 as 机构名称, g.编码 as 商品编码, g.名称 as 商品名称, g.单位 as 基本单位, d.单位, d.单价,
                  coalesce((select u.换算率 from 商品单位 u where u.商品ID = d.商品ID and u.单位名称 = d.单位), 1) as rate,
                  case b.单据类型ID when 152 then -1 else 1 end * d.数量 as 数量, case b.单据类型ID when 152 then -1 else 1 end * d.金额 as 金额
                from 单据 b join 机构单据 o on o.单据ID = b.id join 机构 j on j.id = o.机构ID join 单据明细 d on d.单据ID = b.id
                  join 商品 g on g.id = d.商品ID
                where b.单据类型ID in (150, 152) and (coalesce(?5, 1) = 1 or ?5 = 2 and b.单据状态 = 1 or ?5 = 3 and b.单据状态 = 0)
                  and o.机构ID = ?7 and""" + dates("b.单据日期", 3, 4) + """
                  and (coalesce(?8, 0) = 0 or d.商品ID = ?8) and (coalesce(?9, 0) = 0 or b.部门ID = ?9)
                  and (coalesce(?10, 0) = 0 or b.经手人ID = ?10) and""" + " " + KNOWN_USER.formatted(13),
                """
                cast(单据日期 as varchar) as 单据日期, 单据编号, case when 单价 = 0 then '是' else '否' end as 赠品, 商品编码, 商品名称, 单价,
                  数量 as 单据数量, 金额 as 折后金额, 机构编码, 机构名称, 基本单位 as 商品基本单位, rate as 换算比率, 数量 * rate as 销售数量,
                  数量 as 单位数量, 单位 as 单据单位""",
                "'合计', '', '', '', '', null, null, null, '', '', '', null, null, null, ''", 1, 2));
        // 机构发货明细统计 (GoodsBillStats): [pageSize, page, target, date type, startDate, endDate, orderNo, 1, branchId (往来机构, 0
        // all), stockId, "", departId, 0, userId, staffId, -1, 1, 0, goodsId, "", "", "", trayId, 0, userId] -> the lines of the
        // posted shipping documents (机构发货单 150, returns 152 negative), then a closing row with no figures (the report adds
        // up the rows itself)
        add.accept(146, paged("""
                select row_number() over (order by b.单据日期, b.id, d.行号) as 序, b.单据日期, b.单据编号, b.单据类型ID, b.摘要,
                  t.名称 as 类型名称, j.名称 as 往来机构名称, w.名称 as 仓库名称, g.名称 as 商品名称, g.单位 as 基本单位, g.零售价,
                  g.进价, d.单位, d.单价, coalesce((select u.换算率 from 商品单位 u where u.商品ID = d.商品ID and u.单位名称 = d.单位), 1)
                    as rate, case b.单据类型ID when 152 then -1 else 1 end * d.数量 as 数量,
                  case b.单据类型ID when 152 then -1 else 1 end * d.金额 as 金额
                from 单据 b join 机构单据 o on o.单据ID = b.id join 机构 j on j.id = o.往来机构ID join 单据类型 t on t.id = b.单据类型ID
                  join 单据明细 d on d.单据ID = b.id join 商品 g on g.id = d.商品ID
                  left join 仓库 w on w.id = coalesce(b.出库仓库ID, b.入库仓库ID)
                where b.单据类型ID in (150, 152) and b.单据状态 = 1 and""" + dates("b.单据日期", 5, 6) + """
                  and (coalesce(?7, '') = '' or b.单据编号 like '%' || ?7 || '%') and (coalesce(?9, 0) = 0 or o.往来机构ID = ?9)
                  and (coalesce(?10, 0) = 0 or coalesce(b.出库仓库ID, b.入库仓库ID) = ?10) and (coalesce(?12, 0) = 0 or b.部门ID = ?12)
                  and (coalesce(?15, 0) = 0 or b.经手人ID = ?15) and (coalesce(?19, 0) = 0 or d.商品ID = ?19) and"""
                + " " + KNOWN_USER.formatted(14),
                """
                cast(单据日期 as varchar) as 审核日期, cast(单据日期 as varchar) as 单据日期, 单据编号, '' as 仓库货位,
                  case 单据类型ID when 152 then '退' else '发' end as 标记, 类型名称 as 单据类型, 往来机构名称, coalesce(仓库名称, '') as 仓库名称,
                  商品名称, 数量 * rate as 数量, 基本单位 as 单位, rate as 单位换算率, 数量 as 单据数量, 单位 as 单据单位, 单价 as 单据价格,
                  rate as 换算比率, 100 as "折扣(%)", 0 as 赠送数量, 0 as 赠送成本金额, 0 as 赠送折后金额, 数量 * rate * 进价 as 成本金额,
                  金额 as 折后金额, 单价, 零售价, 单价 as 折后单价, 单价 as 含税单价, 金额 as 含税金额, 0 as 税额, 金额 as 折前金额,
                  进价 as 成本单价, 金额 - 数量 * rate * 进价 as 毛利,
                  case when 金额 = 0 then 0 else round((金额 - 数量 * rate * 进价) * 100 / 金额, 2) end as "毛利率%", 摘要 as 单据摘要,
                  '' as 单据附加说明""",
                "'', '合计', " + String.join(", ", java.util.Collections.nCopies(32, "null")), 1, 2));
        // 序列号状态表 (StockStatisticsFragment): [pageSize, page, startDate, endDate, serial, goodsId, stockId, 0, partnerId, staffId,
        // 0, 0, 0, 0, userId] -> the serial numbers in stock (the book keeps no serial history, so no dates, partner or staff
        // go with them), no totals row
        add.accept(178, """
                select g.编码 as 商品编码, g.名称 as 商品名称, g.规格, g.型号, w.名称 as 仓库, '' as 货位, '' as 最近经手人, '' as 客户,
                  '' as 供应商, s.序列号, '在库' as 当前状态, '' as 入库时间, '' as 出库时间, '' as 在库天数,
                  coalesce((select k.成本价 from 库存 k where k.商品ID = g.id and k.仓库ID = s.仓库ID limit 1), g.进价) as 成本单价
                from 商品序列号 s join 商品 g on g.id = s.商品ID left join 仓库 w on w.id = s.仓库ID
                where (coalesce(?5, '') = '' or s.序列号 like '%' || ?5 || '%') and (coalesce(?6, 0) = 0 or s.商品ID = ?6)
                  and (coalesce(?7, 0) = 0 or s.仓库ID = ?7) and (coalesce(?9, 0) = 0 and coalesce(?10, 0) = 0) and"""
                + " " + KNOWN_USER.formatted(15) + """

                order by s.序列号 limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // 销售对账列表 (SettleDetailFragment): [pageSize, page, startDate, endDate, partnerId, settlement unit id, staffId, 0,
        // billState, auditStatus, orderNo, notes, additional, show 已对账, show 部分对账, show 未对账, 1, userId] -> the posted
        // sales bills and returns of the unit (the book settles each partner itself): 已对账 when all is settled, 部分对账 when
        // a part is, 未对账 when none; then the totals row
        add.accept(177, paged("""
                select row_number() over (order by b.单据日期, b.id) as 序, b.单据日期, b.单据编号, b.摘要, t.名称 as 类型名称,
                  e.名称 as 经手人名称, dp.名称 as 部门名称, p.编码, p.名称, p.拼音码, p.联系人, p.手机, p.电话, p.邮编, p.地址,
                  a.名称 as 地区名称, case b.单据类型ID when 4 then -1 else 1 end as k, b.金额, b.已结金额,
                  (select sum(""" + BASE_QTY + """
                ) from 单据明细 d where d.单据ID = b.id) as 数量,
                  (select count(*) from 单据账户 x where x.单据ID = b.id) as 次数,
                  coalesce((select listagg(c.名称, ',') from 单据账户 x join 账户 c on c.id = x.账户ID where x.单据ID = b.id), '') as 方式,
                  case when b.已结金额 >= b.金额 then 1 when b.已结金额 > 0 then 2 else 3 end as 状态
                from 单据 b join 单据类型 t on t.id = b.单据类型ID join 往来单位 p on p.id = b.往来单位ID
                  left join 职员 e on e.id = b.经手人ID left join 部门 dp on dp.id = b.部门ID left join 地区 a on a.id = p.所属地区ID
                where b.单据类型ID in (1, 4) and b.单据状态 = 1 and""" + dates("b.单据日期", 3, 4) + """
                  and (coalesce(?5, 0) = 0 or b.往来单位ID = ?5) and (coalesce(?6, 0) = 0 or b.往来单位ID = ?6)
                  and (coalesce(?7, 0) = 0 or b.经手人ID = ?7) and (coalesce(?11, '') = '' or b.单据编号 like '%' || ?11 || '%')
                  and (coalesce(?12, '') = '' or b.摘要 like '%' || ?12 || '%')
                  and case when b.已结金额 >= b.金额 then ?14 when b.已结金额 > 0 then ?15 else ?16 end = 1 and"""
                + " " + KNOWN_USER.formatted(18),
                """
                名称 as 往来单位, cast(单据日期 as varchar) as 单据日期, 单据编号, 类型名称 as 单据类型, 经手人名称 as 经手人,
                  coalesce(部门名称, '') as 部门, k * 数量 as 数量, 次数 as 结算次数,
                  case 状态 when 1 then '已结算' when 2 then '部分结算' else '未结算' end as 结算状态, 方式 as 结算方式, k * 金额 as 金额,
                  k * 已结金额 as 结算金额, k * (金额 - 已结金额) as 未结算金额, 0 as 优惠金额, 名称 as 结算单位, 摘要 as 单据摘要,
                  '' as 附加说明, case 状态 when 1 then '已对账' when 2 then '部分对账' else '未对账' end as 对账状态,
                  编码 as 结算单位编码, 拼音码 as 结算单位速记码, '' as 结算单位别名, coalesce(地区名称, '') as 结算单位所属地区,
                  '' as 结算单位单位税号, '' as 结算单位开户账号, '' as 结算单位对口联系人, 联系人 as 结算单位联系人, '' as 结算单位电子邮件,
                  手机 as 结算单位移动电话, 电话 as 结算单位联系电话, '' as 结算单位传真, 邮编 as 结算单位邮政编码, 地址 as 结算单位地址,
                  编码 as 往来单位编码, 拼音码 as 往来单位速记码, '' as 往来单位别名, coalesce(地区名称, '') as 往来单位所属地区,
                  '' as 往来单位单位税号, '' as 往来单位开户账号, '' as 往来单位对口联系人, 联系人 as 往来单位联系人, '' as 往来单位电子邮件,
                  手机 as 往来单位移动电话, 电话 as 往来单位联系电话, '' as 往来单位传真, 邮编 as 往来单位邮政编码, 地址 as 往来单位地址""",
                "'合计', '', '', '', '', '', sum(k * 数量), sum(次数), '', '', sum(k * 金额), sum(k * 已结金额), sum(k * (金额 - 已结金额)), 0, "
                + String.join(", ", java.util.Collections.nCopies(32, "''")), 1, 2));
    }
}
