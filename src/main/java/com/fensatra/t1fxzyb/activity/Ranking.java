/*
 * Tab screen with up to three ranking tabs, each shown only when its permission key from the
 * "model" loader is granted. onCreate sets the title and portrait orientation, then starts the
 * permission load. buildTabs collects the fragments and their titles in matching order and calls
 * onPostCreate, or shows a toast and finishes when no tab is allowed. createFragment returns the
 * fragment stored at the tab's position.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.report.GoodsRankingFragment;
import app.report.RankGoodsFragment;
import app.report.RankingGoodsFragment;
import app.util.BillLoader;
import app.util.DialogUtils;
import app.util.ModeFlags;

import com.fensatra.lite.R;

import java.util.ArrayList;
import java.util.List;

/*
 * 排行榜页面，按权限设置标题与创建各tab的fragment
 */
public class Ranking extends BaseTabActivity {
    private List tabFragments;

    private void buildTabs(Bundle savedInstanceState, final BillLoader.PermissionMap auth) {
        tabFragments = new ArrayList();

        String[] templates = getResources().getStringArray(R.array.ranking_tabs);
        // Has room for all three possible tabs. total counts the filled slots, so only those are
        // copied into tabTitles, in the same order as tabFragments.
        String[] titles = new String[3];

        int total = 0;

        // 按权限添加各排行tab
        if (auth.get("phsp")) {
            tabFragments.add(new RankingGoodsFragment());
            titles[total++] = templates[0];
        }

        // The second and third tabs also require that other mode is off, while the first tab
        // depends only on its permission.
        if (auth.get("phkh") && !ModeFlags.isModeOther()) {
            tabFragments.add(new RankGoodsFragment());
            titles[total++] = templates[1];
        }

        if (auth.get("phyw") && !ModeFlags.isModeOther()) {
            tabFragments.add(new GoodsRankingFragment());
            titles[total++] = templates[2];
        }

        tabTitles = new String[tabFragments.size()];

        if (tabTitles.length == 0) {
            DialogUtils.showToast(this, "没有任何子模块权限");
            finish();
        } else {
            System.arraycopy(titles, 0, tabTitles, 0, total);
            // onPostCreate is called here by hand, after tabTitles and tabFragments are filled,
            // because the tabs are only known once the permission callback has run.
            onPostCreate(savedInstanceState);
        }
    }

    // 创建父页面
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialTab = 0;
        titleText = getResources().getString(R.string.ranking);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 加载权限后生成tabs
        BillLoader ldr = new BillLoader(this, "model");
        ldr.load(perm -> buildTabs(savedInstanceState, perm));
        actionButtonVisible = false;
    }

    // 创建fragment
    @Override
    public Fragment createFragment(int position) {
        // The position indexes the list directly, so tab order is the order in which buildTabs
        // added the fragments.
        return (Fragment) tabFragments.get(position);
    }

}
