/*
 * Lists weighed inspection slips page by page and works in one of two modes set by the "select"
 * argument. In select mode, tapping a row or its icon toggles its AutoID in selectedIds, and the
 * primary action returns those ids to the host activity. Otherwise, tapping a row opens the
 * verification screen for that slip, and tapping its icon deletes the slip after a confirmation
 * and a permission check. Both paths fetch the slip's lines through queryBillDetails, which
 * renames the server columns first. selectedIds is rebuilt on every page load, while picked stays
 * fixed from the arguments.
 */
package app.report

import adapter.BaseListAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.bill.BillItem
import app.bill.BillData
import app.network.ApiRequest
import app.network.PriceSourceFactory
import app.network.ApiQueryParams
import app.order.getDrawableOrThrow
import app.order.putStrings
import app.order.remapKeys
import app.util.AppUtils
import app.util.BillLoader
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ListParcelable
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.ActivityVerification
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse
import flow.FlowConsume
import flow.FlowWarp
import kotlinx.coroutines.flow.Flow
import com.google.gson.JsonObject
import java.util.Date
import kotlin.math.abs

class PickListFragment : OrderListFragment4() {
    /**
     * orgDocId, operaId and orgDocNo come from readArguments and are passed as filters in the list
     * query.
     */
    private var orgDocId = 0
    private var operaId = 0
    private var orgDocNo = ""

    /**
     * AutoIDs that were already imported, read from the arguments once on first use. These rows
     * can never be toggled and always show as checked in select mode.
     */
    private val picked: List<Int> by lazy {
        arguments?.getIntegerArrayList("picked") ?: ArrayList()
    }

    /**
     * Loads the permission map for order type 1003 before acting, so onItemActionChosen runs only
     * after that asynchronous load calls back.
     */
    override fun openItem(position: Int) {
        val map = adapter.getItem(position) as Map<String, Any?>? ?: return
        val bl = BillLoader(this, "order_type_conf")
        bl.setRepository(dataCapture)
        val orderType = 1003
        bl.setOrderType(orderType)
        bl.load { permissions: BillLoader.PermissionMap -> onItemActionChosen(orderType, map, permissions) }
    }

    override fun bindChoiceState(viewHolder: BaseListAdapter.ViewHolder, position: Int) {
        val map = adapter.getItem(position) as Map<String, Any?>? ?: return
        val sid = AppUtils.toInt(map["AutoID"])

        val img = viewHolder.getView(R.id.imageView) as ImageView
        // The icon doubles as a delete button outside select mode. In select mode it shows checked
        // for an id that is either already picked or currently selected.
        if (!showActionView) {
            img.setImageDrawable(requireContext().getDrawableOrThrow(R.drawable.ic_baseline_clean_blue))
        } else if (picked.contains(sid) || selectedIds.contains(sid)) {
            img.setImageDrawable(requireContext().getDrawableOrThrow(R.drawable.btn_checked))
        } else {
            img.setImageDrawable(requireContext().getDrawableOrThrow(R.drawable.btn_default))
        }

        // The same listener serves both modes, and onDeleteClick branches on showActionView.
        img.setOnClickListener { _: View? -> onDeleteClick(sid, map, img) }
    }

    override fun bindItem(viewHolder: BaseListAdapter.ViewHolder, position: Int, isAlternativeItem: Boolean) {
        val map = adapter.getItem(position) as Map<String, Any?>? ?: return
        val cust = viewHolder.getView(R.id.cust_comp) as TextView
        val date = viewHolder.getView(R.id.date) as TextView
        val billNO = viewHolder.getView(R.id.no) as TextView
        val tvMoney = viewHolder.getView(R.id.money) as TextView
        val orderTypeName = viewHolder.getView(R.id.order_type) as TextView
        val billStatus = viewHolder.getView(R.id.audit_stat) as TextView
        val status = viewHolder.getView(R.id.orderstat) as TextView
        val custNO = viewHolder.getView(R.id.custNO) as TextView

        // Fills the row from the list query's columns: creator, slip number, the source bill
        // number with its id in brackets, and the remark. The status fields are deliberately
        // blanked.
        custNO.text = BillUtils.concatObjects("制单人", ':', map["Oper_Name"])
        orderTypeName.text = "分量验货单"
        date.text = map["BillDate"] as CharSequence?
        cust.text = map["BillSN"] as CharSequence?
        billNO.text = BillUtils.concatObjects(map["Former_BillSN"], '(', map["Former_BID"], ')')
        billStatus.text = ""
        tvMoney.text = BillUtils.concatObjects("附加说明", ':', map["Remark"])
        status.text = ""
    }


