/*
 * Validates a payment order before submission. It first drops every row of list1 whose ListID is
 * negative and writes the kept rows back, then returns for any order type other than 102 and 105.
 * For those two types it clears the partner and settle ids and requires a staff member, a
 * department (skipped when ModeFlags.isModeOther() is true), a payment account and at least one
 * remaining row. When submitting, it also rejects rows with a unit price of zero or less, and for
 * type 105 a payment total that differs from the bill total.
 */
package app.order;

import android.os.Bundle;

import app.util.AppUtils;
import app.util.ModeFlags;

import app.bill.BillData;
import app.bill.BillItem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

public final class BillSubmitValidator extends PaymentOrderSubmit {
   public BillSubmitValidator(Bundle bundle) {
      super(bundle);
      Intrinsics.checkNotNullParameter(bundle, "bundle");
   }

   @Override
   public void validate() {
      boolean amountMatches = false;
      BillData record = this.getData();
      Iterable items = this.getData().getList1();
      Collection kept = (Collection)(new ArrayList());
      Iterable source = items;
      Iterator iterator = source.iterator();

      while(true) {
         Object found;
         Object element;
         boolean matched;
         do {
            if (!iterator.hasNext()) {
               // Keep only the rows with a valid list id
               record.setList1(CollectionsKt.toMutableList(kept));
               if (this.getData().getOrdertypeid() != 102 && this.getData().getOrdertypeid() != 105) {
                  return;
               }

               // Partner and settle ids are zeroed for both types even when a later check throws.
               this.getData().setPartnerid(0);
               this.getData().setSettleid(0);
               if (this.getData().getStaffid() <= 0) {
                  throw new IllegalArgumentException("请录入经手人信息");
               }

               if (!ModeFlags.isModeOther() && this.getData().getDepartid() <= 0) {
                  throw new IllegalArgumentException("请录入部门信息");
               }

               if (this.getData().getAccountList().isEmpty()) {
                  throw new IllegalArgumentException("请录入付款账户信息");
               }

               // Checked after filtering, so a list whose rows all had negative ListIDs fails here
               // even if it was non-empty before.
               if (this.getData().getList1().isEmpty()) {
                  throw new IllegalArgumentException("请选择账户科目信息");
               }

               if (this.getData().getSubmit()) {
                  // Find the first row whose unit price is zero or less
                  source = (Iterable)(this.getData().getList1());
                  iterator = source.iterator();

                  // Only the first row with a non-positive unit price is reported; the search
                  // stops at it.
                  do {
                     if (!iterator.hasNext()) {
                        found = null;
                        break;
                     }

                     found = iterator.next();
                     BillItem it = (BillItem)found;
                     matched = AppUtils.toBigDecimal(it.get("单价")).compareTo(BigDecimal.ZERO) <= 0;
                  } while(!matched);

                  BillItem item = (BillItem)found;
                  if (item != null) {
                     throw new IllegalArgumentException("费用科目\"" + item.get("名称") + "\"金额不能为0或空");
                  }
               }

               // The totals are compared as doubles, so 10.5 and 10.50 match, but any difference
               // in their double values fails.
               if (this.getData().getOrdertypeid() == 105 && this.getData().getSubmit() && this.getData().getCashAccountTotal().doubleValue() != this.getTotalMoney().doubleValue()) {
                  amountMatches = false;
               } else {
                  amountMatches = true;
               }

               if (!amountMatches) {
                  throw new IllegalArgumentException("付款金额不等于合计金额!");
               }

               return;
            }

            element = iterator.next();
            matched = false;
            // ListID 0 counts as valid and is kept; -1 is dropped, as is any value that
            // AppUtils.toInt turns negative.
            if (AppUtils.toInt(((BillItem)element).get("ListID")) >= 0) {
               matched = true;
            } else {
               matched = false;
            }
         } while(!matched);

         kept.add(element);
      }
   }
}
