/*
 * Declares the scope a press-gesture handler runs in, combining pixel-density conversions with two
 * release-waiting operations. Both waiting methods take a Continuation and return Object, so they
 * are suspending calls whose result can arrive later. DefaultImpls holds static bodies for the
 * Density members, each taking the scope as an explicit receiver. All but one forward to helpers
 * in DensityUtils or UnitUtils; toPx_0680j_4 does its own arithmetic.
 */
package androidx.compose.foundation.gestures;

public interface PressGestureScope extends androidx.compose.ui.unit.Density {
    /**
     * Suspends through the given continuation until the press ends; the returned Object is either
     * the result or a suspension marker.
     */
    Object awaitRelease(unnamed.Continuation continuation);

    /**
     * Same suspending shape as awaitRelease; the boolean-like "try" outcome is defined by the
     * implementing class, not here.
     */
    Object tryAwaitRelease(unnamed.Continuation continuation);

    /**
     * Every method here is static and takes the scope as $receiver, so conversions use that
     * scope's density rather than any shared state.
     */
    final class DefaultImpls {
        @Deprecated
        public static int roundToPx__R2X_6o(androidx.compose.foundation.gestures.PressGestureScope $receiver, long sp) {
            // Forwards unchanged to DensityUtils; rounding rules live there.
            return unnamed.DensityUtils.roundToPxLong($receiver, sp);
        }

        @Deprecated
        public static int roundToPx_0680j_4(androidx.compose.foundation.gestures.PressGestureScope $receiver, float dp) {
            return unnamed.DensityUtils.roundToPxFloat($receiver, dp);
        }

        @Deprecated
        public static float toDp_GaN1DYA(androidx.compose.foundation.gestures.PressGestureScope $receiver, long sp) {
            return unnamed.UnitUtils.toDpLong($receiver, sp);
        }

        @Deprecated
        public static float toDp_u2uoSUM(androidx.compose.foundation.gestures.PressGestureScope $receiver, float pixels) {
            return unnamed.DensityUtils.toDpFloat($receiver, pixels);
        }

        @Deprecated
        public static float toDp_u2uoSUM_2(androidx.compose.foundation.gestures.PressGestureScope $receiver, int pixels) {
            return unnamed.DensityUtils.toDpInt($receiver, pixels);
        }

        @Deprecated
        public static long toDpSize_k_rfVVM(androidx.compose.foundation.gestures.PressGestureScope $receiver, long px) {
            return unnamed.DensityUtils.toDpSizeLong($receiver, px);
        }

        @Deprecated
        public static float toPx__R2X_6o(androidx.compose.foundation.gestures.PressGestureScope $receiver, long sp) {
            return unnamed.DensityUtils.toPxLong($receiver, sp);
        }

        @Deprecated
        public static float toPx_0680j_4(androidx.compose.foundation.gestures.PressGestureScope $receiver, float dp) {
            // Computed directly rather than forwarded: with density 2.5 and dp 4.0 the result is
            // 10.0 pixels, and no rounding is applied.
            return $receiver.getDensity() * dp;
        }

        @Deprecated
        public static androidx.compose.ui.geometry.Rect toRect(androidx.compose.foundation.gestures.PressGestureScope $receiver, androidx.compose.ui.unit.DpRect dpRect) {
            return unnamed.DensityUtils.toRectFromDpRect($receiver, dpRect);
        }

        @Deprecated
        public static long toSize_XkaWNTQ(androidx.compose.foundation.gestures.PressGestureScope $receiver, long dpSize) {
            return unnamed.DensityUtils.toSizeLong($receiver, dpSize);
        }

        @Deprecated
        public static long toSp_0xMU5do(androidx.compose.foundation.gestures.PressGestureScope $receiver, float dp) {
            // The dp-to-sp path goes through UnitUtils while the pixel-to-sp overloads below use
            // DensityUtils.
            return unnamed.UnitUtils.toSpFloat($receiver, dp);
        }

        @Deprecated
        public static long toSp_kPz2Gy4(androidx.compose.foundation.gestures.PressGestureScope $receiver, float pixels) {
            return unnamed.DensityUtils.toSpFloat($receiver, pixels);
        }

        @Deprecated
        public static long toSp_kPz2Gy4_2(androidx.compose.foundation.gestures.PressGestureScope $receiver, int pixels) {
            return unnamed.DensityUtils.toSpInt($receiver, pixels);
        }
    }
}
