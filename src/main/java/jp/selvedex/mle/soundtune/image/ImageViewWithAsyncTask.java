/*
 * An image view that weakly remembers the last artwork load task started for it, so ImageLoader
 * can tell on rebinding whether a load is still pending and for which position.
 */
package jp.selvedex.mle.soundtune.image;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;

public class ImageViewWithAsyncTask extends AppCompatImageView {

    public ImageViewWithAsyncTask(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private WeakReference<ImageLoader.ArtworkLoadTask> imageLoaderTask;

    ImageLoader.ArtworkLoadTask getImageLoaderAsyncTask() {
        return imageLoaderTask == null ? null : imageLoaderTask.get();
    }

    void setImageLoaderAsyncTask(ImageLoader.ArtworkLoadTask asyncTask) {
        // Replaces any earlier link; the earlier task itself is not cancelled here.
        imageLoaderTask = new WeakReference<>(asyncTask);
    }

}
