// Stands in for the ERP server the app talks to (app/network/NetApis.java): a JDK HttpServer on
// 127.0.0.1 over an in-memory H2 database made fresh from erp.sql on every start. It serves
// PostData.api (Calls), ZTlist.api and Test.api; Info.api and GETKEYBYTEL.API belong to the licence
// side and always refuse. The platform session service (PlatformServer) and the cloud-print token
// service (CloudTokenServer) are mounted on the same port.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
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
        route("/Info.api", req -> refuse("授权服务不可用：本服务器不提供授权天数", true));
        route("/GETKEYBYTEL.API", req -> refuse("获取授权失败：本服务器不发放授权", false));
        new PlatformServer(this).mount();
        new CloudTokenServer().mount(this);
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
        if (info) json.put("Day", -1);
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
