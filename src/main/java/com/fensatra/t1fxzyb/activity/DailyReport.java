/*
 * Hosts a side list of daily report entries and a content frame in which one report fragment is
 * visible at a time. onCreate builds the list rows as (id, title, icon name) triples and asks
 * BillLoader for permissions. The callback selects the first permitted row and calls showReport,
 * which hides every fragment, reuses or creates the one tagged with the row title, and sets the
 * toolbar title to title plus date. Row clicks repeat that path after a permission check. Tapping
 * the title opens a date picker whose result is pushed into the visible fragment, and the action
 * button opens a detail list chosen by reportType.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import adapter.BaseListAdapter;

import app.report.HomeChartFragment;
import app.report.IndexStatsFragment;
import app.report.CapitalChartFragment;
import app.report.RankingChartFragment;
import app.report.PieGraphFragment;
import app.report.LedgerFragment;

import app.util.AppUtils;
import app.util.BillLoader;
import app.util.BillUtils;
import app.util.DialogUtils;
import app.util.ModeFlags;

import com.fensatra.lite.R;

import kotlin.Triple;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 日报页面
 */
public class DailyReport extends BaseActivity {
    /**
     * Fragment currently shown in R.id.frame; the date, title and action-button handlers cast it
     * by type, so it must match the id that produced reportType.
     */
    private Fragment currentFragment;
    /**
     * Null until the BillLoader callback runs; onItemClick ignores every click while it is null.
     */
    private BillLoader.PermissionMap permissions;
    /**
     * Holds the row triples; bindViewHolder compares its getRowHeight value with each row position
     * to decide which row is drawn as selected.
     */
    private BaseListAdapter adapter;
    /**
     * Numeric report kind set by setReportType and read by showReport and onActionViewClicked; ids
     * without a mapping leave the previous value in place.
     */
    private int reportType;
    /**
     * Title of the visible row, also used as the fragment tag and as the prefix of the toolbar
     * title.
     */
    private String currentTag = "";

    /**
     * 设置报表类型
     */
    private void setReportType(String elemID) {
        // Each id that has a detail list gets a type code and shows the action button; any other
        // id, such as rbzj, rbzb or brsx, hides the button and leaves reportType unchanged.
        switch (elemID) {
            case "rbfy":
                reportType = 5;
                actionVisible = true;
                break;
            case "rbsr":
                reportType = 3;
                actionVisible = true;
                break;
            case "rbcg":
                reportType = 9;
                actionVisible = true;
                break;
            case "rbxx":
                reportType = 8;
                actionVisible = true;
                break;
            case "rbyf":
                reportType = 7;
                actionVisible = true;
                break;
            case "rbys":
                reportType = 6;
                actionVisible = true;
                break;
            default:
                actionVisible = false;
                break;

        }
        // Applies the new actionVisible value to the toolbar.
        refreshActionButton();
    }

    /**
     * 切换显示的报表
     */
    private void showReport(Triple tuple) {
        // The title is set here without a date; it is replaced with the dated form at the end of
        // this method.
        setTitleText((String) tuple.getSecond());
        // Redraws the rows so the highlight set by the caller appears.
        adapter.notifyDataSetChanged();
        setReportType((String) tuple.getFirst());

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hides every fragment, including the one about to be shown, so only the added or re-shown
        // fragment stays visible after commit.
        if (!BillUtils.isEmptyValue(getSupportFragmentManager().getFragments())) {
            for (Fragment fragment : (List<Fragment>) getSupportFragmentManager().getFragments()) {
                ft.hide(fragment);
            }
        }

        currentTag = (String) tuple.getSecond();
        // Fragments are cached by row title, so revisiting a row reuses its earlier fragment, with
        // its state and date, instead of creating a new one.
        currentFragment = getSupportFragmentManager().findFragmentByTag(currentTag);
        if (currentFragment == null) {
            switch ((String) tuple.getFirst()) {
                case "rbzj":
                    currentFragment = new HomeChartFragment();
                    break;
                case "rbxx":
                case "rbcg":
                case "rbys":
                case "rbyf":
                    // The four ranking ids share one fragment class, each under its own tag; they
                    // differ only by the rank type and controls set after commit.
                    currentFragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), RankingChartFragment.class.getName());
                    break;
                case "rbsr"://收入分析
                case "rbfy"://费用分析
                    currentFragment = new PieGraphFragment();
                    break;
                case "rbzb":
                    currentFragment = new IndexStatsFragment();
                    break;
                default:
                    // Any other id, including brsx, gets a ledger fragment with empty arguments.
                    currentFragment = new LedgerFragment();
                    currentFragment.setArguments(new Bundle());
                    break;
            }

