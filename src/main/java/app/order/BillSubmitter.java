/*
 * Drives the submission of a bill draft to the server, from choosing how to submit, through the
 * checks before upload, to the post itself and the handling of its result. showSubmitMenu or
 * setSelectedAction must set selectedAction first, since that also creates the api that every
 * request uses. submit then runs one chain: permissions load, the bill is checked and tidied, a
 * bill number is fetched, member card and serial number queries run, the bundle is posted, and
 * photos are uploaded. Rejections from the server open dialogs whose confirm handlers set a flag
 * in the bill's bundle and call submit again. The idle flag marks whether a run is in progress,
 * and the subclass shows results through showResult and removeItem.
 */
package app.order;

import adapter.BaseDetailAdapter;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog.Builder;

import app.bill.BillItem;
import app.bill.BillData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.BaseApplication;

import datas.GoodsIllegalStatusException;

import entry.AlertData;
import entry.BaseResponse;
import entry.BillImage;
import entry.BillResponse;
import entry.FailedBillResponse;
import entry.IllegalGoodsResponse;
import entry.NormalBillResp;
import entry.SqlDataResponse;
import entry.Token;

import flow.FlowWarp;
import flow.SingleScheduler;
import flow.Supplier;

import data.DataLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import kotlinx.coroutines.flow.Flow;

import app.network.ApiQueryParams;
import app.network.ApiRequest;
import app.network.FileRequestBody;
import app.network.PriceSourceFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlinx.coroutines.Dispatchers;

import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.BillLoader;
import app.util.PrefsHelper;

/**
 * Subclasses supply showResult, which is called once from finishSubmit at the end of each run, and
 * removeItem, which is called when the server names a line that has to go.
 */
public abstract class BillSubmitter {
   private final BaseActivity context;
   /**
    * Set false while a submission runs. It is reset by finishSubmit, the chooser's cancel button
    * or cancelling the chooser, and the cost prompt.
    */
   private volatile boolean idle = true;
   /**
    * Created anew by each submit for the draft's order type; every later step, the error dialogs
    * included, reads its permission map.
    */
   private BillPriceGuard settings;
   /**
    * Chosen submit action; it decides which api updateApi builds and which SubmitType each confirm
    * handler resubmits with.
    */
   private BillUploadMessage selectedAction;
   /**
    * Stays null until updateApi runs, so submit must not come before an action is chosen.
    */
   private DataLoader api;
   /**
    * Bill number at the start of the latest submit; requestCost puts it into the cost prompt.
    */
   private String billNo = "";

   public BillSubmitter(BaseActivity context) {
      this.context = context;
   }

   public void submit(BillData draft, SubmitType uploadType) {
      // Its permission map is loaded asynchronously, and queryPriceSettings waits for it before
      // anything reads it.
      settings = new BillPriceGuard(context, draft.getOrdertypeid());
      int uploadType1 = uploadType.ordinal();
      idle = false;;
      billNo = draft.getOrderno();
      context.showAnimation();
      // Ordinals 1 and 3 are BILL_SUBMIT and SUBMIT_PRINT, so only those two post the bill; the
      // others save it as a draft or locally.
      draft.setSubmit(uploadType1 == 1 || uploadType1 == 3);
      // Each concatMap step gets the draft from the step before it. A step that throws skips the
      // rest of the chain and goes to handleSubmitError.
      FlowWarp.just(draft).concatMap((abill) -> {
         return this.queryPriceSettings(abill);
      }).map((abillrecord) -> {
         return this.prepareBill(abillrecord);
      }).concatMap((abillrecord) -> {
         return this.uploadPhotos(uploadType, abillrecord);
      }).concatMap((abillrecord) -> {
         return this.queryItemsCheck(abillrecord);
      }).concatMap((abillrecord) -> {
         return this.fetchBillDetails(abillrecord);
      }).concatMap((abillrecord) -> {
         return this.queryStep(abillrecord);
      }).concatMap((abillrecord) -> {
         return this.queryCostCheck(abillrecord);
      }).reduce((abrcd, abrcd2) -> {
         return keepFirst((BillData)abrcd, (BillData)abrcd2);
      }).observeOn(SingleScheduler.INSTANCE).concatMap((abillrecord) -> {
         return this.buildSubmitParams(abillrecord);
      }).concatMap(abkeyvalue -> {
         return this.uploadImages(draft, abkeyvalue);
      }).reduce((keyval, keyval2) -> {
         return keepFirstResult(keyval, keyval2);
      }).subscribe(context.getLifecycle(), (abkeyvalue) -> {
         this.handleSubmitResult(draft, abkeyvalue);
      }, (error) -> {
         this.handleSubmitError(draft, uploadType, error);
      }, context::postDismissLoading);
   }

   private void checkBillPermission(BillData draft) {
      boolean uploadType = draft.getSubmit();
      // Posting without the "过账" permission fails at once, but a local draft is never refused
      // here.
      if (!AppUtils.toBoolean((Boolean)settings.getPermission().get("过账")) && draft.getSubmit() && !isLocalDraft()) {
         throw new IllegalStateException("你没有过账权限");
      } else {
         // The audit and bill states are checked only for bills that already carry "审核状态", which
         // are those loaded from the server.
         if (draft.getBundle().containsKey("审核状态") & !isLocalDraft()) {
            Bundle draftBundle = draft.getBundle();
            String uploadTypeFlag = draftBundle.getString("审核状态", "");
            String billTypeFlag = draftBundle.getString("单据状态", "");
            // An unaudited bill that is already posted, or that is an order bill, may not be saved
            // as a draft. Example: 审核状态 "未审" and 单据状态 "已过账" with getSubmit() false throws.
            if (!uploadType && uploadTypeFlag.contains("未审") && (billTypeFlag.contains("已过账") || BillUtils.isOrderBill(draft.getOrdertypeid()))) {
               throw new IllegalStateException("此单据不允许提交为草稿");
            }
         }
         // Copies the payment permission into the draft, so the flag is part of the bundle that
         // buildSubmitParams posts.
         draft.writeValue((View)null, "允许必须按成交金额收付款", settings.getPermission().get("允许必须按成交金额收付款"));
      }
   }

