/*
 * A spinner that calls its selection listener again when setSelection is given the position
 * already selected. It remembers the last position passed in and compares it on the next call.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

public final class CompatSpinner extends AppCompatSpinner {
  /**
   * -1 means nothing has been passed yet, so the first setSelection call never triggers the extra
   * notification.
   */
  private int lastSelectedPosition = -1;

  public CompatSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  // Notifies the listener again when the already selected position is selected once more.
  @Override
  public void setSelection(int position) {
    super.setSelection(position);
    if (this.lastSelectedPosition == position && position >= 0) {
      AdapterView.OnItemSelectedListener listener = this.getOnItemSelectedListener();
      if (listener != null) {
        listener.onItemSelected(this, this.getSelectedView(), position, this.getItemIdAtPosition(position));
      }
    }

    // Recorded after the comparison and for every position, including negative ones, which never
    // trigger the repeat.
    this.lastSelectedPosition = position;
  }
}
