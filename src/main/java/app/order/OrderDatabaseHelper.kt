/*
 * Stores bill orders in a local SQLite database and reads them back, with each database job
 * wrapped in a cold flow that runs on SingleScheduler. Each flow factory opens the writable
 * database, begins a transaction and runs its work inside runCatching or try. It then ends the
 * transaction, closes the database through use, and only after that rethrows any failure. Saving
 * goes through saveOrder and saveGoods, which fill ContentValues column by column from
 * getColumnNames and putValue. The schema is created from SQL in string resources and grown on
 * upgrade by adding the columns that a probe query finds missing.
 */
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
import android.util.SparseIntArray
import flow.SingleScheduler
import kotlin.io.use
import kotlin.math.absoluteValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

// The shared no-op consumer of CursorUtils; queries hand it their column names.
private val noOpAction = CursorUtils.getNoOpAction() as (Any?) -> Unit

/**
 * Wraps the cursor in the iterable from CursorUtils; callers move to the first row before
 * iterating and treat a failed move as no rows.
 */
private fun Cursor.asIterable(): Iterable<Cursor> = CursorUtils.asIterable(this, false) as Iterable<Cursor>

/**
 * Sequence view over the same iterable, used where rows are walked with a for loop.
 */
private fun Cursor.asSequence(): Sequence<Cursor> = asIterable().asSequence()

