/*
 * Resolves the unit price, discount, tax rate, discounted price and cost price for one bill line.
 * It runs SQL text held in string resources against a local SQLite database. resolvePrices reads a
 * positional argument array and tries price sources in a fixed order: tracking prices, special
 * price, member price, retail or customer price level, and then the configured price rules in
 * matchPriceRule. Every successful lookup writes into the shared results map, mostly through
 * loadPriceRow. Later steps fill defaults, compute the discounted price and fall back to
 * loadCostPrice when no positive cost was found.
 */
package app.network;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fensatra.lite.R;

import app.util.AppUtils;
import app.util.BillUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriceResolver {

    /**
     * Created once per instance and only ever added to, so entries from an earlier resolvePrices
     * call are still present in a later call on the same instance. loadPriceRow reads "折扣" from
     * here before writing, so earlier steps affect later ones.
     */
    private Map results = new HashMap();
    private Resources resources;

    public PriceResolver(Resources resources) {
        this.resources = resources;
    }

    // ── 私有工具 ──────────────────────────────────────────────
    private int queryInt(SQLiteDatabase db, String sql, int col, String... args) {
        // Returns column col of the first row as an int, or 0 when the query returns no row; the
        // cursor is closed before returning.
        Cursor c = db.rawQuery(sql, args);
        int val = c.moveToFirst() ? c.getInt(col) : 0;
        c.close();
        return val;
    }

    /**
     * Scans the rule rows from the cursor's current position and stops at the first rule whose
     * lookup gives a positive "单价", labelling "取价类型" with that source. Codes matching none of the
     * seven suffixes are skipped. If no rule succeeds, the loop runs past the last row and this
     * method writes nothing.
     */
    private void matchPriceRule(SQLiteDatabase db, Cursor bs94, String[] priceArgs) {
        while (!bs94.isAfterLast()) {
            String code = bs94.getString(0);
            // Only the last five characters are tested, so a code "AB00024" becomes "00024" and
            // selects the warehouse price query.
            if (code.length() > 5) {
                code = code.substring(code.length() - 5);
            }
            // After trimming, a code of five or fewer characters contains a five-digit suffix only
            // if it equals it, so each row matches at most one branch.
            if (code.contains("00027")) {
                String sql = resources.getString(R.string.getUnitPrice);
                // rawQuery binds arguments by position, so the order and repetition of indexes
                // here must match the placeholders in each resource SQL.
                if (loadPriceRow(db, sql, priceArgs[9], priceArgs[9], priceArgs[2], priceArgs[1], priceArgs[3])) {
                    results.put("取价类型", "往来单位价格");
                    return;
                }
            } else if (code.contains("00024")) {
                String sql = resources.getString(R.string.getStorPrice);
                if (loadPriceRow(db, sql, priceArgs[9], priceArgs[9], priceArgs[2], priceArgs[1], priceArgs[3], priceArgs[4])) {
                    results.put("取价类型", "仓库价格");
                    return;
                }
            } else if (code.contains("00025")) {
                String sql = resources.getString(R.string.getDeptPrice);
                if (loadPriceRow(db, sql, priceArgs[9], priceArgs[9], priceArgs[2], priceArgs[1], priceArgs[3], priceArgs[11])) {
                    results.put("取价类型", "部门价格");
                    return;
                }
            } else if (code.contains("00009")) {
                String sql = resources.getString(R.string.getUnitLogPrice);
                if (loadPriceRow(db, sql, priceArgs[2], priceArgs[1], priceArgs[3], priceArgs[9])) {
                    results.put("取价类型", "往来单位价格跟踪");
                    return;
                }
            } else if (code.contains("00010")) {
                String sql = resources.getString(R.string.getStockLogPrice);
                if (loadPriceRow(db, sql, priceArgs[4], priceArgs[1], priceArgs[3], priceArgs[9])) {
                    results.put("取价类型", "仓库价格跟踪");
                    return;
                }
            } else if (code.contains("00026")) {
                String sql = resources.getString(R.string.getDefaultPrice);
                if (loadPriceRow(db, sql, priceArgs[9], priceArgs[1], priceArgs[3])) {
                    results.put("取价类型", "默认商品价格");
                    return;
                }
            } else if (code.contains("00023")) {
                String sql = resources.getString(R.string.getQuotePrice);
                if (loadPriceRow(db, sql, priceArgs[2], priceArgs[1], priceArgs[3], priceArgs[7], priceArgs[7])) {
                    results.put("取价类型", "报价单价格");
                    return;
                }
            }
            // Reached only when the rule gave no positive price; a match returns before advancing.
            bs94.moveToNext();
        }
    }

    /**
     * Fallback cost price taken from product data. It first asks which unit to cost in, then reads
     * that unit's product row, then walks the cost settings and picks a column by serial number.
     */
    private void loadCostPrice(String[] priceArgs, SQLiteDatabase db) {
        String unitId = priceArgs[3];
        Cursor c = db.rawQuery(resources.getString(R.string.getCosPriceUnit),
                new String[]{priceArgs[1], priceArgs[9], priceArgs[3]});
        // A returned unit replaces the caller's unit in args[3].
        if (c.moveToFirst()) unitId = c.getString(0);
        c.close();
        c = db.rawQuery(resources.getString(R.string.bs66), new String[]{priceArgs[1], unitId});
        // Stays "0" when no product row exists for the unit.
        String costPrice = "0";
        if (c.moveToFirst()) {
            List<String> records = new ArrayList<String>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                records.add(c.getString(i));
            }
            c.close();
            // After two removals, records.get(k) holds column k + 2 of the product row.
            records.remove(0);
            records.remove(0);
            c = db.rawQuery(resources.getString(R.string.getCosPriceSet), new String[]{priceArgs[9]});
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String code = c.getString(0);
                    // Only codes longer than nine characters are cut to their last five; shorter
                    // codes are parsed whole.
                    if (code.length() > 9) {
                        code = code.substring(code.length() - 5);
                    }
                    // Serial 1 reads index 13, serial 7 reads index 12, serials below 7 read their
                    // own index, and larger ones read serial - 1; for example, serial 9 reads
                    // index 8, which is row column 10.
                    int serial = AppUtils.toInt(code);
                    if (serial == 1) {
                        costPrice = records.get(13);
                    } else if (serial == 7) {
                        costPrice = records.get(12);
                    } else if (serial < 7) {
                        costPrice = records.get(serial);
                    } else {
                        costPrice = records.get(serial - 1);
                    }
                    // The scan stops only on a positive price whose second column is 1. Otherwise
                    // later rows overwrite costPrice, so the last row's value is kept even if it
                    // is zero.
                    if (AppUtils.toBigDecimal(costPrice).doubleValue() > 0) {
                        if (AppUtils.toInt(c.getString(1)) == 1) {
                            break;
                        }
                    }
                    c.moveToNext();
                }
            }
        }
        // Closes the settings cursor, or the product cursor when the product row was missing; the
        // product cursor was already closed above in the other case.
        c.close();
        this.results.put("成本单价", costPrice);
    }

    /**
     * Copies the first row into a map keyed by column name and commits it only when "单价" is
     * positive. It writes price and tax rate, but writes discount only when the current discount
     * is not positive, so a discount set earlier, for example by a special price, is kept. It
     * returns false and leaves results unchanged when there is no row or the price is not
     * positive.
     */
    private boolean loadPriceRow(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            if (c.moveToFirst()) {
                HashMap pv = new HashMap();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    pv.put(c.getColumnName(i), c.getString(i));
                }
                if (AppUtils.toBigDecimal(pv.get("单价")).compareTo(BigDecimal.ZERO) > 0) {
                    results.put("单价", (String) pv.get("单价"));
                    results.put("税率", (String) pv.get("税率"));
                    if (AppUtils.toBigDecimal(results.get("折扣")).doubleValue() <= 0) {
                        results.put("折扣", (String) pv.get("折扣"));
                    }

                    return true;
                }
            }
        } finally {
            // Closing in finally releases the cursor even if a value conversion throws.
            c.close();
        }
        return false;
    }


    // ── 主入口方法 ──────────────────────────────────────────────
    public Map resolvePrices(String[] bs85, SQLiteDatabase db, boolean isRetail) {
        // The sale type from bs85[0] selects which price sources are tried below.
        int saleType = AppUtils.toInt(bs85[0]);

        // 商品价格跟踪
        if (7 == saleType || 1002 == saleType) {
            if (7 == saleType) {
                // Column 2 of the first parameter row decides the tracking source. A value of 1
                // uses stock price tracking; any other value, including 0 for no row, uses the
                // bs94 query.
                int refControl = queryInt(db, resources.getString(R.string.bs140), 2, "0001400008", "00014", "0");
                if (refControl == 1) {  //需要参照控制
                    String sql = resources.getString(R.string.getStockLogPrice);
                    loadPriceRow(db, sql, bs85[4], bs85[1], bs85[3], "2");
                } else {
                    String sql = resources.getString(R.string.bs94);
                    // Same positional layout as the retail and customer-level calls below; the
                    // literal "15" fills the eight level slots that those calls fill with their
                    // own level value.
                    loadPriceRow(db, sql, bs85[8], "15", "15", "15", "15", bs85[8], "15", "15", "15", "15", bs85[10], bs85[1], bs85[3]);
                }
            } else {
                String sql = resources.getString(R.string.bs94);
                loadPriceRow(db, sql, bs85[8], "15", "15", "15", "15", bs85[8], "15", "15", "15", "15", bs85[10], bs85[1], bs85[3]);
            }
        }

        // 成本单价：数量为 0 或标志列不为 1 时取加权平均，否则按行累计到所需数量
        Cursor costCursor = db.rawQuery(resources.getString(R.string.getStockCosPrice),
                new String[]{bs85[4], bs85[1], bs85[3], bs85[14], bs85[14]});
        // unitRate defaults to 1 when there are no stock rows and is reused by the sale type "9"
        // branch at the end.
        BigDecimal quantity = AppUtils.toBigDecimal(bs85[13]);
        BigDecimal unitRate = BigDecimal.ONE;
        String costPrice = "";
        if (costCursor.moveToFirst()) {
            boolean zeroQuantity = quantity.compareTo(BigDecimal.ZERO) == 0;
            BigDecimal totalQty = BigDecimal.ZERO;
            unitRate = new BigDecimal(costCursor.getString(4));
            BigDecimal baseQty = quantity.multiply(unitRate);
            // With a non-zero quantity and flag column 3 equal to 1, rows are summed until they
            // cover the base quantity, and the excess is removed at that row's unit cost. Example:
            // base quantity 10, rows (amount 60, qty 6, price 10) and (80, 8, 10). After the
            // second row qty is 14 and amount 140; subtracting 10 × 4 gives 100, and 100 / 10
            // gives 10.00000000.
            if (!zeroQuantity && costCursor.getDouble(3) == 1.0) {
                BigDecimal totalAmount = totalQty;
                while (!costCursor.isAfterLast()) {
                    totalQty = totalQty.add(new BigDecimal(costCursor.getString(1)));
                    totalAmount = totalAmount.add(new BigDecimal(costCursor.getString(0)));
                    if (totalQty.compareTo(baseQty) >= 0) {
                        totalAmount = totalAmount.subtract(new BigDecimal(costCursor.getString(2))
                                .multiply(totalQty.subtract(baseQty)));
                        costPrice = totalAmount.divide(baseQty, 8, RoundingMode.HALF_UP).toPlainString();
                        break;
                    }
                    costCursor.moveToNext();
                }
                // When the rows never cover the base quantity, the average of what was found is
                // used instead.
                if (totalQty.compareTo(baseQty) < 0) {
                    costPrice = totalAmount.divide(totalQty, 8, RoundingMode.HALF_UP).toPlainString();
                }
            } else {
                BigDecimal totalAmount = totalQty;
                while (!costCursor.isAfterLast()) {
                    totalAmount = totalAmount.add(new BigDecimal(costCursor.getString(0)));
                    totalQty = totalQty.add(new BigDecimal(costCursor.getString(1)));
                    costCursor.moveToNext();
                }
                // Plain weighted average over all rows; costPrice stays "" if the total quantity
                // is zero.
                if (totalQty.compareTo(BigDecimal.ZERO) > 0) {
                    costPrice = totalAmount.divide(totalQty, 8, RoundingMode.HALF_UP).toPlainString();
                }
            }
        }
        costCursor.close();
        results.put("成本单价", costPrice);

        // 特价
        if (1 == saleType || 6 == saleType) {
            String sql = resources.getString(R.string.getBsTjPrice);
            // The current week key is passed so the query can match date-limited special prices.
            Cursor c = db.rawQuery(sql, new String[]{bs85[10], bs85[10], bs85[1], bs85[3], BillUtils.getCurrentWeekKey(), bs85[2], bs85[4]});
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    // Only the first row with a positive first column is taken, and all of its
                    // columns are copied into results by name, overwriting earlier values.
                    if (c.getDouble(0) > 0) {
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            results.put(c.getColumnName(i), c.getString(i));
                        }
                        break;
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }

        // 会员价
        if (AppUtils.toBigDecimal(results.get("单价")).doubleValue() == 0 &&
                (1 == saleType || 4 == saleType) && !BillUtils.isEmptyValue(bs85[10])) {
            String sql = resources.getString(R.string.getVipGoodsPrice);
            // Member price is tried only when no price was found yet, for sale types 1 or 4, and
            // only with a member value in bs85[10]. The first row is copied without checking its
            // price.
            Cursor c = db.rawQuery(sql, new String[]{bs85[10], bs85[1], bs85[1], bs85[3], bs85[10], bs85[1], bs85[3]});
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    results.put(c.getColumnName(i), c.getString(i));
                }
                results.put("取价类型", "会员价");
            }
            c.close();
        }

        // 零售价
        if (isRetail && AppUtils.toBigDecimal(results.get("单价")).doubleValue() <= 0) {
            // Parameter 24 supplies the price level. Parameter 27 equal to 1 tries the warehouse
            // retail price first.
            int posLsxx24 = queryInt(db, resources.getString(R.string.useStockPrice), 0, "POS_LSXX_24");
            int posLsxx27 = queryInt(db, resources.getString(R.string.useStockPrice), 0, "POS_LSXX_27");
            String paramValue = String.valueOf(posLsxx24);
            boolean matched = false;
            if (posLsxx27 == 1) {
                String sql = resources.getString(R.string.getRetailStorPrice);
                matched = loadPriceRow(db, sql, paramValue, bs85[1], bs85[3], bs85[4]);
            }
            if (!matched) {
                String sql = resources.getString(R.string.bs94);
                loadPriceRow(db, sql, bs85[8], paramValue, paramValue, paramValue, paramValue, bs85[8], paramValue, paramValue, paramValue, paramValue, bs85[10], bs85[1], bs85[3]);
            }
            // The label is set to retail even when neither lookup found a price.
            results.put("取价类型", "零售价");
        } else if (!"0".equals(bs85[6]) && AppUtils.toBigDecimal(results.get("单价")).doubleValue() == 0) {
            String sql = resources.getString(R.string.bs94);
            loadPriceRow(db, sql, bs85[8], bs85[6], bs85[6], bs85[6], bs85[6], bs85[8], bs85[6], bs85[6], bs85[6], bs85[6], bs85[10], bs85[1], bs85[3]);
            // The customer level indexes the label array directly, so level 3 takes element 3.
            String label = resources.getStringArray(R.array.customer_price)[AppUtils.toInt(bs85[6])];
            results.put("取价类型", label);
        } else if (results.isEmpty() || AppUtils.toBigDecimal(results.get("单价")).doubleValue() == 0) {
            Cursor cursor = db.rawQuery(resources.getString(R.string.getPriceSet), new String[]{bs85[9]});
            if (cursor.moveToFirst()) {
                matchPriceRule(db, cursor, bs85);
            }
            cursor.close();
        }

        if (results.isEmpty() || AppUtils.toBigDecimal(results.get("单价")).doubleValue() == 0) {
            results.put("单价", "0");
        }
        // A missing or zero discount becomes "100", meaning full price.
        if (!((Map) results).containsKey("折扣") || AppUtils.toBigDecimal(results.get("折扣")).doubleValue() == 0) {
            results.put("折扣", "100");
        }
        BigDecimal unitPrice = AppUtils.toBigDecimal(results.get("单价"));
        BigDecimal discount = AppUtils.toBigDecimal(results.get("折扣"));
        // Price × discount / 100 at priceScale with HALF_UP. For example, 12.50 × 85 / 100 =
        // 10.625 becomes 10.63 if priceScale is 2.
        BigDecimal discountedPrice = unitPrice.multiply(discount).divide(BigDecimal.valueOf(100), BillUtils.priceScale, RoundingMode.HALF_UP);
        results.put("折扣单价", discountedPrice.toPlainString());

        if (results.get("税率") == null) {
            Cursor c = db.rawQuery(resources.getString(R.string.getProductTax), new String[]{bs85[9], bs85[1], bs85[3]});
            if (c.moveToFirst()) {
                // The product query's first column name is used as the key, not a fixed "税率".
                results.put(c.getColumnName(0), c.getString(0));
            } else {
                results.put("税率", "0");
            }
            c.close();
        }

        if (!results.containsKey("特价")) {
            results.put("特价", "");
        }

        // The product-based cost is used only when the stock-based cost is not positive.
        if (AppUtils.toBigDecimal(results.get("成本单价")).doubleValue() <= 0) {
            loadCostPrice(bs85, db);
        }

        if (!results.containsKey("成本单价")) {
            results.put("成本单价", "0");
        }


        // Sale type "9" replaces the price with cost × unitRate and recomputes the discounted
        // price using the discount already settled.
        if ("9".equals(bs85[0])) {
            results.put("单价", AppUtils.toBigDecimal(results.get("成本单价")).multiply(unitRate).toPlainString());
            results.put("折扣单价", AppUtils.toBigDecimal(results.get("单价")).multiply(AppUtils.toBigDecimal(results.get("折扣")))
                    .divide(BillUtils.HUNDRED, BillUtils.priceScale, RoundingMode.HALF_UP).toPlainString());
        }
        return results;
    }
}
