/*
 * Static helpers for an Android business app: they turn loose Object values, often map cells, into
 * numbers, booleans and display strings, hash and AES-transform bytes, style chart renderers,
 * drive the app-update dialogs, map menu keys to screen classes and list the tables to sync. Most
 * number formatting runs through formatNumber and trimDecimal, and many one-line methods further
 * down only forward to them or to the converters. The limit checks format a value with
 * formatAmount and then count its BigDecimal precision. The update flow is a chain of callbacks:
 * showVersionUpdateDialog, then downloadUpdate, then showInstallDialog, then installApk. Two
 * pieces of static state are shared: sharedBuilder, used only under its own lock, and activityMap,
 * filled on first use.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.CustomerManage;
import com.fensatra.t1fxzyb.activity.DailyReport;
import com.fensatra.t1fxzyb.activity.GoodsManage;
import com.fensatra.t1fxzyb.activity.MemberShipSearch;
import com.fensatra.t1fxzyb.activity.MembersBirthday;
import com.fensatra.t1fxzyb.activity.NegativeStore;
import com.fensatra.t1fxzyb.activity.NowStockSearch;
import com.fensatra.t1fxzyb.activity.OutTimePay;
import com.fensatra.t1fxzyb.activity.OutTimeRec;
import com.fensatra.t1fxzyb.activity.PurchaseList;
import com.fensatra.t1fxzyb.activity.Ranking;
import com.fensatra.t1fxzyb.activity.Report;
import com.fensatra.t1fxzyb.activity.ShelfLife;
import com.fensatra.t1fxzyb.activity.SignInActivity;
import com.fensatra.t1fxzyb.activity.StockLowerLimit;
import com.fensatra.t1fxzyb.activity.StockUpperLimit;
import com.fensatra.t1fxzyb.activity.TakePicActivity;

import fragments.PartnerCostList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import app.report.DownloadDialogFragment;

import kotlin.Triple;
import kotlin.Unit;

/**
 * 系统工具类
 */
public abstract class AppUtils {
    /**
     * The whole string must be an optional minus and 1 to 10 digits, so "-5" and "007" match but
     * "3.0" and an 11-digit string do not. A 10-digit match can still exceed int range, and
     * toIntOr catches that case.
     */
    public final static Pattern INTEGER_PATTERN = Pattern.compile("^-?[0-9]{1,10}");
    /**
     * Accepts an optional minus, optional integer digits, an optional dot, at least one trailing
     * digit and an optional exponent. So ".5", "-3" and "1.2E-3" match, while "5.", "+1" and " 1"
     * do not.
     */
    public final static Pattern NUMBER_PATTERN = Pattern.compile("-?(\\d+)?\\.?\\d+([e|E]-?\\d+)?");
    /**
     * Reused by every formatNumber call to build results, which is why each use clears it first
     * and holds its monitor.
     */
    private final static StringBuilder sharedBuilder = new StringBuilder();
    /**
     * Starts empty; getMenuActivities fills it on the first call and returns this same instance
     * afterwards.
     */
    private final static Map<String, Class<?>> activityMap = new HashMap<>();

