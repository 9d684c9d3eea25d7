/*
 * Emits SharingCommand values for one subscriber count: START when anyone subscribes, otherwise
 * STOP after a timeout, then a replay-cache reset.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharingCommand

public class SharingCommandEmitter(
    private val collector: FlowCollector<SharingCommand>,
    private val subscriptionCount: Int,
    private val config: SharingConfig,
) {

    public suspend fun run() {
        if (this.subscriptionCount > 0) {
            this.collector.emit(value = SharingCommand.START)
        } else {
            delay(timeMillis = this.config.stopTimeout)
            // A replayExpiration of 0 skips STOP and resets right after stopTimeout; stopTimeout
            // 5000 with replayExpiration 2000 gives STOP at 5s and the reset at 7s.
            if (this.config.replayExpiration > 0) {
                this.collector.emit(value = SharingCommand.STOP)
                delay(timeMillis = this.config.replayExpiration)
            }
            this.collector.emit(value = SharingCommand.STOP_AND_RESET_REPLAY_CACHE)
        }
    }
}
