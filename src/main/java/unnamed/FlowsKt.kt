package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private fun <T> nullArray(): () -> Array<T>? = { null }

/**
 * @suppress
 */
public fun <T1, T2, R> Flow<T1>.combine(flow: Flow<T2>, transform: suspend (T1, T2) -> R): Flow<R> =
    combine(this, flow, transform)

/**
 * @suppress
 */
@Suppress("UNCHECKED_CAST")
public fun <T1, T2, R> combine(
    flow: Flow<T1>,
    flow2: Flow<T2>,
    transform: suspend (a: T1, b: T2) -> R
): Flow<R> = object : Flow<R> {
    override suspend fun collect(collector: FlowCollector<R>) {
        collector.combineInternal(arrayOf(flow, flow2), nullArray()) {
            // it follows arrayOf order, so it[0] comes from flow and it[1] from flow2, which keeps
            // the unchecked casts correct.
            emit(transform(it[0] as T1, it[1] as T2))
        }
    }
}
