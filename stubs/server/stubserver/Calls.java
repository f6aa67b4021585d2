// Stands in for the ERP server's numbered queries behind PostData.api?UID=<code>/<book>&Call=N: each Call
// number maps to a real SQL query over the stub's H2 database (erp.sql).
package stubserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The Call registry. The positional parameters of the request body are bound as JDBC parameters
 * ?1, ?2, ... (H2 indexed parameters, so one parameter may be used several times; missing ones are
 * null); @BOOK holds the account book name of the UID. Column labels are the names the app reads.
 * To add a Call, add one {@code add(N, """ SQL """)} line, or give a function of the parameters
 * that picks the SQL text when one Call has several shapes.
 */
final class Calls {
    private static final Map<Integer, Function<List<Object>, String>> CALLS = new HashMap<>();

    private Calls() {
    }

    /** The SQL for this Call and these parameters, or null for a Call that is not served. */
    static String sql(int call, List<Object> params) {
        Function<List<Object>, String> pick = CALLS.get(call);
        return pick == null ? null : pick.apply(params);
    }

    private static void add(int call, String sql) {
        CALLS.put(call, p -> sql);
    }

    private static void add(int call, Function<List<Object>, String> pick) {
        CALLS.put(call, pick);
    }

    /** The parameter at a 1-based position as an int, 0 when absent or not a number. */
    static int intParam(List<Object> params, int position) {
        if (params.size() < position || params.get(position - 1) == null) return 0;
        try {
            return new java.math.BigDecimal(params.get(position - 1).toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final String KNOWN_USER = "exists (select 1 from 用户 where id = ?%d and 停用 = 0)";

    static {
        // login: [user name, password] -> the row entry/User.kt reads; no row when they don't match
        add(84, """
                select u.id as UserID, z.名称 as 职员名称, z.id as 职员ID, j.id as 机构ID, j.停用 as 机构停用标识,
                  j.名称 as 机构名称, j.多币种管理 as 多币种管理, d.id as 部门ID, d.名称 as 部门名称,
                  coalesce((select cast(值 as int) from 系统选项 where 内容 = '启用分支机构' and 单据类型ID = -1), 0) as 启用分支机构
                from 用户 u join 职员 z on z.id = u.职员ID join 机构 j on j.id = u.机构ID left join 部门 d on d.id = z.部门ID
                where u.用户名 = ?1 and u.密码 = ?2 and u.停用 = 0""");
        // decimal places: [userId] -> rows in order 单价, 金额, 折扣, 税率, 数量, 折扣率, ..., 计数 (last)
        add(78, "select 项目, 小数位数 from 小数位数 where " + KNOWN_USER.formatted(1) + " order by 序号");
        // option rights ("ordergoods"): [userId] -> 权限项, 权限
        add(81, """
                select o.权限项, coalesce(r.权限, 0) as 权限 from 选项 o
                left join 用户选项权限 r on r.权限项 = o.权限项 and r.用户ID = ?1
                where""" + " " + KNOWN_USER.formatted(1) + " order by o.权限项");
        // module rights ("model"): [userId] -> QXCode, QXValue
        add(85, """
                select m.QXCode, coalesce(r.QXValue, 0) as QXValue from 模块 m
                left join 用户模块权限 r on r.QXCode = m.QXCode and r.用户ID = ?1
                where""" + " " + KNOWN_USER.formatted(1) + " order by m.QXCode");
        // server date: [] -> 服务器日期
        add(86, "select current_date as 服务器日期");
        // offline database key: [userId] -> key = 帐套标识{数据库标识} of the UID's book
        add(103, "select b.帐套标识 || '{' || b.数据库标识 || '}' as \"key\" from 帐套 b where b.帐套名称 = @BOOK and "
                + KNOWN_USER.formatted(1));
        // company info: [search, userId] -> content, ifallow (the text printed for that label)
        add(104, "select content, ifallow from 公司信息 where (coalesce(?1, '') = '' or content like '%' || ?1 || '%') and "
                + KNOWN_USER.formatted(2) + " order by 序号");
        // rights of one bill type ("order_type_conf"): [orderTypeId, userId] -> 权限项, Direction, 权限, 值
        add(95, "select 权限项, Direction, 权限, 值 from 单据权限 where 单据类型ID = ?1 and 用户ID = ?2 order by 权限项");
        // system options ("systemconfig"): [userId, orderTypeId] -> 内容, 值; a bill type's own row comes after the general one
        add(97, "select 内容, 值 from 系统选项 where 单据类型ID in (-1, ?2) and " + KNOWN_USER.formatted(1)
                + " order by case when 单据类型ID = -1 then 0 else 1 end, 内容");
        // bill defaults: [handin, depart, customer, vendor, outstore, instore, payaccount, inaccount, userId] -> one row each, in
        // that order; ID -1 and empty names where the id is unknown
        add(99, defaults("经手人", "职员", 1) + " union all " + defaults("部门", "部门", 2) + " union all "
                + defaults("客户", "往来单位", 3) + " union all " + defaults("供应商", "往来单位", 4) + " union all "
                + defaults("出库仓库", "仓库", 5) + " union all " + defaults("入库仓库", "仓库", 6) + " union all "
                + defaults("付款账户", "账户", 7) + " union all " + defaults("收款账户", "账户", 8) + " order by 序号");
        // price rights ("price_tracked"): [pageSize, pageIndex (0-based), search, code prefix, userId] -> 权限名称, 权限值
        add(140, """
                select 权限编码, 权限名称, 权限值 from 价格权限
                where 用户ID = ?5 and 权限编码 like ?4 || '%' and (coalesce(?3, '') = '' or 权限名称 like '%' || ?3 || '%')
                order by 权限编码 limit ?1 offset ?2 * ?1""");
        // home warnings: [userId, date, days ahead] -> 预警项目, 数量 (titles as adapter/WarningListAdapter maps them)
        add(0, """
                select * from (
                  select '负库存预警' as 预警项目, count(*) as 数量 from 库存 where 数量 < 0
                  union all select '进货订单', count(*) from 单据 where 单据类型ID = 5 and 单据状态 = 1 and 订单完成 = 0
                    and 交货日期 between cast(?2 as date) and dateadd(day, cast(?3 as int), cast(?2 as date))
                  union all select '销售订单', count(*) from 单据 where 单据类型ID = 6 and 单据状态 = 1 and 订单完成 = 0
                    and 交货日期 between cast(?2 as date) and dateadd(day, cast(?3 as int), cast(?2 as date))
                  union all select '商品保质期报警', count(*) from 库存 k join 商品 g on g.id = k.商品ID
                    where g.保质期天数 > 0 and k.数量 > 0 and k.生产日期 is not null
                    and dateadd(day, g.保质期天数, k.生产日期) <= dateadd(day, cast(?3 as int), cast(?2 as date))
                  union all select '库存上限报警', count(*) from 商品 g where g.库存上限 > 0
                    and (select coalesce(sum(数量), 0) from 库存 where 商品ID = g.id) > g.库存上限
                  union all select '库存下限报警', count(*) from 商品 g where g.库存下限 > 0
                    and (select coalesce(sum(数量), 0) from 库存 where 商品ID = g.id) < g.库存下限
                  union all select '过生日会员报警', count(*) from 会员卡 m where m.生日 is not null
                    and datediff(day, cast(?2 as date), case
                      when dateadd(year, year(cast(?2 as date)) - year(m.生日), m.生日) < cast(?2 as date)
                      then dateadd(year, year(cast(?2 as date)) - year(m.生日) + 1, m.生日)
                      else dateadd(year, year(cast(?2 as date)) - year(m.生日), m.生日) end) <= cast(?3 as int)
                  union all select '超期应收款', count(*) from 单据 b join 往来单位 p on p.id = b.往来单位ID
                    where b.单据类型ID = 1 and b.单据状态 = 1 and b.金额 > b.已结金额
                    and dateadd(day, p.信用天数, b.单据日期) < cast(?2 as date)
                  union all select '超期应付款', count(*) from 单据 b join 往来单位 p on p.id = b.往来单位ID
                    where b.单据类型ID = 0 and b.单据状态 = 1 and b.金额 > b.已结金额
                    and dateadd(day, p.信用天数, b.单据日期) < cast(?2 as date)
                  union all select '客户无交易预警', count(*) from 往来单位 p where p.类型 in (1, 3) and not exists (
                    select 1 from 单据 b where b.往来单位ID = p.id and b.单据日期 > dateadd(day, -30, cast(?2 as date)))
                  union all select '交货日期报警', count(*) from 单据 where 单据类型ID in (5, 6) and 单据状态 = 1
                    and 订单完成 = 0 and 交货日期 < cast(?2 as date)
                ) w where""" + " " + KNOWN_USER.formatted(1));
        // overdue payables / receivables (warnings 超期应付款 / 超期应收款): [pageSize, page (1-based), search, userId] ->
        // one row per posted purchase (Call 3) or sales (Call 4) bill not fully settled whose credit days have run out
        add(3, overdue(0, "未付金额"));
        add(4, overdue(1, "未收金额"));
        // customers without trade (warning 客户无交易预警): [pageSize, page (1-based), days, search, userId] -> the
        // customers with no bill in the last days, the longest quiet first
        add(10, """
                select p.编码 as 单位编码, p.名称 as 单位名称, p.联系人, p.电话, p.地址, max(b.单据日期) as 最后交易日期,
                  datediff(day, max(b.单据日期), current_date) as 无交易天数
                from 往来单位 p left join 单据 b on b.往来单位ID = p.id
                where p.类型 in (1, 3)
                  and (coalesce(?4, '') = '' or p.名称 like '%' || ?4 || '%' or p.编码 like '%' || ?4 || '%')
                  and""" + " " + KNOWN_USER.formatted(5) + """

                group by p.id, p.编码, p.名称, p.联系人, p.电话, p.地址
                having max(b.单据日期) is null or max(b.单据日期) <= dateadd(day, -cast(?3 as int), current_date)
                order by max(b.单据日期) nulls first, p.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // bills waiting for audit: [orderTypeId (-1 all), audit state, search, userId, summary (1) or list (0), page (1-based),
        // pageSize]; the summary gives 单据类型ID, 单据类型, 数量 per bill type, the list one row per bill
        add(74, p -> (intParam(p, 5) == 1 ? """
                select t.id as 单据类型ID, t.名称 as 单据类型, count(*) as 数量""" : """
                select b.id as 单据ID, b.单据类型ID, t.名称 as 单据类型,
                  case b.审核状态 when 4 then '待审核' when 1 then '已审核' else '' end as 单据状态,
                  case b.单据状态 when 1 then '已过账' else '草稿' end as 过账状态, b.单据日期, b.单据编号,
                  p.名称 as 往来单位名称, e.名称 as 经手人, d.名称 as 部门名称, wi.名称 as 入库仓库, wo.名称 as 出库仓库,
                  b.金额, m.名称 as 制单人, b.摘要, b.已结金额, b.金额 - b.已结金额 as 未结金额""") + """

                from 单据 b join 单据类型 t on t.id = b.单据类型ID left join 往来单位 p on p.id = b.往来单位ID
                  left join 职员 e on e.id = b.经手人ID left join 部门 d on d.id = b.部门ID
                  left join 仓库 wi on wi.id = b.入库仓库ID left join 仓库 wo on wo.id = b.出库仓库ID
                  left join 用户 u on u.id = b.制单人ID left join 职员 m on m.id = u.职员ID
                where b.审核状态 = ?2 and (?1 = -1 or b.单据类型ID = ?1)
                  and (coalesce(?3, '') = '' or b.单据编号 like '%' || ?3 || '%' or p.名称 like '%' || ?3 || '%'
                    or m.名称 like '%' || ?3 || '%')
                  and exists (select 1 from 用户模块权限 where 用户ID = ?4 and QXCode = 'sh' and QXValue = 1)
                """ + (intParam(p, 5) == 1 ? "group by t.id, t.名称 order by t.id"
                : "order by b.单据日期 desc, b.id desc limit ?7 offset (greatest(?6, 1) - 1) * ?7"));
    }

    /** Calls 3 and 4: the overdue bills of one bill type, most overdue first. */
    private static String overdue(int billType, String unsettled) {
        return """
                select p.名称 as 往来单位, b.单据编号, b.单据日期, b.金额 - b.已结金额 as %s,
                  datediff(day, dateadd(day, p.信用天数, b.单据日期), current_date) as 超期天数
                from 单据 b join 往来单位 p on p.id = b.往来单位ID
                where b.单据类型ID = %d and b.单据状态 = 1 and b.金额 > b.已结金额
                  and dateadd(day, p.信用天数, b.单据日期) < current_date
                  and (coalesce(?3, '') = '' or p.名称 like '%%' || ?3 || '%%' or b.单据编号 like '%%' || ?3 || '%%')
                  and %s
                order by 超期天数 desc, b.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""".formatted(unsettled, billType,
                KNOWN_USER.formatted(4));
    }

    /** One row of Call 99: the entity of a table by the id at a parameter position, or ID -1. */
    private static String defaults(String kind, String table, int position) {
        return "select " + position + " as 序号, '" + kind + "' as 类型, coalesce(x.id, -1) as ID, coalesce(x.编码, '') as 编码,"
                + " coalesce(x.名称, '') as 名称 from (values 1) v left join " + table + " x on x.id = ?" + position
                + " where " + KNOWN_USER.formatted(9);
    }
}
