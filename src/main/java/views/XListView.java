/*
 * Turns vertical drags into header height or footer bottom margin, and on release decides whether
 * to refresh, load more, or just scroll back. onTouchEvent tracks the finger through lastY and
 * scales each move by OFFSET_RADIO. On up or cancel it checks the pull against a threshold, then
 * starts an animation on the single Scroller. computeScroll plays that animation frame by frame
 * into whichever view scrollBack names. The refreshing and loading flags stay set until the owner
 * calls stopRefresh or stopLoadMore, so the listener's work must end with those calls.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.fensatra.lite.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.ui.PullRefreshHeader;
import ui.PullLoadFooter;

/**
 * ListView with a pull-down-to-refresh header (PullRefreshHeader) and a load-more footer
 * (PullLoadFooter). Pulling the header past its content height and releasing calls onRefresh;
 * pulling the footer up, or tapping it, calls onLoadMore. The footer always shows its hint text.
 */
public class XListView extends ListView {

    /**
     * Callbacks of the pull gestures.
     */
    public interface OnXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    // Finger movement is divided by this, so the header grows slower than the drag.
    private static final float OFFSET_RADIO = 1.8F;
    // Pulling the footer up by more than this many pixels loads more on release.
    private static final int PULL_LOAD_MORE_DELTA = 50;
    /**
     * Length in milliseconds of each scroll-back animation.
     */
    private static final int SCROLL_DURATION = 400;
    /**
     * Values of scrollBack that tell computeScroll whether to animate the header height or the
     * footer margin.
     */
    private static final int SCROLL_BACK_HEADER = 0;
    private static final int SCROLL_BACK_FOOTER = 1;

    private final Scroller scroller;
    private PullRefreshHeader headerView;
    private View headerContent;
    private TextView headerTime;
    private PullLoadFooter footerView;
    private OnXListViewListener listener;
    /**
     * -1 means no drag is being tracked; onTouchEvent sets it back to -1 on up or cancel.
     */
    private float lastY = -1;
    /**
     * The header and footer share one Scroller, so a later startScroll takes over the animation
     * target.
     */
    private int scrollBack;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = true;
    private boolean refreshing;
    private boolean loading;

