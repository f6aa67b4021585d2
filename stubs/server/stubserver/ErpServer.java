// Stands in for the ERP server the app talks to (app/network/NetApis.java): a JDK HttpServer on
// 127.0.0.1 over an in-memory H2 database made fresh from erp.sql on every start. It serves
// PostData.api (Calls), ZTlist.api and Test.api; Info.api and GETKEYBYTEL.API belong to the licence
// side and always refuse. The platform session service (PlatformServer) and the cloud-print token
// service (CloudTokenServer) are mounted on the same port.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.h2.tools.RunScript;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ErpServer {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final AtomicInteger DATABASES = new AtomicInteger();
    /** Heads the SQL of a Call whose query writes the query to run (its columns named after the data). */
    static final String WRITES_QUERY = "-- writes the query to run\n";

    /** One request: method, decoded query (names matched ignoring case) and raw body. */
    public record Req(String method, String path, Map<String, String> query, byte[] body) {
        public String q(String name) {
            return query.getOrDefault(name, "");
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** A reply written as given; any other route result is sent as JSON with status 200. */
    public record Reply(int status, String contentType, byte[] body) {
    }

    /** One endpoint. */
    public interface Route {
        Object handle(Req req) throws Exception;
    }

    /** A query result: column names with type words, and rows of strings. */
    public record Table(List<List<String>> fields, List<List<String>> data) {
        public Map<String, Object> json() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("success", 1);
            json.put("D_Fields", fields);
            json.put("D_Data", data);
            return json;
        }
    }

    private final String url;
    private final Connection keeper;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "erp-stub");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Route> routes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private ErpServer(int port) throws IOException, SQLException {
        url = "jdbc:h2:mem:erp" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE";
        keeper = DriverManager.getConnection(url);
        try (InputStream in = ErpServer.class.getResourceAsStream("/stubserver/erp.sql")) {
            if (in == null) throw new IOException("/stubserver/erp.sql not on the class path");
            RunScript.execute(keeper, new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        route("/PostData.api", this::postData);
        route("/ZTlist.api", this::ztList);
        route("/Test.api", req -> Map.of("success", 1));
        // Bill2.api: a negated bill id deletes that draft; anything else saves the bill.
        route("/Bill2.api", this::billDelete);
        // The app package the update check downloads; no built package is served here, so a
        // stand-in of 40 KB with the package's content type.
        route("/GetAppSoft.api", req -> new Reply(200, "application/vnd.android.package-archive", new byte[40 * 1024]));
        route("/Imge.api", this::image);
        route("/Info.api", req -> refuse("授权服务不可用：本服务器不提供授权天数", true));
        route("/GETKEYBYTEL.API", req -> refuse("获取授权失败：本服务器不发放授权", false));
        route("/GetFileData.api", this::fileData);
        new OfflineData(this).mount(this::fileData);  // i12: the offline data of DataSyncTask
        route("/addBSImageBill.api", this::addBillImage);
        route("/BSImageBill.api", this::billImage);
        new PlatformServer(this).mount();
        new CloudTokenServer().mount(this);
        new PhotoServer(this).mount();
        new CloudPrintServer(this).mount();
        new LanPrintServer(this).mount();
        new ReportImageServer(this).mount();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server with a fresh database on 127.0.0.1 at this port (0: any free port). */
    public static ErpServer start(int port) {
        try {
            return new ErpServer(port);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("ERP stub failed to start: " + e.getMessage(), e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "127.0.0.1:port", the form the app keeps in its address settings. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            keeper.createStatement().execute("SHUTDOWN");
            keeper.close();
        } catch (SQLException ignored) {
        }
    }

    /** A new connection to this server's database (close it after use). */
    public Connection connect() throws SQLException {
        return DriverManager.getConnection(url);
    }

    /** Mounts a route at a path (matched ignoring case), replacing any there. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** Runs SQL with parameters bound to ?1..?n (null where absent) and @BOOK set to the book name. */
    public Table query(String sql, List<Object> params, String book) throws SQLException {
        try (Connection c = connect()) {
            try (PreparedStatement set = c.prepareStatement("set @BOOK = ?")) {
                set.setString(1, book);
                set.execute();
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                int count = ps.getParameterMetaData().getParameterCount();
                for (int i = 1; i <= count; i++) {
                    ps.setObject(i, i <= params.size() ? params.get(i - 1) : null);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    List<List<String>> fields = new ArrayList<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        fields.add(List.of(md.getColumnLabel(i), typeWord(md.getColumnType(i))));
                    }
                    List<List<String>> data = new ArrayList<>();
                    while (rs.next()) {
                        List<String> row = new ArrayList<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) row.add(cell(rs.getObject(i)));
                        data.add(row);
                    }
                    return new Table(fields, data);
                }
            }
        }
    }

    private static String typeWord(int sqlType) {
        return switch (sqlType) {
            case Types.INTEGER, Types.BIGINT, Types.SMALLINT, Types.TINYINT -> "int";
            case Types.DECIMAL, Types.NUMERIC, Types.DOUBLE, Types.FLOAT, Types.REAL -> "decimal";
            case Types.DATE -> "date";
            case Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE -> "datetime";
            case Types.BOOLEAN, Types.BIT -> "bit";
            default -> "string";
        };
    }

    private static String cell(Object value) {
        if (value == null) return "";
        if (value instanceof BigDecimal d) return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        if (value instanceof Timestamp t) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(t);
        if (value instanceof java.sql.Date d) return d.toString();
        if (value instanceof Boolean b) return b ? "1" : "0";
        return value.toString();
    }

    static Map<String, Object> fail(String message) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", 0);
        json.put("Result", message);
        return json;
    }

    /** The licence stand-in: never grants; Info.api also carries no positive day count. */
    private static Map<String, Object> refuse(String message, boolean info) {
        Map<String, Object> json = fail(message);
        // Info.api answers as the licence side does for a lapsed licence: a day count below zero.
        if (info) {
            json.put("success", 1);
            json.put("Day", -1);
        }
        return json;
    }

    /** The name of the account book of a UID "<code>/<book>", or null when no such book has that code. */
    String bookOf(String uid) throws SQLException {
        int slash = uid.indexOf('/');
        if (slash < 0) return null;
        Table t = query("select 帐套名称 from 帐套 where 授权码 = ?1 and (帐套名称 = ?2 or 帐套标识 = ?2)",
                List.of(uid.substring(0, slash), uid.substring(slash + 1)), "");
        return t.data().isEmpty() ? null : t.data().get(0).get(0);
    }

    private Object postData(Req req) throws SQLException {
        int call;
        try {
            call = Integer.parseInt(req.q("Call").trim());
        } catch (NumberFormatException e) {
            return fail("Call 参数无效：" + req.q("Call"));
        }
        String book = bookOf(req.q("UID"));
        if (book == null) return fail("账套不存在或授权码不符：" + req.q("UID"));
        List<Object> params = new ArrayList<>();
        String body = req.text().trim();
        if (!body.isEmpty()) {
            JsonElement json = JsonParser.parseString(body);
            if (!json.isJsonArray()) return fail("参数须为 JSON 数组");
            for (JsonElement e : json.getAsJsonArray()) params.add(param(e));
        }
        String sql = Calls.sql(call, params);
        if (sql == null) return fail("不支持的调用：Call=" + call);
        try {
            if (sql.startsWith(WRITES_QUERY)) sql = query(sql, params, book).data().get(0).get(0);
            return query(sql, params, book).json();
        } catch (SQLException e) {
            String message = String.valueOf(e.getMessage());
            int cut = message.indexOf("; SQL statement:");
            return fail("Call=" + call + " 执行失败：" + (cut < 0 ? message : message.substring(0, cut)));
        }
    }

    private static Object param(JsonElement e) {
        if (e.isJsonNull()) return null;
        if (!e.isJsonPrimitive()) return e.toString();
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? 1 : 0;
        if (p.isString()) return p.getAsString();
        BigDecimal d = p.getAsBigDecimal();
        try {
            return d.longValueExact();
        } catch (ArithmeticException notWhole) {
            return d;
        }
    }

    /** An attachment of a bill by its server path (Param, quotes doubled as the app sends it): the file's bytes. */
    private Object fileData(Req req) throws SQLException {
        String book = bookOf(req.q("UID"));
        if (book == null) return fail("账套不存在或授权码不符：" + req.q("UID"));
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("select 内容 from 单据附件 where 文件路径 = ?")) {
            ps.setString(1, req.q("Param").replace("''", "'"));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return json(404, fail("文件不存在：" + req.q("Param")));
                return new Reply(200, "application/octet-stream", rs.getBytes(1));
            }
        }
    }

    /**
     * Bill2.api with the delete flag (a negated bill id in M_Data): removes the bill when it is still a draft
     * and the user holds 删除 on its type, otherwise Result says why; any other bill goes on to bill2.
     */
    private Object billDelete(Req req) throws SQLException {
        String book = bookOf(req.q("UID"));
        if (book == null) return fail("账套不存在或授权码不符：" + req.q("UID"));
        JsonElement body;
        try {
            body = JsonParser.parseString(req.text());
        } catch (RuntimeException e) {
            return bill2(req);
        }
        JsonObject bill = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        if (bill.has("Call") && Inspections.handles(bill.get("Call").getAsString())) return Inspections.save(this, bill);
        BillHead h = bill.has("M_Data") ? head(bill.get("Call").getAsString(), bill.getAsJsonArray("M_Data")) : null;
        if (h == null || h.id() >= 0) return bill2(req);  // not a delete: the bill is saved
        int id = -h.id(), type = h.type(), user = bill.has("UserID") ? bill.get("UserID").getAsInt() : h.user();  // DD sends none
        Table found = query("select 单据状态 from 单据 where id = ?1 and 单据类型ID = ?2", List.of(id, type), book);
        Table right = query("select 权限 from 单据权限 where 用户ID = ?1 and 单据类型ID = ?2 and 权限项 = '删除' and 权限 = 1",
                List.of(user, type), book);
        String refusal = found.data().isEmpty() ? "删除失败：单据不存在或已被删除"
                : !"0".equals(found.data().get(0).get(0)) ? "删除失败：单据已过账，不能删除"
                : right.data().isEmpty() ? "删除失败：没有删除此类单据的权限" : null;
        if (refusal != null) return Map.of("Result", refusal, "BillID", id);
        try (Connection c = connect(); PreparedStatement lines = c.prepareStatement("delete from 单据明细 where 单据ID = ?");
             PreparedStatement head2 = c.prepareStatement("delete from 单据 where id = ?")) {
            lines.setInt(1, id);
            lines.executeUpdate();
            head2.setInt(1, id);
            head2.executeUpdate();
            update(c, "delete from 单据账户 where 单据ID = ?", id);
        }
        return Map.of("Result", "删除成功", "BillID", -id);
    }

    /** A bill image upload (Param: the BillImage JSON, body: the file in Base64): stores slot mDisplayOrder, or clears it
     * when mAutoID is negative. */
    private Object addBillImage(Req req) throws SQLException {
        if (bookOf(req.q("UID")) == null) return fail("账套不存在或授权码不符：" + req.q("UID"));
        com.google.gson.JsonObject image = JsonParser.parseString(req.q("Param")).getAsJsonObject();
        int bill = image.get("mAutoID").getAsInt();
        int type = image.get("mBillType").getAsInt();
        int slot = image.get("mDisplayOrder").getAsInt();
        try (Connection c = connect()) {
            try (PreparedStatement del = c.prepareStatement("delete from 单据图片 where 单据ID = ? and 单据类型ID = ? and 序号 = ?")) {
                del.setInt(1, Math.abs(bill));
                del.setInt(2, type);
                del.setInt(3, slot);
                del.executeUpdate();
            }
            byte[] content = java.util.Base64.getMimeDecoder().decode(req.body());  // the app sends the file in Base64
            if (bill > 0 && content.length > 0) {
                try (PreparedStatement ins = c.prepareStatement("insert into 单据图片 values (?, ?, ?, ?, ?)")) {
                    ins.setInt(1, bill);
                    ins.setInt(2, type);
                    ins.setInt(3, slot);
                    ins.setInt(4, image.get("UserID").getAsInt());
                    ins.setBytes(5, content);
                    ins.executeUpdate();
                }
            }
        }
        return Map.of("success", 1, "Result", "图片已保存");
    }

    /** One bill image by Prod "billId,orderTypeId,slot,userId": its bytes, or 404 for an empty slot. */
    private Object billImage(Req req) throws SQLException {
        if (bookOf(req.q("UID")) == null) return json(404, fail("账套不存在或授权码不符：" + req.q("UID")));
        String[] prod = req.q("Prod").split(",");
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(
                "select 内容 from 单据图片 where 单据ID = ? and 单据类型ID = ? and 序号 = ?")) {
            for (int i = 0; i < 3; i++) ps.setInt(i + 1, Integer.parseInt(prod[i].trim()));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Reply(200, "image/jpeg", rs.getBytes(1)) : json(404, fail("没有图片"));
            }
        }
    }

    /** A goods picture: Prod = "<goods id>,<sequence>[,1]" (1: full size; the stub keeps one size), 404 when none. */
    private Object image(Req req) throws SQLException {
        String[] prod = req.q("Prod").split(",");
        if (bookOf(req.q("UID")) == null || prod.length < 2) return json(404, fail("no such picture"));
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(
                "select 图片 from 商品图片 where 商品ID = ? and 序号 = ?")) {
            ps.setString(1, prod[0].trim());
            ps.setString(2, prod[1].trim());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? new Reply(200, "image/png", rs.getBytes(1)) : json(404, fail("no such picture"));
            }
        }
    }

    /** The header of a posted bill, read from its M_Data by the layout of its Call code. */
    record BillHead(int type, int id, String number, String date, boolean posted, int partner, int inStore,
                    int outStore, int staff, int depart, int user, BigDecimal amount, String notes) {
    }

    private static JsonElement at(JsonArray a, int i) {
        return i >= 0 && i < a.size() ? a.get(i) : null;
    }

    static String str(JsonArray a, int i) {
        JsonElement e = at(a, i);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }

    static BigDecimal dec(JsonArray a, int i) {
        try {
            return new BigDecimal(str(a, i));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static int num(JsonArray a, int i) {
        return dec(a, i).intValue();
    }

    /** M_Data of the goods bills ("WL", app/order/OrderMasterData) and of the cash bills ("QL", OrderDataFiller); the
     * orders, stock-take collections and requisitions in Orders. */
    private static BillHead head(String code, JsonArray m) {
        return switch (code) {
            case "WL" -> {
                int type = num(m, 2);
                boolean seven = type == 7;
                yield new BillHead(type, num(m, 0), str(m, 1), str(m, 3), num(m, 5) == 1, num(m, seven ? 8 : 7),
                        num(m, 9), num(m, 10), num(m, 11), num(m, 12), num(m, 15), dec(m, m.size() - 7), str(m, 14));
            }
            case "QL" -> new BillHead(num(m, 1), num(m, 2), str(m, 5), str(m, 3), num(m, 0) == 1, num(m, 6), -1, -1,
                    num(m, 8), num(m, 10), num(m, 13), dec(m, 14), str(m, 9));
            default -> Orders.head(code, m);
        };
    }

    /**
     * The refusal (this code, the rows in COLUMN3) of a sale whose rows are priced under a floor (SQL over goods g and
     * warehouse ?3), or null; gifts (index 13) and rows whose sign (index 17) has the guard's flag at {@code flag} pass.
     */
    private Object underFloor(JsonArray rows, BillHead h, String book, int refusal, int flag, String floor, String remark)
            throws SQLException {
        List<Map<String, Object>> low = new ArrayList<>();
        for (JsonElement e : rows) {
            JsonArray r = e.getAsJsonArray();
            if (str(r, 17).length() > flag && str(r, 17).charAt(flag) == '1') continue;
            if (str(r, 13).equals("1") || str(r, 13).equalsIgnoreCase("true") || str(r, 13).equals("是")) continue;
            Table g = query("select g.名称, coalesce(u.单位名称, g.单位), coalesce(k.名称, ''), " + floor + " * coalesce(u.换算率, 1)"
                    + " from 商品 g left join 商品单位 u on u.id = ?2 and u.商品ID = g.id left join 仓库 k on k.id = ?3 where g.id = ?1",
                    List.of(num(r, 3), num(r, 4), num(r, 2) > 0 ? num(r, 2) : h.outStore()), book);
            if (g.data().isEmpty() || dec(r, 11).compareTo(new BigDecimal(g.data().get(0).get(3))) >= 0) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Prod_Name", g.data().get(0).get(0));
            row.put("DW_Name", g.data().get(0).get(1));
            row.put("Stor_Name", g.data().get(0).get(2));
            row.put("Ss_Name", "");
            row.put("DisPrice", dec(r, 11).toPlainString());
            row.put("CostPrice", new BigDecimal(g.data().get(0).get(3)).stripTrailingZeros().toPlainString());
            row.put("Remark", remark);
            low.add(row);
        }
        if (low.isEmpty()) return null;
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("BillID", 0);
        json.put("Result", remark);
        json.put("D1_Data", List.of(Map.of("COLUMN1", "", "COLUMN2", refusal, "COLUMN3", new Gson().toJson(low), "COLUMN4", 0)));
        json.put("D2_Data", List.of());
        json.put("success", 0);
        return json;
    }

    /**
     * Bill2.api: a bill posted as the JSON its OrderSummary builds (Call code, M_Data header, D_Data1 rows,
     * D_Data2 accounts). The bill is stored in 单据 / 单据明细 / 单据账户 (a saved bill of the same id is
     * replaced); a posted one (submit 1) moves the stock of its rows and the balances of its partner and
     * accounts. The answer is the NormalBillResp shape BillSubmitter.parseBillResponse reads: BillID and a
     * Result message; a refusal has no BillID and the reason in Result.
     */
    private Object bill2(Req req) throws SQLException {
        String book = bookOf(req.q("UID"));
        if (book == null) return fail("账套不存在或授权码不符：" + req.q("UID"));
        JsonObject bill;
        try {
            bill = JsonParser.parseString(req.text()).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail("单据数据无效：" + e.getMessage());
        }
        String code = bill.has("Call") ? bill.get("Call").getAsString() : "";
        JsonArray m = bill.has("M_Data") ? bill.getAsJsonArray("M_Data") : new JsonArray();
        JsonArray rows = bill.has("D_Data1") ? bill.getAsJsonArray("D_Data1") : new JsonArray();
        JsonArray accounts = bill.has("D_Data2") ? bill.getAsJsonArray("D_Data2") : new JsonArray();
        BillHead h = head(code, m);
        if (h == null) return fail("不支持的单据格式：" + code);
        if (rows.isEmpty()) return fail("单据没有明细，不能保存");
        // a posted sale priced under its goods' minimum price (-5002) or under the stock cost that Call 94 gives (-5003)
        // goes back to the app until its price guard lets it through: TeamNo and DZSign, flags of each row's sign
        if (code.equals("WL") && h.posted() && h.type() == 1) {
            Object refused = underFloor(rows, h, book, -5002, 1, "g.最低售价", "低于最低售价");
            if (refused == null) {
                refused = underFloor(rows, h, book, -5003, 0, "coalesce((select s.成本价 from 库存 s"
                        + " where s.商品ID = g.id and s.仓库ID = ?3 and s.批号 = ''), g.进价)", "低于成本价");
            }
            if (refused != null) return refused;
        }
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            try {
                int id = h.id() > 0 && exists(c, "select 1 from 单据 where id = ? and 单据状态 = 0", h.id()) ? h.id() : 0;
                if (id > 0) {
                    update(c, "delete from 单据明细 where 单据ID = ?", id);
                    update(c, "delete from 单据账户 where 单据ID = ?", id);
                    update(c, "delete from 费用明细 where 单据ID = ?", id);
                    update(c, "delete from 单据 where id = ?", id);
                } else {
                    id = intOf(c, "select coalesce(max(id), 0) + 1 from 单据");
                }
                String number = h.number().isEmpty() ? nextNumber(c, h) : h.number();
                if (exists(c, "select 1 from 单据 where 单据编号 = ? and id <> ?", number, id)) {
                    // a bill number is unique in the book, whatever the kind of the bill that holds it
                    c.rollback();
                    return fail("单据编号已存在：" + number);
                }
                BigDecimal paid = BigDecimal.ZERO;
                for (JsonElement e : accounts) {
                    JsonArray a = e.getAsJsonArray();
                    if (num(a, 2) <= 0 || dec(a, 3).signum() == 0) continue;
                    update(c, "merge into 单据账户 (单据ID, 账户ID, 金额) key (单据ID, 账户ID) values (?, ?, ?)", id, num(a, 2), dec(a, 3));
                    paid = paid.add(dec(a, 3));
                }
                boolean cash = code.equals("QL");
                int[] at = Orders.row(code);  // where the row builder puts goods, unit, quantity, price and amount
                BigDecimal total = BigDecimal.ZERO;
                int line = 0;
                for (JsonElement e : rows) {
                    JsonArray r = e.getAsJsonArray();
                    if (!cash && num(r, 0) < 0) continue;  // a line the app took off the bill (negated ListID) is dropped
                    line++;
                    if (cash) {
                        // a cash bill's rows are its subjects (accounts) with their money; a payment's or receipt's are
                        // the accounts paid through (单据账户), which its 账户明细 tab and the cash reports read
                        if (accountSign(h.type()) != 0) {
                            if (update(c, "update 单据账户 set 金额 = 金额 + ? where 单据ID = ? and 账户ID = ?", dec(r, 3), id, num(r, 2)) == 0) {
                                update(c, "insert into 单据账户 (单据ID, 账户ID, 金额) values (?, ?, ?)", id, num(r, 2), dec(r, 3));
                            }
                        } else {
                            update(c, "insert into 单据明细 (单据ID, 行号, 商品ID, 单位, 数量, 单价, 金额) values (?, ?, ?, '', 1, ?, ?)",
                                    id, line, num(r, 2), dec(r, 3), dec(r, 3));
                        }
                        // i5e: the rows of a fee bill are fee items: its fee lines, which the day's fee reports read
                        if (h.type() == 102 || h.type() == 103) {
                            update(c, "insert into 费用明细 (单据ID, 行号, 费用项目ID, 金额) values (?, ?, ?, ?)", id, line, num(r, 2), dec(r, 3));
                        }
                        total = total.add(dec(r, 3));
                        continue;
                    }
                    int goods = num(r, at[0]);
                    Table unit = query("select 单位名称, 换算率 from 商品单位 where id = ?1 and 商品ID = ?2", List.of(num(r, at[1]), goods), book);
                    if (unit.data().isEmpty()) unit = query("select 单位, 1 from 商品 where id = ?1", List.of(goods), book);
                    if (unit.data().isEmpty()) throw new IllegalArgumentException("商品不存在：" + goods);
                    BigDecimal qty = dec(r, at[2]);
                    BigDecimal money = at[4] < 0 ? qty.multiply(dec(r, at[3])) : dec(r, at[4]);
                    update(c, "insert into 单据明细 (单据ID, 行号, 商品ID, 单位, 数量, 单价, 金额) values (?, ?, ?, ?, ?, ?, ?)",
                            id, line, goods, unit.data().get(0).get(0), qty, dec(r, at[3]), money);
                    total = total.add(money);
                    if (h.posted() && code.equals("WL")) moveStock(c, h, num(r, 2), goods, qty.multiply(new BigDecimal(unit.data().get(0).get(1))));
                }
                BigDecimal amount = h.amount().signum() != 0 ? h.amount() : total;
                // i5e: a cash fee bill is paid in full: with no amount given, its (first) account pays all of it
                if (h.type() == 102 && paid.signum() == 0 && !accounts.isEmpty() && num(accounts.get(0).getAsJsonArray(), 2) > 0) {
                    update(c, "merge into 单据账户 (单据ID, 账户ID, 金额) key (单据ID, 账户ID) values (?, ?, ?)",
                            id, num(accounts.get(0).getAsJsonArray(), 2), amount);
                    paid = amount;
                }
                update(c, "insert into 单据 (id, 单据编号, 单据类型ID, 单据日期, 往来单位ID, 出库仓库ID, 入库仓库ID, 经手人ID, 部门ID,"
                                + " 制单人ID, 金额, 已结金额, 单据状态, 审核状态, 摘要) values (?, ?, ?, cast(? as date), ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)",
                        id, number, h.type(), h.date().isEmpty() ? null : h.date(), positive(h.partner()), positive(h.outStore()),
                        positive(h.inStore()), positive(h.staff()), positive(h.depart()), h.user(), amount,
                        cash ? amount : paid, h.posted() ? 1 : 0, h.notes());
                Orders.saveExtras(c, code, id, m);
                if (h.posted()) applyBalances(c, id, h.type(), h.partner(), amount, paid, rows, cash);
                c.commit();
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("BillID", id);
                json.put("Result", (h.posted() ? "单据已过账：" : "草稿已保存：") + number);
                json.put("success", 1);
                return json;
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                return fail("单据保存失败：" + e.getMessage());
            }
        }
    }

    private static Integer positive(int id) {
        return id > 0 ? id : null;
    }

    /** Stock of one posted row: out of the warehouse for sales, purchase returns and out bills, in for the others. */
    private static void moveStock(Connection c, BillHead h, int rowStore, int goods, BigDecimal base) throws SQLException {
        boolean out = switch (h.type()) {
            case 1, 3, 136, 7 -> true;
            default -> false;
        };
        int store = rowStore > 0 ? rowStore : out ? h.outStore() : h.inStore();
        if (store <= 0) store = h.type() == 7 ? h.outStore() : Math.max(h.outStore(), h.inStore());
        if (store <= 0) throw new IllegalArgumentException("单据没有仓库");
        if (h.type() == 5 || h.type() == 6) return;
        changeStock(c, store, goods, out ? base.negate() : base);
        if (h.type() == 7 && h.inStore() > 0) changeStock(c, h.inStore(), goods, base);
    }

    private static void changeStock(Connection c, int store, int goods, BigDecimal delta) throws SQLException {
        if (update(c, "update 库存 set 数量 = 数量 + ? where 仓库ID = ? and 商品ID = ? and 批号 = ''", delta, store, goods) == 0) {
            update(c, "insert into 库存 (仓库ID, 商品ID, 批号, 数量, 成本价) select ?, ?, '', ?, 进价 from 商品 where id = ?",
                    store, goods, delta, goods);
        }
    }

    /** How a receipt (101, a branch's 154) or a payment (100, a branch's 155) moves its accounts: +1, -1; 0 for others. */
    private static int accountSign(int type) {
        return type == 101 || type == 154 ? 1 : type == 100 || type == 155 ? -1 : 0;
    }

    /** A posted bill's partner balance (receivable for sales, payable for purchases) and its accounts. */
    private static void applyBalances(Connection c, int id, int type, int partner, BigDecimal amount, BigDecimal paid,
                                      JsonArray rows, boolean cash) throws SQLException {
        if (cash) {
            if (type == 102 || type == 103 || type == 105) {
                // i5e: fee bills and transfers pay out of the bill's accounts; an 一般费用单 owes the rest to its
                // partner, a 转款单 pays into the accounts of its rows
                update(c, "update 账户 set 余额 = 余额 - (select sum(a.金额) from 单据账户 a where a.账户ID = 账户.id and a.单据ID = ?)"
                        + " where id in (select 账户ID from 单据账户 where 单据ID = ?)", id, id);
                if (type == 103) update(c, "update 往来单位 set 应付余额 = 应付余额 + ? where id = ?", amount.subtract(paid), partner);
                for (JsonElement e : rows) {
                    if (type == 105) update(c, "update 账户 set 余额 = 余额 + ? where id = ?", dec(e.getAsJsonArray(), 3), num(e.getAsJsonArray(), 2));
                }
                return;
            }
            int sign = accountSign(type);
            if (sign == 0) return;
            for (JsonElement e : rows) {
                JsonArray r = e.getAsJsonArray();
                update(c, "update 账户 set 余额 = 余额 + ? where id = ?", dec(r, 3).multiply(BigDecimal.valueOf(sign)), num(r, 2));
            }
            update(c, "update 往来单位 set " + (sign > 0 ? "应收余额 = 应收余额" : "应付余额 = 应付余额") + " - ? where id = ?", amount, partner);
            return;
        }
        String column = switch (type) {
            case 1, 4 -> "应收余额";
            case 0, 3 -> "应付余额";
            default -> null;
        };
        if (column == null) return;
        BigDecimal sign = type == 4 || type == 3 ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        update(c, "update 往来单位 set " + column + " = " + column + " + ? where id = ?", amount.subtract(paid).multiply(sign), partner);
        BigDecimal flow = type == 1 || type == 3 ? BigDecimal.ONE : BigDecimal.ONE.negate();
        update(c, "update 账户 set 余额 = 余额 + (select sum(a.金额) from 单据账户 a where a.账户ID = 账户.id and a.单据ID = ?) * ?"
                + " where id in (select 账户ID from 单据账户 where 单据ID = ?)", id, flow, id);
    }

    /** The next number of a bill type (the SQL of Call 96). */
    private static String nextNumber(Connection c, BillHead h) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(Calls.sql(96, List.of()))) {
            ps.setObject(1, h.type());
            ps.setObject(2, h.date());
            ps.setObject(3, h.user());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "";
            }
        }
    }

    static int update(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        }
    }

    private static boolean exists(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static int intOf(Connection c, String sql) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /** The account books of an authorisation code (TEL, or the UID when TEL is empty). */
    private Object ztList(Req req) throws SQLException {
        String code = req.q("TEL").isEmpty() ? req.q("UID").split("/")[0] : req.q("TEL");
        return query("select 帐套标识, 帐套名称, 客户编码, 公司名称 from 帐套 where 授权码 = ?1 order by 帐套标识",
                List.of(code), "").json();
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
            String path = ex.getRequestURI().getPath();
            Route route = routes.get(path);
            Reply reply;
            if (route == null) {
                reply = json(404, fail("Not found: " + path));
            } else {
                Object result;
                try {
                    result = route.handle(new Req(ex.getRequestMethod(), path, query, body));
                } catch (Exception e) {
                    result = json(500, fail(e.toString()));
                }
                reply = result instanceof Reply r ? r : json(200, result);
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body());
            }
        } finally {
            ex.close();
        }
    }

    static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the server (port from args[0], default 32021) and keeps running. */
    public static void main(String[] args) {
        ErpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 32021);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("ERP stub listening on http://" + server.address() + "/");
    }
}
