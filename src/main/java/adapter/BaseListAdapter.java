/*
 * Backs a list widget with an in-memory list of arbitrary items: each row is inflated from the
 * subclass's layout once, and its views with ids are cached in a ViewHolder stored as the row's
 * tag, so bindViewHolder can look up child views cheaply on recycled rows. Every mutator changes
 * the backing list and then calls notifyDataSetChanged so the widget redraws. With distinct on,
 * addItem rejects items already present, matched by keyField when items are maps, and replaceAll
 * merges a fresh page at the front. Display settings such as column width, row height, labels,
 * compact and show-stock are only stored here for subclasses to read.
 */
package adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import app.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import views.LimitTextView;

public abstract class BaseListAdapter extends BaseAdapter {
	/**
	 * Starts false so the first sortItems call flips it to true and sorts ascending.
	 */
	private boolean ascending = false;
	private int columnWidth;
	protected final Context context;
	private boolean distinct = false;
	private boolean compact;
	private String keyField;
	private String[] labels;
	/**
	 * setItems stores the caller's list itself rather than a copy, so later changes made by either
	 * side are shared.
	 */
	private List items;
	protected boolean multiSelect = false;
	private int rowHeight = -1;
	private boolean showStock;

	/**
	 * Walks the inflated row tree once and maps each view id to its view, so findView is a map
	 * lookup instead of a tree search.
	 */
	public class ViewHolder {
		View view;
		Map views;

		public ViewHolder(View view) {
			this.view = view;
			this.views = new ArrayMap();
			registerView(view);
		}

		private void registerChildren(ViewGroup viewGroup) {
			int i = 0;
			while (i < viewGroup.getChildCount()) {
				registerView(viewGroup.getChildAt(i));
				i++;
			}
		}

		/**
		 * Depth-first recursion: a view whose id is 0 is not stored, but its children are still
		 * visited. If two views share an id, the one visited later replaces the earlier entry.
		 */
		private void registerView(View view) {
			if (view.getId() != 0) {
				views.put(view.getId(), view);
			}
			if (view instanceof ViewGroup) {
				registerChildren((ViewGroup) view);
			}
		}

		/**
		 * Unchecked cast: an unregistered id yields null, and asking for the wrong view type fails
		 * with ClassCastException at the caller's assignment.
		 */
		public <T extends View> T findView(int i) {
			return (T) views.get(i);
		}
	}

