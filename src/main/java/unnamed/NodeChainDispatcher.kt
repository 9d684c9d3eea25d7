package unnamed

/**
 * Yields the job of every child node attached to the current state of [job].
 */
class NodeChainDispatcher(
    private val job: CoroutineJob,
) {
    val children: Sequence<CoroutineJob>
        get() = sequence {
            when (val state = job.state) {
                is ChildNode -> yield(state.childJob)
                is PendingState -> {
                    // A state without a list has no children, so the sequence ends empty.
                    val list = state.list ?: return@sequence
                    // The list is circular with itself as head, and the walk stops on return to
                    // it. Entries that are not ChildNode are skipped.
                    var node = list.next as LinkedNode
                    while (node != list) {
                        if (node is ChildNode) yield(node.childJob)
                        node = node.nextNode
                    }
                }
            }
        }
}
