/*
 * Configures a bill form by building its field list and giving special behaviour to a few fields.
 * buildShownItems starts from a fixed list of fields and adds points, stored-value, audit,
 * delivery, photo and mode-two spinner fields depending on offline mode, form data, permissions
 * and ModeFlags. The "pricerate" spinner is filled lazily: the first bind calls loadRecords, which
 * fetches records into orders and refreshes the adapter, and a later bind fills the spinner from
 * them. Choosing a price looks up the matching record, maps it to an index in the customer_price
 * array, checks the permission for that index and writes the result into bill data.
 */
package app.bill;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import entry.BillShownItem;
import entry.ClickType;
import entry.ShowType;
import entry.SqlDataResponse;
import entry.ViewType;

import flow.FlowConsume;
import flow.FlowWarp;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

import app.network.ApiQueryParams;

import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.ModeFlags;
import app.util.BillLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class BillFormFragment2 extends BillFormFragment<BillPresenter> implements BillCallback, ExprSource {
   /**
    * Stays null until the success callback of loadRecords sets it, and bindSpinner reads null as
    * "not loaded yet". Each element is read as a Map with "FieldCaption" and "FieldIniCaption"
    * entries.
    */
   private List orders;

   /**
    * Posts request 179 with the current user ID, turns the SqlDataResponse into a list of maps,
    * and subscribes with the fragment's lifecycle. Success and error go to the two static lambdas
    * below.
    */
   private final void loadRecords() {
      FlowWarp warp = this.getDataCapture().postData(179, new ApiQueryParams(Integer.valueOf(BaseApplication.getUserID())))
            .map(response -> toRecords(response));
      Lifecycle lifecycle = this.getLifecycle();
      BillFormFragment2 fragment = this;
      warp.subscribe(lifecycle, (FlowConsume<List>) list -> loadRecords$lambda$0(fragment, list),
            (FlowConsume<Throwable>) e -> loadRecords$lambda$1(fragment, e));
   }

   /**
    * Stores the records and calls notifyDataSetChanged so that rows bound again see orders set.
    * The spinner branch of bindSpinner only fills the spinner once this has run.
    */
   private static final void loadRecords$lambda$0(BillFormFragment2 fragment, List list) {
      fragment.orders = list;
      fragment.getAdapter().notifyDataSetChanged();
   }

   /**
    * On failure only an error dialog is shown and orders stays null, so the next bind of the price
    * spinner posts the request again.
    */
   private static final void loadRecords$lambda$1(BillFormFragment2 fragment, Throwable e) {
      DialogUtils.showError(fragment.getContext(), e);
   }

   @Override
   public void onClick(View view) {
      // Only the print button is handled here; any other view, and a null view, goes to the
      // superclass.
      if (view != null && view.getId() == R.id.print) {
         // With a non-empty print option, printing goes through printWithCallback, and the
         // callback ends in onPrintClick. With an empty option onPrintClick is called directly.
         if (this.getModel().getPrintOption().length() > 0) {
            // Kotlin function object of arity 2 (super(2)), so the presenter can invoke it with an
            // amount and a checked flag.
            final class PrintCallback extends Lambda implements Function2 {
               PrintCallback() {
                  super(2);
               }

               @Override
               public Object invoke(Object amount, Object checked) {
                  // The amount is unboxed through Number and checked is cast to Boolean, so a null
                  // checked would fail when it is unboxed. Neither value affects the action, which
                  // always calls onPrintClick.
                  onPrintResult(((Number) amount).doubleValue(), (Boolean) checked);
                  return Unit.INSTANCE;
               }

               public final void onPrintResult(double amount, boolean checked) {
                  ((BillPresenter) BillFormFragment2.this.getPresenter()).onPrintClick();
               }
            }
            ((BillPresenter) this.getPresenter()).printWithCallback(new PrintCallback());
         } else {
            ((BillPresenter) this.getPresenter()).onPrintClick();
         }
      } else {
         super.onClick(view);
      }
   }

   @Override
   public void onShownItemClick(View view, BillShownItem showItem) {
      // Hides the soft keyboard before the base click handling runs.
      this.hideKeyboard();
      super.onShownItemClick(view, showItem);
   }

   @Override
   public void bindSpinner(final Spinner spinner, final BillShownItem showItem) {
      // Only the "pricerate" item gets the price spinner built here; every other spinner is bound
      // by the superclass.
      if (Objects.equals(showItem.getKey(), "pricerate")) {
         // The first bind with no records only starts loading and leaves the spinner without an
         // adapter.
         if (this.orders == null) {
            this.loadRecords();
         } else {
            // Position 0 holds a fixed default caption, and the positions after it hold the
            // records' captions in list order.
            final ArrayAdapter adapter = new ArrayAdapter<>(this.requireContext(), R.layout.spinneritem, R.id.textView);
            adapter.add("\u6309\u7cfb\u7edf\u8bbe\u7f6e");
            // The end index of subList is kept at 0 or more, so an empty list gives subList(0, 0).
            // With a single record or none the spinner holds only the
            // default entry.
            List list = this.orders;
            // every price option except the last one
            Iterable iterable = list.subList(0, Math.max(0, CollectionsKt.getLastIndex(list)));
            // Example: with 4 records getLastIndex is 3 and subList(0, 3) yields three captions,
            // so the spinner shows 4 entries: the default one plus those three.
            Collection captions = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
            for (Map map : (Iterable<Map>) iterable) {
               captions.add((String) map.get("FieldCaption"));
            }

            adapter.addAll(captions);
            spinner.setAdapter(adapter);
            // Restores the stored pricerate value as the spinner position, without animation.
            spinner.setSelection(this.getBillData().getPricerate(), false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
               @Override
               public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                  // Finds the first record whose FieldCaption equals the selected entry's text. If
                  // none matches, found is null, which is the case for position 0 unless a record
                  // shares the default caption.
                  List records = BillFormFragment2.accessOrders(BillFormFragment2.this);
                  Iterator iterator = records.iterator();

                  Object found;
                  do {
                     if (!iterator.hasNext()) {
                        found = null;
                        break;
                     }
                     found = iterator.next();
                  } while (!Objects.equals(((Map) found).get("FieldCaption"), adapter.getItem(position)));

                  Map record = (Map) found;
                  String iniCaption = record != null ? (String) record.get("FieldIniCaption") : null;
                  String[] userPrices = BillFormFragment2.this.getResources().getStringArray(R.array.customer_price);
                  // indexOf returns -1 for a null or unknown caption, and Math.max turns that into
                  // 0. Index 0 needs no permission and is always allowed.
                  int index = ArraysKt.indexOf(userPrices, iniCaption);
                  int selected = 0;
                  int priceIndex = Math.max(0, index);
                  // the chosen price needs the matching permission
                  boolean allowed;
                  if (priceIndex != 0) {
                     // Indexes 1 to 10 read one permission whose key is a fixed prefix plus the
                     // number, so index 3 reads prefix + "3". Index 11 needs two permissions: one
                     // built from the array entry, and a second fixed key. Higher indexes read a
                     // key built from the array entry alone. A missing key gives null and fails on
                     // the Boolean unboxing.
                     if (1 <= priceIndex && priceIndex < 11) {
                        Object permission = ((HashMap) BillFormFragment2.accessPermission(BillFormFragment2.this))
                              .get("\u5546\u54c1\u9884\u8bbe\u552e\u4ef7" + priceIndex);
                        allowed = (Boolean) permission;
                     } else if (priceIndex == 11) {
                        Object permission = ((HashMap) BillFormFragment2.accessPermission(BillFormFragment2.this))
                              .get("\u5546\u54c1" + userPrices[priceIndex] + "\u7c7b");
                        if ((Boolean) permission) {
                           Object costPermission = ((HashMap) BillFormFragment2.accessPermission(BillFormFragment2.this)).get("\u67e5\u770b\u6210\u672c\u6743\u9650");
                           if ((Boolean) costPermission) {
                              allowed = true;
                           } else {
                              allowed = false;
                           }
                        } else {
                           allowed = false;
                        }
                     } else {
                        Object permission = ((HashMap) BillFormFragment2.accessPermission(BillFormFragment2.this)).get("\u5546\u54c1" + userPrices[priceIndex]);
                        allowed = (Boolean) permission;
                     }
                  } else {
                     allowed = true;
                  }

                  // A denied choice shows a toast, moves the spinner back to position 0 and writes
                  // 0. Moving back to 0 can fire onItemSelected again, and that call also writes
                  // 0.
                  if (allowed) {
                     selected = priceIndex;
                  } else {
                     DialogUtils.showToast(BillFormFragment2.this.getContext(),
                           "\u4f60\u6ca1\u6709\u6743\u9650\u9009\u62e9\u6b64\u4ef7\u683c");
                     spinner.setSelection(0, true);
                  }

                  // Writes the customer_price index, not the spinner position, under the item's
                  // key.
                  BillFormFragment2.accessBillPresenter(BillFormFragment2.this).writeValue(null, showItem.getKey(), selected);
               }

               @Override
               public void onNothingSelected(AdapterView<?> parent) {
               }
            });
         }
      } else {
         super.bindSpinner(spinner, showItem);
      }

   }

   @Override
   public void bindShownItemValue(TextView value, BillShownItem showItem) {
      value.setGravity(8388629);
      String key = showItem.getKey();
      // For pointmoney and pointvalue the same callback both fills the view now and is registered
      // as the listener for later changes. pointmoney is formatted as money and pointvalue as
      // plain text.
      if (Objects.equals(key, "pointmoney")) {
         ValueCallback callback = (view, name, data) -> onPointMoneyChanged((TextView) view, name, data);
         this.getBillData().bindTextView(showItem.getKey(), value, callback, null, null, null);
         this.getBillData().setListener(showItem.getKey(), callback);
      } else if (Objects.equals(key, "pointvalue")) {
         ValueCallback callback = (view, name, data) -> onPointValueChanged((TextView) view, name, data);
         this.getBillData().bindTextView(showItem.getKey(), value, callback, null, null, null);
         this.getBillData().setListener(showItem.getKey(), callback);
      } else {
         super.bindShownItemValue(value, showItem);
      }

   }

   @Override
   public List buildShownItems() {
      // Base fields in display order. Each field combines a ViewType with ShowType and, where it
      // opens a picker, a ClickType through plus.
      List items = CollectionsKt.mutableListOf(new BillShownItem[]{
            new BillShownItem("orderdate", "\u5355\u636e\u65e5\u671f", "orderdate", ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE), "", "[\u5141\u8bb8\u4fee\u6539\u5355\u636e\u65e5\u671f]"),
            new BillShownItem("orderno", "\u5355\u636e\u7f16\u53f7", "orderno", ViewType.InputText.plus(ShowType.NORMAL_TEXT), "", "[\u5141\u8bb8\u4fee\u6539\u5355\u636e\u7f16\u53f7]"),
            new BillShownItem("partnerid", "\u5f80\u6765\u5355\u4f4d", "partner", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.PARTNER)),
            new BillShownItem("staffid", "\u7ecf\u624b\u4eba", "staff", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)),
            new BillShownItem("outstockid", "\u51fa\u5e93\u4ed3\u5e93", "outstock", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK)),
            new BillShownItem("settleid", "\u7ed3\u7b97\u5355\u4f4d", "settle", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.PARTNER)),
            new BillShownItem("departid", "\u90e8\u95e8", "depart", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART)),
            new BillShownItem("pricerate", "\u9ed8\u8ba4\u4ef7\u683c", "pricerate", ViewType.Spinner.plus(ShowType.NORMAL_TEXT)),
            new BillShownItem("alreadypay", "\u6b64\u524d\u5e94\u6536", "alreadypay", ViewType.Text.plus(ShowType.MONEY)),
            new BillShownItem("alreadyprepay", "\u6b64\u524d\u9884\u6536", "alreadyprepay", ViewType.Text.plus(ShowType.MONEY)),
            new BillShownItem("arrivedate", "\u6536\u6b3e\u65e5\u671f", "arrivedate", ViewType.Text.plus(ShowType.DATA).plus(ClickType.DATE)),
            new BillShownItem("accountid", "\u6536\u6b3e\u8d26\u6237", "account", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ACCOUNT)),
            new BillShownItem("paymoney", "\u6536\u6b3e\u91d1\u989d", "paymoney", ViewType.InputText.plus(ShowType.MONEY)),
            new BillShownItem("vipCard", "\u4f1a\u5458\u5361", "memcardno", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.VIP))});
      Map formData = this.getModel().getFormData();
      // True only when not in offline mode, the form-data flag is true, the permission checked in
      // that same condition is false, and both exchangeAllowed and deductAllowed are true.
      boolean showPoints;
      if (!BaseApplication.isOffMode() && AppUtils.toBoolean(formData.get("\u79ef\u5206\u7c7b\u578b")) && !(Boolean) ((HashMap) this.getPermission()).get("\u9500\u552e\u7acb\u8d26\u7c7b\u578b")) {
         Object exchangeAllowed = ((HashMap) this.getPermission()).get("\u5141\u8bb8\u5151\u6362\u79ef\u5206");
         if ((Boolean) exchangeAllowed) {
            Object deductAllowed = ((HashMap) this.getPermission()).get("\u5141\u8bb8\u79ef\u5206\u62b5\u73b0");
            if ((Boolean) deductAllowed) {
               showPoints = true;
            } else {
               showPoints = false;
            }
         } else {
            showPoints = false;
         }
      } else {
         showPoints = false;
      }

      if (showPoints) {
         CollectionsKt.addAll((Collection) items, new BillShownItem[]{
               new BillShownItem("pointmoney", "\u79ef\u5206\u62b5\u73b0", "pointmoney", ViewType.InputText.plus(ShowType.MONEY)),
               new BillShownItem("pointvalue", "\u79ef\u5206\u5151\u6362", "pointvalue", ViewType.InputText.plus(ShowType.INT))});
      }

      // Uses the same offline and permission conditions as the points fields, but a different
      // form-data flag.
      if (!BaseApplication.isOffMode() && AppUtils.toBoolean(formData.get("\u50a8\u503c\u7c7b\u578b")) && !((Boolean) ((HashMap) this.getPermission()).get("\u9500\u552e\u7acb\u8d26\u7c7b\u578b")).booleanValue()) {
         items.add(new BillShownItem("cardpayvalue", "\u50a8\u503c\u652f\u4ed8", "cardpayvalue", ViewType.InputText.plus(ShowType.MONEY)));
      }

      CollectionsKt.addAll((Collection) items, new BillShownItem[]{
            new BillShownItem("auditid", "\u5ba1\u6838\u4eba", "audit", ViewType.Text.plus(ShowType.NORMAL_TEXT), "", "[\u64cd\u4f5c\u5458\u53ef\u4ee5\u9009\u62e9\u5ba1\u6838\u4eba]"),
            new BillShownItem("deliveryman", "\u6536\u8d27\u4eba", "deliveryman", ViewType.InputText.plus(ShowType.NORMAL_TEXT)),
            new BillShownItem("deliveryadd", "\u6536\u8d27\u5730\u5740", "deliveryadd", ViewType.InputText.plus(ShowType.NORMAL_TEXT).plus(ClickType.ADDRESS)),
            new BillShownItem("deliveryMobile", "\u6536\u8d27\u4eba\u624b\u673a", "deliveryMobile", ViewType.InputText.plus(ShowType.NORMAL_TEXT)),
            new BillShownItem("deliveryPhone", "\u6536\u8d27\u4eba\u7535\u8bdd", "deliveryPhone", ViewType.InputText.plus(ShowType.NORMAL_TEXT)),
            new BillShownItem("notes", "\u6458\u8981", "notes", ViewType.InputText.plus(ShowType.NORMAL_TEXT)),
            new BillShownItem("additional", "\u9644\u52a0\u8bf4\u660e", "additional", ViewType.InputText.plus(ShowType.NORMAL_TEXT)),
            new BillShownItem("pricetracked", "\u4ef7\u683c\u8ddf\u8e2a", "pricetracked", ViewType.CheckedBox.toFlag())});
      // The photos field is added last, unless the model hides photos.
      if (!this.getModel().isPhotosHidden()) {
         items.add(new BillShownItem("billPhotos", "\u5355\u636e\u56fe\u7247", "billPhotos", ViewType.Custom.toFlag()));
      }

      // In mode two the invoice and business-type spinners are inserted at indexes 2 and 3, in
      // that order, ahead of partnerid. Otherwise fixed values are written straight into bill
      // data: 3 for bussType and 1 for invoice.
      if (ModeFlags.isModeTwo()) {
         items.add(2, new BillShownItem("invoicePos", "\u53d1\u7968\u7c7b\u578b", "invoiceName", ViewType.Spinner.toFlag()));
         items.add(3, new BillShownItem("bussTypePos", "\u4e1a\u52a1\u7c7b\u578b", "bussTypeName", ViewType.Spinner.toFlag()));
      } else {
         this.getBillData().writeValue(null, "bussType", 3);
         this.getBillData().writeValue(null, "invoice", 1);
      }

      return items;
   }

   /**
    * Public entry points used by the callbacks built in bindShownItemValue.
    */
   public static void onPointValueChanged(TextView view, String name, Object data) {
      showPointValue(view, name, data);
   }

   public static void onPointMoneyChanged(TextView view, String name, Object data) {
      showPointMoney(view, name, data);
   }

   /**
    * Static accessors that let the anonymous spinner listener read bill data, permissions and
    * orders; this one returns getBillData().
    */
   public static final BillBase accessBillPresenter(BillFormFragment2 fragment) {
      return fragment.getBillData();
   }

   public static final BillLoader.PermissionMap accessPermission(BillFormFragment2 fragment) {
      return fragment.getPermission();
   }

   public static final List accessOrders(BillFormFragment2 fragment) {
      return fragment.orders;
   }

   private static final void showPointMoney(TextView view, String name, Object data) {
      view.setText(AppUtils.formatMoney(data));
   }

   private static final void showPointValue(TextView view, String name, Object data) {
      // Shows data as text; a null data would throw here.
      view.setText(data.toString());
   }

   /**
    * Converts the response into the list of maps that becomes orders.
    */
   private static final List toRecords(SqlDataResponse response) {
      return response.toMapList();
   }
}
