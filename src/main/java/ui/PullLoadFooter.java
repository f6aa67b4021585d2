package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.lite.R;

/**
 * Load-more footer of views.XListView, the counterpart of app.ui.PullRefreshHeader. States: 0
 * shows the hint text, 1 asks to release, 2 shows the progress bar while loading.
 */
public class PullLoadFooter extends LinearLayout {

    private View contentView;
    private View progressBar;
    private TextView hintView;
    private CharSequence hintText;

    public PullLoadFooter(Context context) {
        super(context);
        View footer = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this, false);
        this.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        this.contentView = footer.findViewById(R.id.xlistview_footer_content);
        this.progressBar = footer.findViewById(R.id.xlistview_footer_progressbar);
        this.hintView = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
        this.hintText = this.hintView.getText();
    }

    public void setState(int state) {
        this.progressBar.setVisibility(state == 2 ? View.VISIBLE : View.INVISIBLE);
        this.hintView.setVisibility(state == 2 ? View.INVISIBLE : View.VISIBLE);
        if (state == 1) {
            this.hintView.setText(R.string.xlistview_footer_hint_ready);
        } else {
            this.hintView.setText(this.hintText);
        }
    }

    /**
     * The text shown while the footer is idle; it stays until the next call.
     */
    public void setHintText(CharSequence text) {
        this.hintText = text;
        if (this.progressBar.getVisibility() != View.VISIBLE) {
            this.hintView.setText(text);
        }
    }

    public void setBottomMargin(int height) {
        // Negative margins are clamped to 0.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.contentView.getLayoutParams();
        lp.bottomMargin = Math.max(height, 0);
        this.contentView.setLayoutParams(lp);
    }

    public int getBottomMargin() {
        return ((LinearLayout.LayoutParams) this.contentView.getLayoutParams()).bottomMargin;
    }
}
