// Stands in for the platform sign-in / session service of com/fensatra/breath/ServerAuthApi.kt
// (WebApi/Login, LoginSAAS, LoginOut, LoginOutSAAS, DogHeart, GetZTList, GetZTListSAAS, GetToken,
// IsOnLine, GetCustomerDB). Plain: sessions live in memory, users and books come from the ERP stub's
// database, request signatures are not checked. Envelope: {"StatusCode":200,"info":"ok","Data":...};
// a failure has another StatusCode and info = the message.
package stubserver;

import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PlatformServer {
    private record Session(String ztid, String user) {
    }

    private final ErpServer erp;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    PlatformServer(ErpServer erp) {
        this.erp = erp;
    }

    void mount() {
        erp.route("/WebApi/GetToken", this::getToken);
        erp.route("/WebApi/GetZTList", r -> ok(erp.query(ZT + " order by 平台ID", List.of(), "").data().stream().map(PlatformServer::zt).toList()));
        erp.route("/WebApi/GetZTListSAAS", r -> {
            List<List<String>> rows = erp.query(ZT + " where 客户编码 = ?1 and 帐套名称 = ?2", List.of(r.q("mobile"), r.q("dbname")), "").data();
            return rows.isEmpty() ? fail(404, "未找到账套：" + r.q("dbname"), null) : ok(zt(rows.get(0)));
        });
        erp.route("/WebApi/Login", r -> login(r, null));
        erp.route("/WebApi/LoginSAAS", r -> login(r, r.q("CustCode")));
        erp.route("/WebApi/LoginOut", r -> logout(r.q("szSession"), null));
        erp.route("/WebApi/LoginOutSAAS", r -> logout(r.q("szSession"), r.q("ztid")));
        erp.route("/WebApi/DogHeart", r -> sessions.containsKey(r.q("szSession"))
                ? ok(breath("", true, r.q("szSession"))) : fail(401, "会话已失效，请重新登录", breath("会话已失效，请重新登录", false, "")));
        erp.route("/WebApi/IsOnLine", r -> ok(map("ErrMessage", "", "IsOnLine", sessions.containsKey(r.q("szSession")), "success", true)));
        erp.route("/WebApi/GetCustomerDB", r -> erp.query("select 1 from 帐套 where 客户编码 = ?1", List.of(r.q("custcode")), "").data().isEmpty()
                ? fail(404, "客户编码不存在：" + r.q("custcode"), map("address", "", "outernet", null, "port", "", "success", false, "ErrMessage", "客户编码不存在"))
                : ok(map("address", "127.0.0.1", "outernet", null, "port", String.valueOf(erp.port()), "success", true, "ErrMessage", "")));
    }

    private static final String ZT = "select 授权码, 客户编码, 帐套名称, 平台ID, 帐套标识, 公司名称 from 帐套";

    private static Map<String, Object> zt(List<String> row) {
        return map("AuthCode", row.get(0), "CustCode", row.get(1), "DBName", row.get(2), "ID", row.get(3), "SMSPL", null,
                "SybCheck", 0, "ZTAbst", row.get(4), "ZTName", row.get(2), "ZTPwd", null, "ZTRemark", row.get(5),
                "flgBak", "0", "flgUse", "1", "flgVer", "1");
    }

    private Object getToken(ErpServer.Req r) throws SQLException {
        String staff = r.q("staffId").isEmpty() ? "1" : r.q("staffId");
        if (erp.query("select 1 from 用户 where cast(id as varchar) = ?1 and 停用 = 0", List.of(staff), "").data().isEmpty()) {
            return fail(404, "用户不存在：" + staff, null);
        }
        String expire = OffsetDateTime.now().plusHours(2).withNano(0).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        return ok(map("ExpireTime", expire, "SignToken", UUID.randomUUID().toString().replace("-", ""), "StaffId", Integer.parseInt(staff)));
    }

    /** Checks book (and customer code for SAAS) and user; a user already on line is reported unless merged. */
    private Object login(ErpServer.Req r, String custCode) throws SQLException {
        String ztid = r.q("ztid");
        if (erp.query("select 1 from 帐套 where 平台ID = ?1 and (?2 is null or 客户编码 = ?2)", java.util.Arrays.asList(ztid, custCode), "").data().isEmpty()) {
            return fail(404, "账套不存在：" + ztid, loginInfo("账套不存在", false, ""));
        }
        String user = r.q("username");
        if (erp.query("select 1 from 用户 where 用户名 = ?1 and 密码 = ?2 and 停用 = 0", List.of(user, r.q("pwd")), "").data().isEmpty()) {
            return fail(401, "用户名或密码错误", loginInfo("用户名或密码错误", false, ""));
        }
        Session session = new Session(ztid, user);
        if (sessions.containsValue(session)) {
            if (Boolean.parseBoolean(r.q("IsMergeRepeatLoginUser"))) {
                sessions.values().removeIf(session::equals);
            } else if (Boolean.parseBoolean(r.q("IsCheckRepeatLoginUser"))) {
                Map<String, Object> info = loginInfo("当前用户已在其它设备登录", false, "");
                info.put("onlineUserRepeart", true);
                return ok(info);
            }
        }
        String id = UUID.randomUUID().toString();
        sessions.put(id, session);
        return ok(loginInfo("", true, id));
    }

    private Object logout(String id, String ztid) {
        Session session = sessions.get(id);
        if (session == null || (ztid != null && !ztid.equals(session.ztid()))) {
            return fail(401, "会话不存在", breath("会话不存在", false, id));
        }
        sessions.remove(id);
        return ok(breath("", true, id));
    }

    private static Map<String, Object> loginInfo(String message, boolean success, String session) {
        return map("ErrMessage", message, "success", success, "onlineUserRepeart", false, "szSession", session);
    }

    private static Map<String, Object> breath(String message, boolean success, String session) {
        return map("ErrMessage", message, "success", success, "szSession", session);
    }

    private static Map<String, Object> ok(Object data) {
        return map("StatusCode", 200, "info", "ok", "Data", data);
    }

    private static Map<String, Object> fail(int status, String info, Object data) {
        return map("StatusCode", status, "info", info, "Data", data);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }
}
