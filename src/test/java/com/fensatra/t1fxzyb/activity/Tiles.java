package com.fensatra.t1fxzyb.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;

import java.util.List;

import adapter.TabPagerAdapter;
import app.report.ReportFormFragment;
import entry.ShowItemKeys;

/** Reaches a screen the way the user does: the 报表 tab of the main screen, then its tile. */
final class Tiles {
    private Tiles() {
    }

    /** Taps the tile of this module key (kh, vip, ddqd, pzgl, ...) and returns the intent it starts. */
    static Intent open(NewMainActivity main, String key) {
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        List<Fragment> fragments = ((TabPagerAdapter) pager.getAdapter()).getFragments();
        ReportFormFragment reports = null;
        for (Fragment f : fragments) {
            if (f instanceof ReportFormFragment) reports = (ReportFormFragment) f;
        }
        pager.setCurrentItem(fragments.indexOf(reports), false);
        ReportFormFragment page = reports;
        LoginTest.await(() -> page.isResumed() && !page.getItems().isEmpty());
        tap(page.getView().findViewById(R.id.recyclerView), () -> tile(page, key));
        return LoginTest.await(() -> shadowOf(main).getNextStartedActivity());
    }

    /** Taps the row at the position given, once the list (rebuilt when the rights and counts arrive) still has it there. */
    static void tap(RecyclerView list, java.util.function.IntSupplier position) {
        int at;
        do {
            at = position.getAsInt();
            list.scrollToPosition(at);
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            int shown = at;
            LoginTest.await(() -> list.findViewHolderForAdapterPosition(shown) != null);
        } while (at != position.getAsInt());
        list.findViewHolderForAdapterPosition(at).itemView.performClick();
    }

    private static int tile(ReportFormFragment page, String key) {
        int position = -1;
        for (int i = 0; i < page.getItems().size(); i++) {
            ShowItemKeys item = (ShowItemKeys) page.getItems().get(i);
            if (key.equals(item.getModelKey()) && item.getType() >= 0) position = i;
        }
        return position;
    }

    /** The text of the last toast (DialogUtils.showToast shows its own view), or null. */
    static String toast() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        if (toast == null) return null;
        if (toast.getView() == null) return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        return ((android.widget.TextView) toast.getView().findViewById(R.id.textView)).getText().toString();
    }
}
