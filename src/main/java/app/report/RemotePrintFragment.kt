/*
 * Lets the user pick a print style for each bill type, and set, test and save the host and port of
 * a print component and of a server. Bill-type tabs are built from a resource list filtered by
 * mode flags. Selecting a tab loads that type's styles through StyleCallback, which fills the
 * style group and checks the saved or first style; checking a style stores its id for that bill
 * type. Saving validates both ports and tests each URL, and only if every check passes stores both
 * addresses and appends the pair to a popup history list that AddressAdapter shows and edits.
 */
package app.report

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import adapter.BaseListAdapter
import app.binding.RemotePrintSetBinding
import app.binding.TabsBinding
import app.network.NetApiHolder
import app.util.AppUtils
import app.util.BillUtils
import app.util.DialogUtils
import app.util.ModeFlags
import app.util.PrefsHelper
import data.DataCallback
import listener.OnDeviceSelectedListener
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import flow.FlowWarp
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment for remote printing configuration
 */
class RemotePrintFragment : BaseFragment() {

    private lateinit var binding: RemotePrintSetBinding
    private lateinit var extension: TabsBinding

    /**
     * Created at the end of setupViews; popupWindow reads it lazily, so the popup must not be
     * built before setup has run.
     */
    private lateinit var addAdapter: BaseListAdapter

    private var callback: OnDeviceSelectedListener? = null

    /**
     * Built on the first showPopup call: it loads the saved history set into the adapter and sizes
     * the popup to droplist's measured width at that moment. Because isFocusable is false, the
     * popup does not take focus.
     */
    private val popupWindow: PopupWindow by lazy {
        val context = requireContext()
        @Suppress("UNCHECKED_CAST")
        val list = ArrayList(PrefsHelper.getPrivateSp(context).getStringSet("remotePrintList", Collections.EMPTY_SET as Set<String>)!!)
        addAdapter.setItems(list)
        addAdapter.setDistinct(true)

        val listView = ListView(context)
        listView.adapter = addAdapter
        listView.setBackgroundResource(R.drawable.bg_system_color)
        PopupWindow(listView, binding.droplist.measuredWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isFocusable = false
            isOutsideTouchable = true
        }
    }

    // ==================== Lifecycle Methods ====================

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = RemotePrintSetBinding.inflate(inflater, container, false)
        // The tab and style radio groups live in an included layout with id remoteStyle, so they
        // are bound separately from the root binding.
        extension = TabsBinding.bind(binding.root.findViewById(R.id.remoteStyle))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    // ==================== Private Setup Methods ====================

