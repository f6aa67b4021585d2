// Stands in for the cloud printing service the app's cloud printers go through (app/network/PrinterApi.java,
// printing/RemotePrintJob.kt; the app's address for it is the setting "cloudprint_url", by default
// https://mcp.jolimark.com/mcp/v3/sys/): bind and unbind printers by device code and check code, look up a printer
// and its status, and the print calls PrintFile (a page image) and PrintRichHtmlCode (an HTML receipt). Plain: it
// commands no printer. Its printers are the table 云打印设备; what it is sent to print is kept in 云打印记录. Every
// answer is {return_code (0 = done), return_msg, return_data}.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class CloudPrintServer {
    /** The path the app's setting "cloudprint_url" ends with. */
    static final String BASE = "/mcp/v3/sys/";
    private final ErpServer server;

    CloudPrintServer(ErpServer server) {
        this.server = server;
    }

    void mount() {
        server.route(BASE + "QueryPrinterStatus", r -> bound(form(r), "device_id", this::status));
        server.route(BASE + "QueryPrinterInfo", r -> bound(form(r), "device_id", this::info));
        server.route(BASE + "CheckPrinterEnableBind", r -> bound(form(r), "device_id", id -> "1"));
        server.route(BASE + "BindPrinter", r -> bind(form(r)));
        server.route(BASE + "UnBindPrinter", r -> bound(form(r), "device_id",
                id -> update("update 云打印设备 set 已绑定 = 0 where device_id = ?1", id)));
        server.route(BASE + "PrintFile", r -> print(form(r), "PrintFile"));
        server.route(BASE + "PrintRichHtmlCode", r -> print(form(r), "PrintRichHtmlCode"));
    }

    /** Query and form fields of a request (names matched ignoring case). */
    private static Map<String, String> form(ErpServer.Req req) {
        Map<String, String> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        all.putAll(req.query());
        for (String pair : req.text().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                all.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return all;
    }

    private static Map<String, Object> answer(int code, String msg, Object data) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("return_code", code);
        json.put("return_msg", msg);
        json.put("return_data", data);
        return json;
    }

    private interface Lookup {
        Object of(String deviceId) throws SQLException;
    }

    private List<List<String>> rows(String sql, Object... params) throws SQLException {
        return server.query(sql, List.of(params), "").data();
    }

    private String update(String sql, Object... params) throws SQLException {
        server.query("select count(*) from final table (" + sql + ")", List.of(params), "");
        return "";
    }

    /** 10001 without a token, 10204 for a printer that is not bound, else the lookup's data. */
    private Object bound(Map<String, String> f, String field, Lookup lookup) throws SQLException {
        if (f.getOrDefault("access_token", "").isEmpty()) return answer(10001, "access_token 无效", null);
        String id = f.getOrDefault(field, "");
        if (rows("select 1 from 云打印设备 where device_id = ?1 and 已绑定 = 1", id).isEmpty()) {
            return answer(10204, "打印机未绑定", null);
        }
        return answer(0, "成功", lookup.of(id));
    }

    /** device_codes "<code>#<check code>": binds a known printer whose check code matches. */
    private Object bind(Map<String, String> f) throws SQLException {
        if (f.getOrDefault("access_token", "").isEmpty()) return answer(10001, "access_token 无效", null);
        String[] code = f.getOrDefault("device_codes", "").split("#");
        if (code.length != 2) return answer(10201, "设备编码格式错误", null);
        List<List<String>> found = rows("select 已绑定 from 云打印设备 where device_id = ?1 and 校验码 = ?2", code[0], code[1]);
        if (found.isEmpty()) return answer(10201, "设备编码或校验码错误", null);
        if ("1".equals(found.get(0).get(0))) return answer(10205, "打印机已绑定", null);
        update("update 云打印设备 set 已绑定 = 1 where device_id = ?1", code[0]);
        return answer(0, "绑定成功", "");
    }

    private Map<String, Object> info(String id) throws SQLException {
        List<String> row = rows("select 型号ID, 型号 from 云打印设备 where device_id = ?1", id).get(0);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("device_id", id);
        info.put("devicetype_id", Integer.parseInt(row.get(0)));
        info.put("devicetype_name", row.get(1));
        info.put("firmware_version", "1.0");
        info.put("last_FirmwareVersion", "1.0");
        info.put("last_varversion", "1");
        info.put("var_version", "1");
        return info;
    }

    private Map<String, Object> status(String id) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("device_id ", id);
        status.put("status_code", 1);
        status.put("status_msg", "在线");
        return status;
    }

    /** Keeps the job in 云打印记录 and answers each printer's state. */
    private Object print(Map<String, String> f, String kind) throws SQLException {
        if (f.getOrDefault("access_token", "").isEmpty()) return answer(10001, "access_token 无效", null);
        String devices = f.getOrDefault("device_ids", "");
        List<Map<String, Object>> states = new ArrayList<>();
        for (String id : devices.split(",")) {
            if (rows("select 1 from 云打印设备 where device_id = ?1 and 已绑定 = 1", id).isEmpty()) {
                return answer(10204, "打印机未绑定:" + id, null);
            }
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("print_code", id);
            state.put("state_code", 1);
            state.put("status_msg", "已提交打印");
            states.add(state);
        }
        update("insert into 云打印记录 (接口, device_ids, cus_orderid, copies, 内容) values (?1, ?2, ?3, ?4, ?5)",
                kind, devices, f.getOrDefault("cus_orderid", ""), Integer.parseInt(f.getOrDefault("copies", "1").trim()),
                f.getOrDefault("bill_content", ""));
        Map<String, Object> json = answer(0, "打印任务已提交", "");
        json.put("printer_state", states);
        return json;
    }
}
