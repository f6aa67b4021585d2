/*
 * Feeds a ViewPager2 from a given list of Fragment instances: page i shows the list's element i,
 * and the page count is the list size.
 */
package adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentStateAdapter {
    /**
     * Held by reference; every element must be a Fragment, or the cast in createFragment fails.
     */
    private List fragments;

    public TabPagerAdapter(FragmentActivity fragmentActivity, List fragments) {
        super(fragmentActivity);
        this.fragments = fragments;
    }

    public List getFragments() {
        return fragments;
    }

    @Override
    public Fragment createFragment(int position) {
        return (Fragment) fragments.get(position);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
