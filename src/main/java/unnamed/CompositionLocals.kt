/*
 * Exposes one composition local whose default value comes from DefaultFactories.appStateDefault.
 */
package unnamed

import androidx.compose.runtime.compositionLocalOf

public object CompositionLocals {
    public val LocalAppState =
        compositionLocalOf(defaultFactory = DefaultFactories.appStateDefault)
}
