/*
 * Hosts a RecyclerView inside a SmartRefreshLayout, and subclasses supply the adapter and layout
 * manager through the two abstract factories. onCreateView inflates the binding. onViewCreated
 * then wires the layout manager, a divider that follows its orientation, the adapter and a classic
 * refresh header, and routes pull-to-refresh into onRefresh.
 */
package app.report

import adapter.ListRecyclerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.RecyclerListBinding
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.header.ClassicsHeader

abstract class BaseRefreshListFragment<T> : BaseFragment2() {
    private lateinit var binding: RecyclerListBinding
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Lazy, so createAdapter runs once, on the first getAdapter call, and the same adapter is kept
     * even when the view is recreated.
     */
    private val adapterDelegate = lazy { createAdapter() }
    /**
     * Read only in onViewCreated, so setRefreshEnabled must be called before the view is created
     * to take effect; it starts off.
     */
    private var refreshEnabled = false
    private var loadMoreEnabled = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setBinding(RecyclerListBinding.inflate(inflater, container, false))
        return binding.root
    }
    protected fun setBinding(value: RecyclerListBinding) {
        binding = value
    }
    /**
     * Throws UninitializedPropertyAccessException if called before onCreateView has set the
     * binding.
     */
    protected fun getBinding(): RecyclerListBinding = binding

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setLayoutManager2(createLayoutManager())
        binding.recyclerView.layoutManager = getLayoutManager2()

        // The cast always holds because the manager comes from createLayoutManager, which is typed
        // LinearLayoutManager; its orientation picks horizontal or vertical dividers.
        binding.recyclerView.addItemDecoration(DividerItemDecoration(context, (binding.recyclerView.layoutManager as LinearLayoutManager).orientation))
        binding.recyclerView.adapter = getAdapter()
        binding.refresh.setEnableRefresh(refreshEnabled)
        binding.refresh.setEnableLoadMore(loadMoreEnabled)
        binding.refresh.setRefreshHeader(ClassicsHeader(requireContext()))
        binding.refresh.setOnRefreshListener { onRefresh() }

    }

    protected fun setLayoutManager2(manager: LinearLayoutManager) {
        layoutManager = manager
    }

    protected fun getLayoutManager2(): LinearLayoutManager {
        return layoutManager
    }

    abstract fun createAdapter(): ListRecyclerAdapter<T>

    abstract fun createLayoutManager(): LinearLayoutManager

    protected fun getAdapter(): ListRecyclerAdapter<T> = adapterDelegate.value

    protected fun getRecyclerView(): RecyclerView = binding.recyclerView

    protected fun getRefreshLayout(): SmartRefreshLayout = binding.refresh

    /**
     * Empty by default; subclasses override it to reload when the user pulls down to refresh.
     */
    protected open fun onRefresh() {
    }

    protected fun setRefreshEnabled(value: Boolean) {
        refreshEnabled = value
    }
}
