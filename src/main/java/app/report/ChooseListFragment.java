/*
 * Dialog that lists rows under column heads, both taken from its arguments, through a lazily
 * created AttachmentListAdapter. onViewCreated reads the list from the "data" parcelable and the
 * "heads" string array, hides the toolbar, then gives heads and rows to the adapter before setting
 * it on the ListView. The heads array is shared with the adapter through getHeads, which bindItem
 * reads on every bind.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fensatra.lite.R;

import kotlin.collections.CollectionsKt;

import adapter.BaseDetailAdapter;

import app.util.ListParcelable;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ChooseListFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Both fields start empty, so the adapter sees an empty list and a zero-length heads array
     * until arguments are read.
     */
    private List items = CollectionsKt.emptyList();
    private String[] heads = new String[0];
    private final Lazy adapterLazy;

    public ChooseListFragment() {
        final class AdapterFactory extends Lambda implements Function0 {
            AdapterFactory(){
                super(0);
            }

            public final AttachmentListAdapter invoke() {
                Context context = ChooseListFragment.this.getContext();
                return new AttachmentListAdapter(ChooseListFragment.this, context);
            }
        }
        // lazy defers creating the adapter to the first getAdapter call, when getContext() can
        // return the host, and returns that same instance afterwards.
        this.adapterLazy = LazyKt.lazy(new AdapterFactory());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chooselist, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Object argument = this.getArguments();
        // Without arguments the view keeps its layout defaults and no adapter is set on the list.
        if (argument == null)
            return;
                Bundle args = (Bundle)argument;
            view.findViewById(R.id.toolbar).setVisibility(View.GONE);
            ListParcelable data = (ListParcelable)args.getParcelable("data");
            List list = data != null ? data.getList() : null;
            this.items = list == null ? CollectionsKt.emptyList() : list;
            String[] strings = args.getStringArray("heads");
            this.heads = strings == null ? new String[0] : strings;
            ListView lv = view.findViewById(R.id.listView);
            // -1 is the ARGB int 0xFFFFFFFF, opaque white.
            lv.setBackgroundColor(-1);
        // Heads and items are handed over before setAdapter, so the first layout already has its
        // columns and rows.
        this.getAdapter().attachToListView(lv, false);
            this.getAdapter().setFooterValues(this.heads);
            this.getAdapter().setItems(this.items);
            lv.setAdapter(this.getAdapter());
    }

    public static final String[] getHeads(final ChooseListFragment fragment) {
        return fragment.heads;
    }

    public final BaseDetailAdapter getAdapter() {
        return (BaseDetailAdapter)this.adapterLazy.getValue();
    }
}
