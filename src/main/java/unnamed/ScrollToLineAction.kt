/*
 * Animates a ScrollState toward the bounding box of one character in a laid-out text, leaving a
 * 120-pixel margin above it.
 */
package unnamed

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.text.TextLayoutResult
import kotlin.math.roundToInt

class ScrollToLineAction(
    private val offset: Int,
    private val lineCount: Int,
    private val textLayout: TextLayoutResult,
    private val scrollState: ScrollState,
) {

    suspend fun run() {
        try {
            val rect = this.textLayout.getBoundingBox(
                offset.coerceIn(
                    0,
                    if (lineCount - 1 < 0) 0 else lineCount - 1,
                ),
            )
            // For example, a box top of 300f scrolls to 180, while a top of 50f gives -70f, which
            // is clamped to 0 next.
            val top = rect.top - 120f
            val rounded: Int = (if (top < 0f) 0f else top).roundToInt()
            this.scrollState.animateScrollTo(rounded)
        } catch (e: Throwable) {
            // Any failure while measuring or scrolling is ignored.
        }
    }
}