    /**
     * Requests one page of slips using the inherited filters and paging. Each response goes
     * through filterUnselectedIds before the adapter sees it, and success, error and completion
     * are routed to the three handlers below.
     */
    override fun loadData() {
        dataCapture.commonSql(
            123,
            ApiQueryParams(
                (startDate), (endDate), (orderNo), orgDocId, orgDocNo,
                (staffId), operaId, (billState), "", "", (page), (pageSize), 1, BaseApplication.getUserID()
            )
        ).map {
            filterUnselectedIds(it)
        }.subscribe(lifecycle, FlowConsume {//it: List<Map<String, String>>
            onPageLoaded(it)
        },
            FlowConsume {//it: Throwable,
                onLoadError(it)
            }) {
            onLoadComplete()
        }
    }

    /**
     * Ids currently chosen in select mode. onPrimaryAction returns them, and filterUnselectedIds
     * replaces them on every load.
     */
    private var selectedIds: MutableList<Int> = ArrayList()

    /**
     * Replaces selectedIds with the ids of the page just loaded, minus those already picked, then
     * returns the rows unchanged. For example, page ids [5, 7, 9] with picked [7] give selectedIds
     * [5, 9]. Those rows therefore appear checked, and ids from earlier pages are dropped from
     * selectedIds.
     */
    private fun filterUnselectedIds(sosd: SqlDataResponse): List<Map<String, String>> {
        val ids = sosd.toMapList().map { m -> AppUtils.toInt(m["AutoID"]) }
        // 已选中
        val arr: MutableList<Int> = ArrayList(ids)
        for (i in ids.indices.reversed()) {
            val id = ids[i]
            if (picked.contains(id)) arr.remove(id)
        }

        selectedIds = arr.toMutableList()

        return sosd.toMapList()
    }

    /**
     * When the adapter is not in distinct mode, the page is appended and the page counter advances
     * for the next load-more. In distinct mode the list is replaced and the page counter is left
     * unchanged.
     */
    private fun onPageLoaded(response: List<Map<String, String>>) {
        if (!adapter.isDistinct()) {
            ++page
            adapter.addAll(response)
        } else {
            adapter.replaceAll(response)
        }
    }

    /**
     * Resets distinct mode and stops both pull indicators so the list is not left spinning, then
     * shows the error.
     */
    private fun onLoadError(e: Throwable) {
        adapter.setDistinct(false)
        binding.containList.stopRefresh()
        binding.containList.stopLoadMore()
        DialogUtils.showError(context, e)
    }

    private fun onLoadComplete() {
        adapter.setDistinct(false)
        binding.containList.stopRefresh()
        binding.containList.stopLoadMore()
    }

    /**
     * Also runs with the extras of a returned activity result, so a result can overwrite these
     * filters and the mode. billState is forced to 0 whatever the arguments hold.
     */
    override fun readArguments(args: Bundle) {
        super.readArguments(args)
        showActionView = args.getBoolean("select", false)
        orgDocNo = args.getString("org_doc_no", "")
        orgDocId = args.getInt("org_doc_id", 0)
        operaId = args.getInt("opera_id", 0)
        billState = 0
        setActionResId(R.drawable.ic_baseline_check_32_white)
        setFragmentTitle("分量验货单列表")
    }

    /**
     * Removes the search bar and the total count and turns on pull-to-refresh and load-more. The
     * adapter is keyed by AutoID, and dataCapture is replaced with the source from
     * PriceSourceFactory before any load uses it.
     */
    override fun setupHeader() {
        super.setupHeader()
        binding.root.removeView(searchBinding.root)
        binding.totalCount.visibility = View.GONE
        pullRefreshEnable = true
        pullLoadEnable = true
        adapter.setKeyField("AutoID")
        dataCapture = PriceSourceFactory.create(this, 3)
    }


    /**
     * Reloads only when the result is OK and carries extras, and those extras become the new
     * arguments first.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.handleActivityResult(requestCode, resultCode, data)
        if (data == null) return
        val extras = data.extras ?: return
        if (resultCode != Activity.RESULT_OK) return
        readArguments(extras)
        reload()
    }


    /**
     * Three checks must all pass: the loader's view permission, the module permission for this
     * slip type, and the "dd" or "yw" flag chosen by isOrderBill. Failing any one of them shows a
     * toast and stops.
     */
    private fun onItemActionChosen(orderType: Int, map: Map<String, Any?>, permissions: BillLoader.PermissionMap) {
        val permit = permissions["查看"] as Boolean
        if (!permit || AppUtils.toBoolean(permission[BillUtils.BILL_MODULE_NAME["分量验货单"]])
                .not() || AppUtils.toBoolean(permission[if (BillUtils.isOrderBill(orderType)) "dd" else "yw"]).not()
        ) {
            DialogUtils.showToast(context, "你没有权限执行该行为")
            return
        }

        if (!showActionView) {
            //验货
            requestVerification(map)
            return
        }

        // In select mode a row tap behaves like tapping its icon.
        val i = AppUtils.toInt(map["AutoID"])
        toggleSelection(i)
    }

