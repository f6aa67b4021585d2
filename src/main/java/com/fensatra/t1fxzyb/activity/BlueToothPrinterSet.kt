/*
 * Edits the print layout for one bill type at a time: a grid of column items grouped under five
 * section header rows, plus copy count, blank line counts, printer type and charset. Settings for
 * the current model live as one JSON string in private prefs under its modelKey. switchModel loads
 * that string, or builds defaults from string-array resources when it cannot be parsed, and
 * saveSettings validates the screen and writes it back. Every edit sets adapter.isChanged, which
 * triggers a save prompt on back or on a model switch. Server request 307 lists templates and
 * fills typeIdMap, which request 306 then uses when uploading the saved JSON.
 */
package com.fensatra.t1fxzyb.activity

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.network.ApiQueryParams
import app.network.NetApiHolder
import app.network.NetApis
import com.fensatra.lite.R
import databinding.ActivityPrinterSetBinding
import entry.SqlDataResponse
import ext.emptyJSONArray
import ext.getIntOrDefault
import ext.getIntOrZero
import ext.getJSONArrayOrElse
import ext.getJSONObjectOrElse
import ext.getStringOrDefault
import ext.valueAt
import flow.FlowConsume
import flow.FlowWarp
import printing.PrintItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import adapter.ColumnSelectAdapter
import adapter.ListRecyclerAdapter
import util.AppVersion
import app.util.AppUtils
import app.util.DialogUtils
import app.util.BillUtils
import app.util.PrefsHelper
import app.ui.SwipeDragCallback
import app.ui.PopupHelper
import app.ui.RectItemDecoration

/**
 * @des 蓝牙打印设置
 */
class BlueToothPrinterSet : BaseActivity(), View.OnClickListener {

  /**
   * Pairs a bill type id with its display name and the key used both as the prefs entry name and
   * as the prefix of the default-layout resource arrays.
   */
  data class PrintModel(val id: Int, val name: String, val modelKey: String)

  companion object {
    /**
     * Index i is the JSON key for section i; the order matches sections and the item type values
     * 0..4 that saveSettings groups by.
     */
    @JvmField
    val SAVED_KEYS = arrayOf("head", "body", "tail", "company", "custom")

    /**
     * Each name is found by reverse lookup in BillUtils.BILL_TYPES (name to id); first throws
     * NoSuchElementException if an id has no entry. The mapOf keeps insertion order, and the 12580
     * model is appended last.
     */
    val modelList: List<PrintModel> = mapOf(
      5 to "jhdd",
      6 to "xsdd",
      1 to "xsd",
      4 to "xsthd",
      14 to "xshhd",
      7 to "tjddd",
      101 to "skd",
      100 to "fkd",
      0 to "jhd",
      3 to "jhthd",
      1002 to "pdcjd",
      102 to "xjfyd",
      103 to "ybfyd",
      1003 to "xsdfl",
      105 to "zkd",
      119 to "ckyhd"
    ).map { entry ->
      PrintModel(
        entry.key,
        BillUtils.BILL_TYPES.entries.first { it.value == entry.key }.key,
        entry.value
      )
    } + PrintModel(12580, "销售验货单", "xsdyh")
  }

  private lateinit var adapter: ColumnSelectAdapter
  private lateinit var layoutManager: GridLayoutManager
  private lateinit var binding: ActivityPrinterSetBinding
  private var orderTypeId = 1
  private var orderTypeName = ""
  /**
   * The same five header instances (type 5) are re-added on every load, so addSectionItems can
   * locate sections[0] in the adapter list.
   */
  private val sections = listOf(
    PrintItem("表头", 5, false, false, false, false, false, false),
    PrintItem("表体", 5, false, false, false, false, false, false),
    PrintItem("表尾", 5, false, false, false, false, false, false),
    PrintItem("企业信息", 5, false, false, false, false, false, false),
    PrintItem("自定义", 5, false, false, false, false, false, false)
  )
  private var modelKey: String = ""
  /**
   * Maps a template's sID to its iType from the last loadTemplates call; uploadRequest picks the
   * sID whose iType equals the chosen upload position.
   */
  private var typeIdMap = mutableMapOf<Int, Int>()
  private val recyclerHelper: PopupHelper = PopupHelper.create()
  /**
   * Re-reads NetApiHolder.netApis on each access instead of caching it.
   */
  private val capture: NetApis get() = NetApiHolder.netApis
  /**
   * Adapter for the model chooser popup; each cell is an item_text TextView filled and wired by
   * bindModel.
   */
  private val holderFactory by lazy {
    object : ListRecyclerAdapter<PrintModel>() {
      override fun createItemViewHolder(parent: ViewGroup, viewType: Int): ListRecyclerAdapter.ItemViewHolder<PrintModel> {
        val view = LayoutInflater.from(parent.context)
          .inflate(R.layout.item_text, parent, false) as TextView
        view.textSize = 14f
        return object : ListRecyclerAdapter.ItemViewHolder<PrintModel>(view) {
          override fun bind(adapter: ListRecyclerAdapter<*>, position: Int, item: PrintModel) {
            bindModel(view, item)
          }
        }
      }
    }
  }

