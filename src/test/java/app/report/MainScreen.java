package app.report;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.LoginTest;
import com.fensatra.t1fxzyb.activity.NewMainActivity;

import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import adapter.TabPagerAdapter;
import entry.ShowItemKeys;

/** The main screen's tile pages, reached and tapped the way the user does. */
public final class MainScreen {
    private MainScreen() {
    }

    /** Turns to the tab holding a page of this class and returns it once its tiles are there. */
    public static <T extends HomeFragment> T page(NewMainActivity main, Class<T> type) {
        ViewPager2 pager = main.findViewById(R.id.view_pager);
        List<Fragment> fragments = ((TabPagerAdapter) pager.getAdapter()).getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            if (fragments.get(i).getClass() == type) {
                pager.setCurrentItem(i, false);
                T page = type.cast(fragments.get(i));
                LoginTest.await(() -> page.isResumed() && !page.getItems().isEmpty());
                return page;
            }
        }
        return null;
    }

    /** The model keys of one group of tiles, in the order shown. */
    public static List<String> keys(HomeFragment page, int type) {
        List<String> keys = new ArrayList<>();
        for (Object o : page.getItems()) {
            if (((ShowItemKeys) o).getType() == type) keys.add(((ShowItemKeys) o).getModelKey());
        }
        return keys;
    }

    /** The list's view holder at this position, laid out. */
    public static RecyclerView.ViewHolder holder(HomeFragment page, int position) {
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        list.scrollToPosition(position);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return LoginTest.await(() -> list.findViewHolderForAdapterPosition(position));
    }

    /** Taps the tile of this group and key; returns the intent it starts, or null when none starts. */
    public static Intent tap(NewMainActivity main, HomeFragment page, int type, String key) {
        int position = page.getItems().indexOf(new ShowItemKeys(type, key));
        if (position < 0) throw new AssertionError("no tile " + type + "/" + key);
        ShadowToast.reset();
        holder(page, position).itemView.performClick();
        Intent[] started = new Intent[1];
        LoginTest.await(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null || toast() != null);
        return started[0];
    }

    /** The drag-and-swipe callback that the page's ItemTouchHelper drives with the user's touches. */
    public static ItemTouchHelper.Callback touchCallback(HomeFragment page) throws Exception {
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i));
            }
        }
        return null;
    }

    /** The count badge the tile of this group and key shows, "" when hidden. */
    public static String badge(HomeFragment page, int type, String key) {
        View tile = holder(page, page.getItems().indexOf(new ShowItemKeys(type, key))).itemView;
        TextView number = tile.findViewById(R.id.number);
        return number.getVisibility() == View.VISIBLE ? number.getText().toString() : "";
    }

    /** The text of the last toast, or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }
}
