/*
 * Runs the app end to end against a stub server started on a free port (`start(0)`), logs in with
 * the seed user, then reports the main screen three ways: the bottom navigation's tab titles, the
 * visible texts under the view pager, and a PNG of the whole window. The server is stopped in the
 * `finally` block, so a failed step still shuts it down. `collectTexts` walks the view tree depth
 * first, so texts come out in the order the views are nested.
 */
package com.fensatra.t1fxzyb.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.lite.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.ErpServer;

/**
 * The start command (README): the stub server on a free loopback port, the program from its
 * launcher activity under Robolectric, login with the seed user, and what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        ErpServer server = ErpServer.start(0);
        try {
            LoginTest.pointAt(server);
            NewMainActivity main = LoginTest.logIn();
            // Fifty rounds of 20 ms sleeps give work started by the login about one second of real
            // time, with `await` called each round on a condition that is already true, before the
            // screen is read.
            for (int i = 0; i < 50; i++) {
                LoginTest.await(() -> true);
                Thread.sleep(20);
            }
            BottomNavigationView nav = main.findViewById(R.id.bottom_navigation_bar);
            List<String> tabs = new ArrayList<>();
            // The menu is read item by item in its own order, so the printed list matches the tabs
            // from left to right.
            for (int i = 0; i < nav.getMenu().size(); i++) {
                tabs.add(nav.getMenu().getItem(i).getTitle().toString());
            }
            System.out.println("Main screen tabs: " + tabs);
            List<String> texts = new ArrayList<>();
            collectTexts(main.findViewById(R.id.view_pager), texts);
            System.out.println("Main screen shows: " + texts);
            View root = main.getWindow().getDecorView();
            // `createBitmap` throws on a width or height of zero, which the decor view has if it
            // was never laid out, so each side is at least 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the `target` folder must already
            // exist or the stream fails to open.
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/main-screen.png");
        } finally {
            server.stop();
        }
    }

    private static void collectTexts(View view, List<String> texts) {
        // Only text views that are shown (the view and every ancestor visible) and non-empty are
        // kept; a hidden or empty one is skipped, and it does not fall through to the `ViewGroup`
        // branch.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