  /**
   * Without extras nothing is initialised. initViews must run before switchModel, because
   * switchModel uses the adapter it creates. An empty modelKey picks the model by ordertypeid,
   * otherwise by key; first throws if nothing matches.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val arguments = intent.extras ?: return
    orderTypeId = arguments.getInt("ordertypeid", 1)
    orderTypeName = arguments.getString("ordertypename", "销售单")
    titleClickable = true
    actionVisible = false
    initViews()
    val key = arguments.getString("modelKey", "")
    val pair: PrintModel? = when {
      key.isEmpty() -> modelList.first { it.id == orderTypeId }
      else -> modelList.first { it.modelKey == key }
    }
    switchModel(pair!!)
    // Registered after switchModel, so the setText calls made while loading do not trigger the
    // text watchers.
    initListeners()
  }

  private fun initListeners() {
    binding.apply {
      // Toggling erasure is not compared with the saved value; any click counts as a change.
      erasure.setOnClickListener { adapter.isChanged = true }
      val listener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
          adapter.isChanged = true
          // Only shows a hint; the selection still stands.
          if (parent.adapter.getItem(pos) == "WIFI打印机") {
            DialogUtils.showToast(
              this@BlueToothPrinterSet,
              "该功能需要安装打印支持插件,使用前请先安装打印插件！"
            )
          }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
      }
      printType.onItemSelectedListener = listener
      charset.onItemSelectedListener = listener
      val edit = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
          adapter.isChanged = true
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      }
      printNum.addTextChangedListener(edit)
      blankNum.addTextChangedListener(edit)
    }
  }

  override fun setContentLayout() {
    binding = ActivityPrinterSetBinding.inflate(layoutInflater)
    setContentView(binding.root)
  }

  override fun initToolbar() {
    toolbar = findViewById(R.id.toolbar)
    setSupportActionBar(toolbar)
  }

  override fun onTitleClicked() {
    super.onTitleClicked()
    // Opens the model chooser popup anchored at the title.
    recyclerHelper.show(titleView)
  }

  override fun onBackPressed() {
    // With unsaved changes the confirm button saves and then finishes even if saveSettings rejects
    // the input; the other button finishes without saving. The return skips the default back
    // handling.
    if (adapter.isChanged) {
      DialogUtils.showConfirmDialog(
        this,
        "当前设置尚未保存,是否保存设置",
        { _, _ ->
          saveSettings()
          finish()
        },
        { _, _ -> finish() }
      )
      return
    }
    super.onBackPressed()
  }

  override fun onClick(view: View?) {
    when (view?.id) {
      // The upload type list opens only when saveSettings returns true, which needs an unsaved
      // change that passes validation.
      R.id.saveAndUpload -> if (saveSettings()) DialogUtils.showListDialog(
        this,
        "选择上传类型",
        arrayOf("通用模板", "自定义模板"),
        true
      ) { type, pos -> upload(type, pos) }
      // Reset fetches the server templates and lets the user pick one or the built-in defaults.
      R.id.reset -> loadTemplates().subscribe(
        lifecycle,
        FlowConsume { showTemplateChooser(it) },
        FlowConsume { DialogUtils.showError(this, it) }
      )
    }
  }

  private fun loadTemplates(): FlowWarp<List<Map<String, String>>> {
    return capture.postData(
      BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 307,
      ApiQueryParams(orderTypeId, orderTypeName, BaseApplication.getUserID())
    ).map {
      // Side effect: typeIdMap is rebuilt from every row, e.g. a row with sID "12" and iType "1"
      // gives typeIdMap[12] = 1.
      it.toMapList().apply {
        typeIdMap.clear()
        forEach { map -> typeIdMap[AppUtils.toInt(map["sID"])] = AppUtils.toInt(map["iType"]) }
      }
    }
  }

  private fun switchModel(it: PrintModel) {
    orderTypeId = it.id
    modelKey = it.modelKey
    orderTypeName = it.name
    setTitleText("${it.name}打印设置")
    adapter.setPrefix(modelKey)
    adapter.clearItems()
    // Template ids belong to the previous model, so they are dropped and fetched again on the next
    // upload.
    typeIdMap.clear()
    try {
      // A missing entry yields an empty string, so JSONObject throws JSONException and the
      // defaults branch runs.
      val json = PrefsHelper.getPrivateSpValue(this, modelKey, "") as String
      applySettings(json)
    } catch (e: JSONException) {
      // applySettings may have added some items before it threw, so the list is cleared again.
      adapter.clearItems()
      repeat(5) {
        loadDefaultSection(modelKey, it)
      }
      binding.apply {
        printNum.setText("1")
        blankNum.setText("3")
        headerBlankNum.setText("1")
        erasure.isChecked = false
        printType.setSelection(0)
        charset.setSelection(0)
      }
    }
    // A freshly loaded model counts as unchanged.
    adapter.isChanged = false
  }

  private fun initViews() {
    layoutManager = GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false)
    binding.apply {
      recyclerView.layoutManager = layoutManager
      adapter = ColumnSelectAdapter(this@BlueToothPrinterSet)
      adapter.setItems(sections)
      val callback = object : SwipeDragCallback(15, 0) {
        override fun canMoveTo(viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
          adapter.moveItem(viewHolder.adapterPosition, target.adapterPosition)

        override fun onItemDismissed(viewHolder: RecyclerView.ViewHolder) {}
      }
      ItemTouchHelper(callback).attachToRecyclerView(recyclerView)
      layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        // section headers take the whole row
        override fun getSpanSize(position: Int) =
          if ((adapter.getItem(position) as PrintItem).type == 5) layoutManager.spanCount else 1
      }
      recyclerView.adapter = adapter
      saveAndUpload.setOnClickListener(this@BlueToothPrinterSet)
      printType.adapter = ArrayAdapter(
        this@BlueToothPrinterSet,
        android.R.layout.simple_list_item_1,
        android.R.id.text1,
        resources.getStringArray(R.array.printer_type)
      )
      charset.adapter = ArrayAdapter(
        this@BlueToothPrinterSet,
        android.R.layout.simple_list_item_1,
        android.R.id.text1,
        resources.getStringArray(R.array.charsets)
      )
      val popupList = RecyclerView(this@BlueToothPrinterSet)
      popupList.layoutManager = GridLayoutManager(this@BlueToothPrinterSet, 4)
      popupList.addItemDecoration(RectItemDecoration(Rect(10, 0, 10, 5)))
      popupList.adapter = holderFactory
      recyclerHelper.setContentView(popupList)
      // Lite builds list only the models whose ids are in this set.
      holderFactory.addAll(when {
        AppVersion.isLite() -> modelList.filter {
          intArrayOf(0, 1, 3, 4, 101, 7, 1002, 102, 100, 103, 105).contains(it.id)
        }
        else -> modelList
      })
      reset.setOnClickListener(this@BlueToothPrinterSet)
    }
  }

  /**
   * Expects printNum, blankNum and erasure to be present (getInt/getBoolean throw JSONException
   * otherwise); headerBlankNum falls back to 1, printType to 0 and charset to "GBK". The caller
   * must clear the adapter first, since items are appended.
   */
  private fun applySettings(s: String) {
    val root = JSONObject(s)
    for (index in 0 until 5) {
      var missing = false
      val array = root.getJSONArrayOrElse(SAVED_KEYS[index]) {
        missing = true
        emptyJSONArray()
      }
      // A missing section key gets its defaults, which also add its header; otherwise the header
      // is added here and the saved items follow it. An empty array adds nothing.
      if (missing) loadDefaultSection(modelKey, index) else adapter.addItem(sections[index])
      addSectionItems(array)
    }
    binding.apply {
      printNum.setText("${root.getInt("printNum")}")
      blankNum.setText("${root.getInt("blankNum")}")
      headerBlankNum.setText("${root.getIntOrDefault("headerBlankNum", 1)}")
      printType.setSelection(root.getIntOrZero("printType"), false)
      erasure.isChecked = root.getBoolean("erasure")
      // Restores the charset by matching the saved string against the spinner's array.
      charset.setSelection(
        resources.getStringArray(R.array.charsets)
          .indexOf(root.getStringOrDefault("charset", "GBK"))
      )
    }
  }

