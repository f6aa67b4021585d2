/*
 * Keeps its own copy of every item given to addAll, filters that copy inside a lock, and on
 * publish replaces the shown items with the matches. addAll and the filter share allItems under
 * its monitor, since filtering runs off the thread that adds items.
 */
package adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestion list of an AutoCompleteTextView: unlike a plain ArrayAdapter, whose filter matches
 * word prefixes only, a typed text matches every entry that contains it anywhere.
 */
public class PopupItemAdapter extends ArrayAdapter<String> {
    /**
     * The full unfiltered items: the adapter's shown list shrinks to the matches, so every filter
     * starts from this list instead; only the varargs addAll feeds it.
     */
    private final List<String> allItems = new ArrayList<>();
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<String> matches = new ArrayList<>();
            synchronized (allItems) {
                for (String item : allItems) {
                    // A null constraint, nothing typed, matches every item; contains is
                    // case-sensitive, so "ab" matches "cab" but not "CAB".
                    if (constraint == null || item.contains(constraint)) {
                        matches.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Notifications are held off so clear and addAll do not each notify; the single
            // notifyDataSetChanged below covers both.
            setNotifyOnChange(false);
            PopupItemAdapter.super.clear();
            PopupItemAdapter.super.addAll((List<String>) results.values);
            notifyDataSetChanged();
        }
    };

    public PopupItemAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    @Override
    public void addAll(String... items) {
        synchronized (allItems) {
            for (String item : items) {
                allItems.add(item);
            }
        }
        // Also added to the shown list, so the items appear before any filtering.
        super.addAll(items);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
