package flow

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.flow.zip
import kotlinx.coroutines.launch

/**
 * Rx-style wrapper around a cold kotlinx [Flow]; it is a Flow itself, so the kotlinx operators
 * apply to it too. Every operator returns a new FlowWarp and nothing runs until [subscribe] (or a
 * terminal kotlinx operator) collects it. [observeOn] sets the dispatcher of the steps written
 * before it; [subscribe] collects on the lifecycle's scope, so the callbacks run on the main thread.
 */
class FlowWarp<T>(private val source: Flow<T>) : Flow<T> by source {

    fun <R> map(mapper: Function<in T, out R>): FlowWarp<R> = FlowWarp(source.map { mapper.apply(it) })

    /**
     * Each value is turned into a flow that is collected to its end before the next value is taken.
     */
    fun <R> concatMap(mapper: Function<in T, out Flow<R>>): FlowWarp<R> = FlowWarp(flow {
        source.collect { emitAll(mapper.apply(it)) }
    })

    fun filter(predicate: Function<in T, Boolean>): FlowWarp<T> = FlowWarp(source.filter { predicate.apply(it) })

    /**
     * Emits the single accumulated value; an empty source emits nothing and just completes.
     */
    fun reduce(operation: (T, T) -> T): FlowWarp<T> = FlowWarp(flow {
        var empty = true
        var accumulator: T? = null
        source.collect {
            @Suppress("UNCHECKED_CAST")
            accumulator = if (empty) it else operation(accumulator as T, it)
            empty = false
        }
        @Suppress("UNCHECKED_CAST")
        if (!empty) emit(accumulator as T)
    })

    fun <R> fold(initial: R, operation: (R, T) -> R): FlowWarp<R> = FlowWarp(flow {
        var accumulator = initial
        source.collect { accumulator = operation(accumulator, it) }
        emit(accumulator)
    })

    fun toList(): FlowWarp<MutableList<T>> = FlowWarp(flow {
        val list = ArrayList<T>()
        source.collect { list.add(it) }
        emit(list)
    })

    fun <C : MutableCollection<in T>> collectInto(collection: C): FlowWarp<C> = FlowWarp(flow {
        source.collect { collection.add(it) }
        emit(collection)
    })

    /**
     * The steps before this call run on [context]; the steps after it keep the collector's context.
     */
    fun observeOn(context: CoroutineContext): FlowWarp<T> = FlowWarp(source.flowOn(context))

    /**
     * Collects the source again after a failure, at most [times] more times.
     */
    fun retry(times: Long): FlowWarp<T> = FlowWarp(source.retry(times))

    fun onErrorReturn(handler: Function<Throwable, out T>): FlowWarp<T> = FlowWarp(source.catch { emit(handler.apply(it)) })

    fun onErrorResumeNext(handler: Function<Throwable, out Flow<T>>): FlowWarp<T> =
        FlowWarp(source.catch { emitAll(handler.apply(it)) })

    /**
     * Holds back every value by the given time.
     */
    fun delayTime(time: Long, unit: TimeUnit): FlowWarp<T> = FlowWarp(source.onEach { delay(unit.toMillis(time)) })

    fun toFlow(): Flow<T> = source

    /**
     * Collects in the coroutine scope of [lifecycle] (main thread; cancelled when it is destroyed).
     * A failure of the flow, or an exception thrown by [onSuccess], goes to [onError];
     * [onComplete] runs once after the last value when nothing failed.
     */
    fun subscribe(
        lifecycle: Lifecycle,
        onSuccess: FlowConsume<in T>,
        onError: FlowConsume<in Throwable>,
        onComplete: Runnable?
    ): Job = lifecycle.coroutineScope.launch {
        try {
            source.collect { onSuccess.consume(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            onError.consume(e)
            return@launch
        }
        onComplete?.run()
    }

    fun subscribe(lifecycle: Lifecycle, onSuccess: FlowConsume<in T>, onError: FlowConsume<in Throwable>): Job =
        subscribe(lifecycle, onSuccess, onError, null)

    /**
     * Failures are printed to standard error.
     */
    fun subscribe(lifecycle: Lifecycle, onSuccess: FlowConsume<in T>): Job =
        subscribe(lifecycle, onSuccess, FlowConsume.ERROR_CONSUME, null)

    /**
     * Runs the flow for its side effects; values are printed to standard out, failures to
     * standard error.
     */
    fun subscribe(lifecycle: Lifecycle): Job =
        subscribe(lifecycle, FlowConsume.EMPTY_CONSUME, FlowConsume.ERROR_CONSUME, null)

    companion object {
        @JvmStatic
        fun <T> just(value: T): FlowWarp<T> = FlowWarp(flowOf(value))

        @JvmStatic
        fun <T> concat(vararg flows: Flow<T>): FlowWarp<T> = concat(flows.asList())

        /**
         * Collects the flows one after the other, in list order.
         */
        @JvmStatic
        fun <T> concat(flows: Iterable<Flow<T>>): FlowWarp<T> = FlowWarp(flow {
            for (item in flows) {
                emitAll(item)
            }
        })

        /**
         * [block] runs on every collection with a [Supplier]: supply emits a value, error fails the
         * flow and complete ends it. The flow waits until one of the two is called.
         */
        @JvmStatic
        fun <T> create(block: Function<Supplier<T>, Unit>): FlowWarp<T> = FlowWarp(callbackFlow {
            block.apply(object : Supplier<T> {
                override fun supply(t: T) {
                    trySend(t)
                }

                override fun error(t: Throwable) {
                    close(t)
                }

                override fun complete() {
                    close()
                }
            })
            awaitClose()
        }.buffer(Channel.UNLIMITED))

        /**
         * The flow is built anew by [factory] on every collection.
         */
        @JvmStatic
        fun <T> from(factory: () -> Flow<T>): FlowWarp<T> = FlowWarp(flow { emitAll(factory()) })

        @JvmStatic
        fun <T> fromIterable(items: Iterable<T>): FlowWarp<T> = FlowWarp(items.asFlow())

        /**
         * Emits [count] numbers counting up from [start].
         */
        @JvmStatic
        fun fromRange(start: Int, count: Int): FlowWarp<Int> = FlowWarp((start until start + count).asFlow())

        /**
         * Pairs the values of both flows in order and combines each pair with [zipper].
         */
        @JvmStatic
        fun <A, B, R> zip(first: Flow<A>, second: Flow<B>, zipper: (A, B) -> R): FlowWarp<R> =
            FlowWarp(first.zip(second) { a, b -> zipper(a, b) })

        @JvmStatic
        fun <T> wrap(flow: Flow<T>): FlowWarp<T> = flow as? FlowWarp<T> ?: FlowWarp(flow)
    }
}
