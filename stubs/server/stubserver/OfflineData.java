// Stands in for the ERP server's offline-data side (app/util/DataSyncTask): the sync tables the app
// copies into its local database. DataOffLine.api?Call=N (N 5000-5041) runs the table's SQL over the
// stub's data with the request's parameters (page size, page, [last edit time,] user) and answers
// with the server path of a zip of lines in Result; GetFileData.api serves that zip: one entry, GBK
// text, a JSON array per line: first the columns [[name, type], ...], then one row per line. The
// small tables (SetPriceSystem 5027, ProductStorePrice 5028, RetailConfig 5039, ElectronicScales 185)
// come inline from PostData.api.
package stubserver;

import com.google.gson.JsonArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class OfflineData {
    /** The tables the app downloads by edit time (DataSyncTask.retryCodes): their first column is the key. */
    private static final Set<Integer> BY_EDIT_TIME = Set.of(5000, 5003, 5004, 5005, 5007, 5008, 5009, 5018, 5019, 5020,
            5023, 5024, 5025, 5026, 5029, 5030, 5031, 5032, 5033, 5034, 5035, 5036, 5040, 5041);
    private final ErpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger serial = new AtomicInteger();

    OfflineData(ErpServer server) {
        this.server = server;
    }

    /** Mounts DataOffLine.api, and GetFileData.api serving the offline files before the attachments. */
    void mount(ErpServer.Route attachments) {
        server.route("/DataOffLine.api", this::dataOffLine);
        server.route("/GetFileData.api", req -> {
            byte[] file = files.remove(req.q("Param"));
            return file != null ? new ErpServer.Reply(200, "application/zip", file) : attachments.handle(req);
        });
    }

    private Object dataOffLine(ErpServer.Req req) throws Exception {
        String book = server.bookOf(req.q("UID"));
        if (book == null) return ErpServer.fail("账套不存在或授权码不符：" + req.q("UID"));
        int call = Integer.parseInt(req.q("Call").trim());
        String sql = Calls.sql(call, List.of());
        if (sql == null) return ErpServer.fail("不支持的离线数据：Call=" + call);
        // Param is ApiQueryParams.toString(): numbers as they are, text in single quotes
        List<Object> params = new ArrayList<>();
        for (String p : req.q("Param").split(",")) {
            p = p.trim();
            params.add(p.startsWith("'") && p.endsWith("'") && p.length() > 1 ? p.substring(1, p.length() - 1).replace("''", "'") : p);
        }
        ErpServer.Table table;
        try {
            table = server.query(sql, params, book);
        } catch (SQLException e) {
            return ErpServer.fail("Call=" + call + " 执行失败：" + e.getMessage());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(call + ".txt"));
            JsonArray fields = new JsonArray();
            for (int i = 0; i < table.fields().size(); i++) {
                JsonArray field = new JsonArray();
                field.add(table.fields().get(i).get(0));
                field.add(i == 0 && BY_EDIT_TIME.contains(call) ? "autoinc" : table.fields().get(i).get(1));
                fields.add(field);
            }
            line(zip, ErpServer.GSON.toJson(fields));
            for (List<String> row : table.data()) line(zip, ErpServer.GSON.toJson(row));
            zip.closeEntry();
        }
        String path = "offline/" + call + "-" + serial.incrementAndGet() + ".zip";
        files.put(path, bytes.toByteArray());
        return Map.of("success", 1, "Result", path);
    }

    private static void line(ZipOutputStream zip, String text) throws IOException {
        zip.write((text + "\n").getBytes(Charset.forName("GBK")));
    }

    private static final String USER = "exists (select 1 from 用户 where id = ?%d and 停用 = 0)";

    /** A sync table page: [page size, page (1-based), user], or [page size, page, last edit time, user] by edit time. */
    private static String page(int call, String select) {
        boolean byTime = BY_EDIT_TIME.contains(call);
        return "select * from (" + select + ") x where " + (byTime ? "x.editTime > ?3 and " + USER.formatted(4) : USER.formatted(3))
                + " order by 1 limit ?1 offset (greatest(?2, 1) - 1) * ?1";
    }

    /** A table the stub keeps no rows of: its columns only. */
    private static String none(String columns) {
        return "select " + columns + " from (values 1) v where 1 = 0";
    }

    /** Registers the SQL of each sync table (Calls.sql) under its Call number. */
    static void register(BiConsumer<Integer, String> add) {
        BiConsumer<Integer, String> sync = (call, select) -> add.accept(call, page(call, select));
        sync.accept(5000, "select u.id as User_ID, u.用户名, coalesce(z.名称, '') as 职员名称, u.职员ID as Emp_ID, u.机构ID, u.停用,"
                + " cast(1000 as bigint) as editTime from 用户 u left join 职员 z on z.id = u.职员ID");
        // the business rights: price rights by their codes, the rights of each bill type (单据类型ID, Direction, 值) and
        // the option rights (no code, no bill type)
        sync.accept(5001, "select 用户ID as User_ID, 权限编码, 权限名称, 权限值, -1 as 单据类型ID, '' as Direction,"
                + " cast(0 as decimal(18,4)) as 值 from 价格权限 union all select 用户ID, '', 权限项, 权限, 单据类型ID, Direction, 值"
                + " from 单据权限 union all select 用户ID, '', 权限项, 权限, -1, '', 0 from 用户选项权限");
        sync.accept(5002, "select 用户ID as User_ID, QXCode, QXValue from 用户模块权限");
        sync.accept(5003, "select id as Prod_ID, 编码, 名称, 规格, 型号, 条码, 单位, 0 as 进项税率, 0 as 销项税率, 0 as 成本算法, 停用,"
                + " editTime from 商品");
        // one row per goods unit, the unit's prices: 售价1-3 the price levels of 价格字段 (批发价, 零售价, 会员价)
        sync.accept(5004, "select g.id * 1000 + u.id as PA_ID, g.id as prod_id, u.id as dwid, u.单位名称, u.换算率, u.条码,"
                + " g.进价 * u.换算率 as 进价1, g.进价 * u.换算率 as 进价2, g.进价 * u.换算率 as 进价3, g.进价 * u.换算率 as 进价4,"
                + " g.进价 * u.换算率 as 进价5, coalesce(u.售价, g.售价 * u.换算率) as 售价1, g.零售价 * u.换算率 as 售价2,"
                + " g.会员价 * u.换算率 as 售价3, 0 as 售价4, 0 as 售价5, 0 as 售价6, 0 as 售价7, 0 as 售价8, 0 as 售价9, 0 as 售价10,"
                + " g.零售价 * u.换算率 as 零售价, g.最低售价 * u.换算率 as 最低售价, g.会员价 * u.换算率 as 会员价,"
                + " g.进价 * u.换算率 as 最近进价, coalesce(u.售价, g.售价 * u.换算率) as 最近售价, g.进价 * u.换算率 as 参考成本价,"
                + " g.editTime from 商品 g join 商品单位 u on u.商品ID = g.id");
        sync.accept(5005, "select p.id as Unit_ID, p.编码, p.名称, p.拼音码, p.类型, p.联系人, p.电话, p.手机, p.地址,"
                + " coalesce(r.名称, '') as 地区, p.类别ID, p.停用, p.应收余额, p.应付余额, cast(1000 as bigint) as editTime"
                + " from 往来单位 p left join 地区 r on r.id = p.所属地区ID");
        sync.accept(5006, "select id as Unit_ID, 收货人 as 联系人, 收货电话 as 电话, 收货手机 as 手机, 收货地址 as 地址 from 往来单位");
        sync.accept(5007, "select id as Emp_ID, 编码, 名称, 部门ID as Depart_ID, 手机, cast(1000 as bigint) as editTime from 职员");
        sync.accept(5008, "select id as Depart_ID, 编码, 名称, cast(1000 as bigint) as editTime from 部门");
        sync.accept(5009, "select id as Stor_ID, 编码, 名称, cast(1000 as bigint) as editTime from 仓库");
        sync.accept(5010, "select 内容, 单据类型ID, 值 from 系统选项");
        sync.accept(5011, "select 序号, 项目, 小数位数 from 小数位数");
        sync.accept(5013, "select u.id as User_ID, s.id as Stor_ID from 用户 u cross join 仓库 s");
        sync.accept(5014, "select u.id as User_ID, p.id as Unit_ID from 用户 u cross join 往来单位 p");
        sync.accept(5015, "select u.id as User_ID, d.id as Depart_ID from 用户 u cross join 部门 d");
        sync.accept(5016, "select u.id as User_ID, g.id as Prod_ID from 用户 u cross join 商品 g");
        sync.accept(5017, "select u.id as User_ID, a.id as Act_ID from 用户 u cross join 账户 a");
        sync.accept(5018, "select id as Act_ID, 编码, 名称, cast(1000 as bigint) as editTime from 账户");
        sync.accept(5019, "select id as Act_ID, 编码, 名称, cast(1000 as bigint) as editTime from 账户");
        sync.accept(5020, "select id as VIP_ID, 卡号, 1 as CardType_ID, 持卡人, 手机, 储值余额, 有效积分, 状态,"
                + " cast(1000 as bigint) as editTime from 会员卡");
        sync.accept(5021, none("1 as CardType_ID, 0 as 积分比例"));
        sync.accept(5022, none("1 as CardType_ID, 100 as 折扣"));
        sync.accept(5023, none("1 as Prom_ID, '' as 名称, '' as 开始日期, '' as 结束日期, '' as 周期, 0 as 会员,"
                + " cast(0 as bigint) as editTime"));
        sync.accept(5024, none("1 as TL_ID, 1 as Prom_ID, 1 as Prod_ID, 1 as DW_ID, 0 as 特价, cast(0 as bigint) as editTime"));
        sync.accept(5025, none("1 as Prom_ID, 1 as Unit_ID, cast(0 as bigint) as editTime"));
        sync.accept(5026, none("1 as Prom_ID, 1 as Stor_ID, cast(0 as bigint) as editTime"));
        // the prices of posted bills: 类型 0 purchase (purchase bills and their returns), 1 sale
        String priceLog = " from 单据明细 m join 单据 b on b.id = m.单据ID left join 商品单位 u on u.商品ID = m.商品ID"
                + " and u.单位名称 = m.单位 where b.单据状态 = 1 and b.单据类型ID in (0, 1, 3, 4)";
        sync.accept(5029, "select b.id * 1000 + m.行号 as Log_ID, b.往来单位ID as Unit_ID, m.商品ID as Prod_ID, u.id as DW_ID,"
                + " case when b.单据类型ID in (0, 3) then 0 else 1 end as 类型, m.单价, 100 as 折扣, 0 as 税率,"
                + " cast(b.单据日期 as varchar) as 日期, cast(1000 as bigint) as editTime" + priceLog);
        sync.accept(5030, "select b.id * 1000 + m.行号 as Log_ID, coalesce(b.出库仓库ID, b.入库仓库ID) as Stor_ID,"
                + " m.商品ID as Prod_ID, u.id as DW_ID, case when b.单据类型ID in (0, 3) then 0 else 1 end as 类型, m.单价,"
                + " 100 as 折扣, 0 as 税率, cast(b.单据日期 as varchar) as 日期, cast(1000 as bigint) as editTime" + priceLog);
        sync.accept(5031, "select 仓库ID * 100000 + 商品ID as s_id, rank() over (partition by 仓库ID, 商品ID order by 批号)"
                + " as StorageSer_ID, 仓库ID as Stor_ID, 商品ID as Prod_ID, 批号, 数量, 数量 * 成本价 as 金额, 成本价 as 单价,"
                + " cast(coalesce(生产日期, date '2000-01-01') as varchar) as 入库日期, cast(1000 as bigint) as editTime from 库存");
        sync.accept(5032, none("1 as QP_ID, 1 as Unit_ID, 1 as Prod_ID, 1 as DW_ID, 0 as 单价, 100 as 折扣, 0 as 税率,"
                + " '' as 开始日期, '' as 结束日期, cast(0 as bigint) as editTime"));
        sync.accept(5033, none("1 as ST_ID, 1 as Stor_ID, 1 as Tray_ID, cast(0 as bigint) as editTime"));
        sync.accept(5034, none("1 as PST_ID, 1 as Prod_ID, 1 as Stor_ID, 1 as Tray_ID, cast(0 as bigint) as editTime"));
        sync.accept(5035, none("1 as SN_ID, '' as 序列号, 1 as Prod_ID, 1 as Stor_ID, cast(0 as bigint) as editTime"));
        sync.accept(5036, none("1 as Tray_ID, '' as 编码, '' as 名称, cast(0 as bigint) as editTime"));
        sync.accept(5037, "select u.id as User_ID, f.id as Cost_ID from 用户 u cross join 费用项目 f");
        sync.accept(5038, "select u.id as User_ID, e.id as Emp_ID from 用户 u cross join 职员 e");
        sync.accept(5040, "select id as Bus_ID, 名称, cast(1000 as bigint) as editTime from 单据类型");
        sync.accept(5041, "select id as Area_ID, 编码, 名称, cast(1000 as bigint) as editTime from 地区");
        // the inline tables (PostData.api): price rules [0, user]; agreed prices [last edit time, user]; retail
        // settings [0, user]; electronic scales [user]
        add.accept(5027, "select 编码, 名称, 类型, 用途, 序号, 启用 from 价格体系 where " + USER.formatted(2) + " order by 序号");
        add.accept(5028, none("0 as Unit_ID, 0 as Stor_ID, 0 as Depart_ID, 0 as Prod_ID, 0 as DW_ID, 0 as 进价, 100 as 进货折扣,"
                + " 0 as 售价, 100 as 销售折扣, 0 as 零售价, 0 as 税率, cast(?1 as bigint) as editTime"));
        add.accept(5039, "select 名称, 值 from 零售配置 where " + USER.formatted(2) + " order by 名称");
        add.accept(185, none("1 as 序号, '' as 名称, '' as IP地址, 0 as 端口, cast(?1 as int) as User_ID"));
    }
}