    public XListView(Context context) {
        super(context);
        this.scroller = new Scroller(context);
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scroller = new Scroller(context);
        initView(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scroller = new Scroller(context);
        initView(context);
    }

    private void initView(Context context) {
        this.headerView = new PullRefreshHeader(context);
        this.headerContent = this.headerView.findViewById(R.id.xlistview_header_content);
        this.headerTime = (TextView) this.headerView.findViewById(R.id.xlistview_header_time);
        this.addHeaderView(this.headerView);
        this.footerView = new PullLoadFooter(context);
        this.addFooterView(this.footerView);
        // Installs the footer click listener, so a new list loads more on a tap.
        setPullLoadEnable(true);
    }

    public void setXListViewListener(OnXListViewListener listener) {
        this.listener = listener;
    }

    /**
     * With refresh off the header stays hidden and pulling down only scrolls the list.
     */
    public void setPullRefreshEnable(boolean enable) {
        this.pullRefreshEnabled = enable;
        this.headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * With load-more off the footer keeps its text, and a tap on it goes to the item click
     * listener like a tap on any other row.
     */
    public void setPullLoadEnable(boolean enable) {
        this.pullLoadEnabled = enable;
        if (enable) {
            // Repeated taps while loading are ignored by startLoadMore's guard.
            this.footerView.setOnClickListener(v -> startLoadMore());
        } else {
            this.footerView.setOnClickListener(null);
            this.footerView.setClickable(false);
        }
    }

    public void setFootText(String text) {
        this.footerView.setHintText(text);
    }

    public void setRefreshTime(Date time) {
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(time);
        this.headerTime.setText(getContext().getString(R.string.xlistview_header_last_time, text));
    }

    public void stopRefresh() {
        if (this.refreshing) {
            // Clearing the flag first makes resetHeaderHeight scroll the header all the way to 0
            // rather than to its content height.
            this.refreshing = false;
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (this.loading) {
            this.loading = false;
            // State 0 brings back the hint text and hides the progress bar.
            this.footerView.setState(0);
        }
    }

    private int getHeaderContentHeight() {
        int height = this.headerContent.getHeight();
        // Before layout the measured height is 0, so the height from the layout params is used
        // instead.
        return height > 0 ? height : this.headerContent.getLayoutParams().height;
    }

    private void updateHeaderHeight(float delta) {
        this.headerView.setVisiableHeight((int) delta + this.headerView.getVisiableHeight());
        if (this.pullRefreshEnabled && !this.refreshing) {
            // Skipped while refreshing so the header keeps state 2; otherwise state 1 once the
            // visible height exceeds the content height.
            this.headerView.setState(this.headerView.getVisiableHeight() > getHeaderContentHeight() ? 1 : 0);
        }
        // Keeps the growing header in sight.
        setSelection(0);
    }

    /**
     * Scrolls the header back: fully while idle, to its content height while refreshing.
     */
    private void resetHeaderHeight() {
        int height = this.headerView.getVisiableHeight();
        // While refreshing, a header at or below content height stays as it is: height 60 with
        // content 80 returns. Idle, a height of 120 scrolls by -120 to 0.
        if (height == 0 || (this.refreshing && height <= getHeaderContentHeight())) {
            return;
        }
        int finalHeight = this.refreshing ? getHeaderContentHeight() : 0;
        this.scrollBack = SCROLL_BACK_HEADER;
        // The scroller's y carries the header height, which computeScroll reads back through
        // getCurrY.
        this.scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void updateFooterHeight(float delta) {
        int height = this.footerView.getBottomMargin() + (int) delta;
        if (this.pullLoadEnabled && !this.loading) {
            // A margin of 30 dragged by 25 gives 55, above 50, so the footer switches to state 1.
            this.footerView.setState(height > PULL_LOAD_MORE_DELTA ? 1 : 0);
        }
        // setBottomMargin clamps a negative sum to 0.
        this.footerView.setBottomMargin(height);
    }

    private void resetFooterHeight() {
        int bottomMargin = this.footerView.getBottomMargin();
        if (bottomMargin > 0) {
            this.scrollBack = SCROLL_BACK_FOOTER;
            // Animates the margin from its current value down to 0.
            this.scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    private void startRefresh() {
        // No re-entry check here; onTouchEvent tests refreshing before calling.
        this.refreshing = true;
        this.headerView.setState(2);
        if (this.listener != null) {
            this.listener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (this.loading) {
            return;
        }
        this.loading = true;
        this.footerView.setState(2);
        if (this.listener != null) {
            this.listener.onLoadMore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Seeds lastY when a move arrives without a down, so its delta is 0.
        if (this.lastY == -1) {
            this.lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves down the screen.
                float deltaY = ev.getRawY() - this.lastY;
                this.lastY = ev.getRawY();
                // The header is tried first: the top row must be visible and the header either
                // already open or being pulled down. deltaY 18 grows it by 10.
                if (this.pullRefreshEnabled && getFirstVisiblePosition() == 0
                        && (this.headerView.getVisiableHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (this.pullLoadEnabled && getLastVisiblePosition() == getCount() - 1
                        && (this.footerView.getBottomMargin() > 0 || deltaY < 0)) {
                    // Negated so an upward drag grows the margin: deltaY -90 adds 50.
                    updateFooterHeight(-deltaY / OFFSET_RADIO);
                }
                break;
            default:
                // Up or cancel: start what was pulled far enough, then scroll back.
                this.lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // The pull must exceed the content height. startRefresh runs before
                    // resetHeaderHeight, so the header settles at its content height instead of
                    // closing.
                    if (this.pullRefreshEnabled && !this.refreshing
                            && this.headerView.getVisiableHeight() > getHeaderContentHeight()) {
                        startRefresh();
                    }
                    resetHeaderHeight();
                }
                // When the whole list fits on screen both blocks run on the same release.
                if (getLastVisiblePosition() == getCount() - 1) {
                    if (this.pullLoadEnabled && this.footerView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // The list still scrolls and handles clicks for every event, pulled or not.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset is true while the animation runs; each frame writes the current y to
        // its target, and postInvalidate asks for the next frame.
        if (this.scroller.computeScrollOffset()) {
            if (this.scrollBack == SCROLL_BACK_HEADER) {
                this.headerView.setVisiableHeight(this.scroller.getCurrY());
            } else {
                this.footerView.setBottomMargin(this.scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }
}