    private fun setupViews() {
        val tabs = extension.tabsLayout
        val choiceGroup = extension.radiosLayout

        // Starts from every code in the all_orders array and drops codes according to the mode
        // flags; mutableSetOf keeps insertion order, so the tabs follow the array's order.
        val keySet = mutableSetOf<String>().apply {
            addAll(resources.getStringArray(R.array.all_orders))
            remove("pdcjd")

            if (ModeFlags.isModeOther()) {
                removeAll(listOf("ddjh", "ddxs", "ckyhd", "xsddzxqk", "xsdyh", "flyhd"))
            }

            // In mode two, only strict mode drops the two codes; outside mode two, a wider group
            // is removed.
            if (ModeFlags.isModeTwo()) {
                if (ModeFlags.isStrictMode()) removeAll(listOf("ckrkd", "ckckd"))
            } else {
                removeAll(listOf("ywxshh", "ckrkd", "ckckd", "xsddqcgzb", "lx"))
            }
        }

        // Each code maps to a module name, used as the tab text, and then to a bill type, used as
        // the tab id; the listeners later look the text up again, so each name must map to one
        // bill type.
        keySet.forEach { cid ->
            val moduleName = BillUtils.getModuleNameMap()[cid]
            val billType = AppUtils.toInt(BillUtils.getBillTypes()[moduleName])
            createRadioButton(moduleName, billType, tabs)
        }

        binding.droplist.setOnClickListener { showPopup() }

        val address = binding.address
        val portNum = binding.portnum
        val serverAdd = requireView().findViewById<EditText>(R.id.server_address)
        serverAdd.setHint(R.string.input_server_add)

        val serverPort = requireView().findViewById<EditText>(R.id.server_port)
        address.setHint(R.string.input_print_add)
        portNum.setText(R.string.default_port)
        // These are defaults shown first; they are overwritten below when a saved host:port
        // exists.
        serverPort.setText("6990")

        // Stored as host:port, and applied only when the value splits into at least two parts, so
        // a value without a colon leaves the defaults in place.
        val sigPrinter = PrefsHelper.getPrivateSpValue(requireContext(), "printerAddress", "") as String
        if (sigPrinter.isNotEmpty()) {
            val signal = sigPrinter.split(":")
            if (signal.size > 1) {
                address.setText(signal[0])
                portNum.setText(signal[1])
            }
        }

        val sigServer = PrefsHelper.getPref(requireContext(), "serverAddress", "") as String
        if (sigServer.isNotEmpty()) {
            val signal = sigServer.split(":")
            if (signal.size > 1) {
                serverAdd.setText(signal[0])
                serverPort.setText(signal[1])
            }
        } else {
            // With no saved server, the host part of neturladd prefills the field, e.g.
            // 'example.com:80' gives 'example.com', while the port keeps its default.
            serverAdd.setText((PrefsHelper.getPref(requireContext(), "neturladd", "") as String).split(":").first())
        }

        binding.saveAddress.setOnClickListener {
            val ar = address.text.toString()
            val ap = AppUtils.toInt(portNum.text.toString().trim())
            val ds = serverAdd.text.toString()
            val dp = AppUtils.toInt(serverPort.text.toString().trim())

            // Checked in order and only the first failure is reported; ports are accepted from 1
            // to 65534.
            if (ar.isEmpty()) {
                DialogUtils.showToast(context, "请先设置打印组件连接地址")
            } else if (ap <= 0 || ap >= 65535) {
                DialogUtils.showToast(context, "打印组件端口必须大于0并小于65535")
            } else if (ds.isEmpty()) {
                DialogUtils.showToast(context, "请先设置分销网址连接地址")
            } else if (dp <= 0 || dp >= 65535) {
                DialogUtils.showToast(context, "分销网址端口必须大于0并小于65535")
            } else {
                checkConnection(ar, ap, ds, dp)
            }
        }

        // Ignores ids of 0 or less, which includes the -1 reported when the tab listener clears
        // the group, so reloading styles does not overwrite the saved choice.
        choiceGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId > 0) {
                // The bill type is found again from the checked tab's text, and the style id is
                // stored under remotePrint plus that bill type.
                val tab = (tabs.findViewById<RadioButton>(tabs.checkedRadioButtonId)).text.toString()
                val cid = AppUtils.toInt(BillUtils.getBillTypes()[tab])
                PrefsHelper.setPrivateSpValue(requireContext(), "remotePrint$cid", checkedId)
            }
        }

        tabs.setOnCheckedChangeListener { group, checkedId ->
            val button = group.findViewById<RadioButton>(checkedId)
            if (checkedId >= 0 && button != null) {
                val tabName = button.text.toString()
                val cid = AppUtils.toInt(BillUtils.getBillTypes()[tabName])
                // A default of 0 means no saved style, so StyleCallback falls back to the first
                // style returned.
                val style = PrefsHelper.getPrivateSpValue(requireContext(), "remotePrint$cid", 0) as Int

                // Cleared before the request so the previous tab's styles are not shown while the
                // new list loads.
                choiceGroup.removeAllViews()
                choiceGroup.clearCheck()
                
                dataCapture.fetchList(
                    StyleCallback(choiceGroup, style, this),
                    127, cid, BaseApplication.getUserID()
                )
            }
        }

        // Gets the same four fields so that picking a history entry can refill them.
        addAdapter = AddressAdapter(address, portNum, serverAdd, serverPort, this, context)
    }

    private fun createRadioButton(text: String?, id: Int, parent: RadioGroup): RadioButton {
        val tab = LayoutInflater.from(context).inflate(R.layout.item_radio_button, parent, false) as RadioButton
        // The id carries data: the bill type for tabs and the List_ID for styles, which the
        // listeners read back.
        tab.id = id
        tab.text = text
        parent.addView(tab)
        return tab
    }

    private fun checkConnection(server: String, port: Int, serv: String, servPort: Int) {
        // Order matters: the result handler labels a failure in the first position as the server
        // and in the second as the print component. The timestamp parameter makes each
        // print-component URL distinct.
        val urls = mutableListOf<String>(
            String.format(Locale.CHINA, "http://%s:%d/ReportDocking/PrintCheck", serv, servPort),
            "http://$server:$port/test.api?call=1&t=${System.currentTimeMillis()}"
        )

        (activity as? BaseActivity)?.showAnimation()
        FlowWarp.fromIterable(urls)
            .map { sendTestRequest(it) }
            .toList()
            .observeOn(Dispatchers.IO)
            .subscribe(lifecycle, { list ->
                var checkPassed = true
                var i = 0
                val len = list.size
                // Stops at the first false; i has already advanced past it, so i == 1 means the
                // first URL failed.
                while (i < len && checkPassed) {
                    if (!list[i++]) {
                        checkPassed = false
                        val tips = if (i == 1) "分销地址" else "打印组件地址"
                        DialogUtils.showToast(context, String.format(Locale.CHINA,"检测%s连接失败，请检查录入后重试",tips))
                        break
                    }
                }
                if (checkPassed) {
                    val context = requireContext()
                    // Both addresses are saved as host:port, and the history entry joins them as
                    // printer/server, e.g. 'h1:8080/h2:6990', the format AddressAdapter splits on
                    // click.
                    val pa = String.format(Locale.CHINA,"%s:%d", server, port)
                    val da = String.format(Locale.CHINA,"%s:%d", serv, servPort)
                    PrefsHelper.setPrivateSpValue(context, "printerAddress", pa)
                    PrefsHelper.put(context, "serverAddress", da)
                    val str = String.format(Locale.CHINA,"%s/%s", pa, da)
                    addAdapter.addItem(str)

                    @Suppress("UNCHECKED_CAST")
                    val strArray = (addAdapter.getItems() as List<String>).toTypedArray()
                    // The whole adapter list is written back as a set, so the stored history holds
                    // no duplicates and has no fixed order.
                    PrefsHelper.setPrivateSpValue(context, "remotePrintList", strArray.toSet())

                    DialogUtils.showToast(context, "默认打印机已设置为远程打印")
                    callback?.onDeviceSelected(pa)
                }
                (activity as? BaseActivity)?.tryDismissLoading()
            }, {
                // Error path of the flow; like the success path, it also hides the loading
                // animation.
                DialogUtils.showToast(context, "网络连接失败，请检查录入地址")
                (activity as? BaseActivity)?.tryDismissLoading()
            })
    }

    /**
     * Returns true when the first JSON object in the response reports success.
     */
    @Throws(IOException::class, JSONException::class)
    private fun sendTestRequest(url: String): Boolean {
        // Makes a blocking HTTP call, so it must run off the main thread, as it does inside the
        // flow's map step.
        var result = false
        val request = Request.Builder().url(url).build()
        val response = NetApiHolder.CLIENT.newCall(request).execute()
        val body = response.body
        if (body != null) {
            val responseData = body.string()
            // Greedy match from the first '{' to the last '}' on one line, which skips any text
            // wrapped around the JSON: 'cb({"Call":1})' yields {"Call":1} and true. A body without
            // braces gives false, and matched text that is not valid JSON throws JSONException.
            val regex = Pattern.compile("\\{.+\\}")
            val result1 = regex.matcher(responseData)
            if (result1.find()) {
                val midString = result1.group()
                val temp = JSONObject(midString)
                // Either flag equal to 1 counts as success, so one parser serves both endpoints.
                if ((temp.has("success") && temp.getInt("success") == 1) || 
                    (temp.has("Call") && temp.getInt("Call") == 1)) {
                    result = true
                }
            }
        }
        return result
    }

    private fun showPopup() {
        popupWindow.showAsDropDown(binding.droplist)
    }

    // ==================== Private Helper Classes ====================

    private class StyleCallback(
        private val choiceGroup: RadioGroup,
        private val selectedId: Int?,
        private val fragment: RemotePrintFragment
    ) : DataCallback {

        /**
         * When hasDefault is true, it only shows a toast. Otherwise it rebuilds the group with one
         * full-width row per result, using List_ID as the id and ShowName as the text.
         */
        override fun onDataLoaded(resultList: List<Map<String, String>>, keyword: Array<String>, hasDefault: Boolean) {
            if (!hasDefault) {
                choiceGroup.removeAllViews()
                choiceGroup.clearCheck()
                val style = selectedId
                var styleExist = 0
                for (res in resultList) {
                    val listId = AppUtils.toInt(res["List_ID"])
                    val sub = fragment.createRadioButton(res["ShowName"], listId, choiceGroup) as AppCompatRadioButton
                    val params = sub.layoutParams
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // The flag becomes 1 once any row's List_ID equals the saved style.
                    styleExist = styleExist or (if (style != null && style == listId) 1 else 0)
                    sub.layoutParams = params
                }
                // Checks the saved style when it is positive and present, else the first row:
                // saved 12 with ids [5, 12] checks 12, while saved 0 or 7 checks 5. Checking fires
                // the group listener, which saves that id again.
                val id = if (style!! <= 0 || styleExist == 0) 
                    AppUtils.toInt(resultList[0]["List_ID"]) else style
                choiceGroup.check(id)
            } else {
                DialogUtils.showToast(fragment.context, "尚未设置打印样式，请在平台进行设置")
            }
        }

        /**
         * Shows the loader's message as a toast; the exception is not used.
         */
        override fun onError(message: String, e: Exception?) {
            DialogUtils.showToast(fragment.context, message)
        }
    }

    /**
     * Rows show the saved 'printer/server' strings in the popup; tapping a row fills the form and
     * the delete icon removes the row.
     */
    private class AddressAdapter(
        private val addText: TextView,
        private val portText: TextView,
        private val serverAdd: EditText,
        private val serverPort: EditText,
        private val fragment: RemotePrintFragment,
        context: Context?
    ) : BaseListAdapter(context) {

        override fun getItemLayoutId(): Int {
            return R.layout.serversadditem
        }

        override fun bindViewHolder(holder: BaseListAdapter.ViewHolder, position: Int) {
            val address = holder.findView(R.id.address) as TextView
            val deleteImage = holder.findView(R.id.delbtn) as ImageView
            val itemView = holder.findView(R.id.layout) as LinearLayout
            address.text = getItem(position) as CharSequence?

            itemView.setOnClickListener {
                val data = getItem(position) as String?
                val dataArr = data?.split("/")?.toTypedArray()
                    ?: arrayOf<String>()
                // The part before '/' refills the printer host and port, and the part after
                // refills the server host and port; each side is applied only if it contains a
                // colon.
                if (dataArr.isNotEmpty()) {
                    val items = dataArr[0].split(":")
                    if (items.size > 1) {
                        addText.text = items[0]
                        portText.text = items[1]
                    }
                    val serverItems = dataArr[1].split(":")
                    if (serverItems.size > 1) {
                        serverAdd.setText(serverItems[0])
                        serverPort.setText(serverItems[1])
                    }
                }
                // Closes the popup once the picked entry has been copied into the fields.
                fragment.popupWindow.dismiss()
            }
            deleteImage.setOnClickListener {
                // Removes the row, then stores the remaining items so the saved history matches
                // the popup; the popup closes once the list is empty.
                removeItem(position)

                @Suppress("UNCHECKED_CAST")
                val list = getItems() as List<String?>
                PrefsHelper.setPrivateSpValue(context, "remotePrintList", list.toSet())
                if (count == 0) fragment.popupWindow.dismiss()
            }
        }
    }
}
