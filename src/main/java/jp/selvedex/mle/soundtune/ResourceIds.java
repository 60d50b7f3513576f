/*
 * Gives each widget's generated attribute array a fixed field that the widget code refers to. The
 * fields keep their names as they stand, including idGroupUpperT, SpFilterView and the
 * idGroupLower ones. Each field holds the same array object that R.styleable holds, so both names
 * reach one array.
 */
package jp.selvedex.mle.soundtune;

/**
 * The styleable attribute arrays that the widgets in {@code widget} and {@code widget.behavior}
 * pass to {@code obtainStyledAttributes}. Each is the generated {@code R.styleable} array of the
 * declare-styleable of the same widget in res/values/attrs.xml.
 *
 * <p>The widgets read the attributes by literal index, so the order of the attributes in each
 * array (the order aapt gives them, by resource id) must match those indexes; attrs.xml says
 * which index each attribute is.
 */
public final class ResourceIds {

    /**
     * A private constructor means the class only holds constants and cannot be instantiated.
     */
    private ResourceIds() {
    }

    /** EqSeekBar. */
    public static final int[] eqSeekBarAttrs = R.styleable.EqSeekBar;

    /** EqView. */
    public static final int[] idGroupUpperT = R.styleable.EqView;

    /** EqZoomBar. */
    public static final int[] eqZoomBarAttrs = R.styleable.EqZoomBar;

    /** FbPreview. */
    public static final int[] fbPreviewAttrs = R.styleable.FbPreview;

    /** GradationView. */
    public static final int[] gradationViewAttrs = R.styleable.GradationView;

    /** ScGearView. */
    public static final int[] scGearViewAttrs = R.styleable.ScGearView;

    /** ShapedImageView. */
    public static final int[] shapedImageViewAttrs = R.styleable.ShapedImageView;

    /** SlaSeekBar. */
    public static final int[] slaSeekBarAttrs = R.styleable.SlaSeekBar;

    /** SpCarView. */
    public static final int[] spCarViewAttrs = R.styleable.SpCarView;

    /** SpFilterView. */
    public static final int[] SpFilterView = R.styleable.SpFilterView;

    /** SpLevelFineTuneView. */
    public static final int[] idGroupLowerF1 = R.styleable.SpLevelFineTuneView;

    /** SpLevelView and its level meter. */
    public static final int[] idGroupLowerG1 = R.styleable.SpLevelView;

    /** SpSwitcherView. */
    public static final int[] spSwitcherViewAttrs = R.styleable.SpSwitcherView;

    /** SymbolButton. */
    public static final int[] symbolButtonAttrs = R.styleable.SymbolButton;

    /** TaGaugeView and its gauge. */
    public static final int[] idGroupLowerQ1 = R.styleable.TaGaugeView;

    /** TodorokiRing. */
    public static final int[] todorokiRingAttrs = R.styleable.TodorokiRing;

    /** widget.behavior.AvatarImageBehavior. */
    public static final int[] avatarImageAttrs = R.styleable.AvatarImageBehavior;

    /** widget.behavior.AvatarTextBehavior. */
    public static final int[] avatarTextAttrs = R.styleable.AvatarTextBehavior;

    /** Arrays that the widgets reach through this nested class. */
    public static final class Styleable {

        /**
         * This is also constants only, so it cannot be instantiated.
         */
        private Styleable() {
        }

        /** EqualizerCurveView. */
        public static final int[] EQUALIZER_CURVE_VIEW = R.styleable.EqualizerCurveView;
    }
}
