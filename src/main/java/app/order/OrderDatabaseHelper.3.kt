package app.order

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.fensatra.lite.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import flow.SingleScheduler
import app.bill.BillData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import java.util.ArrayDeque

class OrderDatabaseHelper(
    private val context: Context,
) {

    /////////////// Database write///////////
    inner class SessionWriteFlowFactory(
        private val databaseHelper: SQLiteOpenHelper,
        private val bill: BillData,
    ) {
        /**
         * @return a cold flow that saves the bill and its goods lists in one transaction
         * on [SingleScheduler] and emits the id of the saved order.
         * The transaction is marked successful and the database closed even when saving fails;
         * the failure is rethrown afterwards.
         */
        fun createFlow(): Flow<String> = flow {
            val result = withContext(SingleScheduler) {
                val db = databaseHelper.writableDatabase
                db.use {
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    // Failures become a Result so the transaction is ended before use closes the
                    // database; getOrThrow rethrows only after the close.
                    val saved = try {
                        // s is both the emitted result and the key passed to every saveGoodsFor
                        // call below.
                        val s = saveOrder(
                            bill,
                            db,
                            bill.info.getString("s_ID")
                        )
                        saveGoodsFor(
                            db,
                            bill.list1,
                            "0",
                            s
                        )
                        saveGoodsFor(
                            db,
                            bill.list2,
                            "1",
                            s
                        )
                        // deleteList2 is stored with the same type "1" as list2.
                        saveGoodsFor(
                            db,
                            bill.deleteList2,
                            "1",
                            s
                        )

                        Result.success(s)
                    } catch (e: Throwable) {
                        Result.failure(e)
                    }
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    saved
                }.getOrThrow()
            }
            // emit runs after withContext returns, back in the collector's context; emitting
            // inside withContext would break the flow context rule.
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
            val result = withContext(SingleScheduler) {
                val db: SQLiteDatabase = databaseHelper.writableDatabase
                db.use {
                    db.enableWriteAheadLogging()
                    db.beginTransaction()
                    // runCatching keeps the failure so the also block still ends the transaction
                    // before use closes the database.
                    runCatching {
                        val sql = context.resources.getString(R.string.getorders)
                        // The user id is the only bind argument of the resource query.
                        val args = arrayOf<String>(BaseApplication.getUserID().toString())
                        val onColumnNames = columnNamesHandler()
                        db.rawQuery(sql, args)
                          .use {
                              // The column names are handed over before any row is read.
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