  /**
   * Items are appended in array order, so each lands under the header most recently added by
   * applySettings.
   */
  private fun addSectionItems(array: JSONArray) {
    (0 until array.length())
      .map { array.getJSONObjectOrElse(it) { i -> JSONObject().put("title", array.valueAt(i)) } }
      .map { PrintItem.fromJson(it) }
      .forEach {
        if (it.head) {
          // top items are placed in front of the head section
          val indexOf = adapter.items.indexOf(sections[0])
          // The header index is recomputed for each item, so head items keep their order ahead of
          // the header: for [A, B] the list goes [H0] to [A, H0] to [A, B, H0].
          adapter.addItemAt(indexOf, it)
        } else {
          adapter.addItem(it)
        }
      }
  }

  private fun bindModel(view: TextView, model: PrintModel): TextView = view.apply {
    text = model.name
    setBackgroundResource(
      when (model.name) {
        // The current model is found by its display name and drawn highlighted.
        orderTypeName -> R.drawable.loginbtn
        else -> R.drawable.demobg
      }
    )
    setOnClickListener {
      val modelName = modelKey
      if (modelName != model.modelKey) {
        // If changes are pending, confirming switches only when the save succeeds; declining
        // switches and discards them.
        if (adapter.isChanged) DialogUtils.showConfirmDialog(
          this@BlueToothPrinterSet,
          "当前设置尚未保存,是否保存设置",
          { _, _ ->
            if (saveSettings()) switchModel(model)
          },
          { _, _ -> switchModel(model) }
        ) else switchModel(model)
      }
      // The refresh and dismiss run at once, before any dialog answer.
      holderFactory.notifyDataSetChanged()
      recyclerHelper.dismiss()
    }
  }

