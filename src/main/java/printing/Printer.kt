/*
 * Implementers supply only a suspending open call, and the companion wraps it in a cold flow that
 * runs open on the single print scheduler and emits one value. observe goes through
 * collectWithContext, which expects open to return a PrintTask and renders it into a view. collect
 * emits open's raw result instead.
 */
package printing

import android.content.Context
import android.os.Bundle
import flow.FlowWarp
import flow.SingleScheduler
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import printer.PrintTask

interface Printer{
    /**
     * The default path casts open's result to PrintTask, so an implementation returning anything
     * else fails with a ClassCastException when the flow is collected.
     */
    fun observe(context: Context,data: Bundle): FlowWarp<Any?> = PrinterFlows.collectWithContext(this,context,data)
    suspend fun open(data: Bundle): Any?

    abstract class PrinterFlows{
        companion object {
            fun collect(printer:Printer,data: Bundle): FlowWarp<Any?> {
                return FlowWarp(flow<Any?> {
                    // The result is emitted unchanged, null included.
                    val grantList = withContext(SingleScheduler.INSTANCE){printer.open(data)}
                    emit(grantList)
                })
            }

            fun collectWithContext(printer:Printer,context: Context,data: Bundle): FlowWarp<Any?> {
                return FlowWarp(flow<Any?> {
                    // Opening and rendering both run on the single print scheduler; the task's
                    // connection is closed once it has printed
                    val vg = withContext(SingleScheduler.INSTANCE){(printer.open(data) as PrintTask).use { it.renderView(context) }}
                    emit(vg)
                })
            }
        }
    }
}
