/*
 * Pull-to-refresh header whose inner layout height is set from outside through setVisiableHeight.
 * setState switches between 0 (normal hint), 1 (ready hint) and 2 (loading hint). Arrow rotations
 * mark moves between 0 and 1, and loading swaps the arrow for a progress bar. lastState holds the
 * last applied state, so repeating a value changes nothing.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fensatra.lite.R;

public class PullRefreshHeader extends LinearLayout {

    private LinearLayout headerView;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private TextView hintView;
    private int state;
    private Animation rotateUp;
    private Animation rotateDown;
    private final int rotateDuration = 180;
    private int lastState = 0;

    private void initView(Context ctx) {
        // Height 0 (width -1 is MATCH_PARENT) hides the header until setVisiableHeight grows it;
        // gravity 80 is Gravity.BOTTOM, keeping content at the bottom as it grows.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 0);
        this.headerView = (LinearLayout) LayoutInflater.from(ctx).inflate(R.layout.xlistview_header, null);
        this.addView(this.headerView, params);
        this.setGravity(80);
        this.arrowView = (ImageView) this.findViewById(R.id.xlistview_header_arrow);
        this.hintView = (TextView) this.findViewById(R.id.xlistview_header_hint_textview);
        this.progressBar = (ProgressBar) this.findViewById(R.id.xlistview_header_progressbar);
        // Type 1 is RELATIVE_TO_SELF, so the arrow pivots on its centre; fillAfter keeps it turned
        // until rotateDown or clearAnimation.
        this.rotateUp = new RotateAnimation(0.0F, -180.0F, 1, 0.5F, 1, 0.5F);
        this.rotateUp.setDuration(180L);
        this.rotateUp.setFillAfter(true);
        this.rotateDown = new RotateAnimation(-180.0F, 0.0F, 1, 0.5F, 1, 0.5F);
        this.rotateDown.setDuration(180L);
        this.rotateDown.setFillAfter(true);
    }

    /**
     * Returns the state last passed to setState, which matches lastState after every call.
     */
    public int getLaststate() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
        if (state != this.lastState) {
            if (state == 2) {
                this.arrowView.clearAnimation();
                // 4 is INVISIBLE and 0 VISIBLE, so the hidden arrow keeps its space.
                this.arrowView.setVisibility(4);
                this.progressBar.setVisibility(0);
            } else {
                this.arrowView.setVisibility(0);
                this.progressBar.setVisibility(4);
            }

            switch (state) {
                // From 1 the arrow rotates back; from 2 it is just cleared, since it was hidden.
                case 0:
                    if (this.lastState == 1) {
                        this.arrowView.startAnimation(this.rotateDown);
                    }

                    if (this.lastState == 2) {
                        this.arrowView.clearAnimation();
                    }

                    this.hintView.setText(R.string.xlistview_header_hint_normal);
                    break;
                case 1:
                    if (this.lastState != 1) {
                        this.arrowView.clearAnimation();
                        this.arrowView.startAnimation(this.rotateUp);
                        this.hintView.setText(R.string.xlistview_header_hint_ready);
                    }
                    break;
                case 2:
                    this.hintView.setText(R.string.xlistview_header_hint_loading);
            }

            this.lastState = state;
        }
    }

    public void setVisiableHeight(int height) {
        // Negative heights clamp to 0, e.g. -30 collapses the header fully.
        if (height < 0) {
            height = 0;
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.headerView.getLayoutParams();
        lp.height = height;
        this.headerView.setLayoutParams(lp);
    }

    public int getVisiableHeight() {
        // Reads the laid-out height, which can lag a new setVisiableHeight value until the next
        // layout pass.
        return this.headerView.getHeight();
    }

    public PullRefreshHeader(Context context) {
        super(context);
        this.initView(context);
    }
}
