/*
 * Draws its text itself line by line, breaking each line by measuring characters until the content
 * width is reached or a newline appears. It then resizes its own layout height to fit the lines
 * drawn. The platform Layout supplies only the line count and the spacing values. Lines start at
 * the left padding, with the first baseline one text size below the top.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class JustifyTextView extends TextView {

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();

		int viewWidth = getMeasuredWidth() - getPaddingLeft()
				- getPaddingRight();
		int x=getPaddingLeft();
		String text = getText().toString();

		int lineNumber = 0;
		int y=0;
		float textSize = getTextSize();
		y += textSize;
		
		Layout layout = getLayout();
		if(layout==null)return;
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Height from font ascent to descent, then scaled by the spacing multiplier and offset by
		// the spacing add. Example: ascent -30 and descent 8 give 38, and multiplier 1.2 with add
		// 0 gives 45.
		int lineHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
		lineHeight = (int)(layout.getSpacingAdd() + lineHeight * layout.getSpacingMultiplier());

		if (layout.getLineCount() > 1) {

			int lineEnd = 0;
			int start = 0;
			int lastLine = 0;

			for (; lineNumber < layout.getLineCount(); lineNumber++) {
				start = lineEnd;
				float width = 0;
				while (true) {

					// Adds characters until the measured width reaches the view width, a line
					// break is met or the text ends.
					if (width < viewWidth && lineEnd < text.length()
							&& text.charAt(lineEnd) != '\n') {
						lineEnd++;
						width = Layout.getDesiredWidth(text, start,
								lineEnd, paint);
					} else {
						break;
					}
				}

				// A line is drawn only while text remains. Once lineEnd reaches the end with
				// nothing new, the loop stops before the layout's line count is reached.
				if ((start < lineEnd || lineEnd < text.length()) && lineEnd <= text.length()) {
					// The width reached the limit only because of the last character added, so
					// that character is pushed back to start the next line.
					if (start < lineEnd && lineEnd < text.length() && width >= viewWidth) {
						lineEnd--;
					}
					canvas.drawText(text.substring(start, lineEnd), x, y,
							paint);
					// The newline itself is skipped, so the next line starts after it and the
					// newline is never drawn.
					if (lineEnd < text.length() && text.charAt(lineEnd) == '\n') {
						lineEnd++;
					}
					y += lineHeight;
					lastLine = lineNumber;

				} else {
					break;
				}
			}
			// Reset to the index of the last drawn line, so the height below counts drawn lines
			// rather than layout lines.
			lineNumber = lastLine;
		} else {
			canvas.drawText(text, x, y, paint); // 只有一行的情况
		}
		// Height follows the drawn line count; layout params are reset only when it differs from
		// the requested height.
		int h=(lineHeight*(lineNumber+1));
		ViewGroup.LayoutParams lp = getLayoutParams();
		if(h!=lp.height){
			lp.height=h;
			setLayoutParams(lp);
		}
	}

	public JustifyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
