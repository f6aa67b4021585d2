/*
 * A horizontal scroll view that changes how far it scrolls to bring a focused EditText into view,
 * and reports each scroll change to one registered listener. For any other focused child, the
 * superclass delta is returned unchanged.
 */
package views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

public class BothMovingScrollView extends HorizontalScrollView {

	 public  BothMovingScrollView(Context c, AttributeSet attr) {
		super(c, attr);
	}

		  @Override
		  protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
		   int delta = super.computeScrollDeltaToGetChildRectOnScreen(rect);
		   View focusedChild = findFocus();
		   if (focusedChild instanceof EditText) {
		    rect.set(0, 0, 0, 0);
		    getChildVisibleRect(focusedChild, rect, null);
		    if (delta < rect.left || delta > rect.right) {
		     delta = rect.right - rect.left;
		    }
		   }
		   return delta;
		  }

		  /**
		   * Only one listener is held, so setting a new one replaces the old, and null stops the
		   * notifications.
		   */
		  private ScrollChangeListener callback;
		  @Override
		  protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		   super.onScrollChanged(l, t, oldl, oldt);
		   if(callback!=null)callback.onViewScrolled(this,l,t,oldl,oldt);
		  }

		  public void setViewChangeCallBack(ScrollChangeListener callback) {
		   this.callback = callback;
		  }
		 public interface ScrollChangeListener{
		  public void onViewScrolled(BothMovingScrollView v,int l,int t,int oldl,int old2);
		 }
	}