            ft.add(R.id.frame, currentFragment, currentTag);
        } else {
            ft.show(currentFragment);
        }
        // The setters below run on the instance directly after the commit is scheduled, every time
        // a row is shown, so a reused fragment also gets the current reportType again.
        ft.commit();

        // Only the rbxx ranking shows the extra controls; its selected index is later passed on as
        // GetType.
        if (currentFragment instanceof RankingChartFragment) {
            ((RankingChartFragment) currentFragment).setShowControls("rbxx".equals(tuple.getFirst()));
            ((RankingChartFragment) currentFragment).setRankType(reportType);
        } else if (currentFragment instanceof PieGraphFragment) {
            ((PieGraphFragment) currentFragment).setType(reportType);
        }

        // Each fragment type has its own date getter, and the ledger uses its start date; if none
        // matches, the server date formatted with BillUtils.dateFormat is used.
        String currentDate = currentFragment instanceof HomeChartFragment ? ((HomeChartFragment) currentFragment).getDate() :
                currentFragment instanceof RankingChartFragment ? ((RankingChartFragment) currentFragment).getDate() :
                        currentFragment instanceof PieGraphFragment ? ((PieGraphFragment) currentFragment).getDate() :
                                currentFragment instanceof IndexStatsFragment ? ((IndexStatsFragment) currentFragment).getDate() :
                                        currentFragment instanceof CapitalChartFragment ? ((CapitalChartFragment) currentFragment).getDate() :
                                                currentFragment instanceof LedgerFragment ? ((LedgerFragment) currentFragment).getStartDate() :
                                                        BillUtils.dateFormat.format(BaseApplication.getServerDate());
        // Builds the title as tag, then the date in parentheses; a tag T and a date D give "T(D)".
        setTitleText(BillUtils.concatObjects(currentTag, "(", currentDate, ")"));
    }

    /**
     * 用户量权限加载完成
     */
    private void onPermissionsLoaded(BillLoader.PermissionMap results) {
        permissions = results;

        // Walks the rows in list order and stops at the first permitted one, which becomes the
        // highlighted and visible report; if no row is permitted, nothing is shown and the frame
        // stays empty.
        for (Triple tuple : (List<Triple>) adapter.getItems()) {
            if (!permissions.get(tuple.getFirst())) continue;
            // indexOf gives the position to highlight; Triple compares by its components, so a
            // duplicate triple would resolve to its first occurrence.
            adapter.setRowHeight(adapter.getItems().indexOf(tuple));
            adapter.notifyDataSetChanged();

            showReport(tuple);
            break;
        }
    }

    /**
     * 条目点击事件
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks that arrive before the permission callback are dropped silently, without a toast.
        if (permissions == null) {
            return;
        }
        Triple tuple = (Triple) adapter.getItem(position);
        // For a row the user lacks rights to, the current report and highlight stay and only a
        // toast is shown.
        if (tuple == null || !permissions.get(tuple.getFirst())) {
            DialogUtils.showToast(this, "你没有权限执行该动作");
            return;
        }

        adapter.setRowHeight(position);
        currentTag = (String) tuple.getSecond();
        showReport(tuple);
    }

    /**
     * 选择显示日期
     */
    private void onDateSelected(String currentDate, Calendar dpDate) {
        // Formatted with BillUtils.dateFormat so it can be compared as a string with the date the
        // picker was opened with.
        String chosenDate = BillUtils.dateFormat.format(dpDate.getTime());

        // The upper bound comes from the server date, not the device clock.
        Calendar now = Calendar.getInstance(Locale.CHINA);
        now.setTime(BaseApplication.getServerDate());
        // Accepts any earlier year, or the same year up to and including today's day of year; with
        // the server on day 100, days 99 and 100 pass while day 101 is rejected.
        if (dpDate.get(Calendar.YEAR) < now.get(Calendar.YEAR) ||
                (dpDate.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                        dpDate.get(Calendar.DAY_OF_YEAR) <= now.get(Calendar.DAY_OF_YEAR))) {
            // Picking the date already shown does nothing, so the fragment is not reloaded.
            if (!currentDate.equals(chosenDate)) {
                // Pushes the new date into whichever fragment type is visible; the ledger takes it
                // as its start date.
                if (currentFragment instanceof HomeChartFragment) {
                    ((HomeChartFragment) currentFragment).onDateChanged(chosenDate);
                } else if (currentFragment instanceof RankingChartFragment) {
                    ((RankingChartFragment) currentFragment).setDate(chosenDate);
                } else if (currentFragment instanceof PieGraphFragment) {
                    ((PieGraphFragment) currentFragment).setDate(chosenDate);
                } else if (currentFragment instanceof IndexStatsFragment) {
                    ((IndexStatsFragment) currentFragment).setDate(chosenDate);
                } else if (currentFragment instanceof CapitalChartFragment) {
                    ((CapitalChartFragment) currentFragment).setDate(chosenDate);
                } else if (currentFragment instanceof LedgerFragment) {
                    ((LedgerFragment) currentFragment).applyStartDate(chosenDate);
                }

                setTitleText(BillUtils.concatObjects(currentTag, "(", chosenDate, ")"));
            }
        } else {
            // Dates after the server date are refused with a toast and no change.
            DialogUtils.showToast(this, "超过允许最大时间");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action button stays hidden until a row with a detail list is shown; a clickable
        // title opens the date picker.
        actionVisible = false;
        titleClickable = true;
        // Initial tag, used until showReport replaces it with the first permitted row's title.
        currentTag = "资金日报";
        actionIconRes = R.drawable.stock_capital_occupy_list;

        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new BaseListAdapter(this) {
            @Override
            public int getItemLayoutId() {
                return R.layout.daily_item;
            }

            @Override
            public void bindViewHolder(ViewHolder holder, int position) {
                Triple tuple = (Triple) getItem(position);
                ImageView imageView = (ImageView) holder.findView(R.id.imageView);
                LinearLayout frameLayout = (LinearLayout) holder.findView(R.id.layout);
                TextView textView = (TextView) holder.findView(R.id.comp);

                // Selected row gets a light background, black text and the drawable named by the
                // third triple element plus "_selected".
                if (position == getRowHeight()) {
                    frameLayout.setBackgroundColor(0xffeeeeee);
                    textView.setTextColor(0xff000000);
                    String idvalue = (String) tuple.getThird() + "_selected";
                    // getIdentifier returns 0 when no drawable has that name, so the icon is then
                    // left as it was.
                    int selectedIcon = DailyReport.this.getResources().getIdentifier(idvalue, "drawable", DailyReport.this.getPackageName());
                    if (selectedIcon > 0) {
                        imageView.setImageResource(selectedIcon);
                    }
                } else {
                    // Other rows use the blue background with white text and the plain icon name.
                    frameLayout.setBackgroundColor(0xff1ea1fd);
                    textView.setTextColor(0xffffffff);
                    String idvalue = (String) tuple.getThird();
                    int unselectedIcon = DailyReport.this.getResources().getIdentifier(idvalue, "drawable", DailyReport.this.getPackageName());
                    if (unselectedIcon > 0) {
                        imageView.setImageResource(unselectedIcon);
                    }
                }
                textView.setText((CharSequence) tuple.getSecond());
            }
        };

        // Row titles come from resources and drive the loop, which indexes the two parallel arrays
        // by title position, so the resource array must not have more than nine entries.
        String[] titles = this.getResources().getStringArray(R.array.daily_reports);
        List<Triple> tuples = new ArrayList<>();

        // Ids decide the report type, the fragment class and the permission lookup for each row.
        String[] elemIDs = new String[]{
                "rbzj", "rbys", "rbyf", "rbxx", "rbcg", "rbfy", "rbsr", "rbzb", "brsx"
        };

        String[] icons = new String[]{
                "daily_money", "daily_in", "daily_pay", "daily_sales", "daily_purchase", "daily_cost", "daily_income", "daily_vanes", "daily_self"
        };

        for (int i = 0; i < titles.length; i++) {
            tuples.add(new Triple(elemIDs[i], titles[i], icons[i]));
        }

        // In this mode the eighth row, rbzb, is dropped, which needs at least eight titles.
        if (ModeFlags.isModeOther()) {
            tuples.remove(7);
        }

        adapter.setItems(tuples);

        // permissions is still null during creation, so the load starts on each onCreate; its
        // callback selects the first report.
        if (permissions == null) {
            new BillLoader(this, "model")
                    .load(this::onPermissionsLoaded);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onItemClick);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.activity_daily_report);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onTitleClicked() {
        super.onTitleClicked();

        // Same date lookup as in showReport; the value is captured for the picker callback so
        // onDateSelected can skip an unchanged choice.
        String currentDate = currentFragment instanceof HomeChartFragment ? ((HomeChartFragment) currentFragment).getDate() :
                currentFragment instanceof RankingChartFragment ? ((RankingChartFragment) currentFragment).getDate() :
                        currentFragment instanceof PieGraphFragment ? ((PieGraphFragment) currentFragment).getDate() :
                                currentFragment instanceof IndexStatsFragment ? ((IndexStatsFragment) currentFragment).getDate() :
                                        currentFragment instanceof CapitalChartFragment ? ((CapitalChartFragment) currentFragment).getDate() :
                                                currentFragment instanceof LedgerFragment ? ((LedgerFragment) currentFragment).getStartDate() :
                                                        BillUtils.dateFormat.format(BaseApplication.getServerDate());
        DialogUtils.showDatePickerDialog(this, currentDate, dpDate -> onDateSelected(currentDate, dpDate));
    }

    @Override
    public void onActionViewClicked() {
        super.onActionViewClicked();

        // Each case casts currentFragment to the class that showReport creates for the matching
        // id; only the types that setReportType marks as action-visible appear here.
        switch (reportType) {
            case 5://费用分析
                // Expense rows become an int array of their s_ID values; nothing opens while the
                // pie list is still null.
                List<Map<String, Object>> items = ((PieGraphFragment) currentFragment).getList();
                if (items != null) {
                    Intent intent = new Intent(this, CostDailyList.class);
                    int[] ids = new int[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        ids[i] = AppUtils.toInt(items.get(i).get("s_ID"));
                    }
                    intent.putExtra("date", ((PieGraphFragment) currentFragment).getDate());
                    intent.putExtra("sids", ids);
                    startActivity(intent);
                }
                break;
            // The sales detail gets the ranking's selected index as GetType, which DailySalesList
            // uses for its query and help text.
            case 8: {//销售前十
                Intent intent = new Intent(this, DailySalesList.class);
                intent.putExtra("type", 8);
                intent.putExtra("GetType", ((RankingChartFragment) currentFragment).getSelectedIndex());
                intent.putExtra("date", ((RankingChartFragment) currentFragment).getDate());
                startActivity(intent);
                break;
            }
            // Same id collection as the expense case, but it opens the income list.
            case 3://收入分析
                items = ((PieGraphFragment) currentFragment).getList();
                if (items != null) {
                    Intent intent = new Intent(this, IncomeList.class);
                    int[] ids = new int[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        ids[i] = AppUtils.toInt(items.get(i).get("s_ID"));
                    }
                    intent.putExtra("date", ((PieGraphFragment) currentFragment).getDate());
                    intent.putExtra("sids", ids);
                    startActivity(intent);
                }
                break;
            // The purchase ranking passes s_ID values like the pie cases but reads them from
            // getDataList.
            case 9: {//采购前十
                items = ((RankingChartFragment) currentFragment).getDataList();
                if (items != null) {
                    Intent intent = new Intent(this, PurchaseDaily.class);
                    int[] ids = new int[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        ids[i] = AppUtils.toInt(items.get(i).get("s_ID"));
                    }
                    intent.putExtra("date", ((RankingChartFragment) currentFragment).getDate());
                    intent.putExtra("sids", ids);

                    startActivity(intent);
                }
                break;
            }
            // Receivables and payables pass customer names instead of ids.
            case 6://应收前十
            {
                items = ((RankingChartFragment) currentFragment).getDataList();
                if (items != null) {
                    Intent intent = new Intent(this, DailyIncome.class);
                    String[] custnames = new String[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        custnames[i] = (String) items.get(i).get("客户名称");
                    }
                    intent.putExtra("date", ((RankingChartFragment) currentFragment).getDate());
                    intent.putExtra("custs", custnames);
                    startActivity(intent);
                }
                break;
            }
            case 7:
            {
                items = ((RankingChartFragment) currentFragment).getDataList();
                if (items != null) {
                    Intent intent = new Intent(this, DailyPayList.class);
                    String[] custs = new String[items.size()];
                    for (int i = 0; i < items.size(); i++) {
                        custs[i] = (String) items.get(i).get("客户名称");
                    }
                    intent.putExtra("date", ((RankingChartFragment) currentFragment).getDate());
                    intent.putExtra("custs", custs);
                    startActivity(intent);
                }
                break;
            }
        }
    }
}
