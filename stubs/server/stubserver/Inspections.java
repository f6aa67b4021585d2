// Stands in for the ERP server's side of sales inspection behind Bill2.api: the "YH" payload (PromoOrderSubmit) records
// how far the lines of a sales draft are inspected, the "FLYH" payload (BillFormPage) saves a split inspection bill
// (分量验货单) of the lines picked, or deletes one when its AutoID comes negated.
package stubserver;

import static stubserver.ErpServer.dec;
import static stubserver.ErpServer.num;
import static stubserver.ErpServer.str;
import static stubserver.ErpServer.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

final class Inspections {
    private Inspections() {
    }

    static boolean handles(String code) {
        return code.equals("YH") || code.equals("FLYH");
    }

    /**
     * M_Data: [AutoID, bill no, date, time, notes, orderTypeId, state (YH: 1 part, 2 done), staffId, maker's staff id,
     * today, confirmed, userId, client]; D_Data1 rows: [line id (bill id * 1000 + line), AutoID, GUIdentity, inspected
     * quantity, inspection time, serials, notes]. The answer is BillID (the sales bill, or the split bill) and Result.
     */
    static Object save(ErpServer server, JsonObject bill) throws SQLException {
        JsonArray m = bill.getAsJsonArray("M_Data");
        JsonArray rows = bill.has("D_Data1") ? bill.getAsJsonArray("D_Data1") : new JsonArray();
        boolean split = bill.get("Call").getAsString().equals("FLYH");
        int autoId = num(m, 0);
        try (Connection c = server.connect()) {
            c.setAutoCommit(false);
            try {
                Object answer = split && autoId < 0 ? delete(c, -autoId) : split ? saveSplit(c, m, rows, autoId) : inspect(c, m, rows);
                c.commit();
                return answer;
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                return ErpServer.fail("验货保存失败：" + e.getMessage());
            }
        }
    }

    /** The inspected quantity, time and serials of each line of the sales draft, and the bill's inspection state. */
    private static Object inspect(Connection c, JsonArray m, JsonArray rows) throws SQLException {
        int billId = 0;
        for (JsonElement e : rows) {
            JsonArray r = e.getAsJsonArray();
            int line = num(r, 0);
            if (line <= 0) continue;  // goods not on the bill (0) and lines taken off (negated) are not recorded
            billId = line / 1000;
            update(c, "merge into 验货明细 (单据ID, 行号, 验货数量, 验货时间, 序列号) key (单据ID, 行号) values (?, ?, ?, ?, ?)",
                    billId, line % 1000, dec(r, 3), str(r, 4), str(r, 5));
        }
        if (billId == 0) return ErpServer.fail("没有本单商品的验货数据");
        String number = string(c, "select 单据编号 from 单据 where id = ? and 单据状态 = 0", billId);
        if (number == null) throw new IllegalArgumentException("单据不存在或已过账");
        update(c, "merge into 单据验货 (单据ID, 状态) key (单据ID) values (?, ?)", billId, num(m, 6) == 2 ? 2 : 1);
        return answer(billId, "验货已保存：" + number);
    }

    private static Object saveSplit(Connection c, JsonArray m, JsonArray rows, int autoId) throws SQLException {
        int original = 0;
        for (JsonElement e : rows) {
            int line = num(e.getAsJsonArray(), 0);
            if (line > 0) original = line / 1000;
        }
        if (original == 0) return ErpServer.fail("没有本单商品的验货数据");
        if (string(c, "select 单据编号 from 单据 where id = ? and 单据状态 = 0", original) == null) {
            throw new IllegalArgumentException("原单不存在或已过账");
        }
        int id = autoId > 0 && string(c, "select 单据编号 from 分量验货单 where id = ?", autoId) != null ? autoId : 0;
        if (id > 0) {
            update(c, "delete from 分量验货明细 where 验货单ID = ?", id);
            update(c, "delete from 分量验货单 where id = ?", id);
        } else {
            id = Integer.parseInt(string(c, "select coalesce(max(id), 0) + 1 from 分量验货单"));
        }
        String number = str(m, 1);
        update(c, "insert into 分量验货单 (id, 单据编号, 单据日期, 原单ID, 经手人ID, 制单人ID, 摘要) values (?, ?, cast(? as date), ?, ?, ?, ?)",
                id, number, str(m, 2), original, num(m, 7), num(m, 8), str(m, 4));
        int at = 0;
        for (JsonElement e : rows) {
            JsonArray r = e.getAsJsonArray();
            if (num(r, 0) <= 0 || dec(r, 3).signum() <= 0) continue;  // only the lines of the bill that were picked
            update(c, "insert into 分量验货明细 values (?, ?, ?, ?, ?, ?)", id, ++at, num(r, 0) % 1000, dec(r, 3), str(r, 4), str(r, 5));
        }
        if (at == 0) throw new IllegalArgumentException("没有验货数量");
        return answer(id, "分量验货单已保存：" + number);
    }

    private static Object delete(Connection c, int id) throws SQLException {
        if (update(c, "delete from 分量验货明细 where 验货单ID = ?", id) == 0
                && string(c, "select 单据编号 from 分量验货单 where id = ?", id) == null) {
            return Map.of("Result", "删除失败：单据不存在或已被删除", "BillID", id);
        }
        update(c, "delete from 分量验货单 where id = ?", id);
        return Map.of("Result", "删除成功", "BillID", -id);
    }

    private static Map<String, Object> answer(int id, String result) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("BillID", id);
        json.put("Result", result);
        json.put("success", 1);
        return json;
    }

    private static String string(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
