/*
 * A base View that keeps a paused flag across instance state saving and can cancel a touch gesture
 * in progress. Pausing sends a synthetic ACTION_CANCEL to onTouchEvent before the flag changes.
 * The flag is written into PausableViewState on save and read back on restore.
 */
package jp.selvedex.mle.soundtune.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

public class BaseSeekBar extends View {
    protected boolean paused;

    public BaseSeekBar(Context context) {
        super(context);
    }

    public BaseSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds an ACTION_CANCEL at (0,0) and passes it straight to the view's onTouchEvent, without
     * normal dispatch, so a subclass handler can end a drag it was tracking; does nothing when
     * cancel is false.
     */
    public static void cancelTouch(View view, boolean cancel) {
        if (cancel) {
            MotionEvent cancelEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100,
                    MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            view.onTouchEvent(cancelEvent);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState here; any other Parcelable
        // throws ClassCastException.
        PausableViewState ss = (PausableViewState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        paused = ss.paused;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        PausableViewState ss = new PausableViewState(superState);
        ss.paused = paused;
        return ss;
    }

    public void setPaused(boolean paused) {
        // The cancel is delivered while paused still holds its old value, so onTouchEvent sees the
        // gesture end before the pause takes effect.
        if (paused) {
            MotionEvent cancelEvent = MotionEvent.obtain(
                    SystemClock.uptimeMillis(),
                    SystemClock.uptimeMillis() + 100,
                    MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
            onTouchEvent(cancelEvent);
        }
        this.paused = paused;
    }

    public static class PausableViewState extends View.BaseSavedState {
        boolean paused;
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written as a boxed value after the superclass fields; the Parcel constructor must
            // read it back in the same order.
            out.writeValue(paused);
        }
        PausableViewState(Parcelable superState) {
            super(superState);
        }

        @SuppressLint("ParcelClassLoader")
        private PausableViewState(Parcel in) {
            super(in);
            // readValue returns a Boolean, which is unboxed here.
            paused = (boolean)in.readValue(null);
        }
        public static final Parcelable.Creator<PausableViewState> CREATOR =
                new Parcelable.Creator<PausableViewState>() {
                    @Override
                    public PausableViewState createFromParcel(Parcel in) {
                        return new PausableViewState(in);
                    }

                    @Override
                    public PausableViewState[] newArray(int size) {
                        return new PausableViewState[size];
                    }
                };
    }
}
