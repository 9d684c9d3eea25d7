/*
 * Describes the mutable property set of a graphics layer: alpha, rotations, scales, translations,
 * shadows, shape, clip, camera distance, transform origin, compositing strategy and render effect,
 * each as a getter and setter pair. Size has only a getter. DefaultImpls supplies fallback bodies
 * for the optional members, and the four optional setters there have empty bodies, so an
 * implementation using them keeps the defaults whatever is written. The Density conversions are
 * forwarded to DensityUtils and UnitUtils, except toPx_0680j_4 which multiplies density by dp.
 */
package androidx.compose.ui.graphics;

public interface GraphicsLayerScope extends androidx.compose.ui.unit.Density {
    float getAlpha();

    /**
     * Colours and the transform origin are packed into long values; the getter and setter suffixes
     * pair them, such as _0d7_KjU with _8_81llA.
     */
    long getAmbientShadowColor_0d7_KjU();

    float getCameraDistance();

    boolean getClip();

    int getCompositingStrategy__NrFUSI();

    RenderEffect getRenderEffect();

    float getRotationX();

    float getRotationY();

    float getRotationZ();

    float getScaleX();

    float getScaleY();

    float getShadowElevation();

    Shape getShape();

    /**
     * No setter exists for size, so callers can read it but never assign it through this
     * interface.
     */
    long getSize_NH_jbRc();

    long getSpotShadowColor_0d7_KjU();

    long getTransformOrigin_SzJe1aQ();

    float getTranslationX();

    float getTranslationY();

    void setAlpha(float f);

    void setAmbientShadowColor_8_81llA(long j);

    void setCameraDistance(float f);

    void setClip(boolean z);

    void setCompositingStrategy_aDBOjCE(int i);

    void setRenderEffect(RenderEffect renderEffect);

    void setRotationX(float f);

    void setRotationY(float f);

    void setRotationZ(float f);

    void setScaleX(float f);

    void setScaleY(float f);

    void setShadowElevation(float f);

    void setShape(Shape shape);

    void setSpotShadowColor_8_81llA(long j);

    void setTransformOrigin___ExYCQ(long j);

    void setTranslationX(float f);

    void setTranslationY(float f);

    final class DefaultImpls {
        @Deprecated
        public static long getAmbientShadowColor_0d7_KjU(androidx.compose.ui.graphics.GraphicsLayerScope $receiver) {
            // Ambient and spot defaults both come from the same getDefaultShadowColor call, so the
            // two shadows start with one shared colour.
            return androidx.compose.ui.graphics.GraphicsLayerScopeKt.getDefaultShadowColor();
        }

        public static void getClip$annotations() {
        }

        @Deprecated
        public static int getCompositingStrategy__NrFUSI(androidx.compose.ui.graphics.GraphicsLayerScope $receiver) {
            // Without an override the compositing strategy reports Auto from the
            // CompositingStrategy companion.
            return androidx.compose.ui.graphics.CompositingStrategy.Companion.getAuto__NrFUSI();
        }

        @Deprecated
        public static androidx.compose.ui.graphics.RenderEffect getRenderEffect(androidx.compose.ui.graphics.GraphicsLayerScope $receiver) {
            // Null here means no render effect; any caller reading this default has to handle
            // null.
            return null;
        }

        @Deprecated
        public static long getSize_NH_jbRc(androidx.compose.ui.graphics.GraphicsLayerScope $receiver) {
            // Returns the Unspecified size sentinel, not zero, so an implementation that does not
            // override this never reports a measured size.
            return androidx.compose.ui.geometry.Size.Companion.getUnspecified_NH_jbRc();
        }

        @Deprecated
        public static long getSpotShadowColor_0d7_KjU(androidx.compose.ui.graphics.GraphicsLayerScope $receiver) {
            return androidx.compose.ui.graphics.GraphicsLayerScopeKt.getDefaultShadowColor();
        }

        @Deprecated
        public static int roundToPx__R2X_6o(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, long sp) {
            return unnamed.DensityUtils.roundToPxLong($receiver, sp);
        }

        @Deprecated
        public static int roundToPx_0680j_4(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, float dp) {
            return unnamed.DensityUtils.roundToPxFloat($receiver, dp);
        }

        @Deprecated
        public static void setAmbientShadowColor_8_81llA(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, long j) {
        }

        @Deprecated
        public static void setCompositingStrategy_aDBOjCE(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, int i) {
        }

        @Deprecated
        public static void setRenderEffect(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, androidx.compose.ui.graphics.RenderEffect effect) {
        }

        @Deprecated
        public static void setSpotShadowColor_8_81llA(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, long j) {
        }

        @Deprecated
        public static float toDp_GaN1DYA(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, long sp) {
            return unnamed.UnitUtils.toDpLong($receiver, sp);
        }

        @Deprecated
        public static float toDp_u2uoSUM(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, float pixels) {
            return unnamed.DensityUtils.toDpFloat($receiver, pixels);
        }

        @Deprecated
        public static float toDp_u2uoSUM_2(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, int pixels) {
            return unnamed.DensityUtils.toDpInt($receiver, pixels);
        }

        @Deprecated
        public static long toDpSize_k_rfVVM(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, long px) {
            return unnamed.DensityUtils.toDpSizeLong($receiver, px);
        }

        @Deprecated
        public static float toPx__R2X_6o(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, long sp) {
            return unnamed.DensityUtils.toPxLong($receiver, sp);
        }

        @Deprecated
        public static float toPx_0680j_4(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, float dp) {
            // Plain multiplication, e.g. density 3.0 and dp 1.5 give 4.5 pixels; other conversions
            // go through helper classes.
            return $receiver.getDensity() * dp;
        }

        @Deprecated
        public static androidx.compose.ui.geometry.Rect toRect(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, androidx.compose.ui.unit.DpRect dpRect) {
            return unnamed.DensityUtils.toRectFromDpRect($receiver, dpRect);
        }

        @Deprecated
        public static long toSize_XkaWNTQ(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, long dpSize) {
            return unnamed.DensityUtils.toSizeLong($receiver, dpSize);
        }

        @Deprecated
        public static long toSp_0xMU5do(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, float dp) {
            return unnamed.UnitUtils.toSpFloat($receiver, dp);
        }

        @Deprecated
        public static long toSp_kPz2Gy4(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, float pixels) {
            return unnamed.DensityUtils.toSpFloat($receiver, pixels);
        }

        @Deprecated
        public static long toSp_kPz2Gy4_2(androidx.compose.ui.graphics.GraphicsLayerScope $receiver, int pixels) {
            return unnamed.DensityUtils.toSpInt($receiver, pixels);
        }
    }
}
