/*
 * Defines a draw scope that can also draw the content it wraps through drawContent. The
 * DefaultImpls methods take the scope as $receiver. Size and centre are read fresh from
 * getDrawContext() on every call, so they follow the draw context's current size. Image drawing
 * and the Density conversions are forwarded to DrawScopeUtils, DensityUtils or UnitUtils;
 * toPx_0680j_4 computes density times dp directly.
 */
package androidx.compose.ui.graphics.drawscope;

import androidx.compose.ui.geometry.SizeKt;

public interface ContentDrawScope extends androidx.compose.ui.graphics.drawscope.DrawScope {
    /**
     * Draws the wrapped content at the point of the call, so drawing done before and after it
     * lands beneath or on top of that content.
     */
    void drawContent();

    final class DefaultImpls {
        @Deprecated
        public static void drawImage_AZ2fEMs(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, androidx.compose.ui.graphics.ImageBitmap imageBitmap, long srcOffset, long srcSize, long dstOffset, long dstSize, float alpha, androidx.compose.ui.graphics.drawscope.DrawStyle style, androidx.compose.ui.graphics.ColorFilter colorFilter, int blendMode, int filterQuality) {
            // Forwards the image, source and destination offsets and sizes, alpha, style, colour
            // filter and blend mode to DrawScopeUtils.drawImage along with the fixed trailing
            // values shown.
            unnamed.DrawScopeUtils.drawImage($receiver, imageBitmap, srcOffset, srcSize, dstOffset, dstSize, alpha, style, colorFilter, blendMode, 0, 512, null);
        }

        @Deprecated
        public static long getCenter_F1C5BW0(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver) {
            int defaultBlendMode = unnamed.DrawScopeUtils.DEFAULT_BLEND_MODE;
            // Centre is taken from the live draw-context size, so two calls around a size change
            // can give different centres.
            return SizeKt.getCenter_uvyYCjk($receiver.getDrawContext().getSize_NH_jbRc());
        }

        @Deprecated
        public static long getSize_NH_jbRc(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver) {
            int defaultBlendMode = unnamed.DrawScopeUtils.DEFAULT_BLEND_MODE;
            // Reads the draw context every time rather than caching, so this always reports the
            // context's current size.
            return $receiver.getDrawContext().getSize_NH_jbRc();
        }

        @Deprecated
        public static int roundToPx__R2X_6o(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, long sp) {
            return unnamed.DensityUtils.roundToPxLong($receiver, sp);
        }

        @Deprecated
        public static int roundToPx_0680j_4(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, float dp) {
            // Rounding of dp to whole pixels happens in DensityUtils.
            return unnamed.DensityUtils.roundToPxFloat($receiver, dp);
        }

        @Deprecated
        public static float toDp_GaN1DYA(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, long sp) {
            return unnamed.UnitUtils.toDpLong($receiver, sp);
        }

        @Deprecated
        public static float toDp_u2uoSUM(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, float pixels) {
            return unnamed.DensityUtils.toDpFloat($receiver, pixels);
        }

        @Deprecated
        public static float toDp_u2uoSUM_2(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, int pixels) {
            return unnamed.DensityUtils.toDpInt($receiver, pixels);
        }

        @Deprecated
        public static long toDpSize_k_rfVVM(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, long px) {
            return unnamed.DensityUtils.toDpSizeLong($receiver, px);
        }

        @Deprecated
        public static float toPx__R2X_6o(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, long sp) {
            return unnamed.DensityUtils.toPxLong($receiver, sp);
        }

        @Deprecated
        public static float toPx_0680j_4(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, float dp) {
            // Unrounded: density 2.0 and dp 7.25 give 14.5 pixels.
            return $receiver.getDensity() * dp;
        }

        @Deprecated
        public static androidx.compose.ui.geometry.Rect toRect(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, androidx.compose.ui.unit.DpRect dpRect) {
            return unnamed.DensityUtils.toRectFromDpRect($receiver, dpRect);
        }

        @Deprecated
        public static long toSize_XkaWNTQ(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, long dpSize) {
            return unnamed.DensityUtils.toSizeLong($receiver, dpSize);
        }

        @Deprecated
        public static long toSp_0xMU5do(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, float dp) {
            // Unlike the pixel overloads below, dp-to-sp goes through UnitUtils.
            return unnamed.UnitUtils.toSpFloat($receiver, dp);
        }

        @Deprecated
        public static long toSp_kPz2Gy4(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, float pixels) {
            return unnamed.DensityUtils.toSpFloat($receiver, pixels);
        }

        @Deprecated
        public static long toSp_kPz2Gy4_2(androidx.compose.ui.graphics.drawscope.ContentDrawScope $receiver, int pixels) {
            return unnamed.DensityUtils.toSpInt($receiver, pixels);
        }
    }
}
