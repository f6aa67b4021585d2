/*
 * Lists collection records page by page and opens a record's detail screen only when permissions
 * allow it. loadData builds a positional parameter list from the inherited filters and the search
 * box, then hands it to the data capture. The page callback either replaces the adapter contents
 * or appends the rows and advances the page. bindItem fills each row from its record map. openItem
 * first loads the order-type permissions for type 1002, and openDetail then either starts
 * OrdersDetail or shows a refusal toast.
 */
package app.report;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import adapter.BaseListAdapter;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseApplication;
import com.fensatra.t1fxzyb.activity.OrdersDetail;

import app.util.BillLoader;
import app.util.DialogUtils;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

public final class CollectRecordListFragment extends OrderListFragment4 {
   /**
    * Runs as the permission-load callback. Only when the "查看" flag is true does it start
    * OrdersDetail with the bundle built from the row map, passing the row position as the request
    * code; otherwise it shows the author_forbidden toast. The flag is unboxed, so the map must
    * hold a Boolean under that key.
    */
   private static final void openDetail(CollectRecordListFragment fragment, Map item, int i, BillLoader.PermissionMap permissionMap) {
      if((Boolean)permissionMap.get("查看")) {
         Intent intent = new Intent(fragment.getContext(), OrdersDetail.class);
         intent.putExtras(fragment.buildDetailBundle(item));
         fragment.startActivityForCode(intent, i);
      } else {
         DialogUtils.showToastRes(fragment.getContext(), R.string.author_forbidden);
      }
   }

   @Override
   protected void openItem(int i) {
      Map item = (Map)this.getAdapter().getItem(i);
      // A position with no item does nothing, so no permission load is started.
      if(item != null) {
         // The repository must be the fragment's data capture and the order type must be 1002,
         // both set before load is called, because load hands the resulting permission map to
         // openDetail.
         BillLoader loader = new BillLoader(this, "order_type_conf");
         loader.setRepository(this.getDataCapture());
         loader.setOrderType(1002);
         loader.load(permissionMap -> openDetail(this, item, i, permissionMap));
      }

   }

   @Override
   public void readArguments(Bundle bundle) {
      super.readArguments(bundle);
      this.setHint("输入经手人\\单据编号查询");
   }

   @Override
   public void loadData() {
      // Parameter order is positional: query code 109, page size, page, the date range, order
      // number, staff, stock and billState minus one (billState 1 is sent as 0). The keyword, user
      // ID and a fixed 0 follow.
      List params = CollectionsKt.mutableListOf(new Object[]{Integer.valueOf(109), this.getPageSize(), this.getPage(), this.getStartDate(), this.getEndDate(), this.getOrderNo(),
            this.getStaffId(), this.getStockId(), Integer.valueOf(this.getBillState() - 1)});
      Editable text = this.getSearchBinding().searchText.getText();
      String keyword;
      // A missing search text is sent as an empty keyword so every later parameter keeps its
      // position.
      if(text == null || (keyword = text.toString()) == null) {
         keyword = "";
      }

      params.add(keyword);
      params.add(BaseApplication.getUserID());
      params.add(Integer.valueOf(0));
      // Offline mode appends one more value, the completion flag as 1 or 0, which makes 13
      // parameters instead of 12.
      if(this.getOffline()) {
         params.add(Integer.valueOf(this.getComplete()?1:0));
      }

      //分页加载回调：刷新时替换数据，否则追加并翻页
      final class PageCallback extends Lambda implements Function2 {
         public final void onLoaded(List l, String[] fields) {
            // When the adapter is not distinct, the page counter is advanced before the rows are
            // appended, so the next loadData asks for the following page.
            if(!CollectRecordListFragment.this.getAdapter().isDistinct()) {
               CollectRecordListFragment parent = CollectRecordListFragment.this;
               parent.setPage(parent.getPage() + 1);
               CollectRecordListFragment.this.getAdapter().addAll((Collection)l);
            } else {
               CollectRecordListFragment.this.getAdapter().replaceAll(l);
               CollectRecordListFragment.this.getBinding().containList.setRefreshTime(new Date());
            }

         }

         PageCallback() {
            // The arity of 2 matches the two callback arguments, the row list and the field names.
            super(2);
         }

         @Override
         public Object invoke(Object o, Object o1) {
            // Casts the untyped arguments and returns Unit as Function2 requires.
            this.onLoaded((List)o, (String[])o1);
            return Unit.INSTANCE;
         }
      }

      this.getDataCapture().load(this.buildDataResponseListener(new PageCallback(), (message, e) -> {
         DialogUtils.showToast(getContext(), (String) message);
         return Unit.INSTANCE;
      }), params);
   }

   protected void onListEmpty() {
   }

   @Override
   protected void bindItem(BaseListAdapter.ViewHolder viewHolder, int position, boolean checked) {
      // Each displayed value is cast to CharSequence, so a row holding a non-text value under one
      // of these keys throws ClassCastException. The custNO view shows the "经手人" value and
      // cust_comp shows the "仓库" value.
      Map dataItem = (Map)this.getAdapter().getItem(position);
      if(dataItem != null) {
         TextView handler = (TextView)viewHolder.findView(R.id.custNO);
         TextView cust = (TextView)viewHolder.findView(R.id.cust_comp);
         TextView date = (TextView)viewHolder.findView(R.id.date);
         TextView no = (TextView)viewHolder.findView(R.id.no);
         View money = (TextView)viewHolder.findView(R.id.money);
         TextView orderType = (TextView)viewHolder.findView(R.id.order_type);
         TextView auditStat = (TextView)viewHolder.findView(R.id.audit_stat);
         TextView status = (TextView)viewHolder.findView(R.id.orderstat);
         ImageView icon = (ImageView)viewHolder.findView(R.id.imageView);
         handler.setText((CharSequence)dataItem.get("经手人"));
         cust.setText((CharSequence)dataItem.get("仓库"));
         date.setText((CharSequence)dataItem.get("单据日期"));
         no.setText((CharSequence)dataItem.get("单据编号"));
         orderType.setText((CharSequence)dataItem.get("单据类型"));
         auditStat.setText((CharSequence)dataItem.get("采集记录状态"));
         // The status view is blanked explicitly because a recycled holder may still carry text
         // from an earlier row.
         status.setText("");
         icon.setImageResource(R.drawable.ic_baseline_chevron_right_36);//设置右侧小图标
         money.setVisibility(View.GONE);//隐藏金额
      }

   }
}
