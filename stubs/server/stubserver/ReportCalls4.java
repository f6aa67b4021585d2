// Stands in for the ERP server's branch distribution reports of app/report (StatisticFragment3: 机构库存分布,
// StatisticReportFragment: 机构销量分布): one column per branch of the request, titled after the branch. SQL cannot name
// its columns after the data, so each Call's query writes the query to run (ErpServer.WRITES_QUERY): the page of rows
// over the stub's stock and sales bills (erp.sql), with the branch columns the branches of the request give. Also the
// branch requisition confirmations to process (BranchOrderFragment) and the header and lines of one (Calls 57, 58 for 159).
package stubserver;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** The branch distribution and confirmation Calls, registered into Calls by {@link #register}; parameters bind as ?1, ?2. */
final class ReportCalls4 {
    private ReportCalls4() {
    }

    private static final String KNOWN_USER = "exists (select 1 from 用户 where id = ?%d and 停用 = 0)";

    /** The unit's rate to the goods' base unit. */
    private static final String RATE = "coalesce((select u.换算率 from 商品单位 u where u.商品ID = d.商品ID and u.单位名称 = d.单位), 1)";

    /** The goods' larger units against its base unit: "1箱=24罐". */
    private static final String UNITS = "coalesce((select listagg('1' || u.单位名称 || '=' || cast(cast(u.换算率 as int) as varchar)"
            + " || (select b.单位 from 商品 b where b.id = u.商品ID), ',') within group (order by u.换算率) from 商品单位 u where u.商品ID = g.id and u.换算率 > 1), '')";

    /** The goods kept by the goods states at ?states ("1,3,0": 1 停用 kept, 0 the goods in use; the book keeps 停用 alone). */
    private static String states(int states) {
        return "',' || coalesce(nullif(?" + states + ", ''), '0') || ',' like '%,' || case when g.停用 = 1 then 1 else 0 end || ',%'";
    }

    /** The goods whose code, name, shorthand (the book's goods shorthand is the code) and barcode hold the texts at these positions. */
    private static String goods(int code, int name, int shorthand, int barcode) {
        return "(coalesce(?" + code + ", '') = '' or g.编码 like '%' || ?" + code + " || '%')"
                + " and (coalesce(?" + name + ", '') = '' or g.名称 like '%' || ?" + name + " || '%')"
                + " and (coalesce(?" + shorthand + ", '') = '' or g.编码 like '%' || ?" + shorthand + " || '%')"
                + " and (coalesce(?" + barcode + ", '') = '' or g.条码 like '%' || ?" + barcode + " || '%' or exists (select 1"
                + " from 商品单位 u where u.商品ID = g.id and u.条码 like '%' || ?" + barcode + " || '%'))";
    }

    /**
     * The SQL that writes the query: the template with each {name} replaced by the pieces of the branches (机构 j) whose
     * ids are in the list at ?ids ("1,2") and that pass the condition, in code order. A piece is SQL text over j.
     */
    private static String writes(String template, int ids, String condition, String... namesAndPieces) {
        String sql = "'" + template.replace("'", "''") + "'";
        for (int i = 0; i < namesAndPieces.length; i += 2) {
            sql = "replace(" + sql + ", '{" + namesAndPieces[i] + "}', coalesce((select listagg(" + namesAndPieces[i + 1]
                    + ", '') within group (order by j.编码) from 机构 j where ',' || ?" + ids + " || ',' like '%,' || j.id || ',%'"
                    + condition + "), ''))";
        }
        return ErpServer.WRITES_QUERY + "select " + sql;
    }

    /** A piece: ", <sum of the branch's figure> as "<branch>（<kind>）"" over rows s with 机构ID and the figure. */
    private static String column(String figure, String kind) {
        return "', coalesce(sum(case when s.机构ID = ' || j.id || ' then s." + figure + " end), 0) as \"' || replace(j.名称, '\"', '')"
                + " || '（" + kind + "）\"'";
    }

    /** A piece: ", "<branch>（<kind>）"" naming the column in the outer select. */
    private static String named(String kind) {
        return "', \"' || replace(j.名称, '\"', '') || '（" + kind + "）\"'";
    }

    /** Bill dates between the start and end parameters at these positions (empty: open). */
    private static String dates(String column, int start, int end) {
        return " " + column + " between cast(coalesce(nullif(?" + start + ", ''), '1900-01-01') as date)"
                + " and cast(coalesce(nullif(?" + end + ", ''), '9999-12-31') as date) ";
    }

    /**
     * Registers the Calls; {@code served} gives the Call already registered under a number, which the bill header and
     * lines Calls (57, 58) keep for every bill type but the branch requisition confirmation (159).
     */
    static void register(BiConsumer<Integer, String> add, BiConsumer<Integer, Function<List<Object>, String>> addPick,
            Function<Integer, Function<List<Object>, String>> served) {
        // 机构要货确认单处理 (BranchOrderFragment): [pageSize, page, startDate, endDate, orderNo, branchId (要货机构, 0 all),
        // departId, 0, userId, staffId, 0, 0, userId] -> the posted requisition confirmations of the branches: what was asked
        // (要货数量, 要货总额 and SumMoney, the amount the bill entry takes) and how far it is confirmed; then a closing row
        // with no figures (the report drops the last row and adds up the rows itself)
        String confirmations = """
                select row_number() over (order by c.单据日期, c.id) as 序, cast(c.单据日期 as varchar) as 单据日期, c.单据编号,
                  j.名称 as 要货机构名称, c.要货数量, c.要货金额 as 要货总额,
                  case when c.确认数量 = 0 then '未确认' when c.确认数量 < c.要货数量 then '部分确认' else '已确认' end as 确认状态,
                  '' as 附加说明, c.摘要 as 单据摘要, cast(c.id as varchar) as 单据ID, c.要货金额 as SumMoney
                from 机构要货确认 c join 机构 j on j.id = c.机构ID
                where c.单据状态 = 1 and""" + dates("c.单据日期", 3, 4) + """
                  and (coalesce(?5, '') = '' or c.单据编号 like '%' || ?5 || '%') and (coalesce(?6, 0) = 0 or c.机构ID = ?6)
                  and (coalesce(?7, 0) = 0 or c.部门ID = ?7) and (coalesce(?10, 0) = 0 or c.经手人ID = ?10) and"""
                + " " + KNOWN_USER.formatted(9);
        add.accept(162, "select 单据日期, 单据编号, 要货机构名称, 要货数量, 要货总额, 确认状态, 附加说明, 单据摘要, 单据ID, SumMoney"
                + " from (select * from (" + confirmations + ") 报表行 order by 序 limit ?1 offset (greatest(?2, 1) - 1) * ?1) 本页"
                + "\n union all select '合计', null, null, null, null, null, null, null, null, null from (" + confirmations
                + ") 报表行 having true");
        // the header (57) and lines (58) of a branch requisition confirmation: [159, billState, confirmation id, userId] ->
        // the header with its requesting branch (and the partner it deals as); a line per goods with what was asked, confirmed (数量, 发生金额), executed
        // and received, and the shipping warehouse (no trays: the confirmation names none), priced without discount or tax
        String confirmation = """
                select c.id as 单据ID, c.id as s_ID, c.单据编号, 159 as 单据类型ID, '机构要货确认单' as 单据类型,
                  cast(c.单据日期 as varchar) as 单据日期, '' as 单据时间, e.名称 as 经手人, c.经手人ID, d.名称 as 部门,
                  d.名称 as 部门名称, c.部门ID, c.机构ID as 要货机构ID, j.名称 as 要货机构名称, c.摘要, '' as 附加说明,
                  c.确认数量 as 数量, c.确认总额 as 金额, c.确认总额 as 含税金额, c.确认总额 as 成交金额, 0 as 整单折让,
                  case c.单据状态 when 1 then '已过账' else '草稿' end as 单据状态,
                  case c.审核状态 when 4 then '未审核' when 1 then '已审核' else '' end as 审核状态, 0 as 打印次数, 0 as 图片数量,
                  p.id as 往来单位ID, p.名称 as 往来单位名称, p.id as 结算单位ID, p.名称 as 结算单位名称
                from 机构要货确认 c join 机构 j on j.id = c.机构ID left join 职员 e on e.id = c.经手人ID
                  left join 部门 d on d.id = c.部门ID left join 往来单位 p on p.id = j.往来单位ID
                where c.id = ?3 and""" + " " + KNOWN_USER.formatted(4);
        String confirmationLines = """
                select m.行号, m.商品ID, g.编码 as 商品编码, g.名称 as 商品名称, g.规格, m.单位, g.型号, g.条码,
                  m.确认数量 * m.单价 as 发生金额, m.确认数量 as 数量, m.单价, m.确认备注 as 商品备注, u.id as 单位ID,
                  coalesce(u.换算率, 1) as 换算率, m.行号 as ListID, m.要货数量, m.确认数量, m.执行数量, m.已收货数量,
                  m.申请备注, cast(m.到货日期 as varchar) as 到货日期, w.名称 as 仓库名称, m.仓库ID, 0 as 货位管理, '' as 货位名称,
                  0 as 货位ID, 0 as 货位管理_2, '' as 货位名称_2, 0 as 货位ID_2, 100 as 折扣, m.单价 as 折后单价,
                  m.确认数量 * m.单价 as 折后金额, 0 as 税率, m.单价 as 含税单价, m.确认数量 * m.单价 as 含税金额
                from 机构要货确认明细 m join 商品 g on g.id = m.商品ID left join 商品单位 u on u.商品ID = m.商品ID
                  and u.单位名称 = m.单位 left join 仓库 w on w.id = m.仓库ID
                where m.确认ID = ?3 and""" + " " + KNOWN_USER.formatted(4) + " order by m.行号";
        Function<List<Object>, String> header = served.apply(57);
        Function<List<Object>, String> lines = served.apply(58);
        addPick.accept(57, p -> Calls.intParam(p, 1) == 159 ? confirmation : header.apply(p));
        addPick.accept(58, p -> Calls.intParam(p, 1) == 159 ? confirmationLines : lines.apply(p));
        // 机构库存分布 (StatisticFragment3): [pageSize, page, branch ids "1,2", 1, 1, 0, goods states ("1,3,0"), goods code,
        // goods name, shorthand, "", "", "", "", barcode, userId] -> per goods stocked in the branches' warehouses, its stock
        // in all of them (合计数量) and in each (<branch>（数量）), then a closing row with no figures (the report drops the last
        // row and adds up the rows itself)
        String stock = """
                select row_number() over (order by g.编码) as 序, g.编码 as 商品编码, g.单位, g.编码 as 助记码, '' as 别名,
                  case g.停用 when 1 then '是' else '否' end as 停用, g.名称 as 商品名称, """ + UNITS + """
                 as 转换率, sum(s.数量) as 合计数量{列}
                from 商品 g join (select k.商品ID, k.数量, w.机构ID from 库存 k join 仓库 w on w.id = k.仓库ID
                  where ',' || ?3 || ',' like '%,' || w.机构ID || ',%') s on s.商品ID = g.id
                where""" + " " + states(7) + " and " + goods(8, 9, 10, 15) + " and " + KNOWN_USER.formatted(16) + """

                group by g.id, g.编码, g.单位, g.停用, g.名称""";
        add.accept(148, writes("select 商品编码, 单位, 助记码, 别名, 停用, 商品名称, 转换率, 合计数量{名} from (select * from (" + stock
                + ") 报表行 order by 序 limit ?1 offset (greatest(?2, 1) - 1) * ?1) 本页\n union all select '合计', null, null, null,"
                + " null, null, null, null{空} from (" + stock + ") 报表行 having true", 3, "",
                "列", column("数量", "数量"), "名", named("数量"), "空", "', null'"));
        // 机构销量分布 (StatisticReportFragment): [pageSize, page, startDate, endDate, branch ids "1,2", 1, 1, 0, goods states
        // ("1,3,0"), goods code, goods name, shorthand, "", "", "", "", barcode, queryType, with the branches that sold
        // nothing (1), userId] -> per goods the posted sales (销售单, returns 销售退货单 negative) out of the branches'
        // warehouses in base units: in all (合计数量, 合计金额) and in each branch (<branch>（数量）, <branch>（金额）); a branch
        // with no sales in the period has no columns unless asked for. No closing row: the report shows every row it gets.
        String sales = """
                select row_number() over (order by g.编码) as 序, g.编码 as 商品编码, g.单位, g.编码 as 助记码, '' as 别名,
                  g.停用, g.名称 as 商品名称, """ + UNITS + """
                 as 转换率, sum(s.数量) as 合计数量, sum(s.金额) as 合计金额{列}
                from 商品 g join (select d.商品ID, w.机构ID, case b.单据类型ID when 4 then -1 else 1 end * d.数量 *""" + " " + RATE + """
                 as 数量, case b.单据类型ID when 4 then -1 else 1 end * d.金额 as 金额
                  from 单据 b join 单据明细 d on d.单据ID = b.id join 仓库 w on w.id = b.出库仓库ID
                  where b.单据类型ID in (1, 4) and b.单据状态 = 1
                    and b.单据日期 between cast(coalesce(nullif(?3, ''), '1900-01-01') as date)
                      and cast(coalesce(nullif(?4, ''), '9999-12-31') as date)
                    and ',' || ?5 || ',' like '%,' || w.机构ID || ',%') s on s.商品ID = g.id
                where""" + " " + states(9) + " and " + goods(10, 11, 12, 17) + " and " + KNOWN_USER.formatted(20) + """

                group by g.id, g.编码, g.单位, g.停用, g.名称""";
        String sold = " and (coalesce(?19, 0) = 1 or exists (select 1 from 单据 b join 仓库 w on w.id = b.出库仓库ID"
                + " where w.机构ID = j.id and b.单据类型ID in (1, 4) and b.单据状态 = 1"
                + " and b.单据日期 between cast(coalesce(nullif(?3, ''), '1900-01-01') as date)"
                + " and cast(coalesce(nullif(?4, ''), '9999-12-31') as date)))";
        add.accept(149, writes("select 商品编码, 单位, 助记码, 别名, 停用, 商品名称, 转换率, 合计数量, 合计金额{名} from (" + sales
                + ") 报表行 order by 序 limit ?1 offset (greatest(?2, 1) - 1) * ?1", 5, sold,
                "列", column("数量", "数量") + " || " + column("金额", "金额"), "名", named("数量") + " || " + named("金额")));
    }
}
