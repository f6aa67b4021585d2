/*
 * Makes a Material bottom navigation bar show every item's label and removes each item's padding,
 * and changes an internal boolean of the menu view by reflection. Any exception from the casts or
 * the reflection is swallowed, which leaves the bar as far as it got.
 */
package app.util;

import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Field;

public abstract class BottomNavHelper {

    public static void hideShiftMode(BottomNavigationView view) {
        try {
            // 1 is the Material library's labeled mode, which shows labels on all items rather
            // than only on the selected one.
            view.setLabelVisibilityMode(1);
            if (view.getChildCount() > 0) {
                ViewGroup menuView = (BottomNavigationMenuView) view.getChildAt(0);
                // clears the first boolean field declared by the menu view
                for (Field f : menuView.getClass().getDeclaredFields()) {
                    if (f.getType() == Boolean.TYPE) {
                        f.setAccessible(true);
                        f.setBoolean(menuView, false);
                        break;
                    }
                }
                for (int i = 0; i < menuView.getChildCount(); i++) {
                    BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                    item.setPadding(0, 0, 0, 0);
                }
            }
        } catch (Exception e) {
        }
    }
}
