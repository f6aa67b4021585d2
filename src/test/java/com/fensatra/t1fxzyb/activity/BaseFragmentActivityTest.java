/*
 * Checks navigation in two ways. The first test walks every tile of the three main pages through
 * MainScreen.tap and requires each one to yield an intent for an Activity class, plus a className
 * extra naming a Fragment class whenever the target is the generic BaseFragmentActivity. The other
 * tests build BaseFragmentActivity directly with ProbePage, a test page that counts toolbar
 * clicks. They check that the host shows the named page with its arguments and title, forwards
 * both toolbar buttons, and empties its fragments on back, and that an unknown class name makes
 * setup throw.
 */
package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fensatra.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.report.ActionFragment;
import app.report.HomeFragment;
import app.report.MainScreen;
import app.report.OrderCategoryFragment;
import app.report.ReportFormFragment;
import entry.ShowItemKeys;

/** Navigation: every tile of the main screen starts its screen; BaseFragmentActivity hosts the named page. */
@RunWith(RobolectricTestRunner.class)
public class BaseFragmentActivityTest {
    @Rule public final StubServer stub = new StubServer();

    @Test
    public void everyTileOfTheMainScreenStartsItsScreen() throws Exception {
        NewMainActivity main = LoginTest.logIn();
        List<String> opened = new ArrayList<>();
        for (Class<? extends HomeFragment> type : List.of(HomeFragment.class, OrderCategoryFragment.class, ReportFormFragment.class)) {
            HomeFragment page = MainScreen.page(main, type);
            // Iterates over a copy, so changes to the page's item list during taps cannot disturb
            // the loop.
            for (Object o : new ArrayList<>(page.getItems())) {
                ShowItemKeys tile = (ShowItemKeys) o;
                // Group headers are not tiles and are skipped.
                if (tile.isTitle()) continue;
                Intent intent = MainScreen.tap(main, page, tile.getType(), tile.getModelKey());
                // A null intent means the tile was refused, and the toast text goes into the
                // failure message.
                assertNotNull(tile + " refused: " + MainScreen.toast(), intent);
                // Class.forName loads the target, so a name that points at no class fails with
                // ClassNotFoundException.
                assertTrue(Activity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName())));
                // the generic host needs the page it is to show
                if (BaseFragmentActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    String className = intent.getStringExtra("className");
                    assertTrue(tile + " " + className, Fragment.class.isAssignableFrom(Class.forName(className)));
                }
                opened.add(tile.getModelKey());
            }
        }
        System.out.println("Opened " + opened.size() + " tiles: " + opened);
    }

    /** A page that records the toolbar buttons forwarded to it. */
    public static class ProbePage extends ActionFragment {
        /**
         * Clicks forwarded to the page's primary and secondary actions; both start at zero.
         */
        int primary;
        int secondary;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The title comes from the name argument, which the host fills from the intent's name
            // extra, as the test checks.
            setFragmentTitle(requireArguments().getString("name"));
            // Shows both toolbar buttons that the test then clicks.
            setShowActionView(true);
            setShowSecAction(true);
            // A bare view is enough, since the page only records clicks.
            return new View(requireContext());
        }

        @Override
        public void onPrimaryAction() {
            primary++;
        }

        @Override
        public void onSecondaryAction() {
            secondary++;
        }
    }

    @Test
    public void hostsTheNamedPageForwardsTheToolbarAndPopsOnBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra("className", ProbePage.class.getName()).putExtra("name", "销售明细");
        ActivityController<BaseFragmentActivity> controller = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup();
        BaseFragmentActivity host = controller.get();
        // The host adds the page under its simple class name as the tag.
        ProbePage page = (ProbePage) host.getSupportFragmentManager().findFragmentByTag("ProbePage");
        assertEquals("销售明细", page.requireArguments().getString("name"));
        assertEquals("销售明细", ((TextView) host.findViewById(R.id.title)).getText().toString());
        host.findViewById(R.id.action_view).performClick();
        host.findViewById(R.id.filter).performClick();
        // One count each shows that action_view reached onPrimaryAction and filter reached
        // onSecondaryAction.
        assertEquals(1, page.primary);
        assertEquals(1, page.secondary);
        host.onBackPressed();
        // Back pops the only page; the fragment list empties once the pending transaction runs,
        // hence the wait.
        LoginTest.await(() -> host.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void anUnknownPageNameFailsToStart() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class)
                .putExtra("className", "app.report.NoSuchPage");
        // An unknown class name fails when the fragment is instantiated during setup.
        assertThrows(Fragment.InstantiationException.class,
                () -> Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup());
    }
}
