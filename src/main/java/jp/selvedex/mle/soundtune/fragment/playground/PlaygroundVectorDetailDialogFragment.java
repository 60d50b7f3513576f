/*
 * Full-screen transparent dialog that shows one drawable resource, with a move transition for a
 * shared element whose name is passed in. The resource id and transition name arrive as fragment
 * arguments and are applied to the image view once views are bound, and the window is stretched to
 * match its parent with no visible dimming. ZoomImageView draws the drawable through an image
 * matrix: fitToSize computes the scale that fits the whole drawable in the view, multiplies it by
 * the zoom level and centres the result; a double tap steps the zoom level and refits; a drag pans
 * while keeping the image edges from moving inside the view. That matrix is the state the fit,
 * zoom and pan code share.
 */
package jp.selvedex.mle.soundtune.fragment.playground;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.TransitionInflater;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import jp.selvedex.mle.soundtune.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.playground_vector_detail)
public class PlaygroundVectorDetailDialogFragment
        extends DialogFragment
{

    /**
     * Drawable resource shown in the image view, filled from the fragment arguments.
     */
    @FragmentArg
    int imageResId;

    /**
     * Optional; when empty, no transition name is set on the image view.
     */
    @FragmentArg
    String transitionName;

    @ViewById(R.id.imageView)
    ImageView imageView;

    /**
     * Goes through the builder so both values are stored as arguments and injected into the fields
     * above.
     */
    public static PlaygroundVectorDetailDialogFragment newInstance(
            int imageResId, String transitionName )
    {
        return VectorDetailFragment.builder()
                .withId(imageResId)
                .withTransitionName(transitionName)
                .build();
    }

    @ViewById(R.id.contentText)
    TextView contentText;

    @AfterViews
    void initViews()
    {
        // A name is set only when one was given, so the view takes part in a shared-element
        // transition only in that case.
        if( !TextUtils.isEmpty(transitionName) )
        {
            imageView.setTransitionName(transitionName);
        }
        imageView.setImageResource(imageResId);
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if( window != null )
        {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            WindowManager.LayoutParams params = window.getAttributes();
            // FLAG_DIM_BEHIND below turns dimming on, but at amount 0 the content behind is not
            // darkened.
            params.dimAmount = 0; //透過
            window.setAttributes(params);

            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // A move transition is used for the shared element as it enters.
        setSharedElementEnterTransition(
                TransitionInflater
                        .from(getContext())
                        .inflateTransition(android.R.transition.move));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if( window != null )
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
            {
                window.setFlags(WindowInsets.Type.statusBars(), WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
            else
            {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            }
        }
        return dialog;
    }

    public PlaygroundVectorDetailDialogFragment()
    {
        super();
        // setStyle must run before the dialog is created, so it is done here; the theme supplies
        // the transparent look.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TransparentDialogTheme);
    }

    public static class ZoomImageView
            extends AppCompatImageView
    {
        // pixel単位のfit倍率
        private float fitScale;
        // fitScale倍率に対するdeltaベースのscale値
        private float zoomLevel;
        // 最大 2倍
        private final float maxZoom = 2.0f;
        // 最小 1/4
        private final float minZoom = 0.25f;
        private final float unitZoom = 1.0f;
        private final float overscrollLimit = 5.0f;
        /**
         * Current image transform: rebuilt from scratch by fitToSize and shifted by onScroll.
         */
        private Matrix matrix;
        private GestureDetector gestureDetector;

        public ZoomImageView( Context ctx, AttributeSet attrs )
        {
            super(ctx, attrs);
            matrix = new Matrix();
            // Level 1 means the drawable exactly fits the view.
            zoomLevel = 1.0f;
            setupGestures(ctx);
        }

        /**
         * Last zoom toast, kept so it can be cancelled before a new one or on detach.
         */
        private Toast toast;

        @Override
        protected void onDetachedFromWindow()
        {
            if( toast != null )
            {
                // Cancelled so the toast does not stay on screen after the view is gone.
                toast.cancel();
                toast = null;
            }
            super.onDetachedFromWindow();
        }

        @Override
        protected void onSizeChanged( int w, int h, int oldw, int oldh )
        {
            super.onSizeChanged(w, h, oldw, oldh);
            // Refits on each size change, including the first layout, which also discards any pan.
            fitToSize(w, h);
        }

        @Override
        public boolean onTouchEvent( MotionEvent event )
        {
            // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
            // coming to this view, so the detector sees drags and the second tap.
            gestureDetector.onTouchEvent(event);
            // always consume the event
            return true;
        }

        private GestureDetector.SimpleOnGestureListener gestureListener
                = new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDoubleTap( MotionEvent e )
            {
                // Steps the zoom level and refits the image.
                PlaygroundVectorDetailDialogFragment.ZoomImageView.this.toggleZoom();
                return super.onDoubleTap(e);
            }

            /**
             * パン操作
             * @param distanceX 移動量x
             * @param distanceY 移動量y
             */
            @Override
            public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
            {
                // Keeps the translation within [viewWidth - imageWidth, 0] on each axis. Example:
                // view 1080 wide, image 2160, left at -540, a 700 px drag to the right gives 160 >
                // 0, so moveX becomes 540 and the left edge stops at 0.
                int viewWidth = PlaygroundVectorDetailDialogFragment.ZoomImageView.this.getWidth();
                int viewHeight = PlaygroundVectorDetailDialogFragment.ZoomImageView.this.getHeight();
                // Displayed image size under the current scale, rounded before comparing with the
                // view.
                float imageWidth = Math.round(scaledWidth());
                float imageHeight = Math.round(scaledHeight());
                float currentLeft = matrixValue(Matrix.MTRANS_X);
                float currentTop = matrixValue(Matrix.MTRANS_Y);

                if( viewWidth >= imageWidth && viewHeight >= imageHeight )
                {
                    // the whole image is visible, nothing to pan
                    return false;
                }

                // The detector reports distance as the previous position minus the current one, so
                // negating it gives the finger's direction.
                float moveX = -distanceX; // scroll to the left >> pulls right
                float moveY = -distanceY;
                if( viewWidth >= imageWidth )
                {
                    // image fits horizontally, no horizontal move
                    moveX = 0;
                }
                else if( currentLeft + moveX > 0 )
                {
                    // keep the left edge of the image at the view's left edge
                    moveX = -currentLeft;
                }
                else if( currentLeft + moveX < viewWidth - imageWidth )
                {
                    // keep the right edge of the image at the view's right edge
                    moveX = viewWidth - imageWidth - currentLeft;
                }

                // Vertical panning follows the same rules as horizontal.
                if( viewHeight >= imageHeight )
                {
                    moveY = 0;
                }
                else if( currentTop + moveY > 0 )
                {
                    moveY = -currentTop;
                }
                else if( currentTop + moveY <= viewHeight - imageHeight )
                {
                    moveY = viewHeight - imageHeight - currentTop;
                }

                // postTranslate adds to the existing translation and leaves the scale unchanged.
                matrix.postTranslate(moveX, moveY);
                setImageMatrix(matrix);
                invalidate();

                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        };

        /* translate、distanceを画像サイズから考慮する計算 */
        private float scaledWidth()
        {
            // Intrinsic size times the current matrix scale; this needs a drawable to be set.
            return getDrawable().getIntrinsicWidth() * matrixValue(Matrix.MSCALE_X);
        }

        private float scaledHeight()
        {
            return getDrawable().getIntrinsicHeight() * matrixValue(Matrix.MSCALE_Y);
        }

        private float matrixValue( int which )
        {
            // The matrix holds nine values, a 3 by 3 grid in rows; the Matrix.M* constants index
            // into them.
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            return matrixValues[which];
        }

        private void setupGestures( Context ctx )
        {
            // With the MATRIX scale type, ImageView draws through setImageMatrix instead of
            // computing its own transform.
            setScaleType(ImageView.ScaleType.MATRIX);
            gestureDetector = new GestureDetector(ctx, gestureListener);
        }

        /**
         * Example: a 1080x1920 view and a 540x540 drawable at zoom 1 give fitScale = min(2, 3.56)
         * = 2, so the image is 1080x1080 and moved by (0, 420) to centre it.
         */
        private void fitToSize( int viewWidth, int viewHeight )
        {
            Drawable drawable = getDrawable();
            if( drawable == null )
            {
                // Without a drawable the matrix is left as it is.
                return;
            }
            float imageWidth = drawable.getIntrinsicWidth();
            float imageHeight = drawable.getIntrinsicHeight();

            // fitToPage算出
            fitScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
            // fitToPage + zoom割合のdelta分
            float zoomedFitScale = fitScale * zoomLevel;

            // Resetting also discards any pan, so each refit starts centred.
            matrix.reset(); // kill all transform

            //// scale the image, then move it to the center

            matrix.postScale(zoomedFitScale, zoomedFitScale);
            // pan viewing range by center align
            float viewingWidth = viewWidth - (imageWidth * zoomedFitScale);
            float viewingHeight = viewHeight - (imageHeight * zoomedFitScale);
            float moveX = viewingWidth / 2;
            float moveY = viewingHeight / 2;
            matrix.postTranslate(moveX, moveY);

            setImageMatrix(matrix);
            invalidate();

            // The toast shows the level with two decimals, for example "x0.25".
            showToast(String.format(Locale.ENGLISH, "x%.2f", zoomLevel));
        }

        private void showToast( String str )
        {
            if( toast != null )
            {
                // The previous toast is cancelled so rapid double taps do not queue several.
                toast.cancel();
                toast = null;
            }
            toast = Toast.makeText(getContext(), str, Toast.LENGTH_SHORT);
            toast.show();
        }

        private void toggleZoom()
        {
            // The level cycles 1, 2, 0.25, 0.5, 1: doubling until it reaches maxZoom, then
            // dropping to minZoom.
            if( zoomLevel >= maxZoom )
            {
                zoomLevel = minZoom;
            }
            else
            {
                zoomLevel = zoomLevel * 2;
            }
            fitToSize(getWidth(), getHeight());
        }
    }
}