   private FlowWarp<BillData> fetchBillDetails(BillData draft) {
      // Runs only when posting with a member card; the card is checked, and a false result code
      // stops the chain with the server's message.
      return draft.getSubmit() && !draft.getMemcardno().isEmpty() ? api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 305, new ApiQueryParams(draft.getMemcardno(), draft.getDepartid(), BaseApplication.getUserID())).map((resdata) -> {
         // checkResultCode reads only the first row of the response.
         return checkResultCode(draft, resdata);
      }) : FlowWarp.just(draft);
   }

   // Items with a negative ListID are dropped, the others lose their ListID
   private void removeUnlisted(BillData draft) {
      // A negative ListID marks a row as removed, as checkBackUpAccount also writes it. An offline
      // bill is sent without these rows and without their ListIDs.
      Iterator<?> bilit = draft.getList1().listIterator();
      BillItem bit;
      while(bilit.hasNext()) {
         bit = (BillItem)bilit.next();
         if (AppUtils.toInt(bit.get("ListID")) < 0) {
            bilit.remove();
            continue;
         }

         if (AppUtils.toInt(bit.get("ListID")) >= 0) {
            bit.remove("ListID");
         }
      }

      // The second list may be empty, for bill types that have only one list of lines.
      if (!draft.getList2().isEmpty()) {
         bilit = draft.getList2().listIterator();
         while(bilit.hasNext()) {
            bit = (BillItem)bilit.next();
            if (AppUtils.toInt(bit.get("ListID")) < 0) {
               bilit.remove();
               continue;
            }

            if (AppUtils.toInt(bit.get("ListID")) >= 0) {
               bit.remove("ListID");
            }
         }
      }

      // The edit marker and the order id are cleared as well, so the offline bill is posted with
      // order id 0.
      draft.getBundle().remove("s_checkEdit");
      draft.setOrderid(0);
   }

   /**
    * Also rebuilds the api, because the local draft action uses a different data source.
    */
   public void setSelectedAction(BillUploadMessage selectedAction) {
      this.selectedAction = selectedAction;
      this.updateApi();
   }

   /**
    * Fails while no action has been chosen.
    */
   public SubmitType getSubmitType() {
      return selectedAction.submitType;
   }

   /**
    * False from the start of submit until finishSubmit, or until the chooser is cancelled.
    */
   public boolean isIdle() {
      return idle;
   }

   /**
    * reduce combiner for the image uploads; it keeps the first slot's value and drops the rest.
    */
   private static Boolean keepFirstFlag(Boolean v1, Boolean v2) {
      return v1;
   }

   /**
    * Ignores the image outcome and emits the post result again, so image failures never change
    * what handleSubmitResult sees.
    */
   private static Flow<Pair<Boolean, Object>> wrapResult(Pair<Boolean, Object> abkeyvalue, Boolean aboolean) {
      return FlowWarp.just(abkeyvalue).toFlow();
   }

   /**
    * reduce combiner that keeps the first post result.
    */
   private static Pair<Boolean, Object> keepFirstResult(Pair<Boolean, Object> v1, Pair<Boolean, Object> v2) {
      return v1;
   }

   /**
    * Reconciles the bill's account rows with the backup copy held in the draft, for server bills
    * only; the draft passes on unchanged in all other cases.
    */
   private Flow checkBackUpAccount(BillData draft, BillData stepBill) {
      if (draft.getBundle().containsKey("审核状态") && !this.isLocalDraft()) {
         // No backup list means nothing to reconcile, and the draft is returned unchanged.
         List<?> backupAccount = (List)draft.findValue(List.class, null, "backUpAccount");
         List<Map<String, String>> accountList2 = draft.getAccountList();
         if (backupAccount != null) {
            // Each backup account is matched to a live bill account by account id and pay type. A
            // match marks that account with ListID "1" and moves on to the next backup entry.
            Iterator<?> backupIterator = backupAccount.iterator();

            common:
            while(true) {
               Map map;
               boolean accountUsed;
               do {
                  if (!backupIterator.hasNext()) {
                     break common;
                  }

                  // The do-while loops while entries match, and falls through to the append below
                  // as soon as an entry finds no match.
                  map = (Map)backupIterator.next();
                  accountUsed = false;

                  // Only accounts whose ListID is not negative can match. Example: backup [A pay
                  // 1, B pay 2] and accounts [A pay 1] give A ListID "1", and B is appended with
                  // ListID "-1".
                  for(Map<String, String> account : accountList2) {
                     if (BillUtils.nullToEmpty(map.get("Act_ID")).equals(account.get("账户ID")) && AppUtils.toInt(account.get("ListID")) >= 0 && AppUtils.toInt(map.get("PayType")) == AppUtils.toInt(account.get("PayType"))) {
                        account.put("ListID", "1");
                        accountUsed = true;
                        break;
                     }
                  }
               } while(accountUsed);

               // Backup accounts missing from the bill are added back as removed rows
               map.put("ListID", "-1");
               accountList2.add(map);
            }
         }
      }

      return FlowWarp.just(draft);
   }

   /**
    * One serial query result: rows mean duplicates. The table is shown, and the throw ends the
    * chain, so handleSubmitError reports the message.
    */
   private BillData checkSerialResult(BillData draft, SqlDataResponse data) {
      if (!data.isEmpty()) {
         this.showDuplicateDialog(data.toMapList(), data.getKeywords());
         throw new IllegalStateException("请修改序列号后重试");
      } else {
         return draft;
      }
   }

   /**
    * Checks serial numbers with the server, with one request per line list, and only for lines
    * under serial management that are not marked removed.
    */
   private Flow queryPriceCheck(BillData draft, BillData stepBill) {
      // The query text is "productId,serials" per line, joined by ';'. Commas inside the serials
      // become ':' so they cannot split the id from the serials. Example: 12 with "A1,A2" and 15
      // with "B1" give "12,A1:A2;15,B1".
      StringBuilder builder = new StringBuilder();
      Iterator<?> items = stepBill.getList1().iterator();

      int productId;
      BillItem bit;
      while(items.hasNext()) {
         bit = (BillItem)items.next();
         if (BillUtils.hasSerialManagement(bit, stepBill.getOrdertypeid()) && AppUtils.toInt(bit.get("ListID")) >= 0) {
            productId = AppUtils.toInt(bit.get("商品ID"));
            builder.append(productId);
            builder.append(",");
            builder.append(BillUtils.nullToEmpty(bit.get("序列号")).replace(",", ":")).append(';');
         }
      }

      // Drops the trailing ';' that the last line added.
      if (builder.length() > 0) {
         builder.deleteCharAt(builder.length() - 1);
      }

      // Stands in for a query that is not needed
      BaseResponse emptyResponse = new SqlDataResponse(Collections.emptyList(), Collections.emptyList());
      // It is flagged as successful, and being empty it passes checkSerialResult without a dialog.
      emptyResponse.isSuccess = 1;
      emptyResponse.success = 1;
      // The first list is queried with direction 1 when draft.isOutbound(0) is true, and with 2
      // otherwise; the second list always uses 2.
      FlowWarp costPriceObs = builder.length() > 0 ? api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 114, new ApiQueryParams(builder.toString(), draft.isOutbound(0) ? 1 : 2, 20, 0, BaseApplication.getUserID())) : FlowWarp.just(emptyResponse);

      // The builder is reused for the second list, so it is emptied first.
      builder.delete(0, builder.length());
      items = stepBill.getList2().iterator();

      while(items.hasNext()) {
         bit = (BillItem)items.next();
         if (BillUtils.hasSerialManagement(bit, stepBill.getOrdertypeid()) && AppUtils.toInt(bit.get("ListID")) >= 0) {
            productId = AppUtils.toInt(bit.get("商品ID"));
            builder.append(productId);
            builder.append(",");
            builder.append(BillUtils.nullToEmpty(bit.get("序列号")).replace(",", ":")).append(';');
         }
      }

      if (builder.length() > 0) {
         builder.deleteCharAt(builder.length() - 1);
      }

      FlowWarp unitPriceObs = builder.length() > 0 ? api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 114, new ApiQueryParams(builder.toString(), 2, 20, 0, BaseApplication.getUserID())) : FlowWarp.just(emptyResponse);

      // concat runs the two queries in order and emits one draft per query. submit reduces the two
      // to one.
      return FlowWarp.concat((List) Arrays.asList(costPriceObs, unitPriceObs)).map((resp) -> {
         return this.checkSerialResult(draft, (SqlDataResponse)resp);
      }).observeOn(Dispatchers.getMain());
   }

   /**
    * Only the first row's result code counts; a false code throws with the server's message.
    */
   private static BillData checkResultCode(BillData draft, SqlDataResponse data) {
      if (!AppUtils.toBoolean(data.toMapList().get(0).get("结果编码"))) {
         throw new IllegalArgumentException(data.toMapList().get(0).get("结果信息"));
      } else {
         return draft;
      }
   }

   /**
    * Turns the post response into a pair. (false, FailedBillResponse) is a rejection with detail
    * rows; (true, BillResponse or NormalBillResp) is success. Any other failure is thrown.
    */
   private static Pair<Boolean, Object> parseBillResponse(JsonObject rawdata) {
      // A failure needs both a BillID of 0 or less and a non-null Result. Example:
      // {"BillID":0,"Result":"x"} without D1_Data throws "x".
      if (AppUtils.toInt(rawdata.get("BillID")) <= 0 && !rawdata.get("Result").isJsonNull()) {
         // A response with D1_Data carries detail rows, and handleSubmitResult sends those to
         // showAlertByCode.
         if (rawdata.has("D1_Data")) {
            FailedBillResponse failed = (new Gson()).fromJson(rawdata, FailedBillResponse.class);
            return new Pair(false, failed);
         } else if (rawdata.has("Result")) {
            // A string Result is shown as its text, any other as its JSON form.
            throw new IllegalStateException(rawdata.get("Result").isJsonPrimitive() ? rawdata.get("Result").getAsString() : rawdata.get("Result").toString());
         } else if (rawdata.has("错误")) {
            throw new IllegalStateException(rawdata.get("错误").getAsString());
         } else {
            throw new IllegalStateException("未知错误" + rawdata);
         }
      } else {
         Object billObj;
         // A null Result picks the BillResponse shape, and any other Result the NormalBillResp
         // shape. uploadImages and handleSubmitResult take the bill id from these two shapes in
         // different ways.
         if (rawdata.get("Result").isJsonNull()) {
            billObj = (new Gson()).fromJson(rawdata, BillResponse.class);
         } else {
            billObj = (new Gson()).fromJson(rawdata, NormalBillResp.class);
         }

         return new Pair(true, billObj);
      }
   }

   /**
    * Result of BillPriceGuard.checkBillEntry for errors -5002 and -5003. Code 1 sets a confirm
    * flag and resubmits; 0 means the user cancelled; other codes fail, with a message that depends
    * on b.
    */
   private Unit onSubmitCode(BillData draft, Integer i, Boolean b) {
      // b picks the flag: "TeamNo" when true and "DZSign" when false, and it is sent with the next
      // post.
      if (i == 1) {
         draft.getBundle().putInt(b ? "TeamNo" : "DZSign", 1);
         this.submit(draft, selectedAction.submitType);
      } else if (i == 0) {
         finishSubmit(false, "提交流程已被取消！", false, null);
      } else if (b) {
         finishSubmit(false, draft.getSubmit() ? "你没有低于最低售价过账权限" : "销售单保存业务草稿时低于最低售价不允许保存", false, null);
      } else {
         finishSubmit(false, "提交未成功！", false, null);
      }

      return null;
   }

   /**
    * Confirmed after the duplicate serial table for -10018; the "duplicate" flag goes with the
    * bundle on the resubmit.
    */
   private void onDuplicateConfirm(BillData draft, DialogInterface dialog, int c) {
      draft.getBundle().putInt("duplicate", 1);
      this.submit(draft, selectedAction.submitType);
   }

   /**
    * Confirmed after the stock table for -5007; the next post carries "stockNumConf".
    */
   private void onStockNumConfirm(BillData draft, DialogInterface dialog, int c) {
      draft.getBundle().putInt("stockNumConf", 1);
      this.submit(draft, selectedAction.submitType);
   }

   /**
    * Confirmed after the stock status table for -5087; the next post carries "stockIllegal".
    */
   private void onStockIllegalConfirm(BillData draft, DialogInterface dialog, int c) {
      draft.getBundle().putInt("stockIllegal", 1);
      this.submit(draft, selectedAction.submitType);
   }

   /**
    * Needs selectedAction; most checks are skipped for a local draft.
    */
   public boolean isLocalDraft() {
      return selectedAction.submitType == SubmitType.LOCAL_DRAFT;
   }

   /**
    * Runs after the permissions have loaded, because checkBillPermission reads them.
    */
   private BillData prepareBill(BillData draft) {
      checkBillPermission(draft);
      // Removed rows are dropped only when an offline bill is sent to the server, and kept when it
      // is saved locally.
      if (draft.getOffmode() && !isLocalDraft()) {
         removeUnlisted(draft);
      }

      return draft;
   }

   /**
    * Shows the loading view, and fetches a new bill number when the draft has none or asks for a
    * new one; local drafts keep theirs.
    */
   private Flow<BillData> uploadPhotos(SubmitType uploadType, BillData draft) {
      context.showLoading(false);
      return uploadType != SubmitType.LOCAL_DRAFT && (draft.getReGetNo() || draft.getOrderno().isEmpty()) ? queryUserSetting(draft) : FlowWarp.just(draft);
   }

   private Flow<BillData> queryItemsCheck(BillData draft) {
      // The card check and card query run only for bills with a member card number and no VIP card
      // yet; applyServerSettings can fill the card.
      return !draft.getMemcardno().isEmpty() && draft.getVipCard().isEmpty() ? queryBillAndDetails(draft) : FlowWarp.just(draft);
   }

   /**
    * After a successful post, sets the bill id in the draft and uploads up to four photos against
    * it. A rejection or a bill without photos passes straight through.
    */
   private Flow<Pair<Boolean, Object>> uploadImages(BillData draft, Pair<Boolean, Object> abkeyvalue) {
      if ((Boolean)abkeyvalue.getFirst()) {
         int abillid = 0;
         // Uses O_BillID when it is positive and falls back to BillID, the same rule that
         // handleSubmitResult uses.
         if (abkeyvalue.getSecond() instanceof BillResponse) {
            BillResponse resp = (BillResponse)abkeyvalue.getSecond();
            if (resp.getResult().getO_BillID() <= 0) {
               abillid = resp.getBillID();
            } else {
               abillid = resp.getResult().getO_BillID();
            }
         } else {
            NormalBillResp resp = (NormalBillResp)abkeyvalue.getSecond();
            abillid = resp.getBillID();
         }

         // The order id must be set before uploadImage runs, because each image request reads
         // getOrderid() to build its bill id.
         draft.setOrderid(abillid);
         // A bill id of 0 or less, or no photos, skips the uploads.
         if (abillid > 0 && !draft.getBillPhotos().isEmpty()) {
            List<FlowWarp> images = new ArrayList();
            List<String> pathSet = draft.getBillPhotos();

            // Always four slots; a missing photo is sent as an empty file
            int index;
            File file;
            // Example: two photos give slots 1 and 2 as real files, while slots 3 and 4 are empty
            // paths sent with a negative bill id.
            for(index = 0; index < 4; ++index) {
               if (index < pathSet.size()) {
                  file = new File(pathSet.get(index));
               } else {
                  file = new File("");
               }

               images.add(this.uploadImage(file, draft, index + 1));
            }

            // The uploads run one after another. A failed upload waits for the retry dialog in
            // uploadImage, so the chain goes on only when every slot is settled.
            return FlowWarp.concat((List) images).reduce((first, second) -> {
               return keepFirstFlag((Boolean)first, (Boolean)second);
            }).concatMap((abool) -> {
               return wrapResult(abkeyvalue, (Boolean)abool);
            }).observeOn(Dispatchers.getMain());
         } else {
            return FlowWarp.just(abkeyvalue);
         }
      } else {
         return FlowWarp.just(abkeyvalue);
      }
   }

   /**
    * Ends a run after the post. A success reports the bill id, the message and whether the audit
    * finished. A rejection with detail rows goes to showAlertByCode, and one without goes straight
    * to finishSubmit.
    */
   private void handleSubmitResult(BillData draft, Pair<Boolean, Object> abkeyvalue) throws JSONException {
      if ((Boolean)abkeyvalue.getFirst()) {
         int billId = 0;
         String message;
         boolean auditComplete;
         // A BillResponse also brings the bill number the server gave, which replaces the draft's
         // own.
         if (abkeyvalue.getSecond() instanceof BillResponse) {
            BillResponse resp = (BillResponse)abkeyvalue.getSecond();
            if (resp.getResult().getO_BillID() <= 0) {
               billId = resp.getBillID();
            } else {
               billId = resp.getResult().getO_BillID();
            }

            draft.setOrderno(resp.getResult().getO_BillSN());
            message = resp.getResult().getMess();
            // The audit counts as finished only when 审核完成 is 1.
            auditComplete = resp.getResult().get审核完成() == 1;
         } else {
            NormalBillResp resp = (NormalBillResp)abkeyvalue.getSecond();
            billId = resp.getBillID();
            message = resp.getResult();
            // A NormalBillResp has no audit field, so the audit always counts as finished.
            auditComplete = true;
         }

         draft.setOrderid(billId);
         // The result counts as a success only with a positive bill id, even when the server
         // returned a message.
         finishSubmit(billId > 0, message, auditComplete, draft);
      } else {
         FailedBillResponse failed = (FailedBillResponse)abkeyvalue.getSecond();
         // Detail rows come from D1_Data, or from D2_Data when D1_Data is empty.
         if (!failed.getD1_Data().isEmpty() || !failed.getD2_Data().isEmpty()) {
            this.showAlertByCode(failed, draft);
         } else {
            finishSubmit(false, failed.getResult(), false, draft);
         }
      }

   }

   /**
    * A new key is stored and used as the UID, which forms the path of every request, before the
    * draft is submitted again. An empty key stops with a toast.
    */
   private void onTokenReceived(BillData draft, SubmitType uploadType, Token token) {
      if (!BillUtils.isEmptyValue(token.getKey())) {
         PrefsHelper.put(context, "sessionKey", token.getKey());
         BaseApplication.setUID(token.getKey());
         this.submit(draft, uploadType);
      } else {
         DialogUtils.showToast(context, "获取授权失败，请联系管理员检查授权信息或服务器设置");
      }

   }

   private void requestToken(BillData draft, SubmitType uploadType, DialogInterface dialog, int i) {
      // Asks for a new key with the stored phone number and the current session key.
      api.getKeyByTel((String)PrefsHelper.get(context, "telnumber", ""), (String)PrefsHelper.get(context, "sessionKey", "a")).subscribe(context.getLifecycle(), (token) -> this.onTokenReceived(draft, uploadType, token), (err) -> this.onAuthFailed(err));
   }

   /**
    * Errors whose message mentions "授权" let the user get a new key and resubmit; any other error
    * ends the run.
    */
   private void handleSubmitError(BillData draft, SubmitType uploadType, Throwable err) {
      err.printStackTrace();
      if (BillUtils.nullToEmpty(err.getMessage()).contains("授权")) {
         DialogUtils.showConfirmDialogOptional(context, BillUtils.concatObjects(err.getMessage(), ",是否重新获取授权后提交"), (d, n) -> this.requestToken(draft, uploadType, d, n), (d, n) -> this.onErrorConfirm(err, d, n), false);
      } else {
         finishSubmit(false, err.getMessage(), false, null);
         // The bad item is removed only after finishSubmit; the status code becomes the list index
         // and the error code the position.
         if (err instanceof GoodsIllegalStatusException) {
            GoodsIllegalStatusException e = (GoodsIllegalStatusException)err;
            this.removeItem(e.getStatusCode(), e.getErrorCode());
         }
      }

   }

   /**
    * Completes a retry flow with the result of the upload that was retried.
    */
   private static void completeSupply(Supplier supplier, Boolean flag) {
      supplier.supply(flag);
      supplier.complete();
   }

   /**
    * Runs uploadImage again. A new failure there opens another retry dialog, so the user can retry
    * until it works or they cancel.
    */
   private void retryUpload(File file, BillData draft, int id, Supplier supplier, DialogInterface dialog, int i) {
      this.uploadImage(file, draft, id).subscribe(context.getLifecycle(), (succeed) -> completeSupply(supplier, (Boolean)succeed), supplier::error);
   }

   /**
    * A skipped slot supplies true, so the image chain goes on as if the upload had worked.
    */
   private static void cancelUpload(Supplier supplier, DialogInterface dialog, int i) {
      supplier.supply(true);
      supplier.complete();
   }

   /**
    * Asks whether to retry a failed upload. The supplier stays open until the user answers, which
    * holds up the rest of the image chain.
    */
   private Unit showUploadError(int id, Throwable err, File file, BillData draft, Supplier supplier) {
      DialogUtils.showConfirmDialogOptional(context, BillUtils.concatObjects("图片", id, err.getMessage(), "上传失败,是否重试?"), (d, n) -> this.retryUpload(file, draft, id, supplier, d, n), (d, n) -> cancelUpload(supplier, d, n), false);
      return Unit.INSTANCE;
   }

   /**
    * Uploads one photo slot and deletes the local file after the server accepts it. The emitted
    * boolean is the result of the delete, not the server's answer.
    */
   private FlowWarp<Boolean> uploadImage(File picFile, BillData draft, int itemNum) {
      // A negative bill id tells the server that the slot has no photo
      BillImage billImage = new BillImage(String.valueOf(BaseApplication.getUserID()), BillUtils.nullToEmpty(draft.getOrderid() * (picFile.exists() && !picFile.isDirectory() ? 1 : -1)), BillUtils.nullToEmpty(draft.getOrdertypeid()), String.valueOf(itemNum), String.valueOf(picFile.length()), "", "Android");
      // A missing file has length 0, which is the size reported in the BillImage above.
      FileRequestBody rb = new FileRequestBody(picFile);
      // A response that is not successful fails here too, so it also reaches the retry dialog.
      return api.addBillImage(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), billImage, rb).map(BaseResponse::requireSuccess).map((success) -> {
         return deleteFile(picFile, (Boolean)success);
      }).onErrorResumeNext((throwable) -> {
         return this.retryOnError(itemNum, picFile, draft, (Throwable)throwable);
      });
   }

   /**
    * Checks the first row's result code for queryBillAndDetails; a false code throws with the
    * row's message.
    */
   private static BillData checkMapResult(BillData draft, SqlDataResponse data) {
      Map<String, String> map = data.toMapList().get(0);
      if (!AppUtils.toBoolean(map.get("结果编码"))) {
         throw new IllegalStateException(map.get("结果信息"));
      } else {
         return draft;
      }
   }

   /**
    * Loads the member card for this order type as of the server date.
    */
   private Flow<SqlDataResponse> queryBillDetail(BillData draft, BillData stepBill) {
      return api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 300, new ApiQueryParams(draft.getMemcardno(), "", "", BaseApplication.getServerDate(), BaseApplication.getUserID(), draft.getOrdertypeid()));
   }

   /**
    * Sets the VIP card to the first row only when its s_Syb is 1; otherwise the draft keeps no
    * card.
    */
   private static BillData applyServerSettings(BillData draft, SqlDataResponse data) {
      List<Map<String, String>> list = data.toMapList();
      if (AppUtils.toInt(list.get(0).get("s_Syb")) == 1) {
         draft.setVipCard((Map)list.get(0));
      }

      return draft;
   }

   /**
    * Takes the typed cost price. Cancelling ends the run. Input that checkMaxNumber rejects opens
    * the prompt again, and valid input sets the cost, marks the line with "iscost" and resubmits.
    */
   private void onCostEntered(BillItem noCostPrice, BillData draft, String text, boolean cancel) {
      if (cancel) {
         finishSubmit(false, "单据需要录入成本价，提交失败", false, null);
      } else if (AppUtils.checkMaxNumber(text, context, true)) {
         this.requestCost(noCostPrice, draft);
      } else {
         // The value is scaled to BillUtils.priceScale before it is stored as a double.
         noCostPrice.set成本价(AppUtils.toScaledDecimal(text, BillUtils.priceScale).doubleValue());
         noCostPrice.putValue("iscost", "1");
         this.submit(draft, selectedAction.submitType);
      }
   }

   /**
    * Each tap in the chooser changes the action and rebuilds the api before OK is pressed.
    */
   private void onMenuPick(ArrayAdapter adapter, DialogInterface d, int c) {
      selectedAction = (BillUploadMessage)adapter.getItem(c);
      this.updateApi();
   }

   /**
    * A bill number from the server replaces the draft's. An empty answer is an error only when the
    * draft has no number of its own.
    */
   private static BillData extractBillNumber(BillData draft, SqlDataResponse data) {
      if (!data.isEmpty()) {
         Map<String, String> map = data.toMapList().get(0);
         draft.setOrderno(BillUtils.nullToEmpty(map.get("单据编号")));
      } else if (draft.getOrderno().isEmpty()) {
         throw new IllegalStateException("提取编号未能成功");
      }

      return draft;
   }

   /**
    * Writes the submit flags and permissions into the draft's bundle, then posts the whole bundle
    * as the bill. The response goes through parseBillResponse.
    */
   private FlowWarp<Pair<Boolean, Object>> buildSubmitParams(BillData draft) {
      // ordersource is 2 for offline bills and 1 for online ones.
      draft.getBundle().putInt("ordersource", draft.getOffmode() ? 2 : 1);
      draft.getBundle().putBoolean("saveLocal", this.isLocalDraft());
      // Only order types 0 and 1 carry the flag that requires an order; type 0 uses the purchase
      // wording and type 1 the sales wording.
      if (draft.getOrdertypeid() == 0 || draft.getOrdertypeid() == 1) {
         String flag = draft.getOrdertypeid() == 0 ? "必须使用订单进货" : "必须使用订单销售";
         draft.getBundle().putBoolean(flag, AppUtils.toBoolean(settings.getPermission().get(flag)));
      }

      // Order bills also carry the strict setting stored for their type and the permission for
      // zero prices.
      if (BillUtils.isOrderBill(draft.getOrdertypeid())) {
         draft.getBundle().putBoolean("strictly", (Boolean)PrefsHelper.getValue(context, draft.getOrdertypeid(), "strictly", false));
         draft.getBundle().putBoolean("订单允许单价金额为零", (Boolean)settings.getPermission().get("订单允许单价金额为零"));
      }

      draft.getBundle().putBoolean("minDiscount", (Boolean)settings.getPermission().get("允许最低折扣"));
      draft.getBundle().putBoolean("允许整单优惠限额", (Boolean)settings.getPermission().get("允许整单优惠限额"));
      draft.getBundle().putBoolean("mergeGoods", (Boolean)PrefsHelper.getValue(context, draft.getOrdertypeid(), "mergeGoods", false));
      return api.postBillData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), new ApiRequest(draft.getBundle())).map(BillSubmitter::parseBillResponse);
   }

   /**
    * Builds a flow that emits nothing until the retry dialog calls the supplier.
    */
   private Flow retryOnError(int id, File file, BillData draft, Throwable throwable) {
      return FlowWarp.create((supplier) -> {
         return this.showUploadError(id, throwable, file, draft, supplier);
      });
   }

   private void onAuthFailed(Throwable err) {
      DialogUtils.showToast(context, "获取授权失败，请联系管理员检查授权信息或服务器设置");
   }

   private void onErrorConfirm(Throwable err, DialogInterface d, int n) {
      finishSubmit(false, err.getMessage(), false, null);
   }

   /**
    * r is ignored; the emitted value is the outcome of deleting the file.
    */
   private static Boolean deleteFile(File picFile, Boolean r) {
      return picFile.delete();
   }

   /**
    * Cancelling the chooser frees the submitter without calling finishSubmit, so no result is
    * shown.
    */
   private void onCancelIdle(DialogInterface d, int c) {
      idle = true;
   }

   private void onDismissIdle(DialogInterface d) {
      idle = true;
   }

   /**
    * OK in the chooser, or the automatic choice, starts a submit with the action that is selected
    * at that moment.
    */
   private void onSubmitConfirm(BillData draft, DialogInterface dialog, int i) {
      this.submit(draft, selectedAction.submitType);
   }

   private void onSubmitFailed(String result, DialogInterface dialog, int i) {
      finishSubmit(false, "提交失败:" + result, false, null);
   }

   /**
    * Every ending path goes through here: the idle flag is reset before showResult, so the
    * subclass can start a new submit from inside it.
    */
   private void finishSubmit(boolean succeed, String message, boolean completed, BillData draft) {
      idle = true;
      this.showResult(succeed, message, completed, draft);
      context.postDismissLoading();
   }

   /**
    * Both outcomes of the -10015 recheck end with the same serial number message.
    */
   private void showSerialError(BillData draft) {
      finishSubmit(false, "序列号错误，请修改后重试", false, null);
   }

   /**
    * Reached when the recheck found duplicates and showed their table.
    */
   private void showSubmitError(Throwable err) {
      finishSubmit(false, "序列号错误，请修改后重试", false, null);
   }

   /**
    * Asks for the cost price of one line and feeds the input to onCostEntered, which may call this
    * again for invalid input.
    */
   private void requestCost(BillItem noCostPrice, BillData draft) {
      String message = BillUtils.concatObjects("请输入单据", billNo, "商品:", noCostPrice.get名称(), "的成本价(基本单位)");
      // Sets up the line's calculations against the draft and permissions before the cost is
      // entered.
      noCostPrice.bindCalculations(context, 10000.0, draft, settings.getPermission());
      // 8194: decimal number input
      DialogUtils.showTextInput(context, message, 8194, false, (text, cancel) -> this.onCostEntered(noCostPrice, draft, text, cancel));
   }

   /**
    * Shows the duplicate serial rows in a table. headers are both the column titles and the keys
    * of each row map.
    */
   private void showDuplicateDialog(List<?> data, String[] headers) {
      // The three header names are laid out in the order 1, 0, 2 across cells 1 to 3, cell 0 is
      // hidden, and bindItem reads the row values in the same order.
      BaseDetailAdapter adapter = new BaseDetailAdapter(context) {
         @Override
         public void setFooterValues(String[] values) {
            super.setFooterValues(values);
            headerCells[1].setText(values[1]);
            headerCells[2].setText(values[0]);
            headerCells[3].setText(values[2]);
            headerCells[0].setVisibility(8);
         }

         @Override
         public void bindItem(RowHolder holder, int i) {
            // Each row shows the values of the three header keys; the other cells of the row
            // layout are hidden.
            Map<String, String> map = (Map)getItem(i);
            if (map != null) {
               holder.accountNoView.setText((CharSequence)map.get(footerValues[1]));
               holder.company.setText((CharSequence)map.get(footerValues[0]));
               holder.textView1.setText((CharSequence)map.get(footerValues[2]));
               holder.textView2.setVisibility(8);
               holder.textView3.setVisibility(8);
               holder.accountNameView.setVisibility(8);
               holder.textView4.setVisibility(8);
               holder.todaySales.setVisibility(8);
               holder.priceRate.setVisibility(8);
            }
         }
      };
      {
         View items = LayoutInflater.from(context).inflate(R.layout.bluetoothlist, null);
         items.setPadding(0, 0, 0, 0);
         ListView list = (ListView)items.findViewById(R.id.listView);
         adapter.setColumnCount(4);
         adapter.attachToListView(list, false);
         list.setAdapter(adapter);
         // The headers are set after the rows are added; bindItem reads them only when rows are
         // drawn.
         adapter.addAll(data);
         adapter.setFooterValues(headers);
         TextView title = (TextView)items.findViewById(R.id.textView);
         title.setTextColor(-1);
         title.setText("产品序列号重复");
         (new Builder(context)).setCancelable(false).setView(items).setPositiveButton(context.getString(R.string.confirm), null).show();
      }
   }

   /**
    * Either asks the user for the submit action, or applies the default saved for this order type
    * without showing a dialog.
    */
   private void showSubmitChooser(ArrayAdapter adapter, int index, OnClickListener callback, BillData draft) {
      SharedPreferences preferences = PrefsHelper.getPrefs(context, draft.getOrdertypeid());
      // 0 means no default. Any other value minus 1 is a SubmitType ordinal. Example: 2 selects
      // BILL_SUBMIT.
      int defaultSubmit = preferences.getInt("defaultSubmit", 0);
      // The default is found through BillUploadMessage equality against a message with an empty
      // label. When it is missing from the list, for instance drafts on a posted bill, the chooser
      // is shown.
      int selection = adapter.getPosition(new BillUploadMessage(SubmitType.values()[Math.max(defaultSubmit - 1, 0)], ""));
      // index preselects the current action; it is -1 when that action is not in the list.
      if (defaultSubmit <= 0 || selection < 0) {
         (new Builder(context)).setSingleChoiceItems(adapter, index, (dialog, position) -> this.onMenuPick(adapter, dialog, position)).setPositiveButton("确定", callback).setNegativeButton("取消", (dialog, position) -> this.onCancelIdle(dialog, position)).setOnCancelListener((dialog) -> this.onDismissIdle(dialog)).show();
      } else {
         // The default acts as if it were picked and confirmed, with a null dialog.
         selectedAction = (BillUploadMessage)adapter.getItem(selection);
         this.updateApi();
         callback.onClick((DialogInterface)null, selection);
      }
   }

   /**
    * Builds the list of actions for this bill. Draft actions are offered only for bills not yet
    * posted, and local save only for offline drafts.
    */
   private void showSubmitMenu(BillData draft) {
      boolean isPost = draft.getBundle().getString("单据状态", "").contains("已过账");
      ArrayAdapter<BillUploadMessage> selector = new ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1);
      OnClickListener confirmListener = (dialog, which) -> this.onSubmitConfirm(draft, dialog, which);
      // Order bills and type 1002 get their own wording, and type 1002 never gets the draft
      // entries.
      if (!BillUtils.isOrderBill(draft.getOrdertypeid()) && draft.getOrdertypeid() != 1002) {
         if (!isPost) {
            selector.add(new BillUploadMessage(SubmitType.DRAFT, "保存草稿"));
            selector.add(new BillUploadMessage(SubmitType.DRAFT_PRINT, "保存草稿并打印"));
         }

         selector.add(new BillUploadMessage(SubmitType.BILL_SUBMIT, "过账"));
         selector.add(new BillUploadMessage(SubmitType.SUBMIT_PRINT, "过账打印"));
         // Because of the '&', the local save appears only when the draft itself is offline.
         if ((BaseApplication.isOffMode() || draft.getOffmode()) & draft.getOffmode()) {
            selector.add(new BillUploadMessage(SubmitType.LOCAL_DRAFT, "保存本地"));
         }
      } else if (BillUtils.isOrderBill(draft.getOrdertypeid())) {
         if (!isPost) {
            selector.add(new BillUploadMessage(SubmitType.DRAFT, "保存草稿"));
            selector.add(new BillUploadMessage(SubmitType.DRAFT_PRINT, "保存草稿并打印"));
         }

         selector.add(new BillUploadMessage(SubmitType.BILL_SUBMIT, "保存订单"));
         selector.add(new BillUploadMessage(SubmitType.SUBMIT_PRINT, "保存订单并打印"));
         if ((BaseApplication.isOffMode() || draft.getOffmode()) & draft.getOffmode()) {
            selector.add(new BillUploadMessage(SubmitType.LOCAL_DRAFT, "保存本地"));
         }
      } else {
         selector.add(new BillUploadMessage(SubmitType.BILL_SUBMIT, "提交"));
         selector.add(new BillUploadMessage(SubmitType.SUBMIT_PRINT, "提交并打印"));
         if ((BaseApplication.isOffMode() || draft.getOffmode()) & draft.getOffmode()) {
            selector.add(new BillUploadMessage(SubmitType.LOCAL_DRAFT, "保存本地"));
         }
      }

      // With a single entry it is used at once, with no dialog.
      if (selector.getCount() == 1) {
         selectedAction = selector.getItem(0);
         this.updateApi();
         confirmListener.onClick((DialogInterface)null, 0);
      } else {
         this.showSubmitChooser(selector, selector.getPosition(selectedAction), confirmListener, draft);
      }

   }

   // Shows the server's rejection details; the column layout depends on the error code
   private void showAlertByCode(FailedBillResponse resp, BillData draft) throws JSONException {
      // fields are the JSON keys to read from the error rows. keysDesc maps each column title to
      // its type in the same order. callback, when set, lets the dialog confirm and resubmit.
      String[] fields = null;
      Map<String, FieldType> keysDesc = null;
      OnClickListener callback = null;
      // The rows of D1_Data take priority over those of D2_Data; the first row gives the error
      // code and the detail text.
      List<AlertData> alerts = resp.getD1_Data().isEmpty() ? resp.getD2_Data() : resp.getD1_Data();
      int errCode = alerts.get(0).getCOLUMN2();
      // COLUMN3 is JSON text: an array of objects for the table cases.
      String errExt = alerts.get(0).getCOLUMN3();
      String errMsg = resp.getResult();
      // Cases that leave fields null show no table here. They either end the run themselves or
      // pass control to another prompt.
      switch (errCode) {
         case -10241:
            fields = Arrays.asList("Prod_Code", "Prod_Name", "DW_Name", "Prod_Price", "Prod_Number", "FYMoney", "YFMoney").toArray(new String[0]);
            keysDesc = MapsKt.mapOf(new Pair("商品编码", FieldType.Text), new Pair("商品名称", FieldType.Text), new Pair("单位", FieldType.Text), new Pair("单价", FieldType.Price), new Pair("数量", FieldType.Number), new Pair("应计成本费用", FieldType.CostMoney), new Pair("运费税金", FieldType.CostMoney));
            errMsg = "运费税金大于成本费用!";
            break;
         default:
            // A JSON array here lists a line of goods that cannot be used. Its first entry's goods
            // and unit ids are searched in the list that InorOut picks, and each match is removed
            // with the server message.
            if (errExt.startsWith("[")) {
               IllegalGoodsResponse illegalItem = (new Gson()).fromJson(errExt, IllegalGoodsResponse.class);
               boolean isItemFound = false;
               if (!illegalItem.isEmpty()) {
                  int goodsId = AppUtils.toInt((illegalItem.get(0)).getProd_ID());
                  int unitId = AppUtils.toInt((illegalItem.get(0)).getPDW_ID());
                  // Example: InorOut 2 gives status 1, which searches the second list; any other
                  // value searches the first.
                  int status = AppUtils.toInt((illegalItem.get(0)).getInorOut()) - 1;
                  List<BillItem> billItems = status == 1 ? draft.getList2() : draft.getList1();

                  // finishSubmit runs once for each matching line, and once with the plain message
                  // if none matched.
                  for(int n = 0; n < billItems.size(); ++n) {
                     if (((BillItem)billItems.get(n)).get商品ID() == goodsId && ((BillItem)billItems.get(n)).get单位ID() == unitId) {
                        isItemFound = true;
                        String itemDuplicateMessage = BillUtils.concatObjects((illegalItem.get(0)).getProd_Name(), '(', (illegalItem.get(0)).getDW_Name(), ')', errMsg);
                        this.removeItem(status, n);
                        finishSubmit(false, itemDuplicateMessage, false, null);
                     }
                  }
               }

               if (!isItemFound) {
                  finishSubmit(false, errMsg, false, null);
               }
            } else {
               finishSubmit(false, errMsg, false, null);
            }
            break;
         case -10018:
            fields = Arrays.asList("BillSN", "BillType", "Prod_Name", "Prod_Code", "SerialNO").toArray(new String[0]);
            callback = (dialog, which) -> onDuplicateConfirm(draft, dialog, which);
            keysDesc = MapsKt.mapOf(new Pair("单据编号", FieldType.Text), new Pair("单据类型", FieldType.Text), new Pair("商品名称", FieldType.Text), new Pair("商品编码", FieldType.Text), new Pair("序列号", FieldType.Text));
            break;
         case -10016:
            fields = Arrays.asList("Prod_Code", "Prod_Name", "ProdNumber", "SerialNOCount").toArray(new String[0]);
            keysDesc = MapsKt.mapOf(new Pair("商品编码", FieldType.Text), new Pair("商品名称", FieldType.Text), new Pair("商品数量", FieldType.Number), new Pair("序列号数量", FieldType.Number));
            errMsg = "严格序列号管理商品数量必须等于序列号数量！";
            break;
         case -10015:
            // Reruns the serial query to show which serials clash; the run ends through
            // showSerialError or showSubmitError.
            queryCostCheck(draft).subscribe(context.getLifecycle(), (data) -> this.showSerialError((BillData)data), (err) -> this.showSubmitError((Throwable)err));
            break;
         case -10188:
            fields = Arrays.asList("Prod_Name", "Stor_Name", "DisPrice", "Remark", "CostPrice").toArray(new String[0]);
            keysDesc = MapsKt.mapOf(new Pair("商品名称", FieldType.Text), new Pair("仓库", FieldType.Text), new Pair("单价", FieldType.Price), new Pair("备注", FieldType.Text), new Pair("最低售价", FieldType.Price));
            errMsg = "低于最低售价";
            break;
         case -10205:
            fields = Arrays.asList("Prod_Name", "Stor_Name", "DisPrice", "CostPrice").toArray(new String[0]);
            JSONArray array = new JSONArray(errExt);
            String remark = array.getJSONObject(0).getString("Remark");
            if (remark.isEmpty()) {
               remark = "成本价";
            }

            keysDesc = MapsKt.mapOf(new Pair("商品名称", FieldType.Text), new Pair("仓库", FieldType.Text), new Pair("折后单价", FieldType.Price), new Pair(remark, FieldType.CostPrice));
            break;
         case -10215:
            fields = Arrays.asList("Prod_Name", "Stor_Name", "DisPrice", "DW_Name", "Remark", "CostPrice").toArray(new String[0]);
            keysDesc = MapsKt.mapOf(new Pair("商品名称", FieldType.Text), new Pair("仓库", FieldType.Text), new Pair("单价", FieldType.Price), new Pair("单位", FieldType.Text), new Pair("备注", FieldType.Text), new Pair("历史最高价", FieldType.Price));
            errMsg = "高于历史最高进价";
            break;
         case -5087:
            fields = Arrays.asList("Prod_Code", "Prod_Name", "DW_Name", "BillNum", "StorNum", "StorMoney", "SotrName").toArray(new String[0]);
            errMsg = resp.getResult();
            keysDesc = MapsKt.mapOf(new Pair("商品编码", FieldType.Text), new Pair("商品名称", FieldType.Text), new Pair("单位", FieldType.Text), new Pair("数量", FieldType.Number), new Pair("库存数量", FieldType.Number), new Pair("仓库余额", FieldType.Money), new Pair("仓库名称", FieldType.Text));
            // The stock dialog gets a confirm only when the permission to block the audit in this
            // case is off.
            if (!(Boolean)settings.getPermission().get("商品出现库存情况异常时，不允许完成审核过账操作")) {
               callback = (dialog, which) -> onStockIllegalConfirm(draft, dialog, which);
            }
            break;
         case -5007:
            fields = Arrays.asList("Prod_Code", "Prod_Name", "Stor_Name", "Ss_Name", "DW_Name", "StorNum", "BillNum").toArray(new String[0]);
            keysDesc = MapsKt.mapOf(new Pair("商品编码", FieldType.Text), new Pair("商品名称", FieldType.Text), new Pair("仓库", FieldType.Text), new Pair("货位", FieldType.Text), new Pair("单位", FieldType.Text), new Pair("虚拟库存数量", FieldType.Number), new Pair("单据数量", FieldType.Number));
            // The virtual stock dialog gets a confirm only when 虚拟库存控制方式 is on; the message is the
            // same either way.
            if (!AppUtils.toBoolean(settings.getPermission().get("虚拟库存控制方式"))) {
               errMsg = "虚拟库存提示";
            } else {
               callback = (dialog, which) -> onStockNumConfirm(draft, dialog, which);
               errMsg = "虚拟库存提示";
            }
            break;
         case -5005:
            fields = Arrays.asList("Prod_Code", "Prod_Name", "BillSN", "Prod_DDNum", "BillNum").toArray(new String[0]);
            keysDesc = MapsKt.mapOf(new Pair("商品编码", FieldType.Text), new Pair("商品名称", FieldType.Text), new Pair("原单编号", FieldType.Text), new Pair("未执行数量", FieldType.Number), new Pair("单据数量", FieldType.Number));
            errMsg = "超过原单可执行数量!";
            break;
         case -5004:
            fields = Arrays.asList("Prod_Code", "Prod_Name", "SrcBillSN", "SrcProdNumber", "ProdNumberUsable", "ProdNumber").toArray(new String[0]);
            keysDesc = MapsKt.mapOf(new Pair("商品编码", FieldType.Text), new Pair("商品名称", FieldType.Text), new Pair("原单编号", FieldType.Text), new Pair("原单数量", FieldType.Number), new Pair("可执行数量", FieldType.Number), new Pair("单据数量", FieldType.Number));
            errMsg = "超过原单可执行数量!";
            break;
         case -5003:
         case -5002:
            // BillPriceGuard handles both price errors: the boolean tells -5002 from -5003, and
            // the answer comes back through onSubmitCode.
            settings.setResultCallback((data, hasCostPrice) -> this.onSubmitCode(draft, (Integer)data, (Boolean)hasCostPrice));
            settings.checkBillEntry(draft, errCode == -5002, errExt);
            break;
         case -5001:
            fields = Arrays.asList("Prod_Code", "Prod_Name", "Stor_Name", "Ss_Name", "DW_Name", "StorNum", "BillNum").toArray(new String[0]);
            errMsg = "库存提示";
            keysDesc = MapsKt.mapOf(new Pair("商品编码", FieldType.Text), new Pair("商品名称", FieldType.Text), new Pair("仓库", FieldType.Text), new Pair("货位", FieldType.Text), new Pair("单位", FieldType.Text), new Pair("库存数量", FieldType.Number), new Pair("单据数量", FieldType.Number));
            break;
         // Asks for a missing cost price at the line that COLUMN4 names, but only for users who
         // may see costs.
         case -302:
            if (!AppUtils.toBoolean(settings.getPermission().get("查看成本权限"))) {
               finishSubmit(false, "需要录入成本价，但您没有成本查看权限， 操作中止！", false, null);
               return;
            }

            // requestCostAt returns true when the position fits neither list.
            if (requestCostAt(alerts.get(0).getCOLUMN4(), draft)) {
               finishSubmit(false, "需要录入成本价，但定位商品错误！", false, null);
            }

            keysDesc = null;
            fields = null;
            errMsg = "";
            break;
      }

      // keysDesc must have one key per entry of fields in the same order, which mapOf keeps for
      // several pairs. Example for -10016: 商品编码 reads Prod_Code and 序列号数量 reads SerialNOCount.
      if (!BillUtils.isEmptyValue(fields)) {
         List<Map<String, String>> items = new ArrayList();
         JSONArray ja = new JSONArray(errExt);
         String[] keys = (String[])keysDesc.keySet().toArray(new String[0]);

         for(int k = 0; k < ja.length(); ++k) {
            Map<String, String> item = new HashMap();
            JSONObject obj = ja.getJSONObject(k);

            for(int i = 0; i < fields.length; ++i) {
               item.put(keys[i], obj.getString(fields[i]));
            }

            items.add(item);
         }

         String resultText = resp.getResult();
         // Declining the dialog ends the run with the server's original Result text, even when
         // errMsg was replaced.
         settings.showBillDialog(keysDesc, items, errMsg, callback, (dialog, which) -> this.onSubmitFailed(resultText, dialog, which));
      }

   }

   /**
    * reduce combiner that keeps the first draft of the serial queries.
    */
   private static BillData keepFirst(BillData v1, BillData v2) {
      return v1;
   }

   /**
    * Holds the draft until the permission map has loaded, then passes it on unchanged.
    */
   private Flow<BillData> queryPriceSettings(BillData draft) {
      return settings.observePermissions().map((state) -> passThrough(draft, (BillLoader.PermissionMap)state));
   }

   private static BillData passThrough(BillData draft, BillLoader.PermissionMap state) {
      return draft;
   }

   /**
    * Wraps the account reconciliation as one chain step.
    */
   private FlowWarp<BillData> queryStep(BillData draft) {
      return FlowWarp.just(draft).concatMap((abillrecord) -> {
         return this.checkBackUpAccount(draft, abillrecord);
      });
   }

   /**
    * The serial check runs only when posting a bill of a type other than 1002 that has a
    * serial-managed line.
    */
   private FlowWarp<BillData> queryCostCheck(BillData draft) {
      return !draft.getSubmit() || !hasSerialItems(draft) || draft.getOrdertypeid() == 1002 ? FlowWarp.just(draft) : FlowWarp.just(draft).concatMap((abillrecord) -> {
         return this.queryPriceCheck(draft, abillrecord);
      });
   }

   /**
    * Whether a line of either list is kept by serial number in this bill type, so its serials have
    * to be checked with the server.
    */
   private static boolean hasSerialItems(BillData draft) {
      for (Object item : draft.getList1()) {
         if (BillUtils.hasSerialManagement((BillItem) item, draft.getOrdertypeid())) return true;
      }
      for (Object item : draft.getList2()) {
         if (BillUtils.hasSerialManagement((BillItem) item, draft.getOrdertypeid())) return true;
      }
      return false;
   }

   public void displayMenu(BillData draft) {
      showSubmitMenu(draft);
   }

   /**
    * Checks the member card, loads it as of the server date, then sets the VIP card when the
    * response allows it. A failed check throws from checkMapResult and ends the chain.
    */
   private FlowWarp queryBillAndDetails(BillData draft) {
      return api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 305, new ApiQueryParams(draft.getMemcardno(), draft.getDepartid(), BaseApplication.getUserID())).map((res) -> checkMapResult(draft, res)).concatMap((abillrecord) -> {
         return this.queryBillDetail(draft, abillrecord);
      }).map((resdata) -> applyServerSettings(draft, resdata));
   }

   // position is 1-based over the first list followed by the second list
   private boolean requestCostAt(int position, BillData draft) {
      // Example: with 3 lines in the first list and 2 in the second, position 5 gives the second
      // list's index 1, and position 6 finds nothing and returns true.
      int i = position - 1;
      boolean retval = false;
      if (draft.getList1().size() <= i) {
         if (!draft.getList2().isEmpty()) {
            BillItem item;
            i -= draft.getList1().size();
            if (draft.getList2().size() > i) {
               retval = true;
               DialogUtils.showToast(context, "请输入成本价");
               item = (BillItem)draft.getList2().get(i);
               this.requestCost(item, draft);
            }
         }
      } else {
         retval = true;
         DialogUtils.showToast(context, "请输入成本价");
         BillItem item = (BillItem)draft.getList1().get(i);
         this.requestCost(item, draft);
      }

      // idle is reset whether or not a line was found, so isIdle reports free while the cost
      // prompt is open.
      idle = true;
      return !retval;
   }

   private FlowWarp queryUserSetting(BillData draft) {
      List<Object> reqData = new ArrayList();
      reqData.add(draft.getOrdertypeid());
      reqData.add(draft.getOrderdate());
      reqData.add(BaseApplication.getUserID());
      // Asks for a bill number by order type, bill date and user; extractBillNumber applies the
      // answer.
      return api.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 96, new ApiQueryParams(reqData)).map((res) -> extractBillNumber(draft, res));
   }

   /**
    * Source 2 serves local drafts and 3 every other action; this must run after each change of
    * selectedAction.
    */
   private void updateApi() {
      api = PriceSourceFactory.create(context, SubmitType.LOCAL_DRAFT == selectedAction.submitType ? 2 : 3);
   }

   /**
    * Called by finishSubmit after idle is reset; draft is null on several error paths.
    */
   public abstract void showResult(boolean succeed, String message, boolean completed, BillData draft);

   /**
    * listIndex 1 is the second line list, and any other value the first; position is the index
    * within that list.
    */
   public abstract void removeItem(int listIndex, int position);

   /**
    * The order is relied on: submit treats ordinals 1 and 3 as posting, and the saved
    * defaultSubmit is an ordinal plus one.
    */
   public static enum SubmitType {
      DRAFT,
      BILL_SUBMIT,
      DRAFT_PRINT,
      SUBMIT_PRINT,
      LOCAL_DRAFT;
   }

}
