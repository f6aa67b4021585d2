/*
 * Keeps the bottom navigation, toolbar title and action button in step with the page shown in
 * NewMainActivity's pager, relying on menu item i belonging to page i.
 */
package com.fensatra.t1fxzyb.activity;

import android.view.MenuItem;

import androidx.viewpager2.widget.ViewPager2;

class PageChangeListener extends ViewPager2.OnPageChangeCallback {
   private final NewMainActivity mainActivity;

   @Override
   public void onPageSelected(int position) {
      NewMainActivity.setCurrentPosition(this.mainActivity, position);
      MenuItem menuItem = NewMainActivity.getBottomNavigation(this.mainActivity).getMenu().getItem(position);
      menuItem.setChecked(true);
      String title = menuItem.getTitle().toString();
      this.mainActivity.setTitleText(title);
      this.mainActivity.setActionVisible("首页".endsWith(title));
   }

   PageChangeListener(NewMainActivity activity) {
      this.mainActivity = activity;
   }

   @Override
   public void onPageScrollStateChanged(int state) {
      super.onPageScrollStateChanged(state);
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      super.onPageScrolled(position, positionOffset, positionOffsetPixels);
   }
}
