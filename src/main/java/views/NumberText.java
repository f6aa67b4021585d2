/*
 * Draws a filled circle behind its text, red unless setColor changes it, and keeps itself square.
 * Measuring uses the larger of width and height for both sides. Drawing then centers the circle at
 * half the measured width with that same radius, so it fills the square.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class NumberText extends AppCompatTextView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int color = Color.RED;

	public NumberText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void draw(Canvas canvas) {
		int padding = getMeasuredWidth() / 2;
		paint.setColor(color);
		canvas.drawCircle(padding, padding, padding, paint);
		super.draw(canvas);
	}

	@Override
	public void layout(int l, int t, int r, int b) {
		// Shifts the whole view right by half its measured width while keeping its width. Example:
		// width 40 placed at l=100 ends at 120..160.
		int paddingLeft = getMeasuredWidth() / 2;
		super.layout(l + paddingLeft, t, r + paddingLeft, b);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		int size = Math.max(getMeasuredWidth(), getMeasuredHeight());
		this.setMeasuredDimension(size, size);
	}

	/**
	 * No invalidate is called here, so the new color shows on the next draw.
	 */
	public void setColor(int color) {
		this.color = color;
	}
}
