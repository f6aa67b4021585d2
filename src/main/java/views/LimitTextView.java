/*
 * A text view that, once its text reaches a line limit with end ellipsis, shows the full text as a
 * toast on long press and forwards taps to the nearest clickable ancestor. The limit comes from
 * getMaxLines at construction and from each setMaxLines call. onDraw checks the limit on every
 * draw to add or remove these listeners. When that ancestor is a ListView, the tap becomes an item
 * click on the row that contains this view.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.DialogUtils;

public class LimitTextView extends AppCompatTextView {
	private int limitLines;

	public LimitTextView(Context context) {
		super(context);
		applyMaxLines();
	}

	/**
	 * If reading the max lines throws, the trace is printed and the limit stays 0, which turns the
	 * truncation handling off.
	 */
	private void applyMaxLines() {
		try{
		setLimitMaxLines(getMaxLines());
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	private boolean onTextLongClick(View v) {
		DialogUtils.showToast(getContext(), ((TextView) v).getText().toString());
		return true;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (limitLines > 0 && getLineCount() >= limitLines
				&& getEllipsize() ==TextUtils.TruncateAt.END) {
			// Setting a long-click listener also makes the view long-clickable, so later draws
			// skip this step.
			if(!isLongClickable())
			setOnLongClickListener(this :: onTextLongClick);
			if (!isClickable()) {
				ViewParent p = getParent();

				// Walks up the parents until a clickable View is found or the chain reaches a
				// parent that is not a View.
				while (p instanceof View) {
					if (((View) p).isClickable())
						break;
					p = p.getParent();
				}
				if (p instanceof View && ((View) p).isClickable()) {
					final View pv=(View) p;
					setOnClickListener(c->this. onTextClick(pv,c));
				}
			}

		} else {
			// When the text is not truncated, long press is removed again, so a shortened text no
			// longer shows the toast.
			setOnLongClickListener(null);
			setLongClickable(false);
		}
	}

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		limitLines = maxlines;
	}

	private void onTextClick(View p, View c) {
		performItemOrViewClick(p);
	}

	private void performItemOrViewClick(View view) {
		if (view instanceof ListView) {
			ListView pl = (ListView) view;
			Rect vr=new Rect();
			Rect rr=new Rect();
			getGlobalVisibleRect(rr);
			// Checks each visible row. The first row whose on-screen rectangle wholly contains
			// this view's rectangle gets an item click with its adapter id. If none contains it,
			// nothing is clicked.
			for (int i = 0; i <= pl.getLastVisiblePosition()
					- pl.getFirstVisiblePosition(); i++) {
				View cp = pl.getChildAt(i);
				int pos = pl.getFirstVisiblePosition() + i;
				cp. getGlobalVisibleRect(vr);
				if (vr.contains(rr)) {
					pl.performItemClick(cp, pos, pl.getAdapter().getItemId(pos));
					break;
				}
			}
			return;		
		}
		view.performClick();
	}

	public LimitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyMaxLines();
	}

	public void setLimitMaxLines(int limitLines) {
		this.limitLines = limitLines;
	}

}