class OrderDatabaseHelper(private val context: Context,
                          name: String,
                          factory: SQLiteDatabase.CursorFactory?,
                          version: Int) : SQLiteOpenHelper(context, name, factory, version), Closeable {

    // Built from the name passed to the helper; through the File constructor this is an absolute
    // path, which hasTables and findUserDatabase open directly.
    val file: File = File(name)

    // Fixes the schema version at 4, so onUpgrade runs its steps from the stored version up to
    // step 3.
    constructor(context: Context, file: File) : this(context, file.absolutePath, null, 4)

    override fun onCreate(db: SQLiteDatabase) {
        // The three tables are created from SQL kept in string resources: the main order table,
        // the goods table and the account table.
        db.execSQL(context.resources.getString(R.string.creatmaintable))
        db.execSQL(context.resources.getString(R.string.creatgoodstable))
        db.execSQL(context.resources.getString(R.string.createAccountTable))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Each step i moves the schema from version i to i+1; for example upgrading from 1 to 4
        // runs steps 1, 2 and 3, each adding one int column with default 0 to orderGoodsList. A
        // fresh map per step keeps earlier steps' columns out of later calls.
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

    // Emits a bundle of the order's main row; the goods and account lists are read in the same
    // transaction (see DataFlowFactory).
    fun loadOrder(id: String): FlowWarp<Bundle> {
        return FlowWarp.from(DataFlowFactory(this, this, id)::flow)
    }

    // Wraps the bundle as BillData and saves it through SessionWriteFlowFactory; the flow emits
    // the saved order id.
    fun loadOrderFromBundle(bundle: Bundle): FlowWarp<String> {
        return loadFromData(BillData(bundle))
    }

    fun loadAllOrders(): FlowWarp<ArrayDeque<*>> {
        // On error, logError prints the stack trace and its empty deque takes the place of the
        // result, including when a row has a null first column.
        return FlowWarp.from<ArrayDeque<*>>(OrderQueryFlowFactory(this)::createFlow).onErrorReturn { logError(it) }
    }

    // Writes the order's main row and replaces its account rows, inside the caller's transaction
    // on db. The payment fields are copied into the bundle first so that BundleContext can supply
    // them under the orderMain column names. Returns the row id that replace reports, as text, and
    // that id becomes the s_ID of every account row.
    fun saveOrder(data: BillData, db: SQLiteDatabase, orderId: String?): String {
        val date = data.orderdate
        println(date)
        data.bundle.putString("account", data.cashBankName)
        data.bundle.putInt("accountid", data.singleAccountId)
        data.bundle.putDouble("paymoney", data.cashAccountTotal.toDouble())
        data.bundle.putString("costaccount", data.costBankName)
        data.bundle.putDouble("costpaymoney", data.costAccountTotal.toDouble())
        data.setUserid(BaseApplication.getUserID())
        data.getUUID()
        // Only the current columns of orderMain are filled, so bundle entries without a matching
        // column are left out.
        val columnNames = getColumnNames(db, "orderMain")
        val contentValues = ContentValues()
        val bundleContext = BundleContext(data.bundle)
        for (column in columnNames) {
            putValue(contentValues, bundleContext, column)
        }
        // Set after the column loop so it overrides whatever the bundle held under s_ID; a bill
        // with no s_ID yet passes null here.
        contentValues.put("s_ID", orderId)
        val orderIdString = db.replace("orderMain", null, contentValues).toString()
        val accountList2 = data.accountList as List<Map<String, Any?>>
        // Existing account rows of the order are removed before inserting, so saving twice does
        // not duplicate them; an empty account list leaves the order with none.
        db.delete("orderAccount", "s_ID = ?", arrayOf(orderIdString))
        if (!BillUtils.isEmptyValue(accountList2)) {
            val accountColumns = getColumnNames(db, "orderAccount")
            for (account in accountList2) {
                // The same ContentValues is reused, so it is cleared before each account row to
                // drop the keys of the main row and of the previous account.
                contentValues.clear()
                val cellContext = CellContext(account)
                for (column in accountColumns) {
                    putValue(contentValues, cellContext, column)
                }
                // An empty a_ID is written as SQL NULL, any other value as an integer.
                contentValues.put("a_ID", if (BillUtils.isEmptyValue(account["a_ID"])) null else AppUtils.toInt(account["a_ID"]))
                contentValues.put("s_ID", orderIdString)
                db.insert("orderAccount", null, contentValues)
            }
        }
        return orderIdString
    }

    // Removes the order from all three tables by s_ID; it runs inside the caller's transaction, as
    // in SubmitFlowFactory.
    fun deleteOrder(db: SQLiteDatabase, id: String) {
        db.delete("orderMain", "s_ID =? ", arrayOf(id))
        db.delete("orderGoodsList", "s_ID =?", arrayOf(id))
        db.delete("orderAccount", "s_ID =?", arrayOf(id))
    }

    // BillID becomes the orderid stamped on submit and id the local s_ID; orderOrRecall set to
    // true deletes the order instead of marking it.
    fun uploadBill(BillID: String, id: String, orderOrRecall: Boolean, uploadNo: String, uuid: String): FlowWarp<Boolean> {
        return submitBill(BillID, id, orderOrRecall, uploadNo, uuid)
    }

    // Emits true after dropping every sync table and tablesinfo (see ClearFlowFactory).
    fun loadOrders(): FlowWarp<Boolean> {
        return FlowWarp.from(ClearFlowFactory(this)::createFlow)
    }

    // Emits the first column of the first row of the last-update query, or an empty string when
    // there is none.
    fun loadPendingOrders(): FlowWarp<String> {
        return FlowWarp.from(LastUpdateFlowFactory(this, this)::flow)
    }

    // Emits a SparseIntArray built from the count query for the current user, or null when that
    // query returns no rows.
    fun loadOrderSummaries(): FlowWarp<SparseIntArray?> {
        return FlowWarp.from(OrderCountFlowFactory(this, this)::createFlow)
    }

    // True when the database file opens and has a "tablesinfo" table.
    fun hasTables(): Boolean {
        // Any exception, from opening the file or from a missing tablesinfo table, turns into
        // false; the cursor and database are closed by use.
        return runCatching {
            with(SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)) {
                use {
                    rawQuery("select 1 from tablesinfo", emptyArray()).use {
                        it.count
                    }
                }
            }
        }.isSuccess
    }

    // Reads the goods of one order for one position, which matches the outorin value saveGoods
    // writes: "0" for list1 and "1" for list2. INTEGER columns are kept as Int and other columns
    // as strings through nullToEmpty. No rows gives an empty list rather than null.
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
                                    Cursor.FIELD_TYPE_INTEGER -> row.getInt(i)
                                    else -> BillUtils.nullToEmpty(row.getString(i))
                                }

                                rowData[key] = valueToSave
                            }
                            // For example position "1" gives pos 1 on every item from that call.
                            rowData.pos = AppUtils.toInt(position)
                            goods += rowData
                        }
                    }
                } else {
                    null
                }
            }
        }
        return when (retVal) {
            null -> arrayListOf()
            else -> retVal
        }
    }

    // Reads only the column names of the table: columnNames is filled even when the table has no
    // rows, so an empty table still yields its full column list. The lateinit is assigned inside
    // use, before the return reads it.
    protected fun getColumnNames(db: SQLiteDatabase, table: String): Array<String> {
        lateinit var columns: Array<String>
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

    private fun loadFromData(data: BillData): FlowWarp<String> {
        return FlowWarp.from(SessionWriteFlowFactory(this, data)::createFlow)
    }

    // Writes each item to orderGoodsList with its outorin flag and the order id. An item whose
    // ListID is negative is not written; instead the row whose g_ID equals the absolute value of
    // its g_ID is deleted, so -7 and 7 remove the same row.
    private fun saveGoods(db: SQLiteDatabase, billItems: List<BillItem>, outOrIn: String, orderId: String) {
        val goodsTableColumns = getColumnNames(db, "orderGoodsList")
        // Not cleared between items: each item puts every column plus g_ID and s_ID, overwriting
        // all keys of the previous one.
        val contentValues = ContentValues()
        for (item in billItems) {
            // A negative list id marks a row to be removed
            if (item.ListID < 0) {
                db.delete("orderGoodsList", "g_ID = ?", arrayOf(abs(AppUtils.toInt(item["g_ID"])).toString()))
                continue
            }
            // outorin is set on the caller's BillItem itself, and is then picked up like any other
            // column.
            item["outorin"] = outOrIn
            val itemContext = CellContext(item)
            for (key in goodsTableColumns) {
                putValue(contentValues, itemContext, key)
            }
            // As with accounts, an empty g_ID becomes SQL NULL, and s_ID is forced to the saved
            // order id after the column loop.
            contentValues.put("g_ID", if (BillUtils.isEmptyValue(item["g_ID"])) null else AppUtils.toInt(item["g_ID"]))
            contentValues.put("s_ID", orderId)
            db.replace("orderGoodsList", null, contentValues)
        }
    }

    private fun submitBill(billId: String, id: String, orderOrRecall: Boolean, uploadNo: String, uuid: String): FlowWarp<Boolean> {
        return FlowWarp.from(SubmitFlowFactory(this, id, orderOrRecall, this, billId, uploadNo, uuid)::createFlow)
    }

    // Maps a value to a ContentValues type: BigDecimal as Double, Date as epoch milliseconds, UUID
    // as its text. Anything else goes in through toString, and null is stored as text rather than
    // SQL NULL. For example a Date at 1000 ms stores 1000.
    private fun putValue(contentValues: ContentValues, data: DataSupply, key: String) {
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

    // Runs operator against the database inside DatabaseFlow and emits what it returns.
    fun queryWith(operator: (SQLiteDatabase) -> Any?): FlowWarp<Any?> {
        return FlowWarp.from(DatabaseFlow(this, operator))
    }

    companion object {

        /**
         * Prints the stack trace and returns an empty deque; used as the error fallback of
         * loadAllOrders.
         */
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
                    // Probes for the column by selecting it; if it exists the query succeeds and
                    // nothing changes.
                    query = db.query(tableName, arrayOf(columnName), null, null, null, null, null)
                    query.moveToFirst()
                    query.close()
                } catch (e: SQLiteException) {
                    val sql: String
                    if (defaultValues.size <= count) {
                        sql = String.format(Locale.CHINA, "ALTER table %s add %s %s", tableName, key, value)
                    } else {
                        sql = String.format(Locale.CHINA, "ALTER table %s add %s %s default %s", tableName, key, value, defaultValues[count])
                    }
                    count++
                    db.execSQL(sql)
                }

            }

            // True in every case, also when nothing was added.
            return true
        }

        @JvmStatic
        fun execAll(db: SQLiteDatabase, vararg strs: String) {
            // Statements run in order and stop at the first that throws; earlier ones stay unless
            // the caller holds a transaction.
            for (statement in strs) {
                db.execSQL(statement)
            }
        }

        // Searches the current database's folder for a .db file carrying the same GUID whose data contains the given user.
        @JvmStatic
        fun findUserDatabase(name: String, resources: Resources): File? {
            // Returns null when no helper is available, when the current file name holds no braced
            // 36-character id, when the file has no parent folder, or when no sibling file
            // matches.
            return BaseApplication.getHelper()?.run {
                // Matches an opening brace, 36 characters that are word characters, '|' or '-',
                // and a closing brace, anywhere in the name.
                val guidPattern = "\\{[\\w|-]{36}\\}".toPattern()
                val matcher = guidPattern.matcher(file.name)

                if (matcher.find()) {
                    val guid = matcher.group()
                    val parent = file.parentFile ?: return null

                    // Candidates must start with the braced id and end in .db, the current file
                    // included; the first one whose user query returns a row is returned, so
                    // listing order decides among several.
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
                                        it.moveToFirst() && it.count >= 0
                                    }

                                    if (exists) {
                                        // Returning from inside use still closes the cursor and
                                        // the database.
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


    // Drops the sync tables and tablesinfo in one transaction and emits true.
    class ClearFlowFactory(private val helper: SQLiteOpenHelper) {
        fun createFlow(): Flow<Boolean> = flow {
            emit(withContext(SingleScheduler.INSTANCE) {
                helper.writableDatabase.use { db ->
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    val result = db.runCatching {
                        val strings = AppUtils.getSyncTables()
                        val sb = StringBuilder()
                        strings.forEach {
                            sb.delete(0, sb.length)
                            // Each entry from getSyncTables is cast to Triple and its second
                            // element is the table name; an entry of another type throws, and
                            // since the transaction is then not marked, every drop is rolled back.
                            sb.append("drop table if exists ").append((it as Triple<*, *, *>).second)
                            execSQL(sb.toString())
                        }
                        sb.delete(0, sb.length)
                        // tablesinfo goes last, so after a successful run hasTables on the same
                        // file returns false.
                        sb.append("drop table if exists ").append("tablesinfo")
                        execSQL(sb.toString())
                        true
                    }
                    // The transaction is committed only when the block succeeded; a failure is rethrown after closing.
                    if (result.isSuccess) db.setTransactionSuccessful()
                    db.endTransaction()
                    result
                }.getOrThrow()
            })
        }
    }

    // Finishes an uploaded order in one transaction: either deletes it or marks it submitted and
    // stamps the remote ids across all three tables.
    class SubmitFlowFactory(
        private val helper: SQLiteOpenHelper,
        private val sId: String?,
        private val delete: Boolean,
        private val outer: OrderDatabaseHelper,
        private val orderId: String?,
        private val remoteNo: String?,
        private val uuid: String?
    ) {

        fun createFlow(): Flow<Boolean> = flow {
            emit(withContext(SingleScheduler.INSTANCE) {
                helper.writableDatabase.use { db ->
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    val result = db.runCatching {
                        // The id is parsed and made positive, so "-12" and "12" address the same
                        // order; a non-numeric sId throws and nothing is committed.
                        val s_Id = Integer.parseInt(sId).absoluteValue.toString()
                        if (delete) {
                            outer.deleteOrder(this, s_Id)
                        } else {
                            // submit is set to -1 and orderid, remoteNo and UUID are stored on the
                            // main row; the goods and account rows get the same orderid.
                            execSQL("update orderMain set submit = -1,orderid=?,remoteNo=?,UUID =? where s_ID =?",
                                arrayOf(orderId, remoteNo, uuid, s_Id))
                            execSQL("update orderGoodsList set orderid=? where s_ID =?",
                                arrayOf(orderId, s_Id))
                            execSQL("update orderAccount set orderId=? where s_ID =?",
                                arrayOf(orderId, s_Id))
                        }
                        true
                    }
                    // The transaction is committed only when the block succeeded; a failure is rethrown after closing.
                    if (result.isSuccess) db.setTransactionSuccessful()
                    db.endTransaction()
                    result
                }.getOrThrow()
            })
        }
    }

    class OrderCountFlowFactory(
        private val helper: SQLiteOpenHelper,
        private val outer: OrderDatabaseHelper,
    ) {
        fun createFlow(): Flow<SparseIntArray?> = flow {
            emit(withContext(SingleScheduler.INSTANCE) {
                helper.writableDatabase.use { db ->
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    val result = db.runCatching {
                        val map = SparseIntArray()
                        val sql = outer.context.resources.getString(R.string.orderscount)
                        val args = arrayOf(BaseApplication.getUserID().toString())
                        val onColumnNames = noOpAction
                        rawQuery(sql, args).use { c ->
                            onColumnNames(c.columnNames)
                            // No rows yields null instead of an empty map.
                            if (c.moveToFirst()) {
                                for (row in c.asSequence()) {
                                    // Column 1 is the key and column 0 the value; for a row (5, 2)
                                    // the map gets key 2 with value 5. append is cheapest when
                                    // keys arrive in increasing order.
                                    map.append(row.getInt(1), row.getInt(0))
                                }
                                map
                            } else {
                                null
                            }
                        }
                    }
                    // The transaction is committed even if the block failed; the failure is rethrown after closing.
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    result
                }.getOrThrow()
            })
        }
    }

    // Same flow as loadOrder but against any helper, with this helper supplying the context for
    // query strings.
    fun getDataFlowById(dbHelper: SQLiteOpenHelper, id: String): Flow<Bundle> =
        DataFlowFactory(dbHelper, this, id).flow

    // Same flow as loadPendingOrders, with the database taken from dbHelper.
    fun getLastUpdateFlow(dbHelper: SQLiteOpenHelper): Flow<String> =
        LastUpdateFlowFactory(dbHelper, this).flow

    private class DataFlowFactory(
        private val dbHelper: SQLiteOpenHelper,
        private val orderDatabaseHelper: OrderDatabaseHelper,
        private val id: String
    ) {

        /**
         * Reads one order: the main row into a bundle, then the goods of positions "0" and "1" and
         * the account rows, all in one transaction on SingleScheduler. Only innerBundleMain is
         * emitted; the lists are handed to a BillData built over that bundle.
         */
        val flow: Flow<Bundle> = flow {
            emit(withContext(SingleScheduler.INSTANCE) {
                dbHelper.writableDatabase.use { db ->
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    val result = runCatching {
                        // Query to get data by ID
                        val innerBundleMain = Bundle().apply {
                            val onColumns = noOpAction
                            db.rawQuery(orderDatabaseHelper.context.getString(R.string.getmaindatabyid), arrayOf(id)).use { cursor ->
                                onColumns(cursor.columnNames)
                                if (cursor.moveToFirst()) {
                                    for (col in 0 until cursor.columnCount) {
                                        // Every column is read as text first; INTEGER columns are
                                        // then parsed back from that text.
                                        val f = AppUtils.nullToEmpty(cursor.getString(col))
                                        val type = cursor.getType(col)
                                        val key = cursor.getColumnName(col)
                                        when (type) {
                                            Cursor.FIELD_TYPE_INTEGER -> {
                                                // Text that does not parse gives 0; values above
                                                // Int.MAX_VALUE are kept as Long, so 3000000000 is
                                                // put as a Long while 42 is put as Int 42.
                                                val number = f.toLongOrNull()
                                                if ((number ?: 0L) > Int.MAX_VALUE)
                                                    putLong(key, number!!)
                                                else
                                                    putInt(key, number?.toInt() ?: 0)
                                            }
                                            else -> putString(key, f)
                                        }
                                    }
                                }
                            }
                        }

                        // Process BillRecord from the bundle
                        val billRecord = BillData(innerBundleMain)
                        println(billRecord.orderdatetime)

                        // Use the orderDatabaseHelper's method to query order goods
                        billRecord.setList1(
                            orderDatabaseHelper.queryOrderGoods(db, id, "0")
                        )

                        // get in data
                        billRecord.setList2(
                            orderDatabaseHelper.queryOrderGoods(db, id, "1")
                        )

                        // get account data
                        val onAccountColumns = noOpAction
                        // Each account row becomes a map from column name to text, with values
                        // passed through nullToEmpty; no rows gives an empty list.
                        val accountList = db.rawQuery(orderDatabaseHelper.context.getString(R.string.getAccountDataById), arrayOf(id)).use { cursor ->
                            onAccountColumns(cursor.columnNames)
                            if (cursor.moveToFirst()) {
                                ArrayList<Map<String, String>>().apply {
                                    cursor.asIterable().forEach { cursor ->
                                        add(cursor.columnNames.withIndex().associate { (index, name) ->
                                            name to AppUtils.nullToEmpty(cursor.getString(index))
                                        })
                                    }
                                }
                            } else null
                        }

                        billRecord.setAccountList(accountList ?: ArrayList<Map<String, String>>())

                        // Return the main bundle as the result
                        innerBundleMain
                    }
                    // The transaction is committed whatever the outcome of the queries
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    result
                }.getOrThrow()
            })
        }
    }

    // Nested class for fetching last update
    private class LastUpdateFlowFactory(
        private val dbHelper: SQLiteOpenHelper,
        private val orderDatabaseHelper: OrderDatabaseHelper
    ) {

        val flow: Flow<String> = flow {
            emit(withContext(SingleScheduler.INSTANCE) {
                dbHelper.writableDatabase.use { db ->
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    val result = runCatching {
                        // Query for the last update
                        val query = orderDatabaseHelper.context.getString(R.string.getlastupdate)
                        val onColumns = noOpAction
                        val lastUpdate = db.rawQuery(query, emptyArray()).use { cursor ->
                            onColumns(cursor.columnNames)
                            if (cursor.moveToFirst()) {
                                cursor.getString(0)
                            } else null
                        }

                        // Both no row and a null value come out as an empty string.
                        lastUpdate ?: ""  // Return result
                    }
                    // The transaction is committed whatever the outcome of the query
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    result
                }.getOrThrow()
            })
        }
    }


    /////////////// Database write///////////
    inner class SessionWriteFlowFactory(
        private val databaseHelper: SQLiteOpenHelper,
        private val bill: BillData,
    ) {
        /**
         * @return a cold flow that saves the bill and its goods lists in one transaction
         * on [SingleScheduler] and emits the id of the saved order.
         * The transaction is marked successful only when saving succeeds, and the database is closed either way;
         * the failure is rethrown afterwards.
         */
        fun createFlow(): Flow<String> = flow {
            val result = withContext(SingleScheduler.INSTANCE) {
                val db = databaseHelper.writableDatabase
                db.use {
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    val saved = try {
                        // A bill without s_ID passes null, so the id comes from what replace
                        // reports; the returned id then ties every goods row to the order.
                        val s = saveOrder(
                            bill,
                            db,
                            bill.bundle.get("s_ID")?.toString()
                        )
                        // list1 is saved with outorin "0" and list2 with "1", matching the
                        // positions queryOrderGoods reads.
                        saveGoods(
                            db,
                            bill.list1 as List<BillItem>,
                            "0",
                            s
                        )
                        saveGoods(
                            db,
                            bill.list2 as List<BillItem>,
                            "1",
                            s
                        )
                        // deleteList goes through the same path with "1": its items with a
                        // negative ListID delete their rows, the others are written like list2
                        // items.
                        saveGoods(
                            db,
                            bill.deleteList as List<BillItem>,
                            "1",
                            s
                        )

                        Result.success(s)
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                    // A failure thrown by saveOrder or any saveGoods call leaves the transaction
                    // unmarked, so endTransaction rolls back every write of the bill.
                    if (saved.isSuccess) db.setTransactionSuccessful()
                    db.endTransaction()
                    saved
                }.getOrThrow()
            }
            emit(result)
        }
    }

    inner class OrderQueryFlowFactory(private val databaseHelper: SQLiteOpenHelper) {
        /**
         * @return a cold flow that reads the orders of the current user on [SingleScheduler]
         * and emits the first column of every row, or an empty deque when there are none.
         * The transaction is marked successful and the database closed even when the query fails;
         * the failure is rethrown afterwards.
         */
        fun createFlow(): Flow<ArrayDeque<String>> = flow {
            val result = withContext(SingleScheduler.INSTANCE) {
                val db: SQLiteDatabase = databaseHelper.writableDatabase
                db.use {
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    runCatching {
                        // The query takes the current user id as its only argument, and only the
                        // first column of each row is kept.
                        val sql = context.resources.getString(R.string.getorders)
                        val args = arrayOf<String>(BaseApplication.getUserID().toString())
                        val onColumnNames = noOpAction
                        db.rawQuery(sql, args)
                          .use {
                              onColumnNames(it.columnNames)
                              (if (it.moveToFirst())
                                  it.asIterable().mapTo(ArrayDeque<String>()) { row -> row.getString(0)!! }
                                   else null)  ?: ArrayDeque<String>()
                          }
                    }.also {
                        db.setTransactionSuccessful()
                        db.endTransaction()
                    }
                }.getOrThrow()
            }
            emit(result)
        }
    }

}
