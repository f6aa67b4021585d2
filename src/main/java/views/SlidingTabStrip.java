/*
 * A tab bar for ViewPager2, made of a horizontal RecyclerView of title views plus an indicator bar
 * drawn under the selected tab. initTabStrip, run from the three-argument constructor, reads the
 * indicator and text styling and builds the tab list. setupWithViewPager must then be called
 * before any tab is bound, because binding and tab clicks read the pager. The pager's page
 * callback scrolls the tab list and moves the indicator. An observer on the pager's adapter
 * mirrors inserts, removals, changes and moves into the tab list, using titles from the
 * TabTitleProvider. selectedPosition and positionOffset, set through updateIndicator, are the
 * state shared between those callbacks and onDraw.
 */
package views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import adapter.ListRecyclerAdapter;

import androidx.appcompat.content.res.AppCompatResources;

import com.fensatra.lite.R;

import java.lang.reflect.Field;
import java.util.List;

public class SlidingTabStrip extends LinearLayout {
    private LinearLayoutManager tabLayoutManager;
    private ListRecyclerAdapter tabAdapter;
    /**
     * Filled by reflection in findViewPagerLayoutManager and stays null if nothing is found.
     */
    private LinearLayoutManager viewPagerLayoutManager;
    private RecyclerView tabRecyclerView;
    private ViewPager2 viewPager;
    private int indicatorHeight;
    private int tabTextAppearance;
    /**
     * Pixel size read from the tab text appearance.
     */
    float textSize;
    private TabTitleProvider tabTitleProvider;
    private Paint indicatorPaint;
    private int selectedPosition;
    /**
     * Fraction of the way from selectedPosition toward the next page, as reported by
     * onPageScrolled, and 0 once the indicator is reset.
     */
    private float positionOffset;
    ColorStateList textColors;

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds one single-line, bold, centered, ellipsized tab title. Because it is a LimitTextView
     * with a one-line limit, a truncated title shows in full on long press. The text appearance is
     * applied after setTextSize, so any size it sets wins.
     */
    private TextView createTabView(Context context) {
        LimitTextView textView = new LimitTextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(textSize);
        textView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);
        textView.setMaxEms(25);
        textView.setMaxLines(1);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            textView.setTextAppearance(tabTextAppearance);
        else
            textView.setTextAppearance(textView.getContext(), tabTextAppearance);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        // 12 dp on every side, for example 24 px at density 2.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    /**
     * Prefers AppCompat's resolution of a referenced resource. It falls back to the array's own
     * getColorStateList when there is no value, the id is 0, or AppCompat returns null.
     */
    public static ColorStateList createColorStateList(Context context, TypedArray array, int index) {
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList list = AppCompatResources.getColorStateList(context, resourceId);
                if (list != null) {
                    return list;
                }
            }
        }
        return array.getColorStateList(index);
    }

    private void initTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TabLayout, defStyleAttr,
                R.style.Widget_Design_TabLayout);
        // Indices are positions in R.styleable.TabLayout; the default height is 4 dp.
        indicatorHeight = a.getDimensionPixelSize(
                R.styleable.TabLayout_tabIndicatorHeight, (int) (4 * context.getResources().getDisplayMetrics().density));
        indicatorPaint = new Paint();
        // Falls back to the app's accent color when the style gives no indicator color.
        indicatorPaint.setColor(a.getColor(R.styleable.TabLayout_tabIndicatorColor,getResources().getColor(R.color.colorAccent)));
         tabTextAppearance = a.getResourceId(R.styleable.TabLayout_tabTextAppearance, R.style.TextAppearance_Design_Tab);
         TypedArray ta = context.obtainStyledAttributes(tabTextAppearance, R.styleable.TextAppearance);
        // The text appearance array is recycled in finally even if reading fails, while the tab
        // layout array is recycled afterwards.
        try {
            textSize = ta.getDimensionPixelSize(0, 12);
            textColors =  createColorStateList(context, ta, 3);
        } finally {
            ta.recycle();
        }
        a.recycle();
        // Inserted at index 0 at full width and wrapped height. Since the orientation is vertical,
        // any other children sit below the tab list.
        addView(tabRecyclerView = new RecyclerView(getContext()), 0, new LinearLayoutCompat.LayoutParams(-1, -2));
        tabRecyclerView.setLayoutManager(tabLayoutManager =new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
       tabRecyclerView.setAdapter( tabAdapter = new ListRecyclerAdapter() {
            @Override
            public ListRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
                return new ItemViewHolder(createTabView(parent.getContext())) {
                    @Override
                    public void bind(ListRecyclerAdapter adapter, int position, Object data) {
                        bindTitle(adapter, position, (String) data);
                    }

                    public void bindTitle(ListRecyclerAdapter adapter, final int position, final String title) {
                        // The holder was built around the view from createTabView, which this cast
                        // expects.
                        TextView tv = (TextView) getRootView();
                        tv.setText(title);
                        // The pager's current item gets the accent color and the rest get the
                        // appearance colors. Colors change only when a tab is rebound, which
                        // happens when page scrolling goes idle.
                        if (SlidingTabStrip.this.viewPager.getCurrentItem() == position) {
                            tv.setTextColor(getResources().getColor(R.color.colorAccent));
                        } else
                            tv.setTextColor(textColors);
                        // Three or fewer tabs each get at least an equal share of the screen
                        // width. For example, 1080 px over 3 tabs gives 360 px. With more tabs,
                        // titles size to their text and the list scrolls.
                        if (adapter.getItemCount() <= 3)
                            tv.setMinWidth(getResources().getDisplayMetrics().widthPixels / adapter.getItemCount());
                        else
                            tv.setMinWidth(0);
                        // The position is captured at bind time, so a click selects the page the
                        // tab was last bound for.
                        tv.setOnClickListener(c -> selectTab(position, c));
                    }

                    private void selectTab(int position, View v) {
                        SlidingTabStrip.this.viewPager.setCurrentItem(position);
                    }
                };
            }
        });

    }

    // Looks up the layout manager held by the ViewPager2 through reflection.
    private void findViewPagerLayoutManager() {
        // Any failure is printed and leaves viewPagerLayoutManager null, and the idle handler then
        // refreshes every tab instead of a range.
        try {
            Field[] f = viewPager.getClass().getDeclaredFields();
            for (int i = 0; i < f.length; i++) {
                Field t = f[i];
                if (t.getDeclaringClass() == RecyclerView.LayoutManager.class) {
                    t.setAccessible(true);
                    viewPagerLayoutManager = (LinearLayoutManager) t.get(viewPager);
                    break;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Replaces every title with one per pager adapter item, asking the provider for each index in
     * order, then refreshes the whole list.
     */
    private void populateTabs(RecyclerView.Adapter h) {
        tabAdapter.clearItems();
        List d = tabAdapter.getItems();
        for (int i = 0; i < h.getItemCount(); i++) d.add(tabTitleProvider.getTabTitle(i));
        tabAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();
        if (childCount > 0 && null != tabRecyclerView) {
            // Converts the adapter position into an index among the attached tab views. Example:
            // selected 5 with first visible 3 gives child 2. If that tab is not attached, nothing
            // is drawn.
            int cp = (selectedPosition) - tabLayoutManager.findFirstVisibleItemPosition();
            View selectedTitle = tabLayoutManager.getChildAt(cp);
            if (selectedTitle == null)
                return;
            int left = selectedTitle.getLeft();
            int pw = selectedTitle.getPaddingLeft() / 2;
            int w = selectedTitle.getMeasuredWidth();
            // The indicator slides by a fraction of the tab width and its width blends toward the
            // next tab's width. Example: w 200, next tab 300 and offset 0.5 move left by 100 and
            // give width 250.
            left += w * positionOffset;
            final int ow;
            View titleView = tabLayoutManager.getChildAt(cp + 1);
            if (titleView != null)
                ow = (int) (w + ((titleView.getMeasuredWidth() - w) * positionOffset));
            else
                ow = w;
            // A negative left is clamped to 0, and the start is inset by half the tab's left
            // padding.
            canvas.drawRect((left < 0 ? 0 : left) + pw, height - indicatorHeight, (left < 0 ? 0 : left) + ow, height, indicatorPaint);
        }
    }

    public void setupWithViewPager(ViewPager2 viewPager, TabTitleProvider titleProvider) {
        tabTitleProvider = titleProvider;
        this.viewPager = viewPager;
        findViewPagerLayoutManager();
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the page's tab at the list start, shifted left by the offset times the
                // width of the first attached tab. Example: width 200 and offset 0.25 give -50.
                int moveX = 0;
                View currentTab = tabLayoutManager.getChildAt(0);
                if (currentTab != null)
                    moveX = currentTab.getMeasuredWidth();
                moveX = (int) (moveX * -positionOffset);
                tabLayoutManager.scrollToPositionWithOffset(position, moveX);
                updateIndicator(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is the idle state, so tabs are rebound once scrolling settles and the
                // title colors follow the new current item.
                if (state == 0)
                    if (viewPagerLayoutManager == null)
                        tabAdapter.notifyDataSetChanged();
                    else
                        tabAdapter.notifyItemRangeChanged(viewPagerLayoutManager.findFirstVisibleItemPosition(), viewPagerLayoutManager.findLastVisibleItemPosition() - viewPagerLayoutManager.findFirstVisibleItemPosition());
            }
        });
        // The pager must already have an adapter, since registering the observer on a null adapter
        // throws.
        RecyclerView.Adapter adapter = viewPager.getAdapter();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // Each removal shifts the rest down, so the range is removed at its start.
                for (int i = positionStart; i < positionStart + itemCount; i++)
                    tabAdapter.removeItemAt(positionStart);
            }

            @Override
            public void onChanged() {
                super.onChanged();
                populateTabs(adapter);
                // Posted so that the indicator is reset to the current item with zero offset after
                // the refreshed tab views are laid out, and onDraw can then find them.
                post(() -> updateForPage(viewPager));
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                for (int i = positionStart; i < positionStart + itemCount; i++)
                    tabAdapter.setItemAt(i, titleProvider.getTabTitle(i));
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                for (int i = positionStart; i < positionStart + itemCount; i++)
                    tabAdapter.setItemAt(i, titleProvider.getTabTitle(i));
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                for (int i = positionStart; i < positionStart + itemCount; i++)
                    tabAdapter.addItemAt(i, titleProvider.getTabTitle(i));
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                // Moves one title from fromPosition to toPosition.
                tabAdapter.moveItem(fromPosition, toPosition);
            }

            private void updateForPage(ViewPager2 pager) {
                updateIndicator(pager.getCurrentItem(), 0);
            }
        });
        // Fills the tabs from the adapter's current contents; later changes arrive through the
        // observer.
        populateTabs(adapter);
    }

    /**
     * Stores the state onDraw reads and requests a redraw; both the page callback and the posted
     * reset go through here.
     */
    void updateIndicator(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    public SlidingTabStrip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTabStrip(context, attrs, defStyleAttr);
    }

    /**
     * Asked for a title by index whenever tabs are populated, inserted or changed.
     */
    public interface TabTitleProvider {
        String getTabTitle(int position);
    }
}
