package flowext

import flow.FlowWarp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

/**
 * Suspends until the first value; a flow that ends without one throws NoSuchElementException.
 */
suspend fun <T> FlowWarp<T>.await(): T = first()

/**
 * Suspends until the first value, or gives null when the flow ends without one.
 */
suspend fun <T> Flow<T>.awaitFirstOrNull(): T? = firstOrNull()
