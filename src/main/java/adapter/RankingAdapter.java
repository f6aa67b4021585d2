/*
 * Displays a ranked list in mode 42, 43 or 44; the rank number in each row is its position plus
 * one. setRankType must be called before setFooterValues and bindFooterValues, because both test
 * the rank type string. setFooterValues labels the headers. bindFooterValues fills the footer and
 * sorts the items so the largest ranking value comes first, and bindItem then renders the sorted
 * rows. A tapped row opens a statistics screen chosen by the mode and by the category text stored
 * in that row.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fxzyb.activity.ListItemDetail;
import com.fensatra.t1fxzyb.activity.MostBack;
import com.fensatra.t1fxzyb.activity.MostDeal;
import com.fensatra.t1fxzyb.activity.RankingMostArrears;
import com.fensatra.t1fxzyb.activity.SalesStatisicList;

import app.util.AppUtils;
import app.util.BillUtils;

import java.util.Collections;
import java.util.Map;

public class RankingAdapter extends BaseDetailAdapter {
    private final Context context5;
    /**
     * Rank category label, compared by equality or by substring with fixed labels. A null value
     * makes bindFooterValues throw NullPointerException.
     */
    private String rankType;

    public RankingAdapter(Context context) {
        super(context);
        context5 = context;
    }

    /**
     * Compares two rows by the BigDecimal value of one column. In mode 42 it uses quantity column
     * 4 for a largest-sales-volume ranking and column 5 otherwise. Other modes use column 3, the
     * amount shown in each row. E.g. 120.5 against 98 compares positive, so the reversed sort puts
     * 120.5 first.
     */
    private int compareByRank(Map o1, Map o2) {
        String key;
        if (mode == 42) {
            if ("销量最大".equals(rankType)) {
                key = footerValues[4];
            } else {
                key = footerValues[5];
            }
        } else {
            key = footerValues[3];
        }
        return AppUtils.toBigDecimal(o1.get(key)).compareTo(AppUtils.toBigDecimal(o2.get(key)));
    }

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        Map item = (Map) getItem(position);
        if (item == null) return;

        // Mode 42 opens goods sales detail, reading the goods id from the literal key 商品ID rather
        // than from footerValues.
        if (mode == 42) {
            Intent intent = new Intent(context5, ListItemDetail.class);
            intent.putExtra("keyword", (String) item.get(footerValues[2]));
            intent.putExtra("goodsid", AppUtils.toInt(item.get("商品ID")));
            // queryType 2 is added only for rows marked 本月; other rows send no queryType extra.
            if ("本月".equals(item.get(footerValues[0]))) {
                intent.putExtra("queryType", 2);
            }
            intent.putExtra("title", "商品销售明细");
            intent.putExtra("type", 12);
            context5.startActivity(intent);

        } else if (mode == 43) {
            // In mode 43 column 1 holds the row's category. A row matching neither label opens
            // nothing.
            if ("贡献最大".equals(item.get(footerValues[1]))) {
                Intent intent = new Intent(context5, SalesStatisicList.class);
                intent.putExtra("type", 15);
                intent.putExtra("title", "经营历程");
                if ("本月".equals(item.get(footerValues[0]))) {
                    intent.putExtra("queryType", 2);
                }
                intent.putExtra("keyword", (String) item.get(footerValues[5]));
                context5.startActivity(intent);
            } else if ("欠款最多".equals(item.get(footerValues[1]))) {
                Intent intent = new Intent(context5, RankingMostArrears.class);
                intent.putExtra("type", 16);
                intent.putExtra("title", "往来单位应收应付统计");
                if ("本月".equals(item.get(footerValues[0]))) {
                    intent.putExtra("queryType", 2);
                }
                intent.putExtra("keyword", (String) item.get(footerValues[5]));
                context5.startActivity(intent);
            }
        } else {
            // Other modes read the category from column 5, the keyword from column 1 and the
            // period from column 4.
            if ("成单最多".equals(item.get(footerValues[5]))) {
                Intent intent = new Intent(context5, MostDeal.class);
                intent.putExtra("keyword", (String) item.get(footerValues[1]));
                // This branch sends its code as the category extra, while every other branch uses
                // type.
                intent.putExtra("category", 18);
                intent.putExtra("title", "销售单统计");
                if ("本月".equals(item.get(footerValues[4]))) {
                    intent.putExtra("queryType", 2);
                }
                context5.startActivity(intent);
            } else if ("签单最多".equals(item.get(footerValues[5]))) {
                Intent intent = new Intent(context5, MostBack.class);
                intent.putExtra("type", 19);
                intent.putExtra("title", "销售订单统计");
                intent.putExtra("callno", 49);
                intent.putExtra("keyword", (String) item.get(footerValues[1]));
                if ("本月".equals(item.get(footerValues[4]))) {
                    intent.putExtra("queryType", 2);
                }
                context5.startActivity(intent);
            } else if ("回款最多".equals(item.get(footerValues[5]))) {
                Intent intent = new Intent(context5, MostBack.class);
                intent.putExtra("type", 20);
                intent.putExtra("callno", 50);
                intent.putExtra("keyword", (String) item.get(footerValues[1]));
                if ("本月".equals(item.get(footerValues[4]))) {
                    intent.putExtra("queryType", 2);
                }
                intent.putExtra("title", "业务员回款统计");
                context5.startActivity(intent);
            }
        }
    }

    @Override
    protected void bindFooter(View v) {
        super.bindFooter(v);
        // Only modes above 42 narrow the first three footer cells to a quarter of the screen; mode
        // 42 keeps whatever widths the base gave.
        if (mode > 42) {
            footerCells[0].setWidth(screenWidth / 4);
            footerCells[1].setWidth(screenWidth / 4);
            footerCells[2].setWidth(screenWidth / 4);
        }
    }

    @Override
    public void bindFooterValues(SparseArray footerValues, int columnCount) {
        // The SparseArray parameter shadows the String[] field, so footerValues.get reads footer
        // entries here.
        super.bindFooterValues(footerValues, columnCount);

        // Arrears and payback rankings get two footer cells of two fifths each and no footer text
        // here. Multiplying before dividing keeps the fraction, e.g. 1080 * 2 / 5 = 432.
        if (rankType.contains("欠款") || rankType.contains("回款")) {
            footerCells[0].setWidth(screenWidth * 2 / 5);
            footerCells[1].setWidth(screenWidth * 2 / 5);
        } else if (mode == 42) {
            footerCells[2].setText((CharSequence) footerValues.get(2));
        } else {
            footerCells[1].setText((CharSequence) footerValues.get(1));
        }

        // Rankings by orders completed or orders signed keep the list order as received. All
        // others are sorted in place, in descending order, through compareByRank.
        if (!"成单最多".equals(rankType)
                && !"签单最多".equals(rankType)) {
            Collections.sort(getItems(),
                    Collections.reverseOrder(
                            (o1, o2) -> compareByRank((Map) o1, (Map) o2)));
        }
    }

    @Override
    public void setFooterValues(String[] values) {
        super.setFooterValues(values);

        headerCells[0].setVisibility(View.GONE);
        // Header 0 is hidden, and header 1 labels the rank column that bindItem fills with
        // position + 1.
        headerCells[1].setText("排行");

        if (mode == 42) {
            headerCells[2].setText(values[2]);
            headerCells[3].setText(values[3]);
            headerCells[4].setText("数量");

            // A gross profit ranking shows profit, so amounts are masked unless cost viewing is
            // also allowed.
            if (rankType.contains("毛利")) {
                headerCells[5].setText("毛利");
                showAmount &= showCost;
            } else {
                headerCells[5].setText("折后金额");
            }
            headerCells[6].setVisibility(View.GONE);

        } else if (mode == 43) {
            headerCells[2].setText(values[2]);
            headerCells[3].setText("数量");
            headerCells[4].setText("金额");
            headerCells[2].setWidth(screenWidth / 4);
            headerCells[3].setWidth(screenWidth / 4);
            headerCells[4].setWidth(screenWidth / 4);

            // Arrears rankings drop the quantity header and widen the name and amount headers to
            // two fifths each, matching bindItem and bindFooterValues.
            if (rankType.contains("欠款")) {
                headerCells[3].setVisibility(View.GONE);
                headerCells[2].setWidth(screenWidth * 2 / 5);
                headerCells[4].setWidth(screenWidth * 2 / 5);
            }
            headerCells[5].setVisibility(View.GONE);

        } else if (mode == 44) {
            // Mode 44 takes its name label from values[0], matching the column-0 name that
            // bindItem shows.
            headerCells[2].setText(values[0]);
            headerCells[3].setText("数量");
            headerCells[4].setText("金额");
            headerCells[2].setWidth(screenWidth / 4);
            headerCells[3].setWidth(screenWidth / 4);
            headerCells[4].setWidth(screenWidth / 4);

            if (rankType.contains("回款")) {
                headerCells[3].setVisibility(View.GONE);
                headerCells[2].setWidth(screenWidth * 2 / 5);
                headerCells[4].setWidth(screenWidth * 2 / 5);
            }
            headerCells[5].setVisibility(View.GONE);
        }
    }

    @Override
    public void bindItem(RowHolder holder, int position) {
        Map item = (Map) getItem(position);
        if (item == null) return;

        if (mode == 42) {
            // The rank follows the row order left by the sort in bindFooterValues.
            holder.accountNameView.setText(BillUtils.concatObjects(position + 1));
            holder.company.setText((CharSequence) item.get(footerValues[2]));
            holder.textView1.setText((CharSequence) item.get(footerValues[3]));
            holder.textView2.setText(AppUtils.formatAmountScale(item.get(footerValues[4]), BillUtils.amountScale));
            // Column 5 is the gross profit or discounted amount named in the header, masked by
            // showAmount.
            holder.textView3.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[5])) : "***");
        } else if (mode == 43) {
            holder.accountNameView.setText(BillUtils.concatObjects(position + 1));
            holder.company.setText((CharSequence) item.get(footerValues[2]));
            holder.company.setWidth(screenWidth / 4);
            // Quantity comes from column 4 and the amount from column 3, the reverse of their
            // header order.
            holder.textView1.setText(AppUtils.formatAmountScale(item.get(footerValues[4]), BillUtils.amountScale));
            holder.textView1.setWidth(screenWidth / 4);
            holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[3])) : "***");
            holder.textView2.setWidth(screenWidth / 4);
            holder.textView3.setVisibility(View.GONE);
            // The quantity cell is hidden so the row matches the two-fifths arrears header layout.
            if (rankType.contains("欠款")) {
                holder.textView1.setVisibility(View.GONE);
                holder.company.setWidth(screenWidth * 2 / 5);
                holder.textView2.setWidth(screenWidth * 2 / 5);
            }

        } else if (mode == 44) {
            holder.accountNameView.setText(BillUtils.concatObjects(position + 1));
            holder.company.setText((CharSequence) item.get(footerValues[0]));
            holder.company.setWidth(screenWidth / 4);
            holder.textView1.setText(AppUtils.formatAmountScale(item.get(footerValues[2]), BillUtils.amountScale));
            holder.textView1.setWidth(screenWidth / 4);
            holder.textView2.setText(showAmount ? AppUtils.formatAmount(item.get(footerValues[3])) : "***");
            holder.textView2.setWidth(screenWidth / 4);
            holder.textView3.setVisibility(View.GONE);
            // Payback rankings hide the quantity cell for the same two-fifths layout as their
            // headers.
            if (rankType.contains("回款")) {
                holder.textView1.setVisibility(View.GONE);
                holder.company.setWidth(screenWidth * 2 / 5);
                holder.textView2.setWidth(screenWidth * 2 / 5);
            }
        }
        // These cells are hidden in every mode.
        holder.textView4.setVisibility(View.GONE);
        holder.accountNoView.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    public void setRankType(String rankType) {
        this.rankType = rankType;
    }
}
