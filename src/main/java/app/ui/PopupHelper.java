/*
 * Wraps a PopupWindow around a content view. setContentLayout or setContentView must run before
 * show, because they create the window and measure the content. show wires a shared click listener
 * into leaf TextViews and places the popup near an anchor. createClickListener builds a
 * DateClickListener that calls back and then dismisses this helper; show binds whatever
 * setClickListener last stored.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensatra.lite.R;

import kotlin.jvm.functions.Function3;

/** 基于 PopupWindow 的弹窗辅助类；给 contentView 内带 id 且未设置监听的 TextView 绑定公共 clickListener */
public class PopupHelper {

    private PopupWindow popupWindow;
    private View contentView;
    private String title;
    private int measuredWidth;
    private int measuredHeight;
    private View.OnClickListener clickListener;

    /**
     * Depth-first walk: only leaf TextViews with a non-zero id and no listener get clickListener.
     * Because bound views then report a listener, a later setClickListener does not rebind them.
     */
    private void bindClickListeners(View target) {
        if (target instanceof ViewGroup) {
            for (int child = 0; child < ((ViewGroup) target).getChildCount(); ++child) {
                this.bindClickListeners(((ViewGroup) target).getChildAt(child));
            }
        } else {
            if (target.getId() != 0 && target instanceof TextView && !target.hasOnClickListeners()) {
                target.setOnClickListener(this.clickListener);
            }
        }
    }

    /**
     * measure(0, 0) passes UNSPECIFIED on both axes to get the natural size. Width is capped at
     * the screen width and scaled by 0.88888, e.g. 1080 natural on a 1080 screen gives 959.
     * AdapterView content gets half the screen instead.
     */
    private void measureContent() {
        if (!(this.contentView instanceof AdapterView)) {
            this.contentView.measure(0, 0);
            this.measuredHeight = this.contentView.getMeasuredHeight();
            this.measuredWidth = (int) ((double) Math.min(this.contentView.getMeasuredWidth(), this.contentView.getResources().getDisplayMetrics().widthPixels) * 0.88888D);
        } else {
            this.measuredWidth = this.contentView.getContext().getResources().getDisplayMetrics().widthPixels / 2;
            this.measuredHeight = this.contentView.getContext().getResources().getDisplayMetrics().heightPixels / 2;
        }
    }

    private PopupHelper() {
    }

    public void dismiss() {
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    public static PopupHelper create() {
        return new PopupHelper();
    }

    public View.OnClickListener createClickListener(Function3 cb) {
        return new DateClickListener(this, cb);
    }

    /** 显示带标题的弹窗，锚点定位到传入 anchor；标题未设置时隐藏 title 视图 */
    public void showTitled(View v) {
        TextView name = (TextView) this.contentView.findViewById(R.id.name);
        if (this.title != null) {
            name.setText(this.title);
        } else {
            // 8 is View.GONE, so the missing title takes no space.
            name.setVisibility(8);
        }

        this.show(v);
    }

    public void setContentLayout(Context ctx, int layoutId) {
        if (layoutId <= 0)
            throw new IllegalArgumentException("LayoutResourcesID must > 0");
        this.setContentView(LayoutInflater.from(ctx).inflate(layoutId, (ViewGroup) null, false));
    }

    public void setContentView(View view) {
        this.contentView = view;
        if (this.popupWindow == null) {
            // -2 is WRAP_CONTENT for both sizes, and true makes the window focusable.
            this.popupWindow = new PopupWindow(this.contentView, -2, -2, true);
            this.popupWindow.setBackgroundDrawable(new ColorDrawable(0));
            this.popupWindow.setFocusable(true);
            this.popupWindow.setOutsideTouchable(true);
        } else {
            this.popupWindow.setContentView(this.contentView);
            this.popupWindow.update();
        }

        this.measureContent();
    }

    /** 以 anchor 为锚弹出；下方放得下时贴在下方，否则贴在屏幕底部；锚点靠近屏幕左侧时右移半个弹窗宽度，否则相对锚点水平居中 */
    public void show(View anchor) {
        this.bindClickListeners(this.contentView);
        Context ctx = anchor.getContext();
        int[] xy = new int[2];
        anchor.getLocationInWindow(xy);
        // An already showing popup stays where it is, so repeated show calls do not move it.
        if (!this.popupWindow.isShowing()) {
            // A zero product means a side measured as zero, so measure again.
            if (this.measuredWidth * this.measuredHeight == 0) {
                this.measureContent();
            }

            // If the popup would pass the screen bottom below the anchor, it is pinned with its
            // bottom at the screen bottom, at the anchor's x; e.g. screen 1920 and popup 600 put
            // its top at 1320.
            if (xy[1] + anchor.getMeasuredHeight() + this.measuredHeight > ctx.getResources().getDisplayMetrics().heightPixels) {
                this.popupWindow.showAtLocation(anchor, 0, xy[0], ctx.getResources().getDisplayMetrics().heightPixels - this.measuredHeight);
            } else {
                // Anchors in the left 15% of the screen shift right by half the popup width;
                // others are centred, e.g. anchor 200 and popup 400 wide give an x offset of -100.
                this.popupWindow.showAsDropDown(anchor, (double) xy[0] < (double) ctx.getResources().getDisplayMetrics().widthPixels * 0.15D ? this.measuredWidth / 2 : (anchor.getMeasuredWidth() - this.measuredWidth) / 2, 0);
            }
        }
    }

    public View getContentView() {
        return this.contentView;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }
}
