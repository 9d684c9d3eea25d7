/*
 * Declares a draw modifier that is told to rebuild its cache through onBuildCache with
 * BuildDrawCacheParams. DefaultImpls gives static Modifier-chain behaviour for a single element:
 * predicates and then are forwarded to helpers, and both folds call the operation exactly once.
 */
package androidx.compose.ui.draw;

public interface DrawCacheModifier extends DrawModifier {
    void onBuildCache(BuildDrawCacheParams params);

    final class DefaultImpls {
        @Deprecated
        public static boolean all(androidx.compose.ui.draw.DrawCacheModifier $receiver, unnamed.Function1Lambda predicate) {
            return unnamed.ModifierPredicates.all($receiver, predicate);
        }

        @Deprecated
        public static boolean any(androidx.compose.ui.draw.DrawCacheModifier $receiver, unnamed.Function1Lambda predicate) {
            return unnamed.ModifierPredicates.any($receiver, predicate);
        }

        @Deprecated
        public static <R> R foldIn(androidx.compose.ui.draw.DrawCacheModifier $receiver, R initial, unnamed.Function2Lambda operation) {
            // Folding one element calls operation with (accumulator, element), so foldIn returns
            // whatever the operation returns, cast to R.
            return (R) operation.invoke(initial, $receiver);
        }

        @Deprecated
        public static <R> R foldOut(androidx.compose.ui.draw.DrawCacheModifier $receiver, R initial, unnamed.Function2Lambda operation) {
            // Argument order is reversed from foldIn: (element, accumulator). An operation written
            // for foldIn gets swapped arguments here.
            return (R) operation.invoke($receiver, initial);
        }

        @Deprecated
        public static androidx.compose.ui.Modifier then(androidx.compose.ui.draw.DrawCacheModifier $receiver, androidx.compose.ui.Modifier other) {
            return unnamed.ModifierChain.then($receiver, other);
        }
    }
}