  private fun saveSettings(): Boolean {
    val items = adapter.items
    // Returns false when nothing changed, and callers treat that as not saved.
    if (items.isEmpty() || !adapter.isChanged) {
      return false
    }
    return try {
      val list = Array<JSONArray>(5) { JSONArray() }
      for (index in list.indices) {
        // Items are grouped by type 0..4 into the matching array; header rows (type 5) are left
        // out.
        items.filterIsInstance<PrintItem>().filter { it.type == index }.map { it.toJson() }.forEach {
          list[index].put(it)
        }
      }
      val printNum = AppUtils.toInt(binding.printNum.text.toString())
      val blankNum = AppUtils.toInt(binding.blankNum.text.toString())
      val printType = binding.printType.selectedItemPosition
      when {
        // Head, body and tail each need at least one item; company and custom may be empty.
        list[0].length() == 0 || list[1].length() == 0 || list[2].length() == 0 -> {
          DialogUtils.showToast(this@BlueToothPrinterSet, "表头,表体,表尾并不能为空")
          return false
        }
        // For example, a copy count of "0" becomes 0, fails the 1..50 check and nothing is
        // written.
        printNum !in 1..50 -> {
          DialogUtils.showToast(this@BlueToothPrinterSet, "打印数量必须大于0并且小于50")
          return false
        }
        else -> {
          val json = JSONObject().apply {
            for (index in list.indices) {
              put(SAVED_KEYS[index], list[index])
            }
            put("printNum", printNum)
            put("printType", printType)
            put("blankNum", blankNum)
            put("erasure", binding.erasure.isChecked)
            // Stores the charset text itself, which applySettings matches back to a position.
            put("charset", binding.charset.selectedItem)
            put("headerBlankNum", AppUtils.toInt(binding.headerBlankNum.text.toString()))
          }.toString()
          PrefsHelper.putPrivateSpValue(this, modelKey, json)
          adapter.isChanged = false
          DialogUtils.showToast(this, "保存单据打印设置成功")
        }
      }
      true
    } catch (e: JSONException) {
      e.printStackTrace()
      false
    }
  }

