package unnamed

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.coroutineContext

/**
 * The held target has no fixed type. Each method casts it to what it needs, so calling a method
 * that does not match the constructor used throws ClassCastException.
 */
class ProviderHolder(var target: Any?) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The collector is wrapped with the caller's coroutine context so the block emits through
        // the wrapper, not the raw collector.
        val safe = SafeCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (target as suspend (FlowCollector<Any?>) -> Unit)(safe)
        } finally {
            // Released in finally so it also runs when the block throws or is cancelled.
            safe.releaseIntercepted()
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun addSpread(value: Any?) {
        val list = target as ArrayList<Any?>
        when (value) {
            // A null spread adds nothing.
            null -> {}
            is Array<*> -> if (value.isNotEmpty()) {
                // Grows the list once before copying. An empty array is skipped entirely.
                list.ensureCapacity(list.size + value.size)
                list.addAll(value.asList())
            }
            is Collection<*> -> list.addAll(value)
            is Iterable<*> -> {
                for (item in value) list.add(item)
            }
            is Iterator<*> -> {
                // An iterator is consumed here and cannot be spread again.
                for (item in value) list.add(item)
            }
            else -> throw kotlin.UnsupportedOperationException(
                "Don't know how to spread " + value::class.java
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun add(value: Any?) {
        val list = target as ArrayList<Any?>
        list.add(value)
    }

    /**
     * Falls back to the default factory and empty extras when the owner is not a DefaultsOwner.
     */
    constructor(owner: StoreOwner) : this(
        owner.viewModelStore,
        (owner as? DefaultsOwner)?.defaultFactory() ?: DefaultFactory,
        (owner as? DefaultsOwner)?.defaultExtras() ?: EmptyExtras
    )

    constructor(capacity: Int) : this(ArrayList<Any?>(capacity))
    constructor(store: ViewModelStore, factory: ViewModelFactory) : this(store, factory, EmptyExtras)
    constructor(store: ViewModelStore, factory: ViewModelFactory, extras: CreationExtras) :
        this(ViewModelProviderImpl(store, factory, extras))

    constructor() : this(null)

    /**
     * Gets the view model for [modelRef] under the default key built from the
     * Kotlin name of its class.
     */
    fun createViewModel(modelRef: ModelRef): ViewModel? {
        val delegate = target as ViewModelProviderImpl
        val jClass = modelRef.clazz
        // Local and anonymous classes get a null name, which makes requireNotNull throw
        // IllegalArgumentException.
        val name: String? = if (jClass.isAnonymousClass || jClass.isLocalClass) {
            null
        } else if (jClass.isArray) {
            val componentType = jClass.componentType
            val primitiveName = if (componentType.isPrimitive) ClassNames.kotlinName(componentType.name) else null
            // Every non-primitive array type gets the same name, kotlin.Array, so they all share
            // one key.
            primitiveName?.let { it + "Array" } ?: "kotlin.Array"
        } else {
            // Uses the canonical name when there is no Kotlin name for the class.
            ClassNames.kotlinName(jClass.name) ?: jClass.canonicalName
        }
        requireNotNull(name) { "Local and anonymous classes can not be ViewModels" }
        // The same class always builds the same key, so the store hands back the instance already
        // kept under it.
        return delegate.get(
            modelRef,
            "androidx.lifecycle.ViewModelProvider.DefaultKey:" + name
        )
    }

    /**
     * Hides the on-screen keyboard for the held view, if there is one
     */
    fun hideKeyboard() {
        val v = target as View?
        if (v != null) {
            val imm = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    /**
     * Finds the view to focus, starting from the held view, and once that view
     * is in a focused window posts the follow-up action to it
     */
    fun requestFocusOnView() {
        val anchor = target as View? ?: return
        // Editors, or views in edit mode, take focus themselves. Otherwise the view that already
        // has focus in the hierarchy is used.
        var view: View? = if (!anchor.isInEditMode && !anchor.onCheckIsTextEditor()) {
            // Gets the view which has the focus
            anchor.rootView.findFocus()
        } else {
            // If the view is in 'edit mode' or is an edit text
            anchor.requestFocus()
            anchor
        }

        // Gets the 'content view' which then has a reference to the current window
        if (view == null) {
            view = anchor.rootView.findViewById<View>(android.R.id.content)
        }

        // Nothing is posted, and nothing is retried, when the window does not have focus.
        if (view != null && view.hasWindowFocus()) {
            view.post(ViewAction(view, 9))
        }
    }
}
