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
    /** i13: posted sales bills of Call 180's dates, staff, partner and warehouse (0 = any), for a known user. */
    private static final String SALES_SUMMARY = "b.单据类型ID = 1 and b.单据状态 = 1 and b.单据日期 between ?3 and ?4"
            + " and (coalesce(?5, 0) = 0 or b.经手人ID = ?5) and (coalesce(?6, 0) = 0 or b.往来单位ID = ?6)"
            + " and (coalesce(?7, 0) = 0 or b.出库仓库ID = ?7) and exists (select 1 from 用户 where id = ?8 and 停用 = 0)";

    /** A goods unit by rank (0 base, 1 first auxiliary, 2 second), the base unit when the goods has fewer units. */
    private static final String UNIT_RATE = "coalesce((select u.换算率 from 商品单位 u where u.商品ID = g.id order by u.换算率"
            + " limit 1 offset ?%1$d), 1)";
    private static final String UNIT_NAME = "coalesce((select u.单位名称 from 商品单位 u where u.商品ID = g.id order by u.换算率"
            + " limit 1 offset ?%1$d), g.单位)";
    /** Stock of each goods in all warehouses, with its average cost. */
    private static final String STOCK = "(select 商品ID, sum(数量) as 数量, case when sum(数量) = 0 then 0"
            + " else sum(数量 * 成本价) / sum(数量) end as 成本价 from 库存 group by 商品ID)";
    /** Base-unit quantities on posted, open sales orders, per goods: not available for sale. */
    private static final String ORDERED = "(select d.商品ID, sum(d.数量 * coalesce(u.换算率, 1)) as 数量 from 单据明细 d"
            + " join 单据 b on b.id = d.单据ID left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位"
            + " where b.单据类型ID = 6 and b.单据状态 = 1 and b.订单完成 = 0 group by d.商品ID)";

    static {
        // goods list (GoodsManage) and scan lookup (NowStockSearch): [pageSize (0: all), page (1-based), categoryId
        // (0: all), keyword, userId, "", "", "", statuses ("0,2,3" leaves out 1, the disabled)] -> s_ID first, 零售单价 (the
        // 零售价 column of a bill's goods page) last
        add(12, """
                select g.id as s_ID, g.名称 as 商品名称, g.编码, g.条码 as 商品条码, g.规格, g.型号, g.单位 as 单位名称,
                  coalesce(k.数量, 0) as 现存量, coalesce(k.数量, 0) - coalesce(o.数量, 0) as 可用量,
                  round(coalesce((select d.单价 / coalesce(u.换算率, 1) from 单据明细 d join 单据 b on b.id = d.单据ID
                    left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位
                    where d.商品ID = g.id and b.单据类型ID = 1 and b.单据状态 = 1
                    order by b.单据日期 desc, b.id desc limit 1), g.售价), 4) as 最近售价,
                  coalesce(k.成本价, g.进价) as 成本价, case g.停用 when 1 then '停用' else '正常' end as 状态,
                  coalesce((select listagg(cast(p.序号 as varchar), ',') within group (order by p.序号) from 商品图片 p
                    where p.商品ID = g.id), '') as 图片序号集合,
                  coalesce((select s.管理方式 from 序列号商品 s where s.商品ID = g.id), 0) as 序列号管理ID, g.零售价 as 零售单价
                from 商品 g left join""" + " " + STOCK + " k on k.商品ID = g.id left join " + ORDERED + """
                 o on o.商品ID = g.id
                  left join 商品资料 z on z.商品ID = g.id
                where (coalesce(?3, 0) = 0 or z.分类ID in (select c.id from 商品分类 c
                    where c.全路径 like (select p.全路径 from 商品分类 p where p.id = ?3) || '%'))
                  and (coalesce(?4, '') = '' or g.名称 like '%' || ?4 || '%' or g.编码 like '%' || ?4 || '%'
                    or g.规格 like '%' || ?4 || '%' or g.型号 like '%' || ?4 || '%' or g.条码 = ?4
                    or exists (select 1 from 商品单位 u where u.商品ID = g.id and u.条码 = ?4))
                  and locate(',' || g.停用 || ',', ',' || coalesce(nullif(cast(?9 as varchar), ''), '0,1,2,3') || ',') > 0
                  and""" + " " + KNOWN_USER.formatted(5) + """

                order by g.编码 limit case when ?1 > 0 then ?1 else 100000 end
                offset case when ?1 > 0 then (greatest(?2, 1) - 1) * ?1 else 0 end""");
        // accounts of a payment (AccountChoose): [search text, bill type, partner, pay (1) or receive (0), userId]
        add(75, """
                select a.id as 账户ID, a.名称 as 账户名称, a.编码 as 账户编码, a.余额 from 账户 a
                where (coalesce(?1, '') = '' or a.名称 like '%' || ?1 || '%' or a.编码 like '%' || ?1 || '%')
                  and""" + " " + KNOWN_USER.formatted(5) + " order by a.编码");
        // i5e: the lines of a fee bill (现金费用单, 一般费用单) are fee items: AccountChoose asks with isFyBill, a sixth
        // parameter 1, and gets the fee items in the columns of the accounts
        Function<List<Object>, String> accounts = CALLS.get(75);
        add(75, p -> intParam(p, 6) != 1 ? accounts.apply(p) : """
                select f.id as 账户ID, f.名称 as 账户名称, f.编码 as 账户编码, 0 as 余额 from 费用项目 f
                where (coalesce(?1, '') = '' or f.名称 like '%' || ?1 || '%' or f.编码 like '%' || ?1 || '%')
                  and""" + " " + KNOWN_USER.formatted(5) + " order by f.编码");
        // staff picker (EDchoiceActivility): [keyword, include stopped, userId, pageSize, page (0-based)]
        add(63, """
                select e.编码, e.名称 as 职员信息, e.id as 职员ID, '' as 联系电话, e.手机 as 手机号, e.部门ID, d.名称 as 部门名称
                from 职员 e left join 部门 d on d.id = e.部门ID
                where (coalesce(?1, '') = '' or e.名称 like '%' || ?1 || '%' or e.编码 like '%' || ?1 || '%')
                  and""" + " " + KNOWN_USER.formatted(3) + " order by e.编码 limit ?4 offset ?5 * ?4");
        // department picker (EDchoiceActivility): [keyword, include stopped, userId, pageSize, page (0-based)]
        add(64, """
                select d.编码, d.名称 as 部门名称, d.id as s_ID from 部门 d
                where (coalesce(?1, '') = '' or d.名称 like '%' || ?1 || '%' or d.编码 like '%' || ?1 || '%')
                  and""" + " " + KNOWN_USER.formatted(3) + " order by d.编码 limit ?4 offset ?5 * ?4");
        // region picker (EDchoiceActivility, AddOrEditCustomer's 所属地区): [keyword, include stopped, userId, pageSize,
        // page (0-based)] -> 编码, 名称 (shown), s_id
        add(196, """
                select r.编码, r.名称, r.id as s_id from 地区 r
                where (coalesce(?1, '') = '' or r.名称 like '%' || ?1 || '%' or r.编码 like '%' || ?1 || '%')
                  and""" + " " + KNOWN_USER.formatted(3) + " order by r.编码 limit ?4 offset ?5 * ?4");
        // goods categories (GoodsManage drawer, CustTypeChoose): [pageSize, page (0-based), userId, parent s_ID (0: top)]
        add(76, """
                select c.id as s_ID, c.名称 as 商品名称, c.名称, c.全路径 as s_fullid from 商品分类 c
                where c.父ID = ?4 and""" + " " + KNOWN_USER.formatted(3) + " order by c.编码 limit ?1 offset ?2 * ?1");
        // edit right of a kind of record: [userId, "商品信息"/"往来单位", 2] -> 权限 (the option "<kind>编辑")
        add(83, "select coalesce((select 权限 from 用户选项权限 where 用户ID = ?1 and 权限项 = ?2 || '编辑'), 0) as 权限");
        // goods detail (GoodsDescription): [goodsId, userId]; unit IDs are the unit ranks 1..3 (0: none), as Call 14 takes them
        add(13, """
                select g.id as s_ID, g.编码, g.名称, g.规格, g.型号, g.条码 as 商品条码,
                  coalesce((select p.名称 from 单据明细 d join 单据 b on b.id = d.单据ID join 往来单位 p on p.id = b.往来单位ID
                    where d.商品ID = g.id and b.单据类型ID = 0 and b.单据状态 = 1 order by b.单据日期 desc, b.id desc limit 1), '') as 供应商,
                  coalesce(z.产地, '') as 产地, case when g.保质期天数 > 0 then g.保质期天数 || '天' else '' end as 保质期,
                  '品牌' as 自定义1名称, '' as 自定义1, '产品等级' as 自定义2名称, '' as 自定义2, '备注' as 自定义3名称, '' as 自定义3,
                  round(coalesce((select d.单价 / coalesce(u.换算率, 1) from 单据明细 d join 单据 b on b.id = d.单据ID
                    left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位
                    where d.商品ID = g.id and b.单据类型ID = 1 and b.单据状态 = 1 order by b.单据日期 desc, b.id desc limit 1), g.售价), 4) as 最近售价,
                  g.会员价, g.零售价, g.最低售价,
                  round(coalesce((select d.单价 / coalesce(u.换算率, 1) from 单据明细 d join 单据 b on b.id = d.单据ID
                    left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位
                    where d.商品ID = g.id and b.单据类型ID = 0 and b.单据状态 = 1 order by b.单据日期 desc, b.id desc limit 1), g.进价), 4) as 最近进价,
                  g.单位, g.单位 as 单位名称, coalesce(z.商品描述, '') as 商品描述, coalesce(z.商品描述, '') as 备注, z.分类ID, coalesce(c.名称, '') as 分类名称,
                  coalesce((select listagg(cast(p.序号 as varchar), ',') within group (order by p.序号) from 商品图片 p
                    where p.商品ID = g.id), '') as 图片序号集合,
                  1 as 单位ID, case when (select count(*) from 商品单位 u where u.商品ID = g.id) > 1 then 2 else 0 end as 辅助单位1ID,
                  case when (select count(*) from 商品单位 u where u.商品ID = g.id) > 2 then 3 else 0 end as 辅助单位2ID
                from 商品 g left join 商品资料 z on z.商品ID = g.id left join 商品分类 c on c.id = z.分类ID
                where g.id = ?1 and""" + " " + KNOWN_USER.formatted(2));
        // more prices (GoodsPriceChoose): [goodsId, unit IDs "1,2,3" (ranks as Call 13 gives them), warehouse, partner,
        // userId] -> 价格名称, 单位ID, 单位名称, 价格 for each asked unit
        add(14, """
                select v.价格名称, u.单位ID, u.单位名称, case v.n when 1 then u.售价 when 2 then g.零售价 * u.换算率
                  when 3 then g.会员价 * u.换算率 else g.最低售价 * u.换算率 end as 价格
                from (select row_number() over (order by 换算率) as 单位ID, 商品ID, 单位名称, 换算率, 售价 from 商品单位
                  where 商品ID = ?1) u join 商品 g on g.id = u.商品ID
                  cross join (values (1, '批发价'), (2, '零售价'), (3, '会员价'), (4, '最低售价')) v(n, 价格名称)
                where locate(',' || u.单位ID || ',', ',' || cast(?2 as varchar) || ',') > 0 and""" + " "
                + KNOWN_USER.formatted(5) + " order by u.单位ID, v.n");
        // warehouses (EDchoiceActivility 62, stock-limit screens): [keyword, in/out, userAuth, includeStop, userId,
        // pageSize, page (0-based), 1] -> 仓库ID, 编码, 名称
        add(62, """
                select w.id as 仓库ID, w.编码, w.名称 from 仓库 w
                where (coalesce(?1, '') = '' or w.名称 like '%' || ?1 || '%' or w.编码 like '%' || ?1 || '%') and"""
                + " " + KNOWN_USER.formatted(5) + " order by w.编码 limit ?6 offset ?7 * ?6");
        // current stock (NowStockList): [search, warehouse name ('' all), userId, pageSize, page (1-based), status bits
        // (char i = 1 lists status i: 正常, 停用, 停购, 停销), category s_fullid, tray name, unit rank, 1 = leave out zero
        // stock] -> labels 1..8 as the list shows them, then 商品状态, 商品条码, 成本均价, 现存量合计 (of all pages)
        add(91, """
                select g.id as 商品ID, g.编码 as 商品编码, g.名称 as 商品名称, g.规格, g.型号,
                  round((coalesce(k.数量, 0) - coalesce(o.数量, 0)) /""" + " " + UNIT_RATE.formatted(9) + """
                , 4) as 可用量,
                  round(coalesce(k.数量, 0) /""" + " " + UNIT_RATE.formatted(9) + ", 4) as 现存量, "
                + UNIT_NAME.formatted(9) + " as 可用单位, " + UNIT_NAME.formatted(9) + """
                 as 单位,
                  g.停用 as 商品状态, g.条码 as 商品条码, round(coalesce(k.成本价, g.进价) *""" + " " + UNIT_RATE.formatted(9)
                + """
                , 4) as 成本均价,
                  sum(round(coalesce(k.数量, 0) /""" + " " + UNIT_RATE.formatted(9) + """
                , 4)) over () as 现存量合计
                from 商品 g left join (select k.商品ID, sum(k.数量) as 数量, case when sum(k.数量) = 0 then 0
                    else sum(k.数量 * k.成本价) / sum(k.数量) end as 成本价 from 库存 k join 仓库 w on w.id = k.仓库ID
                    where coalesce(?2, '') = '' or w.名称 = ?2 group by k.商品ID) k on k.商品ID = g.id
                  left join""" + " " + ORDERED + """
                 o on o.商品ID = g.id left join 商品资料 z on z.商品ID = g.id
                where (coalesce(?1, '') = '' or g.名称 like '%' || ?1 || '%' or g.编码 like '%' || ?1 || '%'
                    or g.条码 = ?1 or g.规格 like '%' || ?1 || '%' or g.型号 like '%' || ?1 || '%')
                  and substring(coalesce(cast(?6 as varchar), '1111') || '1111', g.停用 + 1, 1) = '1'
                  and (coalesce(?7, '') = '' or exists (select 1 from 商品分类 c where c.id = z.分类ID and c.全路径 like ?7 || '%'))
                  and (coalesce(?8, '') = '' or exists (select 1 from 商品货位 t join 货位 h on h.id = t.货位ID join 仓库 w on w.id = h.仓库ID
                    where t.商品ID = g.id and h.名称 = ?8 and (coalesce(?2, '') = '' or w.名称 = ?2)))
                  and (coalesce(?10, 0) = 0 or coalesce(k.数量, 0) <> 0) and""" + " " + KNOWN_USER.formatted(3) + """

                order by g.编码 limit ?4 offset (greatest(?5, 1) - 1) * ?4""");
        // stock categories (NowStockList drawer): ["", 0, warehouse, 1, 1, 2, parent id (0: top), 1, 1, userId, ...]
        // -> 商品ID (the category id), 分类编码, s_fullid, 子分类数, 分类名称 (label 4, the name shown)
        add(60, """
                select c.id as 商品ID, c.编码 as 分类编码, c.全路径 as s_fullid,
                  (select count(*) from 商品分类 s where s.父ID = c.id) as 子分类数, c.名称 as 分类名称
                from 商品分类 c where c.父ID = ?7 and""" + " " + KNOWN_USER.formatted(10) + " order by c.编码");
        // stock of one goods per warehouse (StockListDetal): [goodsId, userId, pageSize, page (1-based), warehouse (0 all),
        // tray, unit rank]
        add(92, """
                select w.名称 as 仓库名称, round((sum(k.数量) - coalesce(max(o.数量), 0)) /""" + " "
                + UNIT_RATE.formatted(7) + """
                , 4) as 可用量,
                  round(sum(k.数量) /""" + " " + UNIT_RATE.formatted(7) + """
                , 4) as 现存量, '' as 货位名称,
                  round(sum(k.数量) /""" + " " + UNIT_RATE.formatted(7) + ", 4) as 虚拟库存, " + UNIT_NAME.formatted(7) + """
                 as 单位
                from 库存 k join 仓库 w on w.id = k.仓库ID join 商品 g on g.id = k.商品ID
                  left join (select b.出库仓库ID, d.商品ID, sum(d.数量 * coalesce(u.换算率, 1)) as 数量 from 单据明细 d
                    join 单据 b on b.id = d.单据ID left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位
                    where b.单据类型ID = 6 and b.单据状态 = 1 and b.订单完成 = 0 group by b.出库仓库ID, d.商品ID) o
                    on o.出库仓库ID = k.仓库ID and o.商品ID = k.商品ID
                where k.商品ID = ?1 and (coalesce(?5, 0) = 0 or k.仓库ID = ?5) and""" + " " + KNOWN_USER.formatted(2) + """

                group by w.id, w.编码, w.名称, g.id, g.单位 order by w.编码 limit ?3 offset (greatest(?4, 1) - 1) * ?3""");
        // add or edit goods (GoodsAddActivity): [id (-1 new), code, name, barcode, spec, model, origin, unit, retail price,
        // category, notes, userId, client] -> ID, 结果 (the message; 保存成功 when saved)
        add(136, "select ?1 as ID, 保存商品(?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11) as 结果 where "
                + KNOWN_USER.formatted(12));
        // stock upper / lower limit alarms: [pageSize, page (1-based), search, userId, warehouse (0: all)] -> the goods
        // whose stock (in that warehouse) is above 库存上限 / below 库存下限
        add(1, """
                select g.单位, g.名称 as 商品名称, g.编码 as 商品编码, g.规格, g.库存上限, s.数量 as 库存数量,
                  s.数量 - g.库存上限 as 超出数量, g.型号, g.条码 as 商品条码
                from 商品 g join (select 商品ID, sum(数量) as 数量 from 库存 where coalesce(?5, 0) = 0 or 仓库ID = ?5
                  group by 商品ID) s on s.商品ID = g.id
                where g.库存上限 > 0 and s.数量 > g.库存上限 and (coalesce(?3, '') = '' or g.名称 like '%' || ?3 || '%')
                  and""" + " " + KNOWN_USER.formatted(4) + " order by g.编码 limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        add(2, """
                select g.单位, g.名称 as 商品名称, g.编码 as 商品编码, g.规格, g.库存下限, coalesce(s.数量, 0) as 库存数量,
                  g.库存下限 - coalesce(s.数量, 0) as 缺少数量, g.型号, g.条码 as 商品条码
                from 商品 g left join (select 商品ID, sum(数量) as 数量 from 库存 where coalesce(?5, 0) = 0 or 仓库ID = ?5
                  group by 商品ID) s on s.商品ID = g.id
                where g.库存下限 > 0 and coalesce(s.数量, 0) < g.库存下限 and (coalesce(?3, '') = '' or g.名称 like '%' || ?3 || '%')
                  and""" + " " + KNOWN_USER.formatted(4) + " order by g.编码 limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // negative stock alarm: [pageSize, page (1-based), search, userId] -> goods and warehouse with stock below zero
        add(9, """
                select g.名称 as 商品名称, g.编码 as 商品编码, w.名称 as 仓库名称, sum(k.数量) as 库存数量, g.单位
                from 库存 k join 商品 g on g.id = k.商品ID join 仓库 w on w.id = k.仓库ID
                where (coalesce(?3, '') = '' or g.名称 like '%' || ?3 || '%') and""" + " " + KNOWN_USER.formatted(4) + """

                group by g.id, g.名称, g.编码, g.单位, w.id, w.名称 having sum(k.数量) < 0
                order by g.编码, w.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // shelf-life alarm: [pageSize, page (1-based), search, userId] -> batches in stock that are past their shelf life or
        // within 5 days of it (the home count's default window)
        add(7, """
                select w.名称 as 仓库名称, g.名称 as 商品名称, k.批号, k.生产日期, dateadd(day, g.保质期天数, k.生产日期) as 到期日期,
                  datediff(day, current_date, dateadd(day, g.保质期天数, k.生产日期)) as 剩余天数, k.数量 as 库存数量,
                  g.保质期天数
                from 库存 k join 商品 g on g.id = k.商品ID join 仓库 w on w.id = k.仓库ID
                where g.保质期天数 > 0 and k.数量 > 0 and k.生产日期 is not null
                  and dateadd(day, g.保质期天数, k.生产日期) <= dateadd(day, 5, current_date)
                  and (coalesce(?3, '') = '' or g.名称 like '%' || ?3 || '%') and""" + " " + KNOWN_USER.formatted(4) + """

                order by 到期日期, g.编码 limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
    }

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
        // i13: print styles of the LAN print component for a bill type: [orderTypeId, userId] -> List_ID, ShowName
        add(127, "select List_ID, ShowName from 打印样式 where 单据类型ID = ?1 and " + KNOWN_USER.formatted(2) + " order by List_ID");
        // i13: a print job for the LAN print component: [orderTypeId, billId, styleId, userId] -> id (none for an unknown bill or style)
        add(9996, "select x.id from final table (insert into 打印任务 (单据类型ID, 单据ID, 样式ID, 用户ID) select ?1, ?2, ?3, ?4"
                + " from 单据 b join 打印样式 s on s.List_ID = ?3 where b.id = ?2 and b.单据类型ID = ?1 and " + KNOWN_USER.formatted(4) + ") x");
        // i13: bill print templates of a bill type, the general ones and the user's own: [orderTypeId, name, userId]
        //  -> sID, iType (0 general, 1 custom), 报表名称, 报表内容
        add(307, "select sID, iType, 报表名称, 报表内容 from 打印模板 where 单据类型ID = ?1 and (iType = 0 or 用户ID = ?3) and "
                + KNOWN_USER.formatted(3) + " order by iType, sID");
        // i13: save a bill print template, a new one when sID is 0:
        //  [sID, iType, orderTypeId, orderTypeName, name, userId, content] -> sID
        add(306, p -> intParam(p, 1) > 0
                ? "select x.sID from final table (update 打印模板 set iType = ?2, 单据类型ID = ?3, 单据类型 = ?4, 报表名称 = ?5,"
                        + " 用户ID = ?6, 报表内容 = ?7 where sID = ?1) x"
                : "select x.sID from final table (insert into 打印模板 (iType, 单据类型ID, 单据类型, 报表名称, 用户ID, 报表内容)"
                        + " values (?2, ?3, ?4, ?5, ?6, ?7)) x");
        // i13: sales collection summary (销售收款汇总), posted sales per customer: [pageSize, page (from 1), start, end,
        //  staffId, partnerId, stockId (0 = all), userId] -> 客户名称, 客户编码, 销售金额, 实收金额, 欠款金额, 整单优惠,
        //  含税金额 of one page, then a row 合计 over all pages
        add(180, """
                select 客户名称, 客户编码, 销售金额, 实收金额, 欠款金额, 整单优惠, 含税金额 from (
                  (select u.名称 as 客户名称, u.编码 as 客户编码, sum(b.金额) as 销售金额, sum(b.已结金额) as 实收金额,
                     sum(b.金额 - b.已结金额) as 欠款金额, 0 as 整单优惠, sum(b.金额) as 含税金额, 0 as 行类
                   from 单据 b join 往来单位 u on u.id = b.往来单位ID where """ + SALES_SUMMARY + """
                   group by u.名称, u.编码 order by u.编码 limit ?1 offset (greatest(?2, 1) - 1) * ?1)
                  union all
                  select '合计', '', coalesce(sum(b.金额), 0), coalesce(sum(b.已结金额), 0), coalesce(sum(b.金额 - b.已结金额), 0),
                     0, coalesce(sum(b.金额), 0), 1 from 单据 b where """ + SALES_SUMMARY + """
                ) x order by 行类, 客户编码""");
        // i13: the book's cloud printers: [0, '', ''] -> s_ID, u_Code, typeID, u_Name, u_Remark, checkCode
        add(199, "select s_ID, u_Code, typeID, u_Name, u_Remark, checkCode from 云打印机 order by s_ID");
        // i13: add (0), re-note (1) or remove (2) a cloud printer: [op, typeId, s_ID, code, typeName, checkCode, notes] -> Mess
        add(198, p -> switch (intParam(p, 1)) {
            case 0 -> "select '添加成功' as Mess, x.s_ID from final table (insert into 云打印机 (u_Code, typeID, u_Name, checkCode,"
                    + " u_Remark) values (?4, ?2, ?5, ?6, coalesce(?7, ''))) x";
            case 1 -> "select '备注已修改' as Mess, x.s_ID from final table (update 云打印机 set u_Remark = coalesce(?7, '') where s_ID = ?3) x";
            default -> "select '删除成功' as Mess, x.s_ID from old table (delete from 云打印机 where s_ID = ?3) x";
        });
        // rights of one bill type ("order_type_conf"): [orderTypeId, userId] -> 权限项, Direction, 权限, 值
        add(95, "select 权限项, Direction, 权限, 值 from 单据权限 where 单据类型ID = ?1 and 用户ID = ?2 order by 权限项");
        // system options ("systemconfig"): [userId, orderTypeId] -> 内容, 值; a bill type's own row comes after the general one
        add(97, "select 内容, 值 from 系统选项 where 单据类型ID in (-1, ?2) and " + KNOWN_USER.formatted(1)
                + " order by case when 单据类型ID = -1 then 0 else 1 end, 内容");
        // i5: next bill number: [orderTypeId, orderDate, userId] -> 单据编号 (the type's prefix, then the next serial of it)
        add(96, """
                select t.前缀 || '-' || lpad(cast(coalesce(max(cast(substring(b.单据编号, length(t.前缀) + 2) as int)), 0) + 1
                  as varchar), 4, '0') as 单据编号
                from 单据类型 t left join 单据 b on b.单据类型ID = t.id and regexp_like(b.单据编号, '^' || t.前缀 || '-[0-9]+$')
                where t.id = ?1 and cast(?2 as date) is not null and""" + " " + KNOWN_USER.formatted(3) + " group by t.前缀");
        // i5: price of a bill row: [orderTypeId, goodsId, partnerId, unitId (DWID), price level (customer_price index), staffId,
        // storeId, billDate, userId, auditId, member card, departId, week, quantity, ...] -> 单价 (purchase price for the
        // purchase types, else the level's sale price, the member price with a card), 税率, 折扣 (percent), 成本价, 特价, 取价类型
        add(94, """
                select round(case when ?1 in (0, 3, 5) or coalesce(?5, 0) = 11 then g.进价 when coalesce(?5, 0) = 2 then g.零售价
                    when coalesce(?5, 0) = 3 or coalesce(?11, '') <> '' then g.会员价 else g.售价 end * coalesce(u.换算率, 1), 4) as 单价,
                  0 as 税率, 100 as 折扣,
                  round(coalesce((select k.成本价 from 库存 k where k.商品ID = g.id and k.仓库ID = ?7 and k.批号 = ''), g.进价)
                    * coalesce(u.换算率, 1), 8) as 成本价, '' as 特价,
                  case when ?1 in (0, 3, 5) or coalesce(?5, 0) = 11 then '最近进价' when coalesce(?5, 0) = 2 then '零售价'
                    when coalesce(?5, 0) = 3 or coalesce(?11, '') <> '' then '会员价' else '批发价' end as 取价类型,
                  round(g.最低售价 * coalesce(u.换算率, 1), 4) as 最低售价
                from 商品 g left join 商品单位 u on u.商品ID = g.id and u.id = ?4
                where g.id = ?2 and""" + " " + KNOWN_USER.formatted(9));
        // i5a: business types of the bill header: [pageSize, page (0-based), search, kind (22), 1, userId] -> s_id, 名称
        add(182, """
                select t.id as s_id, t.编码, t.名称 from 业务类型 t
                where (coalesce(?3, '') = '' or t.名称 like '%' || ?3 || '%') and""" + " " + KNOWN_USER.formatted(6) + """

                order by t.编码 limit ?1 offset greatest(?2, 0) * ?1""");
        // i5b: sales history of a goods (SalesHistory): [pageSize, page (1-based), goodsId, storeId (0: all), partnerId (0: all),
        // userId] -> 单据编号 (hidden), 单据日期, 往来单位, 单价 of the posted sales, newest first
        add(98, """
                select b.单据编号, cast(b.单据日期 as varchar) as 单据日期, p.名称 as 往来单位, d.单价
                from 单据明细 d join 单据 b on b.id = d.单据ID left join 往来单位 p on p.id = b.往来单位ID
                where b.单据类型ID = 1 and b.单据状态 = 1 and d.商品ID = ?3 and (coalesce(?4, 0) = 0 or b.出库仓库ID = ?4)
                  and (coalesce(?5, 0) = 0 or b.往来单位ID = ?5) and""" + " " + KNOWN_USER.formatted(6) + """

                order by b.单据日期 desc, b.id desc limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // i5b: member points a bill earns: [orderTypeId, card no, amount (taxed total less the bill discount), points paid
        // in money, "goodsId,gift,amount,special,qty;...", userId] -> 积分: one point for each whole yuan paid beyond the
        // points, on a known card
        add(303, """
                select coalesce((select floor(greatest(cast(?3 as decimal(18,4)) - cast(coalesce(?4, 0) as decimal(18,4)), 0))
                  from 会员卡 where 卡号 = ?2), 0) as 积分
                from 用户 where id = ?6 and 停用 = 0""");
        // i5b: price of a stock bill row (transfers, warehouse in/out): [orderTypeId, goodsId, partnerId, unitId, trayId, in trayId,
        // staffId, in storeId, billNo, userId, 1, billDate, departId, week, quantity, ...] -> 单价, 折扣 at the goods' average
        // stock cost, 单价_1, 折扣_1 at its cost in the in warehouse, 成本单价
        add(141, """
                select round(coalesce(s.成本价, g.进价) * coalesce(u.换算率, 1), 4) as 单价, 100 as 折扣,
                  round(coalesce((select k.成本价 from 库存 k where k.商品ID = g.id and k.仓库ID = ?8 and k.批号 = ''), s.成本价, g.进价)
                    * coalesce(u.换算率, 1), 4) as 单价_1, 100 as 折扣_1,
                  round(coalesce(s.成本价, g.进价) * coalesce(u.换算率, 1), 8) as 成本单价
                from 商品 g left join 商品单位 u on u.商品ID = g.id and u.id = ?4 left join""" + " " + STOCK + """
                 s on s.商品ID = g.id
                where g.id = ?2 and""" + " " + KNOWN_USER.formatted(10));
        // i5b: units of a goods for the multi-unit entry of a bill row: [goodsId, partnerId, storeId, 1, 1, userId, orderTypeId,
        // mode, batch, production date, cost, shelf life] -> DWID, 商品ID, then 单位类型, 单位编号, 单位名称, 换算率 (UnitChoose
        // shows columns 2..5), smallest unit first
        add(65, "select u.id as DWID, u.商品ID, case row_number() over (order by u.换算率) when 1 then '基本单位' else '辅助单位'"
                + " end as 单位类型, row_number() over (order by u.换算率) as 单位编号, u.单位名称, u.换算率 from 商品单位 u"
                + " where u.商品ID = ?1 and " + KNOWN_USER.formatted(6) + " order by u.换算率");
        // i5: price levels the bill header offers: [userId] -> FieldCaption (shown), FieldIniCaption (customer_price name)
        add(179, "select 显示名称 as FieldCaption, 字段名称 as FieldIniCaption from 价格字段 where " + KNOWN_USER.formatted(1)
                + " order by 序号");
        // bill defaults: [handin, depart, customer, vendor, outstore, instore, payaccount, inaccount, userId] -> 基本信息ID, 名称 ..., one row each, in
        // that order; ID -1 and empty names where the id is unknown
        add(99, defaults("经手人", "职员", 1) + " union all " + defaults("部门", "部门", 2) + " union all "
                + defaults("客户", "往来单位", 3) + " union all " + defaults("供应商", "往来单位", 4) + " union all "
                + defaults("出库仓库", "仓库", 5) + " union all " + defaults("入库仓库", "仓库", 6) + " union all "
                + defaults("付款账户", "账户", 7) + " union all " + defaults("收款账户", "账户", 8) + " order by 序号");
        // i5c: stock of a goods in a warehouse by batch ("select batch"): [goodsId, storeId, date, userId, pageSize, pageIndex,
        // unitId, price rule, orderTypeId] -> 批号, 出厂日期, 可用数量, 实际数量 (in the unit asked for), 成本价, 单位ID, 单位名称
        // (i5a: with each batch's 保质期截止日期 and 有效天数 from the goods' shelf life, and 货位名称, as BatchSelectDialog shows them)
        add(90, """
                select k.批号, coalesce(cast(k.生产日期 as varchar), '') as 出厂日期, round(k.数量 / coalesce(u.换算率, 1), 4) as 可用数量,
                  coalesce(cast(dateadd(day, g.保质期天数, k.生产日期) as varchar), '') as 保质期截止日期,
                  coalesce(cast(datediff(day, current_date, dateadd(day, g.保质期天数, k.生产日期)) as varchar), '') as 有效天数, '' as 货位名称,
                  round(k.数量 / coalesce(u.换算率, 1), 4) as 实际数量, round(k.成本价 * coalesce(u.换算率, 1), 8) as 成本价,
                  coalesce(u.id, 0) as 单位ID, coalesce(u.单位名称, g.单位) as 单位名称
                from 库存 k join 商品 g on g.id = k.商品ID left join 商品单位 u on u.id = ?7 and u.商品ID = g.id
                where k.商品ID = ?1 and k.仓库ID = ?2 and""" + " " + KNOWN_USER.formatted(4) + " order by k.批号 limit ?5 offset ?6 * ?5");
        // batches of a bill row's goods (GoodsBatchFilter): [pageSize, page (1-based), goodsId, storeId (0: all), from, to,
        // userId] -> each stock batch in the base unit with the goods' posted sales out of its warehouse in the dates (销量),
        // 数量 0 until typed
        add(100, """
                select g.名称 as 商品名称, k.批号, coalesce(cast(k.生产日期 as varchar), '') as 出厂日期,
                  coalesce((select sum(d.数量 * coalesce(v.换算率, 1)) from 单据明细 d join 单据 b on b.id = d.单据ID
                    left join 商品单位 v on v.商品ID = d.商品ID and v.单位名称 = d.单位 where d.商品ID = g.id and b.单据类型ID = 1
                    and b.单据状态 = 1 and b.出库仓库ID = k.仓库ID and b.单据日期 between ?5 and ?6), 0) as 销量,
                  k.仓库ID, w.名称 as 仓库名称, coalesce(u.id, 0) as 单位ID, g.单位 as 单位名称, 1 as 换算率, 0 as 数量,
                  '' as 序列号, 0 as Ser_ID
                from 库存 k join 商品 g on g.id = k.商品ID join 仓库 w on w.id = k.仓库ID
                  left join 商品单位 u on u.商品ID = g.id and u.单位名称 = g.单位
                where k.商品ID = ?3 and (coalesce(?4, 0) = 0 or k.仓库ID = ?4) and""" + " " + KNOWN_USER.formatted(7) + """
                 order by w.编码, k.批号 limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // i5c: trays of a warehouse, the goods' default one first: [pageSize, pageIndex, storeId, goodsId, search, 1, 0, userId]
        //  -> 货位ID, 编号, 货位名称, isTop (1: the goods' default tray)
        add(113, """
                select h.id as 货位ID, h.编号, h.名称 as 货位名称, coalesce((select max(d.默认) from 商品货位 d
                  where d.货位ID = h.id and d.商品ID = ?4), 0) as isTop
                from 货位 h where h.仓库ID = ?3 and (coalesce(?5, '') = '' or h.名称 like '%' || ?5 || '%' or h.编号 like ?5 || '%')
                  and""" + " " + KNOWN_USER.formatted(8) + " order by isTop desc, h.编号 limit ?1 offset ?2 * ?1");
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
        // bill header (OrderDetailFragment): [orderTypeId, billState, billId, userId] -> one row of the bill with its
        // partner, stores, settled amount and the names OrdersDetail keeps (s_ID, 单据状态, 审核状态)
        add(57, """
                select b.id as 单据ID, b.id as s_ID, b.单据编号, b.单据类型ID, t.名称 as 单据类型, b.单据日期, '' as 单据时间,
                  e.名称 as 经手人, b.经手人ID, d.名称 as 部门, b.部门ID, b.往来单位ID, p.名称 as 往来单位名称, p.联系人, p.电话,
                  '' as 往来单位手机, b.摘要, '' as 附加说明,
                  (select coalesce(sum(数量), 0) from 单据明细 where 单据ID = b.id) as 数量, b.金额, b.金额 as 含税金额,
                  b.金额 as 成交金额, 0 as 整单折让, b.已结金额 as "收/付款金额",
                  (select min(a.名称) from 单据账户 x join 账户 a on a.id = x.账户ID where x.单据ID = b.id) as "收/付款账户",
                  coalesce(p.应收余额 - p.应付余额, 0) as "此前应收/付", 0 as "此前预收/付", wo.名称 as 库房1,
                  b.出库仓库ID as 库存1ID, wi.名称 as 库房2, b.入库仓库ID as 库存2ID, b.交货日期 as "到货/取货日期",
                  p.地址 as 送货地址, p.联系人 as 送货联系人, 0 as 储值卡支付, 0 as 价格跟踪本单,
                  case b.单据状态 when 1 then '已过账' else '草稿' end as 单据状态,
                  case b.审核状态 when 4 then '未审核' when 1 then '已审核' else '' end as 审核状态, 0 as 打印次数,
                  (select count(*) from 单据图片 where 单据ID = b.id and 单据类型ID = b.单据类型ID) as 图片数量,
                  b.往来单位ID as 结算单位ID, p.名称 as 结算单位名称, jx.往来机构ID, jo.名称 as 往来机构名称, '' as 往来机构手机
                from 单据 b join 单据类型 t on t.id = b.单据类型ID left join 往来单位 p on p.id = b.往来单位ID
                  left join 职员 e on e.id = b.经手人ID left join 部门 d on d.id = b.部门ID
                  left join 仓库 wi on wi.id = b.入库仓库ID left join 仓库 wo on wo.id = b.出库仓库ID
                  left join 机构单据 jx on jx.单据ID = b.id left join 机构 jo on jo.id = jx.往来机构ID
                where b.id = ?3 and (b.单据类型ID = ?1 or ?1 = 1003 and b.单据类型ID = 1) and""" + " " + KNOWN_USER.formatted(4));
        // (a split inspection, 1003, is opened on the header of its sales bill)
        // bill lines (BaseOrderListFragment): [orderTypeId, billState, billId, userId] -> one row per goods line; the
        // inspection list (OrderInspectFragment) reads name, unit, quantity and price by position (3, 5, 9, 10) and
        // ActivityVerification the inspection columns (i14): line ids (_List_ID = bill id * 1000 + line), unit, serials;
        // a payment or receipt (100, 101, a branch's 154, 155: ReturnDetailFragment, its 账户明细 tab) lists its 单据账户 rows
        add(58, p -> java.util.Set.of(100, 101, 154, 155).contains(intParam(p, 1)) ? """
                select a.id as 商品ID, a.编码 as 商品编码, a.名称 as 商品名称, '' as 单位, 1 as 数量, x.金额 as 单价,
                  x.金额 as 发生金额, '' as 商品备注, '账户明细' as 显示类型, 100 as 折扣, x.金额 as 折后单价, x.金额 as 折后金额
                from 单据账户 x join 账户 a on a.id = x.账户ID join 单据 b on b.id = x.单据ID
                where x.单据ID = ?3 and b.单据类型ID = ?1 and""" + " " + KNOWN_USER.formatted(4) + " order by a.编码" : """
                select m.行号, m.商品ID, g.编码 as 商品编码, g.名称 as 商品名称, g.规格, m.单位, g.型号, g.条码, m.金额 as 发生金额,
                  m.数量, m.单价, '' as 商品备注, u.id as 单位ID, coalesce(u.换算率, 1) as 换算率, m.行号 as ListID,
                  m.单据ID * 1000 + m.行号 as _List_ID, 'L' || m.单据ID || '-' || m.行号 as GUIdentity,
                  coalesce(y.验货数量, 0) as 验货数量, coalesce(y.验货时间, '') as 验货时间, coalesce(y.序列号, '') as CheckSerialNO,
                  coalesce(s.管理方式, 0) as SN_Syb, coalesce(n.序列号, '') as 序列号,
                  w.名称 as 仓库名称, b.出库仓库ID as 仓库ID,
                  100 as 折扣, m.单价 as 折后单价, m.金额 as 折后金额, 0 as 税率, m.单价 as 含税单价, m.金额 as 含税金额
                from 单据明细 m join 单据 b on b.id = m.单据ID join 商品 g on g.id = m.商品ID
                  left join 商品单位 u on u.商品ID = m.商品ID and u.单位名称 = m.单位
                  left join 验货明细 y on y.单据ID = m.单据ID and y.行号 = m.行号 left join 序列号商品 s on s.商品ID = m.商品ID
                  left join 单据序列号 n on n.单据ID = m.单据ID and n.行号 = m.行号
                  left join 仓库 w on w.id = b.出库仓库ID
                where m.单据ID = ?3 and b.单据类型ID = ?1 and""" + " " + KNOWN_USER.formatted(4) + " order by m.行号");
        // audit history (VendorDetailFragment): [orderTypeId, billId, userId] -> one row per audit step
        add(88, """
                select r.审核结果, z.名称 as 审核人, r.审核时间, b.单据编号, r.级次, r.审核意见
                from 审核记录 r join 单据 b on b.id = r.单据ID left join 用户 u on u.id = r.审核人ID
                  left join 职员 z on z.id = u.职员ID
                where r.单据ID = ?2 and b.单据类型ID = ?1 and""" + " " + KNOWN_USER.formatted(3) + " order by r.级次");
        // accounts paid on a bill: [billId, orderTypeId] -> Act_Name, PayMoney, Act_ID, PayType (0: a cash or bank account)
        add(137, """
                select a.名称 as Act_Name, x.金额 as PayMoney, a.id as Act_ID, 0 as PayType
                from 单据账户 x join 账户 a on a.id = x.账户ID join 单据 b on b.id = x.单据ID
                where x.单据ID = ?1 and b.单据类型ID = ?2 order by a.id""");
        // attachments of a bill: [billId, orderTypeId, pageSize, page (0-based), userId] -> name, size, uploader,
        // time and the server path GetFileData.api serves
        add(308, """
                select f.附件名称, octet_length(f.内容) as 文件大小, z.名称 as 上传人, f.上传时间, f.文件路径
                from 单据附件 f join 单据 b on b.id = f.单据ID left join 用户 u on u.id = f.上传人ID
                  left join 职员 z on z.id = u.职员ID
                where f.单据ID = ?1 and b.单据类型ID = ?2 and""" + " " + KNOWN_USER.formatted(5) + """

                order by f.id limit ?3 offset ?4 * ?3""");
        // order warnings (PurchaseList): [pageSize, page (1-based), date, search, userId] -> the posted, unfinished
        // purchase (Call 5) or sales (Call 6) orders due within five days of the date or overdue, the earliest first
        add(5, dueOrders(5));
        add(6, dueOrders(6));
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
        // i9: daily report. Funds of a day: [date, userId] -> cash, bank and stock balances, then that day's receipts,
        // payments, sales (less returns) and purchases (less returns) of posted bills, in this column order
        add(15, """
                select (select coalesce(sum(余额), 0) from 账户 where 编码 = '1001') as 现金,
                  (select coalesce(sum(余额), 0) from 账户 where 编码 <> '1001') as 银行存款,
                  (select coalesce(sum(数量 * 成本价), 0) from 库存) as 库存金额,
                  (select coalesce(sum(金额), 0) from 单据 where 单据类型ID = 101 and 单据状态 = 1 and 单据日期 = cast(?1 as date)) as 今日收款,
                  (select coalesce(sum(金额), 0) from 单据 where 单据类型ID = 100 and 单据状态 = 1 and 单据日期 = cast(?1 as date)) as 今日付款,
                  (select coalesce(sum(case 单据类型ID when 1 then 金额 else -金额 end), 0) from 单据
                    where 单据类型ID in (1, 4) and 单据状态 = 1 and 单据日期 = cast(?1 as date)) as 今日销售,
                  (select coalesce(sum(case 单据类型ID when 0 then 金额 else -金额 end), 0) from 单据
                    where 单据类型ID in (0, 3) and 单据状态 = 1 and 单据日期 = cast(?1 as date)) as 今日采购
                where""" + " " + KNOWN_USER.formatted(2));
        // i9: goods ranking of the day and its month: [top n, date, userId] -> 时段 (今日/本月), 类型 (销量最大, 最大金额,
        // 最大毛利), 商品编号, 商品名称, 数量 (base units), 金额 (the profit in the 最大毛利 rows) of posted sales less returns,
        // 商品ID
        add(42, """
                select r.时段, r.类型, s.编码 as 商品编号, s.名称 as 商品名称, r.数量, case r.序 when 3 then r.毛利 else r.金额 end as 金额,
                  cast(s.id as varchar) as 商品ID
                from (select g.*, k.类型, k.序, row_number() over (partition by g.时段, k.序 order by
                    case k.序 when 1 then g.数量 when 2 then g.金额 else g.毛利 end desc, g.商品ID) as 名次
                  from (select p.时段, p.段, d.商品ID, sum(f.k * d.数量 * coalesce(u.换算率, 1)) as 数量, sum(f.k * d.金额) as 金额,
                      sum(f.k * (d.金额 - d.数量 * coalesce(u.换算率, 1) * s.进价)) as 毛利
                    from (select '今日' as 时段, 0 as 段, cast(?2 as date) as 起 union all
                      select '本月', 1, dateadd(day, 1 - day(cast(?2 as date)), cast(?2 as date))) p
                    join 单据 b on b.单据日期 between p.起 and cast(?2 as date) and b.单据状态 = 1
                    join (values (1, 1), (4, -1)) f(t, k) on f.t = b.单据类型ID
                    join 单据明细 d on d.单据ID = b.id join 商品 s on s.id = d.商品ID
                    left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位
                    group by p.时段, p.段, d.商品ID) g
                  cross join (values ('销量最大', 1), ('最大金额', 2), ('最大毛利', 3)) k(类型, 序)) r
                join 商品 s on s.id = r.商品ID
                where r.名次 <= ?1 and""" + " " + KNOWN_USER.formatted(3) + """

                order by r.段, r.序, r.名次""");
        // i9: top receivables (Call 23) and payables (Call 26) on a day: [top n, date, userId] -> 客户名称, the unsettled
        // amount of the posted bills up to that day (sales less returns, purchases less returns), the largest first
        add(23, balances(1, 4, "应收金额"));
        add(26, balances(0, 3, "应付金额"));
        // i9: a day's top sales: [top n, date, by (0 goods by amount, 1 goods by count, 2 customers, 3 staff), userId] ->
        // s_ID, 名称, 金额 (数量 for goods by count) of posted sales less returns
        add(29, p -> {
            int by = intParam(p, 3);
            String key = by < 2 ? "d.商品ID" : by == 2 ? "b.往来单位ID" : "b.经手人ID";
            String name = by < 2 ? "(select 名称 from 商品 where id = d.商品ID)" : by == 2
                    ? "(select 名称 from 往来单位 where id = b.往来单位ID)" : "(select 名称 from 职员 where id = b.经手人ID)";
            String value = by == 1 ? "sum(f.k * d.数量 * coalesce(u.换算率, 1)) as 数量" : "sum(f.k * d.金额) as 金额";
            return "select " + key + " as s_ID, " + name + " as 名称, " + value + """

                    from 单据 b join (values (1, 1), (4, -1)) f(t, k) on f.t = b.单据类型ID
                    join 单据明细 d on d.单据ID = b.id left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位
                    where b.单据状态 = 1 and b.单据日期 = cast(?2 as date) and""" + " " + KNOWN_USER.formatted(4)
                    + " group by " + key + " order by 3 desc, 1 limit ?1";
        });
        // i9: a day's top suppliers: [top n, date, userId] -> s_ID, 编码, 供应商名称, 采购金额 of posted purchases less returns
        add(32, """
                select p.id as s_ID, p.编码, p.名称 as 供应商名称, sum(f.k * b.金额) as 采购金额
                from 单据 b join (values (0, 1), (3, -1)) f(t, k) on f.t = b.单据类型ID join 往来单位 p on p.id = b.往来单位ID
                where b.单据状态 = 1 and b.单据日期 = cast(?2 as date) and""" + " " + KNOWN_USER.formatted(3) + """

                group by p.id, p.编码, p.名称 order by 4 desc, 1 limit ?1""");
        // i9: a day's sales (Call 21) and purchases (Call 22), one row per posted bill, returns negative: [pageSize, page
        // (1-based), partner code, bill number, partner name, date, selected index, userId, bill type (-1 all)] -> 单据编号,
        // 单据类型, 往来单位, 经手人, 单据日期, 金额, 数量
        add(21, dayBills(1, 4));
        add(22, dayBills(0, 3));
        // i9: staff ranking of the day and its month: [top n, date, userId] -> 业务员, 职员ID (the drill-downs' keyword), 数量,
        // 金额, 时段, 类型: 成单最多 (posted sales less returns by the bill's staff), 回款最多 (posted receipts; 数量 the bills),
        // 签单最多 (posted sales orders, the most bills first), and a 业务员成单金额排行 row (no figures) that opens Call 116
        add(44, """
                select z.名称 as 业务员, cast(z.id as varchar) as 职员ID, x.数量, x.金额, x.时段, x.类型 from (
                  select p.时段, p.段, 1 as 序, '成单最多' as 类型, b.经手人ID as zid,
                    sum(f.k * (select coalesce(sum(数量), 0) from 单据明细 where 单据ID = b.id)) as 数量, sum(f.k * b.金额) as 金额,
                    row_number() over (partition by p.时段 order by sum(f.k * b.金额) desc, b.经手人ID) as 名次
                  from""" + periods() + """
                  join 单据 b on b.单据日期 between p.起 and cast(?2 as date) and b.单据状态 = 1
                  join (values (1, 1), (4, -1)) f(t, k) on f.t = b.单据类型ID
                  group by p.时段, p.段, b.经手人ID
                  union all
                  select p.时段, p.段, 2, '回款最多', b.经手人ID, count(*), sum(b.金额),
                    row_number() over (partition by p.时段 order by sum(b.金额) desc, b.经手人ID)
                  from""" + periods() + """
                  join 单据 b on b.单据日期 between p.起 and cast(?2 as date) and b.单据状态 = 1 and b.单据类型ID = 101
                  group by p.时段, p.段, b.经手人ID
                  union all
                  select p.时段, p.段, 3, '签单最多', b.经手人ID, count(*), sum(b.金额),
                    row_number() over (partition by p.时段 order by count(*) desc, sum(b.金额) desc, b.经手人ID)
                  from""" + periods() + """
                  join 单据 b on b.单据日期 between p.起 and cast(?2 as date) and b.单据状态 = 1 and b.单据类型ID = 6
                  group by p.时段, p.段, b.经手人ID
                  union all
                  select p.时段, p.段, 4, '业务员成单金额排行', null, null, null, 1 from""" + periods() + """
                  ) x
                left join 职员 z on z.id = x.zid
                where x.名次 <= ?1 and""" + " " + KNOWN_USER.formatted(3) + """

                order by x.段, x.序, x.名次""");
        // i9: partner ranking of the day and its month: [top n, date, userId] -> 时段, 类型, 名称, 金额, 数量, 单位ID: 贡献最大
        // (posted sales less returns by customer; 数量 the bills), 欠款最多 (the unsettled amount of posted sales up to then),
        // 新增会员 (数量 the member cards opened in the period)
        add(43, """
                select x.时段, x.类型, c.名称, x.金额, x.数量, cast(c.id as varchar) as 单位ID from (
                  select p.时段, p.段, 1 as 序, '贡献最大' as 类型, b.往来单位ID as cid, sum(f.k * b.金额) as 金额, count(*) as 数量,
                    row_number() over (partition by p.时段 order by sum(f.k * b.金额) desc, b.往来单位ID) as 名次
                  from""" + periods() + """
                  join 单据 b on b.单据日期 between p.起 and cast(?2 as date) and b.单据状态 = 1
                  join (values (1, 1), (4, -1)) f(t, k) on f.t = b.单据类型ID
                  group by p.时段, p.段, b.往来单位ID
                  union all
                  select p.时段, p.段, 2, '欠款最多', b.往来单位ID, sum(f.k * (b.金额 - b.已结金额)), count(*),
                    row_number() over (partition by p.时段 order by sum(f.k * (b.金额 - b.已结金额)) desc, b.往来单位ID)
                  from""" + periods() + """
                  join 单据 b on b.单据日期 <= cast(?2 as date) and b.单据状态 = 1
                  join (values (1, 1), (4, -1)) f(t, k) on f.t = b.单据类型ID
                  group by p.时段, p.段, b.往来单位ID having sum(f.k * (b.金额 - b.已结金额)) > 0
                  union all
                  select p.时段, p.段, 3, '新增会员', null, 0, count(*), 1
                  from""" + periods() + """
                  join 会员建档 m on m.建档日期 between p.起 and cast(?2 as date)
                  group by p.时段, p.段) x
                left join 往来单位 c on c.id = x.cid
                where x.名次 <= ?1 and""" + " " + KNOWN_USER.formatted(3) + """

                order by x.段, x.序, x.名次""");
        // i9: a day's credit sales (本日赊销): [pageSize, page (1-based), date, the user's staff id (unused), userId] -> the
        // posted sales of that day left (partly) unpaid and its sales returns: 单据编号, 客户名称, 经手人, 销售金额, 欠款金额, 退货金额
        add(106, """
                select b.单据编号, p.名称 as 客户名称, e.名称 as 经手人,
                  case b.单据类型ID when 1 then b.金额 else 0 end as 销售金额,
                  case b.单据类型ID when 1 then b.金额 - b.已结金额 else 0 end as 欠款金额,
                  case b.单据类型ID when 4 then b.金额 else 0 end as 退货金额
                from 单据 b left join 往来单位 p on p.id = b.往来单位ID left join 职员 e on e.id = b.经手人ID
                where b.单据状态 = 1 and b.单据日期 = cast(?3 as date)
                  and (b.单据类型ID = 4 or b.单据类型ID = 1 and b.金额 > b.已结金额) and""" + " " + KNOWN_USER.formatted(5) + """

                order by b.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // i9: stock value by warehouse (the funds page's stock): [pageSize, page (1-based), search, userId, date (the stock
        // kept here has no history: today's)] -> 仓库名称, 金额
        add(18, """
                select w.名称 as 仓库名称, coalesce(sum(k.数量 * k.成本价), 0) as 金额
                from 仓库 w left join 库存 k on k.仓库ID = w.id
                where (coalesce(?3, '') = '' or w.名称 like '%' || ?3 || '%' or w.编码 like '%' || ?3 || '%') and"""
                + " " + KNOWN_USER.formatted(4) + """

                group by w.id, w.名称 order by w.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // i9: a day's figures: [userId, date] -> 指标, 值 in the page's order: 毛利, 毛利率, 收支差额, 收支比, 销售额, 销存比
        // (sales over stock value), 进货额, 进销比 (purchases over sales); posted bills, returns subtracted, ratios 0 when the
        // divisor is 0
        add(41, """
                select x.指标, case x.序 when 1 then s.销售额 - s.成本 when 2 then coalesce((s.销售额 - s.成本) / nullif(s.销售额, 0), 0)
                  when 3 then s.收款 - s.付款 when 4 then coalesce(s.收款 / nullif(s.付款, 0), 0) when 5 then s.销售额
                  when 6 then coalesce(s.销售额 / nullif(s.库存, 0), 0) when 7 then s.进货额
                  else coalesce(s.进货额 / nullif(s.销售额, 0), 0) end as 值
                from (select
                  (select coalesce(sum(f.k * d.金额), 0) from 单据 b join (values (1, 1), (4, -1)) f(t, k) on f.t = b.单据类型ID
                    join 单据明细 d on d.单据ID = b.id where b.单据状态 = 1 and b.单据日期 = cast(?2 as date)) as 销售额,
                  (select coalesce(sum(f.k * d.数量 * coalesce(u.换算率, 1) * g.进价), 0) from 单据 b
                    join (values (1, 1), (4, -1)) f(t, k) on f.t = b.单据类型ID join 单据明细 d on d.单据ID = b.id
                    join 商品 g on g.id = d.商品ID left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位
                    where b.单据状态 = 1 and b.单据日期 = cast(?2 as date)) as 成本,
                  (select coalesce(sum(金额), 0) from 单据 where 单据类型ID = 101 and 单据状态 = 1 and 单据日期 = cast(?2 as date)) as 收款,
                  (select coalesce(sum(金额), 0) from 单据 where 单据类型ID = 100 and 单据状态 = 1 and 单据日期 = cast(?2 as date)) as 付款,
                  (select coalesce(sum(数量 * 成本价), 0) from 库存) as 库存,
                  (select coalesce(sum(case 单据类型ID when 0 then 金额 else -金额 end), 0) from 单据
                    where 单据类型ID in (0, 3) and 单据状态 = 1 and 单据日期 = cast(?2 as date)) as 进货额) s
                cross join (values (1, '毛利'), (2, '毛利率'), (3, '收支差额'), (4, '收支比'), (5, '销售额'), (6, '销存比'),
                  (7, '进货额'), (8, '进销比')) x(序, 指标)
                where""" + " " + KNOWN_USER.formatted(1) + " order by x.序");
        // i9: a day's receipts (Call 19) and payments (Call 20) by partner: [pageSize, page (1-based), name or code, bill
        // name, bill number, date, selected index, userId] -> 往来单位, 金额 of the posted receipt / payment bills
        add(19, dayMoney(101));
        add(20, dayMoney(100));
        // i9: a day's fees by fee item (费用分析): [date, userId] -> s_ID, 编码, 费用名称, 金额 of the posted fee bills
        add(35, """
                select i.id as s_ID, i.编码, i.名称 as 费用名称, sum(m.金额) as 金额
                from 单据 b join 费用明细 m on m.单据ID = b.id join 费用项目 i on i.id = m.费用项目ID
                where b.单据类型ID in (102, 103) and b.单据状态 = 1 and b.单据日期 = cast(?1 as date) and"""
                + " " + KNOWN_USER.formatted(2) + " group by i.id, i.编码, i.名称 order by 4 desc, 1");
        // i9: the list behind a day's top sales: [top n, name or code, date, selected index, by (0 goods by amount, 1 goods
        // by count, 2 customers, 3 staff), userId] -> <商品/客户/职员>名称, <...>编号, 金额, 单位, 均价, 数量 (base units for goods,
        // bills otherwise), s_ID (the id ListItemDetail opens with)
        add(30, p -> {
            int by = intParam(p, 5);
            String table = by < 2 ? "商品" : by == 2 ? "往来单位" : "职员";
            String key = by < 2 ? "d.商品ID" : by == 2 ? "b.往来单位ID" : "b.经手人ID";
            String who = by < 2 ? "商品" : by == 2 ? "客户" : "职员";
            String count = by < 2 ? "sum(f.k * d.数量 * coalesce(u.换算率, 1))" : "count(distinct b.id)";
            return "select x.名称 as " + who + "名称, x.编码 as " + who + "编号, sum(f.k * d.金额) as 金额, "
                    + (by < 2 ? "x.单位" : "'' as 单位") + ", sum(f.k * d.金额) / nullif(" + count + ", 0) as 均价, " + count + """
                     as 数量, cast(x.id as varchar) as s_ID
                    from 单据 b join (values (1, 1), (4, -1)) f(t, k) on f.t = b.单据类型ID
                    join 单据明细 d on d.单据ID = b.id left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位
                    join""" + " " + table + " x on x.id = " + key + """

                    where b.单据状态 = 1 and b.单据日期 = cast(?3 as date)
                      and (coalesce(?2, '') = '' or x.名称 like '%' || ?2 || '%' or x.编码 like '%' || ?2 || '%') and"""
                    + " " + KNOWN_USER.formatted(6) + " group by x.id, x.名称, x.编码" + (by < 2 ? ", x.单位" : "")
                    + " order by " + (by == 1 ? "6" : "3") + " desc, x.id limit ?1";
        });
        // i9: the list behind a day's top suppliers (PurchaseDaily): [top n, name or code, date, selected index, userId] ->
        // s_ID, 商品名称, 商品编号, 数量 (base units), 金额 (the columns PurchaseGoodsAdapter reads), 单位 of the goods of the
        // posted purchases less returns
        add(33, """
                select x.id as s_ID, x.名称 as 商品名称, x.编码 as 商品编号, sum(f.k * d.数量 * coalesce(u.换算率, 1)) as 数量,
                  sum(f.k * d.金额) as 金额, x.单位
                from 单据 b join (values (0, 1), (3, -1)) f(t, k) on f.t = b.单据类型ID
                join 单据明细 d on d.单据ID = b.id left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位
                join 商品 x on x.id = d.商品ID
                where b.单据状态 = 1 and b.单据日期 = cast(?3 as date)
                  and (coalesce(?2, '') = '' or x.名称 like '%' || ?2 || '%' or x.编码 like '%' || ?2 || '%') and"""
                + " " + KNOWN_USER.formatted(5) + " group by x.id, x.名称, x.编码, x.单位 order by 5 desc, 1 limit ?1");
        // i9: the purchase lines of one goods in the day or its month (ListItemDetail type 9, from PurchaseDaily): [pageSize,
        // page (1-based), goodsId, goods name, bill number, bill type (-1 all), date, period (2 the month, else the day),
        // userId] -> s_ID, 单据日期, 单据编号, 供应商, 规格, 型号, 单位, 数量 (base units, returns negative), 单据类型, 仓库, 商品名称,
        // 单价, 金额
        add(34, """
                select b.id as s_ID, b.单据日期, b.单据编号, p.名称 as 供应商, g.规格, g.型号, g.单位,
                  f.k * d.数量 * coalesce(u.换算率, 1) as 数量, t.名称 as 单据类型, w.名称 as 仓库, g.名称 as 商品名称,
                  d.单价 / coalesce(u.换算率, 1) as 单价, f.k * d.金额 as 金额
                from 单据 b join (values (0, 1), (3, -1)) f(t, k) on f.t = b.单据类型ID join 单据类型 t on t.id = b.单据类型ID
                  join 单据明细 d on d.单据ID = b.id join 商品 g on g.id = d.商品ID
                  left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位 left join 往来单位 p on p.id = b.往来单位ID
                  left join 仓库 w on w.id = b.入库仓库ID
                where d.商品ID = ?3 and b.单据状态 = 1 and""" + " " + period(8, 7) + """

                  and (coalesce(?4, '') = '' or g.名称 like '%' || ?4 || '%')
                  and (coalesce(?5, '') = '' or b.单据编号 like '%' || ?5 || '%')
                  and (coalesce(?6, -1) = -1 or b.单据类型ID = ?6) and""" + " " + KNOWN_USER.formatted(9)
                + " order by b.单据日期, b.id, d.行号 limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // i9: the cash (Call 16) and bank (Call 17) accounts on a day (CashList): [pageSize, page (1-based), name or code,
        // date, selected index, userId] -> 账户编码, 账户名称, 期初余额, 本日收入, 本日支出, 期末余额 (the day's opening and
        // closing balances, worked back from today's balance over the posted bills paid through the account), 当前余额
        add(16, cashBook("a.编码 = '1001'"));
        add(17, cashBook("a.编码 <> '1001'"));
        // i9: receivables (Call 24) and payables (Call 27) by partner on a day: [pageSize, page (1-based), name or code,
        // date, userId] -> name, the day's sales / purchases less returns, the day's receipts / payments, the unsettled
        // amount up to that day (as Calls 23/26), 单位ID (the partner the detail opens with)
        add(24, dayPartners(1, 4, 101, "客户名称, 销售金额, 收款金额, 应收余额"));
        add(27, dayPartners(0, 3, 100, "供应商名称, 进货金额, 付款金额, 应付余额"));
        // i9: a partner's bills of a day behind Calls 24 (Call 25) and 27 (Call 28): [pageSize, page (1-based), partnerId,
        // bill number, bill type (-1 all), date, (25: selected index,) userId] -> 单据日期, 单据编号, 单据类型, 摘要, 单据金额,
        // 已结金额, 未结金额 (returns negative; a receipt / payment is all settled)
        add(25, partnerDayBills(1, 4, 101, 8));
        add(28, partnerDayBills(0, 3, 100, 7));
        // i9: a day's fee lines (CostDailyList): [pageSize, page (1-based), 0, date, selected index, userId] -> 单据编号,
        // 编码, 费用名称, 金额, 经手人 of the posted fee bills
        add(36, """
                select b.单据编号, i.编码, i.名称 as 费用名称, m.金额, e.名称 as 经手人
                from 单据 b join 费用明细 m on m.单据ID = b.id join 费用项目 i on i.id = m.费用项目ID
                  left join 职员 e on e.id = b.经手人ID
                where b.单据类型ID in (102, 103) and b.单据状态 = 1 and b.单据日期 = cast(?4 as date) and"""
                + " " + KNOWN_USER.formatted(6) + " order by b.id, m.行号 limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // i9: a day's other income by income item (收入分析): [date, userId] -> s_ID, 编码, 收入名称, 金额 of the posted 其它收入单
        add(38, """
                select i.id as s_ID, i.编码, i.名称 as 收入名称, sum(m.金额) as 金额
                from 单据 b join 收入明细 m on m.单据ID = b.id join 收入项目 i on i.id = m.收入项目ID
                where b.单据类型ID = 104 and b.单据状态 = 1 and b.单据日期 = cast(?1 as date) and"""
                + " " + KNOWN_USER.formatted(2) + " group by i.id, i.编码, i.名称 order by 4 desc, 1");
        // i9: a day's income lines (IncomeList): [pageSize, page (1-based), 0, date, selected index, userId] -> 单据编号,
        // 编码, 收入名称, 金额, 经手人 of the posted 其它收入单
        add(37, """
                select b.单据编号, i.编码, i.名称 as 收入名称, m.金额, e.名称 as 经手人
                from 单据 b join 收入明细 m on m.单据ID = b.id join 收入项目 i on i.id = m.收入项目ID
                  left join 职员 e on e.id = b.经手人ID
                where b.单据类型ID = 104 and b.单据状态 = 1 and b.单据日期 = cast(?4 as date) and"""
                + " " + KNOWN_USER.formatted(6) + " order by b.id, m.行号 limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // i9: a customer's sales history of the day or its month (SalesStatisicList, 经营历程 from the partner ranking):
        // [pageSize, page (1-based), partnerId, staff name, bill number, bill type (-1 all), date, userId, period (2 the
        // month, else the day)] -> 单据日期, 单据编号, 单据类型, 经手人, 摘要, 数量, 金额 of posted sales, returns negative
        add(45, """
                select b.单据日期, b.单据编号, t.名称 as 单据类型, e.名称 as 经手人, b.摘要,
                  case b.单据类型ID when 4 then -1 else 1 end * (select coalesce(sum(数量), 0) from 单据明细 where 单据ID = b.id) as 数量,
                  case b.单据类型ID when 4 then -b.金额 else b.金额 end as 金额
                from 单据 b join 单据类型 t on t.id = b.单据类型ID left join 职员 e on e.id = b.经手人ID
                where b.往来单位ID = ?3 and b.单据类型ID in (1, 4) and b.单据状态 = 1 and""" + " " + period(9, 7) + """

                  and (coalesce(?4, '') = '' or e.名称 like '%' || ?4 || '%') and (coalesce(?5, '') = '' or b.单据编号 like '%' || ?5 || '%')
                  and (coalesce(?6, -1) = -1 or b.单据类型ID = ?6) and""" + " " + KNOWN_USER.formatted(8) + """

                order by b.单据日期, b.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // i9: a customer's receivable (RankingMostArrears, from the partner ranking's 欠款最多): [pageSize, page (1-based),
        // partnerId, date, userId, period (2 the month, else the day)] -> 客户名称, 应收余额 (unsettled posted sales less
        // returns up to the date), 期间收款 (posted receipts in the period), 单位ID
        add(46, """
                select p.名称 as 客户名称,
                  (select coalesce(sum(case b.单据类型ID when 4 then -1 else 1 end * (b.金额 - b.已结金额)), 0) from 单据 b
                    where b.往来单位ID = p.id and b.单据类型ID in (1, 4) and b.单据状态 = 1 and b.单据日期 <= cast(?4 as date)) as 应收余额,
                  (select coalesce(sum(b.金额), 0) from 单据 b where b.往来单位ID = p.id and b.单据类型ID = 101 and b.单据状态 = 1
                    and""" + " " + period(6, 4) + ") as 期间收款, cast(p.id as varchar) as 单位ID from 往来单位 p where p.id = ?3 and "
                + KNOWN_USER.formatted(5) + " limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // i9: a staff member's sales of the day or its month (MostDeal, from the staff ranking's 成单最多): [pageSize, page
        // (1-based), staffId, bill number, bill type (-1 all), period (2 the month, else the day), date, userId] -> 单据日期,
        // 单据编号, 单据类型, 往来单位, 数量, 折后金额 (returns negative) and the totals of all the rows, 合计数量, 合计折后金额
        add(48, """
                select x.单据日期, x.单据编号, x.单据类型, x.往来单位, x.数量, x.折后金额, sum(x.数量) over () as 合计数量, sum(x.折后金额) over () as 合计折后金额 from (
                  select b.id, b.单据日期, b.单据编号, t.名称 as 单据类型, p.名称 as 往来单位,
                    case b.单据类型ID when 4 then -1 else 1 end * (select coalesce(sum(数量), 0) from 单据明细 where 单据ID = b.id) as 数量,
                    case b.单据类型ID when 4 then -b.金额 else b.金额 end as 折后金额
                  from 单据 b join 单据类型 t on t.id = b.单据类型ID left join 往来单位 p on p.id = b.往来单位ID
                  where b.经手人ID = ?3 and b.单据类型ID in (1, 4) and b.单据状态 = 1 and""" + " " + period(6, 7) + """

                    and (coalesce(?4, '') = '' or b.单据编号 like '%' || ?4 || '%') and (coalesce(?5, -1) = -1 or b.单据类型ID = ?5)
                    and""" + " " + KNOWN_USER.formatted(8) + ") x order by x.单据日期, x.id limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // i9: a staff member's sales orders (Call 49, MostBack type 19) and receipts (Call 50, type 20) of the day or its
        // month: [pageSize, page (1-based), staffId, bill number, bill type (-1 all), period (2 the month, else the day), date,
        // userId] -> 49: 单据日期, 单据编号, 往来单位, 数量, 金额; 50: 单据编号, 往来单位, 金额, 单据日期, 摘要
        add(49, staffBills(6, "b.单据日期, b.单据编号, p.名称 as 往来单位, (select coalesce(sum(数量), 0) from 单据明细"
                + " where 单据ID = b.id) as 数量, b.金额"));
        add(50, staffBills(101, "b.单据编号, p.名称 as 往来单位, b.金额, b.单据日期, b.摘要"));
        // i9: the sales lines of one goods (or customer, source 2, or staff member, source 3) in the day or its month
        // (ListItemDetail types 12 from the goods ranking, 8 from DailySalesList): [pageSize, page (1-based), id, goods code or
        // bill number, date, source, period (2 the month, else the day), bill type, bill number or partner, userId, ""] -> 单据日期, 单据编号, the ids, 单据类型, 数量 (base units, returns negative), 往来单位, 单价,
        // 商品名称, 单位, 经手人, 仓库, 金额
        add(31, """
                select b.单据日期, b.单据编号, b.单据类型ID, b.往来单位ID, b.经手人ID, b.出库仓库ID as 仓库ID, b.id as s_ID,
                  t.名称 as 单据类型, f.k * d.数量 * coalesce(u.换算率, 1) as 数量, p.名称 as 往来单位,
                  d.单价 / coalesce(u.换算率, 1) as 单价, g.名称 as 商品名称, g.单位, e.名称 as 经手人, w.名称 as 仓库, f.k * d.金额 as 金额
                from 单据 b join (values (1, 1), (4, -1)) f(t, k) on f.t = b.单据类型ID join 单据类型 t on t.id = b.单据类型ID
                  join 单据明细 d on d.单据ID = b.id join 商品 g on g.id = d.商品ID
                  left join 商品单位 u on u.商品ID = d.商品ID and u.单位名称 = d.单位 left join 往来单位 p on p.id = b.往来单位ID
                  left join 职员 e on e.id = b.经手人ID left join 仓库 w on w.id = b.出库仓库ID
                where case coalesce(?6, 0) when 2 then b.往来单位ID when 3 then b.经手人ID else d.商品ID end = ?3
                  and b.单据状态 = 1 and""" + " " + period(7, 5).replace("b.单据日期 between", "b.单据日期 between") + """

                  and (coalesce(?4, '') = '' or g.编码 = ?4 or b.单据编号 like '%' || ?4 || '%')
                  and (coalesce(?9, '') = '' or b.单据编号 like '%' || ?9 || '%' or p.名称 like '%' || ?9 || '%') and"""
                + " " + KNOWN_USER.formatted(10) + " order by b.单据日期, b.id, d.行号 limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // i5d: the serials in stock of a goods to pick for a bill row (SerialNumChoose): [warehouse (0 = any), serial
        // management, goods, pageSize, page (1-based), userId, goods order, bill type, serial id] -> 序列号
        add(110, "select n.序列号, n.商品ID, n.仓库ID from 商品序列号 n where n.商品ID = ?3 and (coalesce(?1, 0) = 0 or n.仓库ID = ?1)"
                + " and " + KNOWN_USER.formatted(6) + " order by n.序列号 limit ?4 offset (greatest(?5, 1) - 1) * ?4");
        // w5: the serial check of a bill on submit (BillSubmitter): [goods and serials "5,NQ5001:NQ5002;7,", 1 taken out
        // of stock / 2 put in, 20, 0, userId] -> the serials that cannot be so: taken out but not in stock for that goods,
        // or put in while already in stock (商品编号, 商品名称, 序列号); no rows: the serials are right
        add(114, """
                select g.编码 as 商品编号, g.名称 as 商品名称, s.序列号
                from (select cast(regexp_substr(q.piece, '^[^,]*') as int) as 商品ID,
                    regexp_substr(substring(q.piece, locate(',', q.piece) + 1), '[^:]+', 1, k."X") as 序列号
                  from (select regexp_substr(?1, '[^;]+', 1, p."X") as piece from system_range(1, 100) p) q, system_range(1, 100) k
                  where q.piece is not null) s join 商品 g on g.id = s.商品ID
                where s.序列号 is not null and case when ?2 = 1
                  then not exists (select 1 from 商品序列号 n where n.序列号 = s.序列号 and n.商品ID = s.商品ID)
                  else exists (select 1 from 商品序列号 n where n.序列号 = s.序列号) end and""" + " " + KNOWN_USER.formatted(5)
                + " order by g.编码, s.序列号");
        // i9: staff by their sales in a date range (StaffSalesRanking): [start date, end date, userId, pageSize, page
        // (1-based), 0] -> 职员ID, 职员名称, 成单量 (posted sales bills), 成单额 (their amount less returns), and the totals of
        // all the rows, 合计成单量, 合计成单额
        add(116, """
                select cast(x.zid as varchar) as 职员ID, z.名称 as 职员名称, x.成单量, x.成单额, sum(x.成单量) over () as 合计成单量,
                  sum(x.成单额) over () as 合计成单额
                from (select b.经手人ID as zid, sum(case b.单据类型ID when 1 then 1 else 0 end) as 成单量,
                    sum(case b.单据类型ID when 4 then -b.金额 else b.金额 end) as 成单额
                  from 单据 b where b.单据类型ID in (1, 4) and b.单据状态 = 1 and b.单据日期 between cast(?1 as date) and cast(?2 as date)
                  group by b.经手人ID) x join 职员 z on z.id = x.zid
                where""" + " " + KNOWN_USER.formatted(3) + " order by x.成单额 desc, x.zid limit ?4 offset (greatest(?5, 1) - 1) * ?4");
        // i9: a staff member's sales in a date range (MostDeal from StaffSalesRanking): [pageSize, page (1-based), staffId,
        // start date, end date, userId] -> 单据日期, 单据编号, 单据类型, 往来单位, 数量, 成交金额 (returns negative) and the
        // totals of all the rows, 合计数量, 合计成交金额
        add(118, """
                select x.单据日期, x.单据编号, x.单据类型, x.往来单位, x.数量, x.成交金额, sum(x.数量) over () as 合计数量,
                  sum(x.成交金额) over () as 合计成交金额 from (
                  select b.id, b.单据日期, b.单据编号, t.名称 as 单据类型, p.名称 as 往来单位,
                    case b.单据类型ID when 4 then -1 else 1 end * (select coalesce(sum(数量), 0) from 单据明细 where 单据ID = b.id) as 数量,
                    case b.单据类型ID when 4 then -b.金额 else b.金额 end as 成交金额
                  from 单据 b join 单据类型 t on t.id = b.单据类型ID left join 往来单位 p on p.id = b.往来单位ID
                  where b.经手人ID = ?3 and b.单据类型ID in (1, 4) and b.单据状态 = 1
                    and b.单据日期 between cast(?4 as date) and cast(?5 as date) and""" + " " + KNOWN_USER.formatted(6) + """
                ) x order by x.单据日期, x.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // i9: the member cards opened in the day or its month (RankingNewMember, from the partner ranking's 新增会员): [pageSize,
        // page (1-based), date, userId, period (2 the month, else the day)] -> 卡号, 持卡人, 手机, 建档日期, 储值余额
        add(47, """
                select k.卡号, k.持卡人, k.手机, b.建档日期, k.储值余额 from 会员卡 k join 会员建档 b on b.会员卡ID = k.id
                where""" + " " + period(5, 3).replace("b.单据日期", "b.建档日期") + " and " + KNOWN_USER.formatted(4) + """

                order by b.建档日期, k.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // i9: end
    }

    /** Calls 5 and 6: the unfinished orders of one bill type due soon, with the row names AuditDetail reads. */
    private static String dueOrders(int billType) {
        return """
                select p.名称 as 往来单位名称, b.金额, b.id as 单据ID, b.单据类型ID, '已过账' as 单据状态, b.单据编号,
                  b.交货日期, b.单据日期, e.名称 as 经手人, b.摘要
                from 单据 b join 往来单位 p on p.id = b.往来单位ID left join 职员 e on e.id = b.经手人ID
                where b.单据类型ID = %d and b.单据状态 = 1 and b.订单完成 = 0
                  and b.交货日期 <= dateadd(day, 5, cast(?3 as date))
                  and (coalesce(?4, '') = '' or p.名称 like '%%' || ?4 || '%%' or b.单据编号 like '%%' || ?4 || '%%')
                  and %s
                order by b.交货日期, b.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""".formatted(billType,
                KNOWN_USER.formatted(5));
    }

    /** i10: the columns of one partner as Calls 10 and 87 give them (AddOrEditCustomer reads them by position). */
    private static final String PARTNER_ROW = """
            select p.id as s_ID, p.编码, p.名称, case p.类型 when 1 then '客户' when 2 then '供应商' else '两者都是' end as 类型,
              p.联系人, p.电话, p.手机, p.地址, coalesce(r.名称, '') as 所属地区, p.建档日期, p.信用额度,
              p.收货人 as "送货地址|联系人", p.收货地址 as "送货地址|地址", p.收货电话 as "送货地址|电话",
              p.收货手机 as "送货地址|手机", p.邮编 as "送货地址|邮编", p.类别ID, coalesce(c.名称, '') as 类别, p.应收余额,
              p.应付余额, p.进货价格等级, p.销售价格等级, p.进货比率, p.销售比率, p.经纬度, p.所属地区ID
            from 往来单位 p left join 地区 r on r.id = p.所属地区ID left join 往来单位类别 c on c.id = p.类别ID
            """;

    /** i10: the partners of one category and of the categories below it (three levels), or all for category 0. */
    private static final String IN_CATEGORY = "(%1$s = 0 or p.类别ID = %1$s or p.类别ID in (select c.id from 往来单位类别 c "
            + "left join 往来单位类别 u on u.id = c.上级ID where c.上级ID = %1$s or u.上级ID = %1$s))";

    /** i10: the distance in metres between two "lng,lat" points (SQL expressions), on a local flat approximation. */
    private static String metres(String point, String to) {
        String lng = "cast(substring(%s, 1, locate(',', %s) - 1) as double)";
        String lat = "cast(substring(%s, locate(',', %s) + 1) as double)";
        return ("round(sqrt(power((" + lng + " - " + lng + ") * cos(radians(" + lat + ")) * 111320, 2) + power(("
                + lat + " - " + lat + ") * 110540, 2)))").formatted(point, point, to, to, to, to, point, point, to, to);
    }

    static {
        // partner list (CustomerManage): [pageSize, page (1-based), category (0 all), search, userId] -> PARTNER_ROW;
        // the no-trade warning (CustomerAlertPage) sends its day count as text in the same place and keeps its own query
        Function<List<Object>, String> noTrade = CALLS.get(10);
        add(10, p -> p.size() > 2 && p.get(2) instanceof String ? noTrade.apply(p) : PARTNER_ROW + "where p.停用 = 0 and "
                + IN_CATEGORY.formatted("?3", "?3") + """
                 and (coalesce(?4, '') = '' or p.名称 like '%' || ?4 || '%' or p.编码 like '%' || ?4 || '%'
                  or p.拼音码 like '%' || upper(?4) || '%') and""" + " " + KNOWN_USER.formatted(5)
                + " order by p.编码 limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // one partner (CustomerDetail after an edit): [s_ID, userId] -> PARTNER_ROW
        add(87, PARTNER_ROW + "where p.id = ?1 and " + KNOWN_USER.formatted(2));
        // partner picker and category tree: [search, kind (0 all, 3 customers, 4 suppliers; a partner of 类型 3 is both), sort, category,
        // list (1) or categories (0), userId, pageSize, page, include stopped (1), 0, "lng,lat" of the device or ""];
        // the list comes nearest first when a point is given
        add(61, p -> intParam(p, 5) == 0 ? """
                select c.id as 往来单位ID, c.编码, c.名称 from 往来单位类别 c where c.上级ID = ?4 and""" + " "
                + KNOWN_USER.formatted(6) + " order by c.编码 limit ?7 offset greatest(?8, 0) * ?7" : """
                select * from (
                  select p.编码 as 往来单位编码, p.名称, p.联系人, p.电话, p.id as 往来单位ID, p.地址 as 联系人地址,
                    case p.类型 when 1 then '客户' when 2 then '供应商' else '两者都是' end as 类型, p.手机 as 手机号码,
                    coalesce(r.名称, '') as 地区, p.id as 结算单位ID, p.名称 as 结算单位名称,
                    case when coalesce(?11, '') = '' or p.经纬度 = '' then null else""" + " " + metres("p.经纬度", "?11") + """
                 end as 距离
                  from 往来单位 p left join 地区 r on r.id = p.所属地区ID
                  where (?2 = 0 or p.类型 = ?2 - 2 or p.类型 = 3) and (?9 = 1 or p.停用 = 0) and""" + " "
                + IN_CATEGORY.formatted("?4", "?4") + """
                 and (coalesce(?1, '') = '' or p.名称 like '%' || ?1 || '%' or p.编码 like '%' || ?1 || '%'
                    or p.拼音码 like '%' || upper(?1) || '%') and""" + " " + KNOWN_USER.formatted(6) + """
                ) x order by case when coalesce(?11, '') = '' then 0 else coalesce(距离, 1e12) end, 往来单位编码
                limit ?7 offset (greatest(?8, 1) - 1) * ?7""");
        // edit right of a kind of record: [userId, kind (往来单位, 商品信息), 2] -> 权限 "1" granted, "0" not, "-1" unknown kind
        add(83, """
                select case when ?2 not in ('往来单位', '商品信息') then '-1' when ?3 not in (1, 2) then '-2'
                  when exists (select 1 from 用户选项权限 where 用户ID = ?1 and 权限项 = ?2 || '编辑' and 权限 = 1)
                  then '1' else '0' end as 权限""");
        // receivables and payables of one partner (Salesreceive, the accumulated balance of OrdersDetail, bill header and
        // verification): [partner id, userId] -> posted purchase and sales amounts, settled, and the partner's balances
        // (应付余额, 应收余额: the ledger the bill header's 此前应收/付 shows, kept by posted bills, receipts and payments)
        add(11, """
                select p.名称 as 单位名称,
                  coalesce(sum(case b.单据类型ID when 0 then b.金额 when 3 then -b.金额 end), 0) as 应付金额,
                  coalesce(sum(case b.单据类型ID when 0 then b.已结金额 when 3 then -b.已结金额 end), 0) as 已付金额,
                  p.应付余额,
                  coalesce(sum(case b.单据类型ID when 1 then b.金额 when 4 then -b.金额 end), 0) as 应收金额,
                  coalesce(sum(case b.单据类型ID when 1 then b.已结金额 when 4 then -b.已结金额 end), 0) as 已收金额,
                  p.应收余额
                from 往来单位 p left join 单据 b on b.往来单位ID = p.id and b.单据状态 = 1
                where p.id = ?1 and""" + " " + KNOWN_USER.formatted(2) + " group by p.id, p.名称, p.应付余额, p.应收余额");
        // next partner code of a category: [1, category] -> the highest code of the series its partners' codes are in (the
        // letters before the number; codes are unique across categories), and the category's own code
        add(156, """
                select (select max(编码) from 往来单位 where regexp_replace(编码, '[0-9]+$', '') = (select
                  regexp_replace(max(编码), '[0-9]+$', '') from 往来单位 where 类别ID = ?2)) as 最大编码,
                  coalesce((select 编码 from 往来单位类别 where id = ?2), '') as 父类编码""");
        // save a partner: [code, name, kind word, category, in price level, in rate, out price level, out rate, contact,
        // phone, address, delivery address, post code, receiver, receiver phone, id (-1 new), mobile, receiver mobile,
        // pinyin initials, "lng,lat", userId, device, region] -> 结果 "成功", or why not (code or name already used)
        String kind = "case ?3 when '客户' then 1 when '供应商' then 2 else 3 end";
        String refused = """
                 then '成功' when not""" + " " + KNOWN_USER.formatted(21) + """
                 then '失败：用户无效' when exists (select 1 from 往来单位 where 编码 = ?1 and id <> ?16)
                  then '失败：编码' || ?1 || '已被其他往来单位使用'
                  when exists (select 1 from 往来单位 where 名称 = ?2 and id <> ?16) then '失败：名称' || ?2 || '已存在'
                  else '失败：往来单位不存在' end as 结果
                """;
        String free = "not exists (select 1 from 往来单位 where (编码 = ?1 or 名称 = ?2) and id <> ?16) and "
                + KNOWN_USER.formatted(21);
        add(73, p -> "select count(x.id) as 数量, case when count(x.id) > 0" + refused + "from final table ("
                + (intParam(p, 16) == -1 ? """
                insert into 往来单位 (id, 编码, 名称, 类型, 类别ID, 进货价格等级, 进货比率, 销售价格等级, 销售比率, 联系人, 电话, 地址,
                  收货地址, 邮编, 收货人, 收货电话, 手机, 收货手机, 拼音码, 经纬度, 所属地区ID, 建档日期)
                select (select coalesce(max(id), 0) + 1 from 往来单位), ?1, ?2,""" + " " + kind + """
                , ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?12, ?13, ?14, ?15, ?17, ?18, ?19, ?20, ?23, current_timestamp
                from (values 1) v where""" : """
                update 往来单位 set 编码 = ?1, 名称 = ?2, 类型 =""" + " " + kind + """
                , 类别ID = ?4, 进货价格等级 = ?5, 进货比率 = ?6,
                  销售价格等级 = ?7, 销售比率 = ?8, 联系人 = ?9, 电话 = ?10, 地址 = ?11, 收货地址 = ?12, 邮编 = ?13, 收货人 = ?14,
                  收货电话 = ?15, 手机 = ?17, 收货手机 = ?18, 拼音码 = ?19, 经纬度 = ?20, 所属地区ID = ?23
                where id = ?16 and""") + " " + free + ") x");
    }

    static {
        // member cards, browse (MemberShipResult): [page (1-based), pageSize, partner name, card no, holder, phone, userId]
        add(304, """
                select m.id as 会员卡ID, m.密码, m.是否使用密码, case m.状态 when 1 then '使用' when 0 then '初始化' when 2 then '停用'
                  when 3 then '挂失' when 5 then '失效' else '作废' end as 状态, m.卡类型 as 会员卡类型, m.持卡人,
                  m.手机 as 持卡人手机, m.有效日期 as 有效期, m.折扣 as 有效折扣, m.有效积分, m.卡号, m.名称, m.储值余额,
                  m.累计消费次数, m.累计消费金额, coalesce(p.名称, '') as 单位名称
                from 会员卡 m left join 往来单位 p on p.id = m.往来单位ID
                where (coalesce(?3, '') = '' or p.名称 like '%' || ?3 || '%') and (coalesce(?4, '') = '' or m.卡号 like '%' || ?4 || '%')
                  and (coalesce(?5, '') = '' or m.持卡人 like '%' || ?5 || '%') and (coalesce(?6, '') = '' or m.手机 like '%' || ?6 || '%')
                  and""" + " " + KNOWN_USER.formatted(7) + " order by m.卡号 limit ?2 offset (greatest(?1, 1) - 1) * ?2");
        // member cards to choose for a bill: [card no, holder, phone, bill date, userId, bill type] -> s_Syb the card state
        add(300, """
                select m.id as 卡ID, m.id as 会员卡ID, m.卡号, m.名称 as 会员卡名称, m.持卡人, m.卡类型, m.折扣 as 通用折扣率, m.状态 as s_Syb,
                  case m.状态 when 1 then '使用' when 0 then '初始化' when 2 then '停用' when 3 then '挂失' when 5 then '失效'
                  else '作废' end as s_SybName, m.有效日期, m.是否使用密码, m.密码, m.性别, m.手机 as 持卡人手机, m.生日, m.发卡日期,
                  m.储值余额, m.有效积分, m.累计消费金额
                from 会员卡 m where (coalesce(?1, '') = '' or m.卡号 like '%' || ?1 || '%')
                  and (coalesce(?2, '') = '' or m.持卡人 like '%' || ?2 || '%') and (coalesce(?3, '') = '' or m.手机 like '%' || ?3 || '%')
                  and""" + " " + KNOWN_USER.formatted(5) + " order by m.卡号");
        // i5c: delivery addresses of a bill's partner (DeliveryAddChoose): [pageSize, page (1-based), partnerId, member card id
        // (0: none)] -> 联系人, 地址, 手机, 联系电话: the partner's own delivery address first, then its other ones (of the card)
        add(107, """
                select * from (select 0 as 序号, p.收货人 as 联系人, p.收货地址 as 地址, p.收货手机 as 手机, p.收货电话 as 联系电话
                  from 往来单位 p where p.id = ?3 and p.收货地址 <> ''
                  union all select a.序号, a.联系人, a.地址, a.手机, a.联系电话 from 送货地址 a
                  where a.往来单位ID = ?3 and (coalesce(?4, 0) = 0 or a.会员卡ID = ?4)) x
                order by 序号 limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // may this card be used in this department: [card no, department, userId] -> 结果编码 1 or -1, 结果信息
        add(305, """
                select case when m.id is null then -1 when m.状态 <> 1 then -1 when m.部门ID not in (0, ?2) then -1 else 1 end
                  as 结果编码, case when m.id is null then '会员卡不存在' when m.状态 <> 1 then '此会员卡不可使用'
                  when m.部门ID not in (0, ?2) then '此会员卡不能在本部门使用' else '可以使用' end as 结果信息
                from (values 1) v left join 会员卡 m on m.卡号 = ?1 where""" + " " + KNOWN_USER.formatted(3));
        // members whose birthday falls in the coming week: [pageSize, page (1-based), search, userId]
        add(8, """
                select m.卡类型, m.持卡人 as 会员名称, m.生日, m.地址, m.手机 as 电话, m.Email, m.折扣, m.有效积分 as 积分, m.累计积分,
                  m.储值余额 as 可用金额, m.透支金额, m.累计消费次数 as 消费次数, m.累计消费金额 as 消费金额
                from 会员卡 m where m.生日 is not null and datediff(day, current_date, case
                  when dateadd(year, year(current_date) - year(m.生日), m.生日) < current_date
                  then dateadd(year, year(current_date) - year(m.生日) + 1, m.生日)
                  else dateadd(year, year(current_date) - year(m.生日), m.生日) end) <= 7
                  and (coalesce(?3, '') = '' or m.持卡人 like '%' || ?3 || '%') and""" + " " + KNOWN_USER.formatted(4)
                + " order by m.卡号 limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // visits: sign-ins of an employee on a day [date, employee, 0, userId] -> 签到次数
        add(168, "select count(*) as 签到次数 from 签到 where 职员ID = ?2 and cast(签到时间 as date) = cast(?1 as date) and "
                + KNOWN_USER.formatted(4));
        // the open sign-in of an employee: [employee, userId] -> 签到ID, 往来单位id; no row when every visit is signed out
        add(169, "select id as 签到ID, 往来单位ID as \"往来单位id\" from 签到 where 职员ID = ?1 and 签退时间 is null and "
                + KNOWN_USER.formatted(2) + " order by 签到时间 desc, id desc limit 1");
        // sign in or out: [sign id, partner, employee, out (1) or in (0), in time, in place, in "lng,lat", out time,
        // out place, out "lng,lat", device, device info, business id, userId] -> 签到ID
        add(165, p -> "select x.id as 签到ID from final table (" + (intParam(p, 4) == 0 ? """
                insert into 签到 (id, 职员ID, 往来单位ID, 签到时间, 签到位置, 签到坐标, 设备, 用户ID)
                select (select coalesce(max(id), 0) + 1 from 签到), ?3, ?2, cast(?5 as timestamp), ?6, ?7, ?11, ?14
                from (values 1) v where exists (select 1 from 往来单位 where id = ?2) and""" : """
                update 签到 set 签退时间 = cast(?8 as timestamp), 签退位置 = ?9, 签退坐标 = ?10
                where id = ?1 and 签退时间 is null and""") + " " + KNOWN_USER.formatted(14) + ") x");
        // photo types: [pageSize, page (1-based), userId] -> 照片类型ID, 照片类型
        add(167, "select id as 照片类型ID, 名称 as 照片类型 from 照片类型 where " + KNOWN_USER.formatted(3)
                + " order by id limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // a photo report of one type: [0, partner, employee, time, place, "lng,lat", photo count, device, remark, userId,
        // photo type] -> Re "1" and the record's 单据ID the photos go up to (AddMobPhotos.api), or Re "0" and 结果
        add(166, """
                select case when count(x.id) > 0 then '1' else '0' end as Re, coalesce(max(x.id), 0) as 单据ID,
                  case when count(x.id) > 0 then '保存成功' else '保存失败：往来单位不存在' end as 结果
                from final table (insert into 照片记录 (id, 往来单位ID, 职员ID, 拍照时间, 位置, 坐标, 照片数, 设备, 备注, 用户ID, 照片类型ID)
                  select (select coalesce(max(id), 0) + 1 from 照片记录), ?2, ?3, cast(?4 as timestamp), ?5, ?6, ?7, ?8, ?9, ?10, ?11
                  from (values 1) v where exists (select 1 from 往来单位 where id = ?2) and""" + " " + KNOWN_USER.formatted(10)
                + ") x");
    }

    /** Calls 23 and 26 (i9): the unsettled amounts of each partner's posted bills of a type less its return type. */
    private static String balances(int billType, int returnType, String column) {
        return """
                select p.名称 as 客户名称, sum(case b.单据类型ID when %d then 1 else -1 end * (b.金额 - b.已结金额)) as %s
                from 单据 b join 往来单位 p on p.id = b.往来单位ID
                where b.单据类型ID in (%d, %d) and b.单据状态 = 1 and b.单据日期 <= cast(?2 as date) and %s
                group by p.id, p.名称 having sum(case b.单据类型ID when %d then 1 else -1 end * (b.金额 - b.已结金额)) <> 0
                order by 2 desc, p.id limit ?1""".formatted(billType, column, billType, returnType, KNOWN_USER.formatted(3),
                billType);
    }

    /** i7: bill queries. The bill rows the query lists read, with names, state texts and both stores. */
    private static final String BILL_ROWS = """
            select b.id as 单据ID, b.id as s_ID, b.单据编号, b.单据日期, b.单据类型ID, t.名称 as 单据类型, e.名称 as 经手人,
              b.经手人ID, p.名称 as 往来单位名称, p.名称 as 往来单位, b.往来单位ID, coalesce(wo.名称, wi.名称) as 仓库,
              wi.名称 as 仓库2, d.名称 as 部门, b.金额, b.金额 as 含税金额, b.摘要, '' as 附加说明, b.交货日期,
              case b.单据状态 when 1 then '已过账' else '草稿' end as 单据状态,
              case b.审核状态 when 4 then '待审核' when 1 then '已审核' else '' end as 审核状态
            from 单据 b join 单据类型 t on t.id = b.单据类型ID left join 往来单位 p on p.id = b.往来单位ID
              left join 职员 e on e.id = b.经手人ID left join 部门 d on d.id = b.部门ID
              left join 仓库 wi on wi.id = b.入库仓库ID left join 仓库 wo on wo.id = b.出库仓库ID""";

    /**
     * i7: the filter of a bill query over BILL_ROWS, each value at its parameter position (0 or "" leaves it out):
     * dates (the date column given), type, number, staff, partner, store, audit state (1 待审核, 2 已审核), bill state
     * (-1 all, 0 drafts, 1 posted), notes, additional (the stub's bills carry none), search, department.
     */
    private static String billFilter(String dateColumn, int start, int end, int type, int no, int staff, int partner,
            int store, int audit, int state, int notes, int additional, int search, int depart) {
        return (" where %1$s between cast(coalesce(nullif(?%2$d, ''), '1900-01-01') as date)"
                + " and cast(coalesce(nullif(?%3$d, ''), '9999-12-31') as date) and (coalesce(?%4$d, -1) = -1 or b.单据类型ID = ?%4$d)"
                + " and (coalesce(?%5$d, '') = '' or b.单据编号 like '%%' || ?%5$d || '%%') and (coalesce(?%6$d, 0) = 0 or b.经手人ID = ?%6$d)"
                + " and (coalesce(?%7$d, 0) = 0 or b.往来单位ID = ?%7$d)"
                + " and (coalesce(?%8$d, 0) = 0 or b.出库仓库ID = ?%8$d or b.入库仓库ID = ?%8$d)"
                + " and (coalesce(?%9$d, 0) = 0 or b.审核状态 = case ?%9$d when 1 then 4 else 1 end)"
                + " and (coalesce(?%10$d, -1) < 0 or b.单据状态 = ?%10$d) and (coalesce(?%11$d, '') = '' or b.摘要 like '%%' || ?%11$d || '%%')"
                + " and coalesce(?%12$d, '') = '' and (coalesce(?%13$d, '') = '' or b.单据编号 like '%%' || ?%13$d || '%%'"
                + " or p.名称 like '%%' || ?%13$d || '%%' or e.名称 like '%%' || ?%13$d || '%%')"
                + " and (coalesce(?%14$d, 0) = 0 or b.部门ID = ?%14$d)").formatted(dateColumn, start, end, type, no, staff,
                partner, store, audit, state, notes, additional, search, depart);
    }

    static {
        // i7, bill list (OrderListFragment4): [pageSize, page (1-based), startDate, endDate, orderTypeId, orderNo, staffId,
        // partnerId, stockId, auditStatus, billState, notes, additional, search, userId] -> the bills, newest first
        add(89, BILL_ROWS + billFilter("b.单据日期", 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 99) + " and "
                + KNOWN_USER.formatted(15) + " order by b.单据日期 desc, b.id desc limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // i7, order list (SalesOrderFragment): [startDate, endDate, orderTypeId, orderNo, staffId, partnerId, stockId,
        // auditStatus, userId, search, pageSize, page (1-based), additional, billState (-1 all, 0 drafts, 1 posted), 0,
        // date kind (1 单据日期, 0 交货日期)] -> the orders, newest first
        add(72, BILL_ROWS + billFilter("case when ?16 = 0 then b.交货日期 else b.单据日期 end", 1, 2, 3, 4, 5, 6, 7, 8, 14, 99,
                13, 10, 99) + " and " + KNOWN_USER.formatted(9)
                + " order by b.单据日期 desc, b.id desc limit ?11 offset (greatest(?12, 1) - 1) * ?11");
        // i7, warehouse requisitions (OrderListFragment, type 119): [pageSize, page (1-based), bill date from, to, delivery
        // date from, to, kind (0 all, 1 要货, 2 退货), 0, departId, stockId, orderNo, 0, staffId, "", "", notes, additional,
        // userId, search, billState (0 all, 1 drafts, 2 posted)] -> the bills with requested and unexecuted quantities, then
        // a totals row
        add(187, """
                select * from (select b.id as s_id, e.名称 as 经手人, cast(b.单据日期 as varchar) as 单据日期, b.单据编号,
                  q.数量 - coalesce(y.已出库数量, 0) as 未执行数量, q.数量 as 要货数量, w.名称 as 仓库名称,
                  case b.单据状态 when 1 then '已过账' else '草稿' end as 单据状态,
                  case when coalesce(y.已出库数量, 0) = 0 then '未出库' when y.已出库数量 < q.数量 then '部分出库'
                    else '已出库' end as 出库情况
                from 单据 b join (select 单据ID, sum(数量) as 数量 from 单据明细 group by 单据ID) q on q.单据ID = b.id
                  left join 仓库要货 y on y.单据ID = b.id left join 职员 e on e.id = b.经手人ID
                  left join 仓库 w on w.id = coalesce(b.出库仓库ID, b.入库仓库ID)
                where b.单据类型ID = 119
                  and b.单据日期 between cast(coalesce(nullif(?3, ''), '1900-01-01') as date)
                    and cast(coalesce(nullif(?4, ''), '9999-12-31') as date)
                  and (coalesce(?5, '') = '' or b.交货日期 between cast(?5 as date) and cast(?6 as date))
                  and (coalesce(?7, 0) = 0 or coalesce(y.业务类型, 1) = ?7) and (coalesce(?9, 0) = 0 or b.部门ID = ?9)
                  and (coalesce(?10, 0) = 0 or b.出库仓库ID = ?10 or b.入库仓库ID = ?10)
                  and (coalesce(?11, '') = '' or b.单据编号 like '%' || ?11 || '%') and (coalesce(?13, 0) = 0 or b.经手人ID = ?13)
                  and (coalesce(?16, '') = '' or b.摘要 like '%' || ?16 || '%') and coalesce(?17, '') = ''
                  and (coalesce(?19, '') = '' or b.单据编号 like '%' || ?19 || '%' or e.名称 like '%' || ?19 || '%')
                  and (coalesce(?20, 0) = 0 or b.单据状态 = ?20 - 1) and""" + " " + KNOWN_USER.formatted(18) + """

                order by b.单据日期 desc, b.id desc limit ?1 offset (greatest(?2, 1) - 1) * ?1) r
                union all select null, '合计', null, null, null, null, null, null, null""");
        // i7, stock-take collections (CollectRecordListFragment, type 1002): [pageSize, page (1-based), startDate, endDate,
        // orderNo, staffId, stockId, reference state (-1 all, 0 未引用, 1 已引用: taken into a stock-take), search, userId, 0]
        add(109, BILL_ROWS.replace("b.id as s_ID,", "b.id as s_ID, case b.订单完成 when 1 then '已引用' else '未引用' end"
                + " as 采集记录状态,") + " where b.单据类型ID = 1002"
                + " and b.单据日期 between cast(coalesce(nullif(?3, ''), '1900-01-01') as date)"
                + " and cast(coalesce(nullif(?4, ''), '9999-12-31') as date)"
                + " and (coalesce(?5, '') = '' or b.单据编号 like '%' || ?5 || '%') and (coalesce(?6, 0) = 0 or b.经手人ID = ?6)"
                + " and (coalesce(?7, 0) = 0 or b.出库仓库ID = ?7 or b.入库仓库ID = ?7)"
                + " and (coalesce(?8, -1) < 0 or b.订单完成 = ?8) and (coalesce(?9, '') = '' or b.单据编号 like '%' || ?9 || '%'"
                + " or e.名称 like '%' || ?9 || '%') and " + KNOWN_USER.formatted(10)
                + " order by b.单据日期 desc, b.id desc limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // i7, branch picker (BranchGroupChoice): [pageSize, page (1-based), query kind, area, search, sort, include stopped,
        // orderTypeId, 0, 0, report, userId] -> 机构ID, 编码, 名称 of the branches
        add(142, """
                select j.id as 机构ID, j.编码, j.名称 from 机构 j
                where (coalesce(?7, 1) = 1 or j.停用 = 0)
                  and (coalesce(?5, '') = '' or j.名称 like '%' || ?5 || '%' or j.编码 like '%' || ?5 || '%')
                  and""" + " " + KNOWN_USER.formatted(12) + """

                order by j.编码 limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
    }

    /**
     * i7: the open lines of posted source bills that a bill imports (ProductSelectFragment, Calls 170-172), each with
     * what is already executed (到货数量: delivered of a warehouse requisition, else 0). The positions differ between
     * the Calls: importType and then search / userId at the given parameter positions. i5b: the lines of a warehouse
     * requisition belong to the warehouse that asks, the receiving one (要货) or the sending one (退货).
     */
    private static String importLines(int importType, int notes, int user) {
        return """
                select b.id * 1000 + m.行号 as 订单明细ID, b.id as 订单单据ID, b.id * 1000 + m.行号 as 调单明细ID, m.数量,
                  case when m.行号 = 1 then least(m.数量, coalesce(y.已出库数量, 0)) else 0 end as 到货数量,
                  b.往来单位ID, p.名称 as 往来单位名称, g.id as 商品ID, g.条码 as 商品条码, g.名称 as 商品名称, g.规格 as 商品规格,
                  g.型号 as 商品型号, coalesce(r.产地, '') as 商品产地, g.编码 as 商品编码, '' as 商品备注, g.进价 as 成本价格,
                  b.单据编号, cast(b.单据日期 as varchar) as 单据日期, m.单位, 'false' as 赠品, 'false' as 不允许赠送,
                  w.id as 明细仓库ID, w.名称 as 明细仓库名称, 0 as 序列号管理方式,
                  e.名称 as 经手人名称, 0 as 税率, m.单价 as 含税单价, m.金额 as 含税金额, 1 as 调单类型, '移动加权' as 成本算法,
                  case b.审核状态 when 4 then '待审核' when 1 then '已审核' else '' end as 审核状态, '已过账' as 单据状态,
                  t.名称 as 单据类型
                from 单据明细 m join 单据 b on b.id = m.单据ID join 单据类型 t on t.id = b.单据类型ID join 商品 g on g.id = m.商品ID
                  left join 商品资料 r on r.商品ID = g.id left join 往来单位 p on p.id = b.往来单位ID
                  left join 职员 e on e.id = b.经手人ID left join 仓库要货 y on y.单据ID = b.id
                  left join 仓库 w on w.id = case when y.业务类型 = 1 then b.入库仓库ID else coalesce(b.出库仓库ID, b.入库仓库ID) end
                where b.单据类型ID = ?%1$d and b.单据状态 = 1 and b.订单完成 = 0
                  and b.单据日期 between cast(coalesce(nullif(?3, ''), '1900-01-01') as date)
                    and cast(coalesce(nullif(?4, ''), '9999-12-31') as date)
                  and (coalesce(?5, '') = '' or b.单据编号 like '%%' || ?5 || '%%') and (coalesce(?6, 0) = 0 or b.往来单位ID = ?6)
                  and (coalesce(?7, 0) = 0 or b.出库仓库ID = ?7 or b.入库仓库ID = ?7) and (coalesce(?10, 0) = 0 or b.经手人ID = ?10)
                  and (coalesce(?%2$d, '') = '' or b.摘要 like '%%' || ?%2$d || '%%') and %3$s
                order by b.单据日期, b.id, m.行号 limit ?1 offset (greatest(?2, 1) - 1) * ?1""".formatted(importType, notes,
                KNOWN_USER.formatted(user));
    }

    static {
        // i7, import pickers (ProductSelectFragment): 170 for a warehouse issue (136) taking sales bills: [pageSize, page
        // (1-based), startDate, endDate, orderNo, partnerId, stockId, "", "", staffId, "", "", importType, orderTypeId, "",
        // notes, "", "", userId]; 171 (136 taking purchase returns) and 172 (any other) have one "" less before importType
        add(170, importLines(13, 16, 19));
        add(171, importLines(12, 15, 18));
        add(172, importLines(12, 15, 18));
        // i7, branch document lines to take into a branch bill (OrderListFragment2): [pageSize, page (1-based), source type
        // (150 机构发货单, ...), orderTypeId, startDate, endDate, orderNo, "", branchId (往来机构, 0 all), notes, additional,
        // userId] -> the lines of the posted, open source documents
        add(157, """
                select b.id * 1000 + m.行号 as 明细ID, b.id as 单据ID, b.单据编号, cast(b.单据日期 as varchar) as 单据日期,
                  j.id as 机构ID, j.编码 as 机构编码, j.名称 as 机构名称, o.id as 往来机构ID, o.编码 as 往来机构编码,
                  o.名称 as 往来机构名称, e.名称 as 经手人名称, w.id as 明细仓库ID, w.名称 as 明细仓库名称, g.id as 商品ID,
                  g.名称 as 商品名称, g.规格 as 商品规格, g.型号 as 商品型号, g.编码 as 商品编码, '' as 商品备注, g.条码,
                  case when g.保质期天数 > 0 then g.保质期天数 || '天' else '' end as 保质期, m.单位, m.数量, 0 as 到货数量,
                  m.数量 as 确认数量, m.金额 as 确认金额, m.金额 as 折后金额, m.单价 as 折后单价, 100 as 折扣, m.金额 as 含税金额,
                  b.摘要, '' as 附加说明, 0 as 货位管理方式, 0 as 序列号管理方式,
                  case b.审核状态 when 4 then '待审核' when 1 then '已审核' else '' end as 审核状态, '已过账' as 单据状态,
                  case b.单据类型ID when 150 then '机构发货单' when 151 then '机构收货单' when 152 then '机构发货退货单'
                    when 153 then '机构收货退货单' else '机构要货确认单' end as 单据类型
                from 单据明细 m join 单据 b on b.id = m.单据ID join 机构单据 x on x.单据ID = b.id join 商品 g on g.id = m.商品ID
                  join 机构 j on j.id = x.机构ID join 机构 o on o.id = x.往来机构ID left join 职员 e on e.id = b.经手人ID
                  left join 仓库 w on w.id = coalesce(b.入库仓库ID, b.出库仓库ID)
                where b.单据类型ID = ?3 and b.单据状态 = 1 and b.订单完成 = 0
                  and b.单据日期 between cast(coalesce(nullif(?5, ''), '1900-01-01') as date)
                    and cast(coalesce(nullif(?6, ''), '9999-12-31') as date)
                  and (coalesce(?7, '') = '' or b.单据编号 like '%' || ?7 || '%')
                  and (coalesce(?9, 0) = 0 or x.往来机构ID = ?9 or x.机构ID = ?9)
                  and (coalesce(?10, '') = '' or b.摘要 like '%' || ?10 || '%') and coalesce(?11, '') = '' and""" + " "
                + KNOWN_USER.formatted(12) + " order by b.单据日期, b.id, m.行号 limit ?1 offset (greatest(?2, 1) - 1) * ?1");
        // i7, branch requisition confirmations (OrderConfirmListFragment): [pageSize, page (1-based), startDate, endDate,
        // orderNo, branchId (0 all), departId, staffId, 0, userId, userId] -> the confirmations with their execution, then
        // a totals row
        add(159, """
                select * from (select c.id as AutoID, cast(c.单据日期 as varchar) as 单据日期, c.单据编号, '机构要货确认单' as 单据类型,
                  j.名称 as 要货机构, c.机构ID, case c.单据状态 when 1 then '已过账' else '草稿' end as 单据状态, c.要货数量, c.要货金额,
                  c.要货金额 as 要货含税金额, c.确认数量, c.确认总额, c.执行数量, c.确认数量 - c.执行数量 as 未执行数量, c.已收货数量,
                  c.执行数量 - c.已收货数量 as 未收货数量,
                  case when c.执行数量 = 0 then '未执行' when c.执行数量 < c.确认数量 then '部分执行' else '已执行' end as 执行状态,
                  c.摘要 as 单据摘要, '' as 附加说明, e.名称 as 分管业务员, d.名称 as 分管部门,
                  case c.审核状态 when 1 then z.名称 else '' end as 审核人, z.名称 as 制单人,
                  case c.审核状态 when 4 then '待审核' when 1 then '已审核' else '' end as 审核状态
                from 机构要货确认 c join 机构 j on j.id = c.机构ID left join 职员 e on e.id = c.经手人ID
                  left join 部门 d on d.id = c.部门ID left join 用户 u on u.id = c.制单人ID left join 职员 z on z.id = u.职员ID
                where c.单据日期 between cast(coalesce(nullif(?3, ''), '1900-01-01') as date)
                    and cast(coalesce(nullif(?4, ''), '9999-12-31') as date)
                  and (coalesce(?5, '') = '' or c.单据编号 like '%' || ?5 || '%') and (coalesce(?6, 0) = 0 or c.机构ID = ?6)
                  and (coalesce(?7, 0) = 0 or c.部门ID = ?7) and (coalesce(?8, 0) = 0 or c.经手人ID = ?8) and""" + " "
                + KNOWN_USER.formatted(10) + """

                order by c.单据日期 desc, c.id desc limit ?1 offset (greatest(?2, 1) - 1) * ?1) r
                union all select null, null, '合计', null, null, null, null, null, null, null, null, null, null, null, null, null,
                  null, null, null, null, null, null, null, null""");
    }

    /** Rankings (i9): the two periods of a date ?2, today and its month so far: 时段, 段 (order), 起 (first day). */
    private static String periods() {
        return """
                 (select '今日' as 时段, 0 as 段, cast(?2 as date) as 起 union all
                    select '本月', 1, dateadd(day, 1 - day(cast(?2 as date)), cast(?2 as date))) p""" + " ";
    }

    /** Calls 19 and 20 (i9): the posted bills of a money type on a day, summed by partner, the largest first. */
    private static String dayMoney(int billType) {
        return """
                select p.名称 as 往来单位, sum(b.金额) as 金额 from 单据 b join 往来单位 p on p.id = b.往来单位ID
                where b.单据类型ID = %d and b.单据状态 = 1 and b.单据日期 = cast(?6 as date)
                  and (coalesce(?3, '') = '' or p.名称 like '%%' || ?3 || '%%' or p.编码 like '%%' || ?3 || '%%')
                  and (coalesce(?5, '') = '' or b.单据编号 like '%%' || ?5 || '%%') and %s
                group by p.id, p.名称 order by 2 desc, p.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""".formatted(billType,
                KNOWN_USER.formatted(8));
    }

    /** i9: the bill date within the day of the date parameter, or its month up to that day when the period parameter is 2. */
    private static String period(int periodParam, int dateParam) {
        return ("b.单据日期 between case when ?%1$d = 2 then dateadd(day, 1 - day(cast(?%2$d as date)), cast(?%2$d as date))"
                + " else cast(?%2$d as date) end and cast(?%2$d as date)").formatted(periodParam, dateParam);
    }

    /** Calls 49 and 50 (i9): one staff member's posted bills of a type in the period, filtered as the list asks. */
    private static String staffBills(int billType, String columns) {
        return "select " + columns + " from 单据 b left join 往来单位 p on p.id = b.往来单位ID where b.经手人ID = ?3 and b.单据类型ID = "
                + billType + " and b.单据状态 = 1 and " + period(6, 7) + " and (coalesce(?4, '') = '' or b.单据编号 like '%' || ?4"
                + " || '%') and (coalesce(?5, -1) = -1 or b.单据类型ID = ?5) and " + KNOWN_USER.formatted(8)
                + " order by b.单据日期, b.id limit ?1 offset (greatest(?2, 1) - 1) * ?1";
    }

    /** Calls 16 and 17 (i9): the accounts of this condition on a day, from the posted bills paid through them. */
    private static String cashBook(String accounts) {
        return """
                select a.编码 as 账户编码, a.名称 as 账户名称, a.余额 - coalesce(x.后, 0) - coalesce(x.收, 0) + coalesce(x.付, 0) as 期初余额,
                  coalesce(x.收, 0) as 本日收入, coalesce(x.付, 0) as 本日支出, a.余额 - coalesce(x.后, 0) as 期末余额, a.余额 as 当前余额
                from 账户 a left join (select m.账户ID,
                    sum(case when b.单据日期 = cast(?4 as date) and f.k > 0 then m.金额 else 0 end) as 收,
                    sum(case when b.单据日期 = cast(?4 as date) and f.k < 0 then m.金额 else 0 end) as 付,
                    sum(case when b.单据日期 > cast(?4 as date) then f.k * m.金额 else 0 end) as 后
                  from 单据账户 m join 单据 b on b.id = m.单据ID and b.单据状态 = 1
                  join (values (1, 1), (3, 1), (101, 1), (0, -1), (4, -1), (100, -1), (102, -1), (103, -1)) f(t, k)
                    on f.t = b.单据类型ID
                  group by m.账户ID) x on x.账户ID = a.id
                where %s and (coalesce(?3, '') = '' or a.名称 like '%%' || ?3 || '%%' or a.编码 like '%%' || ?3 || '%%') and %s
                order by a.编码 limit ?1 offset (greatest(?2, 1) - 1) * ?1""".formatted(accounts, KNOWN_USER.formatted(6));
    }

    /** Calls 24 and 27 (i9): per partner, a day's bills of a type less its returns, its money bills and the unsettled. */
    private static String dayPartners(int billType, int returnType, int moneyType, String columns) {
        String[] c = columns.split(", ");
        return """
                select p.名称 as %s, sum(case when b.单据日期 = cast(?4 as date) and b.单据类型ID <> %d then f.k * b.金额 else 0 end) as %s,
                  sum(case when b.单据日期 = cast(?4 as date) and b.单据类型ID = %d then b.金额 else 0 end) as %s,
                  sum(case when b.单据类型ID <> %d then f.k * (b.金额 - b.已结金额) else 0 end) as %s, cast(p.id as varchar) as 单位ID
                from 单据 b join (values (%d, 1), (%d, -1), (%d, 0)) f(t, k) on f.t = b.单据类型ID join 往来单位 p on p.id = b.往来单位ID
                where b.单据状态 = 1 and b.单据日期 <= cast(?4 as date)
                  and (coalesce(?3, '') = '' or p.名称 like '%%' || ?3 || '%%' or p.编码 like '%%' || ?3 || '%%') and %s
                group by p.id, p.名称 having sum(case when b.单据日期 = cast(?4 as date) and b.单据类型ID <> %d then f.k * b.金额 else 0 end) <> 0
                  or sum(case when b.单据日期 = cast(?4 as date) and b.单据类型ID = %d then b.金额 else 0 end) <> 0
                  or sum(case when b.单据类型ID <> %d then f.k * (b.金额 - b.已结金额) else 0 end) <> 0
                order by 4 desc, p.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""".formatted(c[0], moneyType, c[1], moneyType,
                c[2], moneyType, c[3], billType, returnType, moneyType, KNOWN_USER.formatted(5), moneyType, moneyType, moneyType);
    }

    /** Calls 25 and 28 (i9): one partner's posted bills of a type, its returns and its money bills on a day. */
    private static String partnerDayBills(int billType, int returnType, int moneyType, int user) {
        return """
                select b.单据日期, b.单据编号, t.名称 as 单据类型, b.摘要, case b.单据类型ID when %d then -b.金额 else b.金额 end as 单据金额,
                  case b.单据类型ID when %d then -b.已结金额 else b.已结金额 end as 已结金额,
                  case b.单据类型ID when %d then 0 when %d then b.已结金额 - b.金额 else b.金额 - b.已结金额 end as 未结金额
                from 单据 b join 单据类型 t on t.id = b.单据类型ID
                where b.往来单位ID = ?3 and b.单据类型ID in (%d, %d, %d) and b.单据状态 = 1 and b.单据日期 = cast(?6 as date)
                  and (coalesce(?5, -1) = -1 or b.单据类型ID = ?5) and (coalesce(?4, '') = '' or b.单据编号 like '%%' || ?4 || '%%')
                  and %s
                order by b.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""".formatted(returnType, returnType, moneyType,
                returnType, billType, returnType, moneyType, KNOWN_USER.formatted(user));
    }

    /** Calls 21 and 22 (i9): the posted bills of a type and its return type on a day, filtered as the list asks. */
    private static String dayBills(int billType, int returnType) {
        return """
                select b.单据编号, t.名称 as 单据类型, p.名称 as 往来单位, e.名称 as 经手人, b.单据日期,
                  case b.单据类型ID when %d then b.金额 else -b.金额 end as 金额,
                  case b.单据类型ID when %d then 1 else -1 end * (select coalesce(sum(数量), 0) from 单据明细 where 单据ID = b.id) as 数量
                from 单据 b join 单据类型 t on t.id = b.单据类型ID left join 往来单位 p on p.id = b.往来单位ID
                  left join 职员 e on e.id = b.经手人ID
                where b.单据类型ID in (%d, %d) and b.单据状态 = 1 and b.单据日期 = cast(?6 as date)
                  and (coalesce(?9, -1) = -1 or b.单据类型ID = ?9)
                  and (coalesce(?3, '') = '' or p.编码 like '%%' || ?3 || '%%')
                  and (coalesce(?4, '') = '' or b.单据编号 like '%%' || ?4 || '%%')
                  and (coalesce(?5, '') = '' or p.名称 like '%%' || ?5 || '%%') and %s
                order by b.id limit ?1 offset (greatest(?2, 1) - 1) * ?1""".formatted(billType, billType, billType,
                returnType, KNOWN_USER.formatted(8));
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

    /** i14: a goods row in one of its units as the scan lookups give it, the serial number column given. */
    private static final String GOODS_BY_CODE = """
            select g.id as 商品ID, g.编码 as 商品编码, g.名称, g.名称 as 商品名称, g.规格, g.型号, u.条码, u.id as 单位ID,
              u.单位名称, u.换算率, u.售价 as 单价, coalesce(s.管理方式, 0) as 序列号管理ID, coalesce(s.管理方式, 0) as SN_Syb,
              %s as 序列号, case when exists (select 1 from 批号商品 p where p.商品ID = g.id) then 1 else 0 end as 批号及保质期管理,
              round(g.零售价 * u.换算率, 4) as 零售单价
            from 商品 g join 商品单位 u on u.商品ID = g.id left join 序列号商品 s on s.商品ID = g.id""";

    static {
        // i14, sales inspection (OrderInspectFragment): [pageSize, page (1-based), startDate, endDate, orderTypeId, orderNo,
        // staffId, partnerId, stockId, auditStatus, billState (0 drafts, 1 posted), notes, additional, inspection state
        // (0 all, 1 未验货, 2 部分验货, 3 已验货), search, userId] -> the bills with their inspection state
        add(102, """
                select b.id as 单据ID, b.单据编号, b.单据日期, t.名称 as 单据类型, e.名称 as 经手人, b.经手人ID,
                  p.名称 as 往来单位名称, b.往来单位ID, b.金额, case b.单据状态 when 1 then '已过账' else '草稿' end as 单据状态,
                  case coalesce(v.状态, 0) when 2 then '已验货' when 1 then '部分验货' else '未验货' end as 验货状态, b.摘要
                from 单据 b join 单据类型 t on t.id = b.单据类型ID left join 往来单位 p on p.id = b.往来单位ID
                  left join 职员 e on e.id = b.经手人ID left join 单据验货 v on v.单据ID = b.id
                where b.单据类型ID = ?5 and b.单据状态 = ?11
                  and b.单据日期 between cast(coalesce(nullif(?3, ''), '1900-01-01') as date)
                    and cast(coalesce(nullif(?4, ''), '9999-12-31') as date)
                  and (coalesce(?6, '') = '' or b.单据编号 like '%' || ?6 || '%') and (coalesce(?7, 0) = 0 or b.经手人ID = ?7)
                  and (coalesce(?8, 0) = 0 or b.往来单位ID = ?8) and (coalesce(?9, 0) = 0 or b.出库仓库ID = ?9)
                  and (coalesce(?12, '') = '' or b.摘要 like '%' || ?12 || '%')
                  and (coalesce(?14, 0) <= 0 or coalesce(v.状态, 0) = ?14 - 1)
                  and (coalesce(?15, '') = '' or b.单据编号 like '%' || ?15 || '%' or p.名称 like '%' || ?15 || '%'
                    or e.名称 like '%' || ?15 || '%') and""" + " " + KNOWN_USER.formatted(16) + """

                order by b.单据日期 desc, b.id desc limit ?1 offset (greatest(?2, 1) - 1) * ?1""");
        // goods by barcode or code (GoodsLoader: inspection, bill entry): [code, partnerId, stockId, trayId, orderTypeId,
        // billId, userId] -> the goods in the unit of that barcode
        add(195, GOODS_BY_CODE.formatted("''") + " where g.停用 = 0 and (u.条码 = ?1 or g.编码 = ?1) and "
                + KNOWN_USER.formatted(7) + " order by u.换算率");
        // goods by serial number (GoodsLoader with 按序列号扫描): [code, partnerId, stockId, 1, 1, userId, 3, 1, trayId,
        // orderTypeId, billId] -> the goods of that serial in stock (base unit, 序列号 set), else the goods of a barcode
        add(80, GOODS_BY_CODE.formatted("n.序列号") + """
                 join 商品序列号 n on n.商品ID = g.id
                where n.序列号 = ?1 and u.换算率 = 1 and (coalesce(?3, 0) = 0 or n.仓库ID = ?3) and""" + " "
                + KNOWN_USER.formatted(6) + " union all " + GOODS_BY_CODE.formatted("''")
                + " where g.停用 = 0 and u.条码 = ?1 and not exists (select 1 from 商品序列号 where 序列号 = ?1) and "
                + KNOWN_USER.formatted(6));
        // lines of a split inspection bill (PickListFragment, ActivityVerification import): [AutoID] -> each line with the
        // line of the sales bill it inspects
        add(122, """
                select d.原单行号 as Former_List_ID, g.名称 as Prod_Name, g.编码 as Prod_Code, m.商品ID as Prod_ID,
                  m.单位 as _Prod_ProdDw, u.id as Prod_ProdDw, g.规格 as ProdSpec, g.型号 as ProdType,
                  coalesce(u.条码, g.条码) as BarCode, m.数量 as Prod_Number, d.验货数量 as CheckNumber, w.名称 as _Stor_ID,
                  b.出库仓库ID as Stor_ID, '' as _Ss_ID, 0 as Ss_ID, '' as SerialNOList, d.序列号 as YHSerialNOList,
                  b.id * 1000 + d.原单行号 as List_ID, d.验货时间 as CheckTime,
                  '{L' || b.id || '-' || d.原单行号 || '}' as Former_GUIdentity, coalesce(u.换算率, 1) as 换算率,
                  coalesce(s.管理方式, 0) as SN_Syb
                from 分量验货明细 d join 分量验货单 f on f.id = d.验货单ID join 单据 b on b.id = f.原单ID
                  join 单据明细 m on m.单据ID = b.id and m.行号 = d.原单行号 join 商品 g on g.id = m.商品ID
                  left join 商品单位 u on u.商品ID = m.商品ID and u.单位名称 = m.单位 left join 仓库 w on w.id = b.出库仓库ID
                  left join 序列号商品 s on s.商品ID = m.商品ID
                where d.验货单ID = ?1 order by d.行号""");
        // split inspection bills (PickListFragment): [startDate, endDate, billNo, original bill id (0 all), original bill
        // no, staffId, maker's staff id (0 all), billState, "", "", page (1-based), pageSize, 1, userId]; MB_BillState is
        // 1 while the original is a draft (it can still be inspected), 2 once it is posted
        add(123, """
                select f.id as AutoID, f.单据编号 as BillSN, f.单据日期 as BillDate, f.原单ID as Former_BID,
                  b.单据编号 as Former_BillSN, case b.单据状态 when 0 then 1 else 2 end as MB_BillState, z.名称 as Oper_Name,
                  f.摘要 as Remark, f.经手人ID as Emp_ID, e.名称 as Emp_Name
                from 分量验货单 f join 单据 b on b.id = f.原单ID left join 职员 e on e.id = f.经手人ID
                  left join 职员 z on z.id = f.制单人ID
                where f.单据日期 between cast(coalesce(nullif(?1, ''), '1900-01-01') as date)
                    and cast(coalesce(nullif(?2, ''), '9999-12-31') as date)
                  and (coalesce(?3, '') = '' or f.单据编号 like '%' || ?3 || '%') and (coalesce(?4, 0) = 0 or f.原单ID = ?4)
                  and (coalesce(?5, '') = '' or b.单据编号 like '%' || ?5 || '%') and (coalesce(?6, 0) = 0 or f.经手人ID = ?6)
                  and (coalesce(?7, 0) = 0 or f.制单人ID = ?7) and""" + " " + KNOWN_USER.formatted(14) + """

                order by f.单据日期 desc, f.id desc limit ?12 offset (greatest(?11, 1) - 1) * ?12""");
        // the next inspection bill number of a day: [date] -> FLYH-yyyyMMdd-nnn
        add(124, """
                select 'FLYH-' || formatdatetime(cast(?1 as date), 'yyyyMMdd') || '-'
                  || lpad(cast(count(*) + 1 as varchar), 3, '0') as 单据编号
                from 分量验货单 where 单据日期 = cast(?1 as date)""");
        // i8: the report tables' Calls
        ReportCalls.register(Calls::add);
        ReportCalls2.register(Calls::add);
        ReportCalls3.register(Calls::add, Calls::add);
        ReportCalls4.register(Calls::add, Calls::add, CALLS::get);
        // i12: the sync tables of the offline data (DataOffLine.api, and the inline ones)
        OfflineData.register(Calls::add);
        // split inspection bills taken into the inspection of their sales bill: [staffId, billId, "id,id,..."]
        add(125, """
                select count(*) as 数量 from final table (update 分量验货单 set 引入单据ID = ?2
                  where 原单ID = ?2 and ',' || ?3 || ',' like '%,' || id || ',%')""");
    }

    /** One row of Call 99: the entity of a table by the id at a parameter position, or ID -1. */
    private static String defaults(String kind, String table, int position) {
        return "select " + position + " as 序号, '" + kind + "' as 类型, coalesce(x.id, -1) as 基本信息ID, coalesce(x.编码, '') as 编码,"
                + " coalesce(x.名称, '') as 名称 from (values 1) v left join " + table + " x on x.id = ?" + position
                + " where " + KNOWN_USER.formatted(9);
    }
}
