package app.order

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle

import com.fensatra.lite.R

import app.bill.BillRecord

import flow.SingleScheduler

import app.util.StringUtils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * Builds cold flows over order tables; the SQL text comes from string resources, so each query can
 * be changed without touching this code.
 */
class OrderDatabaseHelper(private val context: Context) {

    fun getDataFlowById(dbHelper: SQLiteOpenHelper, id: String): Flow<Bundle> =
        DataFlowFactory(dbHelper, this, id).flow

    fun getLastUpdateFlow(dbHelper: SQLiteOpenHelper): Flow<String> =
        LastUpdateFlowFactory(dbHelper, this).flow

    private class DataFlowFactory(
        private val dbHelper: SQLiteOpenHelper,
        private val orderDatabaseHelper: OrderDatabaseHelper,
        private val id: String
    ) {

        val flow: Flow<Bundle> = flow {
            // Every collection reruns the queries on SingleScheduler and emits exactly one value.
            emit(withContext(SingleScheduler) {
                dbHelper.writableDatabase.use { db ->
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    // Failures are caught here so the transaction is ended before getOrThrow
                    // rethrows them.
                    val result = runCatching {
                        // Query to get data by ID
                        val innerBundleMain = Bundle().apply {
                            val onColumns = noOpAction()
                            db.rawQuery(orderDatabaseHelper.context.getString(R.string.getmaindatabyid), arrayOf(id)).use { cursor ->
                                onColumns(cursor.columnNames)
                                // Only the first row is read; when no row matches, the bundle
                                // stays empty.
                                if (cursor.moveToFirst()) {
                                    for (col in 0 until cursor.columnCount) {
                                        // SQL NULL becomes "", so null columns end up as empty
                                        // strings or as Int 0.
                                        val f = StringUtils.nullToEmpty(cursor.getString(col))
                                        val type = cursor.getType(col)
                                        val key = cursor.getColumnName(col)
                                        when (type) {
                                            Cursor.FIELD_TYPE_INTEGER -> {
                                                val number = f.toLongOrNull()
                                                // Integers above Int.MAX_VALUE keep full width, e.g.
                                                // 3000000000 is stored as Long while 42 is stored as
                                                // Int. Empty or unparsable text is stored as Int 0.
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
                        val billRecord = BillRecord(innerBundleMain)
                        println(billRecord.orderdatetime2)

                        // Use the orderDatabaseHelper's method to query order goods
                        billRecord.setOutItems(
                            orderDatabaseHelper.queryOrderGoodsFor(db, id, "0")
                        )

                        // get in data
                        billRecord.setInItems(
                            orderDatabaseHelper.queryOrderGoodsFor(db, id, "1")
                        )

                        // get account data
                        val onAccountColumns = noOpAction()
                        val accountList = db.rawQuery(orderDatabaseHelper.context.getString(R.string.getAccountDataById), arrayOf(id)).use { cursor ->
                            onAccountColumns(cursor.columnNames)
                            // No matching rows yields null, which becomes an empty list below.
                            if (cursor.moveToFirst()) {
                                ArrayList<Map<String, String>>().apply {
                                    // Each row becomes a column-name-to-text map, with NULL mapped
                                    // to "".
                                    cursor.asIterable().forEach { cursor ->
                                        add(cursor.columnNames.withIndex().associate { (index, name) ->
                                            name to StringUtils.nullToEmpty(cursor.getString(index))
                                        })
                                    }
                                }
                            } else null
                        }

                        billRecord.setAccountList(accountList ?: ArrayList())

                        // Return the main bundle as the result
                        innerBundleMain
                    }
                    // The transaction is committed whatever the outcome of the queries
                    db.setTransactionSuccessful()
                    // endTransaction must run before the result is unwrapped, or a failure would
                    // leave the transaction open.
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
            emit(withContext(SingleScheduler) {
                dbHelper.writableDatabase.use { db ->
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    val result = runCatching {
                        // Query for the last update
                        val query = orderDatabaseHelper.context.getString(R.string.getlastupdate)
                        val onColumns = noOpAction()
                        // This query takes no bind arguments.
                        val lastUpdate = db.rawQuery(query, emptyArray()).use { cursor ->
                            onColumns(cursor.columnNames)
                            if (cursor.moveToFirst()) {
                                cursor.getString(0)
                            } else null
                        }

                        // A missing row and a NULL value both give "".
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
}
