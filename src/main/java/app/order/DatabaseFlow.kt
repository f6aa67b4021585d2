/*
 * Turns one database operation into a callable that returns a cold Flow. Each time the Flow is
 * collected, it opens the helper's writable database on SingleScheduler.INSTANCE, runs block
 * inside a transaction, and emits block's single result.
 */
package app.order

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import flow.SingleScheduler

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class DatabaseFlow(
    private val helper: SQLiteOpenHelper,
    private val block: (SQLiteDatabase) -> Any?
) : () -> Flow<Any?> by {
    flow {
        emit(withContext(SingleScheduler.INSTANCE) {
            helper.writableDatabase.use { db ->
                db.enableWriteAheadLogging()
                db.beginTransaction()
                // block 失败时事务会回滚，异常在关闭数据库后抛出
                runCatching {
                    block(db)
                }.also {
                    // Only a successful block commits the transaction. endTransaction runs in both
                    // cases, so the transaction is closed before use closes the database.
                    if (it.isSuccess) db.setTransactionSuccessful()
                    db.endTransaction()
                }
            }.getOrThrow()
        })
    }
}