    /**
     * 获取消息摘要
     */
    public static String md5(InputStream inputStream) {
        // Returns the lowercase hex digest, 32 characters for MD5's 16 bytes, and closes the
        // stream once digesting ends. If the algorithm is unavailable or reading fails, it returns
        // the empty string.
        String hash = "";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            int len;
            byte[] buf = new byte[256];
            do {
                // read returns -1 at end of stream; the inner loop then runs zero times and the
                // do-while exits on the negative length.
                len = inputStream.read(buf);
                for (int i = 0; i < len; i++) {
                    digest.update(buf[i]);
                }
            } while (len >= 0);

            byte[] b = digest.digest();
            StringBuilder buffer = new StringBuilder();
            for (byte aB : b) {
                // Masking turns the signed byte into 0..255: byte -1 becomes 255 and prints "ff",
                // and 0x0a gets a leading zero to print "0a", so every byte takes exactly two
                // characters.
                len = aB & 0xff;
                if (len < 0x10)
                    buffer.append("0");
                buffer.append(Integer.toHexString(len));
            }
            hash = buffer.toString();
            inputStream.close();
        } catch (NoSuchElementException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * A BigDecimal passes through unchanged; anything else is parsed from String.valueOf. So null
     * becomes "null" and yields ZERO, "abc" yields ZERO, and "1e3" yields 1E+3.
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        try {
            return new BigDecimal(String.valueOf(value));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 图表默认样式
     */
    public static void styleChartDefault(XYMultipleSeriesRenderer config) {
        // Legend, description, highlighting, animation and value labels are all off, and the chart
        // can be touched and dragged but not scaled.
        config.setLegendEnabled(false);
        config.setGridEnabled(false);

        config.setTouchEnabled(true);
        config.setDragEnabled(true);
        config.setScaleEnabled(false);

        config.setAxisEnabled(true, true);

        config.setDrawGridLines(true, true);
        config.setVisibleCount(20);
        config.setChartHeight(180);
        config.setDescriptionEnabled(false);
        config.setHighlightEnabled(false);
        config.setAnimateEnabled(false);
        config.setDrawValues(false);
    }

    public static void styleChartAxis(XYMultipleSeriesRenderer config) {
        // Unlike the default style this allows scaling. It also casts series renderer 0 to
        // XYSeriesRenderer, so at least one such renderer must be added before this is called, or
        // the call throws.
        config.setGridEnabled(false);
        config.setTouchEnabled(true);
        config.setDragEnabled(true);
        config.setScaleEnabled(true);

        config.setAxisEnabled(true, true);
        config.setDrawGridLines(true, true);
        config.setLabelAlign(Paint.Align.RIGHT);

        config.setDrawBorders(false);
        config.setDrawLabels(true);
        config.setXLabels(1);
        config.setYLabels(1);
        config.setTextColor(Color.WHITE);
        config.setCenterAlign(Paint.Align.CENTER);
        config.setLabelAlign(Paint.Align.RIGHT);
        config.setOffset(-30);
        ((XYSeriesRenderer) config.getSeriesRendererAt(0)).setFillPoints(false);
    }

    public static boolean toBoolean(Object value) {
        // Null is false and a Boolean is used as is. Otherwise the value is true for "true" in any
        // case, for "是", or when toInt gives 1. Traces: "01" parses to 1, so true; Double 1.9
        // truncates to 1, so true; "1.0" fails INTEGER_PATTERN and gives 0, so false.
        if (value == null)
            return false;
        return value instanceof Boolean ?
                (boolean) value :
                "true".equals(String.valueOf(value).toLowerCase(Locale.CHINA))
                        || "是".equals(String.valueOf(value))
                        || 1 == toInt(value);
    }

    public static String formatThrowable(Throwable e) {
        // Builds a timestamp line, " cause ", the message and the localized message when present,
        // and then one stack frame per line.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(BillUtils.dateTimeFormat.format(new Date())).append("\n");
        stringBuilder.append(" cause ");
        if (e.getMessage() != null)
            stringBuilder.append(e.getMessage()).append("\n");
        if (e.getLocalizedMessage() != null)
            stringBuilder.append(e.getLocalizedMessage());
        stringBuilder.append("\n");
        for (StackTraceElement element : e.getStackTrace())
            stringBuilder.append(element.toString()).append('\n');
        return stringBuilder.toString();
    }

    /**
     * Strips trailing zeros from a plain decimal string. With decimalValue true they may go down
     * to the dot itself: "12.500" gives "12.5" and "12.000" gives "12". With it false, the stop
     * index moves two past the dot, so two decimals stay: "12.500" gives "12.50" and "12.345000"
     * gives "12.345". A string without a dot is returned as is, or gets ".00" appended.
     */
    private static String trimDecimal(String decimal, boolean decimalValue) {
        int dot = decimal.indexOf(".");
        int i = decimal.length() - 1;
        if (dot != -1) {
            if (decimalValue)
                dot--;
            else
                dot += 2;
            char c = decimal.charAt(i);
            while ((c == '0' || c == '.') && i > dot) {
                c = decimal.charAt(--i);
            }
            return decimal.substring(0, i + 1);
        }
        return decimalValue ? decimal : decimal + ".00";
    }

    /**
     * AES解密
     */
    public static byte[] aesDecrypt(byte[] content, byte[] keys) {
        // Asks for a plain "AES" cipher, so the provider's default mode and padding apply. It must
        // pair with aesEncrypt and the same key bytes, which the cipher accepts only at AES key
        // lengths; any failure gives null.
        try {
            SecretKeySpec skc = new SecretKeySpec(keys, "AES/CBC/PKCS5PADDING");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skc);
            return cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        // If an existing target cannot be deleted, the method returns without copying or
        // signalling. Otherwise the streams are closed by try-with-resources and IOExceptions
        // reach the caller.
        if (target.exists() && !target.delete())
            return;
        int len;
        byte[] buf = new byte[256];
        try (InputStream is = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(target)) {
            while ((len = is.read(buf)) >= 0) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        }
    }

    public static byte[] aesEncrypt(byte[] content, byte[] keys) {
        try {
            SecretKeySpec skc = new SecretKeySpec(keys, "AES/CBC/PKCS5PADDING");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skc);
            return cipher.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isMobileNumber(String number) {
        // matches() must cover the whole string, so only 11-digit numbers with the listed prefixes
        // pass. "13812345678" passes; "15412345678" fails because a 15 prefix excludes 4 as its
        // third digit; null is false.
        return number != null && Pattern.compile("^(13\\d|14[57]|15[^4,\\D]|17[678]|18\\d)\\d{8}|170[059]\\d{7}").matcher(number).matches();
    }

    public static void showVersionUpdateDialog(BaseActivity context, String version, boolean forceUpdate) {
        // Confirming starts downloadUpdate. Declining goes to closeWithResult, which acts only
        // when the update is forced.
        DialogUtils.showConfirmDialogOptional(context, forceUpdate ? "当前应用版本和服务器不匹配，是否更新？" : "是否重新下载服务端app进行安装",
                (dialog, which) -> downloadUpdate(version, context, dialog, which),
                (dialog, which) -> closeWithResult(forceUpdate, context, dialog, which), false);
    }

    /**
     * 输出错误日志文件
     */
    public static void appendErrorLog(File logFile, Throwable e) {
        // Opens the file in append mode so earlier entries stay; the text is encoded with the
        // platform default charset, and write failures are only printed.
        try (FileOutputStream fileOutputStream = new FileOutputStream(logFile, true)) {
            fileOutputStream.write(formatThrowable(e).getBytes());
            fileOutputStream.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static String formatNumber(Object val, int rate, boolean removeZero) {
        // Empty values give "0" or "0.00". A BigDecimal is rounded HALF_UP to rate and then
        // trimmed, and other non-numeric input gives "". Traces: ("3.14159", 2, false) has five
        // decimals, above rate, so it rounds to "3.14". (Double 2.5, 0, true) rounds to "3".
        // Integer 7 gives "7.00" whatever rate is.
        if (BillUtils.isEmptyValue(val))
            return removeZero ? "0" : "0.00";
        if (val instanceof BigDecimal) {
            BigDecimal decimal = ((BigDecimal) val).setScale(rate, RoundingMode.HALF_UP);
            return trimDecimal(decimal.toPlainString(), removeZero);
        }
        if (!isNumeric(val))
            return "";
        // The static builder is shared by all callers, so the whole string path holds its lock.
        synchronized (sharedBuilder) {
            // Double text such as "1.0E-5" is rewritten as plain "0.000010" so the dot-position
            // logic below sees real decimals.
            if (String.valueOf(val).toLowerCase(Locale.CHINA).contains("e"))
                val = AppUtils.toBigDecimal(val).toPlainString();
            int point = val.toString().indexOf('.');
            String valStr = val.toString();
            // A leading dot gets a zero prefix: ".5" becomes "0.5" and point moves to 1.
            if (point == 0) {
                sharedBuilder.delete(0, sharedBuilder.length());
                sharedBuilder.append('0').append(val);
                valStr = sharedBuilder.toString();
                point = valStr.indexOf('.');
            }
            if (point == valStr.length() - 1) {
                valStr = valStr.substring(0, valStr.length() - 1);
                point = valStr.indexOf('.');
            }
            if (point == -1) {
                sharedBuilder.delete(0, sharedBuilder.length());
                sharedBuilder.append(valStr);
                if (!removeZero)
                    sharedBuilder.append(".00");
                return sharedBuilder.toString();
            } else if (valStr.length() - point < 3 && rate > 1) {
                sharedBuilder.delete(0, sharedBuilder.length());
                sharedBuilder.append(valStr);
                for (int i = 0; !removeZero && i < (point + 3 - valStr.length()); i++) {
                    sharedBuilder.append('0');
                }
                return trimDecimal(sharedBuilder.toString(), removeZero);
            } else if (valStr.length() - point - 1 <= rate)
                return trimDecimal(valStr, removeZero);
            // Reached only when there are more decimals than rate; stripTrailingZeros runs after
            // rounding, so "1.2049" at rate 2 becomes 1.2 before trimming.
            BigDecimal bigDecimal = AppUtils.toBigDecimal(valStr);
            if (bigDecimal.scale() > rate)
                bigDecimal = bigDecimal.setScale(rate, RoundingMode.HALF_UP).stripTrailingZeros();
            return trimDecimal(bigDecimal.toPlainString(), removeZero);
        }
    }

    public static Map<String, Class<?>> getMenuActivities() {
        // Keys mix display labels and short codes, and two labels share PurchaseList. Callers get
        // the live static map, so any change they make persists.
        if (activityMap.size() <= 0) {
            activityMap.put("超期应付款", OutTimePay.class);
            activityMap.put("超期应收款", OutTimeRec.class);
            activityMap.put("保质期报警", ShelfLife.class);
            activityMap.put("上限报警", StockUpperLimit.class);
            activityMap.put("下限报警", StockLowerLimit.class);
            activityMap.put("过生日会员查询", MembersBirthday.class);
            activityMap.put("负库存报警", NegativeStore.class);
            activityMap.put("进货订单报警", PurchaseList.class);
            activityMap.put("销售订单报警", PurchaseList.class);
            activityMap.put("ph", Ranking.class);
            activityMap.put("bb", Report.class);
            activityMap.put("kh", CustomerManage.class);
            activityMap.put("sp", GoodsManage.class);
            activityMap.put("rb", DailyReport.class);
            activityMap.put("kc", NowStockSearch.class);
            activityMap.put("vip", MemberShipSearch.class);
            activityMap.put("wldwfytj", PartnerCostList.class);
            activityMap.put("ddqd", SignInActivity.class);
            activityMap.put("pzgl", TakePicActivity.class);
        }
        return activityMap;
    }

    public static String getUserId(Context context) {
        // Uses the stored "Uid" preference. When it is empty, it hashes a new random UUID; this
        // method saves nothing, so each such call returns a different id.
        String uid = PrefsHelper.getPrefs(context).getString("Uid", "");
        return uid.isEmpty() ? AppUtils.md5Of(UUID.randomUUID().toString()) : uid;
    }

    /**
     * Returns a new deque on each call, so a consumer can drain it. Each Triple holds a numeric
     * code, a table name and a display label, in the order they must be taken from the head; the
     * codes are kept exactly as listed.
     */
    public static Deque getSyncTables() {
        Deque syncQueue = new ArrayDeque<Triple>();
        syncQueue.add(new Triple<>(-1, "ZTlist", "账套数据"));
        syncQueue.add(new Triple<>(5000, "UserList", "操作员列"));
        syncQueue.add(new Triple<>(5001, "UserPower", "业务权限"));
        syncQueue.add(new Triple<>(5002, "UserModule", "模块权限"));
        syncQueue.add(new Triple<>(5003, "products", "商品信息"));
        syncQueue.add(new Triple<>(5004, "ProdAddition", "价格信息"));
        syncQueue.add(new Triple<>(5005, "Units", "往来单位信息"));
        syncQueue.add(new Triple<>(5006, "UnitAddress", "联系地址信息"));
        syncQueue.add(new Triple<>(5007, "Employees", "职员信息"));
        syncQueue.add(new Triple<>(5008, "Departments", "部门信息"));
        syncQueue.add(new Triple<>(5009, "StorHouses", "仓库信息"));
        syncQueue.add(new Triple<>(5010, "SystemInformation", "系统配置"));
        syncQueue.add(new Triple<>(5011, "SystemDecimal", "小数位配置"));
        syncQueue.add(new Triple<>(5012, "PriceFieldMap", "价格对照"));
        syncQueue.add(new Triple<>(5013, "StorHouseAuthorize", "仓库授权信息"));
        syncQueue.add(new Triple<>(5014, "UnitAuthorize", "往来单位授权信息"));
        syncQueue.add(new Triple<>(5015, "DepartmentAuthorize", "部门授权信息"));
        syncQueue.add(new Triple<>(5016, "ProductAuthorize", "商品授权信息"));
        syncQueue.add(new Triple<>(5017, "CashBankAuthorize", "账户授权信息"));
        syncQueue.add(new Triple<>(5018, "RecAccounts", "收款账户信息"));
        syncQueue.add(new Triple<>(5019, "PayAccounts", "付款账户信息"));
        syncQueue.add(new Triple<>(5020, "VipCards", "会员卡信息"));
        syncQueue.add(new Triple<>(5021, "VIPCardProdJF", "会员卡积分信息"));
        syncQueue.add(new Triple<>(5022, "VIPCardProddis", "会员卡折扣信息"));
        syncQueue.add(new Triple<>(5023, "TJSalesAdv", "特价促销信息"));
        syncQueue.add(new Triple<>(5024, "TJSalesAdvList", "特价商品信息"));
        syncQueue.add(new Triple<>(5025, "TJSalesAdvUnits", "特价往来信息"));
        syncQueue.add(new Triple<>(5026, "TJStorHouse", "促销仓库信息"));
        syncQueue.add(new Triple<>(5027, "SetPriceSystem", "系统价格配置"));
        syncQueue.add(new Triple<>(5028, "ProductStorePrice", "仓库价格信息"));
        syncQueue.add(new Triple<>(5029, "UnitPricelogInfo", "单位价格跟踪"));
        syncQueue.add(new Triple<>(5030, "StorPricelogInfo", "仓库价格跟踪"));
        syncQueue.add(new Triple<>(5031, "StorageInfo", "库存信息"));
        syncQueue.add(new Triple<>(5032, "QuotePriceLogInfo", "商品报价信息"));
        syncQueue.add(new Triple<>(5033, "StorTrayRelation", "仓库货位信息"));
        syncQueue.add(new Triple<>(5034, "ProductStorTrayRelation", "商品货位信息"));
        syncQueue.add(new Triple<>(5035, "StorageListP", "商品序列号信息"));
        syncQueue.add(new Triple<>(5036, "Tray", "货位信息"));
        syncQueue.add(new Triple<>(5037, "CostAuthorize", "费用授权信息"));
        syncQueue.add(new Triple<>(5038, "EmployerAuthorize", "职员授权信息"));
        syncQueue.add(new Triple<>(5039, "RetailConfig", "零售价格配置"));
        syncQueue.add(new Triple<>(5040, "BusType", "系统业务类型"));
        syncQueue.add(new Triple<>(5041, "Area", "地区信息"));
        syncQueue.add(new Triple<>(185, "ElectronicScales", "电子秤配置"));
        syncQueue.add(new Triple<>(104, "companyinfo", "公司信息"));
        return syncQueue;
    }

    /**
     * Rows whose ListID converts below zero are skipped, while a missing ListID converts to 0 and
     * counts. Missing or unparseable fields add zero. Example: a gift row with 含税金额 10 and a
     * normal row with 金额 100 give gifsmoney 10, totalmoney 100 and goodscount 2.
     */
    public static Map sumOrderTotals(List orderItems) {
        BigDecimal itemCount = BigDecimal.ZERO;
        BigDecimal discountPrice = BigDecimal.ZERO;
        BigDecimal inTaxAmount = BigDecimal.ZERO;
        BigDecimal giftValue = BigDecimal.ZERO;
        BigDecimal totalPrice = BigDecimal.ZERO;
        BigDecimal inspectedQuantity = BigDecimal.ZERO;
        BigDecimal realItemCount = BigDecimal.ZERO;
        BigDecimal unitCostMoney = BigDecimal.ZERO;
        BigDecimal orderCost = BigDecimal.ZERO;
        BigDecimal freightCost = BigDecimal.ZERO;

        boolean recalculate = false;
        for (Object rowData : orderItems) {
            Map row = (Map) rowData;
            if (AppUtils.toInt(row.get("ListID")) < 0)
                continue;

            // 单据数量
            itemCount = itemCount.add(AppUtils.toBigDecimal(row.get("数量")));

            // Gift rows feed only the gift total; their amounts stay out of the discounted, plain
            // and tax-inclusive totals.
            if (AppUtils.toBoolean(row.get("赠品"))) { // 是否赠品
                giftValue = giftValue.add(AppUtils.toBigDecimal(row.get("含税金额")));
            } else {
                discountPrice = discountPrice.add(AppUtils.toBigDecimal(row.get("折后金额")));
                totalPrice = totalPrice.add(AppUtils.toBigDecimal(row.get("金额"))); // 金额
                inTaxAmount = inTaxAmount.add(AppUtils.toBigDecimal(row.get("含税金额")));
            }

            inspectedQuantity = inspectedQuantity.add(AppUtils.toBigDecimal(row.get("验货数量")));
            realItemCount = realItemCount.add(BigDecimal.ONE);

            // Cost, accrued cost and freight tax are summed only for rows whose 商品属性 is false.
            if (!AppUtils.toBoolean(row.get("商品属性"))) {
                unitCostMoney = unitCostMoney.add(AppUtils.toBigDecimal(row.get("成本金额")));
                orderCost = orderCost.add(AppUtils.toBigDecimal(row.get("应计成本费用")));
                freightCost = freightCost.add(AppUtils.toBigDecimal(row.get("运费税金")));
            }
            recalculate = true;
        }
        Map totals = new HashMap();

        totals.put("number", itemCount);
        totals.put("totaldismoney", discountPrice);
        totals.put("incTaxmoney", inTaxAmount);
        totals.put("gifsmoney", giftValue);
        totals.put("totalmoney", totalPrice);
        totals.put("yanhuonum", inspectedQuantity);
        totals.put("goodscount", realItemCount);
        totals.put("cosmoney", unitCostMoney);
        totals.put("costTotalMoney", orderCost);
        totals.put("freightTax", freightCost);

        // "exist" is 1 when at least one row was counted and -1 otherwise, letting callers tell an
        // empty order from zero totals.
        if (recalculate)
            totals.put("exist", BigDecimal.ONE);
        else
            totals.put("exist", BigDecimal.valueOf(-1));
        return totals;
    }

    private static void closeWithResult(boolean forceUpdate, BaseActivity context, DialogInterface dialog, int which) {
        // An optional update just ends here; a forced one finishes the activity with RESULT_OK and
        // an empty intent.
        if (forceUpdate) {
            context.setResult(Activity.RESULT_OK, new Intent());
            context.finish();
        }
    }

    /**
     * 柱状图
     */
    public static void styleChartBar(XYMultipleSeriesRenderer config) {
        // Unlike the other styles, this one shows a legend and borders, draws no grid lines, uses
        // 8 Y labels and fits bars to the width.
        config.setLegendEnabled(true);
        config.setGridEnabled(false);
        config.setTouchEnabled(true);
        config.setTextColor(Color.WHITE);
        config.setDragEnabled(true);
        config.setScaleEnabled(false);
        config.setInverted(false);
        config.setDrawGridLines(false, false);
        config.setDrawBorders(true);
        config.setDrawLabels(true);
        config.setXLabels(0);
        config.setYLabels(8);
        config.setLabelAlign(Paint.Align.RIGHT);
        config.setFitBars(true);
        config.setLegendEnabled(true);
    }

    public static int toIntOr(Object value, int defaultValue) {
        // Numbers are truncated by intValue, so 2.9 gives 2 and -2.9 gives -2. Strings must fully
        // match INTEGER_PATTERN, so "3.0" gives the default, and so does "9999999999", because
        // parseInt overflows.
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            if (isInteger(value))
                return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
        }
        return defaultValue;
    }

    public static boolean checkNumberLimit(Comparable val, Context context, boolean toast, @SuppressWarnings("SameParameterValue") double maxVal, @SuppressWarnings("SameParameterValue") int maxPrecision) {
        // A true result means the value is too large. Unparseable input counts as 0. The magnitude
        // test is one-sided, so a negative value never trips it. After it, the digit count is
        // checked on the formatAmount text.
        BigDecimal checked = AppUtils.toBigDecimal(val);
        if (checked.doubleValue() >= maxVal) {
            if (toast)
                DialogUtils.showToast(context, "数值超过系统允许最大值");
            return true;
        }
        if (exceedsPrecision(checked, maxPrecision)) {
            if (toast)
                DialogUtils.showToast(context, "数值+小数位超过系统允许最大位数");
            return true;
        }
        return false;
    }

    private static void installApk(BaseActivity context, File file, Context contextWrap, DialogInterface dialog, int which) {
        // Builds a VIEW intent with the APK MIME type and a URI from getFileUri. It grants read
        // permission so the installer can open the file, and wraps it in a chooser started from
        // contextWrap.
        Intent installIntent = new Intent();
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.setDataAndType(context.getFileUri(file), "application/vnd.android.package-archive");
        installIntent = Intent.createChooser(installIntent, "请选择");
        if (installIntent != null) {
            contextWrap.startActivity(installIntent);
        }
    }

    /**
     * 下载完成安装更新
     */
    private static Unit showInstallDialog(File file, BaseActivity context, File uri, Context contextWrap) {
        // Shows where the file was saved and asks for confirmation; only the confirm button has a
        // handler, and it installs. The null return fills the Kotlin Unit expected by the
        // callback.
        DialogUtils.showConfirmDialogOptional(contextWrap, BillUtils.concatObjects(new String[]{"1,安装文件", file.getName(), "已下载到", file.getAbsolutePath(), "。\n2,安装前请先上传本地单据及打印设置。\n3,如需现在安装请点击确定"}),
                (dialog, which) -> installApk(context, file, contextWrap, dialog, which), null, false);
        return null;
    }

    private static void downloadUpdate(String version, BaseActivity context, DialogInterface dialog, int which) {
        DownloadDialogFragment fragment = new DownloadDialogFragment();//下载应用更新
        Bundle params = new Bundle();
        params.putString("title", "正在下载应用更新文件");
        File file;
        // Prefers the public Downloads folder and falls back to the app's external files folder
        // when it is missing. The version in the file name keeps different downloads apart.
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (downloadDir == null || !downloadDir.exists())
            file = new File(context.getExternalFilesDir(""), "uplus_fx_" + version + ".apk");
        else
            file = new File(downloadDir, "uplus_fx_" + version + ".apk");
        params.putString("path", file.getAbsolutePath());
        // The server host comes from the "neturladd" preference, so an empty preference leaves the
        // request URL without a host.
        String neturladd = (String) PrefsHelper.getPref(context, "neturladd", "");
        params.putString("url", "http://" + neturladd + "/GetAppSoft.api?");
        fragment.setArguments(params);
        // The download fragment calls back with the saved file and a context, which leads to the
        // install prompt.
        fragment.setOnOpen((uri, contextWrap) -> showInstallDialog(file, context, (File) uri, (Context) contextWrap));
        fragment.show(context.getSupportFragmentManager(), "download");
    }

    public static String md5Of(String content) {
        // String bytes use the platform default charset, so the hash depends on that encoding for
        // non-ASCII text.
        return md5(new ByteArrayInputStream(content.getBytes()));
    }

    public static BigDecimal toScaledDecimal(Object value, int scale) {
        // Rounds HALF_UP, so "2.345" at scale 2 gives 2.35; unparseable input gives 0.00.
        return toBigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
    }

    private static boolean exceedsPrecision(Comparable val, int maxPrecision) {
        // Precision is counted on the formatAmount text, where kept trailing zeros count: 7
        // formats as "7.00", precision 3. Non-numeric text formats as "" and counts as ZERO,
        // precision 1.
        BigDecimal bigDecimal = toBigDecimal(formatAmount(val));
        return bigDecimal.precision() > maxPrecision;
    }

    /**
     * 判断字符串是否符合Double类型数字格式
     */
    public static boolean isNumeric(Object value) {
        // Uses String.valueOf, so a Double such as 1.0E10 matches through the exponent part, while
        // "NaN" and "Infinity" do not.
        if (value == null)
            return false;
        return NUMBER_PATTERN.matcher(String.valueOf(value)).matches();
    }

    /**
     * 格式化金额，去除为0的小数点
     */
    public static String formatAmount(Object value) {
        // Rounds to BillUtils.rateScale decimals and keeps at least two, because removeZero is
        // false.
        return AppUtils.formatNumber(value, BillUtils.rateScale, false);
    }

    public static String formatAmountScale(Object value, int scale) {
        return formatNumber(value, scale, false);
    }

    /**
     * 是否超过最大位数(14位)
     */
    public static boolean exceedsMaxDigits(Comparable val) {
        return exceedsPrecision(val, 14);
    }

    private static boolean isInteger(Object value) {
        return value != null && INTEGER_PATTERN.matcher(String.valueOf(value)).matches();
    }

    public static boolean checkMaxNumber(Comparable val, Context context, boolean toast) {
        // The limits are a magnitude of 1.0E10 and 14 significant digits after formatting.
        return checkNumberLimit(val, context, toast, 1.0E10, 14);
    }

    public static int toInt(Object value) {
        return toIntOr(value, 0);
    }

    public static boolean hasFlag(int flag, int mask) {
        // True only when every bit of mask is set in flag: (0b0110, 0b0010) is true, (0b0100,
        // 0b0110) is false, and a zero mask is always true.
        return (flag & mask) == mask;
    }

    /**
     * These must stay below the Pattern fields they read, because static fields initialize in
     * textual order and moving them up would leave the patterns null.
     */
    public final static String FLOAT_PATTERN = NUMBER_PATTERN.pattern();
    public final static String INT_PATTERN = INTEGER_PATTERN.pattern();

    /**
     * This and the later one-line methods only forward to the converters and formatters above, so
     * behaviour changes belong in those.
     */
    public static BigDecimal parse(Object value) {
        return toBigDecimal(value);
    }

    public static BigDecimal parse(Object value, int scale) {
        return toScaledDecimal(value, scale);
    }

    public static BigDecimal toDecimal(Object value) {
        return toBigDecimal(value);
    }

    public static int parseInt(Object value) {
        return toInt(value);
    }

    public static int toInteger(Object value) {
        return toInt(value);
    }

    public static long parseLong(String value) {
        try {
            // Surrounding spaces are trimmed first. A decimal fallback truncates "12.9" to 12, and
            // both "" and "abc" end as 0.
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return toBigDecimal(value).longValue();
        }
    }

    public static boolean parseBoolean(Object value) {
        return toBoolean(value);
    }

    public static boolean isTrue(Object value) {
        return toBoolean(value);
    }

    public static boolean hasText(String text) {
        // Whitespace-only text counts as having no text.
        return text != null && !text.trim().isEmpty();
    }

    public static boolean hasMaxNumber(Comparable val, Context context, boolean toast) {
        return checkMaxNumber(val, context, toast);
    }

    public static String formatMoney(Object value) {
        // Uses the money scale from BillUtils instead of the rate scale.
        return formatAmountScale(value, BillUtils.moneyScale);
    }

    public static String formatString(Object value) {
        return formatAmount(value);
    }

    public static String getPlainValue(Object value) {
        return formatAmount(value);
    }

    public static String getValue(Object value, int scale) {
        return formatAmountScale(value, scale);
    }

    public static String format(Object value, int scale) {
        return formatAmountScale(value, scale);
    }

    public static String decimal2String(Object value, int scale) {
        return formatAmountScale(value, scale);
    }

    public static String formatFloat(float value, int scale) {
        // The float is boxed, so its float text is formatted: 0.1f gives "0.10", and large values
        // arrive in exponent form.
        return formatAmountScale(value, scale);
    }

    public static String nullToEmpty(Object value) {
        return BillUtils.nullToEmpty(value);
    }

    public static String concatObjects(Object... parts) {
        return BillUtils.concatObjects(parts);
    }

    public static boolean isEmptyValue(Object value) {
        return BillUtils.isEmptyValue(value);
    }

}
