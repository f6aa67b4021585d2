/*
 * Drives a list whose rows share one table layout: a fixed title column plus a strip of cells that
 * scrolls sideways, each cell sized to a share of the screen width. attachToListView puts a header
 * row above the list and can add a footer row after it, both inflated from the item layout. It
 * also links scrolling so that a sideways drag of any row, or any vertical list scroll, moves
 * every visible row, the header and the footer to one offset. Display rights arrive later from the
 * constructor's loader; until then footer amounts show masked, and once they arrive rows rebind
 * and the last footer values are applied again.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseActivity;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;

import views.BothMovingScrollView;
import views.XListView;

public abstract class BaseDetailAdapter extends BaseListAdapter implements BothMovingScrollView.ScrollChangeListener {
    private BothMovingScrollView headerScroll;
    private BothMovingScrollView footerScroll;
    protected String[] footerValues;
    protected View headerView;
    protected TextView[] headerCells;
    protected View footerView;
    protected TextView[] footerCells;
    private ListView listView;
    protected boolean showAmount;
    protected boolean showCost;
    protected int mode=0;
    /**
     * Divides the screen width into cell widths; the default 5 on a 1080-pixel screen gives
     * 216-pixel cells.
     */
    protected int columnCount=5;
    /**
     * -1 means no row is highlighted; bindViewHolder compares it against each row position.
     */
    private int selectedRow=-1;
    /**
     * Used as the weight of the title column in the header, the footer and every row; setGravity
     * changes only views bound after it.
     */
    private int gravity=2;//标题列的布局权重
    protected   int screenWidth;
    /**
     * Rebinds the whole list only when the selection moves, so the old row loses its highlight and
     * the new one gains it; the onRowSelected hook still fires on a repeat click of the same row.
     */
    private void onRowClicked(int position,View view) {
        if (selectedRow!=position){
            selectedRow=position;
            notifyDataSetChanged();
        }
        onRowSelected(position);
    }
    /**
     * Empty hook for subclasses, called after each row or title click.
     */
    public void onRowSelected(int position){}

    /**
     * Kept for inflating the header and footer rows in attachToListView.
     */
    final protected Context context2;
    public BaseDetailAdapter(Context context) {
        super(context);
        // Width is captured once here, so every cell width in this adapter comes from the screen
        // width at construction.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth=dm.widthPixels;
        this.context2=context;
        // Nine header cells cover the two title-column cells plus seven scrolling cells; the
        // footer keeps only the seven scrolling ones because its title column holds the totals
        // label.
        this.headerCells=new TextView[9];
        this.footerCells=new TextView[7];

        // The context must be a BaseActivity or this cast throws ClassCastException; the loader
        // hands its permission map to onPermissionsLoaded.
        new BillLoader((BaseActivity) context,"ordergoods").load(this::onPermissionsLoaded);
    }

    /**
     * Both flags start false, so the notify rebinds rows that were bound before the rights were
     * known.
     */
    private void onPermissionsLoaded(BillLoader.PermissionMap map) {
        showAmount= AppUtils.toBoolean(map.get("查看金额权限"));
        showCost =AppUtils.toBoolean(map.get("查看成本权限"));
        notifyDataSetChanged();
        // A footer bound before the rights arrived is bound again with them.
        if (boundFooterValues != null) bindFooterValues(boundFooterValues, boundFooterSize);
    }

    /**
     * Last arguments given to bindFooterValues, stored for replay; null until the first call.
     */
    private SparseArray<String> boundFooterValues;
    private int boundFooterSize;

    public int getScreenWidth() {
        return screenWidth;
    }
    /**
     * Same as onRowClicked, so a click on either half of a row selects it.
     */
    private void onTitleClicked(int position,View view) {
        if (selectedRow!=position){
            selectedRow=position;
            notifyDataSetChanged();
        }
        onRowSelected(position);
    }

    /**
     * Keeps references to all nine header cells; only cells 2 to 8 get the column width, while 0
     * and 1 live in the weighted title column. Registering this adapter on the header's scroll
     * view lets a drag on the header scroll the rows.
     */
    private void bindHeader(View headView) {
        headerView=headView;
        headerView.setBackgroundResource(R.drawable.bg_system_devider);
        LinearLayout orderGoods = headerView.findViewById(R.id.titlecolum);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, gravity);
        orderGoods.setLayoutParams(params);
        headerCells[0]=headerView.findViewById(R.id.accountno);
        headerCells[1] =headerView. findViewById(R.id.accountname);
        headerCells[2] = headerView.findViewById(R.id.comp);
        headerCells[3] = headerView.findViewById(R.id.textView1);
        headerCells[4] = headerView.findViewById(R.id.textView2);
        headerCells[5] = headerView.findViewById(R.id.textview);
        headerCells[6] = headerView.findViewById(R.id.textView4);
        headerCells[7] = headerView.findViewById(R.id.today_sales);
        headerCells[8]= headerView.findViewById(R.id.pricerate);
        headerCells[2].setWidth(screenWidth / columnCount);
        headerCells[3].setWidth(screenWidth / columnCount);
        headerCells[4].setWidth(screenWidth / columnCount);
        headerCells[5].setWidth(screenWidth / columnCount);
        headerCells[6].setWidth(screenWidth / columnCount);
        headerCells[7].setWidth(screenWidth / columnCount);
        headerCells[8].setWidth(screenWidth / columnCount);
        headerScroll = headerView.findViewById(R.id.horizontalScrollView);
        headerScroll.setViewChangeCallBack(this);
    }

    @Override
    public void onViewScrolled(BothMovingScrollView scrollView, int x, int y, int oldx, int oldy){
        // Visits one child per visible row: with first visible 10 and last 16, children 0 to 6 are
        // scrolled. Children with no tag or no scroll view are skipped.
        for (int i = 0; i <= listView.getLastVisiblePosition() - listView.getFirstVisiblePosition(); i++){
            View view=listView.getChildAt(i);
            if (view!=null&&view.getTag() != null) {
                Object tag = view.getTag();
                BothMovingScrollView b2 = ((ViewHolder)tag).findView(R.id.horizontalScrollView);
                if (b2!= null){
                    b2.scrollTo(x, y);
                }
            }
        }
        // The footer may be absent when attachToListView was called with false.
        headerScroll.scrollTo(x,y);
        if (footerScroll!=null)
            footerScroll.scrollTo(x,y);
    }



    /**
     * Hides the account-number cell, writes the totals label in red into the name cell and gives
     * the seven scrolling cells the column width; the footer's scroll view also reports drags to
     * this adapter.
     */
    protected void bindFooter(View footView)
    {
        footerView=footView;
        TextView line1=footerView.findViewById(R.id.accountno);
        line1.setVisibility(View.GONE);
        TextView line2=footerView.findViewById(R.id.accountname);
        line2.setText("合计");
        line2.setTextColor(Color.RED);

        LinearLayout orderGoods = footerView.findViewById(R.id.titlecolum);
        orderGoods.setBackgroundResource(R.drawable.bg_system_devider);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, gravity);
        orderGoods.setLayoutParams(params);
        footerCells[0] = footerView.findViewById(R.id.comp);
        footerCells[1] = footerView.findViewById(R.id.textView1);
        footerCells[2] = footerView.findViewById(R.id.textView2);
        footerCells[3] = footerView.findViewById(R.id.textview);
        footerCells[4] = footerView.findViewById(R.id.textView4);
        footerCells[5] = footerView.findViewById(R.id.today_sales);
        footerCells[6] = footerView.findViewById(R.id.pricerate);
        footerCells[0].setWidth(screenWidth / columnCount);
        footerCells[1].setWidth(screenWidth / columnCount);
        footerCells[2].setWidth(screenWidth / columnCount);
        footerCells[3].setWidth(screenWidth / columnCount);
        footerCells[4].setWidth(screenWidth / columnCount);
        footerCells[5].setWidth(screenWidth / columnCount);
        footerCells[6].setWidth(screenWidth / columnCount);

        footerScroll = footerView.findViewById(R.id.horizontalScrollView);
        footerScroll.setViewChangeCallBack(this);
    }

    /**
     * Arguments are stored before the footer check, so values given before attachToListView built
     * the footer, or before rights arrived, can be replayed by onPermissionsLoaded.
     */
    public void bindFooterValues(SparseArray<String> footerValues,int size){
        boundFooterValues = footerValues;
        boundFooterSize = size;
        if (footerView==null) return;
        TextView textView = footerView.findViewById(R.id.accountname);
        LinearLayout linearLayout= footerView.findViewById(R.id.scrolllayout);
        // With no rows, the title is cleared, the first scrolling cell shows a red no-data message
        // and the other cells and layout children after it are hidden.
        if (getCount()==0){
            textView.setText("");
            for (int i=1;i<footerCells.length;i++) {
                footerCells[i].setText("");
            }
            footerCells[0].setText("没有数据显示");
            footerCells[0].setTextColor(Color.RED);

            for (int j=1;j<linearLayout.getChildCount();j++) {
                linearLayout.getChildAt(j).setVisibility(View.GONE);
            }
        } else {
            textView.setText("合计");

            // Value i goes to child i of the scroll layout; a missing child is created with
            // footerCells[0] as template and gets the column width only when created.
            for (int i=0;i<size;i++){
                TextView	value = (TextView) linearLayout.getChildAt(i);

                boolean create = value == null;

                if (create) value = addLimitedTextView(linearLayout, footerCells[0]);

                // Values that BillUtils.isEmptyValue accepts are blanked; others show as given
                // only with the amount right, otherwise as "***".
                if (BillUtils.isEmptyValue(footerValues.get(i)))  value.setText("");
                else {
                    value.setText( showAmount?footerValues.get(i):"***");
                    value.setTextColor(Color.RED);
                }

                if (create) value.setWidth(screenWidth / columnCount);

                value.setVisibility(View.VISIBLE);
            }
        }

        // Runs in both branches: with size 4 and seven children, children 4 to 6 are hidden.
        for (int j=size;j<linearLayout.getChildCount();j++) {
            linearLayout.getChildAt(j).setVisibility(View.GONE);
        }


    }
    /**
     * Must run before any scroll callback or setFooterValues, since onViewScrolled reads listView
     * and setFooterValues reads headerView. An existing headView in the parent is reused;
     * otherwise a new row is inserted at the list's own index so it sits just above the list. With
     * b true a footer row is added as the parent's last child.
     */
    public void attachToListView(ListView listView,boolean b){
        this.listView=listView;
        ViewParent parent = listView.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parent1 = (ViewGroup) parent;
            View head = parent1.findViewById(R.id.headView);
            if (head==null){
                head = View.inflate(context2,R.layout.basic_item,null);
                int index = parent1.indexOfChild(listView);
                parent1.addView(head,index);
            }
            bindHeader(head);

            if (b){
                View tail = View.inflate(context2, R.layout.basic_item, null);
                parent1.addView(tail);
                bindFooter(tail);
            }

        }
        // Each vertical scroll applies the header's current sideways offset again, so rows that
        // come into view line up with the header.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onViewScrolled(getHeaderScroll(BaseDetailAdapter.this),getHeaderScroll(BaseDetailAdapter.this).getScrollX(),getHeaderScroll(BaseDetailAdapter.this).getScrollY(),0,0);
            }
        });
        // Clears the footer text of an XListView.
        if (listView instanceof XListView) {
            XListView xListView = (XListView) listView;
            xListView.setFootText("");
        }

    }


    /**
     * Called last in bindViewHolder, after widths, listeners and highlight are set.
     */
    public abstract void bindItem(RowHolder viewHolder, int position);

    public void setGravity(int i) {
        this.gravity=i;
    }


    @Override
    public void bindViewHolder(ViewHolder viewHolder, int position) {
        // A fresh RowHolder wraps the row view on each bind; collectCells must follow the lookups,
        // or cells would hold nulls.
        RowHolder holder = new RowHolder(viewHolder.view);
        holder.accountNameView= viewHolder.findView(R.id.accountname);
        holder.accountNoView= viewHolder.findView(R.id.accountno);
        holder.company= viewHolder.findView(R.id.comp);
        holder.textView1= viewHolder.findView(R.id.textView1);
        holder.textView2= viewHolder.findView(R.id.textView2);
        holder.textView3= viewHolder.findView(R.id.textview);
        holder.textView4= viewHolder.findView(R.id.textView4);
        holder.todaySales= viewHolder.findView(R.id.today_sales);
        holder.priceRate= viewHolder.findView(R.id.pricerate);
        holder.scrollView= viewHolder.findView(R.id.horizontalScrollView);
        holder.scrollLayout= viewHolder.findView(R.id.scrolllayout);
        holder.scrollLayout.setTag(holder);
        holder.titleColumn= viewHolder.findView(R.id.titlecolum);
        holder.company.setWidth(screenWidth / columnCount);
        holder.textView1.setWidth(screenWidth / columnCount);
        holder.textView2.setWidth(screenWidth / columnCount);
        holder.textView3.setWidth(screenWidth / columnCount);
        holder.textView4.setWidth(screenWidth / columnCount);
        holder.todaySales.setWidth(screenWidth / columnCount);
        holder.priceRate.setWidth(screenWidth / columnCount);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, gravity);
        holder.titleColumn.setLayoutParams(params);
        holder.collectCells();
        holder. scrollView.setViewChangeCallBack(this);
        // Listeners capture this bind's position, so a reused row reports the position it was last
        // bound to.
        holder.scrollLayout.setOnClickListener(v->onRowClicked(position,v));
        holder.titleColumn.setOnClickListener(v->onTitleClicked(position,v));
        // Reused views keep old colours, so the non-selected branch must reset both halves.
        if (selectedRow==position) {
            holder.titleColumn.setBackgroundColor(0xFF62ACFF);
            holder.scrollLayout.setBackgroundColor(0xFF62ACFF);
        }else {
            holder.titleColumn.setBackgroundResource(R.drawable.bg_system_devider);
            holder.scrollLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        bindItem(holder, position);
    }

    public void setMode(int mode) {
        this.mode=mode;
    }

    /**
     * Despite the name, writes the column titles into the header. A null array is stored and the
     * header is left as it is.
     */
    public void setFooterValues(String[] footerValues) {

        this.footerValues=footerValues;
        if (footerValues==null) return;
        LinearLayout linearLayout = headerView.findViewById(R.id.scrolllayout);

        for (int i=0;i<footerValues.length;i++){
            // Values 0 to 8 fill headerCells in order and are made visible again, undoing hiding
            // from an earlier, shorter call.
            if (i<9) {
                headerCells[i].setText(footerValues[i]);headerCells[i].setVisibility(View.VISIBLE);
                continue;
            }
            // Value i from 9 up goes to scroll layout child i-2, created from headerCells[3] when
            // absent: 11 values put values 9 and 10 into children 7 and 8.
            TextView value= (TextView) linearLayout.getChildAt(i - 2);
            boolean create = value == null;

            if (create) value =  addLimitedTextView(linearLayout, headerCells[3]);

            value.setVisibility(View.VISIBLE);
            value.setText(footerValues[i]);
            value.setWidth(screenWidth / columnCount);
        }
        // With 6 values, header cells 6 to 8 are hidden, and the block below hides layout children
        // from 4 on.
        for (int i=footerValues.length;i<headerCells.length;i++){
            headerCells[i].setVisibility(View.GONE);
        }
        if (footerValues.length-2<linearLayout.getChildCount()){
            for (int i1 =Math.max(0,footerValues.length-2);i1<linearLayout.getChildCount();i1++){
                linearLayout.getChildAt(i1).setVisibility(View.GONE);
            }
        }
    }



    @Override
    public int getItemLayoutId() {
        return R.layout.basic_item;
    }
    /**
     * cells follows the same order as headerCells, so a subclass can index both alike.
     */
    public final class RowHolder extends ViewHolder {
        public  TextView accountNoView;
        public  TextView accountNameView;
        public  TextView company;
        public  TextView textView1;
        public  TextView textView2;
        public  TextView textView3;
        public  TextView textView4;
        public  TextView todaySales;
        public  TextView priceRate;
        public   BothMovingScrollView scrollView;
        public   LinearLayout scrollLayout;
        public   LinearLayout titleColumn;
        public TextView[] cells;
        public RowHolder(View view) {
            super(view);
            cells=new TextView[9];
        }
        void collectCells(){
            cells[0]=accountNoView;
            cells[1]=accountNameView;
            cells[2]=company ;
            cells[3]= textView1;
            cells[4]= textView2;
            cells[5]=textView3 ;
            cells[6]=textView4 ;
            cells[7]=todaySales;
            cells[8]=priceRate ;
        }
    }

    /**
     * Static accessor used by the list scroll listener in attachToListView.
     */
    static BothMovingScrollView getHeaderScroll(BaseDetailAdapter adapter) {
        return adapter.headerScroll;
    }

    /**
     * Same integer division used for every cell width in this adapter.
     */
    public int getColumnWidth2() {
        return screenWidth / columnCount;
    }

    /**
     * Affects widths set afterwards: the header and footer take theirs when attached, rows at
     * their next bind.
     */
    public void setColumnCount(int columns) {
        this.columnCount = columns;
    }
}
