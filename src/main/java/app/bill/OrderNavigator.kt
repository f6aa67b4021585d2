package app.bill

import android.content.Intent
import app.report.DataCaptureFragment
import app.util.AppUtils
import app.util.BillUtils
import com.fensatra.t1fxzyb.activity.EDchoiceActivility
import com.fensatra.t1fxzyb.activity.SerialNumChoose
import com.fensatra.t1fxzyb.activity.UnitChoose

/**
 * Opens the pickers of a bill or filter form.
 */
object OrderNavigator {

    /**
     * Opens the warehouse list (Call 62) for the user's warehouses of the given direction. The
     * pick comes back to the fragment's handleActivityResult with result code 62, where the row
     * that was tapped writes the warehouse id and name into [record].
     */
    @JvmStatic
    fun openSelector(fragment: DataCaptureFragment, record: FormBinder, inOrOut: Int, userAuth: Int) {
        val intent = Intent(fragment.context, EDchoiceActivility::class.java)
        intent.putExtra("callno", 62)
        intent.putExtra("title", "仓库选择列表")
        intent.putExtra("includestop", 0)
        intent.putExtra("inorout", inOrOut)
        intent.putExtra("userAuth", userAuth)
        fragment.startActivityForCode(intent, 0)
    }

    /**
     * The warehouse of a row: its own when positive, else the header's warehouse of the row's side
     * (the out warehouse for goods leaving, the in warehouse otherwise).
     */
    @JvmStatic
    fun getStoreId(item: MapBackedItem?, billData: BillData, billType: Int): Int {
        val own = AppUtils.toInt(item?.get("仓库ID"))
        if (own > 0) return own
        return if (billData.isOutbound(billType) || billData.ordertypeid == 5 && billData.storeid <= 0) billData.outstockid else billData.storeid
    }

    /** The name of the row's warehouse, as getStoreId picks it. */
    @JvmStatic
    fun getWarehouseName(item: MapBackedItem, billData: BillData, billType: Int): String {
        if (AppUtils.toInt(item["仓库ID"]) > 0) return BillUtils.nullToEmpty(item["仓库名称"])
        return if (billData.isOutbound(billType) || billData.ordertypeid == 5 && billData.storeid <= 0) billData.outstock else billData.stock
    }

    /** The price the rows take: the bill's default price (0 follows the system setting). */
    @JvmStatic
    fun resolveRule(item: MapBackedItem?, billData: BillData, index: Int): Int = billData.pricerate

    /** The units of the row's goods (UnitChoose answers with 0x41). */
    @JvmStatic
    fun showUnitSelector(fragment: DataCaptureFragment, billData: BillData, item: MapBackedItem, billType: Int, position: Int) {
        val intent = Intent(fragment.context, UnitChoose::class.java)
        intent.putExtra("goodsid", AppUtils.toInt(item["商品ID"]))
        intent.putExtra("partnerid", billData.partnerid)
        intent.putExtra("storeid", getStoreId(item, billData, billType))
        intent.putExtra("ordertypeid", billData.ordertypeid)
        intent.putExtra("outorin", if (billData.isOutbound(billType)) 1 else 0)
        intent.putExtra("batchno", BillUtils.nullToEmpty(item["批号"]))
        intent.putExtra("outtime", BillUtils.nullToEmpty(item["出厂日期"]))
        intent.putExtra("costprice", AppUtils.toBigDecimal(item["成本价"]).toDouble())
        fragment.startActivityForCode(intent, position)
    }

    /** The trays of a warehouse holding the goods (Call 113, answered with 113). */
    @JvmStatic
    fun openTray(fragment: DataCaptureFragment, goodsId: Int, storeId: Int, position: Int) {
        val intent = Intent(fragment.context, EDchoiceActivility::class.java)
        intent.putExtra("callno", 113)
        intent.putExtra("title", "货位选择列表")
        intent.putExtra("isStop", 0)
        intent.putExtra("goodsid", goodsId)
        intent.putExtra("stockid", storeId)
        fragment.startActivityForCode(intent, position)
    }

    /** The serial numbers of the row (SerialNumChoose answers with 110). */
    @JvmStatic
    fun openSerial(fragment: DataCaptureFragment, billData: BillData, item: MapBackedItem, billType: Int, position: Int) {
        val intent = Intent(fragment.context, SerialNumChoose::class.java)
        intent.putExtra("serialNum", BillUtils.nullToEmpty(item["序列号"]))
        intent.putExtra("stockID", getStoreId(item, billData, billType))
        intent.putExtra("prod_ID", AppUtils.toInt(item["商品ID"]))
        intent.putExtra("ss_ID", AppUtils.toInt(item["序列号管理ID"]))
        intent.putExtra("ordertypeid", billData.ordertypeid)
        intent.putExtra("canAdd", !billData.isOutbound(billType))
        intent.putExtra("isPick", billData.isOutbound(billType))
        fragment.startActivityForCode(intent, position)
    }
}
