/*
 * Four suspend bodies share one function type. Each constructor stores its inputs in the shared
 * argN slots and sets caseIndex, and invoke casts those slots back to the types that constructor
 * took. Case 0 scrolls to the current search match, case 1 writes bytes to a content Uri and
 * reports the outcome in a snackbar, case 2 walks a list, and case 3 hands a block to
 * LifecycleBlockLambda. Slots that a constructor leaves unset stay null, so what each argN means
 * depends entirely on caseIndex.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextLayoutResult
import kotlinx.coroutines.coroutineScope

/**
 * Suspend block shared by several screens; [caseIndex] selects which body runs.
 */
public class MultiBranchSuspendLambda : suspend (Any?) -> Any? {
    /**
     * Set once by whichever constructor ran, and read only by invoke to pick a branch.
     */
    private val caseIndex: Int

    /**
     * These slots are reused with a different type in each case; a constructor parameter's name
     * tells which slot it fills, whatever its position.
     */
    private var arg0: Any? = null
    private var arg1: Any? = null
    private var arg2: Any? = null
    private var arg3: Any? = null
    private var arg4: Any? = null

    /**
     * Case 0. Parameters arrive in slot order 1, 3, 2, 4, so callers pass the matches state, the
     * layout holder, the index state and then the scroll state, and arg0 stays null.
     */
    constructor(
        arg1: State<*>,
        arg3: MutableState<*>,
        arg2: State<*>,
        arg4: ScrollState
    ) {
        this.arg1 = arg1
        this.arg3 = arg3
        this.arg2 = arg2
        this.arg4 = arg4
        caseIndex = 0
    }

    /**
     * Case 1 fills all five slots: the context, the target Uri, the bytes to write, the content
     * state and the snackbar host.
     */
    constructor(
        arg0: Context,
        arg1: Uri,
        arg2: ByteArray,
        arg3: ContentState,
        arg4: SnackbarHostState
    ) {
        this.arg0 = arg0
        this.arg1 = arg1
        this.arg2 = arg2
        this.arg3 = arg3
        this.arg4 = arg4
        caseIndex = 1
    }

    /**
     * Case 2 uses only arg3 and arg4.
     */
    constructor(arg3: List<*>, arg4: ArrayList<*>) {
        this.arg3 = arg3
        this.arg4 = arg4
        caseIndex = 2
    }

    /**
     * Case 3 leaves arg0 null.
     */
    constructor(
        arg1: Lifecycle,
        arg2: LifecycleState,
        arg3: SuspendBlock,
        arg4: bv
    ) {
        this.arg1 = arg1
        this.arg2 = arg2
        this.arg3 = arg3
        this.arg4 = arg4
        caseIndex = 3
    }

    override suspend fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            0 -> {
                // Nothing scrolls until at least one match exists and a text layout has been
                // stored.
                val matches = arg1 as State<*>

                if ((matches.value as List<*>).isNotEmpty()) {
                    val layout = (arg3 as MutableState<*>).value as TextLayoutResult?

                    if (layout != null) {
                        // The index is read outside runCatching, so an index outside the list
                        // throws here rather than being swallowed.
                        val current = (matches.value as List<*>)[
                            ((arg2 as State<*>).value as Number).toInt()
                        ] as SearchMatch

                        val scrollState = arg4 as ScrollState

                        // Failures while locating or scrolling to the match are ignored
                        runCatching {
                            // The target sits 250 px above the top of the match. With a top of 100
                            // the target is -150, which is clamped to 0; with a top of 900 it is
                            // 650.
                            val targetY =
                                layout.getBoundingBox(current.offset)
                                    .top - 250f

                            val safeY = if (targetY < 0f) 0f else targetY
                            val intPos = MathUtils.roundToInt(safeY)

                            scrollState.animateScrollTo(intPos)
                        }
                    }
                }

                return Unit
            }

            1 -> {
                // failed is true when the resolver returns no stream or when any Exception is
                // thrown while opening or writing. Mode "wt" truncates the file first, so a
                // shorter save leaves no leftover bytes from the old content.
                val failed = try {
                    val out =
                        (arg0 as Context)
                            .contentResolver
                            .openOutputStream((arg1 as Uri), "wt")

                    if (out == null) {
                        true
                    } else {
                        // use closes the stream even if write throws, and the catch below then
                        // marks the save as failed.
                        out.use { stream ->
                            stream.write(arg2 as ByteArray)
                        }

                        false
                    }
                } catch (e: Exception) {
                    true
                }

                // The saved snapshot is updated only after a successful write, so it always
                // matches what is actually stored.
                if (!failed) {
                    val params = arg3 as ContentState
                    params.savedContent.update(params.content.value)

                    (arg4 as SnackbarHostState).showSnackbar("Saved")
                } else {
                    (arg4 as SnackbarHostState).showSnackbar("Save failed — use Save As")
                }

                return Unit
            }

            2 -> {
                val iterator = (arg3 as List<*>).iterator()

                // An empty list returns the argument unchanged.
                if (!iterator.hasNext()) {
                    return p1
                }

                if (iterator.next() == null) {
                    throw NullPointerException()
                }

                Unreachable.fail()

                return null
            }

            else -> {
                // p1 must be the ProduceStateScope that the collect block will run in; it is
                // passed to ProduceStateLambda along with the stored block and arg4.
                val scope = p1 as ProduceStateScope<*>
                val lifecycle = arg1 as Lifecycle
                val state = arg2 as LifecycleState
                val collectBlock = ProduceStateLambda(arg3 as SuspendBlock, arg4 as bv, scope, null)

                // INITIALIZED is rejected before any work starts: the helper is called with this
                // message and the branch returns null.
                if (state == LifecycleState.INITIALIZED) {
                    IllegalStateHelper.fail(
                        "repeatOnLifecycle cannot start work with the INITIALIZED lifecycle state."
                    )
                    return null
                }

                // A destroyed lifecycle never becomes active again, so nothing is started
                if ((lifecycle as LifecycleRegistry).state != LifecycleState.DESTROYED) {
                    // coroutineScope suspends until LifecycleBlockLambda and any children it
                    // launches have finished, so invoke does not return while that work is
                    // running.
                    coroutineScope(LifecycleBlockLambda(lifecycle, state, collectBlock, null, 4))
                }

                return Unit
            }
        }
    }
}
