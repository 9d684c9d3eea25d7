/*
 * Each emitted value cancels the child started for the previous value and waits for it to end. It
 * then launches a new child running EmitLatestBlock with the flow, the downstream collector and
 * that value. jobHolder keeps the current child between emits.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class ScopedFlowCollector(
    val jobHolder: JobHolder,
    val scope: CoroutineScope,
    val flow: ScopedFlow,
    val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?): Unit {
        // Cancel the previous child and wait for it before starting the next one
        val previous = this.jobHolder.job as Job?
        if (previous != null) {
            previous.cancel(ScopedChildCancelledException("Child of the scoped flow was cancelled"))
            // Waiting here means consecutive emits never leave two children running at once.
            previous.join()
        }
        this.jobHolder.job = this.scope.launch(
            start = CoroutineStart.UNDISPATCHED,
            block = EmitLatestBlock(this.flow, this.downstream, value, null),
        )
    }
}
