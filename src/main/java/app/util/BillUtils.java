/*
 * Validates a bill before it is saved or submitted, and supplies the string, URL, file and lookup
 * helpers used around bills. validateBill checks header fields and whole-bill totals, then passes
 * each item list to validateItems, which checks every row and reports the failing side and row
 * index. Every failed check throws, so a call that returns has passed. The URL, SQL-value and
 * concatenation helpers all reuse one static StringBuilder under a lock on it. Static tables map
 * bill names to numeric type ids and module codes to names, and the type ids tested in the checks
 * appear in the name table.
 */
package app.util;

import android.os.Bundle;
import android.os.Parcel;
import android.util.SparseArray;

import androidx.exifinterface.media.ExifInterface;

import com.fensatra.t1fxzyb.activity.BaseApplication;

import datas.GoodsIllegalStatusException;

import app.bill.BillItem;
import app.bill.BillRow;
import app.bill.BillData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Every member is static, so the class is used without instances.
 */
public abstract class BillUtils {
   /**
    * Shared formatter that joinSqlValues uses to write Date values as day-only text.
    */
   public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
   /**
    * Full timestamp pattern; parseDateOrDefault accepts only text in this shape.
    */
   public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
   /**
    * Decimal places for the kinds of values bills hold. In this class only priceScale is read, as
    * the rounding scale of the expected discounted price. The fields are public and mutable, so a
    * change affects every reader.
    */
   public static int priceScale = 2;
   public static int amountScale = 2;
   public static int rateScale = 4;
   public static int countScale = 2;
   public static int discountScale = 2;
   public static int totalScale = 2;
   public static int moneyScale = 2;
   /**
    * Divisor that turns a percent-style discount into a factor, as in price * discount / 100.
    */
   public static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);
   /**
    * Wrapped read-only, so callers of getBillTypes cannot change the table.
    */
   private static final Map<String, Integer> billTypes = Collections.unmodifiableMap(BillUtils.buildBillTypes());
   /**
    * Scratch buffer shared by buildProdUrl, buildCallUrl, joinSqlValues and concatObjects. Each of
    * them locks on it, clears it and copies it out with toString. Code inside one of those locked
    * blocks must not call another of them, because the lock is reentrant and the inner call would
    * wipe the buffer.
    */
   private static final StringBuilder sharedBuilder = new StringBuilder();
   /**
    * Filled on the first getModuleNameMap call, which already happens during class initialisation
    * through BILL_MODULE_NAME.
    */
   private static final LinkedHashMap<String, String> moduleNames = new LinkedHashMap<>();
   public static Bundle cachedBundle;

   /**
    * Bill name to type id, kept in insertion order. Several names share an id: 销售单, 销售单验货 and
    * 销售验货单 are all 1, and 要货单 and 仓库要货单 are both 119. A lookup from id back to name is therefore
    * not unique. 全部 maps to -1.
    */
   private static final Map<String, Integer> buildBillTypes() {
      Map map = new LinkedHashMap();
      map.put("全部", -1);
      map.put("进货单", 0);
      map.put("进货退货单", 3);
      map.put("进货订单", 5);
      map.put("进货换货单", 61);
      map.put("销售单", 1);
      map.put("销售单验货", 1);
      map.put("销售退货单", 4);
      map.put("销售订单", 6);
      map.put("销售换货单", 14);
      map.put("付款单", 100);
      map.put("收款单", 101);
      map.put("盘点采集单", 1002);
      map.put("现金费用单", 102);
      map.put("一般费用单", 103);
      map.put("其它收入单", 104);
      map.put("转款单", 105);
      map.put("固定资产购买单", 106);
      map.put("固定资产折旧单", 107);
      map.put("固定资产变卖单", 108);
      map.put("应收款增加", 109);
      map.put("应收款减少", 110);
      map.put("应付款增加", 111);
      map.put("应付款减少", 112);
      map.put("资金增加", 113);
      map.put("资金减少", 114);
      map.put("待摊费用发生单", 115);
      map.put("待摊费用摊销单", 116);
      map.put("会计凭证", 117);
      map.put("库存成本调价单", 2);
      map.put("同价调拨单", 7);
      map.put("变价调拨单", 8);
      map.put("报损单", 9);
      map.put("报溢单", 10);
      map.put("赠送单", 11);
      map.put("获赠单", 12);
      map.put("拆装单", 13);
      map.put("盘点单", 67);
      map.put("其它入库单", 17);
      map.put("其它出库单", 18);
      map.put("经销商订单", 118);
      map.put("要货单", 119);
      map.put("仓库要货单", 119);
      map.put("配货单", 120);
      map.put("经销商库存销量上报单", 121);
      map.put("特价促销单", 122);
      map.put("赠品促销单", 123);
      map.put("打折促销单", 124);
      map.put("让利促销单", 125);
      map.put("组合促销单", 126);
      map.put("零售单", 127);
      map.put("预收款单", 128);
      map.put("预付款单", 129);
      map.put("报价单", 19);
      map.put("询价单", 15);
      map.put("采购费用分摊单", 130);
      map.put("销售费用分摊单", 131);
      map.put("进货发票", 132);
      map.put("销售发票", 133);
      map.put("分量验货单", 1003);
      map.put("销售验货单", 1);
      map.put("委托结算单", 53);
      map.put("仓库出库单", 136);
      map.put("仓库出库单验货", 136);
      map.put("仓库入库单", 135);
      map.put("机构发货单", 150);
      map.put("机构收货单", 151);
      map.put("机构发货退货单", 152);
      map.put("机构收货退货单", 153);
      map.put("机构收款单", 154);
      map.put("机构付款单", 155);
      map.put("机构预收款单", 156);
      map.put("机构预付款单", 157);
      map.put("机构要货单", 158);
      map.put("机构要货确认单", 159);
      map.put("销售收款汇总", 10001);
      return map;
   }

   /**
    * Calendar field 4 is WEEK_OF_MONTH and field 7 is DAY_OF_WEEK. The first day of the week is
    * set to the weekday of the 1st of the device's current month. After that, the time is switched
    * to the server date. The key is the week number followed by the weekday minus one. For
    * example, a Wednesday (DAY_OF_WEEK 4) in week 2 gives "23", and a Sunday gives a trailing 0.
    */
   public static String getCurrentWeekKey() {
      Calendar calendar = Calendar.getInstance(Locale.CHINA);
      calendar.set(calendar.get(1), calendar.get(2), 1);
      calendar.setFirstDayOfWeek(calendar.get(7));
      calendar.setTimeInMillis(BaseApplication.getServerDate().getTime());
      return String.valueOf(calendar.get(4)) + (calendar.get(7) - 1);
   }

   /**
    * Builds base + "/" + path + "?UID=" + uid + "/" + book name + "&Prod=" + prod. For example,
    * path "a.asp" and prod "x" give "<base>/a.asp?UID=<uid>/<book>&Prod=x". prod is appended
    * without URL encoding, so callers pass it already encoded.
    */
   public static String buildProdUrl(String path, String prod) {
      synchronized(sharedBuilder) {
         // Clearing comes first because the buffer still holds the previous caller's text.
         sharedBuilder.delete(0, sharedBuilder.length());
         sharedBuilder.append(BaseApplication.getBaseHttp());
         sharedBuilder.append('/');
         sharedBuilder.append(path);
         sharedBuilder.append("?UID=");
         sharedBuilder.append(BaseApplication.getUID());
         sharedBuilder.append("/");
         sharedBuilder.append(BaseApplication.getBookName());
         sharedBuilder.append("&Prod=");
         sharedBuilder.append(prod);
         return sharedBuilder.toString();
      }
   }

   /**
    * Same layout as buildProdUrl but with "&Call=". call is appended through
    * StringBuilder.append(Object), so a null call gives the text "null".
    */
   public static String buildCallUrl(String path, Object call) {
      synchronized(sharedBuilder) {
         sharedBuilder.delete(0, sharedBuilder.length());
         sharedBuilder.append(BaseApplication.getBaseHttp());
         sharedBuilder.append("/");
         sharedBuilder.append(path);
         sharedBuilder.append("?UID=");
         sharedBuilder.append(BaseApplication.getUID());
         sharedBuilder.append("/");
         sharedBuilder.append(BaseApplication.getBookName());
         sharedBuilder.append("&Call=");
         sharedBuilder.append(call);
         return sharedBuilder.toString();
      }
   }

   /**
    * Joins values from index start onward into a comma list for a URL-carried SQL call, where %27
    * is a URL-encoded single quote. Strings are quoted and escaped, Dates are quoted in yyyy-MM-dd
    * form, null becomes an empty quoted value, Numbers are bare, and anything else is quoted via
    * toString. For example, {"O'K", 5, null} with start 0 gives "%27O%27%27K%27,5,%27%27".
    */
   public static String joinSqlValues(int start, Object[] values) {
      synchronized(sharedBuilder) {
         sharedBuilder.delete(0, sharedBuilder.length());

         for(int index = start; index < values.length; ++index) {
            Object value = values[index];
            if (value instanceof String) {
               sharedBuilder.append("%27").append(encodeForSql(value.toString())).append("%27,");
            } else if (value instanceof Date) {
               sharedBuilder.append("%27").append(dateFormat.format((Date)value)).append("%27,");
            } else if (value == null) {
               sharedBuilder.append("%27%27,");
            } else if (value instanceof Number) {
               sharedBuilder.append(value).append(",");
            } else {
               sharedBuilder.append("%27").append(value).append("%27,");
            }
         }

         // Removes the trailing comma left by the last value. If start is at or beyond the array
         // length, nothing was appended and the result is "".
         if (sharedBuilder.length() > 0) {
            sharedBuilder.deleteCharAt(sharedBuilder.length() - 1);
         }

         return sharedBuilder.toString();
      }
   }

   /**
    * Checks one item list of the record. side 0 is the main list and side 1 is the exchange list.
    * strict is the record's submit flag, which turns on the checks that only apply on submit. The
    * first failing row throws GoodsIllegalStatusException carrying side and row index; otherwise
    * the method returns normally.
    */
   private static void validateItems(List<BillItem> items, int side, boolean strict, BillData record) {
      Map scaleCache = BillLoader.getScaleCache();
      int billType = record.getOrdertypeid();
      // The lowest allowed discount is read from the scale cache under "允许修改折扣" plus the type id,
      // e.g. "允许修改折扣1" for type 1. It is enforced only when the record's minDiscount flag is true.
      double minDiscount = AppUtils.toBigDecimal(scaleCache.get("允许修改折扣" + billType)).doubleValue();
      boolean locationRequired;
      int warehouseId;
      // For type 14, side 0 uses the outbound tray flag and warehouse and side 1 the inbound ones.
      // Other types ask the record whether this side is outbound.
      if (billType == 14) {
         locationRequired = side == 0 ? record.getOutTray() : record.getInTray();
         warehouseId = side == 0 ? record.getOutstockid() : record.getStoreid();
      } else if (record.isOutbound(side)) {
         locationRequired = record.getOutTray();
         warehouseId = record.getOutstockid();
      } else {
         locationRequired = record.getInTray();
         warehouseId = record.getStoreid();
      }

      // Both header warehouses are kept for the same-warehouse check of type 7 rows.
      int outWarehouseId = record.getOutstockid();
      int inWarehouseId = record.getStoreid();
      // serial numbers already used per goods id, to detect duplicates
      SparseArray<List<String>> serialsByGoods = new SparseArray<>();

      for(int index = 0; index < items.size(); ++index) {
         BillItem item = (BillItem)items.get(index);
         // Rows with a negative ListID are skipped; validateBill gives zero-quantity saved rows
         // negative ids.
         if (AppUtils.toInt(item.getValue("ListID")) >= 0) {
            // The row's "illegal" entry is dropped before the checks, whether or not they pass.
            item.remove("illegal");
            String goodsName = item.get名称();
            // Serial checks run only on side 0 and only for goods under serial management outside
            // order and type 119 bills.
            if (hasSerialManagement(item, billType) && side == 0) {
               int goodsId = AppUtils.toInt(item.getValue("商品ID"));
               List<String> serials = serialsByGoods.get(goodsId);
               if (serials == null) {
                  serials = new ArrayList<>();
                  serialsByGoods.put(goodsId, serials);
               }

               String serialText = nullToEmpty(item.getValue("序列号"));
               if (!isEmptyValue(serialText)) {
                  // Serial text is a comma list such as "S1,S2".
                  String[] serialParts = serialText.split(",");

                  for(String serial : serialParts) {
                     // Only serials collected from earlier rows of the same goods id are compared,
                     // because this row's parts are added after the loop.
                     if (serials.contains(serial)) {
                        throw new GoodsIllegalStatusException(side, index, concatObjects("商品", goodsName, "的序列号重复!"));
                     }
                  }

                  serials.addAll(Arrays.asList(serialParts));
               } else if (requiresSerialEntry(item, billType) && strict) {
                  throw new GoodsIllegalStatusException(side, index, concatObjects("请录入商品", goodsName, "的序列号!"));
               }
            }

            BigDecimal quantity = AppUtils.toBigDecimal(item.getValue("数量"));
            BigDecimal discount = AppUtils.toBigDecimal(item.getValue("折扣"));
            BigDecimal price = AppUtils.toBigDecimal(item.getValue("单价"));
            BigDecimal discountedPrice = AppUtils.toBigDecimal(item.getValue("折后单价"));
            // On submit the quantity must be positive. Oversized values are rejected whether or
            // not strict is set.
            if (strict && quantity.doubleValue() <= 0.0D) {
               throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的数量不能为空或0!"));
            }

            if (AppUtils.exceedsMaxDigits(quantity)) {
               throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的数量数值大于15位!"));
            }

            boolean isGift = AppUtils.toBoolean(item.getValue("赠品"));
            // Gifts and type 7 are exempt from the positive-price rule, and so are order bills
            // when the bundle flag "订单允许单价金额为零" is set.
            if (!isGift && strict && (!isOrderBill(billType) || !record.getBundle().getBoolean("订单允许单价金额为零", false)) && price.doubleValue() <= 0.0D && billType != 7) {
               throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的价格不能为0或空!"));
            }

            if (AppUtils.exceedsMaxDigits(price)) {
               throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的金额数值大于15位!"));
            }

            BigDecimal amount;
            if (AppUtils.exceedsMaxDigits(amount = AppUtils.toBigDecimal(item.getValue("金额")))) {
               throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的金额数值大于15位!"));
            }

            // Amount must match price × quantity within 1. For example, 3.35 × 3 = 10.05 against a
            // stored 10 differs by 0.05 and passes.
            if (price.multiply(quantity).subtract(amount).abs().doubleValue() > 1.0D) {
               throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的金额发生异常!"));
            }

            if (!AppUtils.toBoolean(item.getValue("赠品"))) {
               // The discount must lie in (0, 10000]. A value outside that range throws even when
               // not strict. Gift rows skip this whole block.
               if (discount.doubleValue() > 0.0D && discount.doubleValue() <= 10000.0D) {
                  if (strict && (Boolean)record.getOrDefault("minDiscount", Boolean.FALSE) && discount.doubleValue() < minDiscount) {
                     throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"不允许低于最低折扣" + minDiscount));
                  }

                  if (strict && (!isOrderBill(billType) || !record.getBundle().getBoolean("订单允许单价金额为零", false)) && discountedPrice.doubleValue() <= 0.0D && billType != 7) {
                     throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的折后单价不能为0或空!"));
                  }

                  // The discounted price must be within 1 of price × discount / 100 rounded
                  // HALF_UP to priceScale. For example, 12.50 × 85 / 100 = 10.625, which rounds to
                  // 10.63, so a stored 10.60 passes.
                  if (discountedPrice.subtract(price.multiply(discount).divide(HUNDRED, priceScale, RoundingMode.HALF_UP)).abs().doubleValue() > 1.0D) {
                     throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的折后单价数据异常!"));
                  }

                  if (AppUtils.exceedsMaxDigits(discountedPrice)) {
                     throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的折后单价数值大于15位!"));
                  }

                  BigDecimal discountedAmount = AppUtils.toBigDecimal(item.getValue("折后金额"));
                  if (strict && (!isOrderBill(billType) || !record.getBundle().getBoolean("订单允许单价金额为零", false))) {
                     if (discountedAmount.doubleValue() <= 0.0D && billType != 7) {
                        throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的折后金额不能为0!"));
                     }
                  }

                  // The discounted amount is allowed twice the price tolerance. For example, 10.63
                  // × 3 = 31.89, so any value from 29.89 to 33.89 passes.
                  if (discountedPrice.multiply(quantity).subtract(discountedAmount).abs().doubleValue() > 2.0D) {
                     throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的折后金额数据异常!"));
                  }

                  if (AppUtils.exceedsMaxDigits(discountedAmount)) {
                     throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的折后金额数值大于15位!"));
                  }
               } else {
                  throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"的折扣超出允许范围!"));
               }
            }

            // Type 7 rows need an outbound slot (货位ID) and an inbound slot (货位ID1) when the header
            // enables each. Within one warehouse, the two slots must differ.
            if (billType == 7) {
               if (record.getOutTray() && AppUtils.toInt(item.getValue("货位ID")) <= 0) {
                  throw new GoodsIllegalStatusException(side, index, concatObjects("请录入商品\"", goodsName, "\"的出库货位!"));
               }

               if (record.getInTray() && AppUtils.toInt(item.getValue("货位ID1")) <= 0) {
                  throw new GoodsIllegalStatusException(side, index, concatObjects("请录入商品\"", goodsName, "\"的入库货位!"));
               }

               if (outWarehouseId == inWarehouseId && record.getOutTray() && AppUtils.toInt(item.getValue("货位ID1")) == AppUtils.toInt(item.getValue("货位ID"))) {
                  throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"，同仓库货位不能相同!"));
               }
            } else if (AppUtils.toInt(item.getValue("仓库ID")) > 0 && !isOrderBill(billType)) {
               // A row with its own warehouse decides the slot requirement from its own flags
               // rather than the header.
               boolean itemLocationRequired = AppUtils.toBoolean(item.getOutTray()) || "已启用货位管理".equals(item.getValue("货位管理名称"));
               // For types 5, 0 and 4, and for side 1 of type 14, the row's inbound tray flag
               // alone decides.
               if (billType == 5 || billType == 0 || billType == 4 || billType == 14 && side == 1) {
                  itemLocationRequired = AppUtils.toBoolean(item.getInTray());
               }

               if (itemLocationRequired && AppUtils.toInt(item.getValue("货位ID")) <= 0) {
                  throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"仓库必须录入货位信息!"));
               }
            } else {
               // Without a row warehouse, the row or header warehouse must be set on submit, and
               // the header tray flag decides whether a slot is needed.
               if (strict && (item.get仓库ID() | warehouseId) <= 0 && !isOrderBill(billType)) {
                  throw new GoodsIllegalStatusException(side, index, concatObjects("请录入表头仓库或商品\"", goodsName, "\"明细仓库!"));
               }

               if (locationRequired && AppUtils.toInt(item.getValue("货位ID")) <= 0 && !isOrderBill(billType)) {
                  throw new GoodsIllegalStatusException(side, index, concatObjects("商品\"", goodsName, "\"仓库必须录入货位信息!"));
               }
            }
         }
      }

   }

   /**
    * Returns true or throws IllegalArgumentException for header and total errors, or
    * GoodsIllegalStatusException for row errors. It never returns false. Header fields are checked
    * first, then totals, then rows through validateItems.
    */
   public static boolean validateBill(BillData record) {
      int billType = record.getOrdertypeid();
      List items = record.getList1();
      List exchangeItems = record.getList2();
      boolean strict = record.getSubmit();
      // Zero-quantity rows are pruned only when the bundle flag "strictly" is set and the bill is
      // being submitted.
      if (record.getBundle().getBoolean("strictly", false) && strict) {
         ListIterator iterator = items.listIterator();

         while(iterator.hasNext()) {
            BillItem item = (BillItem)iterator.next();
            if (AppUtils.toBigDecimal(AppUtils.toBigDecimal(item.getValue("数量"))).doubleValue() <= 0.0D) {
               int listId = AppUtils.toInt(item.getValue("ListID"));
               // Unsaved rows (ListID 0) are removed outright. For example, ListID 12 becomes
               // "-12", and an id already at -12 stays -12.
               if (listId == 0) {
                  iterator.remove();
               } else {
                  // rows already saved are kept but marked with a negative ListID
                  BillRow copy = new BillItem((BillItem)item);
                  copy.putValue("ListID", String.valueOf(Math.abs(listId) * -1));
                  // The list is modified in place through its iterator, so it must support set and
                  // remove.
                  iterator.set(copy);
               }
            }
         }
      }

      if (record.getDelete()) {
         return true;
      } else {
         // Missing totals count as zero, so an empty list reaches the "请先选择商品!" check instead of
         // failing on null.
         Map totals = AppUtils.sumOrderTotals(items);
         BigDecimal totalMoney = (BigDecimal)totals.get("totalmoney");
         BigDecimal totalDiscountMoney = (BigDecimal)totals.get("totaldismoney");
         BigDecimal incTaxMoney = (BigDecimal)totals.get("incTaxmoney");
         if (totalMoney == null) {
            totalMoney = BigDecimal.ZERO;
         }

         if (totalDiscountMoney == null) {
            totalDiscountMoney = BigDecimal.ZERO;
         }

         if (incTaxMoney == null) {
            incTaxMoney = BigDecimal.ZERO;
         }

         // The bill number is required even when not submitting. The partner, staff, settlement
         // and department checks apply only on submit, and type 7 skips the partner and settlement
         // checks.
         if (isEmptyValue(record.getOrderno())) {
            throw new IllegalArgumentException("单据编号不能为空!");
         } else if (strict && billType != 7 && record.getPartnerid() <= 0) {
            throw new IllegalArgumentException("请先选择往来单位!");
         } else if (strict && record.getStaffid() <= 0) {
            throw new IllegalArgumentException("请先选择经手人信息!");
         } else if (strict && record.getSettleid() <= 0 && billType != 7) {
            throw new IllegalArgumentException("请先选择结算单位!");
         } else if (!ModeFlags.isModeOther() && strict && record.getDepartid() <= 0) {
            throw new IllegalArgumentException("请选择部门信息!");
         } else {
            BigDecimal discountMoney = record.getPreferential();
            if (billType == 7) {
               if (strict && record.getOutstockid() <= 0) {
                  throw new IllegalArgumentException("请先选择出库仓库!");
               }

               if (strict && record.getStoreid() <= 0) {
                  throw new IllegalArgumentException("请先选择入库仓库!");
               }

               // Type 7 may use one warehouse for both ends only when outbound trays are enabled.
               // This is checked even when not submitting.
               if (record.getOutstockid() == record.getStoreid() && !record.getOutTray()) {
                  throw new IllegalArgumentException(ModeFlags.isModeTwo() ? "非启用货位仓库出入库不能相同!" : "仓库出入库不能相同!");
               }
            } else {
               Map scaleCache = BillLoader.getScaleCache();
               // If the cache has no limit for this type, the cap is 1e9, which in effect means no
               // limit. The cap applies only when the record flag "允许整单优惠限额" is true.
               double maxDiscount = scaleCache.get("允许整单优惠" + billType) == null ? 1.0E9D : AppUtils.toBigDecimal(scaleCache.get("允许整单优惠" + billType)).doubleValue();
               if ((Boolean)record.getOrDefault("允许整单优惠限额", Boolean.FALSE) && discountMoney.abs().doubleValue() != 0.0D && discountMoney.doubleValue() - maxDiscount > 0.0D) {
                  throw new IllegalArgumentException("优惠金额大于最大允许优惠!");
               }

               if (AppUtils.exceedsMaxDigits(discountMoney)) {
                  throw new IllegalArgumentException("优惠金额数值大于15位!");
               }

               if (!AppUtils.exceedsMaxDigits(totalDiscountMoney) && !AppUtils.exceedsMaxDigits(incTaxMoney) && !AppUtils.exceedsMaxDigits(totalDiscountMoney)) {
                  // A positive amount paid or received needs at least one account in the account
                  // list.
                  if (record.getCashAccountTotal().doubleValue() > 0.0D && record.getAccountList().isEmpty()) {
                     throw new IllegalArgumentException("有收付金额，收付账户不能为空!");
                  }
               } else {
                  throw new IllegalArgumentException("总金额数值大于15位!");
               }
            }

            if (AppUtils.exceedsMaxDigits(totalMoney)) {
               throw new IllegalArgumentException("总金额数值大于15位!");
            } else {
               // Points fields are checked only for types 1 and 4.
               if (billType == 4 || billType == 1) {
                  if (AppUtils.exceedsMaxDigits(AppUtils.formatAmount(record.getPointmoney()))) {
                     throw new IllegalArgumentException("积分抵现金额数值大于15位!");
                  }

                  if (AppUtils.exceedsMaxDigits(AppUtils.formatAmount(record.getPointvalue()))) {
                     throw new IllegalArgumentException("积分抵现金额数值大于15位!");
                  }
               }

               // Remaining is the amount after the whole-bill discount. For example, 100 with a
               // discount of 10 leaves 90. Points of 50 plus stored-value payment of 50 make 100,
               // which exceeds 90 and throws. The member checks run only when a member card is
               // attached.
               BigDecimal remainingMoney = incTaxMoney.subtract(discountMoney);
               Map memberInfo = record.getVipCard();
               if (strict && incTaxMoney.compareTo(discountMoney) < 0) {
                  throw new IllegalArgumentException("优惠金额大于成交金额!");
               } else if (strict && !memberInfo.isEmpty() && record.getPointmoney().doubleValue() > remainingMoney.doubleValue()) {
                  throw new IllegalArgumentException("积分抵现金额大于成交金额!");
               } else if (strict && !memberInfo.isEmpty() && record.getCardpayvalue().doubleValue() > remainingMoney.doubleValue()) {
                  throw new IllegalArgumentException("储值支付金额大于成交金额!");
               } else if (strict && !memberInfo.isEmpty() && record.getCardpayvalue().add(record.getPointmoney()).doubleValue() > remainingMoney.doubleValue()) {
                  throw new IllegalArgumentException("储值支付金额+积分抵现金额大于成交金额!");
               } else {
                  // The "exist" total marks whether the list has any counted rows.
                  int hasItems = AppUtils.toBigDecimal(totals.get("exist")).doubleValue() > 0.0D ? 1 : 0;
                  BigDecimal exchangeBalance;
                  if (billType == 14) {
                     totals = AppUtils.sumOrderTotals(exchangeItems);
                     int hasExchangeItems = AppUtils.toBigDecimal(totals.get("exist")).doubleValue() > 0.0D ? 1 : 0;
                     if (hasExchangeItems == 0 && hasItems == 0) {
                        throw new IllegalArgumentException("出/入库商品不能同时为空!");
                     }

                     // (out amount − discount − in amount) × cash total must not be negative, so
                     // the cash sign must follow the difference. For example, out 100, in 150 and
                     // cash 20 give −50 × 20 = −1000, which throws with "正数".
                     exchangeBalance = incTaxMoney.subtract(discountMoney).subtract(AppUtils.toBigDecimal(totals.get("incTaxmoney"))).multiply(record.getCashAccountTotal());
                     // From here on, incTaxMoney is the net difference, so the discount check
                     // below compares against it.
                     incTaxMoney = incTaxMoney.subtract(AppUtils.toBigDecimal(totals.get("incTaxmoney")));
                     if (exchangeBalance.doubleValue() < 0.0D) {
                        throw new IllegalArgumentException("收款金额不能为" + (record.getCashAccountTotal().doubleValue() > 0.0D ? "正数" : "负数"));
                     }
                  } else if (hasItems == 0) {
                     throw new IllegalArgumentException("请先选择商品!");
                  }

                  // Fails when the discount's absolute value exceeds the absolute deal amount, or
                  // when a positive discount meets a negative deal amount. For example, a discount
                  // of 5 with a net of −30 throws.
                  if (strict && discountMoney.abs().doubleValue() != 0.0D && (discountMoney.abs().doubleValue() > incTaxMoney.abs().doubleValue() || incTaxMoney.doubleValue() < 0.0D && discountMoney.doubleValue() > 0.0D)) {
                     throw new IllegalArgumentException("整单优惠金额大于成交金额!");
                  } else if ((Boolean)record.readValue(Boolean.class, null, "允许必须按成交金额收付款") && !AppUtils.formatAmount(incTaxMoney.subtract(discountMoney).subtract(record.getPointmoney()).subtract(record.getCardpayvalue())).equals(AppUtils.formatAmount(record.getCashAccountTotal()))) {
                     throw new IllegalArgumentException("收付款金额必须等于成交金额!");
                  } else {
                     // On submitted order bills (types 5 and 6), the prepaid amount may not exceed
                     // the order amount.
                     if (isOrderBill(billType) && strict) {
                        if (billType == 6 && record.getCashAccountTotal().doubleValue() > AppUtils.toBigDecimal(incTaxMoney).doubleValue()) {
                           throw new IllegalArgumentException("预收款金额不能大于订单金额!");
                        }

                        if (billType == 5 && record.getCashAccountTotal().doubleValue() > AppUtils.toBigDecimal(incTaxMoney).doubleValue()) {
                           throw new IllegalArgumentException("预付款金额不能大于订单金额!");
                        }
                     }

                     // Rows are checked only after every header and total check has passed. The
                     // exchange list is checked only when it is not empty.
                     validateItems(items, 0, strict, record);
                     if (!isEmptyValue(exchangeItems)) {
                        validateItems(exchangeItems, 1, strict, record);
                     }

                     return true;
                  }
               }
            }
         }
      }
   }

   /**
    * Counts comma-separated parts. For example, "A1,A2,A3" gives 3, and null or "" gives 0.
    * String.split drops trailing empty parts, so "A1,A2," gives 2.
    */
   public static int countCommaSeparated(String text) {
      return !isEmptyValue(text) ? nullToEmpty(text).split(",").length : 0;
   }

   /**
    * Types 5 and 6 are 进货订单 and 销售订单 in the bill type table.
    */
   public static boolean isOrderBill(int billType) {
      return billType == 5 || billType == 6;
   }

   /**
    * Types 154 and 155 are 机构收款单 and 机构付款单.
    */
   public static boolean isInstitutionPaymentBill(int billType) {
      return billType == 154 || billType == 155;
   }

   /**
    * The institution send, receive, request and their return types (150–153 and 158).
    */
   public static boolean isInstitutionGoodsBill(int billType) {
      return billType == 150 || billType == 151 || billType == 158 || billType == 152 || billType == 153;
   }

   /**
    * Inclusive range: 100 through 105.
    */
   public static boolean isCashBill(int billType) {
      return billType >= 100 && billType <= 105;
   }

   /**
    * Doubles single quotes for SQL, then URL-encodes as UTF-8 and turns the space-marking "+" into
    * %20. A literal "+" in the input is already encoded as %2B, so only spaces change. For
    * example, "O'K a" gives "O%27%27K%20a". Java always supports UTF-8, so the fallback return is
    * not reached in practice.
    */
   public static String encodeForSql(String text) {
      try {
         return URLEncoder.encode(text.replace("'", "''"), "utf-8").replace("+", "%20");
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
         return text;
      }
   }

   /**
    * On first use, fills code → name entries and then adds the inverse, so the one map answers
    * both "ywxs" → 销售单 and 销售单 → "ywxs".
    */
   public static LinkedHashMap<String, String> getModuleNameMap() {
      LinkedHashMap<String, String> names = moduleNames;
      if (names.size() == 0) {
         names.put("ddjh", "进货订单");
         names.put("ddxs", "销售订单");
         names.put("jhd", "进货单");
         names.put("ywxs", "销售单");
         names.put("jhthd", "进货退货单");
         names.put("ywxsth", "销售退货单");
         names.put("ywxshh", "销售换货单");
         names.put("ywtjdb", "同价调拨单");
         names.put("skd", "收款单");
         names.put("fkd", "付款单");
         names.put("xjfyd", "现金费用单");
         names.put("ybfyd", "一般费用单");
         names.put("zkd", "转款单");
         names.put("pdcjd", "盘点采集单");
         names.put("ckyhd", "仓库要货单");
         names.put("sh", "审核");
         names.put("kc", "实时库存查询");
         names.put("dd", "订单查询");
         names.put("yw", "业务单据查询");
         names.put("kh", "往来单位管理");
         names.put("sp", "商品管理");
         names.put("yj", "预警");
         names.put("vip", "会员卡查询");
         names.put("xs", "销售明细查询");
         names.put("ph", "排行榜");
         names.put("bb", "报表中心");
         names.put("rb", "日报");
         names.put("xsdyh", "销售验货单");
         names.put("flyhd", "分量验货单");
         names.put("xsddzxqk", "销售订单执行表");
         names.put("xsddqcgzb", "销售订单跟踪表");
         names.put("lx", "离线单据");
         names.put("ddqd", "定点签到");
         names.put("pzgl", "拍照管理");
         names.put("wldwfytj", "往来单位费用统计");
         names.put("xsdzcx", "销售对账查询");
         names.put("dwysyf", "单位应收应付");
         names.put("xlhztb", "序列号状态表");
         names.put("xsskhz", "销售收款汇总");
         names.put("zycgjh", "职员进货统计");
         names.put("ckckd", "仓库出库单");
         names.put("ckrkd", "仓库入库单");
         names.put("jgyhd", "机构要货单");
         names.put("jgfhd", "机构发货单");
         names.put("jgshd", "机构收货单");
         names.put("jgskd", "机构收款单");
         names.put("jgfkd", "机构付款单");
         names.put("jgfhthd", "机构发货退货单");
         names.put("jgshthd", "机构收货退货单");
         names.put("jgyhdcx", "机构要货单查询");
         names.put("spjgyhtj", "商品机构要货统计");
         names.put("jgfhmxtj", "机构发货明细统计");
         names.put("jgshmxtj", "机构收货明细统计");
         names.put("jgkcfb", "机构库存分布");
         names.put("jgxsfb", "机构销量分布");
         names.put("jgwldz", "机构往来对账");
         names.put("jgfhphb", "机构发货排行榜");
         names.put("jgzdxshzb", "机构终端销售汇总表");
         names.put("jgysyfcx", "机构应收应付查询");
         names.put("jgyhqrdcx", "机构要货确认单查询");
         names.put("jgyhqrdzxqk", "机构要货确认单执行情况查询");
         names.put("jgyhzxqk", "机构要货执行情况");
         names.put("jgyhqrdcl", "机构要货确认单处理");
         names.put("zpamxcx", "赠品按明细查询");
         // add the reverse mapping (name -> code) to the same map
         Map<String, String> reversed = new LinkedHashMap<>();

         for(Map.Entry<String, String> entry : names.entrySet()) {
            reversed.put(entry.getValue(), entry.getKey());
         }

         // The inverse is collected in a separate map and added afterwards, because putting into
         // names while iterating it would throw ConcurrentModificationException.
         moduleNames.putAll(reversed);
      }

      return moduleNames;
   }

   /**
    * null becomes "" and anything else its String.valueOf text.
    */
   public static String nullToEmpty(Object value) {
      return value == null ? "" : String.valueOf(value);
   }

   /**
    * The order of the tests decides the result. A Number counts as empty when it equals zero (0 or
    * 0.0). A File counts as empty when it does not exist. Wrapped lists and maps are checked
    * through their contents. Any other type is empty when its toString is "".
    */
   public static boolean isEmptyValue(Object value) {
      if (value == null) {
         return true;
      } else if (value instanceof Collection) {
         return ((Collection)value).isEmpty();
      } else if (value instanceof CharSequence) {
         return ((CharSequence)value).length() == 0;
      } else if (value instanceof Map) {
         return ((Map)value).isEmpty();
      } else if (value instanceof Bundle) {
         return ((Bundle)value).isEmpty();
      } else if (value instanceof ListParcelable) {
         return isEmptyValue(((ListParcelable)value).getList());
      } else if (value instanceof MapParcelable) {
         return isEmptyValue(((MapParcelable)value).getMap());
      } else if (value instanceof Number) {
         return ((Number)value).doubleValue() == 0.0D;
      } else if (value.getClass().isArray()) {
         return Array.getLength(value) == 0;
      } else if (value instanceof File) {
         return !((File)value).exists();
      } else {
         return value.toString().isEmpty();
      }
   }

   /**
    * Managed when either serial field is positive, except on order bills and type 119.
    */
   public static boolean hasSerialManagement(BillItem item, int billType) {
      return (AppUtils.toInt(item.getValue("序列号管理ID")) > 0 || AppUtils.toInt(item.getValue("SN_Syb")) > 0) && !isOrderBill(billType) && billType != 119;
   }

   /**
    * Entry is required only when either serial field equals 2, under the same bill-type
    * exclusions.
    */
   public static boolean requiresSerialEntry(BillItem item, int billType) {
      return (AppUtils.toInt(item.getValue("序列号管理ID")) == 2 || AppUtils.toInt(item.getValue("SN_Syb")) == 2) && !isOrderBill(billType) && billType != 119;
   }

   /**
    * value must not be null, because toString is called on it directly. Text that does not start
    * with the full date-time pattern, such as a date with no time, falls back to defaultDate.
    */
   public static Date parseDateOrDefault(Object value, Date defaultDate) {
      try {
         return value.toString().isEmpty() ? defaultDate : dateTimeFormat.parse(value.toString());
      } catch (ParseException e) {
         return defaultDate;
      }
   }

   /**
    * Null, empty and zero values all become "0". Anything else is formatted to 8 decimal places by
    * AppUtils.formatAmountScale.
    */
   public static Object toDisplayValue(Object value) {
      return value == null || isEmptyValue(value) || AppUtils.toBigDecimal(value).doubleValue() == 0.0D ? "0" : AppUtils.formatAmountScale(value, 8);
   }

   /**
    * Reads the whole file into memory and rebuilds a Bundle written by writeBundleFile. An
    * IOException gives null.
    */
   public static Bundle readBundleFile(File file) {
      FileInputStream input = null;
      try {
         input = new FileInputStream(file);
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         byte[] buffer = new byte[256];

         while(true) {
            int read;
            if ((read = input.read(buffer)) == -1) {
               input.close();
               output.close();
               buffer = output.toByteArray();
               Parcel parcel = Parcel.obtain();
               // unmarshall leaves the read position at the end, so it is reset to 0 before
               // readBundle.
               parcel.unmarshall(buffer, 0, buffer.length);
               parcel.setDataPosition(0);
               // The application's class loader lets readBundle resolve the app's own Parcelable
               // classes.
               Bundle bundle = parcel.readBundle(BaseApplication.class.getClassLoader());
               parcel.recycle();
               if (bundle != null) {
                  // lists and maps are wrapped again so they stay parcelable
                  for(String key : bundle.keySet()) {
                     Object value = bundle.get(key);
                     // Only non-empty maps are wrapped; empty ones are left as read.
                     if (value instanceof ArrayList) {
                        bundle.putParcelable(key, new ListParcelable((ArrayList)value));
                     } else if (value instanceof Map && !((Map)value).isEmpty()) {
                        bundle.putParcelable(key, new MapParcelable((Map)value));
                     }
                  }
               }

               return bundle;
            }

            output.write(buffer, 0, read);
         }
      } catch (IOException e) {
         e.printStackTrace();
         if (input != null) {
            try {
               input.close();
            } catch (IOException ignored) {
            }
         }
         return null;
      }
   }

   /**
    * Maps EXIF orientation 3, 6 and 8 to 180, 90 and 270 degrees. Every other orientation, an
    * absent tag (default 1) and an unreadable file give 0.
    */
   public static int getImageRotation(String path) {
      int rotation = 0;

      try {
         switch(new ExifInterface(path).getAttributeInt("Orientation", 1)) {
         case 3:
            rotation = 180;
            break;
         case 6:
            rotation = 90;
            break;
         case 8:
            rotation = 270;
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return rotation;
   }

   /**
    * Writes the bundle's raw Parcel bytes, the format readBundleFile expects. Any exception
    * recycles the parcel, closes the stream and returns false.
    */
   public static boolean writeBundleFile(File file, Bundle bundle) {
      FileOutputStream output = null;
      Parcel parcel = null;
      try {
         output = new FileOutputStream(file);
         parcel = Parcel.obtain();
         bundle.writeToParcel(parcel, 0);
         output.write(parcel.marshall());
         output.flush();
         output.close();
         parcel.recycle();
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         if (parcel != null) {
            parcel.recycle();
         }
         if (output != null) {
            try {
               output.close();
            } catch (IOException ignored) {
            }
         }
         return false;
      }
   }

   /**
    * Appends each non-null part in order, so ("商品", "A", "的序列号重复!") gives "商品A的序列号重复!". A null
    * array gives "".
    */
   public static String concatObjects(Object... parts) {
      synchronized(sharedBuilder) {
         sharedBuilder.delete(0, sharedBuilder.length());
         if (parts != null) {
            for(Object part : parts) {
               if (part != null) {
                  sharedBuilder.append(part);
               }
            }
         }

         return sharedBuilder.toString();
      }
   }

   /**
    * Returns the read-only bill name → type id table.
    */
   public static Map getBillTypes() {
      return billTypes;
   }

   /**
    * Static fields initialise in source order, so these aliases run after billTypes and
    * moduleNames exist even though they appear below the methods.
    */
   public static final SimpleDateFormat DATE_FORMAT = dateFormat;
   public static final Map<String, Integer> BILL_TYPES = billTypes;
   /**
    * Computed at class load through getModuleNameMap, which needs moduleNames to be initialised
    * first.
    */
   public static final Map<String, String> BILL_MODULE_NAME = getOrderTypeRights();

   public static Map orderTypes() {
      return getBillTypes();
   }

   public static LinkedHashMap<String, String> moduleNameMap() {
      return getModuleNameMap();
   }

   /**
    * the module code (also the key of its permission) of a bill name, e.g. 销售单 gives ywxs
    */
   public static LinkedHashMap<String, String> getOrderTypeRights() {
      LinkedHashMap<String, String> keys = new LinkedHashMap<>();
      // The source map holds both directions, so the inverted map does too: 销售单 → "ywxs" and
      // "ywxs" → 销售单.
      for (Map.Entry<String, String> module : getModuleNameMap().entrySet()) {
         keys.put(module.getValue(), module.getKey());
      }
      return keys;
   }

   /**
    * Alias of concatObjects, sharing its lock and buffer.
    */
   public static String concat(Object... parts) {
      return concatObjects(parts);
   }

   public static String stringAppend(Object... parts) {
      return concatObjects(parts);
   }

   /**
    * The cast passes the array itself as the varargs array instead of wrapping it as a single
    * element.
    */
   public static String concatStrings(String[] parts) {
      return concatObjects((Object[]) parts);
   }

   /**
    * Alias of buildProdUrl.
    */
   public static String getApiUrl(String path, String prod) {
      return buildProdUrl(path, prod);
   }

   /**
    * Alias of isEmptyValue, with the same rules for numbers and files.
    */
   public static boolean isEmpty(Object value) {
      return isEmptyValue(value);
   }

   public static boolean emptyValue(Object value) {
      return isEmptyValue(value);
   }

   /**
    * Counts serials in comma-separated text through countCommaSeparated.
    */
   public static int serialCount(String text) {
      return countCommaSeparated(text);
   }

   /**
    * cash bills (付款单 to 转款单) are searched with the order search form
    */
   public static boolean usesOrderSearch(int billType) {
      return isCashBill(billType);
   }

   /**
    * institution goods bills are searched with a form that has the 往来机构 filter
    */
   public static boolean usesBillSearch(int billType) {
      return isInstitutionGoodsBill(billType);
   }

   /**
    * 仓库入库单 and 仓库出库单 are searched by warehouse, with no partner filter
    */
   public static boolean usesBillMenu(int billType) {
      return billType == 135 || billType == 136;
   }

}
