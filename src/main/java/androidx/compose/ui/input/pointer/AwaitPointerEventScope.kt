package androidx.compose.ui.input.pointer

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

/**
 * A suspension scope used for awaiting for [PointerEvent]s that get propagated into this modifier.
 * Use [awaitPointerEvent] to wait for these events.
 */
interface AwaitPointerEventScope : Density {
    /**
     * Provide data about the viewConfiguration of the current platform.
     */
    val viewConfiguration: ViewConfiguration

    /**
     * Size of the [IntSize] in pixels allocated for this Modifier.
     */
    val size: IntSize

    /**
     * Touch bounds expansion; [Size.Zero] unless an implementation overrides it.
     */
    val extendedTouchPadding: Size
        get() = Size.Zero

    /**
     * Returns the [PointerEvent] that is currently being dispatched to this scope.
     */
    val currentEvent: PointerEvent

    /**
     * Suspends until a [PointerEvent] is dispatched that is targeting the modifier that owns this
     * scope.
     *
     * @param pass Passes in the [PointerEventPass] used to receive the [PointerEvent]. By
     * default, [pass] is set to [PointerEventPass.Main].
     */
    suspend fun awaitPointerEvent(pass: PointerEventPass = PointerEventPass.Main): PointerEvent

    /**
     * Runs the given [block] and suspends the coroutine until it completes. Implementations may
     * abort the [block] once [timeMillis] has elapsed; the default implementation just runs it.
     *
     * @param timeMillis time in milliseconds to wait
     * @param block the block of code to run within the [timeMillis]
     */
    suspend fun <T : Any?> withTimeout(timeMillis: Long, block: suspend AwaitPointerEventScope.() -> T): T =
        block()

    /**
     * Runs the given [block] and suspends the coroutine until it completes. Implementations may
     * return `null` once [timeMillis] has elapsed; the default implementation just runs it.
     *
     * @param timeMillis time in milliseconds to wait
     * @param block the block of code to run within the [timeMillis]
     */
    suspend fun <T : Any?> withTimeoutOrNull(timeMillis: Long, block: suspend AwaitPointerEventScope.() -> T): T? =
        block()
}
