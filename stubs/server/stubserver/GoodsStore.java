// Stands in for the ERP server's goods save behind Call 136 (GoodsAddActivity): adds a goods record, or changes one,
// with its base unit and its category, origin and notes, and answers the message the app shows. erp.sql makes it the
// SQL function 保存商品, so the Call stays one query.
package stubserver;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class GoodsStore {
    private GoodsStore() {
    }

    /** Saves the goods (id -1: a new one) and returns "保存成功" or the reason it was refused. */
    public static String save(Connection c, int id, String code, String name, String barcode, String spec, String model,
            String origin, String unit, BigDecimal retail, int category, String notes) throws SQLException {
        if (name == null || name.isBlank() || unit == null || unit.isBlank()) return "失败：名称和单位不能为空";
        boolean isNew = id <= 0;
        if (!isNew && count(c, "select count(*) from 商品 where id = ?", id) == 0) return "失败：商品不存在";
        if (isNew) id = count(c, "select coalesce(max(id), 0) + 1 from 商品");
        if (code == null || code.isBlank()) code = String.format("P%03d", id);
        if (count(c, "select count(*) from 商品 where 编码 = ? and id <> ?", code, id) > 0) return "失败：编码" + code + "已存在";
        BigDecimal price = retail == null ? BigDecimal.ZERO : retail;
        if (isNew) {
            run(c, "insert into 商品 (id, 编码, 名称, 条码, 规格, 型号, 单位, 进价, 售价, 零售价, 最低售价, 会员价) values"
                    + " (?, ?, ?, ?, ?, ?, ?, 0, ?, ?, 0, ?)", id, code, name, barcode, spec, model, unit, price, price, price);
            run(c, "insert into 商品单位 (商品ID, 单位名称, 换算率, 条码, 售价) values (?, ?, 1, ?, ?)", id, unit, barcode, price);
        } else {
            run(c, "update 商品 set 编码 = ?, 名称 = ?, 条码 = ?, 规格 = ?, 型号 = ?, 单位 = ?, 零售价 = ? where id = ?",
                    code, name, barcode, spec, model, unit, price, id);
            run(c, "update 商品单位 set 单位名称 = ?, 条码 = ? where 商品ID = ? and 换算率 = 1", unit, barcode, id);
        }
        run(c, "merge into 商品资料 (商品ID, 分类ID, 产地, 商品描述) key (商品ID) values (?, ?, ?, ?)", id, category, origin, notes);
        return "保存成功";
    }

    private static int count(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static void run(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }
}
