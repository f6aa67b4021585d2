package app.order

import android.database.sqlite.SQLiteOpenHelper
import android.util.SparseIntArray
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import app.util.AppUtils
import flow.SingleScheduler
import kotlin.io.use
import kotlin.math.absoluteValue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class OrderDatabaseHelper {

    /**
     * Drops every table from getSyncTables plus tablesinfo, emitting true on success.
     */
    class ClearFlowFactory(private val helper: SQLiteOpenHelper) {
        fun createFlow(): Flow<Boolean> = flow {
            emit(withContext(SingleScheduler) {
                // use closes the database before getOrThrow rethrows any failure.
                helper.writableDatabase.use { db ->
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    val result = db.runCatching {
                        val strings = AppUtils.getSyncTables()
                        val sb = StringBuilder()
                        strings.forEach {
                            // The builder is reset for each table so every statement drops exactly
                            // one table.
                            sb.delete(0, sb.length)
                            sb.append("drop table if exists ").append(it.first)
                            execSQL(sb.toString())
                        }
                        sb.delete(0, sb.length)
                        // tablesinfo is dropped after every table returned by getSyncTables.
                        sb.append("drop table if exists ").append("tablesinfo")
                        execSQL(sb.toString())
                        true
                    }
                    // The transaction is committed even if the block failed; the failure is rethrown after closing.
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    result
                }.getOrThrow()
            })
        }
    }

    /**
     * Deletes the order when delete is set, otherwise stamps orderId, remoteNo and uuid onto its
     * rows.
     */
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
            emit(withContext(SingleScheduler) {
                helper.writableDatabase.use { db ->
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    val result = db.runCatching {
                        // A null or non-numeric sId throws here, and the failure is rethrown once
                        // the transaction ends. A negative id is stored by its magnitude, so "-12"
                        // becomes "12".
                        val s_Id = Integer.parseInt(sId).absoluteValue.toString()
                        if (delete) {
                            outer.deleteOrder(this, s_Id)
                        } else {
                            // All three tables are updated under the same normalized s_ID inside
                            // one transaction, so order, goods and account rows get the same
                            // orderid.
                            execSQL("update orderMain set submit = -1,orderid=?,remoteNo=?,UUID =? where s_ID =?",
                                arrayOf(orderId, remoteNo, uuid, s_Id))
                            execSQL("update orderGoodsList set orderid=? where s_ID =?",
                                arrayOf(orderId, s_Id))
                            execSQL("update orderAccount set orderId=? where s_ID =?",
                                arrayOf(orderId, s_Id))
                        }
                        true
                    }
                    // The transaction is committed even if the block failed; the failure is rethrown after closing.
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    result
                }.getOrThrow()
            })
        }
    }

    /**
     * Emits order counts keyed by the second result column for the current user.
     */
    class OrderCountFlowFactory(
        private val helper: SQLiteOpenHelper,
        private val outer: OrderDatabaseHelper,
    ) {
        fun createFlow(): Flow<SparseIntArray?> = flow {
            emit(withContext(SingleScheduler) {
                helper.writableDatabase.use { db ->
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    val result = db.runCatching {
                        val map = SparseIntArray()
                        val sql = outer.context.resources.getString(R.string.orderscount)
                        val args = arrayOf(BaseApplication.getUserID().toString())
                        val onColumnNames = columnNamesHandler()
                        rawQuery(sql, args).use { c ->
                            onColumnNames(c.columnNames)
                            // No rows yields null instead of an empty map.
                            if (c.moveToFirst()) {
                                for (row in c.asSequence()) {
                                    // Column 1 is the key and column 0 the count. A repeated key
                                    // keeps the later row's count.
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
}
