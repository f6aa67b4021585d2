/*
 * Builds rows for the printer list. Each row is inflated from the bluetoothlistitem layout with
 * the fragment's context and wrapped in a PrinterViewHolder, which binds the data.
 */
package app.report;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fensatra.lite.R;

import adapter.ListRecyclerAdapter;

public final class PrinterAdapter extends ListRecyclerAdapter {
  final PrinterListFragment fragment;

  PrinterAdapter(PrinterListFragment fragment)
  {
    this.fragment = fragment;
  }

  @Override
  public ListRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType)
  {
    View view = LayoutInflater.from(this.fragment.getContext()).inflate(R.layout.bluetoothlistitem, parent, false);
    return new PrinterViewHolder(this, this.fragment, view);
  }
}
