/*
 * Wraps EqualizerCurveView for AndroidAnnotations view support. The inherited curve building runs
 * on a background executor, and the inherited curve applying is posted to the UI thread with no
 * delay. The view-changed notifier fires once, when inflation finishes.
 */
package jp.selvedex.mle.soundtune.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EqPreview_
    extends EqualizerCurveView
    implements HasViews
{
    private boolean
        initialized = false;

    private final OnViewChangedNotifier
        notifier = new OnViewChangedNotifier();

    {
        initNotifier();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!initialized) {
            initialized = true;
            // The flag keeps the notifier from firing again if inflation finishes more than once,
            // and it fires before the superclass handler runs.
            notifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void initNotifier() {
        // The inner call makes this view's notifier the current one and returns the previous
        // notifier, which the outer call puts straight back.
        OnViewChangedNotifier.replaceNotifier(
            OnViewChangedNotifier.replaceNotifier(notifier));
    }

    public EqPreview_(Context context) {
        super(context);
    }

    public EqPreview_(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void applyCurve(final Path curve, final PointF[] anchors, final int selectedBand) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                EqPreview_.super.applyCurve(curve, anchors, selectedBand);
            }
        }, 0);
    }

    @Override
    protected void buildCurveAsync(final List<Integer> levels, final RectF drawRect, final boolean showDiamond) {
        // Tasks that share the serial "Draw the Line!" run one after another, so overlapping curve
        // builds do not run at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "Draw the Line!") {
            public void execute() {
                try {
                    EqPreview_.super.buildCurveAsync(levels, drawRect, showDiamond);
                } catch (Throwable e) {
                    // Anything thrown is handed to the default uncaught-exception handler rather
                    // than lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }
}
