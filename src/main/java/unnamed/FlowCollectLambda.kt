package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Suspend block that either runs the owner's transform for one value or collects the owner's flow in a scope. */
class FlowCollectLambda private constructor(
    val mode: Int,
    val owner: FlowOwner,
    val flowSource: FlowCollector<Any?>,
) : suspend (CoroutineScope) -> Unit {

    var value: Any? = null

    /**
     * Supplying a value selects mode 0, which runs the owner's transform on that value.
     */
    constructor(owner: FlowOwner, flowSource: FlowCollector<Any?>, value: Any?) : this(0, owner, flowSource) {
        this.value = value
    }

    constructor(owner: FlowOwner, flowSource: FlowCollector<Any?>) : this(1, owner, flowSource)

    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> owner.transform(flowSource, value)
            else -> {
                // Each invocation collects with a new, empty holder.
                val holder = ValueHolder()
                owner.flow.collect(ScopedFlowCollector(holder, scope, owner, flowSource))
            }
        }
    }
}