    /**
     * Runs the same permission load as openItem, but with the type taken from BILL_TYPES. It leads
     * into the delete chain.
     */
    private fun showOrderTypeDialog(item: Map<String, Any?>) {
        val orderType = AppUtils.toInt(BillUtils.BILL_TYPES["分量验货单"])
        val bl = BillLoader(this, "order_type_conf")
        bl.setRepository(dataCapture)
        bl.setOrderType(orderType)
        bl.load({ permission: BillLoader.PermissionMap -> onConvertTypeChosen(orderType, item, permission) })
    }

    private fun onConvertTypeChosen(orderType: Int, item: Map<String, Any?>, permissions: BillLoader.PermissionMap) {
        val permit = permissions["查看"] as Boolean
        if (!permit || AppUtils.toBoolean(permission[BillUtils.BILL_MODULE_NAME["分量验货单"]])
                .not() || AppUtils.toBoolean(permission[if (BillUtils.isOrderBill(orderType)) "dd" else "yw"]).not()
        ) {
            DialogUtils.showToast(context, "你没有权限执行该行为")
            return
        }


        // Fetches the slip's lines first, then saves a deletion built from them. concatMap keeps
        // the save strictly after the detail query.
        queryBillDetails(item).concatMap { sosd ->
            buildVerifyFlow(item, sosd)
        }.subscribe(lifecycle,
            FlowConsume {//it: ApiResponse,
                handleDeleteResult(it)
            },
            FlowConsume {//it: Throwable,
                showDeleteError(it) })
    }

    /**
     * Builds a bill from the row's fields with the source bill id as order id and the remapped
     * lines as items. It is marked for deletion and stamped with the current time. The extra flags
     * and fl_ fields identify the inspection slip to the save call.
     */
    private fun buildVerifyFlow(item: Map<String, Any?>, sosd: SqlDataResponse): Flow<JsonObject> {
        val r = BillData.create(Bundle().putStrings(item as Map<String, String>))
        val orderId = AppUtils.toInt(item["Former_BID"])
        r.setOrderid(orderId)
        r.setList1(sosd.toMapList().map { BillItem(it as MutableMap<String, Any>) })
        r.setDelete(true)
        r.setOrderdatetime(Date())
        val repository = dataCapture
        val ar = r.copyBundle()
        ar.putBoolean("yh", true)
        ar.putBoolean("component", true)
        ar.putString("fl_BillSn", item["BillSN"] as String?)
        ar.putString("fl_notes", item["Remark"] as String?)
        ar.putInt("fl_staffid", AppUtils.toInt(item["Emp_ID"]))
        ar.putInt("AutoID", AppUtils.toInt(item["AutoID"]))
        return repository.saveOrder(request = ApiRequest(ar))
    }

    /**
     * A response counts as a failure only when Result lacks the success text and BillID is zero or
     * more. The toast then shows Result, or the error field when Result is empty. For example,
     * Result "" with BillID -42 is treated as success and removes the row whose AutoID is 42.
     */
    private fun handleDeleteResult(result: JsonObject) {
        val state = result["Result"]?.takeUnless { it.isJsonNull }?.asString ?: ""
        if (!state.contains("成功") && AppUtils.toInt(result["BillID"]) >= 0) {
            if (state.isNotEmpty()) DialogUtils.showToast(context, state) else DialogUtils.showToast(context, result["错误"]?.asString)
            return
        }

        DialogUtils.showToast(context, "删除成功")

        // 更新UI
        val id = abs(result["BillID"].asInt)

        // Removes only the matching row rather than reloading. A missing id is ignored.
        val pos = adapter.list.indexOfFirst { id == AppUtils.toInt((it as Map<*, *>)["AutoID"]) }
        if (pos >= 0) adapter.removeItem(pos)
    }

    private fun showDeleteError(throwable: Throwable) {
        DialogUtils.showError(context, throwable)
    }

    /**
     * Outside select mode, this confirms and then enters the delete chain through
     * showOrderTypeDialog.
     */
    private fun onDeleteClick(i: Int, map: Map<String, Any?>, imgView: ImageView?) {
        if (!showActionView) {
            //删除
            DialogUtils.showMessageDialog(context, "确认删除该分量验货单?") { _, _ ->
                showOrderTypeDialog(map)
            }
            return
        }

        toggleSelection(i)
    }

