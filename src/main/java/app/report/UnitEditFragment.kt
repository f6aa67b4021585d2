/*
 * Shows a form for a unit's 名称, 编码, 速记码, 别名 and 备注, and saves it through dataCapture. One
 * BillRecordCreator built from the arguments serves as both the form binder and the data source,
 * and a change to 名称 refills 速记码. The submit row's button calls saveUnit, which checks the
 * required fields and posts the record. On success the saved callback runs and the fragment
 * removes itself; otherwise the server message or the error is shown.
 */
package app.report

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.BillShownItem
import entry.ShowType
import entry.SqlDataResponse
import entry.ViewType
import app.util.AppUtils
import app.util.DialogUtils
import app.util.CharConverter
import app.bill.BillRecordCreator
import app.bill.SettingsProvider
import app.network.ApiQueryParams
import adapter.ListRecyclerAdapter

class UnitEditFragment : BaseBillFragment() {
    /**
     * Runs once after a successful save, before this fragment removes itself; null means nothing
     * runs.
     */
    private var onSavedCallback: Runnable? = null
    /**
     * This is the same object as binder after onCreate, so saveUnit reads exactly the values the
     * form wrote.
     */
    private lateinit var bundle: BillRecordCreator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bundle = BillRecordCreator(requireArguments())
        binder = bundle
        val context = requireContext()
        // One converter is created here and reused by the hook below on every 名称 change.
        val pinyin = CharConverter(context)
        // fill the shorthand code from the name
        binder.after<String>("名称") { _, n ->
            binder.writeValue(null, "速记码", pinyin.convert(n))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.apply {
            val params = layoutParams
            // The view is sized to 80% of the screen width; for example, 864 px on a 1080 px
            // display.
            params.width = (resources.displayMetrics.widthPixels * 0.8).toInt()
            layoutParams = params
        }

    }

    override fun getDataSource(): SettingsProvider {
        return object : SettingsProvider {
            /**
             * The second argument is ignored, and every key is read straight from bundle.
             */
            override fun getValue(key: String, o: Int): Any? {
                return bundle.readValue(Any::class.java, null, key)
            }

            override fun getSetting(key: String, defaultValue: Int): Pair<*, *> =
                SettingsProvider.Defaults.getSettingDefault(this, key, defaultValue)
        }

    }
    override fun getShownItems(): List<BillShownItem> {
    return listOf(
    BillShownItem("名称", "名称", "名称",ViewType.InputText+ShowType.NORMAL_TEXT),
    BillShownItem("编码", "编码", "编码", ViewType.InputText+ShowType.NORMAL_TEXT),
    BillShownItem("速记码", "速记码", "速记码", ViewType.InputText+ShowType.NORMAL_TEXT),
    BillShownItem("别名", "别名", "别名", ViewType.InputText+ShowType.NORMAL_TEXT),
    BillShownItem("备注", "备注", "备注", ViewType.InputText+ShowType.NORMAL_TEXT),
    BillShownItem("submit", "提交", "提交", ViewType.Custom.toFlag())
    )}
    /**
     * The holder renders a full-width white button whose click runs saveUnit.
     */
    override fun createTimeDialogHolder(context: Context): ListRecyclerAdapter.ItemViewHolder<BillShownItem> {
        return SubmitButtonHolder(context, this)
    }

    class SubmitButtonHolder(context: Context, private val fragment: UnitEditFragment) :
        ListRecyclerAdapter.ItemViewHolder<BillShownItem>(context, R.layout.item_text) {
        override fun bind(
            adapter: ListRecyclerAdapter<*>,
            position: Int,
            item: BillShownItem
        ) {
            (itemView as TextView).apply {
                text = "提交"
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setWidth(fragment.requireContext().resources.displayMetrics.widthPixels)
                setBackgroundResource(R.drawable.loginbtn)
                setOnClickListener {
                    fragment.saveUnit()
                }


            }
        }

    }

    fun setOnSavedCallback(onSavedCallback: Runnable?) {
        this.onSavedCallback = onSavedCallback
    }

    private fun saveUnit() {
        clearFocusedView()
        // 名称 and 编码 are required; a blank or whitespace-only value stops the save with a toast
        // before any request is sent.
        if (bundle.getString("名称","").trim().isEmpty()) {
            DialogUtils.showToast(context, "请输入单位名称")
            return
        }
        if (bundle.getString("编码","").trim().isEmpty()) {
            DialogUtils.showToast(context, "请输入单位编码")
            return
        }
        // s_ID falls back to 0 when absent, and the user ID is sent last. Results are delivered
        // only while this fragment's lifecycle allows.
        dataCapture
            .post(197, ApiQueryParams(

                bundle.getInt("s_ID",0),
                bundle.getString("编码",""),
                bundle.getString("名称",""),
                bundle.getString("别名",""),
                bundle.getString("速记码",""),
                bundle.getString("备注",""),
                BaseApplication.getUserID()

            ))
            .subscribe(this.lifecycle,
                {
                    onSaveResponse(it)
                },
                { onSaveError(it) })
    }

    private fun onSaveError(t: Throwable) {
        DialogUtils.showError(context, t)
    }

    private fun onSaveResponse(res: SqlDataResponse) {
        // Only the first row of the response is read: Re equal to 1 counts as success, and
        // anything else shows that row's Mess text.
        if (AppUtils.toInt((res.toMapList()[0] as Map<*, *>)["Re"]) == 1) {
            // The callback runs before the removal transaction is committed.
            onSavedCallback?.run()
            parentFragmentManager.beginTransaction()
                .remove(this)
                .commit()
        } else {
            DialogUtils.showToast(context, (res.toMapList()[0] as Map<*, *>)["Mess"] as String?)
        }
    }
}
