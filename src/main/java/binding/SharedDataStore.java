package binding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.fensatra.lite.R;

import app.binding.ListContainBinding;

/**
 * View binding of R.layout.search_menu: the search list screen whose category menu slides in
 * from a drawer.
 */
public final class SharedDataStore {
    private final DrawerLayout rootView;

    /** The included list with its search bar (R.layout.listmaincontain). */
    public final ListContainBinding container;

    private SharedDataStore(DrawerLayout rootView) {
        this.rootView = rootView;
        this.container = ListContainBinding.bind(rootView.findViewById(R.id.listContainer));
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static SharedDataStore inflate(LayoutInflater inflater) {
        return new SharedDataStore((DrawerLayout) inflater.inflate(R.layout.search_menu, (ViewGroup) null, false));
    }
}
