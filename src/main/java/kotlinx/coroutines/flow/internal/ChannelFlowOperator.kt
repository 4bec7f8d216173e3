/*
 * The base for operators that read an upstream flow and may route it through a channel. When no
 * channel is needed, collect runs flowCollect directly in the caller's coroutine, switching
 * context without dispatch if the dispatcher is unchanged. Otherwise it falls back to ChannelFlow,
 * where produceImpl sends each value into the producer scope.
 */
package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal abstract class ChannelFlowOperator<O, T>(
    @JvmField protected val upstream: Flow<O>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    override suspend fun collect(collector: FlowCollector<T>) {
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = currentCoroutineContext()
            val newContext = collectContext + context // compute resulting collect context
            // An equal context means the operator added nothing, so no switch is made.
            if (newContext == collectContext)
                return flowCollect(collector)
            // A context that adds only a CoroutineName keeps the same interceptor, so this path is
            // taken and no thread hop happens.
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor])
                return collectWithContextUndispatched(collector, newContext)
        }
        super.collect(collector)
    }

    // the collector is wrapped in the original context, then flowCollect runs in newContext
    private suspend fun collectWithContextUndispatched(
        collector: FlowCollector<T>,
        newContext: CoroutineContext
    ) = withContextUndispatched(newContext, collector.withUndispatchedContextCollector(currentCoroutineContext()), block = {
        flowCollect(it)
    })

    protected abstract suspend fun flowCollect(collector: FlowCollector<T>)

    override suspend fun produceImpl(scope: ProducerScope<T>) = flowCollect(SendingCollector(scope))

    override fun toString(): String = "$upstream -> ${super.toString()}"
}
