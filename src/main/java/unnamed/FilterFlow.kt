/*
 * Acts as the downstream collector for three flow operators, chosen by the constructor through
 * kind: distinct-until-changed, drop-while, and a transform that hands each value to
 * FlowOps.collectWith. The three fields are reused per kind, so each branch of emit casts them
 * back to the types its constructor stored. State that must outlive a single emit lives in the
 * passed ValueRef or FlagRef, which the caller creates and owns.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class FilterFlow : FlowCollector<Any?> {
    private val kind: Int
    private val source: Any?
    private val extra: Any?
    private val next: Any?

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (kind) {
            // Passes a value on only when it is not equivalent to the previous one
            0 -> {
                val previous = extra as ValueRef
                val distinct = source as DistinctFlow
                val last = previous.value
                // A value passes whenever previous still holds the FlowSupport.NULL marker;
                // otherwise, with equality as areEquivalent and 1 stored, a 1 is dropped and a 2
                // is emitted and stored.
                val differs = last === FlowSupport.NULL || !(distinct.areEquivalent.invoke(last, value) as Boolean)
                if (differs) {
                    previous.value = value
                    (next as FlowCollector<Any?>).emit(value)
                }
            }
            // Drops values while the predicate holds, then passes on every value
            1 -> {
                val matched = source as FlagRef
                if (!matched.flag) {

                    val keep = (extra as suspend (Any?) -> Boolean)(value)

                    // The first value failing the predicate flips the shared flag, so later values
                    // pass without calling it; with x < 3, input 1, 4, 2 emits 4, 2.
                    if (!keep) {
                        matched.flag = true
                        (next as FlowCollector<Any?>).emit(value)
                    }
                } else {
                    (next as FlowCollector<Any?>).emit(value)
                }
            }
            else -> {
                FlowOps.collectWith(
                    source as SuspendBlock, value,
                    extra,
                    next as ScopedSuspendAction
                )
            }
        }
    }

    constructor(matched: FlagRef, downstream: FlowCollector<Any?>, predicate: suspend (Any?) -> Boolean) {
        this.kind = 1
        this.source = matched
        this.next = downstream
        this.extra = predicate
    }
    constructor(distinct: DistinctFlow, previous: ValueRef, downstream: FlowCollector<Any?>) {
        this.kind = 0
        this.source = distinct
        this.extra = previous
        this.next = downstream
    }

    constructor(downstream: FlowCollector<Any?>, context: SuspendBlock) {
        this.kind = 2
        this.source = context
        this.extra = ListBuilders.createTransform(context)
        this.next = ScopedSuspendAction(downstream, null, 8)
    }
}