    /**
     * Refuses to toggle ids that were already imported. Otherwise it flips membership and redraws
     * every row so the icons update.
     */
    private fun toggleSelection(id: Int) {
        if (picked.contains(id)) {
            DialogUtils.showToast(context, "本单已被导入，请选择其它单据")
            return
        }

        if (selectedIds.contains(id)) {
            selectedIds.remove(id)
            adapter.notifyDataSetChanged()
        } else {
            selectedIds.add(id)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Query 122 is keyed by the slip's AutoID, and its rows are renamed before any caller sees
     * them.
     */
    private fun queryBillDetails(map: Map<String, Any?>): FlowWarp<SqlDataResponse> {
        val i = AppUtils.toInt(map["AutoID"])
        return dataCapture.commonSql(122, ApiQueryParams(i)).map {
            mapResponseFields(it)
        }
    }

    /**
     * Renames each detail row's server columns to the keys listed in fields, mutating the maps in
     * place, and returns the same response object.
     */
    private fun mapResponseFields(sosd: SqlDataResponse): SqlDataResponse {
        val fields = mapOf(
            "Former_List_ID" to "ListID",
            "Prod_Name" to "名称",
            "Prod_Code" to "商品编码",
            "Prod_ID" to "商品ID",
            "_Prod_ProdDw" to "单位",
            "Prod_ProdDw" to "单位ID",
            "ProdSpec" to "规格",
            "ProdType" to "型号",
            "BarCode" to "条码",
            "Prod_Number" to "数量",
            "CheckNumber" to "验货数量",
            "_Stor_ID" to "仓库名称",
            "Stor_ID" to "仓库ID",
            "_Ss_ID" to "货位名称",
            "Ss_ID" to "货位ID",
            "SerialNOList" to "序列号",
            "YHSerialNOList" to "已选序列号",
            "List_ID" to "_List_ID",
            "CheckTime" to "验货时间",
        )
        // Inside the brackets '|' and '-' are literal. The first run of word characters, bars or
        // hyphens becomes GUIdentity, so "{ab-12}" gives "ab-12". A missing or non-matching value
        // gives "".
        val pattern = Regex("[\\w|-]+")
        (sosd.toMapList() as List<MutableMap<String, Any?>>).forEach { m ->
            m.remapKeys(fields)
            m["GUIdentity"] = pattern.find(m["Former_GUIdentity"]?.toString() ?: "")?.value ?: ""
        }
        return sosd
    }

    /**
     * Only a slip whose MB_BillState is 1 can be verified. Any other state shows an alert and
     * makes no query.
     */
    private fun requestVerification(map: Map<String, Any?>) {
        val state = AppUtils.toInt(map["MB_BillState"])
        if (state != 1) {
            DialogUtils.createAlertDialog(context, "该原单单据已被过账!", null)
            return
        }

        queryBillDetails(map).subscribe(lifecycle, FlowConsume {//it: SqlDataResponse,
            launchVerification(map, it)
        },
            FlowConsume {//it: Throwable,
                showLaunchError(it)
            })
    }

    /**
     * Builds the bill bundle with the row's fields, a fixed type of 1003 and the remapped lines.
     */
    private fun launchVerification(item: Map<String, Any?>, sosd: SqlDataResponse) {
        val arguments = Bundle()
        arguments.putStrings(item as Map<String, String>)
        arguments.putString("ordertypename", "分量销售单")
        arguments.putInt("ordertypeid", 1003)
        arguments.putString("单据ID", item["Former_BID"] as String?)
        arguments.putParcelable("orders", ListParcelable(sosd.toMapList().map { BillItem(it as MutableMap<String, Any>) }))

        // The bundle is handed over through the static BillUtils.cachedBundle, while the intent
        // carries an empty extras bundle. The cache must be set before the activity starts.
        BillUtils.cachedBundle = arguments

        val extras = Bundle()
        val intent = Intent(context, ActivityVerification::class.java)
        intent.putExtras(extras)
        // Request code 0, and the result comes back through handleActivityResult.
        startActivityForCode(intent, 0)
    }

    private fun showLaunchError(throwable: Throwable) {
        DialogUtils.showError(context, throwable)
    }

    /**
     * Returns the current selectedIds under "pick" with result code 123, then closes the host
     * activity.
     */
    override fun onPrimaryAction() {
        Intent().also {
            it.putExtra("pick", selectedIds.toIntArray())
            activity?.setResult(123, it)
            activity?.finish()
        }
    }
}
