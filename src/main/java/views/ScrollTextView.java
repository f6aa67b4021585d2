/*
 * A text view that scrolls down one line each time text is appended through the three-argument
 * append, once it has more than four lines.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ScrollTextView extends AppCompatTextView {
    /**
     * Cached on the first scroll; 0 means it has not been read yet.
     */
    int lineHeight = 0;

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void append(CharSequence text, int start, int end) {
        super.append(text, start, end);
        scrollByLines(1);
    }

    public void scrollByLines(int lines) {
        if (lineHeight == 0)
            lineHeight = getLineHeight();
        // With four or fewer lines nothing scrolls; otherwise each requested line moves the view
        // down by the cached height.
        if (getLineCount() > 4)
            for (int i = 0; i < lines; i++)
                scrollTo(getScrollX(), getScrollY() + lineHeight);
    }
}
