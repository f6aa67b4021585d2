package app.order

import app.bill.BillItem
import app.util.AppUtils
import flow.FlowWarp
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flow

/**
 * Per-bill store of the goods rows of both sides ("0" the main list, "1" the in list), each row
 * kept under its position. A row written through createFlow is announced on observeAll.
 */
class AmountStore {
    private val rows = mapOf("0" to LinkedHashMap<String, Map<String, Any?>>(), "1" to LinkedHashMap())
    private val changes = MutableSharedFlow<String>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Emits the position of every row written through createFlow.
     */
    fun observeAll(): FlowWarp<String> = FlowWarp(changes)

    /**
     * Replaces the rows of one side with the given items, by their index, and emits true.
     */
    fun observeByType(items: List<*>, type: String): Flow<Boolean> = flow {
        val side = rows.getValue(type)
        synchronized(rows) {
            side.clear()
            items.forEachIndexed { index, item -> side[index.toString()] = HashMap(item as Map<String, Any?>) }
        }
        emit(true)
    }

    /**
     * Writes the item under position on its side (its "outorin" value, the main list when unset)
     * and announces the position.
     */
    fun createFlow(item: BillItem, position: String): FlowWarp<String> = FlowWarp(flow {
        val type = if (AppUtils.toInt(item["outorin"]) == 1) "1" else "0"
        synchronized(rows) {
            rows.getValue(type)[position] = HashMap(item)
        }
        changes.emit(position)
        emit(position)
    })
}
