/*
 * Generic RecyclerView adapter over a list of T, where subclasses supply holders through
 * createItemViewHolder and each holder's bind draws one item. Single-item mutators update the list
 * and then fire the narrowest notification (inserted, removed, moved or changed) so rows can
 * animate, while submitList swaps the whole list and calls notifyDataSetChanged. Positions outside
 * 0..count-1 read as null and are not removed. The optional click listener is attached to each
 * holder's root view at bind time.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ListRecyclerAdapter<T> extends RecyclerView.Adapter {
	private List<T> items = new ArrayList<>();
	private ListRecyclerAdapter.OnItemClickListener onItemClickListener;

	private void assignItems(List<T> newItems) {
		items = newItems;
		notifyDataSetChanged();
	}

	/**
	 * Reads the holder's position when the click happens rather than when it was bound, so a row
	 * shifted by later inserts or removals reports its current index.
	 */
	private static final void onItemViewClick(ListRecyclerAdapter.ItemViewHolder holder, ListRecyclerAdapter adapter, View view) {
		int position = holder.getAdapterPosition();
		ListRecyclerAdapter.OnItemClickListener listener = adapter.onItemClickListener;
		listener.onItemClick(view, position);
	}

	public boolean addAll(Collection<? extends T> collection) {
		return this.addItemsAt(-1, collection);
	}

	public int addItem(T item) {
		return this.addItemAt(-1, item);
	}

	/**
	 * Any position outside the list appends instead. For example, with 3 items, addItemAt(7, x)
	 * stores x at index 3 and returns 3.
	 */
	public int addItemAt(int position, T item) {
		if (this.isValidPosition(position)) {
			this.items.add(position, item);
			this.notifyItemInserted(position);
		} else {
			this.items.add(item);
			this.notifyItemInserted(this.getItemCount() - 1);
			position = this.getItemCount() - 1;
		}

		return position;
	}

	/**
	 * When appending, the inserted range starts at new size minus the collection size. For
	 * example, 4 items plus 2 gives size 6, so the range is (4, 2). The method always returns
	 * true.
	 */
	public boolean addItemsAt(int position, Collection<? extends T> collection) {
		if (position >= 0) {
			this.items.addAll(position, collection);
		} else {
			this.items.addAll(collection);
		}

		int start;
		if (position < 0) {
			start = this.items.size() - collection.size();
		} else {
			start = position;
		}

		this.notifyItemRangeInserted(start, collection.size());
		return true;
	}

	/**
	 * The listener is only attached if it was set before this bind, and a new lambda replaces the
	 * old one on every rebind.
	 */
	public void bindItem(ListRecyclerAdapter.ItemViewHolder<T> holder, int position) {
		if (this.onItemClickListener != null) {
			ListRecyclerAdapter adapter = this;
			holder.getRootView().setOnClickListener(view -> onItemViewClick(holder, adapter, view));
		}

		T item = this.getItem(position);
		if (item != null) {
			holder.bind(this, position, item);
		}

	}

	public void clearItems() {
		// The count is captured before clearing so the removal notice covers every old row.
		int count = this.getItemCount();
		this.items.clear();
		this.notifyItemRangeRemoved(0, count);
	}

	@Override
	public ListRecyclerAdapter.ItemViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
		return this.createItemViewHolder(parent, viewType);
	}

	public abstract ListRecyclerAdapter.ItemViewHolder<T> createItemViewHolder(ViewGroup parent, int viewType);

	public T getItem(int position) {
		T item;
		if (this.isValidPosition(position)) {
			item = this.items.get(position);
		} else {
			item = null;
		}

		return item;
	}

	public final T getItemAt(int position) {
		return this.getItem(position);
	}

	@Override
	public int getItemCount() {
		return this.getItems().size();
	}

	public final List<T> getItems() {
		return this.items;
	}

	public final boolean isEmpty() {
		boolean empty;
		if (this.items.isEmpty()) {
			empty = true;
		} else {
			empty = false;
		}

		return empty;
	}

	protected final boolean isValidPosition(int position) {
		boolean valid;
		if (position >= 0 && position < this.getItemCount()) {
			valid = true;
		} else {
			valid = false;
		}

		return valid;
	}

	/**
	 * Returns false only when the element stored at from is null. A target outside the list
	 * appends the item.
	 */
	public boolean moveItem(int from, int to) {
		T item = this.items.remove(from);
		if (item == null) {
			return false;
		} else {
			if (this.isValidPosition(to)) {
				this.items.add(to, item);
			} else {
				this.items.add(item);
			}

			this.notifyItemMoved(from, to);
			return true;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		this.bindItem((ListRecyclerAdapter.ItemViewHolder<T>) holder, position);
	}

	public int removeItem(T item) {
		int index = this.getItems().indexOf(item);
		if (index >= 0) {
			this.removeItemAt(index);
		}

		return index;
	}

	/**
	 * After the removal notice, rows from the removed position to the end are marked changed so
	 * they rebind with their new positions. For example, removing index 1 from 5 items notifies a
	 * change for (1, 3).
	 */
	public T removeItemAt(int position) {
		T removed;
		if (this.isValidPosition(position)) {
			removed = this.items.remove(position);
		} else {
			removed = null;
		}

		if (removed != null) {
			this.notifyItemRemoved(position);
			this.notifyItemRangeChanged(position, this.getItemCount() - position);
		}

		return removed;
	}

	public boolean setItemAt(int position, T item) {
		if (this.isValidPosition(position)) {
			this.items.set(position, item);
			this.notifyItemChanged(position);
		}

		return false;
	}

	public final void setOnItemClickListener(ListRecyclerAdapter.OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	/**
	 * The caller's list is stored as is, not copied, and the whole view refreshes.
	 */
	public final void submitList(List<T> value) {
		this.assignItems(value);
	}
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
	public abstract static class ItemViewHolder<T> extends RecyclerView.ViewHolder {
		private final View rootView;

		/**
		 * Inflates with a null parent, so the XML root's layout_ attributes are not applied to the
		 * row.
		 */
		public ItemViewHolder(Context context, int layoutId) {
			this(LayoutInflater.from(context).inflate(layoutId, (ViewGroup)null));
		}

		public ItemViewHolder(View view) {
			super(view);
			this.rootView = view;
		}

		public abstract void bind(ListRecyclerAdapter<?> adapter, int position, T item);

		public final View getRootView() {
			return this.rootView;
		}
	}
}
