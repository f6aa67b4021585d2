package app.order

import android.content.ContentValues
import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import app.bill.BillData
import app.bill.BillItem
import app.util.AppUtils
import app.util.BillUtils
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import flow.FlowWarp
import java.io.Closeable
import java.io.File
import java.math.BigDecimal
import java.util.ArrayDeque
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

class OrderDatabaseHelper(private val context: Context,
                          name: String,
                          factory: SQLiteDatabase.CursorFactory?,
                          version: Int) : SQLiteOpenHelper(context, name, factory, version), Closeable {

    val file: File = File(name)

    /**
     * Version 4 matches the last upgrade step (case 3 moves 3 to 4).
     */
    constructor(context: Context, file: File) : this(context, file.absolutePath, null, 4)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(context.resources.getString(R.string.creatmaintable))
        db.execSQL(context.resources.getString(R.string.creatgoodstable))
        db.execSQL(context.resources.getString(R.string.createAccountTable))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Runs one step per version from oldVersion up to newVersion - 1, so a version 1 database
        // gets all three columns in order. Each step adds one int column to orderGoodsList with
        // default 0.
        for (i in oldVersion until newVersion) {
            val map = LinkedHashMap<String, String>()
            when (i) {
                1 -> {
                    map["不允许赠送"] = "int"
                    addMissingColumns(db, "orderGoodsList", map, "0")
                }
                2 -> {
                    map["批号及保质期管理"] = "int"
                    addMissingColumns(db, "orderGoodsList", map, "0")
                }
                3 -> {
                    map["批次赠送标识"] = "int"
                    addMissingColumns(db, "orderGoodsList", map, "0")
                }
            }
        }
    }

    fun loadOrder(id: String): FlowWarp {
        return FlowWarp.from(DataFlowFactory(this, this, id))
    }

    fun loadOrderFromBundle(bundle: Bundle): FlowWarp {
        return loadFromData(BillData(bundle))
    }

    fun loadAllOrders(): FlowWarp {
        // Errors are printed and replaced with an empty ArrayDeque.
        return FlowWarp.from(OrderQueryFlowFactory(this, this)).onErrorReturn { logError(it) }
    }

    fun saveOrder(data: BillData, db: SQLiteDatabase, orderId: String?): String {
        val date = data.orderDate
        println(date)
        // These are copied into the bundle so the column loop below stores them under these names.
        data.bundle.putString("account", data.cashBankName)
        data.bundle.putInt("accountid", data.singleAccountId)
        data.bundle.putDouble("paymoney", data.cashAccountTotal.toDouble())
        data.bundle.putString("costaccount", data.costBankName)
        data.bundle.putDouble("costpaymoney", data.costAccountTotal.toDouble())
        data.setUserid(BaseApplication.getUserID())
        data.getUuid2()
        val columnNames = getColumnNames(db, "orderMain")
        val contentValues = ContentValues()
        val bundleContext = BundleContext(data.bundle)
        for (column in columnNames) {
            putValue(contentValues, bundleContext, column)
        }
        // Set after the column copy, so it overrides any s_ID the bundle held.
        contentValues.put("s_ID", orderId)
        // replace returns the row id, or -1 on error. The account rows below are keyed by this
        // string, not by orderId.
        val orderIdString = db.replace("orderMain", null, contentValues).toString()
        val accountList2 = data.accountList2
        // Old account rows are removed first, so saving again replaces the set instead of
        // appending to it.
        db.delete("orderAccount", "s_ID = ?", arrayOf(orderIdString))
        if (!BillUtils.isEmptyValue(accountList2)) {
            val accountColumns = getColumnNames(db, "orderAccount")
            for (account in accountList2) {
                // The same ContentValues held the main row. Clearing it keeps its keys out of each
                // account row.
                contentValues.clear()
                val cellContext = CellContext(account)
                for (column in accountColumns) {
                    putValue(contentValues, cellContext, column)
                }
                // An empty a_ID is written as null, never as 0 or "".
                contentValues.put("a_ID", if (BillUtils.isEmptyValue(account["a_ID"])) null else AppUtils.toInt(account["a_ID"]))
                contentValues.put("s_ID", orderIdString)
                db.insert("orderAccount", null, contentValues)
            }
        }
        return orderIdString
    }

    fun deleteOrder(db: SQLiteDatabase, id: String) {
        // Removes the order's rows from all three tables by s_ID.
        db.delete("orderMain", "s_ID =? ", arrayOf(id))
        db.delete("orderGoodsList", "s_ID =?", arrayOf(id))
        db.delete("orderAccount", "s_ID =?", arrayOf(id))
    }

    fun uploadBill(BillID: String, id: String, orderOrRecall: Boolean, uploadNo: String, uuid: String): FlowWarp {
        return submitBill(BillID, id, orderOrRecall, uploadNo, uuid)
    }

    fun loadOrders(): FlowWarp {
        return FlowWarp.from(ClearFlowFactory(this))
    }

    fun loadPendingOrders(): FlowWarp {
        return FlowWarp.from(LastUpdateFlowFactory(this, this))
    }

    fun loadOrderSummaries(): FlowWarp {
        return FlowWarp.from(OrderCountFlowFactory(this, this))
    }

    // True when the database file opens and has a "tablesinfo" table.
    fun hasTables(): Boolean {
        return runCatching {
            // OPEN_READWRITE without CREATE_IF_NECESSARY fails on a missing file, which counts as
            // false.
            with(SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)) {
                use {
                    rawQuery("select 1 from tablesinfo", emptyArray()).use {
                        // Reading count forces the query to run, so a missing table throws here.
                        it.count
                    }
                }
            }
        }.isSuccess
    }

    private fun queryOrderGoods(db: SQLiteDatabase, orderId: String, position: String): List<BillItem> {
        val goodsListQuery = context.getString(R.string.getlistdatabyid)
        val readColumns = noOpAction
        val retVal = db.rawQuery(goodsListQuery, arrayOf(orderId, position)).use { cursor ->
            readColumns(cursor.columnNames)
            with(cursor) {
                if (moveToFirst()) {
                    arrayListOf<BillItem>().also { goods ->
                        cursor.asIterable().forEach { row ->
                            val rowData = BillItem(LinkedHashMap())
                            row.columnNames.withIndex().forEach { (i, key) ->
                                val valueToSave: Any = when (row.getType(i)) {
                                    // Only integer columns stay numeric. Every other type is read
                                    // as a string, with null turned into "".
                                    Cursor.FIELD_TYPE_INTEGER -> row.getInt(i)
                                    else -> BillUtils.nullToEmpty(row.getString(i))
                                }

                                rowData[key] = valueToSave
                            }
                            rowData.pos = AppUtils.toInt(position)
                            goods += rowData
                        }
                    }
                } else {
                    null
                }
            }
        }
        // A query with no rows gives an empty list, never null.
        return when (retVal) {
            null -> arrayListOf()
            else -> retVal
        }
    }

    protected fun getColumnNames(db: SQLiteDatabase, table: String): Array<String> {
        lateinit var columns: Array<String>
        // Column names come from the query shape, so this works on an empty table too.
        val countQuery = "select * from $table limit 1"
        val setColumns: (Array<String>) -> Unit = { columns = it }
        val readRow = noOpAction
        db.rawQuery(countQuery, emptyArray()).use {
            val columnNames = it.columnNames
            setColumns(columnNames)
            with(it) {
                if (moveToFirst()) readRow(it)
            }
        }
        return columns
    }

    private fun loadFromData(data: BillData): FlowWarp {
        return FlowWarp.from(SessionWriteFlowFactory(this, this, data))
    }

    private fun saveGoods(db: SQLiteDatabase, billItems: List<BillItem>, outOrIn: String, orderId: String) {
        val goodsTableColumns = getColumnNames(db, "orderGoodsList")
        // Not cleared between items. Every column key is rewritten each pass, so nothing carries
        // over from the previous item.
        val contentValues = ContentValues()
        for (item in billItems) {
            // A negative list id marks a row to be removed
            if (item.listId < 0) {
                // The stored g_ID may be negated, so abs gives the row to delete; for example, -17
                // deletes g_ID 17.
                db.delete("orderGoodsList", "g_ID = ?", arrayOf(abs(AppUtils.toInt(item["g_ID"])).toString()))
                continue
            }
            // Set on the item before copying, so it lands in the outorin column.
            item["outorin"] = outOrIn
            val itemContext = CellContext(item)
            for (key in goodsTableColumns) {
                putValue(contentValues, itemContext, key)
            }
            contentValues.put("g_ID", if (BillUtils.isEmptyValue(item["g_ID"])) null else AppUtils.toInt(item["g_ID"]))
            contentValues.put("s_ID", orderId)
            db.replace("orderGoodsList", null, contentValues)
        }
    }

    private fun submitBill(billId: String, id: String, orderOrRecall: Boolean, uploadNo: String, uuid: String): FlowWarp {
        return FlowWarp.from(SubmitFlowFactory(this, id, orderOrRecall, this, billId, uploadNo, uuid))
    }

    /**
     * BigDecimal("12.50") is stored as 12.5, and a Date as epoch milliseconds. null or an absent
     * key becomes "", and any other type is stored as its toString().
     */
    private fun putValue(contentValues: ContentValues, data: ValueContext, key: String) {
        when (val value = data[key]) {
            is Int -> contentValues.put(key, value)
            is Float -> contentValues.put(key, value)
            is Double -> contentValues.put(key, value)
            is Boolean -> contentValues.put(key, value)
            is Long -> contentValues.put(key, value)
            is BigDecimal -> contentValues.put(key, value.toDouble())
            is Date -> contentValues.put(key, value.time)
            is UUID -> contentValues.put(key, value.toString())
            else -> contentValues.put(key, value?.toString() ?: "")
        }
    }

    fun queryWith(operator: (SQLiteDatabase) -> Any?): FlowWarp {
        return FlowWarp.from(DatabaseFlow(this, operator))
    }

    companion object {

        private fun logError(throwable: Throwable): ArrayDeque<Any> {
            throwable.printStackTrace()
            return ArrayDeque<Any>()
        }

        // Adds each column that a query on it shows to be missing, with the matching default if given.
        private fun addMissingColumns(db: SQLiteDatabase, tableName: String, addColumns: Map<String, String>, vararg defaultValues: String): Boolean {
            var query: Cursor? = null
            var count = 0
            for ((key, value) in addColumns) {
                val columnName = key

                try {
                    // Selecting a column that does not exist throws SQLiteException. Only that
                    // path runs ALTER, so an existing column is left alone.
                    query = db.query(tableName, arrayOf(columnName), null, null, null, null, null)
                    query.moveToFirst()
                    query.close()
                } catch (e: SQLiteException) {
                    val sql: String
                    // Defaults are matched by how many columns have been added so far, not by map
                    // position. Once they run out, the column is added with no default clause.
                    if (defaultValues.size <= count) {
                        sql = String.format(Locale.CHINA, "ALTER table %s add %s %s", tableName, key, value)
                    } else {
                        sql = String.format(Locale.CHINA, "ALTER table %s add %s %s default %s", tableName, key, value, defaultValues[count])
                    }
                    count++
                    db.execSQL(sql)
                }

            }

            return true
        }

        @JvmStatic
        fun execAll(db: SQLiteDatabase, vararg strs: String) {
            for (statement in strs) {
                db.execSQL(statement)
            }
        }

        // Searches the current database's folder for a .db file carrying the same GUID whose data contains the given user.
        @JvmStatic
        fun findUserDatabase(name: String, resources: Resources): File? {
            // Returns null when there is no current helper.
            return BaseApplication.getHelper()?.run {
                // Matches a brace-wrapped run of 36 characters, 38 in all.
                val guidPattern = "\\{[\\w|-]{36}\\}".toPattern()
                val matcher = guidPattern.matcher(file.name)

                if (matcher.find()) {
                    val guid = matcher.group()
                    // A file with no parent folder gives null.
                    val parent = file.parentFile ?: return null

                    parent.listFiles()?.forEach { dbFile ->
                        if (
                            dbFile.name.startsWith(guid) &&
                            dbFile.name.endsWith(".db")
                        ) {
                            with(SQLiteDatabase.openDatabase(
                                dbFile.absolutePath,
                                null,
                                SQLiteDatabase.OPEN_READWRITE
                            )) {
                                val username = name
                                use {
                                    val readColumns = noOpAction
                                    val exists = rawQuery(resources.getString(R.string.checkUserExists), arrayOf(username)).use {
                                        readColumns(it.columnNames)
                                        // True exactly when the query returns at least one row;
                                        // count >= 0 adds nothing once moveToFirst succeeds.
                                        it.moveToFirst() && it.count >= 0
                                    }

                                    if (exists) {
                                        // The first match wins, and File.listFiles gives no fixed
                                        // order.
                                        return dbFile
                                    }
                                }
                            }
                        }
                    }
                    null
                } else null
            }
        }
    }
}