  @JvmName("filterStrings")
  fun Array<String>.filterOut(f: (String) -> Boolean) = filterNot { f(it) }.toTypedArray()

  private fun upload(type: String, pos: Int) {
    // Negative positions are ignored and no request is sent.
    if (pos < 0) return
    val warp = if (typeIdMap.isNotEmpty()) {
      uploadRequest(type, pos)
    } else {
      // Without template ids, the template list is fetched first to fill typeIdMap, then the
      // upload request follows.
      loadTemplates().concatMap { uploadRequest(type, pos) }
    }
    warp.subscribe(
      lifecycle,
      FlowConsume<SqlDataResponse> { DialogUtils.showToast(this, "上传成功") },
      FlowConsume<Throwable> { DialogUtils.showError(this, it) }
    )
  }

  private fun uploadRequest(type: String, pos: Int): FlowWarp<SqlDataResponse> {
    // For example, with typeIdMap {12: 0, 15: 1} and pos 1, id is 15; with no match it is 0.
    val id = typeIdMap.entries.firstOrNull { it.value == pos }?.key ?: 0
    return capture.postData(
      BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 306,
      ApiQueryParams(
        id,
        pos,
        orderTypeId,
        orderTypeName,
        orderTypeName + type,
        BaseApplication.getUserID(),
        PrefsHelper.getPrivateSpValue(this, modelKey, "")
      )
    )
  }

  private fun showTemplateChooser(arr: List<Map<String, String>>) {
    DialogUtils.showListDialog(
      this,
      "请选择",
      arr.map { it["报表名称"] ?: "" }.toTypedArray() + "默认配置",
      true
    ) { name, index -> applyTemplate(arr, name, index) }
  }

  private fun applyTemplate(arr: List<Map<String, String>>, name: String, index: Int) {
    if (index < 0) return
    try {
      if (name == "默认配置") {
        // Defaults are looked up by orderTypeId and do not reset headerBlankNum.
        val key = modelList.first { it.id == orderTypeId }.modelKey
        adapter.clearItems()
        for (i in 0 until 5) {
          loadDefaultSection(key, i)
        }
        binding.apply {
          printNum.setText("1")
          blankNum.setText("3")
          erasure.isChecked = false
          printType.setSelection(0)
          charset.setSelection(0)
        }
        // Both branches mark the screen changed, so the chosen layout stays unsaved until the user
        // saves.
        adapter.isChanged = true
      } else {
        adapter.clearItems()
        // A template without content passes an empty string, which throws JSONException and shows
        // the toast.
        applySettings(arr[index]["报表内容"] ?: "")
        adapter.isChanged = true
      }
    } catch (e: JSONException) {
      DialogUtils.showToast(this, "读取打印配置失败，请重新上传后再试！")
    }
  }

  private fun loadDefaultSection(value: String, index: Int) {
    // An empty key adds neither the header nor any items.
    if (BillUtils.isEmpty(value)) return
    adapter.addItem(sections[index])
    when (index) {
      0 -> {
        // getIdentifier returns 0 for a missing array, in which case only the header is added.
        val id = resources.getIdentifier("${value}_head_default", "array", packageName)
        if (id > 0) {
          addDefaultItems(resources.getStringArray(id), 0)
        }
      }
      1 -> {
        var id = resources.getIdentifier("${value}_body_default", "array", packageName)
        if (id <= 0) {
          // The body falls back to a generic array when the model has none of its own.
          id = resources.getIdentifier("body_default", "array", packageName)
        }
        if (id > 0) {
          addDefaultItems(resources.getStringArray(id), 1)
        }
      }
      2 -> {
        val id = resources.getIdentifier("${value}_tail_default", "array", packageName)
        if (id > 0) {
          addDefaultItems(resources.getStringArray(id), 2)
        }
      }
      // Section 4 gets only its header, with no default items.
      3 -> addDefaultItems(resources.getStringArray(R.array.company_default), 3)
    }
  }

  /**
   * Each title becomes an item of the given section type with all flags false.
   */
  private fun addDefaultItems(titles: Array<String>, type: Int) {
    adapter.addAll(titles.map { PrintItem(it, type, false, false, false, false, false, false) })
  }
}