	public BaseListAdapter(Context context) {
		this.context = context;
		items = new ArrayList();
		// The preference is read only once, with a default of true, so changing it later does not
		// affect an adapter that already exists.
		showStock = PrefsHelper.getPreferences(context).getBoolean("showstock", true);
		compact = false;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if (view == null) {
			// The parent is passed so the row's XML layout params are resolved, but attachToRoot
			// is false because the list widget attaches rows itself.
			view = LayoutInflater.from(context).inflate(getItemLayoutId(), viewGroup, false);
			viewHolder = new ViewHolder(view);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		bindViewHolder(viewHolder, i);
		return view;
	}

	public abstract void bindViewHolder(ViewHolder viewHolder, int i);

	public void addAll(Collection collection) {
		this.items.addAll(collection);
		notifyDataSetChanged();
	}

	/**
	 * With distinct on, a new item goes to the front. For example, with [A,B], adding C gives
	 * [C,A,B], and adding A again returns false and leaves the list unchanged. Without distinct,
	 * items are appended and duplicates are allowed.
	 */
	public boolean addItem(Object obj) {
		boolean z = false;
		if (this.distinct) {
			if (indexOfItem(obj) >= 0) {
				z = true;
			}
			if (!z) {
				this.items.add(0, obj);
				notifyDataSetChanged();
				return true;
			}
			return false;
		}
		this.items.add(obj);
		notifyDataSetChanged();
		return true;
	}

	public void clearItems() {
		this.items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Copies gravity, horizontal padding, weight, gravity and horizontal margins from the
	 * template. The template's layout params must be LinearLayout.LayoutParams or the cast throws.
	 * Vertical padding is zeroed and text is capped at three lines with an end ellipsis.
	 */
	public TextView addLimitedTextView(ViewGroup viewGroup, TextView textView) {
		TextView limitTextView = new LimitTextView(context);
		limitTextView.setGravity(textView.getGravity());
		limitTextView.setMaxLines(3);
		limitTextView.setEllipsize(TextUtils.TruncateAt.END);
		limitTextView.setPadding(textView.getPaddingLeft(), 0, textView.getPaddingRight(), 0);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height);
		layoutParams2.weight = layoutParams.weight;
		layoutParams2.gravity = layoutParams.gravity;
		layoutParams2.leftMargin = layoutParams.leftMargin;
		layoutParams2.rightMargin = layoutParams.rightMargin;
		viewGroup.addView(limitTextView, layoutParams2);
		return limitTextView;
	}

	public boolean removeItem(int i) {
		// An index at or past the end leaves the list unchanged and returns false.
		boolean z = i < getCount();
		if (z) {
			this.items.remove(i);
			notifyDataSetChanged();
		}
		return z;
	}

	/**
	 * If keyField is set and obj is a Map, items are matched by that key's value; otherwise
	 * List.indexOf (equals) is used. The keyed path requires every stored item to be a Map with a
	 * non-null value for keyField, because equals is called on that value.
	 */
	public int indexOfItem(Object obj) {
		int i = 0;
		boolean z = false;
		if (this.keyField == null || !(obj instanceof Map)) {
			return this.items.indexOf(obj);
		}
		for (Map map : (List<Map>) this.items) {
			if (map.get(this.keyField).equals(((Map) obj).get(this.keyField))) {
				z = true;
				break;
			}
			i++;
		}
		if (z) {
			return i;
		}
		return -1;
	}

	// Drops the existing items up to the overlap with the new page, then puts the page in front;
	// returns the dropped items.
	public List replaceAll(List list) {
		// Scans the new page from both ends until each end has a match. For example, with items
		// [C,D,E,F] and page [A,B,C,D], the last page element D matches at index 1, so the first
		// two existing items (C and D) are removed and the page is prepended, giving [A,B,C,D,E,F]
		// and returning [C,D].
		int lastPosition = list.size() - 1;
		int firstIndex = -1;
		int lastIndex = -1;
		for (int i = 0; (firstIndex < 0 || lastIndex < 0) && i < list.size(); i++) {
			if (firstIndex < 0) {
				firstIndex = indexOfItem(list.get(i));
			}
			if (lastIndex < 0) {
				lastIndex = indexOfItem(list.get(lastPosition - i));
			}
		}
		List removed = new ArrayList();
		// If no element of the page occurs in the existing items, nothing is removed and the whole
		// page is simply prepended.
		if (lastIndex >= 0) {
			int count = lastIndex + 1;
			Iterator iterator = this.items.iterator();
			for (; iterator.hasNext() && count > 0; count--) {
				removed.add(iterator.next());
				iterator.remove();
			}
		}
		this.items.addAll(0, list);
		notifyDataSetChanged();
		return removed;
	}

	public Object removeAt(int i) {
		if (i >= getCount()) {
			return null;
		}
		Object remove = this.items.remove(i);
		notifyDataSetChanged();
		return remove;
	}

	/**
	 * The direction alternates on every call with the same comparator: ascending first, then
	 * reversed. The live list is sorted in place.
	 */
	public void sortItems(Comparator comparator) {
		boolean z = !this.ascending;
		this.ascending = z;
		if (z) {
			Collections.sort(getItems(), comparator);
		} else {
			Collections.sort(getItems(), Collections.reverseOrder(comparator));
		}
		notifyDataSetChanged();
	}

	public boolean setItem(Object obj, int i) {
		boolean z = i < getCount();
		if (z) {
			this.items.set(i, obj);
			notifyDataSetChanged();
		}
		return z;
	}

	public void setItems(List list) {
		this.items = list;
		notifyDataSetChanged();
	}

	public void setMultiSelect(boolean z) {
		this.multiSelect = z;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Guards against null because setItems can install a null list.
		return this.items == null ? 0 : this.items.size();
	}

	@Override
	public Object getItem(int i) {
		// An out-of-range position returns null rather than throwing, so subclass bind code checks
		// the result for null.
		return (i < 0 || i >= getCount()) ? null : this.items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return (long) i;
	}

	public void setColumnWidth(int i) {
		this.columnWidth = i;
	}

	public void setRowHeight(int i) {
		this.rowHeight = i;
	}

	public void setKeyField(String str) {
		this.keyField = str;
	}

	public void setDistinct(boolean z) {
		this.distinct = z;
	}

	public void setLabels(String[] strArr) {
		this.labels = strArr;
	}

	protected int getColumnWidth() {
		return this.columnWidth;
	}

	public abstract int getItemLayoutId();

	protected int getRowHeight() {
		return this.rowHeight;
	}

	public String[] getLabels() {
		return this.labels;
	}

	public List getItems() {
		return this.items;
	}

	public boolean isDistinct() {
		return this.distinct;
	}

	protected boolean isCompact() {
		return this.compact;
	}

	protected boolean isShowStock() {
		return this.showStock;
	}

	public boolean isMultiSelect() {
		return this.multiSelect;
	}
}
