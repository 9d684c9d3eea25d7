/*
 * Packs twenty one-argument functions into one Lambda class. Each companion instance fixes a kind,
 * and invoke casts its argument to the type that kind expects and returns a derived value or null.
 * Kinds 12, 14, 16 and 18 return a view's parent when that parent is a View, and each is followed
 * by a kind that reads one view tag. Other kinds unwrap a ContextWrapper, format a preference
 * entry, pick a pending SlotNode, or build 700 ms fades. An argument of the wrong type throws
 * ClassCastException at the cast.
 */
package unnamed

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import kotlin.jvm.internal.Lambda

/**
 * kind selects the branch in invoke, and any value not in 0 to 18, negatives included, falls to
 * the last branch, which reads the StoreOwner tag.
 */
class ContextAndViewLookup(arity: Int, val kind: Int) : Lambda<Any?>(arity), (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            // Unwraps only one level. A ContextWrapper yields its baseContext, which may itself be
            // a wrapper, and any other Context yields null.
            0 -> { val ctx = p1 as Context; return if (ctx is ContextWrapper) ctx.baseContext else null }
            1 -> {
                // The nullable cast lets a null holder through; null fails the is check, so the
                // branch returns null.
                val screenHolder = p1 as ScreenHolder?
                return if (screenHolder is ScreenHolderImpl) screenHolder else null
            }
            2 -> {
                val entry = p1 as Map.Entry<*, *>
                val value = entry.value
                // Byte arrays are listed element by element, everything else via toString()
                val text = if (value is ByteArray) {
                    value.joinToString(separator = ", ", prefix = "[", postfix = "]")
                } else {
                    // A null value goes through Kotlin's nullable toString and prints as "null".
                    entry.value.toString()
                }
                // The key must be a PreferenceKey or the cast throws. For example, a key named k
                // holding a ByteArray of 1 and 2 gives "  k = [1, 2]".
                return "  " + (entry.key as PreferenceKey).name + " = " + text
            }
            // Gives the same result as kind 0.
            3 -> { val ctx = p1 as Context; return if (ctx is ContextWrapper) ctx.baseContext else null }
            4, 5 -> {
                val node = p1 as SlotNode
                // Kinds 4 and 5 share this branch: pending is returned only when its slot equals
                // targetSlot, and a null pending or a slot mismatch yields null.
                return node.pending?.takeIf { it.slot == node.targetSlot }
            }
            6 -> {
                val node = p1 as SlotNode
                // Returns pending without the slot check that kinds 4 and 5 apply.
                return node.pending
            }
            7 -> {
                val node = p1 as SlotNode
                // Only a SlotGroup is resolved, with its own slot and true, and any other node
                // yields null.
                return if (node is SlotGroup) node.resolve(node.slot, true) else null
            }
            8 -> return (p1 as TransitionOwner).owner
            9 -> {
                // The scope is cast but never read, so the result depends only on the kind.
                p1 as AnimatedContentTransitionScope<*>?
                return fadeIn(animationSpec = tween(durationMillis = 700))
            }
            10 -> {
                p1 as AnimatedContentTransitionScope<*>?
                return fadeOut(animationSpec = tween(durationMillis = 700))
            }
            11 -> {
                p1 as Context
                // The Context is only type-checked, so every context gets the same
                // ContextDefaults.value.
                return ContextDefaults.value
            }
            12 -> {
                val view = p1 as View
                val parent = view.parent
                // A null parent, or a parent that is a ViewParent but not a View, yields null.
                return if (parent is View) parent else null
            }
            13 -> {
                val view = p1 as View
                // as? returns null both when the tag is unset and when it holds another type, so
                // callers cannot tell the two apart.
                return view.getTag(2131296441) as? LifecycleTag
            }
            14 -> {
                val view = p1 as View
                val parent = view.parent
                // Same parent lookup as kind 12.
                return if (parent is View) parent else null
            }
            15 -> {
                val view = p1 as View
                return view.getTag(2131296442) as? SavedStateTag
            }
            16 -> {
                val view = p1 as View
                val parent = view.parent
                return if (parent is View) parent else null
            }
            17 -> {
                val view = p1 as View
                return view.getTag(2131296443) as? RecomposerTag
            }
            18 -> {
                val view = p1 as View
                val parent = view.parent
                return if (parent is View) parent else null
            }
            else -> {  // 19
                val view = p1 as View
                return view.getTag(2131296444) as? StoreOwner
            }
        }
    }

    /**
     * Each instance is a shared singleton, and invoke keeps no state between calls. Kinds 0 and 3,
     * kinds 4 and 5, and kinds 12, 14, 16 and 18 give the same results under different names.
     */
    companion object {
        @JvmField val unwrapContext = ContextAndViewLookup(arity = 1, kind = 0)
        @JvmField val asScreenHolderImpl = ContextAndViewLookup(arity = 1, kind = 1)
        @JvmField val mapEntryToText = ContextAndViewLookup(arity = 1, kind = 2)
        @JvmField val unwrapContextAlt = ContextAndViewLookup(arity = 1, kind = 3)
        @JvmField val matchingPendingNode = ContextAndViewLookup(arity = 1, kind = 4)
        @JvmField val matchingPendingNodeAlt = ContextAndViewLookup(arity = 1, kind = 5)
        @JvmField val pendingNode = ContextAndViewLookup(arity = 1, kind = 6)
        @JvmField val resolveGroupSlot = ContextAndViewLookup(arity = 1, kind = 7)
        @JvmField val transitionOwner = ContextAndViewLookup(arity = 1, kind = 8)
        @JvmField val fadeInSpec = ContextAndViewLookup(arity = 1, kind = 9)
        @JvmField val fadeOutSpec = ContextAndViewLookup(arity = 1, kind = 10)
        @JvmField val contextDefault = ContextAndViewLookup(arity = 1, kind = 11)
        @JvmField val parentViewForLifecycle = ContextAndViewLookup(arity = 1, kind = 12)
        @JvmField val lifecycleTag = ContextAndViewLookup(arity = 1, kind = 13)
        @JvmField val parentViewForSavedState = ContextAndViewLookup(arity = 1, kind = 14)
        @JvmField val savedStateTag = ContextAndViewLookup(arity = 1, kind = 15)
        @JvmField val parentViewForRecomposer = ContextAndViewLookup(arity = 1, kind = 16)
        @JvmField val recomposerTag = ContextAndViewLookup(arity = 1, kind = 17)
        @JvmField val parentViewForStoreOwner = ContextAndViewLookup(arity = 1, kind = 18)
        @JvmField val storeOwnerTag = ContextAndViewLookup(arity = 1, kind = 19)
    }
}
